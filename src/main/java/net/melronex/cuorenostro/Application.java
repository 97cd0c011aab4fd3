/*
 * Initialises the Mapbox SDK with an access token once, when the application process starts.
 */
package net.melronex.cuorenostro;

import com.mapbox.mapboxsdk.Mapbox;

public class Application extends android.app.Application
{
  @Override
  public void onCreate()
  {
    super.onCreate();  
    Mapbox.getInstance(this, "YOUR_MAPBOX_ACCESS_TOKEN");
  }
}

// Stand-in for the Mapbox location engine's com.mapbox.android.core.location.LocationEngineListener
// (a stand-in that draws no map).
package com.mapbox.android.core.location;

import android.location.Location;

public interface LocationEngineListener {
    void onConnected();

    void onLocationChanged(Location location);
}

// Stand-in for the Mapbox location engine's com.mapbox.android.core.location.LocationEngineProvider
// (a stand-in that draws no map): it always hands out the stand-in engine that stands on Android's
// LocationManager.
package com.mapbox.android.core.location;

import android.content.Context;

public class LocationEngineProvider {
    private final Context context;

    public LocationEngineProvider(Context context) {
        this.context = context;
    }

    public LocationEngine obtainBestLocationEngineAvailable() {
        return new LocationEngine(context);
    }
}

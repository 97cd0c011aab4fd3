// Stand-in for the Mapbox location layer plugin's
// com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerPlugin; it draws no location layer and
// only records whether it is enabled.
package com.mapbox.mapboxsdk.plugins.locationlayer;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class LocationLayerPlugin {
    private final MapView mapView;
    private final MapboxMap mapboxMap;
    private final LocationEngine locationEngine;
    private final LocationLayerOptions options;
    private boolean enabled;

    public LocationLayerPlugin(MapView mapView, MapboxMap mapboxMap, LocationEngine locationEngine, LocationLayerOptions options) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        this.locationEngine = locationEngine;
        this.options = options;
    }

    public void setLocationLayerEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

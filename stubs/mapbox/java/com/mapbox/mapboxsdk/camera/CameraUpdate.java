// Stand-in for the Mapbox Maps SDK's com.mapbox.mapboxsdk.camera.CameraUpdate (the stand-in map
// draws nothing).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public abstract class CameraUpdate {
    public abstract CameraPosition getCameraPosition(MapboxMap mapboxMap);
}

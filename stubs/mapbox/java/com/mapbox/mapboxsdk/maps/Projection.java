// Stand-in for the Mapbox Maps SDK's com.mapbox.mapboxsdk.maps.Projection; it draws no map. Web
// Mercator with 512 px tiles as the SDK has them: the world is 512 * 2^zoom * density px wide, and
// the camera target is the middle of the MapView.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {
    private static final double MAX_LATITUDE = 85.05112878;

    private final MapView mapView;
    private final MapboxMap mapboxMap;

    Projection(MapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
    }

    /** In px from the MapView's top left corner. */
    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double size = worldSize(camera.zoom);
        double x = (mercatorX(latLng.getLongitude()) - mercatorX(camera.target.getLongitude())) * size + mapView.getWidth() / 2.0;
        double y = (mercatorY(latLng.getLatitude()) - mercatorY(camera.target.getLatitude())) * size + mapView.getHeight() / 2.0;
        return new PointF((float) x, (float) y);
    }

    /** The inverse of toScreenLocation() (the longitude is not wrapped). */
    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double size = worldSize(camera.zoom);
        double x = mercatorX(camera.target.getLongitude()) + (point.x - mapView.getWidth() / 2.0) / size;
        double y = mercatorY(camera.target.getLatitude()) + (point.y - mapView.getHeight() / 2.0) / size;
        return new LatLng(latitude(y), longitude(x));
    }

    /** From the MapView's current width and height. */
    public VisibleRegion getVisibleRegion() {
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(fromScreenLocation(new PointF(0.0f, 0.0f)))
                .include(fromScreenLocation(new PointF(mapView.getWidth(), mapView.getHeight())))
                .build();
        return new VisibleRegion(bounds);
    }

    float density() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    double worldSize(double zoom) {
        return 512.0 * Math.pow(2.0, zoom) * density();
    }

    // Web Mercator in fractions of the world: x from 0 (180 W) to 1 (180 E), y from 0 (north) to 1 (south)
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }
}

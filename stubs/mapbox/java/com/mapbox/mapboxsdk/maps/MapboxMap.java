// Stand-in for the Mapbox Maps SDK's com.mapbox.mapboxsdk.maps.MapboxMap. It draws no map: it keeps
// the camera, the style's images, sources and layers, and answers projection and rendered-feature
// queries from them.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapboxMap {
    public interface OnMapClickListener {
        /** Called with the tapped point. */
        void onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        /** Called once the camera has stopped moving. */
        void onCameraIdle();
    }

    private static final double MIN_ZOOM = 0.0;
    private static final float DEFAULT_ICON_DP = 24.0f;

    private final MapView mapView;
    private final Projection projection;
    private final List<OnMapClickListener> clickListeners = new CopyOnWriteArrayList<OnMapClickListener>();
    private final List<OnCameraIdleListener> idleListeners = new CopyOnWriteArrayList<OnCameraIdleListener>();
    private final Map<String, Bitmap> images = new HashMap<String, Bitmap>();
    private final Map<String, Source> sources = new HashMap<String, Source>();
    private final Map<String, SymbolLayer> layers = new HashMap<String, SymbolLayer>();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), 0.0);
    private double maxZoom = 25.5;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(mapView, this);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.add(listener);
    }

    /** The projection follows the camera as it moves. */
    public Projection getProjection() {
        return projection;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * The features of those layers' GeoJSON sources
     * whose icon, centred on the feature's Point, covers the screen point. The icon is the image its
     * "icon-image" property names (bitmap size in px), or else 24dp square.
     */
    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        List<Feature> result = new ArrayList<Feature>();
        float defaultSize = DEFAULT_ICON_DP * projection.density();
        for (String layerId : layerIds) {
            SymbolLayer layer = layers.get(layerId);
            Source source = layer == null ? null : sources.get(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) {
                continue;
            }
            FeatureCollection collection = ((GeoJsonSource) source).getFeatureCollection();
            if (collection == null || collection.features() == null) {
                continue;
            }
            for (Feature feature : collection.features()) {
                if (!(feature.geometry() instanceof Point)) {
                    continue;
                }
                Point position = (Point) feature.geometry();
                PointF screenPoint = projection.toScreenLocation(new LatLng(position.latitude(), position.longitude()));
                Bitmap icon = feature.hasNonNullValueForProperty("icon-image") ? images.get(feature.getStringProperty("icon-image")) : null;
                float width = icon != null ? icon.getWidth() : defaultSize;
                float height = icon != null ? icon.getHeight() : defaultSize;
                // This box test ignores icon-size, text and symbol collisions, which the SDK's
                // query of drawn symbols takes into account.
                if (Math.abs(screenPoint.x - point.x) <= width / 2.0f && Math.abs(screenPoint.y - point.y) <= height / 2.0f) {
                    result.add(feature);
                }
            }
        }
        return result;
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public void removeImage(String name) {
        images.remove(name);
    }

    public void addSource(Source source) {
        // A second source with the same id replaces the first here; the SDK throws
        // CannotAddSourceException instead.
        sources.put(source.getId(), source);
    }

    /** The source of that id, or null. */
    public Source getSource(String id) {
        return sources.get(id);
    }

    public void addLayer(SymbolLayer layer) {
        // A repeated layer id replaces the old layer here; the SDK throws CannotAddLayerException
        // instead.
        layers.put(layer.getId(), layer);
    }

    /** Bounds the camera moves made after it. */
    public void setMaxZoomPreference(double zoom) {
        maxZoom = zoom;
    }

    /** The camera-idle listeners follow on the main Looper. */
    public void moveCamera(CameraUpdate update) {
        setCamera(update, 0);
    }

    /**
     * Over a duration in ms: the camera is set at once, the
     * camera-idle listeners run on the main Looper when the duration has passed.
     */
    public void animateCamera(CameraUpdate update, int durationMs) {
        // The SDK moves the camera gradually over the duration instead of jumping.
        setCamera(update, durationMs);
    }

    /**
     * The camera that fits the bounds inside the view less the padding (left, top, right, bottom in
     * px) at the largest zoom, capped by the maximum zoom; used by CameraUpdateFactory.
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double width = mapView.getWidth() - padding[0] - padding[2];
        double height = mapView.getHeight() - padding[1] - padding[3];
        double west = Projection.mercatorX(bounds.getLonWest());
        double east = Projection.mercatorX(bounds.getLonEast());
        double north = Projection.mercatorY(bounds.getLatNorth());
        double south = Projection.mercatorY(bounds.getLatSouth());
        double zoom = maxZoom;
        double spanX = (east - west) * projection.worldSize(0.0);
        double spanY = (south - north) * projection.worldSize(0.0);
        if (spanX > 0.0) {
            zoom = Math.min(zoom, log2(Math.max(width, 1.0) / spanX));
        }
        if (spanY > 0.0) {
            zoom = Math.min(zoom, log2(Math.max(height, 1.0) / spanY));
        }
        zoom = Math.max(MIN_ZOOM, zoom);

        // Put the middle of the bounds in the middle of the padded area
        double size = projection.worldSize(zoom);
        double x = (west + east) / 2.0 - (padding[0] - padding[2]) / 2.0 / size;
        double y = (north + south) / 2.0 - (padding[1] - padding[3]) / 2.0 / size;
        return new CameraPosition(new LatLng(Projection.latitude(y), Projection.longitude(x)), zoom);
    }

    void onTap(PointF screenPoint) {
        LatLng point = projection.fromScreenLocation(screenPoint);
        for (OnMapClickListener listener : clickListeners) {
            listener.onMapClick(point);
        }
    }

    private void setCamera(CameraUpdate update, long idleDelayMs) {
        CameraPosition position = update.getCameraPosition(this);
        camera = new CameraPosition(position.target, Math.max(MIN_ZOOM, Math.min(maxZoom, position.zoom)));
        mapView.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (OnCameraIdleListener listener : idleListeners) {
                    listener.onCameraIdle();
                }
            }
        }, idleDelayMs);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}

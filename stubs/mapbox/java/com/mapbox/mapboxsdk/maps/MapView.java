// Stand-in for the Mapbox Maps SDK's com.mapbox.mapboxsdk.maps.MapView. It is a plain View that
// draws no map: it hands out its MapboxMap on the main Looper and turns a tap into a map click.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class MapView extends View {
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MapboxMap mapboxMap;
    private float downX;
    private float downY;
    private boolean tapping;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapboxMap = new MapboxMap(this);
    }

    /** Nothing to restore. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** The map is handed over later on the main Looper, as on a device. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mapboxMap);
            }
        });
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /** Drops the map-ready and camera-idle callbacks still pending. */
    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void onLowMemory() {
    }

    /** Nothing to save. */
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps are handled here; the SDK's MapView also pans and zooms the camera on drags
        // and pinches.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapping = true;
                break;
            case MotionEvent.ACTION_UP:
                float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (tapping && Math.hypot(event.getX() - downX, event.getY() - downY) <= slop) {
                    mapboxMap.onTap(new PointF(event.getX(), event.getY()));
                }
                tapping = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                tapping = false;
                break;
            default:
                break;
        }
        return true;
    }
}

// Stand-in for the Mapbox location layer plugin's
// com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerOptions; it draws nothing and only holds
// the two colours it is given.
package com.mapbox.mapboxsdk.plugins.locationlayer;

import android.content.Context;

public class LocationLayerOptions {
    private final int backgroundTintColor;
    private final int foregroundTintColor;

    private LocationLayerOptions(Builder builder) {
        backgroundTintColor = builder.backgroundTintColor;
        foregroundTintColor = builder.foregroundTintColor;
    }

    /**
     * The context is ignored here; the plugin's builder reads its default style values from it.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private int backgroundTintColor;
        private int foregroundTintColor;

        /** The colour of the location dot's rim (the caller gives white). */
        public Builder backgroundTintColor(int color) {
            backgroundTintColor = color;
            return this;
        }

        /** The colour of the location dot (the caller gives blue). */
        public Builder foregroundTintColor(int color) {
            foregroundTintColor = color;
            return this;
        }

        public LocationLayerOptions build() {
            return new LocationLayerOptions(this);
        }
    }
}

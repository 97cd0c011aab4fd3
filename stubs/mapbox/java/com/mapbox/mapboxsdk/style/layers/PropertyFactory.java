// Stand-in for the Mapbox Maps SDK's com.mapbox.mapboxsdk.style.layers.PropertyFactory (the
// stand-in map draws nothing).
package com.mapbox.mapboxsdk.style.layers;

public final class PropertyFactory {
    private PropertyFactory() {
    }

    public static PropertyValue<Boolean> iconAllowOverlap(boolean value) {
        return new PropertyValue<Boolean>("icon-allow-overlap", value);
    }

    public static PropertyValue<Boolean> textAllowOverlap(boolean value) {
        return new PropertyValue<Boolean>("text-allow-overlap", value);
    }

    public static PropertyValue<String> iconImage(String value) {
        return new PropertyValue<String>("icon-image", value);
    }

    public static PropertyValue<String> iconColor(String value) {
        return new PropertyValue<String>("icon-color", value);
    }

    public static PropertyValue<Float> iconSize(float value) {
        return new PropertyValue<Float>("icon-size", value);
    }

    public static PropertyValue<String> textField(String value) {
        return new PropertyValue<String>("text-field", value);
    }

    public static PropertyValue<Float> textSize(float value) {
        return new PropertyValue<Float>("text-size", value);
    }

    /** As a colour int. */
    public static PropertyValue<Integer> textColor(int value) {
        // Keeps the colour int as given in this stub, unlike the Mapbox SDK, which turns it into
        // an rgba string value.
        return new PropertyValue<Integer>("text-color", value);
    }

    public static PropertyValue<String[]> textFont(String[] value) {
        return new PropertyValue<String[]>("text-font", value);
    }

    public static PropertyValue<Float[]> textOffset(Float[] value) {
        return new PropertyValue<Float[]>("text-offset", value);
    }
}

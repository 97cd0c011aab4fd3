// Stand-in for the Mapbox Maps SDK's com.mapbox.mapboxsdk.style.layers.PropertyFactory, under the
// one-letter names of the optimised build (the stand-in map draws nothing).
package com.mapbox.mapboxsdk.style.layers;

public final class PropertyFactory {
    private PropertyFactory() {
    }

    /** a(boolean): iconAllowOverlap(). */
    public static PropertyValue<Boolean> a(boolean value) {
        return new PropertyValue<Boolean>("icon-allow-overlap", value);
    }

    /** c(boolean): textAllowOverlap(). */
    public static PropertyValue<Boolean> c(boolean value) {
        return new PropertyValue<Boolean>("text-allow-overlap", value);
    }

    /** e(String): iconImage(). */
    public static PropertyValue<String> e(String value) {
        return new PropertyValue<String>("icon-image", value);
    }

    /** b(String): iconColor(). */
    public static PropertyValue<String> b(String value) {
        return new PropertyValue<String>("icon-color", value);
    }

    /** a(float): iconSize(). */
    public static PropertyValue<Float> a(float value) {
        return new PropertyValue<Float>("icon-size", value);
    }

    /** f(String): textField(). */
    public static PropertyValue<String> f(String value) {
        return new PropertyValue<String>("text-field", value);
    }

    /** b(float): textSize(). */
    public static PropertyValue<Float> b(float value) {
        return new PropertyValue<Float>("text-size", value);
    }

    /** a(int): textColor(), as a colour int. */
    public static PropertyValue<Integer> a(int value) {
        return new PropertyValue<Integer>("text-color", value);
    }

    /** a(String[]): textFont(). */
    public static PropertyValue<String[]> a(String[] value) {
        return new PropertyValue<String[]>("text-font", value);
    }

    /** a(Float[]): textOffset(). */
    public static PropertyValue<Float[]> a(Float[] value) {
        return new PropertyValue<Float[]>("text-offset", value);
    }
}

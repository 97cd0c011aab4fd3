// Stand-in for the Mapbox location engine's com.mapbox.android.core.location.LocationEnginePriority
// (a stand-in that draws no map).
package com.mapbox.android.core.location;

/**
 * Only HIGH_ACCURACY exists in this stub; the Mapbox enum also has NO_POWER, LOW_POWER and
 * BALANCED_POWER_ACCURACY.
 */
public enum LocationEnginePriority {
    HIGH_ACCURACY
}

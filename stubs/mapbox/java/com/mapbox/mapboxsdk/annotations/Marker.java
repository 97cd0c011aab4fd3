// Stand-in for the Mapbox Maps SDK's com.mapbox.mapboxsdk.annotations.Marker; it draws nothing and
// is only used as a type.
package com.mapbox.mapboxsdk.annotations;

public class Marker {
}

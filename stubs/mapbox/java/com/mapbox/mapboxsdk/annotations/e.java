// Stand-in for the Mapbox Maps SDK's com.mapbox.mapboxsdk.annotations.Marker, named e in the
// optimised build; it draws nothing and is only used as a type.
package com.mapbox.mapboxsdk.annotations;

public class e {
}

/*
 * Groups the places drawn as one map marker, with that marker's options, screen position and
 * GeoJSON feature.
 */
package net.melronex.cuorenostro.data.model;

import android.graphics.PointF;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;

import java.util.ArrayList;

public class MapCluster {

    public ArrayList<Place> venues;
    public MarkerOptions marker;
    public PointF screenPosition;
    public Feature feature;

}

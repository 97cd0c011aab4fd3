package net.melronex.cuorenostro.data.model;

import android.graphics.PointF;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.annotations.h;

import java.util.ArrayList;

public class MapCluster {

    public ArrayList<Place> venues;
    public h marker;
    public PointF screenPosition;
    public Feature feature;

}

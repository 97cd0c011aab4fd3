// Stand-in for the Mapbox location engine's com.mapbox.android.core.location.LocationEngine (a
// stand-in that draws no map). It stands on Android's own LocationManager; a missing location
// permission comes out as the LocationManager's SecurityException.
package com.mapbox.android.core.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationEngine {
    private final LocationManager locationManager;
    private final List<LocationEngineListener> listeners = new CopyOnWriteArrayList<LocationEngineListener>();
    private final List<LocationListener> requests = new ArrayList<LocationListener>();
    private int interval;
    private LocationEnginePriority priority;

    LocationEngine(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The time between updates in ms. */
    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * The priority is only stored, and updates come from every enabled provider; Mapbox's own
     * engine uses it to choose the accuracy of its updates.
     */
    public void setPriority(LocationEnginePriority priority) {
        this.priority = priority;
    }

    public void addLocationEngineListener(LocationEngineListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeLocationEngineListener(LocationEngineListener listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners the engine is connected. */
    public void activate() {
        for (LocationEngineListener listener : listeners) {
            listener.onConnected();
        }
    }

    /**
     * From every enabled provider but the passive one (which only
     * repeats the others), at the interval, delivered on the main Looper to the listeners.
     */
    public void requestLocationUpdates() {
        for (LocationListener request : requests) {
            locationManager.removeUpdates(request);
        }
        requests.clear();
        for (String provider : locationManager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            // One Android listener per provider, as a listener can only be registered with one
            LocationListener request = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    for (LocationEngineListener listener : listeners) {
                        listener.onLocationChanged(location);
                    }
                }
            };
            locationManager.requestLocationUpdates(provider, interval, 0.0f, request, Looper.getMainLooper());
            requests.add(request);
        }
    }

    /** The newest last known location of the enabled providers, or null. */
    public Location getLastLocation() {
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}

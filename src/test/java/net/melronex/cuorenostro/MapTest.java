/*
 * Checks HomeActivity's map markers through the GeoJSON source they are drawn from, not through
 * rendered pixels. Each test starts the home screen with places via startHomeWithPlaces, moves the
 * camera, and polls with waitFor until the source's features match the expected list. markers
 * reduces the source to sorted strings, a cluster's count title or a single place's icon name, so
 * expectations are plain lists. tap sends a down/up pair to the map view and idles the main
 * looper, so the click handler has run before the results list is read.
 */
package net.melronex.cuorenostro;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

import net.melronex.cuorenostro.data.model.Place;
import net.melronex.cuorenostro.ui.activity.HomeActivity;

import org.junit.Test;
import org.lucasr.twowayview.TwoWayView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class MapTest extends AppTestBase
{
    // the markers cluster, a tap lists a marker's places, a tap beside clears them, the heart hides the heart places
    @Test
    public void markersListTheirPlacesAndTheHeartFilters()
    {
        HomeActivity home = startHomeWithPlaces(new Intent(app, HomeActivity.class));
        MapboxMap map = mapOf(home);
        waitFor("one marker of 7 places", () -> markers(map).equals(List.of("7")));
        home.findViewById(R.id.heart_button).performClick();
        // the places are clustered aside: the click is over before the markers change
        assertEquals(List.of("7"), markers(map));
        waitFor("one marker of the 3 places without heart", () -> markers(map).equals(List.of("3")));
        // The heart toggle is persisted: after the click the stored filter_heart flag must be
        // false, and the default of true makes an absent key fail.
        assertFalse(app.getSharedPreferences("ui.activity.HomeActivity", Context.MODE_PRIVATE).getBoolean("filter_heart", true));

        Place p2 = place("p2");
        // At zoom 17 around p2, the expected single feature is p2's own icon, "up2", rather than a
        // cluster count.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(p2.latitude, p2.longitude), 17));
        waitFor("the marker of p2", () -> markers(map).equals(List.of("up2")));
        // The adapter is read once and kept; the counts after each tap rely on the list updating
        // this same adapter in place.
        Adapter results = ((TwoWayView) home.findViewById(R.id.search_results_list)).getAdapter();
        // The tap point is p2's screen position from the projection, so it hits that marker
        // wherever the layout puts the map.
        tap(home, map.getProjection().toScreenLocation(new LatLng(p2.latitude, p2.longitude)));
        assertEquals(1, results.getCount());
        View item = results.getView(0, null, (TwoWayView) home.findViewById(R.id.search_results_list));
        assertEquals(p2.name, ((TextView) item.findViewById(R.id.search_results_list_item_title)).getText().toString());
        // (5, 5) is the map's top-left corner, away from p2 at the camera centre, so this tap
        // lands beside the marker and must empty the list.
        tap(home, new PointF(5, 5));
        assertEquals(0, results.getCount());
    }

    // p1 and p2 are 65dp apart on screen at zoom 12.8 (one marker) and 74dp at zoom 13 (two markers)
    @Test
    public void clusterRadiusIs70dp()
    {
        HomeActivity home = startHomeWithPlaces(new Intent(app, HomeActivity.class));
        MapboxMap map = mapOf(home);
        Place p1 = place("p1");
        Place p2 = place("p2");
        // The midpoint keeps both places on screen at either zoom; a radius below 65dp or above
        // 74dp would fail one of the two waits.
        LatLng middle = new LatLng((p1.latitude + p2.latitude) / 2, (p1.longitude + p2.longitude) / 2);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(middle, 12.8));
        waitFor("p1 and p2 merged", () -> markers(map).equals(List.of("2")));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(middle, 13));
        waitFor("p1 and p2 apart", () -> markers(map).equals(List.of("up1", "up2")));
    }

    /** The markers on the map: a cluster's title or a single place's icon. */
    private static List<String> markers(MapboxMap map)
    {
        // The source can be missing before the style has loaded; null then counts as no markers,
        // so waitFor keeps polling instead of throwing.
        GeoJsonSource source = (GeoJsonSource) map.getSource("marker-source");
        List<String> markers = new ArrayList<>();
        for (Feature feature : source == null ? new ArrayList<Feature>() : source.getFeatureCollection().features()) {
            // Clusters carry a title with their count, e.g. "7"; single places have none and are
            // named by their icon-image.
            markers.add(feature.hasProperty("title") ? feature.getStringProperty("title") : feature.getStringProperty("icon-image"));
        }
        // Natural sorting makes the comparison independent of feature order, e.g. always [up1,
        // up2].
        markers.sort(null);
        return markers;
    }

    private static void tap(HomeActivity home, PointF point)
    {
        View mapView = home.findViewById(R.id.mapview);
        // Times 0 and 10 make a 10 ms press at a single point, which reads as a tap rather than a
        // drag or long press.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, point.x, point.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

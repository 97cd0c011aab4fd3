/*
 * Drives the home screen's search, map and location features through Robolectric, checking both
 * the text shown and the Mapbox camera and marker source. The helpers click a view and then idle
 * the main looper so posted work runs, type a query and collect the proposal uids once computed,
 * simulate a GPS fix, and count the places the markers stand for, where a cluster carries its
 * count in its title. Camera checks compare the target within a tolerance, and many checks are
 * wrapped in waitFor because camera moves and marker updates can land after the click returns.
 */
package net.melronex.cuorenostro;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.melronex.cuorenostro.data.ContactCache;
import net.melronex.cuorenostro.data.model.Place;
import net.melronex.cuorenostro.ui.activity.HomeActivity;
import net.melronex.cuorenostro.ui.activity.UserActivity;

import org.junit.Test;
import org.lucasr.twowayview.TwoWayView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeSearchTest extends AppTestBase
{
    @Test
    public void typingProposesPlacesAndPickingOneFitsTheMapOnIt()
    {
        HomeActivity home = startHomeWithPlaces(new Intent(app, HomeActivity.class));
        MapboxMap map = mapOf(home);
        // Opening the search shows the field holder; toggling the country filter then stores
        // false, checked against a true default so an absent key would fail.
        click(home, R.id.search_button);
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_field_holder).getVisibility());
        click(home, R.id.search_field_filter_country);
        assertFalse(app.getSharedPreferences("ui.activity.HomeActivity", Context.MODE_PRIVATE)
                .getBoolean("search_field_filter_country", true));

        // by name (p2) and by city (p1)
        assertEquals("[p1, p2]", proposals(home, "Milano").toString());
        ListView list = (ListView) home.findViewById(R.id.search_proposals_list);
        // The two proposals have no fixed order, so p2's row is located before clicking it.
        int position = ((Place) list.getAdapter().getItem(0)).uid.equals("p2") ? 0 : 1;
        // performItemClick needs a row view, which is built here from the adapter.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Volontari Soccorso Milano Centro, Via Santa Radegonda 8", field(home));
        // the map shows just that place, centred
        waitFor("the fit on p2", () -> near(map, 45.4648, 9.1905) && placesOnMap(map) == 1);

        click(home, R.id.search_back_button);
        // Going back hides the holder as INVISIBLE, not GONE, and all places must return to the
        // map.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.search_field_holder).getVisibility());
        assertAllPlacesOnMap(map);
    }

    // a search whose places make one marker on the map fits the map on them
    @Test
    public void searchOfNearPlacesFitsTheMapOnThem()
    {
        HomeActivity home = startHomeWithPlaces(new Intent(app, HomeActivity.class));
        MapboxMap map = mapOf(home);
        // Before searching, the source must account for all seven places at the default camera.
        waitFor("one marker of 7 places", () -> map.getSource("marker-source") != null && placesOnMap(map) == 7);
        click(home, R.id.search_button);
        assertEquals("[p1, p2]", proposals(home, "Milano").toString());
        // The second click on the search button, with Milano in the field, must end with the
        // camera at zoom 16 and only p1 and p2 in the source.
        click(home, R.id.search_button);
        waitFor("the fit on p1 and p2", () -> map.getCameraPosition().zoom == 16.0 && placesOnMap(map) == 2);
        // The tolerance of 0.01 degrees is looser than near's 0.001, because the camera fits two
        // places rather than centring on one.
        assertTrue(Math.abs(map.getCameraPosition().target.getLatitude() - 45.46) < 0.01 && Math.abs(map.getCameraPosition().target.getLongitude() - 9.19) < 0.01);
    }

    @Test
    public void resultCardOpensTheDetailGivesDirectionsAndLocates()
    {
        HomeActivity home = startHomeWithPlaces(new Intent(app, HomeActivity.class));
        MapboxMap map = mapOf(home);
        // The camera is put on p5 first, so its marker is on screen where the tap lands.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.84, 14.249), 10.0));
        View mapView = home.findViewById(R.id.mapview);
        TwoWayView strip = (TwoWayView) home.findViewById(R.id.search_results_list);
        // The tap is repeated on each check, with the point projected again, until the results
        // strip fills.
        waitFor("the marker of p5 tapped", () -> {
            PointF point = map.getProjection().toScreenLocation(new LatLng(40.84, 14.249));
            // A down followed by an up at the same point makes the tap.
            mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
            mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x, point.y, 0));
            return strip.getAdapter().getCount() > 0;
        });
        assertEquals(1, strip.getAdapter().getCount());
        View card = strip.getAdapter().getView(0, null, strip);
        assertEquals("Associazione Cuore di Napoli", ((TextView) card.findViewById(R.id.search_results_list_item_title)).getText().toString());

        // The up button opens the detail screen and sets ContactCache.currentUser to p5.
        card.findViewById(R.id.search_results_list_item_up).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("p5", ContactCache.getInstance().currentUser.uid);

        card.findViewById(R.id.search_results_list_item_directions).performClick();
        Intent directions = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The directions link carries p5's coordinates with six decimals, both as destination and
        // as map centre.
        assertEquals("https://www.google.com/maps/dir//40.840000,14.249000/@40.840000,14.249000", directions.getDataString());

        card.findViewById(R.id.search_results_list_item_locate).performClick();
        // Locate shows the search field with name and address and fits the camera on p5 at zoom 16
        // with only that place in the source.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_field_holder).getVisibility());
        assertEquals("Associazione Cuore di Napoli, Via Toledo 156", field(home));
        waitFor("the fit on p5", () -> near(map, 40.84, 14.249) && map.getCameraPosition().zoom == 16.0 && placesOnMap(map) == 1);

        // clearing closes the search and brings all places back
        click(((ViewGroup) home.findViewById(R.id.search_field_holder)).getChildAt(1));
        // The clear control clicked above is the holder's child at index 1, so reordering that
        // layout breaks this test; afterwards the holder is INVISIBLE and the field empty.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.search_field_holder).getVisibility());
        assertEquals("", field(home));
        assertAllPlacesOnMap(map);
    }

    @Test
    public void myLocationButtonCentresTheMapOnTheUser()
    {
        // Permission and a fix are set before the screen starts, so the location is available when
        // the button is checked.
        grantLocation();
        setLocation(45.07, 7.68, 1000);
        HomeActivity home = startHomeWithPlaces(new Intent(app, HomeActivity.class));
        MapboxMap map = mapOf(home);
        // Moving the camera far away first means nearness after the click shows the button moved
        // it, to the user at zoom 13.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.0, 15.0), 5.0));
        assertEquals(View.VISIBLE, home.findViewById(R.id.my_location_button).getVisibility());
        click(home, R.id.my_location_button);
        assertTrue(near(map, 45.07, 7.68));
        assertEquals(13.0, map.getCameraPosition().zoom, 0.0);
    }

    // a denied request keeps the location off; a granted one turns it on and centres the map
    @Test
    public void permissionResultTurnsTheLocationOnOrOff()
    {
        HomeActivity home = startHomeWithPlaces(new Intent(app, HomeActivity.class));
        MapboxMap map = mapOf(home);
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // The handler is called directly with a denial: the button goes and location_services is
        // stored false, checked against a true default.
        home.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, home.findViewById(R.id.my_location_button).getVisibility());
        assertFalse(app.getSharedPreferences("Map", Context.MODE_PRIVATE).getBoolean("location_services", true));

        grantLocation();
        setLocation(41.9, 12.48, 1000);
        // Now the permission is granted in the shadow too, and the stored flag is checked against
        // a false default.
        home.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, home.findViewById(R.id.my_location_button).getVisibility());
        assertTrue(app.getSharedPreferences("Map", Context.MODE_PRIVATE).getBoolean("location_services", false));
        assertTrue(near(map, 41.9, 12.48));
    }

    // the nearest place with the SOS function, skipping nearer places without it
    @Test
    public void sosShowsTheNearestSosPoint()
    {
        grantLocation();
        // At this fix the nearest SOS place is p5.
        setLocation(40.85, 14.26, 1000);
        HomeActivity home = startHomeWithPlaces(new Intent(app, HomeActivity.class));
        // The same button is clicked again after the location changes, so the second search uses
        // the newer fix.
        View sos = sosButton(home);
        sos.performClick();
        waitFor("p5 in the search", () -> field(home).equals("Associazione Cuore di Napoli, Via Toledo 156"));

        // in Bologna, p7 (no SOS) is nearest; the SOS point is p2 in Milano
        setLocation(44.4965, 11.3435, 2000);
        sos.performClick();
        waitFor("p2 in the search", () -> field(home).equals("Volontari Soccorso Milano Centro, Via Santa Radegonda 8"));
    }

    @Test
    public void sosWithoutLocationShowsADialog()
    {
        // Permission is granted but no location is simulated, so the SOS press has no fix and a
        // dialog says so.
        grantLocation();
        HomeActivity home = startHomeWithPlaces(new Intent(app, HomeActivity.class));
        click(sosButton(home));
        assertEquals(home.getString(R.string.message_noLocation), latestDialogMessage());
    }

    // name: name, subtitle, text, category; city; country; every word must match; hidden categories left out
    @Test
    public void proposalsFollowTheFilters()
    {
        HomeActivity home = startHomeWithPlaces(new Intent(app, HomeActivity.class));
        click(home, R.id.search_button);
        click(home, R.id.search_field_filter_city);
        click(home, R.id.search_field_filter_country);
        // With only the name filter on, Sponsor Torino finds nothing because every word must match
        // and Torino is not in any name field.
        assertEquals("[]", proposals(home, "Sponsor Torino").toString());
        assertEquals("[p3]", proposals(home, "ufficiale").toString());
        assertEquals("[p4]", proposals(home, "colonnina").toString());

        click(home, R.id.search_field_filter_city);
        // Turning city back on lets Torino match p3's city while Sponsor still matches by name.
        assertEquals("[p3]", proposals(home, "Sponsor Torino").toString());
        assertEquals("[p3, p6]", proposals(home, "Aziende").toString());

        click(home, R.id.search_field_filter_name);
        click(home, R.id.search_field_filter_city);
        click(home, R.id.search_field_filter_country);
        // Now only country is on, and Torino is no country.
        assertEquals("[]", proposals(home, "Torino").toString());
        // The cached category object itself is changed, with no reload, and p3 and p6 drop out of
        // the Italia list.
        ContactCache.getInstance().categoriesById.get("3").shown = false;
        assertEquals("[p1, p2, p4, p5, p7]", proposals(home, "Italia").toString());
    }

    private void grantLocation()
    {
        // Granted through the application shadow, so later permission checks succeed.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void setLocation(double latitude, double longitude, long time)
    {
        // The fix goes through the LocationManager shadow and the looper is idled so listeners get
        // it; later calls pass a larger time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(HomeActivity home, int id)
    {
        click(home.findViewById(id));
    }

    private static void click(View view)
    {
        view.performClick();
        // Idling runs work the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View sosButton(HomeActivity home)
    {
        // The SOS button is the third child of the heart button's parent, so the layout order
        // matters.
        return ((ViewGroup) home.findViewById(R.id.heart_button).getParent()).getChildAt(2);
    }

    private static String field(HomeActivity home)
    {
        return ((EditText) home.findViewById(R.id.search_field)).getText().toString();
    }

    /** Types the query and returns the uids of the proposals, once computed. */
    private static List<String> proposals(HomeActivity home, String query)
    {
        ((EditText) home.findViewById(R.id.search_field)).setText(query);
        ListView list = (ListView) home.findViewById(R.id.search_proposals_list);
        ListAdapter adapter = list.getAdapter();
        // Row 0 is asked for even when the query has no proposals, so the list always has one;
        // once its activity indicator is GONE the rows are read, places with a null uid skipped
        // and the rest sorted.
        waitFor("the proposals", () -> adapter.getView(0, null, list)
                .findViewById(R.id.search_proposals_list_item_activity_indicator).getVisibility() == View.GONE);
        List<String> uids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            String uid = ((Place) adapter.getItem(i)).uid;
            if (uid != null) {
                uids.add(uid);
            }
        }
        Collections.sort(uids);
        return uids;
    }

    private static boolean near(MapboxMap map, double latitude, double longitude)
    {
        // Tolerance of 0.001 degrees on each coordinate.
        return Math.abs(map.getCameraPosition().target.getLatitude() - latitude) < 1e-3 && Math.abs(map.getCameraPosition().target.getLongitude() - longitude) < 1e-3;
    }

    /** The places the markers stand for (a cluster's title is its count). */
    private static int placesOnMap(MapboxMap map)
    {
        int count = 0;
        for (Feature feature : ((GeoJsonSource) map.getSource("marker-source")).getFeatureCollection().features()) {
            // A cluster holds its count as a string title and a feature without title is one
            // place; a cluster of 3 plus 4 single markers gives 3 + 4 = 7.
            count += feature.hasProperty("title") ? Integer.parseInt(feature.getStringProperty("title")) : 1;
        }
        return count;
    }

    /** Zooms out over Italy: the markers must stand for all 7 places. */
    private static void assertAllPlacesOnMap(MapboxMap map)
    {
        // The count of places, not of markers, must reach 7, so how the markers cluster at zoom 4
        // does not matter.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.0, 11.0), 4.0));
        waitFor("all places on the map", () -> placesOnMap(map) == 7);
    }
}

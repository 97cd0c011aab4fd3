package net.melronex.cuorenostro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import gateway.GatewayServer;
import net.melronex.appcore.cache.ApiConnector;
import net.melronex.cuorenostro.data.ContactCache;
import net.melronex.cuorenostro.data.database.DatabaseHelper;
import net.melronex.cuorenostro.data.model.Place;
import net.melronex.cuorenostro.ui.activity.HomeActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the gateway stand-in at the manifest's BaseUrl, a fresh app state for each
 * test, and waiting for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    private static GatewayServer gateway;

    /** The manifest's BaseUrl, where the gateway stand-in serves */
    protected static String baseUrl;

    protected Context app;

    @Before
    public void startFresh() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // The gateway server starts once per JVM on the port of the manifest's BaseUrl, and it
        // serves every later test.
        if (gateway == null) {
            baseUrl = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("net.melronex.appcore.BaseUrl");
            gateway = GatewayServer.start(Uri.parse(baseUrl).getPort());
        }
        // Recorded requests are cleared for each test, so a test sees only its own.
        GatewayServer.requests.clear();

        // the app's singletons outlive Robolectric's application of each test
        setStatic(ContactCache.class, "instance", null);
        setStatic(DatabaseHelper.class, "instance", null);
        // a test may point the connector elsewhere: it reads the manifest's BaseUrl again
        pointConnectorAt(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception
    {
        // The field is looked up by name, so renaming it in the class breaks every test at setup.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Points the app's connector at another gateway URL */
    protected static void pointConnectorAt(String url) throws Exception
    {
        // Looked up by name: renaming baseUrl in ApiConnector breaks every test at setup.
        Field field = ApiConnector.class.getDeclaredField("baseUrl");
        field.setAccessible(true);
        field.set(ApiConnector.getInstance(), url);
    }

    /** Runs the main looper, while the app's threads and the gateway work, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition)
    {
        // The deadline is fifteen seconds from now. Past it, the loop fails with the description.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Tasks the app's threads post to the main looper run only when it is idled here, so
            // the condition is checked after each idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails only after a check, so a condition that turns true right at the deadline still
            // passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // A short pause lets background threads and the gateway make progress between
                // idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the home screen with the terms already accepted and waits until its places are shown. */
    protected HomeActivity startHomeWithPlaces(Intent intent)
    {
        // commit, not apply, so the flags are written before the activity reads them.
        app.getSharedPreferences("ui.activity.HomeActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("terms_accepted", true).putBoolean("tutorial", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Done when the loading overlay is gone and the cache holds at least one place.
        waitFor("the places", () -> home.findViewById(R.id.loading).getVisibility() == View.GONE
                && ContactCache.getInstance().users != null && !ContactCache.getInstance().users.isEmpty());
        return home;
    }

    /** Loads the gateway's places into the app's cache, as a first start does. */
    protected void loadPlaces()
    {
        final boolean[] done = {false};
        // The callback's arguments are ignored, so a failed sync also ends the wait.
        ContactCache.getInstance().syncWithServer(app, false, (message, ok) -> done[0] = true);
        waitFor("the sync", () -> done[0]);
    }

    protected static Place place(String uid)
    {
        // Fails the test instead of returning null when the uid is missing.
        for (Place place : ContactCache.getInstance().users) {
            if (place.uid.equals(uid)) {
                return place;
            }
        }
        throw new AssertionError("no place " + uid);
    }

    protected static MapboxMap mapOf(HomeActivity home)
    {
        final MapboxMap[] map = {null};
        ((MapView) home.findViewById(R.id.mapview)).getMapAsync(mapboxMap -> map[0] = mapboxMap);
        // The map arrives in a callback, and waitFor idles the looper until it does.
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    /** The message of the dialog shown last (framework or support AlertDialog). */
    protected static String latestDialogMessage()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is shown", dialog != null && dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void clickDialogButton(int which)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The framework and support AlertDialog share no type with getButton, so each is cast on
        // its own.
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Idled so the click's posted work, such as a dismiss or finish, has run when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view that shows that text */
    protected static void clickText(Activity a, int textId)
    {
        // The search starts at the decor view, so views outside the content layout are found too.
        View view = find(a.getWindow().getDecorView(), a.getString(textId));
        assertNotNull(a.getString(textId), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text)
    {
        // Depth-first, and the first match wins. The text must match exactly.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

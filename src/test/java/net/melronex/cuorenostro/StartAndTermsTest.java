/*
 * Covers the first start: the launch intent resolves to HomeActivity, the map requests the coarse
 * location, and the terms must be accepted before places load. The terms flow is followed across
 * two activities by hand. HomeActivity's started intent is captured, TermsActivity is built from
 * it, and its result is handed back to HomeActivity through receiveResult. The terms screen is
 * checked through the viewer files it writes to the app's files directory and the URL its WebView
 * loads.
 */
package net.melronex.cuorenostro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import net.melronex.cuorenostro.data.ContactCache;
import net.melronex.cuorenostro.ui.activity.HomeActivity;
import net.melronex.cuorenostro.ui.activity.TermsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartAndTermsTest extends AppTestBase
{
    // the launch intent opens HomeActivity under the app's Application, and the ready map asks for the location
    @Test
    public void launcherOpensHomeAndTheMapAsksForTheLocation()
    {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        // Application here is the app's own class from this package, not android.app.Application,
        // so this checks that the manifest names it.
        assertTrue(app instanceof Application);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // Called for its effect: the permission request is read only after mapOf has returned the
        // map.
        mapOf(home);
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.ACCESS_COARSE_LOCATION"));
    }

    @Test
    public void firstStartShowsTheTermsAndAcceptingLoadsThePlaces() throws Exception
    {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup terms = (ViewGroup) home.findViewById(R.id.terms);
        assertEquals(View.VISIBLE, terms.getVisibility());
        // The second child of the terms box opens the terms, which ties the test to that layout's
        // child order.
        terms.getChildAt(1).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), intent.getComponent().getClassName());

        TermsActivity termsActivity = Robolectric.buildActivity(TermsActivity.class, intent).setup().get();
        // The viewer page and its scripts must exist in the files directory, each non-empty, once
        // TermsActivity is set up.
        for (String file : new String[]{"index.html", "compatibility.js", "pdf.js", "pdf.worker.js"}) {
            assertTrue(file, new File(app.getFilesDir(), file).length() > 0);
        }
        // The WebView loads the local index.html, with the PDF's URL carried in its file
        // parameter.
        Uri loaded = Uri.parse(shadowOf((WebView) termsActivity.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(new File(app.getFilesDir(), "index.html").getPath(), loaded.getPath());
        String pdf = loaded.getQueryParameter("file");
        assertEquals("terms", Uri.parse(pdf).getQueryParameter("cmd"));
        // Opening the file URL hits the server, so this checks it really serves a PDF, not just
        // that the URL is well formed.
        assertEquals("application/pdf", new URL(pdf).openConnection().getContentType());
        // size must parse as a positive integer; margin only has to be present.
        assertTrue(Integer.parseInt(loaded.getQueryParameter("size")) > 0 && loaded.getQueryParameter("margin") != null);
        View accept = termsActivity.findViewById(R.id.terms_accept);
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(termsActivity).getResultCode());
        assertTrue(termsActivity.isFinishing());

        // The two activities were built separately, so the result is delivered to HomeActivity by
        // hand with the captured intent.
        shadowOf(home).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(app.getSharedPreferences("ui.activity.HomeActivity", Context.MODE_PRIVATE).getBoolean("terms_accepted", false));
        assertEquals(View.GONE, terms.getVisibility());
        // Acceptance starts the load: the wait ends when ContactCache holds 7 places and the
        // loading view is gone.
        waitFor("the places", () -> ContactCache.getInstance().users != null && ContactCache.getInstance().users.size() == 7
                && home.findViewById(R.id.loading).getVisibility() == View.GONE);

        // opened from the menu (no accept_button) the terms are read only
        TermsActivity readOnly = Robolectric.buildActivity(TermsActivity.class, new Intent(app, TermsActivity.class)).setup().get();
        assertEquals(View.GONE, readOnly.findViewById(R.id.terms_accept).getVisibility());
    }
}

/*
 * Starts the home screen against the test gateway and checks two outcomes of its first load: the
 * tutorial overlay appears only the first time, and a failing request reports its error. Both
 * tests store terms_accepted in the home screen's preferences before building the activity, and
 * load() returns only once the loading view is gone and the cache holds seven users.
 */
package net.melronex.cuorenostro;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import net.melronex.cuorenostro.data.ContactCache;
import net.melronex.cuorenostro.ui.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DataTest extends AppTestBase
{
    // the tutorial overlay shows on the first load only
    @Test
    public void tutorialShowsOnlyOnTheFirstLoad()
    {
        SharedPreferences preferences = app.getSharedPreferences("ui.activity.HomeActivity", Context.MODE_PRIVATE);
        // commit, not apply, so the flag is written before the activity reads it.
        preferences.edit().putBoolean("terms_accepted", true).commit();
        assertEquals(View.VISIBLE, load().findViewById(R.id.tutorial).getVisibility());
        // The first load records the tutorial as seen, and the second load finds the overlay gone.
        assertTrue(preferences.getBoolean("tutorial", false));
        assertEquals(View.GONE, load().findViewById(R.id.tutorial).getVisibility());
    }

    // a gateway error shows its message in a dialog and hides the loading view
    @Test
    public void gatewayErrorShowsItsMessage() throws Exception
    {
        // A path the gateway does not serve makes the request fail, and the dialog shows the
        // gateway's own error text.
        pointConnectorAt(baseUrl + "/missing");
        app.getSharedPreferences("ui.activity.HomeActivity", Context.MODE_PRIVATE).edit().putBoolean("terms_accepted", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Unknown request: GET /app/cuorenostro/missing/gateway.php", latestDialogMessage());
        assertEquals(View.GONE, home.findViewById(R.id.loading).getVisibility());
    }

    private HomeActivity load()
    {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Seven is the count of places the test gateway returns; waiting on both conditions keeps
        // the caller's assertions from running mid-load.
        waitFor("the places", () -> home.findViewById(R.id.loading).getVisibility() == View.GONE
                && ContactCache.getInstance().users != null && ContactCache.getInstance().users.size() == 7);
        return home;
    }
}

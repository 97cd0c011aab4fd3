/*
 * Checks that a cuorenostro link naming a place uid selects that place, whether the link starts
 * the home screen or reaches a running one through onNewIntent. Both paths end in assertShown,
 * which waits for the search field to begin with the place's name, then expects name, comma and
 * address in the field and exactly that place in the results strip.
 */
package net.melronex.cuorenostro;

import android.content.Intent;
import android.net.Uri;
import android.widget.Adapter;
import android.widget.EditText;

import net.melronex.cuorenostro.data.model.Place;
import net.melronex.cuorenostro.ui.activity.HomeActivity;

import org.junit.Test;
import org.lucasr.twowayview.TwoWayView;

import static org.junit.Assert.assertEquals;

public class DeepLinkTest extends AppTestBase
{
    // cuorenostro://p4 at start shows p4 in the search field and the results strip
    @Test
    public void deepLinkAtStartShowsThePlace()
    {
        HomeActivity home = startHomeWithPlaces(new Intent(Intent.ACTION_VIEW, Uri.parse("cuorenostro://p4")));
        assertShown(home, "p4");
    }

    // cuorenostro://p4 reaching the running home screen shows p4 the same way
    @Test
    public void deepLinkWhileRunningShowsThePlace()
    {
        HomeActivity home = startHomeWithPlaces(new Intent(app, HomeActivity.class));
        // The screen was started with a plain intent, so only onNewIntent carries the link.
        home.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cuorenostro://p4")));
        assertShown(home, "p4");
    }

    private void assertShown(HomeActivity home, String uid)
    {
        EditText field = (EditText) home.findViewById(R.id.search_field);
        // Matched by prefix first, because the field is filled once the search has run.
        waitFor("the search of " + uid, () -> field.getText().toString().startsWith(place(uid).name));
        Place place = place(uid);
        assertEquals(place.name + ", " + place.address, field.getText().toString());
        Adapter results = ((TwoWayView) home.findViewById(R.id.search_results_list)).getAdapter();
        assertEquals(1, results.getCount());
        assertEquals(uid, ((Place) results.getItem(0)).uid);
    }
}

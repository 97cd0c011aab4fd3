package net.melronex.cuorenostro;

import android.content.Intent;
import android.view.View;

import net.melronex.cuorenostro.data.ContactCache;
import net.melronex.cuorenostro.ui.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends AppTestBase
{
    @Test
    public void startLoadsThePlacesOfTheGateway()
    {
        HomeActivity home = startHomeWithPlaces(new Intent(app, HomeActivity.class));
        assertEquals(7, ContactCache.getInstance().users.size());
        assertNotNull(place("p4").image);
    }
}

/*
 * Checks that starting the home screen fills ContactCache with the seven places the test gateway
 * serves and gives place p4 its image.
 */
package net.melronex.cuorenostro;

import android.content.Intent;

import net.melronex.cuorenostro.data.ContactCache;
import net.melronex.cuorenostro.ui.activity.HomeActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class HomeActivityTest extends AppTestBase
{
    @Test
    public void startLoadsThePlacesOfTheGateway()
    {
        startHomeWithPlaces(new Intent(app, HomeActivity.class));
        assertEquals(7, ContactCache.getInstance().users.size());
        assertNotNull(place("p4").image);
    }
}

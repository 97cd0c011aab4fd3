/*
 * Exercises the menu screens: where each entry leads, the confirm-then-act dialogs for sharing,
 * dialing, mail and web links, the support form's checks and its post to GatewayServer, and the
 * sponsor and supporter lists. Activities are built directly with Robolectric. Started intents are
 * read from the activity's shadow, and each getNextStartedActivity call removes the intent it
 * returns. Dialogs are read and answered through latestDialogMessage and clickDialogButton from
 * the base class. The list tests call loadPlaces before building the activity, so their adapters
 * already hold places when counted.
 */
package net.melronex.cuorenostro;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Set;
import java.util.TreeSet;

import gateway.GatewayServer;
import net.melronex.cuorenostro.data.ContactCache;
import net.melronex.cuorenostro.ui.activity.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuScreensTest extends AppTestBase
{
    /**
     * The order matches submitSupport: value i goes into SUPPORT_FIELDS[i], so rows of test values
     * read name, company, phone, email, city, text.
     */
    private static final int[] SUPPORT_FIELDS = {R.id.contact_name, R.id.contact_company, R.id.contact_phone,
            R.id.contact_email, R.id.contact_city, R.id.contact_text};

    private static <T extends Activity> T start(Class<T> type)
    {
        // setup drives the activity through create, start and resume, so views and listeners exist
        // before the test clicks.
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Clicks, checks the confirmation message, confirms and returns what was started. */
    private static Intent confirm(Activity a, int textId, String message)
    {
        clickText(a, textId);
        // The first click may only open a dialog; no intent may be queued until the positive
        // button is pressed.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(message, latestDialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertIntent(String action, String data, Intent intent)
    {
        assertEquals(action, intent.getAction());
        // The whole data URI string is compared, so any change of scheme, address or query fails.
        assertEquals(data, intent.getData().toString());
    }

    private static void submitSupport(Activity a, String... values)
    {
        // Only as many fields as values are written, and the others keep what the previous
        // submission left; every call in this class passes six values.
        for (int i = 0; i < values.length; i++) {
            ((EditText) a.findViewById(SUPPORT_FIELDS[i])).setText(values[i]);
        }
        clickText(a, R.string.label_submit);
    }

    // each menu entry opens its screen; the terms open read only (no accept button)
    @Test
    public void menuOpensItsScreens()
    {
        MenuActivity a = start(MenuActivity.class);
        int[] entries = {R.string.menu_first_help, R.string.menu_info, R.string.menu_sponsors, R.string.menu_supporters,
                R.string.menu_support, R.string.menu_terms, R.string.menu_credits};
        Class<?>[] screens = {MenuFirstHelpActivity.class, MenuInfoActivity.class, MenuSponsorsListActivity.class,
                MenuSupportersActivity.class, MenuSupportActivity.class, TermsActivity.class, CreditsActivity.class};
        // entries and screens are parallel arrays: index i of one must match index i of the other.
        for (int i = 0; i < entries.length; i++) {
            clickText(a, entries[i]);
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // With the default false, an absent extra passes and only a true accept_button fails,
            // which is how the terms entry is shown to open read only.
            assertFalse(started.getBooleanExtra("accept_button", false));
        }
    }

    @Test
    public void menuSharesTheAppAfterConfirming()
    {
        MenuActivity a = start(MenuActivity.class);
        // confirm returns the chooser intent; the share intent itself sits inside it under
        // EXTRA_INTENT.
        Intent chooser = confirm(a, R.string.menu_share, a.getString(R.string.dialog_share));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Only the prefix up to the host and the path after it are fixed; the port between them
        // isn't checked.
        assertTrue(text, text.startsWith(a.getString(R.string.share_app_text) + "\nDownload the app:\nhttp://127.0.0.1:"));
        assertTrue(text, text.endsWith("/app/cuorenostro/qr/?lang=en&app=cuorenostro"));
    }

    // first help dials 118, info writes and opens the web, both after confirming
    @Test
    public void firstHelpAndInfoConfirmBeforeDialingOrOpening()
    {
        // Each confirm expects its own dialog text, which contains the number or address the
        // resulting intent then uses.
        assertIntent(Intent.ACTION_DIAL, "tel:118",
                confirm(start(MenuFirstHelpActivity.class), R.string.first_help_number, "Do you want to call 118?"));
        // One activity serves both confirms; each confirm removes the intent it started, so the
        // second check sees only the web intent.
        MenuInfoActivity info = start(MenuInfoActivity.class);
        assertIntent(Intent.ACTION_VIEW, "mailto:info@cuorenostro.example",
                confirm(info, R.string.info_email, "Do you want to write to info@cuorenostro.example?"));
        assertIntent(Intent.ACTION_VIEW, "http://www.cuorenostro.example",
                confirm(info, R.string.info_website, "Do you want to open http://www.cuorenostro.example?"));
    }

    @Test
    public void sponsorInfoPageShowsItsImageAndLinks()
    {
        MenuSponsorsActivity a = start(MenuSponsorsActivity.class);
        assertNotNull(((ImageView) a.findViewById(R.id.sponsors_image)).getDrawable());
        assertIntent(Intent.ACTION_VIEW, "mailto:sponsor@cuorenostro.example",
                confirm(a, R.string.sponsors_email, "Do you want to write to sponsor@cuorenostro.example?"));
        assertIntent(Intent.ACTION_VIEW, "http://www.cuorenostro.example/sponsor",
                confirm(a, R.string.sponsors_website, "Do you want to open http://www.cuorenostro.example/sponsor?"));
    }

    // name, city and phone or mail are needed, then a message and a valid mail; then it is sent
    @Test
    public void supportFormChecksThenSends() throws Exception
    {
        MenuSupportActivity a = start(MenuSupportActivity.class);
        // Rows pair by index with messages: row 0 lacks the city, row 1 both phone and mail, row 2
        // the name (all fillForm), row 3 the text (enterMessage), and row 4 gives only a mail the
        // form rejects (enterValidEmail).
        String[][] wrong = {{"Anna", "", "333", "", "", "Ciao"}, {"Anna", "", "", "", "Roma", "Ciao"},
                {"", "", "333", "", "Roma", "Ciao"}, {"Anna", "", "333", "", "Roma", ""}, {"Anna", "", "", "anna@x", "Roma", "Ciao"}};
        int[] messages = {R.string.support_fillForm, R.string.support_fillForm, R.string.support_fillForm,
                R.string.credits_form_enterMessage, R.string.credits_form_enterValidEmail};
        for (int i = 0; i < wrong.length; i++) {
            submitSupport(a, wrong[i]);
            assertEquals(a.getString(messages[i]), latestDialogMessage());
            // Dismissing the error leaves the form on screen for the next row, whose values
            // overwrite the fields.
            clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        }
        submitSupport(a, "Anna", "ACME", "", "anna@acme.example", "Roma", "Ciao");
        // A one-element array lets the lambda keep the intent it polled, which must be stored when
        // it appears because reading it removes it.
        Intent[] next = {null};
        waitFor("the confirmation", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(ConfirmationActivity.class.getName(), next[0].getComponent().getClassName());
        // Exactly one request reaches the server, so none of the rejected rows may have been sent.
        assertEquals(1, GatewayServer.requests.size());
        assertNull(GatewayServer.requests.get(0).get("user_id"));
        // The form's fields travel as a JSON string in the request field, parsed here to check
        // city and text.
        JSONObject request = new JSONObject(GatewayServer.requests.get(0).get("request"));
        assertEquals("Roma", request.getString("city"));
        assertEquals("Ciao", request.getString("text"));
    }

    @Test
    public void supportFormShowsTheGatewayError() throws Exception
    {
        // The connector is pointed at a path the server doesn't serve, so the submission ends in
        // the server's error text.
        pointConnectorAt(baseUrl + "/missing");

        MenuSupportActivity a = start(MenuSupportActivity.class);
        submitSupport(a, "Anna", "", "333", "", "Roma", "Ciao");
        waitFor("the error", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Unknown request: POST /app/cuorenostro/missing/gateway.php", latestDialogMessage());
        assertNull(shadowOf(a).getNextStartedActivity());
        // The unknown path is answered with an error and isn't recorded in requests.
        assertTrue(GatewayServer.requests.isEmpty());
    }

    /** The list shows these places; a tap opens the one tapped, and locate there goes back to the map. */
    private void listOpensPlaceAndLocateGoesHome(Class<? extends Activity> type, String... uids)
    {
        loadPlaces();
        Activity a = start(type);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.content_holder);
        assertEquals(uids.length, list.getAdapter().getItemCount());
        // TreeSets compare the names regardless of list order; two places with the same name would
        // count once.
        Set<String> expected = new TreeSet<>();
        Set<String> shown = new TreeSet<>();
        for (int i = 0; i < uids.length; i++) {
            expected.add(place(uids[i]).name);
            // getChildAt reaches only laid-out children, so this loop needs every listed place to
            // fit on screen.
            shown.add(title(list.getChildAt(i)));
        }
        assertEquals(expected, shown);

        // The last child is tapped, at its centre in the list's own coordinates.
        View item = list.getChildAt(uids.length - 1);
        float x = item.getX() + item.getWidth() / 2f;
        float y = item.getY() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 50 ms down-up pair at one point reads as a click on that item.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("close_down", false));
        // Opening the detail makes the tapped place ContactCache's current user, matched here by
        // the title the item shows.
        assertEquals(title(item), ContactCache.getInstance().currentUser.name);
        // Result code 100 is fed back as the detail screen's answer, and the list must respond by
        // starting HomeActivity.
        shadowOf(a).receiveResult(detail, 100, null);
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static String title(View item)
    {
        return ((TextView) item.findViewById(R.id.supporter_title)).getText().toString();
    }

    @Test
    public void sponsorsListOpensASponsor()
    {
        listOpensPlaceAndLocateGoesHome(MenuSponsorsListActivity.class, "p3", "p6");
    }

    // supporters: neither the category "1" places nor the sponsors
    @Test
    public void supportersListOpensASupporter()
    {
        listOpensPlaceAndLocateGoesHome(MenuSupportersActivity.class, "p2", "p5", "p7");
    }
}

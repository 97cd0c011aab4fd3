/*
 * Robolectric tests for the place detail screen and its contact form. Each test opens a
 * UserActivity for a place chosen by uid, clicks its views, and checks the texts shown, the
 * intents it starts, the dialogs it raises and the result it finishes with. open, click and text
 * are the shared helpers, used together with the dialog and waiting helpers of AppTestBase. The
 * contact test ends on GatewayServer.requests, a static list the gateway stub adds to for each
 * contact_request it accepts, so its count of one assumes no accepted request is left there from
 * before.
 */
package net.melronex.cuorenostro;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import gateway.GatewayServer;
import net.melronex.appcore.ui.activity.PictureSliderActivity;
import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.cuorenostro.data.ContactCache;
import net.melronex.cuorenostro.ui.activity.ConfirmationActivity;
import net.melronex.cuorenostro.ui.activity.UserActivity;
import net.melronex.cuorenostro.ui.activity.UserContactActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserActivityTest extends AppTestBase
{
    /**
     * The place is handed over through ContactCache's shared currentUser, not the intent; only
     * close_down travels as an extra. setup() creates, starts and resumes the activity, so
     * currentUser has to be set first.
     */
    private UserActivity open(String uid, boolean closeDown)
    {
        loadPlaces();
        ContactCache.getInstance().currentUser = place(uid);
        Intent intent = new Intent(app, UserActivity.class).putExtra("close_down", closeDown);
        return Robolectric.buildActivity(UserActivity.class, intent).setup().get();
    }

    /**
     * Idling the main looper runs whatever the click posted before the started intent is read.
     * getNextStartedActivity takes the intent off Robolectric's list, so a later call sees only
     * newer ones, and null means the click started nothing.
     */
    private static Intent click(Activity a, int id)
    {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private static String text(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // texts, icon, the picture gallery with its slider and the video holder that back closes
    @Test
    public void detailShowsThePlaceItsPicturesAndVideo()
    {
        UserActivity a = open("p3", false);
        assertEquals("Officine Sabaude S.p.A.", text(a, R.id.user_title));
        assertEquals("Aziende", text(a, R.id.user_subtitle));
        assertEquals("Via Roma 120\n10123 Torino (Italia)", text(a, R.id.user_address));
        BitmapDrawable icon = (BitmapDrawable) ((ImageView) a.findViewById(R.id.user_icon)).getDrawable();
        // assertSame demands the very Bitmap object of the place, not just equal pixels.
        assertSame(place("p3").image, icon.getBitmap());
        assertEquals(2, ((ViewPager) a.findViewById(R.id.page_gallery)).getAdapter().getCount());

        // The slider starts at index 0 and gets the place's lastModified and a list of URLs. There
        // are three URLs while the gallery pager counts two pages.
        Intent slider = click(a, R.id.user_image);
        assertEquals(PictureSliderActivity.class.getName(), slider.getComponent().getClassName());
        assertEquals(0, slider.getIntExtra("index", -1));
        assertEquals(place("p3").lastModified, slider.getSerializableExtra("last_modified"));
        String[] urls = slider.getStringArrayExtra("urls");
        assertEquals(3, urls.length);
        // endsWith keeps the check free of the server part of the URL.
        assertTrue(urls[2].endsWith("images/galleria2.png"));

        View holder = a.findViewById(R.id.user_video_holder);
        // The video picture inside the video page shows the holder. Back then hides it, and the
        // activity must not finish on that press.
        a.findViewById(R.id.page_video_gallery).findViewById(R.id.video_picture).performClick();
        assertEquals(View.VISIBLE, holder.getVisibility());
        a.onBackPressed();
        assertEquals(View.GONE, holder.getVisibility());
        assertTrue(!a.isFinishing());
    }

    // a picture detached and attached again shows when its URL is loaded anew
    @Test
    public void pictureLoadsAgainAfterReattaching()
    {
        // A plain Activity hosts the view so the picture loader is tested apart from UserActivity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        LoadingImageView view = new LoadingImageView(activity, null);
        frame.addView(view);
        // Each pass detaches and reattaches the view before loading the same URL. The second pass
        // therefore checks a view that was detached after a finished load, and it must still get
        // its drawable.
        for (int i = 0; i < 2; i++) {
            frame.removeView(view);
            frame.addView(view);
            view.loadImage(baseUrl + "/images/red.png", null);
            waitFor("the picture", () -> view.getDrawable() != null);
        }
    }

    @Test
    public void placeWithoutPicturesShowsThePlaceholder()
    {
        UserActivity a = open("p6", false);
        LoadingImageView image = (LoadingImageView) a.findViewById(R.id.user_image);
        // With no pictures the image falls back to R.drawable.no_image, and both pages are left
        // out of the layout entirely (null, not hidden).
        assertEquals(R.drawable.no_image, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertNull(a.findViewById(R.id.page_gallery));
        assertNull(a.findViewById(R.id.page_video_gallery));
    }

    // phone, website and youtube open only after the user confirms
    @Test
    public void contactButtonsAskBeforeDialingOrOpening()
    {
        UserActivity a = open("p3", false);
        // Each row holds the view id as a string (parsed back below), the dialog text, the intent
        // action and the data URI. The tel: URI keeps the spaces of the number.
        String[][] cases = {{"" + R.id.user_landline, "Do you want to call +39 011 561 2233?", Intent.ACTION_DIAL, "tel:+39 011 561 2233"},
                {"" + R.id.user_website, "Do you want to open https://www.officinesabaude.example?", Intent.ACTION_VIEW, "https://www.officinesabaude.example"},
                {"" + R.id.user_youtube, "Do you want to open https://www.youtube.com/officinesabaude.example?", Intent.ACTION_VIEW, "https://www.youtube.com/officinesabaude.example"}};
        for (String[] c : cases) {
            // The click alone starts nothing; only the positive button of the dialog starts the
            // intent.
            assertNull(click(a, Integer.parseInt(c[0])));
            assertEquals(c[1], latestDialogMessage());
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(c[2], started.getAction());
            assertEquals(c[3], started.getData().toString());
        }
        // p3 has no facebook view at all.
        assertNull(a.findViewById(R.id.user_facebook));
    }

    @Test
    public void shareNeedsTheStoragePermissionThenSharesThePlace()
    {
        UserActivity a = open("p3", false);
        // Without WRITE_EXTERNAL_STORAGE the first click only asks for the permission.
        assertNull(click(a, R.id.user_share));
        assertEquals(a.getString(R.string.share_storagePermission), latestDialogMessage());

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, the same click starts a chooser that wraps the share
        // intent in EXTRA_INTENT.
        Intent chooser = click(a, R.id.user_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Officine Sabaude S.p.A. on Cuore Nostro\nOpen it in the app:\n"));
        assertTrue(shared, shared.contains("/qr/?p3&"));
    }

    // directions open the maps URL, locate answers 100, close-down answers close_down
    @Test
    public void directionsLocateAndClose()
    {
        UserActivity a = open("p3", false);
        clickText(a, R.string.user_directions);
        // The coordinates are written with six decimals, so a latitude of 45.0677 becomes
        // 45.067700, both after dir// and after @.
        assertEquals("https://www.google.com/maps/dir//45.067700,7.682400/@45.067700,7.682400",
                shadowOf(a).getNextStartedActivity().getData().toString());
        clickText(a, R.string.user_locate);
        // Locate finishes with result code 100 rather than RESULT_OK.
        assertEquals(100, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());

        // b is built directly with close_down true, without calling open again.
        UserActivity b = Robolectric.buildActivity(UserActivity.class,
                new Intent(app, UserActivity.class).putExtra("close_down", true)).setup().get();
        // With close_down true the user_down view is GONE, and user_close_down returns RESULT_OK
        // with close_down true in the result intent.
        assertEquals(View.GONE, b.findViewById(R.id.user_down).getVisibility());
        click(b, R.id.user_close_down);
        ShadowActivity shadow = shadowOf(b);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("close_down", false));
        assertTrue(b.isFinishing());
    }

    // the form's checks, then the message reaches the gateway for this place
    @Test
    public void contactFormChecksThenSendsToThePlace() throws Exception
    {
        UserActivity detail = open("p3", false);
        Intent intent = click(detail, R.id.user_email);
        assertEquals(UserContactActivity.class.getName(), intent.getComponent().getClassName());
        // The form is built from the intent the email button started, so it gets that intent's
        // extras.
        UserContactActivity a = Robolectric.buildActivity(UserContactActivity.class, intent).setup().get();
        // The columns follow fields: name, phone, email, text. Row 0 lacks the name and row 1
        // lacks both phone and email, so both get fillForm. Row 2 lacks the text. Row 3 has the
        // email a@b, which counts as invalid. Row 4 has a name, a phone and a text but no email,
        // and passes (0 means no dialog).
        String[][] steps = {{"", "", "a@b.example", "Ciao"}, {"Anna", "", "", "Ciao"}, {"Anna", "", "a@b.example", ""},
                {"Anna", "", "a@b", "Ciao"}, {"Anna", "333", "", "Ciao"}};
        int[] messages = {R.string.user_contact_fillForm, R.string.user_contact_fillForm, R.string.credits_form_enterMessage,
                R.string.credits_form_enterValidEmail, 0};
        int[] fields = {R.id.contact_name, R.id.contact_phone, R.id.contact_email, R.id.contact_text};
        for (int s = 0; s < steps.length; s++) {
            for (int i = 0; i < 4; i++) {
                ((EditText) a.findViewById(fields[i])).setText(steps[s][i]);
            }
            clickText(a, R.string.label_submit);
            if (messages[s] != 0) {
                assertEquals(a.getString(messages[s]), latestDialogMessage());
                // Each error dialog is closed before the next row is typed and submitted.
                clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
            }
        }
        // The one-element array lets the lambda keep the intent it took off the list while waitFor
        // polls.
        Intent[] next = {null};
        waitFor("the confirmation", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(ConfirmationActivity.class.getName(), next[0].getComponent().getClassName());
        // The stub records only contact_requests it accepted, so exactly one entry shows that only
        // the last row reached it and was accepted.
        assertEquals(1, GatewayServer.requests.size());
        assertEquals("p3", GatewayServer.requests.get(0).get("user_id"));
        // The request field is itself a JSON string whose text is the typed message.
        assertEquals("Ciao", new JSONObject(GatewayServer.requests.get(0).get("request")).getString("text"));
    }
}

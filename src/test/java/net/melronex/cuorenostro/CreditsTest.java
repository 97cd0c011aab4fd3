/*
 * Robolectric tests for the credits flow. The menu's credits handler starts the credits screen,
 * and its contact button starts the contact form; each step is checked by reading the intent
 * popped from the activity shadow, then building the next activity from it. The form tests click
 * send and read the latest dialog message, so each assertion depends on what the fields held at
 * that click. The request list of GatewayServer shows whether anything was sent, and the rotation
 * test checks that the confirmation dialog belongs to the activity that exists after the change.
 */
package net.melronex.cuorenostro;

import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.EditText;

import gateway.GatewayServer;
import net.melronex.cuorenostro.ui.activity.CreditsActivity;
import net.melronex.cuorenostro.ui.activity.CreditsContactActivity;
import net.melronex.cuorenostro.ui.activity.MenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CreditsTest extends AppTestBase
{
    // the menu opens the credits, whose contact button opens the vendor form
    @Test
    public void menuOpensCreditsAndTheirContactForm()
    {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.onCreditsClick(null);
        // getNextStartedActivity pops the intent the menu asked for, so nothing is launched; the
        // credits activity is then built from that same intent.
        Intent credits = shadowOf(menu).getNextStartedActivity();
        assertEquals(CreditsActivity.class.getName(), credits.getComponent().getClassName());

        CreditsActivity activity = Robolectric.buildActivity(CreditsActivity.class, credits).setup().get();
        activity.findViewById(R.id.credits_contact).performClick();
        assertEquals(CreditsContactActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // the vendor form refuses an empty message and a wrong mail, and sends a good one to the gateway
    @Test
    public void contactFormChecksAndSends()
    {
        CreditsContactActivity form = Robolectric.buildActivity(CreditsContactActivity.class).setup().get();
        EditText email = (EditText) form.findViewById(R.id.credits_form_email);
        EditText text = (EditText) form.findViewById(R.id.credits_form_text);

        // With an email but no message, the message check is what fails, so the dialog must ask
        // for the message.
        email.setText("me@example.com");
        form.findViewById(R.id.credits_form_send).performClick();
        assertEquals(form.getString(R.string.credits_form_enterMessage), latestDialogMessage());

        // A domain without a dot is refused even with a message present, and the gateway must
        // still have recorded no request.
        email.setText("me@example");
        text.setText("Hello from the tests");
        form.findViewById(R.id.credits_form_send).performClick();
        assertEquals(form.getString(R.string.credits_form_enterValidEmail), latestDialogMessage());
        assertTrue(GatewayServer.requests.isEmpty());

        email.setText("me@example.com");
        form.findViewById(R.id.credits_form_send).performClick();
        // The confirmation is awaited rather than read at once, and only after it is the first
        // recorded request checked for the message text.
        waitFor("the confirmation", () -> form.getString(R.string.credits_form_messageSent).equals(latestDialogMessage()));
        assertTrue(GatewayServer.requests.get(0).get("request").contains("Hello from the tests"));
        // Dismissing the confirmation with its neutral button must finish the form.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(form.isFinishing());
    }

    // the device turned while the message goes: the screen on show gets the confirmation
    @Test
    public void contactFormConfirmsAfterTurning()
    {
        ActivityController<CreditsContactActivity> controller = Robolectric.buildActivity(CreditsContactActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.credits_form_email)).setText("me@example.com");
        ((EditText) controller.get().findViewById(R.id.credits_form_text)).setText("Hello while turning");
        controller.get().findViewById(R.id.credits_form_send).performClick();
        // Copying the current configuration and changing only the orientation simulates a turn
        // while the send is still pending.
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.credits_form_messageSent), latestDialogMessage());
        // The dialog's context is a wrapper, so its base context is compared by identity with
        // controller.get(), which after the change returns the current instance rather than the
        // one that clicked send.
        assertSame(controller.get(), ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }
}

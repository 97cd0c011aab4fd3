/*
 * Collects a name, phone, e-mail and message, checks them, and sends them through ContactCache
 * with its currentUser while a LoadingView covers the screen. The send callback moves to the UI
 * thread, where the overlay is hidden and then either an error dialog appears or
 * ConfirmationActivity starts and this screen finishes.
 */
package net.melronex.cuorenostro.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import net.melronex.cuorenostro.R;
import net.melronex.cuorenostro.data.ContactCache;
import net.melronex.cuorenostro.data.model.ContactForm;
import net.melronex.cuorenostro.ui.view.LoadingView;

/**
 * Contact form addressed to the place shown in the detail screen
 */
public class UserContactActivity extends BaseActivity
{
    private LoadingView loadingView;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_contact);
        loadingView = (LoadingView) findViewById(R.id.loading);
    }

    public void onCloseClick(View v)
    {
        finish();
        // Called right after finish() so the closing screen slides out instead of using the
        // default exit animation.
        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }

    public void onSubmitClick(View v)
    {
        // validate the fields as the support form does
        ContactForm contactForm = new ContactForm();
        // The values are used untrimmed, so a field holding only spaces counts as filled.
        contactForm.name = ((EditText)findViewById(R.id.contact_name)).getText().toString();
        contactForm.phone = ((EditText)findViewById(R.id.contact_phone)).getText().toString();
        contactForm.email = ((EditText)findViewById(R.id.contact_email)).getText().toString();
        contactForm.text = ((EditText)findViewById(R.id.contact_text)).getText().toString();
        int messageId = 0;
        // Rules are checked in order and only the first failure is shown: for example no name, or
        // neither phone nor e-mail, reports fillForm even when the message is empty too.
        if (contactForm.name.isEmpty() || (contactForm.phone.isEmpty() && contactForm.email.isEmpty())) {
            messageId = R.string.user_contact_fillForm;
        } else if (contactForm.text.isEmpty()) {
            messageId = R.string.credits_form_enterMessage;
        } else if (!contactForm.email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(contactForm.email).matches()) {
            messageId = R.string.credits_form_enterValidEmail;
        }
        if (messageId != 0) {
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(messageId).setNeutralButton(R.string.label_ok, null).show();
            return;
        }

        // send the request to the place
        loadingView.show(R.string.message_submittingRequest);
        // The callback goes through runOnUiThread because showSubmitResult touches views and
        // starts an activity.
        ContactCache.getInstance().sendContactRequest(this, contactForm, ContactCache.getInstance().currentUser,
                (error, sent) -> runOnUiThread(() -> showSubmitResult(error)));
    }

    private void showSubmitResult(String error)
    {
        loadingView.hide();
        if (error != null) {
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(error).setNeutralButton(R.string.label_ok, null).show();
        } else {
            startActivity(new Intent(this, ConfirmationActivity.class));
            finish();
        }
    }
}

/*
 * Collects a support request in a form under the screen header, validates it and sends it through
 * the shared contact cache. Submitting hides the keyboard and checks the fields in a fixed order,
 * showing a dialog for the first failure. It then shows the loading view while the request is
 * sent. The completion callback is moved to the UI thread, where the loading view is hidden. Then
 * either the error is shown, or the confirmation screen opens and this screen finishes. Back and
 * close both finish with the same slide animation.
 */
package net.melronex.cuorenostro.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import net.melronex.cuorenostro.R;
import net.melronex.cuorenostro.data.ContactCache;
import net.melronex.cuorenostro.data.model.ContactForm;
import net.melronex.cuorenostro.ui.view.LoadingView;

public class MenuSupportActivity extends BaseActivity
{
    /**
     * Set in onCreate and shared by onSubmitClick, which shows it, and showSubmitResult, which
     * hides it.
     */
    private LoadingView loadingView;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_support);

        // push content down by the top offset; header padding is applied after layout
        View scrollView = findViewById(R.id.content_holder);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)scrollView.getLayoutParams();
        layoutParams.topMargin = getTopOffset();

        loadingView = (LoadingView) findViewById(R.id.loading);

        ViewTreeObserver observer = scrollView.getViewTreeObserver();
        // The header height is only known after measurement, so the padding is applied from a
        // listener that runs after every layout pass.
        observer.addOnGlobalLayoutListener(() -> padContentToHeader(scrollView));
    }

    private void padContentToHeader(View scrollView)
    {
        // add top padding
        View contentHeader = findViewById(R.id.content_header);
        int headerHeight = contentHeader.getMeasuredHeight();
        // The equality check keeps setPadding from triggering layout, and with it this listener,
        // endlessly.
        if (scrollView.getPaddingTop() != headerHeight) {
            scrollView.setPadding(0, headerHeight, 0, 0);
        }
    }

    @Override public void onBackPressed()
    {
        // Back is handled like the close button, so both ways out use the same transition.
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void onCloseClick(View v)
    {
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void onSubmitClick(View v)
    {
        // hide keyboard if visible
        View currentFocus = getCurrentFocus();
        // getCurrentFocus returns null when no view has focus, and then no keyboard needs hiding.
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        // validate all fields
        String contact_name = ((EditText)findViewById(R.id.contact_name)).getText().toString();
        String contact_company = ((EditText)findViewById(R.id.contact_company)).getText().toString();
        String contact_phone = ((EditText)findViewById(R.id.contact_phone)).getText().toString();
        String contact_email = ((EditText)findViewById(R.id.contact_email)).getText().toString();
        String contact_city = ((EditText)findViewById(R.id.contact_city)).getText().toString();
        String contact_text = ((EditText)findViewById(R.id.contact_text)).getText().toString();
        // Name and city are required, plus at least one of phone or email. The message is checked
        // next, then the email format but only when an email was given. For example, a filled
        // phone with an empty email passes here and skips the format check.
        if (contact_name.isEmpty() || (contact_phone.isEmpty() && contact_email.isEmpty()) || contact_city.isEmpty())
        {
            new AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.support_fillForm)
            .setNeutralButton(R.string.label_ok, null)
            .show();
            return;
        }
        else if (contact_text.isEmpty())
        {
            new AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.credits_form_enterMessage)
            .setNeutralButton(R.string.label_ok, null)
            .show();
            return;
        }
        else if (!contact_email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(contact_email).matches())
        {
            new AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.credits_form_enterValidEmail)
            .setNeutralButton(R.string.label_ok, null)
            .show();
            return;
        }

        // build the request and show sending progress
        ContactForm contactForm = new ContactForm();
        contactForm.name = contact_name;
        contactForm.company = contact_company;
        contactForm.phone = contact_phone;
        contactForm.email = contact_email;
        contactForm.city = contact_city;
        contactForm.text = contact_text;
        // The loading view stays up until showSubmitResult hides it, whatever the outcome.
        loadingView.show(R.string.message_submittingRequest);

        // send request
        ContactCache.getInstance().sendContactRequest(this, contactForm, null, this::postSubmitResult);
    }

    /**
     * The sent flag is not read, and a null error alone counts as success. The UI work is posted
     * with runOnUiThread so it runs on the main thread whichever thread delivers the callback.
     */
    private void postSubmitResult(String error, Boolean sent)
    {
        runOnUiThread(() -> this.showSubmitResult(error));
    }

    private void showSubmitResult(String error)
    {
        loadingView.hide();
        // An error string from the request is shown as it is. On success, the confirmation screen
        // opens with its default text, and this form finishes so that back does not return to it.
        if (error != null) {
            new AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(error)
            .setNeutralButton(R.string.label_ok, null)
            .show();
        } else {
            startActivity(new Intent(this, ConfirmationActivity.class));
            finish();
        }
    }
}

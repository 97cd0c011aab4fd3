package net.melronex.appcore.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import net.melronex.appcore.R;
import net.melronex.appcore.cache.ApiConnector;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Contact form to the app's maker: an e-mail address and a message,
 * sent to the gateway as a contact request
 */
public class CreditsContactActivity extends AppCompatActivity {

    // Log tag
    private static final String TAG = CreditsContactActivity.class.getName();

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_credits_contact);
    }

    /**
     * Back button clicked: closes the screen
     *
     * @param v Clicked view
     */
    public void onBackClick(View v) {
        finish();
    }

    /**
     * Send button clicked: checks the form and sends the message
     *
     * @param v Clicked view
     */
    public void onSendClick(View v) {
        // hide keyboard if visible
        View currentFocus = getCurrentFocus();
        // getCurrentFocus is null when no view has focus, and then there is no window token to
        // hide the keyboard from.
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        // The address is trimmed before the pattern check, so spaces around a typed address don't
        // make it invalid. The message text is sent untrimmed.
        String email = ((EditText) findViewById(R.id.credits_form_email))
                .getText().toString().trim();
        String text = ((EditText) findViewById(R.id.credits_form_text))
                .getText().toString();

        // The message is checked first, so with both fields wrong only the missing-message dialog
        // shows.
        if (text.trim().isEmpty()) {
            showMessage(getString(R.string.credits_form_enterMessage), false);
            return;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showMessage(getString(R.string.credits_form_enterValidEmail), false);
            return;
        }

        JSONObject request = new JSONObject();
        try {
            request.put("email", email);
            request.put("subject", "credits");
            request.put("text", text);
        } catch (JSONException e) {
            // put throws only for a null key or a non-finite number. With these string values the
            // catch is not reached, and the request is sent either way.
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "contact_request");
        // The whole request object travels as one JSON string among the form parameters, next to
        // the command and the package name.
        params.put("request", request.toString());
        params.put("app", getPackageName());

        // no second request while this one runs
        findViewById(R.id.credits_form_send).setEnabled(false);

        ApiConnector.getInstance().request(
                this,
                ApiConnector.HttpMethod.POST,
                "gateway.php",
                params,
                new ApiConnector.JsonCallback() {
                    @Override
                    public void onJsonResult(final String error, JSONObject result) {
                        // The result touches views and dialogs, so it is handed to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showResult(error);
                            }
                        });
                    }
                }
        );
    }

    /**
     * Tells the outcome of the request
     *
     * @param error Error message, or null if the message was sent
     */
    private void showResult(String error) {
        // The reply can arrive after the user has left the screen. A dialog then would have no
        // window to attach to, and the button needs no re-enabling.
        if (isFinishing() || isDestroyed()) return;

        // Re-enabled on both outcomes, so a failed send can be retried.
        findViewById(R.id.credits_form_send).setEnabled(true);

        if (error != null) {
            showMessage(error, false);
        } else {
            showMessage(getString(R.string.credits_form_messageSent), true);
        }
    }

    /**
     * Shows a message in a dialog
     *
     * @param message   Message to show
     * @param close     If true, the OK button closes the screen
     */
    private void showMessage(String message, boolean close) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message);

        if (close) {
            // Not cancelable after a successful send: the screen closes only through OK, and the
            // user can't dismiss the dialog and stay on the sent form.
            builder.setCancelable(false)
                    .setNeutralButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        } else {
            // With a null listener, OK only dismisses the dialog and the form stays open for
            // correction.
            builder.setNeutralButton(R.string.label_ok, null);
        }

        builder.show();
    }
}

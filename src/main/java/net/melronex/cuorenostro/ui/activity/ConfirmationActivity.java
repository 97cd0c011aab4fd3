/*
 * Shows a confirmation screen whose message can be replaced through an intent extra, and finishes
 * when the close button is clicked.
 */
package net.melronex.cuorenostro.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.melronex.cuorenostro.R;

/**
 * Confirmation screen activity
 */
public class ConfirmationActivity extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_contact_confirmation);

        // set confirmation text if provided (instead of the default one)
        Intent intent = getIntent();
        // The "text" extra carries a string resource id. Without that extra the text defined in
        // the layout stays. getIntExtra falls back to the default confirmation string only when
        // the extra is present but is not an int.
        if (intent != null && intent.hasExtra("text")) {
            int defaultTextId = R.string.user_contact_confirmation;
            int textId = intent.getIntExtra("text", defaultTextId);
            TextView textView = (TextView) findViewById(R.id.confirmation_text);
            textView.setText(textId);
        }
    }

    public void onCloseClick(View view)
    {
        finish();
    }
}

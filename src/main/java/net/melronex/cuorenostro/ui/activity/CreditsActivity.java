/*
 * Reuses the shared credits screen but sends its contact button to this app's own contact form
 * activity.
 */
package net.melronex.cuorenostro.ui.activity;

import android.content.Intent;
import android.view.View;

public class CreditsActivity extends net.melronex.appcore.ui.activity.CreditsActivity
{
    @Override public void onContactClick(View v) {
        startActivity(new Intent(this, CreditsContactActivity.class));
    }
}

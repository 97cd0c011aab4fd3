/*
 * Extends the shared credits contact form by moving its back button down by the status bar height
 * when the platform exposes that dimension.
 */
package net.melronex.cuorenostro.ui.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;

import net.melronex.cuorenostro.R;

/**
 * Optionally add a top margin to prevent header back button overlapping status bar.
 */
public class CreditsContactActivity extends net.melronex.appcore.ui.activity.CreditsContactActivity
{
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getIdentifier returns 0 when the framework has no such dimen resource, and in that case
        // the margin is left as the layout defines it.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            Button backButton = (Button) findViewById(R.id.credits_form_back);
            // The cast assumes the back button's parent is a FrameLayout. requestLayout is needed
            // for the changed margin to take effect.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)backButton.getLayoutParams();
            layoutParams.topMargin = getResources().getDimensionPixelSize(id);
            backButton.requestLayout();
        }
    }
}

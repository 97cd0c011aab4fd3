package net.melronex.appcore.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import net.melronex.appcore.R;

/**
 * Credits screen: the credits text, a contact button and a close button.
 *
 * The app opens its own contact screen by overriding {@link #onContactClick(View)}.
 */
public class CreditsActivity extends AppCompatActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout holds the credits text and both buttons. The contact button has no effect
        // unless a subclass overrides onContactClick.
        setContentView(R.layout.activity_credits);
    }

    /**
     * Contact button clicked; does nothing here, the app overrides it to open its contact screen
     *
     * @param v Clicked view
     */
    public void onContactClick(View v) {
    }

    /**
     * Close button clicked: closes the screen
     *
     * @param v Clicked view
     */
    public void onCloseClick(View v) {
        // Ends only this screen, and the screen that opened it shows again.
        finish();
    }
}

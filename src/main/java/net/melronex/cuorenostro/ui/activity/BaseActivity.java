package net.melronex.cuorenostro.ui.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens
 */
public class BaseActivity extends AppCompatActivity
{
    /**
     * Height of the status bar, by which the screens push their top content down
     */
    public int getTopOffset()
    {
        // Looked up by name among the platform's resources. The result is 0 when the device
        // doesn't define it.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }
}

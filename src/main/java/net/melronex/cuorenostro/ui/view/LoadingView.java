/*
 * Overlay that dims what lies beneath it with a translucent black fill and shows a spinner above a
 * message line, toggled by show and hide.
 */
package net.melronex.cuorenostro.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress overlay with a message, covering the screen while something loads
 */
public class LoadingView extends FrameLayout
{
    private TextView messageView;

    public LoadingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setBackgroundColor(0x99000000);
        // Being clickable, the overlay consumes taps, so the views underneath can't be used while
        // it is visible.
        setClickable(true);

        LinearLayout holder = new LinearLayout(context);
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.setGravity(Gravity.CENTER_HORIZONTAL);
        holder.addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setTextColor(0xffffffff);
        holder.addView(messageView);
        addView(holder, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void show(int messageResId)
    {
        // The text is set before the overlay becomes visible, so the previous message never
        // flashes.
        messageView.setText(messageResId);
        setVisibility(VISIBLE);
    }

    public void hide()
    {
        setVisibility(GONE);
    }
}

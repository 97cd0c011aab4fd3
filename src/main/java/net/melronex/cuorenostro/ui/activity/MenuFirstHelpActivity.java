/*
 * Shows first-help content in a scroll view placed under a header, plus a button that opens the
 * phone dialer on an emergency number after the user confirms. The content is first pushed down by
 * the base top offset. Once layout has measured the header, the scroll view gets top padding equal
 * to the header height so no content sits hidden beneath it.
 */
package net.melronex.cuorenostro.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import net.melronex.cuorenostro.R;

public class MenuFirstHelpActivity extends BaseActivity
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_first_help);

        // push content down by the top offset; header padding is applied after layout
        View scrollView = findViewById(R.id.content_holder);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)scrollView.getLayoutParams();
        layoutParams.topMargin = getTopOffset();

        ViewTreeObserver observer = scrollView.getViewTreeObserver();
        // The header height is only known after measurement, so the padding is applied from a
        // global layout listener. That listener stays registered and runs after every layout pass.
        observer.addOnGlobalLayoutListener(() -> padContentToHeader(scrollView));
    }

    private void padContentToHeader(View scrollView)
    {
        View contentHeader = findViewById(R.id.content_header);
        int headerHeight = contentHeader.getMeasuredHeight();
        // setPadding triggers another layout and so another callback. The equality check stops
        // this from looping once the padding matches the header.
        if (scrollView.getPaddingTop() != headerHeight) {
            scrollView.setPadding(0, headerHeight, 0, 0);
        }
    }

    public void onCloseClick(View v)
    {
        finish();
    }

    /**
     * Open the dialer with the emergency number after the user confirms.
     * @param view the phone number link button
     */
    public void onDialClick(View view)
    {
        // ACTION_DIAL only fills in the number in the dialer, and the user still has to place the
        // call there.
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:118"));

        new AlertDialog.Builder(this)
        .setTitle(R.string.app_name)
        .setMessage(getString(R.string.dialog_openLink_phone, "118"))
        .setPositiveButton(R.string.label_submit, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                startActivity(intent);
            }
        })
        .setNegativeButton(R.string.label_cancel, null)
        .show();
    }
}

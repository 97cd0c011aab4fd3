/*
 * Shows sponsor information in a scroll view under the header, with a logo sized to fit and email
 * and website buttons that open after the user confirms. The top margin is set in onCreate. After
 * each layout pass, a listener pads the content below the measured header and shrinks the logo if
 * needed. Link handling works as on the info screen: the button text becomes the mailto or web
 * target, and the intent starts only when the confirmation dialog is submitted.
 */
package net.melronex.cuorenostro.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Locale;

import net.melronex.cuorenostro.R;

public class MenuSponsorsActivity extends BaseActivity
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_sponsors_info);

        // push content down by the top offset; header padding is applied after layout
        View scrollView = findViewById(R.id.content_holder);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)scrollView.getLayoutParams();
        layoutParams.topMargin = getTopOffset();

        ImageView imageView = (ImageView) findViewById(R.id.sponsors_image);
        ViewTreeObserver observer = scrollView.getViewTreeObserver();
        // The image view is captured here so the listener can resize it once the scroll view has a
        // measured height.
        observer.addOnGlobalLayoutListener(() -> padAndFitImage(scrollView, imageView));
    }

    private void padAndFitImage(View scrollView, ImageView imageView)
    {
        // add top padding
        View contentHeader = findViewById(R.id.content_header);
        int headerHeight = contentHeader.getMeasuredHeight();
        if (scrollView.getPaddingTop() != headerHeight)
        {
            scrollView.setPadding(0, headerHeight, 0, 0);
        }

        // update logo size
        if (imageView != null)
        {
            // The logo keeps its natural height unless that exceeds half the scroll view's
            // measured height. For example, a 900 px drawable in a 1200 px scroll view gets 600
            // px, while a 400 px drawable stays at 400 px.
            int desiredDimension = (int)Math.min(
                imageView.getDrawable().getIntrinsicHeight(),
                scrollView.getMeasuredHeight() * 0.5f
            );
            // Writing the height only when it differs avoids requesting layout again once the size
            // is right, because each layout would otherwise call this listener once more.
            if (imageView.getMeasuredHeight() != desiredDimension)
            {
                imageView.getLayoutParams().height = desiredDimension;
                // Requesting layout on the parent makes the container measure again around the new
                // image height.
                imageView.getParent().requestLayout();
            }
        }
    }

    public void onCloseClick(View v)
    {
        finish();
    }

    public void onEmailClick(View view)
    {
        String email = ((Button)view).getText().toString();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // The label text is wrapped as a mailto URI so that ACTION_VIEW opens it in a mail app.
        intent.setData(Uri.parse(String.format(Locale.getDefault(), "mailto:%s", email)));

        new AlertDialog.Builder(this)
        .setTitle(R.string.app_name)
        .setMessage(getString(R.string.dialog_openLink_email, email))
        .setPositiveButton(R.string.label_submit, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                startActivity(intent);
            }
        })
        .setNegativeButton(R.string.label_cancel, null)
        .show();
    }

    public void onWebsiteClick(View view)
    {
        String url = ((Button)view).getText().toString();
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        new AlertDialog.Builder(this)
        .setTitle(R.string.app_name)
        .setMessage(getString(R.string.dialog_openLink_web, url))
        .setPositiveButton(R.string.label_submit, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                startActivity(intent);
            }
        })
        .setNegativeButton(R.string.label_cancel, null)
        .show();
    }
}

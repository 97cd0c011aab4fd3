/*
 * Acts as the menu hub. Each click handler opens one target screen, some with custom slide
 * animations, and close dismisses the menu by sliding it out to the left. Sharing first asks for
 * confirmation in a dialog. It then builds a plain-text message containing a QR landing URL and
 * hands it to the system chooser. The base of that URL is read from the application's manifest
 * metadata, and a built-in default is used when the package lookup fails.
 */
package net.melronex.cuorenostro.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import java.util.Locale;

import net.melronex.cuorenostro.R;

public class MenuActivity extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
    }

    public void onCloseClick(View v)
    {
        finish();
        // Called right after finish so the menu leaves with the slide-out-to-left animation while
        // the screen underneath does not animate.
        overridePendingTransition(R.anim.none, R.anim.slide_out_to_left);
    }

    public void onCreditsClick(View v) {
        startActivity(new Intent(this, CreditsActivity.class));
        // Credits and terms slide in over the menu, while the other screens open with the default
        // transition.
        overridePendingTransition(R.anim.slide_in, R.anim.none);
    }

    public void onFirstHelpClick(View v) {
        startActivity(new Intent(this, MenuFirstHelpActivity.class));
    }

    public void onInfoClick(View v) {
        startActivity(new Intent(this, MenuInfoActivity.class));
    }

    public void onShareClick(View v) {
        new AlertDialog.Builder(this)
        .setTitle(R.string.app_name)
        .setMessage(R.string.dialog_share)
        .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);

                String baseUrl = "https://www.appvendor.example/app/cuorenostro";
                try {
                    // The metaData bundle is only filled when GET_META_DATA is requested. If the
                    // app's own package is not found, the exception is swallowed and the default
                    // base URL stays.
                    ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                    baseUrl = (String)ai.metaData.get("net.melronex.appcore.BaseUrl");
                }
                catch (PackageManager.NameNotFoundException e) { }

                String extraTerm = getString(R.string.share_app_text);
                // The link carries the device language code. For example, an Italian locale makes
                // it end in "/qr/?lang=it&app=cuorenostro".
                String extraUrl = baseUrl + "/qr/?lang=" + Locale.getDefault().getLanguage() + "&app=cuorenostro";
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, extraTerm);
                // The body holds the share text, a click prompt and the URL on three lines, while
                // the subject holds the share text alone.
                shareIntent.putExtra(Intent.EXTRA_TEXT, extraTerm + "\n" + getString(R.string.share_app_textClick) + "\n" + extraUrl);
                shareIntent.setType("text/plain");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.share)), 13);
            }
        })
        .show();
    }

    public void onSponsorsClick(View v) {
        startActivity(new Intent(this, MenuSponsorsListActivity.class));
    }

    public void onSupportClick(View v) {
        startActivity(new Intent(this, MenuSupportActivity.class));
    }

    public void onSupportersClick(View v) {
        startActivity(new Intent(this, MenuSupportersActivity.class));
    }

    public void onTermsClick(View v) {
        startActivity(new Intent(this, TermsActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.none);
    }
}

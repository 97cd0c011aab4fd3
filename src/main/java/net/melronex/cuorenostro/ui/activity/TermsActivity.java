/*
 * Shows the terms document inside a PDF viewer page bundled in the app's assets. onCreate reads
 * the server base URL from manifest metadata and builds the terms URL with the device language. It
 * then copies any missing viewer files into internal storage and calls loadPdfViewer, which opens
 * the local page with the terms URL, a render size and a margin as query parameters. Accept
 * returns RESULT_OK. Memory trims clear the WebView and reload the page at a smaller scale.
 */
package net.melronex.cuorenostro.ui.activity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Locale;

import net.melronex.cuorenostro.R;

public class TermsActivity extends AppCompatActivity {
  /**
   * This default is replaced in onCreate once the base URL is known.
   */
  private String termsUrl = "https://www.appvendor.example/app/demo/gateway.php?cmd=terms&lang=" + Locale.getDefault().getLanguage() + "&app=cuorenostro";
  /**
   * The first entry is the page that gets loaded; all entries are copied from the "pdfviewer/"
   * assets folder.
   */
  private String[] assetFiles = { "index.html", "compatibility.js", "pdf.js", "pdf.worker.js" };
  private WebView webView;
  /**
   * Multiplier applied to the smaller screen side. It starts at 2.0 and loses a quarter on each
   * memory trim.
   */
  private float scale;
  public void loadPdfViewer() {
    try {
      // Points at the copy made in onCreate, so the copy loop must run before this method.
      File htmlFile = getFileStreamPath(assetFiles[0]);

      WebSettings ws = webView.getSettings();
      ws.setJavaScriptEnabled(true);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        ws.setAllowUniversalAccessFromFileURLs(true);

      Point size = new Point();
      getWindowManager().getDefaultDisplay().getSize(size);
      // Capped at 1000. For a 720x1280 screen, min(1000, 720 × 2.0) = 1000; after two trims the
      // scale is 1.125, giving 810.
      int imageSize = (int) Math.min(1000.0F, Math.min(size.x, size.y) * scale);
      // The margin is 5% of imageSize × 10 / 9; for 1000 that is 1111.1 × 0.05, truncated to 55.
      int margin = (int) ((double) imageSize / 9.0 * 10.0 * 0.05);
      ws.setBuiltInZoomControls(true);
      ws.setLoadWithOverviewMode(true);
      ws.setNeedInitialFocus(true);
      ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
      webView.setWebChromeClient(new WebChromeClient());
      // The terms URL has its own query string, so it is encoded; otherwise its "&" would split
      // into the viewer page's parameters.
      webView.loadUrl("file://" + htmlFile.getAbsolutePath() +
          "?file=" + URLEncoder.encode(termsUrl, "UTF-8") + "&size=" + imageSize + "&margin=" + margin);
      webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
      // Percent zoom that fits the page width of imageSize plus two margins to the screen: 100 ×
      // 720 / (1000 + 110) = 64 in integer division.
      webView.setInitialScale(100 * size.x / (imageSize + 2 * margin));
    } catch (IOException e) {
      finish();
      overridePendingTransition(R.anim.none, R.anim.slide_out);
    }
  }

  public void onAcceptClick(View view) {
    // Only this path reports RESULT_OK; closing leaves the default canceled result.
    setResult(RESULT_OK);
    finish();
  }

  public void onCloseClick(View view) {
    finish();
    overridePendingTransition(R.anim.none, R.anim.slide_out);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_terms);

    String baseUrl = "https://www.appvendor.example/app/demo";
    try {
      ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
      // The manifest value replaces the default base URL; if the package lookup fails, the default
      // stays.
      baseUrl = (String) ai.metaData.get("net.melronex.appcore.BaseUrl");
    } catch (PackageManager.NameNotFoundException ignored) {}
    termsUrl = baseUrl + "/gateway.php?cmd=terms&lang=" + Locale.getDefault().getLanguage() + "&app=cuorenostro";

    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
      getSupportActionBar().setDisplayShowCustomEnabled(true);
    }
    if (getIntent() != null)
      findViewById(R.id.terms_accept).setVisibility(getIntent().getBooleanExtra("accept_button", false) ? View.VISIBLE : View.GONE);

    try {
      // Copy the bundled PDF viewer into internal storage on first use
      for (String file : assetFiles) {
        File htmlFile = getFileStreamPath(file);
        // Files are copied only when missing; an existing copy is kept as it is.
        if (!htmlFile.exists()) {
          InputStream is = getAssets().open("pdfviewer/" + file);
          OutputStream fos = openFileOutput(file, Context.MODE_PRIVATE);
          byte[] buffer = new byte[2048];
          int len;
          // read returns -1 at the end of the stream, which ends the loop.
          while ((len = is.read(buffer)) > 0)
            fos.write(buffer, 0, len);
          is.close();
          fos.close();
        }
      }

      webView = (WebView) findViewById(R.id.webview);
      scale = 2.0F;
      loadPdfViewer();
    } catch (IOException e) {
      finish();
      overridePendingTransition(R.anim.none, R.anim.slide_out);
    }
  }
  @Override
  public void onTrimMemory(int level) {
    Log.w(TermsActivity.class.getName(), "Running low on memory: " + level);
    // Below API 18 clearView blanks the page; newer levels load about:blank instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
      webView.clearView();
    else
      webView.loadUrl("about:blank");
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
      webView.freeMemory();
    webView.clearHistory();
    webView.clearCache(true);
    // The scale goes 2.0, 1.5, 1.125 and so on; the render size only drops once min side × scale
    // falls below the 1000 cap.
    scale *= 0.75;
    loadPdfViewer();
  }
}

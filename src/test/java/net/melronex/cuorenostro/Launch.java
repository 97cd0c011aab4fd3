/*
 * Boots the app in Robolectric the way a device launcher would: it reads the base URL from the
 * manifest meta-data, starts GatewayServer on that URL's port, then builds whichever activity the
 * launch intent names. After pumping the main looper, it walks the decor view to print the visible
 * texts and renders the same view into a PNG. The server is stopped in the finally block, so it
 * stops even when launching or drawing throws.
 */
package net.melronex.cuorenostro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import gateway.GatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric, the app's host here, launches the manifest's launcher activity with the
 * gateway stand-in running, prints the texts on the screen and writes target/screen.png.
 * Run with: mvn test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
    @Test
    public void start() throws Exception
    {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        // Only the port of the configured URL is used; Uri.getPort gives -1 when the URL names no
        // port, and that value would be passed on as is.
        GatewayServer server = GatewayServer.start(android.net.Uri.parse(metaData.getString("net.melronex.appcore.BaseUrl")).getPort());
        try {
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The class name comes from the manifest's launcher entry rather than a fixed type, so
            // the run follows whichever activity is declared there.
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

            // let the main looper run until the screen settles
            for (int i = 0; i < 40; i++) {
                // idle runs only the tasks already queued, and the sleep gives background threads
                // time to post more, so the loop allows about 40 × 50 ms = 2 s to settle.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }

            View screen = activity.getWindow().getDecorView();
            System.out.println("Screen of " + launcher.getSimpleName() + ":");
            printTexts(screen);

            // The bitmap takes the decor view's laid-out size; the class's NATIVE graphics mode is
            // what lets drawing on this Canvas produce actual pixels under Robolectric.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // This is a relative path, resolved against the working directory; under Maven that is
            // normally the module root, where target/ exists.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first walk that prints each non-empty TextView (buttons included, as they extend
     * TextView) in layout order; a view that isn't VISIBLE is skipped with its whole subtree,
     * because the return comes before the child loop.
     */
    private static void printTexts(View view)
    {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Builds appcore views directly under Robolectric, without an activity, and checks them by
 * measuring, drawing into bitmaps and dispatching synthetic touches. The width-cap and ratio tests
 * read measured sizes; the rounding tests render into a 100 px ARGB bitmap and inspect single
 * pixels, which needs native graphics mode; the pinch test feeds two-finger MotionEvents and reads
 * the image matrix scale.
 */
package net.melronex.cuorenostro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.appcore.ui.view.MaxWidthLinearLayout;
import net.melronex.appcore.ui.view.RoundedImageView;
import net.melronex.appcore.ui.view.ZoomableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * appcore's view rules that the app's layouts use only in part: size caps, rounded corners, pinch zoom.
 */
@RunWith(RobolectricTestRunner.class)
public class AppcoreViewsTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /** Measures the parent twice: the layout reads the parent's size of the pass before. */
    private int measuredWidthIn400pxParent(AttributeSet attrs)
    {
        FrameLayout parent = new FrameLayout(context);
        MaxWidthLinearLayout layout = new MaxWidthLinearLayout(context, attrs);
        parent.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100));
        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        for (int pass = 0; pass < 2; pass++) {
            // Both forceLayout calls are needed on each pass: with an unchanged spec and no
            // pending layout request, measure would reuse the cached size and skip the second
            // computation.
            parent.forceLayout();
            layout.forceLayout();
            parent.measure(spec, spec);
        }
        return layout.getMeasuredWidth();
    }

    // android:maxWidth caps the width; relativeWidth caps it to a fraction of the parent's
    @Test
    public void maxWidthLayoutCapsItsWidth()
    {
        // Without attributes the layout fills the 400 px parent.
        assertEquals(400, measuredWidthIn400pxParent(Robolectric.buildAttributeSet().build()));
        assertEquals(150, measuredWidthIn400pxParent(Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.maxWidth, "150px").build()));
        // relativeWidth 0.25 of the 400 px parent gives 0.25 × 400 = 100 px.
        assertEquals(100, measuredWidthIn400pxParent(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.relativeWidth, "0.25").build()));
    }

    // with a corner radius the image shows through RoundedImageView: clear corners, painted centre
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cornerRadiusRoundsTheImage()
    {
        LoadingImageView view = new LoadingImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cornerRadius, "30px").build());
        Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        view.setImageBitmap(red);
        int spec = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        view.layout(0, 0, 100, 100);
        Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // (1, 1) lies outside a 30 px quarter circle at the top-left and (98, 98) likewise at the
        // bottom-right, so both stay transparent while the centre keeps the bitmap's red.
        assertEquals(Color.TRANSPARENT, screen.getPixel(1, 1));
        assertEquals(Color.TRANSPARENT, screen.getPixel(98, 98));
        assertEquals(Color.RED, screen.getPixel(50, 50));
    }

    // a new radius, a new image and a resource image all show; the bitmap of the image before stays whole
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundedImageFollowsItsRadiusAndImages()
    {
        RoundedImageView view = new RoundedImageView(context, null);
        Bitmap red = filled(Color.RED);
        view.setImageBitmap(red);
        int spec = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        view.layout(0, 0, 100, 100);
        // The radius is set after layout, so this checks that a change shows on the next draw
        // without another measure pass.
        view.setCornerRadiusTopLeft(30f);
        assertEquals(Color.TRANSPARENT, pixel(view, 1, 1));
        assertEquals(Color.RED, pixel(view, 50, 50));

        view.setImageBitmap(filled(Color.BLUE));
        // Replacing the bitmap must leave the previous one usable, since the caller still owns it.
        assertFalse(red.isRecycled());
        assertEquals(Color.BLUE, pixel(view, 50, 50));
        view.setImageResource(R.drawable.no_image);
        // The centre must now show the resource drawable's colour rather than the blue bitmap.
        assertEquals(0xffdddddd, pixel(view, 50, 50));
    }

    /** A 100 px square of that colour, immutable as a decoded image is */
    private static Bitmap filled(int color)
    {
        int[] colors = new int[100 * 100];
        java.util.Arrays.fill(colors, color);
        return Bitmap.createBitmap(colors, 100, 100, Bitmap.Config.ARGB_8888);
    }

    private static int pixel(View view, int x, int y)
    {
        // A fresh bitmap on each call, so every read reflects the view's current state rather than
        // an earlier drawing.
        Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen.getPixel(x, y);
    }

    // a ratio set after layout sizes the view anew
    @Test
    public void newRatioResizes()
    {
        LoadingImageView view = new LoadingImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratio, "1").build());
        int width = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST);
        view.measure(width, height);
        view.layout(0, 0, 400, 400);
        view.setRatio(2f);
        view.measure(width, height);
        // Height follows width divided by ratio: 400 / 2 = 200, within the AT_MOST limit of 400.
        assertEquals(200, view.getMeasuredHeight());
    }

    // a two-finger spread zooms the image with a matrix, never past 4x
    @Test
    public void pinchZoomsUpToFourTimes()
    {
        LoadingImageView view = new LoadingImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.useImageView, "true").addAttribute(R.attr.zoomable, "true").build());
        ImageView image = view.getImageView();
        // useImageView and zoomable together must make the inner image a ZoomableImageView; the
        // matrix checks below read that inner view.
        assertTrue(image instanceof ZoomableImageView);
        view.setImageBitmap(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        view.layout(0, 0, 400, 400);

        long down = SystemClock.uptimeMillis();
        touch(view, down, down, MotionEvent.ACTION_DOWN, 110);
        // The pointer index is packed into the action above ACTION_POINTER_INDEX_SHIFT, here index
        // 1 for the second finger at x 290.
        touch(view, down, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 290);
        for (int step = 1; step <= 5; step++) {
            // Each step moves each finger 10 px outward, widening the gap from 180 to 280 px;
            // ScaleGestureDetector turns that into a cumulative factor of at most about 280 / 180
            // ≈ 1.56, inside the asserted 1.2 to 4 window.
            touch(view, down, down + step * 10, MotionEvent.ACTION_MOVE, 110 - step * 10, 290 + step * 10);
        }
        // The first real zoom switches the inner view from its own scale type to MATRIX.
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        float zoomed = scale(image);
        assertTrue("zoomed: " + zoomed, zoomed > 1.2f && zoomed < 4f);

        for (int step = 1; step <= 5; step++) {
            // These steps continue from x 60 and 340 and end at -940 and 1340, a gap of 2280 px,
            // far beyond what a 4x cap allows, so the zoom must clamp at exactly 4.
            touch(view, down, down + 100 + step * 10, MotionEvent.ACTION_MOVE, 60 - step * 200, 340 + step * 200);
        }
        assertEquals(4f, scale(image), 0.001f);
    }

    private static float scale(ImageView image)
    {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // MSCALE_X is enough because postScale applies the same factor on both axes.
        return values[Matrix.MSCALE_X];
    }

    /** Sends a touch event with a finger at each x, all at the view's middle height */
    private static void touch(View view, long downTime, long time, int action, float... xs)
    {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so the ACTION_DOWN finger keeps id 0 in every later
            // event.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            // A fixed y keeps the fingers on one line, so only the horizontal gap changes the
            // pinch span.
            coords[i].y = 200;
        }
        // No meta or button state, precision 1 on both axes, and zero for device, edge flags,
        // source and flags.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, xs.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event is handed back to the MotionEvent pool once dispatched.
        event.recycle();
    }
}

package net.melronex.appcore.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view which the user zooms with two fingers and moves with one finger.
 *
 * Unzoomed, the image is shown with the view's scale type; zoomed, with
 * {@link ImageView.ScaleType#MATRIX} and an image matrix built from the unzoomed one.
 * The zoom is kept between 1x and {@link #MAX_ZOOM}.
 */
public class ZoomableImageView extends ImageView {

    // Largest zoom factor
    private static final float MAX_ZOOM = 4.0f;

    // No pointer moving the image
    private static final int NO_POINTER = -1;

    // Image matrix of the unzoomed image
    private final Matrix baseMatrix = new Matrix();

    // Image matrix of the zoomed image
    private final Matrix zoomMatrix = new Matrix();

    // Scale type used when the image is not zoomed
    private ScaleType baseScaleType;

    // Current zoom factor, 1 when not zoomed
    private float zoom = 1.0f;

    // Detector of the two-finger zoom gesture
    private ScaleGestureDetector scaleDetector;

    // Pointer moving the image and its last position
    private int activePointerId = NO_POINTER;
    private float lastX;
    private float lastY;

    /**
     * Constructor
     *
     * @param context   Context
     */
    public ZoomableImageView(Context context) {
        super(context);

        // Captures the scale type the ImageView constructor left, so a zoom reset restores it.
        baseScaleType = getScaleType();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * Sets the scale type of the unzoomed image, and resets the zoom
     *
     * @param scaleType Scale type
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        // may be called from the ImageView constructor, before the fields are set (zoom 0)
        if (zoom > 1.0f) {
            resetZoom();
        }
        // Outside callers set the unzoomed type here. Internal switches call super.setScaleType
        // instead, so MATRIX never replaces this value.
        baseScaleType = scaleType;
        super.setScaleType(scaleType);
    }

    /**
     * Shows a new image, unzoomed
     *
     * @param drawable  Drawable to show
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        // A new image has its own size and the old zoom matrix doesn't fit it, so the view unzooms
        // first.
        if (zoom > 1.0f) {
            resetZoom();
        }
        super.setImageDrawable(drawable);
    }

    /**
     * The view size changes: the zoomed matrix doesn't fit any more, unzoom
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (zoom > 1.0f) {
            resetZoom();
        }
    }

    /**
     * Zoomed, the view scrolls horizontally while the image goes beyond its side,
     * so that a parent pager swipes only once the image side is reached
     *
     * @param direction Negative to check scrolling left, positive to check scrolling right
     * @return          True if the image can be moved in the given direction
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        // Unzoomed (null rect), the view never claims horizontal scroll, so a parent pager gets
        // every swipe.
        RectF rect = getZoomedRect();

        if (rect == null) {
            return false;
        } else if (direction < 0) {
            // The half-pixel margin keeps float rounding at the image edge from blocking the
            // parent's swipe.
            return rect.left < -0.5f;
        } else {
            return rect.right > getContentWidth() + 0.5f;
        }
    }

    /**
     * Zooms with two fingers and moves the zoomed image with one finger
     *
     * @param event Touch event
     * @return      Always true: the view takes the whole gesture
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the scale detector first, so a pinch is seen even when the switch
        // below ignores the event.
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The first finger becomes the moving pointer, and its position is where the drag
                // starts.
                setActivePointer(event, 0);
                break;

            // Only a pinch blocks the parent. A one-finger drag leaves the choice to
            // canScrollHorizontally.
            case MotionEvent.ACTION_POINTER_DOWN:
                // a pinch: the parent must not take the gesture
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                int index = event.findPointerIndex(activePointerId);
                // The tracked pointer isn't in this event: pointer 0 takes over, and the image
                // doesn't jump on this move.
                if (index < 0) {
                    setActivePointer(event, 0);
                    break;
                }

                float x = event.getX(index);
                float y = event.getY(index);
                // During a pinch the focus point drives the matrix, so a drag applies only while
                // zoomed and not scaling. The last position is still updated, so the drag resumes
                // without a jump.
                if (zoom > 1.0f && !scaleDetector.isInProgress()) {
                    zoomMatrix.postTranslate(x - lastX, y - lastY);
                    // Clamped after every move, so no gap opens at a side where the image is
                    // larger than the view.
                    fitTranslation();
                    setImageMatrix(zoomMatrix);
                }
                lastX = x;
                lastY = y;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // the moving pointer is lifted: go on with another one
                int upIndex = event.getActionIndex();
                if (event.getPointerId(upIndex) == activePointerId) {
                    // Takes index 1 if the lifted pointer is index 0, otherwise index 0. At a
                    // POINTER_UP at least two pointers are still in the event.
                    setActivePointer(event, upIndex == 0 ? 1 : 0);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = NO_POINTER;
                break;
        }

        return true;
    }

    /**
     * Makes a pointer the one moving the image
     *
     * @param event Touch event
     * @param index Index of the pointer in the event
     */
    private void setActivePointer(MotionEvent event, int index) {
        activePointerId = event.getPointerId(index);
        lastX = event.getX(index);
        lastY = event.getY(index);
    }

    /**
     * Switches to the matrix scale type, starting from the unzoomed image matrix
     */
    private void startZoom() {
        Drawable drawable = getDrawable();

        if (baseScaleType == ScaleType.FIT_XY) {
            // FIT_XY draws without image matrix: stretch the image to the view
            baseMatrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getContentWidth(), getContentHeight()),
                    Matrix.ScaleToFit.FILL
            );
        } else {
            // For the other types, the image matrix already maps the drawable into the content
            // area.
            baseMatrix.set(getImageMatrix());
        }

        // The zoom starts from the unzoomed look, so switching to MATRIX shows no visible change.
        zoomMatrix.set(baseMatrix);
        // Calls super rather than this.setScaleType, so baseScaleType keeps the unzoomed type.
        super.setScaleType(ScaleType.MATRIX);
        setImageMatrix(zoomMatrix);
    }

    /**
     * Shows the image unzoomed, with its own scale type
     */
    private void resetZoom() {
        // zoom is set to 1 first, so getZoomedRect and the drag code treat the image as unzoomed
        // from here on.
        zoom = 1.0f;
        setImageMatrix(baseMatrix);
        super.setScaleType(baseScaleType);
    }

    /**
     * Moves the zoomed image so that it covers the view, or is centered
     * on the sides where it is smaller than the view
     */
    private void fitTranslation() {
        RectF rect = getZoomedRect();
        if (rect == null) return;

        int width = getContentWidth();
        int height = getContentHeight();
        float dx = 0;
        float dy = 0;

        // An image narrower than the view is centred: with view 400 and image 300 at left 20, dx =
        // 50 - 20 = 30. A wider image only closes a gap: its left edge moves to 0 or its right
        // edge to the view width.
        if (rect.width() <= width) {
            dx = (width - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < width) {
            dx = width - rect.right;
        }

        // Same rule vertically.
        if (rect.height() <= height) {
            dy = (height - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < height) {
            dy = height - rect.bottom;
        }

        zoomMatrix.postTranslate(dx, dy);
    }

    /**
     * Gets the area of the zoomed image in the view
     *
     * @return  Image area, or null when not zoomed
     */
    private RectF getZoomedRect() {
        Drawable drawable = getDrawable();
        // zoom <= 1 means the matrix is not in use, and callers read null as "not zoomed".
        if (zoom <= 1.0f || drawable == null) return null;

        // The intrinsic size mapped through the matrix gives the image bounds in content
        // coordinates, inside the padding.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        zoomMatrix.mapRect(rect);
        return rect;
    }

    /**
     * @return  Width available to the image
     */
    private int getContentWidth() {
        // Padding is left out because the image matrix maps into the area inside the padding. The
        // gap and centring checks use this size.
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * @return  Height available to the image
     */
    private int getContentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Listener of the two-finger zoom
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Drawable drawable = getDrawable();
            // Without an intrinsic size there is nothing to map. False tells the detector the
            // event wasn't handled.
            if (drawable == null
                    || drawable.getIntrinsicWidth() <= 0
                    || drawable.getIntrinsicHeight() <= 0) {
                return false;
            }

            // Clamped to 1..MAX_ZOOM: at 3x, a factor of 1.5 gives 4x rather than 4.5x.
            float newZoom = Math.max(1.0f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
            // Already at a limit and pushed further, so nothing changes.
            if (newZoom == zoom) return true;

            if (newZoom <= 1.0f) {
                resetZoom();
                return true;
            }

            // Leaving 1x: the base matrix is captured before the first scale.
            if (zoom <= 1.0f) {
                startZoom();
            }

            // The factor is relative, since zoomMatrix already holds the current zoom: going from
            // 2x to 3x scales it by 1.5.
            float factor = newZoom / zoom;
            zoom = newZoom;
            // The focus moves into content coordinates, so the point under the fingers stays in
            // place.
            zoomMatrix.postScale(
                    factor,
                    factor,
                    detector.getFocusX() - getPaddingLeft(),
                    detector.getFocusY() - getPaddingTop()
            );
            // Zooming out can open a gap at a side, and this closes it before drawing.
            fitTranslation();
            setImageMatrix(zoomMatrix);

            return true;
        }
    }
}

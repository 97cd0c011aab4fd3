package net.melronex.appcore.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import net.melronex.appcore.R;
import net.melronex.appcore.cache.ApiConnector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * View containing circular progress bar and {@link RoundedImageView} for loading
 * images from URL
 */
public class LoadingImageView extends FrameLayout {

    // Log tag
    private static final String TAG = LoadingImageView.class.getName();

    // Bitmap currently displayed or about to be displayed
    private Bitmap bitmap;

    // Context used for downloading file
    private Context context;

    // Image date
    private Date imageDate;

    // Home-brewed lock for synchronizing threads when setting the image file
    private final Object lock = new Object();

    // View for displaying image
    private ImageView imageView;

    // URL of the image to show
    private String imageUrl;

    // Local (cached) filename
    private String localFilename;

    // Ratio of view size (width / height), 0 for no adjustment
    private float ratio;

    // If true, the width is computed from the height and the ratio
    private boolean ratioForceVertical;

    // View for displaying loading progress
    private ProgressBar progressBar;

    // Scale type of the image view
    private ImageView.ScaleType scaleType;

    /**
     * Constructor
     *
     * @param context   Context
     * @param attrs     Attribute set
     */
    public LoadingImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0.0f, false, false, false);
    }

    /**
     * Constructor
     *
     * @param context                   Context
     * @param attrs                     Attribute set
     * @param defaultRatio              Aspect ratio if no attribute is set
     * @param defaultRatioForceVertical Use ratio to force tall thin images to be shown stretched if no attribute is set
     * @param defaultUseImageView       Use generic ImageView if no attribute is set
     * @param defaultZoomable           Use zoomable image if no attribute is set
     */
    public LoadingImageView(
            Context context,
            AttributeSet attrs,
            float defaultRatio,
            boolean defaultRatioForceVertical,
            boolean defaultUseImageView,
            boolean defaultZoomable
    ) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.LoadingImageView,
                0,
                0
        );

        float newRatio = a.getFloat(
                R.styleable.LoadingImageView_ratio,
                defaultRatio
        );
        boolean newRatioForceVertical = a.getBoolean(
                R.styleable.LoadingImageView_ratioForceVertical,
                defaultRatioForceVertical
        );
        // For these two flags, a default of true wins over the attribute. The attribute can only
        // switch them on, while ratio and ratioForceVertical take the attribute over the default.
        boolean useImageView = defaultUseImageView
                || a.getBoolean(R.styleable.LoadingImageView_useImageView, false);
        boolean zoomable = defaultZoomable
                || a.getBoolean(R.styleable.LoadingImageView_zoomable, false);

        this.context = context;

        // Display view - generic ImageView, RoundedImageView or ZoomableImageView
        if (useImageView) {
            // zoomable only matters together with useImageView. Otherwise a RoundedImageView is
            // always used.
            imageView = zoomable ? new ZoomableImageView(context) : new ImageView(context, null);
        } else {
            imageView = new RoundedImageView(context, null);
        }

        imageView.setLayerType(LAYER_TYPE_SOFTWARE, null);
        ratio = newRatio;
        ratioForceVertical = newRatioForceVertical;
        progressBar = new ProgressBar(context, null);

        if (useImageView) {
            int scaleType = a.getInt(
                    R.styleable.LoadingImageView_android_scaleType,
                    ImageView.ScaleType.CENTER.ordinal()
            );

            // The attribute integer is matched against the ScaleType ordinals. With no match, the
            // image view keeps its own scale type and the stored scaleType stays null.
            for (ImageView.ScaleType st : ImageView.ScaleType.values()) {
                if (st.ordinal() == scaleType) {

                    imageView.setScaleType(st);
                    this.scaleType = st;
                    break;
                }
            }

            // adjustViewBounds allows to scale only with proportions maintained
            if (attrs != null &&
                    attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "adjustViewBounds", true)) {
                imageView.setAdjustViewBounds(true);
            } else {
                imageView.setAdjustViewBounds(false);
            }

        } else {
            RoundedImageView imageView = ((RoundedImageView) this.imageView);
            imageView.setCornerRadius(a.getDimension(
                    R.styleable.LoadingImageView_cornerRadius,
                    0f
            ));
            // Per-corner radii default to -1, while the overall radius defaults to 0.
            imageView.setCornerRadiusBottomLeft(a.getDimension(
                    R.styleable.LoadingImageView_cornerRadiusBottomLeft,
                    -1
            ));
            imageView.setCornerRadiusBottomRight(a.getDimension(
                    R.styleable.LoadingImageView_cornerRadiusBottomRight,
                    -1
            ));
            imageView.setCornerRadiusTopLeft(a.getDimension(
                    R.styleable.LoadingImageView_cornerRadiusTopLeft,
                    -1
            ));
            imageView.setCornerRadiusTopRight(a.getDimension(
                    R.styleable.LoadingImageView_cornerRadiusTopRight,
                    -1
            ));

            if (attrs != null) {
                imageView.setAdjustViewBounds(
                        attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "adjustViewBounds", true)
                );
            } else {
                imageView.setAdjustViewBounds(false);
            }
        }

        // The array is recycled only after the last attribute read, and it must not be read
        // afterwards.
        a.recycle();

        // image view occupies the whole area, centered
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        imageParams.gravity = Gravity.CENTER;
        imageParams.height = LayoutParams.MATCH_PARENT;
        imageParams.width = LayoutParams.MATCH_PARENT;

        if (!(imageView instanceof RoundedImageView)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.setClipToOutline(false);
        }

        // The image view is added first so that the progress bar, added later, draws on top of it.
        addView(this.imageView, imageParams);

        FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        progressBarParams.gravity = Gravity.CENTER;
        addView(progressBar, progressBarParams);
    }

    /**
     * Recycles current image
     */
    public void recycleBitmap() {

        // Callers must remove the bitmap from the image view first. A recycled bitmap that is
        // still displayed cannot be drawn.
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;

            System.gc();
        }
    }

    /**
     * Shows image
     *
     * @param bitmap    Bitmap to show
     * @param nolock    If true, do not lock
     */
    protected void showBitmap(Bitmap bitmap, boolean nolock) {
        if (nolock) {
            localFilename = null;
            // The new bitmap replaces the old one in the view before the old one is recycled. A
            // null bitmap leaves the view empty with the progress bar visible.
            imageView.setImageBitmap(bitmap);
            recycleBitmap();

            this.bitmap = bitmap;

            progressBar.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
        } else {
            synchronized (lock) {
                localFilename = null;
                imageView.setImageBitmap(bitmap);
                recycleBitmap();

                this.bitmap = bitmap;

                progressBar.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Shows image
     *
     * @param drawable  Drawable to show
     * @param nolock    If true, do not lock
     */
    protected void showDrawable(Drawable drawable, boolean nolock) {
        if (nolock) {
            localFilename = null;
            imageView.setImageDrawable(drawable);
            // Clearing the URL lets a later load of the same URL go through again.
            this.imageUrl = null;
            this.recycleBitmap();
            this.imageDate = null;

            progressBar.setVisibility(drawable == null ? View.VISIBLE : View.GONE);
        } else {
            synchronized (lock) {
                localFilename = null;
                imageView.setImageDrawable(drawable);
                this.imageUrl = null;
                this.recycleBitmap();
                this.imageDate = null;

                progressBar.setVisibility(drawable == null ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Loads the image from cached internal storage file
     *
     * @param imageUrl      Image URL used for downloading the file
     * @param imageDate     Image modification date (or null if not known)
     */
    public void loadImage(final String imageUrl, final Date imageDate) {
        loadImageInternal(imageUrl, imageDate, null, false);
    }

    /**
     * Loads the image from cached internal storage file
     *
     * @param imageUrl          Image URL used for downloading the file
     * @param imageDate         Image modification date (or null if not known)
     * @param cb                Download callback which receives
     *                          error message or downloaded filename
     * @param alreadyLocked     If true, current thread is already locked
     *                          by the objects lock
     */
    public void loadImageInternal(
            final String imageUrl,
            final Date imageDate,
            final ApiConnector.DownloadCallback cb,
            boolean alreadyLocked
    ) {

        boolean downloadRequired = false;
        if (alreadyLocked) {
            // Loading the URL already set does nothing. The same image is not downloaded again
            // until the URL is cleared by a drawable, a reset or a detach.
            if (this.imageUrl == null || this.imageUrl.compareTo(imageUrl) != 0) {
                // This must run before the assignments below: showDrawable clears imageUrl and
                // imageDate, and it also shows the progress bar while the new image loads.
                setImageDrawable(null);
                localFilename = null;
                this.imageUrl = imageUrl;
                this.imageDate = imageDate;
                downloadRequired = true;
            }
        } else {
            synchronized (lock) {
                if (this.imageUrl == null || this.imageUrl.compareTo(imageUrl) != 0) {
                    setImageDrawable(null);
                    localFilename = null;
                    this.imageUrl = imageUrl;
                    this.imageDate = imageDate;
                    downloadRequired = true;
                }
            }
        }

        // A null URL leaves the view empty with the progress bar visible.
        if (!downloadRequired || imageUrl == null) return;

        ApiConnector.getInstance().download(
                context,
                imageUrl,
                imageDate,
                new ApiConnector.DownloadCallback() {
                    @Override
                    public void onStart() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageDrawable(null);
                                // The progress bar appears only for downloads that are not cached
                                // yet, so cached images do not flash it.
                                if (!ApiConnector.getInstance().isCached(
                                        context,
                                        imageUrl,
                                        imageDate
                                )) {
                                    progressBar.setVisibility(VISIBLE);
                                }
                            }
                        });
                    }

                    @Override
                    public void onComplete(String error, String inFilename) {
                        Context context = LoadingImageView.this.context;

                        if (error == null) {
                            try {
                                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                                // The first pass reads only the header for the dimensions and
                                // allocates no pixels.
                                bmOptions.inJustDecodeBounds = true;
                                InputStream in = context.openFileInput(inFilename);
                                Bitmap tmpBitmap = BitmapFactory.decodeStream(
                                        in,
                                        null,
                                        bmOptions
                                );
                                in.close();

                                // A file that is not a readable image has no dimensions. It is
                                // reported through the log and cb with a null filename, like other
                                // errors.
                                if (bmOptions.outHeight <= 0 || bmOptions.outWidth <= 0) {

                                    progressBar.setVisibility(View.GONE);
                                    Log.w(
                                            TAG,
                                            context.getString(
                                                    R.string.connector_fileDownloadError,
                                                    "No bitmap dimensions"
                                            )
                                    );
                                    if (cb != null) {
                                        cb.onComplete(
                                                context.getString(
                                                        R.string.connector_fileDownloadError,
                                                        "No bitmap dimensions"
                                                ),
                                                null
                                        );
                                    }

                                    return;
                                }

                                int photoW = bmOptions.outWidth;
                                int photoH = bmOptions.outHeight;

                                // Determine how much to scale down the image
                                int imageWidth = getMeasuredWidth();

                                // Before the first measure, the width is 0. The screen width is
                                // used as an upper guess instead.
                                if (imageWidth == 0) {
                                    // Measuring at an early stage - guess dimensions
                                    Log.d(
                                            TAG,
                                            "Image view width is zero - using screen dimensions as image size indicator"
                                    );

                                    WindowManager wm = (WindowManager) LoadingImageView.this.context
                                            .getSystemService(Context.WINDOW_SERVICE);
                                    Point size = new Point();
                                    Display display = wm.getDefaultDisplay();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                                        wm.getDefaultDisplay().getSize(size);
                                    } else {
                                        size.set(display.getWidth(), display.getHeight());
                                    }

                                    imageWidth = size.x;
                                }

                                // Portrait and square images get a target scaled by their aspect.
                                // For example, a 1080 target and a 600x1200 photo give 540.
                                if (photoW <= photoH) {
                                    imageWidth = (int) (((float) photoW / (float) photoH) * imageWidth);
                                }

                                // keep dimensions, scale-down only when image is wider than the target width
                                int scaleFactor = 1;
                                // Uses the smallest power of two that brings the width to at most
                                // the target. For example, 4000 px into 1080: log(0.27)/log(0.5)
                                // is about 1.89, rounded up to 2, giving factor 4 and a width of
                                // 1000.
                                if (photoW > imageWidth) {
                                    scaleFactor = (int) Math.pow(
                                            2,
                                            (int) Math.ceil(Math.log((double) imageWidth / (double) photoW) / Math.log(0.5))
                                    );
                                }

                                bmOptions.inBitmap = tmpBitmap;
                                bmOptions.inDither = false;
                                bmOptions.inJustDecodeBounds = false;
                                bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                bmOptions.inPurgeable = true;
                                bmOptions.inSampleSize = scaleFactor;
                                // No density scaling is applied, so the decoded size depends only
                                // on inSampleSize.
                                bmOptions.inScaled = false;
                                in = context.openFileInput(inFilename);
                                tmpBitmap = BitmapFactory.decodeStream(
                                        in,
                                        null,
                                        bmOptions
                                );
                                in.close();

                                progressBar.setVisibility(View.GONE);

                                // The result is applied only if this URL is still the current one.
                                // A newer load or a clear in the meantime discards it, and cb is
                                // not called in that case.
                                synchronized (lock) {
                                    if (LoadingImageView.this.imageUrl != null
                                            && LoadingImageView.this.imageUrl.compareTo(imageUrl) == 0) {

                                        // The lock is already held here, hence nolock. showBitmap
                                        // clears localFilename, so the path must be set after it.
                                        showBitmap(tmpBitmap, true);
                                        localFilename = context.getFileStreamPath(inFilename).getAbsolutePath();

                                        // The stored scale type is applied again after each
                                        // downloaded image.
                                        if (scaleType != null) {
                                            imageView.setScaleType(scaleType);
                                        }

                                        requestLayout();
                                        imageView.requestLayout();

                                        if (cb != null) {
                                            cb.onComplete(null, inFilename);
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                progressBar.setVisibility(View.GONE);
                                Log.w(
                                        TAG,
                                        context.getString(
                                                R.string.connector_fileDownloadError,
                                                e.toString()
                                        )
                                );
                                if (cb != null) {
                                    cb.onComplete(
                                            context.getString(
                                                    R.string.connector_fileDownloadError,
                                                    e.toString()
                                            ),
                                            null
                                    );
                                }
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            Log.w(
                                    TAG,
                                    context.getString(
                                            R.string.connector_fileDownloadError,
                                            error
                                    )
                            );
                            if (cb != null) {
                                cb.onComplete(
                                        context.getString(
                                                R.string.connector_fileDownloadError,
                                                error
                                        ),
                                        null
                                );
                            }
                        }
                    }
                });
    }

    /**
     * Loads the image without a download callback
     *
     * @param filename          Image URL used for downloading the file
     * @param date              Image modification date (or null if not known)
     * @param nolock            If true, doesn't use objects lock
     */
    protected void loadImageCached(final String filename, final Date date, boolean nolock) {
        loadImageInternal(filename, date, null, nolock);
    }

    /**
     * Clears image from the view and resets its attributes
     *
     * @param nolock            If true, doesn't use objects lock
     */
    protected void clearImage(boolean nolock) {
        if (!nolock) {
            synchronized (lock) {
                this.imageView.setImageDrawable(null);
                this.imageUrl = null;
                this.imageDate = null;
                this.localFilename = null;
                this.recycleBitmap();
            }
        } else {
            this.imageView.setImageDrawable(null);
            this.imageUrl = null;
            this.imageDate = null;
            this.localFilename = null;
            this.recycleBitmap();
        }
    }

    /**
     * Resets the image
     */
    public void reset() {
        clearImage(false);
    }

    /**
     * Gets drawable set from the view
     *
     * @return  Drawable
     */
    public Drawable getDrawable() {
        return imageView.getDrawable();
    }

    /**
     * Gets the current image URL
     *
     * @return  String of the current image URL
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Gets the inner image view
     *
     * @return  Inner image view
     */
    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Gets the current local file
     *
     * @return  String of the absolute path to the file,
     *          or null if none or not applicable
     */
    public String getLocalFilename() {
        return localFilename;
    }

    /**
     * Called when the view is detached from window.
     * If bitmap is present, recycle it and null it out to free the memory ASAP.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Only a bitmap held by this view is released. A drawable set from resources stays in
        // place.
        if (bitmap != null && !bitmap.isRecycled()) {
            imageView.setImageDrawable(null);
            recycleBitmap();
            // the image is gone: loading the same URL again must load it anew
            imageUrl = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ratio > 0.0f) {

            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            // With width = height * ratio, e.g. ratio 0.5 and height 400, the width is 200. If the
            // available width is only 150, the height shrinks instead to 400 * 150 / 200 = 300.
            if (ratioForceVertical) {
                int computedWidth = (int) ((float) heightSize * ratio);

                // A size of 0 means no limit on that side, so the computed value is always used.
                if (widthSize > 0 && computedWidth > widthSize) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            heightSize * widthSize / computedWidth,
                            MeasureSpec.EXACTLY
                    );
                } else {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (int) ((float) heightSize * ratio),
                            MeasureSpec.EXACTLY
                    );
                }
            } else {
                // With height = width / ratio, e.g. ratio 1.5 and width 300, the height is 200. If
                // the available height is only 150, the width shrinks to 300 * 150 / 200 = 225,
                // and the view measures 225x150.
                int computedHeight = (int) (((float) widthSize) / ratio);
                // the progress indicator is measured against the computed height
                heightSize = computedHeight;

                if (MeasureSpec.getSize(heightMeasureSpec) > 0 && computedHeight > MeasureSpec.getSize(heightMeasureSpec)) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                            widthSize * MeasureSpec.getSize(heightMeasureSpec) / computedHeight,
                            MeasureSpec.EXACTLY
                    );
                } else {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (int) (((float) widthSize) / ratio),
                            MeasureSpec.EXACTLY
                    );
                }
            }

            // The spec sizes are taken as they are, whatever their mode.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = getChildAt(i);

                // The progress bar gets at most the computed height, so it keeps its own height
                // and stays centered.
                if (view != progressBar) {
                    view.measure(
                            widthMeasureSpec,
                            heightMeasureSpec
                    );
                } else {
                    // Progress indicator
                    view.measure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    heightSize,
                                    MeasureSpec.AT_MOST
                            )
                    );
                }
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The parent view size changes; reload the image for the new screen resolution.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {

        if (imageView != null) {
            imageView.requestLayout();

            synchronized (lock) {
                Drawable d = imageView.getDrawable();

                // Reload only when the shown image is smaller than the new size in either
                // dimension. The reload decodes again against the new measured width.
                if (imageUrl != null
                        && d != null
                        && (d.getIntrinsicWidth() < w
                            || d.getIntrinsicHeight() < h)) {

                    String saveImageUrl = imageUrl;
                    Date saveImageDate = imageDate;
                    // clearImage nulls imageUrl. Without it, loadImageCached would see the same
                    // URL and skip the reload. URL and date are saved first because the clear
                    // erases them.
                    clearImage(true);
                    // nolock reaches loadImageInternal as alreadyLocked, since this thread holds
                    // the lock.
                    loadImageCached(saveImageUrl, saveImageDate, true);
                }
            }
        }
    }

    /**
     * Proxy for image view's corner radius method
     *
     * @param radius    Corner radius
     */
    public void setCornerRadius(float radius) {
        if (imageView instanceof RoundedImageView) {
            ((RoundedImageView) imageView).setCornerRadius(radius);
        }
    }

    /**
     * Proxy for image view's image bitmap method
     *
     * @param bitmap    Bitmap to set
     */
    public void setImageBitmap(Bitmap bitmap) {
        showBitmap(bitmap, false);
    }

    /**
     * Proxy for image view's image drawable method
     *
     * @param drawable  Drawable to set
     */
    public void setImageDrawable(Drawable drawable) {
        showDrawable(drawable, false);
    }

    /**
     * Loads the image from the given URL
     *
     * @param imageUrl  Image URL to load
     */
    public void setImageUrl(String imageUrl) {
        loadImageInternal(imageUrl, null, null, false);
    }

    /**
     * Sets the view's aspect ratio internally (if 0 for no aspect ratio adjustments)
     * @param newRatio  Aspect ratio (width/height)
     */
    public void setRatio(float newRatio) {
        ratio = newRatio;
        requestLayout();
    }

    /**
     * Enforces the image to be shown vertically, even if it seems vertically too small
     * @param newRatioForceVertical  If true, the width is computed from the height and the ratio
     */
    public void setRatioForceVertical(boolean newRatioForceVertical) {
        this.ratioForceVertical = newRatioForceVertical;
        requestLayout();
    }

    /**
     * Shows a drawable from resources
     *
     * @param resId             Resource drawable ID
     */
    public void setResourceDrawable(int resId) {
        synchronized (lock) {
            Drawable drawable;
            // The theme-aware getDrawable exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = getResources().getDrawable(resId, context.getTheme());
            } else {
                drawable = getResources().getDrawable(resId);
            }
            localFilename = null;
            showDrawable(drawable, true);
            recycleBitmap();
        }
    }

    /**
     * Proxy for image view's scale type method
     *
     * @param scaleType New scale type
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        // Stored so it is applied again after every downloaded image.
        this.scaleType = scaleType;
        imageView.setScaleType(scaleType);
    }
}

package net.melronex.appcore.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import net.melronex.appcore.R;

/**
 * Takes an {@link ImageView} and clips the contents to have rounded corners.
 */
public class RoundedImageView extends ImageView {

	/**
	 * Scaled copy drawn through the shader. While null, onDraw falls back to normal ImageView
	 * drawing.
	 */
	private Bitmap bitmap;
	// the drawable's bitmap the current one was made from (the same bitmap when no scaling was needed)
	private Bitmap source;
	private BitmapShader shader;
	private RoundRectShape cornerShape;
	private Paint paint;
	
	private float cornerRadius = 0f;
	/**
	 * -1 means "use cornerRadius"; updateCornerRadii resolves it.
	 */
	private float cornerRadiusBottomLeft  = -1f;
	private float cornerRadiusBottomRight = -1f;
	private float cornerRadiusTopLeft     = -1f;
	private float cornerRadiusTopRight    = -1f;
	
	/**
	 * The size the current bitmap and shape were made for. onLayout compares against it to detect
	 * a resize.
	 */
	private float lastWidth;
	private float lastHeight;
	
	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdjustViewBounds(true);
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		final Resources.Theme theme = context.getTheme();
		if (theme==null)
			return;
		
		TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, 0, 0);
		
		// read configured radii from the attributes
		if (typedArray != null) {
			// Radii are truncated to whole pixels, e.g. 10.6 px becomes 10. Missing corner
			// attributes take the common radius, so after inflation no corner is left at -1 and a
			// later setCornerRadius does not change them.
			try {
				// retrieve common value for corner radius, in case not all individual values will be set
				cornerRadius = (int) typedArray.getDimension(R.styleable.RoundedImageView_cornerRadius, 0);
				// same for individual values
				cornerRadiusBottomLeft  = (int) typedArray.getDimension(R.styleable.RoundedImageView_cornerRadiusBottomLeft, cornerRadius);
				cornerRadiusBottomRight = (int) typedArray.getDimension(R.styleable.RoundedImageView_cornerRadiusBottomRight, cornerRadius);
				cornerRadiusTopLeft     = (int) typedArray.getDimension(R.styleable.RoundedImageView_cornerRadiusTopLeft, cornerRadius);
				cornerRadiusTopRight    = (int) typedArray.getDimension(R.styleable.RoundedImageView_cornerRadiusTopRight, cornerRadius);
				
				updateCornerRadii();
			}
			finally {
				// Done in finally so the TypedArray is returned even if a read throws.
				typedArray.recycle();
			}
		}
	}

	/**
	 * Helper method to update corner radii, based on provided values
	 */
	private void updateCornerRadii() {
		float radiusBottomLeft  = cornerRadiusBottomLeft==-1 ? cornerRadius : cornerRadiusBottomLeft;
		float radiusBottomRight = cornerRadiusBottomRight==-1 ? cornerRadius : cornerRadiusBottomRight;
		float radiusTopLeft     = cornerRadiusTopLeft==-1 ? cornerRadius : cornerRadiusTopLeft;
		float radiusTopRight    = cornerRadiusTopRight==-1 ? cornerRadius : cornerRadiusTopRight;
		
		// Eight outer radii as x,y pairs in the order top-left, top-right, bottom-right,
		// bottom-left. No inset, so the shape is a filled rounded rectangle.
		cornerShape = new RoundRectShape(new float[] {
				radiusTopLeft,radiusTopLeft, radiusTopRight,radiusTopRight,
				radiusBottomRight,radiusBottomRight, radiusBottomLeft,radiusBottomLeft
			}, null, null);
		// Keeps the shape at the last known view size; before the first layout this is 0 by 0.
		cornerShape.resize(lastWidth, lastHeight);
		invalidate();
	}
	
	/**
	 * Generates a scaled bitmap from the current drawable and updates the shader.
	 */
	public void updateBitmap() {
		// get current dimensions
		float width = getMeasuredWidth();
		float height = getMeasuredHeight();
		
		// early check for invalid dimensions
		if (width<=0 || height<=0 || getDrawable()==null || !(getDrawable() instanceof BitmapDrawable))
			return;
		
		// save dimension for resize detection
		lastWidth = width;
		// Stored before the bitmap checks. onLayout still retries on every layout while bitmap is
		// null.
		lastHeight = height;

		// clean up existing bitmap (if existing)
		if (bitmap != null && bitmap != source)
			bitmap.recycle();
		
		// Keeping source lets the next call tell the drawable's own bitmap from a scaled copy, so
		// only the copy is ever recycled.
		bitmap = source = ((BitmapDrawable)getDrawable()).getBitmap();
		if (bitmap == null)
			return;
		
		// Scales and center-crops to exactly the view size, so the CLAMP edges never show and the
		// shader maps 1:1 onto the shape.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, (int)width, (int)height);
		if (bitmap == null)
			return;

		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setAntiAlias(true);
		paint.setShader(shader);
		
		cornerShape.resize(width, height);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The rounded path fills the whole view with the cropped bitmap, ignoring padding and
		// scaleType.
		if (bitmap!=null)
			cornerShape.draw(canvas, paint);
		else
			super.onDraw(canvas);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Rebuilds on the first layout and whenever the measured size differs from the one the
		// bitmap was made for.
		super.onLayout(changed, left, top, right, bottom);
		
		// if not yet done or in case of resize...
		if (bitmap==null || getMeasuredWidth()!=lastWidth || getMeasuredHeight()!=lastHeight)
			updateBitmap();
	}

	/**
	 * Update default corner radius
	 * @param cornerRadius Radius, in pixels. Set to 0 to disable corner rounding.
	 */
	public void setCornerRadius(float cornerRadius) {
		this.cornerRadius = cornerRadius;
		updateCornerRadii();
	}

	/**
	 * Update corner radius for bottom left view corner. Will default to value in {@link #setCornerRadius(float)} if not set.
	 * @param cornerRadiusBottomLeft Radius in pixels
	 */
	public void setCornerRadiusBottomLeft(float cornerRadiusBottomLeft) {
		this.cornerRadiusBottomLeft = cornerRadiusBottomLeft;
		updateCornerRadii();
	}

	/**
	 * Update corner radius for bottom right view corner. Will default to value in {@link #setCornerRadius(float)} if not set.
	 * @param cornerRadiusBottomRight Radius in pixels
	 */
	public void setCornerRadiusBottomRight(float cornerRadiusBottomRight) {
		this.cornerRadiusBottomRight = cornerRadiusBottomRight;
		updateCornerRadii();
	}
	
	/**
	 * Update corner radius for top left view corner. Will default to value in {@link #setCornerRadius(float)} if not set.
	 * @param cornerRadiusTopLeft Radius in pixels
	 */
	public void setCornerRadiusTopLeft(float cornerRadiusTopLeft) {
		this.cornerRadiusTopLeft = cornerRadiusTopLeft;
		updateCornerRadii();
	}

	/**
	 * Update corner radius for top right view corner. Will default to value in {@link #setCornerRadius(float)} if not set.
	 * @param cornerRadiusTopRight Radius in pixels
	 */
	public void setCornerRadiusTopRight(float cornerRadiusTopRight) {
		this.cornerRadiusTopRight = cornerRadiusTopRight;
		updateCornerRadii();
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		
		followDrawable();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);

		followDrawable();
	}

	/**
	 * Rounds the new drawable if it is a bitmap, else draws it as it is.
	 */
	private void followDrawable() {
		// Before the first measure the size is 0 and updateBitmap returns early, so a drawable set
		// during inflation is rounded at the first layout. Non-bitmap drawables clear bitmap so
		// onDraw draws them unrounded.
		if (getDrawable() instanceof BitmapDrawable)
			updateBitmap();
		else
			bitmap = null;
	}
}

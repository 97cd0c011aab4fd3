/*
 * MaxWidthLinearLayout limits how large a LinearLayout is measured, before handing the adjusted
 * specs to LinearLayout's own measuring. It first caps the width and height at absolute pixel
 * limits read from XML. It then caps them at fractions of the parent's measured size. While the
 * parent has no measured size yet, it asks the parent to lay out again.
 */
package net.melronex.appcore.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import net.melronex.appcore.R;

public class MaxWidthLinearLayout extends LinearLayout {
	/**
	 * Integer.MAX_VALUE means no limit; onMeasure also ignores zero or negative limits.
	 */
	private int maxHeight = Integer.MAX_VALUE;
	private int maxWidth = Integer.MAX_VALUE;
	/**
	 * Fraction of the parent's measured size; 1 turns the relative limit off.
	 */
	private float relativeHeight = 1f;
	private float relativeWidth = 1f;
	
	public MaxWidthLinearLayout(Context context) {
		super(context);
	}
	
	public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
		
		maxHeight     = typedArray.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_android_maxHeight, Integer.MAX_VALUE);
		maxWidth      = typedArray.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_android_maxWidth, Integer.MAX_VALUE);
		relativeHeight = typedArray.getFloat(R.styleable.MaxWidthLinearLayout_relativeHeight, 1f);
		relativeWidth  = typedArray.getFloat(R.styleable.MaxWidthLinearLayout_relativeWidth, 1f);
		
		typedArray.recycle();
	}
	
	
	public int getMaxHeight() { return maxHeight; }
	public int getMaxWidth() { return maxWidth; }
	public float getRelativeHeight() { return relativeHeight; }
	public float getRelativeWidth() { return relativeWidth; }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);

                // set maximum width
        if (maxWidth>0 && maxWidth<Integer.MAX_VALUE && maxWidth<measuredWidth) {
            // Only the size shrinks and the parent's mode is kept; for example, maxWidth 300
            // against an offered 500 gives 300.
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.getMode(widthMeasureSpec));
            measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        }

        // and maximum height
        if (maxHeight>0 && maxHeight<Integer.MAX_VALUE) {
            // The height spec always becomes AT_MOST maxHeight, even when maxHeight is larger than
            // the offered height.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
            measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        }

        // These are the parent's sizes from its latest measure pass, and the cast requires the
        // parent to be a ViewGroup.
        int parentWidth  = ((ViewGroup) getParent()).getMeasuredWidth();
        int parentHeight = ((ViewGroup) getParent()).getMeasuredHeight();

        // relative values are only applied for valid parent dimensions
        if (parentWidth > 0 && parentHeight > 0) {
            // relative values?
            int newWidth  = (int) Math.min(maxWidth, relativeWidth * parentWidth);
            // For example, relativeHeight 0.5 with a parent height of 800 and no maxHeight gives
            // 400.
            int newHeight = (int) Math.min(maxHeight, relativeHeight * parentHeight);

            // The relative cap applies only when the current width exceeds the fraction, so it
            // never enlarges the view.
            if (relativeWidth!=1f && measuredWidth>(relativeWidth*parentWidth))
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.getMode(widthMeasureSpec));

            if (relativeHeight!=1f && measuredHeight>(relativeHeight*parentHeight))
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(newHeight, (measuredHeight<newHeight)?View.MeasureSpec.EXACTLY:View.MeasureSpec.getMode(heightMeasureSpec));
        } else {
            // triggers parent to recalculate
            getParent().requestLayout();
        }

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * The setters only store the value, which takes effect on the next measure pass.
	 */
	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}
	
	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}
	
	public void setRelativeHeight(float relativeHeight) {
		this.relativeHeight = relativeHeight;
	}
	
	public void setRelativeWidth(float relativeWidth) {
		this.relativeWidth = relativeWidth;
	}
}

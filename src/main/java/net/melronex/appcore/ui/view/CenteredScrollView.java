/*
 * Keeps the first child of this scroll view centered: after each global layout pass, a listener
 * compares the child's measured height with the view's own. It then sets the child's FrameLayout
 * gravity to CENTER when the child is shorter, or CENTER_HORIZONTAL when it must scroll from the
 * top.
 */
package net.melronex.appcore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;

/**
 * Scroll view with a single view child which is always horizontally centered
 */
public class CenteredScrollView extends ScrollView {

    public CenteredScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Null until a child is added; the check below then skips the pass.
                        View childView = getChildAt(0);

                        FrameLayout.LayoutParams params;
                        if (childView != null) {
                            // Saved so the check at the end can skip setLayoutParams when gravity
                            // is unchanged.
                            int oldGravity = ((FrameLayout.LayoutParams) childView.getLayoutParams()).gravity;
                            // Example: a 300 px child in a 500 px view gets CENTER; at 500 or 600
                            // px it gets CENTER_HORIZONTAL.
                            if (childView.getMeasuredHeight() < getMeasuredHeight()) {
                                // Align center vertically and horizontally
                                params = (FrameLayout.LayoutParams) getChildAt(0).getLayoutParams();
                                params.gravity = Gravity.CENTER;
                            } else {
                                // Align center horizontally
                                params = (FrameLayout.LayoutParams) getChildAt(0).getLayoutParams();
                                params.gravity = Gravity.CENTER_HORIZONTAL;
                            }
                            // only a changed gravity needs a new layout, else each layout would start another
                            if (params.gravity != oldGravity) getChildAt(0).setLayoutParams(params);
                        }
                    }
                }
        );


    }
}

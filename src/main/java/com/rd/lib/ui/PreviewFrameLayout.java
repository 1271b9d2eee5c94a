/*
 * Sizes a FrameLayout to the largest box of the set width:height ratio that fits the space it is
 * given. setAspectRatio stores the ratio and asks for a new layout, and onMeasure turns that ratio
 * into exact specs before the normal FrameLayout measure runs.
 */
package com.rd.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout that sizes itself to a width:height ratio inside the space it is given.
 */
public class PreviewFrameLayout extends FrameLayout {
    private double aspectRatio = 0;

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the width / height ratio; 0 or an invalid value leaves the size free. */
    public void setAspectRatio(double ratio) {
        if (Double.isNaN(ratio) || Double.isInfinite(ratio) || ratio < 0) {
            ratio = 0;
        }
        // Lays out again only when the ratio really changes, so setting the same ratio twice costs
        // nothing.
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (aspectRatio > 0 && width > 0 && height > 0) {
            // When the space is too wide for the ratio, the height is kept and the width shrinks;
            // otherwise the width is kept and the height shrinks. For example, ratio 0.75 in
            // 1080x1920 gives 1080x1440, since 1080/0.75 + .5 = 1440.5, which is cut to 1440.
            if (width > height * aspectRatio) {
                width = (int) (height * aspectRatio + .5);
            } else {
                height = (int) (width / aspectRatio + .5);
            }
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

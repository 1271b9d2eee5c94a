package com.rd.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose content is drawn turned by an orientation of 0, 90, 180 or 270 degrees;
 * at 90 and 270 it swaps its measured width and height.
 */
public class RotateRelativeLayout extends RelativeLayout {
    private int orientation;

    public RotateRelativeLayout(Context context) {
        super(context);
    }

    public void setOrientation(int degrees) {
        degrees = ((degrees % 360) + 360) % 360;
        if (degrees != orientation) {
            orientation = degrees;
            requestLayout();
            invalidate();
        }
    }

    private boolean swapped() {
        return orientation == 90 || orientation == 270;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (swapped()) {
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (orientation == 0) {
            super.dispatchDraw(canvas);
            return;
        }
        canvas.save();
        // The children are laid out in the unturned space: swapped for 90 and 270.
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.rotate(-orientation);
        if (swapped()) {
            canvas.translate(-getHeight() / 2f, -getWidth() / 2f);
        } else {
            canvas.translate(-getWidth() / 2f, -getHeight() / 2f);
        }
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}

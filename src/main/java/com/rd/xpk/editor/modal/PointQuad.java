/*
 * Stores four corner points as PointF references. Its getters return either a corner itself or a
 * long packed from it by encodeRange. offset moves all four corners in place.
 */
package com.rd.xpk.editor.modal;

import android.graphics.PointF;

public class PointQuad
{

    private PointF bottomLeft;
    private PointF bottomRight;
    private PointF topLeft;
    private PointF topRight;

    public PointQuad(PointF topLeft, PointF topRight, PointF bottomLeft, PointF bottomRight)
    {
        // Keeps the caller's PointF instances, so later changes to them show through here and the
        // reverse.
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
    }

    // Packs x into the low and y into the high 32 bits; each coordinate is scaled by 100000,
    // stored as its magnitude in 30 bits with bit 30 flagging a negative value.
    private long encodeRange(PointF pointf)
    {
        long result = 0L;
        try
        {
            // Example: x 0.5 and y -0.25 become 50000 and -25000. The result is then (25000 |
            // 0x40000000) << 32 | 50000.
            int x = (int)(pointf.x * 100000F);
            int y = (int)(pointf.y * 100000F);
            long high = (long)(y < 0 ? Math.abs(y) & 0x3fffffff | 0x40000000 : y & 0x3fffffff) << 32;
            // Magnitudes above 0x3fffffff lose their upper bits, which means scaled values beyond
            // about 10737 units.
            result = 0L | ((x < 0 ? Math.abs(x) & 0x3fffffff | 0x40000000 : x & 0x3fffffff) | high);
        }
        catch (Exception exception)
        {
        }
        // A null corner throws inside the try block, so the method returns 0.
        return result;
    }

    public PointF getBottomLeft()
    {
        return bottomLeft;
    }

    public PointF getBottomRight()
    {
        return bottomRight;
    }

    public long getButtomLeftRange()
    {
        return encodeRange(bottomLeft);
    }

    public long getButtomRightRange()
    {
        return encodeRange(bottomRight);
    }

    public PointF getTopLeft()
    {
        return topLeft;
    }

    public long getTopLeftRange()
    {
        return encodeRange(topLeft);
    }

    public PointF getTopRight()
    {
        return topRight;
    }

    public long getTopRightRange()
    {
        return encodeRange(topRight);
    }

    /**
     * Shifts all four corners by (dx, dy), changing the shared PointF instances.
     */
    public void offset(float dx, float dy)
    {
        topLeft.x = topLeft.x + dx;
        topLeft.y = topLeft.y + dy;
        topRight.x = topRight.x + dx;
        topRight.y = topRight.y + dy;
        bottomLeft.x = bottomLeft.x + dx;
        bottomLeft.y = bottomLeft.y + dy;
        bottomRight.x = bottomRight.x + dx;
        bottomRight.y = bottomRight.y + dy;
    }

    public void setBottomLeft(PointF pointf)
    {
        bottomLeft = pointf;
    }

    public void setBottomRight(PointF pointf)
    {
        bottomRight = pointf;
    }

    public void setTopLeft(PointF pointf)
    {
        topLeft = pointf;
    }

    public void setTopRight(PointF pointf)
    {
        topRight = pointf;
    }
}

package com.rd.vecore.utils.aefragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.rd.vecore.caption.CaptionView;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry and text fitting for CaptionView.
 */
public class CaptionUtils {

    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Where the line a1-a2 crosses the line b1-b2 (the diagonals of a quad): for the corners of
     * (0,0)-(400,60) it is (200,30). Parallel lines give the middle of the four points.
     */
    public static Point centerOfQuad(Point a1, Point a2, Point b1, Point b2) {
        float d = (a1.x - a2.x) * (float) (b1.y - b2.y) - (a1.y - a2.y) * (float) (b1.x - b2.x);
        if (d == 0) {
            return new Point((a1.x + a2.x + b1.x + b2.x) / 4, (a1.y + a2.y + b1.y + b2.y) / 4);
        }
        float t = ((a1.x - b1.x) * (float) (b1.y - b2.y) - (a1.y - b1.y) * (float) (b1.x - b2.x)) / d;
        return new Point(Math.round(a1.x + t * (a2.x - a1.x)), Math.round(a1.y + t * (a2.y - a1.y)));
    }

    /**
     * point turned about center by degrees (clockwise on screen).
     */
    public static Point rotatePoint(Point center, Point point, float degrees) {
        double r = Math.toRadians(degrees);
        double dx = point.x - center.x;
        double dy = point.y - center.y;
        return new Point((int) Math.round(center.x + dx * Math.cos(r) - dy * Math.sin(r)),
                (int) Math.round(center.y + dx * Math.sin(r) + dy * Math.cos(r)));
    }

    /**
     * Sets the largest text size at which the text, laid out at width, fits in height.
     */
    public static void fitText(int width, int height, CharSequence text, TextPaint paint,
                               Layout.Alignment alignment) {
        if (width <= 0 || height <= 0 || text == null) {
            return;
        }
        float size = Math.max(1, height);
        paint.setTextSize(size);
        while (size > 1 && new StaticLayout(text, paint, width, alignment, 1f, 0f, false)
                .getHeight() > height) {
            size -= 1;
            paint.setTextSize(size);
        }
    }

    /**
     * Sets the text size at which one line of text is height pixels high, and puts the bounds of a
     * sample line into bounds.
     */
    public static void fitTextSize(Paint paint, int height, Rect bounds) {
        paint.setTextSize(Math.max(1, height));
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        if (lineHeight > 0) {
            paint.setTextSize(Math.max(1, paint.getTextSize() * height / lineHeight));
        }
        fm = paint.getFontMetrics();
        bounds.set(0, 0, (int) Math.ceil(paint.measureText("字")),
                (int) Math.ceil(fm.descent - fm.ascent));
    }

    /**
     * True for text of words separated by spaces.
     */
    public static boolean isMultiWord(String text) {
        return text != null && text.trim().contains(" ");
    }

    /**
     * The number of characters, at least 1.
     */
    public static int countChars(String text) {
        return text == null ? 1 : Math.max(1, text.codePointCount(0, text.length()));
    }

    /**
     * The text broken into lines no wider than width: at its own line breaks, then between words
     * where it has spaces, else between characters.
     */
    public static List<String> splitText(String text, Paint paint, int width) {
        List<String> lines = new ArrayList<String>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (paint.measureText(rest) > width && rest.length() > 1) {
                int n = paint.breakText(rest, true, Math.max(1, width), null);
                n = Math.max(1, n);
                int space = rest.lastIndexOf(' ', n);
                if (space > 0) {
                    n = space + 1;
                }
                lines.add(rest.substring(0, n).trim());
                rest = rest.substring(n);
            }
            lines.add(rest);
        }
        return lines;
    }

    /**
     * The caption's background grown by extraW x extraH: the padding borders of base (insets in
     * padding) keep their size and the middle stretches. When only the text is rendered the
     * bitmap is left clear.
     */
    public static Bitmap createTextBitmap(int width, int height, CaptionView.RenderState state,
                                          Bitmap base, Rect padding, int extraW, int extraH) {
        int w = width + extraW;
        int h = height + extraH;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (state == CaptionView.RenderState.STATE_SAVE_TEXT || base == null) {
            return bitmap;
        }
        Canvas canvas = new Canvas(bitmap);
        int bw = base.getWidth();
        int bh = base.getHeight();
        int[] sx = {0, padding.left, bw - padding.right, bw};
        int[] sy = {0, padding.top, bh - padding.bottom, bh};
        int[] dx = {0, padding.left, w - padding.right, w};
        int[] dy = {0, padding.top, h - padding.bottom, h};
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                Rect src = new Rect(sx[i], sy[j], sx[i + 1], sy[j + 1]);
                Rect dst = new Rect(dx[i], dy[j], dx[i + 1], dy[j + 1]);
                if (!src.isEmpty() && !dst.isEmpty()) {
                    canvas.drawBitmap(base, src, dst, paint);
                }
            }
        }
        return bitmap;
    }
}

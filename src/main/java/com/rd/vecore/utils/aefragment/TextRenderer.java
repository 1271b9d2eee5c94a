/*
 * Draws a string into a transparent ARGB_8888 bitmap the size of a TextLayout. createBitmap breaks
 * the text into lines. drawText then sets the paint size, taken from the layout's font size or
 * fitted by fitTextSize to the longest line found with measureTextWidth. It draws each line in an
 * equal horizontal band, aligned left, right or center. The paints passed in are changed, since
 * their text size is set here. One shared instance is created on the first getInstance call.
 */
package com.rd.vecore.utils.aefragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.rd.lib.utils.PaintUtils;
import com.rd.vecore.graphics.BitmapEx;
import com.rd.vecore.models.TextLayout;

import java.util.ArrayList;

public class TextRenderer {
    private static TextRenderer instance;

    public static TextRenderer getInstance() {
        if (instance == null) {
            instance = new TextRenderer();
        }
        return instance;
    }

    private TextRenderer() {
    }

    /**
     * Renders with no legend text, wraps the result as a BitmapEx and recycles the intermediate
     * Bitmap.
     */
    public BitmapEx createBitmapEx(TextLayout textLayout, String text,
                                   Paint textPaint, Paint textShadowPaint) {
        Bitmap bitmap = createBitmap(textLayout, text, null, textPaint, textShadowPaint);
        BitmapEx bitmapEx = BitmapEx.createBitmap(bitmap);
        bitmap.recycle();
        return bitmapEx;
    }

    public Bitmap createBitmap(TextLayout textLayout, String text,
                               String legentText, Paint textPaint, Paint textShadowPaint) {
        Canvas canvas;
        int width = textLayout.getWidth();
        int height = textLayout.getHeight();
        boolean isParagraph = textLayout.isVertical();
        ArrayList<String> textLines = new ArrayList<String>();
        // Lines are made in one of three ways. A vertical layout gets one line per character. Text
        // with a newline, or a font size of 0, is split on newlines with empty pieces dropped.
        // Anything else is wrapped by width in splitLines, measured at the layout font size.
        // Example: "a\n\nb" yields "a" and "b".
        if (isParagraph) {
            // one character per line
            char[] l = text.toCharArray();
            int n = l.length;
            for (int i = 0; i < n; i++) {
                textLines.add(text.substring(i, i + 1));
            }

        } else {
            if (text.contains("\n") || textLayout.getFontSize() == 0) {
                String[] temparrays = text.split("\n");
                for (String temp : temparrays) {
                    if (!TextUtils.isEmpty(temp)) {
                        textLines.add(temp);
                    }
                }
            } else {
                int lineWidth = width - textLayout.getPadding().left - textLayout.getPadding().right;
                int lineHeight = height - textLayout.getPadding().top - textLayout.getPadding().bottom;
                textPaint.setTextSize(textLayout.getFontSize());
                ArrayList<String> lines = splitLines(textPaint, text, lineWidth, lineHeight);
                textLines.addAll(lines);
            }
        }
        Bitmap bitmap = Bitmap
                .createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        int lineSize = textLines.size();
        // An empty line list skips drawText, which divides the padded height by the line count.
        if (lineSize > 0) {
            drawText(canvas, textLayout, textLines, legentText, textPaint, textShadowPaint);
        }
        return bitmap;
    }

    /**
     * Each line gets an equal band of the padded height, with its baseline set near the band's
     * center. A shadow paint, if given, takes the same size and is drawn over the main text at the
     * same spot.
     */
    private void drawText(Canvas canvas, TextLayout textLayout, ArrayList<String> textLines, String legentText,
                          Paint textPaint,
                          Paint textShadowPaint) {
        textPaint = applyTextSize(textLayout, textLines, legentText, textPaint);
        if (textShadowPaint != null) {
            textShadowPaint.setTextSize(textPaint.getTextSize());
        }
        Rect pRect = textLayout.getPadding();
        final int width = textLayout.getWidth();
        final int height = textLayout.getHeight();
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        int[] fontSize = PaintUtils.getHeight(textPaint);
        float x,
                y = 0;
        final int line = textLines.size();
        // Example: height 100, top and bottom padding of 10 and two lines give 40-pixel bands
        // centered at y 30 and 70.
        int linesHeight = (height - pRect.top - pRect.bottom)
                / line;
        for (int j = 0; j < line; j++) {
            String lineText = textLines.get(j);
            Rect oBound = new Rect();
            textPaint.getTextBounds(lineText, 0, lineText.length(), oBound);
            int textWidth = PaintUtils.getWidth(textPaint, lineText);
            int centerY = pRect.top + linesHeight * j
                    + linesHeight / 2;
            int bottom = fontSize[0] / 2;
            // The baseline is the band center plus half the first value of PaintUtils.getHeight,
            // minus the font's bottom metric.
            y = centerY + (bottom - fontMetrics.bottom);

            if (textLayout.getAlignment() == TextLayout.Alignment.left) {
                x = pRect.left;
                canvas.drawText(
                        lineText, x, y, textPaint);
                if (textShadowPaint != null) {
                    canvas.drawText(
                            lineText, x, y, textShadowPaint);
                }
            } else if (textLayout.getAlignment() == TextLayout.Alignment.right) {
                x = width - pRect.right - textWidth;
                canvas.drawText(
                        lineText, x, y, textPaint);
                if (textShadowPaint != null) {
                    canvas.drawText(
                            lineText, x, y, textShadowPaint);
                }
            } else {
                x = pRect.left + (width - pRect.left
                        - pRect.right - textWidth) / 2;
                canvas.drawText(
                        lineText, x, y, textPaint);
                if (textShadowPaint != null) {
                    canvas.drawText(lineText, x, y, textShadowPaint);
                }
            }


        }
    }

    /**
     * Picks by measureTextWidth count, not by painted width; on a tie the later line wins because
     * of >=. An empty list gives null, which drawText never passes, since it runs only when there
     * are lines.
     */
    private String findLongestLine(ArrayList<String> textLines) {
        String longest = null;
        int maxLength = 0;
        int size = textLines.size();
        for (int i = 0; i < size; i++) {
            int temp = measureTextWidth(textLines.get(i));
            if (temp >= maxLength) {
                maxLength = temp;
                longest = textLines.get(i);
            }
        }
        return longest;
    }

    // Latin-1 characters count once, all others twice
    private int measureTextWidth(String line) {
        // Example: "ab中" counts 1 + 1 + 2 = 4.
        int result = 0;
        int len = line.length();
        for (int i = 0; i < len; i++) {
            int charCode = Character.codePointAt(line, i);
            if (charCode >= 0 && charCode <= 0xFF) {
                result++;
            } else {
                result += 2;
            }
        }
        return result;
    }

    private Paint applyTextSize(TextLayout textLayout, ArrayList<String> textLines, String legentText,
                                Paint textPaint) {
        // A positive font size is used as it is. Otherwise fitTextSize gets maxLines 1, so the
        // longest line is fitted against the full padded height even when there are several lines.
        if (textLayout.getFontSize() > 0) {
            textPaint.setTextSize(textLayout.getFontSize());
        } else {
            fitTextSize(findLongestLine(textLines), new Rect(0,
                    0, textLayout.getWidth(), textLayout.getHeight()), textLayout.getPadding(), textPaint, 1);
        }
        return textPaint;
    }

    /**
     * Starts at the least of padded width, padded height and 200. It then drops by 3 while the
     * text is at least as wide as the box or its bounds are at least maxHeight / maxLines tall,
     * and stops once the size is below 3. Example: an unpadded 300x80 box starts at 80.
     */
    private void fitTextSize(String text, Rect background, Rect padding,
                             Paint textPaint, int maxLines) {
        int testTextSize;
        final int maxWidth = background.width() - (padding.left + padding.right);
        final int maxHeight = background.height() - (padding.bottom + padding.top);

        testTextSize = Math.min(Math.min(maxWidth, maxHeight), 200);
        textPaint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        while (PaintUtils.getWidth(textPaint, text) >= maxWidth
                || bounds.height() >= maxHeight / maxLines) {
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            if (!(testTextSize >= 3/* MIN_TEXT_SIZE */)) {
                break;
            }
            testTextSize -= 3;
            textPaint.setTextSize(testTextSize);
        }
    }

    /**
     * Greedy wrap: from index i, text[i, j) grows until its painted width exceeds lineWidth. The
     * line is then cut back to text[i, j - 1), but never to fewer than one character. Once j
     * reaches the last index, the rest becomes the final line.
     */
    private ArrayList<String> splitLines(Paint textPaint, String text, int lineWidth, int lineHeight) {
        // The text with its spaces removed decides whether anything is split, so text made only of
        // spaces gives an empty list and nothing is drawn.
        String testTxt = text.replace(" ", "");
        testTxt = testTxt.trim();
        int textsize = text.length();
        int i, j, indexEnd;
        ArrayList<String> textLines = new ArrayList<>();
        if (testTxt.length() > 0) {
            int count = textsize - 1;
            i = 0;
            while (i < textsize) {
                j = i;
                for (; j < textsize; j++) {
                    if (PaintUtils.getWidth(textPaint, text.substring(i, j)) > lineWidth) {
                        indexEnd = Math.max(j - 1, i + 1);
                        textLines.add(text.substring(i, indexEnd));
                        i = indexEnd;
                        break;
                    }
                    if (j == count) {
                        textLines.add(text.substring(i, textsize));
                        i = textsize;
                        break;
                    }
                }
            }
        }
        return textLines;
    }
}

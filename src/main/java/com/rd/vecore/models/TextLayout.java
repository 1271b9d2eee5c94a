/*
 * Holds the size, padding, alignment, text and orientation of a text block. It draws the block
 * onto the engine's Canvas by handing itself to the TextRenderer singleton, which turns the layout
 * into a bitmap.
 */
package com.rd.vecore.models;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.rd.vecore.graphics.BitmapEx;
import com.rd.vecore.graphics.Canvas;
import com.rd.vecore.utils.aefragment.TextRenderer;

/**
 * TextObject布局类，包含字幕的字体，
 */
public final class TextLayout {

	/**
	 * Alignment
	 */
	public enum Alignment {
		right, center, left
	}

	private int width;
	private int height;
	private Rect padding = new Rect();// 内部边距
	private int fontSize = 0;
	private Alignment alignment;
	private String textContent;
	private boolean vertical;

	public TextLayout(int width, int height, String text, Rect padding, Alignment alignment) {
		this.width = width;
		this.height = height;
		this.textContent = text;
		// Replaces the default empty Rect with the caller's instance, which may be null;
		// getPadding hands back that same instance.
		this.padding = padding;
		this.alignment = alignment;
	}

	/**
	 * 字幕宽度
	 * 
	 * @return
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * 字幕高度
	 * 
	 * @return
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * 对齐方式
	 * 
	 * @return
	 */
	public Alignment getAlignment() {
		return alignment;
	}

	/**
	 * 实际渲染的字符串
	 * 
	 * @return
	 */
	public String getTextContent() {
		return textContent;
	}

	/**
	 * 是否垂直显示
	 * 
	 * @return
	 */
	public boolean isVertical() {
		return vertical;
	}

	/**
	 *
	 * 设置垂直显示
	 * 
	 * @param vertical
	 */
	public void setVertical(boolean vertical) {
		this.vertical = vertical;
	}

	/**
	 * 获取内外边距
	 * 
	 * @return
	 */
	public Rect getPadding() {
		return padding;
	}

	/**
	 * 字体大小
	 * 
	 * @return
	 */
	public int getFontSize() {
		return fontSize;
	}

	public final void draw(Canvas canvas, int dstLeft, int dstTop, Paint paint) {
		draw(canvas, dstLeft, dstTop, paint, null);
	}

	public final void draw(Canvas canvas, int dstLeft, int dstTop, Paint paint, Paint shadowPaint) {
		// The bitmap comes out at whatever size the renderer chooses; it is drawn unscaled with
		// its top-left at (dstLeft, dstTop) and recycled right after, and a null result draws
		// nothing.
		BitmapEx bitmap = TextRenderer.getInstance().createBitmapEx(this, getTextContent(),
				paint, shadowPaint);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, null, new RectF(dstLeft, dstTop, dstLeft
					+ bitmap.getWidth(), dstTop + bitmap.getHeight()), null);
			bitmap.recycle();
		}
	}


}

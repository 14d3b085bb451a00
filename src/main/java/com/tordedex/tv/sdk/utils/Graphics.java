/*
 * Draws rectangles, bitmaps and text on one Canvas with J2ME-style anchors, mapping design
 * coordinates through a scale held in static fields shared by every instance. setConfig sets that
 * scale once for all Graphics objects. Each instance keeps its own Paint, so colour, alpha and
 * text settings carry over between its draw calls until they are changed.
 */
package com.tordedex.tv.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * J2ME-style drawing over a Canvas. Coordinates are in the 1280x720 design and scaled to the
 * screen when zoomed; anchors as in J2ME (3 = centred).
 */
public class Graphics {
	/**
	 * Anchor bits are tested one at a time. With neither HCENTER nor RIGHT set, x is the left
	 * edge. With no vertical bit set, a bitmap's y is its top, while a string's y is its baseline.
	 */
	private static final int HCENTER = 1, VCENTER = 2, RIGHT = 8, TOP = 16, BOTTOM = 32;
	private static boolean isZoom = false;
	private static float scaleW = 1;
	private static float scaleH = 1;
	private final Canvas canvas;
	private final Paint paint = new Paint();
	private Font font = TVSDKView.currentFont;

	public Graphics(Canvas canvas) {
		this.canvas = canvas;
		paint.setAntiAlias(true);
	}

	public static void setConfig(boolean zoom, float sw, float sh) {
		isZoom = zoom;
		scaleW = sw;
		scaleH = sh;
	}

	private static float sx(int x) {
		return isZoom ? x * scaleW : x;
	}

	private static float sy(int y) {
		return isZoom ? y * scaleH : y;
	}

	/** The high byte is ignored: the colour is opaque. */
	public void setColor(int rgb) {
		// Forcing the top byte to 0xff also resets alpha to 255, so setAlpha only takes effect
		// when it is called after setColor.
		paint.setColor(0xff000000 | rgb);
	}

	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	/**
	 * Both corners are scaled rather than the width, so with scaleW 1.5 a call with x 10 and w 20
	 * covers 15 to 45.
	 */
	public void fillRect(int x, int y, int w, int h) {
		canvas.drawRect(sx(x), sy(y), sx(x + w), sy(y + h), paint);
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		drawImage(img, x, y, anchor, 0, x, y);
	}

	/** Draws the image turned by degrees about px, py. */
	public void drawImage(Image img, int x, int y, int anchor, int degrees, int px, int py) {
		if (img == null)
			return;
		Bitmap b = img.bitmap;
		// Only the anchor point is scaled here, because Image already stores zoomed bitmaps. With
		// anchor 3, scale 1.5 and a 200x100 bitmap at x 640, left comes to 960 - 100 = 860.
		float left = sx(x), top = sy(y);
		if ((anchor & HCENTER) != 0)
			left -= b.getWidth() / 2f;
		else if ((anchor & RIGHT) != 0)
			left -= b.getWidth();
		if ((anchor & VCENTER) != 0)
			top -= b.getHeight() / 2f;
		else if ((anchor & BOTTOM) != 0)
			top -= b.getHeight();
		// save and restore keep the rotation from reaching later draws on the canvas. With degrees
		// 0, as the short drawImage passes, the rotate changes nothing.
		canvas.save();
		canvas.rotate(degrees, sx(px), sy(py));
		canvas.drawBitmap(b, left, top, paint);
		canvas.restore();
	}

	public void drawString(String s, int x, int y, int anchor) {
		paint.setTextSize(font.size);
		paint.setTextAlign((anchor & HCENTER) != 0 ? Paint.Align.CENTER
				: (anchor & RIGHT) != 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
		Paint.FontMetrics fm = paint.getFontMetrics();
		float baseline = sy(y);
		// Ascent is negative and descent positive. For an ascent of -30 and a descent of 8, the
		// baseline moves to y + 11 for VCENTER, y + 30 for TOP and y - 8 for BOTTOM, which puts
		// the text's middle, top or bottom at y.
		if ((anchor & VCENTER) != 0)
			baseline -= (fm.ascent + fm.descent) / 2;
		else if ((anchor & TOP) != 0)
			baseline -= fm.ascent;
		else if ((anchor & BOTTOM) != 0)
			baseline -= fm.descent;
		canvas.drawText(s, sx(x), baseline, paint);
	}
}

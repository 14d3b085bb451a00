package com.tordedex.tv.sdk.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * J2ME-style image over a Bitmap, scaled from the 1280x720 design to the screen when zoomed.
 */
public class Image {
	private static boolean isZoom = false;
	private static float scaleW = 1;
	private static float scaleH = 1;
	private static Activity activity;
	final Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static void setConfig(boolean zoom, float sw, float sh, Activity a) {
		isZoom = zoom;
		scaleW = sw;
		scaleH = sh;
		activity = a;
	}

	/** An image from the assets; a leading "/" is dropped. */
	public static Image createImage(String path) throws IOException {
		InputStream in = activity.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		if (bitmap == null)
			throw new IOException("not an image: " + path);
		return createImage(bitmap);
	}

	/** null for null, so that a screen can try again until a download lands. */
	public static Image createImage(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		if (isZoom)
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scaleW)),
					Math.max(1, Math.round(bitmap.getHeight() * scaleH)), true);
		return new Image(bitmap);
	}
}

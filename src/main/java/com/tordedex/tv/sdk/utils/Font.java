package com.tordedex.tv.sdk.utils;

/**
 * J2ME-style font: only its size, in pixels, is drawn.
 */
public class Font {
	int size;

	private Font(int size) {
		this.size = size;
	}

	public static Font getFont(int face, int style, int size) {
		return new Font(size);
	}

	public void setSize(int size) {
		this.size = size;
	}
}

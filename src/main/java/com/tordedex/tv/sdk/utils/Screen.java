/*
 * Base for screens driven through init, update, draw and clear, holding an id and an active flag;
 * constructing one requests garbage collection and resets keys through TVSDKView.
 */
package com.tordedex.tv.sdk.utils;

public abstract class Screen {
	public int screenId = 0;
	private boolean isActive = false;
	public static int SW = 1280;
	public static int SH = 720;

	public abstract void init();

	public abstract void update();

	public abstract void draw(Graphics g);

	public void setActive(boolean state) {
		isActive = state;
	}

	public boolean getActive() {
		return isActive;
	}

	public abstract void clear();

	public Screen(int screenID) {
		screenId = screenID;
		System.gc();
		TVSDKView.keyReset();
	}
}

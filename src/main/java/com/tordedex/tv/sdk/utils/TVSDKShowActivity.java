package com.tordedex.tv.sdk.utils;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

/**
 * Shows the SDK's screens (login pages, logos, ad and events) full screen in a TVSDKView.
 */
public class TVSDKShowActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		TVSDKView.factSW = metric.widthPixels;
		TVSDKView.factSH = metric.heightPixels;
		TVSDKView.isExit = false;
		TVSDKView view = new TVSDKView(this);
		setContentView(view);
		view.requestFocus();
	}

	/** Called by the view's thread once its screens are done. */
	public void close() {
		runOnUiThread(new Runnable() {
			public void run() {
				finish();
			}
		});
	}
}

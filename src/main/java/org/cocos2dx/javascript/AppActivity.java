/*
 * Registers the app with the WeChat API when the game's activity is created. Strings given to its
 * two static methods are forwarded to the same-named global functions of the game's script, which
 * run on the GL thread.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * The game's activity. It registers the app with WeChat and hands WeChat's answers to the game's
 * script.
 */
public class AppActivity extends Cocos2dxActivity {
	public static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
	public static IWXAPI wx_api;
	private static AppActivity app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// app is kept so that the static methods can reach the GL thread, which means they need
		// onCreate to have run first.
		app = this;
		wx_api = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
		wx_api.registerApp(WX_APP_ID);
	}

	public static void onFinishLogin(String code) {
		evalOnGLThread("onFinishLogin", code);
	}

	public static void onSharedText(String transaction) {
		evalOnGLThread("onSharedText", transaction);
	}

	private static void evalOnGLThread(String function, String value) {
		// For onFinishLogin with code abc, this builds window.onFinishLogin &&
		// window.onFinishLogin("abc"). The && skips the call when the script defines no such
		// function.
		final String script = "window." + function + " && window." + function + "(\"" + value + "\");";
		app.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString(script);
			}
		});
	}
}

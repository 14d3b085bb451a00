/*
 * Registers the app's WeChat app id with the WeChat OpenSDK each time this receiver gets a
 * broadcast.
 */
package com.lannovio.xgddz.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.javascript.AppActivity;

public class AppRegister extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {

		// Passing null defers the app id to the registerApp call below.
		final IWXAPI api = WXAPIFactory.createWXAPI(context , null);

		api.registerApp(AppActivity.WX_APP_ID);
	}
}

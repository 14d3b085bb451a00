/*
 * Blocks a caller until a login screen reports back, then returns the outcome as JSON.
 * showLoginPage() opens the activity and checks a volatile flag once a second. loginResult() is
 * called from the screens, often on other threads; it stores the id, releases the wait, and on
 * failure ends the process. With loginType 0 no screen is shown and the JSON carries
 * selectLoginType 0.
 */
package com.tordedex.tv.sdk.login;

import com.tordedex.tv.sdk.utils.NetHander;
import com.tordedex.tv.sdk.utils.TVSDKView;
import com.tordedex.tv.sdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils {

	public static int loginType = 0;
	public static int selectLoginType = 0;
	public static String tmpOpenId = "";
	private static volatile boolean isLoginWaiting = false;

	public static String showLoginPage() {
		selectLoginType = 0;
		if (loginType != 0) {
			isLoginWaiting = true;
			
			// An empty saved id picks screen 2, and any other value picks screen 3.
			tmpOpenId = Utils.recordIsOk(NetHander.activity);
			if("".equals(tmpOpenId)) {
				TVSDKView.screenId = 2;
			}else {
				TVSDKView.screenId = 3;
			}
			NetHander.activity.startActivity(NetHander.intent);
			
			// 阻塞过程
			while (isLoginWaiting) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		JSONObject object = new JSONObject();
		try {
			object.put("loginType", selectLoginType);
			object.put("userId", NetHander.sdkUserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return object.toString();
	}
	public static void loginResult(boolean isSuccess, String sdkUserId, boolean isYouke) {
		System.out.println("loginResult:" + isSuccess + "->" + sdkUserId);
		TVSDKView.isExit = true;
		if (isSuccess) {
			// A guest success leaves selectLoginType at 0 and keeps the previous sdkUserId.
			if (!isYouke) {
				selectLoginType = 1;
				NetHander.sdkUserId = sdkUserId;
				Utils.saveRecord(NetHander.activity, sdkUserId);
			}
		} else {
			NetHander.activity.finish();
			System.exit(0);
		}
		isLoginWaiting = false;
	}
}

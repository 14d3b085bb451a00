/*
 * Tests the WeChat hookup around AppActivity. Building the activity creates the static wx_api and
 * broadcasts the register action. Responses delivered to WXEntryActivity the way the WeChat SDK
 * sends them reach the script bridge, and the refresh broadcast reaches AppRegister. The bridge
 * used here records the last evaluated script in lastScript, which the tests read.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.lannovio.xgddz.wxapi.AppRegister;
import com.lannovio.xgddz.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	static final String REGISTER = "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER";
	Application app;

	@Before
	public void launch() {
		app = RuntimeEnvironment.getApplication();
		// Both fields are static, so they are reset before the activity is built, and only this
		// test's activity can set them.
		AppActivity.wx_api = null;
		Cocos2dxJavascriptJavaBridge.lastScript = null;
		Robolectric.buildActivity(AppActivity.class).setup();
	}

	private boolean registered() {
		// Searches every broadcast the app has sent for WeChat's register action.
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if (REGISTER.equals(sent.getAction()))
				return true;
		return false;
	}

	@Test
	public void startCreatesAndRegistersTheWeChatApi() {
		assertNotNull(AppActivity.wx_api);
		assertTrue(registered());
	}

	/** Delivers the response to WXEntryActivity as WeChat does, and returns the activity. */
	private WXEntryActivity respond(BaseResp resp) {
		Bundle bundle = new Bundle();
		// toBundle writes the response in the SDK's own bundle format, which WXEntryActivity reads
		// back.
		resp.toBundle(bundle);
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		args.targetClassName = WXEntryActivity.class.getName();
		args.token = "com.tencent.mm.openapi.token";
		args.content = "weixin://sendresp?appid=" + AppActivity.WX_APP_ID;
		args.bundle = bundle;
		// send starts an activity in the app. Robolectric records the intent instead of launching
		// it, and getNextStartedActivity takes it from that record.
		MMessageActV2.send(app, args);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// WeChat marks its answers with its token
		intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
		// The entry activity is only created, and idling the main looper afterwards runs anything
		// that create posted.
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		return entry;
	}

	@Test
	public void loginCodeReachesTheScriptAndClosesTheEntry() {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = 0;
		resp.code = "CODE42";
		WXEntryActivity entry = respond(resp);
		// With errCode 0, the auth code is passed to window.onFinishLogin.
		assertEquals("window.onFinishLogin && window.onFinishLogin(\"CODE42\");",
				Cocos2dxJavascriptJavaBridge.lastScript);
		assertTrue(entry.isFinishing());
	}

	@Test
	public void failedLoginForwardsNothingAndCloses() {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		resp.code = "CODE42";
		WXEntryActivity entry = respond(resp);
		// Even though a code is set, a cancelled login leaves lastScript null, as launch reset it.
		assertNull(Cocos2dxJavascriptJavaBridge.lastScript);
		assertTrue(entry.isFinishing());
	}

	@Test
	public void shareTransactionReachesTheScript() {
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		resp.errCode = 0;
		resp.transaction = "share7";
		respond(resp);
		// The share's transaction string is passed to window.onSharedText.
		assertEquals("window.onSharedText && window.onSharedText(\"share7\");",
				Cocos2dxJavascriptJavaBridge.lastScript);
	}

	@Test
	public void refreshBroadcastRegistersTheAppAgain() {
		Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
		// The manifest must route the refresh action to AppRegister.
		assertEquals(AppRegister.class.getName(), app.getPackageManager()
				.queryBroadcastReceivers(refresh, 0).get(0).activityInfo.name);
		// WeChat isn't installed here, so registerApp logs that it could not register
		ShadowLog.clear();
		// setPackage makes the broadcast go only to this app's receivers.
		app.sendBroadcast(refresh.setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
				.anyMatch(log -> log.msg.startsWith("register app")));
	}
}

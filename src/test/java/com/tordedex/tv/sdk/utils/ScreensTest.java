/*
 * Drives the TV SDK's login and logo screens end to end under Robolectric. Each test starts a
 * local PlatformServer on port 18080 signed with Start.KEY, builds an AppActivity for the SDK to
 * run in, and calls TVSDKClient.login. Host.start runs a login as a FutureTask, and opened() polls
 * Host.step until the SDK's activity appears. waitFor polls the active screen id of the TVSDKView
 * at the root of that activity's content, press sends key events, and scan calls the server's scan
 * action as the phone would. Server fields such as loginType, guanggao and huodongTimes are set
 * before login starts, because they shape the server's config answer.
 */
package com.tordedex.tv.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.lannovio.xgddz.Host;
import com.lannovio.xgddz.Start;
import com.tordedex.tv.platform.PlatformServer;
import com.tordedex.tv.sdk.TVSDKClient;

import java.util.concurrent.FutureTask;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
	PlatformServer server;
	AppActivity game;
	TVSDKClient sdk = new TVSDKClient();

	@Before
	public void start() throws Exception {
		// The server checks each signed call against the md5 of its query plus this key, so it
		// must be the same key given to sdk.init below; a mismatch answers Result -1 with "sign
		// error".
		server = new PlatformServer(Start.KEY).start(18080);
		game = Robolectric.buildActivity(AppActivity.class).setup().get();
		sdk.init(Start.params(Start.KEY), game);
	}

	@After
	public void stop() throws Exception {
		// isExit is static, so the value set here carries into the next test.
		TVSDKView.isExit = true;
		Thread.sleep(200);
		server.stop();
	}

	/** Hosts the app until it opens an activity. */
	static Activity opened() throws Exception {
		Activity a = Host.step();
		// Up to 500 polls 20 ms apart, about 10 seconds; if no activity opens by then, null is
		// returned.
		for (int i = 0; i < 500 && a == null; i++) {
			Thread.sleep(20);
			a = Host.step();
		}
		return a;
	}

	static TVSDKView view(Activity page) {
		// Assumes the TVSDKView is the first child of the content frame; any other view there
		// throws a ClassCastException.
		return (TVSDKView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Hosts the app until the page shows the screen. */
	static void waitFor(Activity page, int screenId) throws Exception {
		// Up to 200 polls of 20 ms, about 4 seconds, after which the assert reports the screen
		// actually shown.
		for (int i = 0; i < 200 && view(page).getActiveScreenId() != screenId; i++)
			Thread.sleep(20);
		assertEquals(screenId, view(page).getActiveScreenId());
	}

	static void press(Activity page, int keyCode) throws Exception {
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		// The key is held down for 200 ms before it is released.
		Thread.sleep(200);
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	private void scan(String openId) throws Exception {
		// The server's scan action stores openId under userId U1. A fresh server hands that id to
		// the first device it sees (users.size() + 1 on an empty map), and its openId call then
		// gives the stored value to the SDK.
		NetHander.getImage("http://localhost:18080/tvsdk/scan?userId=U1&openId=" + openId);
	}

	@Test
	public void qrScreenLogsInWhenThePhoneScans() throws Exception {
		server.loginType = 1;
		FutureTask<String> login = Host.start(() -> sdk.login(true));
		Activity page = opened();
		waitFor(page, 2);
		// without the guest option, right and OK choose nothing
		press(page, KeyEvent.KEYCODE_DPAD_RIGHT);
		press(page, KeyEvent.KEYCODE_ENTER);
		scan("wx-open-1");
		// The result pairs the config's loginType 1 with the scanned openId.
		assertEquals("{\"loginType\":1,\"userId\":\"wx-open-1\"}", Host.await(login));
		assertEquals("wx-open-1", Utils.recordIsOk(game));
		// The key enters online only through the server's login action, so the SDK must have
		// reported the login with the openId as its userId.
		assertTrue(server.online.containsKey("wx-open-1"));
	}

	@Test
	public void savedRecordLogsInAfterThreeSeconds() throws Exception {
		server.loginType = 1;
		Utils.saveRecord(game, "wx-open-9");
		FutureTask<String> login = Host.start(() -> sdk.login(true));
		waitFor(opened(), 3);
		// The task is still running when the auto-login screen first shows, and it later completes
		// with the saved openId.
		assertFalse(login.isDone());
		assertEquals("{\"loginType\":1,\"userId\":\"wx-open-9\"}", Host.await(login));
	}

	@Test
	public void okOnAutoLoginSwitchesToTheQrScreenAndClearsTheRecord() throws Exception {
		server.loginType = 1;
		Utils.saveRecord(game, "wx-open-9");
		FutureTask<String> login = Host.start(() -> sdk.login(true));
		Activity page = opened();
		waitFor(page, 3);
		// OK on the auto-login screen (3) drops the saved record and returns to the QR screen (2).
		press(page, KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor(page, 2);
		// leaving and coming back recreates the surface; the QR screen stays the one shown
		view(page).surfaceDestroyed(view(page).getHolder());
		view(page).surfaceCreated(view(page).getHolder());
		assertEquals(2, view(page).getActiveScreenId());
		assertEquals("", Utils.recordIsOk(game));
		// After three more seconds the task is still open, so the cancelled auto-login doesn't
		// finish it on its own.
		Thread.sleep(3000);
		assertFalse(login.isDone());
		scan("wx-open-2");
		assertEquals("{\"loginType\":1,\"userId\":\"wx-open-2\"}", Host.await(login));
	}

	@Test
	public void guestOptionReturnsLoginTypeZero() throws Exception {
		// loginType 2 adds the guest option, which the right and OK presses then pick.
		server.loginType = 2;
		FutureTask<String> login = Host.start(() -> sdk.login(true));
		Activity page = opened();
		waitFor(page, 2);
		press(page, KeyEvent.KEYCODE_DPAD_RIGHT);
		press(page, KeyEvent.KEYCODE_ENTER);
		// A guest login gives loginType 0 and the server's device id U1 instead of an openId, and
		// it saves no record.
		assertEquals("{\"loginType\":0,\"userId\":\"U1\"}", Host.await(login));
		assertEquals("", Utils.recordIsOk(game));
	}

	/** The colour at the centre of one frame of the screens. */
	static int centre(Activity page) {
		Bitmap frame = Bitmap.createBitmap(TVSDKView.factSW, TVSDKView.factSH, Bitmap.Config.ARGB_8888);
		TVSDKView.draw(new Graphics(new Canvas(frame)));
		// Masking with 0xffffff drops the alpha, so opaque 0xffc62828 becomes 0xc62828.
		return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2) & 0xffffff;
	}

	@Test
	public void logoScreenShowsTheAdUntilOkThenTheEventsThenCloses() throws Exception {
		// With guanggao on, the config sends an ad image of solid c62828. One event time gives one
		// event image, index 0 of colour 2e7d32, which shows for 1 second.
		server.guanggao = true;
		server.huodongTimes = new double[] { 1 };
		sdk.login(false);
		Activity page = opened();
		assertEquals(LogoScreen.STAGE_LOGO, LogoScreen.stage);
		// This waits up to 2 s for the ad stage; the extra second then checks that the ad stays
		// until OK is pressed.
		for (int i = 0; i < 100 && LogoScreen.stage != LogoScreen.STAGE_GUANGGAO; i++)
			Thread.sleep(20);
		Thread.sleep(1000);
		assertEquals(LogoScreen.STAGE_GUANGGAO, LogoScreen.stage);
		// The centre pixel is the ad image's solid colour, so the ad is what gets drawn.
		assertEquals(0xc62828, centre(page));
		press(page, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(LogoScreen.STAGE_HUODONG, LogoScreen.stage);
		assertFalse(TVSDKView.isExit);
		assertEquals(0x2e7d32, centre(page));
		for (int i = 0; i < 100 && !page.isFinishing(); i++) {
			// Robolectric runs tasks posted to the main looper only when it is idled, so each poll
			// idles it.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(page.isFinishing());
	}

	@Test
	public void keysSetTheMasksTheScreensRead() {
		// The view is built on an activity that is never set up. keyClear empties the static
		// keyBuff, so bits left by earlier tests don't count.
		TVSDKView view = new TVSDKView(Robolectric.buildActivity(TVSDKShowActivity.class).get());
		TVSDKView.isExit = true;
		TVSDKView.keyClear();
		// In these KeyEvents, action 0 is ACTION_DOWN and 1 is ACTION_UP.
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(0, KeyEvent.KEYCODE_DPAD_UP));
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(0, KeyEvent.KEYCODE_DPAD_CENTER));
		assertTrue(TVSDKView.iskeyPressed(TVSDKView.M_KEY_UP | TVSDKView.M_KEY_OK));
		assertFalse(TVSDKView.iskeyPressed(TVSDKView.M_KEY_DOWN));
		view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
		// BACK sets both soft-key masks and nothing else, so the UP and OK bits are no longer in
		// keyBuff.
		assertEquals(TVSDKView.M_KEY_SOFT_R | TVSDKView.M_KEY_SOFT_L, TVSDKView.keyBuff);
		view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(1, KeyEvent.KEYCODE_BACK));
		// The first BACK up leaves the buffer unchanged, and only the second clears it to 0.
		assertEquals(TVSDKView.M_KEY_SOFT_R | TVSDKView.M_KEY_SOFT_L, TVSDKView.keyBuff);
		assertTrue(TVSDKView.iskeyPressed(524288));
		view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(1, KeyEvent.KEYCODE_BACK));
		assertEquals(0, TVSDKView.keyBuff);
		view.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(0, KeyEvent.KEYCODE_MENU));
		// MENU maps to M_KEY_1 alone.
		assertEquals(TVSDKView.M_KEY_1, TVSDKView.keyBuff);
	}
}

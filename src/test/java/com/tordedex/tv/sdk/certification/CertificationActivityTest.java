/*
 * Drives the real-name page the way the game meets it. checkUserID runs on a worker thread through
 * Host.start, while the test thread steps Host, picks out the CertificationActivity that opens,
 * and clicks, types and presses keys on it. The page's checks ask the server from other threads,
 * so assertions wait through hostUntil instead of expecting results right after a click.
 */
package com.tordedex.tv.sdk.certification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.lannovio.xgddz.Host;
import com.lannovio.xgddz.Start;
import com.tordedex.tv.platform.PlatformServer;
import com.tordedex.tv.sdk.TVSDKClient;
import com.tordedex.tv.sdk.utils.TVSDKView;

import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CertificationActivityTest {
	PlatformServer server;
	CertificationActivity page;
	FutureTask<String> check;

	/** Asks for the check as the game's script does and hosts the app until the page opens. */
	@Before
	public void open() throws Exception {
		server = new PlatformServer(Start.KEY).start(18080);
		AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
		TVSDKClient sdk = new TVSDKClient();
		sdk.init(Start.params(Start.KEY), game);
		sdk.login(false);
		check = Host.start(() -> sdk.checkUserID());
		// Steps for up to 500 x 20 ms = 10 s. If no CertificationActivity opens, page stays null
		// and each test fails on first use.
		for (int i = 0; i < 500 && page == null; i++) {
			Object opened = Host.step();
			if (opened instanceof CertificationActivity)
				page = (CertificationActivity) opened;
			Thread.sleep(20);
		}
	}

	@After
	public void stop() {
		TVSDKView.isExit = true;
		server.stop();
	}

	/**
	 * The OK button is taken to be the first ImageButton among the layout's children.
	 */
	private ImageButton okButton() {
		ViewGroup layout = page.layout;
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof ImageButton)
				return (ImageButton) layout.getChildAt(i);
		throw new AssertionError("no OK button");
	}

	/** Hosts the app until done holds. */
	private static void hostUntil(BooleanSupplier done) throws Exception {
		// Gives up after 250 x 20 ms = 5 s without failing; the assertion after each call reports
		// whether done was reached.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Host.step();
			Thread.sleep(20);
		}
	}

	/** Whether a thread of the page, such as its status polling, still runs. */
	private static boolean pageThreadRuns() {
		// Anonymous and inner classes of CertificationActivity have names with a $ after the class
		// name, so any stack holding such a frame belongs to a thread the page started.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().startsWith(CertificationActivity.class.getName() + "$"))
					return true;
		return false;
	}

	@Test
	public void pageClosesOnceTheNameAndIdAreVerified() throws Exception {
		assertEquals("http://localhost:18080/tvsdk/fcm?BossID=1001&UserID=U1&ProductID=xgddz",
				page.getIntent().getStringExtra("url"));

		// the check asks the server, so the click leaves it to another thread
		okButton().performClick();
		// With empty fields, the error tip is still hidden right after the click and shows only
		// once the other thread has its answer. The page stays open, and the check keeps waiting.
		assertEquals(View.INVISIBLE, page.errTip.getVisibility());
		hostUntil(() -> page.errTip.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, page.errTip.getVisibility());
		assertFalse(page.isFinishing());
		assertFalse(check.isDone());

		page.nameText.setText("Zhang San");
		page.idText.setText("11010119900307777X");
		okButton().performClick();
		assertFalse(page.isFinishing());
		// Valid fields make the page finish on its own, which ends the check with Result 0.
		hostUntil(page::isFinishing);
		assertTrue(page.isFinishing());
		assertEquals("{\"Result\":0}", Host.await(check));
	}

	@Test
	public void backAsksFirstAndConfirmingClosesThePageUnverified() throws Exception {
		// A full back press, down then up, opens a confirm dialog instead of closing the page.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(page.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// step runs the looper so the dialog's positive click takes effect; the check then ends
		// with Result 2.
		Host.step();
		assertTrue(page.isFinishing());
		assertEquals("{\"Result\":2}", Host.await(check));
		// the server never reports the check finished; the closed page polls no more
		hostUntil(() -> !pageThreadRuns());
		assertFalse(pageThreadRuns());
	}
}

package com.lannovio.xgddz;

import com.tordedex.tv.platform.PlatformServer;
import com.tordedex.tv.sdk.TVSDKClient;

import java.util.HashMap;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its users meet it: the platform server stand-in runs on this machine, Robolectric
 * hosts Android, and the game's script makes its calls in order.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static final String KEY = "tvsdk-key";

	/** What the game's script hands to init. */
	public static HashMap<String, String> params(String key) {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("key", key);
		p.put("cpId", "cp01");
		p.put("gameId", "xgddz");
		p.put("deviceId", "tv-01");
		p.put("isNetGame", "false");
		return p;
	}

	/** What the game's script hands to pay. */
	public static HashMap<String, String> order(String productId, String orderCode) {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("productId", productId);
		p.put("orderCode", orderCode);
		p.put("notifyUrl", "http://localhost/notify");
		p.put("gameExtend", "level 3");
		return p;
	}

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		PlatformServer server = new PlatformServer(KEY).start(18080);
		try {
			AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
			TVSDKClient sdk = new TVSDKClient();
			print("init", sdk.init(params(KEY), game));
			print("login", Host.run(() -> sdk.login(true)));
			print("pay", Host.run(() -> sdk.pay(order("coin100", "G" + System.currentTimeMillis()))));
			print("getUnfinshOrders", sdk.getUnfinshOrders());
			print("hearBeat", sdk.hearBeat());
			sdk.close();
			print("close", "logged out");
		} finally {
			server.stop();
		}
	}

	private static void print(String call, String result) {
		System.out.println(">>> " + call + ": " + result);
	}
}

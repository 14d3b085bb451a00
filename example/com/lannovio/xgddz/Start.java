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
	static final String KEY = "tvsdk-key";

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
			HashMap<String, String> init = new HashMap<String, String>();
			init.put("key", KEY);
			init.put("cpId", "cp01");
			init.put("gameId", "xgddz");
			init.put("deviceId", "tv-01");
			init.put("isNetGame", "false");
			print("init", sdk.init(init, game));
			print("login", Host.run(() -> sdk.login(true)));
			HashMap<String, String> order = new HashMap<String, String>();
			order.put("productId", "coin100");
			order.put("orderCode", "G" + System.currentTimeMillis());
			order.put("notifyUrl", "http://localhost/notify");
			order.put("gameExtend", "level 3");
			print("pay", Host.run(() -> sdk.pay(order)));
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

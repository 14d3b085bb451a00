/*
 * Runs the SDK end to end against a fresh PlatformServer on port 18080 and a Robolectric game
 * activity in each test. Calls that open a pay page go through Host.run, so the SDK call runs on a
 * worker thread while this thread hosts the activities it opens. stop resets the static
 * DangBeiPayActivity.answerPaid and TVSDKView.isExit, which would otherwise carry into the next
 * test.
 */
package com.tordedex.tv.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.lannovio.xgddz.Host;
import com.lannovio.xgddz.Start;
import com.tordedex.tv.platform.PlatformServer;
import com.tordedex.tv.sdk.utils.NetHander;
import com.tordedex.tv.sdk.utils.TVSDKShowActivity;
import com.tordedex.tv.sdk.utils.TVSDKView;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TVSDKClientTest {
	/**
	 * Record name whose record 0, read by stored, holds the SDK's JSON array of order codes.
	 */
	static final String ORDERS = "sdk" + "dangbei" + "xgddz";
	PlatformServer server;
	AppActivity game;
	TVSDKClient sdk = new TVSDKClient();
	Application app;

	@Before
	public void start() throws Exception {
		server = new PlatformServer(Start.KEY).start(18080);
		app = RuntimeEnvironment.getApplication();
		game = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	@After
	public void stop() {
		DangBeiPayActivity.answerPaid = false;
		TVSDKView.isExit = true;
		server.stop();
	}

	/** init and login, as the game's script does before it sells anything. */
	private String ready() throws Exception {
		String user = new JSONObject(sdk.init(Start.params(Start.KEY), game)).optString("userId");
		sdk.login(false);
		// Clears the activities that login started, such as the logo screen, so a test sees only
		// what its own calls open.
		shadowOf(app).clearNextStartedActivities();
		return user;
	}

	private String stored() {
		return DangbeiRmsAdapter.getInstance().getString(ORDERS, 0);
	}

	@Test
	public void initReadsTheAssetAndCachesTheUserId() throws Exception {
		JSONObject first = new JSONObject(sdk.init(Start.params(Start.KEY), game));
		assertEquals("U1", first.getString("userId"));
		assertEquals("1001", first.getString("bossId"));
		assertEquals("10000", first.getString("maxPrice"));
		assertEquals("dangbei", NetHander.payWay);
		server.users.clear();
		server.users.put("another device", "U1");
		// The server now knows U1 only under another device, yet init still answers U1, so the id
		// does not come from a fresh lookup.
		assertEquals("U1", new JSONObject(sdk.init(Start.params(Start.KEY), game)).getString("userId"));
	}

	@Test
	public void wrongKeyIsRefusedByTheServer() throws Exception {
		String user = new JSONObject(sdk.init(Start.params("not the key"), game)).getString("userId");
		// A refused request yields no server id, so userId falls back to the MD5 of NetHander.mac,
		// and the heartbeat reports Result -1.
		assertEquals(NetHander.md5s(NetHander.mac), user);
		assertEquals(-1, new JSONObject(sdk.hearBeat()).getInt("Result"));
	}

	@Test
	public void loginTypeZeroReturnsAtOnceAndOpensTheLogoScreen() throws Exception {
		sdk.init(Start.params(Start.KEY), game);
		assertEquals("{\"loginType\":0,\"userId\":\"U1\"}", sdk.login(true));
		assertTrue(server.online.containsKey("U1"));
		assertEquals(TVSDKShowActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, TVSDKView.screenId);
	}

	@Test
	public void heartBeatRunsByItselfAndOnCall() throws Exception {
		ready();
		// The heartbeat thread beats on its own. This loop waits up to 50 x 20 ms = 1 s for the
		// first beat before the count is read.
		for (int i = 0; i < 50 && server.online.get("U1") == 0; i++)
			Thread.sleep(20);
		int beats = server.online.get("U1");
		assertTrue(beats > 0);
		assertTrue(new JSONObject(sdk.hearBeat()).getInt("beats") > beats);
	}

	@Test
	public void closeLogsOut() throws Exception {
		ready();
		sdk.close();
		assertFalse(server.online.containsKey("U1"));
	}

	@Test
	public void unpaidOrderIsStoredAndReportedOnce() throws Exception {
		ready();
		assertEquals("", sdk.getUnfinshOrders());
		// With answerPaid false, the pay page reports failure, while the order stays stored as
		// DB1.
		assertEquals("{\"payResult\":\"false\",\"payResultInfo\":\"startPay:false\"}",
				Host.run(() -> sdk.pay(Start.order("coin100", "G1"))));
		assertEquals("[\"DB1\"]", stored());
		JSONObject placed = server.orders.get("DB1");
		// The server's order carries the third-party product id and price that the config maps
		// coin100 to.
		assertEquals("db_coin100", placed.getString("threeRdProductId"));
		assertEquals("600", placed.getString("price"));
		assertEquals("{\"Result\":0,\"orders\":[{\"orderCode\":\"DB1\",\"status\":\"unpaid\"}]}",
				sdk.getUnfinshOrders());
		// Reported orders are dropped from the store, so a second call finds none and returns "".
		assertEquals("", sdk.getUnfinshOrders());
	}

	@Test
	public void paidOrderIsConfirmedOnTheServerAndDropped() throws Exception {
		ready();
		DangBeiPayActivity.answerPaid = true;
		assertEquals("{\"payResult\":\"true\",\"payResultInfo\":\"success\"}",
				Host.run(() -> sdk.pay(Start.order("vip", "G1"))));
		assertTrue(server.orders.get("DB1").getBoolean("paid"));
		assertEquals("[]", stored());
	}

	@Test
	public void unknownProductKeepsThePreviousProduct() throws Exception {
		ready();
		Host.run(() -> sdk.pay(Start.order("vip", "G1")));
		Host.run(() -> sdk.pay(Start.order("no such product", "G1")));
		// DB2 is the second order. Its unknown product id is sent as given, while threeRdProductId
		// still holds the mapping from the vip order.
		JSONObject placed = server.orders.get("DB2");
		assertEquals("no such product", placed.getString("productId"));
		assertEquals("db_vip", placed.getString("threeRdProductId"));
	}

	@Test
	public void refusedOrderOpensNoPayPage() throws Exception {
		ready();
		// With no products configured, the server refuses the order, so pay returns before any
		// activity starts or any record is written.
		server.products = new JSONArray();
		assertEquals("{\"payResult\":\"false\",\"payResultInfo\":\"toupOrder false\"}",
				sdk.pay(Start.order("coin100", "G1")));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(stored());
	}

	@Test
	public void verifiedUserIsNotAskedAgain() throws Exception {
		String user = ready();
		server.verified.add(user);
		assertEquals(0, new JSONObject(sdk.checkUserID()).getInt("Result"));
		// A verified user gets Result 0 at once, without the real-name page opening.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}

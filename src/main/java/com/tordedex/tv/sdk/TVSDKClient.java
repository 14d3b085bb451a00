/*
 * Exposes the SDK's public calls (init, login, heartbeat, identity check, payment and order
 * recovery) as thin wrappers over static state held in NetHander. init must run first: it stores
 * the activity and config values in NetHander and creates NetHander.netHander, which every other
 * method here calls. pay copies request fields into that shared state and asks the server to
 * create an order. It then records the order code in a persisted list, launches PayActivity,
 * blocks until that activity reports an end, and turns the outcome into a result string. Pending
 * order codes are kept as a JSON array in a key-value store under "sdk"+payWay+gameId, and
 * getUnfinshOrders sends them off for status and then clears the store.
 */
package com.tordedex.tv.sdk;

import android.app.Activity;
import android.content.Intent;

import com.tordedex.tv.sdk.certification.CertificationUtils;
import com.tordedex.tv.sdk.login.LoginUtils;
import com.tordedex.tv.sdk.utils.NetHander;
import com.tordedex.tv.sdk.utils.TVSDKShowActivity;
import com.tordedex.tv.sdk.utils.Utils;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVSDKClient {
	/**
	 * Store for the pending-order list; addOrder, delectedOrder and getCurrentOrders read or write
	 * the same "sdk"+payWay+gameId key in it.
	 */
	private static DangbeiRmsAdapter sdkDangBeiRms = DangbeiRmsAdapter
			.getInstance();
	protected static Activity rmsActivity;

	/**
	 * Blocks until the verification flow in CertificationUtils ends, then returns its last status
	 * reply.
	 */
	public String checkUserID() {

		String ret = CertificationUtils.showCertificationPage();
		System.out.println("CheckUserID:" + ret);

		return ret;
	}

	public String hearBeat() {

		String ret = NetHander.netHander.fcmheartBeat();
		System.out.println("HearBeat:" + ret);

		return ret;
	}

	public String login(boolean isShow) {
		System.out.println("login isShow " + isShow);
		// Recreated on every call, and the third-party config is fetched again, so login(true)
		// always starts from fresh settings; the login() call below then finds a non-null intent
		// and skips its own setup.
		NetHander.intent = new Intent(NetHander.activity, TVSDKShowActivity.class);
		NetHander.netHander.get3rdConfig();

		String s = "";
		if (isShow)
			s = LoginUtils.showLoginPage();
		login();
		
		System.out.println("login ret:" + s);
		
		return s;
	}

	public void login() {
		// Lazy setup for when login() is called without login(boolean) first; the null check keeps
		// the config from being fetched twice.
		if(NetHander.intent==null){
			NetHander.intent = new Intent(NetHander.activity, TVSDKShowActivity.class);
			NetHander.netHander.get3rdConfig();
		}
		NetHander.netHander.login();
		NetHander.showLogo();
		NetHander.startHeartBeat();

		for (int i = 0; i < NetHander.pngs.length; i++)
			System.out.println("pngs::" + NetHander.pngs[i]);

		NetHander.sleep(100);
	}

	/**
	 * account receives NetHander.payWay, so the key matches the one addOrder and delectedOrder
	 * write.
	 */
	protected static String getCurrentOrders(String account, String gameID) {
		return sdkDangBeiRms.getString("sdk" + account + gameID, 0);
	}

	public String getUnfinshOrders() {
		String allOrders = getCurrentOrders(NetHander.payWay, NetHander.gameId);
		String resultStr = "";
		if(allOrders!=null&&!allOrders.equals("")){
			resultStr = NetHander.netHander.getOrderStatus(allOrders);
			// removeAll wipes the whole store, not just this key, once the list has been sent; a
			// null or empty list skips both the query and the wipe, and an empty string is
			// returned.
			sdkDangBeiRms.removeAll();
		} 
		System.out.println("getUnfinshOrders:"+resultStr);
		
		return resultStr;
	}

	public String pay(HashMap<String, String> params) {

		NetHander.productId = params.get("productId");
		NetHander.notifyUrl = params.get("notifyUrl");
		NetHander.gameExtend = params.get("gameExtend");
		NetHander.orderCode = params.get("orderCode");
		NetHander.userId = params.get("userId");

		// productIdList and the threeRd, name and info lists are parallel arrays, so the index of
		// the first match selects the same slot in each. With no match, those NetHander fields
		// keep the values left by the previous payment.
		int index = -1;
		for (int i = 0; i < NetHander.productIdList.length; i++)
			if (NetHander.productId.equals(NetHander.productIdList[i])) {
				index = i;
				break;
			}
		if (index >= 0) {
			NetHander.threeRdProductId = NetHander.threeRdProductIdList[index];
			NetHander.threeRdprice = NetHander.threeRdpriceList[index];
			NetHander.productName = NetHander.productNameList[index];
			NetHander.productInfo = NetHander.productInfoList[index];
		} else
			System.out.println("get product index is null");

		String ret ="";
		if (NetHander.netHander.toupOrder()){
			// Reset before PayActivity starts, or a true left over from the last payment would end
			// the wait below at once.
			PayActivity.isEnd = false;

			// Recorded before payment starts, so an interrupted payment can still be found later
			// by getUnfinshOrders.
			addOrder(NetHander.threeRdOrderCode);

			
			Intent  intent = new Intent();
			intent.setClass(NetHander.activity, PayActivity.class);
			NetHander.activity.startActivity(intent);

			// Blocks the calling thread, checking every 100 ms, until PayActivity sets isEnd;
			// PayActivity.jo is read only after that.
			while (!PayActivity.isEnd) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			System.out.println("end........");
			ret = PayActivity.jo.toString();

			NetHander.threeRdReturnOrderCode = "";

			JSONObject res;
			try {
				res = new JSONObject(ret);
				NetHander.threeRdReturnPayResult = res
						.getString("payResult");
				// Only the exact string "true" counts as paid, and topupResult must also succeed;
				// otherwise the reply is rewritten as a failure with payResultInfo "topupResult
				// false".
				if (NetHander.threeRdReturnPayResult.equals("true")) {
					
					String payResultInfo = res.getString("payResultInfo");
					if (payResultInfo != null && !payResultInfo.equals(""))
						NetHander.threeRdReturnPayInfo = payResultInfo;
					else
						NetHander.threeRdReturnPayInfo = "return null";
					// 交易订单确认
					if (!NetHander.netHander.topupResult()) {
						res = new JSONObject();
						res.put("payResult", "false");
						res.put("payResultInfo", "topupResult false");
						ret = res.toString();
					}

				} else {
					// Example: a payResult of "false" yields
					// {"payResult":"false","payResultInfo":"startPay:false"}.
					String payResultInfo = "startPay:"
							+ NetHander.threeRdReturnPayResult;
					res = new JSONObject();
					res.put("payResult", "false");
					res.put("payResultInfo", payResultInfo);
					ret = res.toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Unlike every other path, this result is plain text rather than JSON.
				ret = "pay Exception" + e.toString();
			}

		} else {
			// The server did not create the order, so nothing is recorded and PayActivity is never
			// started.
			JSONObject res = new JSONObject();
			try {
				res.put("payResult", "false");
				res.put("payResultInfo", "toupOrder false");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			ret = res.toString();
		}
		
		System.out.println("ret:"+ret);
		return ret;
	}

	public void close() {
		NetHander.netHander.logOut();
	}

	public static int[] getKeyCodes() {
		return new int[]{96, 96, 96, 96, 96, 96, 96};
	}

	public String init(HashMap<String, String> paramters, Activity activity) {

		NetHander.activity = activity;
		NetHander.key = paramters.get("key");
		NetHander.cpId = paramters.get("cpId");
		NetHander.gameId = paramters.get("gameId");
		NetHander.gameVersion = NetHander.getVersionName();
		NetHander.deviceId = paramters.get("deviceId");
		NetHander.userId = paramters.get("userId");
		NetHander.isNetGame = paramters.get("isNetGame").equals("true");
		NetHander.isNetGame = false;

		NetHander.bossId = Utils.getNetConfigProperties(NetHander.activity)
				.getProperty("platformId");
		NetHander.payWay = Utils.getNetConfigProperties(NetHander.activity)
				.getProperty("paywayId");

		NetHander.threeRdUserId = "";

		// Created only after key, cpId, gameId and the config ids are set; every other method in
		// this class goes through this instance.
		NetHander.netHander = new NetHander(NetHander.key);

		// The SDK user id is cached per cpId and gameId; a stored value skips both the MAC-based
		// derivation and the server call.
		NetHander.sdkUserId = NetHander.rms.getString("tvsdk" + NetHander.cpId + NetHander.gameId,
				0);
		System.out.println("sdkUserId:" + NetHander.sdkUserId);
		if (NetHander.sdkUserId == null || NetHander.sdkUserId.equals("")) {
			NetHander.sdkUserId = NetHander.md5s(NetHander
					.getLocalMacAddressFromBusybox());
			NetHander.netHander.getUserIdFromServer(NetHander.mac);
			// Saved only when non-empty, so an empty result is derived again on the next init.
			if (NetHander.sdkUserId != null && !NetHander.sdkUserId.equals(""))
				NetHander.rms.put("tvsdk" + NetHander.cpId + NetHander.gameId, NetHander.sdkUserId,
						0);

		}

		// A userId supplied by the caller takes priority; otherwise the SDK user id is used.
		if (NetHander.userId == null || NetHander.userId.equals(""))
			NetHander.userId = NetHander.sdkUserId;

		JSONObject jo = new JSONObject();
		try {
			jo.put("userId", NetHander.sdkUserId);
			jo.put("bossId", NetHander.bossId);
			jo.put("maxPrice", "10000");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		rmsActivity = NetHander.activity;

		return jo.toString();
	}

	
	/**
	 * Rewrites the stored list without any entry equal to orderCode. A missing or empty list, or
	 * one that fails to parse, leaves the store unchanged.
	 */
	protected static void delectedOrder(String orderCode) {
		String allOrders = sdkDangBeiRms.getString("sdk" + NetHander.payWay + NetHander.gameId,
				0);
		if (allOrders != null && !allOrders.equals("")) {
			JSONArray ja = null;
			try {
				ja = new JSONArray(allOrders);
				Vector vo = new Vector();
				for (int i = 0; i < ja.length(); i++) {
					if (!ja.getString(i).equals(orderCode))
						vo.addElement(ja.getString(i));
				}
				ja = new JSONArray();
				for (int i = 0; i < vo.size(); i++) {
					ja.put(vo.elementAt(i));
				}
				sdkDangBeiRms.put("sdk" + NetHander.payWay + NetHander.gameId, ja.toString(),
						0);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}

	}

	/**
	 * Appends orderCode to the stored list unless it is already there, keeping at most 20 codes.
	 */
	protected static void addOrder(String orderCode) {
		String allOrders = sdkDangBeiRms.getString("sdk" + NetHander.payWay + NetHander.gameId,
				0);
		System.out.println(NetHander.payWay+"gameid"+NetHander.gameId);
		JSONArray ja = null;
		boolean exsit = false;
		if (allOrders != null && !allOrders.equals("")) {
			try {
				ja = new JSONArray(allOrders);
				for (int i = 0; i < ja.length(); i++) {
					if (ja.getString(i).equals(orderCode)) {
						exsit = true;
						break;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			ja = new JSONArray();

		}
		if (!exsit) {
			if (ja.length() < 20) {
				ja.put(orderCode);
				sdkDangBeiRms.put("sdk" + NetHander.payWay + NetHander.gameId, ja.toString(),
						0);
			} else {
				// 已满 20 条时丢弃最早的订单
				Vector vo = new Vector();
				for (int i = 0; i < ja.length(); i++) {
					try {
						vo.addElement(ja.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				vo.removeElementAt(0);
				vo.addElement(orderCode);
				ja = new JSONArray();
				for (int i = 0; i < vo.size(); i++) {
					ja.put(vo.elementAt(i));
				}
				sdkDangBeiRms.put("sdk" + NetHander.payWay + NetHander.gameId, ja.toString(),
						0);
			}

		}

	}

	/**
	 * Both lifecycle hooks have empty bodies, so calling them has no effect.
	 */
	public static void onPause(Activity act) {
	}

	public static void onResume(Activity act) {
	}
}

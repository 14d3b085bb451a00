/*
 * Keeps the SDK's shared state in public static fields and talks to the platform server. The
 * constructor reads the server URL and the logo list through activity, so that field is set first.
 * The instance methods build a query from the static fields, sign and send it through request, and
 * filter the answer through success. They copy what they need back into static fields such as
 * sdkUserId, threeRdOrderCode or the product lists. get3rdConfig and startHeartBeat start
 * background threads that keep working on those fields after the call returns.
 */
package com.tordedex.tv.sdk.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tordedex.tv.sdk.login.LoginUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's shared state and its client of the platform server. Each call is one signed GET of
 * serverUrl + action + "?" + query + "&sign=" + md5s(query + key); the answer is a JSON object whose
 * Result 0 means success.
 */
public class NetHander {
	public static Activity activity;
	public static NetHander netHander;
	public static Intent intent;
	public static RmsAdapter rms = RmsAdapter.getInstance();

	public static String key, cpId, gameId, gameVersion, deviceId, userId, bossId, payWay;
	public static boolean isNetGame;
	public static String threeRdUserId = "", sdkUserId = "", mac = "", fcmPage = "";

	public static String productId, notifyUrl, gameExtend, orderCode, productName, productInfo;
	public static String threeRdProductId, threeRdOrderCode, threeRdReturnOrderCode;
	public static String threeRdReturnPayResult, threeRdReturnPayInfo;
	public static int threeRdprice;
	/**
	 * get3rdConfig fills the five product lists together, and index i in each list describes the
	 * same product.
	 */
	public static String[] productIdList = {}, threeRdProductIdList = {}, productNameList = {},
			productInfoList = {};
	public static int[] threeRdpriceList = {};

	public static String[] pngs = {};
	public static float[] logoTime = {};
	public static Bitmap imgGuanggao;
	public static Bitmap[] imgHuodong = {};
	public static float[] huodongShowTime = {};
	/**
	 * The ImageEnd flags start true, so they read as done before get3rdConfig has run.
	 * get3rdConfig sets them false only when there is something to download.
	 */
	public static boolean hasGuanggao, getGuanggaoImageEnd = true, getGuanggaoImgLose;
	public static boolean hasHuodong, getHuodongImageEnd = true;

	private final String signKey;
	private final String serverUrl;

	public NetHander(String key) {
		signKey = key;
		Properties properties = Utils.getNetConfigProperties(activity);
		serverUrl = properties.getProperty("serverUrl", "");
		pngs = list(properties.getProperty("logos", ""));
		// logoTimes is split on its own, so its count need not match that of logos. A value that
		// isn't a number makes parseFloat throw, and the constructor fails.
		String[] times = list(properties.getProperty("logoTimes", ""));
		logoTime = new float[times.length];
		for (int i = 0; i < times.length; i++)
			logoTime[i] = Float.parseFloat(times[i]);
	}

	private static String[] list(String value) {
		// Commas with any spaces around them split the value, so " a , b,c " gives a, b and c. A
		// blank value gives an empty array rather than one empty string.
		return value.trim().isEmpty() ? new String[0] : value.trim().split("\\s*,\\s*");
	}

	/** Name-value pairs as a query string, values URL-encoded. */
	private static String query(String... pairs) {
		StringBuilder sb = new StringBuilder();
		try {
			// Arguments go name, value, name, value. Names are appended as given and only values
			// are encoded, so a null value becomes an empty one and "a b" is sent as "a+b".
			for (int i = 0; i < pairs.length; i += 2) {
				if (i > 0)
					sb.append('&');
				sb.append(pairs[i]).append('=')
						.append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/** One signed GET; "" when the server can't be reached. */
	private String request(String action, String query) {
		try {
			// The signature covers the encoded query exactly as sent, followed by the key, as in
			// md5s("userId=U1&gameId=xgddz" + key). Any failure, including an HTTP error status
			// that makes getInputStream throw, returns "", which success then turns into null.
			return new String(getImage(serverUrl + action + "?" + query + "&sign="
					+ md5s(query + signKey)), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** The answer as JSON when its Result is 0, else null. */
	private JSONObject success(String answer) {
		try {
			JSONObject jo = new JSONObject(answer);
			// A missing Result counts as -1, so only an explicit 0 passes. Text that isn't JSON,
			// such as the "" of a failed request, also gives null.
			return jo.optInt("Result", -1) == 0 ? jo : null;
		} catch (Exception e) {
			return null;
		}
	}

	public void getUserIdFromServer(String mac) {
		JSONObject jo = success(request("userId", query("mac", mac, "cpId", cpId, "gameId", gameId)));
		// When the call fails or the userId is empty, the earlier sdkUserId is kept.
		if (jo != null && !jo.optString("userId").equals(""))
			sdkUserId = jo.optString("userId");
	}

	/**
	 * Reads the login type, the real-name page, the products and the ad and event images; a
	 * background thread downloads the images.
	 */
	public void get3rdConfig() {
		JSONObject jo = success(request("config",
				query("bossId", bossId, "payWay", payWay, "gameId", gameId, "gameVersion", gameVersion)));
		// A failed request is treated as an empty config: loginType 0, no real-name page, no
		// products and no images.
		if (jo == null)
			jo = new JSONObject();
		LoginUtils.loginType = jo.optInt("loginType", 0);
		fcmPage = jo.optString("fcmPage");
		JSONArray products = jo.optJSONArray("products");
		int n = products == null ? 0 : products.length();
		productIdList = new String[n];
		threeRdProductIdList = new String[n];
		productNameList = new String[n];
		productInfoList = new String[n];
		threeRdpriceList = new int[n];
		for (int i = 0; i < n; i++) {
			JSONObject p = products.optJSONObject(i);
			productIdList[i] = p.optString("productId");
			threeRdProductIdList[i] = p.optString("threeRdProductId");
			threeRdpriceList[i] = p.optInt("price");
			productNameList[i] = p.optString("name");
			productInfoList[i] = p.optString("info");
		}
		final String guanggao = jo.optString("guanggao");
		final JSONArray huodong = jo.optJSONArray("huodong");
		hasGuanggao = !guanggao.equals("");
		hasHuodong = huodong != null && huodong.length() > 0;
		// The flags are set before the thread starts, so a screen polling them already sees the
		// downloads as pending. When there is nothing to fetch, the matching End flag is true at
		// once.
		getGuanggaoImgLose = false;
		getGuanggaoImageEnd = !hasGuanggao;
		getHuodongImageEnd = !hasHuodong;
		imgGuanggao = null;
		new Thread() {
			public void run() {
				if (hasGuanggao) {
					imgGuanggao = download(guanggao);
					getGuanggaoImgLose = imgGuanggao == null;
					getGuanggaoImageEnd = true;
				}
				if (hasHuodong) {
					// The event images and times go into local arrays and are assigned together
					// once every download has ended, with getHuodongImageEnd set last. A failed
					// download leaves a null slot, and a missing time reads -1.
					Bitmap[] images = new Bitmap[huodong.length()];
					float[] times = new float[huodong.length()];
					for (int i = 0; i < images.length; i++) {
						JSONObject h = huodong.optJSONObject(i);
						images[i] = download(h.optString("url"));
						times[i] = (float) h.optDouble("time", -1);
					}
					imgHuodong = images;
					huodongShowTime = times;
					getHuodongImageEnd = true;
				}
			}
		}.start();
	}

	private static Bitmap download(String url) {
		try {
			byte[] data = getImage(url);
			// decodeByteArray gives null for bytes that aren't an image, so such data reaches the
			// caller as null, just as a failed GET does.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void login() {
		request("login", query("userId", sdkUserId, "threeRdUserId", threeRdUserId, "deviceId",
				deviceId, "gameId", gameId));
	}

	public String fcmheartBeat() {
		return request("heartBeat", query("userId", sdkUserId, "gameId", gameId));
	}

	public void logOut() {
		request("logout", query("userId", sdkUserId, "gameId", gameId));
	}

	public boolean toupOrder() {
		// Sends userId, not sdkUserId, along with the product fields the caller set beforehand.
		// The server's orderCode is kept in threeRdOrderCode for topupResult.
		JSONObject jo = success(request("order", query("userId", userId, "productId", productId,
				"threeRdProductId", threeRdProductId, "price", String.valueOf(threeRdprice), "orderCode",
				orderCode, "notifyUrl", notifyUrl, "gameExtend", gameExtend, "payWay", payWay)));
		if (jo == null)
			return false;
		threeRdOrderCode = jo.optString("orderCode");
		return true;
	}

	public boolean topupResult() {
		// Reports the order from the last toupOrder together with the three threeRdReturn fields,
		// which the caller sets first.
		return success(request("orderResult", query("orderCode", threeRdOrderCode, "returnOrderCode",
				threeRdReturnOrderCode, "payResult", threeRdReturnPayResult, "payInfo",
				threeRdReturnPayInfo))) != null;
	}

	public String getOrderStatus(String orders) {
		return request("orderStatus", query("orders", orders));
	}

	public String getQRCode() {
		JSONObject jo = success(request("qrCode", query("userId", sdkUserId, "gameId", gameId)));
		// A failed call gives null here, but getOpenId gives "" on failure, so callers test the
		// two differently.
		return jo == null ? null : jo.optString("url");
	}

	public String getOpenId() {
		JSONObject jo = success(request("openId", query("userId", sdkUserId, "gameId", gameId)));
		return jo == null ? "" : jo.optString("openId");
	}

	public String fcmCheckUserID(String id, String name) {
		return request("checkUserID", query("userId", sdkUserId, "idCard", id, "name", name));
	}

	public String getVerifyStatus() {
		return request("verifyStatus", query("userId", sdkUserId));
	}

	public static String getVersionName() {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** Lower-case hex MD5 of the UTF-8 bytes. */
	public static String md5s(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first HWaddr that "busybox ifconfig" prints, kept in mac; "" when there is none. */
	public static String getLocalMacAddressFromBusybox() {
		// mac is cleared first so that a value from an earlier call doesn't survive when busybox
		// is missing or prints no HWaddr.
		mac = "";
		try {
			Process p = Runtime.getRuntime().exec(new String[] { "busybox", "ifconfig" });
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			Pattern hw = Pattern.compile("HWaddr\\s+(\\S+)");
			// Every line is read even after a match, which drains the process output; only the
			// first HWaddr is kept.
			for (String line; (line = in.readLine()) != null;) {
				Matcher m = hw.matcher(line);
				if (m.find() && mac.equals(""))
					mac = m.group(1);
			}
			in.close();
		} catch (Exception e) {
			System.out.println("busybox ifconfig: " + e);
		}
		return mac;
	}

	/** Opens the logo, ad and event screen. */
	public static void showLogo() {
		// screenId is set before the start so it is already in place when TVSDKShowActivity
		// creates its view.
		TVSDKView.screenId = 1;
		activity.startActivity(intent);
	}

	/** Beats at once, then once a minute until the process ends. */
	public static void startHeartBeat() {
		// netHander must be set before this runs, and each call starts one more thread. As a
		// daemon, the thread doesn't keep the JVM alive. Because sleep swallows interrupts, the
		// loop cannot be stopped from outside.
		Thread beat = new Thread() {
			public void run() {
				while (true) {
					netHander.fcmheartBeat();
					NetHander.sleep(60000);
				}
			}
		};
		beat.setDaemon(true);
		beat.start();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/** The bytes of a GET. */
	public static byte[] getImage(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		// Connecting waits at most 5 s and each read at most 10 s. An HTTP error status makes
		// getInputStream throw, and disconnect runs in every case.
		conn.setReadTimeout(10000);
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}

/*
 * Stand-in for the TV SDK's platform server, which can't be had here: a small HTTP server on this
 * machine that checks each call's sign and keeps users, sessions, orders and real-name checks in
 * memory. Its config (loginType, products, ad, events) is set by whoever starts it; scan plays the
 * phone that scans the login QR code.
 */
package com.tordedex.tv.platform;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformServer {
	public volatile int loginType = 0;
	public volatile JSONArray products = new JSONArray().put(product("coin100", "db_coin100", 600,
			"100 coins", "100 gold coins")).put(product("vip", "db_vip", 1800, "VIP", "VIP for a month"));
	public volatile boolean guanggao = false;
	/** Seconds each event image shows; negative: until a key. */
	public volatile double[] huodongTimes = {};

	public final Map<String, String> users = new ConcurrentHashMap<String, String>();
	public final Map<String, Integer> online = new ConcurrentHashMap<String, Integer>();
	public final Map<String, String> scanned = new ConcurrentHashMap<String, String>();
	public final Map<String, JSONObject> orders = new ConcurrentHashMap<String, JSONObject>();
	public final Set<String> verified = ConcurrentHashMap.newKeySet();

	private final String key;
	private HttpServer server;
	private int orderSeq = 0;

	public PlatformServer(String key) {
		this.key = key;
	}

	private static JSONObject product(String productId, String threeRdProductId, int price, String name,
			String info) {
		return new JSONObject(Map.of("productId", productId, "threeRdProductId", threeRdProductId,
				"price", price, "name", name, "info", info));
	}

	public PlatformServer start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/tvsdk/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) {
		try {
			String action = ex.getRequestURI().getPath().substring("/tvsdk/".length());
			String raw = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
			Map<String, String> q = parse(raw);
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/tvsdk/";
			byte[] body;
			String type = "application/json";
			if (action.equals("image")) {
				body = png(solid(new Color(Integer.parseInt(q.get("rgb"), 16)), 640, 360));
				type = "image/png";
			} else if (action.equals("qrImage")) {
				body = png(qr(base + "scan?userId=" + URLEncoder.encode(q.get("userId"), "UTF-8")));
				type = "image/png";
			} else if (action.equals("scan")) {
				scanned.put(q.get("userId"), q.get("openId"));
				body = result(0).toString().getBytes("UTF-8");
			} else {
				int at = raw.lastIndexOf("&sign=");
				boolean signed = at >= 0 && md5(raw.substring(0, at) + key).equals(raw.substring(at + 6));
				body = (signed ? answer(action, q, base) : result(-1).put("Msg", "sign error")).toString()
						.getBytes("UTF-8");
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}

	private synchronized JSONObject answer(String action, Map<String, String> q, String base)
			throws Exception {
		String user = q.get("userId");
		switch (action) {
		case "userId":
			String device = q.get("mac") + "/" + q.get("cpId") + "/" + q.get("gameId");
			users.putIfAbsent(device, "U" + (users.size() + 1));
			return result(0).put("userId", users.get(device));
		case "config":
			JSONArray huodong = new JSONArray();
			for (int i = 0; i < huodongTimes.length; i++)
				huodong.put(new JSONObject().put("url", base + "image?rgb=" + (i % 2 == 0 ? "2e7d32" : "1565c0"))
						.put("time", huodongTimes[i]));
			return result(0).put("loginType", loginType).put("fcmPage", base + "fcm").put("products", products)
					.put("guanggao", guanggao ? base + "image?rgb=c62828" : "").put("huodong", huodong);
		case "login":
			online.put(user, 0);
			return result(0);
		case "heartBeat":
			if (!online.containsKey(user))
				return result(1).put("Msg", "not logged in");
			online.put(user, online.get(user) + 1);
			return result(0).put("beats", online.get(user));
		case "logout":
			return result(online.remove(user) == null ? 1 : 0);
		case "order":
			for (int i = 0; i < products.length(); i++) {
				JSONObject p = products.getJSONObject(i);
				if (p.getString("threeRdProductId").equals(q.get("threeRdProductId"))
						&& String.valueOf(p.getInt("price")).equals(q.get("price"))) {
					String code = "DB" + (++orderSeq);
					orders.put(code, new JSONObject(q).put("paid", false));
					return result(0).put("orderCode", code);
				}
			}
			return result(2).put("Msg", "no such product");
		case "orderResult":
			JSONObject order = orders.get(q.get("orderCode"));
			if (order == null)
				return result(1).put("Msg", "no such order");
			if ("true".equals(q.get("payResult")))
				order.put("paid", true);
			return result(0);
		case "orderStatus":
			JSONArray codes = new JSONArray(q.get("orders")), status = new JSONArray();
			for (int i = 0; i < codes.length(); i++) {
				JSONObject o = orders.get(codes.getString(i));
				status.put(new JSONObject().put("orderCode", codes.getString(i))
						.put("status", o == null ? "unknown" : o.getBoolean("paid") ? "paid" : "unpaid"));
			}
			return result(0).put("orders", status);
		case "qrCode":
			return result(0).put("url", base + "qrImage?userId=" + URLEncoder.encode(user, "UTF-8"));
		case "openId":
			return result(0).put("openId", scanned.getOrDefault(user, ""));
		case "checkUserID":
			boolean ok = !q.get("name").isEmpty() && q.get("idCard").length() == 18;
			if (ok)
				verified.add(user);
			return new JSONObject().put("Result", ok ? "0" : "2");
		case "verifyStatus":
			return result(verified.contains(user) ? 0 : 2);
		default:
			return result(404).put("Msg", "no such call");
		}
	}

	private static JSONObject result(int code) throws Exception {
		return new JSONObject().put("Result", code);
	}

	private static Map<String, String> parse(String raw) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private static BufferedImage solid(Color color, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	private static BufferedImage qr(String text) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 285, 285);
		BufferedImage img = solid(Color.WHITE, m.getWidth(), m.getHeight());
		for (int x = 0; x < m.getWidth(); x++)
			for (int y = 0; y < m.getHeight(); y++)
				if (m.get(x, y))
					img.setRGB(x, y, 0);
		return img;
	}

	private static byte[] png(BufferedImage img) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}

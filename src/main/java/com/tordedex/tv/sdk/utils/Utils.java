/*
 * Loads the SDK property asset and saves or checks two private property files, each pairing a
 * stored value with an md5 entry computed from that value plus the MAC string from NetHander.
 * saveRecord and recordIsOk handle the openId file; saveCertificationRecord and
 * recordCertificationIsOk handle the userinfo file. A check returns the stored value only when its
 * recomputed md5s matches, otherwise an empty string.
 */
package com.tordedex.tv.sdk.utils;

import android.app.Activity;
import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Utils {
	/**
	 * Returns an empty Properties object when the asset cannot be opened or read.
	 */
	public static Properties getNetConfigProperties(Activity a) {
		Properties properties = new Properties();
		InputStream config;
		try {
			config = a.getAssets().open(
					"tordedexTvsdk/tordedexSdk.properties");
			properties.load(config);
			config.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return properties;

	}

	/**
	 * Empty when the file is missing, has no md5 entry or fails the check; a file written where
	 * the MAC string differed fails it.
	 */
	public static String recordIsOk(Activity a) {

		String users = "";
		Properties properties = new Properties();
		InputStream config;
		try {
			config = a.openFileInput("holybladeUser1");
			properties.load(config);
			config.close();

			String openid = properties.getProperty("openId");
			String md5str = properties.getProperty("md5");
			System.out.println("openid:" + openid + ",mac:"
					+ NetHander.getLocalMacAddressFromBusybox());
			if (md5str != null) {
				if (md5str.equals(NetHander.md5s(openid
						+ NetHander.getLocalMacAddressFromBusybox())))
					users = openid;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return users;

	}

	/**
	 * Each call replaces the file; a null openid makes Properties.put throw NullPointerException,
	 * which the IOException catch does not handle.
	 */
	public static void saveRecord(Activity a, String openid) {
		Properties properties = new Properties();
		try {
			properties.put("openId", openid);
			properties.put("md5",
					NetHander.md5s(openid
							+ NetHander.getLocalMacAddressFromBusybox()));
			FileOutputStream out = a.openFileOutput("holybladeUser1",
					Context.MODE_PRIVATE);
			properties.store(out, "this is userinfo.properties");
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same check as recordIsOk, applied to the stored userinfo.
	 */
	public static String recordCertificationIsOk(Activity a) {

		String userinfo = "";
		Properties properties = new Properties();
		InputStream config;
		try {
			config = a.openFileInput("holybladeUser2");
			properties.load(config);
			config.close();

			String storedInfo = properties.getProperty("userinfo");
			String md5str = properties.getProperty("md5");
			System.out.println("userinfo:" + storedInfo + ",mac:"
					+ NetHander.getLocalMacAddressFromBusybox());
			if (md5str != null) {
				if (md5str.equals(NetHander.md5s(storedInfo
						+ NetHander.getLocalMacAddressFromBusybox())))
					userinfo = storedInfo;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return userinfo;

	}

	/**
	 * Same layout as saveRecord, with a userinfo entry in place of openId, written to a separate
	 * file.
	 */
	public static void saveCertificationRecord(Activity a, String userinfo) {
		Properties properties = new Properties();
		try {
			properties.put("userinfo", userinfo);
			properties.put("md5",
					NetHander.md5s(userinfo
							+ NetHander.getLocalMacAddressFromBusybox()));
			FileOutputStream out = a.openFileOutput("holybladeUser2",
					Context.MODE_PRIVATE);
			properties.store(out, "this is userCertificationinfo.properties");
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}

/*
 * Runs a real-name verification step that blocks its caller until the user is verified or gives
 * up. showCertificationPage first asks the server for the status. If verification is not finished,
 * it launches CertificationActivity with a status url and sleeps in one-second steps until the
 * waiting flag is cleared by certificationResult or certificationFinish on other threads.
 */
package com.tordedex.tv.sdk.certification;

import android.content.Intent;

import com.tordedex.tv.sdk.utils.NetHander;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificationUtils {
	private static String resultInfo = "";
	public static String userType = "";
	/**
	 * Volatile so that a clear made on the activity's worker threads is seen by the sleeping loop
	 * in showCertificationPage.
	 */
	private static volatile boolean isCertificationWaiting = false;

	/**
	 * userType "0" or "1" counts as verified and releases the waiter. Otherwise the waiter is
	 * released only when isCallback is true. A failed parse clears userType, so it is not verified.
	 */
	public static boolean certificationResult(String id,String name,boolean isCallback) {
		System.out.println("certificationResult:->"+id+name);
		String result = NetHander.netHander.fcmCheckUserID(id, name);
		try {
			userType = new JSONObject(result).getString("Result");
		} catch (JSONException e) {
			userType = "";
			e.printStackTrace();
		}
		
		if("0".equals(userType)||"1".equals(userType)){
			returnResult();
			return true;
		}else{
			if(isCallback){
				returnResult();
			}
			return false;
		}

	}

	public static boolean certificationFinish() {
		resultInfo = NetHander.netHander.getVerifyStatus();

		try {
			JSONObject rl = new JSONObject(resultInfo);
			int res = rl.getInt("Result");
			// Any Result below 2 counts as finished. A reply that fails to parse or lacks Result
			// counts as not finished.
			if(res<2){
				returnResult();
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	private static void returnResult() {
		isCertificationWaiting = false;
	}

	public static String showCertificationPage() {
		if(!certificationFinish()){
			isCertificationWaiting = true;
			
			Intent intent = new Intent(NetHander.activity, CertificationActivity.class);
			intent.putExtra("url",NetHander.fcmPage+"?BossID="+NetHander.bossId+"&UserID="+NetHander.userId+"&ProductID="+NetHander.gameId);
			NetHander.activity.startActivity(intent);

			while(isCertificationWaiting){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Refreshes resultInfo after the wait ends, so the returned string is the latest
			// status.
			certificationFinish();
		}

		return resultInfo;
	}
}

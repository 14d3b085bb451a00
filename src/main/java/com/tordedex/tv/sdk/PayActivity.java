/*
 * A full-screen activity that launches the pay SDK's payment screen with order details from
 * NetHander, records the result in a JSON object, then finishes. Both steps pass through
 * MessageHandler: onCreate posts STAGE_PAY to start payment, and onActivityResult posts
 * STAGE_RESULT to set isEnd and close. The static jo and isEnd are reset on each creation and,
 * being public static, outlive the activity.
 */
package com.tordedex.tv.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.tordedex.tv.sdk.utils.NetHander;

import org.json.JSONObject;

public class PayActivity extends Activity
{
	public static final int STAGE_PAY = 0;
	public static final int STAGE_RESULT = 1;
	MessageHandler messageHandler;
	Activity activity;
	public boolean isDownLoad = false;
	public static boolean isEnd;
	public static JSONObject jo;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
		        WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		getWindow().setFlags(
		        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		);
		System.out.println("Payact oncreate");
		activity = this;
		isEnd = false;
		isDownLoad = false;
		jo = new JSONObject();
		messageHandler = new MessageHandler();
		Message msg = Message.obtain();
		msg.what = STAGE_PAY;
		messageHandler.sendMessage(msg);
	}

	/**
	 * Only request code 0 with RESULT_OK reads the "back" extra. A value of 1 counts as success
	 * and removes the order through TVSDKClient.delectedOrder; any other value is a failure, and
	 * every other result is recorded as a cancel.
	 */
	protected void onActivityResult(int requestCode, int resultcode, Intent data)
	{
		super.onActivityResult(requestCode, resultcode, data);
		try {
			if ((requestCode == 0) && (resultcode == RESULT_OK)) {
				int back = data.getExtras().getInt("back");
				if (back == 1) {
					jo.put("payResult", "true");
					jo.put("payResultInfo", "success");
					TVSDKClient.delectedOrder(NetHander.threeRdOrderCode);
				} else {
					jo.put("payResult", "false");
					jo.put("payResultInfo", "failed");
				}
				Message msg = Message.obtain();
				msg.what = STAGE_RESULT;
				messageHandler.sendMessage(msg);
			} else {
				jo.put("payResult", "false");
				jo.put("payResultInfo", "pay cancel");
				Message msg = Message.obtain();
				msg.what = STAGE_RESULT;
				messageHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("data:" + jo.toString());
	}

	class MessageHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			case STAGE_PAY:
				Intent intent = new Intent();
				intent.setClass(PayActivity.this.activity, DangBeiPayActivity.class);
				intent.putExtra("PID", NetHander.threeRdProductId);
				intent.putExtra("Pname", NetHander.productName);
				// Sends the price as text after dividing the stored value by 100, so 1999 becomes
				// "19.99".
				intent.putExtra("Pprice", NetHander.threeRdprice / 100.0F + "");
				intent.putExtra("Pdesc", NetHander.productInfo);
				intent.putExtra("Pchannel", "DB_znds_pay");
				intent.putExtra("order", NetHander.threeRdOrderCode);
				intent.putExtra("extra", NetHander.threeRdOrderCode);
				// Request code 0 matches the check in onActivityResult.
				PayActivity.this.startActivityForResult(intent, 0);
				break;
			case STAGE_RESULT:
				// isEnd becomes true only here, after onActivityResult has filled jo.
				PayActivity.isEnd = true;
				PayActivity.this.activity.finish();
			}
		}
	}
}

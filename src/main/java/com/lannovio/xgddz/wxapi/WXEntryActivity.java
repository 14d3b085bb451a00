/*
 * Receives callbacks from the WeChat app. The launching intent is handed to the shared API held by
 * AppActivity, which calls back onReq or onResp on this activity. Successful responses go back to
 * AppActivity, either as a share result or as a login code, and every response then finishes the
 * activity.
 */
package com.lannovio.xgddz.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.cocos2dx.javascript.AppActivity;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	public static int ReqState = -1;

	@Override

	protected void onCreate(Bundle bundle) {

		super.onCreate(bundle);
		Log.e("tt", "wxEntryActivity onCreate");
		try {
			// Dispatches to onReq or onResp below. Any exception, including one from wx_api not
			// being set yet, is printed and swallowed.
			AppActivity.wx_api.handleIntent(getIntent(), this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onReq(BaseReq req) {
		System.out.println("mylog Enter the onResp");
	}

	@Override
	public void onResp(BaseResp resp) {
		System.out.println("mylog Enter the onResp");
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			String code;

			System.out.println("mylog transaction = " + resp.transaction);
			// A transaction marks a share result; otherwise this is a login response
			if (resp.transaction != null) {
				AppActivity.onSharedText(resp.transaction);
			} else {
				code = ((SendAuth.Resp) resp).code;
				System.out.println("mylog ==========code is ===========" + code);
				AppActivity.onFinishLogin(code);
			}
		}
		// Every response closes this activity; only a successful one is passed on.
		finish();
	}

}

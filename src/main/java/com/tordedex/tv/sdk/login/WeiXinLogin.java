/*
 * Shows a QR-code login screen, plus a guest (youke) button when LoginUtils.loginType is 2. init()
 * starts a thread that asks NetHander for a code URL. If one comes back, that thread starts two
 * more: one downloads and scales the code image, and the other asks for an openId every two
 * seconds. The first of polling, guest OK or the right soft key reports to LoginUtils.loginResult,
 * and both key paths clear isWating so the poller stops.
 */
package com.tordedex.tv.sdk.login;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tordedex.tv.sdk.utils.Graphics;
import com.tordedex.tv.sdk.utils.Image;
import com.tordedex.tv.sdk.utils.NetHander;
import com.tordedex.tv.sdk.utils.Screen;
import com.tordedex.tv.sdk.utils.TVSDKView;

import java.io.IOException;

public class WeiXinLogin extends Screen {

	boolean canYouke = false;
	/**
	 * Read by the polling thread on each pass and cleared from update() to end that loop.
	 */
	boolean isWating = false;
	int selectIndex = 0;//0-微信登录，1-游客登录

	public WeiXinLogin(int screenID) {
		super(screenID);
		if (LoginUtils.loginType == 2) {
			canYouke = true;
		}
	}

	public void init() {
		try {
			imgBg = Image.createImage("/tordedexTvsdk/login/saomaBg.png");
			imgFocus2 = Image.createImage("/tordedexTvsdk/login/focus2.png");
			if (canYouke) {
				btnYouke = Image.createImage("/tordedexTvsdk/login/btnYouke.png");
				imgFocus1 = Image.createImage("/tordedexTvsdk/login/focus1.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Thread thread = new Thread() {
            public void run() {
	            //获取二维码
	            final String codeUrl = NetHander.netHander.getQRCode();
	            System.out.println("codeUrl："+codeUrl);
	            if(codeUrl != null) {
		            new Thread() {
		            	@Override
		            	public void run() {
		                    Bitmap bitmap = null;
		                    byte[] data;
							try {
								data = NetHander.getImage(codeUrl);
							} catch (Exception e) {
								e.printStackTrace();
								data = null;
							}
		                    if (data != null) {
		                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		                        // Scaled to a fixed 285 by 285 pixels, which draw() centres at
		                        // (334, 320).
		                        bitmap = Bitmap.createScaledBitmap(bitmap, 285, 285, true);
		                    }
		                    // imgCode is written from this download thread and read by draw(),
		                    // which skips it while it is still null.
		                    imgCode = Image.createImage(bitmap);  
		            	}
		            }.start();
		            isWating = true;
		            new Thread() {
		            	@Override
		            	public void run() {
		            		// Sleeps before each check, so the first query comes two seconds after
		            		// start, and a null or empty openId keeps it looping.
		            		while(isWating) {
		            			try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
		            			final String openId = NetHander.netHander.getOpenId();
		            			System.out.println("openId:"+openId);
		            			if (openId != null && !openId.equals("")) {
		            				LoginUtils.loginResult(true, openId, false);
		            				break;
		            			}
		            		}
		            	}
		            }.start();
	            }
            }
		};
        thread.start();
	}

	/**
	 * selectIndex is kept within 0..1, and at 0 when the youke option is not shown.
	 */
	public void update() {
		if (TVSDKView.iskeyPressed(TVSDKView.M_KEY_LEFT) || TVSDKView.iskeyPressed(TVSDKView.M_KEY_UP)) {
			if (selectIndex > 0) {
				selectIndex--;
			}
			TVSDKView.keyReset();
		}else if (TVSDKView.iskeyPressed(TVSDKView.M_KEY_RIGHT) || TVSDKView.iskeyPressed(TVSDKView.M_KEY_DOWN)) {
			if (canYouke && selectIndex < 1) {
				selectIndex++;
			}
			TVSDKView.keyReset();
		} else if (TVSDKView.iskeyPressed(TVSDKView.M_KEY_OK)) {
			// Index 0, the QR code, has no OK action; a login there comes only from the polling
			// thread.
			if (selectIndex == 1) {
				isWating = false;
				LoginUtils.loginResult(true, "", true);
			}
			TVSDKView.keyReset();
		} else if (TVSDKView.iskeyPressed(TVSDKView.M_KEY_SOFT_R)) {
			isWating = false;
			// Reports failure, which makes LoginUtils.loginResult finish the activity and exit the
			// process.
			LoginUtils.loginResult(false, "back", true);
			TVSDKView.keyReset();
		}
	}

	public void draw(Graphics g) {
		g.drawImage(imgBg, SW / 2, SH / 2, 3);
		if (imgCode != null) g.drawImage(imgCode, 334, 320, 3);
		if (canYouke) {
			g.drawImage(btnYouke, SW / 2, 630, 3);
			if (selectIndex == 1) {
				g.drawImage(imgFocus1, SW / 2, 630, 3);
			}
		}
	}

	public void clear() {
		imgBg = null;
		imgCode = null;
		btnYouke = null;
		imgFocus1 = null;
		imgFocus2 = null;
	}

	Image imgBg;
	Image imgCode = null;
	Image btnYouke;
	Image imgFocus1;
	Image imgFocus2;
}

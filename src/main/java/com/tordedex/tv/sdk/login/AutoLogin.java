/*
 * Draws the auto-login screen each frame with a turning loading image, while a one-shot Timer
 * reports a login for the saved id. init() must run before update(), because update() cancels the
 * task that init() schedules. Pressing OK cancels that task, stores an empty record and moves to
 * the WeiXinLogin screen, while the right soft key is only consumed.
 */
package com.tordedex.tv.sdk.login;

import com.tordedex.tv.sdk.utils.Font;
import com.tordedex.tv.sdk.utils.Graphics;
import com.tordedex.tv.sdk.utils.Image;
import com.tordedex.tv.sdk.utils.NetHander;
import com.tordedex.tv.sdk.utils.Screen;
import com.tordedex.tv.sdk.utils.TVSDKView;
import com.tordedex.tv.sdk.utils.Utils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a loading screen and, after 3000 ms, reports a login with LoginUtils.tmpOpenId unless OK
 * is pressed first.
 */
public class AutoLogin extends Screen {

	/**
	 * Drops by 10 on every draw() call, so the loading image keeps turning about the same point it
	 * is drawn at.
	 */
	int rotation = 0;
	/**
	 * Set only in init(), and stays null if an image fails to load, because the exception skips
	 * the scheduling steps.
	 */
	TimerTask task; 
	public AutoLogin(int screenID) {
		super(screenID);
	}
	public void init() {
		try {
			imgBg = Image.createImage("/tordedexTvsdk/login/loginBg.png");
			imgFocus = Image.createImage("/tordedexTvsdk/login/focus1.png");
			btnChange = Image.createImage("/tordedexTvsdk/login/btnChange.png");
			imgLoading = Image.createImage("/tordedexTvsdk/login/loading.png");
			Timer timer = new Timer();
	        task = new TimerTask() {
	             public void run() {
	            	 // Runs on the Timer's own thread, not in the screen's update loop, so it can
	            	 // fire between frames.
	            	 LoginUtils.loginResult(true, LoginUtils.tmpOpenId, false);
	             }
	        };
	         timer.schedule(task, 3000);
		} catch (IOException e) {
			e.printStackTrace(); 
		}
	}

	public void update() {
		if (TVSDKView.iskeyPressed(TVSDKView.M_KEY_OK)) {
			task.cancel();
			// Overwrites the saved id with an empty string before handing over to the QR-code
			// screen.
			Utils.saveRecord(NetHander.activity, "");
			TVSDKView.switchToScreen(new WeiXinLogin(2));
			TVSDKView.keyReset();
		}
		else if (TVSDKView.iskeyPressed(TVSDKView.M_KEY_SOFT_R)) {
			TVSDKView.keyReset();
		}
	}

	public void draw(Graphics g) {
		g.drawImage(imgBg, SW / 2, SH / 2, 3);
		g.drawImage(btnChange, SW / 2, 475, 3);
		g.drawImage(imgFocus, SW / 2, 475, 3);
		rotation-=10;
		g.drawImage(imgLoading,SW / 2, 320, 3,rotation, SW / 2, 320);
		g.setColor(0xffffffff);
		Font myFont = g.getFont();
		myFont.setSize(26);
		g.setFont(myFont);
		g.drawString("自动登陆", SW / 2, 190, 3);
		myFont = g.getFont();
		myFont.setSize(20);
		g.setFont(myFont);
		g.drawString("账号登录中...", SW / 2, 375, 3);
	}

	public void clear() {
		imgBg = null;
		btnChange = null;
		imgFocus = null;
		imgLoading = null;
	}

	Image imgLoading , btnChange , imgBg , imgFocus;

}

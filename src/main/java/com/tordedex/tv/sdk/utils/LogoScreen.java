/*
 * Runs the splash sequence in three stages: each local logo from NetHander.pngs with a fade, then
 * one guanggao image, then each downloaded huodong image, and after those it sets
 * TVSDKView.isExit. update() counts frames and moves the sequence forward through toLogo,
 * toGuanggao and toHuodong. draw() only paints the current imgLogo. stage and showIndex are static
 * and shared by all stages, and showIndex goes back to 0 at each hand-off.
 */
package com.tordedex.tv.sdk.utils;

import java.io.IOException;

class LogoScreen extends Screen{

	public static final int STAGE_LOGO = 0;//展示logo的阶段
	public static final int STAGE_GUANGGAO = 1;
	public static final int STAGE_HUODONG = 2;
	public static int stage = STAGE_LOGO;
	
	public static int showIndex = 0;
	int logoFrm = 0;
	Image imgLogo;
	public LogoScreen(int screenID) {
		super(screenID);
	}

	public int showFrm;

	public void toLogo() {
		showFrm = 0;
		logoFrm = 0;
		if(showIndex >= NetHander.pngs.length){
			toGuanggao();
		}else{
			stage = STAGE_LOGO;
			// Seconds become 50 ms frames, so a logoTime of 2 gives 40 frames.
			showFrm = (int)(NetHander.logoTime[showIndex]*1000/50);
			try {
				imgLogo = Image.createImage("/tordedexTvsdk/logo/"+NetHander.pngs[showIndex]);
			} catch (IOException e) {
				e.printStackTrace();
			}
			showIndex++;
		}
	}
	
	public void init() {
		showIndex = 0;
		logoFrm = 0;
		toLogo();
	}

	public void update() { 
		switch (stage) {
		case STAGE_LOGO:
			if(imgLogo != null){
				logoFrm++;
				if (logoFrm >= showFrm) {
					toLogo();
				}
			}
			break;

		case STAGE_GUANGGAO:
			if(imgLogo == null){
				// Built once from the downloaded data, the first time this stage updates.
				imgLogo = Image.createImage(NetHander.imgGuanggao);
			}
			// A failed guanggao download, OK or a touch moves on. showIndex restarts at 0
			// because it now indexes the huodong arrays.
			if (NetHander.getGuanggaoImgLose) {
				showIndex = 0;
				toHuodong();
			}
			if (TVSDKView.iskeyPressed(TVSDKView.M_KEY_OK) || TVSDKView.isTouched()) {
				showIndex = 0;
				toHuodong();
				TVSDKView.keyReset();
			}
			break;
		case STAGE_HUODONG:
			if (NetHander.hasHuodong && NetHander.getHuodongImageEnd) {
				// A negative show time keeps the image up until OK or a touch.
				if (showFrm < 0){
					if (TVSDKView.iskeyPressed(TVSDKView.M_KEY_OK) || TVSDKView.isTouched()) {
						toHuodong();
						TVSDKView.keyReset();
					}
				}else{
					logoFrm++;
					if (logoFrm >= showFrm 
							|| TVSDKView.iskeyPressed(TVSDKView.M_KEY_OK) 
							|| TVSDKView.isTouched()) {
						logoFrm = 0;
						toHuodong();
						TVSDKView.keyReset();
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	public void toGuanggao(){
		logoFrm = 0;
		showIndex = 0;
		imgLogo = null;
		stage = STAGE_GUANGGAO;
		// With no guanggao and its download finished, the stage is skipped at once; otherwise
		// update() waits in STAGE_GUANGGAO.
		if(!NetHander.hasGuanggao && NetHander.getGuanggaoImageEnd){
			showIndex = 0;
			toHuodong();
		}
	}

	public void draw(Graphics graphics) {
		if(imgLogo == null) return;
		switch (stage) {
		case STAGE_LOGO:
			// toLogo has already incremented showIndex, so here it runs from 1 to pngs.length.
			if(showIndex <= NetHander.pngs.length){
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, SW, SH);
				// A third of showFrm fades in, a third holds and a third fades out. With showFrm
				// 40, fade is 13: alpha rises as logoFrm*255/13 up to frame 12, stays 255 to frame
				// 26, then falls to 20 at frame 39.
				int fade = showFrm/3;
				if (logoFrm < fade) {
					graphics.setAlpha((logoFrm * 255) / fade);
				} else if (logoFrm >= fade && logoFrm < showFrm-fade) {
					graphics.setAlpha(255);
				} else {
					graphics.setAlpha(255 - ((logoFrm-(showFrm-fade)) * 255) / fade);
				}
			}
			
			if(imgLogo != null){
				graphics.drawImage(imgLogo, SW /2, SH /2, 3);
			}
			break;
		case STAGE_GUANGGAO:
			if(imgLogo != null){
				graphics.drawImage(imgLogo, SW /2, SH /2, 3);
			}
			break;
			
		case STAGE_HUODONG:
			if(imgLogo != null){
				graphics.drawImage(imgLogo, SW /2, SH /2, 3);
			}
			break;
			
		default:
			break;
		}
	}
	
	public int huodongIndex = 0;
	public void toHuodong(){
		// Sleeps in 100 ms steps on the caller's thread until the huodong download finishes, so
		// update() stalls during the wait.
		while(true){
			if(!NetHander.getHuodongImageEnd){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}else{
				break;
			}
		} 
		if(NetHander.hasHuodong){
			// Once every huodong image has been shown, it flags exit and drops both images.
			if(showIndex >= NetHander.huodongShowTime.length){
				TVSDKView.isExit = true;
				System.out.println("isExit=true--showIndex");
				imgLogo = null;
				NetHander.imgGuanggao = null;
				return ;
			}
			stage = STAGE_HUODONG;
			logoFrm = 0;
			showFrm = (int)(NetHander.huodongShowTime[showIndex]*1000/50);
			imgLogo = Image.createImage(NetHander.imgHuodong[showIndex]);
			showIndex++;
		}else{
			if(NetHander.getHuodongImageEnd){
				TVSDKView.isExit = true;
				System.out.println("isExit=true--getHuodongImageEnd");
				imgLogo = null;
				NetHander.imgGuanggao = null;
				return ;
			}
			return ;
		}
	}

	public void clear() {
		imgLogo = null; 
		NetHander.imgGuanggao = null;
	}

}

/*
 * Shows a full-screen landscape real-name verification page, laid out on a 1280×720 design and
 * scaled to the actual screen. The user types a name and an ID number and confirms.
 * CertificationUtils checks them on a worker thread, and the result either closes the page or
 * shows an error image. When started with a url extra, the page also shows that url as a QR code
 * and polls the verification status each second, closing once it is finished. Back asks whether to
 * quit and, if confirmed, releases the caller waiting in CertificationUtils.
 */
package com.tordedex.tv.sdk.certification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.InputStream;
import java.util.HashMap;

public class CertificationActivity extends Activity {
	/**
	 * Screen width over 1280 and height over 720; set in onCreate before any view is placed,
	 * because setPosition multiplies every design coordinate by them.
	 */
	float scaleX = 1;
	float scaleY = 1;
	RelativeLayout layout;
	EditText nameText,idText;
	ImageView errTip;
	private String url = "";

	/**
	 * Adds the field to layout immediately, so layout must already exist. A click focuses the
	 * field and opens the soft keyboard; if the input service is unavailable, the click does
	 * nothing.
	 */
	public EditText createEditText(int w,int h,int x,int y){
		EditText editText = new EditText(CertificationActivity.this);
		layout.addView(editText,setPosition(x, y, w, h));
		
		editText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = 
                     (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		           if (imm != null) {
		               v.requestFocus();
		               imm.showSoftInput(v, 0);
		           }
			}
		});
		
		return editText;
	}
	
	/**
	 * Converts design coordinates to pixels. Example on 1920×1080 (scale 1.5): the name field at
	 * (340,295) sized 429×60 gets left 510, top 442, size 643×90, with fractions truncated.
	 */
	private RelativeLayout.LayoutParams setPosition(int x,int y,int w,int h) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(w*scaleX),(int)(h*scaleY));
		params.leftMargin = (int)(x*scaleX);
		params.topMargin = (int)(y*scaleY);

		return params;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Pan mode makes the keyboard shift the window to keep the focused field visible, instead
		// of resizing the absolutely placed views.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// 设置横屏显示
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		 
		// Null when the extra is absent; in that case no QR code or polling is set up below.
		url = getIntent().getStringExtra("url");
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		int height = metric.heightPixels;

		scaleX = (float) width / 1280;
		scaleY = (float) height / 720;

		layout = new RelativeLayout(this);
		
		ImageView img = new ImageView(this);
		
		layout.addView(img);
		img.setLayoutParams(setPosition(0, 0, 1280, 722));
		img.setBackground(getImg("tordedexTvsdk/renzheng/bg.png"));
		nameText = createEditText(429, 60, 340, 295);
		nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		nameText.setBackgroundColor(Color.TRANSPARENT);
		nameText.setTextColor(Color.WHITE);
		nameText.setHint("请输入真实姓名");
		// Input is capped at 10 characters for the name and 18 for the ID number.
		nameText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
		nameText.requestFocus();
		
		idText = createEditText(429, 60, 340, 373);
		idText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		idText.setBackgroundColor(Color.TRANSPARENT);
		idText.setTextColor(Color.WHITE);
		idText.setHint("请输入身份证号");
		idText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(18) });
		
		ImageButton ok = new ImageButton(this);
		ok.setBackground(getImg("tordedexTvsdk/renzheng/btnOk.png"));
		// Uses btnOk1.png while the button is focused and btnOk.png when focus leaves.
		ok.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					v.setBackground(getImg("tordedexTvsdk/renzheng/btnOk1.png"));
				}else{
					v.setBackground(getImg("tordedexTvsdk/renzheng/btnOk.png"));
				}
			}
		});
		layout.addView(ok,setPosition(405, 450, 189, 96));
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The id from idText goes first and the name from nameText second, matching
				// certificationResult(id, name, ...). The check asks the server, so it runs on its
				// own thread and its answer is shown on the main thread.
				final String id = idText.getText().toString().trim(), name = nameText.getText().toString().trim();
				new Thread(){
					public void run() {
						final boolean ok = CertificationUtils.certificationResult(id, name, false);
						runOnUiThread(new Runnable() {
							public void run() {
								if(ok){
									CertificationActivity.this.finish();
									errTip.setVisibility(View.INVISIBLE);
									System.out.println("成功。。。。。。。。。。");
								}else{
									errTip.setVisibility(View.VISIBLE);
									System.out.println("失败。。。。。。。。。。");
								}
							}
						});
					};
				}.start();
			}
		});
		
		// Assigned before setContentView shows the page, so errTip is set before any click can
		// reach the listener above that uses it.
		errTip = new ImageView(this);
		errTip.setBackground(getImg("tordedexTvsdk/renzheng/errTip.png"));
		errTip.setLayoutParams(setPosition(290, 435, 421, 29));
		errTip.setVisibility(View.INVISIBLE);
		layout.addView(errTip);
		
		this.setContentView(layout);
		
		// The QR code and status polling appear only when a url extra was passed. The thread
		// checks once a second while the page is open and closes it once verification is
		// reported finished.
		if(url!=null){
			ImageView qr = new ImageView(this);
			generateQRCode(url,qr);
			qr.setLayoutParams(setPosition(888, 290, 140, 140));
			layout.addView(qr);
			// 轮询认证状态，完成后关闭页面
			new Thread(){
				public void run() {
					// When certificationFinish succeeds it also clears the waiting flag in
					// CertificationUtils, so the caller of showCertificationPage resumes too. If
					// the page closes first, the loop stops without clearing that flag.
					while(!isFinishing()){
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						if(CertificationUtils.certificationFinish()){
							break;
						}
					}
					CertificationActivity.this.finish();
				};
			}.start();
		}
		 
	}
	
	public void generateQRCode(String url,ImageView qr) { 
        QRCodeWriter writer = new QRCodeWriter();
		try {
			// Encodes at 512×512 with the lowest error-correction level. Each set module becomes
			// an opaque black pixel and every other module opaque white, in an RGB_565 bitmap. If
			// encoding fails, the ImageView is left without an image.
			BitMatrix matrix = writer.encode(url, BarcodeFormat.QR_CODE, 512, 512, new HashMap<EncodeHintType, Object>() {
				{
					put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
				}
			});
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					bmp.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
				}
			}

			qr.setImageBitmap(bmp);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads an image from the app's assets. If opening or decoding fails, the exception is printed
	 * and a drawable without a bitmap is returned, so the view shows nothing instead of crashing.
	 */
	private Drawable getImg(String imName) {
		AssetManager assetManager = getResources().getAssets();
		InputStream ims = null;
		Bitmap bp = null;
		try {
			ims = assetManager.open(imName);
			bp = BitmapFactory.decodeStream(ims);
			ims.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new BitmapDrawable(getResources(), bp);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here, so default back handling never closes the page; only the dialog's
		// confirm button does.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			AlertDialog.Builder mDialog = new AlertDialog.Builder(CertificationActivity.this);
			mDialog.setTitle("是否退出游戏");
			mDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// Confirming sends an empty id and name with isCallback true. This releases the wait
			// in showCertificationPage whatever the server answers, and closes the page. The
			// server is asked on its own thread.
			mDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					new Thread(){
						public void run() {
							CertificationUtils.certificationResult("","",true);
						};
					}.start();
					// Finishes at once, without waiting for the server reply on the thread above.
					CertificationActivity.this.finish();
				}
			});
			mDialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

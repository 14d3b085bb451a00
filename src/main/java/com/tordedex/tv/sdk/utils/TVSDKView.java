/*
 * Runs the game: a SurfaceView that drives a background loop, keeps a static stack of Screen
 * objects and turns key events into a polled bitmask. The constructor sets the drawing scale from
 * factSW/factSH against Screen.SW/SH and starts the thread. Each frame, run updates only the
 * active screen and then draws every screen onto a locked canvas. onKeyDown ORs key bits into
 * keyBuff, and screens read them through iskeyPressed. Reading a key lets the next key event clear
 * the buffer, so an unread press is not lost.
 */
package com.tordedex.tv.sdk.utils;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tordedex.tv.sdk.login.AutoLogin;
import com.tordedex.tv.sdk.login.WeiXinLogin;

import java.util.Vector;

/*
 * 游戏管理start
 */
@SuppressLint("ViewConstructor")
public class TVSDKView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    // 以下是游戏手柄键值
    public static final int KEY_SOFT_R = 4; // 功能键（右）

    /**
     * Raw key codes from onKeyDown's keyCode argument; onKeyDown maps each one to an M_KEY_ bit
     * below.
     */
    public static final int KEY_0 = 7;

    public static final int KEY_1 = 8;

    public static final int KEY_2 = 9;

    public static final int KEY_3 = 10;

    public static final int KEY_4 = 11;

    public static final int KEY_5 = 12;

    public static final int KEY_6 = 13;

    public static final int KEY_7 = 14;

    public static final int KEY_8 = 15;

    public static final int KEY_9 = 16;

    // 以下是手机键值
    public static final int KEY_SOFT_R1 = 199; // 功能键（右）

    /**
     * Arrow and OK codes; 19–23 and 66 are Android's KeyEvent D-pad and Enter codes.
     */
    public static final int KEY_LEFT = 21;

    public static final int KEY_RIGHT = 22;

    public static final int KEY_UP = 19;

    public static final int KEY_DOWN = 20;

    public static final int KEY_OK = 66;

    public static final int KEY_OK1 = 23;

    public static final int KEY_OK2 = 188;

    public static final int KEY_CAIDAN = 82;

    public static final int KEY_CAIDAN1 = 189;

    /**
     * Each M_KEY_ value is a single distinct bit, so several presses can sit in keyBuff at once.
     */
    public static final int M_KEY_SOFT_R = 0x00080000; // 功能键（右）

    public static final int M_KEY_SOFT_L = 0x00100000; // 功能键（左）

    public static final int M_KEY_RIGHT = 0x00200000;

    public static final int M_KEY_LEFT = 0x00400000;

    public static final int M_KEY_DOWN = 0x00800000;

    public static final int M_KEY_UP = 0x01000000;

    public static final int M_KEY_OK = 0x00020000;

    public static final int M_KEY_KEY3 = 0x00040000;

    public static final int M_KEY_0 = 0x00010000;

    public static final int M_KEY_1 = 0x00008000;

    public static final int M_KEY_2 = 0x00004000;

    public static final int M_KEY_3 = 0x00002000;

    public static final int M_KEY_4 = 0X00001000;

    public static final int M_KEY_5 = 0x00000800;

    public static final int M_KEY_6 = 0x00000400;

    public static final int M_KEY_7 = 0x00000200;

    public static final int M_KEY_8 = 0x00000100;

    public static final int M_KEY_9 = 0x00000080;

    public static final int TRANS_NONE = 0;

    public static final int TRANS_ROT90 = 5;

    public static final int TRANS_ROT180 = 3;

    public static final int TRANS_ROT270 = 6;

    public static final int TRANS_MIRROR = 2;

    public static final int TRANS_MIRROR_ROT180 = 1;

    public static final int TRANS_MIRROR_ROT270 = 4;

    public static final int TRANS_MIRROR_ROT90 = 7;

    public static int screenId = 1;

    TVSDKShowActivity activity;

    /**
     * Screen stack shared by all static methods; the last one added is the one setActive marks
     * active.
     */
    private static Vector<Screen> currScreenVer = new Vector<Screen>();

    private static SurfaceHolder handle;

    Thread thread;

    // 刷屏用画布
    private static Canvas canvas;

    // 触摸标记
    private static boolean bTouched;

    public static boolean isZoom = false;

    public static float scaleWidht = 0;

    public static float scaleHeight = 0;

    /**
     * Real surface size in pixels; it must be set before the constructor runs, because the scale
     * is computed from it there.
     */
    public static int factSW = 0;

    public static int factSH = 0;

    // 字体
    public static Font currentFont = Font.getFont(0, 0, 20);

    public static Font largeFont = Font.getFont(0, 0, 35);

    public static boolean isExit = false;

    public static boolean isPause = false;

    private static boolean canClearKeycode = false; // 释放键值

    // 声明键盘buffer
    public static int keyBuff = 0;

    public TVSDKView(TVSDKShowActivity activity) {
        super(activity);
        setFocusable(true);
        setFocusableInTouchMode(true);

        handle = this.getHolder();
        handle.addCallback(this);

        // 模拟器和手机分辨率不同
        if (factSW != Screen.SW) {
            // 对比例进行放大或缩小
            isZoom = true;
            scaleWidht = factSW / (float) Screen.SW;
            scaleHeight = factSH / (float) Screen.SH;

            Image.setConfig(isZoom, scaleWidht, scaleHeight, activity);
            Graphics.setConfig(isZoom, scaleWidht, scaleHeight);
            currentFont = Font.getFont(0, 0, (int) (scaleWidht * 20));
            largeFont = Font.getFont(0, 0, (int) (scaleWidht * 35));// 文字放大
        } else {
            isZoom = false;
            scaleWidht = 1;
            scaleHeight = 1;
            Image.setConfig(isZoom, scaleWidht, scaleHeight,activity);
            Graphics.setConfig(isZoom, scaleWidht, scaleHeight);
        }

        // Assigned before the thread starts, because run uses activity when it exits.
        this.activity = activity;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Picks the first screen from the static screenId; any value other than 1, 2 or 3 adds
     * nothing.
     */
    public void initGame(){
        if (screenId == 1) {
            TVSDKView.addScreen(new LogoScreen(1));
        }else if (screenId == 2) {
            TVSDKView.addScreen(new WeiXinLogin(2));
        }else if (screenId == 3) {
            TVSDKView.addScreen(new AutoLogin(3));
        }
    }

    public static void addScreen(Screen screen) {
        // init runs before the screen joins the stack, so the screen is set up before update or
        // draw can reach it.
        screen.init();
        currScreenVer.add(screen);
        // setActive clears every flag first, so the newly added screen becomes the only active
        // one.
        setActive(screen);
    }

    public static void delectAllScreen() {
        // 清楚所有逻辑界面
        while (currScreenVer.size() > 0) {
            // Each screen is cleared before it is removed, front to back, until the stack is
            // empty.
            currScreenVer.elementAt(0).clear();
            currScreenVer.remove(0);
        }
    }

    public static void deleteScreen(Screen screen) {
        screen.clear();
        currScreenVer.remove(screen);
        // After a removal, the screen now on top becomes active; if the stack is empty, no screen
        // is active.
        if (currScreenVer.size() > 0)
            setActive(currScreenVer.get(currScreenVer.size() - 1));
    }

    public static void setActive(Screen screen) {
        for (int i = 0; i < currScreenVer.size(); i++) {
            currScreenVer.get(i).setActive(false);

        }
        screen.setActive(true);
    }

    public static void switchToScreen(Screen screen) {
        // Replaces the whole stack rather than pushing onto it, so earlier screens are cleared.
        delectAllScreen();
        addScreen(screen);
    }

    /*
     * 循环调用的方法start
     */
    public void update() {
        // Only active screens get logic updates, which after setActive is just the top screen;
        // screens beneath it are frozen but still drawn.
        for (int i = 0; i < currScreenVer.size(); i++) {
            if (currScreenVer.get(i).getActive()) {
                currScreenVer.get(i).update();
            }
        }
    }

    // 渲染界面
    public static void draw(Graphics g) {
        g.setFont(currentFont);
        // Draws in stack order, so later screens paint over earlier ones.
        for (int i = 0; i < currScreenVer.size(); i++) {
            currScreenVer.get(i).draw(g);
        }
    }

    /**
     * 触摸事件 start
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only sets a flag; isTouched consumes it once, and the touch position is ignored.
        bTouched = true;
        return true;
    }

    /*
     * 循环调用的方法start
     */
    @Override
    public void run() {

        // Runs on the thread started in the constructor until isExit is set; isPause skips frames
        // while the surface is gone.
        while (!isExit) {
            if (!isPause) {
                long time1 = System.currentTimeMillis();
                update();
                // 屏幕刷新
                canvas = handle.lockCanvas(null);
                if (canvas != null) {
                    try {
                        Graphics graphics = new Graphics(canvas);
                        paint(graphics);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // In finally, so the canvas is posted and unlocked even if a screen throws
                        // while drawing.
                        handle.unlockCanvasAndPost(canvas);
                    }
                } else {
                    Log.d("sys", "canvas is null");
                }
                long time2 = System.currentTimeMillis() - time1;
                // Pads each frame to 50 ms (about 20 fps). Example: 12 ms of work sleeps 38 ms,
                // and a frame over 50 ms does not sleep.
                if (50 > time2) {
                    try {
                        Thread.sleep(50 - time2);
                    } catch (Exception e) {
                    }
                }
            }
        }
        if (isExit) {
            // On exit, every screen is cleared before the activity is closed, on this loop thread.
            delectAllScreen();
            activity.close();
        }
    }

    /**
     * 刷屏循环体
     */
    public void paint(Graphics g) {
        if (isPause) {
            return;
        }
        draw(g);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Pausing stops run from locking a canvas on a surface that no longer exists.
        isPause = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // 进入游戏
        canClearKeycode = false;
        isPause = false;
        // This runs each time the surface is created; the screen for screenId is added only while
        // no screen is shown, so a recreated surface keeps the current ones.
        if (currScreenVer.size() == 0)
            initGame();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        isPause = false;
    }

    /**
     * 手机手柄键盘输入start
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        // Clears the buffer on release only if a screen has already read the key; an unread press
        // stays until it is polled.
        if (canClearKeycode) { // 是否是点击事件结束
            keyBuff = 0; // 键值置0
        }
        canClearKeycode = false;

        return super.onKeyUp(keyCode, msg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {

        // Clears only keys that have been read. Example: UP then DOWN with no poll in between
        // leaves 0x01000000 | 0x00800000 = 0x01800000.
        keyReset(); // 清除以前的键值

        if (keyCode == KEY_UP) {
            keyBuff |= M_KEY_UP;
        } else if (keyCode == KEY_DOWN) {
            keyBuff |= M_KEY_DOWN;
        } else if (keyCode == KEY_LEFT) {
            keyBuff |= M_KEY_LEFT;
        } else if (keyCode == KEY_RIGHT) {
            keyBuff |= M_KEY_RIGHT;
        } else if (keyCode == KEY_OK || keyCode == KEY_OK1 || keyCode == KEY_OK2) {
            keyBuff |= M_KEY_OK;
        } else if (keyCode == KEY_SOFT_R || keyCode == KEY_SOFT_R1) {
            // Both soft bits are set, so a check for either the left or the right soft key
            // succeeds.
            keyBuff |= M_KEY_SOFT_R;
            keyBuff |= M_KEY_SOFT_L;

        } else if (keyCode == KEY_0) {
            keyBuff |= M_KEY_0;
        } else if (keyCode == KEY_1 || keyCode == KEY_CAIDAN
                || keyCode == KEY_CAIDAN1) {
            keyBuff |= M_KEY_1;
        } else if (keyCode == KEY_2) {
            keyBuff |= M_KEY_2;
        } else if (keyCode == KEY_3) {
            keyBuff |= M_KEY_3;
        } else if (keyCode == KEY_4) {
            keyBuff |= M_KEY_4;
        } else if (keyCode == KEY_5) {
            keyBuff |= M_KEY_5;
        } else if (keyCode == KEY_6) {
            keyBuff |= M_KEY_6;
        } else if (keyCode == KEY_7) {
            keyBuff |= M_KEY_7;
        } else if (keyCode == KEY_8) {
            keyBuff |= M_KEY_8;
        } else if (keyCode == KEY_9) {
            keyBuff |= M_KEY_9;
        }

        return super.onKeyDown(keyCode, msg);
    }

    /**
     * 按键释放
     */
    public static void keyReset() {
        // canClearKeycode becomes true only in iskeyPressed, so this resets the buffer only after
        // a key has been consumed.
        if (canClearKeycode) { // 是否是点击事件结束
            keyBuff = 0; // 键值置0
            canClearKeycode = false;
            Log.d("sys", "keyRset:");
        }
    }

    public static void keyClear() {
        // Unlike keyReset, this clears the buffer whether or not a key was read.
        keyBuff = 0; // 键值置0
        canClearKeycode = false;
    }

    /**
     * 是否有按键按下
     */
    public static boolean iskeyPressed(int type) {
        // All bits of type must be set, so a combined mask needs every key pressed; a type of 0
        // always matches.
        if ((keyBuff & type) == type) {
            // Marks the buffer as read, so the next key down or key up wipes it.
            canClearKeycode = true;
            return true;
        }
        return false;
    }

    public static boolean isTouched() {
        if (bTouched) {
            bTouched = false;
            return true;
        }
        return false;
    }

    public int getActiveScreenId() {
        int activeScreenId = 0;
        // Keeps the screenId of the last active screen found; returns 0 when none is active.
        for (int i = 0; i < currScreenVer.size(); i++) {
            if (currScreenVer.elementAt(i).getActive()) {
                activeScreenId = currScreenVer.elementAt(i).screenId;
            }
        }
        return activeScreenId;

    }
}

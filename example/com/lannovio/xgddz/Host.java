package com.lannovio.xgddz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/**
 * Android's part under Robolectric: opens the activities that the app starts, creates their
 * surfaces and hands results back to the activity that asked for them.
 */
public final class Host {
	private static Activity top;

	private Host() {
	}

	/** Runs call on a worker thread, as the game's script does, and hosts the app until it returns. */
	public static <T> T run(Callable<T> call) throws Exception {
		return await(start(call));
	}

	public static <T> FutureTask<T> start(Callable<T> call) {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		return task;
	}

	/** Hosts the app until the task returns. */
	public static <T> T await(FutureTask<T> task) throws Exception {
		while (!task.isDone()) {
			step();
			Thread.sleep(20);
		}
		step();
		return task.get();
	}

	/** Runs the main looper's tasks and opens the next activity the app started; returns it. */
	public static Activity step() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null)
			return null;
		Activity caller = top;
		IntentForResult forResult = caller == null ? null : shadowOf(caller).getNextStartedActivityForResult();
		Activity opened = open(intent);
		if (forResult != null && opened.isFinishing())
			shadowOf(caller).receiveResult(intent, shadowOf(opened).getResultCode(),
					shadowOf(opened).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return opened;
	}

	/** Creates, starts and shows the activity, and creates the surface it draws on. */
	public static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		if (content != null && content.getChildAt(0) instanceof SurfaceView) {
			FakeSurfaceHolder holder = shadowOf((SurfaceView) content.getChildAt(0)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks())
				callback.surfaceCreated(holder);
		}
		if (!activity.isFinishing())
			top = activity;
		return activity;
	}
}

package com.cyvolio.remotecontroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cyvolio.remotecontroll.protocol.RemoteControllEngine;
import com.cyvolio.remotecontroll.protocol.SystemInfo;
import com.cyvolio.remotecontroll.protocol.UserInfo;
import com.cyvolio.remotecontroll.util.Constant;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BoxStub;
import stubs.LaunchApp;

/** The box stand-in up with the example state, and the app as the manifest builds it. */
@RunWith(RobolectricTestRunner.class)
public abstract class BoxTestCase {
	protected BoxStub box;
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	@Before
	public void startBox() throws Exception {
		box = new BoxStub(new File("stubs/box-state.txt")).start(9000, 9988);
		MainActivity.GET_USER_TYPE_LEVEL = "http://127.0.0.1:9000/cache2?userid={0}";
		MainActivity.GET_USER_PORTRAIT = "http://127.0.0.1:9000/usrimg/{0}/100x100";
		Constant.systemInfo = new SystemInfo();
		Constant.userinfo = new UserInfo();
		Constant.isBind = true;
		Constant.isActivatePage = false;
		CloseActivityClass.activityList.clear();
	}

	@After
	public void stopBox() {
		box.stop();
		for (ActivityController<?> c : controllers) {
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		((RcApplication) RuntimeEnvironment.getApplication()).stopUpdateSystemInfoTimer();
		RemoteControllEngine.getInstance(RuntimeEnvironment.getApplication()).stopUpdateTaskTimer();
	}

	protected <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent());
	}

	protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		return c.get();
	}

	/** Leaves the screen and comes back to it, as pressing Home and returning does. */
	protected void pauseAndResume(Activity activity) {
		for (ActivityController<?> c : controllers) {
			if (c.get() == activity) {
				c.pause().resume();
			}
		}
	}

	/**
	 * Runs the main looper, its clock going as fast as the real one, until the condition holds;
	 * the engine's replies come on its own threads.
	 */
	protected static void waitUntil(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			idleFor(10);
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** Runs the main looper's clock forward, as delayed messages need. */
	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected static Intent started() {
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null);
		return next[0];
	}

	/** The app starts this activity; the guide that the background watch opens is passed over. */
	protected static Intent assertStarted(Class<?> cls) {
		Intent next = started();
		while (cls != FirstUseFlipActivity.class && next.getComponent() != null
				&& next.getComponent().getClassName().equals(FirstUseFlipActivity.class.getName())) {
			next = started();
		}
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void waitText(Activity activity, int id, String expected) {
		waitUntil(() -> expected.equals(text(activity, id)));
	}

	protected static void waitToast(String text) {
		waitUntil(() -> ShadowToast.showedToast(text));
	}

	protected static void press(Activity activity, int keyCode) {
		LaunchApp.press(activity, keyCode);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the dialog in front: OK or Cancel, after checking its message. */
	protected static void answerDialog(String message, boolean ok) {
		MyDialog dialog = (MyDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, ((TextView) dialog.findViewById(R.id.msgText)).getText().toString());
		dialog.findViewById(ok ? R.id.dialog_button_ok : R.id.dialog_button_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected BoxStub.Task task(int id) {
		for (BoxStub.Task t : box.tasks) {
			if (t.id == id) {
				return t;
			}
		}
		return null;
	}
}

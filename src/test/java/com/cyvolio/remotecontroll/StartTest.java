package com.cyvolio.remotecontroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** The launcher screen routes by the box's bind state and the version check. */
public class StartTest extends BoxTestCase {

	private int storedVersion() {
		return XlPrefence.getInstance(RuntimeEnvironment.getApplication())
				.getInt(LoadingActivity.CURRENT_VERSION, 0);
	}

	@Test
	public void boundBoxShowsTheGuideOnTheFirstRunThenTheMainScreen() {
		launch(LoadingActivity.class);
		assertStarted(FirstUseFlipActivity.class);
		assertEquals(1, storedVersion());

		launch(LoadingActivity.class);
		assertStarted(MainActivity.class);
		assertEquals(1, storedVersion());
	}

	@Test
	public void versionCheckTakesAStoredNewerVersionAsNoUpgrade() {
		XlPrefence.getInstance(RuntimeEnvironment.getApplication())
				.putInt(LoadingActivity.CURRENT_VERSION, 5);
		launch(LoadingActivity.class);
		assertStarted(MainActivity.class);
		assertEquals(5, storedVersion());
	}

	@Test
	public void unboundBoxGoesToTheGuideWithoutTheVersionCheck() {
		box.bound = false;
		launch(LoadingActivity.class);
		assertStarted(FirstUseFlipActivity.class);
		assertEquals(0, storedVersion());
	}

	@Test
	public void offlineAnEverBoundBoxTakesTheVersionCheck() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		box.bound = false;
		launch(LoadingActivity.class);
		assertStarted(FirstUseFlipActivity.class);
		assertEquals(1, storedVersion());
	}

	@Test
	public void backAsksThenClosesEveryScreen() {
		LoadingActivity loading = launch(LoadingActivity.class);
		MainActivity main = launch(MainActivity.class);
		press(loading, KeyEvent.KEYCODE_BACK);
		answerDialog("您确定要退出程序吗？", true);
		assertTrue(loading.isFinishing());
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}

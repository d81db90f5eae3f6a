package com.cyvolio.remotecontroll;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvolio.remotecontroll.protocol.RemoteControllEngine;
import com.cyvolio.remotecontroll.protocol.SystemInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** RcApplication polls the box every 5 s and reacts to the bind state and to failures. */
public class WatchTest extends BoxTestCase {

	private void pollAgain() {
		RcApplication app = (RcApplication) RuntimeEnvironment.getApplication();
		app.stopUpdateSystemInfoTimer();
		app.startUpdateSystemInfoTimer();
	}

	@Test
	public void unboundBoxOpensTheGuideThenBoundAgainTheMainScreen() {
		box.bound = false;
		launch(ActivateActivity.class);
		waitToast("设备尚未绑定");
		assertStarted(FirstUseFlipActivity.class);

		box.bound = true;
		pollAgain();
		assertStarted(MainActivity.class);
	}

	@Test
	public void offlineANeverBoundBoxOpensTheGuideOnce() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		box.bound = false;
		box.everBound = false;
		launch(ActivateActivity.class);
		// The app's watch gets each reply just after this handler does.
		int[] neverBound = new int[1];
		RemoteControllEngine.getInstance(RuntimeEnvironment.getApplication())
				.setActivityHandler(new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == 2007 && !((SystemInfo) msg.obj).isBoxEverBinded) {
							neverBound[0]++;
						}
					}
				});
		for (int i = 1; i <= 3; i++) {
			int replies = i;
			pollAgain();
			waitUntil(() -> neverBound[0] >= replies);
		}
		assertStarted(FirstUseFlipActivity.class);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void threeFailedPollsOfferToOpenTheDownloadService() {
		box.serviceOn = false;
		launch(ActivateActivity.class);
		idleFor(100);
		pollAgain();
		waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
		answerDialog(RuntimeEnvironment.getApplication().getString(R.string.dialogserver), true);
		waitUntil(() -> box.serviceOn);
		assertTrue(XlPrefence.getInstance(RuntimeEnvironment.getApplication())
				.getBoolean(RcApplication.IS_SERVICE_OPEN, false));
	}
}

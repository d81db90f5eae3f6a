package com.cyvolio.remotecontroll;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 2: RcApplication polls the box every 5 s and reacts to the bind state and to failures. */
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

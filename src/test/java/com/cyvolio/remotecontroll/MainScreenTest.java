package com.cyvolio.remotecontroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The main screen shows the account and the task counts, and opens the three screens. */
public class MainScreenTest extends BoxTestCase {

	@Test
	public void showsTheAccountAndCountsAndOpensTheScreens() {
		MainActivity main = launch(MainActivity.class);
		waitText(main, R.id.username, "tvfan");
		waitText(main, R.id.level, "VIP3");
		waitText(main, R.id.finishedText, "已完成(2)");
		waitText(main, R.id.downloadingText, "正在下载(3)");
		waitUntil(() -> ((ImageView) main.findViewById(R.id.accountPic)).getDrawable() != null);
		press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(R.drawable.bind_down_focus, shadowOf(
				main.findViewById(R.id.downloadingIcon).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.bind_finish_nomal, shadowOf(
				main.findViewById(R.id.finishedIcon).getBackground()).getCreatedFromResId());

		main.findViewById(R.id.downloadingIcon).performClick();
		assertStarted(DownloadingTaskActivity.class);
		main.findViewById(R.id.finishedIcon).performClick();
		assertStarted(FinishedTaskActivity.class);
		main.findViewById(R.id.settingIcon).performClick();
		assertStarted(SettingActivity.class);

		press(main, KeyEvent.KEYCODE_BACK);
		answerDialog("您确定要退出程序吗？", false);
		assertFalse(main.isFinishing());
	}

	@Test
	public void withoutDiskOrNetworkTheListsStayClosed() {
		box.disk = false;
		MainActivity main = launch(MainActivity.class);
		waitText(main, R.id.netText, "硬盘无连接");
		main.findViewById(R.id.finishedIcon).performClick();
		assertTrue(ShadowToast.showedToast("未检测到连接中的硬盘,请检查您的硬盘状态！"));
		main.findViewById(R.id.downloadingIcon).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		box.disk = true;
		box.network = false;
		pauseAndResume(main);
		waitText(main, R.id.netText, "网络无连接");
		main.findViewById(R.id.downloadingIcon).performClick();
		assertTrue(ShadowToast.showedToast("网络无连接，请检查您的网络状态!"));
		main.findViewById(R.id.finishedIcon).performClick();
		assertStarted(FinishedTaskActivity.class);
	}

	@Test
	public void aStoredServiceOffIsOfferedToOpenAgain() {
		box.serviceOn = false;
		XlPrefence.getInstance(RuntimeEnvironment.getApplication())
				.putBoolean(MainActivity.IS_SERVICE_OPEN, false);
		launch(MainActivity.class);
		answerDialog(RuntimeEnvironment.getApplication().getString(R.string.dialogserver), true);
		waitUntil(() -> box.serviceOn);
		assertTrue(XlPrefence.getInstance(RuntimeEnvironment.getApplication())
				.getBoolean(MainActivity.IS_SERVICE_OPEN, false));
	}
}

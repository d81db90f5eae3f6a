package com.cyvolio.remotecontroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.cyvolio.remotecontroll.util.Constant;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings screen reads and changes the box's settings. */
public class SettingTest extends BoxTestCase {

	private SettingActivity screen;

	private void open() {
		screen = launch(SettingActivity.class);
		waitText(screen, R.id.versionText, box.version);
		waitUntil(() -> !text(screen, R.id.endTime).equals("24") || box.planEnd == 1440);
	}

	private int background(int id) {
		return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private SeekBar seekBar() {
		return (SeekBar) screen.findViewById(R.id.speedSeekBar);
	}

	@Test
	public void readsAndChangesTheBoxSettings() {
		open();
		waitUntil(() -> background(R.id.maxTwo) == R.drawable.task_num_choosed_bkg_selector);
		assertEquals("9", text(screen, R.id.startTime));
		assertEquals("18", text(screen, R.id.endTime));
		assertEquals("320KB/s", text(screen, R.id.speedText));
		assertEquals(10, seekBar().getProgress());

		screen.findViewById(R.id.maxThree).performClick();
		waitUntil(() -> background(R.id.maxThree) == R.drawable.task_num_choosed_bkg_selector);
		assertEquals(3, box.maxRunning);
		assertEquals(R.drawable.task_num_bkg_selector, background(R.id.maxTwo));

		screen.findViewById(R.id.serviceBtn).performClick();
		answerDialog("关闭迅雷下载服务后将无法继续下载,确定要关闭吗？", true);
		waitUntil(() -> !box.serviceOn);
		assertEquals("开启", text(screen, R.id.serviceBtn));
		assertFalse(XlPrefence.getInstance(RuntimeEnvironment.getApplication())
				.getBoolean(SettingActivity.IS_SERVICE_OPEN, true));
		box.serviceOn = true;

		screen.findViewById(R.id.unmountDiskBtn).performClick();
		assertEquals("android.settings.MEMORY_CARD_SETTINGS", started().getAction());

		screen.findViewById(R.id.unbindAccountBtn).performClick();
		answerDialog("您确定要解除绑定么？", true);
		assertStarted(FirstUseFlipActivity.class);
		assertFalse(box.bound);
		assertFalse(Constant.isBind);

		screen = launch(SettingActivity.class);
		screen.findViewById(R.id.unbindAccountBtn).performClick();
		assertStarted(ActivateActivity.class);
	}

	@Test
	public void theTimedLimitIsSavedOnPauseInUtcMinutesAnd32KbSteps() {
		open();
		seekBar().setProgress(5);
		assertEquals("160KB/s", text(screen, R.id.speedText));
		seekBar().setProgress(40);
		assertEquals("1.25M/s", text(screen, R.id.speedText));
		screen.findViewById(R.id.startTime).requestFocus();
		press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
		press(screen, KeyEvent.KEYCODE_DPAD_DOWN);
		press(screen, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("7", text(screen, R.id.startTime));
		pauseAndResume(screen);
		waitUntil(() -> box.planStart == 23 * 60);
		assertEquals(10 * 60, box.planEnd);
		assertEquals(1280, box.planDownload);
		assertEquals(-1, box.planUpload);

		seekBar().setProgress(seekBar().getMax());
		assertEquals("不限速", text(screen, R.id.speedText));
		((android.widget.TextView) screen.findViewById(R.id.startTime)).setText("5");
		((android.widget.TextView) screen.findViewById(R.id.endTime)).setText("5");
		pauseAndResume(screen);
		waitUntil(() -> box.planEnd == 1440 && box.planDownload == -1);
		assertEquals(0, box.planStart);
		screen = launch(SettingActivity.class);
		waitText(screen, R.id.startTime, "0");
		assertEquals("24", text(screen, R.id.endTime));
		assertEquals("不限速", text(screen, R.id.speedText));
	}

	@Test
	public void hourFieldsTakeUpAndDownInNumberMode() {
		open();
		screen.findViewById(R.id.endTime).requestFocus();
		press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("上下键切换时间数字", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 8; i++) {
			press(screen, KeyEvent.KEYCODE_DPAD_UP);
		}
		assertEquals("24", text(screen, R.id.endTime));
		press(screen, KeyEvent.KEYCODE_DPAD_LEFT);
		press(screen, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("8", text(screen, R.id.startTime));
		press(screen, KeyEvent.KEYCODE_BACK);
		assertFalse(screen.isFinishing());
		press(screen, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("8", text(screen, R.id.startTime));
	}

	@Test
	public void diskBroadcastsShowToastsAndEjectReturnsToSettings() {
		screen = launch(SettingActivity.class);
		Uri disk = Uri.parse("file:///mnt/usb/sda1");
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_MEDIA_MOUNTED, disk));
		waitToast("硬盘已连接");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, disk));
		waitToast("硬盘已拔出！");
		assertStarted(SettingActivity.class);
	}
}

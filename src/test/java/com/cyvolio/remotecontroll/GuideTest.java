package com.cyvolio.remotecontroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.remotecontroll.protocol.SystemInfo;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The three-page guide, its cursors and arrows, and the way out on the last page. */
public class GuideTest extends BoxTestCase {

	private FirstUseFlipActivity guide;

	private int page() {
		return ((ViewPager) guide.findViewById(R.id.vPager)).getCurrentItem();
	}

	/** Waits for the guide's own system-info request, 4 s after it resumed, and its reply. */
	private void awaitBound() throws Exception {
		idleFor(4000);
		Field info = FirstUseFlipActivity.class.getDeclaredField("systemInfo");
		info.setAccessible(true);
		waitUntil(() -> {
			try {
				return ((SystemInfo) info.get(guide)).isBind;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void cursorsAndArrowsFollowThePageAndTheSecondRightOnTheLastPageLeaves() throws Exception {
		guide = launch(FirstUseFlipActivity.class);
		int green = guide.getResources().getColor(R.color.green);
		assertEquals(View.INVISIBLE, guide.findViewById(R.id.left_arrow).getVisibility());
		assertEquals(green, ((TextView) guide.findViewById(R.id.bindAccountTxt)).getCurrentTextColor());

		press(guide, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, page());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.left_arrow).getVisibility());
		assertEquals(green, ((TextView) guide.findViewById(R.id.addTaskTxt)).getCurrentTextColor());
		assertEquals(R.drawable.current_circle, shadowOf(
				guide.findViewById(R.id.addTaskCursor).getBackground()).getCreatedFromResId());

		guide.findViewById(R.id.playCursor).performClick();
		assertEquals(2, page());
		assertEquals(green, ((TextView) guide.findViewById(R.id.playTxt)).getCurrentTextColor());

		awaitBound();
		press(guide, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(guide.isFinishing());
		press(guide, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertStarted(MainActivity.class);
		assertTrue(guide.isFinishing());
	}

	@Test
	public void leftResetsTheCountAndAnUnboundBoxLeavesForTheBindScreen() {
		box.bound = false;
		guide = launch(FirstUseFlipActivity.class);
		guide.findViewById(R.id.playTxt).performClick();
		press(guide, KeyEvent.KEYCODE_DPAD_RIGHT);
		press(guide, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(1, page());
		press(guide, KeyEvent.KEYCODE_DPAD_RIGHT);
		press(guide, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertFalse(guide.isFinishing());
		press(guide, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(guide.isFinishing());
		assertStarted(ActivateActivity.class);
	}
}

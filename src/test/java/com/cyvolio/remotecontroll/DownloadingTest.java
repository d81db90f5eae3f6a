/*
 * Checks DownloadingTaskActivity against the box's example tasks: row texts, progress and icons,
 * pausing and starting by click, Centre and menu, deleting one or all tasks, and opening a task's
 * detail with Right. open waits until the adapter has two rows fewer than the box has tasks. menu
 * presses MENU and returns an item of the popup that must then be showing. State changes are read
 * from the box's own tasks, so each wait also covers the request's round trip.
 */
package com.cyvolio.remotecontroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.remotecontroll.protocol.Task;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.BoxStub;

/** The downloading list, its rows, clicks, menu and detail key. */
public class DownloadingTest extends BoxTestCase {

	private DownloadingTaskActivity screen;

	private ListView list() {
		return (ListView) screen.findViewById(R.id.taskList);
	}

	/**
	 * Renders the row again with no recycled view, so it shows the adapter's data at the time of
	 * the call.
	 */
	private View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void open() {
		screen = launch(DownloadingTaskActivity.class);
		// Two of the box's tasks are not listed on this screen; waiting on the count covers the
		// first task-list reply.
		waitUntil(() -> list().getAdapter().getCount() == box.tasks.size() - 2);
	}

	private View menu(int id) {
		press(screen, KeyEvent.KEYCODE_MENU);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView().findViewById(id);
	}

	@Test
	public void listsTheTasksAndPausesStartsAndDeletesThem() {
		open();
		View row = row(0);
		assertEquals("Big Buck Bunny.mkv", text(row, R.id.textViewDetailName));
		// The example row's numbers agree with each other: 700.00MB at 50.0% leaves 350MB. At
		// 256KB/s that takes 350*1024/256 = 1400 s, shown as 00:23:20.
		assertEquals("700.00MB", text(row, R.id.textViewDetailSize));
		assertEquals("256KB/s", text(row, R.id.accelerateSpeed));
		assertEquals("50.0%", text(row, R.id.textViewProgress));
		assertEquals("剩余时间:00:23:20", text(row, R.id.remainingTime));
		assertEquals(50, ((ProgressBar) row.findViewById(R.id.firstbar)).getProgress());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.menutip).getVisibility());

		// Centre on the selected first row pauses task 11, and a click on row 1 starts task 12.
		press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
		waitUntil(() -> task(11).state == Task.PAUSED);
		list().performItemClick(row(1), 1, 1);
		waitUntil(() -> task(12).state == Task.RUNNING);

		// The menu's pause acts on every listed task, so task 13 ends paused along with 12.
		menu(R.id.pause).performClick();
		waitUntil(() -> task(12).state == Task.PAUSED && task(13).state == Task.PAUSED);
		// Here the menu is worked by keys: after MENU, DOWN and Centre press the start item, as
		// the wait on tasks 11 and 13 confirms.
		menu(R.id.start);
		press(screen, KeyEvent.KEYCODE_DPAD_DOWN);
		press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
		waitUntil(() -> task(11).state != Task.PAUSED && task(13).state != Task.PAUSED);

		list().requestFocus();
		list().setSelection(1);
		menu(R.id.deleteCurrent).performClick();
		// This prompt's text ends in a tab, and answerDialog compares the text exactly.
		answerDialog("删除任务后将彻底删除文件,确认要删除当前任务？	", true);
		waitUntil(() -> task(12) == null);
		// The box drops task 12 first; then a later list reply shrinks the adapter to two rows.
		waitUntil(() -> list().getAdapter().getCount() == 2);

		menu(R.id.delete).performClick();
		answerDialog("删除任务后将彻底删除文件,确认要删除所有任务？", true);
		waitUntil(() -> screen.findViewById(R.id.no_task_tip).getVisibility() == View.VISIBLE);
		// Deleting all removes only the listed tasks, so the box keeps its two other tasks.
		assertEquals(2, box.tasks.size());
		// With no tasks the menu hint is hidden and MENU shows no popup.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.menutip).getVisibility());
		press(screen, KeyEvent.KEYCODE_MENU);
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void rightOpensTheSelectedTasksDetail() {
		open();
		list().requestFocus();
		list().setSelection(2);
		press(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
		// Right opens TaskDetailActivity with the selected Task as the serializable "task" extra:
		// id 13 at position 2. assertStarted passes over any guide screen.
		Task task = (Task) assertStarted(TaskDetailActivity.class).getSerializableExtra("task");
		assertEquals(13, task.taskId);
		// Only one activity may start; a second start from the same key would show up here.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void rowsOfUnknownSizeStoppedOrFinishedTasks() {
		// Task 13 gets size 0, and task 12 gets state 4 with its download equal to its size,
		// before the screen loads them.
		BoxStub.Task unknown = task(13);
		unknown.size = 0;
		task(12).state = 4;
		task(12).downloaded = task(12).size;
		open();
		View row = row(2);
		// Size 0 gives the unknown-size text, 0.0%, a dashed remaining time and the waiting icon.
		// The dashed text uses a full-width colon, unlike the timed one.
		assertEquals("未知大小", text(row, R.id.textViewDetailSize));
		assertEquals("0.0%", text(row, R.id.textViewProgress));
		assertEquals("剩余时间：--:--:--", text(row, R.id.remainingTime));
		assertEquals(R.drawable.waitting_big, shadowOf(
				((ImageView) row.findViewById(R.id.bt_icon)).getDrawable())
				.getCreatedFromResId());
		row = row(1);
		// Downloaded equal to size gives 100.0%, and state 4 shows the failed icon.
		assertEquals("100.0%", text(row, R.id.textViewProgress));
		assertEquals(R.drawable.failed_big, shadowOf(
				((ImageView) row.findViewById(R.id.bt_icon)).getDrawable())
				.getCreatedFromResId());
		// The first row's name carries exactly one span, over the suffix mkv without its dot.
		CharSequence name = ((TextView) row(0).findViewById(R.id.textViewDetailName)).getText();
		Spanned spanned = (Spanned) name;
		Object[] spans = spanned.getSpans(0, name.length(), Object.class);
		assertEquals(1, spans.length);
		assertEquals("mkv", name.subSequence(spanned.getSpanStart(spans[0]),
				spanned.getSpanEnd(spans[0])).toString());
	}
}

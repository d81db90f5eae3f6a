/*
 * Drives FinishedTaskActivity over the box's finished tasks. The first test adds a BT task, so the
 * list holds a video, another file and a BT folder. It checks each row's icon and what a click
 * starts: a video view, a MIME-typed view, or BtListActivity on the task's folder. The second test
 * opens the detail by Right and by a row's button, then deletes the selected task and finally all
 * listed tasks through the menu and its confirm dialog.
 */
package com.cyvolio.remotecontroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.remotecontroll.protocol.Task;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.BoxStub;

/** The finished list opens files, videos and BT folders, and deletes tasks. */
public class FinishedTest extends BoxTestCase {

	private FinishedTaskActivity screen;

	private ListView list() {
		return (ListView) screen.findViewById(R.id.taskList);
	}

	private void open(int rows) {
		screen = launch(FinishedTaskActivity.class);
		waitUntil(() -> list().getAdapter().getCount() == rows);
	}

	private void click(int position) {
		list().performItemClick(list().getAdapter().getView(position, null, list()), position,
				position);
	}

	private View menu(int id) {
		press(screen, KeyEvent.KEYCODE_MENU);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(id);
	}

	@Test
	public void opensVideosFilesAndBtFolders() {
		// State 3 puts this task among the finished rows, since open(3) expects it beside the
		// box's two.
		BoxStub.Task bt = new BoxStub.Task();
		bt.id = 23;
		bt.state = 3;
		bt.type = Task.ETT_BT;
		bt.name = "Season Two";
		bt.path = "/tmp/thunder/volumes/sda1/";
		bt.url = "magnet:?xt=urn:btih:fedcba";
		box.tasks.add(bt);
		open(3);
		// Icons by position: the mp4 row, readme.txt, then the BT task.
		int[] icons = { R.drawable.video_big, R.drawable.other_big, R.drawable.bt_big };
		for (int i = 0; i < 3; i++) {
			View row = list().getAdapter().getView(i, null, list());
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.bt_icon))
					.getDrawable()).getCreatedFromResId());
		}
		assertEquals("readme.txt", ((TextView) list().getAdapter().getView(1, null, list())
				.findViewById(R.id.textViewDetailName)).getText().toString());

		click(0);
		Intent video = started();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("video/*", video.getType());
		// The video's path is the task's path and file name joined, as Util.openVideo(Context,
		// Task) does it.
		assertEquals("/tmp/thunder/volumes/sda1/holiday.mp4", video.getData().getPath());
		click(1);
		assertEquals("text/plain", started().getType());
		click(2);
		// For a BT task the folder is path plus name, passed as the filePath extra that
		// BtListActivity reads.
		assertEquals("/tmp/thunder/volumes/sda1/Season Two",
				assertStarted(BtListActivity.class).getStringExtra("filePath"));
	}

	@Test
	public void deletesTheCurrentTaskOrAllAndRightOrARowButtonOpensTheDetail() {
		open(2);
		list().requestFocus();
		list().setSelection(1);
		// Right opens the detail of the selected task, 22 at position 1, and starts nothing else.
		press(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(22, ((Task) assertStarted(TaskDetailActivity.class)
				.getSerializableExtra("task")).taskId);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// A row's download_image button opens the detail for its own row, task 21, whatever row is
		// selected.
		list().getAdapter().getView(0, null, list()).findViewById(R.id.download_image).performClick();
		assertEquals(21, ((Task) assertStarted(TaskDetailActivity.class)
				.getSerializableExtra("task")).taskId);

		// deleteCurrent acts on row 1, which is still selected, so task 22 goes.
		menu(R.id.deleteCurrent).performClick();
		answerDialog("删除任务后将彻底删除文件,确认要删除当前任务？", true);
		waitUntil(() -> task(22) == null && list().getAdapter().getCount() == 1);

		menu(R.id.delete).performClick();
		answerDialog("删除任务后将彻底删除文件,确认要删除所有任务？", true);
		waitUntil(() -> screen.findViewById(R.id.no_task_tip).getVisibility() == View.VISIBLE);
		assertEquals(null, task(21));
		// Deleting all removes task 21 from the box; the three tasks that remain are ones this
		// list does not show.
		assertEquals(3, box.tasks.size());
	}
}

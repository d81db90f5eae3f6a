package com.cyvolio.remotecontroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.cyvolio.remotecontroll.protocol.Task;

import org.junit.Test;

/** A task's detail, its button by state, and Left to close. */
public class TaskDetailTest extends BoxTestCase {

	private static Task task(int id, int state, String name, long size) {
		Task task = new Task();
		task.taskId = id;
		task.state = state;
		task.fileName = name;
		task.filePath = "/tmp/thunder/volumes/sda1/";
		task.fileSize = size;
		return task;
	}

	private TaskDetailActivity open(Task task) {
		return launch(TaskDetailActivity.class, new Intent().putExtra("task", task));
	}

	@Test
	public void showsTheTaskAndPausesThenStartsIt() {
		TaskDetailActivity detail = open(task(11, Task.RUNNING, "Big Buck Bunny.mkv", 734003200));
		assertEquals("Big Buck Bunny.mkv", text(detail, R.id.fileNameTxt));
		assertEquals("sda1/", text(detail, R.id.filePathTxt));
		assertEquals("700.00MB", text(detail, R.id.fileSizeTxt));
		assertEquals("暂停任务", text(detail, R.id.pauseOrStartBtn));

		detail.findViewById(R.id.pauseOrStartBtn).performClick();
		waitText(detail, R.id.pauseOrStartBtn, "开始任务");
		assertEquals(Task.PAUSED, task(11).state);
		detail.findViewById(R.id.pauseOrStartBtn).performClick();
		waitText(detail, R.id.pauseOrStartBtn, "暂停任务");
		assertEquals(Task.RUNNING, task(11).state);

		press(detail, KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(detail.isFinishing());
	}

	@Test
	public void aFinishedTaskOpensItsFile() {
		TaskDetailActivity detail = open(task(21, Task.SUCCESS, "holiday.mp4", 104857600));
		assertEquals("打开", text(detail, R.id.pauseOrStartBtn));
		detail.findViewById(R.id.pauseOrStartBtn).performClick();
		assertEquals("video/*", started().getType());
	}
}

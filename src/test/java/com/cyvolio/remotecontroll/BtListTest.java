/*
 * Builds a real folder tree in a temporary directory and walks BtListActivity through it. The test
 * lists entries with their sizes, opens a video and a text file, and enters a subfolder. It then
 * deletes one file, one folder and finally all entries through the menu, and leaves the screen.
 * rows renders every adapter position and sorts the texts, so those checks ignore the listing
 * order. position and click instead look names up in screen.files, the screen's own order.
 */
package com.cyvolio.remotecontroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/** The folder browser walks a BT task's folder, opens and deletes real files. */
public class BtListTest extends BoxTestCase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BtListActivity screen;

	private ListView list() {
		return (ListView) screen.findViewById(R.id.taskList);
	}

	/**
	 * Renders each row without a recycled view and joins the name and size, as in "notes.txt 10B".
	 * Sorting makes the result independent of the order of the listing.
	 */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			View row = list().getAdapter().getView(i, null, list());
			rows.add(((TextView) row.findViewById(R.id.textViewDetailName)).getText() + " "
					+ ((TextView) row.findViewById(R.id.textViewDetailSize)).getText());
		}
		Collections.sort(rows);
		return rows;
	}

	/**
	 * The index in screen.files must match the adapter position for click to hit the right row; an
	 * unknown name fails the test.
	 */
	private int position(String name) {
		for (int i = 0; i < screen.files.size(); i++) {
			if (screen.files.get(i).getName().equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name);
	}

	private void click(String name) {
		int i = position(name);
		list().performItemClick(list().getAdapter().getView(i, null, list()), i, i);
	}

	@Test
	public void walksOpensAndDeletes() throws Exception {
		// Layout: root holds e01.mkv (2048 bytes) and two folders. extras holds notes.txt (10
		// bytes) and an empty cover.jpg; more holds poster.png.
		File root = folder.newFolder("Season One");
		File sub = new File(root, "extras");
		sub.mkdir();
		File more = new File(root, "more");
		more.mkdir();
		Files.write(new File(more, "poster.png").toPath(), new byte[1]);
		Files.write(new File(root, "e01.mkv").toPath(), new byte[2048]);
		Files.write(new File(sub, "notes.txt").toPath(), new byte[10]);
		Files.write(new File(sub, "cover.jpg").toPath(), new byte[0]);
		screen = launch(BtListActivity.class, new Intent().putExtra("filePath", root.getPath()));
		// There are three entries: e01.mkv, extras and more. "e0" sorts before "ex". 2048 bytes
		// read 2.00KB: 2048/1024 = 2 with two decimals, the same text Util.convertFileSize gives
		// for these arguments.
		assertEquals(3, rows().size());
		assertEquals("e01.mkv 2.00KB", rows().get(0));

		click("e01.mkv");
		Intent video = started();
		assertEquals("video/*", video.getType());
		assertEquals(new File(root, "e01.mkv").getPath(), video.getData().getPath());

		click("extras");
		// The zero-byte cover.jpg shows the unknown-size text rather than 0B. Ten bytes are below
		// 1024, so they show whole as 10B.
		assertEquals(List.of("cover.jpg 未知大小", "notes.txt 10B"), rows());
		click("notes.txt");
		// A .txt has no video suffix and opens with its looked-up MIME type, text/plain, as in
		// Util.openFile.
		assertEquals("text/plain", started().getType());

		// The menu acts on the selected row, so the list needs focus and a selection before MENU
		// is pressed.
		list().requestFocus();
		list().setSelection(position("notes.txt"));
		press(screen, KeyEvent.KEYCODE_MENU);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.deleteCurrent).performClick();
		answerDialog("删除任务后将彻底删除文件\n确认要删除当前任务？", true);
		// Confirming removes both the file on disk and its row, leaving only cover.jpg.
		assertFalse(new File(sub, "notes.txt").exists());
		assertEquals(List.of("cover.jpg 未知大小"), rows());

		// Inside a subfolder, BACK returns to the parent listing instead of closing the screen;
		// only BACK at the root, at the end, finishes it.
		press(screen, KeyEvent.KEYCODE_BACK);
		assertEquals(3, rows().size());
		list().setSelection(position("more"));
		press(screen, KeyEvent.KEYCODE_MENU);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.deleteCurrent).performClick();
		answerDialog("删除任务后将彻底删除文件\n确认要删除当前任务？", true);
		// A folder that still holds poster.png is deleted with its content.
		assertFalse(more.exists());
		press(screen, KeyEvent.KEYCODE_MENU);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.delete).performClick();
		// Deleting all empties the root, removing the remaining file and the extras folder with
		// it.
		answerDialog("删除任务后将彻底删除文件\n确认要删除所有任务？", true);
		assertFalse(new File(root, "e01.mkv").exists());
		assertFalse(sub.exists());
		assertTrue(rows().isEmpty());

		press(screen, KeyEvent.KEYCODE_BACK);
		assertTrue(screen.isFinishing());
	}
}

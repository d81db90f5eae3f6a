package com.cyvolio.remotecontroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvolio.remotecontroll.protocol.PlanSpeed;
import com.cyvolio.remotecontroll.protocol.RemoteControllEngine;
import com.cyvolio.remotecontroll.protocol.Task;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** How the engine reports replies, failed and malformed ones included, to the screens. */
public class EngineRepliesTest extends BoxTestCase {
	private final List<Message> screen = new ArrayList<>();
	private final List<Message> global = new ArrayList<>();
	private RemoteControllEngine engine;
	private HttpServer engineInPlaceOfTheBox;
	private volatile String body;
	private volatile int status;

	/**
	 * Message.obtain(msg) keeps a copy, because the looper recycles the original after
	 * handleMessage returns and clears its fields.
	 */
	private static Handler collect(List<Message> into) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				into.add(Message.obtain(msg));
			}
		};
	}

	@Before
	public void listen() {
		// ActivateActivity's onCreate gives the engine its own handler. Setting the collector
		// afterwards makes the collector the handler the engine uses.
		launch(ActivateActivity.class);
		engine = RemoteControllEngine.getInstance(RuntimeEnvironment.getApplication());
		engine.setActivityHandler(collect(screen));
	}

	@After
	public void stopServing() {
		// Clearing body under the lock makes any request still arriving be closed with no reply
		// before the server stops.
		if (engineInPlaceOfTheBox != null) {
			synchronized (this) {
				body = null;
			}
			engineInPlaceOfTheBox.stop(0);
		}
	}

	/** Every request to the engine's port now gets this reply. */
	private void serve(int status, String body) throws Exception {
		this.status = status;
		this.body = body;
		if (engineInPlaceOfTheBox == null) {
			// The box must stop first to free port 9000; later calls only change status and body.
			box.stop();
			engineInPlaceOfTheBox = HttpServer.create(new InetSocketAddress("127.0.0.1", 9000), 0);
			engineInPlaceOfTheBox.createContext("/", ex -> {
				synchronized (this) {
					if (this.body == null) {
						ex.close();
						return;
					}
					byte[] bytes = this.body.getBytes(StandardCharsets.UTF_8);
					ex.sendResponseHeaders(this.status, bytes.length);
					ex.getResponseBody().write(bytes);
					ex.close();
				}
			});
			engineInPlaceOfTheBox.start();
		}
	}

	/**
	 * Polls through waitUntil, which runs the main looper so that queued messages reach the
	 * collector. Returning right after the remove keeps the for-each from going on over the
	 * changed list.
	 */
	private static Message next(List<Message> messages, int what) {
		Message[] found = new Message[1];
		waitUntil(() -> {
			for (Message m : messages) {
				if (m.what == what) {
					messages.remove(m);
					found[0] = m;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aFailedTaskListKeepsTheOldListAndAMalformedOneReportsMinusOne() throws Exception {
		// The first call reaches the box and gets its three example tasks, with arg1 0.
		engine.getTasks(0, 10000, 0);
		Message ok = next(screen, 2000);
		List<Task> tasks = (List<Task>) ok.obj;
		assertEquals(0, ok.arg1);
		assertEquals(3, tasks.size());
		assertEquals("Big Buck Bunny.mkv", tasks.get(0).fileName);
		assertEquals("/tmp/thunder/volumes/sda1/", tasks.get(0).filePath);

		// A reply of [7] is a result code with no list: arg1 carries 7, and obj still holds the
		// last good list of three.
		serve(200, "[7]");
		engine.getTasks(0, 10000, 0);
		Message failed = next(screen, 2000);
		assertEquals(7, failed.arg1);
		assertEquals(3, ((List<Task>) failed.obj).size());
		assertEquals("Big Buck Bunny.mkv", ((List<Task>) failed.obj).get(0).fileName);

		// A body that is not JSON gives arg1 -1, and the list handed out by the first reply is
		// left untouched.
		serve(200, "{not a list");
		engine.getTasks(0, 10000, 0);
		assertEquals(-1, next(screen, 2000).arg1);
		assertEquals(3, tasks.size());

		// The second entry has "big" where the first has a number, so arg1 is -1 and obj holds
		// only the first task.
		serve(200, "[0,2,[1,1,0,\"a\",\"%2F\",\"12\",\"3\"],[2,1,0,\"b\",\"%2F\",\"big\",\"0\"]]");
		engine.getTasks(0, 10000, 0);
		Message partial = next(screen, 2000);
		assertEquals(-1, partial.arg1);
		assertEquals(1, ((List<Task>) partial.obj).size());
		// The list that the first reply sent stays as it was.
		assertEquals(3, tasks.size());
	}

	@Test
	public void aSystemInfoThatFailsReachesOnlyTheAppAndAMalformedOneBoth() throws Exception {
		engine.setGlobalHandler(collect(global));
		// A 503 reaches only the global handler, as arg1 -1; the screen must get no such message.
		serve(503, "off");
		engine.getSystemInfo();
		assertEquals(-1, next(global, 2007).arg1);
		assertTrue(screen.stream().noneMatch(m -> m.what == 2007 && m.arg1 == -1));

		// A malformed 200 body reaches both handlers: the screen's message carries a non-null obj,
		// and the app's message has obj null.
		serve(200, "[x");
		engine.getSystemInfo();
		Message toScreen = next(screen, 2007);
		assertEquals(-1, toScreen.arg1);
		assertNotNull(toScreen.obj);
		Message toApp = next(global, 2007);
		assertEquals(-1, toApp.arg1);
		assertNull(toApp.obj);
	}

	@Test
	public void resultCodesOfTheOtherReplies() throws Exception {
		// These replies are wrapped in parentheses and start with a result code. For pause, code 3
		// becomes arg1 and obj is an empty list.
		serve(200, "([3])");
		engine.pauseTasks(Arrays.asList(11));
		Message paused = next(screen, 2001);
		assertEquals(3, paused.arg1);
		assertEquals(List.of(), paused.obj);
		// After a code of 0, the values that follow, [0, 1], become obj, one for each of the two
		// ids sent.
		serve(200, "([0,0,1])");
		engine.startTasks(Arrays.asList(11, 99));
		assertEquals(List.of(0, 1), next(screen, 2002).obj);

		// With argument 1 the reply comes as what 2004, and the three values after the code give
		// arg2 3. With argument 0 it comes as 2005, and ([2,7]) gives arg1 2 and arg2 0.
		serve(200, "([0,7,8,9])");
		engine.getTaskNum(1);
		assertEquals(3, next(screen, 2004).arg2);
		serve(200, "([2,7])");
		engine.getTaskNum(0);
		Message count = next(screen, 2005);
		assertEquals(2, count.arg1);
		assertEquals(0, count.arg2);

		// The leading 4 becomes arg1, and the PlanSpeed's startTime stays 0.
		serve(200, "[4,1,2,3,4]");
		engine.getPlanDownloadAndUploadSpeed();
		Message plan = next(screen, 2012);
		assertEquals(4, plan.arg1);
		assertEquals(0, ((PlanSpeed) plan.obj).startTime);

		// Bodies that do not parse give -1 for both unbind and bind, with or without parentheses.
		serve(200, "oops");
		engine.unbindAccount();
		assertEquals(-1, next(screen, 2008).arg1);
		serve(200, "(oops)");
		engine.userBind("tvfan", "secret");
		assertEquals(-1, next(screen, 2006).arg1);
	}
}

package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvolio.remotecontroll.MainActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * STAND-IN for the TV box's screen and remote: the README's start command. It starts the box
 * stand-in (BoxStub) with a state file, points MainActivity's account URLs at it, launches the app
 * under Robolectric from the launcher activity that the manifest declares (RcApplication created
 * by Robolectric), follows each activity that the app opens, and prints every screen, dialog and
 * toast as it changes. Keys given in -Dkeys are pressed on the screen in front, one every 1.5 s
 * after the first 6 s, as a remote sends them.
 *
 * mvn -q test -Dtest=LaunchApp [-Dstate=stubs/box-state.txt] [-Dseconds=N] [-Dkeys=RIGHT,TEXT:abc,...]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private String shown = "";
	private int toasts = 0;

	@Test
	public void launch() throws Exception {
		BoxStub box = new BoxStub(new File(System.getProperty("state", "stubs/box-state.txt")))
				.start(9000, 9988);
		MainActivity.GET_USER_TYPE_LEVEL = "http://127.0.0.1:9000/cache2?userid={0}";
		MainActivity.GET_USER_PORTRAIT = "http://127.0.0.1:9000/usrimg/{0}/100x100";
		String keyList = System.getProperty("keys", "");
		String[] keys = keyList.isEmpty() ? new String[0] : keyList.split(",");
		long seconds = Long.getLong("seconds", 10 + keys.length * 3L / 2);
		Application app = RuntimeEnvironment.getApplication();
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		int nextKey = 0;
		for (long ms = 0; ms < seconds * 1000; ms += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (nextKey < keys.length && ms >= 6000 + nextKey * 1500L) {
				String key = keys[nextKey++].trim();
				System.out.println("-- key " + key);
				if (key.startsWith("TEXT:")) {
					type(top(), key.substring(5));
				} else {
					String name = (key.matches("LEFT|RIGHT|UP|DOWN|CENTER") ? "DPAD_" : "") + key;
					press(top(), KeyEvent.class.getField("KEYCODE_" + name).getInt(null));
				}
			}
			if (!follow(app)) {
				System.out.println("-- the app has closed");
				break;
			}
			print();
		}
		box.stop();
	}

	private Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	private void open(Intent intent) throws Exception {
		if (intent.getComponent() == null) {
			System.out.println("-- the system opens " + intent);
			return;
		}
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		System.out.println("-- the app opens " + intent.getComponent().getShortClassName());
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		stack.add(Robolectric.buildActivity(cls, intent).setup());
	}

	/**
	 * Opens what the app started; closes what it finished, and resumes the screen below. False
	 * once no screen is left.
	 */
	private boolean follow(Application app) throws Exception {
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
			open(intent);
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				(wasTop ? c.pause().stop() : c).destroy();
				stack.remove(i);
				if (wasTop && !stack.isEmpty()) {
					stack.get(stack.size() - 1).restart().resume();
				}
			}
		}
		return !stack.isEmpty();
	}

	/** The root view of the window in front: the menu, else the dialog, else the activity. */
	private static View front(Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup != null && popup.isShowing() ? popup.getContentView()
				: dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
				: activity.getWindow().getDecorView();
	}

	/** Text typed on the box's keyboard into the focused field, the cursor left after it. */
	private static void type(Activity activity, String text) {
		EditText field = (EditText) front(activity).findFocus();
		field.getText().replace(field.getSelectionStart(), field.getSelectionEnd(), text);
	}

	/**
	 * A key as the window passes it on: to the dialog or menu in front, else the activity; Centre
	 * is a key down and up, as the remote sends it, and an arrow that nothing takes moves the focus.
	 */
	public static void press(Activity activity, int keyCode) {
		View root = front(activity);
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		boolean taken;
		if (root != activity.getWindow().getDecorView()) {
			taken = root.dispatchKeyEvent(down);
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
			}
			if (keyCode == KeyEvent.KEYCODE_BACK && !taken) {
				PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
				if (popup != null && popup.getContentView() == root) {
					popup.dismiss();
				} else {
					ShadowDialog.getLatestDialog().cancel();
				}
				return;
			}
		} else {
			taken = activity.dispatchKeyEvent(down);
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		}
		int direction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
				: keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
				: keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
				: keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
		View focused = root.findFocus();
		if (!taken && direction != 0 && focused != null) {
			View next = focused.focusSearch(direction);
			if (next != null) {
				next.requestFocus(direction);
			}
		}
	}

	private void print() {
		if (stack.isEmpty()) {
			return;
		}
		Activity activity = top();
		StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
		texts(activity.getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("   [dialog]");
			texts(dialog.getWindow().getDecorView(), out);
		}
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			out.append("\n   [menu]");
			texts(popup.getContentView(), out);
		}
		if (!out.toString().equals(shown)) {
			shown = out.toString();
			System.out.println(shown);
		}
		if (ShadowToast.shownToastCount() != toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("   [toast] " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** The visible texts, the focused one in brackets, and a list's rows a line each. */
	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			Adapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				out.append("\n   row").append(i == list.getSelectedItemPosition() ? "*" : "")
						.append(":");
				texts(adapter.getView(i, null, list), out);
			}
			out.append("\n");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String text = ((TextView) view).getText().toString();
			out.append(view.isFocused() ? " [" + text + "]" : " " + text);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}

/*
 * Drives the bind screen against the box. A wrong password must leave the box unbound and the
 * screen open; the right one must then bind the box, set Constant.isBind and move on to
 * MainActivity.
 */
package com.cyvolio.remotecontroll;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.cyvolio.remotecontroll.util.Constant;

import org.junit.Test;

/** The bind screen sends the account to the box and opens the main screen once bound. */
public class BindTest extends BoxTestCase {

	/**
	 * Fills both fields and clicks the bind button, which goes through onClick to the engine's
	 * userBind.
	 */
	private void bind(ActivateActivity screen, String user, String password) {
		((EditText) screen.findViewById(R.id.user_edit)).setText(user);
		((EditText) screen.findViewById(R.id.pass_edit)).setText(password);
		screen.findViewById(R.id.bangding_bt).performClick();
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheRightOneBindsTheBox() {
		// Both the box and the app flag start unbound, because BoxTestCase sets isBind to true for
		// every test.
		box.bound = false;
		Constant.isBind = false;
		ActivateActivity screen = launch(ActivateActivity.class);
		bind(screen, "tvfan", "wrong");
		waitToast("绑定失败，请检查账号和密码！");
		assertFalse(box.bound);
		assertFalse(screen.isFinishing());

		bind(screen, "tvfan", "secret");
		// Success finishes the screen, so this wait also waits out the reply's round trip before
		// the state checks.
		waitUntil(screen::isFinishing);
		assertTrue(box.bound);
		assertTrue(Constant.isBind);
		assertStarted(MainActivity.class);
	}
}

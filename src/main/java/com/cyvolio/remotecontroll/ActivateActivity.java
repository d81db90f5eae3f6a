/*
 * Collects a user name and password, asks the RemoteControllEngine singleton to bind them, and
 * reacts to the engine's reply on the main thread. onCreate adds the activity to
 * CloseActivityClass.activityList, sets RcApplication.context, wires the button and gives mHander
 * to the engine. onResume sets the handler again, so replies reach this screen whenever it is in
 * front. A zero arg1 in the reply sets Constant.isBind, starts MainActivity and finishes this
 * screen; any other value only shows the failure toast and leaves the form in place.
 */
package com.cyvolio.remotecontroll;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvolio.remotecontroll.protocol.RemoteControllEngine;
import com.cyvolio.remotecontroll.util.Constant;
import com.cyvolio.remotecontroll.util.Util;

/**
 * Binds the box to an account: the button sends the user and password to the engine, and reply
 * 2006 with arg1 0 opens the main screen.
 */
public class ActivateActivity extends Activity implements View.OnClickListener {
	private EditText userEdit;
	private EditText passEdit;
	private Button bindButton;
	private RemoteControllEngine mRemoteControl;

	/**
	 * Built during construction on the main thread, so this Handler is tied to the main looper.
	 * The engine's replies are therefore handled on the UI thread, where the toasts and the
	 * activity start are allowed.
	 */
	private Handler mHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// bind account
			case RemoteControllEngine.MSG_BIND_ACCOUNT:
				// Only 0 counts as bound; any other result, including the -1 that
				// EngineRepliesTest gets for a malformed reply, keeps the user here to try again.
				if (msg.arg1 == 0) {
					Constant.isBind = true;
					Util.showToast(ActivateActivity.this, "绑定成功", Toast.LENGTH_LONG);
					Intent intent = new Intent();
					intent.setClass(ActivateActivity.this, MainActivity.class);
					startActivity(intent);
					// Finishing after the start takes the form off the back stack, so Back from
					// the main screen does not return to it.
					finish();
				} else {
					Util.showToast(ActivateActivity.this, "绑定失败，请检查账号和密码！", Toast.LENGTH_LONG);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CloseActivityClass.activityList.add(this);
		RcApplication.context = this;
		setContentView(R.layout.activate_account);
		userEdit = (EditText) findViewById(R.id.user_edit);
		passEdit = (EditText) findViewById(R.id.pass_edit);
		bindButton = (Button) findViewById(R.id.bangding_bt);
		bindButton.setOnClickListener(this);
		mRemoteControl = RemoteControllEngine.getInstance(this);
		mRemoteControl.setActivityHandler(mHander);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mRemoteControl.setActivityHandler(mHander);
		RcApplication.context = this;
	}

	@Override
	public void onClick(View v) {
		// Only the user name is trimmed; the password is sent exactly as typed, so leading or
		// trailing spaces count. Each click sends a new request, and nothing blocks a second click
		// while one is pending.
		mRemoteControl.userBind(userEdit.getText().toString().trim(),
				passEdit.getText().toString());
	}
}

/*
 * Settings screen for a remote download box. It shows account and version info and lets the user
 * choose the maximum running task count, a download speed limit with the hours it applies, whether
 * the box service runs, and account unbinding. onResume sends queries through the shared
 * RemoteControllEngine, and its replies arrive as Messages in mHander, which fills the views and
 * the limitSpeed/startTime/endTime fields. onFocusChange records which control is focused, and
 * dispatchKeyEvent uses that to edit the hour fields with the D-pad. onPause converts the shown
 * hours to minutes and sends the plan back. A broadcast receiver registered in onResume reacts to
 * storage mount and eject events.
 */
package com.cyvolio.remotecontroll;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.remotecontroll.protocol.PlanSpeed;
import com.cyvolio.remotecontroll.protocol.RemoteControllEngine;
import com.cyvolio.remotecontroll.protocol.RemoteSystem;
import com.cyvolio.remotecontroll.util.Constant;
import com.cyvolio.remotecontroll.util.Util;

public class SettingActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, View.OnFocusChangeListener {
	private Button unmountDiskBtn;
	private Button unbindAccountBtn;
	private Button serviceBtn;
	private RemoteControllEngine mRemoteControl;
	private TextView versionText;
	private RemoteSystem systemInfo;
	/**
	 * Registered in onResume and unregistered in onDestroy; its filter matches the three media
	 * actions on file URIs.
	 */
	private UsbBroadCastReceiver mBroadcastReceiver = new UsbBroadCastReceiver();
	private ListView list_usb;
	/**
	 * Whether the box service is believed to be running. It is loaded from preferences in onCreate
	 * and flipped by the confirm dialog, and it decides both the dialog text and the action that
	 * dialog takes.
	 */
	private boolean isServiceOpen = true;
	private TextView username;
	private TextView level;
	private ImageView accountPic;
	private SeekBar speedSeekBar;
	private TextView speedText;
	private TextView taskOne, taskTwo, taskThree;
	private TextView startTimeEdit;
	private TextView endTimeEdit;
	private TextView maxTaskNum, maxSpeed, limitSpeedTime, version, unmountDisk,
			unbindAccount, serviceText;
	/**
	 * Speed limit in KB/s as convertSpeed reads it; -1 means no limit, which is the value used
	 * when the seek bar is at its maximum.
	 */
	private int limitSpeed = 0;
	/**
	 * Start and end of the limit window in local hours as shown, filled from the box's reply; 0
	 * and 24 together mean the whole day.
	 */
	private int startTime = 0;
	private int endTime = 24;
	/**
	 * Preference key for isServiceOpen; a missing key reads as true.
	 */
	public final static String IS_SERVICE_OPEN = "xl_service_enable";

	private XlPrefence mSharedPreferences = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CloseActivityClass.activityList.add(this);
		RcApplication.context = this;
		setContentView(R.layout.more_setting);
		mRemoteControl = RemoteControllEngine.getInstance(this);
		// The engine comes from getInstance and is shared, so onResume sets the handler again in
		// case another screen installed its own.
		mRemoteControl.setActivityHandler(mHander);

		systemInfo = new RemoteSystem();
		InitUI();

		mSharedPreferences = XlPrefence.getInstance(getApplicationContext());
		isServiceOpen = mSharedPreferences.getBoolean(IS_SERVICE_OPEN, true);

		// The button shows the action the next tap will perform, not the current state.
		if (isServiceOpen) {
			serviceBtn.setText("关闭");
		} else {
			serviceBtn.setText("开启");
		}
	}

	private void InitUI() {
		unmountDiskBtn = (Button) findViewById(R.id.unmountDiskBtn);
		unbindAccountBtn = (Button) findViewById(R.id.unbindAccountBtn);
		serviceBtn = (Button) findViewById(R.id.serviceBtn);
		unmountDiskBtn.setOnClickListener(this);
		unbindAccountBtn.setOnClickListener(this);
		serviceBtn.setOnClickListener(this);

		versionText = (TextView) findViewById(R.id.versionText);
		list_usb = (ListView) findViewById(R.id.list_usb);
		username = (TextView) findViewById(R.id.username);
		level = (TextView) findViewById(R.id.level);
		accountPic = (ImageView) findViewById(R.id.accountPic);
		username.setText(Constant.userinfo.username);
		level.setText("VIP" + Constant.userinfo.level);
		if (Constant.userinfo.userPic != null) {
			accountPic.setImageBitmap(Constant.userinfo.userPic);
		}

		speedSeekBar = (SeekBar) findViewById(R.id.speedSeekBar);
		speedText = (TextView) findViewById(R.id.speedText);

		taskOne = (TextView) findViewById(R.id.maxOne);
		taskTwo = (TextView) findViewById(R.id.maxTwo);
		taskThree = (TextView) findViewById(R.id.maxThree);

		// Every control gets a focus listener so that onFocusChange can highlight the matching
		// section title and track which hour field is being edited.
		taskOne.setOnFocusChangeListener(this);
		taskTwo.setOnFocusChangeListener(this);
		taskThree.setOnFocusChangeListener(this);
		speedSeekBar.setOnFocusChangeListener(this);
		unmountDiskBtn.setOnFocusChangeListener(this);
		unbindAccountBtn.setOnFocusChangeListener(this);
		serviceBtn.setOnFocusChangeListener(this);

		taskOne.setOnClickListener(this);
		taskTwo.setOnClickListener(this);
		taskThree.setOnClickListener(this);

		// The hour fields get no click listener; they are edited through D-pad keys in
		// dispatchKeyEvent.
		startTimeEdit = (TextView) findViewById(R.id.startTime);
		endTimeEdit = (TextView) findViewById(R.id.endTime);
		startTimeEdit.setOnFocusChangeListener(this);
		endTimeEdit.setOnFocusChangeListener(this);

		speedSeekBar.setOnSeekBarChangeListener(this);

		maxTaskNum = (TextView) findViewById(R.id.maxTaskNum);
		maxSpeed = (TextView) findViewById(R.id.maxSpeed);
		limitSpeedTime = (TextView) findViewById(R.id.limitSpeedTime);
		version = (TextView) findViewById(R.id.version);
		unmountDisk = (TextView) findViewById(R.id.unmountDisk);
		unbindAccount = (TextView) findViewById(R.id.unbindAccount);
		serviceText = (TextView) findViewById(R.id.serviceText);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("android.intent.action.MEDIA_EJECT");
		iFilter.addAction("android.intent.action.MEDIA_MOUNTED");
		iFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
		// Media broadcasts carry a file: data URI, so the filter must declare that scheme or these
		// actions will not match.
		iFilter.addDataScheme("file");

		registerReceiver(mBroadcastReceiver, iFilter);
		mRemoteControl.setActivityHandler(mHander);
		// These three requests are answered asynchronously in mHander, which then fills the
		// version text, the task highlight and the speed plan.
		mRemoteControl.getSystemInfoEx();
		mRemoteControl.getMaxRunnintTaskCount();
		mRemoteControl.getPlanDownloadAndUploadSpeed();
		RcApplication.context = this;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The plan is sent only when both hour fields hold text. Example: shown 8 to 20 becomes
		// (8-8+24)%24=0 and (20-8+24)%24=12, so 0 and 720 minutes are sent. Equal hours such as 5
		// and 5 become 0 to 24, which is sent as 0 and 1440 (whole day).
		if (!startTimeEdit.getText().toString().trim().equals("")
				&& !endTimeEdit.getText().toString().trim().equals("")) {
			int startTime = Integer.parseInt(startTimeEdit.getText().toString()
					.trim());
			int endTime = Integer.parseInt(endTimeEdit.getText().toString()
					.trim());
			// A typed 24 wraps to 0 here before the conversion.
			startTime = startTime % 24;
			endTime = endTime % 24;
			// Shown hours are local (UTC+8); the box stores minutes in UTC
			if ((startTime == 0 && endTime == 24) || startTime == endTime) {
				startTime = 0;
				endTime = 24;
			} else {
				startTime = (startTime - 8 + 24) % 24;
				endTime = (endTime - 8 + 24) % 24;
			}
			startTime = startTime * 60;
			endTime = endTime * 60;
			int downloadSpeed = limitSpeed;
			// A seek bar at its maximum sends -1 even if limitSpeed holds a number; the upload
			// limit is always sent as -1.
			if (speedSeekBar.getProgress() == speedSeekBar.getMax()) {
				downloadSpeed = -1;
			}
			mRemoteControl.setPlanDownloadAndUploadSpeed(downloadSpeed, -1,
					startTime, endTime);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering pairs with the registration done in onResume.
		if (mBroadcastReceiver != null) {

			unregisterReceiver(mBroadcastReceiver);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The box's count is sent here, but the highlight changes only after
		// MSG_SET_RUNNING_TASK_NUM succeeds and the count is queried again.
		case R.id.maxOne:
			mRemoteControl.setMaxRunnintTaskCount(1);
			break;
		case R.id.maxTwo:
			mRemoteControl.setMaxRunnintTaskCount(2);
			break;
		case R.id.maxThree:
			mRemoteControl.setMaxRunnintTaskCount(3);
			break;
		case R.id.unmountDiskBtn:
			Intent setintent = new Intent(
					"android.settings.MEMORY_CARD_SETTINGS");
			startActivity(setintent);
			break;
		case R.id.unbindAccountBtn:
			// When no account is bound, the button opens ActivateActivity and closes this screen
			// instead of showing the unbind dialog.
			if (Constant.isBind) {
				showUnbindDialog();
			} else {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, ActivateActivity.class);
				startActivity(intent);

				finish();
			}
			break;
		case R.id.serviceBtn:
			showConfirmDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Asks for confirmation, then toggles the box service. The branch reads the old isServiceOpen
	 * value, and the field is flipped only after the engine call and the saved preference, so
	 * button, preference and field stay in step.
	 */
	public void showConfirmDialog() {
		final MyDialog dialog = new MyDialog(SettingActivity.this,
				R.style.MyDialog, true);
		String title = "";
		if (isServiceOpen) {
			title = "关闭迅雷下载服务后将无法继续下载,确定要关闭吗？";
		} else {
			title = getResources().getString(R.string.dialogserver);
		}
		dialog.setMessage(title);
		dialog.setPositiveListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (isServiceOpen) {
					serviceBtn.setText("开启");
					mRemoteControl.closeBoxServer();
					mSharedPreferences.putBoolean(IS_SERVICE_OPEN, false);
				} else {
					serviceBtn.setText("关闭");
					mRemoteControl.openBoxServer();
					mSharedPreferences.putBoolean(IS_SERVICE_OPEN, true);
				}

				isServiceOpen = !isServiceOpen;
			}
		});
		dialog.setNegativeListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Only asks the engine to unbind; the result arrives as MSG_UNBIND_ACCOUNT in mHander, which
	 * updates Constant.isBind and leaves the screen on success.
	 */
	public void showUnbindDialog() {
		final MyDialog dialog = new MyDialog(SettingActivity.this,
				R.style.MyDialog, false);
		dialog.setMessage("您确定要解除绑定么？");
		dialog.setPositiveListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mRemoteControl.unbindAccount();
				dialog.dismiss();
			}
		});
		dialog.setNegativeListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Receives engine replies; for each message arg1 == 0 means success, and obj or arg2 carry the
	 * payload.
	 */
	private Handler mHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// system info
			case RemoteControllEngine.MSG_SYSTEM_INFO_EX:
				if (msg.arg1 == 0) {
					systemInfo = (RemoteSystem) msg.obj;
					if (systemInfo != null) {
						versionText.setText(systemInfo.version);
					}
				} else {
					Util.showToast(SettingActivity.this, "获取系统信息失败！", Toast.LENGTH_LONG);
				}
				break;
			// unbind account
			case RemoteControllEngine.MSG_UNBIND_ACCOUNT:
				// 0 unbind success
				if (msg.arg1 == 0) {
					Constant.isBind = false;
					unbindAccountBtn.setText("绑定账号");
					Util.showToast(SettingActivity.this, "解除绑定成功",
							Toast.LENGTH_LONG);

					Intent intent = new Intent();
					intent.setClass(SettingActivity.this,
							FirstUseFlipActivity.class);
					startActivity(intent);

					SettingActivity.this.finish();
				} else {
					Util.showToast(SettingActivity.this, "解除绑定失败",
							Toast.LENGTH_LONG);
				}
				break;
			// max running task count received
			case RemoteControllEngine.MSG_GET_RUNNING_TASK_NUM:
				if (msg.arg1 == 0) {
					selectTask(msg.arg2);
				} else {
					// On a failed query the highlight falls back to one task.
					selectTask(1);
				}
				break;
			// max running task count set
			case RemoteControllEngine.MSG_SET_RUNNING_TASK_NUM:
				if (msg.arg1 == 0) {
					mRemoteControl.getMaxRunnintTaskCount();
				}
				break;

			// speed plan received
			case RemoteControllEngine.MSG_GET_PLAN_DOWNLOAD_UPLOAD_SPEED:
				if (msg.arg1 == 0) {
					PlanSpeed mPlanSpeed = (PlanSpeed) msg.obj;
					if (mPlanSpeed != null) {
						// The box sends minutes in UTC; they are divided to hours and shifted by
						// +8 for display. Example: 0 and 720 give 0 and 12, shown as 8 and 20. A
						// reply of 0 and 1440 gives 0 and 24, kept as the whole day.
						startTime = mPlanSpeed.startTime / 60;
						endTime = mPlanSpeed.endTime / 60;
						if ((startTime == 0 && endTime == 24)
								|| startTime == endTime) {
							startTime = 0;
							endTime = 24;
						} else {
							startTime = (startTime + 8 + 24) % 24;
							endTime = (endTime + 8 + 24) % 24;
						}
						startTimeEdit.setText(startTime + "");
						endTimeEdit.setText(endTime + "");

						if (mPlanSpeed.downloadSpeed != -1) {
							limitSpeed = mPlanSpeed.downloadSpeed;
							// Each seek bar step is 32 KB/s, so 1280 gives progress 40. Setting
							// progress can fire onProgressChanged, which recomputes limitSpeed as
							// progress*32 and drops any remainder (100 becomes 96).
							speedSeekBar.setProgress(limitSpeed / 32);
							String speedStr = convertSpeed(limitSpeed) + "/s";
							speedText.setText(speedStr);
						} else {
							speedSeekBar.setProgress(speedSeekBar.getMax());
							speedText.setText("不限速");
						}
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Gives the chosen count the selected background and the other two the normal one; values
	 * outside 1 to 3 leave all three unchanged.
	 */
	public void selectTask(int num) {
		switch (num) {
		case 1:
			taskOne.setBackgroundResource(R.drawable.task_num_choosed_bkg_selector);
			taskTwo.setBackgroundResource(R.drawable.task_num_bkg_selector);
			taskThree.setBackgroundResource(R.drawable.task_num_bkg_selector);
			break;
		case 2:
			taskOne.setBackgroundResource(R.drawable.task_num_bkg_selector);
			taskTwo.setBackgroundResource(R.drawable.task_num_choosed_bkg_selector);
			taskThree.setBackgroundResource(R.drawable.task_num_bkg_selector);
			break;
		case 3:
			taskOne.setBackgroundResource(R.drawable.task_num_bkg_selector);
			taskTwo.setBackgroundResource(R.drawable.task_num_bkg_selector);
			taskThree.setBackgroundResource(R.drawable.task_num_choosed_bkg_selector);
			break;
		default:
			break;
		}
	}

	/**
	 * Number mode is toggled with the center key while an hour field has focus; in that mode up
	 * and down change the hour instead of moving focus.
	 */
	private boolean isSelectNumberMode = false;
	private boolean isNumberTextFocus = false;
	/**
	 * Set by onFocusChange: 0 while the start field has focus, 1 while the end field has focus, -1
	 * otherwise.
	 */
	private int currentIncrease = 0;// 0 start, 1 end

	/**
	 * Handles D-pad editing of the limit hours before normal dispatch. Returning true consumes the
	 * key; falling through to super keeps default focus movement and back handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {

			// Left and right jump between the two hour fields only when one of them has focus
			// (currentIncrease 0 or 1).
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (currentIncrease == 1) {
					startTimeEdit.requestFocus();
					return result;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (currentIncrease == 0) {
					endTimeEdit.requestFocus();
					return result;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Down lowers the focused hour by one and stops at 0; up raises it and stops at
				// 24.
				if (isSelectNumberMode) {
					if (currentIncrease == 0) {
						int num = Integer.parseInt(startTimeEdit.getText()
								.toString());
						if (num > 0) {
							startTimeEdit.setText((num - 1) + "");
						}
						return result;
					} else if (currentIncrease == 1) {
						int num = Integer.parseInt(endTimeEdit.getText()
								.toString());
						if (num > 0) {
							endTimeEdit.setText((num - 1) + "");
						}
						return result;
					}
					return result;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				if (isSelectNumberMode) {
					if (currentIncrease == 0) {
						int num = Integer.parseInt(startTimeEdit.getText()
								.toString());
						if (num < 24) {
							startTimeEdit.setText((num + 1) + "");
						}
						return result;
					} else if (currentIncrease == 1) {
						int num = Integer.parseInt(endTimeEdit.getText()
								.toString());
						if (num < 24) {
							endTimeEdit.setText((num + 1) + "");
						}
						return result;
					}
					return result;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// Center toggles number mode only on an hour field; on any other view it clears
				// the mode and still goes on to normal dispatch (the clicked control still acts).
				if (isNumberTextFocus) {
					isSelectNumberMode = !isSelectNumberMode;
					if (isSelectNumberMode) {
						if (currentIncrease == 0) {
							Util.showToast(SettingActivity.this, "上下键切换数字",
									Toast.LENGTH_SHORT);
						} else {
							Util.showToast(SettingActivity.this, "上下键切换时间数字",
									Toast.LENGTH_SHORT);
						}
					}
					break;
				}
				isSelectNumberMode = false;
				break;
			case KeyEvent.KEYCODE_BACK:
				// Back first leaves number mode, then hides the USB list if it has focus; only
				// when neither applies does it reach the default back handling.
				if (isSelectNumberMode) {
					isSelectNumberMode = false;
					return result;
				}
				if (list_usb.hasFocus()) {
					list_usb.setVisibility(View.INVISIBLE);
					return result;
				}
				break;
			}
		}
		result = super.dispatchKeyEvent(event);
		return result;
	}

	/**
	 * Sets all seven section titles to the light colour and normal weight, so that onFocusChange
	 * can then highlight exactly one of them.
	 */
	private void resetTitleColorAndStyle() {

		TextPaint tp = maxTaskNum.getPaint();
		maxTaskNum.setTextColor(getResources().getColor(R.color.light_white));
		tp.setFakeBoldText(false);
		tp = maxSpeed.getPaint();
		maxSpeed.setTextColor(getResources().getColor(R.color.light_white));
		tp.setFakeBoldText(false);
		tp = limitSpeedTime.getPaint();
		limitSpeedTime
				.setTextColor(getResources().getColor(R.color.light_white));
		tp.setFakeBoldText(false);
		tp = version.getPaint();
		version.setTextColor(getResources().getColor(R.color.light_white));
		tp.setFakeBoldText(false);
		tp = unmountDisk.getPaint();
		unmountDisk.setTextColor(getResources().getColor(R.color.light_white));
		tp.setFakeBoldText(false);
		tp = unbindAccount.getPaint();
		unbindAccount.setTextColor(getResources().getColor(R.color.light_white));
		tp.setFakeBoldText(false);
		tp = serviceText.getPaint();
		serviceText.setTextColor(getResources().getColor(R.color.light_white));
		tp.setFakeBoldText(false);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Cleared on every focus change, including focus loss, so number mode stays tied to an
		// hour field only while it has focus.
		isNumberTextFocus = false;
		currentIncrease = -1;
		if (hasFocus) {
			switch (v.getId()) {
			case R.id.unmountDiskBtn:
				resetTitleColorAndStyle();
				unmountDisk.setTextColor(getResources().getColor(R.color.white));
				TextPaint tp = unmountDisk.getPaint();
				tp.setFakeBoldText(true);
				break;
			case R.id.unbindAccountBtn:
				resetTitleColorAndStyle();
				unbindAccount.setTextColor(getResources().getColor(
						R.color.white));
				tp = unbindAccount.getPaint();
				tp.setFakeBoldText(true);
				break;
			case R.id.serviceBtn:
				resetTitleColorAndStyle();
				serviceText.setTextColor(getResources().getColor(R.color.white));
				tp = serviceText.getPaint();
				tp.setFakeBoldText(true);
				break;
			case R.id.speedSeekBar:
				resetTitleColorAndStyle();
				maxSpeed.setTextColor(getResources().getColor(R.color.white));
				tp = maxSpeed.getPaint();
				tp.setFakeBoldText(true);
				break;
			case R.id.startTime:
				resetTitleColorAndStyle();
				limitSpeedTime.setTextColor(getResources().getColor(
						R.color.white));
				tp = limitSpeedTime.getPaint();
				tp.setFakeBoldText(true);
				isNumberTextFocus = true;
				currentIncrease = 0;
				break;
			case R.id.endTime:
				resetTitleColorAndStyle();
				limitSpeedTime.setTextColor(getResources().getColor(
						R.color.white));
				tp = limitSpeedTime.getPaint();
				tp.setFakeBoldText(true);
				isNumberTextFocus = true;
				currentIncrease = 1;
				break;
			// All three task count buttons highlight the same section title.
			case R.id.maxOne:
				resetTitleColorAndStyle();
				maxTaskNum.setTextColor(getResources().getColor(R.color.white));
				tp = maxTaskNum.getPaint();
				tp.setFakeBoldText(true);
				break;
			case R.id.maxTwo:
				resetTitleColorAndStyle();
				maxTaskNum.setTextColor(getResources().getColor(R.color.white));
				tp = maxTaskNum.getPaint();
				tp.setFakeBoldText(true);
				break;
			case R.id.maxThree:
				resetTitleColorAndStyle();
				maxTaskNum.setTextColor(getResources().getColor(R.color.white));
				tp = maxTaskNum.getPaint();
				tp.setFakeBoldText(true);
				break;
			default:
				isNumberTextFocus = false;
				currentIncrease = -1;
				break;
			}
		}
	}

	/**
	 * The first progress callback only clears this flag. When it comes from the reply handler's
	 * setProgress, the handler has already set limitSpeed and the label itself.
	 */
	private boolean isFirst = true;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (!isFirst) {
			// Example: progress 40 gives 1280, shown as "1.25M/s"; at the bar's maximum,
			// limitSpeed becomes -1 and the label shows no limit.
			int speed = progress * 32;
			limitSpeed = speed;
			String speedStr = convertSpeed(speed) + "/s";
			speedText.setText(speedStr);
			if (progress == seekBar.getMax()) {
				limitSpeed = -1;
				speedText.setText("不限速");
			}
		}
		isFirst = false;
	}

	/**
	 * Formats a KB value. Values above 1024 are divided by 1024 and cut, not rounded, to two
	 * decimals: 1300/1024=1.2695 becomes 1.26M. Exactly 1024 stays "1024KB".
	 */
	public String convertSpeed(int speed) {
		String baseUnit = "M";
		String str = "";
		if (speed > 1024) {
			float s = speed / 1024f;
			s = (int) (s * 100) / 100f;
			str = s + baseUnit;
		} else {
			str = speed + "KB";
		}
		return str;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * On eject or unmount it brings SettingActivity to the front and shows a toast; on mount it
	 * only shows a toast.
	 */
	public class UsbBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Intent intentBack = new Intent();
			intentBack.setClass(context, SettingActivity.class);
			// NEW_TASK is needed because the receiver's context may not be an Activity.
			intentBack.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String action = intent.getAction();

			if (action.equals("android.intent.action.MEDIA_EJECT")) {
				context.startActivity(intentBack);
				Util.showToast(context, "硬盘已拔出！", Toast.LENGTH_LONG);
			} else if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
				Util.showToast(context, "硬盘已连接", Toast.LENGTH_LONG);
			} else if (action.equals("android.intent.action.MEDIA_UNMOUNTED")) {
				context.startActivity(intentBack);
				Util.showToast(context, "硬盘已拔出!", Toast.LENGTH_LONG);
			}

		}
	}
}

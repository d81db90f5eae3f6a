/*
 * Splash screen that routes the user to the main screen or to the first-use flow once the
 * remote-control engine reports system info. Each resume registers the UI handler with the engine
 * and, one second later, asks it for system info. A successful reply is stored globally and
 * checked for binding state: with the network up the current binding decides, and without it any
 * past binding does. Bound devices go through a version check in preferences whose result is
 * bounced through a background looper back to the UI handler as a delayed screen switch.
 */
package com.cyvolio.remotecontroll;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.cyvolio.remotecontroll.protocol.RemoteControllEngine;
import com.cyvolio.remotecontroll.protocol.SystemInfo;
import com.cyvolio.remotecontroll.util.Constant;
import com.cyvolio.remotecontroll.util.Util;

public class LoadingActivity extends Activity{
	private static final int INIT_IS_FIRST_OPEN = 100;
    private static final int GOTO_FLIPACTIVITY = 101;
    private static final int INIT_ENGINE = 102;
    private static final int GOTO_MAINACTIVITY = 103;
		
	public final static int GET_SYSTEM_INFO = 1500;
	
	public final static String CURRENT_VERSION = "current_version";
	private XlPrefence mSharedPreferences = null;
	/**
	 * Holds 0 (no upgrade) or 1 (upgrade); a stored version newer than the running one leaves the
	 * previous value, which starts at 0.
	 */
	private int intall_state = 0;
	
	private RemoteControllEngine mRemoteControl;
	private ThreadHandler asyncThreadHandler;
	/**
	 * Runs on the main looper, so it may start activities; it receives both the local routing
	 * messages and engine replies.
	 */
	private Handler loadingCompleteHandler = new Handler(){
		public void handleMessage(Message msg) {
			Intent intent = new Intent();	
			switch (msg.what) {
			
			case INIT_IS_FIRST_OPEN:
			{	
				int version_code = Util.getVerCode(getApplicationContext());
				
				int last_used_version = mSharedPreferences.getInt(CURRENT_VERSION, 0);
				
				//版本号相同不升级
				if(last_used_version == version_code){
					intall_state = 0;
				}
				//版本号不相同升级提示
				else if(last_used_version < version_code){
					intall_state = 1;
					mSharedPreferences.putInt(CURRENT_VERSION, version_code);
				}
				
				// 发送初始化引擎的message
				Message initEngineMsg = asyncThreadHandler
						.obtainMessage(INIT_ENGINE);
				initEngineMsg.arg1 = intall_state;
				initEngineMsg.sendToTarget();
			}
				break;
			case GOTO_FLIPACTIVITY:
				intent.setClass(LoadingActivity.this, FirstUseFlipActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_between_interface_right_in, R.anim.translate_between_interface_left_out);
				break;
			case GOTO_MAINACTIVITY:
				intent.setClass(LoadingActivity.this, MainActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_between_interface_right_in, R.anim.translate_between_interface_left_out);
				break;
				
			case GET_SYSTEM_INFO:
				mRemoteControl.getSystemInfo();
				break;
				
			// 引擎返回系统信息
			case RemoteControllEngine.MSG_SYSTEM_INFO:
				// Replies with a nonzero arg1 are ignored, leaving the handler registered so a
				// later reply can still route.
				if (msg.arg1 == 0) {
					// The replies to RcApplication's polls reach this handler too: drop the others
					// and stop listening, so that one resume routes once, not once per reply.
					removeMessages(RemoteControllEngine.MSG_SYSTEM_INFO);
					mRemoteControl.setActivityHandler(null);
					// Saved in the shared constant so later screens can read the same system info.
					Constant.systemInfo = (SystemInfo) msg.obj;
					
					if (Util.isNetworkAvailable(LoadingActivity.this)) {
						// 判断是否已经绑定，如果已绑定进入主界面，如果没有绑定进入流程界面
						if (Constant.systemInfo.isBind) {
							loadingCompleteHandler.obtainMessage(INIT_IS_FIRST_OPEN).sendToTarget();
						} else {
							intent.setClass(LoadingActivity.this,
									FirstUseFlipActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.translate_between_interface_right_in,
									R.anim.translate_between_interface_left_out);
						}
					} else {
						// 判断以前是不是绑定过，如果绑定过，可以进入主界面，如果没有绑定过就进入流程界面
						if (Constant.systemInfo.isBoxEverBinded) {
							loadingCompleteHandler.obtainMessage(INIT_IS_FIRST_OPEN).sendToTarget();
						} else {
							intent.setClass(LoadingActivity.this, FirstUseFlipActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.translate_between_interface_right_in,
									R.anim.translate_between_interface_left_out);
						}
					}
				}
			}
		}
	};     
    
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CloseActivityClass.activityList.add(this);
		RcApplication.context = this;
		
		setContentView(R.layout.loading);
		
		HandlerThread async_thread = new HandlerThread("handler_thread");
		async_thread.start();
		asyncThreadHandler = new  ThreadHandler(async_thread.getLooper());

		mSharedPreferences = XlPrefence.getInstance(getApplicationContext());
		
		// The engine instance is created here but only told about the handler in onResume, so
		// replies start arriving after the screen is visible.
		mRemoteControl = RemoteControllEngine.getInstance(this);
		
		RcApplication.startPlaysound.play();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Quitting the background looper drops any INIT_ENGINE still queued, so no screen switch
		// is scheduled after destroy.
		asyncThreadHandler.getLooper().quit();
	}
	
	protected void onResume() {
		super.onResume();
		
		// The handler is registered before the delayed request is queued, so the reply to that
		// request reaches this activity.
		mRemoteControl.setActivityHandler(loadingCompleteHandler);
		
		final Message getSystemInfoMsg = loadingCompleteHandler.obtainMessage();
		getSystemInfoMsg.what = GET_SYSTEM_INFO;
		loadingCompleteHandler.sendMessageDelayed(getSystemInfoMsg, 1000);
		RcApplication.context = this;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of Back is consumed; the matching key-up falls through to the default
		// dispatch.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			showExitDialog();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	public void showExitDialog(){
		final MyDialog dialog = new MyDialog(LoadingActivity.this, R.style.MyDialog, true);
		dialog.setMessage("您确定要退出程序吗？");

		dialog.setPositiveListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishes this screen, plays the shutdown sound, closes the tracked activities
				// and then kills the process, so nothing after these calls runs.
				dialog.dismiss();
				finish();
				RcApplication.shutdownPlaysound.play();
				CloseActivityClass.exitClient(LoadingActivity.this);
				RcApplication.sApplication.killSelf();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		dialog.setNegativeListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	/**
	 * Does no engine work itself: it only turns the upgrade flag into a delayed screen switch
	 * posted back to the UI handler.
	 */
	private class ThreadHandler extends Handler {

		public ThreadHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {

			case INIT_ENGINE: {

				if (msg.arg1 == 1) {
					loadingCompleteHandler.sendEmptyMessageDelayed(GOTO_FLIPACTIVITY, 300);
				} else {
					loadingCompleteHandler.sendEmptyMessageDelayed(GOTO_MAINACTIVITY, 800);
				}
			}
				break;

			default:
				break;
			}
		}

	}
	
}

/*
 * Acts as the remote-control home screen. A `Timer` polls the remote engine every ten seconds, and
 * results come back as messages to `mHander`, which updates the user name, the status text and the
 * task-count labels. The disk and network flags in the latest `SystemInfo` decide how the task
 * buttons are styled on focus and whether a click opens the next screen. The first bound system
 * info starts two one-time `AsyncTask` downloads, one for the user's level and one for the
 * portrait. The back key and the service flag each open a two-button dialog.
 */
package com.cyvolio.remotecontroll;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.remotecontroll.protocol.RemoteControllEngine;
import com.cyvolio.remotecontroll.protocol.SystemInfo;
import com.cyvolio.remotecontroll.protocol.UserInfo;
import com.cyvolio.remotecontroll.util.Constant;
import com.cyvolio.remotecontroll.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;


public class MainActivity extends Activity implements OnFocusChangeListener, OnClickListener{
	/**
	 * Code that `mHander` handles by calling `getSystemInfo`; it must differ from the engine's
	 * `MSG_` codes, because duplicate case labels in the same switch do not compile.
	 */
	final public static int GET_SYSTEM_INFO = 1500;
	/**
	 * `MessageFormat` pattern whose `{0}` `getUserInfo` replaces with the user id;
	 * `AnsyGetTypeAndLevel` reads the response body as `key=value` pairs joined by `&`.
	 */
	public static String GET_USER_TYPE_LEVEL = "http://cache2.vip.remote.example:80/cache2?userid={0}";
	/**
	 * Portrait pattern, also filled with the user id; `AnsyGetPic` decodes the whole response body
	 * as one bitmap.
	 */
	public static String GET_USER_PORTRAIT = "http://img.user.portrait.example/usrimg/{0}/100x100";
	/**
	 * Latest snapshot from the engine, replaced when `MSG_SYSTEM_INFO` arrives with `arg1` 0;
	 * `onFocusChange` and `onClick` read its disk and network flags, which are those of a fresh
	 * `SystemInfo` until the first reply.
	 */
	private SystemInfo systemInfo = new SystemInfo();
	Button finishButton;
	Button downButton;
	Button settingButton;
	private TextView username;
	private TextView level;
	private ImageView accountPic;
	private TextView netText;
	/**
	 * Index 0 is the finished label, 1 the downloading label and 2 the setting label; the handler
	 * and focus code rely on this order.
	 */
	private TextView [] textViews;
	
	/**
	 * Preference key for the service on/off flag; a missing key reads as true in `onCreate`.
	 */
	static public final String IS_SERVICE_OPEN = "xl_service_enable";
	private RemoteControllEngine mRemoteControl;
	/**
	 * Length of `textViews`; it must be at least 3 because `InitUI` fills index 2.
	 */
	private int num = 3;
	/**
	 * Mirrors the stored preference; `showConfirmDialog` picks its message and action from it and
	 * flips it after the positive button.
	 */
	private boolean isServiceOpen = true;
	
	/**
	 * Makes the user-info downloads start only once per activity instance, not on every ten-second
	 * poll that reports a bound device.
	 */
	private boolean hasGetUserInfo = false;
	private int currentTab = -1;
	private XlPrefence mSharedPreferences = null;
	/**
	 * Created on the thread that builds the activity, so `handleMessage` runs on the main looper
	 * and may touch views; engine replies and timer ticks are all funnelled through it.
	 */
	private Handler mHander = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){

				// system info result from the remote engine
				case RemoteControllEngine.MSG_SYSTEM_INFO:
					// `arg1` 0 is taken as success; any other value only shows a toast and keeps
					// the previous snapshot.
					if(msg.arg1 == 0)
					{
						systemInfo = (SystemInfo)msg.obj;
						if(systemInfo != null)
							Constant.systemInfo = systemInfo;
						// An unbound snapshot still replaces `systemInfo`, but only a bound one
						// copies the user fields and updates the name and status text.
						if(systemInfo.isBind){
							Constant.isBind = systemInfo.isBind;
							Constant.userinfo.username = systemInfo.username;
							Constant.userinfo.userid = systemInfo.userid;
							username.setText(systemInfo.username);
							// The disk check comes first, so when both disk and network are down
							// only the disk message is shown.
							if(!systemInfo.isDiskEnable){
								netText.setVisibility(View.VISIBLE);
								netText.setText("硬盘无连接");
							}else if(!systemInfo.isNetWorkEnable){
								netText.setVisibility(View.VISIBLE);
								netText.setText("网络无连接");
							}else{
								netText.setVisibility(View.INVISIBLE);
							}
							if(hasGetUserInfo == false){
								getUserInfo(systemInfo.userid);
								hasGetUserInfo = true;
							}
						}					
					}else{
						Util.showToast(MainActivity.this, "获取系统信息失败！", Toast.LENGTH_LONG);
					}
					
					break;
				// number of finished tasks
				case RemoteControllEngine.MSG_GET_FINISHED_TASK_NUM:
					// `arg2` carries the count; for example, `arg2` = 3 puts 3 in the label's
					// parentheses and hides `netText`, while 0 shows `netText` again.
					if(msg.arg1 == 0){
						textViews[0].setText("已完成("+msg.arg2 +")");
						if(msg.arg2 > 0){
							netText.setVisibility(View.INVISIBLE);
							// Only a focused button is restyled here; an unfocused one keeps its
							// look until `onFocusChange` runs.
							if(finishButton.hasFocus()){
								finishButton.setBackgroundResource(R.drawable.bind_finish_focus);
								textViews[0].setTextColor(getResources().getColor(R.color.green));
							}
						}else{
							netText.setVisibility(View.VISIBLE);
							if(finishButton.hasFocus()){
								finishButton.setBackgroundResource(R.drawable.unbind_finish_focus);
								textViews[0].setTextColor(getResources().getColor(R.color.white));
							}
						}
					}
					break;
				// number of downloading tasks
				case RemoteControllEngine.MSG_GET_DOWNLOADING_TASK_NUM:
					// Same handling as the finished count, applied to the downloading button and
					// label index 1.
					if(msg.arg1 == 0){
						textViews[1].setText("正在下载("+msg.arg2 +")");
						if(msg.arg2 > 0){
							netText.setVisibility(View.INVISIBLE);
							if(downButton.hasFocus()){
								downButton.setBackgroundResource(R.drawable.bind_down_focus);
								textViews[1].setTextColor(getResources().getColor(R.color.green));
							}
						}else{
							netText.setVisibility(View.VISIBLE);
							if(downButton.hasFocus()){
								downButton.setBackgroundResource(R.drawable.unbind_down_focus);
								textViews[1].setTextColor(getResources().getColor(R.color.white));
							}
						}
					}
					break;
				case GET_SYSTEM_INFO: 
					getSystemInfo();
					break;
				default:
					break;
			}
		}
		
	};
	
	private void getUserInfo(int userid){
		// Appending `""` passes a `String`, so `MessageFormat` inserts the digits as-is; an
		// `Integer` such as 1234567 would be formatted with grouping, e.g. `1,234,567`.
		String url = MessageFormat.format(GET_USER_TYPE_LEVEL, userid+"");
		String picUrl = MessageFormat.format(GET_USER_PORTRAIT, userid + "");
		// The two tasks run independently, and each updates only its own view in `onPostExecute`.
		AnsyGetTypeAndLevel task = new AnsyGetTypeAndLevel();
		task.execute(url);
		AnsyGetPic picTask = new AnsyGetPic();
		picTask.execute(picUrl);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CloseActivityClass.activityList.add(this);
		Constant.isActivatePage = false;
		RcApplication.context = MainActivity.this;
		// Must run before `InitUI`, because `findViewById` returns views only after the layout is
		// inflated.
		setContentView(R.layout.activity_main);
		InitUI();
		mRemoteControl = RemoteControllEngine.getInstance(this);
		// Set again in `onResume` each time the activity returns to the foreground.
		mRemoteControl.setActivityHandler(mHander);
		systemInfo = new SystemInfo();
		
	        mSharedPreferences = XlPrefence.getInstance(getApplicationContext());
	        isServiceOpen = mSharedPreferences.getBoolean(IS_SERVICE_OPEN, true);
	        // With the service stored as off, the dialog shows the string resource and its
	        // positive button reopens the service.
	        if (isServiceOpen == false) {
	        	showConfirmDialog();
	        }
	}
	
	private void getSystemInfo(){		
		mRemoteControl.getSystemInfo();
	}
	
	private void InitUI(){
		textViews = new TextView[num];
		finishButton = (Button)findViewById(R.id.finishedIcon);
		downButton = (Button)findViewById(R.id.downloadingIcon);
		settingButton = (Button)findViewById(R.id.settingIcon);
		finishButton.setOnClickListener(this);
		downButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		finishButton.setOnFocusChangeListener(this);
		downButton.setOnFocusChangeListener(this);
		settingButton.setOnFocusChangeListener(this);
		textViews[0] = (TextView)findViewById(R.id.finishedText);
		textViews[1] = (TextView)findViewById(R.id.downloadingText);
		textViews[2] = (TextView)findViewById(R.id.settingText);
		
		username = (TextView)findViewById(R.id.username);
		level  = (TextView)findViewById(R.id.level);
		accountPic = (ImageView)findViewById(R.id.accountPic);
		netText = (TextView)findViewById(R.id.netText);
		// Shows the values cached in `Constant.userinfo`, possibly from an earlier instance, until
		// the network downloads finish.
		username.setText(Constant.userinfo.username);
		level.setText("VIP"+Constant.userinfo.level);
		if(Constant.userinfo.userPic != null)
			accountPic.setImageBitmap(Constant.userinfo.userPic);
		
			// Initial focus goes to the finished button, and its label is made green to match its
			// focused look.
			finishButton.requestFocus();
			textViews[0].setTextColor(getResources().getColor(R.color.green));
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch(v.getId()){
			case R.id.downloadingIcon:
				if(hasFocus){
					if(!systemInfo.isDiskEnable){
						downButton.setBackgroundResource(R.drawable.unbind_down_focus);
						textViews[1].setTextColor(getResources().getColor(R.color.white));
					}else if(!systemInfo.isNetWorkEnable){
						downButton.setBackgroundResource(R.drawable.unbind_down_focus);
						textViews[1].setTextColor(getResources().getColor(R.color.white));
					}else{
						downButton.setBackgroundResource(R.drawable.bind_down_focus);
						textViews[1].setTextColor(getResources().getColor(R.color.green));
					}
				}else{
					if(!systemInfo.isDiskEnable){
						downButton.setBackgroundResource(R.drawable.unbind_down_nomal);
						textViews[1].setTextColor(getResources().getColor(R.color.gray));
					}else if(!systemInfo.isNetWorkEnable){
						downButton.setBackgroundResource(R.drawable.unbind_down_nomal);
						textViews[1].setTextColor(getResources().getColor(R.color.gray));
					}else{
						downButton.setBackgroundResource(R.drawable.bind_down_nomal);
						textViews[1].setTextColor(getResources().getColor(R.color.white));
					}
				}
				
				break;
			case R.id.settingIcon:
				if(hasFocus){
					textViews[2].setTextColor(getResources().getColor(R.color.green));
				}else{
					textViews[2].setTextColor(getResources().getColor(R.color.white));
				}
				
				break;
			case R.id.finishedIcon:
				if(hasFocus){
					if(!systemInfo.isDiskEnable){
						finishButton.setBackgroundResource(R.drawable.unbind_finish_focus);
						textViews[0].setTextColor(getResources().getColor(R.color.white));
					}else if(!systemInfo.isNetWorkEnable){
						finishButton.setBackgroundResource(R.drawable.unbind_finish_focus);
						textViews[0].setTextColor(getResources().getColor(R.color.white));
					}else{
						finishButton.setBackgroundResource(R.drawable.bind_finish_focus);
						textViews[0].setTextColor(getResources().getColor(R.color.green));
					}
				}else{
					if(!systemInfo.isDiskEnable){
						finishButton.setBackgroundResource(R.drawable.unbind_finish_nomal);
						textViews[0].setTextColor(getResources().getColor(R.color.gray));
					}else if(!systemInfo.isNetWorkEnable){
						finishButton.setBackgroundResource(R.drawable.unbind_finish_nomal);
						textViews[0].setTextColor(getResources().getColor(R.color.gray));
					}else{
						finishButton.setBackgroundResource(R.drawable.bind_finish_nomal);
						textViews[0].setTextColor(getResources().getColor(R.color.white));
					}
				}
				
				break;
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mRemoteControl.setActivityHandler(mHander);
		RcApplication.context = MainActivity.this;
		Message msg = mHander.obtainMessage();
		msg.what = GET_SYSTEM_INFO;
		// A request goes out after 100 ms, and the timer started next also posts one immediately
		// at 0 delay, so two requests can arrive close together.
		mHander.sendMessageDelayed(msg, 100);
		startUpdateSystemInfoTimer();
	}
	
	public void startUpdateSystemInfoTimer()
	{
		// The null check makes repeated calls start only one `Timer`; the first run is immediate,
		// then every 10000 ms.
		if(mSystemInfoUpdateTimer == null)
		{
			mSystemInfoUpdateTimer = new Timer();
			mSystemInfoUpdateTimer.schedule(new SystemInfoTimerTask(), 0, 10000);
		}
	}
	
	public void stopUpdateSystemInfoTimer()
	{
		if(mSystemInfoUpdateTimer != null)
		{
			// A cancelled `Timer` cannot take new tasks, so the field is cleared and the next
			// start builds a new one.
			mSystemInfoUpdateTimer.cancel();
			mSystemInfoUpdateTimer = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling while the screen is not in front; `onResume` restarts it.
		stopUpdateSystemInfoTimer();
	}
	

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch(v.getId()){
			case R.id.downloadingIcon:
				if(!systemInfo.isNetWorkEnable){
					Util.showToast(this, "网络无连接，请检查您的网络状态!", Toast.LENGTH_LONG);
				}else if(!systemInfo.isDiskEnable){
					Util.showToast(this, "未检测到连接中的硬盘,请检查您的硬盘状态！", Toast.LENGTH_LONG);
				}else{
					intent.setClass(this, DownloadingTaskActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.settingIcon:
				intent.setClass(this, SettingActivity.class);
				startActivity(intent);
				break;
			case R.id.finishedIcon:
				if(!systemInfo.isDiskEnable){
					Util.showToast(this, "未检测到连接中的硬盘,请检查您的硬盘状态！", Toast.LENGTH_LONG);
				}else{
					intent.setClass(this, FinishedTaskActivity.class);
					startActivity(intent);
				}
				break;
		}
		
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		// Only the back key's `ACTION_DOWN` is consumed to show the exit dialog; its `ACTION_UP`
		// falls through into `default` and goes to `super` like every other key.
		switch(event.getKeyCode()){
			case KeyEvent.KEYCODE_BACK:
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				showExitDialog();
				return true;
			}
			default:
				flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}
	
	public void showExitDialog() {

		final MyDialog dialog = new MyDialog(this, R.style.MyDialog, true);
		dialog.setMessage("您确定要退出程序吗？");
		// Dismisses the dialog and finishes the activity, plays the shutdown sound, then runs the
		// client exit and application cleanup before killing this process, which ends the app.
		dialog.setPositiveListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
				RcApplication.shutdownPlaysound.play();
				CloseActivityClass.exitClient(MainActivity.this);
				RcApplication.sApplication.killSelf();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		dialog.setNegativeListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	public void showConfirmDialog(){
		final MyDialog dialog = new MyDialog(this, R.style.MyDialog, true);
		String message ;
		if(isServiceOpen){
			message = "关闭迅雷下载服务后将无法继续下载,确定要关闭吗？";
		}else{
			message = getResources().getString(R.string.dialogserver);
		}
		dialog.setMessage(message);
		dialog.setPositiveListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Calls the engine to close or open the service and stores the matching flag, so
				// the next `onCreate` reads the new state.
				if(isServiceOpen){
					mRemoteControl.closeBoxServer();
					mSharedPreferences.putBoolean(IS_SERVICE_OPEN, false);
				}else{
					mRemoteControl.openBoxServer();
					mSharedPreferences.putBoolean(IS_SERVICE_OPEN, true);
				}
				// Flipped after the preference is written, so the field and the stored value agree
				// again.
				isServiceOpen = !isServiceOpen;
			}
		});
		dialog.setNegativeListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Null while polling is stopped; `start` and `stop` use it as the running marker.
	 */
	private Timer mSystemInfoUpdateTimer = null;
	private class SystemInfoTimerTask extends TimerTask {

		@Override
		public void run() {
			Message msg = mHander.obtainMessage();
			msg.what = GET_SYSTEM_INFO;
			msg.sendToTarget();
			mRemoteControl.getTaskNum(1);
			mRemoteControl.getTaskNum(0);
		}
	}
	
	/**
	 * Downloads the portrait in `doInBackground` on a worker thread and returns null on a non-200
	 * status or any exception; `onPostExecute` on the main thread shows it and caches it in
	 * `Constant.userinfo.userPic` for `InitUI` of a later instance.
	 */
	class AnsyGetPic extends AsyncTask<String, Void, Bitmap>{

		@Override
		protected Bitmap doInBackground(String... params) {
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(params[0]);
			try{
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();

				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();

					byte[] buff = new byte[1024];
					int len = -1;
					// Copies the body in 1024-byte chunks into memory until `read` returns -1 at
					// end of stream.
					while (true) {
						len = inputStream.read(buff);
						if (len == -1){
							break;
						}
						bos.write(buff, 0, len);
					}
					byte[] dataImage = bos.toByteArray();
					bos.close();
					inputStream.close();
					// `decodeByteArray` returns null when the bytes are not a decodable image, and
					// `onPostExecute` skips null.
					return BitmapFactory.decodeByteArray(dataImage, 0, dataImage.length);

				} else {
					Log.e("JSON", "Failed to download file");
				}

			}catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closes the body's stream and connection, when reading it fails too.
				client.getConnectionManager().shutdown();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if(result != null){
				accountPic.setImageBitmap(result);
				Constant.userinfo.userPic = result;
			}
		}
	}
	
	/**
	 * Fetches level and type in `doInBackground`; returns a `UserInfo` on a 200 response and null
	 * on any other status or any exception.
	 */
	class AnsyGetTypeAndLevel extends AsyncTask<String, Void, UserInfo>{

		@Override
		protected UserInfo doInBackground(String... params) {
			StringBuilder stringBuilder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(params[0]);
			UserInfo userinfo = new UserInfo();
			try{
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();

				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));
					String line;

					// `readLine` drops line breaks, so a multi-line body is joined with no
					// separator before splitting.
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line);
					}
					// response is a "key=value&key=value" list
					String myInfo[] = stringBuilder.toString().split("&");
					for(int i=0;i<myInfo.length;i++){
						String mysub[] = myInfo[i].split("=");
						if(mysub[0].equals("level")){
							userinfo.level = Integer.parseInt(mysub[1]);
							// Written to the shared `Constant.userinfo` from the worker thread as
							// each key is parsed, so a later parse error can leave earlier fields
							// already updated.
							Constant.userinfo.level = userinfo.level;
						}
						if(mysub[0].equals("vas_type")){
							userinfo.type = Integer.parseInt(mysub[1]);
							Constant.userinfo.type = userinfo.type;
						}
						
					}
					// Returned even when neither key appears, in which case level keeps the
					// default from `new UserInfo()`.
					return userinfo;
				} else {
					Log.e("JSON", "Failed to download file");
				}

			}catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closes the body's stream and connection, when reading it fails too.
				client.getConnectionManager().shutdown();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(UserInfo result) {
			if(result != null){
				// Only the level is shown; the type is stored in `Constant.userinfo` but not
				// displayed here.
				level.setText("VIP"+result.level);
			}
		}
	}
}

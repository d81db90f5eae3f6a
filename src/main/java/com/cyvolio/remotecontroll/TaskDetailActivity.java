/*
 * Shows one download task passed in the launching intent's "task" extra and lets the user pause,
 * resume or open it with a single button. onCreate reads the task, wires the views, hands its
 * handler to the shared RemoteControllEngine through setActivityHandler, and calls fillData, which
 * labels the button from task.state. onClick sends pause or start requests for the task id. The
 * handler then receives the response messages: on success (arg1 == 0) it updates task.state and
 * the button text, and on failure it shows a toast. A successful delete response closes the
 * screen.
 */
package com.cyvolio.remotecontroll;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.remotecontroll.protocol.RemoteControllEngine;
import com.cyvolio.remotecontroll.protocol.Task;
import com.cyvolio.remotecontroll.util.Constant;
import com.cyvolio.remotecontroll.util.UrlUtil;
import com.cyvolio.remotecontroll.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TaskDetailActivity extends Activity implements View.OnClickListener{
	private TextView fileNameTextView, filePathTextView, fileSizeTextView, username, level;
	private ImageView accountPic;
	private Button pauseOrStartBtn;
	private Task task;
	private RemoteControllEngine mRemoteControl;
	/**
	 * Holds at most the one id of the shown task, because the engine's pause and start calls take
	 * a list. It stays empty when the intent has no "task" extra.
	 */
	private List<Integer> taskId = new ArrayList<Integer>();
	private Handler mHander = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// pause task response
			case RemoteControllEngine.MSG_PAUSE_TASK:
				// Only a zero arg1 changes task.state and the label, so after a failure the button
				// keeps offering the same action.
				if(msg.arg1 == 0){
					task.state = Task.PAUSED;
					pauseOrStartBtn.setText("开始任务");
					Util.showToast(TaskDetailActivity.this, "暂停任务成功", Toast.LENGTH_LONG);
				}else{
					Util.showToast(TaskDetailActivity.this, "暂停任务失败！", Toast.LENGTH_LONG);
				}
				break;
			// start task response
			case RemoteControllEngine.MSG_RESUME_TASK:
				if(msg.arg1 == 0){
					task.state = Task.RUNNING;
					pauseOrStartBtn.setText("暂停任务");
					Util.showToast(TaskDetailActivity.this, "继续任务成功", Toast.LENGTH_LONG);
				}else{
					Util.showToast(TaskDetailActivity.this, "继续任务失败！", Toast.LENGTH_LONG);
				}
				break;
			// delete task response
			case RemoteControllEngine.MSG_DELETE_TASK:
				if(msg.arg1 == 0){
					Util.showToast(TaskDetailActivity.this, "删除任务成功", Toast.LENGTH_LONG);
					TaskDetailActivity.this.finish();
				}else{
					Util.showToast(TaskDetailActivity.this, "删除任务失败！", Toast.LENGTH_LONG);
				}
				break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CloseActivityClass.activityList.add(this);
		RcApplication.context = this;
		setContentView(R.layout.task_detail);
		// Placeholder that is replaced when the intent carries a serialized Task under "task".
		task = new Task();
		Intent intent = this.getIntent();
		if(intent != null){
			Bundle bundle = intent.getExtras();
			if(bundle.containsKey("task")){
				task = (Task) bundle.getSerializable("task");
				taskId.add(task.taskId);
			}
		}
		fileNameTextView = (TextView) findViewById(R.id.fileNameTxt);
		filePathTextView = (TextView) findViewById(R.id.filePathTxt);
		fileSizeTextView = (TextView) findViewById(R.id.fileSizeTxt);
		pauseOrStartBtn = (Button) findViewById(R.id.pauseOrStartBtn);
		pauseOrStartBtn.setOnClickListener(this);
		mRemoteControl = RemoteControllEngine.getInstance(this);
		// Lets pause, resume and delete responses from the engine reach this activity's handler.
		mRemoteControl.setActivityHandler(mHander);
		//初始化用户面板
		username = (TextView) findViewById(R.id.username);
		level = (TextView) findViewById(R.id.level);
		accountPic = (ImageView) findViewById(R.id.accountPic);
		username.setText(Constant.userinfo.username);
		level.setText("VIP"+Constant.userinfo.level);
		accountPic.setImageBitmap(Constant.userinfo.userPic);
		fillData();
	}

	private void fillData(){
		fileNameTextView.setText(task.fileName);
		// The prefix is 21 characters long, which matches the substring start. For example,
		// "/tmp/thunder/volumes/disk1/movies/" is shown as "disk1/movies/".
		if(task.filePath.startsWith("/tmp/thunder/volumes/")){
			String path = task.filePath.substring(21,task.filePath.length());
			filePathTextView.setText(path);
		}else{
			filePathTextView.setText(task.filePath);
		}
		fileSizeTextView.setText(Util.convertFileSize(task.fileSize, 2));
		// SUCCESS makes the button open the file, RUNNING or WAITING offers pause, and any other
		// state (PAUSED, FAILED, DELETED) offers start.
		if(task.state == Task.SUCCESS){
			pauseOrStartBtn.setText("打开");
		}else if(task.state == Task.RUNNING || task.state == Task.WAITING){
			pauseOrStartBtn.setText("暂停任务");
		}else{
			pauseOrStartBtn.setText("开始任务");
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.pauseOrStartBtn:
			if(task.state == Task.SUCCESS){
					// filePath and fileName are joined with no separator, so filePath must already
					// end with one.
					String path=task.filePath+task.fileName;
					if(task.type==Task.ETT_BT||task.type==Task.ETT_BT_MAGNET){
						File file=new File(path);
						// When the BT or magnet path is not a regular file on this device, the
						// path is handed to BtListActivity instead of being opened.
						if (file.isFile()) {
							if(UrlUtil.isVideoUrl(task.fileName)){
								Util.openVideo(this, task);
							}else{
								Util.openFile(this, path);
							}
						} else {
							Intent intent = new Intent();
							intent.putExtra("filePath", path);
							intent.setClass(this, BtListActivity.class);
							startActivity(intent);
						}
					}else{
						if(UrlUtil.isVideoUrl(task.fileName)){
							Util.openVideo(this, task);
						}else{
							Util.openFile(this, path);
						}
					}
			}else if(task.state == Task.RUNNING || task.state == Task.WAITING){
				// This only sends the request; task.state and the label change later, when the
				// handler gets the response.
				mRemoteControl.pauseTasks(taskId);
			}else{
				mRemoteControl.startTasks(taskId);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Points the shared context back at this activity when it returns to the foreground,
		// because other screens may have replaced it.
		RcApplication.context = this;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch(event.getKeyCode()){
		// DPAD left closes the screen, yet the event is still passed on to super.
		case KeyEvent.KEYCODE_DPAD_LEFT:{
				finish();
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}

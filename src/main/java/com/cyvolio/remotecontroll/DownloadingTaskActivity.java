/*
 * Shows the remote engine's task list for the signed-in user, and lets list clicks, the remote
 * keys and a popup menu pause, start or delete tasks. Each resume registers this activity's
 * handler with the engine, starts its update timer and requests all tasks. The handler clones each
 * returned task into downloadingTasks, and the inner adapter reads that list for every row. A
 * pause, resume or delete reply that reports success triggers a fresh request, so the list
 * refreshes after each action. Right opens the selected task's details, and Menu opens the bulk
 * popup.
 */
package com.cyvolio.remotecontroll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.remotecontroll.protocol.RemoteControllEngine;
import com.cyvolio.remotecontroll.protocol.Task;
import com.cyvolio.remotecontroll.util.Constant;
import com.cyvolio.remotecontroll.util.Util;

import java.util.ArrayList;
import java.util.List;

public class DownloadingTaskActivity extends Activity {
	private TextView username,level;
	private ListView taskListView;
	private DownloadingTaskListAdapter tasksAdapter;
	/**
	 * Filled only by the MSG_GET_ALL_TASK branch of the handler. The adapter, the click listener,
	 * the menu actions and the key handler all index into it by list position.
	 */
	List<Task> downloadingTasks;
	private PopupWindow popupWindow;
	private RemoteControllEngine mRemoteControl;
	private TextView menutips;
	private ImageView accountPic;
	private ImageView moreArrow;
	private RelativeLayout no_task_tip;
	/**
	 * Set to the task count after each successful fetch.
	 */
	private int taskNum = 0;
	int currentSelectedPosition=-1;
	private Task currentTask;
	/**
	 * Scratch list of task ids shared by the menu actions; each action clears it before filling
	 * it.
	 */
	private List<Integer> taskids=new ArrayList<Integer>();
	/**
	 * Receives engine replies; in every case handled here, an arg1 of 0 means success.
	 */
	private Handler mHander = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RemoteControllEngine.MSG_GET_ALL_TASK:
				int result = msg.arg1;
				if(result == 0){
					// Each task is cloned so the list holds its own copies. A task whose clone
					// throws is skipped with only a printed stack trace, so the list can end up
					// shorter than the reply.
					List<Task> tempList = (List<Task>) msg.obj;
					downloadingTasks.clear();
					int size = tempList.size();
					for(int i = 0 ; i < size ; i++){
						try {
							Task temptask = tempList.get(i).clone();
							downloadingTasks.add(temptask);
						} catch (CloneNotSupportedException e) {
							e.printStackTrace();
						}
					}
					taskNum = downloadingTasks.size();
					tasksAdapter.notifyDataSetChanged();
					
					// The arrow is shown when the last visible row is not the last task, hinting
					// that more rows lie below.
					if(taskListView.getLastVisiblePosition()!=(downloadingTasks.size()-1)){
						moreArrow.setVisibility(View.VISIBLE);
					}else{
						moreArrow.setVisibility(View.INVISIBLE);
					}
					
					// This runs after the arrow check and overrides it: an empty list hides the
					// arrow and the menu tip and shows the no-task panel.
					if(downloadingTasks == null || downloadingTasks.size() ==0){
						moreArrow.setVisibility(View.INVISIBLE);
						no_task_tip.setVisibility(View.VISIBLE);
						menutips.setVisibility(View.INVISIBLE);
					}else{
						menutips.setVisibility(View.VISIBLE);
						no_task_tip.setVisibility(View.INVISIBLE);
					}
				}else{
					Util.showToast(DownloadingTaskActivity.this, "获取任务列表失败！", Toast.LENGTH_LONG);
				}
				
				break;
			case RemoteControllEngine.MSG_PAUSE_TASK:
				if(msg.arg1 == 0){
					// A successful pause is followed by a full fetch so the rows show the new
					// states; resume and delete below do the same.
					getTasks();
					Util.showToast(DownloadingTaskActivity.this, "暂停任务成功", Toast.LENGTH_LONG);
				}else{
					Util.showToast(DownloadingTaskActivity.this, "暂停任务失败！", Toast.LENGTH_LONG);
				}
				
				break;
			case RemoteControllEngine.MSG_RESUME_TASK:
				if(msg.arg1 == 0){
					getTasks();
					Util.showToast(DownloadingTaskActivity.this, "继续任务成功", Toast.LENGTH_LONG);
				}else{
					Util.showToast(DownloadingTaskActivity.this, "继续任务失败！", Toast.LENGTH_LONG);
				}
				break;
			case RemoteControllEngine.MSG_DELETE_TASK:
				if(msg.arg1 == 0){
					getTasks();
					Util.showToast(DownloadingTaskActivity.this, "删除任务成功", Toast.LENGTH_LONG);
				}else{
					Util.showToast(DownloadingTaskActivity.this, "删除任务失败！", Toast.LENGTH_LONG);
				}
				break;
			default:
				break;
			}
			
		}
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity in CloseActivityClass.activityList, stores it as
		// RcApplication.context and puts a new MyDialog in RcApplication.dialog.
		CloseActivityClass.activityList.add(this);
		RcApplication.context=DownloadingTaskActivity.this;
		RcApplication.dialog=new MyDialog(this,R.style.MyDialog,true);
		setContentView(R.layout.downloading_task);
		no_task_tip = (RelativeLayout) findViewById(R.id.no_task_tip);
		moreArrow = (ImageView) findViewById(R.id.moreArrow);
		taskListView = (ListView) findViewById(R.id.taskList);
		tasksAdapter = new DownloadingTaskListAdapter(DownloadingTaskActivity.this);
		taskListView.setAdapter(tasksAdapter);
		taskListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		taskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				RcApplication.clickPlaysound.play();
				// The click position indexes straight into downloadingTasks, which the adapter
				// shows one row per element.
				currentTask=downloadingTasks.get(position);
				List<Integer> taskId=new ArrayList<Integer>();
				
				taskId.add(currentTask.taskId);
				// running or waiting tasks get paused, all others started
				if(currentTask.state==Task.RUNNING||currentTask.state==Task.WAITING)
				  mRemoteControl.pauseTasks(taskId);
				else
				  mRemoteControl. startTasks(taskId);
				
			}
		});
		
		// The list is created after the adapter is attached; until then the adapter's null checks
		// make getCount return 0.
		downloadingTasks = new ArrayList<Task>();
		mRemoteControl = RemoteControllEngine.getInstance(this);
		// Only the handler is set here; the first fetch is requested in onResume.
		mRemoteControl.setActivityHandler(mHander);
		username=(TextView) findViewById(R.id.username);
		menutips=(TextView) findViewById(R.id.menutip);
		level=(TextView) findViewById(R.id.level);
		accountPic=(ImageView) findViewById(R.id.accountPic);
		// Constant.userinfo must already be filled in, since its username and level are read
		// without null checks.
		username.setText(Constant.userinfo.username);
		level.setText("VIP"+Constant.userinfo.level);
		if(Constant.userinfo.userPic!=null){
			accountPic.setImageBitmap(Constant.userinfo.userPic);
		}
		
		tasksAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Requests tasks only when the network is up. Otherwise it shows a toast and leaves the
	 * current list as it is.
	 */
	private void getTasks(){
		if(Util.isNetworkAvailable(DownloadingTaskActivity.this)){
			mRemoteControl.getTasks(0, 10000, 0);
		} else {
			Util.showToast(DownloadingTaskActivity.this, "没有网络，请检查网络连接", Toast.LENGTH_LONG);
		}		
	}

	@Override
	protected void onResume(){
		super.onResume();
		// The handler is registered again on every resume, not only in onCreate, before the timer
		// starts and a full fetch is requested.
		mRemoteControl.setActivityHandler(mHander);
		mRemoteControl.startUpdateTaskTimer(0);
		getTasks();
		RcApplication.context=DownloadingTaskActivity.this;
	}
	
	protected void onPause() {
		super.onPause();
		// The update timer runs only between onResume and onPause.
		mRemoteControl.stopUpdateTaskTimer();
	}

	/**
	 * Builds the popup menu and shows it centered on the window; each button dismisses the popup
	 * before acting.
	 */
	private void MenuPop() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		ViewGroup menuView = (ViewGroup) inflater.inflate(
				R.layout.menu_pop, null, true);
		
		menuView.findViewById(R.id.menuLy).setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only a Back key-down on the menu layout is consumed, and it closes the popup;
				// other keys pass on.
				boolean flag =false;
				if(keyCode == KeyEvent.KEYCODE_BACK){
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						popupWindow.dismiss();
						flag =true;
					} 
				}
				return flag;
			}
			
		});
		menuView.findViewById(R.id.deleteCurrent).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				// Uses the list's key selection, not the last clicked row. With no selected item
				// the position is negative and nothing happens.
				int position=taskListView.getSelectedItemPosition();
		       if(position>=0){
		    	Task task;
		    	task=downloadingTasks.get(position);
		    	taskids.clear();
				taskids.add(task.taskId);
				// Deletion happens only if the dialog is confirmed; showDeleteDialog builds its
				// own one-element id list.
				showDeleteDialog(task);
		       }
		       	
			}
			
		});
		menuView.findViewById(R.id.start).setOnClickListener(
			new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				taskids.clear();
				// Every task that is not running is started, including waiting and failed ones.
				for (int i = 0; i < downloadingTasks.size(); i++) {
					if(downloadingTasks.get(i).state!=Task.RUNNING){
					   taskids.add(downloadingTasks.get(i).taskId);
					}
				}
				// For example, tasks in states RUNNING, PAUSED and FAILED send the ids of the last
				// two.
				mRemoteControl.startTasks(taskids);
			
			}
			
		});
		
		menuView.findViewById(R.id.pause).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				taskids.clear();
				for (int i = 0; i < downloadingTasks.size(); i++) {
					// Only running and waiting tasks are paused.
					if(downloadingTasks.get(i).state==Task.RUNNING||downloadingTasks.get(i).state==Task.WAITING)
					  taskids.add(downloadingTasks.get(i).taskId);
				}
				mRemoteControl.pauseTasks(taskids);
			
				
			}
			
		});
		
		menuView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				popupWindow.dismiss();
				taskids.clear();
				for (int i = 0; i < downloadingTasks.size(); i++) {
						taskids.add(downloadingTasks.get(i).taskId);
				}
				// The shared taskids list itself is handed to the dialog and is read only when the
				// user confirms.
				showDeleteAllDialog(taskids);
				
				
			
			}
			
		});
		
		
		// A focusable popup 200 pixels wide with content height. The empty BitmapDrawable
		// background, together with outside touch, is the usual setup that lets a tap outside
		// close it.
		popupWindow = new PopupWindow(menuView, 200, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.PopupAnimation); 
		popupWindow.setOutsideTouchable(true);
		
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(DownloadingTaskActivity.this.getWindow().getCurrentFocus(), Gravity.CENTER, 0, 0);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
			@Override
			public void onDismiss() {
			}	 
		});
        
        
        // Focus moves first to the menu layout, whose listener handles Back, then to the
        // delete-current button as the first highlighted entry.
        menuView.findViewById(R.id.menuLy).requestFocus();
        menuView.findViewById(R.id.deleteCurrent).requestFocus();
	}
	
	
	/**
	 * Asks for confirmation and deletes only the given task; the engine's MSG_DELETE_TASK reply
	 * refreshes the list on success.
	 */
	public void showDeleteDialog(final Task task) {
		final MyDialog dialog_del = new MyDialog(DownloadingTaskActivity.this, R.style.MyDialog, false);
		dialog_del.setMessage("删除任务后将彻底删除文件,确认要删除当前任务？	");
		dialog_del.setPositiveListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Integer> taskIds = new ArrayList<Integer>();
				taskIds.add(task.taskId);
				mRemoteControl.deleteTasks(taskIds);
				dialog_del.dismiss();
			}
		});
		dialog_del.setNegativeListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_del.dismiss();
			}
		});
		dialog_del.show();
	}

	/**
	 * Same confirmation flow, but the given id list is passed to deleteTasks unchanged.
	 */
	public void showDeleteAllDialog(final List<Integer> taskId) {
		final MyDialog dialog_del = new MyDialog(DownloadingTaskActivity.this, R.style.MyDialog, false);
		dialog_del.setMessage("删除任务后将彻底删除文件,确认要删除所有任务？");
		dialog_del.setPositiveListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRemoteControl.deleteTasks(taskId);
				dialog_del.dismiss();
			}
		});
		dialog_del.setNegativeListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_del.dismiss();
			}
		});
		dialog_del.show();
	}

	
	
	/**
	 * Intercepts Right, Back and Menu before normal dispatch; other keys, and Right and Back in
	 * the cases they don't consume, fall through to super.
	 */
	public boolean dispatchKeyEvent(KeyEvent event){
		boolean flag=true;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// Opens details for the selected task on key-down while the list has focus; the key still
			// reaches super afterwards.
			if(taskListView.isFocused() && event.getAction()==KeyEvent.ACTION_DOWN){
				int listitemposition = taskListView.getSelectedItemPosition();
				if (listitemposition >= 0) {
					Task task = downloadingTasks.get(listitemposition);
					Intent intent = new Intent();
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("task", task);
					intent.putExtras(mBundle);
					intent.setClass(DownloadingTaskActivity.this,
							TaskDetailActivity.class);
					startActivity(intent);

				}
			}
			break;
		// Back finishes the activity on key-down and consumes the event; its key-up still goes to
		// super.
		case KeyEvent.KEYCODE_BACK:
			if(event.getAction()==KeyEvent.ACTION_DOWN){
			    finish();
				return true;	
			}
			break;
		// Menu is always consumed, even on key-up or with an empty list, so super never receives
		// it.
		case KeyEvent.KEYCODE_MENU:
			if(downloadingTasks.size()>0&&event.getAction()==KeyEvent.ACTION_DOWN){
				MenuPop();
			}
			return true;
			
		default:
			break;
		}	
		flag= super.dispatchKeyEvent(event);
		return flag;
	}
	
	private class DownloadingTaskListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * A single holder field is shared across getView calls and reassigned at the start of each
		 * call, so it only refers to the row being built.
		 */
		DownloadingTaskHolder taskHolder = null;
		public DownloadingTaskListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return downloadingTasks != null?downloadingTasks.size():0;
		}

		@Override
		public Task getItem(int position) {
			// Returns null only for an empty list; an out-of-range position still throws from
			// List.get.
			return downloadingTasks != null && downloadingTasks.size() > 0 ? downloadingTasks.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so it does not follow a task when the list is
			// reordered.
			return position;
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new view gets its holder stored as the tag, and a reused view
			// reads it back.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.task_downloading_item, null);
				taskHolder = new DownloadingTaskHolder();
				taskHolder.detailName = (TextView) convertView.findViewById(R.id.textViewDetailName);
				taskHolder.detailSize = (TextView) convertView.findViewById(R.id.textViewDetailSize);
				taskHolder.firstBar = (ProgressBar) convertView.findViewById(R.id.firstbar);
				taskHolder.downToPhone = (Button) convertView.findViewById(R.id.download_image);
				taskHolder.bt_icon = (ImageView) convertView.findViewById(R.id.bt_icon);
				taskHolder.middleImage = (ImageView) convertView.findViewById(R.id.middleView);
				taskHolder.detailDownloadSpeed = (TextView) convertView.findViewById(R.id.accelerateSpeed);
				taskHolder.textViewProgress = (TextView) convertView.findViewById(R.id.textViewProgress);
				taskHolder.remainingTime = (TextView) convertView.findViewById(R.id.remainingTime);
				convertView.setTag(taskHolder);
			} else {
				taskHolder = (DownloadingTaskHolder) convertView.getTag();
			}
			Task temp = getItem(position);
			String size = Util.convertFileSize(temp.fileSize,2);
			// A size of zero or less shows an unknown-size label instead of the converted value.
			if(temp.fileSize<=0)
			  size="未知大小";
			taskHolder.detailSize.setText(size);
			// Running, waiting, paused and failed tasks get their own icons; any other state uses the
			// pause icon.
			if(temp.state==Task.RUNNING)
			   taskHolder.bt_icon.setImageResource(R.drawable.start_big);
			else if(temp.state==Task.WAITING)
			    taskHolder.bt_icon.setImageResource(R.drawable.waitting_big);
			else if(temp.state==Task.PAUSED)
				taskHolder.bt_icon.setImageResource(R.drawable.pause_big);
			else if(temp.state==Task.FAILED)
				taskHolder.bt_icon.setImageResource(R.drawable.failed_big);
			else
				taskHolder.bt_icon.setImageResource(R.drawable.pause_big);
			
			String speed = Util.convertFileSize(temp.downloadSpeed,0)+"/s";
			taskHolder.detailDownloadSpeed.setText(speed);
			
			// The percent is truncated to a whole number before the float steps, so 512 of 1024
			// gives 50.0 and 999 of 1000 gives 99.0. With a file size of 0 it stays 0.
			double percent=0;
			if(temp.fileSize!=0)
			  percent=(int)(temp.downloadedSize*100.0f/temp.fileSize)*1000.0f/1000.0f;
			taskHolder.firstBar.setProgress((int)percent);
			// Both branches set the same text; only a value other than 100 also makes the bar
			// visible.
			if(Math.abs(percent-100)<0.000001)
				taskHolder.textViewProgress.setText(percent+"%");
			else{
				taskHolder.firstBar.setVisibility(View.VISIBLE);
				taskHolder.textViewProgress.setText(percent+"%");
			}
			// Colors the name from index length minus suffix length plus one to the end; an empty
			// suffix leaves the name uncolored.
			SpannableString sp=new SpannableString(temp.fileName);
	        String suffix=Util.getSuffix(temp.fileName);
	        if(!suffix.equals(""))
	        sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)),temp.fileName.length()-suffix.length()+1,temp.fileName.length(), SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
			taskHolder.detailName.setText(sp);
			// Remaining bytes are divided by speed in integer division, so 1000 bytes left at 300
			// per second gives 3. Zero speed or a non-positive result shows the dashed
			// placeholder.
			long remainingTime=0;
			if(temp.downloadSpeed!=0)
			   remainingTime=(temp.fileSize-temp.downloadedSize)/temp.downloadSpeed;
			if(remainingTime>0){
				String formatDuring = Util.getTimeString(remainingTime);
				taskHolder.remainingTime.setText("剩余时间:"+formatDuring);
			} else {
				taskHolder.remainingTime.setText("剩余时间：--:--:--");
			}
			
			return convertView;
		}
		

		/**
		 * Caches the row's child views so a recycled row skips the findViewById lookups.
		 */
		class DownloadingTaskHolder {
			 
		 	public ImageView middleImage;
		 	public TextView detailName;
		 	public TextView detailSize;
		 	public TextView detailDownloadSpeed;
		 	public Button downToPhone;
		 	public ImageView bt_icon;
		 	public ProgressBar firstBar;
		 	public TextView textViewProgress;
		 	public TextView remainingTime;
		}

	}
}

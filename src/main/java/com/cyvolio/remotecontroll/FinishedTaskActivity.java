/*
 * Lists the finished tasks that RemoteControllEngine reports and lets the user open, inspect or
 * delete them. onResume hands mHander to the engine, starts its update timer and requests the task
 * list. Replies arrive on mHander, which copies the tasks into downloadedTasks and refreshes the
 * adapter, the more-arrow and the empty-list tip. A row click opens the file or video, while the
 * right key or a row's button opens TaskDetailActivity. The menu key shows a popup whose delete
 * entries confirm through MyDialog before calling deleteTasks, and a successful delete makes
 * mHander request the whole list again.
 */
package com.cyvolio.remotecontroll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.RelativeLayout;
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

public class FinishedTaskActivity extends Activity
{
	/**
	 * The shared engine from getInstance. Its replies reach this screen only while mHander is the
	 * handler set on it.
	 */
	private RemoteControllEngine mRemoteControl;

	private ListView taskListView;
	private FinishedTaskListAdapter tasksAdapter;

	private RelativeLayout no_task_tip;
	private ImageView moreArrow;
	private TextView username;
	private TextView level;
	private ImageView accountPic;
	private TextView menutips;
	
	/**
	 * Backing list for the adapter and for every click, key and menu handler, which all index
	 * straight into it by row position. It holds clones in the engine's order and is rebuilt on
	 * each successful MSG_GET_ALL_TASK.
	 */
	List<Task> downloadedTasks;

	int currentSelectedPosition = -1;

	/**
	 * Ids gathered by the menu's delete entries. Each entry clears it before filling it, and the
	 * delete-all dialog receives this same list object.
	 */
	private List<Integer> taskids = new ArrayList<Integer>();

	/**
	 * Set anew on each MenuPop call and dismissed by the popup's entry handlers.
	 */
	private PopupWindow popupWindow;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registers this screen in the activity list kept by CloseActivityClass.
		CloseActivityClass.activityList.add(FinishedTaskActivity.this);
		setContentView(R.layout.finished_task);
		// onResume repeats this assignment, so the shared context follows the screen in front.
		RcApplication.context=this;
		no_task_tip=(RelativeLayout)findViewById(R.id.no_task_tip);
		moreArrow=(ImageView)findViewById(R.id.moreArrow);

		taskListView = (ListView) findViewById(R.id.taskList);
		tasksAdapter = new FinishedTaskListAdapter(this);
		taskListView.setAdapter(tasksAdapter);
		
		taskListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// filePath and fileName are joined with no separator added, so filePath has to end
				// with one for this to name the file.
				String path = downloadedTasks.get(position).filePath+downloadedTasks.get(position).fileName;
				// BT and magnet tasks use the bt_big icon in the adapter. When their path is not a
				// regular file, the path goes to BtListActivity instead of being opened.
				if(downloadedTasks.get(position).type==Task.ETT_BT||downloadedTasks.get(position).type==Task.ETT_BT_MAGNET)
				{
					// isFile is false both for a directory and for a missing path, and either case
					// goes to BtListActivity.
					File file = new File(path);
					if(file.isFile())
					{
						// A video, judged by its file name, goes to openVideo with the whole Task.
						// Any other file goes to openFile with the joined path.
						if (UrlUtil.isVideoUrl(downloadedTasks.get(position).fileName))
						{
							Util.openVideo(FinishedTaskActivity.this,downloadedTasks.get(position));
						}
						else
						{
							Util.openFile(FinishedTaskActivity.this, path);
						}
					}
					else
					{
						Intent intent = new Intent();
						intent.putExtra("filePath", path);
						intent.setClass(FinishedTaskActivity.this,BtListActivity.class);
						startActivity(intent);
					}
				}
				else
				{
					if (UrlUtil.isVideoUrl(downloadedTasks.get(position).fileName))
					{
						Util.openVideo(FinishedTaskActivity.this,downloadedTasks.get(position));
					}
					else
					{
						Util.openFile(FinishedTaskActivity.this, path);
					}
				}
			}});
		// The list is created here, before any handler message can fill it. getCount also guards
		// against null.
		downloadedTasks=new ArrayList<Task>();

		mRemoteControl = RemoteControllEngine.getInstance(this);
		// The handler is set again in onResume because other screens, such as
		// FirstUseFlipActivity, set their own handler on this same engine.
		mRemoteControl.setActivityHandler(mHander);

		username=(TextView)findViewById(R.id.username);
		menutips=(TextView)findViewById(R.id.menutip);
		level=(TextView)findViewById(R.id.level);
		accountPic=(ImageView)findViewById(R.id.accountPic);
		username.setText(Constant.userinfo.username);
		// Shows the level with a VIP prefix, so level 3 reads VIP3.
		level.setText("VIP"+Constant.userinfo.level);
		// When userPic is null, the layout's own image stays.
		if(Constant.userinfo.userPic!=null)
		{
			accountPic.setImageBitmap(Constant.userinfo.userPic);
		}
		tasksAdapter.notifyDataSetChanged();
	}

	protected void onResume()
	{
		super.onResume();
		mRemoteControl.setActivityHandler(mHander);
		// The update timer runs only while this screen is in front, because onPause stops it.
		mRemoteControl.startUpdateTaskTimer(1);
		getTasks();
		RcApplication.context=this;
	}

	protected void onPause()
	{
		super.onPause();
		mRemoteControl.stopUpdateTaskTimer();
	}

	private void getTasks()
	{
		// The list is not returned here. It arrives later as MSG_GET_ALL_TASK on mHander.
		mRemoteControl.getTasks(1, 10000, 0);
	}

	/**
	 * Handles remote keys before normal dispatch and then always passes the event on, so the list
	 * still moves its selection as usual.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		switch (event.getKeyCode())
		{
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// Only key-down on a focused list counts. getSelectedItemPosition gives -1 when no
				// row is selected, and the check skips that case.
				if(taskListView.isFocused() && event.getAction()==KeyEvent.ACTION_DOWN)
				{
					int position=taskListView.getSelectedItemPosition();
					if(position>=0)
					{
						openDetail(position);
					}
				}
				break;
			case KeyEvent.KEYCODE_MENU:
				// The popup never opens on an empty list, so delete-all never sends an empty id
				// list from here.
				if (downloadedTasks.size() > 0 &&event.getAction()==KeyEvent.ACTION_DOWN)
				{
					MenuPop();
				}
				break;
			default:
				break;
		}
		return super.dispatchKeyEvent(event);
	}

	/** Opens the detail screen of the task in this row. */
	private void openDetail(int position)
	{
		final Task task=downloadedTasks.get(position);
		Intent intent=new Intent();
		Bundle bundle=new Bundle();
		bundle.putSerializable("task", task);
		intent.putExtras(bundle);
		intent.setClass(FinishedTaskActivity.this, TaskDetailActivity.class);
		startActivity(intent);
	}

	/**
	 * Created on the main thread, so engine replies are handled there and can update views
	 * directly. For both message kinds, arg1 of 0 means success.
	 */
	private Handler mHander = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			List<Task> tempList;
			switch (msg.what)
			{
				case RemoteControllEngine.MSG_GET_ALL_TASK:
					// On failure the toast shows and the old rows stay on screen.
					if (msg.arg1 == 0)
					{
						tempList = (List<Task>) msg.obj;
					}
					else
					{
						Util.showToast(FinishedTaskActivity.this, "获取任务列表失败！",Toast.LENGTH_LONG);
						break;
					}

					// Cleared only after a successful reply, so a failed fetch never empties the
					// list.
					downloadedTasks.clear();
					int size = tempList.size();
					for (int i = 0; i < size; i++)
					{
						Task task;
						try
						{
							// Each task is cloned so that downloadedTasks holds its own Task
							// objects, not the ones in msg.obj. A task whose clone throws is left
							// out.
							task = tempList.get(i).clone();
							downloadedTasks.add(task);
						}
						catch (CloneNotSupportedException e)
						{
							e.printStackTrace();
						}
					}
					tasksAdapter.notifyDataSetChanged();
					// The arrow shows when the last task is not the last visible row. For example,
					// 8 tasks with rows 0–5 visible gives 5 != 7, so the arrow is visible.
					if (taskListView.getLastVisiblePosition() != downloadedTasks.size() - 1)
					{
						moreArrow.setVisibility(View.VISIBLE);
					}
					else
					{
						moreArrow.setVisibility(View.INVISIBLE);
					}
					// An empty list overrides the arrow choice above, shows the no-task tip and
					// hides the menu hint, which matches the menu key doing nothing on an empty
					// list.
					if (null == downloadedTasks || downloadedTasks.size() == 0)
					{
						moreArrow.setVisibility(View.INVISIBLE);
						no_task_tip.setVisibility(View.VISIBLE);
						menutips.setVisibility(View.INVISIBLE);
					}
					else
					{
						menutips.setVisibility(View.VISIBLE);
						no_task_tip.setVisibility(View.INVISIBLE);
					}
					break;
				case RemoteControllEngine.MSG_DELETE_TASK:
					if (msg.arg1 == 0)
					{
						// The list is refetched rather than trimmed locally, so the rows match
						// what the engine reports after the delete.
						getTasks();
						Util.showToast(FinishedTaskActivity.this, "删除任务成功",Toast.LENGTH_LONG);
					}
					else
					{
						Util.showToast(FinishedTaskActivity.this, "删除任务失败！",Toast.LENGTH_LONG);
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	class FinishedTaskHolder
	{
		public TextView detailName;
		public TextView detailSize;
		public Button downToPhone;
		public ImageView bt_icon;
	}

	private class FinishedTaskListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		/**
		 * Reassigned on every getView call. It refers to the current row's holder only during that
		 * call.
		 */
		FinishedTaskHolder taskHolder = null;

		public FinishedTaskListAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return null != downloadedTasks ? downloadedTasks.size() : 0;
		}

		@Override
		public Task getItem(int position)
		{
			// Returns null only when the list is empty. Otherwise it indexes the list directly.
			return null != downloadedTasks && downloadedTasks.size() > 0 ? downloadedTasks.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A recycled row already carries its holder in its tag, so only newly inflated rows
			// look up their views.
			if (null == convertView)
			{
				convertView = inflater.inflate(R.layout.task_finished_item, null);

				taskHolder = new FinishedTaskHolder();
				taskHolder.detailName = (TextView) convertView.findViewById(R.id.textViewDetailName);
				taskHolder.detailSize = (TextView) convertView.findViewById(R.id.textViewDetailSize);
				taskHolder.downToPhone = (Button) convertView.findViewById(R.id.download_image);
				taskHolder.bt_icon=(ImageView)convertView.findViewById(R.id.bt_icon);

				convertView.setTag(taskHolder);
			}
			else
			{
				taskHolder = (FinishedTaskHolder) convertView.getTag();
			}

			Task temp = getItem(position);
			String size = Util.convertFileSize(temp.fileSize, 2);
			// Sizes of zero or less show a fixed unknown-size label instead of the converted
			// value.
			if (temp.fileSize <= 0)
			{
				size = "未知大小";
			}

			taskHolder.detailSize.setText(size);

			taskHolder.detailSize.setVisibility(View.VISIBLE);
			// Each bind creates a new listener that captures this call's position, so a recycled
			// row's button follows the task that row now shows.
			taskHolder.downToPhone.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The button's own row opens, whichever row is selected, in touch mode too.
					openDetail(position);
				}
			});
			// BT and magnet tasks get bt_big. Other tasks get video_big or other_big according to
			// their file name.
			if(temp.type==Task.ETT_BT||temp.type==Task.ETT_BT_MAGNET)
			{
				taskHolder.bt_icon.setImageResource(R.drawable.bt_big);
			}
			else
			{
				if (UrlUtil.isVideoUrl(temp.fileName))
				{
					long time = Util.getVideoTime(temp.filePath+temp.fileName);
					String timestr = Util.getTimeString(time);
					taskHolder.bt_icon.setImageResource(R.drawable.video_big);
				}
				else
				{
					taskHolder.bt_icon.setImageResource(R.drawable.other_big);
				}
			}
			
			taskHolder.detailName.setText(temp.fileName);

			return convertView;
		}

	}
	
	/**
	 * Only the positive button deletes, sending a one-id list. The result returns as
	 * MSG_DELETE_TASK.
	 */
	public void showDeleteDialog(final Task task)
	{
		final MyDialog dialog = new MyDialog(this,R.style.MyDialog,false);
		dialog.setMessage("删除任务后将彻底删除文件,确认要删除当前任务？");
		dialog.setPositiveListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				List<Integer> taskId = new ArrayList<Integer>();
				taskId.add(task.taskId);
				mRemoteControl.deleteTasks(taskId);
				dialog.dismiss();
			}
		});
		dialog.setNegativeListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * The menu passes the activity's taskids here, so the ids sent are whatever that list holds
	 * when the positive button is pressed.
	 */
	public void showDeleteAllDialog(final List<Integer> taskId)
	{
		final MyDialog dialog = new MyDialog(this,R.style.MyDialog,false);
		dialog.setMessage("删除任务后将彻底删除文件,确认要删除所有任务？");
		dialog.setPositiveListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mRemoteControl.deleteTasks(taskId);
				dialog.dismiss();
			}
		});
		dialog.setNegativeListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Builds a new popup on each menu key press. Only the two delete entries stay visible, because
	 * start and pause are hidden on this screen.
	 */
	private void MenuPop()
	{
		LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ViewGroup menuView = (ViewGroup) inflate.inflate(R.layout.menu_pop, null, true);

		View ll_deleteCurrent = menuView.findViewById(R.id.deleteCurrent);
		ll_deleteCurrent.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Acts on the list's selected row. With no selection the position is -1, and the
				// popup just closes.
				int position=taskListView.getSelectedItemPosition();
				if(position>=0)
				{
					taskids.clear();
					final Task task=downloadedTasks.get(position);
					taskids.add(task.taskId);
					showDeleteDialog(task);
				}
				popupWindow.dismiss();
			}
		});
		
		View ll_start = menuView.findViewById(R.id.start);
		ll_start.setVisibility(View.GONE);

		View ll_pause = menuView.findViewById(R.id.pause);
		ll_pause.setVisibility(View.GONE);

		View ll_delete = menuView.findViewById(R.id.delete);
		ll_delete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				taskids.clear();
				for (int i = 0; i < downloadedTasks.size(); i++)
				{
					taskids.add(downloadedTasks.get(i).taskId);
				}
				
				showDeleteAllDialog(taskids);
				
				popupWindow.dismiss();
			}
		});
		// The popup is 200 pixels wide and focusable, so it takes the remote's keys while it is
		// open.
		popupWindow = new PopupWindow(menuView, 200, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.setOutsideTouchable(true);
		// A background drawable is set so that outside touches can dismiss the popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		popupWindow.showAtLocation((View) findViewById(R.id.fatherRelative), Gravity.CENTER, 0, 0);

		// Focusability is set again after showing, and update() applies it to the popup already on
		// screen.
		popupWindow.setFocusable(true);
		popupWindow.update();

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{

			}
		});
		// Focus goes to the delete-current entry, so the first key press acts on it.
		menuView.requestFocus();

		menuView.findViewById(R.id.deleteCurrent).requestFocus();

	}

}

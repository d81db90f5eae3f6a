/*
 * Lists the files under the directory passed in the "filePath" intent extra and lets the user walk
 * that tree: tapping a folder replaces the list with that folder's contents, tapping a file opens
 * it, and the back key climbs one level until the starting folder, where it closes the activity.
 * The files list and currentDir are shared by the item click listener, dispatchKeyEvent, the
 * delete dialogs and FileListAdapter, which reads files directly. Each change to files is followed
 * by notifyDataSetChanged so the list view redraws. The menu key opens a popup whose entries ask
 * to delete the selected entry, or every listed entry, from disk.
 */
package com.cyvolio.remotecontroll;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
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
import android.widget.TextView;

import com.cyvolio.remotecontroll.protocol.RemoteControllEngine;
import com.cyvolio.remotecontroll.util.Constant;
import com.cyvolio.remotecontroll.util.UrlUtil;
import com.cyvolio.remotecontroll.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BtListActivity extends Activity {

	private ListView fileListView;
	private FileListAdapter filesAdapter ;
	/**
	 * Entries of currentDir in the order listFiles returned them; this list is the adapter's data,
	 * so its positions are list row positions.
	 */
	List<File> files;
	int currentSelectedPosition = -1;
	private PopupWindow popupWindow;
	private RemoteControllEngine mRemoteControl;
	private ProgressDialog mDialog;
	private TextView username, level;
	private ImageView accountPic;
	private File currentFile;
	private TextView menutips;
	private Button detailButton;
	/**
	 * rootDir stays the launch folder, while currentDir moves as the user descends or goes back;
	 * the back key compares the two.
	 */
	private File rootDir;
	private File currentDir;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 将当前activity加入列表，便于关闭Activity
		CloseActivityClass.activityList.add(this);
		// The static context is pointed at this activity here and again in onResume, so after
		// returning from another screen it refers to the activity in front.
		RcApplication.context=this;
		RcApplication.dialog=new MyDialog(this, R.style.MyDialog,true);

		setContentView(R.layout.bt_finished_task);
		
		Intent i = getIntent();
		String path = "";
		if(i !=null&&i.hasExtra("filePath")){
			path = i.getStringExtra("filePath");
		}
		
		files = new ArrayList<File>();
		File f  = new File(path);
		rootDir = f;
		currentDir = f;		
		// listFiles returns null when the path is not a readable directory; the list then stays
		// empty.
		if(f.listFiles() != null){
			files = new ArrayList<File>(Arrays.asList(f.listFiles()));
		}
		
		
        fileListView = (ListView) findViewById(R.id.taskList);
		filesAdapter = new FileListAdapter(this);
		fileListView.setAdapter(filesAdapter);
		
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String path =  files.get(position).getPath();
				//先展示子目录。
				if(files.get(position).isDirectory()){
					currentDir = files.get(position);
					// A folder that cannot be listed is shown as empty rather than keeping the
					// previous entries.
					if(files.get(position).listFiles() !=null){
						files = new ArrayList<File>(Arrays.asList(files.get(position).listFiles()));	
					}else{
						files.clear();
					}
					// The menu tip is shown only when there is an entry for the menu to act on;
					// the same check follows every directory change.
					if(files.size()>0){
						BtListActivity.this.menutips.setVisibility(View.VISIBLE);
					}else{
						BtListActivity.this.menutips.setVisibility(View.INVISIBLE);
					}
					filesAdapter.notifyDataSetChanged();
				}else{
					//再查看文件，如果是视频文件，直接打开
					if (!UrlUtil.isVideoUrl(files.get(position).getName())) {
						Util.openFile(BtListActivity.this, path);
					} else {
						Util.openVideo(BtListActivity.this, path);
					}
				}
			}
		});
		
		mRemoteControl = RemoteControllEngine.getInstance(this);
		mDialog = new ProgressDialog(this);
		username = (TextView) this.findViewById(R.id.username);
		level = (TextView) this.findViewById(R.id.level);
		accountPic = (ImageView) this.findViewById(R.id.accountPic);
		username.setText(Constant.userinfo.username);
		// A level of 3, for example, shows as "VIP3".
		level.setText("VIP" + Constant.userinfo.level);
		menutips = (TextView) this.findViewById(R.id.menutip);
		accountPic.setImageBitmap(Constant.userinfo.userPic);
		if(files.size()>0){
			menutips.setVisibility(View.VISIBLE);
		}else{
			menutips.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		RcApplication.context=this;		
	}
	//在任务列表界面按返回键会返回上一层，直到根目录，此时，再按返回返回到任务界面
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {	
				// File.equals compares paths, so going up stops at the launch folder, and one more
				// back press there finishes the activity.
				if(rootDir.equals(currentDir)){
					finish();
				}else{
					currentDir = currentDir.getParentFile();
					if(currentDir.listFiles() != null){
						files = new ArrayList<File>(Arrays.asList(currentDir.listFiles()));	
					}else{
						files.clear();
					}
					if(files.size()>0){
						BtListActivity.this.menutips.setVisibility(View.VISIBLE);
					}else{
						BtListActivity.this.menutips.setVisibility(View.INVISIBLE);
					}
					filesAdapter.notifyDataSetChanged();
				}
				// Only the key-down of back is consumed here; the key-up falls through to the
				// default dispatch below.
				return true;
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			// The popup opens only on key-down and only when the current folder has entries.
			if (files.size() > 0) {
				Log.i("menu事件", "###############################");
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					MenuPop();
				}
			}break;
		default:
			break;
		}
		return super.dispatchKeyEvent(event);
	}
	
	public void showDeleteDialog(final File file) {
		final MyDialog dialog = new MyDialog(this, R.style.MyDialog, false);
		// The confirmation warns that deleting the task also removes its files for good.
		dialog.setMessage("删除任务后将彻底删除文件\n"
				+ "确认要删除当前任务？");
		dialog.setPositiveListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();
				deleteAll(file);
				// The entry leaves the list whatever the delete left on disk.
				files.remove(file);
				filesAdapter.notifyDataSetChanged();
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
	/** Deletes a file, or a folder with everything in it, as File.delete() alone can't. */
	private static void deleteAll(File file) {
		// listFiles is null for a plain file, which ends the recursion; for a folder the children
		// go first, because a folder must be empty before delete can remove it.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		file.delete();
	}
	public void showDeleteAllDialog() {
		final MyDialog dialog = new MyDialog(this, R.style.MyDialog, false);
		dialog.setMessage("删除任务后将彻底删除文件\n" + "确认要删除所有任务？");
		dialog.setPositiveListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();
				// Each listed entry is deleted recursively, then the list is emptied in one step.
				for(int j = 0;j<files.size();j++){
					deleteAll(files.get(j));
				}
				files.clear();
				filesAdapter.notifyDataSetChanged();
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
	 * Builds a new popup on each menu press and shows it centred over the root layout.
	 */
	private void MenuPop() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup menuView = (ViewGroup) inflater.inflate(R.layout.menu_pop,
				null, true);
		menuView.findViewById(R.id.deleteCurrent).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					// getSelectedItemPosition is -1 when no row is selected, for example in touch
					// mode, so the delete is then skipped.
					int position = fileListView.getSelectedItemPosition();
					if(position >=0){
						File file = files.get(position);
						showDeleteDialog(file);
					}
				}
			});
		// Only the two delete entries of the menu layout stay visible here.
		menuView.findViewById(R.id.start).setVisibility(View.GONE);
		menuView.findViewById(R.id.pause).setVisibility(View.GONE);
		menuView.findViewById(R.id.delete).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
						showDeleteAllDialog();
					}
				});
		// 200 pixels wide, as tall as its content; the last argument makes the popup focusable so
		// it takes key input.
		popupWindow = new PopupWindow(menuView, 200, ViewGroup.LayoutParams.WRAP_CONTENT,
				true);
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.setOutsideTouchable(true);
		// A background is set so that the outside-touch setting can dismiss the popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation((View) findViewById(R.id.fatherRelative),
				Gravity.CENTER, 0, 0);
		popupWindow.setFocusable(true);
		popupWindow.update();
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
			
			}
		});
		// Focus starts on the delete-current entry so a key-driven user can act on it at once.
		menuView.requestFocus();
		menuView.findViewById(R.id.deleteCurrent).requestFocus();
	}
	/**
	 * Caches a row's child views in the row's tag so getView skips findViewById on recycled rows.
	 */
	class FileHolder {
		public TextView detailName, detailSize;
		public Button downToPhone;
		public ImageView bt_icon;
	}

	/**
	 * Reads the activity's files field directly, so a newly assigned list appears once
	 * notifyDataSetChanged is called.
	 */
	private class FileListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		FileHolder fileHolder = null;

		public FileListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return files != null ? files.size() : 0;
		}

		@Override
		public File getItem(int position) {
			// Null only for an empty list; getView is asked only for positions below getCount, so
			// temp below is not null.
			return files != null && files.size() > 0 ? files.get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row already carries its holder in the tag; a new row is inflated and gets
			// one.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.task_finished_item,
						null);
				fileHolder = new FileHolder();
				fileHolder.detailName = (TextView) convertView
						.findViewById(R.id.textViewDetailName);
				fileHolder.detailSize = (TextView) convertView
						.findViewById(R.id.textViewDetailSize);
				fileHolder.downToPhone = (Button) convertView
						.findViewById(R.id.download_image);
				fileHolder.bt_icon = (ImageView) convertView.findViewById(R.id.bt_icon);
				convertView.setTag(fileHolder);
			} else {
				fileHolder = (FileHolder) convertView.getTag();
			}
			File temp = getItem(position);
			//检测文件类型
			if(temp.isDirectory()){
				fileHolder.bt_icon.setImageResource(R.drawable.icon_folder_big);
			}else if(UrlUtil.isVideoUrl(temp.getName())){
				fileHolder.bt_icon.setImageResource(R.drawable.video_big);
			}else{
				fileHolder.bt_icon.setImageResource(R.drawable.other_big);
			}
			fileHolder.detailSize.setVisibility(View.VISIBLE);
			String size = Util.convertFileSize(temp.length(), 2);
			// File.length is 0 for a missing or empty file and unspecified for a folder; any zero
			// shows the unknown-size text instead of the formatted value.
			size = temp.length() > 0 ? size : "未知大小";
			fileHolder.detailSize.setText(size);
			fileHolder.detailName.setText(temp.getName());
			// The download button from the shared row layout is hidden on every row of this list.
			fileHolder.downToPhone.setVisibility(View.INVISIBLE);
			return convertView;
		}
	}
}

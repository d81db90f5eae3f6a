/*
 * Serializable download task record that is passed between screens in an intent extra, with int
 * codes for its state and its source type. clone returns a new Task with every field copied one by
 * one; the String fields are shared with the original rather than duplicated.
 */
package com.cyvolio.remotecontroll.protocol;

import java.io.Serializable;

public class Task implements Serializable {
	/**
	 * WAITING is 0, so a freshly constructed Task counts as waiting. TaskDetailActivity then
	 * offers pause for it.
	 */
	public static final int RUNNING = 1;
	public static final int PAUSED = 2;
	public static final int WAITING = 0;
	public static final int SUCCESS = 3;
	public static final int FAILED = 4;
	public static final int DELETED = 5;

	/**
	 * ETT_BT_MAGNET is 6, outside the 0–5 run of the other type codes. ETT_URL is 0, the default
	 * type of a new Task.
	 */
	public static final int ETT_URL = 0;
	public static final int ETT_BT = 1;
	public static final int ETT_BT_MAGNET=6;
	public static final int ETT_TCID = 2;
	public static final int ETT_KANKAN = 3;
	public static final int ETT_EMULE = 4;
	public static final int ETT_FILE = 5;


	public int taskId;
	public int state;
	public int type;
	public String fileName;
	public String filePath;
	public long fileSize;
	public long downloadedSize;
	public int startTime;
	public int finishedTime;
	public int failCode;
	public int downloadSpeed;
	public int uploadSpeed;
	public String url;

	@Override
	public Task clone() throws CloneNotSupportedException {
		Task task=new Task();
		task.taskId=this.taskId;
		task.state=this.state;
		task.type=this.type;
		task.fileName=this.fileName;
		task.filePath=this.filePath;
		task.fileSize=this.fileSize;
		task.downloadedSize=this.downloadedSize;
		task.startTime=this.startTime;
		task.finishedTime=this.finishedTime;
		task.failCode=this.failCode;
		task.downloadSpeed=this.downloadSpeed;
		task.uploadSpeed=this.uploadSpeed;
		task.url=this.url;
		return task;
	}
}

package com.cyvolio.remotecontroll.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.cyvolio.remotecontroll.protocol.Task;

import java.io.File;
import java.util.Locale;

public class Util {
	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	/**
	 * Bytes below 1024 are shown whole, as "512B"; larger sizes in the largest unit that keeps
	 * the value at 1 or more, with the given number of decimals: 1536 and 2 give "1.50KB".
	 */
	public static String convertFileSize(long size, int decimals) {
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		if (unit == 0) {
			return size + SIZE_UNITS[0];
		}
		return String.format(Locale.US, "%." + decimals + "f", value) + SIZE_UNITS[unit];
	}

	/**
	 * The suffix with its dot, "a.mkv" gives ".mkv"; "" when the name has no dot.
	 */
	public static String getSuffix(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot);
	}

	/**
	 * Seconds as hh:mm:ss, so 3725 gives "01:02:05".
	 */
	public static String getTimeString(long seconds) {
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60,
				seconds % 60);
	}

	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * The video's length in seconds, 0 when the file can't be read.
	 */
	public static long getVideoTime(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return duration == null ? 0 : Long.parseLong(duration) / 1000;
		} catch (Exception e) {
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void openFile(Context context, String path) {
		File file = new File(path);
		String suffix = getSuffix(file.getName());
		String type = suffix.length() > 1 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				suffix.substring(1).toLowerCase(Locale.US)) : null;
		view(context, file, type == null ? "*/*" : type);
	}

	public static void openVideo(Context context, String path) {
		view(context, new File(path), "video/*");
	}

	/**
	 * A task's file is its filePath and fileName joined with no separator added.
	 */
	public static void openVideo(Context context, Task task) {
		openVideo(context, task.filePath + task.fileName);
	}

	private static void view(Context context, File file, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showToast(context, "没有可以打开此文件的程序", Toast.LENGTH_LONG);
		}
	}
}

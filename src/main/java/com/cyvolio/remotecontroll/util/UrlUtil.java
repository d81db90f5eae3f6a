package com.cyvolio.remotecontroll.util;

import java.util.Arrays;
import java.util.List;

public class UrlUtil {
	private static final List<String> VIDEO_SUFFIXES = Arrays.asList("avi", "mp4", "mkv", "rmvb",
			"rm", "wmv", "flv", "f4v", "mov", "3gp", "mpg", "mpeg", "m4v", "ts", "vob", "asf");

	/**
	 * True when the name ends in a video file's suffix, in any case.
	 */
	public static boolean isVideoUrl(String url) {
		int dot = url.lastIndexOf('.');
		return dot >= 0 && VIDEO_SUFFIXES.contains(url.substring(dot + 1).toLowerCase());
	}
}

/*
 * Process-wide static state: shared SystemInfo, RemoteSystem and UserInfo instances created when
 * the class loads, plus settings such as port 9000 and binding flags. None of the fields is final,
 * so any code may reassign them, and readers such as TaskDetailActivity see the latest values.
 */
package com.cyvolio.remotecontroll.util;

import com.cyvolio.remotecontroll.protocol.RemoteSystem;
import com.cyvolio.remotecontroll.protocol.SystemInfo;
import com.cyvolio.remotecontroll.protocol.UserInfo;

public class Constant {
	public static SystemInfo systemInfo = new SystemInfo();
	public static RemoteSystem remoteSysInfo = new RemoteSystem();
	public static UserInfo userinfo = new UserInfo();
	public static int PRODUCT_ID = 19;
	public static boolean isBind = true;
	public static boolean isActivatePage = false;
	public static int port = 9000;

}

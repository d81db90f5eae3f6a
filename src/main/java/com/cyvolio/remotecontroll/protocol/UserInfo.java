/*
 * Account details that fill the user panel, including the avatar bitmap.
 */
package com.cyvolio.remotecontroll.protocol;

import android.graphics.Bitmap;

public class UserInfo {
	public int userid;
	public String username;
	public int level;
	public int type;
	public Bitmap userPic;
}

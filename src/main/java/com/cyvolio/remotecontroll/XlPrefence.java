package com.cyvolio.remotecontroll;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings (last used version, download service flag) in SharedPreferences.
 */
public class XlPrefence {
	private static final String PREFERENCE_NAME = "xl_prefence";
	private SharedPreferences mPreferences;

	private XlPrefence(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Android keeps one SharedPreferences per name, so every instance reads and writes the same
	 * values.
	 */
	public static XlPrefence getInstance(Context context) {
		return new XlPrefence(context);
	}

	public int getInt(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		mPreferences.edit().putInt(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		mPreferences.edit().putBoolean(key, value).commit();
	}
}

/*
 * Singleton over one SharedPreferences file: keys are stored as MD5Util.md5(key), and string
 * values go through DESUtil.des with flag 1 on write and flag 2 on read. Int, boolean and long
 * values are saved as text through putString and parsed back from getString. Each data call first
 * runs init, which opens the file once and caches it with one shared Editor.
 * setSharedPreferencesName drops that cache, so the next open uses the new name.
 */
package com.daldetec.basepluginlibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * SharedPreferences存储工具类，整合SharedPreferences，实现数据加密存储
 *
 */
public class SharedPreferencesUtils {

	//加密密钥
	private static final String DES_SECRET_KEY = "des_secret_placeholder";

	/**
	 * Not final: setSharedPreferencesName replaces it, and the file in use changes only once the
	 * cached preferences are cleared.
	 */
	private static String SHARED_PREFERENCES_NAME = "shared_preferences_qhnx";

	private static SharedPreferences mSharedPreferences;

	/**
	 * One Editor serves every write, and each write commits at once, so no edits stay pending
	 * between calls.
	 */
	private static SharedPreferences.Editor mEditor;

	private SharedPreferencesUtils() {
	}

	/**
	 * The holder class is initialized on first use, which gives one lazily created instance
	 * without locking.
	 */
	public static SharedPreferencesUtils getInstance() {
		return SharedPreferencesUtilsHolder.sharedPreferencesUtils;
	}

	private static class SharedPreferencesUtilsHolder {
		private static SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils();
	}

	public boolean putString(String key, String value, Context context) {
		init(context);
		LogUtils.d("保存的key值："+key+",字符串："+value);
		key = MD5Util.md5(key);
		value = DESUtil.des(value, DES_SECRET_KEY, 1);
		LogUtils.d("加密的key值："+key+",字符串："+value);
		return mEditor.putString(key, value).commit();
	}

	public String getString(String key, String defaultValue, Context context) {
		init(context);
		// A missing key and stored empty text both come back as "" here and fall through to
		// defaultValue.
		String value = mSharedPreferences.getString(MD5Util.md5(key), "");
		if(TextUtils.isEmpty(value)){
			LogUtils.d("取出的key值："+MD5Util.md5(key)+",字符串为空");
			return defaultValue;
		}else {
			LogUtils.d("取出的key值："+MD5Util.md5(key)+",字符串："+value);
			String newValue = DESUtil.des(value, DES_SECRET_KEY, 2);
			LogUtils.d("解密的key值："+key+",字符串："+newValue);
			return TextUtils.isEmpty(newValue)?defaultValue:newValue;
		}
	}

	public boolean putInt(String key, int value, Context context) {
		return putString(key, String.valueOf(value), context);
	}

	public int getInt(String key, int defaultValue, Context context) {
		String value = getString(key, "", context);
		return TextUtils.isEmpty(value) ? defaultValue : Integer.valueOf(value);
	}

	public boolean putBoolean(String key, boolean value, Context context) {
		return putString(key, String.valueOf(value), context);
	}

	public boolean getBoolean(String key, boolean defaultValue, Context context) {
		String value = getString(key, "", context);
		// Any text but "true" (in any case) reads as false, so a stored "1" gives false.
		return TextUtils.isEmpty(value) ? defaultValue : Boolean.valueOf(value);
	}

	public boolean putLong(String key, long value, Context context) {
		return putString(key, String.valueOf(value), context);
	}

	public long getLong(String key, long defaultValue, Context context) {
		String value = getString(key, "", context);
		return TextUtils.isEmpty(value) ? defaultValue : Long.valueOf(value);
	}

	public boolean removeByKey(String key,Context context) {
		init(context);
		mEditor.remove(MD5Util.md5(key));
		return mEditor.commit();
	}

	public boolean clearSharedPreferencesData(Context context) {
		init(context);
		mEditor.clear();
		return mEditor.commit();
	}

	public void setSharedPreferencesName(String name, Context context) {
		SHARED_PREFERENCES_NAME = name;
		mSharedPreferences = null;
		init(context);
	}

	public String getSharedPreferencesName() {
		return SHARED_PREFERENCES_NAME;
	}

	/**
	 * Only the null check guards reopening, so the Context matters only on the first call or right
	 * after a rename.
	 */
	private void init(Context context) {
		if (mSharedPreferences == null) {
			mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			mEditor = mSharedPreferences.edit();
		}
	}
}

/*
 * Keeps key-value pairs in a private SharedPreferences file. Each key is hashed with MD5Util.md5,
 * and each value is passed through DESUtil.des with DES_SECRET_KEY, in mode 1 on write and mode 2
 * on read. The int, boolean and long variants convert values to and from strings and go through
 * putString and getString. The preferences object and its editor are static and are created lazily
 * by init from the first Context passed in. setSharedPreferencesName switches files by clearing
 * the cached object so that init reopens it.
 */
package com.veltenia.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.daldetec.basepluginlibrary.utils.DESUtil;
import com.daldetec.basepluginlibrary.utils.LogUtils;
import com.daldetec.basepluginlibrary.utils.MD5Util;

/**
 * @ClassName: SharedPreferencesUtils
 * @Description: 工具类-本地保存工具类
 * <p>
 */

public class SharedPreferencesUtils {

    /**
     * SharedPreferences文件名
     */
    private static String SHARED_PREFERENCES_NAME = "shared_preferences_name";

    /**
     * Stays null until the first call to init, and is then shared by every caller of the
     * singleton.
     */
    private static SharedPreferences mSharedPreferences;
    private static SharedPreferences.Editor mEditor;

    //加密密钥
    private static final String DES_SECRET_KEY = "des_secret_key";

    /**
     * The only instance is created by the holder class below.
     */
    private SharedPreferencesUtils() {

    }

    /**
     * 单例内部类
     */
    private static class SharedPreferencesUtilsHolder {
        /**
         * The JVM initialises the holder class only on the first getInstance call, so the instance
         * is built lazily and only once.
         */
        private static SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils();
    }

    //获取单例对象
    public static SharedPreferencesUtils getInstance() {
        return SharedPreferencesUtilsHolder.sharedPreferencesUtils;
    }

    /**
     * 加密保存字符串，key经MD5处理，值经DES加密
     *
     * @param key
     * @param value
     */
    public boolean putString(String key, String value, Context context) {
        init(context);
        LogUtils.d("保存的key值：" + key);
        // Reads and removals must hash the key the same way, or they will miss the stored entry.
        key = MD5Util.md5(key);
        value = DESUtil.des(value, DES_SECRET_KEY, 1);
        LogUtils.d("加密的key值：" + key + ",字符串：" + value);
        // commit writes synchronously and returns whether the write succeeded.
        return mEditor.putString(key, value).commit();
    }

    /**
     * 读取并解密字符串，为空时返回默认值
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public String getString(String key, String defaultValue, Context context) {
        init(context);

        // A missing key gives "", which is treated the same as an empty stored value.
        String valueStr = mSharedPreferences.getString(MD5Util.md5(key), "");

        //为空显示默认
        if (TextUtils.isEmpty(valueStr)) {
            LogUtils.d("取出的key值：" + MD5Util.md5(key) + ",字符串为空");
            return defaultValue;
        }

        LogUtils.d("取出的key值：" + MD5Util.md5(key) + ",字符串：" + valueStr);
        // Mode 2 reverses the mode 1 encryption done in putString.
        valueStr = DESUtil.des(valueStr, DES_SECRET_KEY, 2);
        LogUtils.d("解密的key值：" + key);

        // An empty decrypted result also falls back to the default.
        if (!TextUtils.isEmpty(valueStr)) {
            return valueStr;
        } else {
            return defaultValue;
        }
    }

    public boolean putInt(String key, int value, Context context) {
        return putString(key, String.valueOf(value), context);
    }

    public int getInt(String key, int defaultValue, Context context) {
        String value = getString(key, "", context);
        if (!TextUtils.isEmpty(value)) {
            // The value was stored by putInt as decimal text, so putInt(k, 42) reads back as "42";
            // text that is not numeric would make Integer.valueOf throw NumberFormatException.
            return Integer.valueOf(value);
        } else {
            return defaultValue;
        }
    }

    public boolean putBoolean(String key, boolean value, Context context) {
        return putString(key, String.valueOf(value), context);
    }

    public boolean getBoolean(String key, boolean defaultValue, Context context) {
        String value = getString(key, "", context);
        if (!TextUtils.isEmpty(value)) {
            // Boolean.valueOf returns true only for "true", ignoring case; any other non-empty
            // text gives false rather than the default.
            return Boolean.valueOf(value);
        } else {
            return defaultValue;
        }
    }

    public boolean putLong(String key, long value, Context context) {
        return putString(key, String.valueOf(value), context);
    }

    public long getLong(String key, long defaultValue, Context context) {
        String value = getString(key, "", context);
        if (!TextUtils.isEmpty(value)) {
            return Long.valueOf(value);
        } else {
            return defaultValue;
        }
    }

    /**
     * 移除某个key值对应的值
     *
     * @param key
     */
    public boolean removeByKey(String key, Context context) {
        init(context);
        // The key is hashed so that it matches the stored name.
        mEditor.remove(MD5Util.md5(key));
        return mEditor.commit();
    }

    /**
     * 清除所有数据
     */
    public boolean clearSharedPreferencesData(Context context) {
        init(context);
        // Clears every entry in the current file, including entries that were not written through
        // this class.
        return mEditor.clear().commit();
    }

    /**
     * 设置SharedPreferences文件名
     *
     * @param name
     */
    public void setSharedPreferencesName(String name, Context context) {
        SHARED_PREFERENCES_NAME = name;
        // Clearing the cached object forces init to open the new file and create a fresh editor;
        // without this, init would keep using the old file.
        mSharedPreferences = null;
        init(context);
    }

    /**
     * 获取SharedPreferences文件名
     *
     * @return
     */
    public String getSharedPreferencesName() {
        return SHARED_PREFERENCES_NAME;
    }


    /**
     * 初始化SharedPreferences
     */
    private void init(Context context) {
        // Only the first non-cached call uses its context; later contexts are ignored until the
        // cache is cleared.
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                    Context.MODE_PRIVATE);
            mEditor = mSharedPreferences.edit();
        }
    }


}

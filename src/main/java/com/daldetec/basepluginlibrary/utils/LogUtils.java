/*
 * Thin wrappers over android.util.Log: the one-argument forms log under the fixed tag "LogUtils",
 * and the others log under the caller's tag.
 */
package com.daldetec.basepluginlibrary.utils;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtils {

    private static final String TAG = "LogUtils";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}

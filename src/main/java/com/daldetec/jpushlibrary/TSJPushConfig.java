/*
 * Holds static push setup. init starts the JPush SDK only for a positive icon resource id and
 * records the icon and an init flag. PushMessageService checks that flag before using the icon
 * instead of its bundled default.
 */
package com.daldetec.jpushlibrary;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

/**
 * <p>标题: TSJPushConfig</p>
 * <p>描述: 极光推送配置信息
 */

public class TSJPushConfig {

    private static int smallIconId = -1;
    private static boolean isInit;

    /**
     * 初始化推送
     * @param context 上下文
     * @param resId 通知图标资源id
     * @param isDebug 是否调试
     */
    public static void init(Context context, int resId, boolean isDebug) {
        //如果图标未设置，不初始化
        if (resId <= 0) {
            // The SDK stays uninitialized and isInit stays false, so a later setSmallIconId alone
            // won't be used.
            return;
        }

        smallIconId = resId;

        JPushInterface.setDebugMode(isDebug);
        JPushInterface.init(context);

        isInit = true;
    }

    /**
     * 判断是否已初始化
     */
    public static boolean isInit() {
        return isInit;
    }

    /**
     * 获取推送通知小图标
     */
    public static int getSmallIconId() {
        return smallIconId;
    }

    /**
     * 设置推送通知小图标
     */
    public static void setSmallIconId(int smallIconId) {
        TSJPushConfig.smallIconId = smallIconId;
    }
}

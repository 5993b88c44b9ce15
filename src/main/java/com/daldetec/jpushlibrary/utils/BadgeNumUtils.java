/*
 * Sets the number shown on the app's launcher icon, choosing how to deliver it from the device
 * manufacturer string. setBadgeNum is the only public entry point. It dispatches to one private
 * setter per case, which either calls a launcher content provider, sends a broadcast, attaches a
 * reflected object to the notification, or falls back to ShortcutBadger. Two helpers look up the
 * app's launch activity class and the default home app package for the setters that need them. No
 * state is kept between calls.
 */
package com.daldetec.jpushlibrary.utils;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Field;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeNumUtils {


    /**
     * 操作桌面图标右上角数字
     *
     * @param context 上下文对象
     * @param badgeCount 角标数字
     */
    public static void setBadgeNum(Context context, int badgeCount, Notification notification) {
        // Lowercasing makes the match case-insensitive, so a value reported in capitals still hits
        // its lowercase case label; any unmatched value goes to the default branch.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        switch (manufacturer) {

            case "huawei":
                //华为角标
                setHuaweiBadgeNum(badgeCount, context);
                break;
            case "samsung":
                //三星
                setSamsungBadgeNum(badgeCount, context);
                break;
            case "vivo":
                //vivo
                setVivoBadgeNum(badgeCount, context);
                break;
            case "oppo":
                //oppo
                setOppoBadgeNum(badgeCount, context);

                break;
            case "xiaomi":
                //小米
                setXiaomiBadgeNum(badgeCount, notification);
                break;
            default:
                setDefaultBadgeNum(badgeCount, context);
                break;
        }
    }

    /**
     * Xiaomi
     */
    private static void setXiaomiBadgeNum(int badgeNum, Notification notification) {
        // Without a notification there is nothing to attach the count to, so the call does
        // nothing.
        if (notification == null)
            return;
        try {
            // The class is looked up by name at runtime, so on devices without it the exception is
            // caught below and no badge is set. The count takes effect only when the caller later
            // posts this notification.
            Object miuiNotification = Class.forName("android.app.MiuiNotification").newInstance();
            Field field = miuiNotification.getClass().getDeclaredField("messageCount");
            field.setAccessible(true);
            field.set(miuiNotification, badgeNum);
            notification.getClass().getField("extraNotification").set(notification, miuiNotification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 设置华为角标
     */
    private static void setHuaweiBadgeNum(int badgeCount, Context context) {
        Context appContext = context.getApplicationContext();
        Bundle bundle = new Bundle();
        bundle.putString("package", appContext.getPackageName());
        bundle.putString("class", getLauncherClassName(context));
        bundle.putInt("badgenumber", badgeCount);
        // This setter has no try/catch, so any exception thrown by the provider call reaches the
        // caller of setBadgeNum.
        appContext.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, bundle);
    }

    /**
     * 设置标记
     */
    private static void setOppoBadgeNum(int badgeCount, Context context) {
        Context appContext = context.getApplicationContext();
        try {
            Bundle extras = new Bundle();
            extras.putInt("app_badge_count", badgeCount);
            // The count is sent twice, as the string argument and in the extras under
            // app_badge_count.
            appContext.getContentResolver().call(Uri.parse("content://com.android.badge/badge"),
                    "setAppBadgeCount", String.valueOf(badgeCount), extras);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置标记
     */
    private static void setVivoBadgeNum(int badgeCount, Context context) {
        Context appContext = context.getApplicationContext();
        String launcherPackageName = getLauncherPackageName(appContext);
        // When no single default home app resolves, the broadcast is skipped.
        if (launcherPackageName == null)
            return;
        Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
        intent.putExtra("packageName", appContext.getPackageName());
        // This extra carries the home app package returned by getLauncherPackageName.
        intent.putExtra("className", launcherPackageName);
        intent.putExtra("notificationNum", badgeCount);
        appContext.sendBroadcast(intent);
    }

    /**
     * 设置三星标记
     */
    private static void setSamsungBadgeNum(int badgeCount, Context context) {
        Context contextApp = context.getApplicationContext();
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", contextApp.getPackageName());
        intent.putExtra("badge_count_class_name", getLauncherClassName(context));
        // The broadcast names the app's launch activity so the launcher can badge that specific
        // icon.
        contextApp.sendBroadcast(intent);

    }

    /**
     * 设置默认的
     */
    private static void setDefaultBadgeNum(int badgeCount, Context context) {
        // The fallback passes the caller's original context straight to the library.
        ShortcutBadger.applyCount(context, badgeCount);
    }

    /**
     * 获取桌面包名
     */
    private static String getLauncherPackageName(Context context) {
        Context appContext = context.getApplicationContext();
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Resolving ACTION_MAIN with CATEGORY_HOME yields the activity that would handle a Home
        // press.
        final ResolveInfo res = appContext.getPackageManager().resolveActivity(intent, 0);
        if (res.activityInfo == null) {
            return null;
        }
        // When several home apps exist and none is the default, resolution returns the system
        // chooser, whose package is "android", so null is returned as it is when nothing matched.
        if (res.activityInfo.packageName.equals("android")) {
            // 有多个桌面程序存在，且未指定默认项时；
            return null;
        } else {
            return res.activityInfo.packageName;
        }
    }

    /**
     * 获取类名
     */
    private static String getLauncherClassName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(context.getPackageName());
        // The package's launch intent gives the fully qualified class name of its launcher
        // activity, which both the provider-call setter and the BADGE_COUNT_UPDATE broadcast
        // include.
        return launchIntentForPackage.getComponent().getClassName();
    }

}

/*
 * Stand-in for the JPush Android SDK's JPushInterface, which no registry here serves. It is a
 * client of a push service that is not rebuilt: it keeps this install's state (registration id,
 * alias, stopped) in its own preferences, clears the app's notifications and hands the badge
 * number to ShortcutBadger. Only the members that the app calls are here.
 */
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

import me.leolin.shortcutbadger.ShortcutBadger;

public class JPushInterface {

    private static final String PREFERENCES = "jpush_stand_in";
    private static final String REGISTRATION_ID = "registrationId";
    private static final String ALIAS = "alias";
    private static final String STOPPED = "stopped";

    private static boolean debugMode;

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Registers this install once; the registration id is kept across starts. */
    public static void init(Context context) {
        SharedPreferences preferences = preferences(context);
        if (!preferences.contains(REGISTRATION_ID)) {
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            preferences.edit().putString(REGISTRATION_ID, id).commit();
            if (debugMode) {
                Log.d("JPushInterface", "registered as " + id);
            }
        }
    }

    public static String getRegistrationID(Context context) {
        return preferences(context).getString(REGISTRATION_ID, "");
    }

    public static void setAlias(Context context, int sequence, String alias) {
        preferences(context).edit().putString(ALIAS, alias).commit();
    }

    public static void deleteAlias(Context context, int sequence) {
        preferences(context).edit().remove(ALIAS).commit();
    }

    public static void stopPush(Context context) {
        preferences(context).edit().putBoolean(STOPPED, true).commit();
    }

    public static void resumePush(Context context) {
        preferences(context).edit().putBoolean(STOPPED, false).commit();
    }

    public static boolean isPushStopped(Context context) {
        return preferences(context).getBoolean(STOPPED, false);
    }

    public static void clearAllNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static void setBadgeNumber(Context context, int num) {
        ShortcutBadger.applyCount(context, num);
    }
}

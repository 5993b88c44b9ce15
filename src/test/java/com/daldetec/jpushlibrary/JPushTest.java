/*
 * Drives push behaviour end to end on a started app. Before each test, the app is started through
 * HostedApp, PushMessageService is created with Robolectric, and the notification manager is
 * looked up. Tests then call JPushPlugin methods as the page would, or feed the service the
 * callbacks the push SDK makes. They check the result JSON, posted notifications, log lines,
 * started activities and broadcasts. pushMessage is the shared way to post a custom message and
 * get its notification back.
 */
package com.daldetec.jpushlibrary;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.alibaba.fastjson.JSONObject;
import com.daldetec.jpushlibrary.jpush.PushMessageService;
import com.daldetec.jpushlibrary.utils.BadgeNumUtils;
import com.veltenia.app.HostedApp;
import com.veltenia.app.MainActivity;
import com.veltenia.app.R;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push calls through the JPushPlugin that MainActivity attached, and messages as the push service hands them to PushMessageService. */
public class JPushTest extends HostedApp {

    private PushMessageService service;
    private NotificationManager notifications;

    @Before
    public void startApp() {
        start();
        service = Robolectric.buildService(PushMessageService.class).create().get();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Every message gets id "m1". The newest notification is returned, so at least one must have
     * been posted or get(-1) throws.
     */
    private Notification pushMessage(String title, String message, String extra) {
        CustomMessage custom = new CustomMessage();
        custom.messageId = "m1";
        custom.title = title;
        custom.message = message;
        custom.extra = extra;
        service.onMessage(app, custom);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        return posted.get(posted.size() - 1);
    }

    @Test
    public void pushIdIsTheRegistrationId() throws Exception {
        JSONObject result = call("JPushPlugin", "getJPushId", "onId", json());
        // The page must receive the same registration id that JPushInterface reports, and it must
        // not be empty.
        assertEquals(JPushInterface.getRegistrationID(app), result.getJSONObject("data").getString("registrationID"));
        assertFalse(result.getJSONObject("data").getString("registrationID").isEmpty());
    }

    @Test
    public void aliasIsSetKeptAndDeleted() throws Exception {
        assertEquals("设置成功", call("JPushPlugin", "setJPushAlias", "onAlias", json("alias", "13800000000", "sequence", "1")).getString("resultMsg"));
        // The fully qualified name picks the plugin library's SharedPreferencesUtils rather than
        // the app's class of the same name; the alias is expected under "LoginMobile".
        assertEquals("13800000000", com.daldetec.basepluginlibrary.utils.SharedPreferencesUtils.getInstance().getString("LoginMobile", "", app));
        assertEquals("删除成功", call("JPushPlugin", "deleteJPushAlias", "onDelete", json("sequence", "2")).getString("resultMsg"));

        // The second constructor argument is read back as the error code: 0 should log a success
        // line with the alias, and 6002 a failure line containing that code.
        service.onAliasOperatorResult(app, new JPushMessage(1, 0, "13800000000", null, null));
        service.onAliasOperatorResult(app, new JPushMessage(2, 6002, "13800000000", null, null));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TagAliasOperatorHelper");
        // Exactly two lines are expected under this tag, so the set and delete calls above must
        // add none there.
        assertEquals(2, logs.size());
        assertTrue(logs.get(0).msg.contains("13800000000操作成功"));
        assertTrue(logs.get(1).msg.contains("6002"));
    }

    @Test
    public void stopAndResumePush() throws Exception {
        call("JPushPlugin", "stopPush", "onStop", json());
        // stopPush must leave the SDK reporting push as stopped, and resumePush must clear that
        // state again.
        assertTrue(JPushInterface.isPushStopped(app));
        assertEquals("恢复推送成功", call("JPushPlugin", "resumePush", "onResume", json()).getString("resultMsg"));
        assertFalse(JPushInterface.isPushStopped(app));
    }

    @Test
    public void tappedMessageReachesThePage() throws Exception {
        // Registered before any message is posted, so the later tap has a page callback to deliver
        // to.
        send("JPushPlugin", "getPushParam", "onPush", json());
        pushMessage("旧", "旧消息", "{\"id\":4}");
        // Both messages share id "m1" and the older one is posted first; the values asserted after
        // the tap are the newer ones, so the tapped notification must carry its own data.
        Notification notification = pushMessage("订单", "您有新订单", "{\"id\":5}");
        assertEquals("订单", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("您有新订单", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_small_notification, notification.getSmallIcon().getResId());
        // The expected channel id is the package name.
        assertEquals(app.getPackageName(), notification.getChannelId());

        // Sending the content intent does what a tap on the notification does.
        notification.contentIntent.send();

        JSONObject data = awaitCallback("onPush").getJSONObject("data");
        assertEquals("订单", data.getString("title"));
        assertEquals("您有新订单", data.getString("message"));
        // extra is passed through unchanged as the params string.
        assertEquals("{\"id\":5}", data.getString("params"));
    }

    @Test
    public void dismissedMessageIsLogged() throws Exception {
        pushMessage("t", "m", null).deleteIntent.send();
        // Idling the main looper delivers the delete broadcast before the log is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("PushMessageService").stream().anyMatch(l -> l.msg.contains("取消通知")));
    }

    @Test
    public void tapInTheBackgroundBringsTheAppForward() throws Exception {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // A background process whose top task is MainActivity is expected to give task state 1.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setProcesses(Collections.singletonList(process));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf(activityManager).setTasks(Collections.singletonList(task));
        assertEquals(1, PushMessageService.taskState(app));

        // With another app's activity on top, the push event should start MainActivity.
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity
        // context.
        task.topActivity = new ComponentName("com.other.app", "com.other.app.Home");
        // Cleared so that getNextStartedActivity returns only what registerPushEvent starts.
        shadowOf(app).clearNextStartedActivities();
        PushMessageService.registerPushEvent(app, "t", "m", null);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void arrivedNotificationPlaysTheSoundUnlessSwitchedOff() throws Exception {
        AtomicInteger played = new AtomicInteger();
        // Counts every media source the player loads and reports a 300 ms length, so each attempt
        // to play the sound shows as one increment.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        service.onNotifyMessageArrived(app, new NotificationMessage());
        assertEquals(1, played.get());

        call("JPushPlugin", "setJPushAlias", "onAlias", json("alias", "139", "sequence", "1"));
        // Turning the voice off for alias 139 stores false under push_voice_switch_139, and the
        // second arrival must then leave the count at 1.
        call("SharedPreferencesPlugin", "putBoolean", "onPut", json("key", "push_voice_switch_139", "value", false));
        service.onNotifyMessageArrived(app, new NotificationMessage());
        assertEquals(1, played.get());
    }

    @Test
    public void openedNotificationClearsAndOpensTheApp() {
        pushMessage("t", "m", null);
        // Cleared so that the activity checked below comes from opening the notification.
        shadowOf(app).clearNextStartedActivities();

        service.onNotifyMessageOpened(app, new NotificationMessage());

        // Opening is expected to remove every posted notification, here the one from pushMessage.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badgeNumberPerMaker() {
        ShadowBuild.setManufacturer("samsung");
        // The first maker gets a direct BADGE_COUNT_UPDATE broadcast carrying the count and the
        // launcher activity's class name.
        BadgeNumUtils.setBadgeNum(app, 3, null);
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(3, badge.getIntExtra("badge_count", 0));
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));

        // Cleared so that get(0) below is the broadcast from the next maker, if there is one.
        shadowOf(app).clearBroadcastIntents();
        ShadowBuild.setManufacturer("Xiaomi");
        BadgeNumUtils.setBadgeNum(app, 3, null);
        // This maker gets no broadcast at all.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // Other makers go through ShortcutBadger, which badges through the default launcher.
        ShadowBuild.setManufacturer("other");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.android.launcher3";
        launcher.activityInfo.name = "Launcher";
        // Both resolve entries point at the same launcher package, so the home screen that is
        // found also accepts the badge broadcast.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        BadgeNumUtils.setBadgeNum(app, 4, null);
        Intent viaShortcutBadger = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", viaShortcutBadger.getAction());
        assertEquals(4, viaShortcutBadger.getIntExtra("badge_count", 0));
    }
}

/*
 * Handles JPush SDK callbacks. A custom message becomes a locally built notification whose click
 * and dismiss come back as broadcasts to the nested NotificationBroadcastReceiver. A click cancels
 * the notification and calls registerPushEvent, which uses taskState to post a JPushCallbackEvent
 * while the app has a task or to launch it otherwise. A notification shown by the SDK sets the
 * badge to 1 and may play a sound, depending on a per-user switch keyed off the alias JPushPlugin
 * saved. Opening one clears notifications and the badge and launches the app. Tag, alias and
 * mobile-number results go to TagAliasOperatorHelper before the default handling.
 */
package com.daldetec.jpushlibrary.jpush;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageService;

import com.daldetec.basepluginlibrary.utils.LogUtils;
import com.daldetec.basepluginlibrary.utils.SharedPreferencesUtils;
import com.daldetec.jpushlibrary.R;
import com.daldetec.jpushlibrary.TSJPushConfig;
import com.daldetec.jpushlibrary.utils.BadgeNumUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * <p>标题: PushMessageService</p>
 * <p>描述: 消息接收服务
 */
public class PushMessageService extends JPushMessageService {

    /**
     * Static so the static receiver and the static helpers can log with it too.
     */
    private static final String TAG = "PushMessageService";

    /**
     * One player per service instance, replaced on each sounded arrival.
     */
    private MediaPlayer mediaPlayer;

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        Log.e(TAG, "[onMessage] " + customMessage);

        LogUtils.d(TAG,"[MyReceiver] 接收到推送下来的通知的ID: " + customMessage.messageId);

        //自定义弹出窗口
        sendNotification(context, customMessage);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        Log.e(TAG, "[onNotifyMessageOpened] " + notificationMessage);
        //收到点击打开通知的广播
        try {
            // Clears every notification of this app, not just the one opened, and zeroes the
            // badge.
            JPushInterface.clearAllNotifications(context);
            JPushInterface.setBadgeNumber(this, 0);

            // Launches the app whatever its state, and the opened notification's extras are not
            // forwarded to the page.
            jumpActivity(context);

        } catch (Throwable throwable) {

        }
    }

    @Override
    public void onMultiActionClicked(Context context, Intent intent) {
        Log.e(TAG, "[onMultiActionClicked] 用户点击了通知栏按钮");
        String nActionExtra = intent.getExtras().getString("cn.jpush.android.NOTIFIACATION_ACTION_EXTRA");

        // A missing action extra is only logged; no button action is handled either way.
        if (nActionExtra == null) {
            Log.d(TAG, "ACTION_NOTIFICATION_CLICK_ACTION nActionExtra is null");
        }
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        Log.e(TAG, "[onNotifyMessageArrived] " + message);

        // The badge is set to 1, not incremented, so several arrivals still show 1.
        JPushInterface.setBadgeNumber(this, 1);
        startPlayVoice(context);
    }

    /**
     * 通知被删除时调用
     */
    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
        Log.e(TAG, "[onNotifyMessageDismiss] " + message);
    }

    /**
     * Only logged; the page reads the registration id on demand through JPushPlugin.getJPushId.
     */
    @Override
    public void onRegister(Context context, String registrationId) {
        Log.e(TAG, "[onRegister] " + registrationId);
    }

    @Override
    public void onConnected(Context context, boolean isConnected) {
        Log.e(TAG, "[onConnected] " + isConnected);
    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
        Log.e(TAG, "[onCommandResult] " + cmdMessage);
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        // The helper sees each result before the superclass handling runs.
        TagAliasOperatorHelper.getInstance().onTagOperatorResult(context,jPushMessage);
        super.onTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        TagAliasOperatorHelper.getInstance().onCheckTagOperatorResult(context,jPushMessage);
        super.onCheckTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        TagAliasOperatorHelper.getInstance().onAliasOperatorResult(context,jPushMessage);
        super.onAliasOperatorResult(context, jPushMessage);
    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        TagAliasOperatorHelper.getInstance().onMobileNumberOperatorResult(context,jPushMessage);
        super.onMobileNumberOperatorResult(context, jPushMessage);
    }

    @Override
    public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {
        super.onNotificationSettingsCheck(context, isOn, source);
        Log.e(TAG, "[onNotificationSettingsCheck] isOn:" + isOn + ",source:" + source);
    }

    /**
     * 开始语音播报
     */
    private void startPlayVoice(Context context) {
        // With no alias saved this is "", giving the key "push_voice_switch_". For alias "abc" the
        // key is "push_voice_switch_abc", and SharedPreferencesUtils hashes it later.
        String loginMobile = SharedPreferencesUtils.getInstance().getString("LoginMobile","",context);
        String voiceSwitchKey = "push_voice_switch_" + loginMobile;
        //是否播放
        boolean isPlay = SharedPreferencesUtils.getInstance().getBoolean(voiceSwitchKey, true, context);
        Log.e(TAG, "[onNotifyMessageArrived] 开始播放语音,key值："+voiceSwitchKey+",是否播放："+isPlay);
        // getBoolean defaults to true, so sound plays unless false was stored under that exact
        // key.
        if(isPlay) {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }
            // A new player is created from the bundled raw sound for each arrival.
            mediaPlayer = MediaPlayer.create(context, R.raw.on_sign);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                }
            });
            mediaPlayer.start();
        }
    }

    private void sendNotification(Context context, CustomMessage customMessage) {
        int smallIconId = R.mipmap.ic_small_notification;
        // The bundled icon is used unless TSJPushConfig.init ran with a positive id.
        if(TSJPushConfig.isInit()) {
            smallIconId = TSJPushConfig.getSmallIconId();
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The channel id is the package name,
        // matching the builder below, and recreating an existing id keeps the channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //实例化通知渠道
            NotificationChannel channel = new NotificationChannel(context.getPackageName(), "推送消息", NotificationManager.IMPORTANCE_DEFAULT);
            //在创建的通知渠道上发送通知
            notificationManager.createNotificationChannel(channel);
        }

        //在API11之后构建Notification的方式
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName())
                .setSmallIcon(smallIconId)			//设置小图标
                .setContentTitle(customMessage.title)		//设置通知标题
                .setContentText(customMessage.message)		//设置通知内容
                .setAutoCancel(true); 						//单击通知后自动消失

        //设置PendingIntent
        int notificationId = 111;
        // The fixed id 111 means each new custom message replaces the previous notification
        // instead of stacking.
        setIntent(context, builder, notificationId, customMessage);

        //使用默认的声音
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // Built before the badge call because BadgeNumUtils takes the finished Notification.
        Notification notification = builder.build();

        //设置角标为1
        BadgeNumUtils.setBadgeNum(context, 1, notification);

        //发出通知
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Both intents name the receiver class explicitly, and the action string tells click from
     * dismiss.
     */
    private void setIntent(Context context, NotificationCompat.Builder builder, int notificationId, CustomMessage customMessage) {
        //设置Extra值
        Intent clickIntent = new Intent(context, NotificationBroadcastReceiver.class);
        clickIntent.setAction("ts.notification.clicked.action");
        clickIntent.putExtra(NotificationBroadcastReceiver.NOTIFICATION_ID, notificationId);
        clickIntent.putExtra(NotificationBroadcastReceiver.NOTIFICATION_TITLE, customMessage.title);
        clickIntent.putExtra(NotificationBroadcastReceiver.NOTIFICATION_MESSAGE, customMessage.message);
        clickIntent.putExtra(NotificationBroadcastReceiver.NOTIFICATION_EXTRA, customMessage.extra);

        // With request code 0 the PendingIntent for this action is reused. FLAG_UPDATE_CURRENT
        // swaps in the newest message's extras, and FLAG_ONE_SHOT lets it fire once.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent dismissIntent = new Intent(context, NotificationBroadcastReceiver.class);
        dismissIntent.setAction("ts.notification.cancelled.action");
        dismissIntent.putExtra(NotificationBroadcastReceiver.NOTIFICATION_ID, notificationId);
        // Its different action keeps it a separate PendingIntent from the click one despite
        // sharing request code 0.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, dismissIntent, PendingIntent.FLAG_ONE_SHOT);

        builder.setContentIntent(clickPendingIntent);
        builder.setDeleteIntent(deletePendingIntent);
    }

    /**
     * Static so the system can create it without a service instance.
     */
    public static class NotificationBroadcastReceiver extends BroadcastReceiver {
        public static final String NOTIFICATION_ID = "broadcastType";
        public static final String NOTIFICATION_TITLE = "notificationTitle";
        public static final String NOTIFICATION_MESSAGE = "notificationMessage";
        public static final String NOTIFICATION_EXTRA = "notificationExtra";

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing id reads as 0, which the check below treats as none to cancel.
            int notificationId = intent.getIntExtra(NOTIFICATION_ID, 0);
            String action = intent.getAction();

            String title = intent.getStringExtra(NOTIFICATION_TITLE);
            String message = intent.getStringExtra(NOTIFICATION_MESSAGE);
            String extra = intent.getStringExtra(NOTIFICATION_EXTRA);

            if (notificationId != 0) {
                // Removes the notification by id, 111 when it came from sendNotification.
                NotificationManagerCompat.from(context).cancel(notificationId);
            }

            //点击打开通知的广播
            if ("ts.notification.clicked.action".equals(action)) {
                LogUtils.i(TAG, "收到点击打开通知的广播……………………");
                LogUtils.i(TAG, "title:"+title);
                LogUtils.i(TAG, "message:"+message);
                LogUtils.i(TAG, "extra:"+extra);
                // Logging calls taskState, which can already move the app's task to the front as a
                // side effect.
                LogUtils.i(TAG, "taskState:"+taskState(context));

                registerPushEvent(context,title,message,extra);
            }

            //取消通知的广播
            if ("ts.notification.cancelled.action".equals(action)) {
                LogUtils.i(TAG, "收到取消通知的广播……………………");
            }
        }
    }

    /**
     * 推送事件广播
     * @param context
     * @param title 标题
     * @param message 内容
     * @param params 参数
     */
    public static void registerPushEvent(Context context,String title,String message,String params){
        LogUtils.i(TAG, "title:"+title);
        LogUtils.i(TAG, "message:"+message);
        LogUtils.i(TAG, "extra:"+params);
        LogUtils.i(TAG, "taskState:"+taskState(context));
        // 0 means foreground, and 1 means background with this app's task just moved to front:
        // both post the event for a registered JPushPlugin. 2 means the process runs but has no
        // task, so the app is launched. -1 does nothing.
        switch (taskState(context)) {
            case 0:
            case 1:
                EventBus.getDefault().post(new JPushCallbackEvent(title, message, params));
                break;
            case 2:
                jumpActivity(context);
                break;
            default:
                break;
        }
    }

    /**
     * 打开apk
     * @param context
     */
    private static void jumpActivity(Context context) {
        //获取应用包名，并拼接出完整类名
        String packageName = context.getPackageName();
        LogUtils.d(TAG, "获取应用包名………………………………"+packageName);
        // Null when the package has no launcher activity, so nothing is started then.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if (intent != null) {
            LogUtils.d(TAG, "获取应用包名存在………………………………"+intent);
            // NEW_TASK is needed to start an activity from a non-activity context;
            // RESET_TASK_IF_NEEDED brings an existing task forward as a launcher tap would.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(intent);
        }else{
            LogUtils.d(TAG, "获取应用包名不存在………………………………"+intent);
        }
    }

    /**
     * 判断TaskId
     * @param context
     * @return
     */
    public static int taskState(Context context)

    {
        //动态获取包结构中的运行的包名
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = activityManager.getRunningAppProcesses();//获取当前正在运行的应用程序列表
        // At most 100 tasks are listed, and newer Android returns only the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> taskinfo = activityManager.getRunningTasks(100);//获取最近启动的指定数量的任务列表
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfos)
        {
            //粗略判断顶层Activity是否是自己
            if (appProcessInfo.processName.equals(context.getPackageName()))
            {
                /**
                 * 前台程序返回值：
                 * Returns 100 if the process is running in the foreground.  //前台程序返回值为100
                 * Returns 200 if the process is running visible to the user but not in the foreground.  //可见但不是前台程序，返回值为200
                 * Returns 300 if the process is running in the background.  //后台程序为300
                 * Returns 400 if the process is running in an empty background process (has no activites in it).  //空的后台程序为400
                 * Returns 500 if a pre-existing service had triggered this one to be running. //一个存在请求的服务为500
                 */

                LogUtils.i(TAG, "此appimportace ="+appProcessInfo.importance+",context.getClass().getName()="+context.getClass().getName());
                // Any importance but foreground, including visible but not foreground, is handled
                // as background.
                if (appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                { //判断程序是否为前台程序
                    LogUtils.i(TAG, "处于后台" + appProcessInfo.processName);
                    for (ActivityManager.RunningTaskInfo taskInfo : taskinfo)
                    {
                        if (taskInfo.topActivity.getPackageName().equals(context.getPackageName()))
                        {
                            // Moving a task needs the REORDER_TASKS permission.
                            // MOVE_TASK_WITH_HOME puts the home screen behind it.
                            activityManager.moveTaskToFront(taskInfo.id, ActivityManager.MOVE_TASK_WITH_HOME);
                            return 1;//后台
                        }
                    }
                    // No task has this app on top, so the caller must start it afresh.
                    return 2;//系统自带
                } else {
                    LogUtils.i(TAG, "处于前台" + appProcessInfo.processName);
                    return 0;//前台
                }
            }
        }
        // Reached when no running process matches the package name.
        return -1;//不存在进程

    }
}

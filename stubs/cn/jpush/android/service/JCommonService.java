/*
 * Stand-in for the JPush Android SDK's common service, which no registry here serves: a plain
 * Service that the app declares for the push client.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

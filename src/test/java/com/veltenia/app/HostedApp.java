package com.veltenia.app;

import android.app.Application;
import android.app.Dialog;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.veltenia.app.utils.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the tests: starts MainActivity as the launcher does and calls the
 * plugins that it attached as the page's JavaScript would, reading what reaches the page.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedApp {

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected WebView webView;
    private HandlerThread bridge;

    @Before
    public void resetStores() {
        // The stores keep their file in static fields, which outlive each test's application.
        app = RuntimeEnvironment.getApplication();
        com.daldetec.basepluginlibrary.utils.SharedPreferencesUtils.getInstance().setSharedPreferencesName("shared_preferences_qhnx", app);
        SharedPreferencesUtils.getInstance().setSharedPreferencesName("shared_preferences_name", app);
    }

    /** Launches MainActivity and taps "agree" when the privacy dialog shows. */
    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.findViewById(R.id.confirmBtn).performClick();
        }
        webView = webView(controller.get());
        return controller.get();
    }

    protected static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls plugin.method({"methodName":callback,"params":params}) and waits for the page's callback. */
    protected JSONObject call(String plugin, String method, String callback, Object params) throws Exception {
        send(plugin, method, callback, params);
        return awaitCallback(callback);
    }

    protected void send(String plugin, String method, String callback, Object params) throws Exception {
        Object target = shadowOf(webView).getJavascriptInterface(plugin);
        Method bridged = target.getClass().getMethod(method, String.class);
        assertTrue(method + " is not bridged", bridged.isAnnotationPresent(JavascriptInterface.class));
        JSONObject argument = new JSONObject();
        argument.put("methodName", callback);
        argument.put("params", params);
        // The page's calls arrive on the WebView's JavaBridge thread, which has a Looper.
        if (bridge == null) {
            bridge = new HandlerThread("JavaBridge");
            bridge.start();
        }
        FutureTask<Object> invoked = new FutureTask<>(() -> bridged.invoke(target, argument.toJSONString()));
        new Handler(bridge.getLooper()).post(invoked);
        invoked.get();
    }

    /** Runs the main thread until the page has run callback(result), and gives the result. */
    protected JSONObject awaitCallback(String callback) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(callback + "(")) {
                return JSON.parseObject(script.substring(callback.length() + 1, script.length() - 1));
            }
            Thread.sleep(20);
        }
        fail("the page got no " + callback + "(...)");
        return null;
    }

    protected static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }
}

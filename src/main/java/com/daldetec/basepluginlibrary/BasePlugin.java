/*
 * Runs a page's JavaScript callback with a JSON result, always posting the call to the main
 * thread.
 */
package com.daldetec.basepluginlibrary;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;

/**
 * 插件基类：把执行结果回调给页面的js方法
 */
public class BasePlugin {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 在页面中执行 methodName(result)，插件可能在js线程或网络线程回调，统一切换到主线程
     */
    public void callBack(final WebView webView, String methodName, JSONObject result) {
        // For example, methodName "onId" with result {"code":1} gives the script onId({"code":1});
        // the name is inserted as it is.
        final String script = methodName + "(" + result.toJSONString() + ")";
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // WebView methods must run on the main thread; the null callback means the
                // script's return value is not delivered.
                webView.evaluateJavascript(script, null);
            }
        });
    }
}

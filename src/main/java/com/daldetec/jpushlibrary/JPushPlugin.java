/*
 * Exposes JPush SDK operations to JavaScript in a WebView through @JavascriptInterface methods.
 * Each takes a JSON string whose "methodName" names the JS function to answer and whose optional
 * "params" holds arguments. It calls JPushInterface and replies through BasePlugin.callBack with
 * the envelope built by resultCallBack. Push content takes a separate path: getPushParam registers
 * this plugin on EventBus and remembers a callback name. onEvent later forwards each
 * JPushCallbackEvent that PushMessageService posts, until onActivityDestroy unregisters.
 * setJPushAlias also saves the alias as "LoginMobile", which PushMessageService uses to pick its
 * voice switch key.
 */
package com.daldetec.jpushlibrary;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.daldetec.basepluginlibrary.BasePlugin;
import com.daldetec.basepluginlibrary.utils.LogUtils;
import com.daldetec.basepluginlibrary.utils.SharedPreferencesUtils;
import com.daldetec.jpushlibrary.jpush.JPushCallbackEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * <p>标题: JPushPlugin</p>
 * <p>描述: 极光推送插件</p>
 */
public class JPushPlugin extends BasePlugin {
    private Activity mActivity;
    private WebView mWebView;

    /**
     * Set only by getPushParam; each later call replaces it, and every pushed event goes to the
     * latest name.
     */
    private String getPushMsgMethodName;

    /**
     * Leaves the activity and web view null, so the JS methods need the two-argument constructor.
     */
    public JPushPlugin() { }

    public JPushPlugin(Activity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    /**
     * 获取设备唯一标识
     */
    @JavascriptInterface
    public void getJPushId(String params) {
        LogUtils.d("获取极光推送设备ID……" + params);
        JSONObject json = JSON.parseObject(params);
        // params must be a JSON object string; every reply goes to the JS function named here.
        String methodName = json.getString("methodName");

        JSONObject jsonResult = new JSONObject();
        jsonResult.put("registrationID", JPushInterface.getRegistrationID(mActivity));
        // No failure path: the reply reports code 1 whatever the SDK returns.
        int resultCode = 1;
        String resultMsg = "获取成功";

        callBack(mWebView, methodName, resultCallBack(resultCode, resultMsg, jsonResult));
    }

    /**
     * 设置别名
     */
    @JavascriptInterface
    public void setJPushAlias(String params) {
        LogUtils.d("设置别名参数:" + params);
        JSONObject json = JSON.parseObject(params);
        String methodName = json.getString("methodName");

        //获取参数
        JSONObject jsonParams = json.getJSONObject("params");
        String alias = jsonParams.getString("alias");
        // The sequence arrives as text and is parsed, so a non-numeric value throws before
        // setAlias runs.
        int sequence = Integer.parseInt(jsonParams.getString("sequence"));

        int resultCode = 1;
        String resultMsg = "设置成功";
        JPushInterface.setAlias(mActivity, sequence, alias);
        // Sent right after the request is issued, without waiting for the alias result.
        callBack(mWebView, methodName, resultCallBack(resultCode, resultMsg, null));
        // Stored under the raw key "LoginMobile"; startPlayVoice builds "push_voice_switch_" plus
        // this alias, and deleteJPushAlias leaves it in place.
        SharedPreferencesUtils.getInstance().putString("LoginMobile", alias, mActivity);
    }

    /**
     * 删除别名
     */
    @JavascriptInterface
    public void deleteJPushAlias(String params) {
        JSONObject json = JSON.parseObject(params);
        String methodName = json.getString("methodName");

        //获取参数
        JSONObject jsonParams = json.getJSONObject("params");
        int sequence = Integer.parseInt(jsonParams.getString("sequence"));

        int resultCode = 1;
        String resultMsg = "删除成功";
        JPushInterface.deleteAlias(mActivity, sequence);
        callBack(mWebView, methodName, resultCallBack(resultCode, resultMsg, null));
    }

    /**
     * 获取推送的信息
     */
    @JavascriptInterface
    public void getPushParam(String params) {
        // EventBus throws on a second register of the same subscriber, so repeated getPushParam
        // calls need this check.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        JSONObject json = JSON.parseObject(params);
        // Nothing is replied now; the name waits for the next push event.
        getPushMsgMethodName = json.getString("methodName");
    }

    /**
     * MAIN mode delivers on the Android main thread, where WebView work belongs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(JPushCallbackEvent jPushCallbackEvent) {
        String noticTitle = jPushCallbackEvent.getTitle();
        String msgContent = jPushCallbackEvent.getMessage();
        String params = jPushCallbackEvent.getParams();
        JSONObject jsonResult = new JSONObject();
        jsonResult.put("title", noticTitle);
        jsonResult.put("message", msgContent);
        // The extra parameters are passed on as one string, not parsed into JSON.
        jsonResult.put("params", params);
        int resultCode = 1;
        String resultMsg = "获取消息成功";
        callBack(mWebView, getPushMsgMethodName, resultCallBack(resultCode, resultMsg, jsonResult));
    }

    /**
     * 停止消息推送
     */
    @JavascriptInterface
    public void stopPush(String params) {
        JSONObject json = JSON.parseObject(params);
        String methodName = json.getString("methodName");

        JPushInterface.stopPush(mActivity.getApplicationContext());

        int resultCode = 1;
        String resultMsg = "停止推送成功";
        callBack(mWebView, methodName, resultCallBack(resultCode, resultMsg, null));
    }

    /**
     * 恢复消息推送
     */
    @JavascriptInterface
    public void resumePush(String params) {
        JSONObject json = JSON.parseObject(params);
        String methodName = json.getString("methodName");

        // Resume runs only when the SDK reports push as stopped; the reply says success either
        // way.
        if(JPushInterface.isPushStopped(mActivity.getApplicationContext())) {
            JPushInterface.resumePush(mActivity.getApplicationContext());
        }

        int resultCode = 1;
        String resultMsg = "恢复推送成功";

        callBack(mWebView, methodName, resultCallBack(resultCode, resultMsg, null));
    }

    /**
     * The host must call this on activity destroy, so EventBus drops this plugin; onEvent stays
     * silent until getPushParam registers again.
     */
    public void onActivityDestroy() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Example: resultCallBack(1, msg, null) yields {"resultCode":1,"resultMsg":msg} with no "data"
     * key.
     */
    private JSONObject resultCallBack(int resultCode, String resultMsg, JSONObject result) {
        JSONObject jsonResult = new JSONObject();
        jsonResult.put("resultCode", resultCode);
        jsonResult.put("resultMsg", resultMsg);
        if (result != null) {
            jsonResult.put("data", result);
        }
        return jsonResult;
    }
}

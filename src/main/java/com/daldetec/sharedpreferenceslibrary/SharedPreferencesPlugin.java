/*
 * Bridges a web page to Android key-value storage: each JavaScript-callable method takes one JSON
 * string holding a "methodName" and usually a "params" object, reads or writes through the shared
 * SharedPreferencesUtils instance, and answers by passing a result object and that methodName to
 * the inherited callBack on the held WebView. Write-style calls answer through saveCallBack with a
 * success flag, and read-style calls answer through resultCallBack with the value read. The plugin
 * keeps no storage state of its own: the preferences name set by setSharedPreferencesName lives in
 * the SharedPreferencesUtils instance.
 */
package com.daldetec.sharedpreferenceslibrary;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.daldetec.basepluginlibrary.BasePlugin;
import com.daldetec.basepluginlibrary.utils.SharedPreferencesUtils;

public class SharedPreferencesPlugin extends BasePlugin {

    /**
     * Passed as the context argument to every SharedPreferencesUtils call; the WebView field is
     * the target of every callBack.
     */
    private Activity mActivity;
    private WebView mWebView;

    /**
     * Leaves both fields null, so every storage call would receive a null context and every
     * callBack a null WebView unless the two-argument constructor is used instead.
     */
    public SharedPreferencesPlugin() {
    }

    public SharedPreferencesPlugin(Activity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    @JavascriptInterface
    public void putString(String paramJstr) {
        // Expected input shape, e.g.
        // {"methodName":"onSaved","params":{"key":"token","value":"abc"}}; "onSaved" is then the
        // name given to callBack along with the result.
        JSONObject paramsObject = JSON.parseObject(paramJstr);
        String methodName = paramsObject.getString("methodName");
        JSONObject params = paramsObject.getJSONObject("params");
        // A missing "key" or "value" is read as null and handed to the storage call as-is; no
        // checks are made here, unlike in saveArrayWithParams.
        boolean isSuccess = SharedPreferencesUtils.getInstance().putString(params.getString("key"), params.getString("value"), mActivity);
        callBack(mWebView, methodName, saveCallBack(isSuccess));
    }

    @JavascriptInterface
    public void getString(String paramJstr) {
        JSONObject paramsObject = JSON.parseObject(paramJstr);
        String methodName = paramsObject.getString("methodName");
        JSONObject params = paramsObject.getJSONObject("params");
        // The caller chooses the default. If the storage call returns null, resultCallBack reports
        // resultCode 0, and any non-null string reports 1.
        String data = SharedPreferencesUtils.getInstance().getString(params.getString("key"), params.getString("defaultValue"), mActivity);
        callBack(mWebView, methodName, resultCallBack(data));
    }

    @JavascriptInterface
    public void putInt(String paramJstr) {
        JSONObject paramsObject = JSON.parseObject(paramJstr);
        String methodName = paramsObject.getString("methodName");
        JSONObject params = paramsObject.getJSONObject("params");
        // fastjson's getIntValue yields 0 when "value" is absent, so a request without a value
        // stores 0 rather than failing.
        boolean isSuccess = SharedPreferencesUtils.getInstance().putInt(params.getString("key"), params.getIntValue("value"), mActivity);
        callBack(mWebView, methodName, saveCallBack(isSuccess));
    }

    @JavascriptInterface
    public void getInt(String paramJstr) {
        JSONObject paramsObject = JSON.parseObject(paramJstr);
        String methodName = paramsObject.getString("methodName");
        JSONObject params = paramsObject.getJSONObject("params");
        // The int is boxed before reaching resultCallBack, so it is never null and the response
        // always has resultCode 1, even when the key was absent and only the default came back.
        int data = SharedPreferencesUtils.getInstance().getInt(params.getString("key"), params.getIntValue("defaultValue"), mActivity);
        callBack(mWebView, methodName, resultCallBack(data));
    }

    @JavascriptInterface
    public void putBoolean(String paramJstr) {
        JSONObject paramsObject = JSON.parseObject(paramJstr);
        String methodName = paramsObject.getString("methodName");
        JSONObject params = paramsObject.getJSONObject("params");
        // getBooleanValue treats an absent "value" as false.
        boolean isSuccess = SharedPreferencesUtils.getInstance().putBoolean(params.getString("key"), params.getBooleanValue("value"), mActivity);
        callBack(mWebView, methodName, saveCallBack(isSuccess));
    }

    @JavascriptInterface
    public void getBoolean(String paramJstr) {
        JSONObject paramsObject = JSON.parseObject(paramJstr);
        String methodName = paramsObject.getString("methodName");
        JSONObject params = paramsObject.getJSONObject("params");
        // As with getInt, the boxed boolean always yields resultCode 1.
        boolean data = SharedPreferencesUtils.getInstance().getBoolean(params.getString("key"), params.getBooleanValue("defaultValue"), mActivity);
        callBack(mWebView, methodName, resultCallBack(data));
    }

    @JavascriptInterface
    public void putLong(String paramJstr) {
        JSONObject paramsObject = JSON.parseObject(paramJstr);
        String methodName = paramsObject.getString("methodName");
        JSONObject params = paramsObject.getJSONObject("params");
        // getLongValue treats an absent "value" as 0.
        boolean isSuccess = SharedPreferencesUtils.getInstance().putLong(params.getString("key"), params.getLongValue("value"), mActivity);
        callBack(mWebView, methodName, saveCallBack(isSuccess));
    }

    @JavascriptInterface
    public void getLong(String paramJstr) {
        JSONObject paramsObject = JSON.parseObject(paramJstr);
        String methodName = paramsObject.getString("methodName");
        JSONObject params = paramsObject.getJSONObject("params");
        // The boxed long always yields resultCode 1, so a stored 0 and an absent key with default
        // 0 look the same.
        long data = SharedPreferencesUtils.getInstance().getLong(params.getString("key"), params.getLongValue("defaultValue"), mActivity);
        callBack(mWebView, methodName, resultCallBack(data));
    }

    /**
     * 删除指定存储内容
     */
    @JavascriptInterface
    public void removeByKey(String paramJstr) {
        JSONObject paramsObject = JSON.parseObject(paramJstr);
        String methodName = paramsObject.getString("methodName");
        JSONObject params = paramsObject.getJSONObject("params");
        String key = params.getString("key");
        // Success is whatever SharedPreferencesUtils reports; it is sent through saveCallBack, so
        // the message is the same one used for saves.
        boolean isSuccess = SharedPreferencesUtils.getInstance().removeByKey(key, mActivity);
        callBack(mWebView, methodName, saveCallBack(isSuccess));
    }

    /**
     * 清空当前指定数据
     */
    @JavascriptInterface
    public void clearSharedPreferencesData(String paramJstr) {
        JSONObject paramsObject = JSON.parseObject(paramJstr);
        String methodName = paramsObject.getString("methodName");
        // Only "methodName" is read here; any "params" in the request are ignored.
        boolean isSuccess = SharedPreferencesUtils.getInstance().clearSharedPreferencesData(mActivity);
        callBack(mWebView, methodName, saveCallBack(isSuccess));
    }

    /**
     * 设置当前操作的数据
     */
    @JavascriptInterface
    public void setSharedPreferencesName(String paramJstr) {
        JSONObject paramsObject = JSON.parseObject(paramJstr);
        String methodName = paramsObject.getString("methodName");
        JSONObject params = paramsObject.getJSONObject("params");
        // No result comes back from the storage call, so the reply always says success.
        SharedPreferencesUtils.getInstance().setSharedPreferencesName(params.getString("sharedPreferencesName"), mActivity);
        callBack(mWebView, methodName, saveCallBack(true));
    }

    /**
     * 获取当前操作数据
     */
    @JavascriptInterface
    public void getSharedPreferencesName(String paramJstr) {
        JSONObject paramsObject = JSON.parseObject(paramJstr);
        String methodName = paramsObject.getString("methodName");
        // Takes no context and no params; it reads the name held by the shared utility instance.
        String data = SharedPreferencesUtils.getInstance().getSharedPreferencesName();
        callBack(mWebView, methodName, resultCallBack(data));
    }

    @JavascriptInterface
    public void saveArrayWithParams(String paramJstr) {
        JSONObject paramsObject = JSON.parseObject(paramJstr);
        String methodName = paramsObject.getString("methodName");
        JSONObject params = paramsObject.getJSONObject("params");
        String key = params.getString("key");
        String value = params.getString("value");
        // Rejects before touching storage when the value is missing or the key is null or empty.
        // An empty-string value is still accepted: {"key":"k","value":""} goes on to be stored.
        if (value == null || TextUtils.isEmpty(key)) {
            callBack(mWebView, methodName, saveCallBack(false));
        } else {
            // The array arrives as its JSON text and is stored as a plain string, so it shares the
            // key space used by putString and getString.
            boolean isSuccess = SharedPreferencesUtils.getInstance().putString(key, value, mActivity);
            callBack(mWebView, methodName, saveCallBack(isSuccess));
        }
    }

    @JavascriptInterface
    public void getArrayWithParams(String paramJstr) {
        JSONObject paramsObject = JSON.parseObject(paramJstr);
        String methodName = paramsObject.getString("methodName");
        JSONObject params = paramsObject.getJSONObject("params");
        String key = params.getString("key");
        // An empty or missing key gives resultCode 0 with null data, without reading storage.
        if (TextUtils.isEmpty(key)) {
            callBack(mWebView, methodName, resultCallBack(null));
        } else {
            // With a default of "", an absent key still reports resultCode 1, with data "" instead
            // of null.
            String value = SharedPreferencesUtils.getInstance().getString(key, "", mActivity);
            callBack(mWebView, methodName, resultCallBack(value));
        }
    }

    @JavascriptInterface
    public void saveDictionaryWithParams(String paramJstr) {
        JSONObject paramsObject = JSON.parseObject(paramJstr);
        String methodName = paramsObject.getString("methodName");
        JSONObject params = paramsObject.getJSONObject("params");
        String key = params.getString("key");
        String value = params.getString("value");
        // Same checks as saveArrayWithParams: a null value or an empty key fails without writing.
        if (value == null || TextUtils.isEmpty(key)) {
            callBack(mWebView, methodName, saveCallBack(false));
        } else {
            // Stored as a string exactly like arrays, so the two methods can read or overwrite
            // each other's keys.
            boolean isSuccess = SharedPreferencesUtils.getInstance().putString(key, value, mActivity);
            callBack(mWebView, methodName, saveCallBack(isSuccess));
        }
    }

    @JavascriptInterface
    public void getDictionaryWithParams(String paramJstr) {
        JSONObject paramsObject = JSON.parseObject(paramJstr);
        String methodName = paramsObject.getString("methodName");
        JSONObject params = paramsObject.getJSONObject("params");
        String key = params.getString("key");
        // An empty key is rejected in the same way as in getArrayWithParams.
        if (TextUtils.isEmpty(key)) {
            callBack(mWebView, methodName, resultCallBack(null));
        } else {
            // An absent key reports success with data "".
            String value = SharedPreferencesUtils.getInstance().getString(key, "", mActivity);
            callBack(mWebView, methodName, resultCallBack(value));
        }
    }

    /**
     * Builds the reply for write-style calls: resultCode 1 with a success message when isSuccess
     * is true, otherwise 0 with a failure message.
     */
    private JSONObject saveCallBack(boolean isSuccess) {
        JSONObject jsonObject = new JSONObject();
        JSONObject data = new JSONObject();
        if (isSuccess) {
            jsonObject.put("resultCode", 1);
            jsonObject.put("resultMsg", "保存成功");
        } else {
            jsonObject.put("resultCode", 0);
            jsonObject.put("resultMsg", "保存失败");
        }
        // "data" is always an empty object here, so writes never return a value to the page.
        jsonObject.put("data", data);
        return jsonObject;
    }

    /**
     * Builds the reply for read-style calls. Only a null data gives resultCode 0; any other value,
     * including "", 0 or false, gives resultCode 1.
     */
    private JSONObject resultCallBack(Object data) {
        JSONObject jsonObject = new JSONObject();
        if (data == null) {
            jsonObject.put("resultCode", 0);
            jsonObject.put("resultMsg", "获取数据失败");
        } else {
            jsonObject.put("resultCode", 1);
            jsonObject.put("resultMsg", "获取数据成功");
        }
        // The value is put under "data" whether or not it is null, so the failure reply carries a
        // null "data" entry.
        jsonObject.put("data", data);
        return jsonObject;
    }
}

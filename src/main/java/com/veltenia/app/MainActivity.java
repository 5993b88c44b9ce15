/*
 * Hosts the H5 page in a full-screen WebView. Plugins are created in onCreate, but push setup,
 * JavaScript and page loading wait for privacy agreement, which comes either from a stored flag or
 * from the dialog. The flag is stored on agreement, so later launches skip the dialog. The
 * activity forwards permission results to TransferPlugin and tells JPushPlugin when it is
 * destroyed.
 */
package com.veltenia.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.daldetec.jpushlibrary.JPushPlugin;
import com.daldetec.jpushlibrary.TSJPushConfig;
import com.daldetec.sharedpreferenceslibrary.SharedPreferencesPlugin;
import com.daldetec.transferlibrary.TransferPlugin;
import com.veltenia.app.utils.SharedPreferencesUtils;
import com.veltenia.app.view.PrivacyProtocolDialog;

/**
 * 启动页：同意隐私政策后初始化推送，加载H5页面并注册插件
 */
public class MainActivity extends AppCompatActivity {

    //默认加载地址，可在ChangeLoadUrlActivity中修改
    private static final String DEFAULT_URL = "https://app.example/app/index.html";
    //是否已同意隐私政策
    private static final String AGREE_PRIVACY_KEY = "isAgreePrivacyProtocol";

    private WebView webView;
    private JPushPlugin jPushPlugin;
    private TransferPlugin transferPlugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        // Created before the agreement check, so onRequestPermissionsResult and onDestroy find
        // non-null plugins even if the dialog is declined.
        jPushPlugin = new JPushPlugin(this, webView);
        transferPlugin = new TransferPlugin(this, webView);

        if (SharedPreferencesUtils.getInstance().getBoolean(AGREE_PRIVACY_KEY, false, this)) {
            initApp();
            return;
        }
        // The first listener closes the activity; the second stores agreement and then initializes
        // the app.
        new PrivacyProtocolDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferencesUtils.getInstance().putBoolean(AGREE_PRIVACY_KEY, true, MainActivity.this);
                initApp();
            }
        }).show();
    }

    private void initApp() {
        TSJPushConfig.init(getApplicationContext(), R.mipmap.ic_small_notification, BuildConfig.DEBUG);

        // Interfaces are attached before loadUrl, because an added interface is only visible to
        // pages loaded after it.
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new SharedPreferencesPlugin(this, webView), "SharedPreferencesPlugin");
        webView.addJavascriptInterface(jPushPlugin, "JPushPlugin");
        webView.addJavascriptInterface(transferPlugin, "TransferPlugin");
        // The address is read from the "loadUrl" entry, with DEFAULT_URL passed as the default.
        webView.loadUrl(SharedPreferencesUtils.getInstance().getString("loadUrl", DEFAULT_URL, this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        transferPlugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        jPushPlugin.onActivityDestroy();
        super.onDestroy();
    }
}

/*
 * Displays a fixed agreement page in a WebView, with a title and a back control that closes the
 * screen; the launching intent picks which page through an int extra.
 */
package com.veltenia.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.veltenia.app.utils.StatusBarUtils;

public class AgreementActivity extends AppCompatActivity {

    /**
     * Intent extra key; the caller stores an int under it, and only the value 1 has its own
     * branch.
     */
    public static final String AGREEMENT_TYPE = "AGREEMENT_TYPE";
    private LinearLayout backBtn;
    private TextView  titleText;
    private WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarStyle(this);
        setContentView(R.layout.activity_webview);

        backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = findViewById(R.id.titleText);
        webView = findViewById(R.id.webView);
        // Defaults to -1 when the extra is absent, so a missing extra, like 0 or 2, ends in the
        // else branch with the privacy page.
        int type = getIntent().getIntExtra(AGREEMENT_TYPE,-1);
        if (type == 1){
            titleText.setText("用户服务协议");
            webView.loadUrl("https://app.example/app/static/userServiceAgreement.html");
        }else {
            titleText.setText("用户隐私协议");
            webView.loadUrl("https://app.example/app/static/privacyProtocol.html");
        }

    }
}

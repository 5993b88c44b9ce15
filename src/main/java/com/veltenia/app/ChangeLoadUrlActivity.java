/*
 * Lets the user edit a URL kept in shared preferences under the key loadUrl, then opens the main
 * screen. The field starts with the saved value, or empty if none; confirming saves the text as
 * typed and starts MainActivity.
 */
package com.veltenia.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.veltenia.app.utils.SharedPreferencesUtils;

public class ChangeLoadUrlActivity extends AppCompatActivity {


    private EditText etInput;
    private String content;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_load_url);

        etInput = findViewById(R.id.et_input);
        content = SharedPreferencesUtils.getInstance().getString("loadUrl", "", ChangeLoadUrlActivity.this);
        etInput.setText(content);

        findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content = etInput.getText().toString();
                SharedPreferencesUtils.getInstance().putString("loadUrl", content, ChangeLoadUrlActivity.this);
                startActivity(new Intent(ChangeLoadUrlActivity.this,MainActivity.class));
                // Finishing here keeps this screen off the back stack, so pressing back in
                // MainActivity does not return to it.
                finish();
            }
        });
    }


}

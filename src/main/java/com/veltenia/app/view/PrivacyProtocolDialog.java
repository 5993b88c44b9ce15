/*
 * Shows a modal privacy notice that the back key and outside touches cannot dismiss. Two clickable
 * spans in the text open AgreementActivity with AGREEMENT_TYPE set to 1 or 2. The cancel and
 * confirm buttons first dismiss the dialog, then call the listeners passed to the constructor.
 * When attached to the window, the dialog width is set to 80% of the screen width.
 */
package com.veltenia.app.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.veltenia.app.AgreementActivity;
import com.veltenia.app.R;

/**
 * 隐私政策弹窗
 */
public class PrivacyProtocolDialog extends Dialog {

    private TextView contentText;//提示内容
    private TextView cancelBtn;//取消按钮
    private TextView confirmBtn;//确定按钮
    /**
     * setContentText marks clickable spans at fixed character offsets in this string, so any
     * change to the text means those offsets must be recomputed.
     */
    private String contentStr = "感谢您使用本APP,我们非常重视您的个人信息和隐私保护。请您务必审慎阅读、充分理解服务协议和隐私政策各条款，包括但不限于服务使用须知、用户行为规范以及为了向您提供服务而收集、使用、存储您个人信息的情况等。您可阅读《用户服务协议》和《隐私协议》了解详细信息。如您同意，请点击”同意继续使用“开始使用我们的产品和服务。";

    private View.OnClickListener mOnConfirmClickListener;
    private View.OnClickListener mOnCancelClickListener;


    /**
     * Either listener may be null; the click handlers check this before calling it.
     */
    public PrivacyProtocolDialog(Context context, View.OnClickListener cancelClickListener, View.OnClickListener confirmClickListener) {
        super(context, R.style.DialogTheme);
        mOnConfirmClickListener = confirmClickListener;
        mOnCancelClickListener = cancelClickListener;
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These calls are repeated in onCreate, next to the layout setup, on top of the
        // outside-touch setting made in the constructor.
        setCancelable(false);//返回键不能取消Dialog
        setCanceledOnTouchOutside(false);//触控空白处不能取消Dialog

        setContentView(R.layout.dialog_privacy_protocol);

        contentText = findViewById(R.id.contentTxt);
        cancelBtn = findViewById(R.id.cancelBtn);
        confirmBtn = findViewById(R.id.confirmBtn);

        setContentText();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the listener sees it
                // already closed; the confirm button uses the same order.
                dismiss();
                if (mOnCancelClickListener != null) {
                    mOnCancelClickListener.onClick(v);
                }
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mOnConfirmClickListener != null) {
                    mOnConfirmClickListener.onClick(v);
                }
            }
        });

    }

    /**
     * 设置内容富文本
     */
    private void setContentText() {
        //设置点击生效
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        // LinkMovementMethod, set above, is what sends taps to the ClickableSpans; without it the
        // spans would not respond.
        SpannableStringBuilder builder = new SpannableStringBuilder(contentStr);
        // The ranges 106–114 and 115–121 are 8 and 6 characters long, and the ends are exclusive;
        // type 1 and type 2 tell AgreementActivity which agreement to show.
        builder.setSpan(new TextClick(1), 106, 114, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new TextClick(2), 115, 121, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentText.setText(builder);
    }

    /**
     * 重写onAttachToWindow方法，用于规定对话框的大小。
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // For example, a screen 1080 px wide gives a dialog 864 px wide; the cast drops any
        // fraction.
        params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.80);//宽度为设备屏幕的80%
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;//高度尽量小。
        getWindow().setAttributes(params);
    }

    /**
     * 内部类，用于设置文本点击事件
     */
    private class TextClick extends ClickableSpan {

        /**
         * Left at 0 when the no-argument constructor is used.
         */
        private int clickType;

        public TextClick() {
        }

        public TextClick(int clickType) {
            this.clickType = clickType;
        }

        @Override
        public void onClick(View widget) {
            //点击事件处理
            Intent intent = new Intent(getContext(), AgreementActivity.class);
            // AgreementActivity reads this extra to choose its content.
            intent.putExtra("AGREEMENT_TYPE", clickType);
            getContext().startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super is not called, so ClickableSpan's default underline and link colour are not
            // applied, and the text is drawn in this fixed blue only.
            ds.setColor(Color.parseColor("#0082FF"));
        }
    }


}

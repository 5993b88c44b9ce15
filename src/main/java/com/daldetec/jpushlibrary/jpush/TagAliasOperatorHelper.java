/*
 * Logs the outcome of tag, alias and mobile-number operations reported by JPush. One eagerly
 * created instance is shared. Each callback builds a label from the operation name and its value
 * and passes it to report, which writes one info line under the tag "TagAliasOperatorHelper".
 */
package com.daldetec.jpushlibrary.jpush;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;

import com.daldetec.basepluginlibrary.utils.LogUtils;

/**
 * <p>标题: TagAliasOperatorHelper</p>
 * <p>描述: 标签、别名、手机号操作结果的处理
 */
public class TagAliasOperatorHelper {

    private static final String TAG = "TagAliasOperatorHelper";

    private static final TagAliasOperatorHelper instance = new TagAliasOperatorHelper();

    private TagAliasOperatorHelper() {
    }

    public static TagAliasOperatorHelper getInstance() {
        return instance;
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        report("标签" + jPushMessage.getTags(), jPushMessage);
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        report("查询标签" + jPushMessage.getTags(), jPushMessage);
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        report("别名" + jPushMessage.getAlias(), jPushMessage);
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        report("手机号" + jPushMessage.getMobileNumber(), jPushMessage);
    }

    private void report(String operation, JPushMessage jPushMessage) {
        // Error code 0 counts as success and any other code is written into the line; for example
        // alias "abc" with code 0 and sequence 1 logs 别名abc操作成功，sequence：1.
        String result = jPushMessage.getErrorCode() == 0 ? "操作成功" : "操作失败，错误码：" + jPushMessage.getErrorCode();
        LogUtils.i(TAG, operation + result + "，sequence：" + jPushMessage.getSequence());
    }
}

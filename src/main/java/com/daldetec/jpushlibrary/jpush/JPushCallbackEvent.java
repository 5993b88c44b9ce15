/*
 * Immutable carrier that PushMessageService.registerPushEvent posts on EventBus and
 * JPushPlugin.onEvent receives, holding a notification's title, message and extra string.
 */
package com.daldetec.jpushlibrary.jpush;

/**
 * <p>标题: JPushCallbackEvent</p>
 * <p>描述: 推送消息的参数
 */

public class JPushCallbackEvent {

    private String title; //标题
    private String message; //消息
    private String params; //传递的参数

    public JPushCallbackEvent(String title, String message, String params) {
        this.title = title;
        this.message = message;
        this.params = params;
    }

    public String getParams() {
        return params;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

}

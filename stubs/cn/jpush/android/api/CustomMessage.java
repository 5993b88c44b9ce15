/*
 * Stand-in for the JPush Android SDK's custom (pass-through) message, which no registry here
 * serves: the fields that the app reads.
 */
package cn.jpush.android.api;

public class CustomMessage {
    public String messageId;
    public String title;
    public String message;
    public String extra;
}

/*
 * Stand-in for the JPush Android SDK's notification message, which no registry here serves. The
 * app only logs it.
 */
package cn.jpush.android.api;

public class NotificationMessage {
}

/*
 * Stand-in for the JPush Android SDK's command result message, which no registry here serves. The
 * app only logs it.
 */
package cn.jpush.android.api;

public class CmdMessage {
}

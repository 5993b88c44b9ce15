/*
 * A single method with the Activity callback's own arguments, so the result can be passed on
 * unchanged.
 */
package com.daldetec.basepluginlibrary;

/**
 * 权限申请结果回调，由Activity的onRequestPermissionsResult转交给插件
 */
public interface PermissionsResultListener {

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

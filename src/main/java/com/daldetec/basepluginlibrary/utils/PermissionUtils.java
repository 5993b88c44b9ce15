/*
 * Finds which of the given permissions the activity lacks and requests only those.
 * isLackPermissions fills a shared list that requestPermissions then reads, so it must be called
 * first. Results come back through the activity and are judged by hasAllPermissionsGranted.
 */
package com.daldetec.basepluginlibrary.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限管理工具类：检查缺少的权限并申请
 */
public class PermissionUtils {

    private Activity mActivity;
    /**
     * Rebuilt on each isLackPermissions call; a permission listed twice in the input is kept
     * twice.
     */
    private List<String> lackPermissions = new ArrayList<>();

    public PermissionUtils(Activity activity) {
        mActivity = activity;
    }

    /**
     * 是否缺少权限，缺少的权限留待requestPermissions申请
     */
    public boolean isLackPermissions(String[] permissions) {
        lackPermissions.clear();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                lackPermissions.add(permission);
            }
        }
        return !lackPermissions.isEmpty();
    }

    /**
     * 申请缺少的权限，结果回到Activity的onRequestPermissionsResult
     */
    public void requestPermissions(int requestCode) {
        ActivityCompat.requestPermissions(mActivity, lackPermissions.toArray(new String[0]), requestCode);
    }

    /**
     * 是否全部授权，申请被中断时结果为空，视为未授权
     */
    public boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // Reached only when no entry was denied. An empty array returns false, [0, 0] returns
        // true, and [0, -1] has already returned false in the loop.
        return grantResults.length > 0;
    }
}

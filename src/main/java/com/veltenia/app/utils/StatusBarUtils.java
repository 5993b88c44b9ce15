/*
 * Gives the activity's status bar a white background with dark icons when ScreenSizeUtils allows
 * it.
 */
package com.veltenia.app.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * @ClassName: StatusBarUtils
 * @Description: 状态栏样式
 * <p>
 */
public class StatusBarUtils {

    /**
     * 白色状态栏、深色图标，系统支持时（6.0及以上）生效
     */
    public static void setStatusBarStyle(Activity activity) {
        if (ScreenSizeUtils.isCanWhiteGround(activity)) {
            Window window = activity.getWindow();
            // setStatusBarColor only takes effect when this flag is set.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.WHITE);
            // This replaces the decor view's whole system UI visibility value and clears any other
            // flags set there.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}

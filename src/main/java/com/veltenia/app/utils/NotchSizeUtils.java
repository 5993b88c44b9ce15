/*
 * Returns the display cutout's top safe inset in pixels, or 0.
 */
package com.veltenia.app.utils;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.WindowManager;

/**
 * @ClassName: NotchSizeUtils
 * @Description: 获取刘海屏高度
 * <p>
 */
public class NotchSizeUtils {

    /**
     * 刘海高度（像素），没有刘海或系统低于10.0时为0
     */
    public static int getNotchHeight(Context context) {
        // Display.getCutout exists only from API 29 (Q), so earlier versions report 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return 0;
        }
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayCutout cutout = display.getCutout();
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }
}

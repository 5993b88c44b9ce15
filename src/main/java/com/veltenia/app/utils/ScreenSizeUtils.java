/*
 * Derives screen measurements from the Context's display metrics and system resources, mainly to
 * compute the status bar height used when loading H5 pages. getH5StatusHeight takes the larger of
 * the status bar height and NotchSizeUtils.getNotchHeight, then scales it by densityDpi divided by
 * screen width and rounds the result. The status bar height is read through reflection on API 21
 * and above, and through a resource-name lookup below that. The width, height and density getters
 * return 0 for a null context, while the orientation check needs a non-null one.
 */
package com.veltenia.app.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.daldetec.basepluginlibrary.utils.LogUtils;

import java.lang.reflect.Field;
import java.text.DecimalFormat;

/**
 * @ClassName: ScreenSizeUtils
 * @Description: 获取屏幕尺寸
 * <p>
 */
public class ScreenSizeUtils {

    private static final String TAG = "ScreenSizeUtils";

    /**
     * 获取H5加载的时候对应的状态栏高度
     *
     * @return
     */
    public static int getH5StatusHeight(Context context) {

        int reservedHeight = getReservedHeight(context);    //获取预留的高度
        int densityDpi = getScreenDensityDpi(context);      //获取屏幕每英寸的像素点个数
        int screenHeight = getScreenHeight(context);        //获取屏幕高度
        int screenWidth = getScreenWidth(context);          //获取屏幕宽度
        int h5StatusHeight = 0;


        LogUtils.d(TAG, "获取状态栏的高度：" + reservedHeight + ",densityDpi:" + densityDpi + ",screenHeight:" + screenHeight + ",screenWidth:" + screenWidth);

        //计算状态栏对应的高度
        double value = (double) densityDpi / screenWidth * reservedHeight;
        // DecimalFormat("0") rounds to a whole number with its default half-even rounding, so 32.5
        // becomes 32 and 33.5 becomes 34, before parseInt turns the text back into an int.
        h5StatusHeight = Integer.parseInt(new DecimalFormat("0").format(value));

        LogUtils.d(TAG, "实际计算高度：" + value + "，h5状态栏的高度：" + h5StatusHeight);

        return h5StatusHeight;
    }

    /**
     * 获取可用的预留高度：（状态栏，刘海屏等）
     *
     * @param context
     * @return
     */
    public static int getReservedHeight(Context context) {
        int statusHeight = getTitleReservedHeight(context);

        int notchHeight = NotchSizeUtils.getNotchHeight(context);

        LogUtils.d("获取状态栏高度：" + statusHeight + ",刘海屏高度：" + notchHeight);

        //返回较高的
        if (statusHeight >= notchHeight) {
            return statusHeight;
        } else {
            return notchHeight;
        }
    }

    /**
     * 获取标题栏以上预留高度:一般是状态栏，刘海屏等
     *
     * @return
     */
    private static int getTitleReservedHeight(Context context) {

        //获取状态栏高度
        int result = 0;

        // Both branches return 0 when the height cannot be found: the reflection path catches its
        // own exceptions, and the older path skips a resource id of 0, which means the lookup
        // failed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //5.0以上获取
            result = getStatusBarHeight(context);
        } else {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
        }

        return result;
    }

    /**
     * 获取状态栏高度
     *
     * @param context
     * @return
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {
            //反射调用的方式
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            // Reading a static field through an instance works because Field.get ignores the
            // object for static fields.
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            // The field holds the int resource id, which is passed through toString and parseInt
            // before being resolved to a pixel size.
            int id = Integer.parseInt(field.get(o).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    /**
     * 判断系统版本是否为6.0及以上
     *
     * @param context
     * @return
     */
    public static boolean isCanWhiteGround(Context context) {
        // Returns true only on API 23 (6.0) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取屏幕的宽度
     *
     * @param cxt
     * @return
     */
    public static int getScreenWidth(Context cxt) {
        int width = 0;
        // With a null context the width stays 0; the height and density getters below follow the
        // same rule.
        if (cxt != null) {
            width = cxt.getResources().getDisplayMetrics().widthPixels;
        }
        return width;
    }

    /**
     * 获取屏幕的高度
     *
     * @param cxt
     * @return
     */
    public static int getScreenHeight(Context cxt) {
        int height = 0;
        if (cxt != null) {
            height = cxt.getResources().getDisplayMetrics().heightPixels;
        }
        return height;
    }


    /**
     * 获取屏幕每英寸的像素点个数
     *
     * @param cxt
     * @return
     */
    public static int getScreenDensityDpi(Context cxt) {
        int screenDensity = 0;
        if (cxt != null) {
            screenDensity = cxt.getResources().getDisplayMetrics().densityDpi;
        }
        return screenDensity;
    }

    /**
     * 横竖屏检测
     *
     * @param context
     * @return
     */
    public static boolean isScreenLandscape(final Context context) {
        // Unlike the size getters, a null context is not checked here, so callers must pass a
        // valid one.
        Configuration configuration = context.getResources().getConfiguration(); //获取设置的配置信息
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}

/*
 * Static helpers that read display size, density and orientation from the context's resources,
 * plus the activity's requested orientation and the device's screen features. Nothing is cached,
 * so each call reflects the current configuration.
 */
package com.talbeza.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/**
 * 画面サイズ・向きに関するユーティリティ
 */
public class ScreenUtils {

    /** 画面の幅(px) */
    public static int getScreenWidth(Context context) {
        // Display metrics follow the current rotation, so width and height swap when the device
        // turns.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** 画面の高さ(px) */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** 画面の密度(dpi) */
    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /** 横向き表示中なら true */
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** 最小幅が 600dp 以上の大画面(タブレット)なら true */
    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp is the narrower side in dp, so the result does not change on
        // rotation; a 360 dp wide phone gives false and a 600 dp tablet gives true.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Activity の表示向きが固定(回転ロック)されていれば true */
    public static boolean isOrientationFixed(Activity activity) {
        int orientation = activity.getRequestedOrientation();
        // Only these five sensor- or user-driven values count as free rotation; any other request,
        // for example SCREEN_ORIENTATION_PORTRAIT or SCREEN_ORIENTATION_SENSOR_LANDSCAPE, counts
        // as fixed.
        return orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                && orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR
                && orientation != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                && orientation != ActivityInfo.SCREEN_ORIENTATION_USER
                && orientation != ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    /** 端末が縦横どちらの向きにも表示できるなら true */
    public static boolean canChangeOrientation(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT)
                && pm.hasSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE);
    }
}

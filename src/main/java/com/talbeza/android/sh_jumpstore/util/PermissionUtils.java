package com.talbeza.android.sh_jumpstore.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.talbeza.android.sh_jumpstore.permission.PermissionActivity;
import com.talbeza.android.sh_jumpstore.permission.PermissionConfig;

/**
 * 実行時パーミッションの確認と要求を行うユーティリティ。
 * 要求は {@link PermissionActivity} が行い、結果を {@link #pendingListener} に通知する。
 */
public class PermissionUtils {

    /** パーミッション要求の結果を受け取るリスナ */
    public interface CheckPermissionListener {
        /** 権限が付与された */
        void onGranted();

        /** 権限が付与されなかった */
        void cancel();
    }

    /** PermissionActivity が結果を通知するリスナ。要求中でない場合は null */
    public static CheckPermissionListener pendingListener = null;

    /**
     * 指定したパーミッションが付与されているかを返す。
     * @param context Context
     * @param permission パーミッション名
     * @return 付与されている場合は true
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * パーミッションを要求する。付与済みの場合はすぐに onGranted を呼び出し、
     * 未付与の場合は PermissionActivity を起動して結果をリスナに通知する。
     * @param context Context
     * @param permissionInfoId PermissionConfig の定数 (permissionDeviceId など)
     * @param listener 結果を受け取るリスナ
     */
    public static void requestPermission(Context context, int permissionInfoId, CheckPermissionListener listener) {
        PermissionConfig.PermissionInfo info = PermissionConfig.permissionInfos.get(permissionInfoId);
        // An unknown permissionInfoId gives null info. No grant check is made then, and
        // PermissionActivity is still started.
        if (info != null && hasPermission(context, info.permission)) {
            if (listener != null) {
                // The listener runs at once on the caller's thread, and pendingListener is left as
                // it was.
                listener.onGranted();
            }
            return;
        }
        // Only one request can be pending: a later call replaces the earlier listener before it is
        // told anything.
        pendingListener = listener;
        Intent intent = new Intent(context, PermissionActivity.class);
        // PermissionActivity must read the id back under this same key.
        intent.putExtra("KEY_PERMISSION_INFO_ID", permissionInfoId);
        if (!(context instanceof android.app.Activity)) {
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}

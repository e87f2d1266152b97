/*
 * Maps integer ids to the permission name and message resources that PermissionActivity reads from
 * an intent extra. A static block fills the map once at class load with three entries, keyed 1, 2
 * and 3. In these entries -1 stands for an absent message resource, and PermissionActivity then
 * reports a cancel instead of showing a dialog. The device-id entry uses the same string for both
 * rationale and denial.
 */
package com.talbeza.android.sh_jumpstore.permission;

import android.Manifest;

import com.talbeza.android.sh_jumpstore.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 各パーミッションに関するメッセージ類を定義したクラス
 */
public class PermissionConfig {
    /**
     * 特定のパーミッションに関するメッセージ類を格納するValueObjectクラス。
     */
    static public class PermissionInfo {
        /**
         * A value of -1 makes PermissionActivity cancel instead of explaining a non-permanent
         * denial.
         */
        public final int rationaleResId; // 権限に関する説明（権限「今後表示しない」にチェックせずに権限拒否時)
        /**
         * A value of -1 makes PermissionActivity cancel instead of explaining a permanent denial.
         */
        public final int denialResId; // 権限を拒否すると使えない機能の説明(権限「今後表示しない」にチェック時)

        /**
         * The single manifest permission name passed to requestPermissions and
         * shouldShowRequestPermissionRationale.
         */
        public final String permission;
        /**
         * Read only when denialResId is set; it is ignored when that value is -1.
         */
        public final boolean hasGiveOption; //「許可でシステムの権限画面に誘導できる」かの真偽。

        /**
         * The argument order differs from the field order: permission and hasGiveOption come
         * first, then the rationale id and the denial id.
         */
        public PermissionInfo(String permission, boolean hasGiveOption, int rationaleResId, int denialResId) {
            this.permission = permission;
            this.hasGiveOption = hasGiveOption;
            this.rationaleResId = rationaleResId;
            this.denialResId = denialResId;
        }
    }

    /** 端末IDの取得に対応する定数 */
    static public int permissionDeviceId = 1;
    /** アカウント情報の取得に対応する定数 */
    static public int permissionAccounts = 2;
    /** ストレージへの読み書きに対応する定数 */
    static public int permissionStorage = 3;

    /**
     * 各種パーミッションに関する情報コンフィグマップ
     */
    static public final Map<Integer, PermissionInfo> permissionInfos = new HashMap<Integer, PermissionInfo>();
    static {
        // 端末IDの取得
        permissionInfos.put(permissionDeviceId, new PermissionInfo(
            Manifest.permission.READ_PHONE_STATE,
            true, // パーミッションは「許可でシステムの権限画面に誘導できる」。
            R.string.runtime_permission_rationale_of_device_id,
            R.string.runtime_permission_rationale_of_device_id));

        // アカウント情報の取得
        permissionInfos.put(permissionAccounts, new PermissionInfo(
            Manifest.permission.GET_ACCOUNTS,
                false, // パーミッションは「許可でシステムの権限画面に誘導できない」。
                R.string.runtime_permission_rationale_of_takeover_code,
                -1));

        // ストレージへの読み書き
        permissionInfos.put(permissionStorage, new PermissionInfo(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                false, // パーミッションは「許可でシステムの権限画面に誘導できない」。
                -1, // 権限要求の理由の説明は定義しない。
                R.string.runtime_permission_not_available_of_external_storage));
    }
}

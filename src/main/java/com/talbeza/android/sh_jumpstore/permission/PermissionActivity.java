/*
 * Runs one runtime permission request, chosen by an integer extra, and reports the outcome to
 * PermissionUtils.pendingListener, a static listener shared with the calling code. onCreate looks
 * up the PermissionInfo and asks the system for the permission. onRequestPermissionsResult either
 * reports a grant or shows a rationale or denial dialog; that dialog's buttons re-request, open
 * the app settings, or cancel. The dialog field keeps at most one dialog on screen, and
 * settingsOpened makes onResume finish the activity after the user returns from settings. Each
 * reported outcome clears pendingListener after notifying it.
 */
package com.talbeza.android.sh_jumpstore.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.external_app.ExternalAppUtils;
import com.talbeza.android.sh_jumpstore.util.PermissionUtils;

/**
 * 実行時パーミッションの要求処理を行うアクティビティクラス。
 */
public class PermissionActivity extends Activity {
    /** 権限に関する情報 */
    public PermissionConfig.PermissionInfo permissionInfo = null;

    /** ダイアログ */
    public AlertDialog dialog = null;

    /** システムの設定画面を開いたか否か */
    public boolean settingsOpened = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields -1, which has no key in permissionInfos, so it ends the activity
        // at the null check just like an unknown id.
        int permissionInfoId = getIntent().getIntExtra("KEY_PERMISSION_INFO_ID", -1);
        permissionInfo = PermissionConfig.permissionInfos.get(permissionInfoId);
        if (permissionInfo == null) {
            finish(); // パーミッション処理対象がない場合は即終了する
            return;
        }
        // システムのパーミッション許可ダイアログを表示する
        ActivityCompat.requestPermissions(this, new String[]{permissionInfo.permission}, 1);
    }

    @Override
    public void onDestroy() {
        // During a configuration change the activity is recreated, so the listener is kept for the
        // new instance; otherwise it is dropped here without being notified.
        if (PermissionUtils.pendingListener != null && !isChangingConfigurations()) {
            PermissionUtils.pendingListener = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the one passed in onCreate and requestPermission. An empty result
        // array returns early without finishing the activity or notifying the listener.
        if (requestCode != 1 || grantResults.length == 0) {
            return;
        }

        // 権限付与の結果判定
        boolean granted = true;
        if (grantResults.length == 0) {
            granted = false;
        } else {
            // Only one permission is requested, so this normally checks a single entry; any value
            // other than PERMISSION_GRANTED counts as a denial.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }

        if (granted) {
            // 権限が付与された場合
            if (PermissionUtils.pendingListener != null) {
                // The listener is notified before it is cleared, so the grant is delivered at most
                // once from this path.
                PermissionUtils.pendingListener.onGranted();
                PermissionUtils.pendingListener = null;
            }
            finish();
        } else {
            // 権限が付与されなかった場合
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionInfo.permission)) {
                // かつ、「今後表示しない」にチェックされていない場合は、権限要求の理由を説明するダイアログを表示する
                if (permissionInfo.rationaleResId == -1) {
                    // A rationaleResId of -1 means no rationale text is configured, so the denial
                    // is reported as a cancel at once; the storage entry takes this path.
                    finishWithCancel();
                } else if (dialog == null) {
                    // The null check stops a second dialog from stacking on one already shown. The
                    // positive button requests the permission again, and the negative button
                    // cancels.
                    dialog = MGDialogManager.showTwinButtonDialogWithCancel(this,
                            getString(permissionInfo.rationaleResId),
                            getString(R.string.MGV_DLG_LABEL_GIVE_PERMISSION),
                            getString(R.string.MGV_DLG_LABEL_NOT_GIVE_PERMISSION), true,
                            new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                                @Override
                                public void onResult(boolean isPositiveBtnPressed) {
                                    if (isPositiveBtnPressed) {
                                        requestPermission(PermissionActivity.this);
                                    } else {
                                        cancelFromDialog(PermissionActivity.this);
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    // Dismissing the dialog without a button counts the same as
                                    // pressing the negative button.
                                    onResult(false);
                                }
                            }
                    );
                }
            } else {
                // かつ、「今後表示しない」にチェックされている場合は、権限を拒否した場合の説明ダイアログを表示する
                if (permissionInfo.denialResId == -1) {
                    // The accounts entry has denialResId -1, so a permanent denial of it is
                    // reported as a cancel without a dialog.
                    finishWithCancel();
                } else {
                    if (dialog == null) {
                        // hasGiveOption decides which dialog appears: a two-button dialog that can
                        // open the app settings, or a one-button message whose OK only cancels.
                        if (permissionInfo.hasGiveOption) {
                            dialog = MGDialogManager.showTwinButtonDialogWithCancel(this,
                                    getString(permissionInfo.denialResId),
                                    getString(R.string.MGV_DLG_LABEL_GIVE_PERMISSION),
                                    getString(R.string.MGV_DLG_LABEL_NOT_GIVE_PERMISSION), true,
                                    new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                                        @Override
                                        public void onResult(boolean isPositiveBtnPressed) {
                                            if (isPositiveBtnPressed) {
                                                // Opening settings does not finish the activity;
                                                // onResume finishes it once the user comes back.
                                                openAppSettings(PermissionActivity.this);
                                            } else {
                                                cancelFromDialog(PermissionActivity.this);
                                            }
                                        }

                                        @Override
                                        public void onCancel() {
                                            onResult(false);
                                        }
                                    }
                            );
                        } else {
                            // This path offers no way to grant the permission; confirming the
                            // message always ends in a cancel.
                            dialog = MGDialogManager.showMessageDialog(this,
                                    getString(permissionInfo.denialResId),
                                    getString(R.string.MGV_DLG_LABEL_OK),
                                    new MGDialogManager.SingleBtnAlertDlgListener() {
                                        @Override
                                        public void onConfirm() {
                                            cancelFromDialog(PermissionActivity.this);
                                        }
                                    }
                            );
                        }
                    }
                }
            }
        }
    }


    /**
     * onResume also runs on first display and after the system permission dialog closes.
     * settingsOpened is still false in those cases, so the activity stays open. Finishing after a
     * return from settings notifies no listener; onDestroy then clears it.
     */
    @Override
    public void onResume() {
        super.onResume();
        // システムの設定画面から戻ってきた場合は本アクティビティを終了する
        if (!settingsOpened) {
            return;
        }
        finish();
    }

    /**
     * 本アクティビティが生成した、ダイアログを閉じる。
     */
    public final void dismissDialog() {
        // Safe to call repeatedly; when no dialog is shown it does nothing.
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
        dialog = null;
    }

    /**
     * ダイアログを閉じ、{@link PermissionUtils.CheckPermissionListener} に対してキャンセルが操作が選択された通知をし、本アクティビティを終了する。
     */
    public final void finishWithCancel() {
        // The dialog is closed before finish so it does not outlive the activity. The listener is
        // cleared right after cancel() so onDestroy cannot act on it again.
        dismissDialog();
        if (PermissionUtils.pendingListener != null) {
            PermissionUtils.pendingListener.cancel();
            PermissionUtils.pendingListener = null;
        }
        finish();
    }

    /**
     * ダイアログでの選択結果から「許諾する」が選択されたときの処理。
     * @param activity 本アクティビティ
     */
    public static void requestPermission(final PermissionActivity activity) {
        // Clearing the dialog field lets a later denial show a fresh dialog through the null check
        // in onRequestPermissionsResult.
        activity.dismissDialog();
        // システムのパーミッション許可ダイアログを表示する
        ActivityCompat.requestPermissions(activity, new String[]{activity.permissionInfo.permission}, 1);
    }

    /**
     * ダイアログでの選択結果から「許諾しない」が選択されたときの処理。
     * @param activity 本アクティビティ
     */
    public static void cancelFromDialog(final PermissionActivity activity) {
        // The negative choice of every dialog ends here, so each path reports cancel() and
        // finishes the activity.
        activity.finishWithCancel();
    }

    /**
     * ダイアログでの選択結果から「設定画面を開く」が選択されたときの処理。
     * @param activity 本アクティビティ
     */
    public static void openAppSettings(final PermissionActivity activity) {
        activity.dismissDialog();
        // システムの設定画面に誘導する
        ExternalAppUtils.openAppDetailsSettings(activity);
        // The flag is set after the settings screen is launched, so the next onResume, when the
        // user returns, finishes the activity.
        activity.settingsOpened = true;
    }
}

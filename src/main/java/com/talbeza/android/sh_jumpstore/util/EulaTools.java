/*
 * Shows the licence agreement dialog and reports the outcome to Observers, notifying true when the
 * user presses the button and false when the dialog is cancelled. shouldShowEula decides from a
 * resource flag and the ALREADY_AGREED_EULA setting whether the dialog is needed, and agreeing
 * stores "TRUE" there so later checks return false. The instance from getInstance is held only
 * weakly, so callers must keep it alive for their observers to stay registered.
 */
package com.talbeza.android.sh_jumpstore.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

import java.lang.ref.WeakReference;
import java.util.Observable;

/**
 * EULA表示ツールクラス
 */
public class EulaTools extends Observable {
    /**
     * Uses a transparent-background theme and registers itself with MGDialogManager under the
     * given context.
     */
    private static class EulaDialog extends Dialog {

        public EulaDialog (Context context) {
            super(context, R.style.Theme_TransparentBackgroundDialog);
            this.setContentView(R.layout.eula_dialog);
            MGDialogManager.registerDialogContext(this, context);
        }
        
    }
    /**
     * Weak, so the object can be collected when nobody holds it; getInstance then creates a fresh
     * one with no observers.
     */
    public static WeakReference<EulaTools> instance;

    /** EULAダイアログオブジェクトへの弱参照 */
    public WeakReference<EulaDialog> dialogRef = null;
    
    /**
     * EulaToolsのシングルトンインスタンス取得
     */
    public static EulaTools getInstance(){
        EulaTools ret = null;
        // 既に生成されたインスタンスがある場合、既存インスタンスを返す
        // 破棄されている場合は新規に生成する
        if( instance != null ){
            ret = instance.get();
        }
        if( ret == null ){
            EulaTools tools = new EulaTools();
            instance = new WeakReference<EulaTools>(tools);
            ret = tools;
        }
        return ret;
    }
    
    /**
     * EULAを表示する必要があるか否かを確認します
     */
    public static boolean shouldShowEula(Context context, MGDatabaseManager db){
        // db must be non-null when the resource flag is on; the comparison is case-sensitive, so
        // only exactly "TRUE" counts as agreed.
        boolean ret = true;
        if(!context.getResources().getBoolean(R.bool.show_eula_screen)){
            ret = false;
        }else{
            // EULA同意済み確認フラグ取得
            String alreadyAgreedEula = db.getSettingValue("ALREADY_AGREED_EULA");
            // EULA同意済みの場合、EULA表示しない
            if (alreadyAgreedEula != null && alreadyAgreedEula.equals("TRUE")) {
                ret = false;
            }
        }
        return ret;
    }
    
    /**
     * EULAを初回同意時に確認
     */
    public void showEula (Context context, final MGDatabaseManager db, DialogInterface.OnShowListener listener) {
        // 既に生成済みのEULAダイアログがある場合、EULAを表示しない
        if (dialogRef != null && dialogRef.get() != null) {
            return;
        }
        
        final EulaDialog dialog = new EulaDialog(context);

        dialog.setCanceledOnTouchOutside(false);
        // Back cancels the dialog, and the cancel listener clears dialogRef so a later showEula
        // can open a new one.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                EulaTools.this.setChanged();
                EulaTools.this.notifyObservers(false);
                // ダイアログ参照をクリア
                EulaDialog currentDialog = EulaTools.this.dialogRef.get();
                EulaTools.this.dialogRef = null;
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface _dialog, int keyCode, KeyEvent event) {
                // Which keys the dialog swallows is decided by MGDialogManager.shouldConsumeKey.
                return MGDialogManager.shouldConsumeKey(keyCode);
            }
        });

        RelativeLayout eulaLayout = (RelativeLayout) dialog.findViewById(R.id.eula_relative_layout);
        final Button eulaButton = (Button) dialog.findViewById(R.id.eula_button);

        // 半透明の設定
        eulaLayout.getBackground().setAlpha(198);

        // EULAボタン押下時のリスナーを設定
        eulaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing dialogRef and the static instance here means the next getInstance call
                // creates a new object.
                dialog.dismiss();
                EulaDialog currentDialog = EulaTools.this.dialogRef.get();
                EulaTools.this.dialogRef = null;
                EulaTools.instance.get();
                EulaTools.instance = null;
                // EULA同意済み確認フラグ設定
                db.setSettingValue("ALREADY_AGREED_EULA", "TRUE");
                // Observable delivers notifications only after setChanged, so each notify depends
                // on this call coming first.
                EulaTools.this.setChanged();
                EulaTools.this.notifyObservers(true);
            }
        });
        
        if( listener != null ){
            dialog.setOnShowListener(listener);
        }

        // ダイアログを表示
        dialog.show();
        // Set after show() and checked by the guard at the top; being weak, a collected dialog
        // also lets a new one be shown.
        dialogRef = new WeakReference<EulaDialog>(dialog);
    }
}

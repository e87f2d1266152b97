/*
 * Gives the file manager screen the same event-receiver lifecycle as CustomActivity: a
 * CustomEventReceiver is created and registered on each resume and unregistered on pause, and the
 * screen's dialogs are dismissed on destroy. It adds no observers, storage checks or key
 * filtering.
 */
package com.talbeza.android.sh_jumpstore.app;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.content.CustomEventReceiver;

import org.openintents.filemanager.FileManagerActivity;

/**
 * CustomActivityをFileManager用に改造したクラス。
 * AccountChangeに対する対応はしない。
 */
public class CustomFileManagerActivity extends FileManagerActivity {

    public CustomEventReceiver eventReceiver = null;

    /** 画面終了時。Dialogのdismissは必ず実行すること。 */
    @Override
    public void onDestroy(){
        MGDialogManager.dismissDialogsOfContext(this);
        super.onDestroy();
    }

    /** ポーズ状態に遷移した時点で呼び出されます.*/
    @Override
    public void onPause() {
        super.onPause();

        if (eventReceiver != null) {
            eventReceiver.unregister();
            // Nulled so a repeated onPause does nothing.
            eventReceiver = null;
        }
    }

    /** レジューム状態に遷移したとき呼び出されます.*/
    @Override
    public void onResume() {
        super.onResume();
        PBApplication application = (PBApplication) getApplication();
        eventReceiver = new CustomEventReceiver(this, application.getDatabaseManager(), application.getAccountManager());
        eventReceiver.register();
    }

}

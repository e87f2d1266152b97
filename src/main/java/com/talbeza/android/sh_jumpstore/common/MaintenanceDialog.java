/*
 * Shows a full-screen maintenance notice with a single finish button that cannot be closed by
 * touching outside it. In onCreate it sets up the transparent window and the layout, then fills
 * the title and message. If no info id is given, it uses the default strings at once. Otherwise it
 * asks MaintenanceInfoLoader for the info and fills both text views from its callback. The finish
 * button hands control to the supplied listener, while the back key exits the app through
 * MGDialogManager.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.connect.gson.MaintenanceInfoForGson;
import com.talbeza.android.sh_jumpstore.util.MaintenanceInfoLoader;
import com.talbeza.android.util.WindowUtil;

/**
 * Dialog showing maintenance information with a finish button.
 */
public class MaintenanceDialog extends AlertDialog {
    public Context context;
    public int backgroundResId;
    public BtnAlertDlgListener listener;
    public String infoId;

    /**
     * The listener is stored as given and is called without a null check when the finish button is
     * clicked, so callers must pass one.
     */
    public MaintenanceDialog(@NonNull Context context, int backgroundResId, final String infoId, BtnAlertDlgListener listener) {
        super(context);
        this.context = context;
        this.backgroundResId = backgroundResId;
        this.listener = listener;
        this.infoId = infoId;
    }

    public static BtnAlertDlgListener listenerOf(MaintenanceDialog dialog) {
        return dialog.listener;
    }

    public static Context contextOf(MaintenanceDialog dialog) {
        return dialog.context;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtil.setFullScreen(getWindow(), true);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));   // ダイアログの背景を透明にする
        setContentView(R.layout.unable_dismiss_dialog);
        setCanceledOnTouchOutside(false);

        final TextView ttl = (TextView)findViewById(R.id.txt_dialog_title);
        final TextView meg = (TextView)findViewById(R.id.txt_dialog_message);
        ImageView imgBg = (ImageView)findViewById(R.id.img_backgroud);
        // Only a positive resource id replaces the image, so passing 0 keeps whatever background
        // the layout defines.
        if (backgroundResId > 0) {
            imgBg.setImageResource(backgroundResId);
        }

        TextView btnFinish = (TextView) findViewById(R.id.btn_finish);
        btnFinish.setText(context.getResources().getString(R.string.maintenance_dialog_button_text_finish));
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                listener.onButtonClick();
            }
        });

        // A null or empty id skips the loader entirely, so no request is made and the defaults
        // show immediately.
        if (infoId == null || infoId.isEmpty()) {
            ttl.setText(context.getResources().getString(R.string.maintenance_dialog_default_title));
            meg.setText(context.getResources().getString(R.string.maintenance_dialog_default_meg));
            return;
        }

        // The title and message views are captured as final locals so the callbacks below can
        // update them once the load completes.
        new MaintenanceInfoLoader().loadInfo(new MaintenanceInfoLoader.RequestMaintenanceInfoListener() {
            @Override
            public void onInfoLoaded(MaintenanceInfoForGson maintenanceInfo) {
                // A null result or a missing maintenance block is treated the same as a load error
                // and shows both defaults.
                if (maintenanceInfo == null || maintenanceInfo.maintenance == null) {
                    ttl.setText(context.getResources().getString(R.string.maintenance_dialog_default_title));
                    meg.setText(context.getResources().getString(R.string.maintenance_dialog_default_meg));
                    return;
                }
                // Title and message fall back independently, so a server title can appear
                // alongside the default message.
                String title = maintenanceInfo.maintenance.title == null || maintenanceInfo.maintenance.title.isEmpty() ?
                        context.getResources().getString(R.string.maintenance_dialog_default_title) : maintenanceInfo.maintenance.title;
                // The two-character sequence backslash-n in the server text becomes a real line
                // break, so "A\nB" as sent shows as two lines.
                String text = maintenanceInfo.maintenance.message == null || maintenanceInfo.maintenance.message.isEmpty() ?
                        context.getResources().getString(R.string.maintenance_dialog_default_meg) : maintenanceInfo.maintenance.message.replace("\\n","\n");

                ttl.setText(title);
                meg.setText(text);
            }

            @Override
            public void onError(int code) {
                ttl.setText(context.getResources().getString(R.string.maintenance_dialog_default_title));
                meg.setText(context.getResources().getString(R.string.maintenance_dialog_default_meg));
            }
        }, infoId);
    }

    @Override public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back neither dismisses nor cancels the dialog; it exits the app and returns true so the
        // default back handling never runs.
        if(KeyEvent.KEYCODE_BACK == keyCode) {
            MGDialogManager.exitApp(context);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The layout is set in onStart, once the window is shown, so the dialog fills the screen
        // instead of taking the default dialog size.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Receives the finish button's click; it is the only way the button acts.
     */
    public interface BtnAlertDlgListener {
        void onButtonClick();
    }
}

/*
 * Shows a full-screen dialog with a transparent background, using the unable_dismiss_dialog layout
 * with the version-up title, message and button texts and an optional background image. The button
 * only calls the listener's onOkClicked, and nothing in the dialog dismisses it. Sizing to the
 * whole display happens in onStart, once the window exists.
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
import com.talbeza.android.util.WindowUtil;

/**
 * バージョンアップを促す全画面ダイアログ。
 */
public class VersionUpDialog extends android.app.AlertDialog {

  public Context context;
  public int imageResId;
  public BtnAlertDlgListener listener;

  public VersionUpDialog(@NonNull Context context, int imageResId, BtnAlertDlgListener listener) {
    super(context);
    this.context = context;
    this.imageResId = imageResId;
    this.listener = listener;
  }

  /**
   * Callback for the single button; closing or leaving is up to the implementation.
   */
  public interface BtnAlertDlgListener {
    void onOkClicked();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    WindowUtil.setFullScreen(getWindow(), true);

    // 背景を透過にする
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    setContentView(R.layout.unable_dismiss_dialog);
    // Touching outside does not dismiss; the back key exits the app.
    setCanceledOnTouchOutside(false);

    TextView txtTitle;
    TextView txtMessage;
    TextView txtOkStatus;
    ImageView imgBackground;

    txtTitle = (TextView) findViewById(R.id.txt_dialog_title);
    txtMessage = (TextView) findViewById(R.id.txt_dialog_message);

    imgBackground = (ImageView) findViewById(R.id.img_backgroud);
    txtOkStatus = (TextView) findViewById(R.id.btn_finish);

    txtTitle.setText(context.getResources().getString(R.string.version_up_dialog_title));
    txtMessage.setText(context.getResources().getString(R.string.version_up_dialog_meg));
    txtOkStatus.setText(context.getResources().getString(R.string.version_up_dialog_button_ok_text));

    // A zero or negative id keeps whatever image the layout defines.
    if (imageResId > 0) {
      imgBackground.setImageResource(imageResId);
    }
    txtOkStatus.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // listener is used without a null check, so it must be non-null by the time the button is
        // tapped.
        listener.onOkClicked();
      }
    });

  }

  /**
   * 戻るボタンでダイアログを消さない 戻るボタンはアプリ終了のみ有効
   */
  @Override
  public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
    // Back is consumed after the exit call, and other keys keep the default handling.
    if (KeyEvent.KEYCODE_BACK == keyCode) {
      MGDialogManager.exitApp(context);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onStart() {
    super.onStart();

    // ダイアログの表示範囲を設定：ディスプレイいっぱい
    int width = ViewGroup.LayoutParams.FILL_PARENT;
    int height = ViewGroup.LayoutParams.FILL_PARENT;
    getWindow().setLayout(width, height);

  }
}

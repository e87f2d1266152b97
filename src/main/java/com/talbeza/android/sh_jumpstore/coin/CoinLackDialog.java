/*
 * A DialogFragment that says coins are short and offers a purchase button and a cancel button,
 * reporting the choice through CoinLackDialogClickListener. The listener lives only in a field set
 * by setClickListener, so it must be set before the dialog resumes. onResume dismisses the dialog
 * at once when no listener is set, as happens when the platform recreates the fragment as a new
 * instance. Cancelling with the back key or an outside touch goes through onCancel and reports
 * onCancelled, the same as the cancel button.
 */
package com.talbeza.android.sh_jumpstore.coin;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talbeza.android.sh_jumpstore.R;

/**
 * コイン不足を知らせ、購入を促すことを目的とする画面
 */
public class CoinLackDialog extends DialogFragment {

    /**
     * リスナーを設定する。
     *
     * @param newListener リスナー
     */
    public void setClickListener(CoinLackDialogClickListener newListener) {
        clickListener = newListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (clickListener != null) {
            clickListener.onCancelled();
        }
        super.onCancel(dialog);
    }

    public CoinLackDialogClickListener clickListener = null;

    /**
     * ボタン押下時のリスナー定義
     */
    public interface CoinLackDialogClickListener {
        void onPurchaseClicked();

        void onCancelled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        // requestFeature must be called before setContentView, or the window rejects it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.coin_lack_dialog);
        // Calling setLayout after setContentView stretches the dialog to full width while keeping
        // the content height.
        dialog.getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);

        dialog.findViewById(R.id.purchase_coin_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onPurchaseClicked();
                        }
                        // dismiss does not trigger onCancel, so each button press reports exactly
                        // one callback.
                        dismiss();    // Dialogを閉じる
                    }
                });
        // The free-coin button in the layout is hidden, so this dialog offers only purchase and
        // cancel.
        dialog.findViewById(R.id.free_coin_button).setVisibility(View.GONE);

        dialog.findViewById(R.id.cancel_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onCancelled();
                        }
                        dismiss();
                    }
                });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (clickListener == null) {
            dismiss();
        }
    }

    /**
     * 表示する。状態喪失を許容してコミットする。
     *
     * @param manager
     * @param tag
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();    // 状態喪失でエラーとなる可能性をつぶしたい
    }


}

/*
 * Builds and shows the app's dialogs and routes each way of closing one to a callback: buttons
 * reach onConfirm, onResult or the triple-button methods, while back-key or outside-touch cancels
 * reach onCancel. Most dialogs get a key listener backed by shouldConsumeKey. Shown dialogs go
 * into two static weak maps: dialogContextHashes, read by dismissDialogsOfContext, and
 * cancelableDialogs, which dismissAllDialogs empties and cancels. The version-up and maintenance
 * dialogs are kept to one at a time through weak references. Callers who arrive while one is up
 * have their listeners queued and run together by invokeAndClearListeners.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.coin.CoinLackDialog;
import com.talbeza.android.sh_jumpstore.store.view.CoinConsumptionDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * アプリ独自のダイアログ関連処理をまとめたクラス.
 */

public class MGDialogManager {

    // 表示中のバージョンアップダイアログへの参照
    public static WeakReference<AlertDialog> versionUpDialogRef = new WeakReference<AlertDialog>(null);
    // 表示中のメンテナンスモードダイアログへの参照
    public static WeakReference<AlertDialog> maintenanceDialogRef = new WeakReference<AlertDialog>(null);
    // 新バージョンあり/なしダイアログにセットされたボタン押下のリスナー
    public static final ArrayList<SingleBtnAlertDlgListener> versionUpListeners = new ArrayList<SingleBtnAlertDlgListener>();
    // メンテナンスモードダイアログにセットされたボタン押下のリスナー
    public static final ArrayList<SingleBtnAlertDlgListener> maintenanceListeners = new ArrayList<SingleBtnAlertDlgListener>();
    // バージョンアップ/メンテナンスモードダイアログに渡すステータスコード
    public static int statusCode = -1;
    // 表示中でキャンセル可能なダイアログの集合. dismissAllDialogs()で一括してキャンセルする対象となる
    public static final Map<AlertDialog, Void> cancelableDialogs = new WeakHashMap<AlertDialog, Void>();
    // ダイアログとそのダイアログ表示元のContext(のハッシュ値)の対応表.
    public static final Map<Dialog, Integer> dialogContextHashes = new WeakHashMap<Dialog, Integer>();

    /**
     * Listeners passed to showVersionUpDialog or showMaintenanceDialog are queued in a static
     * list. They run once, in the order they were added, when that dialog's button is pressed.
     */
    public interface SingleBtnAlertDlgListener {
        void onConfirm();
    }
    public interface SingleBtnAlertDlgListenerWithCancel extends SingleBtnAlertDlgListener {
        // ボタンによるダイアログ解除の場合はonConfirm()が、キャンセルによるダイアログ解除の場合はonCancel()が呼ばれる.
        // どちらの場合もonConfirm()のみで処理するなら、onCancel()の実装は onConfirm() にしてよい.
        void onCancel();
    }

    /**
     * Only showDownloadErrorDialog calls onError, and only on its generic path when
     * showSingleButtonDialogWithCancel returned null. The version-up and maintenance paths never
     * call it.
     */
    interface SingleBtnAlertDlgListenerForDLConnectionErrorDlg extends SingleBtnAlertDlgListener {
        /**
         * エラーダイアログを表示できなかった場合に呼ばれる.
         */
        void onError();
    }
    /**
     * showTwinButtonDialog reports a cancel as onResult(false), so a cancel and a negative tap
     * look the same to this listener.
     */
    public interface TwinBtnAlertDlgListener {
        void onResult(boolean isPositive);
    }
    /**
     * A button click does not also trigger onCancel. A dialog closed by dismissDialogsOfContext is
     * dismissed rather than cancelled, so it triggers neither method.
     */
    public interface TwinBtnAlertDlgListenerWithCancel {
        // ボタンによるダイアログ解除の場合はonResult()が、キャンセルによるダイアログ解除の場合はonCancel()が呼ばれる
        // どちらの場合もonResult()のみで処理するなら、onCancel()の実装は onResult(false) にしてよい.
        void onResult(boolean isPositive);

        void onCancel();
    }
    /**
     * Driven by MGDialogManager$27: list positions below the content's language count map to
     * language ids, and any later position maps to onOtherSelected.
     */
    interface SelectLanguageDlgListener {
        /**
         * 一覧から言語IDを選択した場合に呼ばれる
         * @param languageId 選択された言語ID
         */
        void onLanguageSelected(int languageId);

        /**
         * 「その他」を選択した場合に呼ばれる
         */
        void onOtherSelected();
    }
    /**
     * MGDialogManager$25 picks among these from the item's purchase and availability state plus
     * the tapped index. Any combination it does not match falls through to onFallbackOption.
     */
    interface SelectBookEditDlgListener {
        /**
         * 一覧より1つ目の項目を選択した場合に呼ばれる
         */
        void onFirstOption();

        /**
         * 一覧より2つ目の項目を選択した場合に呼ばれる
         */
        void onSecondOption();

        /**
         * onFirstOption()/onFourthOption()の対象外のコンテンツで1つ目の項目を選択した場合に呼ばれる
         */
        void onThirdOption();

        /**
         * isFreeSafe()/isAvailable()に該当するコンテンツで1つ目の項目を選択した場合に呼ばれる
         */
        void onFourthOption();

        /**
         * 上記以外の項目を選択した場合に呼ばれる
         */
        void onFallbackOption();
    }
    /**
     * Each button dismisses the dialog, so onCancel never follows a button press. It runs for
     * back, an outside touch, or dismissAllDialogs when the dialog is tracked.
     */
    public interface TripleBtnAlertDlgListenerWithCancel {
        // ボタンによるダイアログ解除の場合、対応するonPositive()/onNeutral()/onNegative()が呼ばれる
        // キャンセルによるダイアログ解除の場合、onCancel()が呼ばれる.
        void onPositive();
        void onNeutral();
        void onNegative();
        void onCancel();
    }
    /**
     * selectedIndex is the tapped row's position in R.array.default_share_sns, passed on by
     * showShareDialog.
     */
    public interface SelectShareListener {
        // アイテムを選択した場合に呼ばれる
        void onItemSelected(final int selectedIndex);
    }

    /**
     * Only showProgressDialog uses this context: it builds the ProgressDialog with it and records
     * it through registerDialogContext.
     */
    public final Context context;
    public MGDialogManager(Context context) {
        this.context = context;
    }

    /**
     *  アプリを終了するときに呼んでください。
     */
    static public void exitApp(Context context) {
        // activityを終了する
        ((Activity)context).finishAffinity();

        // プロセスをkill
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 表示中でキャンセル可能なダイアログを全てキャンセル. メインスレッドにポストして実行する.
     */
    public static void dismissAllDialogs() {
        // Posting to the main looper lets callers on any thread use this method. The cancels run
        // later on the UI thread, so the dialogs may still be showing when the call returns.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // NOTE: 集合をコピーしてからクリアし、コピーに対して cancel を行う
                final Set<AlertDialog> dialogs = Collections.unmodifiableSet(new HashSet<AlertDialog>(cancelableDialogs.keySet()));
                // cancel() runs each dialog's OnCancelListener, which may show and track a new
                // dialog. Clearing first lets such a dialog land in the emptied map and survive,
                // and looping over the copy keeps those additions out of the loop.
                cancelableDialogs.clear();
                for (AlertDialog dialog: dialogs) {
                    // Dialogs already closed by a button stay in the map until they are collected,
                    // so this check skips them. cancel() works even on a dialog built
                    // non-cancelable but tracked, as showTwinButtonDialogWithOptions allows.
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            }
        });
    }

    /**
     * 現在表示中のプログレスダイアログが存在すればダイアログのメッセージ表示部を書き換える. 存在しなければ新たにダイアログを作成して表示する
     * @param title
     * @param msg
     * @param updateTextIfExists 既にダイアログが表示されていた場合にテキストを更新するかしないか
     */
    public void showProgressDialog(String title, String msg, boolean updateTextIfExists){
        // Each manager instance has at most one progress dialog. The field is cleared only by
        // dismissProgressDialog, so after a dismiss by other means, such as
        // dismissDialogsOfContext, later calls take this branch and only change the text of that
        // closed dialog.
        if (progressDialog != null) {
            // 既に表示中のProgressDialogがあれば、メッセージを差し替えるだけ
            if (updateTextIfExists) {
            // With updateTextIfExists false this call does nothing to an existing dialog, so its
            // first title and message stay.
            progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
            }
        } else {
            // 新規作成して表示
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Max 100 with increments of 30 and 70 sets primary progress to 30 and secondary
            // progress to 70 before the dialog is shown.
            progressDialog.setMax(100);
            progressDialog.incrementProgressBy(30);
            progressDialog.incrementSecondaryProgressBy(70);
            progressDialog.setIndeterminate(false);
            // Because it is not cancelable, back does not close it even though shouldConsumeKey
            // lets back through. Only dismissProgressDialog or another dismiss removes it.
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return shouldConsumeKey(keyCode);
                }
            });
            // Registration lets dismissDialogsOfContext(context) close it. It is not put in
            // cancelableDialogs, so dismissAllDialogs leaves it open.
            registerDialogContext(progressDialog, context);

            progressDialog.show();
        }
    }
    /**
     * Set by showProgressDialog. null means no dialog is held, and the next showProgressDialog
     * call then creates a fresh one.
     */
    public ProgressDialog progressDialog = null;
    /**
     * 現在表示されたプログレスダイアログがあれば閉じる.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Resetting the field is what makes the next showProgressDialog build a new dialog
            // instead of updating this dismissed one.
            progressDialog = null;
        }
    }

    /**
     * 指定されたContextによって表示されたダイアログをすべて閉じる.
     */
    public static void dismissDialogsOfContext (Context context) {
        // Dialogs are matched by the hashCode stored by registerDialogContext. Dialogs never
        // registered, such as the one from showCoinLackDialog, are not reached.
        final int hash = context.hashCode();        // Contextハッシュ値
        // Looping over a snapshot keeps the loop off the live WeakHashMap, whose entries can
        // change while dismiss callbacks run or dialogs are collected.
        final Set<Dialog> ds = Collections.unmodifiableSet(new HashSet<Dialog>(dialogContextHashes.keySet()));
        for (Dialog d : ds) {
            // showing中のダイアログで且つ，指定されたContextのダイアログであれば表示を解除.
            if (d.isShowing() && hash == dialogContextHashes.get(d)) {
                // dismiss() rather than cancel() means no OnCancelListener fires, so listeners
                // waiting for onCancel or onResult get no call. Entries stay in both maps until
                // the dialog is collected.
                d.dismiss();
            }
        }
    }

    /**
     * メンテナンスモードダイアログ表示中かそうでないかを判定する
     * @return true:すでに表示されている
     */
    public static boolean isMaintenanceDialogShowing() {
        // True only while the reference holds a dialog that isShowing. invokeAndClearListeners
        // clears the reference when the button is pressed, which makes this false until a new
        // dialog is shown.
        return maintenanceDialogRef.get() != null && !maintenanceDialogRef.isEnqueued() && maintenanceDialogRef.get().isShowing();
    }


    /** プログレスダイアログを新規作成
     * 戻り値の.show()を呼んで表示する
     */
    @Deprecated
    public static ProgressDialog createProgressDialog(Context context) {
         // Created but not shown. It is registered for dismissDialogsOfContext but never added to
         // cancelableDialogs.
         ProgressDialog dlg = new ProgressDialog(context);
         attachBackKeyListener(dlg);
         registerDialogContext(dlg, context);
         return dlg;
    }

    /**
     * ダイアログのウィンドウのサイズを画面にフィットさせるメソッド
     * @param context ダイアログのContext
     * @param window ダイアログ自身のWindowオブジェクト
     */
    public static void fitWindowToScreen(Context context, Window window) {
        // 画面の幅と高さのうち小さい方をダイアログの幅にする
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display disp = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        disp.getMetrics(outMetrics);
        int scrw = disp.getWidth();
        int scrh = disp.getHeight();
        // The dialog width is the shorter screen side, so it stays the same across rotation:
        // 1080x1920 and 1920x1080 both give 1080. MATCH_PARENT as the height tells setWindowSize
        // to leave the height unchanged.
        if (scrw > scrh) {
            // 横向き
            setWindowSize(window, scrh, WindowManager.LayoutParams.MATCH_PARENT);
        } else {
            // 縦向き
            setWindowSize(window, scrw, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * メンテナンスモードダイアログを表示します。
     * 既に表示中の場合はダイアログを表示せず、リスナーのみ追加します。
     * @return 表示されたダイアログインスタンス
     * @param BtnAlertDlgListener メンテナンスモードダイアログのボタン押下イベントリスナー。null の場合は登録しない.
     */
    public static AlertDialog showMaintenanceDialog(Context context, SingleBtnAlertDlgListener BtnAlertDlgListener) {
        // Uses the same test as isMaintenanceDialogShowing, so a dismissed dialog no longer blocks.
        boolean isAvailableToShow = !isMaintenanceDialogShowing();

        // While a maintenance dialog is up, no second one is built. The existing dialog is
        // returned, so the single button press notifies every caller who arrived in the meantime.
        if (!isAvailableToShow) {
            Log.e("PUBLIS", ">>>> MGDialogManager#showMaintenanceModeDialog::skip showing because dialog has already been displayed.");
            if (null != BtnAlertDlgListener) {
                maintenanceListeners.add(BtnAlertDlgListener);
            }
            return MGDialogManager.maintenanceDialogRef.get();
        }

        // Listeners left from an earlier dialog that closed without its button being pressed are
        // dropped here. Only this caller's listener starts the new queue.
        maintenanceListeners.clear();
        if (null != BtnAlertDlgListener) {
            maintenanceListeners.add(BtnAlertDlgListener);
        }

        final Context c = context;
        // On a button press every queued listener runs first, then exitApp finishes the activities
        // and kills the process. Any work a listener starts must therefore finish inside
        // onConfirm.
        MaintenanceDialog.BtnAlertDlgListener lis = new MaintenanceDialog.BtnAlertDlgListener() {
            @Override
            public void onButtonClick() {
                invokeAndClearListeners(maintenanceDialogRef, maintenanceListeners);
                exitApp(c);
            }
        };
        // statusCode is read once here, so a later change does not affect a dialog already built.
        AlertDialog dlg = new MaintenanceDialog(c, statusCode, "https://notice.example/notice/maintenance.json", lis);
        // This dialog is not added to cancelableDialogs, so dismissAllDialogs leaves it alone, but
        // dismissDialogsOfContext can close it through the registration below.
        attachBackKeyListener(dlg);
        registerDialogContext(dlg, context);
        dlg.show();
        // Assigned only after show() returns, so isMaintenanceDialogShowing reports this dialog
        // from here on.
        maintenanceDialogRef = new WeakReference<AlertDialog>(dlg);
        return dlg;
    }

    /**
     * 処理中画面ダイアログを生成します。
     * @return 生成したダイアログインスタンス
     */
    public static LoadingAnimationDialog showLoadingDialog(Context context){

        // Builds the loading dialog but does not show it; the caller must call show().
        LoadingAnimationDialog dialog = new LoadingAnimationDialog(context);
        ColorDrawable colorDrawable = new ColorDrawable(Color.WHITE);
        dialog.getWindow().setBackgroundDrawable(colorDrawable);
        attachBackKeyListener(dialog);
        registerDialogContext(dialog, context);

        return dialog;
    }

    /**
     * メッセージ付きの処理中画面ダイアログを生成します。
     * @param context コンテキスト
     * @param msg 表示するテキスト
     * @param cancelable キャンセルを許可する場合はtrue
     * @param listener キャンセルされた場合に呼ばれるリスナ
     */
    public static ProgressDialog createMessageProgressDialog(Context context, String msg, boolean cancelable, DialogInterface.OnCancelListener listener){
        ProgressDialog dlg = new ProgressDialog(context);
        attachBackKeyListener(dlg);
        dlg.setMessage(msg);
        // cancelable governs the back key and outside touches. The OnCancelListener receives those
        // cancels as well as the button's.
        dlg.setCancelable(cancelable);
        dlg.setOnCancelListener(listener);
        if (cancelable) {
            // setButton2 adds the negative button. Its handler calls cancel() rather than
            // dismiss(), so a tap reaches the same OnCancelListener as the back key.
            dlg.setButton2(context.getString(R.string.MGV_DLG_LABEL_CANCEL), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        // Returned unshown. It is registered for dismissDialogsOfContext but never put in
        // cancelableDialogs, so dismissAllDialogs skips it even when it is cancelable.
        registerDialogContext(dlg, context);
        return dlg;
    }

    /**
     * 選択肢から1つ選択を行うダイアログを表示します。
     * @param context コンテキスト
     * @param title タイトル
     * @param items 表示する選択肢
     * @param checkedItem デフォルトのチェックされているアイテムの位置
     * @param positiveBtnText ボタンのテキスト
     * @param listener 選択肢をタップした際に呼ばれるリスナー
     * @param dlgBtnCallback positiveボタンが押された時に呼ばれるリスナー
     * @return 表示したダイアログ. 表示に失敗した場合は null
     */
    public static AlertDialog showSingleChoiceDialog(Context context, String title, CharSequence[] items, int checkedItem, String positiveBtnText, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener dlgBtnCallback) {
        AlertDialog dialog;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setPositiveButton(positiveBtnText, dlgBtnCallback);
            // Tapping an item calls listener with its index but leaves the dialog open; only the
            // positive button closes it and reaches dlgBtnCallback. A checkedItem of -1 starts
            // with nothing checked.
            builder.setSingleChoiceItems(items, checkedItem, listener);
            dialog = builder.create();
            // show() runs before registration. A BadTokenException, raised when the context's
            // window is no longer valid, therefore skips registration and returns null.
            dialog.show();
            registerDialogContext(dialog, context);
        } catch(WindowManager.BadTokenException e) {
            dialog = null;
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * 特定の画面に依存しない単純なメッセージダイアログ(メッセージとボタンが1つだけ)を表示する.
     * (message部分だけを表示するためtitleはnullで)
     * @param callback ダイアログが解除された時にcallback.onConfirm()を呼ぶ
     */
    public static AlertDialog showMessageDialog(Context context, String message, String btnLabel, SingleBtnAlertDlgListener callback) {
        // A null title leaves only the message and the button. Both the button and a cancel end in
        // callback.onConfirm().
        return showSingleButtonDialog(context, null, message, btnLabel, callback);
    }

    /**
     * アプリ共通形式の単純なメッセージ表示ダイアログ(タイトル・メッセージ・ボタンが1つずつ)を表示する.
     * @param callback ダイアログが解除された時にcallback.onConfirm()を呼ぶ
     */
    public static AlertDialog showSingleButtonDialog(Context context, String title, String message, String btnLabel, final SingleBtnAlertDlgListener callback) {
        // The dialog is always cancelable and tracked, and onCancel forwards to onConfirm.
        // callback therefore gets one onConfirm whether the user taps the button, presses back, or
        // dismissAllDialogs cancels it. A null callback is ignored.
        return showSingleButtonDialogWithCancel(context, title, message, btnLabel, true, new SingleBtnAlertDlgListenerWithCancel() {
            public void onConfirm() {
                if (callback == null) {
                    return;
                }
                callback.onConfirm();
            }
            public void onCancel() {
                onConfirm();
            }
        });
    }

    /**
     * アプリ共通形式の単純なメッセージ表示ダイアログ(メッセージとボタンが1つずつ)を表示する.
     * @param cancelable タップによるダイアログ解除可能にするかどうか
     * @param listener ダイアログが解除された時にcallback.onConfirm()(ボタン決定による解除の場合)かcallback.onCancel()(ボタンなしでのキャンセルによる解除の場合)を呼ぶ
     */
    public static AlertDialog showCancelableMessageDialog(Context context, String message, String btnLabel, boolean cancelable, SingleBtnAlertDlgListenerWithCancel listener) {
        // Same as showSingleButtonDialogWithCancel without a title. cancelable also decides
        // whether dismissAllDialogs may cancel the dialog.
        return showSingleButtonDialogWithCancel(context, null, message, btnLabel, cancelable, listener);
    }

    /**
     * アプリ共通形式の単純なメッセージ表示ダイアログを表示する
     * @param cancelable タップによるダイアログ解除可能にするかどうか
     * @param listener ダイアログが解除された時にcallback.onConfirm()(ボタン決定による解除の場合)かcallback.onCancel()(ボタンなしでのキャンセルによる解除の場合)を呼ぶ
     */
    public static AlertDialog showSingleButtonDialogWithCancel(final Context context, final String title, final String message, final String btnLabel, final boolean cancelable, final SingleBtnAlertDlgListenerWithCancel listener) {
        AlertDialog dlg;

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        // OKボタン
        builder.setPositiveButton(btnLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        // cancelable governs the back key and outside touches. When it is true, the dialog is also
        // tracked below so dismissAllDialogs can cancel it.
        builder.setCancelable(cancelable);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    // キャンセルによるダイアログ解除のみ listener.onCancel()
                    listener.onCancel();
                }
            }
        });
        // キー入力を消費するかどうかの判定
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // Keys this swallows never reach the dialog. Back passes through, so cancelable alone
            // decides whether back closes it.
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return shouldConsumeKey(keyCode);
            }
        });

        try {
            // builder.show() creates and shows the dialog in one step. If the context's window is
            // gone it throws BadTokenException, and nothing is tracked or registered and null is
            // returned.
            dlg = builder.show();
            if (cancelable) {
                cancelableDialogs.put(dlg, null);
            }
            registerDialogContext(dlg, context);
        } catch (WindowManager.BadTokenException e) {
            dlg = null;
            e.printStackTrace();
        }

        return dlg;
    }

    /**
     * 特定の画面に依存しない単純なYes/Noメッセージダイアログを表示する.
     * キャンセルによる解除は onResult(false) として扱う.
     * @param callback 各ボタン押下時にコールされる.
     */
    public static AlertDialog showTwinButtonDialog(Context context, String message, String positiveBtnLabel, String negativeBtnLabel, final TwinBtnAlertDlgListener callback) {
        // ダイアログが解除された時にcallback.onResult()を呼ぶ
        return showTwinButtonDialogWithCancel(context, message, positiveBtnLabel, negativeBtnLabel, true, new TwinBtnAlertDlgListenerWithCancel() {
            public void onResult(boolean isPositive) {
                if (callback == null) {
                    return;
                }
                callback.onResult(isPositive);
            }
            public void onCancel() {
                onResult(false);
            }
        });
    }

    /**
     * 特定の画面に依存しない単純なYes/Noメッセージダイアログを表示する.
     * @param listener ダイアログが解除された時にlistener.onResult()(ボタン決定による解除の場合)かlistener.onCancel()(ボタンなしでのキャンセルによる解除の場合)を呼ぶ
     */
    public static AlertDialog showTwinButtonDialogWithCancel(Context context, String message, String positiveBtnLabel, String negativeBtnLabel, boolean cancelable, final TwinBtnAlertDlgListenerWithCancel listener) {
        // track follows cancelable here, so dismissAllDialogs cannot reach a non-cancelable
        // dialog.
        return showTwinButtonDialogWithOptions(context, message, positiveBtnLabel, negativeBtnLabel, cancelable, cancelable, listener);
    }

    /**
     * 特定の画面に依存しない単純なYes/Noメッセージダイアログを表示する.
     * @param cancelable タップによるダイアログ解除可能にするかどうか
     * @param track dismissAllDialogs()によるキャンセルの対象にするかどうか
     * @param listener ダイアログが解除された時にlistener.onResult()(ボタン決定による解除の場合)かlistener.onCancel()(ボタンなしでのキャンセルによる解除の場合)を呼ぶ
     */
    public static AlertDialog showTwinButtonDialogWithOptions(Context context, String message, String positiveBtnLabel, String negativeBtnLabel, boolean cancelable, boolean track, final TwinBtnAlertDlgListenerWithCancel listener) {
        AlertDialog dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);

        builder.setPositiveButton(positiveBtnLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onResult(true);
                }
            }
        });
        builder.setNegativeButton(negativeBtnLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onResult(false);
                }
            }
        });

        // cancelable and track are independent. With cancelable false and track true, back cannot
        // close the dialog, but dismissAllDialogs can still cancel it, which then calls onCancel.
        builder.setCancelable(cancelable);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    // キャンセルによるダイアログ解除のみ listener.onCancel()
                    listener.onCancel();
                }
            }
        });

        // キー入力を消費するかどうかの判定
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return shouldConsumeKey(keyCode);
            }
        });

        try {
            // null is returned when show() throws BadTokenException, so callers must check before
            // using the dialog.
            dialog = builder.show();
            if (track) {
                cancelableDialogs.put(dialog, null);
            }
            registerDialogContext(dialog, context);
        } catch (WindowManager.BadTokenException e) {
            dialog = null;
            e.printStackTrace();
        }

        return dialog;
    }

    /**
     * 特定の画面に依存しない単純なYes/Noメッセージダイアログ(タイトル付き)を表示する.
     * @param cancelable タップによるダイアログ解除可能にするかどうか
     * @param listener ダイアログが解除された時にlistener.onResult()(ボタン決定による解除の場合)かlistener.onCancel()(ボタンなしでのキャンセルによる解除の場合)を呼ぶ
     */
    public static AlertDialog showTwinButtonDialogWithLabels(Context context, String title, String message, String positiveBtnLabel, String negativeBtnLabel, boolean cancelable, final TwinBtnAlertDlgListenerWithCancel listener) {
        // Starts as null, so a BadTokenException anywhere in the try returns null without
        // registration.
        AlertDialog dialog = null;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Differs from showTwinButtonDialogWithOptions by its title, and tracking always
            // follows cancelable.
            builder.setTitle(title);
            builder.setMessage(message);

            builder.setPositiveButton(positiveBtnLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onResult(true);
                    }
                }
            });
            builder.setNegativeButton(negativeBtnLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onResult(false);
                    }
                }
            });

            builder.setCancelable(cancelable);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (listener != null) {
                        // キャンセルによるダイアログ解除のみ listener.onCancel()
                        listener.onCancel();
                    }
                }
            });

            // キー入力を消費するかどうかの判定
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return shouldConsumeKey(keyCode);
                }
            });

            dialog = builder.show();
            if (cancelable) {
                cancelableDialogs.put(dialog, null);
            }
            registerDialogContext(dialog, context);
        } catch(WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * アプリ共通形式の単純な3択メッセージダイアログを表示する(メッセージと3ボタン)
     * @param isDialogCancelable 未選択でのキャンセルによるダイアログ解除を許可するかどうか
     * @param trackingEnabled dismissAllDialogs()によるキャンセルの対象にするかどうか
     * @param listener 各ボタン押下時に対応するコールバックが呼ばれる. キャンセルによる解除時にはonCancel()が呼ばれる.
     * @return AlertDialog:表示されたダイアログインスタンス
     */
    public static AlertDialog showTripleButtonDialog(
            Context context, String message, String positive, String neutral, String negative,
            boolean isDialogCancelable, boolean trackingEnabled, final TripleBtnAlertDlgListenerWithCancel listener) {

        AlertDialog dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // callback is a final alias of listener for the handlers below. null is allowed and turns
        // every button and cancel into a no-op.
        final TripleBtnAlertDlgListenerWithCancel callback = listener;

        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onPositive();
                }
            }
        });
        builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onNeutral();
                }
            }
        });
        builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onNegative();
                }
            }
        });
        // isDialogCancelable and trackingEnabled act independently, as in
        // showTwinButtonDialogWithOptions.
        builder.setCancelable(isDialogCancelable);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {                   // キャンセルによるダイアログ解除のみ listener.onCancel
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {                         // キー入力を消費するかどうかの判定
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return shouldConsumeKey(keyCode);
            }
        });

        try {
            // On BadTokenException the dialog is neither tracked nor registered, and null is
            // returned.
            dialog = builder.show();
            if (trackingEnabled){
                cancelableDialogs.put(dialog, null);
            }
            registerDialogContext(dialog, context);
        } catch(WindowManager.BadTokenException e) {
            dialog = null;
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * ネットワーク接続エラーダイアログを表示します。
     * メンテナンス時のみダイアログを表示する
     * @return AlertDialog:表示されたダイアログインスタンス
     * @param info ネットワーク系エラーに関わる情報を格納したインスタンス
     */
    public static AlertDialog showConnectionErrorDialog(Context context, ObserverNotificationInfo.NetworkConnectionInfo info) {
        // Only resultCode -24 produces a dialog: the shared maintenance dialog with no listener.
        // Every other code returns null and shows nothing.
        int errorCode = info.resultCode;
        if (errorCode == -24) {
            return MGDialogManager.showMaintenanceDialog(context, null);
        } else {
            return null;
        }
    }

    /**
     * エラーコード引数に応じたエラーダイアログの表示
     * @param errorCode エラーコード
     * @param callback ダイアログが解除された時にcallback.onConfirm()を呼ぶ
     * @return 表示したダイアログ. エラーなしの場合や表示に失敗した場合は null
     */
    public static AlertDialog showErrorDialog(Context context, int errorCode, final SingleBtnAlertDlgListener callback) {
        // 0 returns null with no dialog. -17 and -24 go to the shared version-up and maintenance
        // dialogs, which may return a dialog that is already showing with callback queued on it.
        // Every other code gets a single-button message dialog.
        if (errorCode == 0) {
            return null;
        }
        AlertDialog result;
        if(errorCode == -17){
            result = MGDialogManager.showVersionUpDialog(context, callback);
        }else if (errorCode == -24) {
            result = MGDialogManager.showMaintenanceDialog(context, callback);
        } else {
            // 通常のエラーダイアログ
            String msg    = null;
            String btnLabel = null;

            // Codes without their own message fall through to the generic
            // contents_downloading_error text. Unlike in showDownloadErrorDialog, 5 and -7 are
            // shown here too.
            if (errorCode == -7) {
                msg    = context.getString(R.string.contents_downloading_cancel);
            } else if (errorCode == -1000) {
                msg    = context.getString(R.string.contents_downloading_error_when_diskfull);
            } else if (errorCode == -1001) {
                msg    = context.getString(R.string.contents_downloading_error_when_writefailed);
            } else if (errorCode == -14) {
                msg    = context.getString(R.string.contents_downloading_error_when_contentsId_unmatch);
            } else if (errorCode == -15) {
                msg    = context.getString(R.string.MGV_DLG_MSG_SERVERERROR);
            } else if (errorCode == -25) {
                msg    = context.getString(R.string.contents_downloading_error_not_signin);
            } else {
                msg    = context.getString(R.string.contents_downloading_error);
            }
            // The code is appended in brackets, as in "message(mark)", where the mark comes from
            // MGConnectionManager.getErrorCodeMark.
            msg = formatMessageWithErrorCode(msg, errorCode);
            btnLabel = context.getString(R.string.reader_ok);


            // A cancel maps to onConfirm, so callback runs once whether the button or back closes
            // the dialog. A null callback is skipped.
            SingleBtnAlertDlgListenerWithCancel ListenerForShowSingleButtonDialogWithCancel = (new SingleBtnAlertDlgListenerWithCancel(){
                public void onConfirm() {
                    if(callback == null)
                        return;
                    callback.onConfirm();
                }
                public void onCancel() {
                    onConfirm();
                }
            });

            // The dialog is always cancelable and tracked. When it could not be shown, null is
            // returned and callback never runs.
            result = showSingleButtonDialogWithCancel(context, null, msg, btnLabel, true, ListenerForShowSingleButtonDialogWithCancel);
        }

        return result;
    }

    /**
     * エラーコード引数に応じたエラーダイアログの表示
     * 表示対象外のエラーコードの場合、エラーメッセージ表示を行わずに false を返す
     * @param errorCode エラーコード
     * @param listener ダイアログが解除された時にlistener.onConfirm()を、ダイアログを表示できなかった時にlistener.onError()を呼ぶ
     * @return エラー処理を行うべきエラーコードの場合true
     */
    public static boolean showDownloadErrorDialog(final Context context, int errorCode, final SingleBtnAlertDlgListenerForDLConnectionErrorDlg listener) {
        AlertDialog result;

        // The order of checks matters. 0 is tested first, then -17 and -24, then
        // isErrorDisplayable. So 5 and -7 return false with no dialog, while -17 and -24 bypass
        // that filter.
        if (0 == errorCode) {
            return false;
        } else if (errorCode == -17) {
            // 新バージョン有りのエラーの場合
            return MGDialogManager.showVersionUpDialog(context, listener) != null;
        } else if(errorCode == -24) {
            // メンテナンスモードの場合
            return MGDialogManager.showMaintenanceDialog(context, listener) != null;
        } else if (!isErrorDisplayable(errorCode)) {
            // エラー表示の対象外エラーの場合
            return false;
        } else {
            // -14 gets no message of its own here and falls to the generic text, and -7 never
            // reaches this branch.
            String msg    = null;
            if (errorCode == -15) {
                msg = context.getString(R.string.MGV_DLG_MSG_SERVERERROR);
            } else if (errorCode == -25) {
                msg = context.getString(R.string.contents_downloading_error_not_signin);
            } else if (errorCode == -1000) {
                msg = context.getString(R.string.contents_downloading_error_when_diskfull);
            } else if (errorCode == -1001) {
                msg = context.getString(R.string.contents_downloading_error_when_writefailed);
            } else {
                msg    = context.getString(R.string.contents_downloading_error);
            }
            // Example: -1000 yields the disk-full text plus its code mark in brackets, and the
            // method returns true.
            msg     = formatMessageWithErrorCode(msg, errorCode);
            String btnLabel = context.getString(R.string.MGV_DLG_LABEL_OK);

            // A cancel maps to onConfirm, so listener.onConfirm runs once for either the button or
            // back. onError is the only signal that the dialog never appeared.
            SingleBtnAlertDlgListenerWithCancel ListenerForShowSingleButtonDialogWithCancel = (new SingleBtnAlertDlgListenerWithCancel(){
                public void onConfirm() {
                    if(listener == null)
                        return;
                    listener.onConfirm();
                }
                public void onCancel() {
                    onConfirm();
                }
            });

            result = showSingleButtonDialogWithCancel(context, null, msg, btnLabel, true, ListenerForShowSingleButtonDialogWithCancel);
            // A null result means show() hit BadTokenException. onError is called, yet the method
            // still returns true because the code is one that needs handling.
            if(result == null && listener != null)
                listener.onError();
        }

        // エラー処理を行うべきエラーコードなので true を返す
        return true;
    }


    public static CoinLackDialog showCoinLackDialog(
            Activity activity, CoinLackDialog.CoinLackDialogClickListener listener) {
        // Shown through the activity's FragmentManager with a null tag. It goes through neither
        // registerDialogContext nor cancelableDialogs, so neither bulk-close method reaches it.
        CoinLackDialog dialog = new CoinLackDialog();
        dialog.setClickListener(listener);
        dialog.show(activity.getFragmentManager(), null);
        return dialog;
    }


    public static void setWindowSize(Window inWindow, int inWidth, int inHeight) {
        // MATCH_PARENT means "keep the current value" for either dimension, so this method cannot
        // set a window to MATCH_PARENT. Any other value, WRAP_CONTENT included, is written.
        WindowManager.LayoutParams lp = inWindow.getAttributes();
        if (inHeight != WindowManager.LayoutParams.MATCH_PARENT) {
            lp.height = inHeight;
        }
        if (inWidth != WindowManager.LayoutParams.MATCH_PARENT) {
            lp.width = inWidth;
        }
        // The changed params take effect only once they are written back with setAttributes.
        inWindow.setAttributes(lp);
    }

    /**
     * ダイアログのウィンドウのサイズを画面の90%にフィットさせるメソッド
     * @param context ダイアログのContext
     * @param window ダイアログ自身のWindowオブジェクト
     */
    public static void fitWindowToScreenRatio(Context context, Window window) {
        // 画面の幅と高さのうち小さい方の90%をダイアログの幅にする
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display disp = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        disp.getMetrics(outMetrics);
        int scrw = disp.getWidth();
        int scrh = disp.getHeight();
        // Example: a 1080x1920 screen gives (int)(1080 * 0.9f) = 972 px of width in either
        // orientation, since the shorter side is used both ways.
        if (scrw > scrh) {
            // 横向き
            setWindowSize(window, (int)(scrh * 0.9f), WindowManager.LayoutParams.MATCH_PARENT);
        } else {
            // 縦向き
            setWindowSize(window, (int)(scrw * 0.9f), WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * ダイアログにキー入力のリスナーをセットします
     * @param dialog ダイアログ
     * @return ダイアログ
     */
    public static Dialog attachBackKeyListener(Dialog dialog){
        // Replaces any key listener already on the dialog. Every key, not just back, goes through
        // shouldConsumeKey.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        		return shouldConsumeKey(keyCode);
        	}
        });

        return dialog;
    }

    /**
     * 新バージョン有り/なし ダイアログが表示されていないかを判定します。
     * @return 表示されていなければtrue
     */
    public static boolean isVersionUpDialogAbsent() {
        // The exact negation of the maintenance showing test, applied to versionUpDialogRef.
        return versionUpDialogRef.get() == null || versionUpDialogRef.isEnqueued() || !versionUpDialogRef.get().isShowing();
    }

    /**
     *　新バージョン有り/なし ダイアログを表示します。
     * 表示中の場合は Dialog生成を行わず listener だけ登録
     * @return AlertDialog:表示されたダイアログインスタンス
     * @param listener OKボタン押下時に行う処理を実装したリスナー. null の場合は登録しない.
     */
    public static AlertDialog showVersionUpDialog(final Context context, SingleBtnAlertDlgListener listener){
        // 既にダイアログが表示中の場合は新たに作成せずに、Listenerだけ追加して返す
        if (!isVersionUpDialogAbsent()) {
            // The existing dialog is returned, so its single OK press notifies every caller,
            // including this one.
            if (listener != null){
                versionUpListeners.add(listener);
            }
            return versionUpDialogRef.get();
        }

        // ダイアログボタン押下時のリスナーを定義
        VersionUpDialog.BtnAlertDlgListener lis = new VersionUpDialog.BtnAlertDlgListener() {

            // The reference is cleared before the listeners run, so isVersionUpDialogAbsent
            // reports true inside them. The market search for this package opens only after all of
            // them return.
            @Override
            public void onOkClicked() {
                // ダイアログの参照を破棄し、versionUpListeners を呼び出してクリア
                invokeAndClearListeners(versionUpDialogRef, versionUpListeners);
                // OKボタン押下に対し、マーケットへ遷移します。
                Uri uri = Uri.parse("market://search?q=pname:" + context.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        };

        // ダイヤログの生成・表示
        AlertDialog dlg = new VersionUpDialog(context, statusCode, lis);
        // statusCode was read when the dialog was built above. The dialog gets the shared key
        // filter but is not put in cancelableDialogs, so dismissAllDialogs leaves it open.
        attachBackKeyListener(dlg);

        registerDialogContext(dlg, context);
        dlg.show();

        // Set after show(), so isVersionUpDialogAbsent turns false only once the dialog is
        // actually up.
        versionUpDialogRef = new WeakReference<AlertDialog>(dlg);
        // Unlike in showMaintenanceDialog, the queue is not cleared first. Listeners left from an
        // earlier dialog that closed without OK remain and run on the next OK.
        if (listener != null){
            versionUpListeners.add(listener);
        }
        return dlg;
    }

    /**
     * 表示したダイアログとそれ表示元のコンテキストのハッシュ値の対応をセットする.
     * @param dialog
     * @param context
     */
    public static void registerDialogContext(Dialog dialog, Context context) {
        // Only the hash is stored, so the map holds no strong reference to the context, and the
        // weak key lets the entry go once the dialog is collected. Registering the same dialog
        // again replaces its hash.
        Integer hash = new Integer(context.hashCode());
        dialogContextHashes.put(dialog, hash);
    }

    /**
     * 未登録ユーザ向けアラートダイアログを表示します。
     * @return AlertDialog:表示されたダイアログインスタンス
     */
    public static AlertDialog showRegisterDialog(final Context context, View.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final LayoutInflater layoutInflater =
            (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        final View  alertView =
            layoutInflater.inflate(R.layout.alert_register_dialog, null);

        builder.setView(alertView);
        // Not cancelable, so back and outside touches cannot close it; only the layout's buttons
        // can.
        builder.setCancelable(false);

        try {
            // If show() throws BadTokenException, nothing is registered or wired up and null is
            // returned.
            final AlertDialog dialog = builder.show();
            registerDialogContext(dialog, context);

            // 'ログイン'ボタン。タグにダイアログを渡す
            View loginBtnView = alertView.findViewById(R.id.btn_login);
            // The tag carries the dialog, so the caller's listener can reach it through
            // v.getTag(), for example to dismiss it.
            loginBtnView.setTag(dialog);
            loginBtnView.setOnClickListener(listener);


            // 'キャンセル'、'終了'ボタンに対するハンドラ.
            View.OnClickListener btnCancleListener =new View.OnClickListener(){
                public void onClick(View v) {
                    // ダイアログを閉じる。
                    if (dialog != null && dialog.isShowing()){
                    	dialog.dismiss();
                    }
                }
            };
            // 'キャンセル'ボタン。
            View cancelBtnView = alertView.findViewById(R.id.btn_cancel);
            // Cancel and exit share one handler that only dismisses the dialog and calls no
            // listener.
            cancelBtnView.setOnClickListener(btnCancleListener);
            // '終了'ボタン。
            View exitBtnView = alertView.findViewById(R.id.btn_exit);
            exitBtnView.setOnClickListener(btnCancleListener);
            return dialog;
        } catch(WindowManager.BadTokenException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 評価ダイアログを表示します。
     *
     * @param context
     * @param clickListener
     * @param ratingListener
     * @param rating
     * @return AlertDialog
     */
    public static AlertDialog showRatingDialog(final Context context, View.OnClickListener clickListener, RatingBar.OnRatingBarChangeListener ratingListener, float rating) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final LayoutInflater layoutInflater =
            (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        final View alertView =
            layoutInflater.inflate(R.layout.rating_dialog, null);

        builder.setView(alertView);
        // Cancelable, but not added to cancelableDialogs and given no key listener.
        builder.setCancelable(true);

        AlertDialog dialog;
        try {
            dialog = builder.show();
            registerDialogContext(dialog, context);

            // One clickListener serves OK, cancel and exit, so it has to tell them apart by view
            // id. Nothing here dismisses the dialog on these clicks.
            alertView.findViewById(R.id.rating_ok).setOnClickListener(clickListener);
            alertView.findViewById(R.id.rating_cancel).setOnClickListener(clickListener);
            // '終了'ボタン。
            View exitBtnView = alertView.findViewById(R.id.btn_exit);
            exitBtnView.setOnClickListener(clickListener);

            // rating
            RatingBar ratingBar = (RatingBar)alertView.findViewById(R.id.ratingbar);
            // The initial rating is set before the change listener is attached, so setting it does
            // not call ratingListener.
            ratingBar.setRating(rating);
            ratingBar.setOnRatingBarChangeListener(ratingListener);
        } catch(WindowManager.BadTokenException e) {
            dialog = null;
            e.printStackTrace();
        }

        return dialog;
    }

    /**
     * エラーメッセージにエラーコードを括弧付きで繋げるメソッド
     * @param msgContent エラーメッセージの前半部分
     * @param errCode    エラーコード
     * @return "メッセージ(エラーコード)" な文字列
     */
    public static String formatMessageWithErrorCode(String msgContent,int errCode) {
        //カッコ内にエラーのエラーコードを追加
        String errCodeMark = MGConnectionManager.getErrorCodeMark(errCode);
        // The bracketed part comes from MGConnectionManager.getErrorCodeMark(errCode).
        return formatMessageWithDetail(msgContent, errCodeMark);
    }

    /**
     * 2つ目の文字列を（）で囲い、接続し一つの文字列にするメソッド
     * @param msgContent エラーメッセージの前半部分
     * @param details エラーメッセージの詳細部分
     * @return "MessageContent(detail)" な文字列
     */
    public static String formatMessageWithDetail(String msgContent, String details) {
        // Example: ("Failed", "E1") gives "Failed(E1)". A null msgContent makes the StringBuilder
        // constructor throw NullPointerException, while a null details is appended as the text
        // "null".
        StringBuilder sb = new StringBuilder(msgContent);
        sb.append("(");
        sb.append(details);
        sb.append(")");
        return sb.toString();
    }

    /**
     * 弱参照をクリアし、リストの要素を呼出してから、リストのクリアも行います。
     * @param wr 処理を行う弱参照
     * @param listeners リスナー配列
     */
    public static void invokeAndClearListeners(WeakReference wr, ArrayList<SingleBtnAlertDlgListener> listeners) {
        // Clearing the reference first makes the matching dialog count as not showing while the
        // listeners run. They are called in the order they were added, and the list is emptied
        // only after every one returns.
        wr.clear();
        for(SingleBtnAlertDlgListener listener: listeners){
            listener.onConfirm();
        }
        listeners.clear();
    }

    /**
     * キーを消費すべきかどうかを判定
     * @param keyCode
     * @return 消費すべきならtrue
     */
    public static boolean shouldConsumeKey(int keyCode) {
        // true swallows the key before the dialog sees it, and false lets normal handling run.
        // Back, enter and the D-pad pass, so back can cancel a cancelable dialog. Every other
        // code, listed or not, is swallowed: KEYCODE_MENU gives true and KEYCODE_BACK gives false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_PERIOD:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH: return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER: return false;
            default: return true;
        }
    }

    /**
     * コイン消費ダイアログを生成します
     * @param builder coinConsumptionDialog.Builderオブジェクト
     */
    public static CoinConsumptionDialog showCoinConsumptionDialog(CoinConsumptionDialog.Builder builder) {
        // Only builds the dialog; it is not shown, registered or tracked here.
        return builder.build();
    }

    /**
     * 共有先のSNSを選択するダイアログを表示します。
     * @param context コンテキスト
     * @param listener アイテム選択時のリスナ
     * @return AlertDialog
     */
    public static AlertDialog showShareDialog(final Context context, final SelectShareListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A custom title view replaces the default title so its colour, 17sp text size and padding
        // can be set.
        TextView title = new TextView(context);
        title.setText(context.getResources().getString(R.string.series_share_dialog_title_text));
        title.setTextColor(ContextCompat.getColor(context, R.color.dark_text_color_primary));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
        // The padding uses scaledDensity, so it follows the font scale as well as screen density.
        // At scaledDensity 3.0, 24 and 16 become 72 and 48 px, truncated by the int cast.
        int horizontal = (int)(24 * context.getResources().getDisplayMetrics().scaledDensity);
        int vertical = (int)(16 * context.getResources().getDisplayMetrics().scaledDensity);
        title.setPadding(horizontal, vertical, 0, vertical);
        builder.setCustomTitle(title);
        // which is the tapped row's index in R.array.default_share_sns, and tapping a row also
        // dismisses the dialog.
        builder.setItems(R.array.default_share_sns, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onItemSelected(which);
            }
        });
        AlertDialog dialog = builder.show();
        // The divider is looked up by its framework resource name at runtime. When no such view
        // exists in the current theme, divider is null and the recolouring is skipped.
        int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(ContextCompat.getColor(context, R.color.listview_divider));
        }
        // The key filter and registration are applied after show(), and the dialog is not tracked
        // for dismissAllDialogs.
        attachBackKeyListener(dialog);
        registerDialogContext(dialog, context);
        return dialog;
    }

    public static boolean isErrorDisplayable(int errorCode) {
        // 5 と -7 はエラー表示の対象外
        if (5 == errorCode) return false;
        // Only 5 and -7 are excluded. Every other value returns true, including 0, which
        // showDownloadErrorDialog rejects before asking.
        return -7 != errorCode;
    }
}

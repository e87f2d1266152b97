/*
 * Holds bookshelf-wide settings as static fields (default sort, shelf types, cover heights,
 * backgrounds, cover colours) that other bookshelf classes read, computes cover sizes from
 * dimension resources, and shows a first-use notice dialog. showFirstAlert waits while the EULA
 * still has to be shown: it registers a one-shot Observer with EulaTools whose update call runs
 * showFirstAlert again once agreement is reported. The two static weak references let repeated
 * calls see whether a notice dialog or a waiting observer is still reachable, so neither is
 * created twice.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.util.EulaTools;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * 本棚の設定値を格納するクラス。
 */
public class ShelfConfig {

    // 初期のソート種別は「最近読んだ順」
    public static Bookshelf.SortType     sortType  = Bookshelf.SortType.LAST_OPEN_DATE;
    /**
     * Default order is descending; ShelfDisplaySettingsDialog copies sortType and sortOrder into
     * its starting fields when it is constructed.
     */
    public static Bookshelf.SortOrder    sortOrder = Bookshelf.SortOrder.DESC;
    // 本棚の種類一覧
    public static final Bookshelf.ShelfType[] shelfTypes = {Bookshelf.ShelfType.SERIES_SHELF, Bookshelf.ShelfType.ALL_SHELF};

    /**
     * These heights are static and writable, so a change is seen by every later reader; no unit is
     * given here.
     */
    public static int gridCoverHeight = 150;
    public static int listCoverHeight = 100;
    public static int compactCoverHeight = 60;

    // 本棚のカバー表示に使うレンダラー
    public static final BookshelfCoverViewRenderer coverViewRenderer = new ImplSHSABookshelfCoverViewRenderer();

    // 初回利用告知ダイアログ
    // ダイアログのインスタンスを保持し、ダイアログの2重表示を回避する
    public static WeakReference<AlertDialog> firstAlertDialog = null;
    // EULAに同意されたかどうかを引数として通知を受けるObserver
    public static WeakReference<Observer> eulaObserver = null;

    // 各本棚で使われる背景
    public static final int[] shelfBackgroundIds = {R.drawable.opt_shelf_bg};
    /**
     * Each background array has a single entry, and it is the same drawable for every shelf type.
     */
    public static final int[] seriesBackgroundIds = {R.drawable.opt_shelf_bg};
    public static final int[] allShelfBackgroundIds = {R.drawable.opt_shelf_bg};
    public static final int[] myShelfBackgroundIds = {R.drawable.opt_shelf_bg};

    // 各本棚の本棚一覧での表紙の色 (本棚の種類ごとに順番に使う)
    // (色リソースのID: 行の背景に setBackgroundResource で使う)
    public static final int[] allShelfCoverColors = {R.color.shelf_cover_all_1, R.color.shelf_cover_all_2};
    /**
     * The colour arrays differ in length (two or three entries), so the colour sequence repeats at
     * a different length for each shelf type.
     */
    public static final int[] myShelfCoverColors = {R.color.shelf_cover_my_1, R.color.shelf_cover_my_2, R.color.shelf_cover_my_3};
    public static final int[] seriesShelfCoverColors = {R.color.shelf_cover_series_1, R.color.shelf_cover_series_2};
    public static final int[] eachSeriesShelfCoverColors = {R.color.shelf_cover_each_series_1, R.color.shelf_cover_each_series_2, R.color.shelf_cover_each_series_3};

    /**
     * 本棚のブックカバーのサイズ情報をあらわすデータ構造。
     * 画面に照らしたそれぞれの値はcomputeCoverParams()で算出した値を使用する。
     */
    static class CoverParams {
        /**
         * When built by computeCoverParams all four values are pixel sizes; the fields are public
         * and mutable.
         */
        public int coverWidth;
        public int coverHeight;
        public int gridSpacing;
        public int heightDiff;
        public CoverParams(int coverWidth, int coverHeight, int gridSpacing, int heightDiff) {
            this.coverWidth = coverWidth;
            this.coverHeight = coverHeight;
            this.gridSpacing = gridSpacing;
            this.heightDiff = heightDiff;
        }
    }

    /**
     * 本棚のブックカバーのサイズ情報を作成する。
     * @param context Context
     * @return 本棚のブックカバーのサイズ情報
     */
    public static CoverParams computeCoverParams(Context context) {
        final Resources res = context.getResources();
        int coverHeight = res.getDimensionPixelSize(R.dimen.shelf_cover_grid_height);
        // Width keeps a 240:379 ratio to height, truncated by integer division; for example, a
        // height of 150 gives 36000 / 379 = 94.
        int coverWidth = coverHeight * 240 / 379;
        int heightDiff = res.getDimensionPixelSize(R.dimen.shelf_cover_grid_height_diff);
        // Spacing is one eleventh of the grid width, truncated; for example, a width of 550 gives
        // 50.
        int gridSpacing = ShelfUtils.calcCoverGridWidth(context, coverHeight, heightDiff) / 11;
        return new CoverParams(coverWidth, coverHeight, gridSpacing, heightDiff);
    }

    /**
     * 本棚初回利用告知ダイアログを表示する。
     * @param context Context
     * @param dbManager MGDatabaseManager
     * @param accountManager MGAccountManager
     * @param key 初回表示済みかを記録するキー
     */
    public static void showFirstAlert(final Context context, final MGDatabaseManager dbManager,
            final MGAccountManager accountManager, final String key) {
        // firstRun=true: ダイアログ表示の判定を続ける、 false: 表示しない
        boolean firstRun = true;

        // While the EULA still needs showing, the notice is not shown now; it is retried only if
        // the observer below reports agreement.
        if (EulaTools.shouldShowEula(context, dbManager)) {
            // EULA同意前は表示せず、同意後に改めて表示を試みる
            firstRun = false;

            // Registering only when no live observer exists keeps repeated calls before agreement
            // from stacking several observers.
            if (eulaObserver == null || eulaObserver.get() == null) {
                // Observerの未設定時は登録するが、1回きりなので通知を受けたら登録を解除する
                EulaTools eulaTools = EulaTools.getInstance();
                Observer observer = new Observer() {

                    // The observer removes itself before anything else, so it fires at most once;
                    // when data is false it just goes away, and a later showFirstAlert call must
                    // register a new one.
                    @Override
                    public void update(Observable observable, Object data) {
                        // 1回きりのObserverのため登録解除
                        eulaTools.deleteObserver(this);
                        // eulaObserver自体も即時開放する
                        final Observer ob = eulaObserver.get();
                        // Clearing the field before the recursive call lets that call register a
                        // fresh observer if the EULA still has to be shown.
                        eulaObserver = null;

                        // 引数のEULA同意状況がtrueになったら、改めてダイアログ表示する
                        if ((Boolean) data) {
                            ShelfConfig.showFirstAlert(context, dbManager, accountManager, key);
                        }
                    }
                };
                // The static field holds only a weak reference; the check above treats a cleared
                // reference the same as no observer.
                eulaObserver = new WeakReference<>(observer);
                eulaTools.addObserver(observer);
            }
        }

        if (firstRun) {
            // A dialog that is still reachable blocks another one; once its weak reference is
            // cleared, only the stored key can stop a new dialog.
            AlertDialog firstAlertDialog = ShelfConfig.firstAlertDialog == null ? null : ShelfConfig.firstAlertDialog.get();
            if (firstAlertDialog == null) {
                boolean shouldShow = false;
                // With a null key, shouldShow stays false, so the notice is never shown.
                if (key != null) {
                    // Any stored value, not just "1", marks the notice as already handled.
                    String latestVersion = dbManager.getSettingValue(key);
                    if (latestVersion == null) {
                        // キーが無いということは最初の表示なので保存値を更新しダイアログを表示するよう指定
                        dbManager.setSettingValue(key, "1");
                        shouldShow = true;
                    }

                    // アカウントが取得できる場合はダイアログを表示しない
                    final MGAccountManager amgr = accountManager;
                    // Because of short-circuit evaluation, accountManager is only used when the
                    // key was missing.
                    if (shouldShow && amgr.getAccount() != null) {
                        shouldShow = false;
                    }
                }
                if (!shouldShow) {
                    // ダイアログを表示しないので何もしないで処理を終える
                    return;
                }
            } else {
                // 既にダイアログが存在する場合は何もしない
                return;
            }
        } else {
            // EULA同意待ちの間は何もしない
            return;
        }

        // 初回アラートダイアログを表示
        Resources res = context.getResources();
        // The dialog cannot be cancelled and has no click listener; it closes only through its
        // single button, which is labelled with the reader_close string.
        AlertDialog dialog = MGDialogManager.showCancelableMessageDialog(context,
                res.getString(R.string.shelf_msg_first_alert_dialog), /* message */
                res.getString(R.string.reader_close), /* ok */
                false, /* cancelable */
                null /* clickListener */);
        // Remembering the dialog makes calls made while it is still reachable return early at the
        // dialogFirstAlert check.
        ShelfConfig.firstAlertDialog = new WeakReference<>(dialog);
    }
}

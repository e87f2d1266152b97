/*
 * Shows a magazine web page and turns taps on com-access-webview links into opening a viewer for a
 * content item. ExtendWebViewClient catches those links and passes their url and id to
 * loadContentItem. loadContentItem runs GetContentsListItemTask off the main thread behind a
 * cancelable spinner. The task checks whether the item may be shown and reports through
 * GetContentsListItemListener, whose success branch calls openViewer. openViewer starts a new
 * MGWebViewer with a CONTENT_ID extra, which that instance's onCreate uses to save last-read
 * information, and every other page event goes to the inherited webViewClient.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.DefaultWebActivity;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.LastReadContentInfo;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;

public class MGWebViewer extends DefaultWebActivity implements MGBrowser {
    MGBrowserJSHandler browserHandler;

    private MGDatabaseManager databaseManager;
    private MGPurchaseContentsManager purchaseManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PBApplication myApp = (PBApplication) this.getApplication();
        myApp.getFileManager();
        this.databaseManager = myApp.getDatabaseManager();
        purchaseManager = myApp.getPurchaseContentsManager();
        myApp.getDownloadManager();
        myApp.getDownloadServiceManager();
        myApp.getTaskManager();
        myApp.getAccountManager();
        myApp.getSyncManager();
        myApp.getCoinManager();
        myApp.getNetworkConnection();

        // ExtendWebViewClient forwards every URL and page event it does not handle itself to the
        // inherited webViewClient field, so that field must still be usable after this
        // replacement.
        webView.setWebViewClient(new ExtendWebViewClient());

        browserHandler = new MGBrowserJSHandler(this);
        webView.addJsInterface(browserHandler, "AndroidMagazineViewer");

        Intent gotIntent = getIntent();
        Bundle bundle = gotIntent.getBundleExtra("extra");
        // openViewer always puts both the bundle and CONTENT_ID into the intent; a launch without
        // them closes the activity here.
        if (bundle == null) {
            finish();   // 引数が無い場合はAPI IF経由ではないため処理を継続できない
            return;
        }
        final String contentId = bundle.getString("CONTENT_ID");
        if (contentId == null || contentId.isEmpty()) {
            finish();   // 引数が無い場合はAPI IF経由ではないため処理を継続できない
            return;
        }

        // 最終閲覧箇所にあたる情報をコンテンツ情報から取得
        MGOnlineContentsListItem currentItem = MGContentsManager.findItem(contentId);
        // From here on, a missing item, banner URL or next-content id only returns: the activity
        // stays open, but nothing is written to the database.
        if (currentItem == null) {
            return;
        }
        // The banner URL is what gets stored as the first argument of LastReadContentInfo.
        String currVolTitle = currentItem.getBannerUrl();
        if (currVolTitle == null || currVolTitle.isEmpty()) {
            return;
        }
        String[] volumeIdArray = currentItem.getNextContentIds();
        // An empty array returns here, so reading element 0 two lines below cannot go out of
        // bounds; only that first next-content id is stored.
        if (volumeIdArray == null || volumeIdArray.length < 1) {
            return;
        }
        String volumeId = currentItem.getNextContentIds()[0];
        if (volumeId == null || volumeId.isEmpty()) {
            return;
        }

        // 閲覧したコンテンツの情報をデータベースに保持
        LastReadContentInfo lastReadContentInfo = new LastReadContentInfo(currVolTitle, 0, contentId, false, volumeId);
        this.databaseManager.saveLastReadContentInfo(lastReadContentInfo);
    }

    /**
     * Non-null while a lookup is running, so it limits loadContentItem to one request at a time;
     * each listener callback clears it on the main thread.
     */
    private GetContentsListItemTask contentsTask = null;

    /**
     * Returns whether the link was consumed: false when url or id is missing, so the caller falls
     * back to normal loading, and true when a lookup starts or one is already running (a second
     * tap is dropped, not queued).
     */
    private boolean loadContentItem(final String uri, String contentId) {
        if (uri == null || uri.isEmpty()) {
            return false;   // 引数が無い場合はAPI IF経由ではないため処理を継続できない
        }
        if (contentId == null || contentId.isEmpty()) {
            return false;   // 引数が無い場合はAPI IF経由ではないため処理を継続できない
        }
        if (contentsTask != null) {
            return true;    // すでに処理中のため、処理の継続は妨げない
        }

        // コンテンツのリスト情報を取得
        contentsTask = new GetContentsListItemTask(this, contentId, purchaseManager,
                // 処理結果のコールバックを受け取って処理するようにする
                new GetContentsListItemListener() {
                    @Override
                    public void onItemLoaded(MGOnlineContentsListItem item) {
                        // ビューワを起動
                        openViewer(MGWebViewer.this, item, databaseManager, uri);
                        // 処理が完了することで、次の処理を受け入れる
                        contentsTask = null;
                    }

                    @Override
                    public void onLoadFailed() {
                        // 処理が完了することで、次の処理を受け入れる
                        contentsTask = null;
                    }

                    @Override
                    public void onLoadCancelled() {
                        // 処理が完了することで、次の処理を受け入れる
                        contentsTask = null;
                    }
                });
        // The single null element makes params.length 1, which doInBackground needs to get past
        // its length check; the thread pool executor runs this task beside other AsyncTasks
        // instead of queueing it behind them.
        contentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {null});
        return true;
    }

    /**
     * Class to open the Viewer for resources acquired via MG API IF.
     */
    private static class GetContentsListItemTask extends AsyncTask<Void, Long, Long> {
        private final Activity activity;
        private final String contentId;
        private final MGPurchaseContentsManager purchaseManager;
        private final GetContentsListItemListener listener;

        private MGOnlineContentsListItem contentItem = null;

        private ProgressDialog progressDialog;

        public GetContentsListItemTask(
                Activity act, String contentId,
                final MGPurchaseContentsManager contentsManager,
                final GetContentsListItemListener listener) {

            this.activity = act;
            this.contentId = contentId;
            this.purchaseManager = contentsManager;
            this.listener = listener;
        }

        @Override
        protected Long doInBackground(Void... params) {
            if (isCancelled()) {
                return 1l;
            }
            if (params.length == 0) {
                return -1l;
            }
            final String id = this.contentId;
            MGOnlineContentsListItem item = this.purchaseManager.findItem(id); // 自タイトルのコンテンツを取得
            if (item == null || isCancelled()) {
                return -1l;
            }

            // Rejects a result whose id differs from the request; for example, asking for C and
            // getting an item with contentsId D yields -1.
            if (!id.equals(item.contentsId)) {
                return -1l;
            }

            // The item must be marked, not locked by required contents, have a preview, and be
            // either not hidden or free-safe; a hidden item that is not free-safe fails even if it
            // has a preview.
            if (StoreUtils.isMarked(item) && !StoreConfig.isLockedByRequiredContents(item)
                    && !(item.isHidden() && !item.isFreeSafe())
                    && item.hasPreview()) {
                this.contentItem = item;
                return 0l;
            }
            return -1l; // 参照できないもの
        }

        @Override
        protected void onCancelled() {
            if (this.listener != null) {
                this.listener.onLoadCancelled();
            }
        }

        @Override
        protected void onPreExecute() {
            // Cancelling the dialog calls cancel(true), which interrupts the background thread and
            // routes the end of the task to onCancelled.
            this.progressDialog = MGDialogManager.createMessageProgressDialog(activity, activity.getString(R.string.now_loading), true,
                    new DialogInterface.OnCancelListener() {
                        // キャンセルボタン押下
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }
                    }
            );
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.show();
        }

        @Override
        protected void onPostExecute(Long result) {
            // If the activity is finishing, neither the toast nor any listener callback happens
            // after the dismiss.
            this.progressDialog.dismiss();
            if (this.activity.isFinishing()) {
                return;
            }
            if (result == -1L) {
                Toast.makeText(this.activity, this.activity.getString(R.string.end_function_error_fail_content_load), Toast.LENGTH_LONG).show();
                if (this.listener != null) {
                    this.listener.onLoadFailed();
                }
            } else {
                if (this.listener != null) {
                    this.listener.onItemLoaded(this.contentItem);
                }
            }
        }
    }

    /** 独自スキームのURLを処理し、それ以外は既存のWebViewClientへ委譲するクラス. */
    private class ExtendWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            Uri uri = Uri.parse(url);
            if (uri.getScheme() != null && uri.getScheme().equals("com-access-webview")) {
                final String targetUrl = uri.getQueryParameter("url");
                final String contentId = uri.getQueryParameter("id");
                if (loadContentItem(targetUrl, contentId)) {
                    return true;     // url load 実行済みとする
                }
            }
            return webViewClient.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            webViewClient.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            webViewClient.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            webViewClient.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * 結果取得用リスナー
     *
     * GetContentsListItemTask中の処理完了時にコンテンツのリスト情報を渡す
     *
     */
    private interface GetContentsListItemListener {
        /**
         * At most one of these is called per task, on the main thread; the implementation in
         * loadContentItem clears contentsTask in each of them, so later links are accepted again.
         */
        void onItemLoaded(MGOnlineContentsListItem item);
        void onLoadFailed();
        void onLoadCancelled();
    }

    /**
     * openViewerの汎用I/F
     * @param context Context
     * @param current コンテンツアイテム
     * @param databaseManager DatabaseManager
     */
    public static void openViewer(final Context context,
                                  MGOnlineContentsListItem current,
                                  MGDatabaseManager databaseManager, String uri) {
        // A null item opens nothing and gives no message.
        if (current == null) {
            return;
        }

        if (current.getItemType().equals("LightContentsListItem")
                && MGContentsManager.getDbItem(current.contentsId) == null) {
            MGContentsManager.replaceCachedItem(current);
        }

        // A content record is added only when none exists for this contentsId, so repeated opens
        // do not duplicate it.
        if (databaseManager.findContentRecords(current.contentsId).size() == 0) {
            databaseManager.addContentRecord(current.contentsId, current.getBannerUrl());
        }

        Uri viewerUri = Uri.parse(uri);
        Intent viewerIntent = new Intent();
        // Opens another instance of this same activity on the given uri; the CONTENT_ID in the
        // bundle is what its onCreate needs to stay open and save last-read information.
        viewerIntent.setClass(context, MGWebViewer.class);
        viewerIntent.setData(viewerUri);

        // 閲覧に必要なデータをbundleに詰める
        Bundle bundle = new Bundle();
        bundle.putBoolean("useExtInterface", true);
        bundle.putBoolean("fullscreen", true);
        bundle.putString("CONTENT_ID", current.contentsId);
        viewerIntent.putExtra("extra", bundle);
        context.startActivity(viewerIntent);
    }
}

package com.talbeza.android.sh_jumpstore.viewer.ibunko;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import com.talbeza.android.sh_jumpstore.BrowserStarter;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.common.PpvManager;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.viewer.ViewerStarter;
import com.talbeza.android.sh_jumpstore.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunction;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunctionUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.ViewUtil;
import com.talbeza.bookreader.BookPageView;

public class ReaderActivity extends CustomActivity {
    public static final String DISMISS_LOADING_DIALOG_ACTION        = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DISMISS_LOADING_DIALOG");
    public static final String CLOSE_ACTIVITY_ACTION                = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_CLOSE_ACTIVITY");
    public static final String DETECT_EMPTY_SPACE_ACTION            = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_EMPTY_SPACE");
    public static final String DETECT_BAD_CONTENT_ACTION            = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_BAD_CONTENT");
    public static final String DETECT_NO_SUCH_FILE_ACTION           = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_NO_SUCH_FILE");
    public static final String DETECT_UNCERTAIN_ERROR_ACTION        = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_UNCERTAIN_ERROR");

    private class AdvertisementItem
    {
        public final String url;
        public AdvertisementView advertisementView = null;

        public AdvertisementItem(final String url)
        {
            this.url = url;
        }

        public AdvertisementView getAdvertisementView()
        {
            if (this.advertisementView == null) {
                AdvertisementView view = new AdvertisementView(ReaderActivity.getViewContext(ReaderActivity.this), null);
                view.setWebViewClient(ReaderActivity.getWebViewClient(ReaderActivity.this));
                view.setRawWebViewLayout();
                view.initialize();
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                this.advertisementView = view;
                this.advertisementView.loadAdvertisement(this.url);
            }
            return advertisementView;
        }
    }

    public MGOnlineContentsListItem contentsItem;
    public BookPageView bookPageView;
    public SeekBar pageSeekBar;
    public Context context;

    // AlphaAnimation関係
    public int fadeInDuration = 500;      // フェードインの速さ   単位[msec]
    public int autoHideDelayMs = 2000;     // 完全に表示してから自動的に隠れるまでの時間  単位[msec]
    public int fadeOutDuration = 500;     // フェードアウトの速さ 単位[msec]

    public LinearLayout linearLayout = null;

    public boolean bookmarkDialogShown = false;

    public String appUserKey;
    public String appSessionKey;
    public MGDatabaseManager databaseManager;
    public MGFileManager fileManager;
    public MGDownloadManager downloadManager;
    public MGPurchaseContentsManager purchaseContentsManager;
    public CoinManager coinManager;
    public MGAccountManager accountManager;
    public NetworkConnection networkConnection;
    public volatile boolean isLookInside;

    public volatile EndFunctionUtils endFunctionUtils;
    public volatile EndFunction endFunction;
    public boolean isPpvContent;
    public boolean isPpvRentalContent;
    public PpvManager ppvManager;
    public SyncManager syncManager;

    public final Handler handler;
    public final Handler delayHandler;

    public MGDownloadServiceManager downloadServiceManager;

    public final EndFunction.RequestInterface endFunctionRequestInterface;
    public final View.OnClickListener clickListener;

    public boolean isButtonsLoading;
    public boolean freePreviewMode;

    public final void purchaseContent(final String contentId, final View refillDialogTriggerView) {
        this.purchaseContentsManager.purchaseContent(contentId, new ReaderActivity.ViewerIbunkoPurchaseListener(contentId, refillDialogTriggerView), false);
    }

    public void postDownloadingMessage(final int status, final ObserverNotificationInfo.DownloadingInfo info) {
        // Skips posting when a message with the same status code and the same info object is
        // already queued, so repeated progress updates do not pile up in the queue. The check and
        // the send are separate calls, so this only holds when all callers post from one thread.
        if (!this.handler.hasMessages(status, info)) {
            final Message message = Message.obtain(this.handler, status, info);
            this.handler.sendMessage(message);
        }
    }

    /**
     * アニメーションでビューを隠します。
     * @param view ImageView
     */
    public final void fadeOutAndHide(final View view){

        // A null view is ignored. Any non-null view must be an ImageView, or the cast below throws
        // ClassCastException.
        if(view == null){
            return;
        }
        final ImageView imageView = (ImageView) view;

        // フェードインの速さ   単位[msec]
        final int fadeInDelay = fadeInDuration;
        // 完全に表示してから自動的に隠れるまでの時間  単位[msec]
        final int fadeOutDelay = autoHideDelayMs;
        // フェードアウトの速さ 単位[msec]
        final int fadeOutSpeed = fadeOutDuration;

        // ボタンを一時的に表示した後に元に戻すアニメーションを作成
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(imageView == null){
                    return;
                }
                // When the set ends, the view is left fully transparent, set to GONE and detached
                // from its parent, so each call consumes the view and it cannot be faded in again.
                imageView.setAlpha(0.0F);
                imageView.setVisibility(View.GONE);
                ViewUtil.removeFromParent(imageView);
            }
        };
        Animation fadeIn = android.view.animation.AnimationUtils.loadAnimation(imageView.getContext(), R.anim.fade_in);
        fadeIn.setDuration(AnimationUtils.scaleDuration(fadeInDelay));

        Animation fadeOut = android.view.animation.AnimationUtils.loadAnimation(imageView.getContext(), R.anim.fade_out);
        // The fade-out is offset from the start of the whole set, not from the end of the fade-in.
        // With the defaults the image is fading in from 0 to 500 ms and fading out from 2000 to
        // 2500 ms, before any scaling by scaleDuration.
        fadeOut.setStartOffset(AnimationUtils.scaleDuration(fadeOutDelay));
        fadeOut.setDuration(AnimationUtils.scaleDuration(fadeOutSpeed));

        // Passing true makes both animations share the set's interpolator. Both run together in
        // one set on the same view.
        final AnimationSet animSet = new AnimationSet(true);

        animSet.addAnimation(fadeIn);
        animSet.addAnimation(fadeOut);
        AnimationUtils.setAnimationListener(animSet, listener);
        imageView.startAnimation(animSet);
    }

    /**
     * The order of checks decides the reported type: bulk buying wins over the PPV type, which
     * wins over the alternative item type, which wins over the plain item type. A null item yields
     * an empty string rather than null.
     */
    public String getAdjustItemType(MGOnlineContentsListItem item) {
        if (item == null) {
            return "";
        }
        String type;
        if (item.isBulkBuying()) {
            type = "bulk_buying";
        } else if (isPpvContent) {
            type = item.getPpvItemType();
        } else if (item.hasAlternativeItemType()) {
            type = item.getAlternativeItemType();
        } else {
            type = item.getItemType();
        }
        return type;
    }

    public final void trackShareAction(final MGOnlineContentsListItem contentsListItem, String actionType, String status) {
        if (contentsListItem == null) {
            return;
        }

        AdjustEventParameter params = new AdjustEventParameter();
        params.setContentId(contentsListItem.getContentId())
                .setContentsType(contentsListItem.getContentsType().name())
                .setItemType(getAdjustItemType(contentsListItem))
                .setTitle(contentsListItem.getTitle())
                .setPaidFlag(contentsListItem.isFree() ? "0" : "1")
                .setViewerMode(getViewerMode())
                .setUserStatus(((AdjustAnalyticsAction) AdjustAnalyticsConfig.analytics).getUserStatus())
                .setPageNumber(String.valueOf(getCurrentPageNumber()))
                .setAction(actionType)
                .setStatus(status)
                .setValue(contentsListItem.getStoreUrl());

        // Rental is checked before plain PPV, so a rental item is reported only under the rental
        // event. Items that are neither rental nor PPV send no event at all, even though the
        // parameters were built.
        if (isPpvRentalContent) {
            AdjustAnalyticsConfig.analytics.trackEvent("viewer_action_share_stepwise_free", params);
        } else if (isPpvContent) {
            AdjustAnalyticsConfig.analytics.trackEvent("viewer_action_share_ppv", params);
        }
    }

    public void trackContentsAction(final MGOnlineContentsListItem contentsListItem, String actionType, String status) {
        if (contentsListItem == null) {
            return;
        }

        // Only non-PPV content that is not in look-inside mode is tracked here. The status is
        // attached only for the "open" action and is dropped for every other action.
        if (!isPpvContent && !isLookInside) {
            AdjustEventParameter params = new AdjustEventParameter();
            params.setContentId(contentsListItem.getContentId())
                    .setContentsType(contentsListItem.getContentsType().name())
                    .setItemType(getAdjustItemType(contentsListItem))
                    .setTitle(contentsListItem.getTitle())
                    .setPaidFlag(contentsListItem.isFree() ? "0" : "1")
                    .setViewerMode(getViewerMode())
                    .setUserStatus(((AdjustAnalyticsAction) AdjustAnalyticsConfig.analytics).getUserStatus())
                    .setPageNumber(String.valueOf(getCurrentPageNumber()))
                    .setAction(actionType);

            if ("open".equals(actionType)) {
                params.setStatus(status);
            }

            AdjustAnalyticsConfig.analytics.trackEvent("viewer_action_contents", params);
        }
    }

    /**
     * Returns null, not an empty string, when there is no item or the end-function dialog info
     * cannot be loaded. The similar case yields the first related tag and the other case yields
     * the next volume id, either of which may also be null.
     */
    public final String getEndFunctionText(MGOnlineContentsListItem contentsItem, boolean isSimilar) {
        String text = null;
        if (contentsItem == null) {
            return text;
        }
        EndFunction.EndFunctionDlgInfo endFunctionDlgInfo = new EndFunction.EndFunctionDlgInfo();
        EndFunction.EnqueteDlgInfo enqueteDlgInfo = new EndFunction.EnqueteDlgInfo();
        boolean isEndFunctionInfoSet = endFunctionUtils.loadDialogInfo(endFunctionDlgInfo, enqueteDlgInfo);
        if (!isEndFunctionInfoSet) {
            return text;
        }
        if (isSimilar) {
            final String[] relatedTagList = contentsItem.getRelatedTags();
            if (relatedTagList != null && relatedTagList.length > 0) {
                text = relatedTagList[0];
            }
        }else {
            if (endFunctionUtils.isAvailable() && endFunctionUtils.getNextVolumeId() != null) {
                text = endFunctionUtils.getNextVolumeId();
            }
        }
        return text;
    }

    public final void handleLink(final Uri uri) {
        final String uriString = uri.toString();
        // The posted runnable has an empty body and does nothing on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

        final String startPageString = "page:";
        // A link of the form "page:<n>" jumps straight to page n, for example "page:12" opens page
        // 12. If the part after the prefix is not an integer, the link falls through to the scheme
        // handling below.
        if (uriString.startsWith(startPageString)) {
            final String pageString = uriString.substring(startPageString.length());

            try {
                final int pageNumber = Integer.parseInt(pageString);
                bookPageView.goPageAtNumber(pageNumber, null);
                return;
            } catch (NumberFormatException e) {
                // 何もしない
            }
        }

        // URLからスキームを取得
        final String scheme = uri.getScheme();
        // A link without a scheme is dropped here. So is a "page:" link whose number failed to
        // parse, unless it also has a scheme.
        if (scheme == null) {
            return;
        }
        // This is a prefix match on the whole link string, not on the parsed scheme. A match opens
        // the store for the current item and skips all further handling, which requires
        // contentsItem to be set.
        if (uriString.startsWith("com-access-mistgears")) {
            ViewerUtil.openStore(this, contentsItem.getContentId());
            return;
        }

        // The extension handler is called for every link with a scheme that reaches this point.
        // Its result does not stop the http and https handling below.
        ExtensionSchemeUtils.handleScheme(this, uriString, contentsItem, isPpvContent, isPpvRentalContent,  new EndFunctionUtils.EndFunctionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {}
        });

        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            // The query parameter is read from a lower-cased copy of the link, so both the name
            // and the value "true" match case-insensitively. The original link, with its case
            // intact, is what gets opened.
            final Uri parsedUri = Uri.parse(uri.toString().toLowerCase());
            final String comAccessBrowser = parsedUri.getQueryParameter("com-access-browser");
            final boolean isComAccessBrowser = (comAccessBrowser != null ? comAccessBrowser.equals("true") : false);

            if (isComAccessBrowser) {
                startViewIntent(uri);
            } else {
                final Bundle options = new Bundle();
                options.putBoolean("useExtInterface", true);
                options.putInt("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                // Any of these failures while starting the browser closes the reader instead of
                // leaving it in a half-started state. Other exception types are not caught here.
                try {
                    BrowserStarter.start(context, uri.toString(), BrowserStarter.BrowserType.DEFAULT, options);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    closeReader();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    closeReader();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    closeReader();
                } catch (InflateException e) {
                    e.printStackTrace();
                    closeReader();
                }
            }
        }
    }

    public final void openBookmark(final BookMarkListItem bookMarkItem) {
        final Uri uri = Uri.parse(bookMarkItem.getChapter());
        // The bookmark chapter is parsed now, but it is dispatched later through the handler,
        // after the current event has finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ReaderActivity.dispatchUri(ReaderActivity.this, uri);
            }
        });
    }

    /**
     * 指定したcontentIdの漫画を開きます。
     * 本アクティビティを終了します
     * @param contentId 開く漫画のコンテンツID
     */
    public final void openContent(final String contentId, final Bundle options) {
        // An unknown contentId opens nothing. This activity still finishes, and the starter is
        // still reset.
        final MGOnlineContentsListItem listItem = MGContentsManager.findItem(contentId);
        if (listItem != null) {
            ViewerStarter.startViewer(this, listItem, options, databaseManager, purchaseContentsManager);
        }
        // The flag is set before finishing so that the bookmark dialog is treated as already shown
        // while closing.
        bookmarkDialogShown = true;
        ViewerStarter.reset();
        finish();
    }

    /**
     * ビューアの通常終了時の確認ダイアログを表示します。
     * @param listener ダイアログリスナー
     */
    public final void showFinishWarningDialog(MGDialogManager.TwinBtnAlertDlgListener listener) {
        MGDialogManager.showTwinButtonAlertDialog(
                ReaderActivity.this,
                getString(R.string.finish_viewer_warning_dlg_msg),
                getString(R.string.finish_viewer_warning_dlg_finish),
                getString(R.string.dialog_cancel),
                listener);
    }

    public final boolean isIndexZero(int index) {
        return index == 0;
    }

    public static boolean isDetectionAction(Intent intent) {
        String action = intent.getAction();
        // A null or empty action is never a detection action. Only the four DETECT_* actions
        // count, and CLOSE_ACTIVITY_ACTION and DISMISS_LOADING_DIALOG_ACTION do not.
        if (action == null || action.length() == 0) {
            return false;
        }
        if (action.equals(ReaderActivity.DETECT_EMPTY_SPACE_ACTION)) {
            return true;
        }
        if (action.equals(ReaderActivity.DETECT_BAD_CONTENT_ACTION)) {
            return true;
        }
        if (action.equals(ReaderActivity.DETECT_NO_SUCH_FILE_ACTION)) {
            return true;
        }
        if (action.equals(ReaderActivity.DETECT_UNCERTAIN_ERROR_ACTION)) {
            return true;
        }
        return false;
    }

    public static void dispatchUri(ReaderActivity activity, final Uri uri) {
        // The message is shown only when a content id is present. The URI action is always posted
        // either way.
        if (activity.getContentId() != null) {
            activity.showMessage(uri.toString());
        }
        activity.postUriAction(uri);
    }

    public void trackPurchaseAction(MGOnlineContentsListItem contentsItem, String status) {
        // "last" maps to last_free or last_purchase, and any other status maps to right_free or
        // right_purchase. A null status or item throws a NullPointerException here, because this
        // method has no null guard.
        String action = status.equals("last") ?
                (contentsItem.isFree() ?
                        "last_free" : "last_purchase") :
                (contentsItem.isFree() ? "right_free" : "right_purchase");

        AdjustEventParameter params = new AdjustEventParameter();
        params.setContentId(contentsItem.getContentId())
                .setContentsType(contentsItem.getContentsType().name())
                .setItemType(getAdjustItemType(contentsItem))
                .setTitle(contentsItem.getTitle())
                .setPaidFlag(contentsItem.isFree() ? "0" : "1")
                .setViewerMode(getViewerMode())
                .setUserStatus(((AdjustAnalyticsAction) AdjustAnalyticsConfig.analytics).getUserStatus())
                .setPageNumber(String.valueOf(getCurrentPageNumber()))
                .setAction(action)
                .setStatus(contentsItem.isFree() ? "free" : "purchase")
                .setValue(status);

        AdjustAnalyticsConfig.analytics.trackEvent("viewer_action_purchase", params);
    }

    public final void showEndFunctionDialog(final String fileId) {
        // A non-null endFunction serves as the "dialog already exists" marker. It must be cleared
        // again, as the cancel listener does, before another dialog can be created.
        if (endFunction != null) {
            // すでにダイアログが表示されている場合は何もしない
            return;
        }
        EndFunction.EndFunctionDlgInfo endFunctionDlgInfo = new EndFunction.EndFunctionDlgInfo();
        EndFunction.EnqueteDlgInfo enqueteDlgInfo = new EndFunction.EnqueteDlgInfo();
        boolean isEndFunctionInfoSet = endFunctionUtils.loadDialogInfo(endFunctionDlgInfo, enqueteDlgInfo);
        if (!isEndFunctionInfoSet) {
            return ;
        }
        // These fields default to empty strings rather than null when the source has no value, so
        // the dialog always receives non-null text.
        String nextVolumeId = "";
        if (endFunctionUtils.isAvailable() && endFunctionUtils.getNextVolumeId() != null) {
            nextVolumeId = endFunctionUtils.getNextVolumeId();
        }
        String similarText = "";
        String[] relatedTagList = contentsItem.getRelatedTags();
        if (relatedTagList != null && relatedTagList.length > 0) {
            similarText = relatedTagList[0];
        }
        String referFrom = "";

        String[] relatedContentsList = contentsItem.getRelatedContents();
        if (relatedContentsList != null && relatedContentsList.length > 0) {
            referFrom = relatedContentsList[0];
        }

        String prContentId = "";
        if (endFunctionUtils.isAvailable() && endFunctionUtils.getPrContentId() != null) {
            prContentId = endFunctionUtils.getPrContentId();
        }

        endFunctionDlgInfo.nextVolumeId = nextVolumeId;
        endFunctionDlgInfo.similarText = similarText;

        endFunctionDlgInfo.referFrom = referFrom;
        endFunctionDlgInfo.prContentId = prContentId;

        endFunctionDlgInfo.displaySetting = endFunctionUtils.getDisplaySetting();
        boolean isViewable = MGContentsManager.isViewable(fileId);
        endFunction = new EndFunction( ReaderActivity.this
            , getContentId()
            , isViewable
            , isPpvRentalContent
            , endFunctionRequestInterface
            , databaseManager
            , purchaseContentsManager
            , downloadServiceManager
            , fileManager
            , downloadManager
            , ppvManager
            , coinManager
            , syncManager
            , networkConnection
            , accountManager
            , endFunctionDlgInfo
            , enqueteDlgInfo
            , appUserKey
            , isPpvContent
            , freePreviewMode
            , isLookInside
            , clickListener);

        endFunction.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ReaderActivity.refreshViewer(ReaderActivity.this);

                // After a cancel, the marker is cleared only for paid items when EPUB is not
                // selected. In every other case endFunction stays set, so later calls to this
                // method return early.
                if (!ReaderActivity.getContentsItem(ReaderActivity.this).isFree() && !ReaderActivity.isEpubSelected(ReaderActivity.this)) {
                    ReaderActivity.setEndFunction(ReaderActivity.this, (EndFunction) null);
                }
            }
        });
    }

}

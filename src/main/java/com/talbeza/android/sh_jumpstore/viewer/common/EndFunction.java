/*
 * Drives the end-of-book screen of the viewer. It builds the screen's dialog, finds the next or
 * previous episode from the end-function settings or the content list, and sends the pick to one
 * of four places: straight into the viewer, through a download wait, to a buy dialog, or into the
 * PPV rental flow. The owning viewer hands in its managers and a RequestInterface through the
 * constructor, and every outcome goes back through that interface. The instance fields hold shared
 * state: currentContent is the episode the purchase steps act on, dialog and buyDialog are the
 * dialogs on screen, and canceled records a cancel. Results from other threads come back to the
 * main thread through EndFunctionHandler, which drops them once the activity is finishing. Two
 * helper tasks find a next or PR content off the main thread, and Enquete builds the separate
 * questionnaire dialog.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.coin.CoinLackDialog;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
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
import com.talbeza.android.sh_jumpstore.common.WorksInfo;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;
import com.talbeza.android.sh_jumpstore.store.view.CoverImageView;
import com.talbeza.android.sh_jumpstore.store.view.SubRecommendAreaView;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.viewer.recommend.DanDanFreeRecommendLoader;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * End-of-book function: the screen shown when the reader reaches the end of a content. It offers
 * the next (or previous) episode: an episode the user may read opens in the viewer at once, any
 * other goes to the purchase flow (the buy dialog, or for PPV titles the rental-right flow of
 * {@link EndFunctionPrepareTask}). It also shows free recommendations, sharing and, through
 * {@link Enquete}, the end-of-book questionnaire.
 */
public class EndFunction {

    /**
     * Calls from the end function back to the viewer that owns it.
     */
    public interface RequestInterface {
        /** The content should be opened in the viewer with the given arguments. */
        void onOpenViewer(String contentId, Bundle args);

        /** A purchase or download of the content is starting. */
        void onPurchaseStart(String contentId);

        /** The end function finished a purchase step and the viewer may refresh. */
        void onClosed();

        /** The end function was left; the viewer closes. */
        void onDismissed();

        /** The user picked a content to look at in the store. */
        void onContentSelected(String contentId);

        /** The user asked for more recommendations. */
        void onSeeMore(String contentId, String wording, String specId, String category, String excludedCategory);

        void onRetryRequested();

        /** Whether the viewer itself handles the given content or share text. */
        boolean isContentAvailable(String contentId);

        /** Whether the viewer itself opens the given URL. */
        boolean canOpenContent(String url);
    }

    /**
     * What the end-of-book screen shows: the next episode or volume, a PR content and the texts of
     * its recommendation areas.
     */
    public static class EndFunctionDlgInfo {
        /**
         * Used only when nextVolumeId is null or empty. A null, empty or "next" value (in any
         * case) makes getNextContentId take the first id of the content's own next-content list
         * instead.
         */
        public String nextContentId = null;
        /**
         * Takes precedence over nextContentId in getNextContentId whenever it is neither null nor
         * empty.
         */
        public String nextVolumeId = null;
        /**
         * When null or empty, createDialog hides the PR cover. showPrContent replaces this value
         * and rebuilds the dialog.
         */
        public String prContentId = null;
        public String similarText = null;
        /**
         * The extension button is shown only when this is non-empty and
         * ExtensionSchemeUtils.canHandleUri accepts it. The button's listener receives this same
         * value.
         */
        public String referFrom = null;
        public String startIndex = null;
        /**
         * openViewer passes this to the viewer as START_POSITION only when it is greater than 0,
         * so 0 leaves the viewer's own start point.
         */
        public int startPosition = 0;
        public int displaySetting = 0;
    }

    /**
     * The end-of-book questionnaire: its page, a mail link and a text to tweet.
     */
    public static class EnqueteDlgInfo {
        /**
         * Each of enqueteUrl, mailAddress and twitterUrl adds one row to the questionnaire list
         * when it is not null. An empty string still adds its row.
         */
        public String enqueteUrl = null;
        /**
         * Row text for the questionnaire row. When null or empty, Enquete.label falls back to the
         * enquete_answer string.
         */
        public String enqueteLabel = null;
        public String mailAddress = null;
        public String mailLabel = null;
        public String twitterUrl = null;
    }

    public final Activity activity;
    /**
     * The same object as activity, kept under the Context type for resources, dialogs and toasts.
     */
    public final Context context;
    public final String contentId;
    public final boolean isViewable;
    /**
     * With this set, a pick the user cannot read goes to EndFunctionPrepareTask instead of the buy
     * dialog, and a pick that is already in the local list also logs the free-read event.
     */
    public final boolean mIsRental;
    public final RequestInterface requestInterface;
    public final MGDatabaseManager databaseManager;
    public final MGPurchaseContentsManager purchaseManager;
    public final MGDownloadServiceManager downloadServiceManager;
    public final MGFileManager fileManager;
    public final MGDownloadManager downloadManager;
    public final PpvManager mPpvManager;
    public final CoinManager coinManager;
    public final SyncManager syncManager;
    public final NetworkConnection networkConnection;
    public final MGAccountManager accountManager;
    public final EndFunctionDlgInfo endFunctionDlgInfo;
    public final EnqueteDlgInfo enqueteDlgInfo;
    public final String userKey;
    /**
     * For a title that is not a rental, an unreadable pick posts a PPV right instead of opening
     * the buy dialog. isConfirmationRequired also reads this flag.
     */
    public final boolean isPpvContent;
    public final boolean freePreviewMode;
    /**
     * Look-inside mode changes the cover listener and the read-button label, keeps the read button
     * enabled, and is passed on to ContentBuyDlg.
     */
    public final boolean mIsLookInside;
    public final View.OnClickListener mClickListener;
    /**
     * Bound to the main looper, so purchase steps posted from listener threads run on the UI
     * thread.
     */
    public final EndFunctionHandler handler;

    /**
     * Filled only when the content is found in the list at construction. When it stays null, the
     * title shows empty and the share text is the store URL alone.
     */
    public String mContentTitle = null;
    /** The content the purchase flow works on: the episode picked on this screen. */
    public MGOnlineContentsListItem currentContent = null;
    /**
     * Read when a pick is passed into startPurchaseOrDownload. When true, a readable episode opens
     * at once without checking for its file on the device.
     */
    public boolean isStreaming = false;
    /**
     * Set by a cancel of the end dialog or by cancelAndNotify, and cleared each time show() runs.
     */
    public boolean canceled = false;

    /**
     * Built once by createDialog and then reused. Only showPrContent replaces it.
     */
    public AlertDialog dialog = null;
    /**
     * One progress dialog is shared by every waiting step: the content-list fetch, the download,
     * and the PPV and coin calls. dismissProgress hides it.
     */
    public ProgressDialog progressDialog;
    /**
     * Created anew for each purchase in startPurchaseOrDownload. canDismiss and isAnyDialogShowing
     * ask it for its state.
     */
    public ContentBuyDlg buyDialog = null;
    /**
     * Read by the end dialog's cancel callback when the cancel happens, so a listener set after
     * the dialog was built still gets the call.
     */
    public DialogInterface.OnCancelListener onCancelListener = null;

    /** Download watch while an owned episode is fetched before it opens. */
    public Observable mContentsObservable = null;
    /**
     * Removes itself from the observable once its download finishes.
     */
    public Observer mContentsObserver = null;
    /**
     * Passed to every enqueueDownload call. The constructor links it back to this instance before
     * any download can start.
     */
    public final EndFunction$22 connectionNotifyListener;

    /**
     * Has the same effect as the read button. The built dialog wires its own buttons with other
     * listener objects, so these are for callers that hold the instance.
     */
    public final View.OnClickListener mReadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onRequestNext();
        }
    };

    public final View.OnClickListener mReadAltClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onRequestPrevious();
        }
    };

    /**
     * Only stores the collaborators and builds the handler, the progress dialog and the download
     * listener; no dialog exists until show(). A null endFunctionDlgInfo is replaced by an empty
     * one so later reads need no null check, while a null enqueteDlgInfo is stored as null.
     */
    public EndFunction(Activity activity, String contentId, boolean isViewable, boolean isRental,
            RequestInterface requestInterface, MGDatabaseManager databaseManager,
            MGPurchaseContentsManager purchaseManager, MGDownloadServiceManager downloadServiceManager,
            MGFileManager fileManager, MGDownloadManager downloadManager, PpvManager ppvManager,
            CoinManager coinManager, SyncManager syncManager, NetworkConnection networkConnection,
            MGAccountManager accountManager, EndFunctionDlgInfo endFunctionDlgInfo, EnqueteDlgInfo enqueteDlgInfo,
            String userKey, boolean isPpvContent, boolean freePreviewMode, boolean isLookInside,
            View.OnClickListener clickListener) {
        this.activity = activity;
        this.context = activity;
        this.contentId = contentId;
        this.isViewable = isViewable;
        this.mIsRental = isRental;
        this.requestInterface = requestInterface;
        this.databaseManager = databaseManager;
        this.purchaseManager = purchaseManager;
        this.downloadServiceManager = downloadServiceManager;
        this.fileManager = fileManager;
        this.downloadManager = downloadManager;
        this.mPpvManager = ppvManager;
        this.coinManager = coinManager;
        this.syncManager = syncManager;
        this.networkConnection = networkConnection;
        this.accountManager = accountManager;
        this.endFunctionDlgInfo = endFunctionDlgInfo != null ? endFunctionDlgInfo : new EndFunctionDlgInfo();
        this.enqueteDlgInfo = enqueteDlgInfo;
        this.userKey = userKey;
        this.isPpvContent = isPpvContent;
        this.freePreviewMode = freePreviewMode;
        this.mIsLookInside = isLookInside;
        this.mClickListener = clickListener;
        this.handler = new EndFunctionHandler(this);
        this.progressDialog = new ProgressDialog(activity);
        this.progressDialog.setMessage(context.getString(R.string.now_loading));
        this.connectionNotifyListener = new EndFunction$22();
        this.connectionNotifyListener.mEndFunction = this;

        // Looked up only here. If the list holds no item for contentId yet, both the title and
        // currentContent stay null until a pick sets currentContent.
        MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
        if (item != null) {
            this.mContentTitle = item.getTitle();
            this.currentContent = item;
        }
    }

    /**
     * Handler of the end function: runs the purchase flow's steps on the main thread and turns its
     * errors into dialogs.
     */
    public static class EndFunctionHandler extends Handler {
        /**
         * MSG_ERROR carries the error code in arg1. The other two messages carry no data.
         */
        public static final int MSG_ERROR = 1;
        public static final int MSG_LOAD_FAILED = 2;
        public static final int MSG_FINISH_VIEWER = 3;

        public final EndFunction endFunction;

        public EndFunctionHandler(EndFunction endFunction) {
            // Always the main looper, so handleMessage runs on the UI thread whichever thread
            // sends the message.
            super(Looper.getMainLooper());
            this.endFunction = endFunction;
        }

        public void sendErrorMessage(int code) {
            sendMessage(obtainMessage(MSG_ERROR, code, 0));
        }

        public void sendLoadFailedMessage() {
            sendEmptyMessage(MSG_LOAD_FAILED);
        }

        /** Closes the end function and the viewer behind it. */
        public void finishViewer() {
            sendEmptyMessage(MSG_FINISH_VIEWER);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has started finishing are dropped, so no
            // dialog or toast is shown on a closing window.
            if (!endFunction.isActivityAlive()) {
                return;
            }
            switch (msg.what) {
                case MSG_ERROR:
                    endFunction.showPurchaseError(msg.arg1);
                    break;
                case MSG_LOAD_FAILED:
                    endFunction.dismissProgress();
                    Toast.makeText(endFunction.context,
                            endFunction.context.getString(R.string.end_function_error_fail_content_load),
                            Toast.LENGTH_LONG).show();
                    break;
                case MSG_FINISH_VIEWER:
                    // The dialogs are closed before the owner is told, so the viewer does not
                    // close beneath dialogs that are still open.
                    endFunction.dismissDialogs();
                    if (endFunction.requestInterface != null) {
                        endFunction.requestInterface.onDismissed();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * False when there is no activity or it is finishing. Every step that would show UI checks
     * this first.
     */
    public boolean isActivityAlive() {
        return activity != null && !activity.isFinishing();
    }

    /**
     * The listener is stored for the cancel callback of dialogs built later, and is also set
     * directly on a dialog that already exists.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.onCancelListener = listener;
        if (dialog != null) {
            dialog.setOnCancelListener(listener);
        }
    }

    public boolean isAnyDialogShowing() {
        // True when the end dialog, the buy dialog or the progress dialog is on screen. showIfIdle
        // uses this so it does not cover another dialog.
        return (dialog != null && dialog.isShowing())
                || (buyDialog != null && buyDialog.isDialogShowing())
                || (progressDialog != null && progressDialog.isShowing());
    }

    /** The end screen may be closed by the viewer when the reader leaves the last page. */
    public boolean canDismiss() {
        // Only a buy dialog that is downloading blocks the close; when there is no buy dialog, the
        // screen can always be closed.
        return buyDialog == null || !buyDialog.isDownloading();
    }

    /**
     * Hides the dialogs but keeps the objects, so show() or showIfIdle can bring back the same end
     * dialog later.
     */
    public void dismissDialogs() {
        dismissProgress();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (buyDialog != null) {
            buyDialog.dismissDialog();
        }
    }

    public final void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** Shows the end-of-book screen. */
    public void show() {
        if (!isActivityAlive()) {
            return;
        }
        // A new show clears any earlier cancel before the dialog reappears.
        canceled = false;
        if (dialog == null) {
            dialog = createDialog();
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void showDialog() {
        show();
    }

    /** Shows the screen again when the viewer comes back and nothing else is on screen. */
    public void showIfIdle() {
        // Does nothing before the first show(), because the dialog is only built there.
        if (dialog != null && !isAnyDialogShowing()) {
            dialog.show();
        }
    }

    /** Shows the end screen with another PR content. */
    public void showPrContent(String prContentId) {
        // Stored first so the rebuilt dialog reads the new id. If no dialog exists yet, the next
        // show() picks the id up.
        endFunctionDlgInfo.prContentId = prContentId;
        if (dialog != null) {
            // The old dialog's visibility is captured before dismiss, so the replacement is shown
            // only if the old one was on screen.
            boolean showing = dialog.isShowing();
            dialog.dismiss();
            dialog = createDialog();
            if (showing) {
                dialog.show();
            }
        }
    }

    /**
     * Inflates the layout and wires every control. What it shows depends on endFunctionDlgInfo,
     * mIsLookInside and the content list at build time, so later changes to these need a rebuild,
     * as showPrContent does.
     */
    public final AlertDialog createDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.end_function_dialog, null);

        TextView title = (TextView) view.findViewById(R.id.end_function_title);
        title.setText(mContentTitle != null ? mContentTitle : "");

        CoverImageView cover = (CoverImageView) view.findViewById(R.id.end_function_cover);
        if (mIsLookInside) {
            cover.getViewTreeObserver().addOnGlobalLayoutListener(new EndFunction$13(this, cover));
        } else {
            cover.getViewTreeObserver().addOnGlobalLayoutListener(new EndFunction$2(this, cover));
        }
        cover.setOnClickListener(new EndFunction$14(this));

        Button read = (Button) view.findViewById(R.id.end_function_read);
        read.setText(mIsLookInside ? R.string.end_function_read_more : R.string.end_function_read_next);
        read.setOnClickListener(new EndFunction$3(this));
        // Outside look-inside mode, the button is enabled only when getNextContentId finds an id.
        // For example, with both settings empty and a next list of {"", "b"}, it stays disabled
        // because only the first entry is checked.
        read.setEnabled(mIsLookInside || getNextContentId() != null);

        Button readAlt = (Button) view.findViewById(R.id.end_function_read_previous);
        readAlt.setOnClickListener(new EndFunction$6(this));
        // The previous button is removed from the layout (GONE) rather than disabled when there is
        // no previous id.
        readAlt.setVisibility(getPreviousContentId() != null ? View.VISIBLE : View.GONE);

        CoverImageView prCover = (CoverImageView) view.findViewById(R.id.end_function_pr_cover);
        String prContentId = endFunctionDlgInfo.prContentId;
        // An empty id counts the same as null, so the PR cover is hidden for both.
        if (prContentId != null && prContentId.length() != 0) {
            prCover.setVisibility(View.VISIBLE);
            prCover.getViewTreeObserver().addOnGlobalLayoutListener(new EndFunction$5(this, prCover));
        } else {
            prCover.setVisibility(View.GONE);
        }

        Button extension = (Button) view.findViewById(R.id.end_function_extension);
        String referFrom = endFunctionDlgInfo.referFrom;
        if (referFrom != null && referFrom.length() != 0 && ExtensionSchemeUtils.canHandleUri(context, referFrom)) {
            extension.setVisibility(View.VISIBLE);
            extension.setOnClickListener(new EndFunction$4(this, referFrom));
        } else {
            extension.setVisibility(View.GONE);
        }

        SubRecommendAreaView recommendArea = (SubRecommendAreaView) view.findViewById(R.id.end_function_recommend);
        // The recommendation area starts hidden. The loader's callback receives the view, and the
        // dandan-free item clicks go to their own listener.
        recommendArea.setVisibility(View.GONE);
        recommendArea.setIsDandanFreeList(true);
        recommendArea.setDandanFreeListOnItemClick(new EndFunction$15(this));
        new DanDanFreeRecommendLoader(databaseManager).loadRecommendations(new EndFunction$16(this, recommendArea), contentId);

        view.findViewById(R.id.end_function_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });
        view.findViewById(R.id.end_function_close).setOnClickListener(new EndFunction$1(this));
        view.findViewById(R.id.end_function_back).setOnClickListener(new EndFunction$10(this));

        // A plain AlertDialog around the custom view. Its cancel wrapper, added next, records the
        // cancel before the outside listener hears of it.
        AlertDialog endDialog = new AlertDialog.Builder(context).setView(view).create();
        endDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Set before the listener is called, so the listener already sees the dialog as
                // canceled.
                canceled = true;
                if (onCancelListener != null) {
                    onCancelListener.onCancel(dialogInterface);
                }
            }
        });
        return endDialog;
    }

    /** The next episode: the next volume the end-function settings name, else their next content. */
    public final String getNextContentId() {
        // For example, a nextVolumeId of "v2" wins over a nextContentId of "c5". With nextVolumeId
        // "" and nextContentId "NEXT", the id comes from the content's next list.
        String next = endFunctionDlgInfo.nextVolumeId;
        if (next == null || next.length() == 0) {
            next = endFunctionDlgInfo.nextContentId;
        }
        if (next == null || next.length() == 0 || next.equalsIgnoreCase("next")) {
            MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
            if (item == null) {
                return null;
            }
            String[] ids = item.getNextContentIds();
            // Only the first entry is used. An empty first entry gives null even if later entries
            // hold ids.
            next = (ids != null && ids.length != 0 && ids[0].length() != 0) ? ids[0] : null;
        }
        return next;
    }

    /**
     * Comes only from the first previous id in the content list, never from endFunctionDlgInfo. It
     * is null when contentId is not in the list or the first entry is empty.
     */
    public final String getPreviousContentId() {
        MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
        if (item == null) {
            return null;
        }
        String[] ids = item.getPreviousContentIds();
        return (ids != null && ids.length != 0 && ids[0].length() != 0) ? ids[0] : null;
    }

    /**
     * When there is no next id, the handler shows the load-failed toast, so the tap is not
     * silently ignored.
     */
    public void onRequestNext() {
        String next = getNextContentId();
        if (next == null) {
            handler.sendLoadFailedMessage();
            return;
        }
        requestSelectedContents(next);
    }

    public void onRequestPrevious() {
        String previous = getPreviousContentId();
        if (previous == null) {
            handler.sendLoadFailedMessage();
            return;
        }
        requestSelectedContents(previous);
    }

    /** The comic viewer's "read on" (the volume after this one). */
    public void readNextVolume() {
        onRequestNext();
    }

    public void readPreviousVolume() {
        onRequestPrevious();
    }

    /**
     * Opens the chosen episode when the user may read it; any other goes to the purchase flow.
     */
    public void requestSelectedContents(String selectedContentId) {
        // A content that is not yet in the local list is first fetched with requestContentsList
        // while the progress dialog shows. It is then looked up again in the reply; a non-zero
        // code or a still-missing item shows the load-failed toast.
        MGOnlineContentsListItem item = MGContentsManager.findItem(selectedContentId);
        if (item == null) {
            progressDialog.show();
            purchaseManager.requestContentsList(selectedContentId, new EndFunction$9(this, selectedContentId) {
                @Override
                public void onContentsList(int code, String message) {
                    // The base listener's handling runs first, before the list is searched again.
                    super.onContentsList(code, message);
                    dismissProgress();
                    MGOnlineContentsListItem loaded = MGContentsManager.findItem(mContentId);
                    if (code != 0 || loaded == null) {
                        handler.sendLoadFailedMessage();
                        return;
                    }
                    startSelected(loaded);
                }
            }, true);
            return;
        }
        // Both analytics events are sent only when the item was already in the local list. The
        // fetched path goes straight to startSelected without them.
        if (mIsRental) {
            logMatebaFreeRead(item);
        }
        trackRecommendAction(item);
        startSelected(item);
    }

    /**
     * Sets currentContent first, because the rental and PPV steps and the error handlers read that
     * field instead of taking the item. A readable content goes straight to open or download
     * whatever the rental and PPV flags say. After that, rental uses EndFunctionPrepareTask, PPV
     * posts a right, and anything else gets the buy dialog.
     */
    public final void startSelected(MGOnlineContentsListItem item) {
        currentContent = item;
        if (MGContentsManager.isViewableContent(item.contentsId)) {
            startPurchaseOrDownload(item, isStreaming);
        } else if (mIsRental) {
            new EndFunctionPrepareTask(this).start();
        } else if (isPpvContent) {
            mPpvManager.postPpvRights(item.contentsId, item.getContentsType().name(), new EndFunction$27(this));
        } else {
            startPurchaseOrDownload(item, isStreaming);
        }
    }

    /**
     * Opens an episode the user may read (downloading it first when it is not on the device), or
     * shows the buy dialog for one that must be bought.
     */
    public void startPurchaseOrDownload(MGOnlineContentsListItem item, boolean streaming) {
        // For a null item or a finishing activity nothing happens at all, not even the
        // onPurchaseStart call.
        if (item == null || !isActivityAlive()) {
            return;
        }
        final String id = item.contentsId;
        if (requestInterface != null) {
            requestInterface.onPurchaseStart(id);
        }
        if (MGContentsManager.isViewableContent(id)) {
            // A readable episode opens at once when streaming or when its file is already on the
            // device. Otherwise it is downloaded first.
            if (streaming || fileManager.fileExists(id)) {
                openViewer(id, streaming);
                return;
            }
            // The observer is registered before the download is enqueued, so a download that
            // finishes quickly is not missed.
            mContentsObservable = downloadServiceManager;
            mContentsObserver = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    ObserverNotificationInfo.DownloadingInfo info = ((ObserverNotificationInfo) data).downloadingInfo;
                    // Only the DOWNLOADED notice for this id counts. Progress notices and notices
                    // for other contents are ignored.
                    if (info == null || !id.equals(info.contentsId)
                            || info.notifyType != ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                        return;
                    }
                    // Removes itself, so a later download of the same id does not open the viewer
                    // a second time.
                    observable.deleteObserver(this);
                    // Posted to the main-looper handler, so the dialog and viewer calls run on the
                    // UI thread whatever thread the notice came on.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            // Opens with streaming off, since the file is now on the device.
                            openViewer(id, false);
                        }
                    });
                }
            };
            mContentsObservable.addObserver(mContentsObserver);
            progressDialog.show();
            downloadManager.enqueueDownload(id, true, connectionNotifyListener, null, false);
            return;
        }
        buyDialog = new ContentBuyDlg(activity, id, streaming, purchaseManager, downloadManager, downloadServiceManager,
                fileManager, databaseManager, syncManager, coinManager, networkConnection, accountManager,
                new ContentBuyDlg.RequestInterface() {
                    @Override
                    public void onPrepareDownload(String contentsId) {
                    }

                    @Override
                    public void onClosed() {
                        if (requestInterface != null) {
                            requestInterface.onClosed();
                        }
                    }

                    @Override
                    public void onDownloadFailed() {
                        // The code -1 is not the coin-shortage code, so this shows the general
                        // error dialog.
                        showPurchaseError(-1);
                    }

                    @Override
                    public void onPriceChanged() {
                        if (requestInterface != null) {
                            requestInterface.onClosed();
                        }
                    }

                    @Override
                    public void onFinished(String contentsId, Bundle bundle) {
                        // Refreshes the coin balance, closes every dialog, then opens the viewer
                        // with the arguments the buy dialog supplies.
                        coinManager.loadCoinInfoFromServer(new EndFunction$28(EndFunction.this));
                        dismissDialogs();
                        if (requestInterface != null) {
                            requestInterface.onOpenViewer(contentsId, bundle);
                        }
                    }
                }, true, MGPurchaseContentsManager.PurchaseProcess.NORMAL, mIsLookInside);
        buyDialog.showPurchaseDialog();
    }

    /**
     * Closes every dialog first. The arguments always carry IsStreaming, but START_POSITION only
     * when startPosition is above 0: for example, 12 passes 12, while 0 or -3 passes nothing.
     */
    public final void openViewer(String id, boolean streaming) {
        dismissDialogs();
        Bundle args = new Bundle();
        args.putBoolean("IsStreaming", streaming);
        if (endFunctionDlgInfo.startPosition > 0) {
            args.putInt("START_POSITION", endFunctionDlgInfo.startPosition);
        }
        if (requestInterface != null) {
            requestInterface.onOpenViewer(id, args);
        }
    }

    public void showPurchaseError(int code) {
        // The PPV and contents-list listeners call this on their own threads.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.sendErrorMessage(code);
            return;
        }
        // Checked after the thread switch, so a call made off the main thread is also dropped once
        // the activity is finishing.
        if (!isActivityAlive()) {
            return;
        }
        dismissProgress();
        // Too few coins for the read right: the coin-shortage dialog leads to the coin purchase.
        if (code == -28) {
            MGDialogManager.showCoinLackDialog(activity, new EndFunction$32(this, currentContent));
            return;
        }
        // Every other code, -1 included, goes to the general error dialog, whose listener decides
        // what follows.
        MGDialogManager.showErrorDialog(context, code, new EndFunction$30(this));
    }

    /** A PPV right in use by another title: warns about that title before going on. */
    public void postAction(String otherContentId, String otherContentName) {
        // Posted to the main-looper handler, so the warning dialog is built on the UI thread even
        // when a PPV callback calls this from another thread.
        handler.post(new EndFunction$33(this, otherContentName, otherContentId));
    }

    public final void showShareDialog() {
        String shareUrl = context.getString(R.string.share_app_store_url_for_viewer);
        // For example, a title "Foo" gives "Foo " followed by the URL, and a null title gives the
        // URL alone.
        String message = (mContentTitle != null ? mContentTitle + " " : "") + shareUrl;
        MGDialogManager.showShareDialog(context, new EndFunction$19(this, shareUrl, null, message));
    }

    public final void sendViewerEvent(String action, String label) {
        // Every event is in the "viewer" category with the current title attached. A null title is
        // passed on as null.
        AnalyticsConfig.analyticsAction.sendEvent("viewer", action, label, mContentTitle, null, null);
    }

    public void logMatebaFreeRead(MGOnlineContentsListItem item) {
        sendViewerEvent("read_free_end_of_mateba", item.contentsId);
    }

    public void trackRecommendAction(MGOnlineContentsListItem item) {
        sendViewerEvent("recommend_end_of_book", item.contentsId);
    }

    public void logReadMoreEvent(String action) {
        sendViewerEvent(action, contentId);
    }

    public void logShareEvent(String action) {
        sendViewerEvent(action, contentId);
    }

    public void logCoinCancel(String id) {
        sendViewerEvent("coin_lack_cancel_end_of_book", id);
    }

    public void logCoinCharge(String id) {
        sendViewerEvent("coin_lack_charge_end_of_book", id);
    }

    public void logChargeAction(MGOnlineContentsListItem item, String answer) {
        // The answer becomes part of the action name, so an answer of "yes" sends "coin_lack_yes".
        sendViewerEvent("coin_lack_" + answer, item.contentsId);
    }

    /** Closes the end screen and tells the owner, as a cancel of the dialog does. */
    public static void cancelAndNotify(EndFunction endFunction) {
        // The flag is set before the listener runs. The listener receives the end dialog, which is
        // null if show() was never called.
        endFunction.canceled = true;
        endFunction.dismissDialogs();
        if (endFunction.onCancelListener != null) {
            endFunction.onCancelListener.onCancel(endFunction.dialog);
        }
    }

    public static boolean isCanceled(EndFunction endFunction, int code) {
        // The result depends on the canceled flag alone.
        return endFunction.canceled;
    }

    /** Leaving a PPV title for another content asks first. */
    public static boolean isConfirmationRequired(EndFunction endFunction, String contentId) {
        // True only for a PPV title with an unreadable target. For example, a readable target in a
        // PPV title needs no question.
        return endFunction.isPpvContent && !MGContentsManager.isViewableContent(contentId);
    }

    public static boolean needsPurchase(EndFunction endFunction, String contentId) {
        // True whenever the content is not readable, whatever the PPV or rental flags say.
        return !MGContentsManager.isViewableContent(contentId);
    }

    public static void showConfirmDialog(EndFunction endFunction, MGDialogManager.TwinBtnAlertDlgListener listener) {
        showFinishWarning(endFunction, listener);
    }

    /**
     * A two-button OK/cancel dialog with the finish warning. The listener receives the user's
     * choice.
     */
    public static void showFinishWarning(EndFunction endFunction, MGDialogManager.TwinBtnAlertDlgListener listener) {
        Context context = endFunction.context;
        MGDialogManager.showTwinButtonDialog(context, context.getString(R.string.end_function_finish_warning),
                context.getString(R.string.MGV_DLG_LABEL_OK), context.getString(R.string.reader_cancel), listener);
    }

    public static void showConnectError(EndFunction endFunction) {
        Context context = endFunction.context;
        MGDialogManager.showMessageDialog(context, context.getString(R.string.end_function_connect_error),
                context.getString(R.string.MGV_DLG_LABEL_OK), new EndFunction$30(endFunction));
    }

    public static void openDandanFreeWork(EndFunction endFunction, WorksInfo.WorkData workData) {
        // The end screen is closed and the cancel reported first, then the work's id token goes to
        // onContentSelected.
        cancelAndNotify(endFunction);
        if (endFunction.requestInterface != null) {
            endFunction.requestInterface.onContentSelected(workData.getWorkIdToken());
        }
    }

    /** The PPV right held by another title was given back: the current episode is tried again. */
    public static void onPpvRightsReleased(EndFunction endFunction) {
        // Does nothing when no episode has been picked yet.
        if (endFunction.currentContent != null) {
            endFunction.startSelected(endFunction.currentContent);
        }
    }

    /**
     * Rental flow of a PPV title: looks for a rental right of the work, else asks for coins (or a
     * work medal) and posts a new right, then opens the episode.
     */
    public static class EndFunctionPrepareTask {
        /**
         * Every step reads and writes through this instance, for example currentContent,
         * progressDialog and the managers.
         */
        public final EndFunction endFunction;

        public EndFunctionPrepareTask(EndFunction endFunction) {
            this.endFunction = endFunction;
        }

        /**
         * Requires currentContent to be set, which startSelected does; its banner URL names the
         * work whose right is looked up. The progress dialog stays up until a later step dismisses
         * it.
         */
        public void start() {
            endFunction.progressDialog.show();
            endFunction.mPpvManager.getPpvRentalRight2(endFunction.currentContent.getBannerUrl(),
                    new EndFunction$EndFunctionPrepareTask$8(this));
        }

        /** A right of the work already exists: the episode is read with it after a confirmation. */
        public static void handlePurchase(EndFunctionPrepareTask task) {
            // The progress dialog is hidden before the confirmation, so the two do not overlap.
            task.endFunction.dismissProgress();
            Context context = task.endFunction.context;
            MGDialogManager.showTwinButtonDialog(context, context.getString(R.string.end_function_read_with_rental),
                    context.getString(R.string.MGV_DLG_LABEL_OK), context.getString(R.string.reader_cancel),
                    new EndFunction$EndFunctionPrepareTask$12(task));
        }

        public static void requestCoinInfo(EndFunctionPrepareTask task) {
            // The reply listener receives the coin info and decides which step comes next.
            task.endFunction.coinManager.loadCoinInfoFromServer(new EndFunction$EndFunctionPrepareTask$9(task));
        }

        /** Asks whether to spend coins on the episode; a yes checks the coins again first. */
        public static void showCoinConsumptionFor(final EndFunctionPrepareTask task, CoinInfo coinInfo) {
            task.endFunction.dismissProgress();
            final Context context = task.endFunction.context;
            MGOnlineContentsListItem item = task.endFunction.currentContent;
            // The message is filled with the episode title, its issue display and the usable
            // coins; for example, 120 usable coins appear as "120".
            String message = String.format(context.getString(R.string.end_function_coin_consumption),
                    titleOf(task, item), item.getIssueDisplay(), String.valueOf(coinInfo.getUsableCoins()));
            MGDialogManager.showTwinButtonDialog(context, message, context.getString(R.string.MGV_DLG_LABEL_OK),
                    context.getString(R.string.reader_cancel), new MGDialogManager.TwinBtnAlertDlgListener() {
                        @Override
                        public void onResult(boolean ok) {
                            // A cancel does nothing more, and the progress dialog is already
                            // hidden.
                            if (!ok) {
                                return;
                            }
                            task.endFunction.progressDialog.show();
                            // Coins are loaded again, so requestPpvRentalAfterCoin checks a fresh
                            // balance rather than the one shown in the dialog.
                            task.endFunction.coinManager.loadCoinInfoFromServer(new EndFunction$EndFunctionPrepareTask$10(task));
                        }
                    });
        }

        /** Coins were checked again: too few open the coin-shortage dialog, else the right is posted. */
        public static void requestPpvRentalAfterCoin(EndFunctionPrepareTask task, CoinInfo coinInfo) {
            MGOnlineContentsListItem item = task.endFunction.currentContent;
            int price;
            try {
                // The price is parsed from the issue display, and non-numeric text counts as 0, so
                // the check below then passes. For example, "30" with 20 usable coins opens the
                // shortage dialog, while 30 or more posts the right.
                price = Integer.parseInt(item.getIssueDisplay());
            } catch (NumberFormatException e) {
                price = 0;
            }
            if (coinInfo.getUsableCoins() < price) {
                task.endFunction.dismissProgress();
                CoinLackDialog lackDialog = new CoinLackDialog();
                // Uses the same shortage listener class as the -28 error path in
                // showPurchaseError, with the episode attached.
                lackDialog.setClickListener(new EndFunction$32(task.endFunction, item));
                lackDialog.show(task.endFunction.activity.getFragmentManager(), "coin_lack");
                return;
            }
            // The right is posted with save on, no medal and no next item.
            requestRentalRightFor(task, true, null, coinInfo, null);
        }

        public static void requestRentalRightFor(EndFunctionPrepareTask task, boolean save, String medalId,
                CoinInfo coinInfo, MGOnlineContentsListItem nextItem) {
            MGOnlineContentsListItem item = task.endFunction.currentContent;
            // Posts the right for the banner URL and id of currentContent. medalId is null when
            // paying by coins, and the remaining arguments go to the reply listener.
            task.endFunction.mPpvManager.postPpvRentalRight2(item.getBannerUrl(), item.contentsId, medalId,
                    new EndFunction$EndFunctionPrepareTask$11(task, nextItem, coinInfo, save));
        }

        public static String titleOf(EndFunctionPrepareTask task, MGOnlineContentsListItem item) {
            String subtitle = item.getSubtitle();
            // The subtitle is preferred. For example, an empty subtitle falls back to the title.
            return (subtitle != null && subtitle.length() != 0) ? subtitle : item.getTitle();
        }
    }

    /**
     * Finds, off the main thread, the next episode the user can go on to: the first next content
     * that can be read or bought. 0 means found ({@link #nextContentId}), -1 none.
     */
    public abstract static class NextContentTaskBase extends AsyncTask<String, Void, Long> {
        public final Context context;
        public final MGPurchaseContentsManager purchaseManager;
        public final String currentContentId;
        /**
         * Set only when a match is found, so it stays null when the task returns -1.
         */
        public String nextContentId = null;

        public NextContentTaskBase(Context context, MGPurchaseContentsManager purchaseManager, String currentContentId) {
            this.context = context;
            this.purchaseManager = purchaseManager;
            this.currentContentId = currentContentId;
        }

        @Override
        public Long doInBackground(String... params) {
            MGOnlineContentsListItem item = purchaseManager.findItem(currentContentId);
            // A current content that is not in the list gives -1 at once.
            if (item == null) {
                return -1L;
            }
            String[] ids = item.getNextContentIds();
            if (ids == null) {
                return -1L;
            }
            for (String id : ids) {
                if (id != null && id.length() != 0 && findPurchasableItem(id) != null) {
                    nextContentId = id;
                    return 0L;
                }
            }
            return -1L;
        }

        /** The content when it can be read or bought from here, else null. */
        public MGOnlineContentsListItem findPurchasableItem(String contentId) {
            // This base version accepts any item that the purchase manager finds. Subclasses can
            // override it to narrow the choice.
            return purchaseManager.findItem(contentId);
        }
    }

    /**
     * Loads, off the main thread, the PR content shown on the end screen. 0 means it can be shown
     * ({@link #prContentId}), -1 not.
     */
    public abstract static class PrContentTaskBase extends AsyncTask<String, Void, Long> {
        public final Context context;
        public final MGPurchaseContentsManager purchaseManager;
        public final String prContentId;

        public PrContentTaskBase(Context context, MGPurchaseContentsManager purchaseManager, String prContentId) {
            this.context = context;
            this.purchaseManager = purchaseManager;
            this.prContentId = prContentId;
        }

        @Override
        public Long doInBackground(String... params) {
            if (prContentId == null || prContentId.length() == 0) {
                return -1L;
            }
            return purchaseManager.findItem(prContentId) != null ? 0L : -1L;
        }
    }

    /**
     * The end-of-book questionnaire dialog: answer the questionnaire, open the mail link, tweet.
     */
    public static class Enquete {
        public final Context context;
        public final RequestInterface requestInterface;
        public final EnqueteDlgInfo enqueteData;
        /** Shown at the start of a content rather than at its end. */
        public final boolean isStart;
        /**
         * Built lazily by show() and then reused.
         */
        public AlertDialog dialog = null;
        /**
         * Read when the cancel happens, so a listener set after the dialog was built still gets
         * the call.
         */
        public DialogInterface.OnCancelListener cancelListener = null;

        public Enquete(Context context, RequestInterface requestInterface, EnqueteDlgInfo enqueteData, boolean isStart) {
            this.context = context;
            this.requestInterface = requestInterface;
            this.enqueteData = enqueteData;
            this.isStart = isStart;
        }

        /** One line of the questionnaire list, answering the clicks on its own position. */
        public static class EnquateDlgItem {
            public final int position;
            public final String label;
            public final DialogInterface.OnClickListener listener;

            public EnquateDlgItem(int position, String label, DialogInterface.OnClickListener listener) {
                this.position = position;
                this.label = label;
                this.listener = listener;
            }

            /**
             * Returns false for any other index, so a caller can offer the click to each row in
             * turn. The listener receives a null dialog and the index.
             */
            public boolean dispatchClick(int which) {
                if (which != position) {
                    return false;
                }
                listener.onClick(null, which);
                return true;
            }
        }

        public void setCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
        }

        public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
            setCancelListener(listener);
        }

        /**
         * Each row's position is the list size before it is added, so positions match list
         * indexes. For example, with no enqueteUrl but both mailAddress and twitterUrl set, mail
         * is row 0 and tweet is row 1. The tweet row always takes its label from the resource.
         */
        public final AlertDialog createDialog() {
            ArrayList<EnquateDlgItem> items = new ArrayList<EnquateDlgItem>();
            if (enqueteData.enqueteUrl != null) {
                items.add(new EnquateDlgItem(items.size(), label(enqueteData.enqueteLabel, R.string.enquete_answer),
                        new EndFunction$Enquete$1(this)));
            }
            if (enqueteData.mailAddress != null) {
                items.add(new EnquateDlgItem(items.size(), label(enqueteData.mailLabel, R.string.enquete_mail),
                        new EndFunction$Enquete$2(this)));
            }
            if (enqueteData.twitterUrl != null) {
                items.add(new EnquateDlgItem(items.size(), context.getString(R.string.enquete_tweet),
                        new EndFunction$Enquete$3(this)));
            }
            // The labels keep the row order, so the index that setItems reports is the row's
            // position.
            String[] labels = new String[items.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = items.get(i).label;
            }
            AlertDialog enqueteDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.enquete_title)
                    .setItems(labels, new EndFunction$Enquete$6(this, items))
                    .setNegativeButton(R.string.dnfontdialog_close, new EndFunction$Enquete$4(this))
                    .setOnKeyListener(new EndFunction$Enquete$5(this))
                    .create();
            enqueteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    if (cancelListener != null) {
                        cancelListener.onCancel(d);
                    }
                }
            });
            return enqueteDialog;
        }

        public final String label(String text, int fallback) {
            // Both null and empty text fall back to the resource string.
            return (text != null && text.length() != 0) ? text : context.getString(fallback);
        }

        public void show() {
            // The dialog is built once, so changes to enqueteData after the first show do not
            // appear.
            if (dialog == null) {
                dialog = createDialog();
            }
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

        public void showIfHidden() {
            // Does nothing before the first show(), because the dialog does not exist yet.
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }

        public boolean isShowing() {
            return dialog != null && dialog.isShowing();
        }

        public boolean canClose() {
            // Always true, so dismissIfAllowed depends only on whether the dialog is showing.
            return true;
        }

        public void dismissIfAllowed() {
            if (canClose() && dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}

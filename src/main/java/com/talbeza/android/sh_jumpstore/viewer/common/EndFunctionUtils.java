package com.talbeza.android.sh_jumpstore.viewer.common;

import android.app.Activity;

import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;

/**
 * Prepares the end-of-book function of the book reader: finds, while the book is read, the next
 * episode the reader can go on to and the PR content to show, and hands them to the end screen
 * ({@link EndFunction}) through {@link #loadDialogInfo}.
 */
public class EndFunctionUtils {

    /** Told when the next episode has been looked up. */
    public interface OnPrepareFinishedListener {
        void onPrepareFinished(EndFunctionUtils utils, boolean isSuccess, String nextUrl);
    }

    /** Told when a PR content has been looked up. */
    public interface OnPreparePrContentFinishedListener {
        void onPrContentFinished(EndFunctionUtils utils, boolean isOkay, String prContentId);
    }

    /** Result of an end-function action started from a link. */
    public interface EndFunctionListener {
        void onSuccess();

        void onFailure();
    }

    public final Activity activity;
    public final String contentId;
    public final MGPurchaseContentsManager purchaseContentsManager;
    public final MGFileManager fileManager;
    public final String appUserKey;
    public final String appSessionKey;
    public final ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil;

    public OnPrepareFinishedListener prepareFinishedListener = null;
    public OnPreparePrContentFinishedListener prContentFinishedListener = null;

    /**
     * Volatile so the flags and ids can be read from a thread other than the one that sets them.
     * Once prepared is true, nothing here sets it back to false.
     */
    public volatile boolean prepared = false;
    public volatile boolean preparing = false;
    public volatile String nextContentId = null;
    public volatile String prContentId = null;
    /**
     * Never set inside this class, so the end screen gets 0 unless a caller assigns it.
     */
    public int displaySetting = 0;

    public EndFunctionUtils(Activity activity, String contentId, MGPurchaseContentsManager purchaseContentsManager,
            MGFileManager fileManager, String appUserKey, String appSessionKey,
            ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil) {
        this.activity = activity;
        this.contentId = contentId;
        this.purchaseContentsManager = purchaseContentsManager;
        this.fileManager = fileManager;
        this.appUserKey = appUserKey;
        this.appSessionKey = appSessionKey;
        this.contentCheckUtil = contentCheckUtil;
    }

    public void setOnPrepareFinishedListener(OnPrepareFinishedListener listener) {
        this.prepareFinishedListener = listener;
    }

    public void setPrContentFinishedListener(OnPreparePrContentFinishedListener listener) {
        this.prContentFinishedListener = listener;
    }

    /** Looks the next episode up again, in the background. */
    public void startPrepare() {
        // A lookup already running is not started twice. Its result is the one the listeners get.
        if (preparing) {
            return;
        }
        preparing = true;
        new EndFunction.NextContentTaskBase(activity, purchaseContentsManager, contentId) {
            @Override
            public void onPostExecute(Long result) {
                // preparing is cleared before the listener runs, so the listener may call
                // startPrepare again from its callback.
                preparing = false;
                prepared = true;
                // Only a result of exactly 0 counts as found. A null result or any other code
                // stores null, which makes isReady false. this.nextContentId here is the task's
                // own field, not this object's.
                boolean found = result != null && result.longValue() == 0L;
                EndFunctionUtils.this.nextContentId = found ? this.nextContentId : null;
                // Read once so the null check and the call use the same listener.
                OnPrepareFinishedListener listener = prepareFinishedListener;
                if (listener != null) {
                    // nextUrl is always null from this path.
                    listener.onPrepareFinished(EndFunctionUtils.this, found, null);
                }
            }
        }.execute(contentId);
    }

    /** Looks the PR content up, in the background. */
    public void preparePrContent(final String prContentId) {
        new EndFunction.PrContentTaskBase(activity, purchaseContentsManager, prContentId) {
            @Override
            public void onPostExecute(Long result) {
                boolean ok = result != null && result.longValue() == 0L;
                // On failure the earlier prContentId is kept. The listener still gets the id that
                // was asked for.
                if (ok) {
                    EndFunctionUtils.this.prContentId = prContentId;
                }
                OnPreparePrContentFinishedListener listener = prContentFinishedListener;
                if (listener != null) {
                    listener.onPrContentFinished(EndFunctionUtils.this, ok, prContentId);
                }
            }
        }.execute(prContentId);
    }

    /** The lookup of the next episode has finished (with or without one). */
    public boolean isNextPrepared() {
        return prepared;
    }

    /** A next episode was found. */
    public boolean isReady() {
        return prepared && nextContentId != null;
    }

    /** The end screen has something to offer. */
    public boolean isAvailable() {
        // True even when no next episode was found. isReady tells the two cases apart.
        return prepared;
    }

    public String getNextContentId() {
        return nextContentId;
    }

    /**
     * Returns the next episode id as well, because no separate volume id is kept.
     */
    public String getNextVolumeId() {
        return nextContentId;
    }

    public String getPrContentId() {
        return prContentId;
    }

    public int getDisplaySetting() {
        return displaySetting;
    }

    /**
     * Fills the end screen's information. False while the next episode has not been looked up.
     */
    public boolean loadDialogInfo(EndFunction.EndFunctionDlgInfo info, EndFunction.EnqueteDlgInfo enqueteInfo) {
        // Leaves info untouched when returning false.
        if (!prepared) {
            return false;
        }
        // Null fields are copied as they stand, so a missing next episode or PR content reaches
        // the screen as null.
        info.nextContentId = nextContentId;
        info.nextVolumeId = nextContentId;
        info.prContentId = prContentId;
        info.displaySetting = displaySetting;
        return true;
    }

    /**
     * Fills the questionnaire's information. A book of the reader holds no questionnaire, so
     * there is none to show.
     */
    public boolean checkEnqueteDialog(EndFunction.EnqueteDlgInfo info) {
        return info != null && info.enqueteUrl != null;
    }
}

/*
 * Tracks what one item in a content list is doing (purchased or not, downloading, queued,
 * previewing part of it) and what its price button and look-inside button should show. Thirteen
 * ContentsActionStatus objects are built once in the constructor, one for each ContentsStatus, and
 * are reused as states. currentAction points at the active one, and entering a state stamps a
 * DoActionType onto that object. Button presses and download callbacks enter through
 * handleActionEvent, which routes on the current ContentsStatus through dispatchEvent and the
 * per-state handle...Event methods. switchToContentsStatus forces a state directly, and
 * refreshCurrentAction drops back to a settled state. After a change, notifyListener sends the
 * contents id from the registered ContentsListStatusInterface and the new ContentsStatus to the
 * registered listener.
 */
package com.talbeza.android.sh_jumpstore.common;

/**
 * コンテンツ一覧画面のコンテンツの状態を管理します
 */
public class ContentsListStatus {

    /**
     * 課金状況を判断するためのリスナ
     */
    interface ContentsListStatusInterface {
        /**
         * コンテンツIDを返す
         * @return contentsId
         */
        String getContentsId();
        /**
         * 購入しているコンテンツか
         * return boolean
         */
        Boolean isAlreadyPurchased();
    }

    /**
     * 入力されてくるイベントタイプ
     */
    public enum ActionEventType {
        /**
         * dispatchEvent routes each value by the current ContentsStatus; an event the current
         * state does not list returns false before anything changes, so no notification follows.
         */
        PUSH_PRICE_BUTTON,
        PUSH_LOOK_INSIDE_BUTTON,
        /**
         * In the two downloading states this only restamps START_VIEWER_STREAMING and still
         * reports a change; from the notify-waiting and queuing states it moves into the matching
         * downloading state.
         */
        RECEIVE_DOWNLOAD_NOTIFICATION,
        /**
         * Most states send the item through resolveActionStatus, which lands it in a downloaded,
         * purchased-not-downloaded or not-purchased state.
         */
        RECEIVE_DOWNLOAD_ERROR,
        RECEIVE_DOWNLOADED
    }

    /**
     * コンテンツのダウンロード状況
     */
    public enum ContentsStatus {
        /**
         * switchToContentsStatus maps every value to its own preallocated ContentsActionStatus,
         * and resolveActionStatus and dispatchEvent compare those objects by reference.
         */
        NOPURCHASED_NODOWNLOADED,           // 未購入・未ダウンロード
        PURCHASED_AND_NODOWNLOADED,         // 購入済・未ダウンロード
        /**
         * dispatchEvent has no case for this state, so every event here is ignored and returns
         * false.
         */
        PURCHASED_AND_DOWNLOADED,           // 購入済・ダウンロード済
        CONTENTS_DOWNLOADING,               // コンテンツダウンロード中
        CONTENTS_PROGRESSIVE_DOWNLOADING,   // コンテンツダウンロード中(プログレッシブ)
        /**
         * Within this class only switchToContentsStatus assigns this state; while in it, the price
         * button toggles between DOWNLOAD and WAITING instead of changing state.
         */
        LOOKINSIDE_PROGRESSIVE_DOWNLOADING, // 途中まで見る-プログレッシブダウンロード中(プログレッシブ)
        LOOKINSIDE_DOWNLOADING,             // 途中まで見る-ダウンロード中
        LOOKINSIDE_DOWNLOADED,              // 途中まで見る-ダウンロード済み
        /**
         * Entered with action NONE by a price press from either not-downloaded state, by a price
         * press in LOOKINSIDE_DOWNLOADED, or by completion in the look-inside progressive state
         * while its price button shows DOWNLOAD.
         */
        DOWNLOAD_WAITING,                   // ダウンロード待ち
        DOWNLOAD_NOTIFY_WAITING,            // ダウンロード通知待ち
        /**
         * Within this class only switchToContentsStatus assigns this state; a price press or a
         * download notification moves it to CONTENTS_DOWNLOADING.
         */
        CONTENTS_DOWNLOAD_QUEUING,          // ダウンロード待ち(即止め待ち)
        LOOKINSIDE_DOWNLOAD_QUEUING,        // ダウンロード待ち(即止め待ち)
        LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING, // ダウンロード通知待ち
    }

    /**
     * ボタンの状態
     */
    public enum ButtonStatus {
        /**
         * Each ContentsActionStatus holds two of these: one for the price button and one for the
         * look-inside button.
         */
        NONE,                   // 表示なし(クリック不可)
        NORMAL,                 // 通常('購入する'or'閲覧'・クリック可)
        DOWNLOAD,               // DL(ダウンロード)
        /**
         * Used as the price button of CONTENTS_DOWNLOADING and the look-inside button of
         * LOOKINSIDE_DOWNLOADING.
         */
        DOWNLAODING,            // 「DL中」・クリック不可
        ALREADY_PURCHASED,      // 購入済・クリック不可
        READ,                   // 閲覧・クリック可
        WAITING,                // 「待機しています」
    }

    /**
     * ボタンを押したときの動作状況
     */
    public enum DoActionType {
        /**
         * Stamped onto the target state whenever a state is entered or an event is handled.
         * Because the state objects are reused, the last stamped value stays on an object until it
         * is stamped again.
         */
        NONE,                               // 動作なし
        START_VIEWER,                       // ビュワー起動
        START_VIEWER_STREAMING,             // ビュワー起動(ストリーミング)
        SELECT_CONTENTS,                    // コンテンツ選択
    }

    /**
     * コンテンツ・ボタン状況を保持するクラス
     *
     */
    private static class ContentsActionStatus {
        /**
         * Fixed per instance and identifies the state; the mutable fields below may be rewritten
         * while the instance is not current and keep those values until it becomes current again.
         */
        public final ContentsStatus contentsStatus;
        /**
         * Rewritten by updatePurchased, setCurrentButtonStatus and the progressive handlers; the
         * value persists across later visits to this state.
         */
        public ButtonStatus buttonStatus;
        public ButtonStatus lookInsideButtonStatus;
        /**
         * Starts as NONE and stays so until the first switch or event stamps this state.
         */
        public DoActionType actionType = DoActionType.NONE;

        /**
         * コンストラクタ
         *
         * @param contentsStatus
         *            コンテンツ状態出力
         * @param bustatus
         *            ボタン状態出力
         * @param lookInsideButtonState
         *            途中まで見るボタン状態出力
         */
        public ContentsActionStatus(ContentsStatus contentsStatus,
                ButtonStatus bustatus, ButtonStatus lookInsideButtonState) {
            // The constructor takes no action type, so each state reports NONE until it is first
            // entered.
            this.contentsStatus = contentsStatus;
            this.buttonStatus = bustatus;
            this.lookInsideButtonStatus = lookInsideButtonState;
        }

        /**
         * 途中まで見るボタンの状態変更
         *
         * @param status
         *            変更先状態
         */
        public final synchronized void setLookInsideButtonStatus(ButtonStatus status) {
            // Each accessor locks this status object, a lock separate from the enclosing
            // ContentsListStatus. A single read or write is atomic, but a read-then-write sequence
            // is consistent only while the caller also holds the outer lock, as the outer
            // synchronized methods do.
            lookInsideButtonStatus = status;
        }

        /**
         * コンテンツ状態を返す
         *
         * @return contentsStatus
         */
        public final synchronized ContentsStatus getContentsStatus() {
            return contentsStatus;
        }

        /**
         * 途中まで見るボタンの状態を返す
         *
         * @return lookInsideButtonStatus
         */
        public final synchronized ButtonStatus getLookInsideButtonStatus() {
            return lookInsideButtonStatus;
        }

        /**
         * ボタンステータスを返す
         *
         * @return ButtonStatus
         */
        public final synchronized ButtonStatus getButtonStatus() {
            return buttonStatus;
        }

        /**
         * ボタンのステータスを変更する
         *
         * @param buttonStatus
         *            変更先状態
         */
        public final synchronized void setButtonStatus(ButtonStatus buttonStatus) {
            this.buttonStatus = buttonStatus;
        }

        /**
         * アクションのステータスを返す
         *
         * @return actionType
         */
        public final synchronized DoActionType getActionType() {
            return actionType;
        }

        /**
         * アクションのステータスを変更する
         *
         * @param actionType
         *            変更先状態
         */
        public final synchronized void setActionType(DoActionType actionType) {
            this.actionType = actionType;
        }
    }

    /* Statusの状態 */
    /* 未購入・未ダウンロード */
    public final ContentsActionStatus nonPurchasedAction;
    /* 購入済・未ダウンロード */
    public final ContentsActionStatus purchasedNotDownloadedAction;
    /* 購入済・ダウンロード済 */
    public final ContentsActionStatus downloadedAction;
    /* ダウンロード中 */
    public final ContentsActionStatus downloadingAction;
    /* LookInside ダウンロード中 */
    public final ContentsActionStatus lookInsideDownloadingAction;
    /* LookInside ダウンロード済 */
    public final ContentsActionStatus lookInsideDownloadedAction;
    /* ダウンロード待ち */
    public final ContentsActionStatus downloadWaitingAction;
    /* ダウンロード通知待ち判断中 */
    public final ContentsActionStatus downloadNotifyWaitingAction;
    /* ダウンロード中(プログレッシブ) */
    public final ContentsActionStatus progressiveDownloadingAction;
    /* LookInside ダウンロード中(プログレッシブ) */
    public final ContentsActionStatus lookInsideProgressiveAction;
    /* ダウンロード待ち(すぐ止める待ち) */
    public final ContentsActionStatus queuingAction;
    /* ダウンロード待ち(すぐ止める待ち)_立ち読み専用 */
    public final ContentsActionStatus lookInsideQueuingAction;
    /* 現在の状態 */
    public ContentsActionStatus currentAction;
    /* LookInside ダウンロード通知待ち判断中 */
    public final ContentsActionStatus lookInsideNotifyWaitingAction;

    /* 購入済みかどうか */
    public boolean purchased = false;

    /**
     * notifyListener sends nothing while this is null.
     */
    public MGContentsManager.OnContentsStatusChangedListener contentsStatusListener;
    /**
     * Supplies the contents id for notifications and the purchase check used by getCurrentAction
     * and resolveActionStatus. While it is null, the id sent is null and the item counts as not
     * purchased.
     */
    public ContentsListStatusInterface statusInterface = null;

    /**
     * 購入状態の変更を行う
     *
     * @param newPurchased
     *            購入済みかどうか
     */
    public synchronized void updatePurchased(final boolean newPurchased) {
        // Sets the same button pairs the constructor picks for the same flag, so calling this with
        // true on an object built with false gives the buttons of one built with true. Only the
        // button labels follow this flag; the fallback state chosen by resolveActionStatus comes
        // from statusInterface instead.
        setPurchased(newPurchased);
        /* ステータス更新 */
        if (isPurchased()) {
            // Both objects change even when neither is current, so the new buttons appear the next
            // time either state is entered.
            downloadedAction.setLookInsideButtonStatus(ButtonStatus.READ);
            downloadedAction.setButtonStatus(ButtonStatus.ALREADY_PURCHASED);
            progressiveDownloadingAction
                    .setLookInsideButtonStatus(ButtonStatus.READ);
            progressiveDownloadingAction
                    .setButtonStatus(ButtonStatus.ALREADY_PURCHASED);
        } else {
            downloadedAction.setLookInsideButtonStatus(ButtonStatus.NONE);
            downloadedAction.setButtonStatus(ButtonStatus.READ);
            progressiveDownloadingAction.setLookInsideButtonStatus(ButtonStatus.NONE);
            progressiveDownloadingAction.setButtonStatus(ButtonStatus.READ);
        }
    }

    /**
     * Builds every state up front. value affects only the starting buttons of downloadedAction and
     * progressiveDownloadingAction, and the item starts in nonPurchasedAction whatever value is.
     */
    public ContentsListStatus(boolean value) {
        /* 購入済みかどうかの値を代入 */
        setPurchased(value);

        /* 各ステータスの登録 */
        /* 未購入・未ダウンロード */
        nonPurchasedAction = new ContentsActionStatus(
                ContentsStatus.NOPURCHASED_NODOWNLOADED,
                ButtonStatus.NORMAL, ButtonStatus.NORMAL);
        /* 購入済・未ダウンロード */
        purchasedNotDownloadedAction = new ContentsActionStatus(
                ContentsStatus.PURCHASED_AND_NODOWNLOADED,
                ButtonStatus.ALREADY_PURCHASED, ButtonStatus.NORMAL);
        /* 購入済・ダウンロード済 */
        if (isPurchased()) {
            // Purchased: price button ALREADY_PURCHASED and look-inside READ. Not purchased: price
            // button READ and look-inside hidden (NONE).
            downloadedAction = new ContentsActionStatus(
                    ContentsStatus.PURCHASED_AND_DOWNLOADED,
                    ButtonStatus.ALREADY_PURCHASED, ButtonStatus.READ);
        } else {
            downloadedAction = new ContentsActionStatus(
                    ContentsStatus.PURCHASED_AND_DOWNLOADED,
                    ButtonStatus.READ, ButtonStatus.NONE);
        }
        /* ダウンロード中 */
        downloadingAction = new ContentsActionStatus(
                ContentsStatus.CONTENTS_DOWNLOADING,
                ButtonStatus.DOWNLAODING, ButtonStatus.NORMAL);
        /* LookInside ダウンロード中 */
        lookInsideDownloadingAction = new ContentsActionStatus(
                ContentsStatus.LOOKINSIDE_DOWNLOADING, ButtonStatus.NORMAL,
                ButtonStatus.DOWNLAODING);
        /* LookInside ダウンロード済 */
        lookInsideDownloadedAction = new ContentsActionStatus(
                ContentsStatus.LOOKINSIDE_DOWNLOADED, ButtonStatus.NORMAL,
                ButtonStatus.NORMAL);
        /* ダウンロード待ち */
        downloadWaitingAction = new ContentsActionStatus(
                ContentsStatus.DOWNLOAD_WAITING, ButtonStatus.DOWNLOAD,
                ButtonStatus.NORMAL);
        /* ダウンロード通知待ち判断中 */
        downloadNotifyWaitingAction = new ContentsActionStatus(
                ContentsStatus.DOWNLOAD_NOTIFY_WAITING, ButtonStatus.WAITING,
                ButtonStatus.NORMAL);
        /* ダウンロード中(プログレッシブ) */
        if (isPurchased()) {
            // Same button split as downloadedAction, so a progressive download shows the same
            // buttons as a finished one.
            progressiveDownloadingAction = new ContentsActionStatus(
                    ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING,
                    ButtonStatus.ALREADY_PURCHASED, ButtonStatus.READ);
        } else {
            progressiveDownloadingAction = new ContentsActionStatus(
                    ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING,
                    ButtonStatus.READ, ButtonStatus.NONE);
        }
        /* LookInside ダウンロード中(プログレッシブ) */
        lookInsideProgressiveAction = new ContentsActionStatus(
                ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING,
                ButtonStatus.NORMAL, ButtonStatus.NORMAL);
        /* ダウンロード待ち(すぐ止める待ち) */
        queuingAction = new ContentsActionStatus(
                ContentsStatus.CONTENTS_DOWNLOAD_QUEUING,
                ButtonStatus.WAITING, ButtonStatus.NORMAL);
        /* ダウンロード待ち(すぐ止める待ち)_立ち読み専用 */
        lookInsideQueuingAction = new ContentsActionStatus(
                ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING, ButtonStatus.NORMAL,
                ButtonStatus.WAITING);
        /* 現在の状態 */
        currentAction = nonPurchasedAction;
        /* 途中まで見る-ダウンロード通知待ち判断中 */
        lookInsideNotifyWaitingAction = new ContentsActionStatus(
                ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING, ButtonStatus.NORMAL,
                ButtonStatus.WAITING);
    }

    /**
     * Changes only the flag; buttons already built keep their values until updatePurchased
     * rewrites them.
     */
    public final synchronized void setPurchased(boolean value) {
        purchased = value;
    }

    /**
     * LookInsideの値からダウンロード状況を再判断する
     */
    public synchronized void refreshCurrentAction() {
        // Settles the current state. Downloaded and look-inside-downloaded stay as they are,
        // progressive downloading becomes downloaded, and any other state falls back to
        // purchased-not-downloaded or not-purchased according to statusInterface. Example:
        // DOWNLOAD_WAITING with isAlreadyPurchased true becomes PURCHASED_AND_NODOWNLOADED, and
        // the status differs, so the listener is told.
        ContentsActionStatus oldAction = getCurrentAction();
        ContentsActionStatus newAction = resolveActionStatus(oldAction);
        if (newAction != null) {
            currentAction = newAction;
        }
        // 途中まで見るプログレッシブダウンロード中で、待機中・DL表示のボタンは通常表示に戻す
        if (oldAction.getContentsStatus() == ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING
                && (oldAction.getButtonStatus() == ButtonStatus.WAITING
                    || oldAction.getButtonStatus() == ButtonStatus.DOWNLOAD)) {
            // The state being left is reused later, so resetting its price button here makes the
            // next switch into LOOKINSIDE_PROGRESSIVE_DOWNLOADING start from NORMAL rather than a
            // leftover toggle.
            oldAction.setButtonStatus(ButtonStatus.NORMAL);
        }
        // Compares ContentsStatus values, so a state that resolves to itself, such as
        // PURCHASED_AND_DOWNLOADED, sends no notification.
        if (oldAction.getContentsStatus() != newAction.getContentsStatus()) {
            notifyListener();
        }
    }

    /**
     * リスナに通知する.
     */
    public final synchronized void notifyListener() {
        // Reports the status of getCurrentAction, so callers update currentAction before calling
        // this; the listener runs while this object's lock is held.
        String contentsId = null;
        if (getStatusInterface() != null) {
            contentsId = getStatusInterface().getContentsId();
        }
        if (contentsStatusListener != null) {
            contentsStatusListener.onContentsStatusChanged(contentsId, getCurrentAction().getContentsStatus());
        }
    }

    /**
     * The constructor sets currentAction, so the fallback below is used only while the public
     * field holds null. It then picks a state from the purchase check without storing it.
     */
    public final synchronized ContentsActionStatus getCurrentAction() {
        if (currentAction != null) {
            return currentAction;

        }
        if (getStatusInterface() != null && getStatusInterface().isAlreadyPurchased()) {
            return purchasedNotDownloadedAction;
        } else {
            return nonPurchasedAction;
        }
    }

    public final synchronized ContentsListStatusInterface getStatusInterface() {
        return statusInterface;
    }

    /**
     * コンテンツの状態を返す
     *
     * @return contentStatus
     */
    public synchronized ContentsStatus getContentsStatus() {
        // These getters go through getCurrentAction, so they still return a state's values while
        // currentAction is null.
        return getCurrentAction().getContentsStatus();
    }

    /**
     * 選択時のボタンアクションの状態を返す
     *
     * @return doActionType
     */
    public synchronized DoActionType getActionType() {
        return getCurrentAction().getActionType();
    }

    /**
     * 途中まで見るボタンのステータスを返す
     *
     * @return LookInsideButtonStatus
     */
    public synchronized ButtonStatus getLookInsideButtonStatus() {
        return getCurrentAction().getLookInsideButtonStatus();
    }

    /**
     * ボタンの状態を取得する
     *
     * @return buttonStatus
     */
    public synchronized ButtonStatus getButtonStatus() {
        return getCurrentAction().getButtonStatus();
    }

    /**
     * 購入しているタイトルかを返す
     *
     * @return isPurchased 購入済み：true 未購入：false
     */
    public final synchronized boolean isPurchased() {
        // Returns the flag from the constructor or the latest setPurchased or updatePurchased
        // call, which is separate from statusInterface.isAlreadyPurchased.
        return purchased;
    }

    /**
     * イベントタイプ発行時に実行される
     *
     * @param eventType
     *            発行されたイベントタイプ
     */
    public synchronized void handleActionEvent(ActionEventType eventType) {
        // dispatchEvent has already changed currentAction when it returns. true can come even when
        // the state object is the same one, for example RECEIVE_DOWNLOAD_NOTIFICATION during
        // CONTENTS_DOWNLOADING only restamps the action and still notifies.
        boolean continueDispatch = dispatchEvent(eventType, getCurrentAction());
        if (continueDispatch) {
            notifyListener();
        }
    }

    /**
     * 指定されたコンテンツステータスから新しいコンテンツステータスに変更する.
     *
     * @param status
     *            変更したい状態
     */
    public synchronized void switchToContentsStatus(ContentsStatus status) {
        // Entering a state stamps its default action. Asking for the state that is already current
        // leaves its action and buttons alone and sends nothing.
        boolean contentsStatusChanged = false;
        // A null status throws NullPointerException from this switch.
        switch (status) {
        case NOPURCHASED_NODOWNLOADED: /* 未購入・未ダウンロード */
            if (nonPurchasedAction != currentAction) {
                contentsStatusChanged = true;
                currentAction = nonPurchasedAction;
                nonPurchasedAction.setActionType(DoActionType.NONE);
            }
            break;
        case PURCHASED_AND_NODOWNLOADED: /* 購入済・未ダウンロード */
            if (purchasedNotDownloadedAction != currentAction) {
                contentsStatusChanged = true;
                currentAction = purchasedNotDownloadedAction;
                purchasedNotDownloadedAction
                        .setActionType(DoActionType.SELECT_CONTENTS);
            }
            break;
        case PURCHASED_AND_DOWNLOADED: /* 購入済・ダウンロード済 */
            if (downloadedAction != currentAction) {
                contentsStatusChanged = true;
                currentAction = downloadedAction;
                // The defaults stamped here differ by state: downloaded states open the viewer,
                // the two plain downloading states stream, DOWNLOAD_WAITING and the not-purchased
                // state get NONE, and the rest get SELECT_CONTENTS.
                downloadedAction.setActionType(DoActionType.START_VIEWER);
            }
            break;
        case CONTENTS_DOWNLOADING: /* ダウンロード中 */
            if (downloadingAction != currentAction) {
                contentsStatusChanged = true;
                currentAction = downloadingAction;
                downloadingAction
                        .setActionType(DoActionType.START_VIEWER_STREAMING);
            }
            break;
        case CONTENTS_PROGRESSIVE_DOWNLOADING: /* ダウンロード中(プログレッシブ) */
            if (progressiveDownloadingAction != currentAction) {
                contentsStatusChanged = true;
                currentAction = progressiveDownloadingAction;
                // Progressive downloading is entered with SELECT_CONTENTS, although an error in
                // that state stamps START_VIEWER on the fallback state.
                progressiveDownloadingAction
                        .setActionType(DoActionType.SELECT_CONTENTS);
            }
            break;
        case LOOKINSIDE_PROGRESSIVE_DOWNLOADING: /* 途中まで見る-プログレッシブダウンロード中(プログレッシブ) */
            if (lookInsideProgressiveAction != currentAction) {
                contentsStatusChanged = true;

                currentAction = lookInsideProgressiveAction;
                lookInsideProgressiveAction.setActionType(DoActionType.SELECT_CONTENTS);
            }
            break;
        case LOOKINSIDE_DOWNLOADING: /* 途中まで見る-ダウンロード中 */
            if (lookInsideDownloadingAction != currentAction) {
                contentsStatusChanged = true;

                currentAction = lookInsideDownloadingAction;
                lookInsideDownloadingAction
                        .setActionType(DoActionType.START_VIEWER_STREAMING);
            }
            break;
        case LOOKINSIDE_DOWNLOADED: /* 途中まで見る-ダウンロード済み */
            if (lookInsideDownloadedAction != currentAction) {
                contentsStatusChanged = true;

                currentAction = lookInsideDownloadedAction;
                lookInsideDownloadedAction.setActionType(DoActionType.START_VIEWER);
            }
            break;
        case DOWNLOAD_WAITING: /* ダウンロード待ち */
            if (downloadWaitingAction != currentAction) {
                contentsStatusChanged = true;

                currentAction = downloadWaitingAction;
                // NONE matches what the event paths stamp on DOWNLOAD_WAITING, so this state
                // reports the same action however it was reached.
                downloadWaitingAction
                        .setActionType(DoActionType.NONE);
            }
            break;
        case DOWNLOAD_NOTIFY_WAITING: /* ダウンロード通知待ち */
            if (downloadNotifyWaitingAction != currentAction) {
                contentsStatusChanged = true;

                currentAction = downloadNotifyWaitingAction;
                downloadNotifyWaitingAction
                        .setActionType(DoActionType.SELECT_CONTENTS);
            }
            break;
        case CONTENTS_DOWNLOAD_QUEUING: /* ダウンロード待ち(すぐ止める待ち) */
            if (queuingAction != currentAction) {
                contentsStatusChanged = true;

                currentAction = queuingAction;
                queuingAction
                        .setActionType(DoActionType.SELECT_CONTENTS);
            }
            break;
        case LOOKINSIDE_DOWNLOAD_QUEUING: /* ダウンロード待ち(すぐ止める待ち)_立ち読み専用 */
            if (lookInsideQueuingAction != currentAction) {
                contentsStatusChanged = true;

                currentAction = lookInsideQueuingAction;
                lookInsideQueuingAction.setActionType(DoActionType.SELECT_CONTENTS);
            }
            break;
        case LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING: /* 途中まで見る-ダウンロード通知待ち */
            if (lookInsideNotifyWaitingAction != currentAction) {
                contentsStatusChanged = true;

                currentAction = lookInsideNotifyWaitingAction;
                lookInsideNotifyWaitingAction.setActionType(DoActionType.SELECT_CONTENTS);
            }
            break;
        }
        // At most one notification is sent per call, after currentAction already points at the new
        // state.
        if (contentsStatusChanged) {
            notifyListener();
        }
    }

    /**
     * 現在のステータスのボタン状態を変更する
     *
     * @param buttonStatus
     *            変更するステータス
     */
    public synchronized void setCurrentButtonStatus(ButtonStatus buttonStatus) {
        // Writes to the reused state object, so the button stays with that state on later visits
        // until something overwrites it.
        getCurrentAction().setButtonStatus(buttonStatus);
    }

    /**
     * 課金状況を判断するためのインターフェースを登録する
     *
     * @param listener
     *            課金判断要員
     */
    public synchronized void setStatusInterface(ContentsListStatusInterface listener) {
        // Changes the purchase check and the reported id from the next call on; the current state
        // is not re-evaluated here.
        statusInterface = listener;
    }

    /**
     * プログレッシブ時の途中まで見るボタンのステータスをリセットする
     */
    public synchronized void resetLookInsideProgressive() {
        // Restamps lookInsideProgressiveAction whether or not it is current, but the button reset
        // goes to whichever state is current; the two are the same object only while in
        // LOOKINSIDE_PROGRESSIVE_DOWNLOADING.
        lookInsideProgressiveAction.setActionType(DoActionType.SELECT_CONTENTS);
        setCurrentButtonStatus(ButtonStatus.NORMAL);
    }

    /**
     * コンテンツ状態の取得をするリスナをセットする.
     * @param listener リスナ
     */
    public synchronized void setListener(MGContentsManager.OnContentsStatusChangedListener listener) {
        // Holds one listener; a new call replaces the previous one.
        this.contentsStatusListener = listener;
    }


    /**
     * Works by reference equality on the preallocated states and returns a non-null state on every
     * path. Example: from CONTENTS_DOWNLOADING with no statusInterface, the result is
     * nonPurchasedAction.
     */
    public final synchronized ContentsActionStatus resolveActionStatus(ContentsActionStatus status) {
        /* ダウンロード済・立ち読みダウンロード済の状態はそのまま返す */
        if (status == downloadedAction || status == lookInsideDownloadedAction) {
            return status;
        }
        /* プログレッシブの場合、ダウンロード済に返す. */
        if (status == progressiveDownloadingAction) {
            // An error or refresh during a progressive download therefore lands in
            // PURCHASED_AND_DOWNLOADED rather than in a not-downloaded state.
            return downloadedAction;
        }
        // Purchase here comes from statusInterface, not from the purchased flag.
        if (getStatusInterface() != null && getStatusInterface().isAlreadyPurchased()) {
            /* 購入済の場合、購入済・未ダウンロードのステータスに */
            return purchasedNotDownloadedAction;
        } else {
            /* 未購入の場合、未購入・未ダウンロードに戻す */
            return nonPurchasedAction;
        }
    }

    /**
     * 指定状況における指定イベントを実行する
     *
     * @param actionType イベントの実行
     * @param oldAction  実行開始状況
     * @return イベント実行後を通知するか.
     */
    public final synchronized boolean dispatchEvent(ActionEventType actionType, ContentsActionStatus oldAction) {
        //アクションの動作、停止の判定等を行う
        boolean contentsStatusChanged;

        // Each inline case starts from its own state object and NONE, changes them for the event,
        // then assigns currentAction and stamps the action. A null event throws
        // NullPointerException in the inline cases and most handlers, but the progressive handler
        // returns false.
        switch (oldAction.getContentsStatus()) {
        // 未購入・未ダウンロード
        case NOPURCHASED_NODOWNLOADED:
            contentsStatusChanged = handleNoPurchasedEvent(actionType, oldAction);
            break;
        // 購入済・未ダウンロード
        case PURCHASED_AND_NODOWNLOADED:
            contentsStatusChanged = handlePurchasedNotDownloadedEvent(actionType, oldAction);
            break;
        // ダウンロード中
        case CONTENTS_DOWNLOADING: {
            // Preset to true, so a price or look-inside press keeps CONTENTS_DOWNLOADING, restamps
            // SELECT_CONTENTS and still notifies with an unchanged status.
            contentsStatusChanged = true;
            ContentsActionStatus newAction = downloadingAction;
            DoActionType newStyle = DoActionType.NONE;
            switch (actionType) {
            case PUSH_PRICE_BUTTON:
                newStyle = DoActionType.SELECT_CONTENTS;
                break;
            case RECEIVE_DOWNLOAD_NOTIFICATION:
                // Returns before the assignment below; currentAction already points at
                // downloadingAction, so only its action changes.
                newAction.setActionType(DoActionType.START_VIEWER_STREAMING);
                return contentsStatusChanged;
            case RECEIVE_DOWNLOAD_ERROR:
                newAction = resolveActionStatus(oldAction);
                // Reuses whatever action was last stamped on the fallback state, which is NONE if
                // that state has never been entered.
                newStyle = newAction.getActionType();
                break;
            case PUSH_LOOK_INSIDE_BUTTON:
                newStyle = DoActionType.SELECT_CONTENTS;
                break;
            case RECEIVE_DOWNLOADED:
                // Completion moves to PURCHASED_AND_DOWNLOADED whatever the purchase check says.
                newAction = downloadedAction;
                newStyle = DoActionType.START_VIEWER;
                break;
            default:
                return false;
            }
            currentAction = newAction;
            currentAction.setActionType(newStyle);
            break;
        }
        // プログレッシブダウンロード中
        case CONTENTS_PROGRESSIVE_DOWNLOADING:
            contentsStatusChanged = handleProgressiveDownloadingEvent(actionType, oldAction);
            break;
        // 途中まで見る-プログレッシブダウンロード中
        case LOOKINSIDE_PROGRESSIVE_DOWNLOADING:
            contentsStatusChanged = handleLookInsideProgressiveEvent(actionType, oldAction);
            break;
        // ダウンロード中(立ち読み)
        case LOOKINSIDE_DOWNLOADING: {
            contentsStatusChanged = true;
            ContentsActionStatus newAction = lookInsideDownloadingAction;
            DoActionType newStyle = DoActionType.NONE;
            switch (actionType) {
            case PUSH_LOOK_INSIDE_BUTTON:
                newStyle = DoActionType.SELECT_CONTENTS;
                break;
            case RECEIVE_DOWNLOAD_NOTIFICATION:
                // Same early return as the plain downloading case: only the action changes and the
                // caller still notifies.
                newAction.setActionType(DoActionType.START_VIEWER_STREAMING);
                return contentsStatusChanged;
            case RECEIVE_DOWNLOAD_ERROR:
                newAction = resolveActionStatus(oldAction);
                newStyle = newAction.getActionType();
                break;
            case PUSH_PRICE_BUTTON:
                newStyle = DoActionType.SELECT_CONTENTS;
                break;
            case RECEIVE_DOWNLOADED:
                // Completion of a look-inside download settles in LOOKINSIDE_DOWNLOADED, not in
                // the fully downloaded state.
                newAction = lookInsideDownloadedAction;
                newStyle = DoActionType.START_VIEWER;
                break;
            default:
                return false;
            }
            currentAction = newAction;
            currentAction.setActionType(newStyle);
            break;
        }
        // ダウンロード済(立ち読み)
        case LOOKINSIDE_DOWNLOADED: {
            // Only a price press leaves this state, going to DOWNLOAD_WAITING with NONE; every
            // other event falls through to return false.
            contentsStatusChanged = false;
            ContentsActionStatus newAction = lookInsideDownloadedAction;
            DoActionType newStyle = DoActionType.NONE;
            switch (actionType) {
            case PUSH_PRICE_BUTTON:
                newAction = downloadWaitingAction;
                contentsStatusChanged = true;
                break;
            // The cases below fall through with no break to the shared return false.
            case PUSH_LOOK_INSIDE_BUTTON:
                // 何もしない
            case RECEIVE_DOWNLOADED:
                // 何もしない
            case RECEIVE_DOWNLOAD_ERROR:
                // 何もしない
            default:
                // 何もしない
                return false;
            }
            currentAction = newAction;
            currentAction.setActionType(newStyle);
            break;
        }
        // ダウンロード待ち
        case DOWNLOAD_WAITING: {
            // A price press here moves to DOWNLOAD_NOTIFY_WAITING and a look-inside press to
            // LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING. A download notification is not listed and is
            // ignored.
            contentsStatusChanged = true;
            ContentsActionStatus newAction = downloadWaitingAction;
            DoActionType newStyle = DoActionType.NONE;
            switch (actionType) {
            case PUSH_PRICE_BUTTON:
                newAction = downloadNotifyWaitingAction;
                newStyle = DoActionType.SELECT_CONTENTS;
                break;
            case PUSH_LOOK_INSIDE_BUTTON:
                newAction = lookInsideNotifyWaitingAction;
                newStyle = DoActionType.SELECT_CONTENTS;
                break;
            case RECEIVE_DOWNLOAD_ERROR:
                newAction = resolveActionStatus(oldAction);
                newStyle = newAction.getActionType();
                break;
            case RECEIVE_DOWNLOADED:
            default:
                // 何もしない
                return false;
            }
            currentAction = newAction;
            currentAction.setActionType(newStyle);
            break;
        }
        // ダウンロード通知待ち
        case DOWNLOAD_NOTIFY_WAITING: {
            contentsStatusChanged = true;
            ContentsActionStatus newAction = downloadNotifyWaitingAction;
            DoActionType newStyle = DoActionType.NONE;
            switch (actionType) {
            // Both presses fall through to return false, so repeated taps while waiting do
            // nothing.
            case PUSH_PRICE_BUTTON:
                // 何もしない
            case PUSH_LOOK_INSIDE_BUTTON:
                // 何もしない
                return false;
            case RECEIVE_DOWNLOAD_ERROR:
                newAction = resolveActionStatus(oldAction);
                newStyle = newAction.getActionType();
                break;
            case RECEIVE_DOWNLOADED:
                newAction = downloadedAction;
                newStyle = DoActionType.START_VIEWER;
                break;
            // The notification starts the real download state with streaming enabled.
            case RECEIVE_DOWNLOAD_NOTIFICATION:
                newAction = downloadingAction;
                newStyle = DoActionType.START_VIEWER_STREAMING;
                break;
            default:
                // 何もしない
                return false;
            }
            currentAction = newAction;
            currentAction.setActionType(newStyle);
            break;
        }
        //ダウンロード待ち(すぐ止める待ち)
        case CONTENTS_DOWNLOAD_QUEUING: {
            contentsStatusChanged = true;
            ContentsActionStatus newAction = queuingAction;
            DoActionType newStyle = DoActionType.NONE;
            switch (actionType) {
            case RECEIVE_DOWNLOAD_ERROR:
                newAction = resolveActionStatus(oldAction);
                newStyle = newAction.getActionType();
                break;
            case PUSH_PRICE_BUTTON:
                // A price press while queued moves straight to CONTENTS_DOWNLOADING with
                // SELECT_CONTENTS instead of waiting for a notification.
                newAction = downloadingAction;
                newStyle = DoActionType.SELECT_CONTENTS;
                break;
            case RECEIVE_DOWNLOAD_NOTIFICATION:
                newAction = downloadingAction;
                newStyle = DoActionType.START_VIEWER_STREAMING;
                break;
            case RECEIVE_DOWNLOADED:
                newAction = downloadedAction;
                newStyle = DoActionType.START_VIEWER;
                break;
            case PUSH_LOOK_INSIDE_BUTTON:
            default:
                // 何もしない
                return false;
            }
            currentAction = newAction;
            currentAction.setActionType(newStyle);
            break;
        }
        // ダウンロード待ち(すぐ止める待ち)_立ち読み専用
        case LOOKINSIDE_DOWNLOAD_QUEUING: {
            contentsStatusChanged = true;
            ContentsActionStatus newAction = lookInsideQueuingAction;
            DoActionType newStyle = DoActionType.NONE;
            switch (actionType) {
            case RECEIVE_DOWNLOAD_ERROR:
                newAction = resolveActionStatus(oldAction);
                newStyle = newAction.getActionType();
                break;
            case PUSH_LOOK_INSIDE_BUTTON:
                // The look-inside queue mirrors the content queue, but the look-inside button
                // triggers the move and the price button is ignored.
                newAction = lookInsideDownloadingAction;
                newStyle = DoActionType.SELECT_CONTENTS;
                break;
            case RECEIVE_DOWNLOAD_NOTIFICATION:
                newAction = lookInsideDownloadingAction;
                newStyle = DoActionType.START_VIEWER_STREAMING;
                break;
            case RECEIVE_DOWNLOADED:
                newAction = lookInsideDownloadedAction;
                newStyle = DoActionType.START_VIEWER;
                break;
            case PUSH_PRICE_BUTTON:
            default:
                // 何もしない
                return false;
            }
            currentAction = newAction;
            currentAction.setActionType(newStyle);
            break;
        }
        // ダウンロード通知待ち(途中まで見る)
        case LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING: {
            contentsStatusChanged = true;
            ContentsActionStatus newAction = lookInsideNotifyWaitingAction;
            DoActionType newStyle = DoActionType.NONE;
            switch (actionType) {
            case RECEIVE_DOWNLOAD_ERROR:
                newAction = resolveActionStatus(oldAction);
                newStyle = newAction.getActionType();
                break;
            // A price press keeps this state and only restamps SELECT_CONTENTS, yet still reports
            // a change.
            case PUSH_PRICE_BUTTON:
                newStyle = DoActionType.SELECT_CONTENTS;
                break;
            case RECEIVE_DOWNLOAD_NOTIFICATION:
                newAction = lookInsideDownloadingAction;
                newStyle = DoActionType.START_VIEWER_STREAMING;
                break;
            case RECEIVE_DOWNLOADED:
                newAction = lookInsideDownloadedAction;
                newStyle = DoActionType.START_VIEWER;
                break;
            case PUSH_LOOK_INSIDE_BUTTON:
            default:
                // 何もしない
                return false;
            }
            currentAction = newAction;
            currentAction.setActionType(newStyle);
            break;
        }
        default: {
            // PURCHASED_AND_DOWNLOADED has no case, so every event there lands here and leaves the
            // state as it is.
            return false;
        }
        }
        return contentsStatusChanged;
    }

    /**
     * Not synchronized itself; dispatchEvent calls it with the lock held. Its checks read the
     * current state through getButtonStatus and getLookInsideButtonStatus, which is oldAction when
     * reached through handleActionEvent.
     */
    public final boolean handleNoPurchasedEvent(ActionEventType actionType, ContentsActionStatus oldAction) {
        boolean contentsStatusChanged;
        ContentsActionStatus newAction = nonPurchasedAction;
        DoActionType newStyle = DoActionType.NONE;
        switch (actionType) {
        // Example path: price press gives DOWNLOAD_WAITING (NONE), a second press gives
        // DOWNLOAD_NOTIFY_WAITING (SELECT_CONTENTS), a notification gives CONTENTS_DOWNLOADING
        // (START_VIEWER_STREAMING), and completion gives PURCHASED_AND_DOWNLOADED (START_VIEWER).
        case PUSH_PRICE_BUTTON:
            contentsStatusChanged = true;
            // When the current buttons read ALREADY_PURCHASED and READ, either press goes straight
            // to progressive downloading.
            if (getButtonStatus() == ButtonStatus.ALREADY_PURCHASED
                    && getLookInsideButtonStatus() == ButtonStatus.READ) {
                newAction = progressiveDownloadingAction;
                newStyle = DoActionType.SELECT_CONTENTS;
            } else {
                // newStyle stays NONE here, matching the action switchToContentsStatus gives
                // DOWNLOAD_WAITING.
                newAction = downloadWaitingAction;
            }
            break;
        case PUSH_LOOK_INSIDE_BUTTON:
            contentsStatusChanged = true;
            if (getButtonStatus() == ButtonStatus.ALREADY_PURCHASED
                    && getLookInsideButtonStatus() == ButtonStatus.READ) {
                newAction = progressiveDownloadingAction;
                newStyle = DoActionType.SELECT_CONTENTS;
            } else {
                // A look-inside press skips the DOWNLOAD_WAITING step that the price button goes
                // through.
                newAction = lookInsideNotifyWaitingAction;
                newStyle = DoActionType.SELECT_CONTENTS;
            }
            break;
        // The cases below fall through to the shared return false, so no state changes and nothing
        // is stamped.
        case RECEIVE_DOWNLOADED:
            //なにもせず
        case RECEIVE_DOWNLOAD_ERROR:
            //なにもせず
        default:
            //何もしない
            return false;
        }
        currentAction = newAction;
        currentAction.setActionType(newStyle);
        return contentsStatusChanged;
    }

    /**
     * Gives the same transitions as handleNoPurchasedEvent for every event, including the check on
     * the current buttons.
     */
    public final boolean handlePurchasedNotDownloadedEvent(ActionEventType actionType, ContentsActionStatus oldAction) {
        boolean contentsStatusChanged;
        ContentsActionStatus newAction = purchasedNotDownloadedAction;
        DoActionType newStyle = DoActionType.NONE;
        switch (actionType) {
        case PUSH_PRICE_BUTTON:
            contentsStatusChanged = true;
            if (getButtonStatus() == ButtonStatus.ALREADY_PURCHASED
                    && getLookInsideButtonStatus() == ButtonStatus.READ) {
                newAction = progressiveDownloadingAction;
                newStyle = DoActionType.SELECT_CONTENTS;
            } else {
                newAction = downloadWaitingAction;
            }
            break;
        case PUSH_LOOK_INSIDE_BUTTON:
            contentsStatusChanged = true;
            if (getButtonStatus() == ButtonStatus.ALREADY_PURCHASED
                    && getLookInsideButtonStatus() == ButtonStatus.READ) {
                newAction = progressiveDownloadingAction;
                newStyle = DoActionType.SELECT_CONTENTS;
            } else {
                newAction = lookInsideNotifyWaitingAction;
                newStyle = DoActionType.SELECT_CONTENTS;
            }
            break;
        case RECEIVE_DOWNLOADED:
            //何もせず
        case RECEIVE_DOWNLOAD_ERROR:
            // 何もしない
        default:
            // 何もしない
            return false;
        }
        currentAction = newAction;
        currentAction.setActionType(newStyle);
        return contentsStatusChanged;
    }

    /**
     * Starts with contentsStatusChanged as true, so every listed event reports a change; a null
     * event returns false before the switch is reached.
     */
    public final boolean handleProgressiveDownloadingEvent(ActionEventType actionType, ContentsActionStatus oldAction) {
        boolean contentsStatusChanged = true;
        if (actionType == null) return false;

        ContentsActionStatus newAction = progressiveDownloadingAction;
        DoActionType newStyle = DoActionType.NONE;
        switch (actionType) {
        case PUSH_LOOK_INSIDE_BUTTON:
        case PUSH_PRICE_BUTTON:
            newStyle = DoActionType.SELECT_CONTENTS;
            break;
        case RECEIVE_DOWNLOAD_ERROR:
            // oldAction is the progressive state here, so this resolves to downloadedAction, whose
            // buttons are then set from the purchased flag. Example: purchased true gives
            // ALREADY_PURCHASED and READ with START_VIEWER.
            newAction = resolveActionStatus(oldAction);
            newStyle = DoActionType.START_VIEWER;
            if (isPurchased()) {
                newAction.setButtonStatus(ButtonStatus.ALREADY_PURCHASED);
                newAction.setLookInsideButtonStatus(ButtonStatus.READ);
            } else {
                newAction.setButtonStatus(ButtonStatus.READ);
            }
            break;
        case RECEIVE_DOWNLOADED:
            newAction = downloadedAction;
            newStyle = DoActionType.START_VIEWER;
            break;
        // Notifications are ignored because a progressive download is already readable in this
        // state.
        case RECEIVE_DOWNLOAD_NOTIFICATION:
        default:
            // 何もしない
            return false;
        }
        currentAction = newAction;
        currentAction.setActionType(newStyle);
        return contentsStatusChanged;
    }

    /**
     * Not synchronized itself; dispatchEvent calls it with the lock held, so oldAction and the
     * current state are the same object when reached through handleActionEvent.
     */
    public final boolean handleLookInsideProgressiveEvent(ActionEventType actionType, ContentsActionStatus oldAction) {
        boolean contentsStatusChanged;
        ContentsActionStatus newAction = lookInsideProgressiveAction;
        DoActionType newStyle = DoActionType.NONE;
        switch (actionType) {
        case PUSH_PRICE_BUTTON: {
            // 価格ボタンが押された時に評価
            if (oldAction.getButtonStatus() != ButtonStatus.DOWNLOAD) {
                setCurrentButtonStatus(ButtonStatus.DOWNLOAD);
                contentsStatusChanged = true;
                oldAction.setActionType(DoActionType.NONE);
            } else {
                oldAction.setActionType(DoActionType.SELECT_CONTENTS);
                setCurrentButtonStatus(ButtonStatus.WAITING);
                contentsStatusChanged = true;
            }
            // Returns before the shared assignment, so currentAction stays in the look-inside
            // progressive state.
            return contentsStatusChanged;
        }
        case RECEIVE_DOWNLOADED:
            // ダウンロード完了時に評価
            if (oldAction.getButtonStatus() == ButtonStatus.DOWNLOAD)
            {
                // With DOWNLOAD still pending from the toggle, completion goes to DOWNLOAD_WAITING
                // with NONE instead of LOOKINSIDE_DOWNLOADED.
                newAction = downloadWaitingAction;
                contentsStatusChanged = true;
            } else {
                newAction = lookInsideDownloadedAction;
                newStyle = DoActionType.START_VIEWER;
                contentsStatusChanged = true;
            }
            break;
        case RECEIVE_DOWNLOAD_ERROR:
            // The fallback state is stamped with START_VIEWER_STREAMING, unlike the other error
            // paths, which copy the fallback's own action.
            newAction = resolveActionStatus(oldAction);
            newStyle = DoActionType.START_VIEWER_STREAMING;
            contentsStatusChanged = true;
            if (oldAction.getButtonStatus() == ButtonStatus.WAITING
                || oldAction.getButtonStatus() == ButtonStatus.DOWNLOAD) {
                // currentAction is not reassigned until below, so this resets the look-inside
                // progressive state's own button, not the fallback's.
                setCurrentButtonStatus(ButtonStatus.NORMAL);
            }
            break;
        // The cases below fall through to the shared return false.
        case PUSH_LOOK_INSIDE_BUTTON:
            // 何もしない
        case RECEIVE_DOWNLOAD_NOTIFICATION:
            // 何もしない
        default: {
            // 何もしない
            return false;
        }
        }
        // Reached only from the completion and error cases; the price-press case has already
        // returned.
        currentAction = newAction;
        currentAction.setActionType(newStyle);
        return contentsStatusChanged;
    }

}

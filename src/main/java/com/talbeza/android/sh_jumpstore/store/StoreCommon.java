/*
 * Shared logic for the store's content list and grid screens. Price and look-inside taps start
 * purchase, download, look-inside or viewer flows through StoreUtils. Task results arriving at
 * onNotify and observer events arriving at receiveUpdateNotify are turned into redraw calls on one
 * optional NotifyUpdateListListener. Work that opens UI (viewer start, sign-in prompts, the coin
 * purchase screen) is queued on ScHandler, and every post first cancels all pending requests, so
 * only the latest one survives. The managers given to setManagers, the listener and StoreUtils'
 * current item are the state all these paths share.
 */
package com.talbeza.android.sh_jumpstore.store;

import app.common.util.log.LogHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_jumpstore.common.ContentsListStatus;
import com.talbeza.android.sh_jumpstore.common.DownloadPlan;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.preference.AccountAuthActivity;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.StringUtils;
import com.talbeza.android.sh_jumpstore.viewer.ViewerStarter;

import java.util.List;

/**
 * ストアコンテンツ一覧(リスト・グリッド)共通関連クラス
 */
public class StoreCommon implements MGTaskManager.ConnectionNotifyListener {
    /**
     * Callbacks the hosting screen implements. shouldSkipUpdate gates retries and the subscription
     * sign-in prompt. The other callbacks receive a content id or item to redraw, or signal that
     * the whole list changed or an update finished.
     */
    public interface NotifyUpdateListListener {
        public boolean shouldSkipUpdate();
        public void onContentsUpdated(String itemCaID);
        public void onContentsStatusChanged(String itemCaID);
        public void onRefreshRequested();
        public void onListChanged();
        public void onItemUpdated(MGLightContentsListItem item);
        public void onUpdateComplete();
    }

    /**
     * Cast to Activity in postRetry and the price handler, so it must be an Activity. It is also
     * used to read strings and start activities.
     */
    public final Context context;
    /**
     * Created with Handler's no-argument constructor, so it is bound to the Looper of the thread
     * that constructs this object, and queued requests run there.
     */
    public final ScHandler handler;
    /**
     * Stays null until setManagers runs. The button handlers read it without checks.
     */
    public MGFileManager fileManager = null;
    public MGDatabaseManager databaseManager = null;
    /**
     * Dereferenced without a null check in the price handler and reportAdjustCharge; only
     * clearLackCoinListener checks it.
     */
    public MGPurchaseContentsManager purchaseContentsManager = null;
    /**
     * Read with getAccount() in the price handler to decide whether a subscription item needs a
     * sign-in prompt first.
     */
    public MGAccountManager accountManager;
    /**
     * May be null; every call site checks it before notifying.
     */
    public NotifyUpdateListListener listener = null;
    public SyncManager syncManager = null;

    /**
     * Passed through to StoreUtils.startDownload when a price tap starts a download.
     */
    public StoreUtils.SelectContentsListener selectContentsListener;
    
	/**
	 * Only the context and handler are set here. The managers arrive later via setManagers, which
	 * must run before any button or notification handler uses them.
	 */
	public StoreCommon(Context con) {
		context = con;
		handler = new ScHandler();
	}

    /**
     * Stores the managers shared by the button listeners, the notification handlers and
     * ScHandler's message handling.
     */
    public void setManagers(MGDownloadManager downloadManager, MGFileManager fileManager,
                                          MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseManager,
                                          MGAccountManager accountManager, SyncManager syncManager) {
        this.fileManager = fileManager;
        this.databaseManager = databaseManager;
        this.purchaseContentsManager = purchaseManager;
        this.accountManager = accountManager;
        this.syncManager = syncManager;
    }

    /**
     * Returns early when the listener asks to skip updates or the Activity is finishing. Otherwise
     * it queues a REQUEST_ON_DELAYED_NOTIFY carrying the error code with zero delay. Like every
     * ScHandler post, this also drops any viewer start, sign-in prompt or coin-lack request still
     * pending.
     */
    public final void postRetry(int errorCode, MGOnlineContentsListItem item) {
        if (listener != null) {
            if (listener.shouldSkipUpdate()) {
                return;
            }
        }
        if (!((Activity)context).isFinishing()) {
            ScHandler.postDelayedInt(handler, errorCode, 0);
        }
    }

    public final void onDelayedNotify(int errorCode) {
    }

    public void setListener(NotifyUpdateListListener listener) {
        this.listener = listener;
    }

    /**
     * The item updates its own status for the event first, so the listener redraws the row in its
     * new state.
     */
    public final void handleItemAction(MGOnlineContentsListItem item, ContentsListStatus.ActionEventType event) {
        item.handleActionEvent(event);
        if (listener != null) {
            listener.onContentsUpdated(item.contentsId);
        }
    }

    /**
     * 「価格」ボタンが押されたときの処理を行うためのリスナ。
     */
    public interface OnPriceButtonClickedListener {
        /**
         * 「価格」ボタンが押された時に呼び出される。
         * 
         * @param item クリック対象のアイテム
         * @param screenType クリック対象の画面種別
         */
        public void onClick(final MGOnlineContentsListItem item, final StoreUtils.ScreenType screenType);
        }
    /**
     * 「価格」ボタンが押されたときの処理を行う。
     */
    public final OnPriceButtonClickedListener priceButtonListener = new OnPriceButtonClickedListener() {
        @Override
        public void onClick(final MGOnlineContentsListItem item, StoreUtils.ScreenType screenType) {
            // The item is already purchasable, downloadable or readable, so the purchase or
            // download starts at once. Otherwise the press is first applied to the item's status
            // (or a sign-in prompt is shown), and the handler may re-enter itself.
            if (item.canPurchase() || item.isDownloadButton() || item.isReadButtonStatus()) {
                // 購入・ダウンロード処理を開始
                boolean isViewable = MGContentsManager.isViewableContent(item.contentsId);
            	Context con = context;
            	MGPurchaseContentsManager pm = purchaseContentsManager;
				MGDatabaseManager dbm = databaseManager;
				SyncManager sm = syncManager;
				// The first two DownloadPlan arguments both follow isViewable.
				DownloadPlan downloadPlan = new DownloadPlan(isViewable, isViewable, false);
				boolean isSample = true;
				// Sample viewing is requested for every item except auto-renewable ones.
				boolean isViewSample = !item.isAutoRenewable();
				boolean skipConfirm = false;
            	// A true return only means the start was accepted, and the row is redrawn. The
            	// later outcome arrives at startDownloadResultListener.
            	if (StoreUtils.startDownload(con, item, pm, dbm, sm, StoreCommon.this, downloadPlan, isViewable,
				        isSample, fileManager, startDownloadResultListener, isViewSample, skipConfirm,
                        selectContentsListener, MGPurchaseContentsManager.PurchaseProcess.NORMAL)) {
                    if (listener != null) {
                        listener.onContentsUpdated(item.contentsId);
                    }
            	}
            } else {
                ViewerStarter.isFeatureEnabled();
                // An auto-renewable item with no signed-in account gets a login prompt instead of
                // a status change. The prompt's skip button later performs the same steps as the
                // else branch.
                if (item.isAutoRenewable() && accountManager.getAccount() == null) {
            	    // 定期購読コンテンツかつ未ログインの場合は、ユーザにログインを促す
                    UrgeSignInType dialogType = UrgeSignInType.SUBSCRIPTION;
                    // The prompt is not queued when the screen asks to skip updates or the
                    // Activity is finishing.
                    if ((listener == null || !listener.shouldSkipUpdate()) && !((Activity) context).isFinishing()) {
                        ScHandler.postUrgeSignIn(handler, dialogType, item, screenType);
                    }
                } else {
                    // The press event may move the item into a purchasable, downloadable or
                    // readable state. If it does, the analytics event is sent and onClick is
                    // called again. The inner call then takes the first branch, because the
                    // condition is the same, so the recursion is one level deep.
                    handleItemAction(item, ContentsListStatus.ActionEventType.PUSH_PRICE_BUTTON);
                    if (item.canPurchase() || item.isDownloadButton() || item.isReadButtonStatus()) {
                        sendPriceButtonPushEvent(item, screenType);
                        priceButtonListener.onClick(item, screenType); // 再帰
                    }
                }
            }

            // Adjustイベント送信//
            final String screenName;
            // The screen name for Adjust is chosen here. On the recursive path, this block and the
            // coin-lack listener registration below run in the inner call and again in the outer
            // one.
            switch (screenType) {
                case SCREEN_TYPE_PRODUCTLIST:
                    screenName = "contents_list";
                    break;
                case SCREEN_TYPE_DETAIL:
                    screenName = "contents_detail";
                    break;
                default:
                    screenName = "other";
                    break;
            }
            ((AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction).setLastContentId(screenName);

            // コイン不足確認リスナーの登録//
            if (screenType != StoreUtils.ScreenType.SCREEN_TYPE_DETAIL) {
                purchaseContentsManager.setOnCheckLackCoinClickListener(
                        (MGPurchaseContentsManager.OnCheckLackCoinClickListener)null); // null指定でリスナーを解除
            } else {
                // Each dialog choice reports a different action label for this item.
                // reportAdjustCharge clears the listener afterwards, so at most one choice is
                // reported per registration.
                purchaseContentsManager.setOnCheckLackCoinClickListener(
                        new MGPurchaseContentsManager.OnCheckLackCoinClickListener() {
                    @Override
                    public void onCancelClicked() {
                        reportAdjustCharge(item, "cancel");
                    }
                    @Override
                    public void onChargeClicked() {
                        reportAdjustCharge(item, "direct");
                    }
                    @Override
                    public void onCoinLack() {
                        reportAdjustCharge(item, "ok");
                    }
                });
            }
        }
    };

    /**
     * 「中身を見る」ボタンが押されたときの処理を行うためのリスナ。
     */
    public interface OnLookInsideButtonClickedListener {
        /**
         * 「中身を見る」ボタンが押された時に呼び出される。
         * 
         * @param item クリック対象のアイテム
         * @param screenType クリック対象の画面種別
         */
        public void onClick(final MGOnlineContentsListItem item, final StoreUtils.ScreenType screenType);
    }
    /**
     * 「中身を見る」ボタンが押されたときの処理を行う。
     * 読める状態のコンテンツは「価格」ボタンの処理へ委譲する。
     */
    public final OnLookInsideButtonClickedListener lookInsideButtonListener = new OnLookInsideButtonClickedListener() {
        @Override
        public void onClick(final MGOnlineContentsListItem item, StoreUtils.ScreenType screenType) {
            // A readable item is handed to the price handler (else branch). Any other item starts
            // the look-inside flow.
            ViewerStarter.isFeatureEnabled();
            if (!item.isReadButtonStatus()) {
                item.isAlreadyPurchased();

                // Sampled before startLookInside runs. When a purchase was already in progress,
                // the row is redrawn even if the look-inside start succeeds.
                boolean isPurchaseGo = StoreUtils.isPurchaseInProgress(null, purchaseContentsManager);
                boolean isViewable = MGContentsManager.isViewableContent(item.contentsId);
                // The viewer is asked to start only when the content is already viewable.
                boolean isStart = isViewable;
                boolean openStore = true;
                boolean isDoOption = false;
                Context con = context;
                MGPurchaseContentsManager pm = purchaseContentsManager;
                MGDatabaseManager dbm = databaseManager;
                SyncManager sm = syncManager;
                // A false result is handled below. The listener requests a refresh, and an item
                // that is now progressively downloading its look-inside part opens the streaming
                // viewer at once with the look-inside flag set.
                boolean ret =
                        StoreUtils.startLookInside(con, item, pm, dbm, sm, StoreCommon.this, isViewable, isStart,
                                openStore, fileManager, isDoOption);
                if (!ret) {
                    if (listener != null) {
                        listener.onRefreshRequested();
                    }
                    if (item.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
                        boolean isLookInside = true;
                        con = context;
                        dbm = databaseManager;
                        pm = purchaseContentsManager;
                        sm = syncManager;
                        StoreUtils.startViewerStreaming(con, item, dbm, isLookInside, fileManager, pm, sm);
                    }
                }

                // Recording the item as current lets receiveUpdateNotify launch the viewer for it
                // when its download finishes. This happens when the item matches status mask 24,
                // or when the start returned false and the pending action is START_VIEWER.
                if (item.matchesStatusMaskSafe(24)
                        || ((!ret) && item.getDoActionType() == ContentsListStatus.DoActionType.START_VIEWER)) {
                    StoreUtils.setCurrentItem(item);
                }

                // Redraw after a failed start, or whenever a purchase was in progress at the tap.
                if (!ret || isPurchaseGo) {
                    if (listener != null) {
                        listener.onContentsUpdated(item.contentsId);
                    }
                }
            } else {
                // Readable content follows the same path as a price tap.
                priceButtonListener.onClick(item, screenType);
            }
        }
    };
    
	/** コンテンツのダウンロード開始時の結果通知リスナ */
	public final StoreUtils.StartDownloadResultListener startDownloadResultListener =
			new StoreUtils.StartDownloadResultListener() {

		// Receives the outcome of StoreUtils.startDownload started from the price handler. The row
		// is redrawn for every result, but only results 0 and 3 continue past the two checks. For
		// example, result 1 or 2 returns right after the redraw.
		@Override
		public void onStartDownloadResult(int result, MGOnlineContentsListItem item) {

			// 結果に関わらず更新を通知する
			if (listener != null) {
				listener.onContentsUpdated(item.contentsId);
			}

			if (result == 2) {
				return;
			}
			if (result != 0 && result != 3) {
				return;
			}

			if (listener != null) {
				listener.onRefreshRequested();
			}

			// START_VIEWER only marks the item as current, and the viewer opens later from
			// receiveUpdateNotify. A streaming action, or an item already progressively
			// downloading, opens the non-look-inside streaming viewer now, provided the item shows
			// a read or download button.
			if (item.getDoActionType() == ContentsListStatus.DoActionType.START_VIEWER) {
				StoreUtils.setCurrentItem(item);

			} else if (item.getDoActionType() == ContentsListStatus.DoActionType.START_VIEWER_STREAMING ||
					item.getContentsStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
				if (item.isReadButtonStatus() || item.isDownloadButton()) {
                    boolean isLookInside = false;
					StoreUtils.startViewerStreaming(context, item, databaseManager, isLookInside, fileManager, purchaseContentsManager, syncManager);
				}
			}
		}
	};

    /**
     * Called with task results. It always returns false and reports everything through the
     * listener and ScHandler.
     */
    @Override
    public boolean onNotify(int method, int errorCode, final String itemCaID,
            MGLightContentsListItem resItem,
            final List<MGTaskManager.ConnectionNotifyListener.SubContent> subContentList) {
        boolean isNotify = false;
        MGOnlineContentsListItem item = MGContentsManager.findItem(itemCaID);
        // Any code except -28 clears the detail screen's coin-lack listener. -28 keeps it, so the
        // coin purchase flow opened below can still report the user's choice.
        if (-28 != errorCode) {
            clearLackCoinListener();
        }
        // Requires a known item. shouldNotifyError also sets the item's error-shown flag, so once
        // that flag is set, later error codes for the item skip this branch and fall through to
        // the checks below.
        if (item != null && shouldNotifyError(errorCode, item)) {
            // For -7, a pending error display is consumed by clearing its flag, and only
            // onContentsUpdated fires. Without a pending display, onContentsStatusChanged also
            // fires.
            if (-7 == errorCode) {
            	if (item.needsErrorDisplay()) {
					item.setNeedsErrorDisplay(false); // 表示フラグを落とす
            		isNotify = true;
            	}
				if (listener != null) {
					listener.onContentsUpdated(itemCaID);
					if (!isNotify) {
						listener.onContentsStatusChanged(itemCaID);
					}
				}
				return false;
            } else if (-28 == errorCode) {
                // When the result covers more than one sub content, the coin amount is the sum of
                // their extra fields. For example, extras "100" and "250" give 350, which is then
                // formatted. Each extra must parse as an int, or parseInt throws out of onNotify.
                if (null != subContentList && subContentList.size() > 1) {
                    int total = 0;
                    for (final MGTaskManager.ConnectionNotifyListener.SubContent subContent : subContentList) {
                        total += Integer.parseInt(subContent.extra);
                    }
                    String totalText = StringUtils.formatNumber(total);
                    // The coin purchase screen is queued with no delay and the explanation message
                    // on.
                    ScHandler.postCoinLack(handler, 0, true, totalText);
                } else {
                    // With zero or one sub content, the item's issue display text is passed as the
                    // amount.
                    String text = item.getIssueDisplay();
                    ScHandler.postCoinLack(handler, 0, true, text);
                }
                AnalyticsConfig.analyticsAction.sendEvent("coin", "lack_of_coin", itemCaID);
            } else {
                // Every other error code that reaches here goes through the retry path.
                postRetry(errorCode, item);
            }
            if (listener != null) {
                // Only -27 also hands the returned item to the listener before the usual redraw
                // calls.
                if (-27 == errorCode) {
                    listener.onItemUpdated(resItem);
                }
                listener.onContentsUpdated(itemCaID);
                listener.onContentsStatusChanged(itemCaID);
            }
            return false;
        }
        // Reached when the error branch was skipped: codes 3 and 5 are non-errors, and 6 arrives
        // here when the item is unknown or its error was already shown. A look-inside progressive
        // download is reset before the redraw.
        if ((5 == errorCode)
                || (3 == errorCode)
                || (6 == errorCode)) {
            if (item != null
                    && item.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
                item.resetProgressiveDownload();
            }
            if (listener != null) {
                listener.onContentsUpdated(itemCaID);
                listener.onContentsStatusChanged(itemCaID);
            }
            return false;
        }
        // Other results for methods 0 and 1 only redraw the row.
        if ((method == 1)
                || (method == 0))  {
            if (listener != null) {
                listener.onContentsUpdated(itemCaID);
            }
            return false;
        }
        return false;
    }

    /**
     * Returns true only for an error code on an item whose error is not yet shown and which needs
     * display. Both inner paths set the shown flag. For example, the first -5 for an item needing
     * display returns true, and a second -5 returns false.
     */
    public final boolean shouldNotifyError(int errorCode, MGOnlineContentsListItem item) {
        if (isErrorCode(errorCode)) {
            if (!item.isErrorShown()) { // コンテンツのエラーが既に表示済みか
                if (!item.needsErrorDisplay()) {
                    item.setErrorShown(true); // 表示済みフラグを立てる
                } else {
                    item.setErrorShown(true); // 表示済みフラグを立てる
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Dispatches on observer type: download progress and results, network update results, and
     * content status changes.
     */
    public void receiveUpdateNotify(ObserverNotificationInfo observerNotificationInfo) {
        ObserverNotificationInfo.ObserverType notifyType = observerNotificationInfo.observerType;
        if (notifyType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
            // ダウンロード通知・中身を見る進捗通知
            final MGOnlineContentsListItem item = MGContentsManager
                    .findItem(observerNotificationInfo.downloadingInfo.contentsId);
            // Notifications for ids not in MGContentsManager are logged and dropped.
            if (null == item) {
                Log.e("PUBLIS", "StoreCommon:receiveUpdateNotify::item == null, error return!!");
                return;
            }

            // Progress notifications always report a list change. A row is redrawn only while the
            // item is downloading and the progress has not gone backwards.
            if (ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADING
                    == observerNotificationInfo.downloadingInfo.notifyType) {
                if (listener != null) {
                    listener.onListChanged();
                }

                // isProc is true when the item is in none of the three downloading states, and the
                // update stops there.
                boolean isProc = item.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
                    @Override
                    public boolean check(MGOnlineContentsListItem item) {
                        return !item.isDownloading() && !item.isLookInsideDownloading()
                                && !item.isProgressiveDownloading();
                    }
                });
                if (isProc) {
                    // ダウンロード中でない項目は更新しない
                    return;
                }

                isProc = false;
                // The item is looked up again and redrawn only if its stored progress is at most
                // the reported progress. For example, stored 40 and reported 55 redraws, while
                // reported 30 returns.
                MGOnlineContentsListItem item0 = MGContentsManager
                        .findItem(observerNotificationInfo.downloadingInfo.contentsId);
                if (item0 != null && item0.getDownloadProgress() <= observerNotificationInfo.downloadingInfo.progress) {
                    // 進捗が進んだ項目を更新
                    isProc = true;
                }
                if (!isProc) {
                    return;
                }
                if (listener != null) {
                    listener.onContentsUpdated(observerNotificationInfo.downloadingInfo.contentsId);
                }
            }
            // When a file finishes downloading for the current item, a progressive download opens
            // the streaming viewer. The look-inside flag follows which progressive state the item
            // is in. Clearing the current item makes this happen once.
            if (ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE
                    == observerNotificationInfo.downloadingInfo.notifyType) {
                // ファイルのダウンロード完了通知
                if (StoreUtils.getCurrentItem() != null &&
                        StoreUtils.getCurrentItem().contentsId.equals(
                                observerNotificationInfo.downloadingInfo.contentsId)) {
                    if (item.getContentsStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
                        ScHandler.postViewerStart(handler, item, false, true, 0);
                        StoreUtils.setCurrentItem(null);
                    } else if (item.getContentsStatus()
                            == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
                        ScHandler.postViewerStart(handler, item, true, true, 0);
                        StoreUtils.setCurrentItem(null);
                    }
                }
                if (listener != null) {
                    listener.onContentsUpdated(observerNotificationInfo.downloadingInfo.contentsId);
                }
            }
            ObserverNotificationInfo.DownloadingInfo downloadingInfo = observerNotificationInfo.downloadingInfo;
            // Final download result. Errors are shown at most once per item and always end the
            // method. Non-error codes other than -11 redraw and may open the viewer.
            if (ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED
                    == downloadingInfo.notifyType) {
                final int errorCode = downloadingInfo.resultCode;
                if (isErrorCode(errorCode)) {
                    if (shouldNotifyError(errorCode, item)) {
                    	// Same -7 handling as in onNotify: a pending display flag is consumed, and
                    	// the status-changed call is skipped in that case.
                    	if (-7 == errorCode) {
							boolean isNotify = false;
                        	if (item.needsErrorDisplay()) {
								item.setNeedsErrorDisplay(false); // 表示フラグを落とす
                            	isNotify = true;
                        	}
            				if (listener != null) {
            					listener.onContentsUpdated(observerNotificationInfo.downloadingInfo.contentsId);
            					if (!isNotify) {
            						listener.onContentsStatusChanged(
            						        observerNotificationInfo.downloadingInfo.contentsId);
            					}
            				}
                    	} else {
                            postRetry(errorCode, item);
                            if (listener != null) {
                                listener.onContentsUpdated(observerNotificationInfo.downloadingInfo.contentsId);
                                listener.onContentsStatusChanged(
                                        observerNotificationInfo.downloadingInfo.contentsId);
                            }
                    	}
                    }
                    return;
                }
                // Among the non-error codes (0, 3, 5, -11, -100, -101), -11 alone triggers no
                // redraw or viewer start.
                if (-11 != errorCode) {
                    if (listener != null) {
                        listener.onContentsStatusChanged(observerNotificationInfo.downloadingInfo.contentsId);
                        listener.onContentsUpdated(observerNotificationInfo.downloadingInfo.contentsId);
                    }
                    // Items in a look-inside state open the viewer with the look-inside flag set,
                    // and all others without it. In both cases the viewer opens only for the
                    // current item, non-streaming, after which the current item is cleared.
                    if (!(item.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED ||
                            item.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING ||
                            item.getContentsStatus()
                                    == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING)) {
                        if (StoreUtils.getCurrentItem() != null &&
                                        StoreUtils.getCurrentItem().contentsId.equals(item.contentsId)) {
                            ScHandler.postViewerStart(handler, item, false, false, 0);
                            StoreUtils.setCurrentItem(null);
                        }
                    } else {
                        if (StoreUtils.getCurrentItem() != null &&
                                StoreUtils.getCurrentItem().contentsId.equals(item.contentsId)) {
                            ScHandler.postViewerStart(handler, item, true, false, 0);
                            StoreUtils.setCurrentItem(null);
                        }
                    }
                }
            }
        } else if (notifyType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
            // Only a successful update-contents result is forwarded. It reports both completion
            // and a list change.
            final ObserverNotificationInfo.NetworkConnectionInfo info = observerNotificationInfo.networkConnectionInfo;
            if (info.notifyType
                    == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.UPDATE_CONTENTS_RESULT
                    && info.succeeded) {
                if (listener != null) {
                    listener.onUpdateComplete();
                    listener.onListChanged();
                }
            }
        } else if (notifyType == ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER) {
            // A status change redraws the row keyed by the notification's contents key.
            if (listener != null) {
                final String id = observerNotificationInfo.contentsStatusInfo.contentsKey;
                listener.onContentsUpdated(id);
            }
        }
    }

    /**
     * 定期購読ログイン促進ダイアログ用パラメータ
     */
    private static class SubscriptionUrgeSignInDlgParameter {
        /**
         * Carries the item and screen type through Message.obj so the dialog's skip button can
         * replay the price press.
         */
        public final MGOnlineContentsListItem item;
        public final StoreUtils.ScreenType screenType;

        public SubscriptionUrgeSignInDlgParameter(MGOnlineContentsListItem itm, StoreUtils.ScreenType type) {
            item = itm;
            screenType = type;
        }
    }
    /**
     * ScHandler用にローカルHandlerを取り扱う
     */
    class ScHandler extends Handler {
        /**
         * Message what-codes for ScHandler. cancelAll removes every one of these five, so each
         * post replaces whatever request was still waiting.
         */
        private static final int REQUEST_ON_DELAYED_NOTIFY = 0;
        private static final int REQUEST_START_VIEWER = 1;
        private static final int REQUEST_URGE_BULK_BUYING_SIGNIN = 2;
        private static final int REQUEST_URGE_SUBSCRIPTION_SIGNIN = 3;
        private static final int REQUEST_COIN_LACK = 4;

        /**
         * Message payload for REQUEST_START_VIEWER. flag selects look-inside, and streaming
         * chooses startViewerStreaming over startViewer.
         */
        private class ViewerStartInfo {
            public final MGOnlineContentsListItem item; // コンテンツ項目
            public final boolean flag; // 中身を見るコンテンツかどうか
            public final boolean streaming; // ストリーミングで起動するか否か
            public ViewerStartInfo(MGOnlineContentsListItem i, boolean f, boolean s) {
                item = i;
                flag = f;
                streaming = s;
            }
        }

        /**
         * キャンセル処理
         * 
         * @param msgType 処理対象
         */
        public void cancelMessage(int msgType) {
            // Removes queued messages of one type. hasMessages only skips the removal when nothing
            // is queued.
            if (hasMessages(msgType)) {
                removeMessages(msgType);
            }
        }
        
        /**
         * 全キャンセル処理
         */
        public final void cancelAll() {
            // Called by every post method before it queues its own message.
            cancelMessage(REQUEST_ON_DELAYED_NOTIFY);
            cancelMessage(REQUEST_START_VIEWER);
            cancelMessage(REQUEST_URGE_BULK_BUYING_SIGNIN);
            cancelMessage(REQUEST_URGE_SUBSCRIPTION_SIGNIN);
            cancelMessage(REQUEST_COIN_LACK);
        }
        
        /**
         * onDelayedNotify()を呼び出す
         * 
         * @param handler 登録先
         * @param errorCode 渡したいエラーコード
         * @param delayedMillis メッセージの送信を延期するmillisec
         */
        public static void postDelayedInt(ScHandler handler, int errorCode, int delayedMillis) {
            // errorCode is autoboxed to Integer. handleMessage checks that type before calling
            // onDelayedNotify.
            handler.cancelAll();
            
            Message msg = new Message();
            msg.what = REQUEST_ON_DELAYED_NOTIFY;
            msg.obj = errorCode;
            handler.sendMessageDelayed(msg, delayedMillis);
        }

        /**
         * ビューアを起動する
         * 
         * @param handler 登録先
         * @param item ビューアに関連付けるコンテンツ項目
         * @param flag 中身を見るコンテンツかどうか
         * @param streaming ストリーミングで起動するかどうか
         * @param delayedMillis ビューア起動を遅らせる時間(ms)
         */
        public static void postViewerStart(ScHandler handler, MGOnlineContentsListItem item,
                boolean flag, boolean streaming, int delayedMillis) {
            // Callers pass zero delay everywhere in this class. Because of cancelAll, only the
            // most recent viewer request can run.
            handler.cancelAll();
            
            Message msg = new Message();
            msg.what = REQUEST_START_VIEWER;
            msg.obj = handler.new ViewerStartInfo(item, flag, streaming);
            handler.sendMessageDelayed(msg, delayedMillis);
        }

        /**
         * ログインを促す
         * 
         * @param handler 登録先
         * @param urgeSignInType ログイン促す処理の種類
         * @param item 対象アイテム
         * @param screenType 画面種別
         */
        public static void postUrgeSignIn(ScHandler handler, UrgeSignInType urgeSignInType,
                final MGOnlineContentsListItem item, final StoreUtils.ScreenType screenType) {
            // Cancellation happens before the type check, so even a null type clears pending
            // requests without queuing anything.
            handler.cancelAll();
            
            Message msg = new Message();
            if (urgeSignInType == UrgeSignInType.BULK_BUYING) {
                msg.what = REQUEST_URGE_BULK_BUYING_SIGNIN;
                msg.obj = item;
            } else if (urgeSignInType == UrgeSignInType.SUBSCRIPTION) {
                msg.what = REQUEST_URGE_SUBSCRIPTION_SIGNIN;
                msg.obj = new SubscriptionUrgeSignInDlgParameter(item, screenType);
            } else {
                return;
            }
            handler.sendMessageDelayed(msg, 0);
        }
        
        /**
         * コイン購入画面の表示を促す
         * 
         * @param handler 登録先
         * @param delayedMillis 表示を遅らせる時間(ms)
         * @param shouldExplainPurchase コイン不足メッセージを表示するかどうか
         * @param price 必要コイン数
         */
        public static void postCoinLack(ScHandler handler, int delayedMillis, boolean shouldExplainPurchase, String price) {
            // The price text travels in the message Bundle and is copied into the
            // CoinPurchaseActivity intent. The explanation flag rides in obj.
            handler.cancelAll();
            
            Message msg = new Message();
            msg.what = REQUEST_COIN_LACK;
            msg.obj = shouldExplainPurchase;
            Bundle bundle = new Bundle();
            bundle.putString("KEY_CONTENT_COIN", price);
            msg.setData(bundle);
            handler.sendMessageDelayed(msg, delayedMillis);
        }

		@Override
        public void handleMessage(Message msg) {
            // Runs on the handler's Looper thread, where dialogs and activity starts are made.
            switch (msg.what) {
            case REQUEST_ON_DELAYED_NOTIFY:
                // A payload that is not an Integer is ignored.
                if (!(msg.obj instanceof Integer)) {
                    return;
                }
                onDelayedNotify((Integer)msg.obj);
                break;
            case REQUEST_START_VIEWER:
                if (!(msg.obj instanceof ViewerStartInfo)) {
                    Log.e("PUBLIS", "StoreCommon:REQUEST_START_VIEWER cancel!!");
                    return;
                }
                ViewerStartInfo viewerInfo = (ViewerStartInfo) msg.obj;
                // The stored flags choose the viewer entry point and whether it opens in
                // look-inside mode.
                if (viewerInfo.streaming) {
                	StoreUtils.startViewerStreaming(context, viewerInfo.item, databaseManager, viewerInfo.flag,
                			fileManager, purchaseContentsManager, syncManager);
                } else {
                	StoreUtils.startViewer(context, viewerInfo.item, databaseManager,
                			purchaseContentsManager, syncManager, viewerInfo.flag);
                }
                break;
            case REQUEST_URGE_BULK_BUYING_SIGNIN:
                // Single-button dialog whose OK opens AccountAuthActivity at the sign-in scene.
                // NEW_TASK lets the start work from any Context, and SINGLE_TOP reuses that
                // activity if it is already on top.
                MGDialogManager.showMessageDialog(context,
                        context.getString(R.string.bulk_buying_need_signin_message),
                        context.getString(R.string.dialog_ok), new MGDialogManager.SingleBtnAlertDlgListener() {
                            public void onConfirm() {
                                Intent intent = new Intent();
                                intent.setClass(context, AccountAuthActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("intentextra_start_scene", "com-access-signin");
                                context.startActivity(intent);
                            }
                        });
                break;
            case REQUEST_URGE_SUBSCRIPTION_SIGNIN:
                Object obj = msg.obj;
                // A missing or mistyped payload ends handling without a dialog.
                if (obj == null || !(obj instanceof SubscriptionUrgeSignInDlgParameter)) {
                    return;
                }
                SubscriptionUrgeSignInDlgParameter param =
                    (SubscriptionUrgeSignInDlgParameter)obj;

                final MGOnlineContentsListItem item = param.item;
                final StoreUtils.ScreenType screenType = param.screenType;

                String message = context.getString(R.string.subscription_urge_signin_message);
                String okText = context.getString(R.string.subscription_urge_signin_ok);
                String skipText = context.getString(R.string.subscription_urge_signin_skip);
                String cancelText = context.getString(R.string.subscription_urge_signin_cancel);
                // Three choices: OK goes to sign-in, skip continues the purchase without login,
                // and the remaining button or dismissal does nothing.
                MGDialogManager.showTripleButtonDialog(context, message, okText, skipText, cancelText,
                        false, false, new MGDialogManager.TripleBtnAlertDlgListenerWithCancel() {
                     public void onPositive() {
                         Intent intent = new Intent();
                         intent.setClass(context, AccountAuthActivity.class);
                         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                         intent.putExtra("intentextra_start_scene", "com-access-signin");
                         context.startActivity(intent);
                     }
                     public void onNegative() {
                         // do nothing
                     }
                     public void onNeutral() {
                         // Replays the price-button status change and, when the item becomes
                         // actionable, re-enters the price handler to start the download.
                         handleItemAction(item, ContentsListStatus.ActionEventType.PUSH_PRICE_BUTTON);
                         if (item.canPurchase() || item.isDownloadButton() || item.isReadButtonStatus()) {
                             sendPriceButtonPushEvent(item, screenType);
                             priceButtonListener.onClick(item, screenType);
                         }
                     }
                     public void onCancel() {
                         // do nothing.
                     }
                });
                break;
            case REQUEST_COIN_LACK:
                boolean shouldExplainPurchase = false;
                // Defaults to no explanation when obj is absent or not a Boolean.
                if (msg.obj != null && (msg.obj instanceof Boolean)) {
                    shouldExplainPurchase = (Boolean)msg.obj;
                }
                ((AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction)
                        .notifyCoinPurchaseStart();

                Intent i = new Intent();
                i.putExtra("KEY_SHOW_COIN_LACK_MESSAGE", shouldExplainPurchase);
                // Forwards the coin amount posted by postCoinLack, which is either a formatted
                // total or the item's issue text.
                i.putExtra("KEY_CONTENT_COIN", msg.getData().getString("KEY_CONTENT_COIN"));
                i.setClass(context, CoinPurchaseActivity.class);
                context.startActivity(i);
                break;
            default:
                break;
            }
        }
    }

    private enum UrgeSignInType {
        BULK_BUYING,
        SUBSCRIPTION
    }
    
    /**
     * Sends the contents_detail_action_charge event. Parameter 7 is "0" for free items and "1"
     * otherwise, parameter 8 is "1" when a preview exists, and parameter 10 is the chosen action.
     * The coin-lack listener is then cleared, so one registration reports once.
     */
    public final void reportAdjustCharge(MGOnlineContentsListItem item, String action) {
        AdjustAnalyticsAction aaa =
                (AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction;
        AdjustEventParameter parameter = new AdjustEventParameter();
        parameter.setCallbackParam3(item.getPid());
        parameter.setCallbackParam4(item.getContentsType().name());
        parameter.setCallbackParam5(AdjustAnalyticsConfig.getContentsType(item));
        parameter.setCallbackParam6(item.getArtist());
        parameter.setCallbackParam7(item.isFree() ? "0" : "1");
        parameter.setCallbackParam8(item.hasPreview() ? "1" : "0");
        parameter.setCallbackParam9(aaa.getSecondsSincePurchaseStart());
        parameter.setCallbackParam10(action);
        AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("contents_detail_action_charge", parameter);
        purchaseContentsManager.setOnCheckLackCoinClickListener(
                (MGPurchaseContentsManager.OnCheckLackCoinClickListener)null);
    }

    /**
     * Null-checked, because onNotify may call this before setManagers has run.
     */
    public void clearLackCoinListener() {
        // コイン不足確認リスナーを解除する
        if (null != purchaseContentsManager) {
            purchaseContentsManager.setOnCheckLackCoinClickListener(
                    (MGPurchaseContentsManager.OnCheckLackCoinClickListener)null);
        }
    }

    /**
     * Six codes count as non-errors: 0, 3, 5, -11, -100 and -101. Any other value, such as 6, -7,
     * -27 or -28, is an error. For example, isErrorCode(6) is true and isErrorCode(-11) is false.
     */
    public final boolean isErrorCode(int errorCode) {
        return errorCode != 0 && 3 != errorCode && 5 != errorCode && -11 != errorCode
                && -100 != errorCode && -101 != errorCode;
    }

    /**
     * Sends an analytics event for a price press. The screen type picks the category and the
     * button status picks the action.
     */
    public final void sendPriceButtonPushEvent(MGOnlineContentsListItem item, StoreUtils.ScreenType screenType) {

        String screenName;
        switch (screenType) {
            case SCREEN_TYPE_PRODUCTLIST:
                screenName = "list";
                break;
            case SCREEN_TYPE_DETAIL:
                screenName = "detail";
                break;
            default:
                // Unknown screen types are logged, and no event is sent.
                LogHelper.logWithValue("StoreCommon:sendPriceButtonPushEventIfNecessary() invalid screen type : ",
                        screenType, "PUBLIS");
                screenName = null;
                break;
        }
        if (null == screenName) {
            return;
        }

        final String actionName;
        Long value = null;
        switch (item.getButtonStatus()) {
            case READ:
                actionName = "read";
                break;
            case DOWNLOAD:
                // A download button on an unpurchased item with volume not equal to "0" counts as
                // a purchase, valued from the issue number. If parsing fails, the value stays null
                // but the event is still sent.
                if (!item.getVolume().equals("0") && !item.isAlreadyPurchased()) {
                    actionName = "purchase";
                    try {
                        value = Long.parseLong(item.getIssueSafe());
                    } catch (NumberFormatException e) {
                        Log.e("PUBLIS", "StoreCommon:sendPriceButtonPushEventIfNecessary DOWNLOAD NumberFormatException");
                    }
                } else {
                    actionName = "download";
                }
                break;
            // Button statuses other than READ and DOWNLOAD send no event.
            default:
                actionName = null;
                value = null;
                break;
        }
        if (null != actionName) {
            AnalyticsConfig.analyticsAction.sendEvent(screenName, actionName, item.contentsId, item.getTitle(),
                    null, value);
        }
    }

    /**
     * コンテンツ選択リスナを設定する
     */
    public void setSelectContentsListener(StoreUtils.SelectContentsListener listener) {
		// Used by later price taps, which pass it to StoreUtils.startDownload.
		selectContentsListener = listener;
	}
}

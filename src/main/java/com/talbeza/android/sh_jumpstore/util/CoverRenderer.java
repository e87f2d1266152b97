/*
 * Picks the bitmap that a contents list item shows as its cover, and starts a cover download when
 * none is on disk. renderBitmap writes its choice into the passed BitmapInfo and returns true only
 * for a real cover; otherwise it sets the loading image. The item's loading flag marks a download
 * in progress so that a second call does not start another. The download callback clears the flag
 * and announces the result to observers through renderPath, while CoverRecoveryHandler clears a
 * flag that stays set for 60 seconds.
 */
package com.talbeza.android.sh_jumpstore.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;

public class CoverRenderer extends MGOnlineContentsListItem.CoverBitmapRendere{
	public MGFileManager fileManager = null;
	public MGTaskManager taskManager = null;
	public Context context = null;
	/**
	 * A Handler built with no looper argument binds to the looper of the thread that constructs
	 * the renderer, so the timeout runs there.
	 */
	public final CoverRecoveryHandler recoveryHandler = new CoverRecoveryHandler();
	
	public CoverRenderer(Context context, MGFileManager fileManager, MGTaskManager taskManager, MGPurchaseContentsManager purchaseContentsManager) {
		super();
		this.context = context;
		this.fileManager = fileManager;
		this.taskManager = taskManager;
	}
	
	@Override
	public boolean renderBitmap(MGOnlineContentsListItem.BitmapInfo bi, boolean isLarge) {
		final MGOnlineContentsListItem item = bi.item;
		// The timer is armed here, on a repeat request for an item already loading, not when the
		// download starts.
		if (item.isLoading()) { //すでに他のクラスが画像取得中の場合は自クラスのカバー画像ダウンロード自体は行わない
			//取得中の間はダウンロード中アイコンを表示する
			CoverRecoveryHandler.schedule(recoveryHandler, 60*1000, item);//ステータスがloadingのまま放置されることのないように、タイマーチェックをかける
			bi.bitmap = CoverUtils.getSelfLoadingCover(context);
			return false;
		}
		
		// カバーがある場合
		String coverUrl = item.getCoverUrl();
		if (coverUrl == null) {
			bi.bitmap = null;
		} else if (coverUrl.indexOf("http://") != -1 || coverUrl.indexOf("https://") != -1) {
			// すでにカバー画像があるかどうか調べる
			if (!isLarge) {
				// Remote covers are read at the large size, up to 300 pixels per side; with
				// isLarge set, nothing is read and bi.bitmap is tested as it was passed in.
				bi.bitmap = CoverUtils.loadLargeBitmap(item.contentsId, fileManager);
			}
			if (bi.bitmap == null) {
				bi.bitmap = CoverUtils.getSelfLoadingCover(context);
				// Under a download restriction the loading image stays and no flag is set, so a
				// later call can try again.
				if (MGConnectionManager.isDownloadRestricted()) {//ダウンロード制限時はダウンロード処理を行わせず、loadingイメージを返す
					return false;
				} else {
					//カバー画像が無い場合、カバー画像のダウンロードを行う。完了したら描画処理（renderPath）に移る。
					item.setLoading(true);//同じコンテンツのカバー画像を同時取得しない為に、loadingの時は取得処理に入らない。
					// The callback clears the flag, notifies observers, then drops any pending
					// timeout.
					taskManager.loadCoverImage(item.getCoverUrl(), item.contentsId, new MGTaskManager.GetCoverImageListener() {
						@Override
						public void onCoverImageLoaded(String coverUrl, String contentsId) {
							item.setLoading(false);
							renderPath(coverUrl);
							recoveryHandler.cancel(1);
						}
					});
					return false;
									
				}
			}
		} else { // URLでない場合
			// Non-URL covers are read from local storage at the normal size, up to 180 pixels per
			// side.
			if (!isLarge) {
				// isLargeではない場合は、ローカルのカバー画像を読み込む
				bi.bitmap = CoverUtils.loadNormalBitmap(item.contentsId, fileManager);
			}
		}
		
		// Reached for a null URL, a cover already on disk, or a local read; only a decoded bitmap
		// counts as a real cover.
		if (bi.bitmap == null) {
			// カバーがない
			bi.bitmap = CoverUtils.getSelfLoadingCover(context);
			return false;
		} else {
			// カバーがあった場合
			return true;
		}
		
	}

	/* (非 Javadoc)
	 * @see com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem.CoverBitmapRendere#renderPath(java.lang.String)
	 */
	@Override
	public void renderPath(String imgPath) {
		setChanged();
		notifyObservers(imgPath);
	}

	/**
	 * 自クラスでカバー画像のダウンロード自体を行っている場合に動作するタイマー。
	 */
	static class CoverRecoveryHandler extends Handler {
		/**
		 * Only one timeout message can be pending at a time; while one waits, calls for other
		 * items add none.
		 */
		public static void schedule(CoverRecoveryHandler h, int delay, MGOnlineContentsListItem item) {//制限時間タイマー「指定ミリ秒後にメッセージ発行」の設定
			if (!h.hasMessages(1)) {
				Message m = Message.obtain(h, 1, item);
				h.sendMessageDelayed(m,delay);
			}
		}
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				MGOnlineContentsListItem item = (MGOnlineContentsListItem) msg.obj;
				Log.e("PUBLIS", "CoverRecoveryHandler::cover downloading timer is expired!! cid=" + item.contentsId);
				// Clearing the flag lets the next renderBitmap call start a fresh download.
				if(item.isLoading()){
					item.setLoading(false);
				}
			}
		}
		public void cancel(int type) {//タイマーチェック解除の設定
			if (hasMessages(type)){
				removeMessages(type);
			}
		}
	}
}

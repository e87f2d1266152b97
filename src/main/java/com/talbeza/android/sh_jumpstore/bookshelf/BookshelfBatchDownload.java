/*
 * Downloads, one after another, the purchased or free books in a list of content IDs, and
 * estimates whether external storage can hold them. calculateSize turns the downloadable items
 * into a byte estimate, checkDiskSpace passes that estimate to checkAvailableSpace, and
 * downloadBatch starts one download per item through StoreUtils using the managers given to the
 * constructor. IDs that MGContentsManager cannot find are skipped in both the estimate and the
 * download.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.common.DownloadPlan;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.util.FileUtils;

import java.util.List;

public class BookshelfBatchDownload {
	/** 購入・DL管理 */
	public final MGPurchaseContentsManager purchaseManager;

	/** ローカルDB */
	public final MGDatabaseManager databaseManager;

	/** Sdカードにコンテンツファイルを保存するFileManager */
	public final MGFileManager fileManager;

	/** 同期処理 */
	public final SyncManager syncManager;
	
	public final Context context;

	public BookshelfBatchDownload(
					MGPurchaseContentsManager purchaseManager,
					MGDatabaseManager databaseManager,
					MGFileManager fileManager,
					SyncManager syncManager,
					Context context) {
		this.purchaseManager = purchaseManager;
		this.databaseManager = databaseManager;
		this.fileManager = fileManager;
		this.syncManager = syncManager;
		this.context = context;
	}

	/**
	 * リスト内の書籍IDのうちダウンロード可能なものを一括ダウンロードする
	 * @param contentsIds List<String>
	 * @param cancelRequest MGTaskManager.Cancellable
	 */
  public void downloadBatch(final List<String> contentsIds, final MGTaskManager.Cancellable cancelRequest) {
	  int done = 0;
	  for (String id : contentsIds) {
		  // Cancellation is checked before each ID, so a request stops the loop before the next
		  // download starts, not during one.
		  if (cancelRequest.isCancelRequested()) { break; }
		  done++;
		  // done counts every ID reached, including those skipped below, so garbage collection is
		  // requested at the 15th, 30th and every later fifteenth ID.
		  if ((done % 15) == 0) System.gc();
		  
		  final MGOnlineContentsListItem dlb = MGContentsManager.findItem(id);
		  if (dlb == null) { continue; }
		  if (isDownloadable(dlb)) {
			  // The DownloadPlan's first flag comes from whether the content is already viewable.
			  StoreUtils.startDownload(context, dlb, purchaseManager, databaseManager, syncManager, null, new DownloadPlan(MGContentsManager.isViewableContent(id), true, false),
	                  false, false,
	                  fileManager, null, true, false, null, MGPurchaseContentsManager.PurchaseProcess.NONE);

		  }
	  } // for

  }

	public ConditionType checkDiskSpace(final List<String> contentsIds) {
		final long sum = calculateSize(contentsIds);
		final ConditionType ret = checkAvailableSpace(sum);
		// Both branches yield ret, so the result is exactly what checkAvailableSpace returns for
		// the estimate.
		return (ConditionType.CONDITION_OK == ret) ? ConditionType.CONDITION_OK : ret;
	}
	
	public long calculateSize(final List<String> contentsIds){
		// The counters are int but are multiplied by long constants, so the total is computed as a
		// long: 3 small and 2 large items give 15728640 + 104857600 = 120586240 bytes.
		int large = 0;
		int small = 0;
		for (String id : contentsIds) {
			final MGOnlineContentsListItem dlb = MGContentsManager.findItem(id);
			if (null == dlb) { continue; }
			if (!isDownloadable(dlb)) { continue; }
			if (dlb.isComicOrMagazine())	
				large++;
			else
				small++;
		}
		// 1件あたり 5MB / 50MB として見積もる
		return small * 5242880L + large * 52428800L;
	}
	
	public final boolean isDownloadable(final MGOnlineContentsListItem dlb) {
		// An item qualifies only when none of the status bits in mask 223 are set and it is either
		// purchased or free.
		return (!dlb.matchesStatusMaskSafe(223))
			 && (dlb.isPurchased() || dlb.isFree());
	}

	enum ConditionType {
		CONDITION_OK,
		CONDITION_NG_DISK_SPACE_SHORTAGE,
		CONDITION_FATAL_NG_DISK_SPACE_TOO_SHORTAGE,
	}

	/**
	 * 必要な空き容量があるかを判定する。空きが 10MB 以下なら致命的な不足とする。
	 */
	public ConditionType checkAvailableSpace(final long required) {
		// The semaphore is taken before the read lock, and both are released in reverse order in
		// finally, so an exception during the space check never leaves either one held.
		MGFileManager.fileSemaphore.acquireUninterruptibly();
		boolean ok;
		MGFileManager.readLock.lock();
		try {
			ok = FileUtils.hasSpaceFor(MGFileManager.externalStoragePaths[0], required);
		} finally {
			MGFileManager.readLock.unlock();
			MGFileManager.fileSemaphore.release();
		}
		if (ok) {
			return ConditionType.CONDITION_OK;
		} else {
		    // Reached only when the required space is missing; a reported size of 8388608 bytes
		    // gives the fatal result, and 20971520 bytes gives the plain shortage.
		    final long remaining = MGFileManager.getExternalStorageSize();
			if (remaining <= 10485760L) {
				return ConditionType.CONDITION_FATAL_NG_DISK_SPACE_TOO_SHORTAGE;
			} else {
				return ConditionType.CONDITION_NG_DISK_SPACE_SHORTAGE;
			}
		}
	}
}

/*
 * Carries one notification through java.util.Observable: observerType tells the receiver which of
 * the payload fields to read, and the other payload fields may be null. For example,
 * NetworkConnection sends NETWORK_CONNECTION_OBSERVER with networkConnectionInfo filled in. Its
 * contents observer reads contentsListReceivedInfo only after checking for
 * CONTENTS_LIST_RECEIVED_OBSERVER. The nested classes are plain holders: most expose public
 * mutable fields, while the contents-list, bookshelf and offline-bookshelf payloads are fixed at
 * construction.
 */
package com.talbeza.android.sh_jumpstore.common;

import java.util.ArrayList;
import java.util.List;

public class ObserverNotificationInfo {
	public static class GetImageTaskInfo {
		public enum GetImageTaskNotificationType {
			TASK_BEGIN, // GetImageTaskが実行開始
			TASK_END, // GetImageTaskの実行が終了
		}
		public GetImageTaskNotificationType notificationType;
		public GetImageTaskInfo(GetImageTaskNotificationType inNotificationType) {
			notificationType = inNotificationType;
		}
	}
	public static class BookShelfUpdateInfo {
		public final MGContentsManager.UpdateBookShelfNotificationType updateType;
		public BookShelfUpdateInfo(MGContentsManager.UpdateBookShelfNotificationType inUpdateType,
				MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result inResult) {
			// inResultは使用しない
			updateType = inUpdateType;
		}
	}
	public static class OfflineBookShelfUpdateInfo {
		public final String identifier;
		public OfflineBookShelfUpdateInfo(String inIdentifier) {
			identifier = inIdentifier;
		}
	}
	public static class ContentsListReceivedInfo {
		public final boolean fromCache;
		public final boolean hasMore;
		public final boolean succeeded;
		public final boolean refreshed;
		/**
		 * NetworkConnection treats requestType 7 with hasMore false, succeeded true and fromCache
		 * false as the end of a full network fetch.
		 */
		public final int requestType;
		public ContentsListReceivedInfo(boolean inFromCache, boolean inHasMore, boolean inSucceeded, boolean ref, int type) {
			fromCache = inFromCache;
			hasMore = inHasMore;
			succeeded = inSucceeded;
			refreshed = ref;
			requestType = type;
		}
	}
	public static class ContentsStatusInfo {
		public ContentsListStatus.ContentsStatus contentsStatus;
		public String contentsKey;
	}
	public static class DownloadingInfo {
		public enum NotifyType {
			DOWNLOADINGINFO_DOWNLOADING, // ダウンロード中
			DOWNLOADINGINFO_DOWNLOADED, // ダウンロード完了
			DOWNLOADINGINFO_DOWNLOAD_START_FILE, // 個々のファイルのダウンロード開始
			DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE // 個々のファイルのダウンロード完了
		}
		public NotifyType notifyType = null;
		public int progress = 0;
		public String contentsId = null;
		public String fileName = null;
		public boolean finished = false;
		/** 0 when the download (or the file) finished without error, else its error code. */
		public int resultCode = 0;
		public int fileIndex = -1;

		/**
		 * Compares every field except resultCode, so two events that differ only in error code are
		 * equal. Strings are compared by value, and null matches only null.
		 */
		public boolean isSameAs(DownloadingInfo inAnother) {
			if (inAnother == null) {
				return false;
			}
			boolean result = true;
			result = result && (this.notifyType == inAnother.notifyType);
			result = result && (this.progress == inAnother.progress);
			result = result && (this.finished == inAnother.finished);
			result = result && (this.fileIndex == inAnother.fileIndex);
			result = result
					&& (this.contentsId == null ? inAnother.contentsId == null
					: this.contentsId.equals(inAnother.contentsId));
			result = result
					&& (this.fileName == null ? inAnother.fileName == null
					: this.fileName.equals(inAnother.fileName));
			return result;
		}

		@Override
		public boolean equals(Object inObject) {
			if (this == inObject) {
				return true;
			}
			if ((inObject instanceof DownloadingInfo) == false) {
				return false;
			}
			// equals delegates to isSameAs, so resultCode is ignored here as well.
			return isSameAs((DownloadingInfo) inObject);
		}

		@Override
		public int hashCode() { // equalsを上書きした為追加する
			// Hashes the same six fields that isSameAs compares, so equal objects get equal
			// hashes. finished maps true to 0 and false to 1, which is still consistent.
			int result = 1;
			result = 31 * result + (notifyType == null ? 0 : notifyType.hashCode());
			result = 31 * result + progress;
			result = 31 * result + (finished ? 0 : 1);
			result = 31 * result + fileIndex;
			result = 31 * result + (contentsId == null ? 0 : contentsId.hashCode());
			result = 31 * result + (fileName == null ? 0 : fileName.hashCode());
			return result;
		}
	}

	public static class DownloadServiceInfo {
		public ArrayList<String> downloadingKeys = new ArrayList<String>(); // download item ids
	}
	public static class NetworkConnectionInfo {
		public enum NotifyType {
			AUTH_RESULT, // 認証結果
			UPDATE_CONTENTS_RESULT, // コンテンツ更新結果
			UPDATE_NEWS_RESULT, // RSS更新結果
			NETWORK_CONNECTED, //ネットワークが接続された
			NETWORK_DISCONNECTED; //ネットワークが切断された
		}
		public NotifyType notifyType = null;
		public boolean succeeded = false;
		/**
		 * Stays -1 unless it is set. NetworkConnection fills it for AUTH_RESULT and
		 * UPDATE_CONTENTS_RESULT, and sets succeeded only for UPDATE_CONTENTS_RESULT.
		 */
		public int resultCode = -1;
	}

	public static class UpdateSubscriptionInfo {
		public List<String> subscriptionIds;
	}
	public enum ObserverType {
		NETWORK_CONNECTION_OBSERVER, // ネットワーク接続
		DOWNLOADING_OBSERVER, // コンテンツダウンロード通知
		CONTENTS_STATUS_CHANGED_OBSERVER, // ContentsStatusの変化
		GET_IMAGE_TASK_OBSERVER, // GetImageTaskの開始・終了
		CONTENTS_LIST_RECEIVED_OBSERVER,//コンテンツリスト受信
		BOOKSHELF_UPDATE_OBSERVER,
		OFFLINE_BOOKSHELF_UPDATE_OBSERVER,
		UPDATE_SUBSCRIPTION_INFO_OBSERVER, //サブスクリプション情報が更新された
		MOVE_CONTENT_LIST_DATA_TO_NEW_DB_OBSERVER
	}
	/**
	 * Null until the sender sets it. Receivers compare it before reading a payload field, because
	 * the payload fields start out null.
	 */
	public ObserverType observerType = null;
	public NetworkConnectionInfo networkConnectionInfo;
	public DownloadingInfo downloadingInfo;
	public ContentsStatusInfo contentsStatusInfo;
	public GetImageTaskInfo getImageTaskInfo;
	public ContentsListReceivedInfo contentsListReceivedInfo;
	public BookShelfUpdateInfo bookShelfUpdateInfo;
	public OfflineBookShelfUpdateInfo offlineBookShelfUpdateInfo;
	public UpdateSubscriptionInfo updateSubscriptionInfo;
}

/*
 * Requests content lists from the server on background threads and returns the results to one
 * listener. Each fetch method starts a thread at minimum priority. The thread builds a URL from
 * buildAidOrderUrl plus query parameters, sends it, and replaces a null response with an "L08"
 * error response. handleResponse then either reports to the listener or, when the result code maps
 * to -5, re-authenticates through the account manager and repeats the same fetch through an
 * AcquiringLauncher. retry_count is shared by all fetches on one instance and is reset by any
 * result that does not map to -5.
 */
package com.talbeza.android.sh_jumpstore.common.connect;

import android.util.Log;
import android.util.Pair;

import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.util.GeneralWebApiParamCreater;

import java.util.LinkedHashMap;

/**
 * 軽量コンテンツ情報リストを取得するコネクター
 */
public class LightContentsListConnect {
	/**
	 * Each launcher captures the original arguments, so after re-authentication the identical
	 * request can be repeated on a new thread.
	 */
	interface AcquiringLauncher {
		void launch();
	}

	public final MGAccountManager mAccountManager;

	public MGTaskManager.ContentsAcquiringListener mListener;
	/**
	 * This counter is read and written from the worker threads and from the authentication
	 * callback, which is why it is volatile.
	 */
	public volatile int retry_count = 0;

	public LightContentsListConnect(MGAccountManager accountManager) {
		mAccountManager = accountManager;
	}

	public void setListener(MGTaskManager.ContentsAcquiringListener listener) {
		this.mListener = listener;
	}

	public void fetchContentsPage(final String aid, final String ver,
							final String url, final String order,
							final int offset, final int limit) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final AcquiringLauncher l = new AcquiringLauncher() {
					@Override
					public void launch() {
						// Calls the same method again on this instance, so the retry count carries
						// over into the repeated attempt.
						fetchContentsPage(aid, ver, url, order, offset, limit);
					}
				};

				StringBuilder sb = ConnectV2Contents.buildAidOrderUrl(url, aid, order);
				sb.append("&page=").append(offset).append("&per_page=").append(limit);
				MGConnectionManager.MGResponse response = MGConnectionManager.sendRequest(sb.toString(),
						null, true, true, -1, -1);
				if (response == null) {
					// Substituting "L08" makes sure handleResponse always gets a non-null response
					// with a result code.
					response = createErrorResponse("L08");
				}
				handleResponse(response, l);
			}
		};
		Thread thread = new Thread(runnable);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	public void fetchSubContents(final String aid, final String ver,
						  final String url, final String order,
						  final int offset, final int limit,
						  final String serialName) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final AcquiringLauncher l = new AcquiringLauncher() {
					@Override
					public void launch() {
						fetchSubContents(aid, ver, url, order, offset, limit, serialName);
					}
				};
				StringBuilder sb = ConnectV2Contents.buildAidOrderUrl(url, aid, order);
				LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

				// The tag filter is added only when a searchable tag group is configured and both
				// its display name and its tag value are non-null.
				Pair<SLIM_CONFIG.TagGroupType,String> conf = SLIM_CONFIG.searchableTagGroup;
				if(null != conf) {
					String tagGroup = null == conf.first ? null : conf.first.getDisplayName();
					String tagName = conf.second;
					if(null != tagGroup && null != tagName)
						params.put(tagGroup, tagName);
				}

				String paramStr = GeneralWebApiParamCreater.createParams(params);
				if(null != paramStr) {
					sb.append("&tags=").append(paramStr);
				}

				// serialName is appended as given, so the caller must encode it first.
				sb.append("&serial_name=").append(serialName);
				sb.append("&page=").append(offset).append("&per_page=").append(limit);
				sb.append("&type=sub");
				MGConnectionManager.MGResponse response = MGConnectionManager.sendRequest(sb.toString(),
						null, true, true, -1, -1);
				if (response == null) {
					response = createErrorResponse("L08");
				}
				handleResponse(response, l);
			}
		};
		Thread thread = new Thread(runnable);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	public void fetchContentsByFilter(final String aid, final String ver,
							   final String url,
							   final String tags, final String authors, final String serialName,
							   final String order,
							   final int offset, final int limit,
							   final String extraParams,
							   final Integer withinDaysFromStartDate,
							   final Integer withinDaysBefireStopDate) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final  AcquiringLauncher l = new AcquiringLauncher() {
					@Override
					public void launch() {
						fetchContentsByFilter(aid, ver, url, tags, authors, serialName, order, offset, limit,
								extraParams, withinDaysFromStartDate, withinDaysBefireStopDate);
					}
				};

				StringBuilder sb = ConnectV2Contents.buildAidOrderUrl(url, aid, order);
				MGConnectionManager.MGResponse response;
				String authorsParam = authors;

				// このURLでは作者を指定しない
				if(url.startsWith(MGConnectionManager.NO_AUTHORS_URL_PREFIX)) {
					authorsParam = null;
				} else if (tags == null && authorsParam == null && serialName == null && !url.contains("/issues")) {
					Log.e("PUBLIS", "ConnectV2Contents : connectGetV2LightContentsList() tags, authors and series name is null");
					response = new MGConnectionManager.MGResponse();
					handleResponse(response, l);
					return;
				}

				if(null != tags) sb.append("&tags=").append(tags);
				if(null != authorsParam) sb.append("&authors=").append(authorsParam);
				if(null != serialName) sb.append("&serial_name=").append(serialName);

				if (null != extraParams) {
					// extraParams is sent as the excluded-tags value exactly as it was built by
					// the caller.
					sb.append("&excluded_tags=").append(extraParams);
				}
				if(null != withinDaysFromStartDate) {
					sb.append("&within_days_from_start_date=").append(withinDaysFromStartDate);
				}
				if(null != withinDaysBefireStopDate) {
					sb.append("&within_days_before_stop_date=").append(withinDaysBefireStopDate);
				}
				
				response = MGConnectionManager.sendRequest(sb.toString(), null, true, true, -1, -1);
				if (response == null) {
					response = createErrorResponse("L08");
				}
				handleResponse(response, l);
			}
		};
		Thread thread = new Thread(runnable);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	public final MGConnectionManager.MGResponse createErrorResponse(String errorCode) {
		MGConnectionManager.MGResponse res = new MGConnectionManager.MGResponse();
		res.resultCode = errorCode;
		return res;
	}

	public final void handleResponse(MGConnectionManager.MGResponse response, final AcquiringLauncher launcher) {
		// Retries happen while retry_count is 0 to 3, and each one increments it. A fifth
		// consecutive -5 finds it at 4 and gives the listener the error with a null body.
		int errCode = MGConnectionManager.getResultCode(response.resultCode);
		if(errCode != -5) {
			retry_count = 0;
			MGTaskManager.ContentsAcquiringListener listener = mListener;
			if(null != listener) {
				listener.onContentsAcquired(errCode, response.body);
			}
		}else {
			// エラーコード -5 の場合は最大4回まで再認証してリトライする
			if(retry_count > 3){
				MGTaskManager.ContentsAcquiringListener listener = mListener;
				if (null != listener) {
					listener.onContentsAcquired(errCode, null);
				}
			} else {
				retry_count++;
				mAccountManager.enqueueAuth(
						mAccountManager.getAccount(), mAccountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
							@Override
							public boolean onError(int status, String tokenType) {
								return false;
							}

							@Override
							public void onResult(boolean result, int statusCode, String tokenType) {

								// When authentication fails, the listener gets the authentication
								// status code rather than errCode, and a null body.
								if (result) {
									launcher.launch();
								} else {
									MGTaskManager.ContentsAcquiringListener listener = mListener;
									if (null != listener) {
										listener.onContentsAcquired(statusCode, null);
									}
								}
							}
						}
				);
			}
		}
	}
}

/*
 * Runs the work-information API calls off the UI thread and reports results through the listener
 * interfaces declared here. Most request methods build an AsyncTask whose doInBackground checks
 * connectivity, calls MGConnectionManager and maps the HTTP status with getResultCode. Its
 * onPostExecute then delivers one success or failure callback on the UI thread. Result state such
 * as the WorksInfoConnectResult and the parsed data lives in fields of each anonymous task:
 * doInBackground writes them and onPostExecute reads them after it completes. getWorkData wraps
 * requestWorkData to turn a null work into a failure, and both getWorksEpisodeList overloads
 * funnel into requestWorksEpisodeList.
 */
package com.talbeza.android.sh_jumpstore.common.connect;

import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.WorksInfo.EpisodeData;
import com.talbeza.android.sh_jumpstore.common.WorksInfo.VolumeData;
import com.talbeza.android.sh_jumpstore.common.WorksInfo.WorkData;
import com.talbeza.android.sh_jumpstore.common.WorksInfoConnectTools;
import com.talbeza.android.sh_jumpstore.common.connect.gson.WorkDataShowForGson;
import com.talbeza.android.sh_jumpstore.common.connect.gson.WorkEpisodeForGson;
import com.talbeza.android.sh_jumpstore.store.model.RankingData;
import com.talbeza.android.sh_jumpstore.store.model.SeriesEndItem;
import com.talbeza.android.sh_jumpstore.store.model.SeriesItem;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 各種通信(作品情報取得系)処理のSingletonクラス.
 */
public class WorksInfoConnect {

	/** シングルトンのインスタンス. */
	public static final WorksInfoConnect instance = new WorksInfoConnect();

	/** 処理の結果. */
	public static enum WorksInfoConnectResult {
		/**
		 * Set by the search once a code 0 response is parsed, and by WorksInfoConnectWorkListTask
		 * on code 0, where an empty list can still send it to onFailure; callers should read it
		 * together with the status code.
		 */
		RESULT_OK,
		/**
		 * Set when MGConnectionManager reports no network; the accompanying code then comes from
		 * getResultCode("L08") rather than from a response.
		 */
		RESULT_FAILED_OFFLINE,
		/**
		 * Starting value of each task's result field, so any nonzero status not matched by a more
		 * specific case is reported with this value.
		 */
		RESULT_FAILED_HTTP_ERROR,
		/**
		 * Used for rejected arguments, for a code 0 response that yields no data, and for the
		 * result code -39.
		 */
		RESULT_FAILED_NO_WORK_DATA,
	}

	/** 作品情報取得リクエスト実行結果のコールバック. */
	abstract public static interface GetWorkDataListener {
		/**
		 * Receives a single work; WorkDataListListenerAdapter feeds it the first entry of a list
		 * result.
		 */
		public abstract void onSuccess(int actualStatusCode, WorkData workData);
		public abstract void onFailure(WorksInfoConnectResult result, int actualStatusCode);
	}

	/** 作品情報取得リクエスト実行結果のコールバック. */
	abstract public static interface GetWorkDataShowListListener {
		/**
		 * Receives one work from requestWorkData, where onSuccess is reached only with code 0.
		 */
		public abstract void onSuccess(int actualStatusCode, WorkData workdata);
		public abstract void onFailure(WorksInfoConnectResult result, int actualStatusCode);
	}

	/**
	 * 作品情報取得APIを非同期に呼び出す.
	 * @param workstoken 取得したい作品の識別子
	 * @param listener コールバック
	 */
	public void getWorkData(String workstoken, final GetWorkDataShowListListener listener) {
		// Delegates with forceRefresh set to false.
		this.getWorkData(workstoken, listener, false);
	}

	/**
	 * 作品情報取得APIを非同期に呼び出す.
	 * 取得結果がnullの場合は失敗としてコールバックする.
	 * @param workstoken 取得したい作品の識別子
	 * @param listener コールバック
	 * @param forceRefresh trueなら強制的に再取得する
	 */
	public void getWorkData(String workstoken, final GetWorkDataShowListListener listener, boolean forceRefresh) {
		// Unlike requestWorkData, this check lets an empty token through; that token is then
		// rejected one level down with the same result and code.
		if(workstoken == null || listener == null) {
			Log.e("PUBLIS", "WorksInfoConnect:requestGetWorkData some parameters are invalid");
			// Without a listener there is nobody to notify, so the call only logs and returns.
			if(listener != null)
				listener.onFailure(WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA, -1);
			return;
		}

		// The wrapping listener forwards failures unchanged and checks successes for a null work
		// before passing them on.
		this.requestWorkData(workstoken, new GetWorkDataShowListListener() {
			@Override
			public void onSuccess(int actualStatusCode, WorkData workdata) {
				// A null work is reported as onFailure with a null result and code -1, so the
				// caller's onFailure must accept a null enum value.
				if(workdata == null) {
					listener.onFailure(null, -1);
					return;
				}
				listener.onSuccess(actualStatusCode, workdata);
			}

			@Override
			public void onFailure(WorksInfoConnectResult result, int actualStatusCode) {
				listener.onFailure(result, actualStatusCode);
			}
		}, forceRefresh);
	}

	/**
	 * 作品情報取得APIを非同期に呼び出す.
	 * @param workstoken 取得したい作品の識別子
	 * @param listener コールバック
	 * @param forceRefresh trueなら強制的に再取得する
	 */
	public void requestWorkData(final String workstoken, final GetWorkDataShowListListener listener, final boolean forceRefresh) {
		// Null and empty tokens are both rejected here and reported as RESULT_FAILED_NO_WORK_DATA
		// with code -1, without starting a task.
		if(workstoken == null || workstoken.isEmpty() || listener == null) {
			Log.e("PUBLIS", "WorksInfoConnect:requestGetWorkDataList some parameters are invalid");
			if(listener != null)
				listener.onFailure(WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA, -1);
			return;
		}

		// The result and wd fields carry state from doInBackground to onPostExecute, which
		// AsyncTask runs in that order on different threads.
		new AsyncTask<Void, Void, Integer>() {
			public WorksInfoConnectResult result = WorksInfoConnectResult.RESULT_FAILED_HTTP_ERROR;
			public WorkData wd = null;
			@Override
			public Integer doInBackground(Void... params) {
				int actualStatusCode;
				// When offline, the request is skipped entirely and result becomes
				// RESULT_FAILED_OFFLINE.
				if(MGConnectionManager.isNetworkOffline()) {
					result = WorksInfoConnectResult.RESULT_FAILED_OFFLINE;
					actualStatusCode = MGConnectionManager.getResultCode("L08");
				} else {
					MGConnectionManager.MGResponse response = MGConnectionManager.requestWorkDataShow(SLIM_CONFIG.productCode, workstoken, forceRefresh);
					// A null response becomes an empty MGResponse so getResultCode always receives
					// a statusCode.
					if(response == null)
						response = new MGConnectionManager.MGResponse();

					actualStatusCode = MGConnectionManager.getResultCode(response.statusCode);
					// Only code 0 is parsed; any other code keeps RESULT_FAILED_HTTP_ERROR unless
					// it is -39.
					if(actualStatusCode == 0) {
						// 作品情報のJSONを解析してWorkDataを構築する
						WorkDataShowForGson showJson = null;
						if(response.body == null) {
							Log.e("PUBLIS", "WorksInfoConnectTools::parseWorkDataShowJson() dataSrc is null.");
						} else {
							// A decoding or parse error is printed and leaves showJson null, which
							// is later treated the same as a missing body.
							try {
								String json = new String(response.body, "UTF-8");
								showJson = new Gson().fromJson(json, WorkDataShowForGson.class);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							} catch (JsonParseException e) {
								e.printStackTrace();
							}
						}

						if(showJson != null) {
							// 空文字列の項目はnullとして扱う
							String workIdToken = showJson.work_id_token;
							// Each optional text field follows the same empty-to-null rule, so a
							// title of "" reaches WorkData as null and consumers need to test only
							// for null.
							if(workIdToken != null && workIdToken.isEmpty())
								workIdToken = null;
							String title = showJson.title;
							if(title != null && title.isEmpty())
								title = null;
							String titlePronunciation = showJson.title_pronunciation;
							if(titlePronunciation != null && titlePronunciation.isEmpty())
								titlePronunciation = null;
							String description = showJson.description;
							if(description != null && description.isEmpty())
								description = null;
							boolean concluded = showJson.concluded;
							String landscapeImageUrl = null;
							// Image URLs are taken only when the nested object, its url and a
							// non-empty value all exist; otherwise they stay null.
							if(showJson.landscape_image != null && showJson.landscape_image.url != null
									&& !showJson.landscape_image.url.isEmpty())
								landscapeImageUrl = showJson.landscape_image.url;
							String ppvCoinPriceZeroPeriod = showJson.ppv_coin_price_zero_period;
							if(ppvCoinPriceZeroPeriod != null && ppvCoinPriceZeroPeriod.isEmpty())
								ppvCoinPriceZeroPeriod = null;
							String medalAvailablePeriod = showJson.medal_available_period;
							if(medalAvailablePeriod != null && medalAvailablePeriod.isEmpty())
								medalAvailablePeriod = null;
							String lastSerialVolume = showJson.last_serial_volume;
							if(lastSerialVolume != null && lastSerialVolume.isEmpty())
								lastSerialVolume = null;

							List<String> authorNames = new ArrayList<String>();
							List<String> authorNameKanas = new ArrayList<String>();
							// Names and kana readings are added in pairs, so both lists have the
							// same length and index i in each refers to the same author.
							for(WorkDataShowForGson.Authors author : showJson.authors) {
								authorNames.add(author.name);
								authorNameKanas.add(author.name_kana);
							}

							// custom_fields supplies the color and monochrome tokens, share and
							// banner strings, catchphrase, dndn fields and show_list_from_1st read
							// below.
							WorkDataShowForGson.CustomFields customFields = showJson.custom_fields;
							String colorWorkIdToken = customFields.color_work_id_token;
							if(colorWorkIdToken != null && colorWorkIdToken.isEmpty())
								colorWorkIdToken = null;
							String monochromeWorkIdToken = customFields.monochrome_work_id_token;
							if(monochromeWorkIdToken != null && monochromeWorkIdToken.isEmpty())
								monochromeWorkIdToken = null;
							String shareString = customFields.share_string_jumpplus;
							if(shareString != null && shareString.isEmpty())
								shareString = null;
							String bottomBannerUrl = customFields.bottom_banner_url;
							if(bottomBannerUrl != null && bottomBannerUrl.isEmpty())
								bottomBannerUrl = null;
							String image3Url = null;
							if(showJson.image3 != null && showJson.image3.url != null && !showJson.image3.url.isEmpty())
								image3Url = showJson.image3.url;
							String catchphrase = customFields.catchphrase;
							if(catchphrase != null && catchphrase.isEmpty())
								catchphrase = null;
							String overlayBannerUrl = customFields.overlay_banner_url;
							if(overlayBannerUrl != null && overlayBannerUrl.isEmpty())
								overlayBannerUrl = null;
							String dndnString = customFields.dndn_string;
							if(dndnString != null && dndnString.isEmpty())
								dndnString = null;
							String startDate = showJson.start_date;
							if(startDate != null && startDate.isEmpty())
								startDate = null;
							boolean dndnCompletion = customFields.dndn_completion;
							int episodeCount = showJson.episode_count;
							String imageUrl = null;
							if(showJson.image != null && showJson.image.url != null && !showJson.image.url.isEmpty())
								imageUrl = showJson.image.url;
							boolean showListFrom1st = customFields.show_list_from_1st;
							// シェアバナーのみ未設定時は空文字列とする
							String shareBanner = customFields.dndn_contentspage_share_banner;
							if(shareBanner == null || shareBanner.isEmpty())
								shareBanner = "";

							// The argument order must match the WorkData constructor exactly; many
							// neighbouring parameters are Strings, so swapping two of them would
							// still compile.
							wd = new WorkData(workIdToken, title, titlePronunciation, description, concluded,
									landscapeImageUrl, ppvCoinPriceZeroPeriod, medalAvailablePeriod, lastSerialVolume,
									authorNames, authorNameKanas, colorWorkIdToken, monochromeWorkIdToken, shareString,
									bottomBannerUrl, image3Url, catchphrase, overlayBannerUrl, imageUrl, episodeCount,
									showListFrom1st, dndnString, dndnCompletion, startDate, shareBanner);
						}

						// Covers both a missing body and a failed parse: the code is forced to -1
						// so that onPostExecute takes the failure branch.
						if (wd == null) {
							result = WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA;
							actualStatusCode = -1;
						}
					} else if(actualStatusCode == -39) {
						// Code -39 keeps its own value but is reported as no work data rather than
						// as an HTTP error.
						result = WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA;
					}
				}
				return actualStatusCode;
			}

			@Override
			public void onPostExecute(Integer actualStatusCode) {
				if(actualStatusCode == null) {
					listener.onFailure(WorksInfoConnectResult.RESULT_OK, -1);
					return;
				}

				// Success is decided by the code alone; wd is non-null here, because a code 0
				// response with no work was rewritten to -1 in doInBackground.
				if(actualStatusCode == 0)
					listener.onSuccess(actualStatusCode, wd);
				else
					listener.onFailure(result, actualStatusCode);
			}

		}.execute((Void) null);
	}

	/** 作品情報取得リクエスト実行結果のコールバック. */
	abstract public static interface GetWorkDataListListener {
		/**
		 * Receives a list of works; getWorkDataList and WorksInfoConnectWorkListTask call
		 * onSuccess only with a non-empty list.
		 */
		public abstract void onSuccess(int actualStatusCode, List<WorkData> workDataList);
		public abstract void onFailure(WorksInfoConnectResult result, int actualStatusCode);
	}

	/**
	 * 作品情報取得APIを非同期に呼び出す.
	 */
	public void getWorkDataList(boolean desc, final int offset, final int count,
	                             final GetWorkDataListListener listener) {

		// desc true selects "desc" and false selects "asc" as the sort parameter of the list
		// request.
		final String sort = desc ? "desc" : "asc";
		new AsyncTask<Void, Void, Integer>() {
			public WorksInfoConnectResult result = WorksInfoConnectResult.RESULT_FAILED_HTTP_ERROR;
			public List<WorkData> workDataList = null;
			@Override
			public Integer doInBackground(Void... params) {
				int actualStatusCode;
				if(MGConnectionManager.isNetworkOffline()) {
					result = WorksInfoConnectResult.RESULT_FAILED_OFFLINE;
					actualStatusCode = MGConnectionManager.getResultCode("L08");
				} else {
					MGConnectionManager.MGResponse response = MGConnectionManager.requestWorkDataList(SLIM_CONFIG.productCode, offset, count, sort);
					if(response == null)
						response = new MGConnectionManager.MGResponse();

					actualStatusCode = MGConnectionManager.getResultCode(response.statusCode);
					if(actualStatusCode == 0) {
						// Parsing is delegated to parseWorkDataJson2; a null return is treated
						// like a missing work, with code -1 and RESULT_FAILED_NO_WORK_DATA.
						workDataList = WorksInfoConnectTools.parseWorkDataJson2(response.body);
						if (workDataList == null) {
							result = WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA;
							actualStatusCode = -1;
						}
					} else if(actualStatusCode == -39) {
						result = WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA;
					}
				}
				return actualStatusCode;
			}

			@Override
			public void onPostExecute(Integer actualStatusCode) {
				// A null code, a nonzero code, a null list and an empty list all lead to onFailure
				// with the current result. Only code 0 with at least one work reaches onSuccess.
				if(actualStatusCode == null || actualStatusCode != 0 ||
				   workDataList == null || workDataList.isEmpty())
					listener.onFailure(result, actualStatusCode);
				else
					listener.onSuccess(actualStatusCode, workDataList);
			}

		}.execute();
	}

	/** 巻一覧取得リクエスト実行結果のコールバック. */
	abstract public static interface GetWorksVolumeListListener {
		/**
		 * Receives volumes from WorksVolumeListTask; the list is null when the body is missing or
		 * cannot be parsed.
		 */
		public abstract void onSuccess(int actualStatusCode, List<VolumeData> volumeDataList);
		public abstract void onFailure(int actualStatusCode);
	}

	/** エピソード一覧取得リクエスト実行結果のコールバック. */
	abstract public static interface GetWorksEpisodeListListener {
		/**
		 * Receives episodes from requestWorksEpisodeList. On code 0 the list is null if the body
		 * was missing or unparsable, and episodes without a price are never included.
		 */
		public abstract void onSuccess(int actualStatusCode, List<EpisodeData> episodeDataList);
		public abstract void onFailure(int actualStatusCode);
	}

	/**
	 * エピソード一覧取得APIを巻数指定で非同期に呼び出す.
	 */
	public void getWorksEpisodeList(String workstoken, int volumeNo, final GetWorksEpisodeListListener listener) {
		// A null sort order selects the by-volume request, so the page, pageSize and showFromFirst
		// values passed here (-1, -1, false) are not used.
		requestWorksEpisodeList(null, workstoken, -1, -1, false, volumeNo, listener);
	}

	/**
	 * エピソード一覧取得APIを非同期に呼び出す.
	 */
	public void getWorksEpisodeList(boolean desc, String workstoken, int page, int pageSize, boolean showFromFirst,
									final GetWorksEpisodeListListener listener) {
		// volumeNo is passed as -1 and is unused, because a non-null sort order selects the paged
		// request.
		requestWorksEpisodeList(desc ? "desc" : "asc", workstoken, page, pageSize, showFromFirst, -1, listener);
	}

	/**
	 * エピソード一覧取得APIを非同期に呼び出す.
	 * sortOrderがnullなら巻数指定で取得する.
	 */
	public final void requestWorksEpisodeList(final String sortOrder, final String workstoken, final int page,
									final int pageSize, final boolean showFromFirst, final int volumeNo,
									final GetWorksEpisodeListListener listener) {
		new AsyncTask<Void, Void, MGConnectionManager.MGResponse>() {
			@Override
			public MGConnectionManager.MGResponse doInBackground(Void... params) {
				// The choice of endpoint rests only on sortOrder being null: volumeNo is used only
				// with the by-volume request, and page, pageSize and showFromFirst only with the
				// paged one.
				if(sortOrder == null)
					return MGConnectionManager.requestEpisodeListByVolume(SLIM_CONFIG.productCode, workstoken, volumeNo);
				return MGConnectionManager.requestEpisodeList(SLIM_CONFIG.productCode, workstoken, sortOrder, page, pageSize, showFromFirst);
			}

			@Override
			public void onPostExecute(MGConnectionManager.MGResponse response) {
				if(response == null)
					response = new MGConnectionManager.MGResponse();

				int actualStatusCode = MGConnectionManager.getResultCode(response.statusCode);
				// A nonzero code returns early; the parsing below runs in onPostExecute and
				// therefore on the UI thread.
				if(actualStatusCode != 0) {
					listener.onFailure(actualStatusCode);
					return;
				}

				List<EpisodeData> episodeDataList = null;
				if(response.body == null) {
					Log.e("PUBLIS", "WorksInfoConnectTools::parseWorksEpisodeListJson() dataSrc is null.");
				} else {
					WorkEpisodeForGson episodeJson = null;
					try {
						String json = new String(response.body, "UTF-8");
						episodeJson = new Gson().fromJson(json, WorkEpisodeForGson.class);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (JsonParseException e) {
						e.printStackTrace();
					}

					if(episodeJson != null) {
						List<EpisodeData> list = new ArrayList<EpisodeData>();
						// Each tag map contributes only the first key of its keySet, or null when
						// the tags, the map or its entries are missing.
						for(WorkEpisodeForGson.EpisodeContents contents : episodeJson.contents) {
							WorkEpisodeForGson.Tags tags = contents.tags;
							String caUrlLink = null;
							if(tags != null && tags.ca_url_link != null && tags.ca_url_link.size() != 0)
								caUrlLink = (String) tags.ca_url_link.keySet().toArray()[0];
							String includedVolumeContent = null;
							if(tags != null && tags.included_volume_content != null
									&& tags.included_volume_content.size() != 0)
								includedVolumeContent = (String) tags.included_volume_content.keySet().toArray()[0];

							// 価格の無いエピソードは除外する
							Integer price = contents.price_in_coin_for_ppv;
							if(price != null) {
								// 名前の"[...]"部分とその後ろを分けて取り出す
								String name = contents.name;
								// For a name "[12]Title" this gives bracketText "12" and
								// displayName "Title". Text before "[" is kept in neither part,
								// and a name lacking either bracket keeps bracketText null with
								// the whole name displayed.
								int open = name.indexOf("[");
								int close = name.indexOf("]");
								String bracketText;
								String displayName;
								if(open >= 0 && close >= 0) {
									bracketText = name.substring(open + 1, close);
									displayName = name.substring(close + 1);
								} else {
									bracketText = null;
									displayName = name;
								}
								// The page totals from the response envelope are copied into every
								// episode, and the unsplit name is kept alongside the two parts.
								list.add(new EpisodeData(episodeJson.total_entries, episodeJson.total_pages,
										contents.serial_volume, contents.content_id, contents.cover_url, bracketText,
										displayName, price.intValue(), contents.is_new, contents.is_free,
										contents.free_to_ppv_until, contents.update_notification_date,
										contents.reward_coin_of_reading, name, caUrlLink, includedVolumeContent));
							}
						}
						episodeDataList = list;
					}
				}
				// Code 0 always ends in onSuccess, even when episodeDataList is null because of a
				// missing or unparsable body.
				listener.onSuccess(actualStatusCode, episodeDataList);
			}

		}.execute();
	}

	/** 作品検索(シリーズ単位)通信結果のコールバック. */
	abstract public static interface GetSeriesListForSearchListener {
		/**
		 * Receives series items; onSuccess is called only with code 0 and at least one item.
		 */
		public abstract void onSuccess(int actualStatusCode, List<SeriesItem> resultSeriesList);
		public abstract void onFailure(WorksInfoConnectResult result, int actualStatusCode);
	}

	/**
	 * 作品検索(シリーズ単位結果)APIを非同期に呼び出す.
	 * @param authorName 著者名
	 * @param workTitle 作品タイトル
	 * @param offset オフセット位置
	 * @param count 取得件数
	 * @param listener 実行結果のコールバック
	 */
	public void searchSeriesList(final String authorName, final String workTitle,
								 final int offset, final int count, final GetSeriesListForSearchListener listener) {
		// Offset and count must be 1 or more. Invalid arguments, a missing listener, or a search
		// with neither author nor title all return after logging, with no callback at all.
		if(offset < 1 || count < 1 || listener == null) {
			Log.e("PUBLIS", "WorksInfoConnect:requestGetSeriesListForSearch some parameters are invalid");
			return;
		}
		if(authorName == null && workTitle == null) {
			Log.e("PUBLIS", "WorksInfoConnect:requestGetSeriesListForSearch search input is null");
			return;
		}

		new AsyncTask<Void, Void, Integer>() {
			public WorksInfoConnectResult result = WorksInfoConnectResult.RESULT_FAILED_HTTP_ERROR;
			public List<SeriesItem> seriesItems = null;
			@Override
			public Integer doInBackground(Void... params) {
				int responseCode;
				if(MGConnectionManager.isNetworkOffline()) {
					// オフライン時は失敗結果を設定する
					result = WorksInfoConnectResult.RESULT_FAILED_OFFLINE;
					responseCode = MGConnectionManager.getResultCode("L08");
				} else {
					// 通信実行
					MGConnectionManager.MGResponse mgResponse = MGConnectionManager.requestSeriesSearch(SLIM_CONFIG.productCode, "3.5.5", authorName, workTitle, offset, count);
					// A null response becomes an empty MGResponse so getResultCode still receives
					// a statusCode.
					if (mgResponse==null) mgResponse = new MGConnectionManager.MGResponse();
					// A nonzero code returns immediately, leaving result at
					// RESULT_FAILED_HTTP_ERROR for onPostExecute.
					responseCode = MGConnectionManager.getResultCode(mgResponse.statusCode);

					// ステータスコード判定
					if(responseCode != 0)
						return responseCode;

					// 結果(作品単位)を取得しWorkDataに構築
					List<WorkData> response = WorksInfoConnectTools.parseWorkDataJson2(mgResponse.body);
					// RESULT_OK is set before the conversion and is replaced below when no item
					// results.
					result = WorksInfoConnectResult.RESULT_OK;

					// 結果(作品単位)をシリーズ項目に変換
					List<SeriesItem> items = null;
					if(response != null && !response.isEmpty()) {
						items = new ArrayList<SeriesItem>(response.size());
						for(WorkData workData : response) {
							// Null entries from the parser are skipped, so items can be shorter
							// than response.
							if (workData == null)
								continue;
							// Authors are joined with "/", so names A and B give "A/B".
							StringBuilder sb = new StringBuilder();
							for(String k : workData.authorNames) {
								if(sb.length() != 0)
									sb.append("/");
								sb.append(k);
							}

							SeriesItem item = new SeriesItem(workData.getWorkIdToken(), workData.getImageUrl(),
									workData.getTitle(), sb.toString(), workData.getTitlePronunciation(),
									workData.getDescription());
							items.add(item);
						}
						seriesItems = items;
					}

					// 結果が空なら作品データなしとする
					if(seriesItems == null || seriesItems.isEmpty())
						result = WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA;
				}
				return responseCode;
			}

			@Override
			public void onPostExecute(Integer actualStatusCode) {
				// Besides a nonzero code, code 0 with no items also fails; the result is then
				// RESULT_FAILED_NO_WORK_DATA.
				if(actualStatusCode != 0 ||
				   seriesItems == null || seriesItems.isEmpty()) {
					listener.onFailure(result, actualStatusCode);
					return;
				}

				listener.onSuccess(actualStatusCode, seriesItems);
			}

		}.execute((Void) null);
	}

	/** 完結作品情報取得リクエスト実行結果のコールバック. */
	abstract public static interface GetSeriesEndListListener {
		/**
		 * Receives completed-series items from WorksInfoConnectSeriesEndTask; the list is null
		 * when the body is missing or cannot be parsed.
		 */
		public abstract void onSuccess(int actualStatusCode, List<SeriesEndItem> seriesEndDataList);
		public abstract void onFailure(int actualStatusCode);
	}

	/** ランキング情報取得リクエスト実行結果のコールバック. */
	abstract public static interface GetRankingDataListener {
		/**
		 * Receives ranking data from RankingDataTask; onSuccess can carry null data when the body
		 * is missing or cannot be parsed.
		 */
		public abstract void onSuccess(int actualStatusCode, RankingData rankingData);
		public abstract void onFailure(int actualStatusCode);
	}
}

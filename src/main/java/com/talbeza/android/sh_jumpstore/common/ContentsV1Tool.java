/*
 * Streams a V1 content JSON file, converts each entry into a list item plus a database record, and
 * hands them batch by batch to a ContentsAdditionProcess, which decides how the list, caches and
 * database are updated. addV1ContentsAndDeleteDbIfNecessary reads the contents array in batches of
 * batchSize. parseContents2 validates and converts each entry, and saveContentsToDb first runs the
 * process on the contents list under the manager's lock, then in a database write transaction. The
 * first batch carries needToDoRemainingTask as true, which the process implementations use to
 * clear stored contents once before inserting. The public entry points differ only in the process
 * they supply and the arguments they pass.
 */
package com.talbeza.android.sh_jumpstore.common;

import app.common.util.log.LogHelper;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.util.UserContentsJsonTools;
import com.talbeza.android.sh_jumpstore.util.SearchUtils;
import com.talbeza.android.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.json.JSONException;

/* MGContentsManager と連携しつつ、V1 形式のコンテンツデータの解析と DB 更新処理を提供するクラス */
public class ContentsV1Tool {
	public final Gson gson = new Gson();
	/**
	 * Each contents element is parsed as a generic Map<String, Object>; with this type Gson turns
	 * JSON numbers into Double and nested objects into maps, which is why parseContents2 casts
	 * numeric fields to Double.
	 */
	public final Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
	/* MGContentsManager とやりとりする際に必要 */
	public final MGContentsManager contentsManager;
	public final MGDatabaseManager databaseManager;
	public final OnlineContentsItemCache onlineContentsItemCache;
	/**
	 * Handed, together with writeLock, to every MGOnlineContentsListItem created by
	 * parseContents2.
	 */
	public final ReentrantReadWriteLock.ReadLock readLock;
	public final ReentrantReadWriteLock.WriteLock writeLock;

	/* MGOnlineContentsListItem の生成時に渡すカバー画像のレンダラ */
	public final MGOnlineContentsListItem.CoverBitmapRendere coverBitmapRenderer;

	public ContentsV1Tool(MGContentsManager contentsManager, MGDatabaseManager databaseManager, OnlineContentsItemCache onlineContentsItemCache, ReentrantReadWriteLock.ReadLock readLock, ReentrantReadWriteLock.WriteLock writeLock, MGOnlineContentsListItem.CoverBitmapRendere coverBitmapRenderer) {
		this.contentsManager = contentsManager;
		this.databaseManager = databaseManager;
		this.onlineContentsItemCache = onlineContentsItemCache;
		this.readLock = readLock;
		this.writeLock = writeLock;
		this.coverBitmapRenderer = coverBitmapRenderer;
	}

	// contents 配列から一度にまとめて解析するコンテンツ数
	public static final int batchSize = MGContentsManager.PAGE_LIMIT;

	/**
	 * パラメータの V1 形式の JSON からコンテンツデータを取り出して、online contents list を更新します。
	 * この関数は JsonReader を利用して JSON解析・DB更新処理 を行うため、コンテンツ数が多い場合でもメモリ使用量が抑えられます。
	 * contents 配列は batchSize 件ずつ解析し、その都度コンテンツリストと DB を更新します。
	 * 処理が終わると JSON ファイルは削除されます。
	 * @param path	V1 形式の JSON が入っているテンポラリファイルのパス
	 * @param process	解析した MGOnlineContentsListItem の渡し先
	 */
	public final MGContentsManager.UpdateDbResult addV1ContentsAndDeleteDbIfNecessary(String path, boolean isMorePagesAvailable, MGTaskManager.Cancellable cancellable, boolean flag, int interestNumber, ContentsAdditionProcess process, ArrayList<String> contentsIdList) {
		// A null path or process fails at once, without touching the database and, unlike the
		// other paths, without deleting any file.
		if (path == null || process == null) {
			return MGContentsManager.UpdateDbResult.RESULT_NG ;
		}
		// The literal path empty_v1_json marks an empty API response: no file is opened or
		// deleted, and the process's onDatabaseOpen runs in one write transaction with the
		// caller's flag passed as needToDoRemainingTask.
		if (path.equals("empty_v1_json")) {
			// API レスポンスが空っぽの場合の処理
			MGDatabaseManager.WriteTransactinableRunner transactionRunner = new ContentsV1Tool$DatabaseOpenRunner(this, process, interestNumber, flag);
			MGContentsManager.UpdateDbResult result = contentsManager.runDbTransaction(transactionRunner, true);
			if (result != MGContentsManager.UpdateDbResult.RESULT_OK) {
				return result;
			}
			// On success an empty response is reported as RESULT_OK_RECEIVE_CONTENT_EMPTY instead
			// of RESULT_OK.
			return MGContentsManager.UpdateDbResult.RESULT_OK_RECEIVE_CONTENT_EMPTY;
		}

		JsonReader jsonReader = null;
		MGContentsManager.UpdateDbResult result = MGContentsManager.UpdateDbResult.RESULT_OK;
		try {
			// A missing file raises an IOException, which is caught below and gives RESULT_NG.
			jsonReader = new JsonReader(new BufferedReader(new FileReader(path)));
			jsonReader.beginObject();
			try {
				while (jsonReader.hasNext()) {
					String resultsName = jsonReader.nextName();
					// Only the top-level contents key is processed; json_version, languages and
					// any other key are skipped without being parsed.
					if (resultsName.equals("json_version") || resultsName.equals("languages")) {
						jsonReader.skipValue();
					} else if (resultsName.equals("contents")) {
						jsonReader.beginArray();
						boolean isFirstBatch = true; // 最初のまとまりかどうか
						boolean isContentsEmpty = true; // contents 配列が空かどうか
						try {
							// Each outer pass collects up to batchSize entries and processes them
							// before reading more, so at most one batch of parsed maps is held at
							// a time. For example, if batchSize were 100, 250 entries would be
							// handled as batches of 100, 100 and 50.
							while (jsonReader.hasNext()) {
								ArrayList<Object> list = new ArrayList<>();
								for (int i = 0; i < batchSize && jsonReader.hasNext(); ++i) {
									Map<String, Object> content = gson.fromJson(jsonReader, mapType);
									list.add(content);
									// Set as soon as any element is read, even one that
									// parseContents2 later drops as invalid.
									isContentsEmpty = false;
								}
								result = MGContentsManager.UpdateDbResult.RESULT_OK ;
								// Only the first batch gets needToDoRemainingTask true. The shown
								// processes use it to clear stored contents once, so later batches
								// add to what the first batch wrote instead of replacing it.
								if (isFirstBatch) {
									result = parseContents2(list, isMorePagesAvailable, cancellable, flag, interestNumber, contentsIdList, true, process);
								} else {
									result = parseContents2(list, isMorePagesAvailable, cancellable, flag, interestNumber, contentsIdList, false, process);
								}
								// Any non-OK result, such as RESULT_CANCEL, stops reading further
								// batches; the finally blocks still run, and the outer one still
								// deletes the file.
								if (result != MGContentsManager.UpdateDbResult.RESULT_OK ) {
									// 途中までは成功しているが、なんらかのエラーが発生し、そのエラーにより処理を打ち切るべき、という場合の処理。
									return result;
								}
								isFirstBatch = false;
							}
						} finally {
							jsonReader.endArray();
						}
						// An empty contents array still goes through saveContentsToDb once, with
						// empty collections and needToDoRemainingTask true. The
						// clear-on-first-batch step therefore runs, and the result is
						// RESULT_OK_RECEIVE_CONTENT_EMPTY when both steps succeed.
						if (isContentsEmpty) {
							// contents が空の配列だった場合も、空のリストで保存処理を一度通す
							result = saveContentsToDb(new ArrayList<>(), isMorePagesAvailable, cancellable, flag, interestNumber, contentsIdList, true, new ArrayList<>(), new HashMap<>(), process);
						}
					} else {
						jsonReader.skipValue();
					}
				}
			} finally {
				jsonReader.endObject();
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			result = MGContentsManager.UpdateDbResult.RESULT_NG ;
		} catch (JsonIOException e) {
			e.printStackTrace();
			result = MGContentsManager.UpdateDbResult.RESULT_NG ;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			result = MGContentsManager.UpdateDbResult.RESULT_NG ;
		} catch (IOException e) {
			e.printStackTrace();
			result = MGContentsManager.UpdateDbResult.RESULT_NG ;
		} catch (ClassCastException e) {
			e.printStackTrace();
			result = MGContentsManager.UpdateDbResult.RESULT_NG ;
		} finally {
			// jsonReader stays null when opening the file failed, so only a reader that was
			// created gets closed; a failure on close is only logged and does not change the
			// result.
			if (jsonReader != null) {
				try {
					jsonReader.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.w("PUBLIS", "ContentsV1Tool :  addV1ContentsListAndDeleteDbIfNecessary() IOException when JsonReaer closes.");
				}
			}
			// The temporary file is deleted on every path that reaches the try, including early
			// returns and failures.
			MGFileManager.deleteRecursively(path);
		}
		return result;
	}

	/**
	 * Imports contents with flags off and interestNumber 0, using a process that only registers
	 * items in the manager and writes nothing to the database.
	 */
	public MGContentsManager.UpdateDbResult addDownloadingContents(String path, MGTaskManager.Cancellable cancellable) {
		return addV1ContentsAndDeleteDbIfNecessary(path, false, cancellable, false, 0, new DownloadingContentsAdditionProcess(), null);
	}

	/**
	 * Like addDownloadingContents, but each item, and its sub-contents when present, is registered
	 * with the contents manager.
	 */
	public MGContentsManager.UpdateDbResult addTempContents(String path, MGTaskManager.Cancellable cancellable) {
		return addV1ContentsAndDeleteDbIfNecessary(path, false, cancellable, false, 0, new TempContentsAdditionProcess(), null);
	}

	/**
	 * Converts one batch of raw maps into list items and database records, dropping any entry that
	 * fails validation, then passes both to saveContentsToDb. Both collections are filled together
	 * at the end of each surviving entry, so they hold the same set of content ids.
	 */
	public final MGContentsManager.UpdateDbResult parseContents2(ArrayList<Object> contentList, boolean isMorePagesAvailable, MGTaskManager.Cancellable cancellable, boolean flag, int interestNumber,
															ArrayList<String> contentsIdList, boolean needToDoRemainingTask, ContentsAdditionProcess process) {

		System.gc();

		// setListLastUpKey is called with 1 for every batch, before cancellation is checked and
		// even if every entry is later dropped.
		String serverVersion = "1";
		contentsManager.setListLastUpKey(serverVersion);

		Pattern serialPattern = MGContentsManager.getSuffixPattern();
		SimpleDateFormat fout = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat fin = DateUtils.isoFormat;

		List<MGOnlineContentsListItem> contentsItemList = new ArrayList<>();
		Map<String, MGOnlineContentsListItemForDBStore> toStoreMap = new HashMap<>();

		// Cancellation is checked once per batch, before any entry is parsed; a cancel requested
		// partway through a batch takes effect at the next batch.
		if (cancellable != null && cancellable.isCancelRequested()) {
			// キャンセルされていれば処理中断
			Log.w("PUBLIS", "ContentsV1Tool : saveContents cancelled return UpdateDbResult.RESULT_CANCEL");
			return MGContentsManager.UpdateDbResult.RESULT_CANCEL;
		}
		for (Object temp : contentList) {
			// A non-map element throws ClassCastException, which
			// addV1ContentsAndDeleteDbIfNecessary turns into RESULT_NG.
			Map<String, Object> content = (Map<String, Object>) temp;
			String contentsId = (String) content.get("content_id");
			if (contentsId == null) {
				LogHelper.logWithValue("ContentsV1Tool : parseContents() contents id not found cid=", null, "PUBLIS");
				continue;
			}
			else if (contentsId.length() == 0) {
				LogHelper.logWithValue("ContentsV1Tool : parseContents() contents id length is 0 cid=", contentsId, "PUBLIS");
				continue;
			}

			String contentVertion = "1.0.0";
			int contentFormat = 1;
			// latest_versions is read only when sub_contents is absent; otherwise the version
			// stays 1.0.0 and the format code stays 1. The first name in
			// SLIM_CONFIG.contentFormatNames that is present in latest_versions wins, and an entry
			// with none of them is dropped.
			if (content.get("sub_contents") == null && content.get("latest_versions") != null) {
				Map<String, Object> latestVersions = (Map<String, Object>) content.get("latest_versions");
				String vformat = null;
				for (String _v : SLIM_CONFIG.contentFormatNames) {
					if (latestVersions.get(_v) != null) {
						vformat = _v;
						break;
					}
				}
				if (vformat == null) {
					LogHelper.logWithValue("ContentsV1Tool : parseContents() vformat == null cid=", contentsId, "PUBLIS");
					continue;
				}
				if (latestVersions.get(vformat) == null) {
					LogHelper.logWithValue("ContentsV1Tool : parseContents() version == null cid=", contentsId, "PUBLIS");
					continue;
				}
				// The version number arrives as a Double and is truncated to int before
				// formatVersion builds the version string with the suffix pattern.
				contentVertion = MGContentsManager.formatVersion(((Double) latestVersions.get(vformat)).intValue(), serialPattern);
				if (contentVertion == null || contentVertion.length() == 0) {
					LogHelper.logWithValue("ContentsV1Tool : parseContents() content_version == null or length is 0 cid=", contentsId, "PUBLIS");
					continue;
				}
				contentFormat = MGContentsManager.contentFormatToCode(vformat);
			}

			// From here on, each required field that is missing or empty logs the content id and
			// skips the entry; optional fields stay null or take the default set just above them.
			if (content.get("name") == null) {
				LogHelper.logWithValue("ContentsV1Tool : parseContents() title not found cid=", contentsId, "PUBLIS");
				continue;
			}
			String title = (String) content.get("name");
			if (title.length() == 0) {
				LogHelper.logWithValue("ContentsV1Tool : parseContents() title length is 0 cid=", contentsId, "PUBLIS");
				continue;
			}
			String description = null;
			if (content.get("description") != null)
				description = (String) content.get("description");

			// サムネイルの取得
			String coverImageUrl = null;
			// cover_url takes priority over thumbnail; whichever is present must be non-empty, and
			// an entry with neither is dropped.
			if (content.get("cover_url") != null) {
				coverImageUrl = (String) content.get("cover_url");
				if (coverImageUrl.length() == 0) {
					LogHelper.logWithValue("ContentsV1Tool : parseContents() content_cover_url's length is 0 cid=", contentsId, "PUBLIS");
					continue;
				}
			} else if (content.get("thumbnail") != null) {
				coverImageUrl = (String) content.get("thumbnail");
				if (coverImageUrl.length() == 0) {
					LogHelper.logWithValue("ContentsV1Tool : parseContents() content_thumbnail's length is 0 cid=", contentsId, "PUBLIS");
					continue;
				}
			} else {
				LogHelper.logWithValue("ContentsV1Tool : parseContents() thumbnail not found cid=", contentsId, "PUBLIS");
				continue;
			}

			long coverTimestamp = 0;
			if (content.get("cover_timestamp") != null) {
				coverTimestamp = DateUtils.parseToMillis((String)content.get("cover_timestamp"));
			}

			if (content.get("price") == null) {
				LogHelper.logWithValue("ContentsV1Tool : parseContents() content_price not found cid=", contentsId, "PUBLIS");
				continue;
			}
			// price is read as a Double and truncated, so 300.0 becomes the string 300 and 120.9
			// becomes 120.
			String price = Integer.toString(((Double) content.get("price")).intValue());
			if (content.get("currency") == null) {
				LogHelper.logWithValue("ContentsV1Tool : parseContents() currency not found cid=", contentsId, "PUBLIS");
				continue;
			}
			String _currency = (String) content.get("currency");
			if (_currency.length() == 0) {
				LogHelper.logWithValue("ContentsV1Tool : parseContents() currency's length is 0 cid=", contentsId, "PUBLIS");
				continue;
			}
			// Any currency other than exactly JPY sets the coin flag to 1; JPY sets it to 0.
			int usesJumpStoreCoin = !_currency.equals("JPY") ? 1 : 0;

			String priceInJumpCoin = null;
			if (content.get("price_in_coin") != null) {
				priceInJumpCoin = Integer.toString(((Double) content.get("price_in_coin")).intValue());
			}
			String rewardCoinOfReading = null;
			if (content.get("reward_coin_of_reading") != null) {
				rewardCoinOfReading = Integer.toString(((Double) content.get("reward_coin_of_reading")).intValue());
			}
			String priceInJumpCoinForPpv = null;
			if (content.get("price_in_coin_for_ppv") != null) {
				priceInJumpCoinForPpv = Integer.toString(((Double) content.get("price_in_coin_for_ppv")).intValue());
			}

			ArrayList<MGOnlineContentsListItem.TagGroup> tagGroups = new ArrayList<>();
			if (content.get("tags") != null) {
				Map<String, Object> _tags = (Map<String, Object>) content.get("tags");
				List<String> tagGroupNames = new ArrayList<>(_tags.keySet());
				// Tag groups follow the order of SLIM_CONFIG.tagGroupTypes, not the JSON order.
				// Each type's display name is matched against the JSON keys ignoring case, and
				// types with no matching key are left out.
				for (SLIM_CONFIG.TagGroupType tagGroupType : SLIM_CONFIG.tagGroupTypes) {
					String tagGroupName = tagGroupType.getDisplayName();
					String candidateTagGroupName = null;
					for (String it : tagGroupNames) {
						if (tagGroupName.equalsIgnoreCase(it)) {
							candidateTagGroupName = it;
							break;
						}
					}
					if (candidateTagGroupName != null) {
						ArrayList<MGOnlineContentsListItem.TagGroupInfo> tagInfos = new ArrayList<>();
						Map<String, Object> tags = (Map<String, Object>) _tags.get(candidateTagGroupName);
						// A JSONException from fillTagGroups is only printed; the group is still
						// added with whatever tag infos were filled before the failure.
						try {
							contentsManager.fillTagGroups(tags, tagInfos);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						tagGroups.add(new MGOnlineContentsListItem.TagGroup(tagGroupType, tagInfos));
					}
				}
			}

			String author = null;
			if (content.get("author") != null) {
				String _author = (String) content.get("author");
				if (_author.length() != 0) {
					author = _author;
				}
			}
			String author2 = null;
			if (content.get("author2") != null) {
				author2 = SearchUtils.toLowerHiragana((String) content.get("author2"));
			}
			String name2 = null;
			if (content.get("name2") != null) {
				name2 = SearchUtils.toLowerHiragana((String) content.get("name2"));
			}
			String contentGenre = null;
			if (content.get("content_genre") != null)
				contentGenre = (String) content.get("content_genre");
			String previewUrl = null;
			if (content.get("preview_url") != null)
				previewUrl = (String) content.get("preview_url");
			String description2 = null;
			if (content.get("description2") != null) {
				description2 = (String)content.get("description2");
			}

			int sortCode = 0;
			if (content.get("sort_code") != null) {
				sortCode = ((Double) content.get("sort_code")).intValue();
			}

			// Delivery dates are parsed with DateUtils.isoFormat; an unparsable value is printed
			// and left null rather than dropping the entry.
			Date deliverStartDate = null;
			if (content.get("deliver_start_date") != null) {
				try {
					deliverStartDate = fin.parse((String) content.get("deliver_start_date"));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			Date deliverStopDate = null;
			if (content.get("deliver_stop_date") != null) {
				try {
					deliverStopDate = fin.parse((String) content.get("deliver_stop_date"));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// A product id is needed only for priced content. A missing id is accepted when price
			// is 0, but a present, empty id drops the entry even when the content is free.
			String productId = null;
			if (content.get("android_product_id") != null) {
				productId = (String) content.get("android_product_id");
				if (productId.length() == 0) {
					LogHelper.logWithValue("ContentsV1Tool : parseContents() product_id's length is 0 cid=", contentsId, "PUBLIS");
					continue;
				}
			} else if (!price.equals("0")) {
				LogHelper.logWithValue("ContentsV1Tool : parseContents() price isn't 0 but product_id not found cid=", contentsId, "PUBLIS");
				continue;
			}

			String itunesProductType = null;
			if (content.get("itunes_product_type") != null)
				itunesProductType = (String) content.get("itunes_product_type");

			// available defaults to true, and look_inside counts only when it equals 1 after
			// truncation.
			boolean isAvailable = true;
			if (content.get("available") != null)
				isAvailable = (Boolean) content.get("available");

			boolean sampleAvailable = false;
			if (content.get("look_inside") != null) {
				if (((Double) content.get("look_inside")).intValue() == 1) {
					sampleAvailable = true;
				}
			}

			ArrayList subContents = null;
			if (content.get("sub_contents") != null) {
				subContents = (ArrayList) content.get("sub_contents");
			}

			List<MGOnlineContentsListItem.V2StyleSubContents> v2StyleSubContents = null;
			List<Map<String, Object>> _v2StyleSubContents = null;
			if (content.get("sub_contents_in_v2_style") != null) {

				_v2StyleSubContents = (List<Map<String, Object>>) content.get("sub_contents_in_v2_style");
				v2StyleSubContents = new ArrayList<>();
				// Each v2-style sub-content takes its fields as they are, without validation; a
				// missing serial_volume becomes 0.
				for (Map<String, Object> _content: _v2StyleSubContents) {
					Double serialVolume = (Double) _content.get("serial_volume");
					int serialVolumeInt = 0;
					if (serialVolume != null) {
						serialVolumeInt = serialVolume.intValue();
					}
					MGOnlineContentsListItem.V2StyleSubContents it = new MGOnlineContentsListItem.V2StyleSubContents(
							(String) _content.get("content_id"),
							(String) _content.get("name"),
							(String) _content.get("name2"),
							serialVolumeInt,
							(String) _content.get("cover_url"),
							DateUtils.parseToMillis((String)_content.get("cover_timestamp"))
					);
					v2StyleSubContents.add(it);
				}

			}

			// Without parent_id, the item carries the string PARENT_ID_NONE instead of null.
			String parentId = "PARENT_ID_NONE";
			if (content.get("parent_id") != null) {
				parentId = (String) content.get("parent_id");
			}

			ArrayList previousContentsId = null;
			if (content.get("previous_contents") != null) {
				previousContentsId = (ArrayList)content.get("previous_contents");
			}

			ArrayList nextContentsId = null;
			if (content.get("next_contents") != null) {
				nextContentsId = (ArrayList)content.get("next_contents");
			}

			String serialName = null;
			if (content.get("serial_name") != null) {
				serialName = (String)content.get("serial_name");
			}

			String serialNamePronunciation = null;
			if (content.get("serial_name_pronunciation") != null) {
				serialNamePronunciation = (String)content.get("serial_name_pronunciation");
			}

			String serialNameAbbreviation = null;
			if (content.get("serial_name_abbreviation") != null) {
				serialNameAbbreviation = (String)content.get("serial_name_abbreviation");
			}

			// serial_volume defaults to -1 here, unlike the 0 used for v2-style sub-contents.
			int serialVolume = -1;
			if (content.get("serial_volume") != null) {
				serialVolume = ((Double) content.get("serial_volume")).intValue();
			}

			String workId = null;
			if (content.get("work") != null) {
				Map<String, Object> _work = (Map<String, Object>) content.get("work");
				if (_work.get("work_id_token") != null)
					workId = (String) _work.get("work_id_token");
			}

			boolean isEpisode = false;
			if (content.get("is_episode") != null)
				isEpisode = (Boolean)content.get("is_episode");

			boolean medalAvailable = false;
			if (content.get("medal_available") != null)
				medalAvailable = (Boolean)content.get("medal_available");
			// エピソードでなくフォーマットコードが 13 の場合は、latest_versions から content_version を取り直す
			if (!isEpisode && contentFormat == 13) {
				// For non-episode entries whose format code is 13, version and format are chosen
				// again from latest_versions, this time skipping epub_jpeg_omf; if latest_versions
				// is absent, both fall back to 1.0.0 and 1.
				Map<String, Object> latestVersions = (Map<String, Object>) content.get("latest_versions");
				if (latestVersions != null) {
					String vformat = null;
					for (String _v : SLIM_CONFIG.contentFormatNames) {
						// epub_jpeg_omf 以外で最初に見つかったフォーマットを使う
						if (!_v.equals(SLIM.ContentFormat.epub_jpeg_omf.toString()) && latestVersions.get(_v) != null) {
							vformat = _v;
							break;
						}
					}
					if (vformat == null) {
						LogHelper.logWithValue("ContentsV1Tool : parseContents() vformat == null cid=", contentsId, "PUBLIS");
						continue;
					}
					if (latestVersions.get(vformat) == null) {
						LogHelper.logWithValue("ContentsV1Tool : parseContents() version == null cid=", contentsId, "PUBLIS");
						continue;
					}
					contentVertion = MGContentsManager.formatVersion(((Double) latestVersions.get(vformat)).intValue(), serialPattern);
					if (contentVertion == null || contentVertion.length() == 0) {
						LogHelper.logWithValue("ContentsV1Tool : parseContents() content_vertion == null or lenght is 0 cid=", contentsId, "PUBLIS");
						continue;
					}
					contentFormat = MGContentsManager.contentFormatToCode(vformat);
				} else {
					contentVertion = "1.0.0";
					contentFormat = 1;
				}
			}



			// 取得したコンテンツのデータから、コンテンツリスト上でのアイテム表示に必要なデータを含む MGOnlineContentsListItem を生成する。
			MGOnlineContentsListItem item = new MGOnlineContentsListItem(
					contentsId,
					title,
					name2,
					coverImageUrl,
					coverTimestamp,
					description,
					description2,
					price,
					usesJumpStoreCoin,
					priceInJumpCoin,
					rewardCoinOfReading,
					priceInJumpCoinForPpv,
					contentVertion,
					author,
					author2,
					contentGenre,
					previewUrl,
					sortCode,
					deliverStartDate,
					deliverStopDate,
					productId,
					itunesProductType,
					parentId,
					tagGroups,
					isAvailable,
					false,
					null,
					sampleAvailable,
					contentFormat,
					interestNumber,
					coverBitmapRenderer,
					databaseManager,
					subContents,
					v2StyleSubContents,
					false,
					false,
					previousContentsId,
					nextContentsId,
					serialName,
					serialNamePronunciation,
					serialNameAbbreviation,
					serialVolume,
					isEpisode,
					workId,
					medalAvailable,
					this.readLock,
					this.writeLock);
			// JSON レスポンスから取り出したコンテンツをリストに登録
			contentsItemList.add(item);

			// JSONレスポンスから取り出したデータから MGOnlineContentsListItemForDBStore を生成、保持
			MGOnlineContentsListItemForDBStore itemForDBstore = new MGOnlineContentsListItemForDBStore();
			itemForDBstore.setValues(contentsId,
					productId,
					itunesProductType,
					parentId,
					title,
					name2,
					coverImageUrl,
					coverTimestamp,
					description,
					description2,
					price,
					usesJumpStoreCoin,
					priceInJumpCoin,
					rewardCoinOfReading,
					priceInJumpCoinForPpv,
					false,
					contentVertion,
					author,
					author2,
					contentGenre,
					previewUrl,
					null,
					sampleAvailable,
					sortCode,
					deliverStartDate,
					deliverStopDate,
					tagGroups,
					isAvailable,
					contentFormat,
					interestNumber,
					subContents,
					false,
					false,
					previousContentsId,
					nextContentsId,
					serialName,
					serialNamePronunciation,
					serialNameAbbreviation,
					serialVolume,
					isEpisode,
					workId,
					medalAvailable
			);

			// A later entry with the same content id replaces the earlier record in this map while
			// both list items remain, so processes that look up records by item id see the last
			// one.
			toStoreMap.put(contentsId, itemForDBstore);
		}

		// contentList is passed on unfiltered, so saveContentsToDb can tell an empty array apart
		// from a batch whose entries were all dropped.
		return saveContentsToDb(contentList, isMorePagesAvailable, cancellable, flag, interestNumber, contentsIdList, needToDoRemainingTask, contentsItemList, toStoreMap, process);
	}

	/**
	 * Applies one batch in two ordered steps: the process updates the contents list under the
	 * manager's lock, then saveToDatabase runs in a write transaction. If the list step fails the
	 * database is not touched, and if the database step fails the list changes are not undone
	 * here.
	 */
	public final MGContentsManager.UpdateDbResult saveContentsToDb(ArrayList<Object> contentList, boolean isMorePagesAvailable, MGTaskManager.Cancellable cancellable, boolean flag, int interestNumber,
		ArrayList<String> contentsIdList, boolean needToDoRemainingTask, List<MGOnlineContentsListItem> contentsItemList, Map<String, MGOnlineContentsListItemForDBStore> toStoreMap, ContentsAdditionProcess process) {
			MGContentsManager.UpdateDbResult result = MGContentsManager.UpdateDbResult.RESULT_OK ;
			// JSONレスポンスから取り出した MGOnlineContentsListItem を MGContentsManager のコンテンツリストに登録
			MGContentsManager.ContentsListOperationRunner listRunner = new ContentsV1Tool$ContentsListRunner(this, process, isMorePagesAvailable, interestNumber, needToDoRemainingTask, contentsItemList, toStoreMap, contentsIdList);

			// runOnContentsListLocked returns the runner's integer code, which is converted back
			// to UpdateDbResult here.
			result = MGContentsManager.UpdateDbResult.fromInteger(contentsManager.runOnContentsListLocked(listRunner));

			if (result != MGContentsManager.UpdateDbResult.RESULT_OK) {
				return result;
			}
			// MGOnlineContentsListItemForDBStore を DB に登録する
			MGDatabaseManager.WriteTransactinableRunner transactionRunner = new ContentsV1Tool$DatabaseSaveRunner(this, process, isMorePagesAvailable, flag, needToDoRemainingTask, toStoreMap, contentsIdList);
			result = contentsManager.runDbTransaction(transactionRunner, true);
			if (result != MGContentsManager.UpdateDbResult.RESULT_OK) {
				return result;
			}
			// RESULT_OK_RECEIVE_CONTENT_EMPTY is returned only when the raw batch was empty; a
			// batch whose entries were all dropped still returns RESULT_OK.
			if (contentList.isEmpty()) {
				// コンテンツが空っぽだった場合の処理
				return MGContentsManager.UpdateDbResult.RESULT_OK_RECEIVE_CONTENT_EMPTY;
			}
			return result;
	}

	/** レスポンスに含まれたコンテンツの id を contentsIdRecords に格納する版 */
	public MGContentsManager.UpdateDbResult addV1ContentsRecordingIds(String path, boolean isMorePagesAvailable, MGTaskManager.Cancellable cancellable, boolean flag, int interestNumber, List<String> contentsIds, final ArrayList<String> contentsIdRecords) {
		// Full online-list import: items inherit state from previously known items and from
		// owned-content data, are cached for the list, and their records replace the stored online
		// contents, while contentsIdRecords collects every imported id. On an empty response,
		// onDatabaseOpen passes contentsIds to processContentsIds instead.
		return addV1ContentsAndDeleteDbIfNecessary(path, isMorePagesAvailable, cancellable, flag, 0, new ContentsAdditionProcess() {
			@Override
			public boolean processContentsList(boolean isMorePagesAvailable, int interestNumber, boolean needToDoRemainingTask, List<MGOnlineContentsListItem> contentsItemList, Map<String, MGOnlineContentsListItemForDBStore> toStoreMap, ArrayList<String> contentsIdList) {

				for (MGOnlineContentsListItem item : contentsItemList) {
					// Each imported id is appended, in batch order, to the list passed in as
					// contentsIdRecords.
					contentsIdList.add(item.contentsId);
					// The previous item is looked up in a fixed order (total, prefetched, cached,
					// then pending) and the search stops at the first hit. Only that source's
					// entry is removed, and a hit in the total items removes nothing.
					MGOnlineContentsListItem previousItem = onlineContentsItemCache.getTotalItem((Object) item.contentsId);
					if (previousItem == null) {
						previousItem = onlineContentsItemCache.getPrefetchedItem(item.contentsId);
						if (previousItem != null) {
							contentsManager.removeCachedItem(item.contentsId);
						}
					}
					if (previousItem == null) {
						previousItem = onlineContentsItemCache.getCachedItem(item.contentsId);
						if (previousItem != null) {
							contentsManager.evictFromCache(item.contentsId);
						}
					}
					if (previousItem == null) {
						previousItem = onlineContentsItemCache.getPendingItem(item.contentsId);
						if (previousItem != null) {
							contentsManager.unlinkCacheItem(item.contentsId);
						}
					}
					MGContentsManager.takeOnlineItem(item.contentsId);

					// 以前のアイテムがあれば、その状態を引き継ぐ
					if (previousItem != null) {
						// Free status, date, sample availability, collection state and rank always
						// carry over from the previous item, while volume, issue and type code
						// carry over only when that item was free.
						item.setFree(previousItem.isFree());
						item.setDate(previousItem.getDate());
						// 課金情報の継承は free のときだけ行う
						if(previousItem.isFree()) {
							item.setVolume(previousItem.getVolumeRaw());
							item.setIssue(previousItem.getIssue());
							item.setTypeCode(previousItem.getTypeCodeRaw());
						}
						item.setSampleAvailable(previousItem.isSampleAvailable());
						item.setInCollection(previousItem.isInCollectionRaw());

						// rankの継承
						item.rank = previousItem.rank;
					}
					// 更新中のユーザーコンテンツ一覧にある所有コンテンツは、その購入情報を持つ
					UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem owned = findOwnedContent(item.contentsId);
					// Owned content from the purchase update in progress overrides the inherited
					// state: the item becomes free and takes the purchase date and parent id. This
					// runs after the previous-item copy, so ownership wins.
					if (owned != null) {
						item.setFree(true);
						item.setDate(owned.purchasedDate);
						item.setParentId(owned.parentId);
					}

					contentsManager.cacheItem(isMorePagesAvailable, item);

					// The store record with the same id is updated from the merged item, so the
					// row written in saveToDatabase reflects inherited and ownership state; an
					// item without a record would throw here and become RESULT_NG through the list
					// runner.
					MGOnlineContentsListItemForDBStore storeItem = toStoreMap.get(item.contentsId);

					storeItem.hasPreview = item.isFree();
					storeItem.releaseDate = item.getDate();

					if(item.isFree()) {
						storeItem.name = item.getVolumeRaw();
						storeItem.description = item.getIssue();
						storeItem.volume = item.getTypeCodeRaw();
					}
					storeItem.author = item.getParentIdRaw();
					storeItem.hidden = item.isSampleAvailable();
					storeItem.free = item.isInCollectionRaw();
					// rankの継承
					storeItem.rank = item.rank;
				}
				return true;
			}

			@Override
			public boolean saveToDatabase(SQLiteDatabase db, boolean isMorePagesAvailable, boolean flag, boolean needToDoRemainingTask, Map<String, MGOnlineContentsListItemForDBStore> toStoreMap, ArrayList<String> contentsIdList) {

				// Stored online contents are cleared only when the caller asked for it and this is
				// the first batch, so a multi-batch import wipes once and then inserts every
				// batch.
				if (flag && needToDoRemainingTask) {
					databaseManager.clearOnlineContents(db);
				}

				ArrayList<MGOnlineContentsListItemForDBStore> items = new ArrayList<>(toStoreMap.values());
				databaseManager.insertOnlineContents(db, items);
				// The write transaction commits only if it is marked successful before it ends, so
				// this call is what keeps the clear and the insert.
				db.setTransactionSuccessful();
				return true;
			}

			@Override
			public boolean onDatabaseOpen(SQLiteDatabase db, int interestNumber, boolean needToDoRemainingTask) {
				// On an empty response the clear depends only on needToDoRemainingTask, which the
				// empty-response path fills with the caller's flag.
				if (needToDoRemainingTask) {
					databaseManager.clearOnlineContents(db);
				}
				databaseManager.processContentsIds(db, contentsIds);
				db.setTransactionSuccessful();
				return true;
			}
		}, contentsIdRecords);
	}

	/** 実行中のコンテンツリスト更新が受け取ったユーザーコンテンツ一覧にある、所有コンテンツの情報 (なければ null) */
	private UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem findOwnedContent(String contentsId) {
		// Requires contentsManager to be an MGPurchaseContentsManager; when no update executor is
		// running there is no owned-content data and the result is null.
		MGPurchaseContentsManager.UpdateContentsListExecutor executor = ((MGPurchaseContentsManager) contentsManager).updateExecutor;
		if (executor == null) {
			return null;
		}
		// The item map is read while holding the executor's lock object, so the lookup does not
		// overlap code that synchronizes on the same lock.
		synchronized (MGPurchaseContentsManager.UpdateContentsListExecutor.getLock(executor)) {
			return MGPurchaseContentsManager.UpdateContentsListExecutor.getItemMap(executor).get(contentsId);
		}
	}

	/** 空の応答を受け取った際に、DB から取得したコンテンツの id を contentsIdsToSend に格納する版 */
	public MGContentsManager.UpdateDbResult addV1ContentsReturningIds(String path, boolean isMorePagesAvailable, MGTaskManager.Cancellable cancellable, boolean flag, int interestNumber, final ArrayList<String> contentsIdsToSend) {
		// Interest-specific import: items inherit free status, date, sample availability and
		// collection state from a previous item, with no owned-content data and no rank. On an
		// empty response, the ids needing update for interestNumber go into contentsIdsToSend
		// before that interest's contents are cleared.
		return addV1ContentsAndDeleteDbIfNecessary(path, isMorePagesAvailable, cancellable, flag, interestNumber, new ContentsAdditionProcess() {
			@Override
			public boolean processContentsList(boolean isMorePagesAvailable, int interestNumber, boolean needToDoRemainingTask, List<MGOnlineContentsListItem> contentsItemList, Map<String, MGOnlineContentsListItemForDBStore> toStoreMap, ArrayList<String> contentsIdList) {
				// Same previous-item search and removal as in addV1ContentsRecordingIds, but the
				// imported ids are not recorded.
				for (MGOnlineContentsListItem item : contentsItemList) {
					MGOnlineContentsListItem previousItem = onlineContentsItemCache.getTotalItem((Object) item.contentsId);
					if (previousItem == null) {
						previousItem = onlineContentsItemCache.getPrefetchedItem(item.contentsId);
						if (previousItem != null)
							contentsManager.removeCachedItem(item.contentsId);
					}
					if (previousItem == null) {
						previousItem = onlineContentsItemCache.getCachedItem(item.contentsId);
						if (previousItem != null)
							contentsManager.evictFromCache(item.contentsId);
					}
					if (previousItem == null) {
						previousItem = onlineContentsItemCache.getPendingItem(item.contentsId);
						if (previousItem != null)
							contentsManager.unlinkCacheItem(item.contentsId);
					}
					MGContentsManager.takeOnlineItem(item.contentsId);

					// 以前のアイテムがあれば、その状態を引き継ぐ
					if (previousItem != null) {
						item.setFree(previousItem.isFree());
						item.setDate(previousItem.getDate());
						item.setSampleAvailable(previousItem.isSampleAvailable());
						item.setInCollection(previousItem.isInCollectionRaw());
					}

					contentsManager.cacheItem(isMorePagesAvailable, item);

					MGOnlineContentsListItemForDBStore storeItem = toStoreMap.get(item.contentsId);
					// Only the inherited flags and the date are copied onto the store record here.
					storeItem.hasPreview = item.isFree();
					storeItem.releaseDate = item.getDate();

					storeItem.hidden = item.isSampleAvailable();
					storeItem.free = item.isInCollectionRaw();
				}
				return true;
			}

			@Override
			public boolean saveToDatabase(SQLiteDatabase db, boolean isMorePagesAvailable, boolean flag, boolean needToDoRemainingTask, Map<String, MGOnlineContentsListItemForDBStore> toStoreMap, ArrayList<String> contentsIdList) {
				if (flag && needToDoRemainingTask) {
					databaseManager.clearOnlineContents(db);
				}

				// DB 更新
				ArrayList<MGOnlineContentsListItemForDBStore> items = new ArrayList<>(toStoreMap.values());
				databaseManager.insertOnlineContents(db, items);
				db.setTransactionSuccessful();
				return true;
			}

			@Override
			public boolean onDatabaseOpen(SQLiteDatabase db, int interestNumber, boolean needToDoRemainingTask) {
				if (needToDoRemainingTask) {
					databaseManager.clearOnlineContents(db);
				}

				// The ids are collected before clearContents is called for the same interestNumber
				// in this transaction.
				List<String> needDbupdateItemids = databaseManager.getIdsNeedingUpdate(db, interestNumber);
				contentsIdsToSend.addAll(needDbupdateItemids);

				databaseManager.clearContents(db, interestNumber);

				db.setTransactionSuccessful();
				return true;
			}
		}, contentsIdsToSend);
	}

	/**
	 * Loads contents as prefetched items only; the database is not written and nothing is cleared.
	 */
	public MGContentsManager.UpdateDbResult addAdvanceGetContents(String path, MGTaskManager.Cancellable cancellable) {
		return addV1ContentsAndDeleteDbIfNecessary(path, false, cancellable, false, 0, new AdvanceGetContentsAdditionProcess(), null);
	}

	/**
	 * Shared base for the three cache-only imports: each item copies state from a prefetched,
	 * cached or pending item in the static onlineItemCache, without removing it, and is then
	 * passed to saveItem. The database callbacks return true without writing or marking the
	 * transaction successful.
	 */
	private abstract class ContentsAdditionBaseProcess implements ContentsAdditionProcess {
		@Override
		public boolean processContentsList(boolean isMorePagesAvailable, int interestNumber, boolean needToDoRemainingTask, List<MGOnlineContentsListItem> contentsItemList, Map<String, MGOnlineContentsListItemForDBStore> toStoreMap, ArrayList<String> contentsIdList) {
			for (MGOnlineContentsListItem item : contentsItemList) {
				MGOnlineContentsListItem previousItem = MGContentsManager.onlineItemCache.getPrefetchedItem(item.contentsId);
				if (previousItem == null) {
					previousItem = MGContentsManager.onlineItemCache.getCachedItem(item.contentsId);
				}
				if (previousItem == null) {
					previousItem = MGContentsManager.onlineItemCache.getPendingItem(item.contentsId);
				}
				// 以前のアイテムがあれば、その状態を引き継ぐ
				if (previousItem != null) {
					item.setFree(previousItem.isFree());
					item.setDate(previousItem.getDate());
					item.setSampleAvailable(previousItem.isSampleAvailable());
					item.setInCollection(previousItem.isInCollectionRaw());
					// copyFrom runs after the setters, so whatever it copies from the previous
					// item has the final say.
					item.copyFrom(previousItem);
				}
				saveItem(item);
			}
			return true;
		}

		public abstract void saveItem(MGOnlineContentsListItem item);

		@Override
		public boolean saveToDatabase(SQLiteDatabase db, boolean isMorePagesAvailable, boolean flag, boolean needToDoRemainingTask, Map<String, MGOnlineContentsListItemForDBStore> toStoreMap, ArrayList<String> contentsIdList) {
			return true;
		}

		@Override
		public boolean onDatabaseOpen(SQLiteDatabase db, int interestNumber, boolean needToDoRemainingTask) {
			return true;
		}
	}

	/**
	 * コンテンツを読み込んだ際に内部的な処理を行うためのデリゲートインターフェース。
	 */
	protected interface ContentsAdditionProcess {
		/**
		 * コンテンツをリストに登録する際に呼び出される。
		 * @param isMorePagesAvailable 呼び出し元から渡された値
		 * @param interestNumber 呼び出し元から渡された値
		 * @param needToDoRemainingTask 最初のまとまりかどうか
		 * @param contentsItemList 解析したコンテンツアイテム
		 * @param toStoreMap 解析したDBストア用のコンテンツ保存用アイテム
		 * @param contentsIdList 呼び出し元から渡されたコンテンツID のリスト
		 * @return true:成功/false:失敗
		 */
		boolean processContentsList(boolean isMorePagesAvailable, int interestNumber, boolean needToDoRemainingTask, List<MGOnlineContentsListItem> contentsItemList, Map<String, MGOnlineContentsListItemForDBStore> toStoreMap, ArrayList<String> contentsIdList);

		/**
		 * コンテンツ情報を書き込みトランザクション内でデータベースに保存する際に呼び出される。
		 * パラメータの使い方は {@link #processContentsList(boolean, int, boolean, List, Map, ArrayList)} を参照。
		 * @param db データベースのインスタンス
		 * @param flag 呼び出し元から渡されたフラグ
		 * @param toStoreMap 解析したコンテンツ保存用アイテム
		 * @return true:成功/false:失敗
		 */
		boolean saveToDatabase(SQLiteDatabase db, boolean isMorePagesAvailable, boolean flag, boolean needToDoRemainingTask, Map<String, MGOnlineContentsListItemForDBStore> toStoreMap, ArrayList<String> contentsIdList);

		/**
		 * 空の応答を受け取った際に、書き込みトランザクション内で呼び出される。
		 * @param db データベースのインスタンス
		 * @param interestNumber 呼び出し元から渡された値
		 * @param needToDoRemainingTask 呼び出し元から渡されたフラグ
		 * @return true:成功/false:失敗
		 */
		boolean onDatabaseOpen(SQLiteDatabase db, int interestNumber, boolean needToDoRemainingTask);
	}

	/** 解析した MGOnlineContentsListItem と、そのサブコンテンツを MGContentsManager に登録する */
	private class TempContentsAdditionProcess extends ContentsAdditionBaseProcess {
		@Override
		public void saveItem(MGOnlineContentsListItem item) {
			// The item is registered under its id; its sub-contents are registered only when
			// present.
			contentsManager.cacheOnlineItem(item.contentsId, item);
			if(item.getSubContents() != null) {
				contentsManager.putSubContents(item.getContentsId(), item.getSubContents());
			}
		}
	}

	/** 解析した MGOnlineContentsListItem を MGContentsManager に登録する */
	private class DownloadingContentsAdditionProcess extends ContentsAdditionBaseProcess {
		@Override
		public void saveItem(MGOnlineContentsListItem item) {
			MGContentsManager.cacheItemIfAbsent(item.contentsId, item);
		}
	}

	/** 解析した MGOnlineContentsListItem を先読みアイテムとして登録する */
	private class AdvanceGetContentsAdditionProcess extends ContentsAdditionBaseProcess {
		@Override
		public void saveItem(MGOnlineContentsListItem item) {
			String contentsId = item.contentsId;
			// The prefetched cache is written under the manager's static contentsWriteLock, which
			// is released in finally even if the put throws.
			MGContentsManager.contentsWriteLock.lock();
			try {
				MGContentsManager.onlineItemCache.putPrefetchedItem(contentsId, item);
			} finally {
				MGContentsManager.contentsWriteLock.unlock();
			}
		}
	}
}

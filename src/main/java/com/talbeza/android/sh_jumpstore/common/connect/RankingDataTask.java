/*
 * Fetches ranking data on a worker thread and turns the response into a RankingData for a listener
 * on the UI thread. The caller sets listener, rankingType, rankingPeriod and pageSize before
 * calling execute. doInBackground sends these with the product code. onPostExecute maps the HTTP
 * status with getResultCode, parses the UTF-8 JSON body with Gson, and calls exactly one of
 * onSuccess or onFailure.
 */
package com.talbeza.android.sh_jumpstore.common.connect;

import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.connect.gson.RankingDataForGson;
import com.talbeza.android.sh_jumpstore.store.model.RankingData;
import com.talbeza.android.sh_jumpstore.store.model.RankingItem;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * ランキング情報取得APIを非同期に呼び出す.
 */
public class RankingDataTask extends AsyncTask<Void, Void, MGConnectionManager.MGResponse> {
	/**
	 * Receives the outcome and must be set before execute, because onPostExecute calls it without
	 * a null check.
	 */
	public WorksInfoConnect.GetRankingDataListener listener;
	public int rankingType;
	public String rankingPeriod;
	public int pageSize;

	public RankingDataTask() {
	}

	@Override
	public MGConnectionManager.MGResponse doInBackground(Void... params) {
		return MGConnectionManager.requestRankingData(SLIM_CONFIG.productCode, "3.5.5", rankingType, rankingPeriod, pageSize);
	}

	@Override
	public void onPostExecute(MGConnectionManager.MGResponse response) {
		// A null response is replaced by an empty MGResponse so that getResultCode still receives
		// a statusCode to map.
		if (response == null) {
			response = new MGConnectionManager.MGResponse();
		}
		int actualStatusCode = MGConnectionManager.getResultCode(response.statusCode);

		// Stays null when the body is missing or cannot be decoded or parsed; onSuccess is then
		// still called with code 0 and null data.
		RankingData rankingData = null;
		if (actualStatusCode == 0) {
			RankingDataForGson rankingJson = null;
			if (response.body == null) {
				Log.e("PUBLIS", "WorksInfoConnectTools::parseRankingDataJson() dataSrc is null.");
			} else {
				try {
					String json = new String(response.body, "UTF-8");
					rankingJson = new Gson().fromJson(json, RankingDataForGson.class);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (JsonParseException e) {
					e.printStackTrace();
				}
			}
			// Works are converted only when the parsed object and its works array both exist.
			if (rankingJson != null && rankingJson.works != null) {
				List<RankingItem> items = new ArrayList<RankingItem>();
				for (RankingDataForGson.Works work : rankingJson.works) {
					String imageUrl = work.image == null ? null : work.image.url;
					String workIdToken = work.work_id_token;
					String title = work.title;
					StringBuilder sb = new StringBuilder();
					// Author names are joined with "/", and the separator is added only once the
					// builder is non-empty, so authors A and B give "A/B" with no leading slash.
					for (RankingDataForGson.Authors author : work.authors) {
						if (!sb.toString().isEmpty()) {
							sb.append("/");
						}
						sb.append(author.name);
					}
					String authorStr = sb.toString();
					// 空のキャッチコピーはnullとして扱う
					String catchphrase = work.custom_fields.catchphrase;
					if (catchphrase != null && catchphrase.isEmpty())
						catchphrase = null;
					items.add(new RankingItem(workIdToken, imageUrl, title, authorStr, catchphrase));
				}
				rankingData = new RankingData(rankingJson.total_entries, rankingJson.total_pages, items);
			}
			// Parsing runs here in onPostExecute, so it happens on the UI thread rather than in
			// doInBackground.
			this.listener.onSuccess(actualStatusCode, rankingData);
		} else {
			this.listener.onFailure(actualStatusCode);
		}
	}
}

/*
 * Fetches a page of completed series in the background and converts the JSON response into
 * SeriesEndItem objects on the UI thread. The caller fills listener, sortOrder, seriesKey, page
 * and pageSize before calling execute. doInBackground forwards these with the product code.
 * onPostExecute maps the status with getResultCode, then calls onSuccess for code 0 or onFailure
 * for any other code.
 */
package com.talbeza.android.sh_jumpstore.common.connect;

import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.connect.gson.SeriesEndDataForGson;
import com.talbeza.android.sh_jumpstore.store.model.SeriesEndItem;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 完結作品情報取得APIを非同期に呼び出す.
 */
public class WorksInfoConnectSeriesEndTask extends AsyncTask<Void, Void, MGConnectionManager.MGResponse> {
	/**
	 * Must be set before execute, because onPostExecute calls it without a null check.
	 */
	public WorksInfoConnect.GetSeriesEndListListener listener;
	public String sortOrder;
	public String seriesKey;
	public int page;
	public int pageSize;

	public WorksInfoConnectSeriesEndTask()
	{
	}

	@Override
	public MGConnectionManager.MGResponse doInBackground(Void... params) {
		return MGConnectionManager.requestSeriesEndList(SLIM_CONFIG.productCode, "3.5.5", seriesKey, sortOrder, page, pageSize);
	}

	@Override
	public void onPostExecute(MGConnectionManager.MGResponse mgResponse) {
		// A null response becomes an empty MGResponse so that getResultCode still gets a
		// statusCode to map.
		if(mgResponse == null)
		{
			mgResponse = new MGConnectionManager.MGResponse();
		}
		int actualStatusCode = MGConnectionManager.getResultCode(mgResponse.statusCode);

		List<SeriesEndItem> seriesEndItems = null;
		// Parsing happens here on the UI thread. A missing body or a decode or parse error leaves
		// response null, and onSuccess then receives a null list with code 0.
		if(actualStatusCode == 0)
		{
			SeriesEndDataForGson response = null;
			if(mgResponse.body == null)
			{
				Log.e("PUBLIS", "WorksInfoConnectTools::parseSeriesEndDataJson() dataSrc is null.");
			}
			else
			{
				try
				{
					String json = new String(mgResponse.body, "UTF-8");
					response = new Gson().fromJson(json, SeriesEndDataForGson.class);
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				catch (JsonSyntaxException e)
				{
					e.printStackTrace();
				}
				catch (JsonParseException e)
				{
					e.printStackTrace();
				}
			}
			if(response != null)
			{
				List<SeriesEndItem> items = new ArrayList<SeriesEndItem>();
				for(SeriesEndDataForGson.Works work : response.works)
				{
					String title = work.title;
					String imageUrl = null;
					// An image object without a url also yields a null imageUrl.
					if(work.image != null)
						imageUrl = work.image.url;
					// Author names are joined with "/", and the separator is added only after the
					// first name, so A and B give "A/B".
					StringBuilder sb = new StringBuilder();
					for(SeriesEndDataForGson.Authors author : work.authors)
					{
						if(!sb.toString().isEmpty())
						{
							sb.append("/");
						}
						sb.append(author.name);
					}
					String authorStr = sb.toString();
					String workIdToken = work.work_id_token;
					items.add(new SeriesEndItem(workIdToken, imageUrl, title, authorStr));
				}
				seriesEndItems = items;
			}
			this.listener.onSuccess(actualStatusCode, seriesEndItems);
		}
		else
		{
			this.listener.onFailure(actualStatusCode);
		}
	}
}

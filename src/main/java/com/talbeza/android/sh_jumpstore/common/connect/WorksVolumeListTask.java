/*
 * Fetches a page of volumes for a series in the background and converts the JSON body into
 * VolumeData on the UI thread. The caller sets listener, sortOrder, seriesKey, page and pageSize
 * before calling execute. doInBackground sends these with the product code. onPostExecute picks
 * success or failure from the value returned by getResultCode.
 */
package com.talbeza.android.sh_jumpstore.common.connect;

import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.WorksInfo;
import com.talbeza.android.sh_jumpstore.common.connect.gson.WorkVolumeForGson;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 巻一覧取得APIを非同期に呼び出す.
 */
public class WorksVolumeListTask extends AsyncTask<Void, Void, MGConnectionManager.MGResponse> {
	/**
	 * Must be set before execute, because onPostExecute calls it without a null check.
	 */
	public WorksInfoConnect.GetWorksVolumeListListener listener;
	public String sortOrder;
	public String seriesKey;
	public int page;
	public int pageSize;

	public WorksVolumeListTask()
	{
	}

	@Override
	public MGConnectionManager.MGResponse doInBackground(Void... params) {
		return MGConnectionManager.requestVolumeList(SLIM_CONFIG.productCode, seriesKey, sortOrder, page, pageSize);
	}

	@Override
	public void onPostExecute(MGConnectionManager.MGResponse response) {
		// A null response is replaced by an empty MGResponse so that its statusCode can still be
		// read and mapped.
		if(response == null)
		{
			response = new MGConnectionManager.MGResponse();
		}
		int  actualStatusCode = MGConnectionManager.getResultCode(response.statusCode);

		List<WorksInfo.VolumeData> volumeDataList = null;
		// Only code 0 is parsed. A missing body or a decode or parse error leaves volumeJson null,
		// and onSuccess then gets a null list.
		if (actualStatusCode == 0)
		{
			WorkVolumeForGson volumeJson = null;
			if (response.body == null)
			{
				Log.e("PUBLIS", "WorksInfoConnectTools::parseWorksVolumeListJson() is null.");
			}
			else
			{
				try
				{
					String json = new String(response.body, "UTF-8");
					volumeJson = new Gson().fromJson(json, WorkVolumeForGson.class);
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
			if (volumeJson != null)
			{
				List<WorksInfo.VolumeData> list = new ArrayList<WorksInfo.VolumeData>();
				for (WorkVolumeForGson.VolumeContents contents : volumeJson.contents)
				{
					// total_pages from the response envelope is copied into every VolumeData, with
					// each entry's own id, cover, volume number, name and coin price.
					list.add(new WorksInfo.VolumeData(volumeJson.total_pages, contents.content_id, contents.cover_url,
							contents.serial_volume, contents.name, contents.price_in_coin));
				}
				volumeDataList = list;
			}
			// Both callbacks receive the raw response.statusCode, while the choice between them is
			// made on the mapped actualStatusCode.
			this.listener.onSuccess(response.statusCode, volumeDataList);
		}
		else
		{
			this.listener.onFailure(response.statusCode);
		}
	}
}

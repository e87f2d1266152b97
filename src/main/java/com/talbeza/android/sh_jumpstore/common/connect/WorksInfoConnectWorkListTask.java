/*
 * Requests several works by id in the background and hands the parsed list to a
 * GetWorkDataListListener. The caller sets listener, ids and optionally forceRefresh before
 * calling execute. doInBackground stores the result and list in fields, which onPostExecute then
 * reads to choose between onSuccess and onFailure.
 */
package com.talbeza.android.sh_jumpstore.common.connect;

import android.os.AsyncTask;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.WorksInfo;
import com.talbeza.android.sh_jumpstore.common.WorksInfoConnectTools;

import java.util.List;

/**
 * リスト用作品情報取得APIを呼び出す.
 */
public class WorksInfoConnectWorkListTask extends AsyncTask<Void, Void, Integer> {
	/**
	 * Must be set before execute, because onPostExecute calls it without a null check.
	 */
	public WorksInfoConnect.GetWorkDataListListener listener;
	/**
	 * Set only when offline or on code 0, so a failing HTTP status reaches onFailure with a null
	 * result.
	 */
	public WorksInfoConnect.WorksInfoConnectResult result;
	public List ids;
	public List<WorksInfo.WorkData> workDataList;
	public boolean forceRefresh = false;

	public WorksInfoConnectWorkListTask()
	{
	}

	@Override
	public Integer doInBackground(Void... params) {
		int actualStatusCode;

		if (MGConnectionManager.isNetworkOffline())
		{
			this.result = WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_OFFLINE;
			actualStatusCode = MGConnectionManager.getResultCode("L08");
		}
		else
		{
			MGConnectionManager.MGResponse response;
			response = MGConnectionManager.requestWorkDataByIds(SLIM_CONFIG.productCode, this.ids, this.forceRefresh);
			if (response == null)
				response = new MGConnectionManager.MGResponse();

			actualStatusCode = MGConnectionManager.getResultCode(response.statusCode);
			// Code 0 sets RESULT_OK before parsing, so a null or empty parse result reaches
			// onFailure carrying RESULT_OK with code 0.
			if (actualStatusCode == 0)
			{
				this.result = WorksInfoConnect.WorksInfoConnectResult.RESULT_OK;
				this.workDataList = WorksInfoConnectTools.parseWorkDataJson2(response.body);
			}
		}

		return actualStatusCode;
	}

	@Override
	public void onPostExecute(Integer actualStatusCode) {
		if(actualStatusCode == null)
		{
			this.listener.onFailure(WorksInfoConnect.WorksInfoConnectResult.RESULT_OK, -1);
			return;
		}

		// Success needs both code 0 and at least one parsed work.
		if(actualStatusCode == 0 &&
				this.workDataList != null && !this.workDataList.isEmpty())
		{
			this.listener.onSuccess(actualStatusCode, this.workDataList);
		}
		else
		{
			this.listener.onFailure(this.result, actualStatusCode);
		}
	}
}

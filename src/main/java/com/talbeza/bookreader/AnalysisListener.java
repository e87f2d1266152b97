package com.talbeza.bookreader;

import java.util.EventListener;

/**
 * 変換解析完了／開始を受け取るListener
 */
public interface AnalysisListener extends EventListener {
	/**
	 * 変換解析完了イベント
	 * @param analysisSucceeded 解析成功であればtrue
	 */
	void onAnalysisFinished(boolean analysisSucceeded);
	/**
	 * 変換解析開始イベント
	 * @param analysisSucceeded 解析成功であればtrue
	 */
	void onAnalysisStarted(boolean analysisSucceeded);
}

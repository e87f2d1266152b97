/*
 * Runs a filtered content-list search. setSearchParams stores tags, authors, a series or an issue
 * name, paging and extra conditions, and must be called before onAcquire. onAcquire checks the
 * filters, URL-encodes them, picks one of three list URLs and passes everything to
 * LightContentsListConnect.fetchContentsByFilter. That call works on its own thread and reports to
 * the listener from getListener(). Each early exit calls notifyCompletion, and every path returns
 * 0 whether or not a request was started.
 */
package com.talbeza.android.sh_jumpstore.common.connect;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.util.GeneralWebApiParamCreater;
import com.talbeza.android.sh_jumpstore.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * コンテンツ情報取得コネクタ
 */
public class GetLightContentsListExecutor extends ContentsAcquiringExecutor {
	
	public String tags;
	public List<String> authors;
	public String serialName = null;
	public String issueName = null;
	public LinkedHashMap<String, String> extraParams;
	public Integer withinDaysFromStartDate;
	public Integer withinDaysBeforeStopDate;

	public GetLightContentsListExecutor(Void anonymous) {
		super(anonymous);
	}
	
	/**
	 * 絞込み条件をセットします。
	 * 
	 * @param tags       タグ
	 * @param authors    作者一覧
	 * @param serialName シリーズ名
	 * @param issueName  発売回名
	 * @param order      並び順
	 * @param offset     コンテンツ取得時オフセット
	 * @param limit      1ページのコンテンツ表示数
	 * @param extraParams 除外タグのパラメータ
	 */
	public void setSearchParams(
			String tags,
			List<String>authors,
			String serialName,
			String issueName,
			String order,
			int offset,
			int limit,
			LinkedHashMap<String, String> extraParams,
			Integer withinDaysFromStartDate,
			Integer withinDaysBeforeStopDate) {
		// Order, offset and limit are handed to the base class; onAcquire reads them back with
		// getOffset, getLimit and encodeOrder2.
		setParams(order, offset, limit);
		this.tags = tags;
		// A series name takes precedence: authors are stored only when serialName is null, so a
		// series search never also filters by author.
		if (serialName != null) {
			this.serialName = serialName;
		} else if (authors != null) {
			this.authors = authors;
		}
		this.issueName = issueName;
		this.extraParams = extraParams;
		this.withinDaysFromStartDate = withinDaysFromStartDate;
		this.withinDaysBeforeStopDate = withinDaysBeforeStopDate;
	}

	@Override
	public int onAcquire() {
		
		// The stored offset and limit are sent as the page and per_page query values.
		int pageNum = getOffset();
		int pageSize = getLimit();

		if (accountManager == null) {
			Log.e("PUBLIS", "GetLightContentsListExecutor:startGetLightContentsList() mAccountManager is null = ");
			notifyCompletion();
			return 0;
		}
		
		// At least one of the four filters must be set; with none of them, nothing is sent.
		if (tags == null
				&& authors == null
				&& serialName == null
				&& issueName == null) {
			Log.e("PUBLIS", "GetLightContentsListExecutor:startGetLightContentsList() mTags = " + tags + ", mAuthors = " + authors);
			notifyCompletion();
			return 0;
		}
		
		String encTags = null;
		String encAuthor = null;
		String encSeries = null;
		String encOrder = null;

		String extraParamStr = null;

		if (tags != null) {
			try {
				encTags = URLEncoder.encode(tags, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		if (extraParams != null) extraParamStr = GeneralWebApiParamCreater.createParams(extraParams);

		if (serialName != null) {
			// 変換に失敗した場合は変換前の値を使う
			encSeries = serialName;
			try {
				encSeries = URLEncoder.encode(serialName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();

				Log.e("PUBLIS", "GetLightContentsListExecutor:encodeParameter() The conversion failed");
			}
		} else if (authors != null) {
			// Builds a JSON-style string array by hand. For example, ["A","B"] becomes ["A","B",
			// and then loses its trailing comma to give ["A","B"], which is URL-encoded below.
			String author = "[";
			for(int i = 0; i < authors.size(); i++) {
				author += "\"" + authors.get(i) + "\",";
			}
			author = author.substring(0, author.length()-1);
			author += "]";

			encAuthor = author;
			try {
				encAuthor = URLEncoder.encode(author, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();

				Log.e("PUBLIS", "GetLightContentsListExecutor:encodeParameters() The conversion failed");
			}
		}

		// Without an encodable order, no request is made.
		encOrder = encodeOrder2();
		if(encOrder == null){
			Log.e("PUBLIS", "GetLightContentsListExecutor:startGetLightContentsList() mOrder = null");
			notifyCompletion();
			return 0;
		}

		String url;
		// With no issue and no series, the default list URL is used. A series alone goes into the
		// series URL; an empty issue name falls back to the default URL; any other issue name goes
		// into the issue URL. Each URL is formatted with the offset and the limit.
		if (issueName == null) {
			if (serialName == null) {
				url = buildDefaultUrl();
			} else {
				// The series name is encoded twice in different ways: with StringUtils here for
				// the URL path, and with URLEncoder above for the serial_name query value. Each
				// keeps the raw name if its encoding fails.
				String encSerialName = serialName;
				try {
					encSerialName =  StringUtils.encodeUrlComponent(serialName, true);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Log.e("PUBLIS", "GetLightContentsListExecutor:generateRequestUrl() The serial_name conversion failed");
				}

				url = String.format(MGConnectionManager.SERIAL_CONTENTS_LIST_URL, encSerialName, getOffset(), getLimit());
			}
		} else if (issueName.isEmpty()) {
			// 発売回名が空文字の場合はデフォルトの検索結果URLを使う
			url = buildDefaultUrl();
		} else {

			String encIssueName = issueName;
			try {
				encIssueName = StringUtils.encodeUrlComponent(issueName, true);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();

				Log.e("PUBLIS", "GetLightContentsListExecutor:generateIssueRequestUrl() The conversion failed");
			}
			url = new String(String.format(MGConnectionManager.ISSUE_CONTENTS_LIST_URL, encIssueName, getOffset(), getLimit()));
		}

		LightContentsListConnect elc = new LightContentsListConnect(accountManager);
		elc.setListener(getListener());
		// The version string reaches fetchContentsByFilter, which uses it only when repeating the
		// request after re-authentication, not in the URL.
		elc.fetchContentsByFilter(SLIM_CONFIG.productCode,
				"3.5.5",
				url,
				encTags,
				encAuthor,
				encSeries,
				encOrder,
				pageNum,
				pageSize,
				extraParamStr,
				withinDaysFromStartDate,
				withinDaysBeforeStopDate);

		// The request runs asynchronously, so this 0 says nothing about its outcome; the result
		// arrives through the listener.
		return 0;
	}

	public final String buildDefaultUrl() {
		return String.format(MGConnectionManager.LIGHT_CONTENTS_LIST_URL, getOffset(), getLimit());
	}
}

/*
 * Fetches the sub-contents of one meta content, either by meta id or by series name.
 * setMetaContentId, setSerialName and setPageParams are called first, then onAcquire. onAcquire
 * checks the account manager, the order and the meta id, then starts either fetchContentsPage or
 * fetchSubContents on a new LightContentsListConnect, whose thread delivers results to
 * getListener().
 */
package com.talbeza.android.sh_jumpstore.common.connect;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.util.StringUtils;

import java.io.UnsupportedEncodingException;

public class GetSubContentsExecutor extends ContentsAcquiringExecutor {
	public static String LOG_PREFIX = "GetSubContentsExecutor:";
	public String metaContentId;
	public String serialName;

	public GetSubContentsExecutor(Void anonymous) {
		super(anonymous);
	}

	/**
	 * メタIDをセットします。
	 *
	 * @param metaContentId  　メタID
	 */
	public void setMetaContentId(String metaContentId) {
		this.metaContentId = metaContentId;
	}

	/**
	 * シリーズ名をセットします。
	 *
	 * @param serialName  　シリーズ名
	 */
	public void setSerialName(String serialName) {
		this.serialName = serialName;
	}

	@Override
	public int onAcquire() {
		if (accountManager == null) {
			Log.e("PUBLIS", LOG_PREFIX + "startContentsAcquiring() mAccountManager is null");
			notifyCompletion();
			return 0;
		}

		String encOrder = encodeOrder2();
		if(encOrder == null){
			Log.e("PUBLIS", LOG_PREFIX + "startGetLightContentsList() mOrder = null");
			return 0;
		}

		// The meta id is required even when a series name is set, although only the path without a
		// series name puts it into the URL.
		if (metaContentId == null) {
			Log.e("PUBLIS", LOG_PREFIX + "startContentsAcquiring() mMetaContentID is null");
			notifyCompletion();
			return 0;
		}

		LightContentsListConnect elc = new LightContentsListConnect(accountManager);
		elc.setListener(getListener());
		if(null == serialName) {
			// The meta id is formatted straight into the URL without encoding, and the order,
			// offset and limit go to the page fetch.
			String url = String.format(MGConnectionManager.SUB_CONTENTS_LIST_URL, metaContentId);
			elc.fetchContentsPage(SLIM_CONFIG.productCode, "3.5.5",
					url, encOrder, getOffset(), getLimit());
		}
		else{
			String encSerialName = serialName;
			try {
				// Encodes into a local, so the field keeps its raw form for another onAcquire.
				encSerialName = StringUtils.encodeUrlComponent(serialName, true);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();

				Log.e("PUBLIS", LOG_PREFIX + "startContentsAcquring() The serial_name conversion failed");
			}

			// In the series branch the URL constant is used as it is; the encoded series name
			// travels as the serial_name query value.
			elc.fetchSubContents(SLIM_CONFIG.productCode, "3.5.5",
					MGConnectionManager.SERIAL_SUB_CONTENTS_LIST_URL, encOrder, getOffset(), getLimit(), encSerialName);
		}

		return 0;
	}

	/**
	 * Only forwards to the base class setParams; this must run before onAcquire so the offset,
	 * limit and order are set.
	 */
	public void setPageParams(String order, int offset, int limit) {
		setParams(order, offset, limit);
	}

}

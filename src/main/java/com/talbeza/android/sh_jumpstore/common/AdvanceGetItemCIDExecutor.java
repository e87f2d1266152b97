/*
 * Extends ListByCidExecutor so that each database update request first gives the purchase manager
 * the whole cid list and then asks it for one cid.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.Context;

import java.util.List;

/**
 * 指定のCidリストを事前に設定してから、Cidによるコンテンツ取得を行う。
 */
public class AdvanceGetItemCIDExecutor extends ListByCidExecutor {

	public final List<String> cidList;

	public AdvanceGetItemCIDExecutor(Void dummy, Context context, List<String> cidList, MGTaskManager.GetContentsListConnectionListener listener, boolean includeAll, boolean useTempDir, boolean refreshDownloaded, String prefix) {
		super(dummy, context, cidList, listener, includeAll, useTempDir, refreshDownloaded, prefix);
		this.cidList = cidList;
	}

	@Override
	public boolean requestDbUpdate(String cid, MGPurchaseContentsManager.DbUpdatedListener listener) {
        // The list is set on every call, just before the lookup, and the two calls must stay in
        // this order.
        getPurchaseManager().setAdvanceCidList(this.cidList);
		return getPurchaseManager().requestContentsByCid(cid, listener, this);
	}
}

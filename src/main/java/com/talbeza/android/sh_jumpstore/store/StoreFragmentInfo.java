/*
 * An immutable set of values for building one store screen. applyTo copies seven of them into a
 * StoreViewBuilder.BuildViewInfo. createBuildViewInfo first makes a new BuildViewInfo from the
 * context and managers, then applies those values to it. The screen type is not copied into the
 * build info. Callers such as StoreFragment read it with getScreenType and pass it to the builder
 * themselves.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

import java.util.Comparator;

public class StoreFragmentInfo {
    public final StoreContentsArrayListCreater.ListCreateType listCreateType;
    public final String auxText;
    public final Object extraData;
    /**
     * Passed on as the build info's data object. The search result screen, for example, reads a
     * String here as its search text.
     */
    public final Object dataObject;
    /**
     * Becomes the build info's sort comparator. It may be null.
     */
    public final Comparator<MGOnlineContentsListItem> comparator;
    public final StoreConfig.StoreScreenType screenType;
    public final String wording;
    public final StoreWebView.WebViewExtendReloadButtonListener reloadButtonListener;

    /**
     * Stores every argument as given, with no null checks. Any field may therefore be null, and
     * applyTo passes the nulls on.
     */
    public StoreFragmentInfo(
            StoreConfig.StoreScreenType screenType,
            StoreContentsArrayListCreater.ListCreateType listCreateType,
            Object dataObject,
            Object extraData,
            Comparator<MGOnlineContentsListItem> comparator,
            String wording,
            String auxText,
            StoreWebView.WebViewExtendReloadButtonListener reloadButtonListener) {
        this.screenType = screenType;
        this.listCreateType = listCreateType;
        this.dataObject = dataObject;
        this.extraData = extraData;
        this.comparator = comparator;
        this.wording = wording;
        this.auxText = auxText;
        this.reloadButtonListener = reloadButtonListener;
    }

    public StoreContentsArrayListCreater.ListCreateType getListCreateType() {
        return listCreateType;
    }

    public String getAuxText() {
        return auxText;
    }

    public Object getExtraData() {
        return extraData;
    }

    public Object getDataObject() {
        return dataObject;
    }

    public Comparator<MGOnlineContentsListItem> getComparator() {
        return comparator;
    }

    public StoreConfig.StoreScreenType getScreenType() {
        return screenType;
    }

    public String getWording() {
        return wording;
    }

    public StoreWebView.WebViewExtendReloadButtonListener getReloadButtonListener() {
        return reloadButtonListener;
    }

    /**
     * Overwrites the list type, data object, extra data, comparator, reload listener, wording and
     * aux text on the target. Values set on it earlier, such as the keyword or container, are left
     * as they are.
     */
    public void applyTo(StoreViewBuilder.BuildViewInfo buildViewInfo) {
        buildViewInfo.setListCreateType(getListCreateType());
        buildViewInfo.setDataObject(getDataObject());
        buildViewInfo.setExtraData(getExtraData());
        buildViewInfo.setSortComparator(getComparator());
        buildViewInfo.setReloadButtonListener(getReloadButtonListener());
        buildViewInfo.setWording(getWording());
        buildViewInfo.setAuxText(getAuxText());
    }

    public StoreViewBuilder.BuildViewInfo createBuildViewInfo(Context context, MGDownloadManager downloadManager,
                                       MGFileManager fileManager, MGDatabaseManager databaseManager,
                                       MGPurchaseContentsManager purchaseContentsManager,
                                       MGDownloadServiceManager downloadServiceManager,
                                       MGTaskManager taskManager,
                                       NetworkConnection networkConnection,
                                       MGAccountManager accountManager,
                                       SyncManager syncManager,
                                       CoinManager coinManager) {
        // The managers go only to BuildViewInfo; this object keeps none of them.
        StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(context, downloadManager,
                fileManager, databaseManager, purchaseContentsManager, downloadServiceManager,
                taskManager, networkConnection, accountManager, syncManager, coinManager);
        // The values are applied after construction, so they replace any defaults the constructor
        // set.
        applyTo(buildViewInfo);
        return buildViewInfo;
    }
}

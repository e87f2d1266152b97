/*
 * Carries out extend-URI actions by opening screens. Most methods build an explicit Intent with
 * string extras and start it from the stored context. Others pass the source URI to
 * ExtensionSchemeUtils or ExternalAppUtils, or pass query parameters to CoinManager for reward and
 * wall screens. Boolean methods return true once a screen is started or handed off. They return
 * false when src is null, a required parameter is missing or the context is not an Activity;
 * openFreeContents always returns false. purchaseManager is used only by the subscription lookup.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_jumpstore.EnqueteActivity;
import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.bookshelf.ShelfActivity;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.external_app.ExternalAppUtils;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.news.NewsListActivity;

/**
 * 個々の画面を立ち上げる実装クラス
 */
public class ImplExtendActionInterfaceForActivity implements ExtendUriAction.ExtendActionInterface {

    /**
     * This context both builds and starts the Intents. The coin-manager screens also require it to
     * be an Activity.
     */
    public final Context context;
    public final MGPurchaseContentsManager   purchaseManager;
    public final CoinManager coinManager;

    public ImplExtendActionInterfaceForActivity(Context context_, MGPurchaseContentsManager purchaseMgr, CoinManager coinManager_) {
        context          = context_;
        coinManager      = coinManager_;
        purchaseManager  = purchaseMgr;
    }

    @Override
    public boolean openBookshelf() {
        Intent intent = new Intent(context, ShelfActivity.class);
        context.startActivity(intent);
        return true;
    }

    @Override
    public void openTagGroupScreen(String tagGroup, String tag, String wording) {
        // The three arguments travel as the extras "tag_group", "tag" and "wording".
        Intent intent = new Intent(context, TagListViewActivity.class);
        intent.putExtra("tag_group", tagGroup);
        intent.putExtra("tag", tag);
        intent.putExtra("wording", wording);
        context.startActivity(intent);
    }

    @Override
    public boolean openSearchTop() {
        Intent intent = new Intent(context, SearchTopViewActivity.class);
        context.startActivity(intent);
        return true;
    }


    @Override
    public void openSearchResultScreen(String search, String wording) {
        Intent intent = new Intent(context, SearchResultViewActivity.class);
        intent.putExtra("search", search);
        intent.putExtra("wording", wording);
        context.startActivity(intent);
    }

    @Override
    public void openRecommendListScreen(String wording, String specId, String bigGenre, String smallGenre) {
        // The genre arguments go under the short keys "cat" (bigGenre) and "xcat" (smallGenre).
        Intent intent = new Intent(context, RecommendListActivity.class);
        intent.putExtra("wording", wording);
        intent.putExtra("spec_id", specId);
        intent.putExtra("cat", bigGenre);
        intent.putExtra("xcat", smallGenre);
        context.startActivity(intent);
    }


    @Override
    public void openContentsDetail(String contentId) {
        Intent intent = new Intent(context, ContentsDetailViewActivity.class);
        intent.putExtra("content_id", contentId);
        context.startActivity(intent);
    }

    /**
     * The boolean from handleUri is ignored; these screens always report true.
     */
    @Override
    public boolean openFreeContentsScreen(String src) {
        ExtensionSchemeUtils.handleUri(context, src);
        return true;
    }

    @Override
    public boolean openFreeNewArrivalsScreen(String src) {
        ExtensionSchemeUtils.handleUri(context, src);
        return true;
    }

    @Override
    public boolean openFreeWaitScreen(String src) {
        ExtensionSchemeUtils.handleUri(context, src);
        return true;
    }

    @Override
    public boolean openSerialScreen(String src) {
        // The whole source URI is passed unparsed under "uri".
        Intent intent = new Intent(context, SeriesListViewActivity.class);
        intent.putExtra("uri", src);
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean openRewardDetailScreen(String src) {
        if (src == null){
            return false;
        }
        // The ad hash and landing id come from the "ad" and "lp_id" query parameters. For example,
        // "?ad=x&lp_id=y" gives "x" and "y", and a missing parameter is passed on as null.
        String hash = android.net.Uri.parse(src).getQueryParameter("ad");
        String lpId = android.net.Uri.parse(src).getQueryParameter("lp_id");
        // A non-Activity context shows nothing and returns false.
        if (context instanceof Activity) {
            coinManager.showRewardDetail((Activity) context, hash, lpId);
            return true;
        }
        return false;
    }

    @Override
    public boolean openWallScreen(String src) {
        if (src == null) {
            return false;
        }
        String strSegment = android.net.Uri.parse(src).getQueryParameter("s");
        // Only segment "ca" opens the wall; "?s=ca" returns true, while a missing or different s
        // returns false. Calling equals on the literal avoids a null dereference when s is absent.
        if ("ca".equals(strSegment) && context instanceof Activity) {
            coinManager.showRewardWall((Activity) context);
            return true;
        }
        return false;
    }

    @Override
    public boolean openAnyWallScreen(String src) {
        if (src == null) {
            return false;
        }
        // Takes the whole decoded query, not one parameter. For example, "?target_php=a&b=c"
        // contains "target_php", so "target_php=a&b=c" is passed as is.
        String strSegment = android.net.Uri.parse(src).getQuery();
        if (strSegment != null && strSegment.indexOf("target_php") != -1 && context instanceof Activity) {
            coinManager.showAnyRewardWall((Activity) context, strSegment);
            return true;
        }
        return false;
    }

    @Override
    public boolean openAuthorScreen(String src) {
        Intent intent = new Intent(context, AuthorsListViewActivity.class);
        intent.putExtra("uri", src);
        context.startActivity(intent);
        return true;
    }


    @Override
    public boolean openEnqueteScreen(String src) {

        if (src == null) {
            return false;
        }
        // The id may be null when the URI has no id parameter; the screen still opens with the
        // delay-load flag set.
        final String enqueteId = Uri.parse(src).getQueryParameter("id");


        final Intent intent = new Intent(context, EnqueteActivity.class);
        intent.putExtra("isDelayLoadUri", true);
        intent.putExtra("enqueteId", enqueteId);

        context.startActivity(intent);

        return true;
    }

    @Override
    public boolean openExternalApp(String src) {
        if (src == null) {
            return false;
        }
        Uri uri = Uri.parse(src);
        // The package name is required, while the scheme is optional and may be passed on as null.
        String packageName = uri.getQueryParameter("android_package");
        if (packageName == null) {
            return false;
        }
        String scheme = uri.getQueryParameter("android_scheme");
        ExternalAppUtils.openAppOrMarket(context, packageName, scheme);
        return true;
    }

    @Override
    public boolean openFreeContents() {
        // Starts nothing and always reports false.
        return false;
    }

    @Override
    public boolean openNewsPvList() {
        final Intent intent = new Intent(context, NewsListActivity.class);
        context.startActivity(intent);
        return true;
    }

    @Override
    public void setExtraValue(String name, String value) {
        // 何もしない
    }

    @Override
    public boolean openSeries(String uriTag, String token, String narrowType) {
        // Non-rental variant of openSeriesScreen.
        return openSeriesScreen(uriTag, token, narrowType, false);
    }

    @Override
    public boolean openSeriesRental(String uriTag, String token, String narrowType) {
        // Rental variant of openSeriesScreen.
        return openSeriesScreen(uriTag, token, narrowType, true);
    }

    /**
     * isRental chooses the activity class. KEY_SORT is added only when narrowType is non-null, and
     * the method always returns true.
     */
    public boolean openSeriesScreen(String uriTag, String token, String narrowType, boolean isRental) {
        Intent intent;
        if (isRental) {
            intent = new Intent(context, SeriesRentalActivity.class);
        } else {
            intent = new Intent(context, SeriesActivity.class);
        }
        intent.putExtra("KEY_WORK_ID_TOKEN", token);
        if (narrowType != null) {
            intent.putExtra("KEY_SORT", narrowType);
        }
        context.startActivity(intent);
        return true;
    }

    @Override
    public void openStoreSearchSeriesScreen(String search) {

        // The search text goes under "uri_tag".
        Intent intent = new Intent(context, SearchSeriesListActivity.class);
        intent.putExtra("uri_tag", search);
        context.startActivity(intent);
    }

    /**
     * サブスクリプションIDによって、該当する書籍が存在すれば、書籍のコンテンツ詳細画面を開く
     */
    @Override
    public void openDetailScreenBySubscriptionId(String subscriptionId) {
        // A null latest id means nothing opens. Otherwise the detail screen for that id opens
        // through openContentsDetail.
        StoreUtils.RequestCheckLatestSubContentsListener requestCheckLatestSubContentsListener = new StoreUtils.RequestCheckLatestSubContentsListener() {
            @Override
            public void onLatestContentId(String latestContentId) {
                if(latestContentId == null) {
                    return;
                }
                openContentsDetail(latestContentId);
            }
        };
        // The lookup goes through purchaseManager, and its result arrives through the listener
        // above.
        StoreUtils.requestLatestSubContent(subscriptionId, purchaseManager, requestCheckLatestSubContentsListener);
    }
}

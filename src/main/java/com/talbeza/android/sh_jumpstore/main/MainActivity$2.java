/*
 * Implements the screen-opening callbacks for extended URI actions on the main activity. Screens
 * shown inside the main activity are opened through its static trigger helpers, usually after
 * removing the pager sub view, closing the drawer and dismissing any alert dialog, in that order.
 * Separate screens are started as activities, with intent extras taken from the URI's query
 * parameters. Boolean methods return false when the URI or a required parameter is missing, and
 * the subscription lookup finishes later through its own listener.
 */
package com.talbeza.android.sh_jumpstore.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_jumpstore.EnqueteActivity;
import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.bookshelf.ShelfActivity;
import com.talbeza.android.sh_jumpstore.external_app.ExternalAppUtils;
import com.talbeza.android.sh_jumpstore.store.SearchSeriesListActivity;
import com.talbeza.android.sh_jumpstore.store.SearchTopViewActivity;
import com.talbeza.android.sh_jumpstore.store.SeriesActivity;
import com.talbeza.android.sh_jumpstore.store.SeriesRentalActivity;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;
import com.talbeza.android.sh_jumpstore.util.StringUtils;

import java.io.UnsupportedEncodingException;

/** ExtendUriActionクラスが、指定したURLの画面を開くためのコールバックインターフェース。 */
public class MainActivity$2 implements ExtendUriAction.ExtendActionInterface{
    public final MainActivity mainActivity;

    public MainActivity$2(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * 作家一覧画面を開く。
     * @return 常に true
     */
    @Override
    public boolean openAuthorScreen(String uri) {
        // Only the pager sub view is removed here, and the URI is not read; the drawer and dialogs
        // are left as they are, unlike in openContentsDetail.
        MainActivity.triggerRemovePagerSubView(mainActivity);
        MainActivity.triggerAuthorsList(mainActivity);
        return true;
    }

    /**
     * 作品詳細画面を開く。
     * @param workIdToken 開く作品のワークIDトークン
     */
    @Override
    public void openContentsDetail(String workIdToken) {
        // This is the same three-step cleanup used before the other in-activity screens, done
        // before the detail is triggered with the token.
        MainActivity.triggerRemovePagerSubView(mainActivity);
        MainActivity.closeDrawerMenuIfOpen(mainActivity);
        MainActivity.triggerDismissAlertDialog(mainActivity);
        MainActivity.triggerContentsDetail(mainActivity, workIdToken);
    }

    /** 2つのパラメータを指定して画面を開く。 */
    @Override
    public void openScreenWithParams(String first, String second) {
        MainActivity.triggerRemovePagerSubView(mainActivity);
        MainActivity.closeDrawerMenuIfOpen(mainActivity);
        MainActivity.triggerDismissAlertDialog(mainActivity);
        MainActivity.triggerScreenWithParams(mainActivity, first, second);
    }

    /**
     * 無料コンテンツ一覧画面を開く。
     * @return 無料コンテンツ一覧画面を開く対応をした場合は true、何もしなかった場合は false
     */
    @Override
    public boolean openFreeContentsScreen(String uri) {
        // getCategoryName may return null, which is passed on unchanged; the result comes straight
        // from the keyword helper.
        return MainActivity.triggerPagerViewWithKeyword(mainActivity, R.string.store_toolbar_free, getCategoryName(uri));
    }

    /**
     * 新着の無料コンテンツ一覧画面を開く。
     * @return 画面を開く対応をした場合は true、何もしなかった場合は false
     */
    @Override
    public boolean openFreeNewArrivalsScreen(String uri) {
        return MainActivity.triggerPagerViewWithKeyword(mainActivity, R.string.store_toolbar_new, getCategoryName(uri));
    }

    /**
     * 待てば無料の画面を開く。
     * @return 画面を開く対応をした場合は true、何もしなかった場合は false
     */
    @Override
    public boolean openFreeWaitScreen(String uri) {
        // The URI is not read here; the screen is chosen only by the rental toolbar string ID.
        return MainActivity.openPagerViewById(mainActivity, R.string.store_toolbar_series_rental);
    }

    /** リワードウォール画面を開く。
     * @param uri クエリに"target_php"を含むURI */
    @Override
    public boolean openAnyWallScreen(String uri) {
        if (uri == null) {
            return false;
        }

        // getQuery returns the decoded query, and the whole string goes to the reward wall when
        // target_php appears anywhere in it, whether as a key or inside a value.
        String query = Uri.parse(uri).getQuery();
        MainActivity activity = mainActivity;
        if (query != null && query.indexOf("target_php") != -1 && activity instanceof Activity) {
            MainActivity.getCoinManager(mainActivity).showAnyRewardWall(activity, query);
            return true;
        }
        return false;
    }

    /** 連載一覧画面を開く。 */
    @Override
    public boolean openSerialScreen(String uri) {
        // Like openAuthorScreen, this clears only the pager sub view and ignores the URI.
        MainActivity.triggerRemovePagerSubView(mainActivity);
        MainActivity.triggerSeriesList(mainActivity);
        return true;
    }

    @Override
    public boolean openNewsPvList() {
        MainActivity.triggerRemovePagerSubView(mainActivity);
        MainActivity.closeDrawerMenuIfOpen(mainActivity);
        MainActivity.triggerDismissAlertDialog(mainActivity);
        MainActivity.triggerNewsPvList(mainActivity);
        return true;
    }

    /** URLデコードしたURIから、クエリパラメータ"category_name"の値を取得する。 */
    public final String getCategoryName(String param) {
        // Null input gives null output, and so does a decoding failure, which is only printed.
        if (param == null) {
            return null;
        }
        try {
            // The string passes through StringUtils.decodeUrl before parsing, so the category is
            // read from the decoded result rather than from the raw URI.
            param = StringUtils.decodeUrl(param);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        // Returns null when the parsed URI has no category_name; for a non-hierarchical URI such
        // as mailto:x, Uri throws an UnsupportedOperationException instead.
        return Uri.parse(param).getQueryParameter("category_name");
    }

    /** アンケート画面を開く。 */
    @Override
    public boolean openEnqueteScreen(String uri) {
        if (uri == null) {
            return false;
        }

        // A missing id gives a null extra and the activity is started anyway, so true is returned
        // whenever the URI itself is non-null.
        String enqueteId = Uri.parse(uri).getQueryParameter("id");
        Intent intent = new Intent(mainActivity, EnqueteActivity.class);
        intent.putExtra("isDelayLoadUri", true);
        intent.putExtra("enqueteId", enqueteId);
        mainActivity.startActivity(intent);
        return true;
    }

    /** 広告コンテンツの報酬画面を開く。
     * @param uri 広告コンテンツの情報を参照するURL
     *    クエリパラメータ"ad"と"lp_id"の値を使用する */
    @Override
    public boolean openRewardDetailScreen(String uri) {
        if (uri == null) {
            return false;
        }

        MainActivity activity = mainActivity;
        // Either ad or lp_id may be null. Both are forwarded as is to showRewardDetail.
        String adId = Uri.parse(uri).getQueryParameter("ad");
        String lpId = Uri.parse(uri).getQueryParameter("lp_id");
        // Returns true once the request is handed to the coin manager, whatever the reward detail
        // then shows.
        if (activity instanceof Activity) {
            MainActivity.getCoinManager(mainActivity).showRewardDetail(activity, adId, lpId);
            return true;
        }
        return false;
    }

    /** クエリパラメータ"s"が"ca"の場合に、ウォール画面を開く。 */
    @Override
    public boolean openWallScreen(String uri) {
        if (uri == null) {
            return false;
        }

        MainActivity activity = mainActivity;
        // Only the exact value ca opens the wall, so s=CA, a missing s or any other value returns
        // false. The constant sits on the left so that a null parameter compares without an
        // exception.
        if ("ca".equals(Uri.parse(uri).getQueryParameter("s")) && activity instanceof Activity) {
            MainActivity.getCoinManager(mainActivity).showRewardWall(activity);
            return true;
        }
        return false;
    }

    /** 拡張検索画面を開く。 */
    @Override
    public void openExtendedSearch(String title, String categoryId) {
        MainActivity.triggerRemovePagerSubView(this.mainActivity);
        MainActivity.closeDrawerMenuIfOpen(this.mainActivity);
        MainActivity.triggerDismissAlertDialog(this.mainActivity);
        MainActivity.triggerExtendedSearch(this.mainActivity, title, categoryId);
    }

    /** おすすめ画面を開く。 */
    @Override
    public void openRecommendList(String title, String workIdList, String initialWorkIdToken, String screenTargetName) {
        MainActivity.triggerRemovePagerSubView(this.mainActivity);
        MainActivity.closeDrawerMenuIfOpen(this.mainActivity);
        MainActivity.triggerDismissAlertDialog(this.mainActivity);
        MainActivity.triggerRecommendList(this.mainActivity, title, workIdList, initialWorkIdToken, screenTargetName);
    }

    /** 外部アプリを開くためのメソッド
     * @param uri 開く対象のアプリの情報を参照するためのURI
     *    以下2つのクエリパラメータをセットする
     *      - "android_package" : 起動するアプリのパッケージ名
     *      - "android_scheme" : そのアプリのスキーム
     * @return 対応する処理をした場合true が返される */
    @Override
    public boolean openExternalApp(String uri) {
        if (uri == null) {
            return false;
        }
        // The package is required and the scheme is optional: with android_package=a.b and no
        // android_scheme, openAppOrMarket gets a null scheme.
        Uri uriObj = Uri.parse(uri);

        String packageName = uriObj.getQueryParameter("android_package");
        if (packageName == null) {
            return false;
        }
        String schemeOfApp = uriObj.getQueryParameter("android_scheme");
        ExternalAppUtils.openAppOrMarket(mainActivity, packageName, schemeOfApp);
        return true;
    }

    /** ストアトップを開く。 */
    @Override
    public boolean openStoreTop() {
        // Going back to the store top also removes the current screen view first, before the usual
        // pager sub view, drawer and dialog cleanup and before the top toolbar is shown.
        MainActivity.removeScreenView(mainActivity);
        MainActivity.triggerRemovePagerSubView(mainActivity);
        MainActivity.closeDrawerMenuIfOpen(mainActivity);
        MainActivity.triggerDismissAlertDialog(mainActivity);
        MainActivity.showTopToolbar(mainActivity);
        return true;
    }

    /** レンタルのシリーズ画面を開く。 */
    @Override
    public boolean openSeriesRental(String initialTitle, String seriesId, String seriesSort) {
        return openSeriesScreen(initialTitle, seriesId, seriesSort, true);
    }

    /** シリーズ画面を開く。 */
    @Override
    public boolean openSeries(String initialTitle, String seriesId, String seriesSort) {
        return openSeriesScreen(initialTitle, seriesId, seriesSort, false);
    }

    /**
     * Shared by openSeries and openSeriesRental. The flag picks the rental or the normal series
     * activity, and the extras are the same for both.
     */
    public boolean openSeriesScreen(String initialTitle, String seriesId, String seriesSort, boolean isRental) {
        // Without a series ID no screen is started, and false tells the caller the URI was not
        // handled.
        if (seriesId == null) {
            return false;
        }

        Intent intent;
        if(isRental) {
            intent = new Intent(mainActivity, SeriesRentalActivity.class);
        } else {
            intent = new Intent(mainActivity, SeriesActivity.class);
        }
        intent.putExtra("KEY_WORK_ID_TOKEN", seriesId);
        // When no sort is given, the sort extra is left out of the intent entirely.
        if (seriesSort != null) {
            intent.putExtra("KEY_SORT", seriesSort);
        }
        mainActivity.startActivity(intent);
        return true;
    }

    /** 本棚画面を開く。 */
    @Override
    public boolean openBookshelf() {
        // The bookshelf and search top screens are separate activities, so no in-activity cleanup
        // runs before them.
        Intent intent = new Intent(mainActivity, ShelfActivity.class);
        mainActivity.startActivity(intent);
        return true;
    }

    /** サブスクリプションID情報から詳細画面を開く。 */
    @Override
    public void openDetailScreenBySubscriptionId(String subscriptionId) {
        // The detail screen is not opened here. The lookup runs with the purchase contents
        // manager, and the listener opens the screen later, only if a latest content ID comes
        // back.
        StoreUtils.requestLatestSubContent(subscriptionId, MainActivity.getPurchaseContentsManager(mainActivity), new MainActivity$2$1(this));
    }

    /** タググループ一覧を開くためのメソッド。 */
    @Override
    public void openTagGroupList(String title, String searchTagId, String searchTag) {
        MainActivity.triggerRemovePagerSubView(mainActivity);
        MainActivity.closeDrawerMenuIfOpen(mainActivity);
        MainActivity.triggerDismissAlertDialog(mainActivity);
        MainActivity.triggerTagGroupList(mainActivity, title, searchTagId, searchTag);
    }

    /** 検索画面を開くためのメソッド。 */
    @Override
    public boolean openSearchTop() {
        Intent intent = new Intent(mainActivity, SearchTopViewActivity.class);
        mainActivity.startActivity(intent);
        return true;
    }

    /** 特定キーワードでの検索結果リストを表示するためのメソッド。 */
    @Override
    public void openStoreSearchSeriesScreen(String uriTag) {
        Intent intent = new Intent(mainActivity, SearchSeriesListActivity.class);
        // The tag goes through unchanged under the uri_tag extra, and the search list screen is
        // started even when the tag is null.
        intent.putExtra("uri_tag", uriTag);
        mainActivity.startActivity(intent);
    }


}

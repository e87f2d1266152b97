/*
 * Supplies the pages of a pager, one page per entry of StoreSearchIndexSeriesListView.kanaRows,
 * each page a series list view for that kana row. createAllViews must run before the pager asks
 * for any page, because instantiateItem and selectPage read the prebuilt listViews array directly.
 * A view is found in the container by an Integer tag equal to its position. It is added and
 * reloaded the first time it is shown, and when the pager destroys it, it is only hidden.
 * selectPage reloads a page that shows an error and reports the new position to the registered
 * listener.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.uphyca.android.loopviewpager.PagerAdapter;

/**
 * <pre>
 * 五十音の行ごとのシリーズ一覧を表示するページャ用アダプタ
 * 一気にViewを生成しておくクラス
 * </pre>
 */
public class StoreSearchIndexSerialsFragmentPagerAdapter extends PagerAdapter {

    /** Viewの構築情報を保持する */
    private final StoreViewBuilder.BuildViewInfo buildInfo;

    /** 構築したViewを保持する */
    private final StoreSearchIndexSeriesListView[] listViews = new StoreSearchIndexSeriesListView[StoreSearchIndexSeriesListView.kanaRows.length];

    /** 選択中のページ番号 */
    private int selectedPosition = -1;

    /** 呼び出し元タブ */
    private final StoreSearchSeriesListViewWithTabs tabs;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param buildInfo 画面構築情報
     * @param tabs 呼び出し元タブ
     */
    public StoreSearchIndexSerialsFragmentPagerAdapter(Context context, StoreViewBuilder.BuildViewInfo buildInfo,
            StoreSearchSeriesListViewWithTabs tabs) {
        this.buildInfo = buildInfo;
        this.tabs = tabs;
    }

    /** 選択ページ変更のリスナ */
    public interface OnSelectedPageListener {
        public void onPageSelected(int position);
    }

    /**
     * Optional; while it is null, selectPage skips the notification.
     */
    private OnSelectedPageListener pageListener;

    /**
     * 選択ページ変更のリスナを設定
     * @param listener 選択ページ変更のリスナ
     */
    public void setOnSelectedPageListener(OnSelectedPageListener listener) {
        pageListener = listener;
    }

    /** 全ての View を生成して listViews に保持する */
    public void createAllViews() {
        for (int position = 0; position < listViews.length; position++) {
            createView(position, listViews[position]);
        }
    }

    /**
     * ページ番号からViewを作成して置き換える
     * @param position ページ番号
     * @param view 置き換え前のView
     */
    public void createView(int position, StoreSearchIndexSeriesListView view) {
        // The view parameter is not read. A new view is always built and stored at
        // listViews[position], replacing any earlier one, and position picks the kana row, so
        // valid positions run from 0 to kanaRows.length - 1.
        StoreSearchIndexSeriesListView listView = (StoreSearchIndexSeriesListView) StoreViewBuilder.instance.buildView(
                StoreConfig.StoreScreenType.STORE_SERVER_INDEX_SEARCH_SERIES_LIST_VIEW, buildInfo);
        listView.setParent(tabs);
        listView.setContenSortType(StoreSearchIndexSeriesListView.kanaRows[position]);
        // instantiateItem matches this Integer tag with findViewWithTag to recognise a view that
        // is already in the container.
        listView.setTag(Integer.valueOf(position));
        listViews[position] = listView;
    }

    /**
     * ページ遷移
     * @param position 表示ページ番号
     */
    public void selectPage(int position) {
        // Selecting the current page again does nothing; selectedPosition starts at -1, so the
        // first call with any valid position passes.
        if (selectedPosition != position) {
            selectedPosition = position;
            // エラー表示中ならViewをリロードする
            StoreSearchIndexSeriesListView listView = listViews[position];
            if (listView.isErrorShown()) {
                listView.reload();
            }
            if (pageListener != null) {
                pageListener.onPageSelected(position);
            }
        }
    }

    @Override
    public int getCount() {
        return StoreSearchIndexSeriesListView.kanaRows.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The int position is boxed to an Integer equal to the tag set in createView, so a view
        // added earlier is found again instead of being added a second time.
        StoreSearchIndexSeriesListView findView = (StoreSearchIndexSeriesListView) container.findViewWithTag(position);
        StoreSearchIndexSeriesListView listView = null;
        if (findView != null) {
            // 既に追加済みのViewなら作成済みのものを使用する
            listView = findView;
            listView.setVisibility(View.VISIBLE);
        } else {
            // On first display the prebuilt view is attached and reloaded; reload skips the
            // request when one is already running for that view.
            findView = listViews[position];
            listView = findView;
            container.addView(listView);
            listView.reload(); // 追加したViewを更新
        }
        return listView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view stays in the container, so the next instantiateItem for this position finds it
        // by tag and only makes it visible again, keeping its loaded rows.
        StoreSearchIndexSeriesListView listView = (StoreSearchIndexSeriesListView) object;
        // Viewは破棄せず非表示にしておく
        listView.setVisibility(View.GONE);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the view itself as the page key.
        return view == object;
    }
}

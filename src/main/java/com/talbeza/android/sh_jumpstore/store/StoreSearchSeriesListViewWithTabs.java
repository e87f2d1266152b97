/*
 * Shows series in a looping pager of pages with ten index tabs above it, and keeps the selected
 * tab's look in step with the pager. A tab tap moves the pager to that tab's position; the pager's
 * page change goes to pagerAdapter.selectPage, and the adapter's page listener restyles the labels
 * for the chosen position. The header title is the page title, or else the "wording" query
 * parameter of the build info's wording. The back key and focus gain are reported to K.A.R.T.E.
 * the same way as on the plain series list.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.net.Uri;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.widget.OnLayoutCatchableLoopViewPager;
import com.uphyca.android.loopviewpager.LoopViewPager;

import java.util.ArrayList;

/**
 * Unlike the plain series list, this class loads nothing itself; the pages come from the pager
 * adapter.
 */
public class StoreSearchSeriesListViewWithTabs extends BaseSearchProgressView {

	// ViewBuilder

	public static final StoreViewBuilder.ViewBuilder BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS;
        }

        // Creates the pager adapter with every page up front, then attaches it and the page
        // listeners to the pager found in the layout inflated by the constructor.
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            StoreConfig.StoreScreenType type = StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS;
			final StoreSearchSeriesListViewWithTabs view = new StoreSearchSeriesListViewWithTabs(buildViewInfo.getContext(), buildViewInfo);
            view.setManager(buildViewInfo.getDownloadManager(), buildViewInfo.getFileManager(),
					buildViewInfo.getDatabaseManager(), buildViewInfo.getPurchaseContentsManager(), buildViewInfo.getDownloadServiceManager(), buildViewInfo.getTaskManager(), buildViewInfo.getNetworkConnection(), buildViewInfo.getAccountManager(), buildViewInfo.getSyncManager(), buildViewInfo.getCoinManager());

			view.buildInfo = buildViewInfo;
			// This class declares its own context field, which stays null until this line;
			// onWindowFocusChanged, dispatchKeyEvent and the page listener read it.
			view.context = view.getContext();
			view.pagerAdapter = new StoreSearchIndexSerialsFragmentPagerAdapter(view.context, view.buildInfo, view);
			view.pagerAdapter.createAllViews();
			view.pagerAdapter.setOnSelectedPageListener(new StoreSearchIndexSerialsFragmentPagerAdapter.OnSelectedPageListener() {
				@Override
				public void onPageSelected(int position) {
					// Loops over indexLayouts but restyles indexLabels; both lists hold the same
					// ten tabs in the same order, so index i names one tab, and position must lie
					// between 0 and 9.
					for(int i = 0; i < view.indexLayouts.size(); i++) {
						view.indexLabels.get(i).setBackgroundResource(R.drawable.circle_background_white);
						view.indexLabels.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, view.context.getResources().getDimension(R.dimen.textsize_search_index_normal));
						view.indexLabels.get(i).setTextColor(view.getResources().getColor(R.color.color_index_search_none_pressed));
					}
					view.indexLabels.get(position).setBackgroundResource(R.drawable.circle_background_red);
					view.indexLabels.get(position).setTextSize(TypedValue.COMPLEX_UNIT_PX, view.context.getResources().getDimension(R.dimen.textsize_search_index_selected));
					view.indexLabels.get(position).setTextColor(view.getResources().getColor(R.color.white));
				}
			});

			view.pager = (OnLayoutCatchableLoopViewPager) view.findViewById(R.id.pager_search_index);
			// A limit of 10 on each side covers the nine other pages of ten.
			view.pager.setOffscreenPageLimit(10);
			view.pager.setAdapter(view.pagerAdapter);
			// The pager hands its selected position to the adapter; the label restyling lives in
			// the listener set above.
			view.pager.setOnPageChangeListener(new LoopViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					view.pagerAdapter.selectPage(position);
				}
			});

            return view;
        }
    };

	/**
	 * 戻るキーのイベントをK.A.R.T.E.へ送信済みかどうかのフラグ
	 */
	public boolean keyEventLogged = false;
	public OnLayoutCatchableLoopViewPager pager;
	public StoreSearchIndexSerialsFragmentPagerAdapter pagerAdapter;

	public ArrayList<LinearLayout> indexLayouts;
	public ArrayList<TextView> indexLabels;
	public StoreViewBuilder.BuildViewInfo buildInfo = null;
	public Context context;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public StoreSearchSeriesListViewWithTabs(Context context, StoreViewBuilder.BuildViewInfo buildViewInfo) {
		super(context);
		// Stored here as well as in BUILDER, which sets it again after construction.
		buildInfo = buildViewInfo;
		// レイアウトファイルを読み込み
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.store_search_serials_with_tabs, null);

        // タイトル
        String title = buildViewInfo.getPageTitle();
        // The callers hand the link that opened the screen as its wording
        // (com-access-store://serials?wording=...): its wording names the page.
        if (title == null && buildViewInfo.getWording() != null) {
            // A wording without a "wording" parameter gives null, so the header keeps its layout
            // text.
            title = Uri.parse(buildViewInfo.getWording()).getQueryParameter("wording");
        }
        if (title != null) {
			((TextView)view.findViewById(R.id.headerTitle)).setText(title);
        }

        this.addView(view);

		// These lookups search this view's children, so they must come after the addView above.
		LinearLayout indexAagyouLayout = (LinearLayout)findViewById(R.id.layout_index_a_gyou);
		LinearLayout indexKagyouLayout = (LinearLayout)findViewById(R.id.layout_index_ka_gyou);
		LinearLayout indexSagyouLayout = (LinearLayout)findViewById(R.id.layout_index_sa_gyou);
		LinearLayout indexTagyouLayout = (LinearLayout)findViewById(R.id.layout_index_ta_gyou);
		LinearLayout indexNagyouLayout = (LinearLayout)findViewById(R.id.layout_index_na_gyou);
		LinearLayout indexHagyouLayout = (LinearLayout)findViewById(R.id.layout_index_ha_gyou);
		LinearLayout indexMagyouLayout = (LinearLayout)findViewById(R.id.layout_index_ma_gyou);
		LinearLayout indexYagyouLayout = (LinearLayout)findViewById(R.id.layout_index_ya_gyou);
		LinearLayout indexRagyouLayout = (LinearLayout)findViewById(R.id.layout_index_ra_gyou);
		LinearLayout indexWagyouLayout = (LinearLayout)findViewById(R.id.layout_index_wa_gyou);

		TextView indexLabelAagyou = (TextView)findViewById(R.id.index_a_gyou);
		TextView indexLabelKagyou = (TextView)findViewById(R.id.index_ka_gyou);
		TextView indexLabelSagyou = (TextView)findViewById(R.id.index_sa_gyou);
		TextView indexLabelTagyou = (TextView)findViewById(R.id.index_ta_gyou);
		TextView indexLabelNagyou = (TextView)findViewById(R.id.index_na_gyou);
		TextView indexLabelHagyou = (TextView)findViewById(R.id.index_ha_gyou);
		TextView indexLabelMagyou = (TextView)findViewById(R.id.index_ma_gyou);
		TextView indexLabelYagyou = (TextView)findViewById(R.id.index_ya_gyou);
		TextView indexLabelRagyou = (TextView)findViewById(R.id.index_ra_gyou);
		TextView indexLabelWagyou = (TextView)findViewById(R.id.index_wa_gyou);

		// The order of both lists is the tab order, and a tab's index is the pager position it
		// selects.
		indexLabels = new ArrayList<>();
		indexLabels.add(indexLabelAagyou);
		indexLabels.add(indexLabelKagyou);
		indexLabels.add(indexLabelSagyou);
		indexLabels.add(indexLabelTagyou);
		indexLabels.add(indexLabelNagyou);
		indexLabels.add(indexLabelHagyou);
		indexLabels.add(indexLabelMagyou);
		indexLabels.add(indexLabelYagyou);
		indexLabels.add(indexLabelRagyou);
		indexLabels.add(indexLabelWagyou);

		indexLayouts = new ArrayList<>();
		indexLayouts.add(indexAagyouLayout);
		indexLayouts.add(indexKagyouLayout);
		indexLayouts.add(indexSagyouLayout);
		indexLayouts.add(indexTagyouLayout);
		indexLayouts.add(indexNagyouLayout);
		indexLayouts.add(indexHagyouLayout);
		indexLayouts.add(indexMagyouLayout);
		indexLayouts.add(indexYagyouLayout);
		indexLayouts.add(indexRagyouLayout);
		indexLayouts.add(indexWagyouLayout);

		for(int i = 0; i < indexLayouts.size(); i++) {
			// The tag holds the tab's index, which the click handler reads back as an Integer.
			indexLayouts.get(i).setTag(i);
			// インデックス選択リスナ
			indexLayouts.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer tag = (Integer)v.getTag();
					// pager is set by BUILDER after the constructor returns, so this runs only for
					// clicks after the view is built.
					pager.setCurrentItem(tag);
				}
			});
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (! hasFocus) {
			return;
		}
		// Only gaining focus is tracked; losing it sends nothing.
		KarteConfig.action.trackView(context, "none", "イベントを送らない");
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 戻るキー押下をK.A.R.T.E.へ送信する。
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// As on the plain list, a back DOWN is sent and the following UP is not; an UP with no
			// DOWN before it is sent, and the event always reaches super.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				keyEventLogged = false;
			}
			if (! keyEventLogged) {
				KarteConfig.action.trackKeyEvent(context, "none", "イベントを送らない", true, event.getAction());
				keyEventLogged = true;
			}
			if (event.getAction() == KeyEvent.ACTION_UP) {
				keyEventLogged = false;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}

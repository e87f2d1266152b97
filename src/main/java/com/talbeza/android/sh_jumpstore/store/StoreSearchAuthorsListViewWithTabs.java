/*
 * Builds a search screen that splits the author list into ten sections, one page per section in a
 * looping pager, with a row of ten index buttons below it. The constructor inflates the layout,
 * sets the header title and wires each button to jump the pager to its page. The builder then
 * creates the pager adapter with its prebuilt pages and attaches it to the pager. A page change
 * goes to the adapter's selectPage, which calls back here so that only the selected button is
 * highlighted. Back-key presses and regained window focus are also reported to analytics.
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

public class StoreSearchAuthorsListViewWithTabs extends BaseSearchProgressView {
    /**
     * {@link StoreSearchAuthorsListViewWithTabs} の ViewBuilder。
     */
    public static final StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildInfo) {
            final StoreSearchAuthorsListViewWithTabs authorsWithTabs = new StoreSearchAuthorsListViewWithTabs(buildInfo.getContext(), buildInfo);
            authorsWithTabs.setManager(buildInfo.getDownloadManager(), buildInfo.getFileManager(),
                    buildInfo.getDatabaseManager(), buildInfo.getPurchaseContentsManager(), buildInfo.getDownloadServiceManager(),
                    buildInfo.getTaskManager(), buildInfo.getNetworkConnection(), buildInfo.getAccountManager(), buildInfo.getSyncManager(), buildInfo.getCoinManager());
            authorsWithTabs.buildInfo = buildInfo;
            // The context is read back from the constructed view. The highlight listener and both
            // analytics calls use this field, so it has to be set before any of them run.
            authorsWithTabs.context = authorsWithTabs.getContext();
            authorsWithTabs.pagerAdapter = new StoreSearchIndexAuthorFragmentPagerAdapter(authorsWithTabs.context, authorsWithTabs.buildInfo, authorsWithTabs);
            authorsWithTabs.pagerAdapter.initViews();
            // The adapter calls this only when the selected position actually changes, because
            // selectPage returns early when the position repeats.
            authorsWithTabs.pagerAdapter.setOnSelectedPageChangeListener(new StoreSearchIndexAuthorFragmentPagerAdapter.OnSelectedPageChangeListener() {
                @Override
                public void onSelectedPage(int index) {
                    // 選択中のインデックスだけを強調表示する
                    for( int i = 0; i < authorsWithTabs.indexLayouts.size(); i++) {
                        authorsWithTabs.indexTextViews.get(i).setBackgroundResource(R.drawable.circle_background_white);
                        // getDimension already returns pixels, so the size is passed with
                        // COMPLEX_UNIT_PX. Under the default scaled unit, that pixel value would
                        // be scaled a second time.
                        authorsWithTabs.indexTextViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, authorsWithTabs.context.getResources().getDimension(R.dimen.textsize_search_index_normal));
                        authorsWithTabs.indexTextViews.get(i).setTextColor(authorsWithTabs.getResources().getColor(R.color.color_index_search_none_pressed));
                    }
                    // index is the pager position. For example, tapping the third button sets the
                    // pager to item 2, and that text view turns red with the selected size.
                    authorsWithTabs.indexTextViews.get(index).setBackgroundResource(R.drawable.circle_background_red);
                    authorsWithTabs.indexTextViews.get(index).setTextSize(TypedValue.COMPLEX_UNIT_PX, authorsWithTabs.context.getResources().getDimension(R.dimen.textsize_search_index_selected));
                    authorsWithTabs.indexTextViews.get(index).setTextColor(authorsWithTabs.getResources().getColor(R.color.white));

                }
            });
            // The lookup works here because the constructor has already inflated the layout and
            // added it to this view.
            authorsWithTabs.viewPager = (OnLayoutCatchableLoopViewPager) authorsWithTabs.findViewById(R.id.pager_search_index);

            // A limit of 10 keeps up to ten pages on each side of the current page, which covers
            // all ten sections. Pages therefore stay attached instead of going through destroyItem
            // and instantiateItem on every switch.
            authorsWithTabs.viewPager.setOffscreenPageLimit(10);
            authorsWithTabs.viewPager.setAdapter(authorsWithTabs.pagerAdapter);
            authorsWithTabs.viewPager.setOnPageChangeListener(new LoopViewPager.SimpleOnPageChangeListener(){

                @Override
                public void onPageSelected(int position) {
                    // Each page change is routed to the adapter. The adapter ignores a repeated
                    // position, reloads the page if its last load failed, and then notifies the
                    // highlight listener above.
                    authorsWithTabs.pagerAdapter.selectPage(position);
                }
            });

            return authorsWithTabs;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS;
        }
    };

    /**
     * Used for resource lookups and as the analytics context. Set by the builder, not by the
     * constructor.
     */
    public Context context;
    public StoreSearchIndexAuthorFragmentPagerAdapter pagerAdapter;
    public OnLayoutCatchableLoopViewPager viewPager;
    public StoreViewBuilder.BuildViewInfo buildInfo = null;
    // 下のインデクス用レイアウトとテキストビュー
    // 下のindexLayoutsと対応させている
    public ArrayList<LinearLayout> indexLayouts;
    /**
     * Filled in the same order as indexLayouts, so an index into one list addresses the same
     * section in the other.
     */
    public ArrayList<TextView> indexTextViews;

    /**
     * Ensures a single back-key press is tracked at most once across its down and up events.
     */
    public boolean eventSent = false;

    /**
     * The layout must be added to this view before the findViewById calls below, because they
     * search only this view's children.
     */
    public StoreSearchAuthorsListViewWithTabs(Context context, StoreViewBuilder.BuildViewInfo buildInfo) {
        super(context);
        this.buildInfo = buildInfo;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout resultLayout = (RelativeLayout) layoutInflater.inflate(R.layout.store_search_author_with_tabs, null);
        // An explicit page title wins. Otherwise the wording value's "wording" query parameter is
        // used. If neither gives a value, the header keeps the text from the layout.
        String pageTitle = buildInfo.getPageTitle();
        // The callers hand the link that opened the screen as its wording
        // (com-access-store://authors?wording=...): its wording names the page.
        if (pageTitle == null && buildInfo.getWording() != null) {
            pageTitle = Uri.parse(buildInfo.getWording()).getQueryParameter("wording");
        }
        if (pageTitle != null) {
            TextView headerTextView = (TextView) resultLayout.findViewById(R.id.headerTitle);
            headerTextView.setText(pageTitle);
        }
        addView(resultLayout);

        final LinearLayout indexAGyouLayout = (LinearLayout) findViewById(R.id.layout_index_a_gyou);
        final LinearLayout indexKhouLayout = (LinearLayout) findViewById(R.id.layout_index_ka_gyou);
        final LinearLayout indexSaGyouLayout = (LinearLayout) findViewById(R.id.layout_index_sa_gyou);
        final LinearLayout indexTaGyouLayout = (LinearLayout) findViewById(R.id.layout_index_ta_gyou);
        final LinearLayout indexNaGyouLayout = (LinearLayout) findViewById(R.id.layout_index_na_gyou);
        final LinearLayout indexHaGyouLayout = (LinearLayout) findViewById(R.id.layout_index_ha_gyou);
        final LinearLayout indexMaGyouLayout = (LinearLayout) findViewById(R.id.layout_index_ma_gyou);
        final LinearLayout indexYaGyouLayout = (LinearLayout) findViewById(R.id.layout_index_ya_gyou);
        final LinearLayout indexRaGyouLayout = (LinearLayout) findViewById(R.id.layout_index_ra_gyou);
        final LinearLayout indexWaGyouLayout = (LinearLayout) findViewById(R.id.layout_index_wa_gyou);

        final TextView indexAGyou = (TextView) findViewById(R.id.index_a_gyou);
        final TextView indexKaGyou = (TextView) findViewById(R.id.index_ka_gyou);
        final TextView indexSaGyou = (TextView) findViewById(R.id.index_sa_gyou);
        final TextView indexTaGyou = (TextView) findViewById(R.id.index_ta_gyou);
        final TextView indexNaGyou = (TextView) findViewById(R.id.index_na_gyou);
        final TextView indexHaGyou = (TextView) findViewById(R.id.index_ha_gyou);
        final TextView indexMaGyou = (TextView) findViewById(R.id.index_ma_gyou);
        final TextView indexYaGyou = (TextView) findViewById(R.id.index_ya_gyou);
        final TextView indexRaGyou = (TextView) findViewById(R.id.index_ra_gyou);
        final TextView indexWaGyou = (TextView) findViewById(R.id.index_wa_gyou);

        indexTextViews = new ArrayList<>();
        indexTextViews.add(indexAGyou);
        indexTextViews.add(indexKaGyou);
        indexTextViews.add(indexSaGyou);
        indexTextViews.add(indexTaGyou);
        indexTextViews.add(indexNaGyou);
        indexTextViews.add(indexHaGyou);
        indexTextViews.add(indexMaGyou);
        indexTextViews.add(indexYaGyou);
        indexTextViews.add(indexRaGyou);
        indexTextViews.add(indexWaGyou);

        indexLayouts = new ArrayList<>();
        indexLayouts.add(indexAGyouLayout);
        indexLayouts.add(indexKhouLayout);
        indexLayouts.add(indexSaGyouLayout);
        indexLayouts.add(indexTaGyouLayout);
        indexLayouts.add(indexNaGyouLayout);
        indexLayouts.add(indexHaGyouLayout);
        indexLayouts.add(indexMaGyouLayout);
        indexLayouts.add(indexYaGyouLayout);
        indexLayouts.add(indexRaGyouLayout);
        indexLayouts.add(indexWaGyouLayout);

        // Each button is tagged with its list index, so one listener body maps a tap to the page
        // with the same position. For example, the fifth button carries tag 4 and calls
        // setCurrentItem(4).
        for( int i = 0; i < indexLayouts.size(); i++) {
            indexLayouts.get(i).setTag(i);
            indexLayouts.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer index = (Integer) v.getTag();
                    viewPager.setCurrentItem(index);

                }
            });
        }


    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if( keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                eventSent = false;
            }
            if (!eventSent) {
                KarteConfig.action.trackKeyEvent(context, "none",
                        "イベントを送らない", true, event.getAction());
                eventSent = true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                eventSent = false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Only gaining focus is tracked. Losing focus returns without any call.
        if (!hasFocus) {
            return;
        }

        KarteConfig.action.trackView(context, "none", "イベントを送らない");
    }
}

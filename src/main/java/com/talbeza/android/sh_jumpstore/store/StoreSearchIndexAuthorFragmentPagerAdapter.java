/*
 * Pager adapter that owns one prebuilt author-list page per section and never destroys them.
 * initViews builds every page up front. instantiateItem adds a page to the container on first use
 * and afterwards only makes it visible again, while destroyItem just hides it. selectPage records
 * the current position, reloads a page whose previous load failed, and forwards the position to
 * the tab view's highlight listener.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.uphyca.android.loopviewpager.PagerAdapter;

public class StoreSearchIndexAuthorFragmentPagerAdapter
  extends PagerAdapter
{
  public final StoreViewBuilder.BuildViewInfo buildInfo;
  public final StoreSearchAuthorsListViewWithTabs tabs;
  public OnSelectedPageChangeListener pageChangeListener;
  /**
   * One slot per sectionAlphabets entry. Slots stay null until initViews runs, and selectPage and
   * instantiateItem index into them directly.
   */
  public final StoreSearchIndexAuthorListView[] listViews = new StoreSearchIndexAuthorListView[StoreSearchIndexAuthorListView.sectionAlphabets.length];
  /**
   * Starts at -1 so the first selectPage call, even for position 0, is never skipped as a repeat.
   */
  public int selectedPosition = -1;
  
  public StoreSearchIndexAuthorFragmentPagerAdapter(Context context, StoreViewBuilder.BuildViewInfo buildInfo, StoreSearchAuthorsListViewWithTabs tabs)
  {
    this.buildInfo = buildInfo;
    this.tabs = tabs;
  }
  
  public void setOnSelectedPageChangeListener(OnSelectedPageChangeListener listener)
  {
    this.pageChangeListener = listener;
  }
  
  public void selectPage(int position)
  {
    if (this.selectedPosition == position) {
      return;
    }
    this.selectedPosition = position;
    // isEmptyResult is true only after a failed load that left no rows, so moving to such a page
    // retries the search. Pages that loaded successfully, including ones with zero results, keep
    // their rows.
    if (this.listViews[position].isEmptyResult()) {
      this.listViews[position].reload();
    }
    if (this.pageChangeListener != null) {
      this.pageChangeListener.onSelectedPage(position);
    }
  }
  
  public void initViews()
  {
    for (int i = 0; i < this.listViews.length; i++) {
      createView(i, this.listViews[i]);
    }
  }
  
  /**
   * The view passed in is replaced; the new view is stored at listViews[position].
   */
  public void createView(int position, StoreSearchIndexAuthorListView listView)
  {
    // The tag set below is what lets instantiateItem find this page in the container later. The
    // parent link is needed for openItem to push the series screen.
    listView = (StoreSearchIndexAuthorListView)StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.STORE_SERVER_INDEX_SEARCH_AUTHORS_LIST_VIEW, this.buildInfo);
    listView.setParent(this.tabs);
    listView.setContenSortType(StoreSearchIndexAuthorListView.sectionAlphabets[position]);
    listView.setTag(Integer.valueOf(position));
    this.listViews[position] = listView;
  }
  
  @Override
  public int getCount()
  {
    // Positions from 0 up to this count index listViews directly.
    return StoreSearchIndexSeriesListView.kanaRows.length;
  }
  
  @Override
  public Object instantiateItem(ViewGroup container, int position)
  {
    // A page already added is found by its position tag and shown again, because destroyItem only
    // hid it. A page that is not yet in the container is added and starts its first search.
    StoreSearchIndexAuthorListView view = (StoreSearchIndexAuthorListView)container.findViewWithTag(Integer.valueOf(position));
    if (view != null) {
      view.setVisibility(View.VISIBLE);
    } else {
      view = this.listViews[position];
      container.addView(view);
      this.listViews[position].reload();
    }
    return view;
  }
  
  @Override
  public void destroyItem(ViewGroup container, int position, Object object)
  {
    ((StoreSearchIndexAuthorListView)object).setVisibility(View.GONE);
  }
  
  @Override
  public boolean isViewFromObject(View view, Object object)
  {
    // Pages are returned as their own key objects, so identity comparison is enough.
    return view == object;
  }
  
  public interface OnSelectedPageChangeListener
  {
    void onSelectedPage(int position);
  }
}

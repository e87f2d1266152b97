package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.uphyca.android.loopviewpager.PagerAdapter;

/**
 * Pager adapter holding one author list view per kana row. Views are built once and then hidden or
 * shown instead of being destroyed.
 */
public class StoreSearchIndexAuthorFragmentPagerAdapter
  extends PagerAdapter
{
  public final StoreViewBuilder.BuildViewInfo buildInfo;
  public final StoreSearchAuthorsListViewWithTabs tabs;
  public OnSelectedPageChangeListener pageChangeListener;
  /**
   * The array size follows sectionAlphabets, while getCount returns kanaRows.length; both must
   * stay the same length or pages go out of range.
   */
  public final StoreSearchIndexAuthorListView[] listViews = new StoreSearchIndexAuthorListView[StoreSearchIndexAuthorListView.sectionAlphabets.length];
  /**
   * A value of -1 means no page is selected yet, so the first selectPage call always runs.
   */
  public int selectedPosition = -1;
  
  public StoreSearchIndexAuthorFragmentPagerAdapter(Context paramContext, StoreViewBuilder.BuildViewInfo paramBuildViewInfo, StoreSearchAuthorsListViewWithTabs paramStoreSearchAuthorsListViewWithTabs)
  {
    this.buildInfo = paramBuildViewInfo;
    this.tabs = paramStoreSearchAuthorsListViewWithTabs;
  }
  
  public void setOnSelectedPageChangeListener(OnSelectedPageChangeListener paramOnSelectedPageChangeListener)
  {
    this.pageChangeListener = paramOnSelectedPageChangeListener;
  }
  
  /**
   * Repeat selections of the same page do nothing. A page whose last search failed is searched
   * again when it is selected.
   */
  public void selectPage(int paramInt)
  {
    if (this.selectedPosition == paramInt) {
      return;
    }
    this.selectedPosition = paramInt;
    if (this.listViews[paramInt].isEmptyResult()) {
      this.listViews[paramInt].reload();
    }
    if (this.pageChangeListener != null) {
      this.pageChangeListener.onSelectedPage(paramInt);
    }
  }
  
  public void initViews()
  {
    for (int i = 0; i < this.listViews.length; i++) {
      createView(i, this.listViews[i]);
    }
  }
  
  /**
   * The view passed in is replaced; the new view is stored at listViews[paramInt].
   */
  public void createView(int paramInt, StoreSearchIndexAuthorListView paramStoreSearchIndexAuthorListView)
  {
    paramStoreSearchIndexAuthorListView = (StoreSearchIndexAuthorListView)StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.STORE_SERVER_INDEX_SEARCH_AUTHORS_LIST_VIEW, this.buildInfo);
    paramStoreSearchIndexAuthorListView.setParent(this.tabs);
    paramStoreSearchIndexAuthorListView.setContenSortType(StoreSearchIndexAuthorListView.sectionAlphabets[paramInt]);
    // The tag lets instantiateItem find a view that is already attached to the pager by its
    // position.
    paramStoreSearchIndexAuthorListView.setTag(Integer.valueOf(paramInt));
    this.listViews[paramInt] = paramStoreSearchIndexAuthorListView;
  }
  
  @Override
  public int getCount()
  {
    return StoreSearchIndexSeriesListView.kanaRows.length;
  }
  
  @Override
  public Object instantiateItem(ViewGroup paramViewGroup, int paramInt)
  {
    // A view that is already attached is only made visible again. Only the first attach starts a
    // search.
    StoreSearchIndexAuthorListView localView = (StoreSearchIndexAuthorListView)paramViewGroup.findViewWithTag(Integer.valueOf(paramInt));
    if (localView != null) {
      localView.setVisibility(0);
    } else {
      localView = this.listViews[paramInt];
      paramViewGroup.addView(localView);
      this.listViews[paramInt].reload();
    }
    return localView;
  }
  
  @Override
  public void destroyItem(ViewGroup paramViewGroup, int paramInt, Object paramObject)
  {
    ((StoreSearchIndexAuthorListView)paramObject).setVisibility(8);
  }
  
  @Override
  public boolean isViewFromObject(View paramView, Object paramObject)
  {
    return paramView == paramObject;
  }
  
  public interface OnSelectedPageChangeListener
  {
    void onSelectedPage(int paramInt);
  }
}

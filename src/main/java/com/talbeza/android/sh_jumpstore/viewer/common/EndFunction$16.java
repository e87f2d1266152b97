/*
 * Takes the loaded list of free recommended works and fills the recommendation area with it, or
 * hides the area when there is nothing to show. When there is data, it sets visibility first, then
 * the list, then the grid, and the grid setup reads the EndFunction's mIsLookInside flag.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.view.View;

import com.talbeza.android.sh_jumpstore.common.WorksInfo;
import com.talbeza.android.sh_jumpstore.store.view.SubRecommendAreaView;
import com.talbeza.android.sh_jumpstore.viewer.recommend.DanDanFreeRecommendLoader;

import java.util.List;

public class EndFunction$16
  implements DanDanFreeRecommendLoader.GetWorkDataListListener
{
  public final EndFunction mEndFunction;
  public final SubRecommendAreaView mRecommendArea;
  
  public EndFunction$16(EndFunction endFunction, SubRecommendAreaView recommendArea)
  {
    mEndFunction = endFunction;
    mRecommendArea = recommendArea;
  }
  
  @Override
  public void onWorkDataListLoaded(List<WorksInfo.WorkData> workDataList)
  {
    // A null list and an empty list are handled the same way: both skip this block and end with
    // the area set to GONE.
    if ((workDataList != null) && (workDataList.size() != 0))
    {
      // A GONE area takes no layout space.
      mRecommendArea.setVisibility(View.VISIBLE);
      mRecommendArea.setListDandanFreeWork(workDataList);
      mRecommendArea.setupGrid(1, mEndFunction.mIsLookInside);
      return;
    }
    mRecommendArea.setVisibility(View.GONE);
  }
}

/*
 * Handles a tap on a free item in the recommendation area by opening that work. The work opens
 * either at once or only after the user confirms in a two-button dialog, and
 * isConfirmationRequired, called with the EndFunction's current contentId, decides which.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.WorksInfo;
import com.talbeza.android.sh_jumpstore.store.view.SubRecommendAreaView;

public class EndFunction$15
  implements SubRecommendAreaView.RecommendDandanFreeItemClickListener
{
  public final EndFunction mEndFunction;
  
  public EndFunction$15(EndFunction endFunction)
  {
    mEndFunction = endFunction;
  }
  
  @Override
  public void onDandanFreeItemClick(final WorksInfo.WorkData workData)
  {
    // workData is final so that the dialog callback below can still use it after this method
    // returns.
    if (EndFunction.isConfirmationRequired(mEndFunction, mEndFunction.contentId)) {
      // Ask the user first, then open the work only when confirmed
      EndFunction.showConfirmDialog(mEndFunction, new MGDialogManager.TwinBtnAlertDlgListener()
      {
        @Override
        public void onResult(boolean confirmed)
        {
          // On a false result nothing is opened and the tap is dropped.
          if (confirmed) {
            EndFunction.openDandanFreeWork(EndFunction$15.this.mEndFunction, workData);
          }
        }
      });
    } else {
      EndFunction.openDandanFreeWork(mEndFunction, workData);
    }
  }
}

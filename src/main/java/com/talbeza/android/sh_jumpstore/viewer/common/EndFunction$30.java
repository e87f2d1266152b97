/*
 * A single-button alert listener whose confirm does nothing, so the alert only needs to be
 * dismissed.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

public class EndFunction$30
  implements MGDialogManager.SingleBtnAlertDlgListener
{
  public EndFunction$30(EndFunction endFunction) {}
  
  @Override
  public void onConfirm() {}
}

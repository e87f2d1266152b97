/*
 * Handles the two outcomes of the coin-shortage dialog for one content item. Cancel only logs,
 * while purchase logs and then opens the coin purchase screen. The intent tells that screen to
 * show the shortage message and passes the item's issue display value.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.content.Intent;

import com.talbeza.android.sh_jumpstore.coin.CoinLackDialog;
import com.talbeza.android.sh_jumpstore.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

public class EndFunction$32
  implements CoinLackDialog.CoinLackDialogClickListener
{
  public final EndFunction mEndFunction;
  public final MGOnlineContentsListItem mItem;
  
  public EndFunction$32(EndFunction endFunction, MGOnlineContentsListItem item)
  {
    mEndFunction = endFunction;
    mItem = item;
  }
  
  @Override
  public void onCancelled()
  {
    mEndFunction.logCoinCancel(mItem.contentsId);
    mEndFunction.logChargeAction(mItem, "cancel");
  }
  
  @Override
  public void onPurchaseClicked()
  {
    // Both log calls come before startActivity, so they are recorded before the new screen is
    // launched.
    mEndFunction.logChargeAction(mItem, "ok");
    mEndFunction.logCoinCharge(mItem.contentsId);
    Intent intent = new Intent();
    intent.putExtra("KEY_SHOW_COIN_LACK_MESSAGE", true);
    intent.putExtra("KEY_CONTENT_COIN", mItem.getIssueDisplay());
    intent.setClass(mEndFunction.context, CoinPurchaseActivity.class);
    mEndFunction.context.startActivity(intent);
  }
}

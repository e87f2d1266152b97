/*
 * Watches the overlay frame layout's children and keeps the drawer lock, the main view items and
 * open alert dialogs in step with whether a sub view is shown.
 */
package com.talbeza.android.sh_jumpstore.main;

import com.talbeza.android.widget.AddAndRemoveViewCatchableFrameLayout;

public class MainActivity$18 implements AddAndRemoveViewCatchableFrameLayout.OnAddOrRemoveViewListener {
    public final MainActivity activity;

    public MainActivity$18(MainActivity activity) {
       this.activity = activity;
    }

    //OverlayFrameLayoutの子Viewが消えた時に呼ばれる。
    //サブViewが表示されていない場合にのみロック解除する
    @Override
    public void onViewRemoved() {
        // The decision rests on isSubViewShown, not on which child was removed, so a removal that
        // leaves it true changes nothing.
        if (!MainActivity.isSubViewShown(activity)) {
            MainActivity.unlockDrawerMenu(activity);
            MainActivity.setMainViewItemStatus(activity, true);
        }
    }

    //OverlayFrameLayoutに子Viewが追加された時に呼ばれる
    //サブViewが表示されている場合にのみタブ類等をロック状態にし、AlertDialogのdismissを行う
    @Override
    public void onViewAdded() {
        if (MainActivity.isSubViewShown(activity)) {
            MainActivity.lockDrawerMenu(activity);
            MainActivity.setMainViewItemStatus(activity, false);
            MainActivity.triggerDismissAlertDialog(activity);
        }
    }
}

/*
 * Handles a tap on a drawer menu row. The drawer is closed first, the tapped position is turned
 * into an adapter item index, and the item's type picks the action. Afterwards the row's
 * notification icon is hidden, and for the news or release icon items the stored notification time
 * is updated.
 */
package com.talbeza.android.sh_jumpstore.main;

import app.common.util.log.LogHelper;

import android.view.View;
import android.widget.AdapterView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.news.RSSItemCache;

/** ListViewのアイテムがクリックされた時のリスナ。 */
public class MainActivity$17 implements AdapterView.OnItemClickListener {
    public final MainActivity activity;

    public MainActivity$17(MainActivity activity) {
       this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MainActivity.closeDrawerMenuIfOpen(activity);
        // The list position counts header views too, so with one header, position 3 maps to item
        // 2, and a tap on the header gives -1.
        int itemPosition = position - MainActivity.getDrawerListView(activity).getHeaderViewsCount();
        if (itemPosition < 0) {
            // headerViewが選択された場合など、無視する
            return;
        }

        MainDrawerAdapter.ItemInfo itemInfo = MainActivity.getDrawerAdapter(activity).getItemInfo(itemPosition);
        // An unknown index or an item without a type is logged with the raw position and dropped,
        // so no action and no icon update run.
        if(itemInfo == null || itemInfo.type == null){
            LogHelper.logWithValue("MainActivity::OnItemClickListener#onItemClick() fail to get item info. position : ", position, "PUBLIS");
            return;
        }

        // Types not listed here take no action, but the icon hiding below still runs.
        switch (itemInfo.type) {
            // タブ画面に移動する場合
            case START_ACTIVITY: {
                MainActivity.triggerDrawerItem(activity, itemInfo);
                break;
            }
            case INITIALIZE_PREFERENCE:{
                MainActivity.showInitSettingDialog(activity);
                break;
            }
            case SHOW_BONUS_LIST:{
                MainActivity.triggerTokutenList(activity, itemInfo);
                break;
            }
        }

        View itemViewInDrawer = view.findViewById(R.id.notify_item_icon);
        if (itemViewInDrawer != null) {
            itemViewInDrawer.setVisibility(View.INVISIBLE);
        }

        // news または new_lookinside が開かれたら、通知アイコンの状態を更新
        if(itemInfo.iconResourceId == R.drawable.ic_menu_news){
            RSSItemCache.updateNotifyTime(RSSItemCache.ItemHasNotifyIcon.menu_news);
        }else if(itemInfo.iconResourceId == R.drawable.ic_menu_release){
            RSSItemCache.updateNotifyTime(RSSItemCache.ItemHasNotifyIcon.menu_new_lookinside);
        }
    }
}

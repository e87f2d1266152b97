/*
 * A menu panel that binds a list of MenuData rows. setMenuItems must run first, since it creates
 * the adapter every other method uses. Rows added with a key, such as a sort type, are recorded in
 * menuDataByKey. selectItem(int) checks only those keyed rows, and indexOfSortType finds a keyed
 * row's position.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuView extends LinearLayout {
    public ListView listView;
    public MenuListAdapter adapter;
    public Toast toast;
    /**
     * Adding under an existing key replaces the map entry, but the list keeps both rows.
     */
    public final HashMap<Object, MenuData> menuDataByKey = new HashMap<Object, MenuData>();

    public MenuView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuItems(ArrayList<MenuData> items, AdapterView.OnItemClickListener listener) {
        // Looked up here, so onAttachedToWindow skips the relayout until this has run.
        listView = (ListView) this.findViewById(R.id.shelf_menu_list);

        adapter = new MenuListAdapter(getContext(), R.layout.shelf_menu_listitem, items);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
    }

    public void showMessage(int id) {
        // Cancels the previous toast so repeated messages replace each other.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getContext(), id, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listView == null) return;
        listView.requestLayout();
    }
    

    public void addItem(MenuData data) {
        adapter.addItem(data);
    }

    public void selectItem(MenuData data) {
        adapter.selectItem(data);
    }

    /**
     * キーに紐づけてMenuDataを追加する。
     * @param key 紐づけるキー
     * @param data 追加するデータ
     */
    public void addKeyedItem(Object key, MenuData data) {
        adapter.addItem(data);
        menuDataByKey.put(key, data);
    }

    public boolean performItemAction(int position) {
        return this.adapter.performItemAction(position);
    }

    /**
     * 指定位置の項目のアクションを実行する。キーに紐づけた項目(並べ替えの種類など)は選択状態にする。
     * @param position 項目の位置
     * @return アクションのリスナの実行値
     */
    public boolean selectItem(int position) {
        // The action runs first, and keyed rows are checked whatever it returns.
        boolean result = performItemAction(position);
        if (position >= 0 && position < adapter.getCount()) {
            MenuData data = adapter.items.get(position);
            // containsValue scans every entry, so only keyed rows become selected.
            if (menuDataByKey.containsValue(data)) {
                adapter.selectItem(data);
            }
        }
        return result;
    }

    /**
     * 指定位置の項目を選択状態にして表示する。アクションは実行しない。
     */
    public void setSelection(int position) {
        if (position >= 0 && position < adapter.getCount()) {
            // Checks the row without running its action, then scrolls the list to it.
            adapter.selectItem(adapter.items.get(position));
            listView.setSelection(position);
        }
    }

    /**
     * 並べ替えの種類に紐づけた項目の位置を返す。ない場合は-1。
     */
    public int indexOfSortType(Object sortType) {
        // An unknown sort type gives a null MenuData, and indexOf then returns -1.
        return adapter.items.indexOf(getMenuData(sortType));
    }

    /**
     * キーからMenuDataを取得する。
     * @param key 紐づけたキー
     * @return 対応するMenuData。存在しない場合はnull
     */
    public MenuData getMenuData(Object key) {
        return menuDataByKey.get(key);
    }
}

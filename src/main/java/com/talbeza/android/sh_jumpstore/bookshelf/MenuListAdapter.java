/*
 * An adapter over the caller's MenuData list, which it keeps by reference, so addItem also grows
 * the caller's list. selectItem unchecks the previously selected row before checking the new one.
 * getView shows a ticked checkbox only on checked rows, and performItemAction runs a row's action.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;

import java.util.ArrayList;

/**
 * 本棚メニューリスト用のアダプタ。
 *
 */
public class MenuListAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    
    public int layoutResId;
    public ArrayList<MenuData> items;
    public MenuData selectedItem;

    public MenuListAdapter(Context context, int layoutResID, ArrayList<MenuData> items) {
        this.layoutResId = layoutResID;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Does not call notifyDataSetChanged, so the list shows the new row only after the next
     * redraw.
     */
    public void addItem(MenuData data) {
        items.add(data);
    }

    public void selectItem(MenuData menuData) {
        // indexOf uses equals, and MenuData does not override it here, so only the same instance
        // matches. Unknown items are ignored.
        int index = items.indexOf(menuData);
        if (index == -1) return;

        if (selectedItem != null)
            selectedItem.setChecked(false);
        if (menuData != null)
            menuData.setChecked(true);

        selectedItem = menuData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null, so callers read items directly, as MenuView does.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled views are reused, so title, description and checkbox are reset on each call to
        // avoid showing stale row data.
        if (view == null) {
            view = inflater.inflate(layoutResId, null);
        }
        TextView titleView = (TextView) view.findViewById(R.id.shelf_func_title);
        TextView descriptionView = (TextView) view.findViewById(R.id.shelf_func_desc);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.shelf_func_check_box);

        titleView.setText(items.get(position).getTitle());
        descriptionView.setText(items.get(position).getDescription());

        if (items.get(position).isChecked()) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(true);
        } else {
            checkBox.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * アイテムごとに設定されたアクションを実行する。
     * @param position 項目の位置
     * @return アクションのリスナの実行値を返す。リスナがない場合は無条件にtrueを返す。
     */
    public boolean performItemAction(int position) {
        // An out-of-range position or a row without an action returns true.
        if (position >= 0 && position < items.size()) {
            MenuData.OnActionListener action = items.get(position).getAction();
            if (action != null) {
                return action.onAction();
            }
        }
        return true;
    }
}

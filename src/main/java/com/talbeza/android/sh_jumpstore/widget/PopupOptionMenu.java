/*
 * Shows a Menu's visible items as a vertical list of inflated rows and reports a tapped row's
 * MenuItem to one MenuActionListener. fillMenu must run first: it rebuilds the rows and the
 * itemsByView map, and onClick, findViewByItemId and arrangeMenuByContent all look rows up in that
 * map. The rotation item is handled differently from every other item: its row shows a CheckBox,
 * and only the CheckBox reports the selection. arrangeMenuByContent then hides or shows the
 * product and series rows depending on the content item.
 */
package com.talbeza.android.sh_jumpstore.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

import java.util.HashMap;
import java.util.Map;

public class PopupOptionMenu extends LinearLayout implements View.OnClickListener {

    public interface MenuActionListener {
        /**
        * Called when a <code>MenuItem</code> is selected.
        * @param item  <code>MenuItem</code>.
        * @return      If it has been processed <code>true</code>. If it was not processed <code>false</code>.
        */
        public boolean onMenuItemSelected(MenuItem item);
    }

    /**
     * Taken from the Context once in each constructor and reused for every row that fillMenu
     * inflates.
     */
    public final LayoutInflater inflater;
    /**
     * Maps each row view to the MenuItem it shows. It is cleared and refilled on every fillMenu
     * call, so it only holds rows currently added to this layout.
     */
    public final Map<View, MenuItem> itemsByView = new HashMap<View, MenuItem>();
    public MenuActionListener menuActionListener = null;

    public PopupOptionMenu(Context context) {
        super(context);
        inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public PopupOptionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps are dropped before the map lookup.
        if (menuActionListener == null) return;

        MenuItem item = itemsByView.get(v);
        switch (item.getItemId()) {
            // The rotation row's own click is ignored, so that tapping the row does not report the
            // item a second time after bindCheckBox's handler.
            case R.id.reader_rot_ctrl:
                /* 回転ボタンはチェックボックス側のリスナーで処理する */
                break;
            default:
                menuActionListener.onMenuItemSelected(item);
                break;
        }
    }

    public void setMenuActionListener(MenuActionListener listener) {
        menuActionListener = listener;
    }

    public void fillMenu(Menu menu, boolean landscape) {
        // Old rows and their map entries are discarded first, so calling fillMenu again replaces
        // the list rather than appending to it.
        removeAllViews();
        setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        itemsByView.clear();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Hidden items get no row and no map entry, so findViewByItemId returns null for them.
            if (item.isVisible()) {
                View view = inflater.inflate(R.layout.popup_option_menu_item, null);
                TextView menuItemTitleView = (TextView) view.findViewById(R.id.option_menu_title);
                menuItemTitleView.setText(item.getTitle());
                // Only the hidden-series item gets an extra end margin on its title, taken from a
                // dimension resource.
                if (item.getItemId() == R.id.shelf_hidden_series_change) {
                    LayoutParams menuItemTitleLayoutParams =
                                    (LinearLayout.LayoutParams)menuItemTitleView.getLayoutParams();
                    menuItemTitleLayoutParams.setMarginEnd(
                                    getResources().getDimensionPixelSize(R.dimen.shelf_hidden_series_menu_item_margin_end));
                }
                final CheckBox menuItemCheckBox = (CheckBox) view.findViewById(R.id.option_menu_check_box);
                switch (item.getItemId()) {
                    case R.id.reader_rot_ctrl:
                        menuItemCheckBox.setVisibility(View.VISIBLE);
                        bindCheckBox(item, menuItemCheckBox, landscape);
                        break;
                    default:
                        menuItemCheckBox.setVisibility(View.GONE);
                        break;
                }
                // Every row shares this one listener, and onClick tells rows apart through
                // itemsByView.
                view.setOnClickListener(this);
                addView(view, layoutParams);
                itemsByView.put(view, item);
            }
        }
    }

    /**
     * The CheckBox reports the item directly to menuActionListener, bypassing onClick. landscape
     * can only set it checked; passing false leaves whatever state the inflated layout gave it.
     */
    public void bindCheckBox(final MenuItem item, final CheckBox checkBox, boolean landscape) {
        checkBox.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                menuActionListener.onMenuItemSelected(item);
            }
        });
        if (landscape == true) {
            checkBox.setChecked(true);
        }
    }

    /**
     * Needs fillMenu to have run, because it finds rows through itemsByView. The product row is
     * shown only when the artist is non-empty, and the series row only when the subtitle is
     * non-empty. For example, an empty artist and a subtitle "Vol.2" hide the product row and show
     * the series row. A missing row is skipped.
     */
    public void arrangeMenuByContent(MGOnlineContentsListItem item) {
        if (item == null) {
            Log.e("PUBLIS", "PopupOptionMenu::arrangeMenuByContent() content is null.");
            return;
        }
        View productMenuItem = findViewByItemId(R.id.shelf_product_list);
        if (productMenuItem != null) {
            productMenuItem.setVisibility((TextUtils.isEmpty(item.getArtist()) == false) ? View.VISIBLE: View.GONE);
        }
        View seriesMenuItem = findViewByItemId(R.id.shelf_series_list);
        if (seriesMenuItem != null) {
            seriesMenuItem.setVisibility((TextUtils.isEmpty(item.getSubtitle()) == false) ? View.VISIBLE: View.GONE);
        }
    }

    /**
     * Scans the map linearly and returns the first row whose item has the given id. If several
     * rows share an id, which one comes back depends on HashMap iteration order.
     */
    public final View findViewByItemId(int itemId) {
        for (View view : itemsByView.keySet()) {
            MenuItem menuItem = itemsByView.get(view);
            if (menuItem.getItemId() == itemId) {
                return view;
            }
        }
        return null;
    }
}

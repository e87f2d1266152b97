/*
 * Builds the drawer adapter from R.xml.main_menu and checks each row's type, icon, target class
 * and extras, which rows are enabled, and the news badge. Rows are found by title through indexOf,
 * so only row 0 is tied to a fixed position.
 */
package com.talbeza.android.sh_jumpstore.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawer menu read from its XML: rows, what each opens, which take taps, and the badges. */
@RunWith(RobolectricTestRunner.class)
public class MainDrawerAdapterTest {

    /**
     * Linear scan by title; gives the first matching position, or -1 when no row has that title.
     */
    private static int indexOf(MainDrawerAdapter adapter, String title) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(adapter.getItemInfo(i).title)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void menuXmlGivesRowsWithTargetsDataAndBadges() {
        Context context = RuntimeEnvironment.getApplication();
        MainDrawerAdapter adapter = MainDrawerAdapter.createFromXml(context, R.xml.main_menu);

        // Row 0 is a category heading and cannot be tapped.
        MainDrawerAdapter.ItemInfo category = adapter.getItemInfo(0);
        assertEquals(MainDrawerAdapter.ItemType.CATEGORY, category.type);
        assertFalse(adapter.isEnabled(0));

        int news = indexOf(adapter, context.getString(R.string.main_menu_news));
        MainDrawerAdapter.ItemInfo newsItem = adapter.getItemInfo(news);
        assertEquals(MainDrawerAdapter.ItemType.START_ACTIVITY, newsItem.type);
        assertEquals(R.drawable.ic_menu_news, newsItem.iconResourceId);
        assertTrue(adapter.isEnabled(news));

        // The free row has no target class; its "data" extra holds the resource id of the URI
        // string, not the string.
        int free = indexOf(adapter, context.getString(R.string.main_menu_store_free));
        MainDrawerAdapter.ItemInfo freeItem = adapter.getItemInfo(free);
        assertNull(freeItem.targetClass);
        assertEquals(R.string.main_menu_uri_free, freeItem.extras.get("data"));

        int reset = indexOf(adapter, context.getString(R.string.main_menu_init_settings));
        assertEquals(MainDrawerAdapter.ItemType.INITIALIZE_PREFERENCE, adapter.getItemInfo(reset).type);
        int version = indexOf(adapter, context.getString(R.string.main_menu_version));
        assertEquals(MainDrawerAdapter.ItemType.SHOW_VERSION, adapter.getItemInfo(version).type);
        // The version row is listed but disabled.
        assertFalse(adapter.isEnabled(version));

        FrameLayout parent = new FrameLayout(context);
        // A null convertView inflates a fresh row; the badge starts invisible, not gone, so the
        // row's layout does not shift when it appears.
        View row = adapter.getView(news, null, parent);
        assertEquals(context.getString(R.string.main_menu_news), ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.notify_item_icon).getVisibility());
        // Turning the first flag on and passing the old row back as convertView must rebind the
        // same view with its badge showing.
        adapter.updateNotificationFlags(true, false);
        row = adapter.getView(news, row, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.notify_item_icon).getVisibility());
    }
}

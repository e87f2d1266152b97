/*
 * One row of store items plus its section, selection flag and label, with addItem capping the row
 * at three items.
 */
package com.talbeza.android.sh_jumpstore.store.topscreen;

import android.content.Context;

import java.util.ArrayList;

public class RowItem {

    public ArrayList<StoreItem> items = new ArrayList<>();

    public SectionItem section;

    public boolean selected = false;

    /**
     * Null until setLabel is called, so getLabel returns null for unlabelled rows.
     */
    public String label = null;

    public RowItem() {
    }

    public boolean addItem(StoreItem item, Context context) {
        // Accepts at most three items: the fourth and later calls return false and leave the list
        // unchanged.
        if (items.size() < 3) {
            items.add(item);
            return true;
        } else {
            return false;
        }
    }

    public ArrayList<StoreItem> getItems() {
        return items;
    }

    public SectionItem getSection() {
        return section;
    }

    public int getItemCount() {
        return items.size();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSection(SectionItem section) {
        this.section = section;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}

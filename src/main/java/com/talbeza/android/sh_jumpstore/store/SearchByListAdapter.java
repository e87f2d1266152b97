/*
 * Backs a list of search categories in which each row is a HashMap with the keys TITLE, DIGIT,
 * SORT_TYPE, SECTION and ORG, and a row's position in items is its adapter position. The
 * constructor seeds fixed rows from string resource ids, using DIGIT -1 and "-1" placeholders for
 * the other keys. addTagItem then slots tag rows in by priority. getView shows only TITLE, while
 * getOrg, getSection, getSortType and getDigit read the other keys by position.
 * removeCategoryItems drops rows whose title matches categoryNames and asks the list to redraw.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SearchByListAdapter extends BaseAdapter {
    /**
     * Titles that removeCategoryItems deletes, and only when a row's TITLE equals one of them
     * exactly.
     */
    public String[] categoryNames = {"ノベル", "オールカラー", "完結作品", "作品一覧", "作家一覧", "雑誌", "その他",
                                  "連載開始年代別(〜1980年代)",
                                  "連載開始年代別(1990年代)",
                                  "連載開始年代別(2000年代)",
                                  "連載開始年代別(2010年代)"};
    /**
     * A LinkedList, so get(i) walks the list and costs time linear in the position.
     */
    public final List<HashMap<String, Object>> items = new LinkedList<HashMap<String, Object>>();
    public final LayoutInflater inflater;
    public int initialCount = 0; // 固定カテゴリーの数
    public int addedCount = 0; // 増えたカテゴリーの数

    public SearchByListAdapter(Context context, int[] normalTagNames) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < normalTagNames.length; i++) {
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put("TITLE", context.getText(normalTagNames[i]));
            // DIGIT -1 lets the fixed rows take part in addTagItem's priority comparison: a tag
            // with priority 0 or more is never placed before a fixed row that sits at the end of
            // the scan.
            hashMap.put("DIGIT", -1);
            hashMap.put("SORT_TYPE", "-1");
            hashMap.put("SECTION", "-1");
            hashMap.put("ORG", "-1");
            initialCount++;
            items.add(hashMap);
        }
    }

    /**
     * タグを優先順位に従った位置に追加します。
     * @param tagSearchItem 追加するタグ
     * @return 追加した場合 true
     */
    public boolean addTagItem(TagSearchItem tagSearchItem) {
        // Size before the scan; the return value is decided by comparing against it, not by
        // tracking which branch ran.
        int beginSize = items.size();

        // 優先順位で挿入位置を判断します。

        // カテゴリーリストが空の時
        if (beginSize == 0) {
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put("TITLE", tagSearchItem.getItemCode());
            hashMap.put("DIGIT", tagSearchItem.getPriority());
            hashMap.put("SORT_TYPE", tagSearchItem.getTagGroup());
            hashMap.put("SECTION", tagSearchItem.getTagValue());
            hashMap.put("ORG", tagSearchItem.getRaw());
            // With no rows at all there is nothing to compare against, so the tag becomes the only
            // row.
            items.add(0, hashMap);
            addedCount++;
            return true;
        }

        // カテゴリーリストの末尾から挿入位置を探します。
        for (int i = beginSize - 1; i >= 0; i--) {
            // Scans from the end and stops at the first row whose DIGIT is not greater than the
            // new priority, so equal priorities keep insertion order. For example, with DIGITs
            // [-1, 3, 5], priority 4 skips 5, stops at 3 and is inserted at index 2, giving [-1,
            // 3, 4, 5].
            HashMap<String, Object> hashMap = items.get(i);
            // すでに同じタグなら登録しない
            if (hashMap.get("TITLE").equals(tagSearchItem.getItemCode())
                    && hashMap.get("DIGIT").equals(tagSearchItem.getPriority()) && hashMap.get("SECTION").equals(tagSearchItem.getTagValue())) {
                // Reaching a row with the same title, priority and section ends the scan with no
                // insert.
                break;
            }
            // もしすでに登録されているキーが新しく挿入するキーより優先順位が大きいなら次のループに進みます。
            if (((Integer) hashMap.get("DIGIT")).compareTo(tagSearchItem.getPriority()) > 0) {
                continue;
            }
            // ここまで来た場合、登録されているキーより優先順位が大きいはずなので、そのキーの次の位置にタグを登録します。
            HashMap<String, Object> newHashMap = new HashMap<String, Object>();
            newHashMap.put("TITLE", tagSearchItem.getItemCode());
            newHashMap.put("DIGIT", tagSearchItem.getPriority());
            newHashMap.put("SORT_TYPE", tagSearchItem.getTagGroup());
            newHashMap.put("SECTION", tagSearchItem.getTagValue());
            newHashMap.put("ORG", tagSearchItem.getRaw());
            // Inserts after the row that stopped the scan. If every row has a larger DIGIT, the
            // loop ends with no insert.
            items.add(i + 1, newHashMap);
            addedCount++;
            break;
        }

        // True only when a row was actually added; both the duplicate stop and the all-larger case
        // return false.
        if (items.size() != beginSize) {
            return true;
        } else {
            return false;
        }
    }

    public String getOrg(int replaceTag) {
        return (String)items.get(replaceTag).get("ORG");
    }

    public String getSection(int replaceTag) {
        return (String)items.get(replaceTag).get("SECTION");
    }

    public String getSortType(int replaceTag) {
        return (String)items.get(replaceTag).get("SORT_TYPE");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position).get("TITLE");
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Inflates only when there is no recycled row to reuse.
            view = inflater.inflate(R.layout.search_list_item, null);
        }

        TextView tv = (TextView)view.findViewById(R.id.search_category);
        tv.setText((String)items.get(position).get("TITLE"));

        return view;
    }

    public Integer getDigit(int position) {
        return (Integer)items.get(position).get("DIGIT");
    }

    /**
     * カテゴリー名と一致するタグを削除
     */
    public void removeCategoryItems() {
        // Matches are gathered first and removed afterwards, because removing from items inside
        // the for-each would throw ConcurrentModificationException. removeCategoryItems does not
        // change initialCount or addedCount.
        ArrayList<HashMap<String, Object>> deleteItemList = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> listItem : items) {
            String title = (String)listItem.get("TITLE");
            for (int i = 0; i < categoryNames.length; i++) {
                if (title.equals(categoryNames[i])) {
                    deleteItemList.add(listItem);
                }
            }
        }
        items.removeAll(deleteItemList);
        // Needed so that an attached list view redraws after rows disappear.
        notifyDataSetChanged();
    }

}

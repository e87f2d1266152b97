/*
 * Binds a list of bookmark items to list rows in one of two display modes. Mode 1 shows the memo,
 * a page and date line, an edit button and a check box. Mode 2 shows only the memo. The item list
 * is kept by reference, so removals here change the caller's list. Check state is stored on the
 * items themselves, and the panel listener is told to show when a box is checked and to close
 * whenever no item is checked. While a content sync runs, edit and check actions are refused with
 * a toast.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BookMarkListAdapter extends BaseAdapter {

    /**
     * オプションパネルの表示・非表示を通知するリスナー
     */
    public interface OnOptionPanelListener {
        void onClose(); // 非表示にする
        void onShow(); // 表示する
    }

    public ArrayList<BookMarkListItem> items;
    public BookInfoUtils.Category category;
    /**
     * Held weakly, so get() can return null once the context is gone; the edit button casts it to
     * BookMarkDialog.
     */
    public final WeakReference<Context> contextRef;
    public LayoutInflater inflater;
    public int layoutResId;
    /**
     * 1 binds the full row and 2 binds only the memo; any other value returns the inflated row
     * unfilled.
     */
    public int displayMode;
    public boolean selectionMode = false;
    public OnOptionPanelListener panelListener = null;
    /**
     * Created on the constructing thread's looper and used to undo a check box change after its
     * callback returns.
     */
    public final Handler handler = new Handler();
    public final SyncManager syncManager;

    /**
     * ブックマーク一覧のデータ表示用のアダプター
     */
    public BookMarkListAdapter(Context context, int mode, BookInfoUtils.Category category, int resId, ArrayList<BookMarkListItem> list, SyncManager syncManager) {
        this.contextRef = new WeakReference<Context>(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = list;
        this.layoutResId = resId;
        this.displayMode = mode;
        this.syncManager = syncManager;
        this.category = category;
    }

    /**
     * データを削除する
     */
    public void clearItems() {
        items.clear();
    }

    @Override
    public int getCount() {
        // Reads the shared list directly, so changes to it count only after notifyDataSetChanged.
        return items.size();
    }

    @Override
    public BookMarkListItem getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position.
        return position;
    }

    @SuppressLint("CutPasteId")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // 対象のデータを取得する
        final BookMarkListItem item = items.get(position);

        // Layoutからviewを生成する
        if (convertView == null) {
            // cellの作成
            convertView = inflater.inflate(layoutResId, parent, false);
        }

        // セルにデータを設定する
        switch (displayMode) {
        case 1:
            TextView title = (TextView)convertView.findViewById(R.id.dataItem01);
            TextView detail = (TextView)convertView.findViewById(R.id.dataItem02);
            View edit = convertView.findViewById(R.id.bookmark_item_edit);
            CheckBox delete = (CheckBox)convertView.findViewById(R.id.bookmark_listitem_checkbox);

            // The tag is set again on every bind, so a recycled row always points to the item it
            // currently shows.
            edit.setTag(item);
            edit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
						showSyncWaitToast();
						return;
					}
					BookMarkListItem bkmListItem = (BookMarkListItem)v.getTag();
					// Editing requires that the adapter was built with a BookMarkDialog as its
					// context, or this cast throws.
					BookMarkDialog bkmDialog = (BookMarkDialog)contextRef.get();
					// indexOf matches by equals, which BookMarkListItem does not override, so this
					// finds the same object and gives -1 if it was removed.
					bkmDialog.showEditMemo(bkmListItem, items.indexOf(bkmListItem), false);
				}
			});

            delete.setTag(item);
            // If the old listener stayed attached, restoring the saved state below would run it
            // and could fire panel show or close callbacks for a mere rebind.
            delete.setOnCheckedChangeListener(null); // リスナーを外さないとループになる
            delete.setChecked(item.isChecked());
            delete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton checkBox, final boolean isChecked) {
					if (syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
						// The revert is posted instead of run inside this callback, and the item's
						// checked flag is left as it was.
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								checkBox.setChecked(false);
							}
						});
						showSyncWaitToast();
						return;
					}
                    final BookMarkListItem item = (BookMarkListItem)checkBox.getTag();
                    // The item is updated before the listener check, so selection works even with
                    // no panel listener.
                    item.setChecked(isChecked);
                    if (panelListener == null) return;
                    if (isChecked) {
                        // オプションを表示してもらう
                        panelListener.onShow();
                    } else if (!isChecked && getCheckedItems().isEmpty()) {
                        // 全てのCheckが外れたらオプションを閉じる
                        panelListener.onClose();
                    }
                }
            });

            // Assumes the row already has layout params (true after inflating with a parent) and
            // forces its height to wrap the content.
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            convertView.setLayoutParams(params);
            
            title.setText(item.getMemo());
            Context context = contextRef.get();
            // For novels the page value is shown as a percent, e.g. page 42 gives "<reader_page>
            // 42% <date>"; other categories give "42 <reader_page> <date>". The date string
            // already begins with a space.
            detail.setText((category == BookInfoUtils.Category.NOVEL) ?
            		String.format("%s %d%% %s", context.getString(R.string.reader_page), item.getPage(), item.getFormattedDate()) :
            		String.format("%d %s %s", item.getPage(), context.getString(R.string.reader_page), item.getFormattedDate()));
            break;
        case 2:
            TextView memo = (TextView)convertView.findViewById(R.id.dataItem01);
            // Mode 2 layouts may lack this view, so a missing one is skipped.
            if (null != memo) {
                memo.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                memo.setText(items.get(position).getMemo());
                memo.setSingleLine(true);
            }
            break;
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // After the refresh the panel is closed if no item is checked, so removing or unchecking
        // items hides it.
        super.notifyDataSetChanged();

        // 全てのCheckが外れたらオプションを閉じる
        ArrayList<BookMarkListItem> checkedItems = getCheckedItems();
        if (panelListener != null && checkedItems.isEmpty()) {
            panelListener.onClose();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every row counts as enabled and clickable.
        return true;
    }
    
    private void showSyncWaitToast() {
    	Toast.makeText(contextRef.get(), R.string.shelf_sync_msg_wait, Toast.LENGTH_SHORT).show();
    }
    
    public void setSelectionMode(boolean mode) {
    	selectionMode = mode;
    }

    // Checkされているアイテムを探す
    public ArrayList<BookMarkListItem> getCheckedItems() {
        final ArrayList<BookMarkListItem> ret = new ArrayList<BookMarkListItem>();
        // Loops over an array snapshot and returns the checked items in list order; an empty list
        // gives an empty result.
        for (BookMarkListItem bookMarkItem : items.toArray(new BookMarkListItem[0])) {
            if (bookMarkItem.isChecked()) ret.add(bookMarkItem);
        }
        return ret;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setPanelListener(OnOptionPanelListener listener) {
        this.panelListener = listener;
    }

    // 全てのアイテムのチェックを外す
    public void uncheckAll() {
        for (int i = 0, l = items.size(); i < l; ++i) {
            items.get(i).setChecked(false);
        }
        // Goes through the override above, so the panel listener receives onClose.
        this.notifyDataSetChanged();
    }

    // nullの場合はチェックされているアイテムを削除する
    public void removeItems(ArrayList<BookMarkListItem> removeItems) {
        // With null, every checked item is removed.
        if (null == removeItems)
            removeItems = getCheckedItems();
        for (int i = 0, l = removeItems.size(); i < l; ++i) {
            // Each element must be in items by identity; otherwise indexOf gives -1 and remove
            // throws.
            removeItem(items.indexOf(removeItems.get(i)));
        }
        this.notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // ArrayList.remove shifts later items down by one; the view is not refreshed here.
        items.remove(position);
    }
}

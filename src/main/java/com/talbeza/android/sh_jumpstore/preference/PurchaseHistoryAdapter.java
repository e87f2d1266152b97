/*
 * Builds and shows a purchase-history list. The constructor filters the incoming content items,
 * expands each bulk-buying item into a parent row followed by its child rows, and sorts the result
 * with sortComparator. getView fills each row from the item found in MGContentsManager, then
 * arrangeViewByMode shows the download button or the check icon according to the mode of the
 * PurchaseHistoryView held in mParent. In delete mode, checked rows are collected as content ids
 * in mSelectedId, and applyViewMode and showDeleteDialog hand them to that parent and clear them.
 * Rows keep their child views as tags so getIdForView can walk from a check icon back to a content
 * id.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.ContentsListStatus;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem.ContentsType;
import com.talbeza.android.sh_jumpstore.preference.PurchaseHistoryView.PurchaseHistoryViewMode;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * History画面の表示内容を控えるAdapter。MGOnlineContentsListItemをHistoryItemに整形して独自表示する。
 *
 */
public class PurchaseHistoryAdapter extends BaseAdapter {

    public final Context mContext;
    public final LayoutInflater mInflater;
    /**
     * One flat list holding parents and children together; a top-level entry has parentId
     * "PARENT_ID_NONE" and a child entry has its parent's content id.
     */
    public final ArrayList<HistoryItem> mItems; // コンテンツのリスト
    public PurchaseHistoryView mParent; // PurchaseHistoryView自身。このリスナを設定した親を渡す（生成時とsetParentViewで）
    /**
     * Content ids of rows checked in delete mode; toggleCheck tests contains before adding, so
     * each id is held at most once.
     */
    public final List<String> mSelectedId = new ArrayList<String>();
    /**
     * Built from the date_format string resource and used only to format the available date shown
     * in each row.
     */
    public final SimpleDateFormat mDateFormat;

    // getViewでViewが生成されるタイミングで処理を実行するリスナ
    public OnGetViewListener mOnGetViewListener;
    /**
     * Set on a row's check icon in delete mode only when isBlockedContents is true for that row's
     * id; otherwise the icon's listener is cleared.
     */
    public View.OnClickListener mClickListener;

    /**
     * One list row: contentsId names the content and parentId is either "PARENT_ID_NONE" or the
     * parent's content id. It does not override equals, so list lookups by object match only the
     * same instance.
     */
    static class HistoryItem{
        public final String contentsId;
        public final String parentId;

        public HistoryItem(String contentsId, String parentId) {
            this.contentsId = contentsId;
            this.parentId = parentId;
        }
    }

    /**
     * Orders rows so that each parent is followed by its own children. For example, with parent A
     * (children A1, A2) and top-level B, A1 and A2 compare by A's group key, so A versus B decides
     * the group order, A comes before A1 and A2, and A1 versus A2 is decided by their own items.
     */
    public final Comparator<HistoryItem> sortComparator = new Comparator<HistoryItem>() {
        @Override
        public int compare(HistoryItem o1, HistoryItem o2) {
            // 親子が異なる場合は親同士でソート
            String contentsId = o1.parentId.equals("PARENT_ID_NONE") ? o1.contentsId : o1.parentId;
            String contentsId2 = o2.parentId.equals("PARENT_ID_NONE") ? o2.contentsId : o2.parentId;
            if (!contentsId.equals(contentsId2)) {
                MGOnlineContentsListItem c1 = MGContentsManager.findItem(contentsId);
                MGOnlineContentsListItem c2 = MGContentsManager.findItem(contentsId2);
                // Keys whose item is not found in MGContentsManager sort after found ones, and two
                // missing keys compare equal.
                if (c1 == null && c2 == null) {
                    return 0;
                } else if (c1 == null) {
                    return 1;
                } else if (c2 == null) {
                    return -1;
                }
                return MGOnlineContentsListItem.statusDateThenTitleComparator.compare(c1, c2);
            }

            // 親子が同じ場合→親を前に持っていく
            if (o1.parentId.equals("PARENT_ID_NONE")) {
                return -1;
            } else if (o2.parentId.equals("PARENT_ID_NONE")) {
                return 1;
            }
            // 同じ親の子同士はコンテンツ同士でソート
            MGOnlineContentsListItem c1 = MGContentsManager.findItem(o1.contentsId);
            MGOnlineContentsListItem c2 = MGContentsManager.findItem(o2.contentsId);
            if (c1 == null && c2 == null) {
                return 0;
            } else if (c1 == null) {
                return 1;
            } else if (c2 == null) {
                return -1;
            }
            return MGOnlineContentsListItem.statusDateThenTitleComparator.compare(c1, c2);
        }
    };

    /* Constructors */
    public PurchaseHistoryAdapter(Context context, Collection<MGOnlineContentsListItem> c,
                                  PurchaseHistoryView parent) {
        super();
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 受け取ったリストから親→子の順にHistoryItemのリストを作成しておく
        ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
        // Skips items that have a parent id, are not free-safe, have no available date or are
        // auto-renewable; children come in only through their parent's tags.
        for (MGOnlineContentsListItem item : c) {
            if (item.hasParentId() || !item.isFreeSafe()
                || item.getAvailableDate() == null
                || item.isAutoRenewable()) {
                continue;
            }
            addContentsWithChildren(items, item);
        }
        // Sorting after building the list regroups children behind their parents even though the
        // input order is arbitrary.
        Collections.sort(items, sortComparator);
        mItems = items;
        mDateFormat = new SimpleDateFormat(mContext.getString(R.string.date_format));

        // The parent must be set before getView, because arrangeViewByMode and isEnabled read its
        // mode.
        setParentView(parent);
    }

    /**
     * Flips the selection of the row that owns this icon: an id already selected is removed and
     * the empty check image is shown, otherwise the id is added and the filled image is shown.
     */
    public void toggleCheck(ImageView img) {
        String id = getIdForView(img);
        id = getIdForView(img);
        if (mSelectedId.contains(id)) {
            img.setImageResource(R.drawable.option_shelf_chk);
            mSelectedId.remove(id);

        } else {
            img.setImageResource(R.drawable.option_shelf_chk_filled);
            mSelectedId.add(id);
        }
    }

    /* Public methods */
    /**
     * 要素の数を取得する。
     * @return 要素数
     */
    @Override
    public synchronized int getCount() {
        return mItems.size();
    }

    /**
     * 引数で指定された位置の要素を返す。
     * @param position
     * @return 要素
     */
    @Override
    public synchronized Object getItem(int position) {
        // Returns null for a position outside 0 to size-1; getView then returns the row with its
        // check icon hidden and nothing filled in.
        int size = getCount();
        if (position >= 0 && size > position) {
            return mItems.get(position + 0);
        } else {
            return null;
        }
    }

    /**
     * 引数で指定された位置のIDを返す。
     * @param position
     * @return id
     */
    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever sorting, adding or removing shifts
        // the rows.
        return position;
    }

    /**
     * 表示させるView作成
     */
    @Override
    public View getView(int position, View contentsItemView, ViewGroup parent) {
        // A recycled view carrying one of the two other row ids is not reused; a fresh
        // purchase_history_item row is inflated in its place.
        if (contentsItemView == null || contentsItemView.getId() == R.id.purchase_history_subscription_status_item
            || contentsItemView.getId() == R.id.purchase_history_none_history_message_item) {
            contentsItemView = mInflater.inflate(R.layout.purchase_history_item, null);
        } 

        ImageView check = (ImageView) contentsItemView.findViewById(R.id.purchase_history_item_check_icon);
        // The check is hidden first so that a row returned early never shows a stale check;
        // arrangeViewByMode sets its final visibility.
        check.setVisibility(View.GONE);

        final HistoryItem historyItem = (HistoryItem) getItem(position);
        if (historyItem == null) {
            return contentsItemView;
        }
        boolean isChild = !historyItem.parentId.equals("PARENT_ID_NONE");
        MGOnlineContentsListItem item = MGContentsManager.findItem(historyItem.contentsId);

        /* ContentsItemViewに含まれるアイテムをそれぞれ取得して */
        ImageView iconImageView = (ImageView) contentsItemView.findViewById(R.id.purchase_history_item_icon);
        TextView authorTextView = (TextView) contentsItemView.findViewById(R.id.purchase_history_item_author);
        TextView titleTextView = (TextView) contentsItemView.findViewById(R.id.purchase_history_item_title);
        TextView dateTextView = (TextView) contentsItemView.findViewById(R.id.purchase_history_item_price_and_date);
        ImageView coinIcon = (ImageView) contentsItemView.findViewById(R.id.purchase_history_item_coin_image);

        /* 表示したいコンテンツのパラメータをセットさせる */
        if (item == null) {
            // If the content is no longer known, the row is hidden and returned without filling
            // its fields.
            contentsItemView.setVisibility(View.GONE);
            Log.w("PUBLIS", "PurchaseHistoryAdapter:(MGOnlineContentsListItem) getItem(" + String.valueOf(position) + ") is null");
            return contentsItemView;
        }

        if (isChild) {
            // Child rows are indented by the sub-content left padding, and top-level rows reset it
            // to zero so a reused row loses any indent.
            contentsItemView.setPadding(contentsItemView.getContext().getResources().getDimensionPixelSize(R.dimen.purchase_history_sub_content_padding_left), 0, 0, 0);

        } else {
            contentsItemView.setPadding(0, 0, 0, 0);
        }

        if (titleTextView != null) {
            titleTextView.setText(item.getTitle());
        }
        if (authorTextView != null) {
            authorTextView.setText(item.getSubtitle());
        }
        if (iconImageView != null) {
            StoreUtils.setCategoryIcon(iconImageView, item);
        }
        coinIcon.setVisibility(View.GONE);
        if (dateTextView != null) {
            dateTextView.setText(item.getAvailableDate() != null ? mDateFormat.format(item.getAvailableDate()) : "");
        }
        // Stores the row's date, coin, progress, button and check views under tag ids, so code
        // holding the row can reach them without searching.
        contentsItemView.setTag(R.id.purchase_history_tag_contents_textview_price_date, dateTextView);
        contentsItemView.setTag(R.id.purchase_history_tag_contents_textview_coin_icon, coinIcon);
        /* プログレスバー */
        ProgressBar progress = (ProgressBar) contentsItemView.findViewById(R.id.purchase_history_item_progress);
        // The bar is visible only while the item is downloading, but its progress value is set in
        // every case.
        if (item.getButtonStatusRaw() == ContentsListStatus.ButtonStatus.DOWNLAODING) {
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.INVISIBLE);
        }
        progress.setProgress(item.getDownloadProgress());
        contentsItemView.setTag(R.id.purchase_history_tag_contents_progressbar, progress);
        Button download = (Button) contentsItemView.findViewById(R.id.purchase_history_item_btn_download);
        contentsItemView.setTag(R.id.purchase_history_tag_contents_button, download);

        // The check's tag is the row itself, which is the first step getIdForView takes.
        check.setTag(contentsItemView);
        contentsItemView.setTag(R.id.purchase_history_tag_contents_imageview_check, check);

        View buttonAndCheck = contentsItemView.findViewById(R.id.purchase_history_item_btn_download_and_check_icon);
        contentsItemView.setTag(R.id.purchase_history_tag_contents_button_and_check, buttonAndCheck);
        arrangeViewByMode(item, buttonAndCheck, download, check);

        // Called last, after the row is fully set up for the current mode.
        if (mOnGetViewListener != null) {
            mOnGetViewListener.onGetView(position, contentsItemView);
        }
        return contentsItemView;
    }

    /**
     * ListView上の項目がクリックできるかを判定する。
     * @param position
     * @return クリックできる場合true
     */
    @Override
    public boolean isEnabled(int position) {
        // Rows are clickable only in normal mode; with no parent set, nothing is clickable.
        return mParent != null
            && mParent.getMode() == PurchaseHistoryViewMode.VIEW_MODE_NORMAL;
    }

    /**
     * 親のPurchaseHistoryViewを設定する。
     * @param parent 親のPurchaseHistoryView
     */
    public void setParentView(PurchaseHistoryView parent) {
        mParent = parent;
    }

    /**
     * isChecked コンテンツチェックが入っているかを毎回返す。
     * @param imgv
     * @return 入っているかどうか
     */
    public final boolean isChecked(ImageView imgv) {
        String id = getIdForView(imgv);
        return mSelectedId.contains(id);
    }

    /**
     * モード変更時にコールする
     * @param newMode 新しく変更するモード（PurchaseHistoryView）
     */
    public boolean applyViewMode(PurchaseHistoryViewMode newMode, boolean showDialog) {
        // Returns true when the caller may go on with the mode change, and false when a delete
        // confirmation dialog has been shown instead.
        switch (newMode) {
        case VIEW_MODE_NORMAL:
            if (mSelectedId.size() == 0) {
                return true; // 選択数0の場合、ダイアログを出さずにまっすぐ終わる
            }
            if (showDialog) {
                // The mode change is deferred; the dialog callback deletes the selection and calls
                // changeMode itself.
                showDeleteDialog(newMode);
                return false;
            }
            // With showDialog false, leaving delete mode discards the selection without deleting
            // anything.
            mSelectedId.clear();
            break;

        case VIEW_MODE_DELETE:
            break;

        default:
            Log.e("PUBLIS", "PurchaseHistoryAdapter:update newMode unknown");
            break;
        }
        return true;
    }

    /**
     * 選択したものを削除よろしいですか？のダイアログを描画して、「OK」がおされたら削除処理を呼び出す。
     * @param mode
     */
    private void showDeleteDialog(final PurchaseHistoryViewMode mode) {
        MGDialogManager.showTwinButtonDialogWithCancel(mContext, mContext.getString(R.string.purchase_history_msg_delete_alert),
                mContext.getString(R.string.reader_ok),
                mContext.getString(R.string.reader_cancel),
                true, new MGDialogManager.TwinBtnAlertDlgListenerWithCancel(){

                    @Override
                    public void onResult(boolean isPositiveClick) {
                        // On OK, every selected id goes to the parent for deletion, then the
                        // selection is cleared before changing mode, with false as the dialog
                        // flag.
                        if(isPositiveClick == true){
                            // 削除対象をすべて渡し、削除して終わり
                            mParent.deleteContents(mSelectedId);
                            mSelectedId.clear();
                                            
                            if (mParent == null) {
                                Log.e("PUBLIS", "PurchaseHistoryAdapter:showDeleteDialog mParent == null");
                                
                            } else {
                                mParent.changeMode(mode, false);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancel is treated as a negative answer, so nothing is deleted and the
                        // selection is kept.
                        onResult(false);
                    }
                });
    }

    /**
     * removeContents 引数で指定されたコンテンツを削除する。
     * @param contents　コンテンツ
     */
    public synchronized boolean removeContents(MGOnlineContentsListItem contents) {
        // Removes the entry whose content id matches and every child entry whose parent is that
        // content; returns true if at least one entry was removed, for example a parent with two
        // children removes three entries.
        boolean removed = false;
        Iterator<HistoryItem> iterator = mItems.iterator();
        while (iterator.hasNext()) {
            HistoryItem historyItem = iterator.next();
            if (historyItem.contentsId.equals(contents.contentsId)) {
                iterator.remove();
                removed = true;
            } else if (historyItem.parentId.equals(contents.contentsId)) {
                // 子の場合
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }

    public final void addContentsWithChildren(List<HistoryItem> list, MGOnlineContentsListItem contents) {
        // 全体を検索して自分の子を探し、あれば追加
        list.add(new HistoryItem(contents.contentsId, "PARENT_ID_NONE"));
        if (contents.getContentsType() != ContentsType.bulk_buying) {
            return;
        }

        // The bulk item's tags are treated as child content ids; a tag is added only if its item
        // exists and names this content as its parent, in tag order.
        List<String> tags = Arrays.asList(contents.getTags());
        for (String tag : tags) {
            MGOnlineContentsListItem c = MGContentsManager.findItem(tag);
            if (c == null || !c.hasParentId() || !c.getParentId().equals(contents.contentsId)) {
                continue;
            }
            list.add(new HistoryItem(tag, contents.contentsId));
        }
    }

    /**
     * 現モード（PurchaseHistoryViewMode）を確認し、表示内容を整える。
     * @param item 対象のコンテンツ
     * @param parent ダウンロードボタンとチェックマークを含むView
     * @param button ダウンロードボタン
     * @param check チェックマーク
     */
    public void arrangeViewByMode(MGOnlineContentsListItem item,
                           View parent, Button button, ImageView check) {
        // Without a parent view there is no mode, so the button and check keep whatever state they
        // already had.
        if (mParent == null) {
            Log.e("PUBLIS", "PurchaseHistoryAdapter:arrangeViewByMode mParent == null");
            return;
        }

        PurchaseHistoryViewMode currentMode = mParent.getMode();
        switch (currentMode) {
        case VIEW_MODE_NORMAL:
        default:

            // In normal mode bulk-buying rows get no download button and no check, so their
            // container ends up hidden.
            if (item.getContentsType() == ContentsType.bulk_buying) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
            check.setVisibility(View.GONE);
            if (isActionVisible(button, check)) {
                parent.setVisibility(View.VISIBLE);

            } else {
                parent.setVisibility(View.GONE);
            }
            break;

        case VIEW_MODE_DELETE:
            // Delete mode hides every download button; only non-bulk rows show a check, filled or
            // empty according to mSelectedId.
            button.setVisibility(View.GONE);
            if (item.getContentsType() == ContentsType.bulk_buying) {
                check.setVisibility(View.GONE);

            } else {
                check.setVisibility(View.VISIBLE);

                if (isChecked(check)) {
                    check.setImageResource(R.drawable.option_shelf_chk_filled);
                } else {
                    check.setImageResource(R.drawable.option_shelf_chk);
                }
            }
            if (isActionVisible(button, check)) {
                parent.setVisibility(View.VISIBLE);
            } else {
                parent.setVisibility(View.GONE);
            }

            // When isBlockedContents is true the check gets mClickListener and the enabled
            // opacity; otherwise it gets no listener and the disabled opacity.
            if (MGDownloadManager.isBlockedContents(getIdForView(check))) {

                check.setOnClickListener(mClickListener);
                check.setAlpha(mContext.getResources().getInteger(R.integer.purchase_history_checkbox_opaque_enabled));

            } else {
                check.setOnClickListener(null);
                check.setAlpha(mContext.getResources().getInteger(R.integer.purchase_history_checkbox_opaque_disabled));
            }
            break;
        }
    }

    /**
     * True if at least one of the two controls is visible; used to hide the shared container when
     * both are gone.
     */
    public final boolean isActionVisible(Button b, ImageView img) {
        return (b.getVisibility() == View.VISIBLE
            || img.getVisibility() == View.VISIBLE);
    }

    public final String getIdForView(ImageView chk) {

        // Walks check icon, then its row (the check's tag), then the button stored on the row,
        // then the button's own tag, read as a HistoryItem.
        Button btn = (Button) ((View) chk.getTag()).getTag(R.id.purchase_history_tag_contents_button);
        HistoryItem item = (HistoryItem) btn.getTag();
        // Returns null when the button carries no HistoryItem tag; contains on mSelectedId is then
        // false unless null was added.
        if (item == null) {
            return null;
        } else {
            return item.contentsId;
        }
    }

    public interface OnGetViewListener {
        void onGetView(int position, View row);
    }

    /**
     * @param listener リストに追加するViewが生成されたときに、そのインデックスを渡すリスナ
     */
    public void setOnGetViewListener(OnGetViewListener listener) {
        mOnGetViewListener = listener;
    }

    /**
     * Matches only the same HistoryItem instance, for example one returned by findItem.
     */
    public synchronized int indexOfItem(HistoryItem item) {
        return mItems.indexOf(item);
    }

    /**
     * Returns the first entry with this content id, or null; a child with the same id as a parent
     * is found only if it comes first.
     */
    public synchronized HistoryItem findItem(String contentsId) {
        for(HistoryItem item : mItems){
            if(item.contentsId.equals(contentsId) == true){
                return item;
            }
        }
        return null;
    }

    public synchronized boolean addContent(MGOnlineContentsListItem contentsListItem) {
        // Refuses a content id that is already listed, as a parent or as a child, and returns
        // false; otherwise it adds the entry with its children and re-sorts.
        for (HistoryItem item : mItems) {
            if (item.contentsId.equals(contentsListItem.contentsId)) {
                return false;
            }
        }
        addContentsWithChildren(mItems, contentsListItem);
        Collections.sort(mItems, sortComparator);
        return true;
    }
}

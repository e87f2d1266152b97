/*
 * A list area for the shelf screen. setShelves turns the leading ALL and SERIES shelves into
 * header rows, adds an add-shelf header, and binds an adapter over the sorted shelves from
 * BookshelfDB. Item clicks are routed by the adapter's mode (0 view, 1 select, 4 edit) to
 * ShelfChangeListListener. setEditMode switches header visibility, dividers and the title text to
 * match that mode. setShelves must run before refresh, onItemClick, setEditMode, getEditMode and
 * selectShelf, because they use the adapter, shelves and views it assigns.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.widget.BackGroundDecoratedFrameLayout;
import com.talbeza.android.util.ImageViewUtil;

import java.util.ArrayList;

/**
 * 本棚画面の本棚リスト領域クラス。
 *
 */
public class BookshelfListView extends LinearLayout implements AdapterView.OnItemClickListener {
    /**
     * Looked up in setShelves, so it stays null until that call.
     */
    public BookBaseView shelfListView;
    public BookshelfListAdapter adapter;
    public BookshelfArray shelves;

    public TextView titleView;
    public BackGroundDecoratedFrameLayout backgroundLayout;

    /**
     * The number of header rows: one per shelf header plus the add-shelf header. List positions
     * below this value are headers, not adapter rows.
     */
    public int headerCount;

    /**
     * ヘッダ内の本棚ビューへの参照を保持するリスト。
     * 編集モード切り替え時の表示/非表示切り替えに使用する。
     */
    public final ArrayList<View> shelfViews = new ArrayList<View>();
    /**
     * Shown only in edit mode (4) and hidden in modes 0 and 1.
     */
    public View addShelfView;

    /**
     * May be null, and every callback site checks it before calling.
     */
    public ShelfChangeListListener listener;

    /**
     * リストビューから呼び出される{@link Toast}メッセージ表示用。
     */
    public Toast toast;

    public BookshelfListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 本棚情報を取り込み各ビューを初期化する。
     * @param shelves ヘッダに表示する本棚のリスト
     */
    public void setShelves(ArrayList<Bookshelf> shelves) {
        // The child views are looked up here, so they must already exist inside this layout when
        // setShelves is called.
        shelfListView = (BookBaseView) this.findViewById(R.id.shelf_listview);
        Context context = getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = null;
        for (Bookshelf shelf : shelves) {
            // Stops at the first shelf that is neither ALL nor SERIES, so only a leading run
            // becomes headers. For example, [ALL, SERIES, custom, ALL] gives two headers, and the
            // trailing ALL is ignored.
            if (shelf.getShelfType() != Bookshelf.ShelfType.ALL_SHELF && shelf.getShelfType() != Bookshelf.ShelfType.SERIES_SHELF) break;

            if (shelf.getShelfType() == Bookshelf.ShelfType.SERIES_SHELF) {
                view = inflater.inflate(R.layout.shelf_listitem_header_for_series_shelf, null);
            } else {
                view = inflater.inflate(R.layout.shelf_listitem_header, null);
            }
            ((TextView) view.findViewById(R.id.shelf_name)).setText(shelf.getName());
            ((TextView) view.findViewById(R.id.shelf_description)).setText(shelf.getDescription());
            // Keeps the shelf_bookshelf child so setEditMode can hide it outside view mode.
            shelfViews.add(view.findViewById(R.id.shelf_bookshelf));
            shelfListView.addHeaderView(view);
        }
        // view still holds the last shelf header here. It is null when the list is empty or its
        // first shelf is not ALL or SERIES.
        if (view != null) {
            // 最後のヘッダのカテゴリ表示を有効にし、クリックを無効にする
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.category);
            layout.setVisibility(VISIBLE);
            layout.setOnClickListener(null);
        }

        // The add-shelf header is always added after the shelf headers.
        view = inflater.inflate(R.layout.shelf_listitem_add_menu, null);
        addShelfView = view.findViewById(R.id.shelf_add_shelf);
        shelfListView.addHeaderView(view);

        // The adapter's rows come from BookshelfDB, not from the parameter, which only drives the
        // headers.
        this.shelves = new BookshelfArray(BookshelfDB.getInstance().getSortedShelves());
        adapter = new BookshelfListAdapter(getContext(), R.layout.shelf_listitem, this.shelves);
        shelfListView.setAdapter(adapter);
        // Read after all headers are added. For example, two shelf headers give 3.
        headerCount = shelfListView.getHeaderViewsCount();
        shelfListView.setOnItemClickListener(this);

        titleView = (TextView) this.findViewById(R.id.shelf_list_title);
        backgroundLayout = (BackGroundDecoratedFrameLayout) this.findViewById(R.id.shelf_list_title_background);
    }

    /**
     * 内部で保持する本棚リストの情報を更新する。
     */
    public void refresh() {
        // Needs setShelves to have run first, since shelves is null before it.
        shelves.reload();
    }

    @Override
    public void onAttachedToWindow() {
        // Both fields are null-checked because the view can be attached before setShelves runs.
        if (backgroundLayout != null) backgroundLayout.reset();
        if (shelfListView != null) shelfListView.requestLayout();
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        ImageViewUtil.releaseImageViews(this);
        super.onDetachedFromWindow();
    }

    public interface ShelfChangeListListener {
        /**
         * 表示する本棚を選択した場合に呼ばれる。
         * @param shelf 本棚情報
         */
        void onShelfSelected(Bookshelf shelf);

        /**
         * 表示する本棚群を選択した場合に呼ばれる。
         * @param shelves 本棚情報の配列
         */
        boolean onShelvesSelected(ArrayList<Bookshelf> shelves);

        /**
         * 表示モードで本棚の位置が選択された場合に呼ばれる。
         * @param position 選択位置
         */
        void onShelfPositionSelected(int position);
    }

    public void setShelfChangeListListener(ShelfChangeListListener l) {
        this.listener = l;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Mode values other than 0, 1 and 4 leave clicks unhandled.
        switch (adapter.getMode()) {
            case 0: { // 表示モード
                // Positions above 2 drop by one (5 becomes 4), while positions 0 to 2 pass through
                // unchanged.
                if (2 < position) --position;
                if (listener != null) listener.onShelfPositionSelected(position);
                break;
            }
            case 1: { // 選択モード
                if (position < headerCount) {
                    break;
                } else if (shelves.countMyShelves() <= (position - headerCount)) {
                    break;
                } else {
                    // This local shadows the field, so the field is reached through this.shelves.
                    ArrayList<Bookshelf> shelves = new ArrayList<Bookshelf>();
                    // getShelfAt receives the raw list position, headers included.
                    shelves.add(this.shelves.getShelfAt(position));
                    if (listener != null) listener.onShelvesSelected(shelves);
                }
                break;
            }
            case 4: { // 編集モード
                boolean isAddShelfClicked = (position < headerCount) ? true : false;
                Bookshelf shelf = null;
                if (!isAddShelfClicked) {
                    // A row past the user's own shelves counts as fixed. shelf then stays null,
                    // and onShelfSelected(null) is still called.
                    boolean isFixed = (position - headerCount) < shelves.countMyShelves() ? false : true;
                    if (!isFixed)
                        shelf = shelves.getShelfAt(position);
                    if (listener != null) listener.onShelfSelected(shelf);
                } else {
                    // Among the headers, only position 2 acts as the add-shelf row, and clicks on
                    // other headers do nothing.
                    isAddShelfClicked = (position == 2) ? true : false;
                    if (isAddShelfClicked) {
                        // While the adapter reports modified rows, adding is refused with a toast.
                        // The earlier toast is cancelled so messages don't queue.
                        if (adapter.countModified() > 0) {
                            if (toast != null) {
                                toast.cancel();
                            }
                            toast = Toast.makeText(getContext(), R.string.shelf_msg_cannot_add_myshelf, Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            if (listener != null) listener.onShelfSelected(null);
                        }
                    }
                }
                break;
            }
        }
    }

    public void setEditMode(int mode) {
        // The adapter's mode is set first, so the rows redrawn at the end use the new mode.
        adapter.setMode(mode);
        switch (mode) {
            case 0: { // 表示モード
                for (View v : shelfViews) {
                    v.setVisibility(VISIBLE);
                }
                addShelfView.setVisibility(View.GONE);
                // Each handled mode clears the modified marks, so leaving edit mode discards them.
                shelves.clearModified();
                shelfListView.setHeaderDividersEnabled(false);
                shelfListView.setFooterDividersEnabled(false);
                titleView.setText(R.string.shelf_menu_change);
                break;
            }
            case 1: { // 選択モード
                for (View v : shelfViews) {
                    v.setVisibility(View.GONE);
                }
                addShelfView.setVisibility(View.GONE);
                shelves.clearModified();
                shelfListView.setHeaderDividersEnabled(false);
                shelfListView.setFooterDividersEnabled(false);
                titleView.setText(R.string.shelf_select_shelf);
                break;
            }
            case 4: { // 編集モード
                for (View v : shelfViews) {
                    v.setVisibility(View.GONE);
                }
                addShelfView.setVisibility(VISIBLE);
                shelves.clearModified();
                shelfListView.setHeaderDividersEnabled(true);
                shelfListView.setFooterDividersEnabled(true);
                titleView.setText(R.string.shelf_menu_edit);
                break;
            }
        }
        // Runs for any mode value. Unknown modes only change the adapter mode and redraw.
        adapter.notifyDataSetChanged();
    }

    /**
     * 本棚の削除イベントを通知するリスナ設定。
     * @param listener OnRemoveListener本棚の削除通知を受け取るリスナ
     */
    public void setOnRemovedShelfListener(BookshelfListAdapter.OnRemoveListener listener) {
        // Before setShelves there is no adapter, and the listener is silently dropped.
        if (adapter != null) {
            adapter.setRemoveListener(listener);
        }
    }

    public int getEditMode() {
        return adapter.getMode();
    }

    /**
     * 本棚を追加または更新する。
     * @param shelf 対象の本棚
     * @param add true：追加する／false：更新する
     * @return 常にtrue
     */
    public boolean selectShelf(Bookshelf shelf, boolean add) {
        if (add)
            shelves.addShelf(shelf, true);
        else
            shelves.updateShelf(shelf, true);

        // Returns true whether the shelf was added or updated.
        return true;
    }
}

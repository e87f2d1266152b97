package com.talbeza.android.sh_jumpstore.store;

import com.talbeza.android.sh_jumpstore.R;

public class StoreTextSearchListView$3$2 implements Runnable {
    public final StoreTextSearchListView$3 this$1;
    public final String val$keyword;

    public StoreTextSearchListView$3$2(final StoreTextSearchListView$3 this$1, final String val$keyword) {
        this.this$1 = this$1;
        this.val$keyword = val$keyword;
    }

    @Override
    public void run() {
        // Cleared first, as in the success path, so later searches are not blocked by this failed
        // one.
        StoreTextSearchListView.setConnection(this.this$1.owner, null);
        if (this.this$1.owner.detached) {
            return;
        }
        this.this$1.owner.hideProgress2();
        this.this$1.owner.notifyAddItemResult(false);
        // リストが空のままならエラー表示
        if (StoreTextSearchListView.getAdapter(this.this$1.owner).getCount() != 0) {
            return;
        }
        // メンテ中ならその旨のエラーを表示
        if (val$keyword != null && !val$keyword.equals("")) {
            this.this$1.owner.showErrorText(this.val$keyword, R.drawable.search_korosensei);
        }
        // 無ければフォールバック
        else {
            this.this$1.owner.showErrorMessage(R.string.search_result_get_error, R.drawable.search_korosensei);
        }
    }
}

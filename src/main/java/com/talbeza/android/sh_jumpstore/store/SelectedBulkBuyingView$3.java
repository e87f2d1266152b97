package com.talbeza.android.sh_jumpstore.store;

// 子Viewに一覧の更新を通知する
public class SelectedBulkBuyingView$3 implements Runnable {
    public final SelectedBulkBuyingView view;

    public SelectedBulkBuyingView$3(SelectedBulkBuyingView selectedbulkbuyingview) {
        view = selectedbulkbuyingview;
    }

    @Override
    public void run() {
        // This runs later on the handler, so detached is rechecked here. Either listener may be
        // unset.
        if (view.detached) {
            return;
        }
        SelectedNewlyTitlesView.UpdateListListener newlyTitlesListener = view.newlyTitlesListener;
        if (newlyTitlesListener != null) {
            newlyTitlesListener.onUpdateList();
        }
        SelectedSubContentsListView.UpdateListListener subContentsListener = view.subContentsListener;
        if (subContentsListener != null) {
            subContentsListener.onListUpdated();
        }
    }
}

/*
 * Turns a ListView into an endlessly loading list. Each scroll event is checked for whether the
 * last row is visible; if so, AddListItemListener.loadMore is asked for more items while a footer
 * progress spinner is shown. The listener reports back through notifyAddListItemResultListener,
 * which clears the loading flag, hides the footer and shows an error toast on failure. Footer
 * changes always go through updateFooterProgress, which posts them to the main thread. Outside
 * scroll listeners are stored and called from the internal listener, because the internal one
 * occupies the real ListView slot.
 */
package com.talbeza.android.sh_jumpstore.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;

public class ProgressListView extends ListView{

    public interface AddListItemListener{
        /**
        * Determines whether to add a list item.
        * @return  <code>true</code> if more list items can be added.
        */
        public boolean canLoadMore();

        /**
        * Add a list item.
        * @param callback  Callback objects that are called after processing is finished.
        */
        public void loadMore(NotifyAddListItemResultListener callback);
    }

    public interface NotifyAddListItemResultListener{
        /**
        * List item callback method after adding result.
        * @param result  Processing result.If it is successful, <code>true</code>.
        */
        public void onAddResult(boolean result);
    }

    /**
     * Applies one footer change on the main thread. Hiding always runs. Showing is skipped if the
     * footer bar is disabled or already visible. refresh makes the adapter redraw after the
     * change.
     */
    private class FooterProgressUpdater implements Runnable{
        private final boolean show;
        private final boolean refresh;

        public FooterProgressUpdater(boolean show, boolean refresh){
            this.show    = show;
            this.refresh = refresh;
        }

        @Override
        public void run(){
            if(show == false){
                progressBar.setVisibility(View.GONE);
                footerView .setVisibility(View.GONE);
                if(refresh == true) refreshAdapter();
                return;
            }
            if(isUseFooterProgressBar() == false) return;
            if(footerView.getVisibility() == View.VISIBLE){
                Log.w("PUBLIS", "ProgressListView:changeProgressBarVisible() has already been added to the footer progress.");
                return;
            }
            footerView .setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            if(refresh == true) refreshAdapter();
        }
    }

    public final Handler handler = new Handler(Looper.getMainLooper());

    public View footerView = null;
    public View progressBar = null;
    public Toast toast = null;
    /**
     * True from when loadMore is called until its result is posted back; it blocks a second
     * concurrent request.
     */
    public boolean loading = false;
    public boolean useFooterProgressBar = true;

    public String errorMessage = null;
    public ListAdapter adapter = null;
    public AddListItemListener addListItemListener = null;
    public AbsListView.OnScrollListener onScrollListener = null;
    public AbsListView.OnScrollListener titlebarScrollListener = null;
    /**
     * Set after an offline toast has been shown, so that further scrolls while offline do not
     * repeat it; cleared once a load starts.
     */
    public boolean waitingForConnection = false;
    public final NotifyAddListItemResultListener notifyAddListItemResultListener = new NotifyAddListItemResultListener() {
        @Override
        public void onAddResult(final boolean result) {
            // The result may arrive on any thread, so the state change and any toast are posted to
            // the main looper.
            handler.post(new Runnable(){
                @Override
                public void run(){
                    loading = false;
                    // The footer is hidden whatever the result, and the adapter is refreshed only
                    // when items were added.
                    updateFooterProgress(false, result);
                    if (result == false) {
                        showErrorToast();
                    }
                }});
        }
    };
    public final OnScrollListener internalScrollListener = new OnScrollListener() {
        @Override
        public void onScroll(AbsListView view,
                int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            if (onScrollListener != null) {
                onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            if (titlebarScrollListener != null) {
                titlebarScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            /* 無効なイベントを弾く */
            if (totalItemCount == 0) return;

            // For example, with first=10, visible=5 and total=15, 10+5 >= 15, so the end has been
            // reached.
            final boolean lastItemPos = (firstVisibleItem + visibleItemCount) >= totalItemCount;
            if(lastItemPos == false) return;
            if(addListItemListener == null) return;
            if(loading == true) return;
            // Once nothing more can be loaded, the footer is hidden without refreshing the
            // adapter.
            if(addListItemListener.canLoadMore() == false){
                updateFooterProgress(false, false);
                return;
            }
            if(MGConnectionManager.isNetworkOffline() == true){
                if(waitingForConnection == false){
                    showErrorToast();
                    waitingForConnection = true;
                }
                return;
            }
            // loading is set before loadMore, so a result callback that runs synchronously still
            // clears it afterwards.
            loading = true;
            updateFooterProgress(true, true);
            addListItemListener.loadMore(notifyAddListItemResultListener);
            waitingForConnection = false;
        }
        @Override
        public void onScrollStateChanged(AbsListView view,
                int scrollState) {
            if (onScrollListener != null) {
                onScrollListener.onScrollStateChanged(view, scrollState);
            }
            if (titlebarScrollListener != null) {
                titlebarScrollListener.onScrollStateChanged(view, scrollState);
            }
        }
    };

    public ProgressListView(Context context) {
        super(context);
        initFooter(context);
    }

    public ProgressListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFooter(context);
    }

    public ProgressListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFooter(context);
    }

    public void setAddListItemListener(AddListItemListener listener){
        addListItemListener = listener;
    }

    public void setErrorMessageForFailToAddItem(String msg){
        errorMessage = msg;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        onScrollListener = l;
    }

    public void setOnScrollListenerForTitlebar(OnScrollListener l){
        titlebarScrollListener = l;
    }

    /**
     * When disabled, the footer is hidden at once. When re-enabled during a load, it is shown
     * again.
     */
    public void setUseFooterProgressBar(boolean app){
        useFooterProgressBar = app;
        if(useFooterProgressBar == false){
            updateFooterProgress(false, true);
            return;
        }
        if(loading == false) return;
        updateFooterProgress(true, true);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Stored for showErrorToast and refreshAdapter. getItemAdapter returns this list adapter
        // rather than the ListView's own, which can be wrapped to carry the footer.
        this.adapter = adapter;
        super.setAdapter(adapter);
    }

    public ListAdapter getItemAdapter(){
        return adapter;
    }

    /**
     * Safe to call from any thread, because the work is always posted to the main-looper handler.
     */
    public final void updateFooterProgress(boolean show, boolean refresh){
        handler.post(new FooterProgressUpdater(show, refresh));
    }

    private void refreshAdapter() {
        // Only a BaseAdapter can be told to notify; any other adapter just has its row views
        // invalidated.
        if(adapter != null && adapter instanceof BaseAdapter){
            ((BaseAdapter) adapter).notifyDataSetChanged();
        } else {
            /* fallback */
            invalidateViews();
        }
    }

    private boolean isUseFooterProgressBar() {
        return useFooterProgressBar;
    }

    private void showErrorToast() {
        // No toast appears while the list is still empty, so a failed first load shows nothing
        // here.
        if (errorMessage == null || adapter.isEmpty()) {
            /* エラーメッセージが設定されていない場合は表示しない */
            return;
        }
        if (toast != null) {
            /* エラーを連続して表示しないようにする */
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
        toast.show();
    }

    private void initFooter(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is inflated once and starts hidden. It is added as a non-selectable footer
        // and is later only toggled between visible and gone.
        footerView = inflater.inflate(R.layout.center_progress_bar, null);
        progressBar = footerView.findViewById(android.R.id.progress);
        progressBar .setVisibility(View.GONE);
        footerView .setVisibility(View.GONE);
        addFooterView(footerView, null, false);
        // The internal listener goes through super, because this class's setOnScrollListener only
        // stores the outside listener.
        super.setOnScrollListener(internalScrollListener);
    }
}

package com.talbeza.android.sh_jumpstore.store.screen;

import android.widget.LinearLayout;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.store.StoreWebViewLite;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Pull-to-refresh listener; tabView has to be assigned before onRefresh is called.
 */
public class StoreWebTabView$2 implements PullToRefreshBase.OnRefreshListener<LinearLayout>
{
    public StoreWebTabView tabView;
    
    @Override
    public void onRefresh(final PullToRefreshBase<LinearLayout> refreshView) {
        if (!MGConnectionManager.isNetworkOffline()) {
            final StoreWebViewLite webView = this.tabView.webView;
            // If no reload is started, the indicator is reset at once, since no page callback will
            // come to reset it.
            if (webView == null || !webView.reloadFull()) {
                StoreWebTabView.postRefresh(this.tabView);
                return;
            }
            // A successful manual reload also pushes back the next automatic reload on resume.
            this.tabView.nextRefreshTime = System.currentTimeMillis() + 600000L;
        }
        else {
            // The duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(StoreWebTabView.getActivityContext(this.tabView), StoreWebTabView.getOwnerContext(this.tabView).getString(R.string.refresh_offline_message), 0).show();
            StoreWebTabView.postRefresh(this.tabView);
        }
    }
}

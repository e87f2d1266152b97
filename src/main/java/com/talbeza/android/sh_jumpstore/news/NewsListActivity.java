/*
 * Hosts the news list screen. onCreate builds a NewsPvListView through StoreViewBuilder from the
 * application's managers, in NEWS_LIST mode with the account ID as keyword, starts an RSS load
 * when online and sets the view as content. Back-key presses go to the list view first so it can
 * step back through its own child screens. ActivitySettingUtils setup in onCreate is paired with
 * teardown in onPause, which runs only when the activity is finishing. The screen is reported to
 * analytics once on create and to Karte on every resume.
 */
package com.talbeza.android.sh_jumpstore.news;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;

/**
 * News一覧画面を表示するためのアクティビティです。
 */
public class NewsListActivity extends CustomActivity {
	public NewsPvListView newsPvListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PBApplication application = (PBApplication) getApplication();
		String userId = application.getAccountManager().getAccount();
		StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(
				this, application.getDownloadManager(),
				application.getFileManager(), application.getDatabaseManager(), application.getPurchaseContentsManager(), application.getDownloadServiceManager(), application.getTaskManager(),
				application.getNetworkConnection(), application.getAccountManager(), application.getSyncManager(), application.getCoinManager());
		// The keyword becomes the view's sourceName, which fetchFeed later passes to
		// RSSItemCache.loadRss as the user ID.
		buildViewInfo.setKeyword(userId);
		buildViewInfo.setNewsPvListType(NewsPvListView.NewsPvListType.NEWS_LIST);
		// buildView binds whatever articles RSSItemCache already holds and registers the view's
		// rssObserver, so the load started below reaches the list through that observer.
		newsPvListView = (NewsPvListView) StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW, buildViewInfo);

		//オフラインでない時
		if (!MGConnectionManager.isNetworkOffline()) {
			//おしらせ一覧画面ではuserIdを使用してRSSData構築を行います。
			RSSItemCache.loadRss(userId, this);
		}
		newsPvListView.setTitleResource(R.string.news_list);
		newsPvListView.setVisibility(View.VISIBLE);
		setContentView(newsPvListView);
		ActivitySettingUtils.setUpActivity(this);
		AnalyticsConfig.analyticsAction.sendScreenView("news");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean doBackKey = false;
		// A real key event: a back key with history inside the list view steps back, otherwise
		// normal handling.
		if(event != null) {
			//通常の戻るキー処理
			if(keyCode == KeyEvent.KEYCODE_BACK && newsPvListView != null && newsPvListView.canHandleBack()) {
				// Only a back key with history in the list view is consumed here; every other key,
				// or a back key with nothing to undo, goes to the default handling.
				doBackKey = true;
			}
			if(doBackKey) {
				newsPvListView.handleBackPress();
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			//イベントなしで呼ばれた場合
			if( keyCode == KeyEvent.KEYCODE_BACK ) {
				// A call with no event is treated as a programmatic back; only KEYCODE_BACK is
				// handled, and only when handleBackPress succeeds.
				if(newsPvListView.handleBackPress()) {
					return true;
				}
			}
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Teardown runs only when the activity is finishing, so a pause that is not followed by
		// finishing leaves the setup in place.
		if(isFinishing()){
			ActivitySettingUtils.tearDownActivity(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		KarteConfig.action.trackView(this, "news", "\u304a\u77e5\u3089\u305b\u753b\u9762");
	}
}

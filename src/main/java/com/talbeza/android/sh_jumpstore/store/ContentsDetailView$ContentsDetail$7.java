/*
 * Loads further pages of the all-series list when scrolling nears its end. An offline check stops
 * the load, and allSeriesError limits the connection-error toast to one per run of offline checks.
 * That flag is cleared as soon as a check finds the network connected. While connected, the
 * adapter's loading flag is set before loadAllSeriesContents runs, so the list can show progress
 * during the fetch.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.widget.RecyclerEndlessScrollListener;

public class ContentsDetailView$ContentsDetail$7 extends RecyclerEndlessScrollListener {
	public final ContentsDetailView.ContentsDetail contentsDetail;

	public ContentsDetailView$ContentsDetail$7(ContentsDetailView.ContentsDetail detail, LinearLayoutManager layout,
			ContentsDetailView view) {
		super(layout);
		contentsDetail = detail;
	}
	@Override
	public void onLoadMore() {
		ContentsDetailView outer = contentsDetail.outer;
		if (!outer.networkConnection.isNetworkConnected(outer.getContext())) {
			// ネットワークに接続していないのでエラーハンドリング処理へ移行する
			if (!outer.allSeriesError) {
				// 接続エラーが発生したことを表すトーストメッセージを表示する
				Toast.makeText(outer.getContext(), R.string.connect_error_msg, Toast.LENGTH_SHORT).show();
				// エラー表示済みとして記録し、トーストを繰り返し表示しない
				outer.allSeriesError = true;
			}
			return;
		}
		// ネットワークに接続している場合は条件をクリアする
		outer.allSeriesError = false;

		// Once the next page is past the total page count, paging stops.
		if (outer.allSeriesTotal < outer.allSeriesPage) {
			// 総ページ数が取得してきたページ数より少ない場合は何もしない
			return;
		}
		// ロード中フラグを立てる
		outer.allSeriesAdapter.setLoadingMore(true);
		// 再取得する
		outer.loadAllSeriesContents();
	}
}

/*
 * Loads further pages of the other-series list as the user scrolls toward its end. While offline,
 * each request stops; only the first shows a connection-error toast, and otherSeriesError holds
 * back repeats until a connected check clears it. When connected, it stops once the page passes
 * the total; otherwise it sets the adapter's loading flag and asks the outer view for more.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.widget.RecyclerEndlessScrollListener;

public class ContentsDetailView$ContentsDetail$10 extends RecyclerEndlessScrollListener {
	public final ContentsDetailView.ContentsDetail contentsDetail;

	public ContentsDetailView$ContentsDetail$10(ContentsDetailView.ContentsDetail detail, LinearLayoutManager layout,
			ContentsDetailView view) {
		super(layout);
		contentsDetail = detail;
	}
	@Override
	public void onLoadMore() {
		ContentsDetailView outer = contentsDetail.outer;
		if (!outer.networkConnection.isNetworkConnected(outer.getContext())) {
			// ネットワークに接続していないのでエラーハンドリング処理へ移行する
			if (!outer.otherSeriesError) {
				// 接続エラーが発生したことを表すトーストメッセージを表示する
				Toast.makeText(outer.getContext(), R.string.connect_error_msg, Toast.LENGTH_SHORT).show();
				// エラー表示済みとして記録し、トーストを繰り返し表示しない
				outer.otherSeriesError = true;
			}
			return;
		}
		// ネットワークに接続している場合は条件をクリアする
		outer.otherSeriesError = false;

		// With otherSeriesTotal 3, a page value of 3 still fetches, while 4 stops.
		if (outer.otherSeriesTotal < outer.otherSeriesPage) {
			// 総ページ数が取得してきたページ数より少ない場合は何もしない
			return;
		}
		// ロード中フラグを立てる
		outer.otherSeriesAdapter.setLoadingMore(true);
		// 再取得する
		outer.loadOtherSeriesContents();
	}
}

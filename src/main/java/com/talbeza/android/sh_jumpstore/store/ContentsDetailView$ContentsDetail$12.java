/*
 * Loads further pages of the same-magazine list as scrolling nears its end. Without a network
 * connection it returns, and sameMagazineError makes sure the connection toast is shown once
 * rather than on every scroll. A connected check clears that flag. Loading then goes ahead only
 * while sameMagazinePage has not passed sameMagazineTotal, with the adapter's loading flag set
 * before the fetch starts.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.widget.RecyclerEndlessScrollListener;

public class ContentsDetailView$ContentsDetail$12 extends RecyclerEndlessScrollListener {
	public final ContentsDetailView.ContentsDetail contentsDetail;

	public ContentsDetailView$ContentsDetail$12(ContentsDetailView.ContentsDetail detail, LinearLayoutManager layout,
			ContentsDetailView view) {
		super(layout);
		contentsDetail = detail;
	}
	@Override
	public void onLoadMore() {
		ContentsDetailView outer = contentsDetail.outer;
		if (!outer.networkConnection.isNetworkConnected(outer.getContext())) {
			// ネットワークに接続していないのでエラーハンドリング処理へ移行する
			if (!outer.sameMagazineError) {
				// 接続エラーが発生したことを表すトーストメッセージを表示する
				Toast.makeText(outer.getContext(), R.string.connect_error_msg, Toast.LENGTH_SHORT).show();
				// エラー表示済みとして記録し、トーストを繰り返し表示しない
				outer.sameMagazineError = true;
			}
			return;
		}
		// ネットワークに接続している場合は条件をクリアする
		outer.sameMagazineError = false;

		// For example, total 5 and page 6 returns here; page 5 still loads.
		if(outer.sameMagazineTotal < outer.sameMagazinePage){
			// 総ページ数が取得してきたページ数より少ない場合は何もしない
			return;
		}
		// ロード中フラグを立てる
		outer.sameMagazineAdapter.setLoadingMore(true);
		// 再取得する
		outer.loadSameMagazineContents();
	}
}

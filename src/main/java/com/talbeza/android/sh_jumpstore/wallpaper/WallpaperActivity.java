/*
 * Shows a grid of wallpapers whose files are listed in two parallel string-array resources, one
 * for full images and one for thumbnails, and opened by index from the app's assets. onCreate
 * hands WallpaperView a callback that turns a grid index into an asset stream, and gives the view
 * the item count. Key presses go to the view first, so it can consume Back while a preview panel
 * is open.
 */
package com.talbeza.android.sh_jumpstore.wallpaper;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;

import java.io.IOException;
import java.io.InputStream;

public class WallpaperActivity extends CustomActivity {

	// 壁紙ファイルのパス
	private String[] wallpaperPaths;
	// サムネイル画像ファイルのパス
	private String[] thumbnailPaths;

	private WallpaperView wallpaperView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wallpaper_activity);

		wallpaperView = (WallpaperView) findViewById(R.id.wallpaper_activity_view);

		final Resources res = getResources();

		// 壁紙ファイルのパスを取得
		wallpaperPaths = res.getStringArray(R.array.wallpapers);

		// サムネイル画像のパスを取得
		thumbnailPaths = res.getStringArray(R.array.wallpapers_thumb);

		// The callback is set before the count, because refreshing the grid can call getView,
		// which opens thumbnails through this callback.
		wallpaperView.setWallpaperViewInterface(wallpaperViewInterface);
		// The grid size comes from wallpaperPaths, and thumbnails are looked up by the same index,
		// so thumbnailPaths is read in step with it.
		wallpaperView.setWallpaperCount(wallpaperPaths.length);

		PBApplication app = (PBApplication) getApplication();
		MGFileManager fileManager = app.getFileManager();
		MGPurchaseContentsManager purchaseManager = app.getPurchaseContentsManager();

		wallpaperView.setManager(fileManager, purchaseManager);
	}

	/**
	 * WallpaperViewからの操作を受け付ける
	 */
	private final WallpaperView.WallpaperViewInterface wallpaperViewInterface = new WallpaperView.WallpaperViewInterface() {

		/**
		 * 壁紙ファイルを開く
		 */
		@Override
		public InputStream openWallpaper(final int index) {
			try {
				// An IOException becomes a null return, and every caller in WallpaperView checks
				// for null before decoding.
				return getAssets().open(WallpaperActivity.this.wallpaperPaths[index]);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * 壁紙のサムネイル画像ファイルを開く
		 */
		@Override
		public InputStream openThumbnail(final int index) {
			try {
				return getAssets().open(WallpaperActivity.this.thumbnailPaths[index]);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
	};

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// 壁紙設定の確認画面でBackキーが押された場合、
		// 壁紙一覧画面から戻るボタンが押されたかのようにふるまう。
		if (this.wallpaperView.onKeyDown(keyCode, event)) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}

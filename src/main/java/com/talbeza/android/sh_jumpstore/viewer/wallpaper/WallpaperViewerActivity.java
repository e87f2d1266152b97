/*
 * Shows a purchased wallpaper set and feeds decrypted images to a WallpaperView. onCreate selects
 * the content named by the CONTENT_ID extra, installs an adjusted copy of its info as the current
 * content and counts the wallpaper files on disk. If all of that succeeds, it hands the count and
 * managers to the view; otherwise the activity finishes at once. The view pulls each image through
 * wallpaperViewInterface, which reads the encrypted page file and decrypts it natively with the
 * license bytes and the device key. If that fails it retries with the alternate key, and it
 * returns null on any failure.
 */
package com.talbeza.android.sh_jumpstore.viewer.wallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGNativeManager;
import com.talbeza.android.sh_jumpstore.wallpaper.WallpaperView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * 壁紙を表示するためのビューアAndroidActivity
 */
public class WallpaperViewerActivity extends CustomActivity {
	public MGContentsManager contentsManager;
	public MGFileManager fileManager;
	public WallpaperView wallpaperView;

	/**
	 * Keys come from the application in onCreate; when fallbackKey is null, only key is tried
	 * during decryption.
	 */
	public String key;
	public String fallbackKey;
	public String contentId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wallpaper_activity);

		final Intent intent = getIntent();
		contentId = intent.getStringExtra("CONTENT_ID");
		boolean initSucceeded = false;

		final PBApplication callApplication = (PBApplication) getApplication();
		key = callApplication.getDid();
		fallbackKey = callApplication.getAltDid();
		contentsManager = callApplication.getPurchaseContentsManager();
		fileManager = callApplication.getFileManager();

		//コンテンツマネージャにコンテンツが登録されていればtrue
		if(contentsManager.selectContents(contentId)) {
			ContentsInfo contentInfo = contentsManager.getContentsInfo();
			// The copy keeps the selected content's fields but places 0, the content id a second
			// time, ".enc" and the current date at their positions in the constructor.
			contentInfo = new ContentsInfo(contentInfo.id, contentInfo.contentId,
					contentInfo.title, contentInfo.titleKana, contentInfo.author,
					contentInfo.authorKana, contentInfo.publisher, contentInfo.category,
					contentInfo.description, contentInfo.version, contentInfo.fileSize,
					contentInfo.contentType, 0,
					contentInfo.orientation,
					contentInfo.contentId, ".enc", contentInfo.thumbnailPath, contentInfo.coverPath,
					contentInfo.expireDate, contentInfo.purchaseDate, contentInfo.format,
					contentInfo.status, contentInfo.clearType, new Date());
			if (contentsManager.setCurrentContentsInfo(contentInfo)) {
				int count = 0;
				// 壁紙の枚数をカウント
				while (fileManager.fileExists(contentsManager.getPageFilePath(count, 1))) {
					count++;
				}
				contentInfo.pageCount = count;
				initSucceeded = true;
			}
		} // end if

		// Selection or installation failure closes the activity before any view setup.
		if (!initSucceeded) {
			// 失敗したら落とす。
			finish();
			return;
		}

		// The count is read back from the contents manager, not from the local copy.
		final int wallpaperCount = contentsManager.getContentsInfo().pageCount;

		wallpaperView = (WallpaperView) findViewById(R.id.wallpaper_activity_view);
		wallpaperView.setWallpaperViewInterface(wallpaperViewInterface);
		wallpaperView.setWallpaperCount(wallpaperCount);
		wallpaperView.setManager(fileManager, contentsManager);
	}

	/**
	 * キーダウンを処理する。<br>
	 * 壁紙ビューで処理されなかった場合は上位クラスが処理を行う。
	 * @param keyCode キーコード
	 * @param event キー入力のイベント
	 * @return 処理された場合は {@code true} 、それ以外の場合は {@code false} 。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The wallpaper view gets every key first; only keys it does not handle reach the default
		// activity handling.
		if (wallpaperView.onKeyDown(keyCode, event) == true) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 壁紙表示部分に表示する画像を取得するためのクラス。
	 */
	public final WallpaperView.WallpaperViewInterface wallpaperViewInterface = new WallpaperView.WallpaperViewInterface() {
		@Override
		public InputStream openWallpaper(int index) {
			final String fileName = contentsManager.getPageFilePath(index, 1);
			final byte[] encBytes;

			// 該当するコード情報がない場合には何も処理を行わない
			final byte[] codes = contentsManager.loadLicenseBytes(contentId);
			if (null == codes)
				return null;

			try {
				encBytes = fileManager.readFileBytes(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			// jniを利用して復号
			byte[] bytes = MGNativeManager.decryptContentData(key.getBytes(), codes, encBytes);
			if (null == bytes && null != fallbackKey) {
				bytes = MGNativeManager.decryptContentData(fallbackKey.getBytes(), codes, encBytes);
			}
			if (null == bytes) {
				return null;
			}
			// Each call returns a new stream over the whole decrypted image held in memory.
			return new ByteArrayInputStream(bytes);
		}

		@Override
		public InputStream openThumbnail(int index) {
			// Thumbnails decrypt and return the full wallpaper image; no separate thumbnail file
			// is read.
			return openWallpaper(index);
		}
	};
}

/*
 * Loads the preview images for one online contents item and delivers each one to listeners as an
 * ImageView. requestPreview either fetches a JSON list of image names, cached as
 * tmp/<contentsId>_preview, or treats the preview URL as a single image. loadPreviewImages parses
 * that list, serves images already cached in tmp straight from disk and queues the rest through
 * requestImage. Queued downloads run one at a time on a single low-priority PreviewImageLoader
 * thread, and each completion marks its image loaded and calls dispatchLoadedImages. Code 0 goes
 * to allLoadedListener once the last queued image is dispatched; code -4 covers a null item, no
 * preview URL, a preview already running, a failed JSON download, or nothing queued.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.util.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * コンテンツのプレビュー画像を読み込み、表示するためのクラス。
 */
public class PreviewRenderer implements ContentsDetailView.PreviewImageRenderer {
	//--- データメンバ ---
	public final Context context;
	/**
	 * Checks and reads cached files under tmp and is passed to every download.
	 */
	public final MGFileManager fileManager;

	/**
	 * Holds the images still waiting to be dispatched, grouped by contents id. It is null when
	 * nothing is pending: requestImage creates it and dispatchLoadedImages sets it back to null
	 * after emptying the last group.
	 */
	public ArrayList<RequestPrev> requests = null;
	public PreviewLoadedListener loadedListener = null; 	//プレビュー画像の読み込み完了イベント用リスナー
	public PreviewAllLoadedListener allLoadedListener = null; //プレビュー全体の読み込み終了イベント用リスナー
	/**
	 * Holds the item whose preview is in progress. It is read from the download threads'
	 * callbacks.
	 */
	public volatile MGOnlineContentsListItem currentItem = null;

	/**
	 * requestLock guards both this outer requests list and the loader's own queue. loadedLock and
	 * allLoadedLock guard reads and writes of the two listener fields.
	 */
	public final Object requestLock = new Object();
	public final Object loadedLock = new Object();
	public final Object allLoadedLock = new Object();

	//--- 内部クラス ---

	private static class RequestPrev{
		/**
		 * Entries are removed as they are dispatched, and the whole group is dropped once this
		 * list is empty.
		 */
		public final ArrayList<PrevImg> images; //現在ロード・表示しようとしている画像
		public final String key; //contentsId

		public RequestPrev(String id, ArrayList<PrevImg> list) {
			key = id;
			images = list;
		}
	}

	private static class PrevImg{
		public final String fileName;
		public final ImageView view;
		/**
		 * Set to true by the download callback. dispatchLoadedImages reports only images with this
		 * flag set.
		 */
		public boolean loaded;

		public PrevImg(String f, ImageView v, boolean l) {
			this.fileName = f;
			this.view = v;
			this.loaded = l;
		}
	}

	/**
	 * ダウンロードのリクエストを実際に処理する内部クラス。
	 */
	private class PreviewImageLoader extends Thread {
		/**
		 * A first-in, first-out download queue. The head stays in the list while it downloads, so
		 * addRequest still counts it when checking for duplicates.
		 */
		public final ArrayList<RequestParam> requests = new ArrayList<RequestParam>();

		public PreviewImageLoader() {

		}

		public static void enqueue(PreviewImageLoader loader,String key, String url, String fileName, GetPreviewImageListener listener) {
			loader.addRequest(key, url, fileName, listener);
		}

		/**
		 * Duplicates are matched by file name alone. A second request with the same file name is
		 * dropped together with its listener, even when its key or URL differs.
		 */
		public final void addRequest(String key, String url, String fileName, GetPreviewImageListener listener) {
			synchronized(requestLock) {
				for(int i = 0; i< requests.size(); i++) {
					String name = requests.get(i).fileName;
					if (fileName.equals(name)){
						return; //同じファイル名のリクエストが登録されている場合、無視してよい
					}

				}
				RequestParam param = new RequestParam(key, url, fileName, listener);
				requests.add(param);
			}
		}

		public final RequestParam peekRequest() {
			synchronized(requestLock){
				if(requests.size() < 1){
					return null;
				}

				return requests.get(0);
			}
		}

		public final void removeFirstRequest() {
			synchronized(requestLock){
				if(requests.size() < 1) {
					return;
				}

				requests.remove(0);
			}
		}


		/**
		 * Each pass reads the head without removing it, downloads to its file name, calls the
		 * listener with the response body or null, and only then removes the head. The empty check
		 * and releaseLoader run while holding the renderer's monitor, which startLoader also
		 * holds. A concurrent startLoader therefore either enqueues before this check or finds
		 * imageLoader null and starts a new thread.
		 */
		@Override
		public void run() {
			while(true) {
				RequestParam item = peekRequest();
				MGConnectionManager.MGResponse response = MGConnectionManager.downloadFile(item.url, item.fileName, true, fileManager);

				GetPreviewImageListener listener = item.listener;
				if (listener != null){
					if (response != null){
						listener.onImageLoaded(item.key, item.fileName, response.body);
					}
					else{
						listener.onImageLoaded(item.key, item.fileName, null);
					}
				}

				removeFirstRequest();

				synchronized(PreviewRenderer.this){
				synchronized(requestLock){
					if(requests.size() == 0){
						releaseLoader();
						return;
					}
				}
				}

			}

		}

		private class RequestParam {

			public final String key;
			public final String url;
			public final String fileName;
			public final GetPreviewImageListener listener;

			public RequestParam(String key, String url, String fileName, GetPreviewImageListener listener) {
				this.key = key;
				this.url = url;
				this.fileName = fileName;
				this.listener = listener;
			}

		}

	}

	/**
	 * The single active loader thread, or null when none is running. startLoader creates it, and
	 * the thread clears it through releaseLoader once its queue is empty.
	 */
	public PreviewImageLoader imageLoader = null;

	//--- コンストラクタ ---

	public PreviewRenderer(Context c, MGFileManager fm,
				MGTaskManager tm, MGPurchaseContentsManager pm) {

		this.context = c;
		this.fileManager = fm;
	}

	//--- メソッド ---

	public void setAllLoadedListener(PreviewAllLoadedListener listener){
		// The listener setters take the same locks as the notification paths, so a notification
		// never reads a listener while it is being replaced.
		synchronized(allLoadedLock){
			this.allLoadedListener = listener;
		}
	}

	public void setLoadedListener(PreviewLoadedListener listener) {
		synchronized(loadedLock){
			this.loadedListener = listener;
		}
	}

	/**
	 * Walks every group and image and reports each loaded image, then removes it. Decrementing j
	 * and i after a removal keeps the next element from being skipped. When the last image of the
	 * last group is removed, requests becomes null, the item's previewing flag is cleared and
	 * allLoadedListener receives 0. The callback in requestImage calls this method while holding
	 * requestLock.
	 */
	public final void dispatchLoadedImages() {
		if (requests == null){
			return;
		}
		for (int i=0;i<requests.size();i++){
			RequestPrev r = requests.get(i);
			for (int j=0;j<r.images.size();j++){
				PrevImg img = r.images.get(j);
				if (img.loaded){
					synchronized(loadedLock){
						if (loadedListener != null){
							loadedListener.onImageReady(img.fileName, img.view);
						}
						else{
							// When no listener is set, the image is removed from its view instead
							// of being shown.
							img.view.setImageDrawable(null); //表示したい画像がなくなった
						}
					}

					r.images.remove(j);
					j--;
					if (r.images.size() == 0){
						requests.remove(i);
						i--;
						if (requests.size() == 0){
							requests = null;
							currentItem.setPreviewing(false);
							synchronized(allLoadedLock){
								if(allLoadedListener != null){
									allLoadedListener.onAllLoaded(0, currentItem);
								}
							}
							return;
						}
					}

				}
			}
		}

	}

	/**
	 * プレビューが利用可能な場合にはプレビュー画像の読み込み処理を最初から開始する。
	 */
	@Override
	public void requestPreview(final MGOnlineContentsListItem item) {

		// A null item is reported at once as -4, and the null is passed on to the listener.
		if(item == null) {
			synchronized(allLoadedLock){
				if(allLoadedListener != null) {
					allLoadedListener.onAllLoaded(-4, item);
				}
			}
			return;
		}
		final String previewUrl = item.getPreviewUrl();

		// Checking isPreviewing refuses a second concurrent preview of the same item until the
		// running one clears the flag.
		if(previewUrl == null || item.isPreviewing()) {
			//プレビューが利用できない・すでに読み込み中の場合があるので合わせてチェック
			synchronized(allLoadedLock){
				if(allLoadedListener != null) {
					allLoadedListener.onAllLoaded(-4, item);
				}
			}
			return;
		}

		currentItem = item;
		// The flag is set before any download starts. Every completion path, whether 0 or -4,
		// clears it again.
		item.setPreviewing(true);

		// For example, contentsId "123" gives "123_preview". This name is used for the cached JSON
		// list and also for the single image in the non-JSON path.
		final StringBuilder tmpFileName = new StringBuilder(item.contentsId);
		tmpFileName.append("_preview");//キャッシュ用ファイル名が一意になるようにする
		// A URL ending in "json" names a list of images. If tmp/<name> already exists from an
		// earlier request, it is parsed without downloading it again.
		if(previewUrl.endsWith("json")) {
			final String fileName = tmpFileName.toString();

			String tmpFilePath = "tmp" + File.separatorChar + fileName;
			if(fileManager.fileExists(tmpFilePath)) {
				loadPreviewImages(item, previewUrl, fileName);

			} else {
				// This callback runs on the DownloadPreviewTask thread. Result code 0 continues to
				// parsing, and any other code clears the previewing flag and reports -4.
				DownloadPreviewListener downloadListener = new DownloadPreviewListener() {

					@Override
					public void onDownloadResult(int resultCode) {

						if(resultCode == 0) {
							loadPreviewImages(item, previewUrl, fileName);
						} else {
							currentItem.setPreviewing(false);
							synchronized(allLoadedLock){
								if(allLoadedListener != null){
									allLoadedListener.onAllLoaded(-4, currentItem);
								}
							}
						}
					}
				};
				DownloadPreviewTask task = new DownloadPreviewTask(downloadListener, previewUrl, fileName);
				task.start();
			}

		} else {
			//jpegファイルを指定されていても、取り合えずImageViewのみ生成して requestImage() に送り込む
			ImageView view = new ImageView(context);
			// Single-image path: the image is not looked up in the cache first. It is queued as
			// one download under the contents id, and its completion goes through
			// dispatchLoadedImages.
			requestImage(item.contentsId, previewUrl, tmpFileName.toString(), view);

		}
	}


	/**
	 * The parsed section names are stored on the item with setSections, even when the result is
	 * null. Parsing happens only when the item has no sections stored yet, so a later call reuses
	 * a non-null list without reading the file again.
	 */
	public final void loadPreviewImages(final MGOnlineContentsListItem item, String previewUrl, final String fileName) {
		String[] sections = item.getSections();
		if(sections == null) {
			StringBuilder tmpFilePath = new StringBuilder("tmp");
			tmpFilePath.append(File.separatorChar);
			tmpFilePath.append(fileName);
			byte[] jsonBytes = null;
			try {
				// If readFileBytes throws an IOException, jsonBytes stays null and the item ends
				// up with no sections.
				jsonBytes = fileManager.readFileBytes(tmpFilePath.toString());
			} catch (IOException e) {
			}

			if(jsonBytes != null) {
				String jsonText = new String(jsonBytes);

				//コンテンツプレビューのjsonでは配列を [ "aaa.jpg", "aaa2.jpg" ] というデータ構造で表している。
				String[] temp = (String[]) jsonText.split(",");
				// Example: the text ["p1.jpg", "p2.jpg"] splits into ["p1.jpg" and  "p2.jpg"].
				// Stripping brackets and quotes and then trimming gives p1.jpg and p2.jpg, and
				// tokens that end up blank are skipped.
				ArrayList<String> list = new ArrayList<String>();
				for(int i = 0; i < temp.length; i++) {

					//文字列１文字ずつ検索、削除する
					StringBuilder stripped = new StringBuilder(temp[i]);
					int j = 0;
					while(j < stripped.length()) {
						char c = stripped.charAt(j);
						if(c == '[' || c == ']' || c == '\"'){
							stripped.deleteCharAt(j);
							// After a deletion the next character moves into position j. Stepping
							// j back cancels the j++ below, so that character is still checked.
							j--;
						}
						j++;
					}
					String token = stripped.toString().trim();
					if(token.length() != 0) {
						list.add(token);
					}
				}

				// An empty parse result is stored as null, which leads to the -4 completion below.
				if(list.isEmpty()) {
					sections = null;
				} else {
					sections = (String[]) list.toArray(new String[0]);
				}

			} else {
				sections = null;
			}
			item.setSections(sections);
		}

		boolean requesting = false;

		if(sections != null) {
			for (String section : sections) {
				ImageView imageView = new ImageView(context);

				String filename = null;
				StringBuilder buffer = new StringBuilder(section);
				// Cuts the section name at its last dot, so "p1.jpg" becomes "p1" and "a.b.jpg"
				// becomes "a.b". A name with no dot is used whole.
				for(int j = buffer.length() - 1; j >= 0; j--) {
					if(buffer.charAt(j) == '.') {
						filename = buffer.substring(0, j);
						break;
					}
				}

				if(filename == null){
					filename = section;
				}

				//キャッシュがあるかどうか
				if (loadPreview(filename, imageView) == true){
					// A cached image is delivered at once, without going through the requests
					// list.
					synchronized(loadedLock){
						if(loadedListener != null){
							loadedListener.onImageReady(filename, imageView);
						} else {
							imageView.setImageDrawable(null); //表示したい画像がなくなった
						}
					}
				} else { //キャッシュ無いだけ
					// The image URL is built by swapping "<fileName>.json" for the section name,
					// so ".../123_preview.json" becomes ".../p1.jpg". If the URL does not contain
					// that text, it is used unchanged.
					String url = previewUrl.replace(fileName + ".json", section);
					requestImage(item.contentsId, url, filename, imageView);
					requesting = true;
				}
			}
		}

		// If any image was queued, completion comes later from dispatchLoadedImages with code 0.
		// When every image came from the cache, the preview still ends here with -4.
		if(!requesting){ //画像１枚もロード要求されずに終わった場合はロード終了通知
			currentItem.setPreviewing(false);
			synchronized(allLoadedLock){
				if(allLoadedListener != null){
					allLoadedListener.onAllLoaded(-4, item);
				}
			}
		}
	}

	/**
	 * Adds the image to the group for its key, creating the list and the group when needed, and
	 * then queues the download. Each image needs both steps, because dispatch only reports images
	 * that are found in requests.
	 */
	public final void requestImage(String key, String url, String fileName, ImageView view){
		PrevImg img = new PrevImg(fileName, view, false);
		synchronized(requestLock){
			if (requests != null){
				boolean f = false;
				for (RequestPrev rp : requests){
					if (rp.key.equals(key)){
						f = true;
						rp.images.add(img);
						break;
					}
				}
				if (!f){ //もしkeyがないなら
					RequestPrev reqPrev = new RequestPrev(key, new ArrayList<PrevImg>());
					reqPrev.images.add(img);
					requests.add(reqPrev);
				}
			}
			else{
				requests = new ArrayList<RequestPrev>();
				RequestPrev reqPrev = new RequestPrev(key, new ArrayList<PrevImg>());
				reqPrev.images.add(img);
				requests.add(reqPrev);
			}
		}

		//ロードを開始
		startLoader(key, url, fileName, new GetPreviewImageListener(){
			//ロードが完了したあとの処理を記載
			@Override
			public void onImageLoaded(String key, String fileName, byte[] body){
				// This runs on the loader thread. It marks only the first image whose key and file
				// name both match, then dispatches. The body is not checked, so a download with no
				// response is still marked loaded and reported.
				synchronized(requestLock) {
					for (RequestPrev rp : requests){
						if (rp.key.equals(key)){
							for (PrevImg img : rp.images){
								if (img.fileName.equals(fileName)){
									img.loaded = true;
									dispatchLoadedImages();
									return;
								}
							}
						}
					}
				}
			}
		});
	}

	@Override
	public boolean loadPreview(String fileName, ImageView view) {
		boolean result = false;

		StringBuilder path = new StringBuilder("tmp");
		path.append(File.separatorChar);
		path.append(fileName);
		String tmpFilePath = path.toString();


		if(fileManager.fileExists(tmpFilePath)) {
			String tmpAbsPath = MGFileManager.resolveAbsolutePath(tmpFilePath, false);
			Bitmap b = BitmapUtils.decodeSampledFile(tmpAbsPath, -1);
			if (b != null){
				result = true;
				view.setImageBitmap(b);
			}
			else{//画像がうまく読み込めなかっただけ
				result = false;
			}
			if (result == false){ //ファイル消します
				MGFileManager.deleteRecursively(tmpFilePath);
			}
		}
		else{
			result = false;
		}

		return result;
	}

	/**
	 * Synchronized on the renderer, the same monitor run() holds before releasing the loader. The
	 * request is queued before start() so that the new thread's first peek finds it.
	 */
	public final synchronized void startLoader(String key, String url, String fileName, GetPreviewImageListener listener) {

		boolean needStart = false;

		if(imageLoader == null) {
			imageLoader = new PreviewImageLoader();
			imageLoader.setPriority(Thread.MIN_PRIORITY);
			needStart = true;
		}
		PreviewImageLoader.enqueue(imageLoader, key, url, fileName, listener);

		if(needStart) {
			imageLoader.start();
		}

	}

	public final synchronized void releaseLoader() {
		imageLoader = null;
	}

	interface GetPreviewImageListener {
		public void onImageLoaded(String key, String fileName, byte[] body);
	}

	//--- 内部クラス ---
	/**
	 * プレビューJSONをダウンロードするタスk
	 *
	 */
	private class DownloadPreviewTask extends Thread {

		public final DownloadPreviewListener listener;
		public final String url;
		public final String fileName;

		public DownloadPreviewTask(DownloadPreviewListener listener, String url, String fileName) {
			super();
			this.listener = listener;
			this.url = url;
			this.fileName = fileName;

			this.setPriority(MIN_PRIORITY);
		}

		@Override
		public void run() {

			MGConnectionManager.MGResponse response = MGConnectionManager.downloadFile(url, fileName, true, fileManager);

			int resultCode = -4;
			if(response == null) {
			} else {
				resultCode = MGConnectionManager.getResultCode(response.resultCode);
			}

			if(listener != null) {
				listener.onDownloadResult(resultCode);
			}
		}
	}

	/**
	 * ダウンロード完了イベント用リスナー
	 *
	 */
	interface DownloadPreviewListener {
		public void onDownloadResult(int resultCode);
	}

	/**
	 * プレビュー画像の読み込み完了イベント用リスナー
	 */
	interface PreviewLoadedListener {

		/**
		 * プレビュー画像の読み込みが完了し、表示可能となった時に呼ばれる
		 * @param fileName プレビュー画像のファイル名
		 * @param view 表示可能なプレビュー画像をもつView
		 */
		public void onImageReady(String fileName, ImageView view);

	}

	/**
	 * プレビュー全体の読み込み終了イベント用リスナー
	 */
	public interface PreviewAllLoadedListener {

		/**
		 * プレビュー画像の読み込み終了時に呼ばれる。
		 * @param result 結果（成功時は0）
		 * @param currentItem 対象のアイテム
		 */
		public void onAllLoaded(int result, MGOnlineContentsListItem currentItem);
	}
}

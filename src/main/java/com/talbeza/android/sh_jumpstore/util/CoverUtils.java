/*
 * Helpers for cover bitmaps: cached loading images, downscaled decoding of downloaded covers
 * stored under "tmp/<contentsId>", removal of stale covers, and observer-based delivery of a list
 * item's cover. getTmpCoverPath and loadScaledBitmap build the same path, so the existence check
 * and the decoding refer to one file. A cover counts as stale by comparing a value kept in the
 * database with the item's current getFileSize result, and deleteCovers removes stale files on a
 * background task. loadBitmap and loadBitmapAsync register an observer on the item's renderer so
 * that a cover arriving later still reaches the listener.
 */
package com.talbeza.android.sh_jumpstore.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 画像関係のメソッド発生させるClass
 *
 */
public class CoverUtils {

    /**
     * Identity marker: loaders compare against this exact instance to tell a placeholder from a
     * real cover.
     */
    public final static Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	/**
	 * Weak references let the loading images be collected under memory pressure; the getters
	 * decode them again once cleared or recycled.
	 */
	public static WeakReference<Bitmap> loadingCoverRef;
	public static WeakReference<Bitmap> recommendLoadingCoverRef;
	public static Drawable loadingDrawable;
	
	public enum ScaleType {
		/**
		 * 普通のカバー画像
		 */
		NORMAL,
		/**
		 * 大きいカバー画像
		 */
		LARGE,
	}
	
	public static Bitmap getRecommendLoadingCover(Context context) {//おすすめ本用のローディング画像
		if (recommendLoadingCoverRef == null || recommendLoadingCoverRef.get() == null || recommendLoadingCoverRef.get().isRecycled()) {
			recommendLoadingCoverRef = new WeakReference<Bitmap>(decodeBitmapResource(context, R.drawable.recommend_loading_cover));
		}
		return recommendLoadingCoverRef.get();
	}

	public static Bitmap getSelfLoadingCover(Context context) {//自身でダウンロード処理中の本のローディング画像
		if (loadingCoverRef == null || loadingCoverRef.get() == null || loadingCoverRef.get().isRecycled()) {
			loadingCoverRef = new WeakReference<Bitmap>(decodeBitmapResource(context, R.drawable.self_loadingcover));
		}
		return loadingCoverRef.get();
	}
	
	public static Drawable getLoadingDrawable(Context context) {
		if (loadingDrawable == null) {
			// Decoded once, then shared by all callers.
			loadingDrawable = context.getResources().getDrawable(R.drawable.loading);
		}
		return loadingDrawable;
	}
	
	public static Bitmap loadNormalBitmap(String contentsId, MGFileManager fileManager) {
		return loadScaledBitmap(contentsId, fileManager, ScaleType.NORMAL);
	}
	
	public static Bitmap loadLargeBitmap(String contentsId, MGFileManager fileManager) {
		return loadScaledBitmap(contentsId, fileManager, ScaleType.LARGE);
	}
	
	// scaleTypeによって決まるbitmapサイズへと縮小する。
	public static Bitmap loadScaledBitmap(String contentsId, MGFileManager fileManager, ScaleType scaleType) {	
		// Same string as getTmpCoverPath; the existence check goes through fileManager, while
		// decoding resolves an absolute path.
		String key = "tmp"+File.separatorChar+contentsId;
		if (coverExists(contentsId, fileManager)) {
			return loadScaledBitmap(key, scaleType);
		} else {
			return null;
		}
	}

	private static Bitmap loadScaledBitmap(String key, ScaleType scaleType) {
		String file = MGFileManager.resolveAbsolutePath(key, false);
		FileInputStream inputStream = null;
	
		//画像サイズが大きい時にデコードするとOutOfMemoryが出るので、
		//縦横いずれかが上限サイズに達するまで画像を縮小する
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only width and height and allocates no pixels.
		options.inJustDecodeBounds = true;
		options.inScaled = false;
		try {
			inputStream = new FileInputStream(file);
			BitmapFactory.decodeStream(inputStream, null, options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Limit for the longest side: 180 for NORMAL, 300 for LARGE.
		int maxSize = 180;
		if(scaleType == ScaleType.LARGE) {
			maxSize = 300;
		}
		int sampleSizePower = 1;
		if(options.outHeight > maxSize || options.outWidth > maxSize) {
			// Picks the power of two nearest to the shrink ratio on a log scale. Example: a
			// 1000x720 image with limit 180 gives a ratio of 0.18; log(0.18)/log(0.5) ≈ 2.47,
			// which rounds to 2, so the sample size is 4 and the result is 250x180. Rounding can
			// leave a side above the limit.
			sampleSizePower = (int)Math.pow(2.0, (int)Math.round(Math.log(maxSize/(double)Math.max(options.outHeight, options.outWidth))
					/ Math.log(0.5)));  // ,2の累乗となる最適なサイズ
		} 
		
		try {
			// The stream is reopened because the bounds pass consumed the first one.
			inputStream = new FileInputStream(file);
			
			BitmapFactory.Options loadingOptions = new BitmapFactory.Options();
			loadingOptions.inSampleSize = sampleSizePower;
			loadingOptions.inScaled = false;
			// RGB_565 uses 2 bytes per pixel instead of 4 and keeps no alpha.
			loadingOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, loadingOptions);
			if(bitmap == null) {
				// A file that cannot be decoded is deleted, so coverExists reports false next time
				// and the cover can be fetched again.
				MGFileManager.deleteRecursively(key);
			}
			return bitmap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static boolean coverExists(String contentsId, MGFileManager fileManager) {		
		String key = getTmpCoverPath(contentsId);
		return fileManager.fileExists(key);
	}
	
	public static Map<String, Long> loadCoverTimestamps(MGDatabaseManager databaseManager) {
		HashMap<String, Long> contentsIdToTimeStamp = new HashMap<String, Long>();
		databaseManager.getCoverTimestamps(contentsIdToTimeStamp);
		return contentsIdToTimeStamp;
	}
	
	public static boolean isCoverOutdated(String contentsId, Map<String, Long> coverTimestamps) {
		//パラメータ作成
		MGOnlineContentsListItem item = MGContentsManager.findItem(contentsId);
		// Unknown items and a zero value count as not outdated, so their files are kept.
		if(item == null) {
			return false;
		}
		long coverFileTimeStamp = item.getFileSize();
		if (coverFileTimeStamp == 0L) {
			return false;
		}

		Long loadedCoverFileTimeStamp = coverTimestamps.get(contentsId);
		// A cover with no stored value is treated as outdated.
		if(loadedCoverFileTimeStamp == null) {
			return true;
		}
		
		// Unboxes the stored Long and compares the two numbers.
		return !(coverFileTimeStamp == loadedCoverFileTimeStamp);
	}
	
	public static void saveCoverTimestamp(String contentsId, MGDatabaseManager databaseManager) {
		//パラメーター作成
		MGOnlineContentsListItem item = MGContentsManager.findItem(contentsId);
		if(item == null) {
			return;
		}
		long coverFileTimeStamp = item.getFileSize();
		// Zero is never saved, matching the check in isCoverOutdated.
		if (coverFileTimeStamp == 0L) {
			return;
		}
		databaseManager.saveCoverTimestamp(contentsId, coverFileTimeStamp);
	}
	
	public static interface DeleteCoverListener {
		public void onDeleted(ArrayList<String> contentsIds);
	}
	public static AsyncTask<Void, Void, Void> deleteCovers(final ArrayList<String> contentsIds, final MGDatabaseManager databaseManager, final DeleteCoverListener listener) {
		final ArrayList<String> deleted = new ArrayList<String>();
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			
			@Override
			public Void doInBackground(Void... params) {
				// Lowers this worker's priority so that deletion competes less with UI work.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				
				//古いカバーがないか調べる
				Map<String, Long> coverTimestamps = loadCoverTimestamps(databaseManager);
				for(String contentsId : contentsIds) {
					// Stops between items on cancellation; AsyncTask then skips onPostExecute, so
					// the listener is not called.
					if(this.isCancelled()) {
						return null;
					}
					if(isCoverOutdated(contentsId, coverTimestamps)) {
						deleted.add(contentsId);
						MGFileManager.deleteRecursively(getTmpCoverPath(contentsId));
					}
				}
				
				return null;
			}

			@Override
			public void onPostExecute(Void result) {
				if(listener != null) {
					// Runs on the main thread after the background work; the list holds the ids
					// whose files were removed.
					listener.onDeleted(deleted);
				}
			}
			
		};
		task.execute();
		return task;
	}
	
	public static String getTmpCoverPath(String contentsId) {
		return "tmp"+File.separatorChar+contentsId;
	}

	public static Bitmap decodeBitmapResource(Context context, int resourceId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		return BitmapFactory.decodeResource(context.getResources(), resourceId, options);
	}
	
	public static void loadBitmap(final MGOnlineContentsListItem item, final OnLoadBitmapListener listener) {
		Observer coverObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				String contentsId = (String)data;
				// Notifications carrying other data are ignored; each observer waits for its own
				// item's id.
				if(!item.getContentsId().equals(contentsId)) {
					return;
				}		
				Bitmap bitmap = item.getCoverWithoutDownload();
				if (bitmap == null) {
					return;
				} else {
					// Removing itself makes delivery one-shot.
					item.getCoverRenderer().deleteObserver(this);
					if(bitmap == placeholderBitmap) {
						listener.onPlaceholder(contentsId);
					} else {
						listener.onBitmapLoaded(contentsId, bitmap);
					}
				}
			}
		};
		
		// The observer is added before the synchronous attempt, so a notification raised during or
		// right after it is not missed.
		item.getCoverRenderer().addObserver(coverObserver);
		item.setUseDefaultCover(false);
		Bitmap bitmap = item.getCoverWithoutDownload();
		if (bitmap != null) {
			// A cover that is already available is delivered at once and the observer is removed.
			item.getCoverRenderer().deleteObserver(coverObserver);
			if(bitmap == placeholderBitmap) {
				listener.onPlaceholder(item.getContentsId());
			} else {
				listener.onBitmapLoaded(item.getContentsId(), bitmap);
			}
		}
	}
	
	/**
	 * With an unbounded queue, ThreadPoolExecutor adds threads beyond the core size only when the
	 * queue is full, so in practice one worker runs the tasks in submission order.
	 */
	public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 50, 0, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>(), new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setPriority(Thread.NORM_PRIORITY);
			return thread;
		}
	});
	public static void loadBitmapAsync(final MGOnlineContentsListItem item, final OnLoadBitmapListener listener) {
		if(item == null || listener == null) {
			Log.e("PUBLIS", "CoverUtilts:::loadBitmapAsync some parameters are null");
			return;
		}
		//executorをカスタマイズしたのでこのように実装する
		try {
			// loadBitmap runs on the worker, so listener callbacks arrive on that thread or on
			// whichever thread notifies the renderer's observers.
			CoverUtils.executor.execute(new Runnable() {
				@Override
				public void run() {
					CoverUtils.loadBitmap(item, listener);
				}
			});
		} catch (RejectedExecutionException exception) {
			// Queueはサイズ指定せずに生成しているので、このExceptionは出ないようだが、一応先に埋め込んでおく。
			exception.printStackTrace();
			// On rejection the caller still gets an answer, in the form of a placeholder.
			listener.onPlaceholder(item.contentsId);
		}
	}
	
	public static interface OnLoadBitmapListener {
		public void onBitmapLoaded(String contentsId, Bitmap bitmap);
		
		public void onPlaceholder(String contentsId);
	}
	
}

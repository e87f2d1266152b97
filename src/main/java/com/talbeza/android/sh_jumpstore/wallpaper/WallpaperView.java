/*
 * A two-panel view: a grid of wallpaper thumbnails, and a full preview with a button that sets the
 * chosen image as the device wallpaper. The host supplies a WallpaperViewInterface and an item
 * count, and the grid adapter pulls thumbnails through that interface. Tapping an item records
 * selectedIndex, decodes the preview and fades to the preview panel. The button starts a
 * WallpaperSetTask, which rebuilds the image at the wallpaper size off the UI thread, applies it,
 * then switches back to the list. currentPanel and task hold the shared state, and
 * setWallpaperViewInterface must be called before the grid draws.
 */
package com.talbeza.android.sh_jumpstore.wallpaper;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.util.BitmapUtils;
import com.talbeza.android.util.ImageViewUtil;

import java.io.IOException;
import java.io.InputStream;

public class WallpaperView extends LinearLayout {

	/**
	 * 画面の横幅
	 */
	private int screenWidth;

	/**
	 * 画面のプレビュー画像の幅
	 */
	private int previewWidth;

	/**
	 * 一覧パネル
	 */
	private View listLayout;
	/**
	 * 壁紙パネル
	 */
	private View wallpaperLayout;
	/**
	 * 設定ボタン
	 */
	private View buttonLayout;

	/**
	 * グリッド
	 */
	private GridView gridView;
	/**
	 * グリッド用アダプタ
	 */
	private ImageAdapter adapter;

	/**
	 * 壁紙表示用画像
	 */
	private ImageView wallpaperImage;

	/**
	 * 壁紙選択
	 */
	private int selectedIndex;

	/**
	 * 現在のパネルID
	 */
	private int currentPanel;

	/**
	 * Guards the adapter's bitmaps array, which the preload thread writes while getView reads it
	 * on the UI thread.
	 */
	private final Object lock = new Object();

	private WallpaperViewInterface viewInterface;

	/**
	 * Non-null only while a wallpaper-setting task is running; the button ignores clicks until
	 * onPostExecute clears it.
	 */
	private WallpaperTask task;

	/**
	 * Chooses how computeFitRects maps the image: FIT_START scales the whole source to fit inside
	 * the target, and FIT_END fills the target and crops the centre of the source.
	 */
	private enum FIT_TYPE {
		FIT_START,
		FIT_END
	}

	/**
	 * コールバックインタフェース
	 */
	public interface WallpaperViewInterface {

		/**
		 * 壁紙を開く。
		 */
		public InputStream openWallpaper(int index);

		/**
		 * サムネイルを開く。
		 */
		public InputStream openThumbnail(int index);
	}

	/**
	 * アダプタ
	 */
	private class ImageAdapter extends BaseAdapter {

		private final Context context;

		private final LayoutInflater inflater;

		private int count = 0;

		/**
		 * Fixed at construction; initialize passes false, so thumbnails are decoded lazily in
		 * getView rather than by preloadTask.
		 */
		private final boolean preload;

		/**
		 * One cached thumbnail per position, allocated by setCount; a null slot means not loaded
		 * yet or failed to load.
		 */
		private Bitmap[] bitmaps;

		public ImageAdapter(final Context context, final boolean preload) {
			this.context = context;
			this.inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.preload = preload;
			if (preload) {
				this.preloadTask.execute();
			}
		}

		/**
		 * Decodes every thumbnail in order and publishes progress after each one, so the grid
		 * refreshes as slots fill in.
		 */
		private AsyncTask<Void, Void, Long> preloadTask = new AsyncTask<Void, Void, Long>() {
			@Override
			protected Long doInBackground(final Void... params) {
				// Reads count and bitmaps at the moment it runs, so setCount must already have
				// sized the array.
				for (int i = 0; i < count; i++) {
					Bitmap bitmap = loadBitmap(i);
					if (bitmap != null) {
						synchronized (lock) {
							bitmaps[i] = bitmap;
						}
					}
					this.publishProgress();
				}
				return (long) 0;
			}

			@Override
			protected void onProgressUpdate(final Void... result) {
				adapter.notifyDataSetChanged();
			}

			@Override
			protected void onPostExecute(final Long result) {
				adapter.notifyDataSetChanged();
			}
		};

		/**
		 * アイテムの数をセットする。
		 */
		public void setCount(final int count) {
			this.count = count;
			this.bitmaps = new Bitmap[this.count];
		}

		@Override
		public int getCount() {
			return this.count;
		}

		@Override
		public Object getItem(final int position) {
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {

			View view = convertView;
			ImageView imageView;

			// アイテムの高さはプレビュー幅から算出する
			if (view == null) {
				view = this.inflater.inflate(R.layout.wallpaper_item, null);
				// Row height is a fixed fraction of a third of the preview width; for example, a
				// 480 px screen gives previewWidth 320, then 320/3 = 106, and 106 × 0.85333 ≈ 90
				// px.
				int height = (int) ((float) (WallpaperView.this.previewWidth / 3) * 0.85333333333f);
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, height);
				view.setLayoutParams(layoutParams);

				imageView = (ImageView) view.findViewById(R.id.wallpaper_item_img);
			} else {
				imageView = (ImageView) view.findViewById(R.id.wallpaper_item_img);
			}

			// preloadしている場合は、preloadスレッドが画像を作成する
			Bitmap bitmap;
			// The slot is read under the lock because preloadTask may be writing the same array.
			synchronized (WallpaperView.this.lock) {
				bitmap = this.bitmaps[position];
			}
			// In preload mode a missing slot shows the loading drawable and waits for the
			// background task to fill it and notify the adapter.
			if (bitmap == null && this.preload) {
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setImageResource(R.drawable.loading);
			} else {
				if (bitmap == null) {
					synchronized (WallpaperView.this.lock) {
						// Lazy path: the thumbnail is decoded on the UI thread while the lock is
						// held and cached, so later scrolls reuse it; a failed load stays null and
						// is retried on the next getView.
						this.bitmaps[position] = loadBitmap(position);
						bitmap = this.bitmaps[position];
					}
				}
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setImageBitmap(bitmap);
			}

			return view;
		}

		/**
		 * 壁紙のサムネイルを読み込む
		 *
		 * @param index 番号
		 * @return 壁紙のサムネイルBitmap
		 */
		private Bitmap loadBitmap(final int index) {
			// Two separate streams on the same thumbnail are opened, because decodeSampledStream
			// takes two streams along with a target width.
			InputStream in = viewInterface.openThumbnail(index);
			InputStream in2 = viewInterface.openThumbnail(index);
			// If either open fails, the one that did open is closed and null is returned, so no
			// stream is left open.
			if (in == null || in2 == null) {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (in2 != null) {
					try {
						in2.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
			// previewWidth is the target width passed to the decoder.
			return BitmapUtils.decodeSampledStream(in, in2, previewWidth);
		}
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			// selectedIndex is read later by createWallpaperBitmap, so it must be set before the
			// preview panel and its button are shown.
			selectedIndex = position;
			InputStream baseIn = viewInterface.openWallpaper(selectedIndex);
			InputStream boundsIn = viewInterface.openWallpaper(selectedIndex);
			if (baseIn != null && boundsIn != null) {
				// The preview is decoded against the full screen width, not previewWidth.
				Bitmap bitmap = BitmapUtils.decodeSampledStream(baseIn, boundsIn, screenWidth);
				wallpaperImage.setImageBitmap(bitmap);
				wallpaperImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				switchPanel(R.id.wallpaper_view_wallpaper_view_layout);
			} else {
				if (baseIn != null) {
					try {
						baseIn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (boundsIn != null) {
					try {
						boundsIn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	private final OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Only one set task runs at a time, so repeated taps while the dialog is up do
			// nothing.
			if (task != null) {
				return;
			}
			task = new WallpaperSetTask();
			task.execute();
		}
	};

	/**
	 * Shares the progress dialog, the wallpaper building and the result toast; a subclass supplies
	 * doInBackground and the three string resource ids.
	 */
	private abstract class WallpaperTask extends AsyncTask<Void, Void, Long> {

		/**
		 * These two constants are the only values doInBackground returns; onPostExecute compares
		 * against success to choose which toast to show.
		 */
		protected final Long success = (long) 0;

		protected final Long failed = (long) -1;

		protected int messageId;

		protected int onSuccessMessageId;

		protected int onFailedMessageId;

		protected ProgressDialog progressDialog;

		/**
		 * 壁紙を作成する
		 *
		 * @return 作成した壁紙を返す。失敗した場合は、nullを返す。
		 */
		protected Bitmap createWallpaperBitmap() {
			// Returns null on any open failure, on a close failure after the bounds pass, or on
			// OutOfMemoryError; the caller treats null as failure.
			WallpaperManager manager = WallpaperManager.getInstance(getContext());

			InputStream baseIn= viewInterface.openWallpaper(selectedIndex);
			if(baseIn == null) {
				return null;
			}

			System.gc();
			// The WallpaperManager's desired size is the target; when it reports zero or negative,
			// the display is used at double width, so a 480×800 screen gives 960×800.
			int wWidth = manager.getDesiredMinimumWidth();
			int wHeight = manager.getDesiredMinimumHeight();
			if (wHeight <= 0 || wWidth <= 0) {
				Display display = ((WindowManager) getContext().getSystemService(
						Context.WINDOW_SERVICE)).getDefaultDisplay();
				wHeight = display.getHeight();
				wWidth = display.getWidth() * 2;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();

			// 描画時に拡大縮小しない
			options.inJustDecodeBounds = true;
			options.inScaled = false;
			// With inJustDecodeBounds set, this pass only fills outWidth and outHeight, so the
			// stream is then closed and reopened for the real decode.
			BitmapFactory.decodeStream(baseIn, null, options);
			try {
				baseIn.close();
			} catch (IOException e1) {
				// ファイルクローズに失敗
				e1.printStackTrace();
				return null;
			}
			int width = options.outWidth;
			int height = options.outHeight;
			try {
				// 描画時に拡大縮小しない
				options = new BitmapFactory.Options();
				options.inScaled = false;
				// RGB_565 halves memory compared with ARGB_8888, and the composed bitmap below
				// uses the same config.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap base;
				// An image already at the exact target size is decoded as is; any other size is
				// redrawn into a new target-sized bitmap.
				if (width != wWidth || height != wHeight) {
					// 壁紙サイズがfitしていない場合は、fitするサイズで作成する。
					baseIn = viewInterface.openWallpaper(selectedIndex);
					if(baseIn == null) {
						return null;
					}
					base = BitmapFactory.decodeStream(baseIn, null, options);
					try {
						baseIn.close();
					} catch (IOException e1) {
						// ファイルクローズに失敗
						e1.printStackTrace();
					}
					if (base == null) {
						return null;
					}
					Bitmap combined = Bitmap.createBitmap(wWidth, wHeight,
							Bitmap.Config.RGB_565);
					Canvas draw = new Canvas();
					draw.setBitmap(combined);

					// Clears the new bitmap before drawing, in case the destination rect does not
					// cover it.
					draw.drawColor(0);

					Rect src = new Rect(0, 0, 0, 0);
					Rect dst = new Rect(0, 0, 0, 0);
					// FIT_END fills the whole target and crops the centre of the source to match
					// the target's aspect ratio.
					computeFitRects(wWidth, wHeight, width, height, src, dst, FIT_TYPE.FIT_END);

					Paint paint = new Paint();
					paint.setFilterBitmap(true);

					draw.drawBitmap(base, src, dst, paint);
					// The decoded source is recycled as soon as it has been drawn, leaving only
					// the target-sized bitmap in memory.
					base.recycle();
					base = null;
					base = combined;
				} else {
					baseIn = viewInterface.openWallpaper(selectedIndex);
					if(baseIn == null) {
						return null;
					}
					base = BitmapFactory.decodeStream(baseIn,
							null, options);
					try {
						baseIn.close();
					} catch (IOException e) {
						// ファイルクローズに失敗
						e.printStackTrace();
					}
				}
				return base;
			} catch (OutOfMemoryError e) {
				System.gc();
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * 被描画先Rectと描画元Rectを計算する
		 */
		private void computeFitRects(final int destWidth, final int destHeight, final int srcWidth,
				final int srcHeight, final Rect src, final Rect dest, final FIT_TYPE type) {
			// Aspect is height divided by width, so a larger value means a taller shape.
			float destAspect = (float) destHeight / destWidth;
			float srcAspect = (float) srcHeight / srcWidth;
			// FIT_START keeps the full source and centres it in the target, leaving bars on the
			// short side.
			if (type == FIT_TYPE.FIT_START) {
				src.top = 0;
				src.left = 0;
				src.bottom = srcHeight;
				src.right = srcWidth;
				if (destAspect < srcAspect) {
					int scaledHalfWidth = (int) ((float) destHeight / srcHeight
							* srcWidth / 2);
					int halfDestWidth = destWidth / 2;
					dest.top = 0;
					dest.left = halfDestWidth - scaledHalfWidth;
					dest.bottom = destHeight;
					dest.right = halfDestWidth + scaledHalfWidth;
				} else {
					int scaledTop = (int) ((float) destWidth / srcWidth
							* srcHeight / 2);
					int defaultTop = destHeight / 2;
					dest.top = defaultTop - scaledTop;
					dest.left = 0;
					dest.bottom = defaultTop + scaledTop;
					dest.right = destWidth;
				}
			} else {
				dest.top = 0;
				dest.left = 0;
				dest.bottom = destHeight;
				dest.right = destWidth;
				// The target is taller than the source, so the source is scaled to target height
				// and trimmed left and right; for example, a 480×800 target and a 960×800 source
				// give ratio 1, and src spans x 240 to 720.
				if (destAspect > srcAspect) {
					float ratio = (float) destHeight / srcHeight;
					int scaledHalfWidth = (int) ((float) srcWidth * ratio / 2);
					int halfDestWidth = destWidth / 2;
					src.top = 0;
					src.left = (int) ((float) (scaledHalfWidth - halfDestWidth) / ratio);
					src.bottom = srcHeight;
					src.right = (int) ((float) (scaledHalfWidth + halfDestWidth) / ratio);
				} else {
					// The target is wider or equal in shape, so the source is scaled to target
					// width and trimmed top and bottom; for example, a 960×800 target and a
					// 480×800 source give ratio 2, scaledTop 800 and defaultTop 400, so src spans
					// y 200 to 600, which is 400 rows drawn as 800.
					float ratio = (float) destWidth / srcWidth;
					int scaledTop = (int) ((float) srcHeight * ratio / 2);
					int defaultTop = destHeight / 2;
					src.top = (int) ((float) (scaledTop - defaultTop) / ratio);
					src.left = 0;
					src.bottom = (int) ((float) (scaledTop + defaultTop) / ratio);
					src.right = srcWidth;
				}
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = MGDialogManager.createProgressDialog(getContext());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getContext().getString(this.messageId));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected final void onPostExecute(final Long result) {
			// Runs on the UI thread: closes the dialog, returns to the list and reports the
			// result, whichever way the task ended.
			progressDialog.dismiss();
			switchPanel(R.id.wallpaper_view_list_layout);
			if (result == this.success) {
				Toast.makeText(getContext(),
						this.onSuccessMessageId, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getContext(),
						this.onFailedMessageId, Toast.LENGTH_SHORT).show();
			}
			// Clearing task lets the button start a new task.
			task = null;
		}
	}

	private class WallpaperSetTask extends WallpaperTask {

		public WallpaperSetTask() {
			super();
			this.messageId = R.string.wallpaper_setting_progress;
			this.onSuccessMessageId = R.string.wallpaper_setting_done_success;
			this.onFailedMessageId = R.string.wallpaper_setting_done_fail;
		}

		@Override
		protected Long doInBackground(final Void... params) {
			// Built on the background thread, because decoding and scaling the full image can be
			// slow.
			Bitmap bitmap = createWallpaperBitmap();
			if(bitmap == null) {
				return this.failed;
			}

			try {
				WallpaperManager manager = WallpaperManager.getInstance(getContext());
				manager.setBitmap(bitmap);
				return this.success;
			} catch (IOException e) {
				return this.failed;
			} finally {
				// Recycled in every outcome once setBitmap has returned or thrown, so the large
				// bitmap is freed promptly.
				bitmap.recycle();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Both panels go to ImageViewUtil, and the preview drawable is dropped before the
		// superclass detaches.
		ImageViewUtil.releaseImageViews((ViewGroup) this.listLayout);
		ImageViewUtil.releaseImageViews((ViewGroup) this.wallpaperLayout);
		this.wallpaperImage.setImageDrawable(null);
		super.onDetachedFromWindow();
	}

	/**
	 * @see android.view.View#onKeyDown(int,KeyEvent)
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the press, not the release, switches panels; a Back press on the list panel
			// falls through to the default handling.
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& currentPanel != R.id.wallpaper_view_list_layout) {
				switchPanel(R.id.wallpaper_view_list_layout);
				return true;
			}

		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void setWallpaperCount(final int count) {
		// setCount allocates a new cache array, so any loaded thumbnails are discarded and
		// reloaded on demand.
		this.adapter.setCount(count);
		this.adapter.notifyDataSetChanged();
	}

	public void setWallpaperViewInterface(
			final WallpaperViewInterface wallpaperViewInterface) {
		this.viewInterface = wallpaperViewInterface;
	}

	public WallpaperView(final Context context) {
		super(context);
		initialize();
	}

	/**
	 * @see android.view.View#View(Context, AttributeSet)
	 */
	public WallpaperView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	/**
	 * ビューの初期化
	 */
	private void initialize() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(R.layout.wallpaper_view, null), new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

		// 画面の幅と高さを取得
		this.screenWidth = ((WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		int screenHeight = ((WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
		// Two thirds of the screen width; the thumbnail decode width and the grid row height are
		// both derived from it.
		this.previewWidth = this.screenWidth * 2 / 3;

		this.listLayout = findViewById(R.id.wallpaper_view_list_layout);
		this.wallpaperLayout = findViewById(R.id.wallpaper_view_wallpaper_view_layout);
		this.buttonLayout = findViewById(R.id.wallpaper_view_wallpaper_view_button_layout);

		this.gridView = ((GridView) findViewById(R.id.wallpaper_view_list));
		// The thumbnail cache stays unallocated until setWallpaperCount is called.
		this.adapter = new ImageAdapter(getContext(), false);
		this.gridView.setAdapter(this.adapter);
		this.gridView.setOnItemClickListener(this.itemClickListener);

		// The list panel is shown first, so switchPanel(list) is a no-op until a preview opens.
		this.currentPanel = R.id.wallpaper_view_list_layout;

		this.wallpaperImage = (ImageView) findViewById(R.id.wallpaper_view_wallpaper_view_image);

		Button button = (Button) findViewById(R.id.wallpaper_view_wallpaper_view_button);
		button.setText(R.string.set_wallpaper);
		button.setOnClickListener(this.buttonClickListener);

	}

	/**
	 * パネルを切り替える
	 */
	private void switchPanel(final int panel) {
		// Repeated requests for the panel already recorded are ignored, so a second Back press
		// during the exit does not restart it.
		if (this.currentPanel == panel) {
			return;
		}
		// Entering the preview fades it in over the list, hides the button while fading, and only
		// then hides the list and slides the button in.
		if (panel == R.id.wallpaper_view_wallpaper_view_layout) {
			// 壁紙表示
			// リスト消す
			Animation animation = new AlphaAnimation(0f, 1f);
			animation.setDuration(250);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(final Animation animation) {
					buttonLayout.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationEnd(final Animation animation) {
					listLayout.setVisibility(View.INVISIBLE);
					buttonLayout.setVisibility(View.VISIBLE);
					buttonLayout.startAnimation(AnimationUtils.loadAnimation(getContext(),
							R.anim.option_panel_enter));
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
				}
			});
			wallpaperLayout.setVisibility(View.VISIBLE);
			wallpaperLayout.startAnimation(animation);
			// The preview panel is recorded at once, while the list panel below is recorded only
			// when its exit animation ends.
			currentPanel = R.id.wallpaper_view_wallpaper_view_layout;
		} else {
			// 壁紙一覧表示
			// 壁紙一覧表示、壁紙設定ボタンけす、壁紙を消す
			Animation exit = AnimationUtils.loadAnimation(this.getContext(), R.anim.option_panel_exit);
			exit.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(final Animation animation) {
				}

				@Override
				public void onAnimationEnd(final Animation finishedAnimation) {
					buttonLayout.setVisibility(View.INVISIBLE);
					Animation animation = new AlphaAnimation(1f, 0f);
					animation.setDuration(250);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(final Animation animation2) {
						}

						@Override
						public void onAnimationEnd(final Animation animation2) {
							wallpaperLayout.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onAnimationRepeat(final Animation animation2) {
						}
					});
					listLayout.setVisibility(View.VISIBLE);
					wallpaperLayout.startAnimation(animation);
					currentPanel = R.id.wallpaper_view_list_layout;
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
				}
			});
			// Leaving the preview first slides the button out, then fades the preview away with
			// the list already visible beneath.
			buttonLayout.startAnimation(exit);
		}
	}

	public void setManager(final MGFileManager fileManager,
			final MGContentsManager contentsManager) {
	}
}

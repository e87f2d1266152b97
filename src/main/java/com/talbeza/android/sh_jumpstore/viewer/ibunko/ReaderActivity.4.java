package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import app.common.util.log.LogHelper;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.PpvManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.preference.PublisPreferenceManager;
import com.talbeza.android.sh_jumpstore.store.ImplExtendActionInterfaceForActivity;
import com.talbeza.android.sh_jumpstore.store.SeriesListActivity;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.util.ShareUtils;
import com.talbeza.android.sh_jumpstore.viewer.ViewerStarter;
import com.talbeza.android.sh_jumpstore.viewer.common.ActivityOrientationController;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentBuyDlg;
import com.talbeza.android.sh_jumpstore.viewer.common.IIndexListItem;
import com.talbeza.android.sh_jumpstore.viewer.common.IndexDialog;
import com.talbeza.android.sh_jumpstore.viewer.common.SettingViewerActivity;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_jumpstore.widget.TapAreaIndicator;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.CustomViewListener;
import com.talbeza.bookreader.SectionData;
import java.util.List;
import java.util.Observer;

public class ReaderActivity extends CustomActivity {

	public static final String DISMISS_LOADING_DIALOG_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DISMISS_LOADING_DIALOG");
	public static final String CLOSE_ACTIVITY_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_CLOSE_ACTIVITY");

	public int fadeOutDuration = 500;

	public volatile int pageIndex;
	public volatile boolean isLookInside;

	public boolean isPpvContent;

	public Context context;

	public PBApplication app;

	// 各種変数
	public CustomViewListener customViewListener;
	public View contentView;

	public boolean closing;

	// ビュー 各ビューはonCreate()でセットされる。
	public RelativeLayout rootLayout = null;
	public LinearLayout linearLayout = null;
	public TapAreaIndicator tapAreaIndicator = null;
	public ViewAnimator extraAnimator;
	public ImageButton nextButton;
	public ImageButton beforeButton;
	public Button actionButton;
	public ViewAnimator topAnimator;
	public ViewAnimator bottomAnimator;
	public ViewAnimator centerAnimator;
	public Button priceButton;
	public Button optionMenuButton;
	public SeekBar pageSeekBar;
	public TextView titleView;
	public ProgressBar progressBar;
	public ProgressBar downloadProgressBar;
	public BookPageView bookPageView;
	public View adContainer;
	public CustomProgressBarLayout progressBarLayout;

	public boolean menuVisible = false;  // メニュー表示フラグ
	public String appUserKey;
	public String appSessionKey;
	
	public ContentBuyDlg buyDialog = null; // 購入ダイアログの表示に使う
	public PageSwitcherDialogInterface pageSwitcherDialog = null;
	public boolean bookmarkDialogShown = false;

	public BroadcastReceiver bookChangeReceiver;

	public MGContentsManager contentsManager;
	public MGDownloadServiceManager downloadServiceManager;
	public MGAccountManager accountManager;
	
	public MGPurchaseContentsManager purchaseContentsManager;
	public Observer contentObserver;
	public Observer contentsListReceivedObserver;
	public Observer accountObserver;
	public Observer downloadObserver;
	public Observer coinObserver;
	public NetworkConnection networkConnection;
	
	public MGOnlineContentsListItem contentsItem;

	public MGDownloadManager downloadManager;
	
	public PublisPreferenceManager preferenceManager;

	public Observer downloadObserver2;
	
	//DB 関連
	public MGDatabaseManager databaseManager;
	
	public MGFileManager fileManager;

	public ActivityOrientationController orientationController;

	public AlertDialog alertDialog;

	public final Handler mainHandler;
	public Runnable delayedRunnable;

	public final Handler delayHandler;
	
	public MGDatabaseManager.ResumePageData resumePageData;

	public ExtendUriAction mExtendUriAction;

	public PpvManager ppvManager;
	public SyncManager syncManager;
	public Observer syncObserver;
	public CoinManager coinManager;

	public boolean freePreviewMode;

	public ReaderMenuGenerator menuGenerator;


	/**
	 * 起動時に呼ばれるメソッド
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		String cid = intent.getStringExtra("CONTENT_ID");
		if (savedInstanceState != null && savedInstanceState.getBoolean("NEED_OVERRIDE_INTENT")) {
			// savedInstanceStateからintentの情報を復帰させる
			intent = getIntent();
			// On recreation with NEED_OVERRIDE_INTENT set, the launch extras are rebuilt from the
			// saved state so the rest of onCreate reads the same keys as on a fresh start. The cid
			// read above still comes from the original intent, so a null cid there ends the
			// activity even if the saved state holds one.
			intent.putExtra("CONTENT_ID", savedInstanceState.getString("CONTENT_ID"));
			intent.putExtra("CONTENT_TITLE", savedInstanceState.getString("CONTENT_TITLE"));
			intent.putExtra("isLookInside", savedInstanceState.getBoolean("isLookInside"));
			intent.putExtra("IS_PPV_CONTENT", savedInstanceState.getBoolean("IS_PPV_CONTENT"));
			intent.putExtra("IS_PPV_RENTAL_CONTENT", savedInstanceState.getBoolean("IS_PPV_RENTAL_CONTENT"));
			intent.putExtra("IsStreaming", savedInstanceState.getBoolean("IsStreaming"));
			intent.putExtra("START_INDEX", savedInstanceState.getString("START_INDEX"));
			intent.putExtra("START_POS", savedInstanceState.getInt("START_POS"));
			intent.putExtra("CONTENT_KOUKOKU", savedInstanceState.getString("CONTENT_KOUKOKU"));
			setIntent(intent);

			intent = getIntent();
			closing = false;

			// ResumePageDataも情報を復帰させる
			int pageNo = savedInstanceState.getInt("PageNo", -1);
			int startLine = savedInstanceState.getInt("StartLine", -1);
			int startWord = savedInstanceState.getInt("StartWord", -1);
			int nextImagePageCount = savedInstanceState.getInt("NextImagePageCount", -1);
			String pageReference = savedInstanceState.getString("PageReference", "");
			this.resumePageData = new MGDatabaseManager.ResumePageData(pageNo, startLine, startWord, nextImagePageCount, pageReference);
		} else {
			// Only a fresh start prepares the viewer and resets ViewerStarter; a restored instance
			// skips both so state already set up for the open content is not reset.
			MGContentsManager.prepareViewer(cid);
			ViewerStarter.reset();
			closing = false;
		}

		// super.onCreate runs after the intent is rewritten, so CustomActivity sees the restored
		// extras.
		super.onCreate(savedInstanceState);

		// With no content id there is nothing to open; the activity finishes before any manager,
		// view or observer is set up.
		if (null == cid) {
			Log.e("PUBLIS", "ReaderActivity:onCreate cid is null");
			finish();
			return;
		}
		
		isLookInside = intent.getBooleanExtra("isLookInside", false);
		isPpvContent = intent.getBooleanExtra("IS_PPV_CONTENT", false);

		// The current content id is stored in the shared Config and written out by Config.save()
		// in onDestroy.
		Config.getInstance().putIfChanged("CurrentContentId", (Object) cid);

		context = ReaderActivity.this;

		// マネージャー類取得
		app = (PBApplication) getApplication();
		databaseManager = app.getDatabaseManager();
		purchaseContentsManager = app.getPurchaseContentsManager();
		fileManager = app.getFileManager();
		accountManager = app.getAccountManager();
		// contentsManager and purchaseContentsManager are given the same object here.
		contentsManager = app.getPurchaseContentsManager();
		downloadServiceManager = app.getDownloadServiceManager();
		downloadManager = app.getDownloadManager();
		preferenceManager = PublisPreferenceManager.getInstance();
		networkConnection = app.getNetworkConnection();
		ppvManager = app.getPpvManager();
		syncManager = app.getSyncManager();
		coinManager = app.getCoinManager();

		appUserKey = app.getDid();
		appSessionKey = app.getAltDid();

		ActivitySettingUtils.setUpActivity(this);

		orientationController = new ActivityOrientationController(this);

		mExtendUriAction = new ExtendUriAction(this);
		mExtendUriAction.setManagers(purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, fileManager, accountManager, syncManager, coinManager);
		mExtendUriAction.setExtendActionInterface(new ImplExtendActionInterfaceForActivity(this, purchaseContentsManager, coinManager));


		// The layout must be set before any findViewById below; each lookup returns null until
		// then.
		setContentView(R.layout.reader_activity);

		// 各ビュー変数に各コンポーネント(View)をセット
		rootLayout = (RelativeLayout) findViewById(R.id.main_layout);
		rootLayout.setBackgroundColor(context.getResources().getColor(R.color.white));

		FrameLayout glArea = (FrameLayout) findViewById(R.id.reader_glarea);
		linearLayout = (LinearLayout) findViewById(R.id.tap_area_indicator);
		topAnimator = (ViewAnimator) findViewById(R.id.reader_top_animator);
		bottomAnimator = (ViewAnimator) findViewById(R.id.reader_bottom_animator);
		centerAnimator = (ViewAnimator) findViewById(R.id.popup_option_menu_animator);
		nextButton = (ImageButton) findViewById(R.id.next_button);
		// The page step buttons start hidden and are shown later by other code paths.
		nextButton.setVisibility(View.INVISIBLE);
		beforeButton = (ImageButton) findViewById(R.id.before_button);
		beforeButton.setVisibility(View.INVISIBLE);
		extraAnimator = (ViewAnimator) findViewById(R.id.reader_before_next_animator);
		actionButton = (Button) findViewById(R.id.reader_btn_back_page_history);
		bookPageView = (BookPageView) findViewById(R.id.reader_area);
		// adContainer is built in code rather than from the layout, added on top of the reader
		// area in black and kept invisible until shown.
		adContainer = new View(this);
		adContainer.setBackgroundColor(Color.BLACK);
		glArea.addView(adContainer);
		adContainer.setVisibility(View.INVISIBLE);
		progressBar = (ProgressBar) findViewById(R.id.reader_progress_bar);
		progressBarLayout = (CustomProgressBarLayout) findViewById(R.id.reader_prepare_progress);
		titleView = (TextView) findViewById(R.id.reader_title);
		pageSeekBar = (SeekBar) findViewById(R.id.reader_seekbar);
		downloadProgressBar = (ProgressBar)findViewById(R.id.reader_seek_progress);
		priceButton = (Button) findViewById(R.id.reader_price);
		optionMenuButton = (Button) findViewById(R.id.option_menu_button);

		// closing was set to false in both branches above, so this return is only reached if
		// something called during setup sets it.
		if (closing) {
			return;
		}

		// コンテンツをオープン
		openItem(cid, intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The generator is built once, with the content item, look-inside flag and PPV flag held
		// at that moment; later changes to them do not rebuild it.
		if (null == menuGenerator) {
			menuGenerator = new ReaderMenuGenerator(this, contentsItem, isLookInside, isPpvContent);
		}
		return menuGenerator.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy(){
		// Cleanup runs after super.onDestroy; the observers below are removed unconditionally, so
		// the managers must have been assigned, which is not the case when onCreate finished early
		// on a null cid.
		super.onDestroy();
		if(bookPageView != null){
			bookPageView.destroy();
		}

		Config.getInstance().save();

		// The static bookmark-dialog references are cleared only when the bookmark dialog has not
		// been shown, so a dialog still using them is not left holding nulls.
		if(!bookmarkDialogShown){
			EpubBookMarkDialog.setReferences(null, null, null, null, null, null, null, null);
		}

		// Remove observer
		downloadServiceManager.deleteObserver(downloadObserver);
		purchaseContentsManager.deleteObserver(contentObserver);
		purchaseContentsManager.deleteObserver(contentsListReceivedObserver);
		purchaseContentsManager.deleteObserver(accountObserver);
		purchaseContentsManager.deleteObserver(downloadObserver2);
		purchaseContentsManager.deleteObserver(coinObserver);
		syncManager.deleteObserver(syncObserver, SyncConfig.SyncType.CONTENT);

		// ブロードキャストレシーバー解除
		if(bookChangeReceiver != null) {
			unregisterReceiver(bookChangeReceiver);
		}

		// pageIndex is set to -1 so code that still reads this volatile field after destruction
		// sees no valid page.
		pageIndex = -1;
		// Any pending delayed task is dropped so it cannot run against a destroyed activity.
		delayHandler.removeCallbacks(delayedRunnable);
	}

	/**
	 * キー押下時に呼ばれるメソッド
	 */
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		switch (keyCode){
		case KeyEvent.KEYCODE_BACK:
			// Outside look-inside mode, Back first closes the popup menu and consumes the key
			// instead of leaving the activity.
			if ((!isLookInside)) {
				if (isPopupMenuShown()) {
					showNextPage();
					hideMenuIfShown();
					return true;
				}
			}
			// When a custom view is showing, Back hides it instead of leaving.
			if (contentView != null) {
				customViewListener.onHideCustomView();
				return true;
			}
			break;
		default:
			break;
		}
		return super.onKeyDown (keyCode, event);
	}

	/**
	 * キー押下→開放時に呼ばれるメソッド
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Show/hide menu control
		case KeyEvent.KEYCODE_MENU:
			// The menu key does nothing in look-inside mode and is consumed without effect in free
			// preview mode.
			if (  (!isLookInside) ){
				if(freePreviewMode) {
					return true;
				}

				if(isPopupMenuShown()){
					showNextPage();
					showMenuWithAutoHide();
				}
				else{
					updateViews();
				}
			}
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		// A new intent is handled only while the reader is closing; otherwise it is logged and
		// ignored.
		if (!closing) {
			Log.w("PUBLIS", "ReaderActivity:onNewIntent() not use start viewer quicly");
			return;
		}
		final String contentId = getContentId();
		// The check is posted to the main thread and reposts itself every 350 ms until the content
		// is downloaded, then forwards the intent. It stops only when the activity is finishing or
		// the download completes.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					Log.e("PUBLIS", "ReaderActivity:onNewIntent() activity is finishing");
					return;
				}
				// ダウンロード完了まで再試行する
				if (getDownloadManager(ReaderActivity.this).isContentsDownloaded(contentId)) {
					ReaderActivity.this.setIntent(intent);
					forwardStringIntent(ReaderActivity.this, contentId, intent);
				} else {
					mainHandler.postDelayed(this, 350L);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu choice first dismisses the popup menu.
		showNextPage();
		hideMenuIfShown();

		switch (item.getItemId()) {
		// The contents item and the index item open the same index dialog.
		case R.id.reader_contents:
			// fall through
		case R.id.reader_index: {
			// While the book is still being paged, the index and bookmarks cannot be used; a toast
			// is shown and nothing opens.
			if (bookPageView.isAnalyzing()) {
				Toast.makeText(context, getString(R.string.bookmark_cannot_save), Toast.LENGTH_SHORT).show();
				break;
			}
			IndexDialog indexDialog = new IndexDialog(context, contentsItem, new IndexDialog.IOpenPositionCallback() {
				// callback to open page
				@Override
				public void openPositionCallback(IIndexListItem selectedindex) {
					String positionString = selectedindex.value();
					// Integer.MIN_VALUE marks an entry with no section page number; in that case
					// the entry's own value is used as the resume position.
					if(selectedindex.sectionPageNumber() != Integer.MIN_VALUE){
						positionString = MGDatabaseManager.makeResumeStringFromPageNum(
								selectedindex.sectionPageNumber(),
								getString(R.string.position_before),
								getString(R.string.position_after));
					}
					// After the jump, page analysis is restarted and the view redrawn so page
					// numbers match the new position.
					bookPageView.jumpToResumePos(positionString);
					bookPageView.asyncPageAnalysis();
					bookPageView.draw();
				}
			}, syncManager);
			indexDialog.setIndexUtils(new IndexDialog.IIndexUtils() {
				@Override
				public BookPageView.PageInfo getTopPageInfo() {
					return bookPageView.getTopPageInfo();
				}

				@Override
				public List<SectionData> listSectionInfoWithPageData() {
					return bookPageView.listSectionInfoWithPageData();
				}
			});

			// If showing a dialog or starting a screen fails from low memory, a null, a missing
			// resource or inflation, the reader is closed instead of left half shown. The same
			// pattern repeats for the bookmark and settings screens.
			try {
				indexDialog.show();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				closeReader();
				break;
			} catch (NullPointerException e) {
				e.printStackTrace();
				closeReader();
				break;
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
				closeReader();
				break;
			} catch (InflateException e) {
				e.printStackTrace();
				closeReader();
				break;
			}

			// 目次/しおりのイベント送信.
			trackContentsAction(contentsItem, "menu", "");
			break;
		}
		case R.id.reader_rot_ctrl:
			orientationController.applyOrientation();
			break;
		case R.id.reader_bookmark: {
			if (bookPageView.isAnalyzing()) {
				Toast.makeText(context, getString(R.string.bookmark_cannot_save), Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				intent.setPackage(getPackageName());
				intent.setClass(this, EpubBookMarkDialog.class);
				intent.putExtra("ViewerMode", getViewerMode());
				// The current page is passed as a string extra.
				intent.putExtra("CurrentPage", String.valueOf(getCurrentPageNumber()));

				try {
					startActivityForResult(intent, 0);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					closeReader();
					break;
				} catch (NullPointerException e) {
					e.printStackTrace();
					closeReader();
					break;
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
					closeReader();
					break;
				} catch (InflateException e) {
					e.printStackTrace();
					closeReader();
					break;
				}

				// しおりボタンタップ / Tap Bookmark
				trackMakerEvent(contentsItem, "menu", "");
			}
		}
			break;
		case R.id.reader_setting: {
			String itemType = getAdjustItemType(contentsItem);
			String viewerMode = getViewerMode();
			// isTrial is "0" for available content and "1" otherwise; the same encoding is used
			// for the tweet event.
			String isTrial = contentsItem.isAvailable() ? "0" : "1";
			String currentPage = String.valueOf(getCurrentPageNumber());

			AdjustEventParameter contentParam = new AdjustEventParameter()
					.setCallbackParam3(contentsItem.getContentsId())
					.setCallbackParam4(contentsItem.getContentsType().name())
					.setCallbackParam5(itemType)
					.setCallbackParam6(contentsItem.getSubtitle())
					.setCallbackParam7(isTrial)
					.setCallbackParam8(viewerMode)
					.setCallbackParam9(((AdjustAnalyticsAction) AdjustAnalyticsConfig.action).getSecondsSincePreviewStart())
					.setCallbackParam10(currentPage)
					.setCallbackParam11(contentsItem.getBannerUrl());

			// The settings event is sent before the analyzing check, so it is recorded even when
			// the settings screen does not open.
			AdjustAnalyticsConfig.action.trackAdjustEvent2("viewer_action_configuration", contentParam);

			if (bookPageView.isAnalyzing()) {
				Toast.makeText(context, getString(R.string.bookmark_cannot_save), Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent intent = new Intent();
				intent.setClass(this, SettingViewerActivity.class);

				// The settings XML depends on file mode: reflowable EPUB uses the novel settings,
				// fixed-layout and OMF types use the fixed-layout settings, EPUB3 is chosen by
				// category (NOVEL means reflow), and any other format gets the general viewer
				// settings.
				BookInfoUtils.FileMode fileMode = BookInfoUtils.getFileMode(contentsItem, contentsItem.sortOrder);

				if (fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB
						|| fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB_EACH_ENC) {
					intent.putExtra("data", R.xml.setting_viewer_epub_novel_top);
				} else if (fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB_FIXEDLAYOUT
						|| fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB_OMF
						|| fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB_TEXT_FIXEDLAYOUT
						|| fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB_JPEG_OMF
						|| fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB_JPEG_FIXEDLAYOUT) {
					// Text FL EPUB / OMF / Text OMF / JPEG OMF / JPEG FL
					intent.putExtra("data", R.xml.setting_viewer_epub_fixedlayout_top);
				} else if (fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB3) {
					// リフロー、レイアウト固定の振り分け
					if(BookInfoUtils.getCategory(contentsItem) == BookInfoUtils.Category.NOVEL){
						// リフロー
						intent.putExtra("data", R.xml.setting_viewer_epub_novel_top);
					} else {
						// レイアウト固定
						intent.putExtra("data", R.xml.setting_viewer_epub_fixedlayout_top);
					}
				} else {
					// それ以外の形式
					intent.putExtra("data", R.xml.setting_viewer_top);
				}

				// asDialog and no animation make the settings screen appear as an overlay on the
				// reader.
				intent.putExtra("asDialog", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

				try {
					startActivity(intent);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					closeReader();
					break;
				} catch (NullPointerException e) {
					e.printStackTrace();
					closeReader();
					break;
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
					closeReader();
					break;
				} catch (InflateException e) {
					e.printStackTrace();
					closeReader();
					break;
				}

				hideMenuIfShown();
			}
		}
			break;
		case R.id.reader_tweet: {
			String bookTitle = contentsItem.getTitle();
			Bitmap bookCoverImage = contentsItem.getCoverWithoutDownload();

			String shareComment = contentsItem.getTagValue(SLIM_CONFIG.TagGroupType.JBS_SHARE_COMMENT);
			String appStoreUrl = getString(R.string.share_app_store_url_for_viewer);
			// A missing or empty share comment is replaced by the start message, the book title
			// and the end message joined together.
			if (shareComment == null || shareComment.isEmpty()) {
				shareComment = LogHelper.concat(
						getString(R.string.share_msg_start), bookTitle, getString(R.string.share_msg_end));
			}
			// The store link is added after a full-width space.
			shareComment += "　" + appStoreUrl;
			ShareUtils.shareImageToTwitter(this, shareComment, bookCoverImage);

			// The tweet event is sent only in normal viewer mode. The null check on the item comes
			// after contentsItem was already used above.
			if (getViewerMode().equals("normal")) {
				MGOnlineContentsListItem item = contentsItem;
				if(item == null) {
					break;
				}
				String isTrial = item.isAvailable() ? "0" : "1";

				AdjustEventParameter contentParam = new AdjustEventParameter()
						.setCallbackParam3(item.getContentsId())
						.setCallbackParam4(item.getContentsType().name())
						.setCallbackParam5(getAdjustItemType(item))
						.setCallbackParam6(item.getSubtitle())
						.setCallbackParam7(isTrial)
						.setCallbackParam8(getViewerMode())
						.setCallbackParam9(((AdjustAnalyticsAction) AdjustAnalyticsConfig.action).getSecondsSincePreviewStart())
						.setCallbackParam10(String.valueOf(getCurrentPageNumber()));
				AdjustAnalyticsConfig.action.trackAdjustEvent2("viewer_action_tweet", contentParam);
			}
		}
			break;
		case R.id.share:
			showShareDialog();
			break;
		case R.id.all_tale:
		{
			MGOnlineContentsListItem item = contentsItem;
			sendAnalyticsEvent("ppv_menu_all_episode_list", item.contentsId, item.getTitle());
			String mgcid = contentsItem.getArtist();
			String bannerURL = contentsItem.getBannerUrl();
			Intent intent = new Intent();
			intent.setClass(this, SeriesListActivity.class);
			intent.putExtra("title", mgcid);

			intent.putExtra("KEY_WORK_ID_TOKEN", bannerURL);
			intent.putExtra("from_content_id", contentsItem.contentsId);
			intent.putExtra("from_content_title", contentsItem.getTitle());
			intent.putExtra("from_viewer", true);
			// A PPV content that is not yet available is flagged so the series list knows the
			// reader came from it.
			if (isPpvContent) {
				if (!contentsItem.isAvailable()) {
					intent.putExtra("viewing_ppv_content", true);
				}
			}
			// Request code 1 marks the series list result; the bookmark dialog uses 0.
			startActivityForResult(intent, 1);
			break;
		}
		case R.id.reader_pages:
			showPageSwitcherDialog();
			break;

		}
		// Always returns false, including for handled items.
		return false;
	}

}

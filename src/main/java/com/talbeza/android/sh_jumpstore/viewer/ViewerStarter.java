/*
 * Opens a content item in the viewer activity that fits its file mode. openContent keeps the
 * item's extras bundle and then clears it on the item, starts a content sync and records the open
 * time. For modes the text reader supports in the item's category, it first makes sure fonts are
 * installed. startViewer then builds the launch intent through createViewerIntent, which picks the
 * activity via resolveViewerType and its small static cache, records last-viewed, reading-list and
 * rental state, sends analytics events and starts the activity. launchDummyViewer sends the same
 * intent to ViewerStarterDummyActivity instead, and canOpenOffline decides when that activity may
 * go on.
 */
package com.talbeza.android.sh_jumpstore.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.PpvRights;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerConfig;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.DownloadFont;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.ReaderActivity;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.ReaderUtils;
import com.talbeza.android.sh_jumpstore.viewer.magazine.MGViewerActivity;
import com.talbeza.android.sh_jumpstore.viewer.wallpaper.WallpaperViewerActivity;

import java.util.Date;
import java.util.List;

public class ViewerStarter {

    /**
     * Remembers the viewer type for the three most recently resolved content IDs, keyed by content
     * ID; a fourth ID evicts the least recently used entry. NONE entries are stored, but
     * resolveViewerType treats them like a miss and recomputes them.
     */
    public static LruCache<String, ViewerConfig.ViewerType> viewerTypeCache =
            new LruCache<String, ViewerConfig.ViewerType>(3);

    /**
     * Shared by all callers; in this code only launchIntent writes it, resetting it to false just
     * before each viewer activity starts.
     */
    public static boolean launching = false;

    /**
     * コンテンツを開く。必要ならフォントをダウンロードしてからViewerを起動する
     *
     * @param context           呼び出し元のContext
     * @param item              対象のコンテンツ
     */
    public static void openContent(final Context context, final MGOnlineContentsListItem item,
                                   final MGDatabaseManager databaseManager, final MGContentsManager contentsManager,
                                   SyncManager syncManager) {
        // A null item returns before any side effect, so no sync, date or font work happens.
        if (item == null) return;

        // Extra情報を退避
        final Bundle bundle = item.getExtrasSafe();
        // Extra情報を一度消去
        item.setExtrasSafe(null);

        // イベントドリブン同期
        if (null != syncManager) {
            syncManager.startSync(SyncConfig.SyncType.CONTENT);
        }

        // 最終閲覧日時を記録
        Date date = new Date();
        // The same Date instance is used for the in-memory value and for this content's database
        // row, so both hold an identical timestamp.
        ViewerUtil.setLastOpenedDate(date);
        databaseManager.updateLastOpenedDate(item.getContentsId(), date);

        // The file mode, derived from the item and its sortOrder, drives both the font check here
        // and the viewer choice in createViewerIntent.
        BookInfoUtils.FileMode mode = BookInfoUtils.getFileMode(item, item.sortOrder);
        if (ReaderUtils.isSupportedForCategory(mode, BookInfoUtils.getCategory(item))) {
            DownloadFont downloadFont = new DownloadFont(context, DownloadFont.TYPE.ALL, mode);
            // With fonts already present the viewer opens synchronously; otherwise opening waits
            // for installFonts to report back.
            if (downloadFont.areFontsInstalled()) {
                ViewerStarter.startViewer(context, item, bundle, databaseManager, contentsManager);
            } else {
                // フォントのダウンロード完了後にViewerを起動
                downloadFont.installFonts(new DownloadFont.OnDownloadListener() {
                    @Override
                    public void onResult(int result) {
                        // Result 0 opens the viewer; 1 and -101 end quietly without opening; any
                        // other code shows the font error toast and also does not open.
                        if (result == 0) {
                            ViewerStarter.startViewer(context, item, bundle, databaseManager, contentsManager);
                        } else if (result != 1 && result != -101) {
                            Toast.makeText(context, R.string.dnfont_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } else {
            // Modes the text reader does not handle for this category skip the font step entirely.
            ViewerStarter.startViewer(context, item, bundle, databaseManager, contentsManager);
        }
    }

    /**
     * ダミー用Viewerの起動
     */
    public static void launchDummyViewer(Context context, MGOnlineContentsListItem item, Bundle bundle,
                                         MGDatabaseManager databaseManager, MGContentsManager contentsManager) {

        // Builds the same intent startViewer would, but none of its last-viewed, reading-list or
        // analytics work happens here; that runs later when the dummy activity calls openContent.
        Intent intent = createViewerIntent(context, item, BookInfoUtils.getFileMode(item, item.sortOrder),
                bundle, databaseManager, contentsManager);
        // A null intent means the mode resolved to no viewer, for example music or video, so
        // nothing starts.
        if (intent == null) return;

        // Only the target class changes; the extras set by createViewerIntent remain and are read
        // back in the dummy activity's onResume.
        intent.setClass(context, ViewerStarterDummyActivity.class);
        // IS_PPV_CONTENT mirrors MGContentsManager.isDownloadReady for this content ID; only then
        // is the advertising tag text attached, and it is omitted when the item has no such tag.
        if (intent.getBooleanExtra("IS_PPV_CONTENT", false)) {
            // PPVコンテンツの場合は、広告データを取得して設定
            String koukokuData = item.getFirstTagText(SLIM_CONFIG.TagGroupType.CONTENT_KOUKOKU);
            if (koukokuData != null) {
                intent.putExtra("CONTENT_KOUKOKU", koukokuData);
            }
            context.startActivity(intent);
        } else {
            // PPVコンテンツ以外は、そのまま起動
            context.startActivity(intent);
        }
    }

    public static ViewerConfig.ViewerType resolveViewerType(String contentId, BookInfoUtils.FileMode mode) {
        // A cached non-NONE type is returned regardless of the mode passed in, so the same ID
        // keeps its first resolved type until the entry is evicted.
        ViewerConfig.ViewerType viewerType = viewerTypeCache.get(contentId);
        if (viewerType == null || viewerType == ViewerConfig.ViewerType.NONE) {
            // Example: FILEMODE_EPUB3 maps to EPUB_VIEWER and FILEMODE_MG to JPEG_VIEWER; music,
            // video and any unlisted mode give NONE.
            switch (mode) {
                case FILEMODE_AOZORA:
                case FILEMODE_MOJIMONO:
                case FILEMODE_EPUB:
                case FILEMODE_EPUB_FIXEDLAYOUT:
                case FILEMODE_EPUB_EACH_ENC:
                case FILEMODE_EPUB_OMF:
                case FILEMODE_EPUB_TEXT_FIXEDLAYOUT:
                case FILEMODE_EPUB3:
                case FILEMODE_EPUB_JPEG_OMF:
                case FILEMODE_EPUB_JPEG_FIXEDLAYOUT:
                    viewerType = ViewerConfig.ViewerType.EPUB_VIEWER;
                    break;
                case FILEMODE_MG:
                    viewerType = ViewerConfig.ViewerType.JPEG_VIEWER;
                    break;
                case FILEMODE_WALLPAPER:
                    viewerType = ViewerConfig.ViewerType.WALLPAPER;
                    break;
                case FILEMODE_MUSIC:
                case FILEMODE_VIDEO:
                default:
                    viewerType = ViewerConfig.ViewerType.NONE;
            }
            viewerTypeCache.put(contentId, viewerType);
        }
        return viewerType;
    }

    public static Intent createViewerIntent(Context context, MGOnlineContentsListItem item, BookInfoUtils.FileMode mode,
                                            Bundle bundle, MGDatabaseManager databaseManager, MGContentsManager contentsManager) {
        String id = item.getContentsId();
        // The banner URL value serves as the rental ID for the rental-right and rental-work
        // lookups below; when it is null the item is not treated as a rental.
        String rentalId = item.getBannerUrl();

        Intent intent = new Intent();
        switch (resolveViewerType(id, mode)) {
            case EPUB_VIEWER:
                intent.setClass(context, ReaderActivity.class);
                break;
            case JPEG_VIEWER:
                intent.setClass(context, MGViewerActivity.class);
                break;
            case WALLPAPER:
                intent.setClass(context, WallpaperViewerActivity.class);
                break;
            default:
                // Callers learn that no viewer exists for this content from this null return.
                return null;
        }
        intent.putExtra("CONTENT_ID", id);
        intent.putExtra("CONTENT_TITLE", item.getTitle());
        // A null bundle would throw here; absent keys fall back to false, null for START_INDEX and
        // -1 for START_POS.
        intent.putExtra("isLookInside", bundle.getBoolean("isLookInside", false));
        intent.putExtra("IsStreaming", bundle.getBoolean("IsStreaming", false));
        intent.putExtra("START_INDEX", bundle.getString("START_INDEX"));
        intent.putExtra("START_POS", bundle.getInt("START_POS", -1));
        intent.putExtra("IS_PPV_CONTENT", MGContentsManager.isDownloadReady(id));

        // PPVレンタルの権利があるか、取消済みのレンタルPPVコンテンツであればtrue
        boolean isPpvRental = false;
        // Example: a rental ID with a loadable rental right gives true; with no right, true only
        // if the stored cancelled rental PPV content ID equals this content ID; a null rental ID
        // gives false.
        if (rentalId != null) {
            if (null != contentsManager.loadPpvRentalRight(rentalId, id)) {
                // レンタル権利が取得できればtrue
                isPpvRental = true;
            } else {
                // 取れない場合は取消かもしれない
                String cancelledId = ViewerUtil.getCancelledRentalPpvContentId(databaseManager);
                if (cancelledId != null && cancelledId.equals(id)) {
                    // 取消で間違いなければtrue
                    isPpvRental = true;
                }
            }
        }
        intent.putExtra("IS_PPV_RENTAL_CONTENT", isPpvRental);
        // True only when a rental ID exists and the database holds a rental work record for it.
        intent.putExtra("IS_RENTAL_WORK_CONTENT", (rentalId != null && databaseManager.getRentalWork(rentalId) != null));

        return intent;
    }

    /**
     * Viewer 起動
     */
    public static void startViewer(Context context, MGOnlineContentsListItem item, Bundle bundle,
                                   MGDatabaseManager databaseManager, MGContentsManager contentsManager) {

        // A null item yields a null intent and returns here, so the later item accesses are
        // reached only with a non-null item.
        Intent intent = item == null ? null : createViewerIntent(context, item, BookInfoUtils.getFileMode(item, item.sortOrder),
                bundle, databaseManager, contentsManager);
        if (intent == null) return;

        boolean isLookInside = bundle.getBoolean("isLookInside", false);

        // EPUB/JPEG Viewerの場合は最後に表示したコンテンツを記録する
        {
            BookInfoUtils.FileMode mode = BookInfoUtils.getFileMode(item, item.sortOrder);
            // Last-viewed tracking applies only to the EPUB and JPEG viewers; wallpaper falls to
            // default and records nothing.
            switch (resolveViewerType(item.getContentsId(), mode)) {
                case EPUB_VIEWER:
                case JPEG_VIEWER:
                    if (isLookInside) {
                        // なかみ見の場合は、最後に開いていたコンテンツをクリアする
                        ViewerUtil.clearLastViewedContentId(databaseManager);
                    } else {
                        String id = item.getContentsId();
                        String rentalId = item.getBannerUrl();
                        // 最後に開いていたコンテンツを更新する
                        ViewerUtil.saveLastViewedContentId(databaseManager, id);
                        // For PPV content not already stored as the cancelled rental PPV ID, the
                        // ID is stored as such when a rental right loads; otherwise, unless it is
                        // already the stored cancelled PPV ID, the current PPV rights are saved,
                        // but only when they belong to this content ID.
                        if(MGContentsManager.isDownloadReady(id)) {
                                // PPVコンテンツの場合
                                String cancelledId = ViewerUtil.getCancelledRentalPpvContentId(databaseManager);
                                if (cancelledId == null || !cancelledId.equals(id)) {
                                    // 未取消なら
                                    String cancelId;
                                    if (null != contentsManager.loadPpvRentalRight(rentalId, id)) {
                                        // レンタル権利が取得できれば記録する
                                        ViewerUtil.saveCancelledRentalPpvContentId(databaseManager, id);
                                    } else {
                                        // 取れない場合は取消かもしれない
                                        cancelId = ViewerUtil.getCanceledPpvContentId(databaseManager);
                                        if (cancelId == null || !cancelId.equals(id)) {
                                            // 未取消なら現在のPPV権利を記録する
                                            PpvRights ppvRights = contentsManager.getPpvRights();
                                            if (ppvRights != null && ppvRights.getContentId() != null && ppvRights.getContentId().equals(id)) {
                                                ViewerUtil.saveCanceledPpvRights(databaseManager, id, ppvRights.getRightId());
                                            }
                                        }
                                    }
                                }
                        }
                    }
                    break;

                default:
            }
        }

        if (!isLookInside) {
            // なかみよみの場合は読みかけ一覧で扱わないため処理をとばす
            List bookmarks = databaseManager.getReadingList(item.getContentsId());
            boolean isMagazine = bundle.getBoolean("isLookInside", false);
            // A reading-list entry is added only when the content has none yet, so reopening the
            // same content does not add a second one.
            if (!isMagazine && bookmarks.size() == 0) {
                /**
                 * 指定されたコンテンツに紐づく読みかけ一覧が0件の場合のみ読みかけ一覧に登録する。
                 * (一覧に既存データない場合のみ追加する)
                 */
                databaseManager.addReadingList(item.getContentsId(), item.getBannerUrl());
            }
        }
        ((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).notifyViewerStart(item.getContentsId());

        // Karteへの送信
        if (isLookInside) {
            KarteConfig.action.trackLookInside(databaseManager, item.getArtist());

            // The context is cast to Activity to reach the application, so this path needs an
            // Activity context, not an application context.
            PBApplication app = (PBApplication) ((Activity) context).getApplication();

            KarteConfig.action.trackUserAttributes( context,
                    app.getCoinManager().getUserId(),
                    app.getDid(),
                    databaseManager,
                    app.getAccountManager() );

        } else if (intent.getBooleanExtra("IS_PPV_CONTENT", false) && intent.getBooleanExtra("IS_RENTAL_WORK_CONTENT", false)) {
            // Counted as released when the item is currently available or when createViewerIntent
            // found a PPV rental right or a cancelled rental for it.
            boolean released = item.isAvailable() || intent.getBooleanExtra("IS_PPV_RENTAL_CONTENT", false);
            KarteConfig.action.trackPaidRead(databaseManager, released, item.getArtist());

            PBApplication app = (PBApplication) ((Activity) context).getApplication();

            // ユーザIDがある場合のみ送信
            if (app.getCoinManager().getUserId() != null) {

                // Here user attributes go out only when a user ID exists, while the look-inside
                // branch sends them unconditionally.
                KarteConfig.action.trackUserAttributes( context,
                        app.getCoinManager().getUserId(),
                        app.getDid(),
                        databaseManager,
                        app.getAccountManager() );
            }

        }

        // PPVコンテンツの場合は、広告データを取得して設定
        if (!intent.getBooleanExtra("IS_PPV_CONTENT", false)) {
            // PPVコンテンツ以外は、そのまま起動
            launchIntent(context, intent, item);
        } else {
            // Both branches end in launchIntent; the PPV branch first adds the advertising tag
            // text when the item has one.
            String koukokuData = item.getFirstTagText(SLIM_CONFIG.TagGroupType.CONTENT_KOUKOKU);
            if (koukokuData != null) {
                intent.putExtra("CONTENT_KOUKOKU", koukokuData);
            }
            launchIntent(context, intent, item);
        }
    }

    public static void launchIntent(Context context, Intent intent, MGOnlineContentsListItem item) {
        // The flag is cleared before startActivity; the item parameter is not used here.
        ViewerStarter.launching = false;
        context.startActivity(intent);
    }

    /**
     * オフラインで閲覧できるか否かを判別する処理
     *
     * @return true:   オフラインで閲覧できる
     * false: オフラインではできない
     */
    public static boolean canOpenOffline(MGOnlineContentsListItem item, MGContentsManager contentsManager,
                                         MGDownloadManager downloadManager) {
        if (item == null) return false;

        // Purchased and downloaded items are always openable; otherwise the content must be
        // downloaded and getProgressCount must mark an ePUB type, so a downloaded non-ePUB item
        // gives false.
        if (item.isPurchasedAndDownloaded()) {
            return true;
        } else if (!downloadManager.isContentsDownloaded(item.getContentsId())) {
            return false;
        } else {
            if (MGContentsManager.isEpubType(item.getProgressCount())) {
                // ePUBコンテンツの場合はダウンロード完了済みときのみtrue
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns a constant false regardless of any state.
     */
    public static boolean isFeatureEnabled() {
        return false;
    }
}

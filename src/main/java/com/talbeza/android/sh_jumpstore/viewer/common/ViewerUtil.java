/*
 * Static helpers shared by the comic and novel viewers. The tap helpers chain from
 * getTapPageMoveDirection through getTapPageMoveDirectionForArea to getTapPageMoveArea and
 * getPageMoveOffset, which read tap widths from PublisPreferenceManager. Resume pages, the last
 * viewed content and cancelled PPV state persist as MGDatabaseManager setting keys, each with its
 * own save, get and clear. fetchAndOpenUrl runs a server request on a worker thread and posts UI
 * work to the static handler. It shares retryCount across calls, and cleanUp resets that counter
 * together with lastOpenedDate.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.WebViewWithFooter;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.connect.gson.MistgearsForGson;
import com.talbeza.android.sh_jumpstore.preference.PublisPreferenceManager;
import com.talbeza.android.sh_jumpstore.store.ContentsDetailViewActivity;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.ReaderActivity;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.ReaderUtils;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * Viewer-specific
 *
 */
public class ViewerUtil {
    /**
     * Built when the class loads, so it is bound to the looper of the thread that first uses
     * ViewerUtil; runnables posted by fetchAndOpenUrl run on that thread.
     */
    public static Handler handler = new Handler();

    /**
     * Counts consecutive failed requests in fetchAndOpenUrl and is shared by every call in
     * progress; it returns to 0 after a success, after giving up, and in cleanUp.
     */
    public static int retryCount = 0;

    /**
     * getReaderMenuType only ever yields INDEX or CONTENTS.
     */
    public enum ReaderMenuType {
        INDEX,
        CONTENTS,
        READING_BONUS,
        NONE
    }

    public enum VerticalTapPageMoveDirection {
        NONE,
        UP,
        DOWN
    }

    /**
     * Result of the horizontal tap test; NONE means the tap turns no page.
     */
    public enum TapPageMoveDirection {
        NONE,
        LEFT,
        RIGHT
    }

    /**
     * Items that scroll vertically never turn pages by tap; for the rest, ReaderUtils.isPageBased
     * picks the novel or the comic tap-width setting.
     */
    public static final TapPageMoveDirection getTapPageMoveDirection(Context applicationContext, float x, float y, MGOnlineContentsListItem item) {
        boolean isScrollVertical = ReaderUtils.isVerticalScroll(item);
        if (isScrollVertical) {
            return TapPageMoveDirection.NONE;
        }
        boolean pageBased = ReaderUtils.isPageBased(item);
        return getTapPageMoveDirectionForArea(applicationContext, x, y, pageBased);
    }

    /**
     * Check and split tap area
     *
     * @param x        The X-coordinate of the tap
     * @param y        The Y-coordinate of the tap
     * @param pageBase whether the novel tap area setting is used
     */
    public static final TapPageMoveDirection getTapPageMoveDirectionForArea(Context context, float x, float y, boolean pageBase) {
        // Width in pixels of each side strip that turns a page.
        int tapPageMoveArea = getTapPageMoveArea(context, pageBase);
        // Taps with y above this offset form a top band that never turns pages.
        int defaultMoveArea = getPageMoveOffset(context, pageBase);
        // Example: width 1080, strip 150 and offset 119 make a tap at (100, 500) LEFT, one at
        // (1000, 500) RIGHT since 1000 > 930, one at (1000, 50) NONE since 50 < 119, and one at
        // (500, 500) NONE.
        int screenWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        // This test runs first, so the top band wins even over the side strips.
        if (y < defaultMoveArea) {
            // upper side
            return TapPageMoveDirection.NONE;
        }
        if (x < tapPageMoveArea) {
            // left side
            return TapPageMoveDirection.LEFT;
        }
        // The comparisons are strict, so x equal to the strip width or to screenWidth minus it
        // lands in the middle and yields NONE.
        if (x > screenWidth - tapPageMoveArea) {
            // right side
            return TapPageMoveDirection.RIGHT;
        }
        return TapPageMoveDirection.NONE;
    }

    /**
     * CONTENTS for items ReaderUtils.isSupportedItem accepts, otherwise the INDEX default.
     */
    public static final ReaderMenuType getReaderMenuType(MGOnlineContentsListItem item) {
        ReaderMenuType result = ReaderMenuType.INDEX;
        if (ReaderUtils.isSupportedItem(item)) {
            return ReaderMenuType.CONTENTS;
        }
        return result;
    }

    public static final boolean isEnabledByDefault() {
        return false;
    }

    public static final int getDefaultPageMoveArea() {
        return 50;
    }

    /**
     * In SettingViewerActivity its isNovelSetting picks the key and pageBase is ignored; elsewhere
     * pageBase picks the novel key. The value is parsed from its toString, so an Integer or a
     * numeric String both work; a non-numeric value throws NumberFormatException.
     */
    public static final int getTapPageMoveArea(Context context, boolean pageBase) {
        int defaultSetting = R.string.setting_key_comic_tap_page_move_area;
        if (context instanceof SettingViewerActivity) {
            boolean topSetting = ((SettingViewerActivity) context).isNovelSetting();
            if (topSetting) {
                defaultSetting = R.string.setting_key_novel_tap_page_move_area;
            }
        } else if (pageBase) {
            defaultSetting = R.string.setting_key_novel_tap_page_move_area;
        }
        Object menuValue = PublisPreferenceManager.getInstance().getPreferenceValue(defaultSetting);
        String menuValueStr = menuValue.toString();
        return Integer.parseInt(menuValueStr);
    }

    /**
     * Example: medium 100, small 80, strip 50 give (80 - 50) * 0.666 = 19.98 and 119.98, cast down
     * to 119. A strip wider than small makes the term negative: strip 110 gives 100 - 19.98 =
     * 80.02, so 80.
     */
    public static final int getPageMoveOffset(Context context, boolean pageBase) {
        int mediumTapAreaWidth = PublisPreferenceManager.getInstance().getMediumTapAreaWidth();
        int smallTapAreaWidth = PublisPreferenceManager.getInstance().getSmallTapAreaWidth();
        int tapPageMoveArea = getTapPageMoveArea(context, pageBase);
        float multiplier = (smallTapAreaWidth - tapPageMoveArea) * 0.666F;
        return (int) (mediumTapAreaWidth + multiplier);
    }

    /**
     * Screen height less the same top band used in the tap test; for 1920 and an offset of 119
     * this is 1801.
     */
    public static final int getViewerHeight(Context context, boolean pageBase) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int height = display.getHeight();
        int pageMoveOffset = getPageMoveOffset(context, pageBase);
        return height - pageMoveOffset;
    }

    /**
     * Mutes or unmutes the music stream according to the sound setting
     *
     * @param context
     */
    public static final void updateSoundMute(Context context) {
        // Reads the preference on each call, with the same outcome as setMuted(context,
        // !isSoundEnabled()).
        if (!isSoundEnabled()) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).
                    setStreamMute(AudioManager.STREAM_MUSIC, true);
        } else {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).
                    setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
    }

    /**
     * Sound ON or OFF judgment
     *
     * @return true:ON
     * false:OFF
     */
    public static final boolean isSoundEnabled() {
        // false= setting sound OFF
        // '0'  = OFF
        int i = (Integer) PublisPreferenceManager.getInstance().getPreferenceValue(R.string.setting_key_sound);
        // The stored value is cast to Integer and unboxed, so any nonzero number counts as on, and
        // a value of another type throws ClassCastException.
        if (i == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sets the mute state directly, without reading the sound preference.
     */
    public static final void setMuted(Context context, boolean isMute) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).
                setStreamMute(AudioManager.STREAM_MUSIC, isMute);
    }

    public static final void truncateToSeconds(Date date) {
        long time = date.getTime();
        // Integer division drops the milliseconds: 1234567 becomes 1234000; for negative times it
        // rounds toward zero, so -1500 becomes -1000.
        time = time / 1000 * 1000;
        date.setTime(time);
    }

    /**
     * Same truncation for a bookmark; the timestamp is unboxed, so it must not be null.
     */
    public static final void truncateBookMarkTime(BookMarkListItem item) {
        long itemTime = item.getTimestamp().longValue();
        itemTime = (itemTime / 1000) * 1000;
        item.setTimestamp(Long.valueOf(itemTime));
    }

    public static final void sendOtherAppChangedBroadcast(Context context) {
        Intent intent = new Intent();
        // Only receivers registered for this exact action string get the broadcast.
        intent.setAction("com.talbeza.android.sh_jumpstore.ViewerUtil.ACTION_ONCHANGE_OTHER_APP");
        context.sendBroadcast(intent);
    }

    public static final void sendRestartRenderingBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.talbeza.android.sh_jumpstore.ViewerUtil.ACTION_RESTART_RENDERING");
        context.sendBroadcast(intent);
    }

    /**
     * Save, get and clear all use this one key, and clear stores null under it.
     */
    public static String getLastViewedContentId(MGDatabaseManager databaseManager) {
        return databaseManager.getSettingValue("last_viewed_content_id");
    }

    public static boolean saveLastViewedContentId(MGDatabaseManager databaseManager, String contentId) {
        return databaseManager.setSettingValue("last_viewed_content_id", contentId);
    }

    public static boolean clearLastViewedContentId(MGDatabaseManager databaseManager) {
        return databaseManager.setSettingValue("last_viewed_content_id", null);
    }

    /**
     * The rights number is stored as a String under its own key, written before the content id;
     * getCanceledPpvRightsId returns it unparsed.
     */
    public static void saveCanceledPpvRights(MGDatabaseManager databaseManager, String contentId, int rights) {
        databaseManager.setSettingValue("canceled_ppv_rights_is", String.valueOf(rights));
        databaseManager.setSettingValue("canceled_ppv_content_id", contentId);
    }

    /**
     * return the content ID if the PPV has been just canceled, or null otherwise
     */
    public static String getCanceledPpvContentId(MGDatabaseManager databaseManager) {
        return databaseManager.getSettingValue("canceled_ppv_content_id");
    }

    /**
     * return the rights if the PPV has been just canceled, or null otherwise
     */
    public static String getCanceledPpvRightsId(MGDatabaseManager databaseManager) {
        return databaseManager.getSettingValue("canceled_ppv_rights_is");
    }

    /**
     * Clears both keys of the cancelled-PPV pair; the rental key below is separate and stays as it
     * is.
     */
    public static void clearCanceledPpv(MGDatabaseManager databaseManager) {
        databaseManager.setSettingValue("canceled_ppv_rights_is", null);
        databaseManager.setSettingValue("canceled_ppv_content_id", null);
    }

    /**
     * Kept under its own key, apart from the cancelled-PPV pair, so each is cleared on its own.
     */
    public static void saveCancelledRentalPpvContentId(MGDatabaseManager databaseManager, String contentId) {
        databaseManager.setSettingValue("cancelled_rental_ppv_content_id", contentId);
    }

    public static String getCancelledRentalPpvContentId(MGDatabaseManager databaseManager) {
        return databaseManager.getSettingValue("cancelled_rental_ppv_content_id");
    }

    public static void clearCancelledRentalPpvContentId(MGDatabaseManager databaseManager) {
        databaseManager.setSettingValue("cancelled_rental_ppv_content_id", null);
    }

    /**
     * The second deletion of the same id starts only from the first one's completion callback, so
     * the two never overlap; the caller receives no completion notice.
     */
    public static void removeDownloadedContent(final MGPurchaseContentsManager databaseManager, final String contentId) {
        databaseManager.deleteDownloadContents(contentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
            @Override
            public void onDeleteCompleted() {
                // Delete once more after the first deletion has completed
                databaseManager.deleteDownloadContents(contentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                    @Override
                    public void onDeleteCompleted() {
                    }
                });
            }
        });
    }

    /**
     * Same two-step deletion as removeDownloadedContent.
     */
    public static void deleteDownloadedContent(final MGPurchaseContentsManager contentsManager, final String contentId) {
        contentsManager.deleteDownloadContents(contentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
            @Override
            public void onDeleteCompleted() {
                // Delete once more after the first deletion has completed
                contentsManager.deleteDownloadContents(contentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                    @Override
                    public void onDeleteCompleted() {
                    }
                });
            }
        });
    }

    public static MGDatabaseManager.ResumePageData getResumePageData(MGDatabaseManager manager, boolean needLookInside, String str) {
        String ecgId;
        if (needLookInside) {
            // Sample reading keeps its own resume position: content "ABC" is stored under
            // "ABC_lookinside", apart from the full book's "ABC".
            ecgId = str + "_lookinside";
        } else {
            ecgId = str;
        }
        return manager.getResumePageData(ecgId);
    }

    public static void saveResumePageData(MGDatabaseManager manager, boolean needLookInside, String contentId, MGDatabaseManager.ResumePageData resumePageData) {
        String ecgId;
        // A null resumePageData writes nothing; otherwise it uses the key rule of
        // getResumePageData, so that method finds the data again.
        if (resumePageData != null) {
            if (needLookInside) {
                ecgId = contentId + "_lookinside";
            } else {
                ecgId = contentId;
            }
            manager.setResumePageData(ecgId, resumePageData);
        }
    }

    public static void fetchAndOpenUrl(final Context context, final String targetUrl) {
        // Without a PBApplication there is no device id to send, so the call ends without a
        // request or message.
        if (!(context.getApplicationContext() instanceof PBApplication)) {
            return;
        }
        final String did = ((PBApplication) context.getApplicationContext()).getDid();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final String url;
                // The request runs on this worker thread; the device id was read before the thread
                // started.
                MGConnectionManager.MGResponse res = MGConnectionManager.requestWithUrl(did, SLIM_CONFIG.productCode, targetUrl);
                if (res == null) {
                    // An empty response stands in for null so the result code can still be read
                    // below.
                    res = new MGConnectionManager.MGResponse();
                }
                int rslt = MGConnectionManager.getResultCode(res.resultCode);
                if (rslt != 0) {
                    // A nonzero code is a failure. Failures one to three each bump the counter and
                    // start a new call on a new thread; the fourth in a row finds 3, resets to 0
                    // and shows the error toast, so at most four requests are made.
                    if (ViewerUtil.retryCount < 3) {
                        ViewerUtil.retryCount++;
                        ViewerUtil.fetchAndOpenUrl(context, targetUrl);
                        return;
                    }
                    ViewerUtil.retryCount = 0;
                    ViewerUtil.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.connect_error_msg, Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                // Reset before parsing, so an unreadable body or a missing URL ends silently with
                // the counter already at 0.
                ViewerUtil.retryCount = 0;
                MistgearsForGson mgForGson = ViewerUtil.parseMistgearsResponse(res.body);
                if (mgForGson == null) {
                    return;
                }
                String tempUrl = mgForGson.getUrl();
                if (tempUrl == null) {
                    return;
                }
                // Copied into a final local so the posted runnable can capture it.
                url = tempUrl;
                ViewerUtil.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        // The context may not be an Activity, and starting an activity from a
                        // non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // With no app to handle the URL, the exception is printed and the user
                            // sees nothing.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static MistgearsForGson parseMistgearsResponse(byte[] body) {
        MistgearsForGson mgForGson = null;
        // Returns null for a null body and for malformed or unreadable JSON; otherwise it returns
        // Gson's result.
        if (body != null) {
            try {
                mgForGson = new Gson().fromJson(new InputStreamReader(new ByteArrayInputStream(body)), MistgearsForGson.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JsonIOException e2) {
                e2.printStackTrace();
            }
        }
        return mgForGson;
    }

    public static AlertDialog createAdDialog(final Context context, MGOnlineContentsListItem onlineContentsListItem, WebViewClient webViewClient, DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog adDialog;
        // Returns null without building anything when the item is null or has no non-empty
        // AD_URL_FRONT_VIEWER tag; otherwise the returned dialog is already showing.
        if (onlineContentsListItem == null) {
            return null;
        }
        String adUrl = onlineContentsListItem.getFirstTagText(SLIM_CONFIG.TagGroupType.AD_URL_FRONT_VIEWER);
        if (adUrl == null || adUrl.isEmpty()) {
            return null;
        }
        WebViewWithFooter adView = new WebViewWithFooter(context, null);
        // ReaderActivity gets a hardware layer for the ad view; every other context gets a
        // software layer.
        if (context instanceof ReaderActivity) {
            adView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        adView.setWebViewClient(webViewClient);
        adView.hideFooter();
        adView.loadUrl(adUrl);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(adView).setOnCancelListener(onCancelListener).create();
        adDialog = dialog;
        MGDialogManager.attachBackKeyListener(dialog);
        MGDialogManager.registerDialogContext(adDialog, context);
        // The dialog is shown before the window is fitted and before the close button is added, so
        // both act on the displayed window.
        adDialog.show();
        MGDialogManager.fitWindowToScreenRatio(context, adDialog.getWindow());
        ImageView closeButton = new ImageView(context);
        closeButton.setImageResource(R.drawable.ic_close_oval);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel rather than dismiss, so the close button also runs the caller's
                // onCancelListener.
                adDialog.cancel();
            }
        });
        float dpiRatio = context.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        // Margins are dp values scaled by density: at 2.0 they are 36 and 24 pixels, and at 1.5
        // they are 27 and 18.
        params.rightMargin = (int) (18.0f * dpiRatio);
        params.topMargin = (int) (12.0f * dpiRatio);
        adDialog.getWindow().addContentView(closeButton, params);
        return adDialog;
    }

    public static void doNothing() {
    }

    public static void afterRentalRightUpdate() {
    }

    public static void resetRentalRightState() {
    }

    /**
     * ViewerPpvRentalRightListener calls this before afterRentalRightUpdate on each rights result;
     * both bodies are empty.
     */
    public static void beforeRentalRightUpdate() {
    }

    /** When a viewer last opened a content (the same time is stored in the database). */
    public static Date lastOpenedDate = null;

    public static void setLastOpenedDate(Date date) {
        // Keeps the caller's Date object itself, so later changes to it show in getTimestamp.
        lastOpenedDate = date;
    }

    /** Time of the last opened content in milliseconds, or 0 when none was opened. */
    public static long getTimestamp() {
        // Reads the field once so the null check and getTime act on the same reference.
        Date date = lastOpenedDate;
        return date != null ? date.getTime() : 0L;
    }

    /** Forgets the state kept for the viewer that closed. */
    public static void cleanUp() {
        // The static handler is left as it is; only these two fields are reset.
        lastOpenedDate = null;
        retryCount = 0;
    }

    /** Opens the store's page of a content and closes the viewer that asked for it. */
    public static void openStore(android.app.Activity activity, String contentId) {
        Intent intent = new Intent(activity, ContentsDetailViewActivity.class);
        intent.putExtra("content_id", contentId);
        // finish only marks the activity to close, so the next startActivity from it still opens
        // the store page.
        activity.finish();
        activity.startActivity(intent);
    }

    /** Opens another content from the reader, through the same entry the store and shelf use. */
    public static void launchForContent(Context context, String contentId) {
        Intent intent = new Intent(context, ContentToDummyActivity.class);
        // This target reads the key "contentId", unlike the "content_id" used for the store page.
        intent.putExtra("contentId", contentId);
        context.startActivity(intent);
    }
}

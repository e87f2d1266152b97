/*
 * Holds shared state for store contents: a static online-item cache guarded by one lock, a
 * per-instance map of downloaded items, the selected content's ContentsInfo, its page state and
 * its link history. Content metadata is read from an info JSON file in each content's directory,
 * and access rights from a license file that is decrypted natively and parsed with Gson. Together
 * these drive path building, look-inside page ranges and the license file checks. The license file
 * checks walk a license's file list against storage, delete damaged files and collect them in
 * brokenFiles. Changes are published to Observable observers as ObserverNotificationInfo objects,
 * and each notify method calls setChanged first.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.Context;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.util.EpubFileListComparator;
import com.talbeza.android.sh_jumpstore.common.util.EpubJpegFileListComparator;
import com.talbeza.android.sh_jumpstore.util.ContentPermissionUtil;
import com.talbeza.android.sh_jumpstore.util.CoverRenderer;
import com.talbeza.android.sh_jumpstore.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_jumpstore.viewer.magazine.MGLinkHistory;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static members (online cache, its locks, snapshot list, sub-contents map) are shared by every
 * instance, while downloadedItems, the selected ContentsInfo, page state and link history belong
 * to one instance. The constructor does not set databaseManager, fileManager, contentsV1Tool,
 * contentsV2Tool, ppvManager or coverRenderer, so they must be assigned before any method that
 * uses them runs.
 */
public class MGContentsManager extends Observable {
    public static final int PAGE_LIMIT = 100;
    /**
     * Fair lock over onlineItemCache and cachedItemList; readers such as findItemCached take the
     * read lock and mutators such as takeOnlineItem take the write lock. ReentrantReadWriteLock
     * cannot upgrade, so a thread holding the read lock must release it before asking for the
     * write lock or it waits forever.
     */
    public static final ReentrantReadWriteLock contentsRwLock = new ReentrantReadWriteLock(true);
    public static final ReentrantReadWriteLock.ReadLock contentsReadLock = contentsRwLock.readLock();
    public static final ReentrantReadWriteLock.WriteLock contentsWriteLock = contentsRwLock.writeLock();
    public static final OnlineContentsItemCache onlineItemCache = new OnlineContentsItemCache();
    /**
     * Plain HashMap with no lock; putSubContents writes it directly.
     */
    public static final Map<String, MGOnlineContentsListItem.V2StyleSubContents[]> v2SubContentsCache = new HashMap<String, MGOnlineContentsListItem.V2StyleSubContents[]>();
    /**
     * Lazily built, unmodifiable snapshot of the cache values. Every method that changes the cache
     * maps sets it back to null so that the next getOnlineContentsList call rebuilds it.
     */
    public static volatile List<MGOnlineContentsListItem> cachedItemList = null;
    /**
     * deleteFilesOf runs inside this monitor, so file deletions for any content, across all
     * instances, happen one at a time.
     */
    public static final Object deletionLock = new Object();
    /**
     * Gson target type that reads a JSON array as a list of untyped values (maps, lists, strings,
     * Doubles); parseLicense and parseLicenseFromJson use it.
     */
    public static final Type listType = (new TypeToken<ArrayList<Object>>() {}).getType();
    /**
     * The aozora and wallpaper names end with this name, so substring or suffix tests on it
     * (isInfoJsonName, checkLicenseFiles) match all three info files.
     */
    private static final String INFOJSON_NAME = "info_1_0_0.json";
    private static final String INFOJSON_NAME_AOZORA = "aozora_info_1_0_0.json";
    private static final String INFOJSON_NAME_WALLPAPER = "wallpaper_info_1_0_0.json";
    /**
     * Appended after imagePrefix by getLoadingImagePath and getDummyLargeImagePath; isLoadingImage
     * and isDummyMedium recognise them by the substrings "loading" and "dummy_medium".
     */
    public final static String LOADING_SUFFIX = "_common_loading";
    public static final String MEDIUM_DUMMY_SUFFIX = "_common_dummy_medium";
    public static final String LARGE_DUMMY_SUFFIX = "_common_dummy_large";
    /**
     * Name of the encrypted license inside each content's directory; deleteFilesOf with
     * KEEP_LICENSE keeps exactly this name.
     */
    private static final String LICENSE_NAME = "license";
    public CoverRenderer coverRenderer;
    /**
     * volatile so that a tool assigned on one thread is seen by others; parseLightContentsList
     * checks contentsV2Tool for null, but the updateDatabase wrappers call contentsV1Tool without
     * a check.
     */
    public volatile ContentsV1Tool contentsV1Tool;
    public volatile ContentsV2Tool contentsV2Tool;
    public MGDatabaseManager databaseManager;
    public MGFileManager fileManager;
    public MGTaskManager taskManager;
    public PpvManager ppvManager;
    /**
     * Fair lock for downloadedItems. It is separate from contentsRwLock, and updateContentsList
     * takes it while already holding the contents write lock.
     */
    public final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    public final ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
    public final ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
    /**
     * Guarded by readLock and writeLock; saveDownloadedList clears and refills this same map
     * rather than replacing it.
     */
    public volatile Map<String, MGDownloadedContentsListItem> downloadedItems = new HashMap<String, MGDownloadedContentsListItem>();
    /**
     * Set through setCurrentContentsInfo; every path builder below returns null while it is null.
     */
    public volatile ContentsInfo currentContentsInfo = null;
    /**
     * Holds "" for the default language or "_" plus a language name, as set by updateViewerKey.
     */
    public String lastViewerKey = null;
    /**
     * Page state written by setPageState and reset to null and -1 by resetCurrentState;
     * getPagePath returns null while any of the three is unset, and a pageDirection of 1 reverses
     * the file order.
     */
    public volatile String pageBaseName = null;
    public volatile int pageIndexBase = -1;
    public volatile int pageCount = -1;
    public volatile int pageDirection = 0;
    /**
     * Link stack; after clearLinkHistory it is null and pushLinkHistory and addLinkHistory return
     * -1 until resetLinkHistory makes a new list.
     */
    public ArrayList<MGLinkHistory> linkHistory = new ArrayList<MGLinkHistory>();
    /**
     * Monitor for listLastUpKey.
     */
    public final Object stateLock = new Object();
    public String listLastUpKey = null;
    /**
     * Backing map for internString, which is synchronized on this instance.
     */
    public final Map<String, String> internedStrings = new HashMap<String, String>();
    /**
     * With an unbounded LinkedBlockingQueue a ThreadPoolExecutor never grows past its core size,
     * so tasks run one at a time on a single low-priority thread in submission order; execute is
     * rejected only after shutdown.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 5, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    });
    /**
     * Registered on each item by registerStatusListener. Each status change goes to observers; for
     * statuses with ordinal 0 or 7 the item's pending cache entry is removed on a separate
     * low-priority thread, since takeOnlineItem waits for the contents write lock and the caller
     * is not held up by it.
     */
    public final OnContentsStatusChangedListener statusListener = new OnContentsStatusChangedListener() {
        @Override
        public void onContentsStatusChanged(final String contentsId, ContentsListStatus.ContentsStatus status) {
            MGContentsManager.this.notifyContentsStatusChanged(contentsId, status);
            int ordinal = status.ordinal();
            if (ordinal == 0 || ordinal == 7) {
                // Drop the pending cache entry in the background.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MGContentsManager.takeOnlineItem(contentsId);
                    }
                });
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
        }
    };
    public Context context;
    public String serviceId;
    public String serviceKey;

    /**
     * serviceId must be non-null because license decryption calls getBytes on it without a check;
     * serviceKey may be null and then the secondary key attempt is skipped.
     */
    public MGContentsManager(Context context, String serviceId, String serviceKey) {
        SLIM.buildStoreUrl("checkouts/pnew2");
        this.context = context;
        this.serviceId = serviceId;
        this.serviceKey = serviceKey;
    }

    public void onPageChanged(int fromPage, int toPage) {
    }

    /**
     * Maps a numeric content type code to a SLIM.ContentFormat name; codes not listed, such as 1,
     * 7, 10 or anything outside 0–14, give the jpg name. contentFormatToCode maps names back to
     * codes.
     */
    public static String contentFormatName(int contentType) {
        SLIM.ContentFormat format = SLIM.ContentFormat.jpg;
        switch (contentType) {
            case 0:
                format = SLIM.ContentFormat.aozora;
                break;
            case 2:
                format = SLIM.ContentFormat.wallpaper;
                break;
            case 3:
                format = SLIM.ContentFormat.sound;
                break;
            case 4:
                format = SLIM.ContentFormat.video;
                break;
            case 5:
                format = SLIM.ContentFormat.epub;
                break;
            case 6:
                format = SLIM.ContentFormat.epub_fixedlayout;
                break;
            case 8:
                format = SLIM.ContentFormat.epub_secured;
                break;
            case 9:
                format = SLIM.ContentFormat.epub_omf;
                break;
            case 11:
                format = SLIM.ContentFormat.epub_text_fixedlayout;
                break;
            case 12:
                format = SLIM.ContentFormat.epub3;
                break;
            case 13:
                format = SLIM.ContentFormat.epub_jpeg_omf;
                break;
            case 14:
                format = SLIM.ContentFormat.epub_jpeg_fixedlayout;
                break;
            default:
                break;
        }
        return format.toString();
    }

    /**
     * Null or empty input gives 1. An unknown name makes valueOf throw, the trace is printed and
     * jpg is used instead. The switch goes by enum ordinal, so reordering SLIM.ContentFormat
     * constants changes every result; ordinals 2, 9 and above 14 keep 1, and ordinals 10 and 11
     * both give 0.
     */
    public static int contentFormatToCode(String contentFormat) {
        int type = 1;
        if (contentFormat != null && contentFormat.length() != 0) {
            SLIM.ContentFormat fmt;
            try {
                fmt = SLIM.ContentFormat.valueOf(contentFormat);
            } catch (Exception e) {
                e.printStackTrace();
                fmt = SLIM.ContentFormat.jpg;
            }
            switch (fmt.ordinal()) {
                case 0:
                    type = 6;
                    break;
                case 1:
                    type = 8;
                    break;
                case 3:
                    type = 13;
                    break;
                case 4:
                    type = 14;
                    break;
                case 5:
                    type = 9;
                    break;
                case 6:
                    type = 5;
                    break;
                case 7:
                    type = 11;
                    break;
                case 8:
                    type = 12;
                    break;
                case 10:
                case 11:
                    type = 0;
                    break;
                case 12:
                    type = 2;
                    break;
                case 13:
                    type = 4;
                    break;
                case 14:
                    type = 3;
                    break;
                default:
                    break;
            }
        }
        return type;
    }

    /**
     * A new Pattern is compiled on each call. The last two digits form separate groups and all
     * earlier digits the first group; for example "1203" gives "12", "0", "3".
     */
    public static Pattern getSuffixPattern() {
        return Pattern.compile("^(\\d+)(\\d)(\\d)$");
    }

    /**
     * Returns true only when newVersion is strictly greater, comparing major, then minor, then
     * micro. Null or fewer than three dot-separated parts count as 0.0.0, and parts after the
     * third are ignored. "1.2.3" against "1.3.0" gives true; "1.2" against "0.0.1" also gives true
     * because "1.2" counts as 0.0.0. A non-numeric part makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static boolean isVersionOlder(String oldVersion, String newVersion) {
        if (oldVersion == null) {
            oldVersion = "";
        }
        String[] oldNumbers = oldVersion.split("\\.");
        int oldMajor = 0;
        int oldMinor = 0;
        int oldMicro = 0;
        if (oldNumbers.length >= 3) {
            oldMajor = Integer.valueOf(oldNumbers[0]);
            oldMinor = Integer.valueOf(oldNumbers[1]);
            oldMicro = Integer.valueOf(oldNumbers[2]);
        }
        if (newVersion == null) {
            newVersion = "";
        }
        String[] newNumbers = newVersion.split("\\.");
        int newMajor = 0;
        int newMinor = 0;
        int newMicro = 0;
        if (newNumbers.length >= 3) {
            newMajor = Integer.valueOf(newNumbers[0]);
            newMinor = Integer.valueOf(newNumbers[1]);
            newMicro = Integer.valueOf(newNumbers[2]);
        }
        boolean older;
        if (((oldMajor < newMajor) || (oldMajor == newMajor && oldMinor < newMinor)) || ((oldMajor == newMajor && oldMinor == newMinor && oldMicro < newMicro))) {
            older = true;
        }
        else {
            older = false;
        }
        return older;
    }

    // Request types: 0 = number of pages, 1 = first page, 2 = last page.
    public final int getLookInsidePage(ContentsInfo ci, int requestType) {
        // -1 in either field means loadLookInsideInfo has not filled the range yet. -2 in both
        // fields marks the no-permission type handled by the second switch. Example: start 3 and
        // end 10 give a count of 8 for request type 0.
        if (ci.lookInsideStartPage == -1 || ci.lookInsideEndPage == -1) {
            Log.e("PUBLIS", "MGContentsManager:getLookInsidePage lookinside info is uninitialized");
            return -1;
        }
        if (ci.lookInsideStartPage != -2 && ci.lookInsideEndPage != -2) {
            switch (requestType) {
                case 0:
                    return ci.lookInsideEndPage - ci.lookInsideStartPage + 1;
                case 1:
                    return ci.lookInsideStartPage;
                case 2:
                    return ci.lookInsideEndPage;
                default:
                    Log.e("PUBLIS", "MGContentsManager:getLookInsidePage requestType is invalid");
                    return -1;
            }
        }
        // A range of -2 stands for the whole content: the count and the last page are pageCount,
        // and the first page is 1.
        switch (requestType) {
            case 0:
            case 2:
                return ci.pageCount;
            case 1:
                return 1;
            default:
                Log.w("PUBLIS", "MGContentsManager:getDummyPageNumOnNoPermissionTypeLookInside requestType is invalid");
                return -1;
        }
    }

    /**
     * The range is loaded first. If the license cannot be read, both fields stay -1, which is not
     * -2, so the result is then PERMISSION_TYPE.
     */
    public LookInsideType getLookInsideType() {
        ContentsInfo ci = getContentsInfo();
        if (ci == null) {
            return LookInsideType.ERROR;
        } else {
            loadLookInsideInfo(ci, this.serviceId, this.serviceKey, this.fileManager);
            return ci.lookInsideStartPage != -2 && ci.lookInsideEndPage != -2 ? LookInsideType.PERMISSION_TYPE : LookInsideType.NO_PERMISSION_TYPE;
        }
    }

    /**
     * Does work only while either field is -1, so the license is decrypted at most once per
     * ContentsInfo once loading succeeds. The JSON wrapper format is parsed when the item is
     * download-ready but not available; otherwise the plain license format is parsed. Permission
     * ordinal 2 takes the EPUB last-page pair, 3 the page permission pair, and 5 sets -2/-2. Other
     * types keep {1, 1} and log a warning. A null license leaves both fields at -1, so the next
     * call tries again.
     */
    public static void loadLookInsideInfo(ContentsInfo ci, String serviceId, String serviceKey, MGFileManager fileManager) {
        if (ci.lookInsideStartPage != -1 && ci.lookInsideEndPage != -1) {
            return;
        }
        byte[] decrypted = decryptLicense(loadLicenseFile(ci.contentId, fileManager), serviceId.getBytes(), serviceKey != null ? serviceKey.getBytes() : null);
        MGOnlineContentsListItem listItem = MGContentsManager.findItem(ci.contentId);
        MGLicense license;
        if (MGContentsManager.isDownloadReady(ci.contentId) && listItem != null && !listItem.isAvailable()) {
            license = MGContentsManager.parseLicenseFromJson(decrypted, ci.contentId);
        } else {
            license = MGContentsManager.parseLicense(decrypted);
        }
        if (license == null) {
            Log.e("PUBLIS", "loadLookInSideInfoIfNecessary license is null");
            return;
        }
        // Default pair used when the permission type matches none of the branches below.
        int[] values = {1, 1};
        int ordinal = ContentPermissionUtil.getPermissionType(license).ordinal();
        if (ordinal == 2) {
            values = ContentPermissionUtil.getEpubLastPage(license);
        } else if (ordinal == 3) {
            values = ContentPermissionUtil.getPagePermission(license);
        } else if (ordinal == 5) {
            values[1] = -2;
            values[0] = -2;
        } else {
            Log.w("PUBLIS", "MGContentsManager:loadLookInSideInfoIfNecessary unknown lookinside permission type");
        }
        ci.lookInsideStartPage = values[0];
        ci.lookInsideEndPage = values[1];
    }

    /**
     * Returns -1 when no content is selected or the range is still uninitialized.
     */
    public int getLookInsideStartPage() {
        ContentsInfo ci = getContentsInfo();
        if (ci == null) {
            return -1;
        }
        loadLookInsideInfo(ci, this.serviceId, this.serviceKey, this.fileManager);
        return getLookInsidePage(ci, 1);
    }

    /**
     * Same as getLookInsideStartPage but returns the last page of the range.
     */
    public int getLookInsideEndPage() {
        ContentsInfo ci = getContentsInfo();
        if (ci == null) {
            return -1;
        }
        loadLookInsideInfo(ci, this.serviceId, this.serviceKey, this.fileManager);
        return getLookInsidePage(ci, 2);
    }

    /**
     * Returns whatever putPendingItem returns, under the contents write lock.
     */
    public static MGOnlineContentsListItem cacheItemIfAbsent(String contentsId, MGOnlineContentsListItem item) {
        contentsWriteLock.lock();
        try {
            return onlineItemCache.putPendingItem(contentsId, item);
        } finally {
            contentsWriteLock.unlock();
        }
    }

    /**
     * Removes and returns the pending entry under the write lock; statusListener calls it on a
     * background thread.
     */
    public static MGOnlineContentsListItem takeOnlineItem(String contentsId) {
        contentsWriteLock.lock();
        try {
            return onlineItemCache.removePendingItem(contentsId);
        } finally {
            contentsWriteLock.unlock();
        }
    }

    /**
     * Reads the cached-item map under the contents read lock.
     */
    public static MGOnlineContentsListItem getDbItem(String contentsId) {
        contentsReadLock.lock();
        try {
            return onlineItemCache.getCachedItem(contentsId);
        } finally {
            contentsReadLock.unlock();
        }
    }

    /**
     * Unlike its neighbours, this method takes no contents lock.
     */
    public static MGOnlineContentsListItem getPendingItem(String contentsId) {
        return onlineItemCache.getPendingItem(contentsId);
    }

    /**
     * Reads the prefetched-item map under the contents read lock.
     */
    public static MGOnlineContentsListItem getSavedItem(String contentsId) {
        contentsReadLock.lock();
        try {
            return onlineItemCache.getPrefetchedItem(contentsId);
        } finally {
            contentsReadLock.unlock();
        }
    }

    /**
     * The read lock is taken before the null check and released on both paths. Lookup order is
     * main map, prefetched, cached, then pending, and it stops at the first hit; onlyTotal limits
     * the search to the main map.
     */
    public static MGOnlineContentsListItem findItemCached(String contentsId, boolean onlyTotal) {
        contentsReadLock.lock();
        if (contentsId == null) {
            contentsReadLock.unlock();
            return null;
        }
        try {
            MGOnlineContentsListItem item = onlineItemCache.get(contentsId);
            if (!onlyTotal && item == null) {
                item = onlineItemCache.getPrefetchedItem(contentsId);
            }
            if (!onlyTotal && item == null) {
                item = onlineItemCache.getCachedItem(contentsId);
            }
            if (!onlyTotal && item == null) {
                item = onlineItemCache.getPendingItem(contentsId);
            }
            return item;
        } finally {
            contentsReadLock.unlock();
        }
    }

    public static MGOnlineContentsListItem findItem(String contentsId) {
        return findItemCached(contentsId, false);
    }

    /**
     * sortOrder 8 or 11 is always viewable, sortOrder 12 is viewable unless the type is novel, and
     * anything else only when the type is comic or magazine. An id that no cache knows gives
     * false.
     */
    public static boolean isViewableContent(String contentsId) {
        MGOnlineContentsListItem item = MGContentsManager.findItem(contentsId);
        if (item == null) {
            return false;
        }
        int sortOrder = item.sortOrder;
        if (sortOrder == 8) {
            return true;
        }
        if (sortOrder == 11) {
            return true;
        }
        MGOnlineContentsListItem.ContentsType contentsType = item.getContentsType();
        if (item.sortOrder == 12) {
            return contentsType != MGOnlineContentsListItem.ContentsType.novel;
        }
        return contentsType == MGOnlineContentsListItem.ContentsType.comic
                || contentsType == MGOnlineContentsListItem.ContentsType.magazine;
    }

    /**
     * Rebuilds statuses for every online item and returns the cache's total count afterwards; with
     * reload set, the main map is first replaced by rows read from the database.
     */
    public int updateContentsList(final boolean reload, final boolean checkDeletion) {
        // Callers must invoke this while the cache reports saved items; otherwise it throws
        // IllegalStateException.
        if (!onlineItemCache.hasSavedItems()) {
            throw new IllegalStateException("this method MUST be called while contents list is updating.");
        }
        final HashMap<String, MGOnlineContentsListItem> fetched = new HashMap<String, MGOnlineContentsListItem>();
        if (reload) {
            // The rows are gathered into a local map under the read lock only. Both lock halves
            // are handed to the database loader.
            contentsReadLock.lock();
            try {
                int fetchCount = 1;
                int totalFetched = 0;
                // Reads in pages of 70 and passes the running total as the offset; if the calls
                // return 70, 70, 10 and 0, the offsets passed are 0, 70, 140 and 150. The loop
                // ends on the first result of 0 or less.
                while (fetchCount > 0) {
                    fetchCount = databaseManager.loadOnlineContents(fetched, contentsReadLock, contentsWriteLock, totalFetched, 70);
                    totalFetched += fetchCount;
                }
            } finally {
                contentsReadLock.unlock();
            }
        }
        // The read lock was released above, because holding it while asking for the write lock
        // would block forever.
        contentsWriteLock.lock();
        try {
            onlineItemCache.applyToMaps(new OnlineContentsItemCache.CacheOperator() {
                @Override
                public void apply(Map<String, MGOnlineContentsListItem> total, Map<String, MGOnlineContentsListItem> saved) {
                    Collection<MGOnlineContentsListItem> values;
                    if (reload) {
                        // The main map is replaced wholesale, the snapshot list is dropped, and
                        // the cover renderer is set on the new items.
                        total.clear();
                        total.putAll(fetched);
                        MGContentsManager.cachedItemList = null;
                        values = total.values();
                        MGContentsManager.this.applyCoverRenderer(values);
                    } else {
                        values = null;
                    }
                    if (values == null) {
                        values = total.values();
                    }
                    // readLock is held because setDownloadedStatus reads downloadedItems. It is
                    // nested inside the contents write lock, so other code taking both locks must
                    // take them in the same order (contents lock first) to avoid deadlock.
                    MGContentsManager.this.readLock.lock();
                    try {
                        for (MGOnlineContentsListItem item : values) {
                            // safe is false here, so statuses are written with the raw setters
                            // while the write lock is held.
                            MGContentsManager.this.refreshOnlineContentsList(item, checkDeletion, false);
                        }
                    } finally {
                        MGContentsManager.this.readLock.unlock();
                    }
                }
            });
            return onlineItemCache.getTotalItemCount();
        } finally {
            contentsWriteLock.unlock();
        }
    }

    /**
     * Gives every item this manager's coverRenderer; called on newly loaded items.
     */
    public void applyCoverRenderer(Collection<MGOnlineContentsListItem> items) {
        for (MGOnlineContentsListItem item : items) {
            item.setCoverRenderer(coverRenderer);
        }
    }

    public void registerStatusListener(MGOnlineContentsListItem item) {
        item.setListener(statusListener);
    }

    /**
     * True only when the item is found, has a non-null number and has a preview.
     */
    public static boolean isDownloadReady(String contentsId) {
        MGOnlineContentsListItem item = findItem(contentsId);
        if (item == null) {
            return false;
        } else if (item.getNumber() == null) {
            return false;
        } else if (!item.hasPreview()) {
            return false;
        }
        else return true;
    }

    /**
     * Stores the item only when containsKey reports the id absent; this method takes no contents
     * lock.
     */
    public void cacheOnlineItem(String contentsId, MGOnlineContentsListItem item) {
        if (!onlineItemCache.containsKey(contentsId)) {
            onlineItemCache.putCachedItem(contentsId, item);
        }
    }

    /**
     * The key is read under stateLock, but the database write happens outside it.
     */
    public void saveListLastUpKey() {
        String key;
        synchronized(stateLock) {
            key = listLastUpKey;
        }
        databaseManager.setSettingValue("LIST_LASTUP", key);
    }

    /**
     * Target 0 builds the cover path and 1 the title path; any other target gives null. Example:
     * contentId "c1", prefix "p" and suffix ".jpg" give "c1/p_index_cover.jpg".
     */
    public String getCoverOrTitlePath(int target) {
        ContentsInfo ci = getContentsInfo();
        if (ci == null) {
            return null;
        }
        StringBuilder path = new StringBuilder(ci.contentId).append(File.separatorChar).append(ci.imagePrefix).append("_index");
        switch (target) {
            case 0:
                return joinPath(path.append("_cover").toString(), ci.imageSuffix, fileManager);
            case 1:
                return joinPath(path.append("_title").toString(), ci.imageSuffix, fileManager);
            default:
                return null;
        }
    }

    /**
     * The index is zero-based and padded to three digits after adding one; index 0 gives
     * "c1/p_index_001" plus the image suffix.
     */
    public String getIndexPath(int index) {
        ContentsInfo ci = getContentsInfo();
        if (ci == null) {
            return null;
        }
        String path = new StringBuilder(ci.contentId).append(File.separatorChar).append(ci.imagePrefix).append("_index").append(String.format("_%03d", Integer.valueOf(index + 1))).toString();
        return joinPath(path, ci.imageSuffix, fileManager);
    }

    /**
     * Needs both a selected content and a page state set by setPageState.
     */
    public String getPagePath(int target) {
        ContentsInfo ci = getContentsInfo();
        if (ci == null || this.pageIndexBase == -1 || this.pageCount == -1 || this.pageBaseName == null) {
            return null;
        }
        int baseIndex = this.pageIndexBase;
        int dir = this.pageDirection;
        int total = this.pageCount;
        String base = this.pageBaseName;
        // Direction 1 counts from the end: with total 10, target 0 maps to file 10 and target 9 to
        // file 1; any other direction gives target + 1. Example path: "c1/p_002_base_010.jpg" for
        // base index 2, base name "base" and file 10.
        int fileIndex = (dir == 1 ? total - 1 - target : target) + 1;
        String path = new StringBuilder(ci.contentId).append(File.separatorChar).append(ci.imagePrefix).append(String.format("_%03d_", Integer.valueOf(baseIndex))).append(base).append(String.format("_%03d", Integer.valueOf(fileIndex))).toString();
        return joinPath(path, ci.imageSuffix, fileManager);
    }

    /**
     * Resolves the absolute path of a named file in the selected content's directory; create is
     * passed to MGFileManager.resolveAbsolutePath.
     */
    public String getPathByName(String name, boolean create) {
        ContentsInfo ci = getContentsInfo();
        if (ci == null) {
            return null;
        }
        return getPathForInfo(ci, name, create);
    }

    public String getViewerKey() {
        return lastViewerKey;
    }

    /**
     * The key is "" when the content is single-language or desiredIndex is 0, otherwise "_" plus
     * that language, so desiredIndex must be a valid index into languages. Returns true only when
     * the key differs from the stored one; returns false when no content is selected.
     */
    public boolean updateViewerKey(int desiredIndex) {
        if (this.currentContentsInfo == null) {
            return false;
        }
        String key = "";
        if (this.currentContentsInfo.multiLanguage && desiredIndex != 0) {
            key = new StringBuilder("_").append(this.currentContentsInfo.languages.get(desiredIndex)).toString();
        }
        if (key == null || key.equals(lastViewerKey)) {
            return false;
        }
        else {
            lastViewerKey = key;
            return true;
        }
    }

    // Image types: 1 = large, 2 = medium, 3 = thumbnail, 4 = original, 5 = layer.
    public String getPageFilePath(int index, int type) {
        ContentsInfo ci = getContentsInfo();
        if (ci == null) {
            return null;
        }
        // Pages are zero-based and padded to three digits after adding one. For index 0 and type 1
        // the path is "c1/p_001_large.jpg". Type 4 uses textSuffix with no tag, and type 5 uses
        // jsonSuffix.
        StringBuilder path = new StringBuilder(ci.contentId).append(File.separatorChar).append(ci.imagePrefix);
        path.append(String.format("_%03d", Integer.valueOf(index + 1)));
        switch (type) {
            case 1:
                return joinPath(path.append("_large").toString(), ci.imageSuffix, fileManager);
            case 2:
                return joinPath(path.append("_medium").toString(), ci.imageSuffix, fileManager);
            case 3:
                return joinPath(path.append("_thumbnail").toString(), ci.imageSuffix, fileManager);
            case 4:
                return joinPath(path.toString(), ci.textSuffix, fileManager);
            case 5:
                return joinPath(path.append("_layer").toString(), ci.jsonSuffix, fileManager);
            default:
                return null;
        }
    }

    /**
     * Type 0 gives the loading image and type 1 the medium dummy image; other types give null.
     */
    public String getLoadingImagePath(int type) {
        ContentsInfo ci = getContentsInfo();
        if (ci == null) {
            return null;
        }
        StringBuilder path = new StringBuilder(ci.contentId);
        path.append(File.separatorChar).append(ci.imagePrefix);
        switch (type) {
            case 0:
                path.append(LOADING_SUFFIX);
                break;
            case 1:
                path.append(MEDIUM_DUMMY_SUFFIX);
                break;
            default:
                return null;
        }
        return joinPath(path.toString(), ci.imageSuffix, fileManager);
    }

    /**
     * Gives the same result that joinPath would, since joinPath only appends the suffix.
     */
    public String getDummyLargeImagePath() {
        ContentsInfo ci = getContentsInfo();
        if (ci == null) {
            return null;
        } else {
            return new StringBuilder(ci.contentId).append(File.separatorChar).append(ci.imagePrefix).append(LARGE_DUMMY_SUFFIX).append(ci.imageSuffix).toString();
        }
    }

    /**
     * Substring test: "p_common_loading.jpg" matches, and so does any path with "loading"
     * anywhere, the content id included.
     */
    public static boolean isLoadingImage(String path) {
        return path.contains("loading");
    }

    /**
     * Substring test for the medium dummy suffix.
     */
    public static boolean isDummyMedium(String path) {
        return path.contains("dummy_medium");
    }

    /**
     * Substring test: any path containing "layer", such as "p_001_layer.enc", matches.
     */
    public static boolean isLayerFile(String path) {
        return path.contains("layer");
    }

    /**
     * Codes 6 and above count as EPUB types.
     */
    public static boolean isEpubType(int contentType) {
        return contentType >= 6;
    }

    public boolean hasContentsInfo() {
        return currentContentsInfo != null;
    }

    /**
     * Returns currentContentsInfo as is, null when nothing is selected.
     */
    public ContentsInfo getContentsInfo() {
        return currentContentsInfo != null ? currentContentsInfo : null;
    }

    /**
     * Restores the unset values that make getPagePath return null.
     */
    public void resetCurrentState() {
        this.pageBaseName = null;
        this.pageIndexBase = -1;
        this.pageCount = -1;
        this.pageDirection = 0;
    }

    /**
     * Returns false when ci is null, which also clears the selection.
     */
    public boolean setCurrentContentsInfo(ContentsInfo ci) {
        this.currentContentsInfo = ci;
        return ci != null;
    }

    /**
     * The first entry of the info JSON on disk is preferred; the database row is used only when
     * that file is missing or parses to nothing.
     */
    public boolean selectContents(String contentsId) {
        ArrayList<ContentsInfo> ciList = MGContentsManager.loadContentsInfoList(contentsId, this.fileManager);
        return setCurrentContentsInfo(ciList != null && !ciList.isEmpty() ? ciList.get(0) : databaseManager.getContentsInfo(contentsId));
    }

    /**
     * Records a finished download: updates the look-inside fields in the database, resets the
     * item's progress counters, reloads the downloaded list, then sends RECEIVE_DOWNLOADED to the
     * item.
     */
    public void onContentsDownloaded(String contentsId) {
        MGOnlineContentsListItem item = findItem(contentsId);
        if (item != null) {
            ContentsInfo info = databaseManager.getContentsInfo(contentsId);
            if (info != null) {
                // An item in no look-inside download state counts as a full download, so any
                // look-inside range is cleared.
                if (!item.isLookInsideDownloading() && !item.isLookInsideDownloadWaiting() && !item.isLookInsideDownloaded()) {
                    info.lookInside = false;
                    info.lookInsideStartPage = -1;
                    info.lookInsideEndPage = -1;
                    databaseManager.updateContentsInfo(info);
                } else {
                    // For a look-inside download the range comes from the license. Permission
                    // types other than the two handled leave it at -1/-1.
                    MGLicense license = loadLicenseFor(contentsId, LoadLicenseSortMode.NONE);
                    int[] pages = {-1, -1};
                    int ordinal = ContentPermissionUtil.getPermissionType(license).ordinal();
                    if (ordinal == 2) {
                        pages = ContentPermissionUtil.getEpubLastPage(license);
                    } else if (ordinal == 3) {
                        pages = ContentPermissionUtil.getPagePermission(license);
                    }
                    info.lookInside = true;
                    info.lookInsideStartPage = pages[0];
                    info.lookInsideEndPage = pages[1];
                    databaseManager.updateContentsInfo(info);
                    // Runs after the new look-inside row is stored, so the count includes this
                    // content.
                    removeOldLookInsideContents(false);
                }
            }
            // Counters are reset even when no database row exists for the content.
            item.setDownloadProgressSafe(0);
            item.setLastPositionSafe(0);
            item.setProgressCountSafe(0);
            if (item.isUpdated()) {
                item.setUpdated(false);
            }
        }
        // Runs before the event below, so handlers of that event find the reloaded
        // downloadedItems.
        saveDownloadedList();
        if (item != null) {
            item.handleActionEvent(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOADED);
        }
    }

    // Keeps at most three look-inside contents and removes the oldest one that is not the last accessed.
    public void removeOldLookInsideContents(boolean beforeAdd) {
        // Removes at most one content per call.
        ArrayList<ContentsInfo> allInfo = new ArrayList<ContentsInfo>();
        ArrayList<ContentsInfo> lookInsideInfo = new ArrayList<ContentsInfo>();
        databaseManager.getContentsInfoList(allInfo, null);
        for (ContentsInfo info : allInfo) {
            if (info.lookInside) {
                lookInsideInfo.add(info);
            }
        }
        // Before an add, trimming starts at three entries to leave room; after an add, it starts
        // at four. For example, three look-inside rows trigger removal only when beforeAdd is
        // true.
        if (!beforeAdd && lookInsideInfo.size() <= 3 || beforeAdd && lookInsideInfo.size() < 3) {
            return;
        }
        // The list has at least three entries here, so Collections.max does not see an empty list.
        ContentsInfo latest = Collections.max(lookInsideInfo, new Comparator<ContentsInfo>() {
            @Override
            public int compare(ContentsInfo info, ContentsInfo info1) {
                return MGContentsManager.this.databaseManager.getLastAccessDate(info.contentId)
                        .compareTo(MGContentsManager.this.databaseManager.getLastAccessDate(info1.contentId));
            }
        });
        // A last access date equal to new Date(0) means no access is recorded, and then no content
        // is protected.
        final String latestId = this.databaseManager.getLastAccessDate(latest.contentId).compareTo(new Date(0L)) != 0 ? latest.contentId : null;
        // Oldest by createdDate, with the most recently accessed content ordered last so it is
        // never chosen while others exist. Example: if A was created first but accessed last, the
        // next-oldest created content is removed.
        String oldestId = Collections.min(lookInsideInfo, new Comparator<ContentsInfo>() {
            @Override
            public int compare(ContentsInfo info1, ContentsInfo info2) {
                if (latestId != null && latestId.equals(info1.contentId)) {
                    return 1;
                }
                if (latestId != null && latestId.equals(info2.contentId)) {
                    return -1;
                }
                return info1.createdDate.compareTo(info2.createdDate);
            }
        }).contentId;
        // Deletes the database row and the whole directory, then resets the list status of the
        // removed content.
        deleteDownloadedContents(oldestId, DeletionTarget.DELETE_ALL);
        MGOnlineContentsListItem item = findItem(oldestId);
        if (item != null) {
            item.setContentsStatus(ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED);
        }
    }

    /**
     * Returns the still-encrypted bytes of the license file.
     */
    public byte[] loadLicenseBytes(String contentsId) {
        return loadLicenseFile(contentsId, this.fileManager);
    }

    /**
     * Decrypts and parses the license in the same way as loadLookInsideInfo, then orders fileItems
     * in place according to mode. NONE returns the file order unchanged; SORT_MINIMAL passes true
     * to the comparators. Returns null when the file is missing or cannot be decrypted or parsed.
     */
    public static MGLicense loadLicenseSorted(String contentsId, String serviceId, String serviceKey, MGFileManager fileManager, LoadLicenseSortMode mode) {
        byte[] decrypted = decryptLicense(loadLicenseFile(contentsId, fileManager), serviceId.getBytes(), serviceKey != null ? serviceKey.getBytes() : null);
        MGOnlineContentsListItem listItem = findItem(contentsId);
        MGLicense license;
        if (isDownloadReady(contentsId) && listItem != null && !listItem.isAvailable()) {
            license = parseLicenseFromJson(decrypted, contentsId);
        } else {
            license = parseLicense(decrypted);
        }
        if (license != null && mode != LoadLicenseSortMode.NONE) {
            // Only the comparator-based formats use this flag; the default branch reorders the
            // same way for both sort modes.
            boolean simple = mode == LoadLicenseSortMode.SORT_MINIMAL;
            switch (license.contentFormat) {
                case 6:
                case 9:
                case 11:
                case 12:
                    Collections.sort(license.fileItems, new EpubFileListComparator(simple));
                    break;
                case 13:
                case 14:
                    Collections.sort(license.fileItems, new EpubJpegFileListComparator(simple));
                    break;
                default:
                    // Info json first, loading images removed, then dummy and layer files moved to the front.
                    List<MGDLFileItem> items = license.fileItems;
                    // Only the first info file is moved. The loop breaks right after changing the
                    // list, because continuing a for-each over a modified ArrayList would throw
                    // ConcurrentModificationException.
                    for (MGDLFileItem infoItem : items) {
                        if (isInfoJsonName(infoItem.fileName)) {
                            items.remove(infoItem);
                            items.add(0, infoItem);
                            break;
                        }
                    }
                    // index-- rechecks the same position after a removal, so adjacent loading
                    // images are all removed.
                    for (int index = 0; index < items.size(); index++) {
                        MGDLFileItem item = items.get(index);
                        if (isLoadingImage(item.fileName)) {
                            items.remove(item);
                            index--;
                        }
                    }
                    // Removing item i and inserting it at 0 shifts items 0..i-1 up by one and
                    // leaves later items in place, so index + 1 is the next unvisited item. The
                    // final order is layer files, then dummy files, then the info file, then the
                    // rest; for example [page, info, dummy, layer] becomes [layer, dummy, info,
                    // page].
                    for (int index = 0; index < items.size(); index++) {
                        MGDLFileItem item = items.get(index);
                        if (isDummyMedium(item.fileName)) {
                            items.remove(item);
                            items.add(0, item);
                        }
                    }
                    for (int index = 0; index < items.size(); index++) {
                        MGDLFileItem item = items.get(index);
                        if (isLayerFile(item.fileName)) {
                            items.remove(item);
                            items.add(0, item);
                        }
                    }
                    break;
            }
        }
        return license;
    }

    /**
     * Exact match against the three info file names.
     */
    public static boolean isInfoFileName(String fileName) {
        return fileName.equals(INFOJSON_NAME) || fileName.equals(INFOJSON_NAME_AOZORA) || fileName.equals(INFOJSON_NAME_WALLPAPER);
    }

    /**
     * Substring match, so "aozora_info_1_0_0.json" and "wallpaper_info_1_0_0.json" also count.
     */
    public static boolean isInfoJsonName(String fileName) {
        return fileName.contains(INFOJSON_NAME);
    }

    public boolean isTagGroupMatchAll(SLIM_CONFIG.TagGroupType tagGroupType, String tagName) {
        return isTagGroupMatchAll(tagGroupType, new String[]{tagName});
    }

    /**
     * True only when a default tag group and a non-empty featured list exist, the group equals the
     * default, and every name is in featuredSections ignoring case. An empty tagNames array gives
     * true.
     */
    public boolean isTagGroupMatchAll(SLIM_CONFIG.TagGroupType tagGroupType, String[] tagNames) {
        if (SLIM_CONFIG.defaultTagGroup != null) {
            String[] sections = SLIM_CONFIG.featuredSections;
            if (sections != null && sections.length != 0) {
                if (SLIM_CONFIG.defaultTagGroup != tagGroupType) {
                    return false;
                }
                for (String tagName : tagNames) {
                    // Arrays.binarySearch requires featuredSections to be sorted in the same
                    // case-insensitive order; otherwise matches can be missed.
                    if (Arrays.binarySearch(SLIM_CONFIG.featuredSections, tagName, new Comparator<String>() {
                        @Override
                        public int compare(String a, String b) {
                            return a.compareToIgnoreCase(b);
                        }
                    }) < 0) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the standard info file first. A null from readFileBytes, or an IOException, switches
     * to the next step.
     */
    public static byte[] loadInfoJson(String contentsId, MGFileManager fileManager) {
        String infoName = INFOJSON_NAME;
        String fileName = new StringBuilder(contentsId).append(File.separatorChar).append(INFOJSON_NAME).toString();
        try {
            byte[] infoData = fileManager.readFileBytes(fileName);
            if (infoData == null) {
                MGOnlineContentsListItem item = MGContentsManager.findItem(contentsId);
                if (item == null) {
                    infoName = null;
                }
                else {
                    // Contents type ordinal 1 switches to the wallpaper name and 4 or 6 to the
                    // aozora name; other types read the standard name a second time.
                    int ordinal = item.getContentsType().ordinal();
                    if (ordinal == 1) {
                        infoName = INFOJSON_NAME_WALLPAPER;
                    } else if (ordinal == 4 || ordinal == 6) {
                        infoName = INFOJSON_NAME_AOZORA;
                    }
                }
                // When the item is unknown, infoName is null and StringBuilder appends the text
                // "null" as the file name.
                infoData = fileManager.readFileBytes(new StringBuilder(contentsId).append(File.separatorChar).append(infoName).toString());
            }
            return infoData;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns null when no info file can be read.
     */
    public static ArrayList<ContentsInfo> loadContentsInfoList(String contentsId, MGFileManager fileManager) {
        byte[] infoData = loadInfoJson(contentsId, fileManager);
        if (infoData == null) {
            return null;
        }
        return parseContentsInfo(infoData);
    }

    /**
     * Builds one ContentsInfo per entry of "issues" in the first element of the JSON array; any
     * JSON error, bad number or missing required key ("version", "issues", "content_id",
     * "content_version") makes the whole result null. An empty array or empty issues list also
     * gives null.
     */
    public static ArrayList<ContentsInfo> parseContentsInfo(byte[] infoData) {
        if (infoData == null) {
            return null;
        }
        ArrayList<ContentsInfo> contentsInfoList = new ArrayList<ContentsInfo>();
        try {
            JSONArray jsonArray = new JSONArray(new String(infoData));
            // Only the first top-level object is read; further elements are ignored.
            if (jsonArray.length() > 0) {
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                String version = jsonObject.getString("version");
                JSONArray jsonArr = jsonObject.getJSONArray("issues");
                for (int idx = 0; idx < jsonArr.length(); idx++) {
                    JSONObject jsonobj = jsonArr.getJSONObject(idx);
                    String contentId = jsonobj.getString("content_id");
                    String contentVersion = jsonobj.getString("content_version");
                    ArrayList<String> multiLanguageList = null;
                    boolean multiLang = false;
                    // Each entry of "multi_language" must be an object with a "language" string;
                    // multiLanguage is true only when the array is non-empty.
                    if (jsonobj.has("multi_language")) {
                        JSONArray multiLanguageJsonArray = jsonobj.getJSONArray("multi_language");
                        if (multiLanguageJsonArray.length() > 0) {
                            multiLang = true;
                            multiLanguageList = new ArrayList<String>();
                            for (int languageLoopIndex = 0; languageLoopIndex < multiLanguageJsonArray.length(); languageLoopIndex++) {
                                multiLanguageList.add(multiLanguageJsonArray.getJSONObject(languageLoopIndex).getString("language"));
                            }
                        }
                    }
                    ArrayList<Integer> dailyPageList = null;
                    boolean dailyFlag = false;
                    // "daily_page" is a comma list of pages and ranges, for example "1,3-5" gives
                    // [1, 3, 4, 5].
                    if (jsonobj.has("daily_page")) {
                        String dailyPage = jsonobj.getString("daily_page");
                        // A value with any character other than digits, commas or hyphens is
                        // ignored entirely.
                        if (dailyPage.matches("[0-9,-]+")) {
                            dailyPageList = new ArrayList<Integer>();
                            String[] seps = dailyPage.split(",");
                            for (int sepsLoopIndex = 0; sepsLoopIndex < seps.length; sepsLoopIndex++) {
                                if (-1 == seps[sepsLoopIndex].indexOf("-")) {
                                    dailyPageList.add(Integer.valueOf(seps[sepsLoopIndex]));
                                    continue;
                                }
                                // Parts with more than one hyphen split into three or more pieces
                                // and are skipped. A leading hyphen gives an empty first piece,
                                // and Integer.valueOf("") throws, which makes the whole parse
                                // null.
                                String[] ranges = seps[sepsLoopIndex].split("-");
                                if (2 == ranges.length) {
                                    int start = Integer.valueOf(ranges[0]);
                                    int end = Integer.valueOf(ranges[1]);
                                    // After this step start holds the larger bound and end the
                                    // smaller, so both "3-5" and "5-3" add 3, 4 and 5 in ascending
                                    // order.
                                    if (end >= start) {
                                        int tmp = start;
                                        start = end;
                                        end = tmp;
                                    }
                                    for (int rangeLoopIndex = end; rangeLoopIndex <= start; rangeLoopIndex++) {
                                        dailyPageList.add(Integer.valueOf(rangeLoopIndex));
                                    }
                                }
                            }
                            // dailyFlag is true only when at least one page was added.
                            dailyFlag = dailyPageList.size() > 0;
                        }
                    }
                    ArrayList<Integer> indexList = null;
                    ArrayList<Integer> dailyIndexList = null;
                    boolean isTocPage = false;
                    if (jsonobj.has("index_view")) {
                        JSONArray indexviews = jsonobj.getJSONArray("index_view");
                        if (indexviews.length() > 0) {
                            isTocPage = true;
                            indexList = new ArrayList<Integer>();
                            for (int indexviewsIndex = 0; indexviewsIndex < indexviews.length(); indexviewsIndex++) {
                                JSONObject indexView = indexviews.getJSONObject(indexviewsIndex);
                                // "link_page" is 1-based in the JSON and stored 0-based, so a
                                // value of 1 is stored as 0.
                                indexList.add(Integer.valueOf(indexView.getInt("link_page") - 1));
                                if (dailyFlag && indexView.has("daily_index") && indexView.getBoolean("daily_index")) {
                                    if (dailyIndexList == null) {
                                        dailyIndexList = new ArrayList<Integer>();
                                    }
                                    // The entry at position i marks the page pair 2i+1 and 2i+2;
                                    // for example position 0 gives 1 and 2, and position 2 gives 5
                                    // and 6. Only entries with daily_index true add a pair, and
                                    // only when daily pages exist.
                                    int pagePair = (indexviewsIndex + 1) * 2;
                                    dailyIndexList.add(Integer.valueOf(pagePair - 1));
                                    dailyIndexList.add(Integer.valueOf(pagePair));
                                }
                            }
                        }
                    }
                    // "landscape" gives 1 and "portrait" gives 2; a missing or other value gives
                    // 0.
                    int orientation = 0;
                    if (jsonobj.has("screen_orientation")) {
                        String orientationName = jsonobj.getString("screen_orientation");
                        if (orientationName != null) {
                            if (orientationName.equals("landscape")) {
                                orientation = 1;
                            } else if (orientationName.equals("portrait")) {
                                orientation = 2;
                            }
                        }
                    }
                    // Defaults used when keys are missing: format code 1 and 0 pages.
                    int contentFormat = jsonobj.has("content_format") ? contentFormatToCode(jsonobj.getString("content_format")) : 1;
                    int pageNum = jsonobj.has("number_of_pages") ? jsonobj.getInt("number_of_pages") : 0;
                    // Any binding_type other than "BoundOnTheLeftHandSide" gives 1; that value, or
                    // a missing key, gives 0.
                    int bindingType = jsonobj.has("binding_type")
                            && !jsonobj.getString("binding_type").equals("BoundOnTheLeftHandSide") ? 1 : 0;
                    // The default prefix is the four-character text "null", not a null reference,
                    // so paths built from it still contain a prefix.
                    String imagePrefix = jsonobj.has("image_prefix") ? jsonobj.getString("image_prefix") : "null";
                    String imageSuffix = jsonobj.has("image_suffix") ? jsonobj.getString("image_suffix") : "";
                    String textSuffix = jsonobj.has("text_suffix") ? jsonobj.getString("text_suffix") : "";
                    // Defaults: image and text suffixes are empty, and the JSON suffix is ".enc".
                    String jsonSuffix = jsonobj.has("json_suffix") ? jsonobj.getString("json_suffix") : ".enc";
                    int coverTitleFlag = 0;
                    // Only cover types 1, 2 and 3 are kept; other values become 0.
                    if (jsonobj.has("cover_type")) {
                        int type = jsonobj.getInt("cover_type");
                        if (1 == type) {
                            coverTitleFlag = 1;
                        } else if (2 == type) {
                            coverTitleFlag = 2;
                        } else if (3 == type) {
                            coverTitleFlag = 3;
                        }
                    }
                    int mediumWidth = jsonobj.has("medium_image_width") ? jsonobj.getInt("medium_image_width") : 0;
                    int mediumHeight = jsonobj.has("medium_image_height") ? jsonobj.getInt("medium_image_height") : 0;
                    int largeWidth = jsonobj.has("large_image_width") ? jsonobj.getInt("large_image_width") : 0;
                    int largeHeight = jsonobj.has("large_image_height") ? jsonobj.getInt("large_image_height") : 0;
                    contentsInfoList.add(new ContentsInfo(version, contentId, contentVersion, contentFormat, Boolean.valueOf(multiLang), multiLanguageList,
                            Boolean.valueOf(isTocPage), indexList, Boolean.valueOf(dailyFlag), dailyPageList, dailyIndexList, orientation, pageNum, bindingType,
                            imagePrefix, imageSuffix, textSuffix, jsonSuffix, coverTitleFlag, mediumWidth, mediumHeight, largeWidth, largeHeight, new Date()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // An info file with an empty issues array gives null, not an empty list.
        if (contentsInfoList.size() < 1) {
            return null;
        } else {
            return contentsInfoList;
        }
    }

    /**
     * New ids are added only while the cache holds fewer than 10000 entries; an id already present
     * can always be replaced.
     */
    public void cacheItem(boolean isPendingCache, MGOnlineContentsListItem item) {
        if (onlineItemCache.size() < 10000 || onlineItemCache.containsKey(item.contentsId)) {
            onlineItemCache.putTotalItem(item.contentsId, item, isPendingCache);
        }
    }

    /**
     * Pops the last entry; returns null when the stack is null or empty.
     */
    public MGLinkHistory popLinkHistory() {
        if (linkHistory != null && linkHistory.size() != 0) {
            MGLinkHistory history = linkHistory.get(linkHistory.size() - 1);
            linkHistory.remove(linkHistory.size() - 1);
            return history;
        } else {
            return null;
        }
    }

    /**
     * Adds a page link only when the stack is empty, or when the top entry is a page link (type 0)
     * for a different page. Repeated pushes of the same page, and pushes on top of a type-1 entry,
     * change nothing. Returns the new size, or -1 after clearLinkHistory.
     */
    public int pushLinkHistory(int page) {
        if (linkHistory == null) {
            return -1;
        }
        if (linkHistory.size() == 0) {
            linkHistory.add(MGLinkHistory.createPageLink(page));
        }
        else {
            MGLinkHistory last = linkHistory.get(linkHistory.size() - 1);
            if (last.type == 0 && page != last.page) {
                linkHistory.add(MGLinkHistory.createPageLink(page));
            }
        }
        return linkHistory.size();
    }

    /**
     * Always appends a new type-1 entry and returns the new size, or -1 when the stack is null.
     */
    public int addLinkHistory(int page) {
        if (linkHistory == null) {
            return -1;
        }
        else {
            MGLinkHistory history = new MGLinkHistory();
            history.type = 1;
            linkHistory.add(history);
            return linkHistory.size();
        }
    }

    /**
     * Always ends with a new empty list, whatever the previous state was.
     */
    public void resetLinkHistory() {
        if (linkHistory != null && linkHistory.size() > 0) {
            linkHistory.clear();
            linkHistory = null;
        }
        linkHistory = new ArrayList<MGLinkHistory>();
    }

    /**
     * Leaves linkHistory null, unlike resetLinkHistory.
     */
    public void clearLinkHistory() {
        if (linkHistory != null) {
            linkHistory.clear();
            linkHistory = null;
        }
    }

    /**
     * An empty list returns false without touching the database; the bookmark date is updated only
     * when the save succeeds.
     */
    public static boolean saveBookmarks(int target, MGDatabaseManager dm, String cId, ArrayList<BookMarkListItem> items) {
        if (items.isEmpty()) {
            return false;
        } else {
            boolean result = dm.saveBookmarks(target, cId, items);
            if (result) {
                dm.updateBookmarkDate(cId);
            }
            return result;
        }
    }

    /**
     * Uses the first item's title as the content id. An empty list returns true here, although
     * saveBookmarks itself returns false for an empty list.
     */
    public static boolean saveBookmarksType1(MGDatabaseManager dm, ArrayList<BookMarkListItem> items) {
        return items.size() > 0 ? saveBookmarks(1, dm, items.get(0).getTitle(), items) : true;
    }

    /**
     * Same as saveBookmarksType1 with target 2.
     */
    public static boolean saveBookmarksType2(MGDatabaseManager dm, ArrayList<BookMarkListItem> items) {
        return items.size() > 0 ? saveBookmarks(2, dm, items.get(0).getTitle(), items) : true;
    }

    /**
     * Returns the count of cached entries, read without a lock.
     */
    public int getCacheSize() {
        return onlineItemCache.getCachedCount();
    }

    /**
     * size() is read under the contents read lock.
     */
    public int getOnlineContentsCount() {
        contentsReadLock.lock();
        try {
            return onlineItemCache.size();
        } finally {
            contentsReadLock.unlock();
        }
    }

    /**
     * The id is copied into a new String before use; the replacement runs under the read lock, not
     * the write lock.
     */
    public static String replaceCachedItem(MGOnlineContentsListItem item) {
        contentsReadLock.lock();
        String contentsId;
        try {
            contentsId = new String(item.getContentsId());
            onlineItemCache.replaceCachedItem(contentsId, item);
        } finally {
            contentsReadLock.unlock();
        }
        return contentsId;
    }

    /**
     * Before a viewer opens a content, its item is put in the cache (as the store list and the web
     * viewer do when they open one), so the viewer finds it while the contents list changes. A null
     * id or an unknown content does nothing.
     */
    public static void prepareViewer(String contentsId) {
        if (contentsId == null) {
            return;
        }
        MGOnlineContentsListItem item = findItem(contentsId);
        // An item already in the cached map is left untouched.
        if (item != null && getDbItem(contentsId) == null) {
            replaceCachedItem(item);
        }
    }

    /**
     * Checks emptiness under the contents read lock.
     */
    public boolean isOnlineContentsEmpty() {
        contentsReadLock.lock();
        try {
            return onlineItemCache.isEmpty();
        } finally {
            contentsReadLock.unlock();
        }
    }

    /**
     * Returns the first instance stored for an equal string, so equal keys share one object.
     * Synchronized on this instance because HashMap is not thread-safe.
     */
    public synchronized String internString(String str) {
        String v = this.internedStrings.get(str);
        if (v != null) {
            return v;
        } else {
            this.internedStrings.put(str, str);
            return str;
        }
    }

    /**
     * Returns true only when every file checks out using the cache test; if any file is broken,
     * downloadRemaining is recomputed (when contentsInfo is given) and false is returned.
     */
    public static boolean downloadLicenseFilesLocked(MGLicense license, ContentsInfo contentsInfo, MGFileManager fm, boolean ignoreCache) {
        if (!isLicensePresent(license)) {
            return false;
        }
        // The nested synchronized(license) in downloadLicenseFilesAsync re-enters this monitor,
        // since Java monitors are reentrant.
        synchronized(license) {
            if (!downloadLicenseFilesAsync(license, contentsInfo, fm, ignoreCache, true)) {
                return false;
            }
            // Broken files were collected in brokenFiles by the check above.
            if (license.brokenFiles.size() > 0) {
                if (contentsInfo != null) {
                    updateDownloadRemaining(license, contentsInfo.contentFormat);
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Runs the stop-at-first-failure check, using refreshStoredFile instead of the cache test,
     * while holding the license monitor.
     */
    public static boolean downloadLicenseFilesSync(MGLicense license, ContentsInfo contentsInfo, MGFileManager fm) {
        synchronized(license) {
            return downloadLicenseFiles(license, contentsInfo, fm, false, false);
        }
    }

    /**
     * Like downloadLicenseFilesLocked but using refreshStoredFile on stored files. Its remaining
     * count uses the license's own format, not contentsInfo's.
     */
    public static boolean downloadLicenseFilesSimple(MGLicense license, ContentsInfo contentsInfo, MGFileManager fm) {
        if (!isLicensePresent(license)) {
            return false;
        }
        synchronized(license) {
            if (!downloadLicenseFilesAsync(license, contentsInfo, fm, false, false)) {
                return false;
            }
            // A missing info json alone does not count as broken once the contents info is known.
            if (contentsInfo != null && 1 == license.brokenFiles.size() && isInfoFileName(license.brokenFiles.get(0).fileName)) {
                license.brokenFiles.clear();
            }
            // Any other broken file sets downloadRemaining and fails the call.
            if (license.brokenFiles.size() > 0) {
                updateDownloadRemaining(license, license.contentFormat);
                return false;
            }
            return true;
        }
    }

    /**
     * Read under the license monitor, so it waits for a running check on the same license to
     * finish.
     */
    public static int getDownloadRemaining(MGLicense license) {
        synchronized (license) {
            return license.downloadRemaining;
        }
    }

    /**
     * Counts files that are not in brokenFiles and that isDownloadTarget accepts for the format.
     * Example for format 1: files a_001_large, a_001_medium and a_002_large, with a_002_large
     * broken, give 1. Broken entries are matched by file name.
     */
    public static void updateDownloadRemaining(MGLicense license, int contentFormat) {
        license.downloadRemaining = 0;
        for (MGDLFileItem item : license.fileItems) {
            boolean isBroken = false;
            for (MGDLFileItem brokenItem : license.brokenFiles) {
                if (item.fileName.equals(brokenItem.fileName)) {
                    isBroken = true;
                    break;
                }
            }
            if (!isBroken && isDownloadTarget(contentFormat, item.fileName)) {
                license.downloadRemaining++;
            }
        }
    }

    /**
     * Format 1 counts files whose name contains "_large"; the EPUB image formats count .jpeg,
     * .jpg, .png and .gif names in any case; format 11 counts .xhtml files. Other formats count
     * nothing.
     */
    public static boolean isDownloadTarget(int contentFormat, String fileName) {
        switch (contentFormat) {
            case 1:
                return fileName.indexOf("_large") != -1;
            case 6:
            case 8:
            case 9:
            case 12:
            case 13:
            case 14:
                String lowerName = fileName.toLowerCase();
                return lowerName.indexOf(".jpeg") != -1 || lowerName.indexOf(".jpg") != -1
                        || lowerName.indexOf(".png") != -1 || lowerName.indexOf(".gif") != -1;
            case 11:
                return fileName.toLowerCase().contains(".xhtml");
            default:
                return false;
        }
    }

    /**
     * Uses this manager's service id, key and file manager.
     */
    public MGLicense loadLicenseFor(String contentId, LoadLicenseSortMode mode) {
        return loadLicenseSorted(contentId, this.serviceId, this.serviceKey, this.fileManager, mode);
    }

    /**
     * Checks every file and does not stop at the first broken one, so brokenFiles ends up holding
     * all of them; returns false only for a null license.
     */
    public static boolean downloadLicenseFilesAsync(MGLicense license, ContentsInfo contentsInfo, MGFileManager fm, boolean ignoreCache, boolean useCacheCheck) {
        if (!isLicensePresent(license)) {
            return false;
        }
        synchronized(license) {
            if (!license.brokenFiles.isEmpty()) {
                license.brokenFiles.clear();
            }
            // -1 marks the remaining count as not yet computed until updateDownloadRemaining runs.
            license.downloadRemaining = -1;
            // Runs before the loop, so a broken layer jar is first in brokenFiles and already
            // appended to fileItems before iteration starts.
            verifyLayerJar(license, fm, ignoreCache);
            boolean hasDaily = hasDailyPages(contentsInfo);
            // The layer jar is skipped here because verifyLayerJar has already judged it.
            for (MGDLFileItem item : license.fileItems) {
                if (item.fileName.equals(license.layerJarFileName)) {
                    continue;
                }
                // With the cache test, an existing info file is always deleted and counted as
                // broken (see checkLicenseItem).
                if (useCacheCheck) {
                    checkLicenseItem(item, license, ignoreCache, hasDaily, contentsInfo, fm);
                    continue;
                }
                checkLicenseFileItem(license, item, contentsInfo, hasDaily, fm);
            }
        }
        return true;
    }

    /**
     * Unlike downloadLicenseFilesAsync, returns false at the first bad file, and stops at the
     * first info file, so files listed after it are not checked.
     */
    public static boolean downloadLicenseFiles(MGLicense license, ContentsInfo contentsInfo, MGFileManager fm, boolean ignoreCache, boolean useCacheCheck) {
        if (!isLicensePresent(license)) {
            return false;
        }
        if (!license.brokenFiles.isEmpty()) {
            license.brokenFiles.clear();
        }
        license.downloadRemaining = -1;
        verifyLayerJar(license, fm, ignoreCache);
        boolean hasDaily = hasDailyPages(contentsInfo);
        for (int index = 0; index < license.fileItems.size(); index++) {
            MGDLFileItem item = license.fileItems.get(index);
            if (item.fileName.equals(license.layerJarFileName)) {
                continue;
            }
            // When no ContentsInfo was given, it is loaded from the info file on disk; a missing
            // or unparsable file fails the call.
            if (isInfoFileName(item.fileName)) {
                if (contentsInfo == null) {
                    if (!fm.fileExists(license.contentId + File.separatorChar + item.fileName)) {
                        return false;
                    }
                    ArrayList<ContentsInfo> infoList = loadContentsInfoList(license.contentId, fm);
                    if (infoList == null || infoList.isEmpty()) {
                        return false;
                    }
                    contentsInfo = infoList.get(0);
                }
                // The info file ends the loop even when contentsInfo was passed in.
                break;
            }
            if (useCacheCheck ? !checkLicenseItem(item, license, ignoreCache, hasDaily, contentsInfo, fm)
                    : !checkLicenseFileItem(license, item, contentsInfo, hasDaily, fm)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A stored file must pass isCacheValid against the listed size (skipped when ignoreCache is
     * set); if it fails, it is deleted and recorded as broken. A missing file is handled by
     * checkLicenseFile.
     */
    public static boolean checkLicenseItem(MGDLFileItem item, MGLicense license, boolean ignoreCache, boolean hasDaily, ContentsInfo contentsInfo, MGFileManager fm) {
        String fileName = new StringBuilder(license.contentId).append(File.separatorChar).append(item.fileName).toString();
        if (fm.fileExists(fileName)) {
            // A stored info file is always deleted and marked broken on this path, whatever its
            // size.
            if (isInfoFileName(item.fileName)) {
                MGFileManager.deleteRecursively(fileName);
                license.brokenFiles.add(item);
                return false;
            }
            if (!ignoreCache && fm.isCacheValid(fileName, item.fileSize)) {
                return true;
            }
            MGFileManager.deleteRecursively(fileName);
            license.brokenFiles.add(item);
            return false;
        }
        return checkLicenseFile(license, item, fileName, contentsInfo, hasDaily);
    }

    /**
     * A stored file is judged by refreshStoredFile; an IOException counts as broken, and broken
     * files are deleted and recorded.
     */
    public static boolean checkLicenseFileItem(MGLicense license, MGDLFileItem item, ContentsInfo contentsInfo, boolean hasDaily, MGFileManager fm) {
        String fileName = new StringBuilder(license.contentId).append(File.separatorChar).append(item.fileName).toString();
        if (fm.fileExists(fileName)) {
            boolean broken;
            try {
                broken = !fm.refreshStoredFile(fileName, item.fileSize, false);
            } catch (IOException e) {
                e.printStackTrace();
                broken = true;
            }
            if (broken) {
                MGFileManager.deleteRecursively(fileName);
                license.brokenFiles.add(item);
                return false;
            }
            return true;
        }
        return checkLicenseFile(license, item, fileName, contentsInfo, hasDaily);
    }

    // Decides whether a file missing from storage must be downloaded again; with daily pages only listed pages may be missing.
    public static boolean checkLicenseFile(MGLicense license, MGDLFileItem item, String fileName, ContentsInfo contentsInfo, boolean hasDaily) {
        // Non-info files start out broken. Only with daily pages can a missing file whose page
        // number is listed pass.
        if (!isInfoFileName(item.fileName)) {
            boolean broken = true;
            if (hasDaily) {
                // Index names are tested first because "p_index_003" also starts with "p_", and
                // parsing "ind" as a page number would throw.
                String pageName = new StringBuilder().append(contentsInfo.imagePrefix).append("_").toString();
                String indexName = new StringBuilder().append(contentsInfo.imagePrefix).append("_index_").toString();
                try {
                    if (item.fileName.startsWith(indexName)) {
                        ArrayList<Integer> dailyIndexPages = contentsInfo.dailyIndexPages;
                        if (dailyIndexPages != null && dailyIndexPages.size() > 0) {
                            int length = indexName.length();
                            // The three characters after the prefix are the page number:
                            // "mag_index_003_large.jpg" gives 3, which passes if dailyIndexPages
                            // contains 3. A short name or non-digits throw and count as broken.
                            int pageNo = Integer.parseInt(item.fileName.substring(length, length + 3));
                            for (Integer num : contentsInfo.dailyIndexPages) {
                                if (pageNo == num.intValue()) {
                                    broken = false;
                                    break;
                                }
                            }
                        }
                    } else if (item.fileName.startsWith(pageName)) {
                        int length = pageName.length();
                        int pageNo = Integer.parseInt(item.fileName.substring(length, length + 3));
                        // Page files are matched against dailyPages; "mag_012_large.jpg" passes
                        // when 12 is listed.
                        for (Integer num : contentsInfo.dailyPages) {
                            if (pageNo == num.intValue()) {
                                broken = false;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    broken = true;
                }
            }
            // The "_dat" companion path is deleted and the item recorded for download.
            if (broken) {
                MGFileManager.deleteRecursively(fileName + "_dat");
                license.brokenFiles.add(item);
                return false;
            }
        } else if (contentsInfo == null) {
            MGFileManager.deleteRecursively(fileName + "_dat");
            license.brokenFiles.add(item);
            return false;
        }
        return true;
    }

    // Checks the layer jar against the sizes in the license; a broken or missing jar is queued for download first.
    public static void verifyLayerJar(MGLicense license, MGFileManager fileManager, boolean ignoreCache) {
        // Stays true, and nothing is queued, when the license names no layer jar or gives it size
        // 0.
        boolean layerOK = true;
        if (license.layerJarFileName != null && license.layerJarFileSize != 0L) {
            String layerJarPath = new StringBuilder(license.contentId).append(File.separatorChar).append(license.layerJarFileName).toString();
            // The jar's contents are inspected only when the stored file passes the size check;
            // otherwise it counts as broken.
            if (!ignoreCache && fileManager.isCacheValid(layerJarPath, license.layerJarFileSize)) {
                FileInputStream fileStream = null;
                JarInputStream jarStream = null;
                try {
                    fileStream = new FileInputStream(MGFileManager.resolveAbsolutePath(layerJarPath, false));
                    jarStream = new JarInputStream(fileStream);
                    layerOK = true;
                    JarEntry entry;
                    // Every jar entry must match a license file by name and size. An entry with no
                    // matching file, or with a size that is not known (getSize returns -1), fails;
                    // an empty jar passes.
                    while ((entry = jarStream.getNextJarEntry()) != null) {
                        layerOK = false;
                        for (int index = 0; index < license.fileItems.size(); index++) {
                            MGDLFileItem item = license.fileItems.get(index);
                            if (entry.getName().equals(item.getFileName())) {
                                layerOK = entry.getSize() == item.fileSize;
                                break;
                            }
                        }
                        if (!layerOK) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    layerOK = false;
                } finally {
                    if (jarStream != null) {
                        try {
                            jarStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (fileStream != null) {
                        try {
                            fileStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // A cache check that fails, or ignoreCache, marks the jar broken without opening
                // it.
                layerOK = false;
            }
            if (!layerOK) {
                MGFileManager.deleteRecursively(layerJarPath);
            }
        }
        if (layerOK) {
            return;
        }
        // The broken jar is appended to fileItems and put first in brokenFiles, so it comes first
        // in the download queue.
        MGDLFileItem layerItem = new MGDLFileItem(license.layerJarFileName, license.layerJarFileSize);
        license.fileItems.add(layerItem);
        license.brokenFiles.add(0, layerItem);
    }

    /**
     * dailyPages is dereferenced only after hasDailyPage is checked.
     */
    public static boolean hasDailyPages(ContentsInfo contentsInfo) {
        return contentsInfo != null && contentsInfo.hasDailyPage && contentsInfo.dailyPages.size() > 0;
    }

    public boolean checkLicenseFiles(MGLicense license) {
        return checkLicenseFiles(license, fileManager);
    }

    /**
     * Checks every listed file except those ending in the info file name. At the first failure the
     * content's jar file path is deleted and false is returned; a null license also gives false.
     */
    public boolean checkLicenseFiles(MGLicense license, MGFileManager fileManager) {
        if (license == null) {
            return false;
        }
        String directory = new StringBuilder(license.contentId).append(File.separatorChar).toString();
        String jarPath = new StringBuilder(directory).append(license.jarFileName).toString();
        boolean valid = true;
        for (MGDLFileItem item : license.fileItems) {
            try {
                String path = directory + item.fileName;
                // endsWith on INFOJSON_NAME also skips the aozora and wallpaper info files.
                if (!path.endsWith(INFOJSON_NAME)) {
                    valid = fileManager.refreshStoredFile(path, item.fileSize, false);
                }
            } catch (IOException e) {
                e.printStackTrace();
                valid = false;
            }
            if (!valid) {
                MGFileManager.deleteRecursively(jarPath);
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up a downloaded item under readLock; returns null when absent.
     */
    public MGDownloadedContentsListItem getDownloadedItem(String contentsId) {
        this.readLock.lock();
        try {
            return this.downloadedItems.get(contentsId);
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Values must be Double, as Gson produces for JSON numbers; any other type throws
     * ClassCastException. Each key is interned before use.
     */
    public void fillTagGroups(Map<String, Object> tagData, ArrayList<MGOnlineContentsListItem.TagGroupInfo> taglist) throws org.json.JSONException {
        for (String innerKey : tagData.keySet()) {
            String key = internString(innerKey);
            int count = ((Double) tagData.get(key)).intValue();
            taglist.add(new MGOnlineContentsListItem.TagGroupInfo(key, count));
        }
    }

    /**
     * These wrappers delegate to contentsV1Tool, which must be assigned first.
     */
    public UpdateDbResult updateDatabase(String contentsId, MGTaskManager.Cancellable task) {
        return contentsV1Tool.addAdvanceGetContents(contentsId, task);
    }

    public UpdateDbResult updateDatabaseCount(String contentsId, MGTaskManager.Cancellable task) {
        return contentsV1Tool.addTempContents(contentsId, task);
    }

    public UpdateDbResult updateDatabaseIncremental(String contentsId, MGTaskManager.Cancellable task) {
        return contentsV1Tool.addDownloadingContents(contentsId, task);
    }

    public UpdateDbResult updateDatabaseFull(String contentsId, MGTaskManager.Cancellable task, boolean clearDB, int score, List<String> excludeItems, ArrayList<String> recordingIds) {
        return contentsV1Tool.addV1ContentsRecordingIds(contentsId, false, task, clearDB, score, excludeItems, recordingIds);
    }

    public UpdateDbResult updateDatabaseList(String contentsId, MGTaskManager.Cancellable task, boolean clearDB, int score, ArrayList<String> returnIds) {
        return contentsV1Tool.addV1ContentsReturningIds(contentsId, false, task, clearDB, score, returnIds);
    }

    /**
     * These methods delegate to ppvManager, which must be assigned first.
     */
    public PpvRights getPpvRights() {
        return ppvManager.getCurrentPpvRights();
    }

    public void requestPpvRights(PpvManager.GetPpvRightsListener listener) {
        ppvManager.getPpvRights(listener);
    }

    public void postPpvRights(String providerUrl, String providerSubId, PpvManager.PostPpvRightsListener listener) {
        ppvManager.postPpvRights(providerUrl, providerSubId, listener);
    }

    public void deletePpvRights(int index, PpvManager.DeletePpvRightsListener listener) {
        ppvManager.deletePpvRights(index, listener);
    }

    public void requestPpvRentalRight(String contentsId, PpvManager.GetPpvRentalRightListener listener) {
        ppvManager.getPpvRentalRight2(contentsId, listener);
    }

    public void requestPpvRentalRightByIndex(int index, PpvManager.GetPpvRentalRightListener listener) {
        ppvManager.checkPpvRentalRight(index, listener);
    }

    public PpvRentalRight loadPpvRentalRight(String contentsId, String prefix) {
        return ppvManager.getCachedPpvRentalRight2(contentsId, prefix);
    }

    public PpvRentalRight fetchPpvRentalRight(String contentsId, String prefix) {
        return ppvManager.removePpvRentalRight(contentsId, prefix);
    }

    public void postPpvRentalRightSync(String contentsId, String prefix, String index, PpvManager.PostPpvRentalRightListener listener) {
        ppvManager.updatePpvRentalRight(contentsId, prefix, index, listener);
    }

    public void postPpvRentalRight(String contentsId, String prefix, String categoryId, PpvManager.PostPpvRentalRightListener listener) {
        ppvManager.postPpvRentalRight2(contentsId, prefix, categoryId, listener);
    }

    /**
     * The stored base index is one more than countBase; getPagePath prints it as the three-digit
     * group after the prefix.
     */
    public void setPageState(String pageBase, int countBase, int pageNumber, int direction) {
        this.pageBaseName = pageBase;
        this.pageIndexBase = countBase + 1;
        this.pageDirection = direction;
        this.pageCount = pageNumber;
    }

    /**
     * With pageCount 20: -1 gives 19, 5 gives 4, 0 gives -1, and anything above 20, such as 25,
     * gives 1. Throws IllegalStateException when no content is selected.
     */
    public int toFileIndex(int index) {
        ContentsInfo ci = getContentsInfo();
        if (ci == null) {
            throw new IllegalStateException("MGContentsManager:convertNativePageToFileSuffixNum ContentsInfo is null");
        }
        int lastPage = ci.pageCount;
        int result = 1;
        if (index < 0) {
            result = lastPage - 1;
        } else if (index <= lastPage) {
            result = index - 1;
        }
        return result;
    }

    /**
     * In look-inside mode the limit is the look-inside page count and the index is reduced by one
     * first. Negative indexes give 0; indexes up to the limit give limit - index - 1; larger ones
     * give limit - 1. With pageCount 10: 0 gives 9, 3 gives 6, 10 gives -1, 12 gives 9.
     */
    public int convertPageToSuffix(int index) {
        ContentsInfo ci = getContentsInfo();
        if (ci == null) {
            throw new IllegalStateException("MGContentsManager:convertNativePageToFileSuffixNum ContentsInfo is null");
        }
        int lastPage;
        if (ci.lookInside) {
            lastPage = this.getLookInsidePageCount();
            index--;
        } else {
            lastPage = ci.pageCount;
        }
        return index < 0 ? 0 : (index <= lastPage ? lastPage - index : lastPage) - 1;
    }

    /**
     * Clamps against pageCount; throws IllegalStateException when no content is selected.
     */
    public int convertPageIndex(int index) {
        ContentsInfo ci = this.getContentsInfo();
        if (ci == null) {
            throw new IllegalStateException("MGContentsManager:convertNativePageToFileSuffixNum ContentsInfo is null");
        }
        return clampPageIndex(index, ci.pageCount);
    }

    /**
     * Negative indexes give 1, indexes up to lastPage give index + 1, and larger ones give
     * lastPage - 1. With lastPage 10: -3 gives 1, 4 gives 5, 10 gives 11, 11 gives 9.
     */
    public static int clampPageIndex(int index, int lastPage) {
        return index >= 0 ? index > lastPage ? lastPage - 1 : 1 + index : 1;
    }

    /**
     * Returns -1 when nothing is selected or the range is still uninitialized.
     */
    public int getLookInsidePageCount() {
        ContentsInfo ci = this.getContentsInfo();
        if (ci == null) {
            return -1;
        }
        loadLookInsideInfo(ci, this.serviceId, this.serviceKey, this.fileManager);
        return getLookInsidePage(ci, 0);
    }

    /**
     * Both counters only ever rise: a page lower than the stored value is ignored.
     */
    public void updatePageProgress(String contentsId, int page) {
        MGOnlineContentsListItem item = findItem(contentsId);
        if (item == null) {
            return;
        }
        if (item.getLastPositionSafe() < page) {
            item.setLastPositionSafe(page);
        }
        if (item.getDownloadProgress() < page) {
            item.setDownloadProgressSafe(page);
        }
    }

    /**
     * Null is the only case rejected.
     */
    public static boolean isLicensePresent(MGLicense license) {
        return license != null;
    }

    /**
     * Uses the first ContentsInfo from the content's info file; a null id or a missing info file
     * gives false.
     */
    public boolean createLocalImageIfNecessary(String contentsId) {
        if (contentsId == null) {
            Log.e("PUBLIS", "MGContentsManager:createLocalImageIfNecessary contentId is null");
            return false;
        }
        ArrayList<ContentsInfo> list = loadContentsInfoList(contentsId, fileManager);
        if (list != null && !list.isEmpty()) {
            return createDummyAndLoadingImages(list.get(0));
        }
        Log.e("PUBLIS", "MGContentsManager:createLocalImageIfNecessary fail to get ContentsInfo for " + contentsId);
        return false;
    }

    /**
     * Only format 1 gets local images. Returns false when either dummy image fails, but a failure
     * on the loading images is only logged and the result stays true.
     */
    public boolean createDummyAndLoadingImages(ContentsInfo contentsInfo) {
        if (contentsInfo == null) {
            Log.e("PUBLIS", "MGContentsManager:createLocalImageIfNecessary contentsInfo is null");
            return false;
        }
        if (contentsInfo.contentFormat != 1) {
            return false;
        }
        boolean dummyCreated = false;
        // The medium dummy is made first; the large one is attempted only if it succeeded.
        String mediumPath = getPathForInfo(contentsInfo, "dummy_middle", true);
        if (mediumPath == null) {
            Log.e("PUBLIS", "MGContentsManager:createDummyImageIfNecessary fail to create path to middle dummy image");
        } else if (!this.createImageIfMissing(contentsInfo.mediumImageWidth, contentsInfo.mediumImageHeight, mediumPath, R.drawable.viewer_dummy)) {
            Log.e("PUBLIS", "MGContentsManager:createDummyImageIfNecessary fail to create middle dummy image");
        } else {
            String largePath = getPathForInfo(contentsInfo, "dummy_large", true);
            if (largePath == null) {
                Log.e("PUBLIS", "MGContentsManager:createDummyImageIfNecessary fail to create path to large dummy image");
            } else if (this.createImageIfMissing(contentsInfo.largeImageWidth, contentsInfo.largeImageHeight, largePath, R.drawable.viewer_dummy)) {
                dummyCreated = true;
            } else {
                Log.e("PUBLIS", "MGContentsManager:createDummyImageIfNecessary fail to create large dummy image");
            }
        }
        // Loading images are attempted only after both dummy images exist.
        if (!dummyCreated) {
            Log.e("PUBLIS", new StringBuilder("MGContentsManager:createLocalImageIfNecessary fail to create dummy image for ").append(contentsInfo.contentId).toString());
            return false;
        }
        boolean loadingCreated = false;
        String loadingMediumPath = getPathForInfo(contentsInfo, "loading_middle", true);
        if (loadingMediumPath == null) {
            Log.e("PUBLIS", "MGContentsManager:createLoadingImageIfNecessary fail to create path to middle loading image");
        } else if (!this.createImageIfMissing(contentsInfo.mediumImageWidth, contentsInfo.mediumImageHeight, loadingMediumPath, R.drawable.loading_middle)) {
            Log.e("PUBLIS", "MGContentsManager:createLoadingImageIfNecessary fail to create middle loading image");
        } else {
            String largeLoadingPath = getPathForInfo(contentsInfo, "loading_large", true);
            if (largeLoadingPath == null) {
                Log.e("PUBLIS", "MGContentsManager:createLoadingImageIfNecessary fail to create path to large loading image");
            } else if (!this.createImageIfMissing(contentsInfo.largeImageWidth, contentsInfo.largeImageHeight, largeLoadingPath, R.drawable.loading_middle)) {
                Log.e("PUBLIS", "MGContentsManager:createLoadingImageIfNecessary fail to create large loading image");
            } else {
                loadingCreated = true;
            }
        }
        if (!loadingCreated) {
            Log.e("PUBLIS", new StringBuilder("MGContentsManager:createLocalImageIfNecessary fail to create loading image for ").append(contentsInfo.contentId).toString());
        }
        return true;
    }

    /**
     * Synchronized on the manager, so two threads never write the same image at once. An existing
     * file counts as success without any size check. OutOfMemoryError from decoding or scaling
     * gives false.
     */
    public final synchronized boolean createImageIfMissing(int width, int height, String destPath, int drawableId) {
        if (fileManager.fileExists(destPath)) {
            return true;
        }
        boolean result;
        try {
            result = this.createImage(destPath, width, height, drawableId, false);
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * The width and height must be positive, since Bitmap.createScaledBitmap throws
     * IllegalArgumentException otherwise; decoding and scaling run before the try, so their errors
     * reach the caller. Any failure after that deletes the partial file.
     */
    public final boolean createImage(String destPath, int width, int height, int drawableId, boolean filter) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // inScaled false decodes at the drawable's own pixel size; RGB_565 uses two bytes per
        // pixel.
        bitmapOptions.inScaled = false;
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        System.gc();
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.context.getResources(), drawableId, bitmapOptions), width, height, filter);
        boolean compressed = false;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // The early return still runs the finally block, which deletes the target and logs
            // because compressed is false.
            if (!fileManager.ensureParentDirectory(destPath)) {
                Log.e("PUBLIS", "MGContentsManager:createImage fail to create parent directory");
                return false;
            }
            fos = new FileOutputStream(destPath);
            bos = new BufferedOutputStream(fos);
            // JPEG quality is 100; the scaled bitmap is recycled only after a successful write
            // attempt.
            compressed = resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            resizedBitmap.recycle();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            compressed = false;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    compressed = false;
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    compressed = false;
                }
            }
            if (!compressed) {
                MGFileManager.deleteRecursively(destPath);
                Log.e("PUBLIS", "MGContentsManager:createImage fail to create image file");
            }
        }
        return compressed;
    }

    /**
     * Converts the transaction's integer result with fromInteger, so unknown codes become
     * RESULT_NG. The optional GC also runs when the transaction throws.
     */
    public UpdateDbResult runDbTransaction(MGDatabaseManager.WriteTransactinableRunner run, boolean forceGc) {
        try {
            return UpdateDbResult.fromInteger(databaseManager.runWriteTransaction(run));
        } finally {
            if (forceGc) {
                System.gc();
            }
        }
    }

    /**
     * The runner gets an unmodifiable copy taken under readLock. It must not try to take
     * writeLock, because the read lock cannot be upgraded.
     */
    public int runOnDownloadedList(DownloadedListOperationRunner run) {
        this.readLock.lock();
        try {
            return run.run(Collections.unmodifiableList(new ArrayList<MGDownloadedContentsListItem>(this.downloadedItems.values())));
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * getOnlineContentsList takes the read lock again; a thread already holding a read lock may
     * re-acquire it.
     */
    public int runOnContentsList(ContentsListOperationRunner run) {
        contentsReadLock.lock();
        try {
            return run.run(getOnlineContentsList());
        } finally {
            contentsReadLock.unlock();
        }
    }

    /**
     * A thread holding the write lock may also take the read lock, so the nested lock in
     * getOnlineContentsList does not block.
     */
    public int runOnContentsListLocked(ContentsListOperationRunner run) {
        contentsWriteLock.lock();
        try {
            return run.run(getOnlineContentsList());
        } finally {
            contentsWriteLock.unlock();
        }
    }

    /**
     * Builds the unmodifiable snapshot on first use and reuses it until a mutator sets
     * cachedItemList to null.
     */
    public final List<MGOnlineContentsListItem> getOnlineContentsList() {
        contentsReadLock.lock();
        List<MGOnlineContentsListItem> result;
        try {
            if (cachedItemList != null) {
                result = cachedItemList;
            }
            else {
                cachedItemList = Collections.unmodifiableList(new ArrayList<MGOnlineContentsListItem>(onlineItemCache.values()));
                result = cachedItemList;
            }
        } finally {
            contentsReadLock.unlock();
        }
        return result;
    }

    /**
     * Returns null on an IOException or when the file manager returns null.
     */
    public static byte[] loadLicenseFile(String contentsId, MGFileManager fileManager) {
        StringBuilder path = new StringBuilder(contentsId).append(File.separatorChar).append(LICENSE_NAME);
        byte[] bytes;
        try {
            bytes = fileManager.readFileBytes(path.toString());
        } catch (IOException e) {
            e.printStackTrace();
            bytes = null;
        }
        return bytes;
    }

    // Tries the primary key, then an empty key, then the secondary key.
    public static byte[] decryptLicense(byte[] data, byte[] primary, byte[] secondary) {
        // Returns null only when every attempt returns null; a null secondary key skips the third
        // attempt.
        byte[] result = nativeDecryptLicense(data, primary);
        if (result == null) {
            result = nativeDecryptLicense(data, new byte[0]);
        }
        return result == null && secondary != null ? nativeDecryptLicense(data, secondary) : result;
    }

    /**
     * Implemented in native code; callers treat null as a failed decryption.
     */
    public static native byte[] nativeDecryptLicense(byte[] data, byte[] key);

    /**
     * Without contentsV2Tool the returned list stays empty with zero totals and an error is
     * logged.
     */
    public LightContentsList parseLightContentsList(byte[] data, MGTaskManager.Cancellable cancellable) {
        LightContentsList list = new LightContentsList();
        if (this.contentsV2Tool != null) {
            this.contentsV2Tool.parseLightContentsJson2(data, cancellable, list);
        } else {
            Log.e("PUBLIS", new StringBuilder("MGContentsManager:getLightContentsListAndTotalEntries() mContentsV2Tool = ").append(this.contentsV2Tool).toString());
        }
        return list;
    }

    /**
     * Returns null for a null or empty list, or on an IOException. Items are written back to back
     * with no count, so the reader must be told how many to read.
     */
    public byte[] serializeLightItems(List<MGLightContentsListItem> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream byteStream = null;
        ObjectOutputStream objectStream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            objectStream = new ObjectOutputStream(byteStream);
            for (MGLightContentsListItem item : list) {
                MGLightContentsListItem.writeToStream(objectStream, item);
            }
            objectStream.flush();
            return byteStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (objectStream != null) {
                try {
                    objectStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null for null data, a count below 1, or a stream header that cannot be read.
     */
    public List<MGLightContentsListItem> deserializeLightItems(byte[] data, int count) {
        if (data == null || count < 1) {
            return null;
        }
        List<MGLightContentsListItem> list = null;
        ByteArrayInputStream byteStream = null;
        ObjectInputStream objectStream = null;
        try {
            byteStream = new ByteArrayInputStream(data);
            objectStream = new ObjectInputStream(byteStream);
            list = readLightItems(objectStream, count);
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (objectStream != null) {
                try {
                    objectStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Items that fail to read are left out and reading continues, so the list can be shorter than
     * count.
     */
    public List<MGLightContentsListItem> readLightItems(ObjectInputStream stream, int count) {
        List<MGLightContentsListItem> list = new ArrayList<MGLightContentsListItem>();
        for (int index = 0; index < count; index++) {
            try {
                list.add(MGLightContentsListItem.readFromStream(stream, coverRenderer, databaseManager, contentsReadLock, contentsWriteLock));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Builds a light item wired to this manager's cover renderer, database manager and the shared
     * contents locks.
     */
    public MGLightContentsListItem createLightItem(String contentsId, String title, String titleKana, String subtitle, String authorName, int priority, Date releaseDate, Date expireDate, String purchaseType, final String coverUrl, long fileSize, String volume,
                                                   int typeCode, String issueSafe, String thumbnail, String numberRaw, boolean hasHistory, boolean isPurchased2, int sortOrder, ArrayList<MGOnlineContentsListItem.TagGroup> tagGroups, ArrayList<String> tags, String artist, String publisher, String series, int category, boolean hasPreview, String contentVersion, String bannerUrl, boolean allowsDownload) {
        return new MGLightContentsListItem(contentsId, title, titleKana, subtitle, authorName, priority, releaseDate, expireDate, purchaseType, coverUrl, fileSize, volume, typeCode, issueSafe, thumbnail, numberRaw, hasHistory, isPurchased2, sortOrder, tagGroups, tags, artist, publisher, series, category, hasPreview, this.coverRenderer, this.databaseManager, contentsReadLock, contentsWriteLock, contentVersion, bannerUrl, allowsDownload);
    }

    public Map<String, Object> parseResponse(MGConnectionManager.MGResponse response) {
        return contentsV2Tool.parseNewTitleResponse(response);
    }

    /**
     * Mutable holder for one parsed page of a light list: its items, total entries, total pages
     * and a cursor string.
     */
    public static class LightContentsList {
        public int totalEntries;
        public int totalPages;
        public String cursor;
        public final List<MGLightContentsListItem> items = new ArrayList<MGLightContentsListItem>();

        /**
         * The list is already empty at construction, so this clear has no effect.
         */
        public LightContentsList() {
            items.clear();
        }

        public List<MGLightContentsListItem> getItems() {
            return items;
        }

        public void addItems(List<MGLightContentsListItem> items) {
            this.items.addAll(items);
        }

        public int getTotalEntries() {
            return totalEntries;
        }

        public void setTotalEntries(int totalEntries) {
            this.totalEntries = totalEntries;
        }

        public int getTotalPages() {
            return this.totalPages;
        }

        public void setTotalPages(int totalPages) {
            this.totalPages = totalPages;
        }

        public String getCursor() {
            return this.cursor;
        }

        public void setCursor(String cursor) {
            this.cursor = cursor;
        }
    }

    /**
     * Callback that runs on the unmodifiable online list while a contents lock is held.
     */
    public interface ContentsListOperationRunner {
        int run(List<MGOnlineContentsListItem> contentsList);
    }

    /**
     * Callback that runs on a copied downloaded list while readLock is held.
     */
    public interface DownloadedListOperationRunner {
        int run(List<MGDownloadedContentsListItem> downloadedList);
    }

    /**
     * Order matters: the downloaded status is applied first, then setInitialStatus may override
     * it, and the listener is attached last. A null item gives false.
     */
    public boolean refreshOnlineContentsList(MGOnlineContentsListItem item, boolean checkDeletion, boolean safe) {
        if (item == null) {
            Log.w("PUBLIS", "MGContentsManager:refreshOnlineContentsList skip because item == null");
            return false;
        }
        setDownloadedStatus(item, checkDeletion, safe);
        setInitialStatus(item, safe);
        registerStatusListener(item);
        return true;
    }

    // Reloads the downloaded contents from the database.
    public int saveDownloadedList() {
        // Clearing and refilling under writeLock means readers never see a half-filled map; the
        // result is the loader's return value.
        writeLock.lock();
        try {
            downloadedItems.clear();
            return databaseManager.loadDownloadedContents(downloadedItems);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Always returns true, whatever the reload returned.
     */
    public boolean refreshDownloadedList() {
        saveDownloadedList();
        return true;
    }

    /**
     * The item is marked busy throughout. The database row and map entry are removed under
     * writeLock, but the files are deleted after it is released, so readers are not held up by
     * file I/O.
     */
    public void deleteDownloadedContents(String contentsId, DeletionTarget what) {
        MGOnlineContentsListItem item = findItem(contentsId);
        if (item != null) {
            item.setBusySafe(true);
        }
        writeLock.lock();
        try {
            databaseManager.deleteDownloadedContents(contentsId);
            downloadedItems.remove(contentsId);
        } finally {
            writeLock.unlock();
        }
        deleteFilesOf(contentsId, what);
        if (item != null) {
            item.setBusySafe(false);
        }
    }

    /**
     * KEEP_LICENSE deletes every file except the license; DELETE_ALL removes the whole content
     * directory.
     */
    public void deleteFilesOf(String contentsId, DeletionTarget what) {
        synchronized(deletionLock) {
            String prefix = contentsId + File.separatorChar;
            switch(what) {
                case KEEP_LICENSE:
                    // The pattern matches every string except exactly "license": "a_001.jpg"
                    // matches the first branch and "license.bak" the third, while "license" itself
                    // matches none.
                    MGFileManager.deleteByRegex(prefix, "^(?!license).*$|.+license.*|license.+");
                    break;
                case DELETE_ALL:
                    MGFileManager.deleteRecursively(prefix);
                    break;
            }
        }
    }

    public void deleteFile(String path) {
        MGFileManager.deleteRecursively(path);
    }

    /**
     * Removes only the license file of the content.
     */
    public void deleteLicenseFile(String contentsId) {
        MGFileManager.deleteRecursively(new StringBuilder(contentsId).append(File.separatorChar).append(LICENSE_NAME).toString());
    }

    /**
     * The item is marked busy before the task is queued and cleared when the task finishes. If the
     * executor rejects the task, the flag is cleared at once with the same setter kind.
     */
    public void deleteContentsAsync(final String contentsId, boolean safe) {
        if (contentsId == null) {
            return;
        }
        final MGOnlineContentsListItem item = findItem(contentsId);
        if (item != null) {
            if (safe) {
                item.setBusySafe(true);
            } else {
                item.setBusy(true);
            }
        }
        try {
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    MGContentsManager.this.deleteDownloadedContents(contentsId, DeletionTarget.DELETE_ALL);
                    if (item != null) {
                        item.setBusySafe(false);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
            if (item != null) {
                if (safe) {
                    item.setBusySafe(false);
                } else {
                    item.setBusy(false);
                }
            }
        }
    }

    /**
     * Only items present in downloadedItems are handled. Only an item in the
     * not-purchased-not-downloaded state gets a new status: a downloaded row gives
     * LOOKINSIDE_DOWNLOADED, a free or preview item gives PURCHASED_AND_DOWNLOADED, a free item
     * gives PURCHASED_AND_NODOWNLOADED, and anything else stays NOPURCHASED_NODOWNLOADED.
     */
    public void setDownloadedStatus(MGOnlineContentsListItem contentsListItem, boolean doDelete, boolean safe) {
        if (contentsListItem == null || !this.downloadedItems.containsKey(contentsListItem.contentsId)) {
            Log.w("PUBLIS", "MGContentsManager:setDownloadedStatus skip because item == null or not saved mDownloadContentsList");
            return;
        }
        MGDownloadedContentsListItem itemDat = this.downloadedItems.get(contentsListItem.contentsId);
        if (contentsListItem.isNotPurchasedNotDownloadedSafe()) {
            ContentsListStatus.ContentsStatus dbStatus;
            if (itemDat != null && itemDat.downloaded) {
                dbStatus = ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED;
            } else if (itemDat != null && (contentsListItem.isFreeSafe() || contentsListItem.hasPreview())) {
                dbStatus = ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED;
            } else if (contentsListItem.isFreeSafe()) {
                dbStatus = ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED;
            } else {
                dbStatus = ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED;
            }
            if (safe) {
                contentsListItem.setContentsStatus(dbStatus);
            } else {
                contentsListItem.setContentsStatusRaw(dbStatus);
            }
        }
        // The state is checked again after the update, so only items still not purchased and not
        // downloaded have their files deleted, and that happens in the background.
        if (doDelete && itemDat != null && contentsListItem.isNotPurchasedNotDownloadedSafe()) {
            deleteContentsAsync(contentsListItem.contentsId, safe);
        }
    }

    /**
     * Sets the issue value on every copy of the item (main, saved, prefetched, cached, pending)
     * and then in the database, all under the write lock; the snapshot list is dropped.
     */
    public void setItemValue(final String contentId, final String itemValue) {
        contentsWriteLock.lock();
        try {
            onlineItemCache.applyToMaps(new OnlineContentsItemCache.CacheOperator() {
                @Override
                public void apply(Map<String, MGOnlineContentsListItem> total, Map<String, MGOnlineContentsListItem> saved) {
                    if (total != null) {
                        MGOnlineContentsListItem item = total.get(contentId);
                        if (item != null) {
                            item.setIssue(itemValue);
                        }
                    }
                    if (saved != null) {
                        MGOnlineContentsListItem item = saved.get(contentId);
                        if (item != null) {
                            item.setIssue(itemValue);
                        }
                    }
                    MGOnlineContentsListItem item = onlineItemCache.getPrefetchedItem(contentId);
                    if (item != null) {
                        item.setIssue(itemValue);
                    }
                    MGOnlineContentsListItem cachedItem = onlineItemCache.getCachedItem(contentId);
                    if (cachedItem != null) {
                        cachedItem.setIssue(itemValue);
                    }
                    MGOnlineContentsListItem pendingItem = onlineItemCache.getPendingItem(contentId);
                    if (pendingItem != null) {
                        pendingItem.setIssue(itemValue);
                    }
                    MGContentsManager.cachedItemList = null;
                    MGContentsManager.this.databaseManager.updateIssue(contentId, itemValue);
                }
            });
        } finally {
            contentsWriteLock.unlock();
        }
    }

    /**
     * A null date means not purchased. On a purchase the item is placed in the main map (and the
     * saved map when it has items) and removed from the cached and pending maps; the flag, date
     * and type code are then set on both copies and written back to the database.
     */
    public void setContentPurchasedDate(final String contentsId, final Date purchasedDate) {
        contentsWriteLock.lock();
        try {
            onlineItemCache.applyToMaps(new OnlineContentsItemCache.CacheOperator() {
                @Override
                public void apply(Map<String, MGOnlineContentsListItem> total, Map<String, MGOnlineContentsListItem> saved) {
                    boolean purchased = purchasedDate != null;
                    MGOnlineContentsListItem item;
                    MGOnlineContentsListItem totalItem;
                    // When saved items exist the search starts in the saved map; otherwise it
                    // starts in the main map. Either way it falls back to the prefetched, cached
                    // and pending maps, and returns after logging if all miss.
                    if (onlineItemCache.hasSavedItems()) {
                        item = saved.get(contentsId);
                        if (item == null) {
                            item = onlineItemCache.getPrefetchedItem(contentsId);
                        }
                        if (item == null) {
                            item = onlineItemCache.getCachedItem(contentsId);
                        }
                        if (item == null) {
                            item = onlineItemCache.getPendingItem(contentsId);
                        }
                        if (item == null) {
                            Log.e("PUBLIS",
                                    new StringBuilder("MGContentsManager:setContentPurchasedDate() error end. There is no read-target-item in mSavedOnlineContentsItemList, mItempItemCache and mDownloadingItemCache. cid = ")
                                    .append(contentsId).toString());
                            return;
                        }
                        totalItem = total.get(contentsId);
                        if (totalItem == null) {
                            totalItem = item;
                        }
                        if (purchased) {
                            saved.put(contentsId, item);
                            total.put(contentsId, totalItem);
                            onlineItemCache.removeCachedItem(contentsId);
                            onlineItemCache.removePendingItem(contentsId);
                        }
                    } else {
                        MGOnlineContentsListItem found = total.get(contentsId);
                        if (found == null) {
                            found = onlineItemCache.getPrefetchedItem(contentsId);
                        }
                        if (found == null) {
                            found = onlineItemCache.getCachedItem(contentsId);
                        }
                        item = found == null ? onlineItemCache.getPendingItem(contentsId) : found;
                        if (item == null) {
                            Log.e("PUBLIS",
                                    new StringBuilder("MGContentsManager:setContentPurchasedDate error end. There is no read-target-item in mTotalOnlineContentsItemList, mItempItemCache and mDownloadingItemCache. cid=")
                                    .append(contentsId).toString());
                            return;
                        }
                        if (purchased) {
                            total.put(contentsId, item);
                            onlineItemCache.removeCachedItem(contentsId);
                            onlineItemCache.removePendingItem(contentsId);
                        }
                        totalItem = item;
                    }
                    // A downloadable item gets type code 2; any other item keeps its own code.
                    int purchaseType = item.allowsDownload() ? 2 : item.getTypeCode();
                    int totalPurchaseType = !totalItem.allowsDownload() ? totalItem.getTypeCode() : 2;
                    item.setPurchasedSafe(purchased);
                    item.setDate(purchasedDate);
                    item.setTypeCode(purchaseType);
                    totalItem.setPurchasedSafe(purchased);
                    totalItem.setDate(purchasedDate);
                    totalItem.setTypeCode(totalPurchaseType);
                    MGContentsManager.cachedItemList = null;
                    MGOnlineContentsListItemForDBStore store = new MGOnlineContentsListItemForDBStore().setFromItem(item);
                    MGOnlineContentsListItemForDBStore totalStore = new MGOnlineContentsListItemForDBStore().setFromItem(totalItem);
                    try {
                        // A row is updated when it already exists or the item was purchased, so a
                        // non-purchase never creates rows.
                        if (MGContentsManager.this.databaseManager.hasTotalItem(contentsId) || purchased) {
                            MGContentsManager.this.databaseManager.updateTotalItem(totalStore);
                        }
                        if (MGContentsManager.this.databaseManager.hasSavedItem(contentsId) || purchased) {
                            MGContentsManager.this.databaseManager.updateSavedItem(store);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Log.e("PUBLIS", "MGContentsManager:setContentPurchasedDate error end. catch exception");
                    }
                }
            });
        } finally {
            contentsWriteLock.unlock();
        }
    }

    /**
     * The prefetched copy is kept but marked not free and undated; cached, pending and main
     * entries are removed, and the snapshot is dropped.
     */
    public void removeOnlineContentsListItem(String contentsId) {
        if (contentsId == null) {
            Log.e("PUBLIS", "MGContentsManager:removeOnlineContentsListItem() contentId is null.");
            return;
        }
        contentsWriteLock.lock();
        try {
            MGOnlineContentsListItem item = onlineItemCache.getPrefetchedItem(contentsId);
            if (item != null) {
                item.setFreeSafe(false);
                item.setDate((Date) null);
            }
            if (onlineItemCache.getCachedItem(contentsId) != null) {
                onlineItemCache.removeCachedItem(contentsId);
            }
            if (onlineItemCache.getPendingItem(contentsId) != null) {
                onlineItemCache.removePendingItem(contentsId);
            }
            if (onlineItemCache.get(contentsId) != null) {
                onlineItemCache.remove(contentsId);
            }
            cachedItemList = null;
        } finally {
            contentsWriteLock.unlock();
        }
    }

    /**
     * Restores the main map from the saved one under the write lock; the snapshot list is not
     * dropped here, unlike resetCacheAndList.
     */
    public void clearOnlineCache() {
        contentsWriteLock.lock();
        try {
            onlineItemCache.restoreTotalFromSaved();
        } finally {
            contentsWriteLock.unlock();
        }
    }

    /**
     * Same restore as clearOnlineCache using reloadTotalFromSaved, followed by dropping the
     * snapshot list.
     */
    public void resetCacheAndList() {
        contentsWriteLock.lock();
        try {
            onlineItemCache.reloadTotalFromSaved();
            cachedItemList = null;
        } finally {
            contentsWriteLock.unlock();
        }
    }

    /**
     * Returns the value saved in the database, not the listLastUpKey field, which is only written
     * by saveListLastUpKey.
     */
    public String getListLastUpKey() {
        synchronized(stateLock) {
            return databaseManager.getSettingValue("LIST_LASTUP");
        }
    }

    /**
     * Only updates the in-memory key; saveListLastUpKey persists it.
     */
    public void setListLastUpKey(String name) {
        synchronized(stateLock) {
            listLastUpKey = name;
        }
    }

    /**
     * Empties the cached entries under the write lock.
     */
    public void clearCache() {
        contentsWriteLock.lock();
        try {
            onlineItemCache.evictAllCached();
        } finally {
            contentsWriteLock.unlock();
        }
    }

    /**
     * These three methods take no contents lock themselves.
     */
    public void evictFromCache(String contentsId) {
        onlineItemCache.copyCachedToSaved(contentsId);
    }

    /**
     * Removes the entry without taking writeLock.
     */
    public void removeDownloaded(String contentsId) {
        this.downloadedItems.remove(contentsId);
    }

    public void removeCachedItem(String contentsId) {
        onlineItemCache.moveCachedToSaved(contentsId);
    }

    public void unlinkCacheItem(String contentsId) {
        onlineItemCache.movePendingToSaved(contentsId);
    }

    /**
     * Stores the array under key, replacing any earlier one.
     */
    public void putSubContents(String key, MGOnlineContentsListItem.V2StyleSubContents[] subContentsList) {
        v2SubContentsCache.put(key, subContentsList);
    }

    /**
     * Keeps only the prefetched items whose ids are in the list; ids that are not prefetched are
     * dropped, and an empty list clears the prefetched map.
     */
    public void reduceItemCache(List<String> remainContentIdList) {
        if (remainContentIdList == null) {
            Log.e("PUBLIS", "MGContentsManager:reduceAdvanceGetItemCache remainContentIdList is null");
            return;
        }
        contentsWriteLock.lock();
        try {
            Map<String, MGOnlineContentsListItem> remainMap = new HashMap<String, MGOnlineContentsListItem>();
            for (String remainContentId : remainContentIdList) {
                MGOnlineContentsListItem advanceItem = onlineItemCache.getPrefetchedItem(remainContentId);
                if (advanceItem == null) {
                    continue;
                }
                remainMap.put(remainContentId, advanceItem);
            }
            onlineItemCache.clearPrefetchedItems();
            onlineItemCache.addPrefetchedItems(remainMap);
        } finally {
            contentsWriteLock.unlock();
        }
    }

    /**
     * Trims only when the union of current prefetched ids and the given ids exceeds 200. Example:
     * 150 prefetched plus 80 given, with 30 overlapping, makes 200, so nothing is trimmed. The
     * nested write-lock call inside reduceItemCache is reentrant.
     */
    public void reduceItemCacheIfNecessary(List<String> remainContentIdList) {
        if (remainContentIdList == null) {
            Log.e("PUBLIS", "MGContentsManager:reduceAdvanceGetItemCacheIfNecessary remainContentIdList is null");
            return;
        }
        contentsWriteLock.lock();
        try {
            Set<String> target = new HashSet<String>();
            target.addAll(onlineItemCache.getPrefetchedKeys());
            target.addAll(remainContentIdList);
            // The write lock taken above is still released in the finally block after this early
            // return.
            if (target.size() <= 200) {
                return;
            }
            reduceItemCache(remainContentIdList);
        } finally {
            contentsWriteLock.unlock();
        }
    }

    /**
     * Returns null for null input or on any failure, including missing required fields or fields
     * of the wrong type. A missing content_version leaves contentVersion null, and MGLicense's
     * constructor then throws, so that also yields null.
     */
    public static MGLicense parseLicense(byte[] source) {
        if (source == null) {
            return null;
        }
        try {
            Gson gson = new Gson();
            List mapList;
            // A top-level JSON array is read first; if the data is a single object instead, Gson
            // throws JsonSyntaxException and the object is wrapped in a one-element list.
            try {
                mapList = (List) gson.fromJson(new InputStreamReader(new ByteArrayInputStream(source)), listType);
            } catch (JsonSyntaxException e) {
                mapList = Collections.singletonList(gson.fromJson(new InputStreamReader(new ByteArrayInputStream(source)), Map.class));
            }
            if (mapList.size() > 0) {
                Map map = (Map) mapList.get(0);
                String version = (String) map.get("version");
                Map licenseDetail = (Map) map.get("agreement");
                String contentId = (String) licenseDetail.get("content_id");
                String key = (String) licenseDetail.get("key");
                // Gson turns a nested object into a map, whose toString uses "="; replacing it
                // gives, for example, "{a:1.0}" from {"a":1}.
                String permission = licenseDetail.containsKey("permission") ? licenseDetail.get("permission").toString().replace('=', ':') : null;
                String type = (String) licenseDetail.get("content_type");
                String urlPrefix = (String) licenseDetail.get("url_prefix");
                String date = licenseDetail.containsKey("datetime") ? (String) licenseDetail.get("datetime") : null;
                // Gson reads numbers as Double; for example 105 is formatted as "1.0.5".
                String contentVersion = licenseDetail.containsKey("content_version")
                        ? formatVersion(((Double) licenseDetail.get("content_version")).intValue(), (Pattern) null) : null;
                int contentFormat = licenseDetail.containsKey("content_format") ? contentFormatToCode((String) licenseDetail.get("content_format")) : 1;
                String jarFileName = (String) licenseDetail.get("jar_file_name");
                // Sizes come through as Double and are truncated to int, so sizes above
                // Integer.MAX_VALUE do not survive.
                int jarFileSize = ((Double) licenseDetail.get("jar_file_size")).intValue();
                String layerJarFileName;
                long layerJarFileSize;
                if (licenseDetail.containsKey("layer_jar_file_name")) {
                    layerJarFileName = (String) licenseDetail.get("layer_jar_file_name");
                    // An empty layer jar name gives size 0, which makes verifyLayerJar skip the
                    // jar.
                    layerJarFileSize = layerJarFileName.length() != 0 ? ((Double) licenseDetail.get("layer_jar_file_size")).intValue() : 0L;
                } else {
                    layerJarFileSize = 0L;
                    layerJarFileName = null;
                }
                ArrayList<MGDLFileItem> fileItems = new ArrayList<MGDLFileItem>();
                ArrayList contentList = (ArrayList) map.get("contents");
                for (int pos = 0; pos < contentList.size(); pos++) {
                    Map fileMap = (Map) contentList.get(pos);
                    fileItems.add(new MGDLFileItem((String) fileMap.get("content_file_name"),
                            ((Double) fileMap.get("content_file_size")).intValue()));
                }
                return new MGLicense(version, contentId, key, permission, type, urlPrefix, date, contentVersion, contentFormat, jarFileName, jarFileSize, layerJarFileName, layerJarFileSize, fileItems);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a wrapper object, puts its "license" object in a one-element list, serialises it back
     * to JSON and hands that to parseLicense. Returns null on any failure.
     */
    public static MGLicense parseLicenseFromJson(byte[] source, String contentsId) {
        MGLicense license = null;
        if (source == null) {
            return null;
        }
        try {
            Gson gson = new Gson();
            Map map = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(source)), Map.class);
            String purchasedDate = (String) map.get("purchased_date");
            Map licenseMap = (Map) map.get("license");
            ArrayList<Object> mapList = new ArrayList<Object>();
            mapList.add(licenseMap);
            license = parseLicense(gson.toJson(mapList, listType).getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return license;
    }

    /**
     * Returns true only when import succeeded and isDeleteJson is set, after deleting all three
     * info file names; a successful import with isDeleteJson false returns false.
     */
    public static boolean importLicense(String contentsId, MGFileManager fileManager, MGDatabaseManager databaseManager, String serviceId, String serviceKey, boolean isDeleteJson) {
        byte[] data = loadInfoJson(contentsId, fileManager);
        if (data != null && importContentsInfo(data, databaseManager, fileManager, serviceId, serviceKey) && isDeleteJson) {
            MGFileManager.deleteRecursively(new StringBuilder(contentsId).append(File.separatorChar).append(INFOJSON_NAME).toString());
            MGFileManager.deleteRecursively(new StringBuilder(contentsId).append(File.separatorChar).append(INFOJSON_NAME_AOZORA).toString());
            MGFileManager.deleteRecursively(new StringBuilder(contentsId).append(File.separatorChar).append(INFOJSON_NAME_WALLPAPER).toString());
            return true;
        }
        return false;
    }

    /**
     * Nothing is written if any listed content has no readable license. Otherwise every entry is
     * stored with the license's version string in place of the info file's version.
     */
    public static boolean importContentsInfo(byte[] data, MGDatabaseManager databaseManager, MGFileManager fileManager, String serviceId, String serviceKey) {
        ArrayList<ContentsInfo> list = parseContentsInfo(data);
        if (list == null) {
            return false;
        }
        ArrayList<ContentsInfo> convertedList = new ArrayList<ContentsInfo>();
        for (ContentsInfo contentsInfo : list) {
            MGLicense license = loadLicenseSorted(contentsInfo.contentId, serviceId, serviceKey, fileManager, LoadLicenseSortMode.NONE);
            if (license == null) {
                Log.e("PUBLIS", "MGContentsManager:addContentInfo() license == null");
                return false;
            }
            convertedList.add(new ContentsInfo(contentsInfo.version, contentsInfo.contentId, license.getVersionString(), contentsInfo.contentFormat, contentsInfo.multiLanguage, contentsInfo.languages, contentsInfo.hasIndexView, contentsInfo.indexPages, contentsInfo.hasDailyPage,
                    contentsInfo.dailyPages, contentsInfo.dailyIndexPages, contentsInfo.orientation, contentsInfo.pageCount, contentsInfo.bindingType, contentsInfo.imagePrefix, contentsInfo.imageSuffix, contentsInfo.textSuffix, contentsInfo.jsonSuffix, contentsInfo.coverType, contentsInfo.mediumImageWidth, contentsInfo.mediumImageHeight,
                    contentsInfo.largeImageWidth, contentsInfo.largeImageHeight, contentsInfo.createdDate));
        }
        return databaseManager.addContentsInfoList(convertedList);
    }

    // The file manager is not used; the path is only joined with its suffix.
    public static String joinPath(String path, String suffix, MGFileManager fileManager) {
        return new StringBuilder(path).append(suffix).toString();
    }

    /**
     * Absolute path of a named file in the content's directory; null info gives null.
     */
    public static String getPathForInfo(ContentsInfo info, String name, boolean create) {
        if (info == null) {
            return null;
        }
        return MGFileManager.resolveAbsolutePath(info.contentId + File.separatorChar + name, create);
    }

    /**
     * The number is zero-padded to three digits before matching: 105 gives "1.0.5", 1203 gives
     * "12.0.3", and 5 gives "0.0.5". A negative number such as -5 becomes "-05", which does not
     * match, so null is returned.
     */
    public static String formatVersion(int versionNumber, Pattern pattern) {
        Matcher matcher = (pattern == null ? getSuffixPattern() : pattern).matcher(String.format("%03d", Integer.valueOf(versionNumber)));
        if (matcher.matches() && matcher.groupCount() >= 3) {
            StringBuilder builder = new StringBuilder(matcher.group(1));
            for (int group = 2; group < 4; group++) {
                builder.append('.');
                builder.append(matcher.group(group));
            }
            return builder.toString();
        }
        return null;
    }

    /**
     * Inverse of formatVersion: "1.0.5" gives 105 and "12.0.3" gives 1203. A null argument throws
     * NullPointerException, and a non-numeric part throws NumberFormatException.
     */
    public static int parseVersionNumber(String version) {
        return Integer.parseInt(version.replaceAll("\\.", ""));
    }

    public void notifyMoveToNewDb() {
        ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.observerType = ObserverNotificationInfo.ObserverType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB_OBSERVER;
        // Observable only delivers after setChanged; notifyObservers then calls each observer on
        // the calling thread.
        this.setChanged();
        this.notifyObservers(info);
    }

    public void notifyBookShelfUpdate(UpdateBookShelfNotificationType type,
                                      MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result result) {
        ObserverNotificationInfo.BookShelfUpdateInfo updateInfo = new ObserverNotificationInfo.BookShelfUpdateInfo(type,
                result);
        ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.observerType = ObserverNotificationInfo.ObserverType.BOOKSHELF_UPDATE_OBSERVER;
        info.bookShelfUpdateInfo = updateInfo;
        this.setChanged();
        this.notifyObservers(info);
    }

    public void notifyOfflineBookshelfUpdate(String contentsId) {
        ObserverNotificationInfo.OfflineBookShelfUpdateInfo updateInfo = new ObserverNotificationInfo.OfflineBookShelfUpdateInfo(contentsId);
        ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.observerType = ObserverNotificationInfo.ObserverType.OFFLINE_BOOKSHELF_UPDATE_OBSERVER;
        info.offlineBookShelfUpdateInfo = updateInfo;
        this.setChanged();
        this.notifyObservers(info);
    }

    public void notifyContentListReceived(boolean isForegroundArrived, boolean isNew, boolean isJournal, boolean update, int score) {
        ObserverNotificationInfo.ContentsListReceivedInfo listReceivedInfo = new ObserverNotificationInfo.ContentsListReceivedInfo(isForegroundArrived, isNew, isJournal, update, score);
        ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.observerType = ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER;
        info.contentsListReceivedInfo = listReceivedInfo;
        this.setChanged();
        this.notifyObservers(info);
    }

    public void notifyContentsStatusChanged(String contentsId, ContentsListStatus.ContentsStatus status) {
        ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.observerType = ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER;
        info.contentsStatusInfo = new ObserverNotificationInfo.ContentsStatusInfo();
        ObserverNotificationInfo.ContentsStatusInfo statusInfo = info.contentsStatusInfo;
        statusInfo.contentsKey = contentsId;
        statusInfo.contentsStatus = status;
        this.setChanged();
        this.notifyObservers(info);
    }

    public void notifyUpdateSubscriptionInfo(List<String> cidList) {
        ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.observerType = ObserverNotificationInfo.ObserverType.UPDATE_SUBSCRIPTION_INFO_OBSERVER;
        info.updateSubscriptionInfo = new ObserverNotificationInfo.UpdateSubscriptionInfo();
        info.updateSubscriptionInfo.subscriptionIds = cidList;
        this.setChanged();
        this.notifyObservers(info);
    }

    /**
     * A free item is first marked purchased. A purchased-and-downloaded item then gets
     * PURCHASED_AND_DOWNLOADED; otherwise, unless a download or look-inside state is in progress,
     * a free item that is not available gets PURCHASED_AND_NODOWNLOADED and any other gets
     * NOPURCHASED_NODOWNLOADED.
     */
    public void setInitialStatus(MGOnlineContentsListItem item, boolean safe) {
        if (item == null) {
            Log.w("PUBLIS", "MGContentsManager:setInitialStatus skip because item == null");
            return;
        }
        if (item.isFreeSafe()) {
            if (safe) {
                item.setPurchasedSafe(true);
            }
            else {
                item.setPurchased(true);
            }
        }
        if (item.isPurchasedAndDownloaded()) {
            if (safe) {
                item.setContentsStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED);
            }
            else {
                item.setContentsStatusRaw(ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED);
            }
        }
        else if (item.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
            @Override
            public boolean check(MGOnlineContentsListItem item) {
                // Items in a downloading, queued, waiting or look-inside-downloaded state keep
                // their status.
                ContentsListStatus.ContentsStatus status = item.getContentsStatusSafe();
                return status != ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED
                        && status != ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING
                        && status != ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING
                        && status != ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING
                        && status != ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING
                        && status != ContentsListStatus.ContentsStatus.DOWNLOAD_WAITING
                        && status != ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING
                        && status != ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING
                        && status != ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING
                        && status != ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING;
            }
        })) {
            if (item.isFreeSafe() && !item.isAvailable()) {
                if (safe) {
                    item.setContentsStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED);
                }
                else {
                    item.setContentsStatusRaw(ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED);
                }
            } else if (safe) {
                item.setContentsStatus(ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED);
            } else {
                item.setContentsStatusRaw(ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED);
            }
        }
    }

    public enum UpdateBookShelfNotificationType {
        UPDATE_START,
        UPDATE_END
    }

    enum GetContentsResult {
        RESULT_OK,
        RESULT_CONTENT_EMPTY,
        RESULT_NG,
        RESULT_CANCEL
    }

    public enum LookInsideType {
        PERMISSION_TYPE,
        NO_PERMISSION_TYPE,
        ERROR
    }

    public enum DeletionTarget {
        DELETE_ALL,
        KEEP_LICENSE
    }

    public enum LoadLicenseSortMode {
        SORT_FULL,
        SORT_MINIMAL,
        NONE
    }

    enum UpdateDbResult {
        RESULT_OK,
        RESULT_OK_RECEIVE_CONTENT_EMPTY,
        RESULT_NG,
        RESULT_CANCEL;

        /** The integer of a result; fromInteger reads it back. */
        public static int toCode(UpdateDbResult result) {
            return result.ordinal();
        }

        /**
         * Maps an ordinal back to a result: 3 gives RESULT_CANCEL, and out-of-range values such as
         * 7 give RESULT_NG.
         */
        public static UpdateDbResult fromInteger(int x) {
            UpdateDbResult[] vals = values();
            if (x >= 0 && x < vals.length) {
                return vals[x];
            }
            Log.e("PUBLIS", "MGContentsManager:UpdateDbResult valueOf failed input=" + x);
            return RESULT_NG;
        }

        /**
         * Gives the same value as ordinal(), but null gives -1 instead of throwing.
         */
        public static int toInteger(UpdateDbResult x) {
            UpdateDbResult[] vals = values();
            for (int i = 0; i < vals.length; ++i) {
                if (vals[i] == x) {
                    return i;
                }
            }
            Log.e("PUBLIS", "MGContentsManager:UpdateDbResult getIntegerValue failed input=" + x);
            return -1;
        }
    }

    /**
     * One file listed in a license: its name relative to the content directory and its expected
     * size in bytes.
     */
    public static class MGDLFileItem implements Serializable {
        public static final long serialVersionUID = 1L;
        public volatile String fileName;
        public volatile long fileSize;

        public MGDLFileItem(String fileName, long fileSize) {
            this.fileName = fileName;
            this.fileSize = fileSize;
        }

        public String getFileName() {
            return this.fileName;
        }

        /**
         * Reads the default fields and then the same two values written explicitly by writeObject;
         * the two methods must be changed together to keep the stream format.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            this.fileName = (String) in.readObject();
            this.fileSize = in.readLong();
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(this.fileName);
            out.writeLong(this.fileSize);
        }
    }

    /**
     * Parsed license. downloadRemaining is -1 until updateDownloadRemaining runs. fileItems is
     * reordered in place by loadLicenseSorted and extended by verifyLayerJar, and brokenFiles is
     * refilled on each check.
     */
    public static class MGLicense {
        public volatile int downloadRemaining = -1;
        public final String contentId;
        public final String permission;
        public final String urlPrefix;
        public final int versionNumber;
        public final int contentFormat;
        public final String jarFileName;
        public final long jarFileSize;
        public final String layerJarFileName;
        public final long layerJarFileSize;
        public volatile ArrayList<MGDLFileItem> fileItems;
        public volatile ArrayList<MGDLFileItem> brokenFiles;

        public MGLicense(String version, String contentId, String key, String permission, String contentType, String urlPrefix, String datetime, String contentVersion, int contentFormat,
                String jarFileName, long jarFileSize, String layerJarFileName, long layerJarFileSize, ArrayList<MGDLFileItem> fileItems) {
            this.contentId = contentId;
            this.permission = permission;
            this.urlPrefix = urlPrefix;
            // contentVersion must be non-null and numeric once dots are removed; "1.0.5" is stored
            // as 105.
            this.versionNumber = MGContentsManager.parseVersionNumber(contentVersion);
            this.contentFormat = contentFormat;
            this.jarFileName = jarFileName;
            this.jarFileSize = jarFileSize;
            this.layerJarFileName = layerJarFileName;
            this.layerJarFileSize = layerJarFileSize;
            this.fileItems = fileItems;
            this.brokenFiles = new ArrayList<MGDLFileItem>();
        }

        public void resetBrokenFiles() {
            this.brokenFiles = new ArrayList<MGDLFileItem>();
        }

        public void resetFileItems() {
            this.fileItems = new ArrayList<MGDLFileItem>();
        }

        /**
         * Formats versionNumber back with the default pattern, so 105 gives "1.0.5".
         */
        public String getVersionString() {
            return MGContentsManager.formatVersion(this.versionNumber, (Pattern) null);
        }
    }

    public static class MGVersion {
    }

    protected enum ContentsItemType {
        TYPE_UNSPECIFIED,
        TYPE_USER_DEPENDED,
        TYPE_KEEP_METADATA,
        TYPE_UNNECESSARY
    }

    interface OnContentsStatusChangedListener {
        void onContentsStatusChanged(String contentsId, ContentsListStatus.ContentsStatus status);
    }

    public enum MGLicensePermissionType {
        epub_index,
        index,
        epub_last_page,
        page,
        unknown,
        none
    }
}

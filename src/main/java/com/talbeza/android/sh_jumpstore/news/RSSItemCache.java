/*
 * Keeps the app's news feed state in static fields: one shared item list that loadRss hands to an
 * RssParserTask, a split of that list into article and other items, and per-key settings stored
 * through MGDatabaseManager. loadRss starts a fetch, deferred until the EULA is accepted when
 * EulaTools says it must be shown. When the fetch finishes, parserListener clears the parsing
 * flag, re-splits the list and forwards the response code to observers registered with
 * addObserver. init must run before any method that reads databaseManager or networkConnection.
 * Badge methods compare "badge" items' publication dates with a last-seen date saved for each menu
 * entry.
 */
package com.talbeza.android.sh_jumpstore.news;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo.NetworkConnectionInfo;
import com.talbeza.android.sh_jumpstore.common.SLIM;
import com.talbeza.android.sh_jumpstore.news.RSSTextView.RssItem;
import com.talbeza.android.sh_jumpstore.util.EulaTools;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;

public class RSSItemCache {

    /**
     * Constant names are matched against badge items' titles through toString, so renaming a
     * constant changes which feed items light its badge.
     */
    public enum ItemHasNotifyIcon {
        menu, // メニュー
        menu_new_lookinside,
        menu_news, // ニュース
        tab_ranking_list,
        tab_free_list,
        tab_new_list,
        tab_series_rental
    }

    /**
     * Parses and formats the feed's pubDate strings and the stored last-seen dates; the English
     * locale keeps day and month names matching the feed text whatever the device language.
     */
    public static final DateFormat          dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.ENGLISH);
    /**
     * Created lazily and then reused: reloadRssItems clears it in place, so the same instance
     * stays shared with the parser task built by loadRss.
     */
    public static ArrayList<RssItem>        rssItems = null;
    public static NetworkConnection         networkConnection = null;
    public static MGDatabaseManager         databaseManager = null;

    public static String                    cachedValue = null;

    /**
     * Guards loadRss against starting a second fetch; set there and cleared by parserListener,
     * init and reset.
     */
    public static boolean                   parsing = false;
    /**
     * True after a fetch answered 200 or 304, until setNotifyPending(false) or the handler's
     * ten-minute timeout clears it.
     */
    public static boolean                   notifyPending = false;
    /**
     * Filled by splitRssItems; null until the first split of a non-empty list, and null again when
     * the split runs on a null list.
     */
    public static ArrayList<RssItem>        articleItems;
    public static ArrayList<RssItem>        otherItems;
    /**
     * Nulled by reset and rebuilt on the next addObserver, so notifyObservers must tolerate null.
     */
    public static ExtObservable             observable = new ExtObservable();
    public static Observer                  networkObserver = null;
    public static RssParserTask             parserTask = null;

    /**
     * Runs when the parser task reports its result; the Integer it receives is treated as an HTTP
     * status code.
     */
    public static final RssParserTask.AsyncTaskListener<Integer> parserListener
    = new RssParserTask.AsyncTaskListener<Integer>() {
        @Override
        public void onStart() {
        }
        @Override
        public void onResult(Integer param) {
            // Locks the class like the synchronized methods, so the flag, the split lists and the
            // observer call change as one step.
            synchronized (RSSItemCache.class) {
                RSSItemCache.parsing = false;
                splitRssItems();

                int response = param.intValue();
                // Only 200 and 304 start the pending-notification window; any other code still
                // reaches observers, but with notifyPending left as it was.
                if (304 == response || 200 == response) {
                    setNotifyPending(true);
                }
                RSSItemCache.notifyObservers(param);
            }
        }
    };

    static interface NewsPvLoadedListener {
    }

    /**
     * Clears parsing so a fetch interrupted earlier does not block the next loadRss.
     */
    public static synchronized void init(NetworkConnection nc, MGDatabaseManager dbm) {
        RSSItemCache.parsing = false;
        RSSItemCache.networkConnection = nc;
        RSSItemCache.databaseManager = dbm;
    }

    /**
     * Stored as the string "true" or removed (null); hasSeriesRental only checks for presence,
     * never for the value.
     */
    public static synchronized void setSeriesRental(boolean value) {
        if (value) {
            RSSItemCache.databaseManager.setSettingValue("APPDATA_KEY_LAST_SERIES_RENTAL", "true");
        } else {
            RSSItemCache.databaseManager.setSettingValue("APPDATA_KEY_LAST_SERIES_RENTAL", null);
        }
    }

    public static synchronized boolean hasSeriesRental() {
        return RSSItemCache.databaseManager.getSettingValue("APPDATA_KEY_LAST_SERIES_RENTAL") != null;
    }

    public static synchronized void setLastNotifiedGuid(String guid) {
        RSSItemCache.databaseManager.setSettingValue("APPDATA_KEY_LAST_NOTIFIED_RSS_GUID", guid);
    }

    public static synchronized String getLastNotifiedGuid() {
        return RSSItemCache.databaseManager.getSettingValue("APPDATA_KEY_LAST_NOTIFIED_RSS_GUID");
    }

    /**
     * Tears down every listener, the running task and the pending timeout, so a later loadRss or
     * addObserver starts from scratch.
     */
    public static synchronized void reset() {

        parsing = false;
        rssItems = null;
        if (networkObserver != null) {
            networkConnection.deleteObserver(networkObserver);
            networkObserver = null;
        }
        // Removing the observers before nulling the object means anyone still holding the old
        // ExtObservable receives nothing more from this class.
        if (observable != null) {
            RSSItemCache.observable.deleteObservers();
            RSSItemCache.observable = null;
        }
        if (parserTask != null) {
            parserTask.abort();
            parserTask = null;
        }
        RSSItemCache.parsing = false;
        // Message 1 is the ten-minute timeout queued by setNotifyPending; dropping it stops a
        // stale message clearing the flag after the reset.
        if (notifyHandler.hasMessages(1)){
            notifyHandler.removeMessages(1);
        }
        notifyPending = false;
    }

    /**
     * The guard and the flag set on the next lines run under the class lock, so two concurrent
     * callers start at most one task.
     */
    public static synchronized void loadRss(final String deviceId, final Context context) {
        if (parsing) {
            return;
        }
        final String feedUrl = SLIM.rssFeedUrl;
        if (rssItems == null) {
            rssItems = new ArrayList<RssItem>();
        }

        RSSItemCache.parsing = true;
        // The task receives the shared rssItems list itself, not a copy.
        parserTask = new RssParserTask(feedUrl, deviceId, rssItems);
        parserTask.setListener(parserListener);
        if (EulaTools.shouldShowEula(context, databaseManager)) {
            EulaTools tools = EulaTools.getInstance();
            // One-shot listener: it unregisters itself first, then runs the task only if the
            // Boolean argument is true.
            tools.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object arg) {
                    EulaTools.getInstance().deleteObserver(this);
                    Boolean eulaAccepted = (Boolean) arg;
                    // This reads the static parserTask at callback time; a reset in between has
                    // dropped the fetch, so there is nothing to run then.
                    if (eulaAccepted.booleanValue() && parserTask != null) {
                        parserTask.execute(feedUrl);
                    }
                }
            });
        } else {
            RSSItemCache.parserTask.execute(feedUrl);
        }
    }

    /**
     * Never returns null; a missing list is replaced by a new empty one that later calls keep
     * using.
     */
    public static synchronized ArrayList<RssItem> getRssItems() {
        if (rssItems == null) {
            rssItems = new ArrayList<RssItem>();
            rssItems.clear();
        }
        return rssItems;
    }

    /**
     * Fills the shared list from the database and returns the same instance that getRssItems hands
     * out.
     */
    public static synchronized ArrayList<RssItem> reloadRssItems() {

        if (RSSItemCache.rssItems != null) {
            RSSItemCache.rssItems.clear();
        } else {
            RSSItemCache.rssItems = new ArrayList<RSSTextView.RssItem>();
        }

        RSSItemCache.databaseManager.loadRssItems(RSSItemCache.rssItems);
        return RSSItemCache.rssItems;
    }

    public static synchronized boolean isParsing() {
        return parsing;
    }

    /**
     * Items typed "article" or "get_coin" go to articleItems and every other type to otherItems;
     * for example, types article, badge and get_coin give two article items and one other item.
     */
    public static synchronized void splitRssItems() {
        if (rssItems == null) {
            articleItems = null;
            otherItems   = null;
            return;
        }
        // An empty list returns early, leaving articleItems and otherItems as the previous split
        // left them.
        if (rssItems.isEmpty()) {
            return;
        }

        articleItems = new ArrayList<RssItem>();
        otherItems   = new ArrayList<RssItem>();

        for (RssItem item : rssItems) {
            if (item.getType().equals("article") || item.getType().equals("get_coin")) {
                articleItems.add(item);
            } else {
                otherItems.add(item);
            }
        }
    }

    public static synchronized ArrayList<RssItem> getArticleItems() {
        return articleItems;
    }

    public static synchronized ArrayList<RssItem> getOtherItems() {
        return otherItems;
    }

    /**
     * The setting is keyed by the feed URL itself; while that setting is absent, every call
     * queries the database again.
     */
    public static synchronized String getCachedValue() {
        if (cachedValue == null) {
            cachedValue = RSSItemCache.databaseManager.getSettingValue(SLIM.rssFeedUrl);
        }
        return cachedValue;
    }

    /**
     * Updates the in-memory copy and the stored setting together so getCachedValue stays
     * consistent with storage.
     */
    public static synchronized void setCachedValue(String cv) {
        cachedValue = cv;
        RSSItemCache.databaseManager.setSettingValue(SLIM.rssFeedUrl, cv);
    }

    /**
     * Recreates the observable after reset, so observers added after a reset are still notified.
     */
    public static synchronized void addObserver(Observer observer) {
        if (observable == null) {
            observable = new ExtObservable();
        }

        observable.addObserver(observer);
    }

    public static synchronized void removeObserver(Observer observer) {
        if (observable != null) {
            observable.deleteObserver(observer);
        }
    }

    /**
     * setChanged is required because java.util.Observable skips notification unless the changed
     * flag is set.
     */
    public static synchronized void notifyObservers(Object param) {
        if (observable == null) {
            return;
        }
        observable.setChanged();
        observable.notifyObservers(param);
    }

    /**
     * Replaces networkObserver with a new listener on networkConnection; each connect or
     * authentication notification calls loadRss, which returns at once while a fetch is running.
     */
    public static synchronized void registerNetworkObserver(final String deviceId, final Context context) {
        networkObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) data;

                if (notificationInfo.observerType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                    // ネットワーク接続または認証結果の通知を受けたらニュースを更新
                    NetworkConnectionInfo.NotifyType notifyT = notificationInfo.networkConnectionInfo.notifyType;
                    if (notifyT == NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED
                            || notifyT == NetworkConnectionInfo.NotifyType.AUTH_RESULT) {
                        loadRss(deviceId, context);
                    }
                }
            }
        };
        networkConnection.addObserver(networkObserver);
    }

    /**
     * Saves the items and then prunes the bonus-coin list against them under one lock, so no other
     * synchronized call sees the items saved but the list not yet pruned.
     */
    public static void saveRssItems(ArrayList<RssItem> ri) {
        synchronized (RSSItemCache.class) {
            databaseManager.saveRssItems(ri);
            // 通知済みボーナスコインのguidリストを、現在のアイテムに含まれるものだけに絞る
            saveBonusCoinGuids(ri);
        }
    }

    /**
     * Created with the no-argument Handler constructor during class initialisation, so it uses the
     * Looper of the thread that first loads this class.
     */
    public static Handler notifyHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if(message.what == 1) {
                setNotifyPending(false);
            }
        }
    };

    /**
     * Any earlier timeout is cancelled first, so setting true twice restarts the 600,000 ms (10 ×
     * 60 × 1000) window rather than stacking two messages.
     */
    public static void setNotifyPending(boolean value){
        notifyPending = value;

        if (notifyHandler.hasMessages(1)){
            notifyHandler.removeMessages(1);
        }
        if (value){
            notifyHandler.sendMessageDelayed(notifyHandler.obtainMessage(1), 1000 * 60 * 10);
        }
    }

    /**
     * Returns true as soon as one badge item titled with the constant's name is dated after the
     * stored last-seen date for that entry, or at once if no date is stored.
     */
    public static boolean hasNotifyBadge(ItemHasNotifyIcon menu) {
        ArrayList<RssItem> rssItems = RSSItemCache.getRssItems();
        String comparedDateKey = "";
        switch (menu) {
            case menu_new_lookinside:
            case menu_news:
                comparedDateKey = "RSSItem_menu_news_lasted_notify";
                break;
            case menu:
                comparedDateKey = "RSSItem_menu_lasted_notify";
                break;
            case tab_series_rental:
                comparedDateKey = "RSSItem_tab_series_rental_lasted_notify";
                break;
            case tab_new_list:
                comparedDateKey = "RSSItem_tab_new_list_lasted_notify";
                break;
            case tab_free_list:
                comparedDateKey = "RSSItem_tab_free_list_lasted_notify";
                break;
            // tab_ranking_list keeps the empty key, so its stored date is looked up under "" and
            // its result depends on whatever that lookup yields.
            case tab_ranking_list:
                break;
            default:
        }

        // A missing or unparseable stored date leaves comparedDate null, which the loop treats as
        // never seen.
        Date comparedDate = null;
        try {
            comparedDate = dateFormat.parse(RSSItemCache.databaseManager.getSettingValue(comparedDateKey));
        } catch (Exception e) {
        }
        for (int i = 0; i < rssItems.size(); i++) {
            RssItem rssItem = rssItems.get(i);
            if (rssItem.getType().equals("badge")) {
                if (rssItem.getTitle().equals(menu.toString())) {
                    // With no last-seen date, any matching badge counts as new; otherwise a badge
                    // dated one hour after the stored date returns true.
                    if (comparedDate == null) {
                        return true;
                    } else {
                        try {
                            Date itemDate = dateFormat.parse(rssItem.getPubDate());

                            if (itemDate.getTime() > comparedDate.getTime()) {
                                return true;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Picks the newest matching badge item and saves its pubDate under the entry's key, so
     * hasNotifyBadge returns false until a newer badge arrives.
     */
    public static void updateNotifyTime(ItemHasNotifyIcon menu) {
        String compareDateKey = "";
        RssItem compareItem = null;
        ArrayList<RssItem> rssItems = RSSItemCache.getRssItems();
        for (int i = 0; i < rssItems.size(); i++) {
            RssItem rssItem = rssItems.get(i);
            if (rssItem.getType().equals("badge")) {
                if (rssItem.getTitle().equals(menu.toString())) {
                    // The first match becomes the candidate; later matches replace it only when
                    // their parsed date is strictly later, and a match whose date fails to parse
                    // is skipped.
                    if (compareItem == null) {
                        compareItem = rssItem;
                    } else {
                        try {
                            Date itemDate = dateFormat.parse(rssItem.getPubDate());
                            if (itemDate.getTime() > dateFormat.parse(compareItem.getPubDate()).getTime()) {
                            	compareItem = rssItem;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        if (compareItem != null) {
            switch (menu) {
                case menu_new_lookinside:
                case menu_news:
                    compareDateKey = "RSSItem_menu_news_lasted_notify";
                    break;
                case menu:
                    compareDateKey = "RSSItem_menu_lasted_notify";
                    break;
                case tab_series_rental:
                    compareDateKey = "RSSItem_tab_series_rental_lasted_notify";
                    break;
                case tab_new_list:
                    compareDateKey = "RSSItem_tab_new_list_lasted_notify";
                    break;
                case tab_free_list:
                    compareDateKey = "RSSItem_tab_free_list_lasted_notify";
                    break;
                case tab_ranking_list:
                    break;
                default:
            }
            Date notifyDate = null;
            try {
                notifyDate = dateFormat.parse(RSSItemCache.databaseManager.getSettingValue(compareDateKey));
            } catch (Exception e) {
            }

            try {
                // Only moves the stored date forward; an older newest badge never overwrites a
                // later stored value.
                if (notifyDate == null || notifyDate.getTime() < dateFormat.parse(compareItem.getPubDate()).getTime()) {
                    RSSItemCache.databaseManager.setSettingValue(compareDateKey, compareItem.getPubDate());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Treats a list that was never created the same as an empty one.
     */
    public static synchronized boolean isRssItemsEmpty() {
        return (rssItems == null || (rssItems != null && rssItems.isEmpty()));
    }

    /**
     * Plain linear search over the decoded list; a null guid never matches, since
     * String.equals(null) returns false.
     */
    public static synchronized boolean isNotifiedBonusCoin(String guid) {
        ArrayList<String> notificatedBonusCoins = getNotifiedBonusCoinGuids();
        for(String id: notificatedBonusCoins){
            if (id.equals(guid)){
                return true;
            }
        }
        return false;
    }

    /**
     * The list is stored as a JSON array string; invalid JSON prints the stack trace and returns
     * the entries decoded so far, and a missing setting yields an empty list.
     */
    public static synchronized ArrayList<String> getNotifiedBonusCoinGuids() {
        String guidsJson = RSSItemCache.databaseManager.getSettingValue("APPDATA_KEY_NOTIFIED_RSS_GUID_LIST_FOR_BONUS_COIN");
        ArrayList<String> notificatedBonusCoin = new ArrayList<String>();
        if (guidsJson != null) {
            JSONArray guidJsonArray;
            try {
                guidJsonArray = new JSONArray(guidsJson);
                int guidArrayNum = guidJsonArray.length();
                for (int i = 0; i < guidArrayNum; i++) {
                    // optString turns a non-string element into its text form rather than failing.
                    notificatedBonusCoin.add(guidJsonArray.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return notificatedBonusCoin;
    }

    /**
     * Keeps only stored ids that equal some item's image URL and writes the result back; for
     * example, stored ["a","b"] with items whose image URLs are b and c leaves ["b"].
     */
    public static synchronized void saveBonusCoinGuids(List<RssItem> items) {
        ArrayList<String> notificatedBonusCoins = getNotifiedBonusCoinGuids();
        HashMap<String, RSSTextView.RssItem> itemsHash = new HashMap<String, RSSTextView.RssItem>();
        for(RSSTextView.RssItem item: items){
            // Items are keyed by image URL, the same value addBonusCoinGuid records, so later
            // items sharing an image URL overwrite earlier ones in the map.
            itemsHash.put(item.getImageUrl(), item);
        }

        JSONArray guidJsonArray = new JSONArray();
        for(String id: notificatedBonusCoins){
            if (itemsHash.containsKey(id)){
                guidJsonArray.put(id);
            }
        }
        RSSItemCache.databaseManager.setSettingValue("APPDATA_KEY_NOTIFIED_RSS_GUID_LIST_FOR_BONUS_COIN", guidJsonArray.toString());
    }

    /**
     * Appends the item's image URL to the stored list and rewrites the whole array; no duplicate
     * check is made here.
     */
    public static synchronized void addBonusCoinGuid(RssItem item) {
        ArrayList<String> notificatedBonusCoins = getNotifiedBonusCoinGuids();
        notificatedBonusCoins.add(item.getImageUrl());

        JSONArray guidJsonArray = new JSONArray();
        for (String id: notificatedBonusCoins){
            guidJsonArray.put(id);
        }
        RSSItemCache.databaseManager.setSettingValue("APPDATA_KEY_NOTIFIED_RSS_GUID_LIST_FOR_BONUS_COIN", guidJsonArray.toString());
    }
}

/*
 * Stand-in (stubs/server): the store's server is not available here. One account of the store
 * stand-in: a device's (or a user's) coins, rights, coin history, read positions and bookshelf.
 * It starts empty: no coins, no rights.
 */
package storeserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A device's account on the store stand-in. Guarded by the server's lock. */
final class Account {

    /** One coin movement, as the coin history lists it. */
    static final class CoinMove {
        final int id;
        final String date;
        final String type;
        final String contentId;
        final int diff;

        CoinMove(int id, String date, String type, String contentId, int diff) {
            this.id = id;
            this.date = date;
            this.type = type;
            this.contentId = contentId;
            this.diff = diff;
        }
    }

    final String id;
    int coins;
    /** Contents bought (or given by a test): content id → purchase date. */
    final Map<String, String> rights = new LinkedHashMap<>();
    /** Pay-per-view read rights bought with coins: right id → content id. */
    final Map<Integer, String> ppvRights = new LinkedHashMap<>();
    final List<CoinMove> history = new ArrayList<>();
    /** Read positions and bookmarks the app pushed: content id → its entry. */
    final Map<String, JsonObject> readPositions = new LinkedHashMap<>();
    String readPositionsTimestamp;
    /** The bookshelf the app pushed (its "shelves" array) and its additional json. */
    JsonArray shelves;
    JsonObject shelfAdditional;
    String shelfTimestamp;
    final Set<String> pushTokens = new LinkedHashSet<>();

    Account(String id) {
        this.id = id;
    }

    /** Moves everything of {@code from} into this account and leaves {@code from} empty. */
    void takeOver(Account from) {
        coins += from.coins;
        rights.putAll(from.rights);
        ppvRights.putAll(from.ppvRights);
        history.addAll(from.history);
        readPositions.putAll(from.readPositions);
        if (from.shelves != null) {
            shelves = from.shelves;
            shelfAdditional = from.shelfAdditional;
            shelfTimestamp = from.shelfTimestamp;
        }
        from.coins = 0;
        from.rights.clear();
        from.ppvRights.clear();
        from.history.clear();
        from.readPositions.clear();
        from.shelves = null;
        from.shelfAdditional = null;
    }
}

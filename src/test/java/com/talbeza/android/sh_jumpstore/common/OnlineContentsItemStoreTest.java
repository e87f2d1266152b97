package com.talbeza.android.sh_jumpstore.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A contents list item is kept in the database as MGOnlineContentsListItemForDBStore (setFromItem,
 * whose fields take the item's values by position) and read back by MGDatabaseManager#toListItem
 * after a restart: prices, series, work and the purchase state set on the item must come back.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineContentsItemStoreTest {

    @Test
    public void purchasedItemReadsBackWithItsValues() {
        MGDatabaseManager db = new MGDatabaseManager(RuntimeEnvironment.getApplication());
        // One lock pair is shared by the item and the items loaded back.
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        ArrayList<MGOnlineContentsListItem.TagGroupInfo> type = new ArrayList<>();
        type.add(new MGOnlineContentsListItem.TagGroupInfo("comic", 1));
        ArrayList<MGOnlineContentsListItem.TagGroup> tagGroups = new ArrayList<>();
        tagGroups.add(new MGOnlineContentsListItem.TagGroup(SLIM_CONFIG.TagGroupType.CONTENT_TYPE, type));

        // The arguments as ContentsV1Tool passes them: price, currency flag, coin price, reading
        // reward, PPV coin price, ..., series name, its reading and short name, volume, episode
        // flag, work id, medal flag.
        MGOnlineContentsListItem item = new MGOnlineContentsListItem("C1", "Title", "Title kana",
                "http://cdn/c1.jpg", 1000L, "description", "description 2", "300", 1, "30", "5", "20",
                "1.0.0", "Author", "Author kana", "genre", "http://cdn/c1.json", 7, new Date(1000000L),
                new Date(2000000L), "c1-product", "consumable", "P1", tagGroups, true, false, null, false,
                13, 2, db, new ArrayList<String>(Arrays.asList("s1")), null, false, false,
                new ArrayList<String>(Arrays.asList("C0")), new ArrayList<String>(Arrays.asList("C2")),
                "Series", "Series kana", "Ser", 4, true, "W1", true, lock.readLock(), lock.writeLock());
        // What a purchase sets (MGContentsManager#setContentPurchasedDate and the owned list).
        item.setFreeSafe(true);
        // 3000000 differs from both constructor dates, so the last assert shows that the purchase
        // date was saved.
        item.setDate(new Date(3000000L));
        item.setPurchasedSafe(true);

        db.saveContent(item);
        HashMap<String, MGOnlineContentsListItem> out = new HashMap<>();
        // The count of items loaded is returned: 1 for the single saved item.
        assertEquals(1, db.loadOnlineContents(out, lock.readLock(), lock.writeLock(), 0, 10));
        MGOnlineContentsListItem back = out.get("C1");

        assertEquals("Title", back.getTitle());
        // The getters come back by position: getSubtitle holds the author, getVolume the price
        // "300", getTypeCode the currency flag 1, getIssueSafe the coin price "30", and getNumber
        // the PPV coin price "20".
        assertEquals("Author", back.getSubtitle());
        assertEquals("300", back.getVolume());
        assertEquals("30", back.getIssueSafe());
        assertEquals("20", back.getNumber());
        assertEquals(1, back.getTypeCode());
        // Likewise getArtist holds the series name, getCategory the volume 4, and getBannerUrl the
        // work id.
        assertEquals("Series", back.getArtist());
        assertEquals(4, back.getCategory());
        assertEquals("W1", back.getBannerUrl());
        assertEquals("c1-product", back.getPid());
        assertEquals("P1", back.getParentId());
        assertEquals(13, back.sortOrder);
        assertEquals(MGOnlineContentsListItem.ContentsType.comic, back.getContentsType());
        // Only the next ids are checked; the previous id C0 is not read back here.
        assertArrayEquals(new String[]{"C2"}, back.getNextContentIds());
        assertTrue(back.hasPreview() && back.allowsDownload() && back.isOnSale());
        assertTrue(back.isFreeSafe() && back.isPurchased());
        assertEquals(new Date(3000000L), back.getDate());
    }
}

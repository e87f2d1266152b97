/*
 * A slimmed-down MGOnlineContentsListItem that carries its own copies of the content version and
 * cover URL and can be saved to and rebuilt from an object stream. writeToStream first writes a
 * format marker of 8 and then the fields in a fixed order. readFromStream checks the marker, reads
 * the fields back in the same order, and builds a new item from them plus the renderer, database
 * manager and locks the caller supplies. The copy constructor takes a snapshot of any online item.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.util.Log;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A reduced list item that can be written with writeToStream and read back with readFromStream.
 * lightContentVersion is served by getContentVersion and lightCoverUrl by getCoverUrl.
 */
public class MGLightContentsListItem extends MGOnlineContentsListItem {
    public final String lightContentVersion;
    public final String lightCoverUrl;

    public MGLightContentsListItem(MGOnlineContentsListItem orgItem) {
        super(orgItem);
        // Both values are taken from orgItem once, at construction, through its getters; the item
        // never reads them from orgItem again.
        lightContentVersion = orgItem.getContentVersion();
        lightCoverUrl = orgItem.getCoverUrl();
    }

    /**
     * This constructor is what readFromStream calls, and the argument order at that call has to
     * match this parameter list exactly.
     */
    public MGLightContentsListItem(String contentsId, String title, String titleKana, String subtitle, String authorName,
            int priority, Date releaseDate, Date expireDate, String purchaseType,
            String coverUrl, long fileSize, String volume, int typeCode,
            String issueSafe, String thumbnail, String numberRaw,
            boolean hasHistory, boolean isPurchased2, int sortOrder,
            ArrayList<TagGroup> tagGroups,
            ArrayList<String> tags, String artist, String publisher, String series, int category,
            boolean hasPreview,
            CoverBitmapRendere coverRenderer,
            MGDatabaseManager databaseManager,
            ReentrantReadWriteLock.ReadLock readLock, ReentrantReadWriteLock.WriteLock writeLock,
            String contentVersion, String bannerUrl, boolean allowsDownload) {

        // Fields this form does not carry are passed as null, false or 0. bannerUrl goes to the
        // super constructor, while coverUrl is kept here for getCoverUrl.
        super(contentsId, title, titleKana, coverUrl, fileSize,
                null, null, volume, typeCode, issueSafe,
                thumbnail, numberRaw, null, subtitle, authorName, null, null, priority, releaseDate,
                expireDate, null, purchaseType, null, tagGroups,
                hasHistory, false, null, isPurchased2, sortOrder, 0,
                coverRenderer, databaseManager, tags, null,
                false, false, null, null, artist, publisher, series, category,
                hasPreview, bannerUrl, allowsDownload, readLock, writeLock);

        // Returned by getContentVersion instead of the superclass value.
        this.lightContentVersion = contentVersion;
        // getCoverUrl() が返す値として coverUrl を保持する
        this.lightCoverUrl = coverUrl;
    }

    @Override
    public String getContentVersion() {
        return lightContentVersion;
    }

    @Override
    public String getCoverUrl() {
        return lightCoverUrl;
    }

    // 直列化の処理。
    public static void writeToStream(ObjectOutputStream out, MGLightContentsListItem item) throws IOException {
        // The format marker. readFromStream rejects any value other than 8, so adding, removing or
        // reordering fields requires changing the marker in both methods.
        out.writeLong(8L);
        out.writeObject(item.contentsId);
        out.writeObject(item.getTitle());
        out.writeObject(item.getTitleKana());
        out.writeObject(item.getSubtitle());
        out.writeObject(item.getAuthorName());
        out.writeInt(item.priority);
        // A null date is written as 0. On reading, 0 becomes new Date(0), so a null date comes
        // back as the epoch rather than as null.
        if (item.releaseDate != null) {
            out.writeLong(item.releaseDate.getTime());
        } else {
            out.writeLong(0);
        }
        if (item.expireDate != null) {
            out.writeLong(item.expireDate.getTime());
        } else {
            out.writeLong(0);
        }
        out.writeObject(item.purchaseType);
        // This is lightCoverUrl, because getCoverUrl is overridden below.
        out.writeObject(item.getCoverUrl());
        out.writeLong(item.getFileSize());
        out.writeObject(item.getVolume());
        out.writeInt(item.getTypeCode());
        out.writeObject(item.getIssueSafe());
        out.writeObject(item.getThumbnail());
        out.writeObject(item.getNumber());
        out.writeBoolean(item.hasHistory);
        out.writeBoolean(item.isPurchased());
        out.writeInt(item.sortOrder);
        out.writeObject(item.tagGroups);
        out.writeObject(item.getTags());
        out.writeObject(item.getArtist());
        out.writeObject(item.getPublisher());
        out.writeObject(item.getSeries());
        out.writeInt(item.getCategory());
        out.writeBoolean(item.hasPreview());
        out.writeObject(item.getContentVersion());
        out.writeObject(item.getBannerUrl());
        out.writeBoolean(item.allowsDownload());
    }

    public static MGLightContentsListItem readFromStream(ObjectInputStream in, MGOnlineContentsListItem.CoverBitmapRendere coverRenderer, MGDatabaseManager databaseManager, ReentrantReadWriteLock.ReadLock readLock, ReentrantReadWriteLock.WriteLock writeLock) throws IOException, ClassNotFoundException {
        try {
            // A mismatched marker throws InvalidClassException, which is an IOException, so data
            // in an older format is reported as unreadable rather than read with fields out of
            // place.
            long ver = in.readLong();
            if (ver != 8L) {
                //バージョンが一致しない場合、エラーを発行する
                InvalidClassException e;
                e = new InvalidClassException("Bad MGLightContentsListItem serialVersionUID=" + ver);
                throw e;
            }
            // 注意：読み込む順番は writeToStream と一致している必要あり
            String contentsId = (String) in.readObject();
            String title = (String) in.readObject();
            String titleKana = (String) in.readObject();
            String subtitle = (String) in.readObject();
            String authorName = (String) in.readObject();
            int priority = in.readInt();
            // Both dates are always non-null after reading, even when they were written as 0.
            Date releaseDate = new Date(in.readLong());
            Date expireDate = new Date(in.readLong());
            String purchaseType = (String) in.readObject();
            String coverUrl = (String) in.readObject();
            long fileSize = in.readLong();
            String volume = (String) in.readObject();
            int typeCode = in.readInt();
            String issueSafe = (String) in.readObject();
            String thumbnail = (String) in.readObject();
            String numberRaw = (String) in.readObject();
            boolean hasHistory = in.readBoolean();
            boolean isPurchased2 = in.readBoolean();
            int sortOrder = in.readInt();

            // The array read from the stream is copied into an ArrayList. A null array stays null,
            // and an empty array becomes an empty list.
            ArrayList<TagGroup> tagGroups = null;
            TagGroup[] tagGroupArray = (TagGroup[])in.readObject();
            if(tagGroupArray == null){
                tagGroups = null;
            } else {
                tagGroups = new ArrayList<TagGroup>();
                for(TagGroup tg : tagGroupArray){
                    tagGroups.add(tg);
                }
            }
            ArrayList<String> tags;
            // Converted the same way as tag groups: null stays null, otherwise the elements are
            // copied in order.
            String[] tagArray = (String[]) in.readObject();
            if (tagArray == null) {
                tags = null;
            } else {
                tags = new ArrayList<String>();
                for (String tag : tagArray) {
                    tags.add(tag);
                }
            }

            String artist = (String) in.readObject();
            String publisher = (String) in.readObject();
            String series = (String) in.readObject();
            int category = in.readInt();
            boolean hasPreview = in.readBoolean();
            String contentVersion = (String) in.readObject();
            String bannerUrl = (String) in.readObject();
            boolean allowsDownload = in.readBoolean();

            // bannerUrl goes to the superclass, and coverUrl is kept in lightCoverUrl.
            return new MGLightContentsListItem(contentsId, title, titleKana, subtitle, authorName,
                    priority, releaseDate, expireDate,
                    purchaseType, coverUrl, fileSize, volume, typeCode,
                    issueSafe, thumbnail, numberRaw, hasHistory,
                    isPurchased2, sortOrder, tagGroups, tags,
                    artist, publisher, series, category,
                    hasPreview, coverRenderer,
                    databaseManager, readLock, writeLock,
                    contentVersion, bannerUrl, allowsDownload);

        } catch (IndexOutOfBoundsException e) {
            // Only IndexOutOfBoundsException is turned into a bare IOException after this warning.
            // Other failures, such as ClassCastException, pass through unchanged.
            Log.w("PUBLIS", "MGLightContentsListItem::Screen cache is corrupted, it has been deleted.");
            throw new IOException();
        }
    }

    @Override
    public String getItemType() {
        // A fixed tag that tells this subtype apart from other list items.
        return "LightContentsListItem";
    }
}

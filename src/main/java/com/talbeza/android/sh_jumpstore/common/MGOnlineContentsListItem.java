/*
 * Holds one store catalog entry for list screens: fixed metadata, mostly kept as char arrays and
 * one compressed code string, plus mutable download, purchase and display state. Mutable state is
 * guarded by a read lock and a write lock handed in by the creator and shared with copies.
 * Safe-suffixed methods and many plain getters take those locks, while Raw methods and many plain
 * setters expect the caller to hold them already. Purchase and download status lives in a
 * ContentsListStatus object that calls back into this item, and cover and preview loading use two
 * separate object monitors. Static comparators and nested comparator classes sort item lists, and
 * the copy methods move runtime state from an old item onto a newly built one.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.talbeza.android.sh_jumpstore.coin.CoinConfig;
import com.talbeza.android.sh_jumpstore.util.CoverUtils;
import com.talbeza.android.sh_jumpstore.util.StringUtils;
import com.talbeza.android.util.CompressUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implements the status interface so the ContentsListStatus built in each constructor can call
 * back into getContentsId and isAlreadyPurchased; both full constructors register the item with
 * setStatusInterface right after creating its status.
 */
public class MGOnlineContentsListItem
        implements
            ContentsListStatus.ContentsListStatusInterface {
    /**
     * Orders by the reading (kana) title, using the display title instead when an item's kana is
     * null. The fallback is chosen per side, so one item's kana can be compared with the other's
     * display title. At least one of the two titles must be non-null on each item, because
     * compareTo is called on the chosen value.
     */
    public static final Comparator<MGOnlineContentsListItem> titleComparator =
            new Comparator<MGOnlineContentsListItem>() {
                @Override
                public int compare(MGOnlineContentsListItem lhs, MGOnlineContentsListItem rhs) {
                    String leftTitle = lhs.getTitleKana();
                    String rightTitle = rhs.getTitleKana();

                    if (leftTitle == null) {
                        leftTitle = lhs.getTitle();
                    }
                    if (rightTitle == null) {
                        rightTitle = rhs.getTitle();
                    }

                    // String.compareTo compares UTF-16 code units, not a locale collation, so "B"
                    // (66) sorts before "a" (97), and any ASCII title sorts before any kana title.
                    return leftTitle.compareTo(rightTitle);
                }

            };

    /**
     * Orders by releaseDate, newest first, with items that have no release date after all dated
     * items; two undated items compare equal.
     */
    public static final Comparator<MGOnlineContentsListItem> dateDescComparator =
            new Comparator<MGOnlineContentsListItem>() {
                @Override
                public int compare(MGOnlineContentsListItem lhs, MGOnlineContentsListItem rhs) {
                    Date left = lhs.releaseDate;
                    Date right = rhs.releaseDate;
                    if (left == null && right == null) {
                        return 0;
                    }
                    if (left == null) {
                        return 1;
                    }
                    if (right == null) {
                        return -1;
                    }

                    // Negating the natural order puts later dates first: if left is later,
                    // Date.compareTo returns a positive value, the product is negative, and left
                    // sorts ahead.
                    return left.compareTo(right) * -1;
                }
            };

    /**
     * Orders by releaseDate, oldest first. Undated items still go last, so the null handling is
     * not the mirror image of dateDescComparator.
     */
    public static final Comparator<MGOnlineContentsListItem> dateAscComparator =
            new Comparator<MGOnlineContentsListItem>() {
                @Override
                public int compare(MGOnlineContentsListItem lhs, MGOnlineContentsListItem rhs) {
                    Date left = lhs.releaseDate;
                    Date right = rhs.releaseDate;
                    if (left == null && right == null) {
                        return 0;
                    }
                    if (left == null) {
                        return 1;
                    }
                    if (right == null) {
                        return -1;
                    }
                    return left.compareTo(right);
                }
            };

    /**
     * Orders by author name. A null name sorts after a non-null one, and two null names are equal.
     */
    public static final Comparator<MGOnlineContentsListItem> sortCodeComparator =
            new Comparator<MGOnlineContentsListItem>() {
                @Override
                public int compare(MGOnlineContentsListItem lhs, MGOnlineContentsListItem rhs) {
                    String leftAuthName = lhs.getAuthorName();
                    String rightAuthName = rhs.getAuthorName();

                    if (leftAuthName == null) {
                        return (rightAuthName == null) ? 0 : 1;
                    }

                    if (rightAuthName == null) {
                        return -1;
                    }

                    return leftAuthName.compareTo(rightAuthName);
                }
            };

    /**
     * Orders by author through sortCodeComparator, then breaks ties by subtitle. A null subtitle
     * sorts after a non-null one, and two null subtitles are equal.
     */
    public static final Comparator<MGOnlineContentsListItem> sortCodeAndKeyComparator =
            new Comparator<MGOnlineContentsListItem>() {
                @Override
                public int compare(MGOnlineContentsListItem lhs, MGOnlineContentsListItem rhs) {
                    final int order = sortCodeComparator.compare(lhs, rhs);
                    if (order != 0) {
                        return order;
                    }

                    String lhsKey = lhs.getSubtitle();
                    String rhsKey = rhs.getSubtitle();

                    if (lhsKey == null && rhsKey == null) {
                        return 0;
                    }

                    if (lhsKey == null) {
                        return 1;
                    }

                    if (rhsKey == null) {
                        return -1;
                    }

                    return lhsKey.compareTo(rhsKey);
                }
            };

    /**
     * Newest release first; items with the same release date, or both undated, fall back to title
     * order.
     */
    public static final Comparator<MGOnlineContentsListItem> dateThenTitleComparator =
            new Comparator<MGOnlineContentsListItem>() {
                @Override
                public int compare(MGOnlineContentsListItem lhs, MGOnlineContentsListItem rhs) {
                    final int order = dateDescComparator.compare(lhs, rhs);
                    if (order == 0) {
                        return titleComparator.compare(lhs, rhs);
                    }

                    return order;
                }
            };

    /**
     * Same scheme as dateThenTitleComparator but keyed on the item's validDate. The comparator it
     * delegates to is declared below; that works because the field is only read when compare runs,
     * after class initialization has finished.
     */
    public static final Comparator<MGOnlineContentsListItem> statusDateThenTitleComparator =
            new Comparator<MGOnlineContentsListItem>() {
                @Override
                public int compare(MGOnlineContentsListItem lhs, MGOnlineContentsListItem rhs) {
                    final int order = MGOnlineContentsListItem.statusDateDescComparator.compare(lhs, rhs);
                    if (order == 0) {
                        return titleComparator.compare(lhs, rhs);
                    }
                    return order;
                }
            };

    /**
     * Reads validDate through getAvailableDate, which takes each item's read lock in turn rather
     * than both at once. Newest first, undated items last.
     */
    public static final Comparator<MGOnlineContentsListItem> statusDateDescComparator =
            new Comparator<MGOnlineContentsListItem>() {
                @Override
                public int compare(MGOnlineContentsListItem lhs, MGOnlineContentsListItem rhs) {
                    Date left = lhs.getAvailableDate();
                    Date right = rhs.getAvailableDate();
                    if (left == null && right == null) {
                        return 0;
                    }

                    if (left == null) {
                        return 1;
                    }

                    if (right == null) {
                        return -1;
                    }

                    return left.compareTo(right) * -1;
                }
            };

    static {
        new Comparator<MGOnlineContentsListItem>() {
            @Override
            public int compare(MGOnlineContentsListItem lhs, MGOnlineContentsListItem rhs) {
                final int order = dateAscComparator.compare(lhs, rhs);
                if (order == 0) {
                    return titleComparator.compare(lhs, rhs);
                }
                return order;
            }
        };
        new Comparator<MGOnlineContentsListItem>() {
            @Override
            public int compare(MGOnlineContentsListItem lhs, MGOnlineContentsListItem rhs) {
                final int order = dateDescComparator.compare(lhs, rhs);
                if (order == 0) {
                    return titleComparator.compare(lhs, rhs) * -1;
                }
                return order;
            }
        };
        new Comparator<MGOnlineContentsListItem>() {
            @Override
            public int compare(MGOnlineContentsListItem lhs, MGOnlineContentsListItem rhs) {
                final int order = dateDescComparator.compare(lhs, rhs);
                if (order == 0) {
                    return (lhs.priority - rhs.priority) * -1;
                }
                return order;
            }
        };
    }

    /**
     * Sorts items with a higher count for the given tag ahead of lower counts. An item without the
     * tag group or without a matching tag counts as 0, so it sorts after every item with a
     * positive count.
     */
    public static final class SortCodeComparator
            implements
                Comparator<MGOnlineContentsListItem> {
        public final SLIM_CONFIG.TagGroupType tagGroupType;
        public final String tagValue;

        public SortCodeComparator(final SLIM_CONFIG.TagGroupType tagGroupType, final String tagValue) {
            this.tagGroupType = tagGroupType;
            this.tagValue = tagValue;
        }

        @Override
        public int compare(final MGOnlineContentsListItem lhs,
                final MGOnlineContentsListItem rhs) {
            final int leftCount = lhs.getTagCount(this.tagGroupType, this.tagValue);
            final int rightCount = rhs.getTagCount(this.tagGroupType, this.tagValue);

            if (leftCount == rightCount) {
                return 0;
            }

            // Descending: counts 3 and 1 give -1, so the item with 3 comes first; counts 1 and 3
            // give 1.
            return (leftCount < rightCount) ? 1 : -1;
        }
    }

    /**
     * Tag count first, then title order through titleComparator for items with equal counts.
     */
    public static final class SortCodeAndTitleComparator
            implements
                Comparator<MGOnlineContentsListItem> {
        public final SortCodeComparator sortCodeComparator;

        public SortCodeAndTitleComparator(final SLIM_CONFIG.TagGroupType tagGroupType, final String tagValue) {
            this.sortCodeComparator = new SortCodeComparator(tagGroupType, tagValue);
        }

        @Override
        public int compare(final MGOnlineContentsListItem lhs,
                final MGOnlineContentsListItem rhs) {
            final int order = this.sortCodeComparator.compare(lhs, rhs);
            if (order == 0) {
                return titleComparator.compare(lhs, rhs);
            }

            return order;
        }
    }

    /**
     * Tag count first; among equal counts the newest release date comes first and undated items
     * last.
     */
    public static final class SortCodeAndDateComparator
            implements
                Comparator<MGOnlineContentsListItem> {
        public final SortCodeComparator sortCodeComparator;

        public SortCodeAndDateComparator(final SLIM_CONFIG.TagGroupType tagGroupType, final String tagValue) {
            this.sortCodeComparator = new SortCodeComparator(tagGroupType, tagValue);
        }

        @Override
        public int compare(final MGOnlineContentsListItem lhs,
                final MGOnlineContentsListItem rhs) {
            final int order = this.sortCodeComparator.compare(lhs, rhs);
            if (order == 0) {
                /* Newer contents > older */
                return dateDescComparator.compare(lhs, rhs);
            }

            return order;
        }
    }

    /**
     * Chains three keys: tag count descending, release date descending, then title.
     */
    public static final class SortCodeAndDateAndTitleComparator
            implements
                Comparator<MGOnlineContentsListItem> {
        public final SortCodeAndDateComparator sortCodeAndDateComparator;

        public SortCodeAndDateAndTitleComparator(final SLIM_CONFIG.TagGroupType tagGroupType,
                final String tagValue) {
            this.sortCodeAndDateComparator = new SortCodeAndDateComparator(tagGroupType, tagValue);
        }

        @Override
        public int compare(final MGOnlineContentsListItem lhs,
                final MGOnlineContentsListItem rhs) {
            final int order = this.sortCodeAndDateComparator.compare(lhs, rhs);
            if (order == 0) {
                return titleComparator.compare(lhs, rhs);
            }

            return order;
        }
    }

    /**
     * Has no constructor, so sortCodeComparator must be assigned before compare is called. Within
     * equal tag counts the oldest release comes first, and undated items still go last.
     */
    public static final class SortCodeAndADateComparator
            implements
                Comparator<MGOnlineContentsListItem> {
        public SortCodeComparator sortCodeComparator;

        @Override
        public int compare(MGOnlineContentsListItem lhs, MGOnlineContentsListItem rhs) {
            final int order = this.sortCodeComparator.compare(lhs, rhs);
            if (order == 0) {
                /* 古いコンテンツ > 新しいコンテンツ */
                return dateAscComparator.compare(lhs, rhs);
            }

            return order;
        }

    }

    /**
     * dateComparator must be assigned before compare is called; equal counts and equal dates fall
     * back to title order.
     */
    public static final class SortCodeAndADateAndTitleComparator
            implements
                Comparator<MGOnlineContentsListItem> {
        public SortCodeAndADateComparator dateComparator;

        @Override
        public int compare(MGOnlineContentsListItem lhs, MGOnlineContentsListItem rhs) {
            final int order = this.dateComparator.compare(lhs, rhs);
            if (order == 0) {
                return titleComparator.compare(lhs, rhs);
            }

            return order;
        }
    }

    /**
     * Must be non-null: the constructors call toLowerCase on it, and getPid derives a pid from it.
     */
    public final String contentsId;
    /**
     * Stored as null when the given pid equals the lowercased contentsId, so the common case keeps
     * no second string; getPid rebuilds the value.
     */
    public final String pid;
    public String purchaseType;
    /**
     * Null stands for the "PARENT_ID_NONE" marker; getParentIdRaw maps null back to that marker.
     */
    public volatile char[] parentId;
    public final char[] title;
    public final char[] titleKana;

    /**
     * The code and the code remainder joined into one string and compressed together; codeLength
     * marks where the code ends and the remainder begins.
     */
    public final byte[] compressedCode;
    /**
     * Length of the code part inside the decompressed text; 0 means there is no code part and the
     * whole text is the remainder.
     */
    public final int codeLength;

    public volatile char[] volume;
    public volatile int typeCode;

    public volatile char[] issue;

    public volatile char[] thumbnail;
    public volatile char[] number;
    public volatile boolean free;
    public final char[] subtitle;
    public final char[] authorName;
    public final char[] description;
    public final int sortOrder;
    public volatile int rank;
    public final byte[] extraBytes;
    public final long fileSize;
    public final int extraCount;
    public volatile int downloadProgress = 0;
    public volatile Date validDate = null;
    public volatile boolean purchased = false;
    public final int priority;
    public final Date releaseDate;
    public final Date expireDate;
    public volatile int retryCount = 0;
    public volatile boolean notified = false;
    public volatile boolean enabled = true;
    public final boolean hasPreview;
    public final boolean downloadAllowed;

    /**
     * Produces cover bitmaps and notifies cover observers; read and replaced under coverLock.
     */
    public CoverBitmapRendere coverRenderer = null;
    /**
     * Cache of the last rendered cover. The garbage collector may clear it at any time, and
     * getCoverBitmapOrFallback then renders again.
     */
    public WeakReference<Bitmap> weakBitmap = null;
    public boolean useDefaultCover = false;
    public volatile int progressCount = 0;

    /**
     * Both locks are taken from the creator and shared, not copied, by the copy constructor, so an
     * item and its copies lock each other out.
     */
    public final ReentrantReadWriteLock.ReadLock readLock;
    public final ReentrantReadWriteLock.WriteLock writeLock;

    /**
     * Volatile because copyStatusFrom can replace it with another item's status object, which both
     * items then share.
     */
    public volatile ContentsListStatus status;

    public boolean loading = false;
    public boolean previewing = false;
    public PreviewLoadingListener previewListener = null;
    public CoverLoadingListener coverListener = null;
    /**
     * Guards loading, coverListener, coverRenderer, weakBitmap and useDefaultCover. It is separate
     * from the read/write locks, so cover work does not block status reads.
     */
    public final Object coverLock = new Object();
    /**
     * Guards previewing and previewListener, independent of coverLock.
     */
    public final Object previewLock = new Object();
    public volatile boolean selectable = false;
    public volatile boolean subscribed = false;
    /**
     * All section texts joined and compressed as one block; guarded by this object's monitor
     * through getSections and setSections, not by the read/write locks.
     */
    public byte[] compressedSections = null;
    /**
     * Start offset of each section after the first inside the joined text, so it holds one entry
     * fewer than there are sections.
     */
    public int[] sectionOffsets = null;
    public volatile Bundle extras = null;
    /**
     * Null when the constructor got no tag group list; every tag lookup treats null as "no tags".
     */
    public final TagGroup[] tagGroups;
    public MGDatabaseManager database;
    public volatile boolean recommended = false;
    public volatile boolean locked = false;
    public volatile int lookInsideCount = 0;
    public final boolean hasHistory;
    public volatile boolean busy = false;
    /**
     * Fixed at construction from whether a HIDDEN_CONTENT tag matches SLIM_CONFIG.productCode.
     */
    public final boolean hidden;
    public final String[] tags;
    public V2StyleSubContents[] subContents;
    public volatile boolean inCollection;
    public volatile boolean sampleAvailable;
    public final String[] extraTags;
    public final String[] relatedIds;
    public final String coverUrl;
    public final String previewUrl;
    public final String contentVersion;
    public final char[] artist;
    public final char[] publisher;
    public final char[] series;
    public volatile int category;
    public final char[] bannerUrl;
    public volatile int lastPosition = 0;
    public volatile boolean updated = false;
    public volatile boolean errorShown = false;
    public volatile boolean needsErrorDisplay = true;

    public MGOnlineContentsListItem(
            String contentsId,
            String title,
            String titleKana,
            String coverUrl,
            long fileSize,
            String code,
            String codeRemainder,
            String volume,
            int contentTypeId,
            String issue,
            String thumbnail,
            String number,
            String contentVersion,
            String subtitle,
            String authorName,
            String description,
            String previewUrl,
            int priority,
            Date releaseDate,
            Date expireDate,
            String pid,
            String purchaseType,
            String parentId,
            ArrayList<TagGroup> tagGroups,
            boolean hasHistory,
            boolean free,
            Date validDate,
            boolean isPurchased,
            int sortOrder,
            int rank,
            CoverBitmapRendere coverRenderer,
            MGDatabaseManager database,
            ArrayList<String> tags,
            List<V2StyleSubContents> subContents,
            boolean isInCollection,
            boolean isSampleAvailable,
            ArrayList<String> extraTags,
            ArrayList<String> relatedIds,
            String artist,
            String publisher,
            String series,
            int category,
            boolean hasPreview,
            String bannerUrl,
            boolean downloadAllowed,
            ReentrantReadWriteLock.ReadLock readLock,
            ReentrantReadWriteLock.WriteLock writeLock) {
        // Runs the full constructor first, then attaches the renderer, because the delegated
        // constructor leaves coverRenderer at its null default.
        this(contentsId, title, titleKana, coverUrl, fileSize, code, codeRemainder, volume,
                contentTypeId, issue, thumbnail, number, contentVersion, subtitle, authorName, description,
                previewUrl, priority, releaseDate, expireDate, pid, purchaseType, parentId,
                tagGroups, hasHistory, free, validDate, isPurchased, sortOrder, rank, database, tags,
                subContents, isInCollection, isSampleAvailable, extraTags, relatedIds, artist, publisher,
                series, category, hasPreview, bannerUrl, downloadAllowed, readLock, writeLock);

        this.coverRenderer = coverRenderer;
    }

    public MGOnlineContentsListItem(
            String contentsId,
            String title,
            String titleKana,
            String coverUrl,
            long fileSize,
            String code,
            String codeRemainder,
            String volume,
            int contentTypeId,
            String issue,
            String thumbnail,
            String number,
            String contentVersion,
            String subtitle,
            String authorName,
            String description,
            String previewUrl,
            int priority,
            Date releaseDate,
            Date expireDate,
            String pid,
            String purchaseType,
            String parentId,
            ArrayList<TagGroup> tagGroups,
            boolean hasHistory,
            boolean free,
            Date validDate,
            boolean isPurchased,
            int sortOrder,
            int rank,
            MGDatabaseManager database,
            ArrayList<String> tags,
            List<V2StyleSubContents> subContents,
            boolean isInCollection,
            boolean isSampleAvailable,
            ArrayList<String> extraTags,
            ArrayList<String> relatedIds,
            String artist,
            String publisher,
            String series,
            int category,
            boolean hasPreview,
            String bannerUrl,
            boolean downloadAllowed,
            ReentrantReadWriteLock.ReadLock readLock,
            ReentrantReadWriteLock.WriteLock writeLock) {
        super();
        this.readLock = readLock;
        this.writeLock = writeLock;
        this.contentsId = contentsId;

        // contentsId must be non-null here. Example: contentsId "ABC123" with pid "abc123" stores
        // null, and getPid later returns "abc123"; pid "xyz" is stored as given.
        if (this.contentsId.toLowerCase().equals(pid)) {
            this.pid = null;
        } else {
            this.pid = pid;
        }
        this.title = (title != null) ? title.toCharArray() : null;
        this.titleKana = (titleKana != null) ? titleKana.toCharArray() : null;
        // Only the code part is measured; the remainder's length is what the joined text has left
        // past this point.
        this.codeLength =
                (code != null && code.length() != 0) ? (code.length()) : 0;

        {
            // Joins code and remainder so both compress as one block. Example: code "AB" and
            // remainder "CDE" give "ABCDE" with codeLength 2, so getCode returns "AB" and
            // getCodeRemainder returns "CDE".
            StringBuilder b = new StringBuilder();
            if (code != null && code.length() != 0) {
                b.append(code);
            }
            if (codeRemainder != null && codeRemainder.length() != 0) {
                b.append(codeRemainder);
            }
            this.compressedCode = compressString(b.toString());
        }

        this.volume = (volume != null) ? volume.toCharArray() : null;
        this.typeCode = contentTypeId;

        this.issue = (issue != null) ? issue.toCharArray() : null;
        this.thumbnail = (thumbnail != null) ? thumbnail.toCharArray() : null;
        this.number = (number != null) ? number.toCharArray() : null;

        this.subtitle = (subtitle != null) ? subtitle.toCharArray() : null;
        this.authorName = (authorName != null) ? authorName.toCharArray() : null;
        this.description = (description != null) ? description.toCharArray() : null;
        this.extraBytes = null;
        this.extraCount = 0;
        this.fileSize = fileSize;
        this.priority = priority;
        this.releaseDate = releaseDate;
        this.expireDate = expireDate;
        this.purchased = isPurchased;
        // The status starts from the purchased flag, and registering this item lets the status ask
        // for the content id and for isAlreadyPurchased.
        this.status = new ContentsListStatus(this.purchased);
        this.status.setStatusInterface(this);
        this.purchaseType = purchaseType;

        // The "PARENT_ID_NONE" marker and null both mean no parent and are stored as null, so
        // hasParentId treats them alike.
        if (parentId == null || parentId.equals("PARENT_ID_NONE")) {
            this.parentId = null;
        } else {
            this.parentId = parentId.toCharArray();
        }

        // null input stays null here.
        this.tagGroups = (tagGroups != null) ? tagGroups.toArray(new TagGroup[0]) : null;
        this.hasHistory = hasHistory;
        this.free = free;
        this.validDate = validDate;
        this.sortOrder = sortOrder;
        this.rank = rank;
        this.database = database;

        // Must run after tagGroups is assigned, since findTagInfo reads it. The match ignores
        // case, and SLIM_CONFIG.productCode must be non-null because findTagInfo calls equals on
        // it.
        final TagGroupInfo hiddenInfo =
                findTagInfo(SLIM_CONFIG.TagGroupType.HIDDEN_CONTENT, SLIM_CONFIG.productCode);
        this.hidden = (hiddenInfo != null);
        this.tags = (tags != null) ? tags.toArray(new String[0]) : null;
        this.subContents = (subContents != null) ? subContents.toArray(new V2StyleSubContents[0]) : null;
        this.inCollection = isInCollection;
        this.sampleAvailable = isSampleAvailable;
        this.extraTags = (extraTags != null) ? extraTags.toArray(new String[0]) : null;
        this.relatedIds = (relatedIds != null) ? relatedIds.toArray(new String[0]) : null;
        this.coverUrl = coverUrl;
        this.previewUrl = previewUrl;
        this.contentVersion = contentVersion;
        this.artist = (artist != null) ? artist.toCharArray() : null;
        this.publisher = (publisher != null) ? publisher.toCharArray() : null;
        this.series = (series != null) ? series.toCharArray() : null;
        this.category = category;
        this.bannerUrl = (bannerUrl != null) ? bannerUrl.toCharArray() : null;
        this.hasPreview = hasPreview;
        this.downloadAllowed = downloadAllowed;
    }

    /**
     * Copies by reference: arrays, tag groups, the database, the extras bundle and both locks are
     * shared with the source. The status is a new object built from the purchased flag rather than
     * the source's status. notified, progressCount, busy, lastPosition, the section text, the
     * listeners, the loading and previewing flags, useDefaultCover and the error display flags are
     * left at their defaults.
     */
    public MGOnlineContentsListItem(MGOnlineContentsListItem c) {
        super();
        this.readLock = c.readLock;
        this.writeLock = c.writeLock;

        this.contentsId = c.contentsId;
        this.pid = c.pid;
        this.purchaseType = c.purchaseType;
        this.parentId = c.parentId;
        this.title = c.title;
        this.titleKana = c.titleKana;

        this.compressedCode = c.compressedCode;
        this.codeLength = c.codeLength;

        this.volume = c.volume;
        this.typeCode = c.typeCode;
        this.issue = c.issue;
        this.thumbnail = c.thumbnail;
        this.number = c.number;
        this.free = c.free;
        this.subtitle = c.subtitle;
        this.authorName = c.authorName;
        this.description = c.description;
        this.sortOrder = c.sortOrder;
        this.rank = c.rank;
        this.extraBytes = c.extraBytes;
        this.fileSize = c.fileSize;
        this.extraCount = c.extraCount;
        this.downloadProgress = c.downloadProgress;
        this.coverRenderer = c.coverRenderer;
        this.validDate = c.validDate;
        this.purchased = c.purchased;
        this.priority = c.priority;
        this.releaseDate = c.releaseDate;
        this.expireDate = c.expireDate;
        this.weakBitmap = c.weakBitmap;
        this.retryCount = c.retryCount;
        this.status = new ContentsListStatus(this.purchased);
        this.status.setStatusInterface(this);
        this.enabled = c.enabled;

        this.selectable = c.selectable;
        this.subscribed = c.subscribed;
        this.tagGroups = c.tagGroups;
        this.database = c.database;
        this.extras = c.extras;
        this.hasHistory = c.hasHistory;

        this.recommended = c.recommended;
        this.locked = c.locked;

        this.lookInsideCount = c.lookInsideCount;

        // Recomputed rather than copied, from the tag groups just shared with the source, so it
        // matches the source's value.
        final TagGroupInfo hiddenInfo =
                findTagInfo(SLIM_CONFIG.TagGroupType.HIDDEN_CONTENT, SLIM_CONFIG.productCode);
        this.hidden = (hiddenInfo != null);
        this.tags = c.tags;
        this.subContents = c.subContents;
        this.inCollection = c.inCollection;
        this.sampleAvailable = c.sampleAvailable;
        this.extraTags = c.extraTags;
        this.relatedIds = c.relatedIds;
        this.coverUrl = c.coverUrl;
        this.previewUrl = c.previewUrl;
        this.contentVersion = c.contentVersion;
        this.artist = c.artist;
        this.publisher = c.publisher;
        this.series = c.series;
        this.category = c.category;
        this.bannerUrl = c.bannerUrl;
        this.hasPreview = c.hasPreview;
        this.downloadAllowed = c.downloadAllowed;
    }

    /* コンテンツステータスを返す。先にlock()してから行うこと。 */
    public ContentsListStatus.ContentsStatus getContentsStatus() {
        return this.status.getContentsStatus();
    }

    public ContentsListStatus.ContentsStatus getContentsStatusSafe() {
        this.readLock.lock();
        try {
            return this.getContentsStatus();
        } finally {
            this.readLock.unlock();
        }
    }

    public ContentsListStatus.DoActionType getDoActionType() {
        this.readLock.lock();
        try {
            return this.status.getActionType();
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Returns validDate, not releaseDate, under the read lock; statusDateDescComparator sorts by
     * this value.
     */
    public Date getAvailableDate() {
        this.readLock.lock();
        try {
            return this.getDate();
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Synchronizes on this object, not on the read/write locks. It decompresses the joined text
     * once and cuts it at the stored offsets. Example: offsets [2, 2] over "abcde" give [0,2)
     * "ab", [2,2) "" and [2,5) "cde". Returns null when no sections were set.
     */
    public String[] getSections() {
        synchronized (this) {
            if (this.compressedSections == null) {
                return null;
            }

            // One more slot than offsets: the first section starts at 0 and the last ends at the
            // text's end.
            String[] sections = new String[this.sectionOffsets.length + 1];
            String allTexts = decompressString(this.compressedSections);
            for (int i = 0; i <= this.sectionOffsets.length; ++i) {
                int begin = (i == 0) ? 0 : this.sectionOffsets[i - 1];
                int end =
                        (i == this.sectionOffsets.length) ? allTexts.length() : this.sectionOffsets[i];
                String sectionText =
                        (end == 0) ? new String() : allTexts.substring(begin, end);

                sections[i] = sectionText;
            }

            return sections;
        }
    }

    /**
     * Null or empty input clears both the text and the offsets, so getSections then returns null.
     */
    public synchronized void setSections(String[] sections) {
        if (sections == null || sections.length == 0) {
            this.compressedSections = null;
            this.sectionOffsets = null;

            return;
        }

        // Before each section after the first, the builder's current length is recorded as that
        // section's start. Example: ["ab", "", "cde"] records 2 and 2 and compresses "abcde". A
        // single section leaves an empty offsets array.
        this.sectionOffsets = new int[sections.length - 1];
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < sections.length; ++i) {
            String sectionText = sections[i];

            if (i > 0) {
                String text = b.toString();
                this.sectionOffsets[i - 1] =
                        (text == null || text.length() == 0) ? 0 : text.length();
            }
            b.append(sectionText);
        }

        this.compressedSections = compressString(b.toString());
    }

    /**
     * Decompresses the joined text and keeps its first codeLength characters. Returns "" when
     * codeLength is 0 or nothing is stored, so callers never get null.
     */
    public String getCode() {
        String code = null;

        final byte[] tmp = this.compressedCode;
        final int len = this.codeLength;
        if (len != 0) {
            final String decompressed = decompressString(tmp);
            if (decompressed != null) {
                code = decompressed.substring(0, len);
            }
        }

        if (code == null) {
            return "";
        }

        return code;
    }

    /**
     * Returns the characters after codeLength. With "ABCDE" and codeLength 2 it returns "CDE";
     * with codeLength 5 the remainder is empty and "" is returned; with codeLength 0 the whole
     * text is the remainder.
     */
    public String getCodeRemainder() {
        String code = null;

        final byte[] tmp = this.compressedCode;
        final int len = this.codeLength;
        final String decompressed = decompressString(tmp);

        if (decompressed != null) {
            if (len != decompressed.length() && decompressed.length() != 0) {
                code = (len == 0) ? decompressed : decompressed.substring(len);
            }
        }

        if (code == null) {
            return "";
        }

        return code;
    }

    public String getSubtitle() {
        return (this.subtitle == null) ? null : String.valueOf(this.subtitle);
    }

    public String getDescription() {
        return (this.description == null) ? null : String.valueOf(this.description);
    }

    /**
     * Uses the value given at construction and otherwise looks up the "PREVIEW" entry for this
     * content id in the database, so database must be set when previewUrl is null.
     */
    public String getPreviewUrl() {
        return (this.previewUrl != null) ? this.previewUrl
                : this.database.getContentsInfo(this.contentsId, "PREVIEW");
    }

    /**
     * Decides from the first CONTENT_TYPE tag, read under the read lock.
     */
    public boolean isNovelOrBunko() {
        this.readLock.lock();
        try {
            final ContentsType type = this.getContentsType();
            return type == ContentsType.novel || type == ContentsType.bunko;
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isComicOrMagazine() {
        this.readLock.lock();
        try {
            final ContentsType type = this.getContentsType();
            return type == ContentsType.comic || type == ContentsType.magazine;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Returns the infos of the first group whose type matches. Later groups of the same type are
     * ignored, and null means no groups at all or no group of that type.
     */
    public TagGroupInfo[] getTagGroupInfos(final SLIM_CONFIG.TagGroupType tagGroupType) {
        if (this.tagGroups == null) {
            return null;
        }
        for (final TagGroup group : this.tagGroups) {
            if (group.tagType == tagGroupType) {
                return group.infos;
            }
        }

        return null;
    }

    /**
     * 0 when the group or a matching tag is missing, which lets SortCodeComparator rank untagged
     * items last.
     */
    public int getTagCount(final SLIM_CONFIG.TagGroupType tagGroupType, final String tagValue) {
        final TagGroupInfo info = findTagInfo(tagGroupType, tagValue);
        return (info == null) ? 0 : info.count;
    }

    public boolean hasTag(final SLIM_CONFIG.TagGroupType tagGroupType, final String tagValue) {
        return findTagInfo(tagGroupType, tagValue) != null;
    }

    /**
     * Matches tag text ignoring case. tagValue must be non-null, and every scanned info must have
     * non-null text, because equalsIgnoreCase is called on it.
     */
    public TagGroupInfo findTagInfo(final SLIM_CONFIG.TagGroupType tagGroupType,
            final String tagValue) {
        final TagGroupInfo[] infos = getTagGroupInfos(tagGroupType);
        if (infos == null) {
            return null;
        }

        for (final TagGroupInfo info : infos) {
            if (info.text.equalsIgnoreCase(tagValue) ||
                    tagValue.equals("TagNameAtFirst")) {
                // TagNameAtFirst・・・タグの値に依らず最初に一致したタグ情報を返す

                return info;
            }
        }

        return null;
    }

    /**
     * Unlike getTagGroupInfos, keeps scanning later groups of the same type and skips infos whose
     * text is null, returning the first non-null text found; null when there is none.
     */
    public String getFirstTagText(final SLIM_CONFIG.TagGroupType tagGroupType) {
        if (tagGroupType == null) {
            return null;
        }

        if (this.tagGroups == null) {
            return null;
        }
        for (final TagGroup group : this.tagGroups) {
            if (group.tagType == tagGroupType) {
                final TagGroupInfo[] infos = group.infos;
                if (infos != null && infos.length != 0) {
                    for (final TagGroupInfo info : infos) {
                        final String text = info.text;
                        if (text != null) {
                            return text;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the item's own array rather than a copy, and a new empty array when no tags were
     * given, so callers never receive null.
     */
    public String[] getTags() {
        return (this.tags == null) ? new String[0] : this.tags;
    }

    /**
     * Backed by extraTags; a new empty array when there are none.
     */
    public String[] getPreviousContentIds() {
        return (this.extraTags == null) ? new String[0] : this.extraTags;
    }

    /**
     * Backed by relatedIds; a new empty array when there are none.
     */
    public String[] getNextContentIds() {
        return (this.relatedIds == null) ? new String[0] : this.relatedIds;
    }

    public V2StyleSubContents[] getSubContents() {
        this.readLock.lock();
        try {
            return this.subContents;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Falls back to the database "CVER" entry when no version was given at construction.
     */
    public String getContentVersion() {
        return (this.contentVersion != null) ?
                this.contentVersion : this.database.getContentsInfo(this.contentsId, "CVER");
    }

    public String getPid() {
        // Rebuilds the pid the constructor dropped because it equalled the lowercased contentsId.
        String pid = this.pid;
        if (pid == null) {
            pid = this.contentsId.toLowerCase();
        }
        if (pid != null) {
            return pid;
        }
        return this.database.getContentsInfo(this.contentsId, "PID");
    }

    public String getTitle() {
        return (this.title != null) ? String.valueOf(this.title) : null;
    }

    public String getTitleKana() {
        return (this.titleKana != null) ? String.valueOf(this.titleKana) : null;
    }

    /**
     * Falls back to the database "COVER_URL" entry when no cover URL was given at construction.
     */
    public String getCoverUrl() {
        return (this.coverUrl != null) ?
                this.coverUrl : this.database.getContentsInfo(this.contentsId, "COVER_URL");
    }

    public String getArtist() {
        return (this.artist == null) ? null : String.valueOf(this.artist);
    }

    public String getPublisher() {
        return (this.publisher == null) ? null : String.valueOf(this.publisher);
    }

    public String getSeries() {
        return (this.series == null) ? null : String.valueOf(this.series);
    }

    public int getCategory() {
        return this.category;
    }

    public String getBannerUrl() {
        return (this.bannerUrl != null) ? String.valueOf(this.bannerUrl) : null;
    }

    public String getThumbnail() {
        this.readLock.lock();
        try {
            return (this.thumbnail != null) ? String.valueOf(this.thumbnail) : null;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Creates the bundle lazily under the write lock, then reads it under the read lock; the write
     * lock is released before the read lock is taken.
     */
    public Bundle getExtrasSafe() {
        this.writeLock.lock();
        try {
            if (this.extras == null) {
                this.extras = new Bundle();
            }
        } finally {
            this.writeLock.unlock();
        }

        this.readLock.lock();
        try {
            return this.extras;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Lock-free twin of getExtrasSafe, for callers such as copyFrom that manage locking
     * themselves. It creates the bundle on the item it is called on.
     */
    public Bundle getExtrasOrCreate() {
        if (this.extras == null) {
            this.extras = new Bundle();
        }
        return this.extras;
    }

    public void setExtras(final Bundle extras) {
        this.extras = extras;
    }

    public void setExtrasSafe(final Bundle extras) {
        this.writeLock.lock();
        try {
            this.setExtras(extras);
        } finally {
            this.writeLock.unlock();
        }
    }

    public long getFileSize() {
        return this.fileSize;
    }

    /**
     * Locked read; getRetryCountRaw is the variant for callers that already hold a lock, such as
     * copyFrom.
     */
    public int getRetryCount() {
        this.readLock.lock();
        try {
            return this.getRetryCountRaw();
        } finally {
            this.readLock.unlock();
        }
    }

    public int getRetryCountRaw() {
        return this.retryCount;
    }

    public void setRetryCount(final int aRetryCount) {
        this.retryCount = aRetryCount;
    }

    /**
     * Takes the write lock around the plain setter; resetDownloadError calls it while already
     * holding that write lock, which the reentrant write lock allows.
     */
    public void setRetryCountSafe(int retryCount) {
        this.writeLock.lock();
        try {
            this.setRetryCount(retryCount);
        } finally {
            this.writeLock.unlock();
        }
    }

    public int getLookInsideCount() {
        return this.lookInsideCount;
    }

    public int getLookInsideCountSafe() {
        this.readLock.lock();
        try {
            return this.getLookInsideCount();
        } finally {
            this.readLock.unlock();
        }
    }

    public void setLookInsideCount(final int count) {
        this.lookInsideCount = count;
    }

    public void setLookInsideCountSafe(final int count) {
        this.writeLock.lock();
        try {
            this.setLookInsideCount(count);
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Written under the write lock, while copyFrom and copyStateFrom assign notified directly.
     */
    public void setNotifiedSafe(boolean value) {
        this.writeLock.lock();
        try {
            this.notified = value;
        } finally {
            this.writeLock.unlock();
        }
    }

    public boolean isNotified() {
        this.readLock.lock();
        try {
            return this.notified;
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isBusy() {
        this.readLock.lock();
        try {
            return this.busy;
        } finally {
            this.readLock.unlock();
        }
    }

    public void setBusy(final boolean f) {
        this.busy = f;
    }

    public void setBusySafe(final boolean f) {
        this.writeLock.lock();
        try {
            this.setBusy(f);
        } finally {
            this.writeLock.unlock();
        }
    }

    /** The furthest page shown so far (see MGContentsManager.updatePageProgress). */
    public int getLastPositionSafe() {
        this.readLock.lock();
        try {
            return this.lastPosition;
        } finally {
            this.readLock.unlock();
        }
    }

    public void setLastPositionSafe(final int page) {
        this.writeLock.lock();
        try {
            this.lastPosition = page;
        } finally {
            this.writeLock.unlock();
        }
    }

    public boolean isUpdated() {
        return this.updated;
    }

    public void setUpdated(final boolean value) {
        this.updated = value;
    }

    /** Whether a content error was already shown for this item. */
    public boolean isErrorShown() {
        return this.errorShown;
    }

    public void setErrorShown(final boolean value) {
        this.errorShown = value;
    }

    /** Whether an error of this item is still to be shown to the user; cleared once shown. */
    public boolean needsErrorDisplay() {
        return this.needsErrorDisplay;
    }

    public void setNeedsErrorDisplay(final boolean value) {
        this.needsErrorDisplay = value;
    }

    /** The server's "available" flag (kept in hasHistory): the item is on sale. */
    public boolean isOnSale() {
        return this.hasHistory;
    }

    /** Listed for trial reading only: not on sale. */
    public boolean isSampleOnly() {
        return !this.hasHistory;
    }

    /** The episode's volume number, kept in category (the serial volume). */
    public void setEpisodeNumber(final String episodeNumber) {
        this.writeLock.lock();
        try {
            // Integer.parseInt throws NumberFormatException for null or non-numeric text, for
            // example "12a"; the finally block still releases the lock and category keeps its old
            // value. "12" stores 12.
            this.category = Integer.parseInt(episodeNumber);
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * First non-null text among the JBS_CATEGORY tags, or null.
     */
    public String getCategoryName() {
        return this.getFirstTagText(SLIM_CONFIG.TagGroupType.JBS_CATEGORY);
    }

    /**
     * First non-null text among the URL_LINK tags, or null.
     */
    public String getStoreUrl() {
        return this.getFirstTagText(SLIM_CONFIG.TagGroupType.URL_LINK);
    }

    /** Returns the look-inside button of a progressive look-inside download to normal. */
    public void resetProgressiveDownload() {
        this.writeLock.lock();
        try {
            this.status.resetLookInsideProgressive();
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Reads only the first AUTO_RENEWABLE group that has infos; groups of other types and empty
     * groups are skipped, and the loop stops after that group. Tags "1M", "6M" and "1Y" map to
     * MONTH, HALF_YEAR and YEAR; other tags are dropped. Duplicate tags give duplicate entries,
     * and with no tags the list is empty, never null.
     */
    public ArrayList<AutoRenewable> getAutoRenewables() {
        final ArrayList<AutoRenewable> list = new ArrayList<AutoRenewable>();
        if (this.tagGroups == null
                || this.tagGroups.length == 0) {
            return list;
        }

        for (TagGroup group : this.tagGroups) {
            if (group.tagType != SLIM_CONFIG.TagGroupType.AUTO_RENEWABLE) {
                continue;
            }

            if (group.infos == null || group.infos.length == 0) {
                continue;
            }

            for (TagGroupInfo info : group.infos) {
                // Upper-casing with Locale.ENGLISH gives the same result whatever the device
                // locale, so "6m" becomes "6M" and maps to HALF_YEAR. The info's text must be
                // non-null.
                final String tagName = info.text.toUpperCase(Locale.ENGLISH);
                AutoRenewable ret;
                if (tagName == null) {
                    ret = AutoRenewable.NONE;
                } else if (tagName.equals("1M")) {
                    ret = AutoRenewable.MONTH;
                } else if (tagName.equals("6M")) {
                    ret = AutoRenewable.HALF_YEAR;
                } else if (tagName.equals("1Y")) {
                    ret = AutoRenewable.YEAR;
                } else {
                    ret = AutoRenewable.NONE;
                }

                if (ret != AutoRenewable.NONE) {
                    list.add(ret);
                }
            }

            // Stops after the first group that had infos, even if none of its tags were
            // recognized.
            break;
        }

        return list;
    }

    /**
     * Predicate run by checkWith while the item's read lock is held, so implementations may use
     * the unlocked status checks.
     */
    public interface ContentsStatusCheckable {
        public boolean check(final MGOnlineContentsListItem item);
    }

    /**
     * Like ContentsStatusCheckable but yields an int; run by evaluateInt under the read lock.
     */
    public interface ContentsStatusCheckableRetInt {
        public int evaluate(final MGOnlineContentsListItem item);
    }

    /**
     * Called from setPreviewing(false) while previewLock is held.
     */
    public interface PreviewLoadingListener {
        public void onPreviewLoaded(final MGOnlineContentsListItem item);
    }

    /**
     * Called from setLoading(false) while coverLock is held.
     */
    public interface CoverLoadingListener {
        public void onCoverLoaded(final MGOnlineContentsListItem item);
    }

    /**
     * Carries the item into CoverBitmapRendere.renderBitmap, which stores the rendered image in
     * bitmap.
     */
    public static class BitmapInfo {
        public MGOnlineContentsListItem item = null;
        public Bitmap bitmap = null;

        public BitmapInfo(final MGOnlineContentsListItem item) {
            super();
            this.item = item;
        }
    }

    /**
     * Observable, so screens can register for cover updates through addCoverObserver. renderBitmap
     * reports success and fills BitmapInfo.bitmap; renderPath is started by notifyCoverObservers
     * only while observers are registered.
     */
    public static abstract class CoverBitmapRendere
            extends
                Observable {
        abstract public void renderPath(final String aContentsId);

        abstract public boolean renderBitmap(final BitmapInfo bitmapInfo,
                final boolean default_image_mode);
    }

    /**
     * One tag's text and its count; the count is the key used by SortCodeComparator.
     */
    public static class TagGroupInfo implements Serializable {
        public static final long serialVersionUID = 1L;
        public final String text;
        public final int count;

        public TagGroupInfo(final String text, final int count) {
            this.text = text;
            this.count = count;
        }
    }

    /**
     * Copies the list into an array; a null list gives null infos, which getTagGroupInfos passes
     * on and getAutoRenewables skips.
     */
    public static class TagGroup implements Serializable {
        public static final long serialVersionUID = 1L;
        public final SLIM_CONFIG.TagGroupType tagType;
        public final TagGroupInfo[] infos;

        public TagGroup(final SLIM_CONFIG.TagGroupType tagType, final ArrayList<TagGroupInfo> list) {
            this.tagType = tagType;
            this.infos = (list != null) ? list.toArray(new TagGroupInfo[0]) : null;
        }
    }

    public enum AutoRenewable {
        NONE,
        MONTH,
        HALF_YEAR,
        YEAR
    }

    /**
     * Constant names are lowercase so fromName can map tag text after lowercasing it.
     */
    public enum ContentsType {
        none,
        wallpaper,
        video,
        sound,
        novel,
        comic,
        bunko,
        magazine,
        bulk_buying,
        subscription;

        public static ContentsType fromName(final String name) {
            // A null name gives none, but a name matching no constant makes valueOf throw
            // IllegalArgumentException. "Comic" gives comic, while "manga" throws;
            // parseContentsType catches that and returns none.
            return (name != null) ? valueOf(name.toLowerCase()) : none;
        }
    }

    /**
     * Plain serializable record for one part of a bundled item, held in subContents.
     */
    public static class V2StyleSubContents implements Serializable {
        public static final long serialVersionUID = 1L;
        public String id;
        public String title;
        public String url;
        public int number;
        public String version;
        public long fileSize;

        public V2StyleSubContents(final String id, final String title, final String url, final int number,
                final String version, final long fileSize) {
            this.id = id;
            this.title = title;
            this.url = url;
            this.number = number;
            this.version = version;
            this.fileSize = fileSize;
        }

        public String getId() {
            return this.id;
        }

        public long getFileSize() {
            return this.fileSize;
        }

        public String getVersion() {
            return this.version;
        }

        public String getTitle() {
            return this.title;
        }

        public String getUrl() {
            return this.url;
        }

        public int getNumber() {
            return this.number;
        }
    }

    /**
     * Like the other Status checks without a lock, this expects the caller to hold the read or
     * write lock, as the note on getContentsStatus requires.
     */
    public boolean isPurchasedNotDownloaded() {
        return this.getContentsStatus() == ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED;
    }

    public boolean isPurchased() {
        this.readLock.lock();
        try {
            return this.purchased;
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isNotPurchasedNotDownloaded() {
        return this.getContentsStatus() == ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED;
    }

    public boolean isNotPurchasedNotDownloadedSafe() {
        this.readLock.lock();
        try {
            return this.isNotPurchasedNotDownloaded();
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isDownloadWaitingStatus() {
        return this.getContentsStatus() == ContentsListStatus.ContentsStatus.DOWNLOAD_WAITING;
    }

    public boolean isDownloadNotifyWaitingStatus() {
        return this.getContentsStatus() == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING;
    }

    public boolean isDownloadNotifyWaiting() {
        this.readLock.lock();
        try {
            return this.isDownloadNotifyWaitingStatus();
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isLookInsideDownloadWaiting() {
        this.readLock.lock();
        try {
            return this.isLookInsideDownloadWaitingStatus();
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isLookInsideDownloadWaitingStatus() {
        return this.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING;
    }

    public boolean isLookInsideDownloading() {
        this.readLock.lock();
        try {
            return this.isLookInsideDownloadingStatus();
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Reads the status once per comparison, so under a held lock all three reads see the same
     * value. Counts queued, ongoing and progressive look-inside downloads as downloading.
     */
    public boolean isLookInsideDownloadingStatus() {
        return this.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING ||
                this.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING ||
                this.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING;
    }

    public boolean isLookInsideDownloadedStatus() {
        return this.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED;
    }

    public boolean isLookInsideDownloaded() {
        this.readLock.lock();
        try {
            return this.isLookInsideDownloadedStatus();
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isPurchasedAndDownloadedStatus() {
        return this.getContentsStatus() == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED;
    }

    public boolean isPurchasedAndDownloaded() {
        this.readLock.lock();
        try {
            return this.isPurchasedAndDownloadedStatus();
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Same three-stage grouping as the look-inside check, for the full content download.
     */
    public boolean isDownloadingStatus() {
        return this.getContentsStatus() == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING
                || this.getContentsStatus() == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING
                || this.getContentsStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING;
    }

    public boolean isDownloading() {
        this.readLock.lock();
        try {
            return this.isDownloadingStatus();
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isProgressiveDownloadingStatus() {
        return this.getContentsStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING;
    }

    public boolean isProgressiveDownloading() {
        this.readLock.lock();
        try {
            return this.isProgressiveDownloadingStatus();
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Narrower than isLookInsideDownloading: only progressive and queued look-inside downloads
     * count, not LOOKINSIDE_DOWNLOADING. The nested getContentsStatusSafe calls take the read lock
     * again while it is already held.
     */
    public boolean isLookInsideActive() {
        this.readLock.lock();
        try {
            return this.getContentsStatusSafe() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING ||
                    this.getContentsStatusSafe() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * True for either kind of progressive download, content or look-inside.
     */
    public boolean isAnyProgressiveDownloading() {
        return this.getContentsStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING ||
                this.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING;
    }

    public boolean isAnyProgressiveDownloadingSafe() {
        this.readLock.lock();
        try {
            return this.isAnyProgressiveDownloading();
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isDownloadWaiting() {
        this.readLock.lock();
        try {
            return this.isDownloadWaitingStatus();
        } finally {
            this.readLock.unlock();
        }
    }

    public void setDownloadProgress(int progress) {
        this.downloadProgress = progress;
    }

    public void setDownloadProgressSafe(int progress) {
        this.writeLock.lock();
        try {
            this.setDownloadProgress(progress);
        } finally {
            this.writeLock.unlock();
        }
    }

    public void setDate(final Date date) {
        this.validDate = date;
    }

    public Date getDate() {
        return this.validDate;
    }

    /**
     * Updates the field and the status object together so the button and action logic see the new
     * purchase state; it takes no lock itself, and setPurchasedSafe wraps it.
     */
    public void setPurchased(final boolean isPurchased) {
        this.purchased = isPurchased;
        this.status.updatePurchased(isPurchased);
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public void setEnabledSafe(boolean isEnabled) {
        this.writeLock.lock();
        try {
            this.setEnabled(isEnabled);
        } finally {
            this.writeLock.unlock();
        }
    }

    public boolean isEnabled() {
        this.readLock.lock();
        try {
            return this.isEnabledRaw();
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isEnabledRaw() {
        return this.enabled;
    }

    public void setSubscribed(final boolean value) {
        this.subscribed = value;
    }

    public void setSelectable(final boolean value) {
        this.selectable = value;
    }

    public void setSelectableSafe(final boolean value) {
        this.writeLock.lock();
        try {
            this.setSelectable(value);
        } finally {
            this.writeLock.unlock();
        }
    }

    public boolean isSelectable() {
        return this.selectable;
    }

    public boolean isSubscribed() {
        return this.subscribed;
    }

    public boolean isSampleAvailable() {
        final boolean ret = this.sampleAvailable;
        return ret;
    }

    public void setSampleAvailable(final boolean value) {
        this.sampleAvailable = value;
    }

    /**
     * Forwards to the status object, which reports status changes to the listener.
     */
    public void setListener(
            final MGContentsManager.OnContentsStatusChangedListener listener) {
        this.status.setListener(listener);
    }

    public String getNumber() {
        this.readLock.lock();
        try {
            return (this.number != null) ? String.valueOf(this.number) : null;
        } finally {
            this.readLock.unlock();
        }
    }

    public String getIssue() {
        return (this.issue != null) ? String.valueOf(this.issue) : null;
    }

    public String getVolumeRaw() {
        return (this.volume != null) ? String.valueOf(this.volume) : null;
    }

    public String getVolume() {
        this.readLock.lock();
        try {
            return this.getVolumeRaw();
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Allows the fallback image, so a failed render still returns whatever the renderer put into
     * BitmapInfo.
     */
    public Bitmap getCover() {
        final Bitmap bitmap = this.getCoverBitmap(false);

        return bitmap;
    }

    /**
     * Parses the stored number text as an integer before formatting it; text that is not a plain
     * integer, for example "3a", makes Integer.valueOf throw NumberFormatException. "12" is
     * formatted by StringUtils.formatNumber.
     */
    public String getNumberString() {
        this.readLock.lock();
        try {
            return (this.number != null) ?
                    StringUtils.formatNumber(Integer.valueOf(String.valueOf(this.number))) : null;
        } finally {
            this.readLock.unlock();
        }
    }

    public String getVolumeString() {
        this.readLock.lock();
        try {
            return (this.volume != null) ?
                    StringUtils.formatNumber(Integer.valueOf(String.valueOf(this.volume))) : null;
        } finally {
            this.readLock.unlock();
        }
    }

    public String getIssueString() {
        this.readLock.lock();
        try {
            return (this.issue != null) ?
                    StringUtils.formatNumber(Integer.valueOf(String.valueOf(this.issue))) : null;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Picks number when the item has a preview and issue otherwise, the same choice isPayable and
     * isAvailable make.
     */
    public String getIssueDisplay() {
        return this.hasPreview() ?
                getNumberString() : getIssueString();
    }

    public String getAuthorName() {
        return (this.authorName != null) ? String.valueOf(this.authorName) : null;
    }

    public String getParentId() {
        this.readLock.lock();
        try {
            return this.getParentIdRaw();
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Maps null back to the "PARENT_ID_NONE" marker, so passing its result to setParentId restores
     * the same state.
     */
    public String getParentIdRaw() {
        return (this.parentId != null) ? String.valueOf(this.parentId) : "PARENT_ID_NONE";
    }

    public boolean hasParentId() {
        this.readLock.lock();
        try {
            return (this.parentId != null);
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Takes no lock; callers that share the item across threads hold the write lock.
     */
    public void setParentId(String parentId) {
        if (parentId == null || parentId.equals("PARENT_ID_NONE")) {
            this.parentId = null;
        } else {
            this.parentId = parentId.toCharArray();
        }
    }

    public int getProgressCount() {
        this.readLock.lock();
        try {
            return this.getProgressCountRaw();
        } finally {
            this.readLock.unlock();
        }
    }

    public void setProgressCount(int progress) {
        this.progressCount = progress;
    }

    public void setProgressCountSafe(int progress) {
        this.writeLock.lock();
        try {
            this.setProgressCount(progress);
        } finally {
            this.writeLock.unlock();
        }
    }

    public int getDownloadProgress() {
        this.readLock.lock();
        try {
            return this.getDownloadProgressRaw();
        } finally {
            this.readLock.unlock();
        }
    }

    public void setVolume(final String volume) {
        this.volume = (volume != null) ? volume.toCharArray() : null;
    }

    public void setPurchasedSafe(final boolean isPurchased) {
        this.writeLock.lock();
        try {
            this.setPurchased(isPurchased);
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Each bit selects one status group, and the first matching group returns true. Example: 0x80
     * | 0x200 = 640 matches purchased items whether downloaded or not. Groups overlap:
     * CONTENTS_PROGRESSIVE_DOWNLOADING matches both 0x1 and 0x40. Mask 0 always gives false.
     */
    public boolean matchesStatusMask(final int mask) {
        if ((mask & 0x1) != 0 && this.isDownloadingStatus()) {
            return true;
        }
        if ((mask & 0x2) != 0 && this.isDownloadNotifyWaitingStatus()) {
            return true;
        }
        if ((mask & 0x4) != 0 && this.isDownloadWaitingStatus()) {
            return true;
        }
        if ((mask & 0x8) != 0 && this.isLookInsideDownloadingStatus()) {
            return true;
        }
        if ((mask & 0x10) != 0 && this.isLookInsideDownloadWaitingStatus()) {
            return true;
        }
        if ((mask & 0x20) != 0 && this.isNotPurchasedNotDownloaded()) {
            return true;
        }
        if ((mask & 0x40) != 0 && this.isAnyProgressiveDownloading()) {
            return true;
        }
        if ((mask & 0x80) != 0 && this.isPurchasedAndDownloadedStatus()) {
            return true;
        }
        if ((mask & 0x100) != 0 && this.isLookInsideDownloadedStatus()) {
            return true;
        }
        return (mask & 0x200) != 0 && this.isPurchasedNotDownloaded();
    }

    public boolean matchesStatusMaskSafe(final int mask) {
        this.readLock.lock();
        try {
            return this.matchesStatusMask(mask);
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Runs the callback with the read lock held, so it can call the unlocked status checks
     * directly.
     */
    public int evaluateInt(final ContentsStatusCheckableRetInt cscri) {
        this.readLock.lock();
        try {
            return cscri.evaluate(this);
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean checkWith(final ContentsStatusCheckable cscr) {
        this.readLock.lock();
        try {
            return cscr.check(this);
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Feeds RECEIVE_DOWNLOAD_ERROR into the status machine, then zeroes progress and retry count,
     * all inside one write-locked section so readers never see half of the reset. The inner Safe
     * setters re-enter the write lock already held here.
     */
    public void resetDownloadError() {
        this.writeLock.lock();
        try {
            this.status.handleActionEvent(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_ERROR);
            this.setDownloadProgressSafe(0);
            this.setRetryCountSafe(0);
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * After any event except a download error, a selectable item is made unselectable, so an error
     * leaves the user's selection in place.
     */
    public void handleActionEvent(final ContentsListStatus.ActionEventType type) {
        this.writeLock.lock();
        try {
            this.status.handleActionEvent(type);
            if (this.isSelectableSafe() && type != ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_ERROR) {
                this.setSelectableSafe(false);
            }
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Switching the status also clears selectable; takes no lock.
     */
    public void setContentsStatusRaw(final ContentsListStatus.ContentsStatus contentsStatus) {
        this.status.switchToContentsStatus(contentsStatus);
        this.setSelectable(false);
    }

    public void setContentsStatus(final ContentsListStatus.ContentsStatus contentsStatus) {
        this.writeLock.lock();
        try {
            this.setContentsStatusRaw(contentsStatus);
        } finally {
            this.writeLock.unlock();
        }
    }

    public void setButtonStatus(final ContentsListStatus.ButtonStatus buttonStatus) {
        this.writeLock.lock();
        try {
            this.status.setCurrentButtonStatus(buttonStatus);
        } finally {
            this.writeLock.unlock();
        }
    }

    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getTypeCodeRaw() {
        return this.typeCode;
    }

    public int getTypeCode() {
        this.readLock.lock();
        try {
            return this.getTypeCodeRaw();
        } finally {
            this.readLock.unlock();
        }
    }

    public void setIssue(final String issue) {
        this.issue = (issue == null) ? null : issue.toCharArray();
    }

    public void setIssueSafe(final String issue) {
        this.writeLock.lock();
        try {
            this.setIssue(issue);
        } finally {
            this.writeLock.unlock();
        }
    }

    public void setNumber(final String aNumber) {
        this.number = (aNumber == null) ? null : aNumber.toCharArray();
    }

    public void setUseDefaultCover(boolean b) {
        synchronized (this.coverLock) {
            this.useDefaultCover = b;
        }
    }

    /**
     * ALREADY_PURCHASED when the item is marked free but isAvailable is false, NORMAL otherwise;
     * isAlreadyPurchased uses the same condition.
     */
    public void refreshButtonStatus() {
        this.writeLock.lock();
        try {
            if (this.isFreeSafe() && !this.isAvailable()) {
                this.setButtonStatus(ContentsListStatus.ButtonStatus.ALREADY_PURCHASED);
            } else {
                this.setButtonStatus(ContentsListStatus.ButtonStatus.NORMAL);
            }
        } finally {
            this.writeLock.unlock();
        }
    }

    public void setInCollection(boolean b) {
        this.inCollection = b;
    }

    public void setLockedSafe(final boolean value) {
        this.writeLock.lock();
        try {
            this.setLocked(value);
        } finally {
            this.writeLock.unlock();
        }
    }

    public void setLocked(final boolean value) {
        this.locked = value;
    }

    public void setFreeSafe(boolean isFree) {
        this.writeLock.lock();
        try {
            this.setFree(isFree);
        } finally {
            this.writeLock.unlock();
        }
    }

    public void setFree(boolean freeValue) {
        this.free = freeValue;
    }

    public void setRecommendedSafe(final boolean newValue) {
        this.writeLock.lock();
        try {
            this.setRecommended(newValue);
        } finally {
            this.writeLock.unlock();
        }
    }

    public void setRecommended(final boolean newValue) {
        this.recommended = newValue;
    }

    public void setSubscribedSafe(final boolean value) {
        this.writeLock.lock();
        try {
            this.setSubscribed(value);
        } finally {
            this.writeLock.unlock();
        }
    }

    public CoverLoadingListener getCoverListener() {
        synchronized (this.coverLock) {
            return this.coverListener;
        }
    }

    public PreviewLoadingListener getPreviewListener() {
        synchronized (this.previewLock) {
            return this.previewListener;
        }
    }

    /**
     * Starts rendering only when at least one observer is registered, so no cover work is done
     * with nobody listening.
     */
    public void notifyCoverObservers() {
        synchronized (this.coverLock) {
            if (this.coverRenderer != null &&
                    this.coverRenderer.countObservers() > 0) {
                this.coverRenderer.renderPath(this.contentsId);
            }
        }
    }

    /**
     * Returns the loading flag so the caller knows whether a cover load is already under way.
     * Without a renderer the observer is not registered, but the flag is still returned.
     */
    public boolean addCoverObserver(final Observer o) {
        synchronized (this.coverLock) {
            if (this.coverRenderer != null) {
                this.coverRenderer.addObserver(o);
            }

            return this.loading;
        }
    }

    /**
     * Reads the renderer field without coverLock and removes the observer from whichever renderer
     * it sees.
     */
    public void removeCoverObserver(final Observer o) {
        final Observable observable = this.coverRenderer;
        if (observable != null) {
            observable.deleteObserver(o);
        }
    }

    public Bitmap getCoverBitmap(final boolean default_image_mode) {
        return this.getCoverBitmapOrFallback(default_image_mode, true);
    }

    public Bitmap getCoverWithoutDownload() {
        return this.getCoverBitmapOrFallback(false, false);
    }

    /**
     * A live cached bitmap is returned first; a cleared reference is dropped. Without fallback and
     * with useDefaultCover set, the placeholder is returned without rendering. Otherwise the
     * renderer fills a BitmapInfo: success caches the image, and failure returns null without
     * fallback or the renderer's output with it. Without a renderer the result is null.
     */
    public Bitmap getCoverBitmapOrFallback(final boolean default_image_mode,
            final boolean use_fallback_image) {
        synchronized (this.coverLock) {
            // A reference that is already enqueued is treated like an empty one and skipped.
            if (this.weakBitmap != null &&
                    !this.weakBitmap.isEnqueued()) {
                final Bitmap bitmap = this.weakBitmap.get();
                if (bitmap != null) {
                    return bitmap;
                } else {
                    this.weakBitmap = null;
                }
            }

            if (!use_fallback_image && this.useDefaultCover) {
                return CoverUtils.placeholderBitmap;
            }

            final BitmapInfo info = new BitmapInfo(this);
            if (this.getCoverRenderer() != null) {
                if (this.getCoverRenderer().renderBitmap(info, default_image_mode)) {
                    this.weakBitmap = new WeakReference<Bitmap>(info.bitmap);
                } else {
                    if (!use_fallback_image) {
                        return null;
                    }
                }
            }

            return info.bitmap;
        }
    }

    @Override
    public String getContentsId() {
        this.readLock.lock();
        try {
            return this.contentsId;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Boxed for the status interface; true when marked free but not available, the condition
     * refreshButtonStatus maps to ALREADY_PURCHASED.
     */
    @Override
    public Boolean isAlreadyPurchased() {
        this.readLock.lock();
        try {
            return Boolean.valueOf(this.isFreeSafe() && !this.isAvailable());
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isLoading() {
        synchronized (this.coverLock) {
            return this.loading;
        }
    }

    /**
     * Clearing the flag notifies the cover listener. This happens while coverLock is held, so the
     * listener runs inside the lock, and the nested getCoverListener call re-enters the same
     * monitor.
     */
    public void setLoading(final boolean isLoading) {
        synchronized (this.coverLock) {
            this.loading = isLoading;
            final CoverLoadingListener listener = this.getCoverListener();
            if (!isLoading && listener != null) {
                listener.onCoverLoaded(this);
            }
        }
    }

    public boolean isPreviewing() {
        synchronized (this.previewLock) {
            return this.previewing;
        }
    }

    /**
     * Clearing the flag notifies the preview listener while previewLock is held, matching
     * setLoading.
     */
    public void setPreviewing(final boolean value) {
        synchronized (this.previewLock) {
            this.previewing = value;
            final PreviewLoadingListener listener = this.getPreviewListener();
            if (!value && listener != null) {
                listener.onPreviewLoaded(this);
            }
        }
    }

    public int getDownloadProgressRaw() {
        return this.downloadProgress;
    }

    public int getProgressCountRaw() {
        return this.progressCount;
    }

    public CoverBitmapRendere getCoverRenderer() {
        synchronized (this.coverLock) {
            return this.coverRenderer;
        }
    }

    public void setCoverRenderer(final CoverBitmapRendere renderer) {
        synchronized (this.coverLock) {
            this.coverRenderer = renderer;
        }
    }

    /**
     * Asks the status object to refresh its current action under the write lock.
     */
    public void resetStatus() {
        this.writeLock.lock();
        try {
            this.status.refreshCurrentAction();
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Forces the not-purchased, not-downloaded status; unlike setContentsStatusRaw it leaves
     * selectable unchanged.
     */
    public void clearStatus() {
        this.writeLock.lock();
        try {
            this.status.switchToContentsStatus(ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED);
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Shares the other item's status object rather than copying it, so later changes show on both
     * items. The shared status is then given this item's purchased flag.
     */
    public void copyStatusFrom(final MGOnlineContentsListItem aItem) {
        this.status = aItem.status;
        this.status.updatePurchased(this.purchased);
    }

    public boolean hasPreview() {
        return this.hasPreview;
    }

    public boolean allowsDownload() {
        return this.downloadAllowed;
    }

    public ContentsListStatus.ButtonStatus getButtonStatus() {
        this.readLock.lock();
        try {
            return this.status.getButtonStatus();
        } finally {
            this.readLock.unlock();
        }

    }

    public ContentsListStatus.ButtonStatus getLookInsideButtonStatus() {
        this.readLock.lock();
        try {
            return this.status.getLookInsideButtonStatus();
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * True when the price button offers a purchase: a normal button on an item not bought yet (free,
     * which the user's contents set; purchased also holds the server's look_inside).
     */
    public boolean canPurchase() {
        this.readLock.lock();
        try {
            return this.getButtonStatusRaw() == ContentsListStatus.ButtonStatus.NORMAL && !this.free;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Takes the read lock despite the name and returns the same value as getButtonStatus.
     */
    public ContentsListStatus.ButtonStatus getButtonStatusRaw() {
        this.readLock.lock();
        try {
            return this.status.getButtonStatus();
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isDownloadButton() {
        this.readLock.lock();
        try {
            return this.getButtonStatusRaw() == ContentsListStatus.ButtonStatus.DOWNLOAD;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Checks the look-inside button, while isReadButtonStatus below checks the main button.
     */
    public boolean isReadButton() {
        this.readLock.lock();
        try {
            return this.getLookInsideButtonStatus() == ContentsListStatus.ButtonStatus.READ;
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isReadButtonStatus() {
        this.readLock.lock();
        try {
            return this.getButtonStatusRaw() == ContentsListStatus.ButtonStatus.READ;
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isInCollection() {
        this.readLock.lock();
        try {
            return this.isInCollectionRaw();
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isInCollectionRaw() {
        return this.inCollection;
    }

    public void setCoverListener(CoverLoadingListener listener) {
        synchronized (this.coverLock) {
            this.coverListener = listener;
        }
    }

    public void setPreviewListener(
            PreviewLoadingListener previewLoadingListener) {
        synchronized (this.previewLock) {
            this.previewListener = previewLoadingListener;
        }
    }

    public boolean isRecommended() {
        return this.recommended;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public boolean isLockedSafe() {
        this.readLock.lock();
        try {
            return this.isLocked();
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isFree() {
        return this.free;
    }

    public boolean isFreeSafe() {
        this.readLock.lock();
        try {
            return this.isFree();
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isRecommendedSafe() {
        this.readLock.lock();
        try {
            return this.isRecommended();
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Moves runtime state from an older item onto this one. Counters, flags, listeners, renderer,
     * cached cover and extras are taken from the given item, and the status object becomes shared
     * with it.
     */
    public void copyFrom(MGOnlineContentsListItem item) {
        this.setDownloadProgress(item.getDownloadProgressRaw());
        this.setRetryCount(item.getRetryCountRaw());

        this.notified = item.notified;

        this.setProgressCount(item.getProgressCountRaw());
        // 0x80 | 0x200: purchased, downloaded or not
        if (!this.isFree() && item.matchesStatusMask(640)) {
            // Runs before copyStatusFrom: for a non-free item whose old copy was purchased, this
            // item's own status is first written into the old status object, so it survives when
            // that object is shared. Moving it after the sharing would read the old status
            // instead.
            item.setContentsStatusRaw(this.getContentsStatus());
        }
        this.copyStatusFrom(item);
        synchronized (this.coverLock) {
            // Clearing loading first notifies this item's current cover listener, if any, before
            // it is replaced by the old item's listener.
            this.setLoading(false);
            this.setCoverListener(item.getCoverListener());
            this.setCoverRenderer(item.getCoverRenderer());
            // Sharing the cached reference lets the new item show the cover without rendering it
            // again.
            this.weakBitmap = item.weakBitmap;
        }
        synchronized (this.previewLock) {
            // Copying a false previewing flag notifies this item's current preview listener before
            // the old item's listener replaces it.
            this.setPreviewing(item.isPreviewing());
            this.setPreviewListener(item.getPreviewListener());
        }
        this.setEnabled(item.isEnabledRaw());
        this.setSelectable(item.isSelectable());
        this.setSubscribed(item.isSubscribed());

        // getExtrasOrCreate creates a bundle in the old item if it had none, so both items end up
        // holding the same bundle.
        this.setExtras(item.getExtrasOrCreate());

        this.setRecommended(item.isRecommended());
        this.setLocked(item.isLocked());
        this.setLookInsideCount(item.getLookInsideCount());
    }

    /**
     * Same as copyFrom but without reconciling purchased status, and without touching cover or
     * preview state.
     */
    public void copyStateFrom(MGOnlineContentsListItem item) {
        this.setDownloadProgress(item.getDownloadProgressRaw());
        this.setRetryCount(item.getRetryCountRaw());

        this.notified = item.notified;

        this.setProgressCount(item.getProgressCountRaw());
        this.copyStatusFrom(item);
        this.setEnabled(item.isEnabledRaw());
        this.setSelectable(item.isSelectable());
        this.setSubscribed(item.isSubscribed());

        this.setExtras(item.getExtrasOrCreate());

        this.setRecommended(item.isRecommended());
        this.setLocked(item.isLocked());
        this.setLookInsideCount(item.getLookInsideCount());
    }

    /**
     * Only the first CONTENT_TYPE group and its first tag decide the result; the other tags are
     * parsed but ignored. Example: tags "Comic" then "novel" give comic. No tags, or an unknown
     * first tag, give none. Tag texts must be non-null.
     */
    public ContentsType getContentsType() {
        final TagGroupInfo[] infos = getTagGroupInfos(SLIM_CONFIG.TagGroupType.CONTENT_TYPE);
        final ArrayList<ContentsType> types;
        if (infos == null) {
            types = null;
        } else {
            types = new ArrayList<ContentsType>();
            for (final TagGroupInfo info : infos) {
                types.add(parseContentsType(info.text.toLowerCase()));
            }
        }

        return (types == null ||
                types.isEmpty()) ?
                ContentsType.none : types.get(0);
    }

    /**
     * Turns unknown names into none after printing the stack trace, so callers never see the
     * IllegalArgumentException from fromName.
     */
    public static ContentsType parseContentsType(final String tag) {
        if (tag == null) {
            return ContentsType.none;
        }
        try {
            return ContentsType.fromName(tag);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return ContentsType.none;
        }
    }

    public void setNumberSafe(final String aNumber) {
        this.writeLock.lock();
        try {
            this.setNumber(aNumber);
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * A bulk item is reported here when no sub-contents list was supplied.
     */
    public boolean isBulkBuyingWithoutSubContents() {
        this.readLock.lock();
        try {
            return this.getContentsType() == ContentsType.bulk_buying &&
                    this.getSubContents() == null;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * A free item is payable only when its type code is 2. Auto-renewable items never are. In
     * partial coin mode, a non-empty number (preview items) or issue (others) makes the item
     * payable; otherwise payability depends only on full coin mode. Example: not free, no purchase
     * type, partial mode, issue "05" gives true.
     */
    public boolean isPayable() {
        if (this.isFreeSafe()) {
            return this.getTypeCode() == 2;
        }

        if (this.isAutoRenewable()) {
            return false;
        }

        final boolean fullCoinMode = CoinConfig.coinMode == CoinConfig.ConfigCoinMode.FULL_COIN_MODE;
        if (CoinConfig.coinMode == CoinConfig.ConfigCoinMode.PARTIAL_COIN_MODE) {
            final boolean valueEmpty = this.hasPreview() ?
                    (getNumber() == null || getNumber().isEmpty()) :
                    (getIssueSafe() == null || getIssueSafe().isEmpty());
            if (!valueEmpty) {
                return true;
            }
        }

        return fullCoinMode;
    }

    /**
     * Payable items are available when their number (preview items) or issue (others) starts with
     * '0'; other items use volume instead. Example: payable without preview, issue "05" gives true
     * and "15" gives false; a null field gives false.
     */
    public boolean isAvailable() {
        this.readLock.lock();
        try {
            if (this.isPayable()) {
                if (this.hasPreview()) {
                    return this.number != null && this.number[0] == '0';
                } else {
                    return this.issue != null && this.issue[0] == '0';
                }
            } else {
                return (this.volume != null && this.volume[0] == '0');
            }
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isAvailableAndPreviewed() {
        return this.isAvailable() &&
                this.hasPreview();
    }

    public boolean isAvailableOrPreview() {
        return this.isAvailable() || this.hasPreview();
    }

    public boolean isSubscribedSafe() {
        this.readLock.lock();
        try {
            return this.isSubscribed();
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isSampleAvailableSafe() {
        this.readLock.lock();
        try {
            return this.isSampleAvailable();
        } finally {
            this.readLock.unlock();
        }
    }

    public String getIssueSafe() {
        this.readLock.lock();
        try {
            return this.getIssue();
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isSelectableSafe() {
        this.readLock.lock();
        try {
            return this.isSelectable();
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isPurchasedNotDownloadedSafe() {
        this.readLock.lock();
        try {
            return this.isPurchasedNotDownloaded();
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Case-sensitive match, so "AutoRenewable" does not count.
     */
    public boolean isAutoRenewable() {
        if (this.purchaseType == null) {
            return false;
        }

        return this.purchaseType.equals("autorenewable");
    }

    /**
     * Encodes the text with the platform default charset, which decompressString also uses for
     * decoding, so both sides agree on one device; null text gives null.
     */
    public static byte[] compressString(final String text) {
        if (text != null && text != "") {
            return CompressUtils.compress(text.getBytes());
        }
        return null;
    }

    /**
     * Null input gives null, which getCode and getCodeRemainder turn into "".
     */
    public static String decompressString(final byte[] data) {
        if (data == null) {
            return null;
        }
        return new String(CompressUtils.decompress(data));
    }

    /**
     * Fixed type name reported for every item of this class.
     */
    public String getItemType() {
        return "OnlineContentsListItem";
    }

}

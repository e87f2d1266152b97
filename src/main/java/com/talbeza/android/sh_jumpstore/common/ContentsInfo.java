/*
 * Holds one content's metadata in public, mutable fields, filled by one of two constructors. The
 * first normalizes its input: null Boolean flags become false, null lists become empty,
 * transitSide and isReverse are derived from bindingType, and filePageCounts starts with the whole
 * page count. The second chains to the first with fixed single-file defaults, then replaces id and
 * fills the store fields such as title, author, dates and status. Fields that neither constructor
 * sets, such as isMultiFile or the chapter data, keep their Java defaults or their initializers.
 */
package com.talbeza.android.sh_jumpstore.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One issue of a content package, as its info JSON describes it (MGContentsManager
 * parseContentsInfo) and MGDatabaseManager keeps it: pages, binding, image names and sizes.
 */
public class ContentsInfo {

    /** Database id of the record (the content id unless stored otherwise). */
    public String id;
    public String version;
    public String contentId;
    public String contentVersion;
    public int contentFormat;
    public boolean multiLanguage;
    /**
     * Not null after construction: a null argument is replaced by Collections.emptyList(), which
     * is immutable, so adding to it throws UnsupportedOperationException.
     */
    public List<String> languages;
    public boolean hasIndexView;
    /**
     * When null is passed, each of the three page lists gets a fresh mutable ArrayList, unlike
     * languages.
     */
    public ArrayList<Integer> indexPages;
    public boolean hasDailyPage;
    public ArrayList<Integer> dailyPages;
    public ArrayList<Integer> dailyIndexPages;
    /** 0: any, 1: landscape, 2: portrait */
    public int orientation;
    public int pageCount;
    /** 0: bound on the left, 1: bound on the right */
    public int bindingType;
    /** Side the pages turn to: the binding side. */
    public int transitSide;
    /** Whether pages run right to left (binding on the right). */
    public Boolean isReverse;
    public String imagePrefix;
    public String imageSuffix;
    public String textSuffix;
    public String jsonSuffix;
    /** 0: none, 1..3: cover kinds */
    public int coverType;
    public int mediumImageWidth;
    public int mediumImageHeight;
    public int largeImageWidth;
    public int largeImageHeight;
    public Date createdDate;

    /** Page counts of the package's files (one file: all pages). */
    public ArrayList<Integer> filePageCounts = new ArrayList<>();
    public boolean isMultiFile;
    public int spreadIndex;
    public int singlePageType;
    public int layoutType;
    public int magazineType;
    public int pageType;
    public int reverseDownloadFlag;
    public int progressCount;
    public int progressTotal;
    public boolean hasChapters;
    public ArrayList<Integer> chapterNumbers = new ArrayList<>();
    public String chapterPrefix = "";
    public boolean isLegacy;
    public boolean lookInside;
    /** 1 while the content's licence is in place, else 0; set when a viewer opens the content. */
    public int permissionStatus;
    /**
     * No constructor here sets these, so both stay -1 until assigned.
     */
    public int lookInsideStartPage = -1;
    public int lookInsideEndPage = -1;

    // Store data of single-file contents (wallpapers).
    public String title;
    public String titleKana;
    public String author;
    public String authorKana;
    public String publisher;
    public String category;
    public String description;
    public long fileSize;
    public int contentType;
    public String thumbnailPath;
    public String coverPath;
    public Date expireDate;
    public Date purchaseDate;
    public String format;
    public int status;
    public int clearType;

    public ContentsInfo(String version, String contentId, String contentVersion, int contentFormat,
            Boolean multiLanguage, List<String> languages, Boolean hasIndexView, ArrayList<Integer> indexPages,
            Boolean hasDailyPage, ArrayList<Integer> dailyPages, ArrayList<Integer> dailyIndexPages, int orientation,
            int pageCount, int bindingType, String imagePrefix, String imageSuffix, String textSuffix,
            String jsonSuffix, int coverType, int mediumImageWidth, int mediumImageHeight, int largeImageWidth,
            int largeImageHeight, Date createdDate) {
        // id starts equal to contentId; the store-data constructor overwrites it afterwards.
        this.id = contentId;
        this.version = version;
        this.contentId = contentId;
        this.contentVersion = contentVersion;
        this.contentFormat = contentFormat;
        // Boolean arguments may be null; testing for null before unboxing turns null into false
        // instead of a NullPointerException.
        this.multiLanguage = multiLanguage != null && multiLanguage;
        this.languages = languages != null ? languages : Collections.<String>emptyList();
        this.hasIndexView = hasIndexView != null && hasIndexView;
        this.indexPages = indexPages != null ? indexPages : new ArrayList<Integer>();
        this.hasDailyPage = hasDailyPage != null && hasDailyPage;
        this.dailyPages = dailyPages != null ? dailyPages : new ArrayList<Integer>();
        this.dailyIndexPages = dailyIndexPages != null ? dailyIndexPages : new ArrayList<Integer>();
        this.orientation = orientation;
        this.pageCount = pageCount;
        this.bindingType = bindingType;
        // Both fields are derived from bindingType. A value of 1 gives transitSide 1 and isReverse
        // true, and 0 gives 0 and false. Any other value, e.g. 2, is copied to transitSide while
        // isReverse is false.
        this.transitSide = bindingType;
        this.isReverse = bindingType == 1;
        this.imagePrefix = imagePrefix;
        this.imageSuffix = imageSuffix;
        this.textSuffix = textSuffix;
        this.jsonSuffix = jsonSuffix;
        this.coverType = coverType;
        this.mediumImageWidth = mediumImageWidth;
        this.mediumImageHeight = mediumImageHeight;
        this.largeImageWidth = largeImageWidth;
        this.largeImageHeight = largeImageHeight;
        this.createdDate = createdDate;
        this.filePageCounts.add(pageCount);
    }

    /** A single-file content with its store data (wallpapers). */
    public ContentsInfo(String id, String contentId, String title, String titleKana, String author, String authorKana,
            String publisher, String category, String description, String version, long fileSize, int contentType,
            int pageCount, int orientation, String imagePrefix, String imageSuffix, String thumbnailPath,
            String coverPath, Date expireDate, Date purchaseDate, String format, int status, int clearType,
            Date createdDate) {
        // this(...) must come first, so the single-file defaults are set before the store fields:
        // no content version, format 0, all flags false and lists empty, bindingType 0
        // (left-bound, not reversed), textSuffix empty, jsonSuffix ".enc", and cover type and
        // image sizes 0.
        this(version, contentId, null, 0, false, null, false, null, false, null, null, orientation, pageCount, 0,
                imagePrefix, imageSuffix, "", ".enc", 0, 0, 0, 0, 0, createdDate);
        // Overrides the contentId copy that the delegated constructor put in id, so id and
        // contentId may differ here.
        this.id = id;
        this.title = title;
        this.titleKana = titleKana;
        this.author = author;
        this.authorKana = authorKana;
        this.publisher = publisher;
        this.category = category;
        this.description = description;
        this.fileSize = fileSize;
        this.contentType = contentType;
        this.thumbnailPath = thumbnailPath;
        this.coverPath = coverPath;
        this.expireDate = expireDate;
        this.purchaseDate = purchaseDate;
        this.format = format;
        this.status = status;
        this.clearType = clearType;
    }
}

/*
 * Builds the outgoing sync payload for shelf contents from the local database.
 * buildContentsInfoJsonData walks the shelf rows and drops those the contents catalogue cannot
 * find or whose date is the epoch. For each remaining row it derives a format type from the saved
 * resume data, and formatPosition turns the resume position and each bookmark into a position
 * string. Unchanged rows become minimal entries, and the last sync date stored in settings becomes
 * the payload timestamp.
 */
package com.talbeza.android.sh_jumpstore.sync.contents.contentsinfo;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.sync.contents.contentsinfo.ContentsInfoJsonTools.ContentsInfoJsonData;
import com.talbeza.android.sh_jumpstore.sync.contents.contentsinfo.ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo;
import com.talbeza.android.sh_jumpstore.viewer.common.BookMarkListItem;
import com.talbeza.android.util.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ContentsInfoJsonGererator
 *
 * buildContentsInfoJsonData で ContentsInfoJsonData を生成できます。
 *
 */
public class ContentsInfoJsonDataGererator {

    public final MGDatabaseManager database;

    public ContentsInfoJsonDataGererator(MGDatabaseManager database, MGPurchaseContentsManager contentsManager) {
        this.database = database;
    }

    /**
     * Returns one entry per surviving shelf row, in the order the database lists them. An empty
     * shelf gives an empty contents list with the usual timestamp.
     */
    public ContentsInfoJsonData buildContentsInfoJsonData() {
        List<ContentsInfo> contentsInfoList = new ArrayList<ContentsInfo>();
        List<MGDatabaseManager.ShelfContentsInfo> shelfItems = database.getShelfContentsInfoList();
        Date zeroDate = new Date(0);  // 時刻0の日付のコンテンツは同期対象外とする。

        //  MGContentsManager.findItem() からアイテムが返ってこない場合は無視する。
        for (MGDatabaseManager.ShelfContentsInfo shelfItem : shelfItems) {
            String contentsId = shelfItem.contentsId;
            boolean changed = shelfItem.changed;  // 変更されていないレコードには、最小限の情報しか書かない
            // A row whose id the catalogue does not know is left out entirely, not even sent as a
            // minimal entry.
            MGOnlineContentsListItem contentsItem = MGContentsManager.findItem(contentsId);
            if (contentsItem == null) {
                continue;
            }
            Date date = shelfItem.date;
            if (date.equals(zeroDate)) {
                continue;
            }

            boolean finished = shelfItem.finished;
            // 読みかけデータの取得
            MGDatabaseManager.ResumePageData resumePageData = database.getResumePageData(contentsId);
            resumePageData.getPageNumber();
            int pageNumber = resumePageData.getStartLine();
            int scroll = resumePageData.getStartWord();
            String powerSaving = resumePageData.getPageReference();
            int position = contentsItem.sortOrder;
            ContentsInfo.FormatType type;
            // With no page reference, start line and start word both -1 mean MAGAZINE, so (-1, -1,
            // "") gives MAGAZINE and (5, 0, "") gives NOVEL. A reference starting with
            // "xmdfbookmark" means XMDF and any other reference means EPUB, so PDF and UNKOWN are
            // never chosen here.
            if (powerSaving == null || powerSaving.length() == 0) {
                if (pageNumber == -1 && scroll == -1) {
                    type = ContentsInfo.FormatType.MAGAZINE;
                } else {
                    type = ContentsInfo.FormatType.NOVEL;
                }
            } else {
                if (powerSaving.startsWith("xmdfbookmark")) {
                    type = ContentsInfo.FormatType.XMDF;
                } else {
                    type = ContentsInfo.FormatType.EPUB;
                }
            }

            // 変更されていないレコードには、最小限の情報しか書かない
            if (!changed) {
                contentsInfoList.add(new ContentsInfo(contentsId, changed, "", date, type, false, 0, new ArrayList<>()));
                continue;
            }

            // For NOVEL this yields "page,startLine,startWord". A null reference from an EPUB or
            // XMDF book becomes an empty position.
            String positionString = formatPosition(type, resumePageData.getPageNumber(), resumePageData.getStartLine(), resumePageData.getStartWord(), resumePageData.getPageReference());
            if (positionString == null) {
                positionString = "";
            }

            int bookmarkSuffixMax = database.getBookmarkSuffixMax(contentsId);

            // ブックマークの取得
            List<ContentsInfo.BookmarkInfo> bookmarks = new ArrayList<>();
            List<BookMarkListItem> bookmarkListItems = new ArrayList<BookMarkListItem>();
            database.getBookmarkList(bookmarkListItems, contentsId);
            for (BookMarkListItem item : bookmarkListItems) {
                String bookmarkPosition = formatPosition(type, item.getPage(), item.getScroll(), item.getLastPage(), item.getLocationString());
                // A bookmark whose position comes out empty, such as an EPUB bookmark with no
                // location string, is dropped.
                if (bookmarkPosition == null || bookmarkPosition.length() == 0) {
                    continue;
                }
                // The numeric label is sent as its decimal string, and the stored timestamp is
                // taken as milliseconds.
                bookmarks.add(new ContentsInfo.BookmarkInfo(bookmarkPosition, Integer.toString(item.getLabelNumber()), new Date(item.getTimestamp()), item.getTitle()));
            }
            ContentsInfo contentsInfo = new ContentsInfo(contentsId, changed, positionString, date, type, finished, bookmarkSuffixMax, bookmarks);
            contentsInfoList.add(contentsInfo);
        }
        Date timestamp = null;
        // A missing setting yields the shared epochDate constant, which toJson recognises by
        // reference and writes as an empty timestamp. An unparseable value is logged and replaced
        // by a zero Date.
        String timestampString = database.getSettingValue("CONTENTS_INFO_LAST_SYNC_DATE");
        if (timestampString == null) {
            timestamp = ContentsInfoJsonData.epochDate;
        } else {
            try {
                timestamp = DateUtils.isoFormat.parse(timestampString);
            } catch (ParseException e) {
                e.printStackTrace();
                timestamp = new Date(0);
            }
        }
        return new ContentsInfoJsonData(timestamp, contentsInfoList);
    }

    /**
     * NOVEL joins the three numbers with commas, so (12, 3, 40) gives "12,3,40". MAGAZINE and PDF
     * keep only the page number, giving "12". EPUB and XMDF return the reference string unchanged,
     * possibly null, and UNKOWN gives "".
     */
    public final String formatPosition(ContentsInfo.FormatType type, int pageNumber, int scroll, int lastPage, String powerSaving) {
        String ret;
        switch(type) {
            // in case FormatType == UNKOWN
            default:
                ret = "";
                break;
            case NOVEL:
                try {
                    StringBuilder sb = new StringBuilder(Integer.toString(pageNumber));
                    sb.append(',');
                    sb.append(scroll);
                    sb.append(',');
                    sb.append(lastPage);
                    ret = sb.toString();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    ret = "";
                }
                break;
            case MAGAZINE:
            case PDF:
                try {
                    ret = Integer.toString(pageNumber);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    ret = "";
                }
                break;
            case EPUB:
                ret = powerSaving;
                break;
            case XMDF:
                ret = powerSaving;
                break;
        }
        return ret;
    }

}

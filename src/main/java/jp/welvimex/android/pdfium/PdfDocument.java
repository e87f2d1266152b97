/*
 * Wraps a native PDFium document handle and the per-page native handles opened from it, and offers
 * page loading, rendering, link extraction and text search. open() loads the document through a
 * DocumentLoader and reads the page count. Pages must then be loaded with ensurePageLoaded or
 * loadPage before their links, sizes or text can be read or the page rendered; a page's text
 * handle is created only by startTextFind. Page, text and link handles are kept in SparseArrays
 * keyed by page index. Most native calls synchronize on the static LOCK, and close() releases the
 * handles, clears the caches and closes the loader once.
 */
package jp.welvimex.android.pdfium;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * PDF 文書を表す.
 */
public class PdfDocument implements Closeable {

    /**
     * PDF 文書インスタンスを取得する.
     *
     * @param loader 読み出し処理インスタンス
     * @param password 暗号化 PDF を読むためのパスワード
     * @return PDF 文書インスタンス
     * @throws IllegalArgumentException loader が null の場合
     */
    public static PdfDocument open(@NonNull DocumentLoader loader, @Nullable String password) {
        // Rejects null explicitly, because the @NonNull annotation alone does not stop a null at
        // run time.
        if (loader == null) {
            throw new IllegalArgumentException("loader is null");
        }
        PdfDocument document = new PdfDocument();
        document.loader = loader;
        // A null password is passed to the native loader as an empty string.
        String passwordValue = password == null ? "" : password;
        document.nativeDocument = PdfiumCore.loadDocumentRandomAccess(
                document.loader, document.loader.getFileLength(), passwordValue);
        // pageCount is read once here; isPageIndexValid and ensurePageLoaded bound page indices by
        // it afterwards.
        document.pageCount = PdfiumCore.getPageCount(document.nativeDocument);

        return document;
    }

    /**
     * Static, so the methods that synchronize on it serialize their native calls across every
     * PdfDocument instance, not only within one.
     */
    public static final Object LOCK = new Object();

    /** 現在読み出しているページ及び読み出し済みページのネイティブリソースハンドルを保持する. */
    public final SparseArray<Long> loadedPages = new SparseArray<>();

    /** 現在読み出しているページ及び読み出し済みのテキストのネイティブハンドルを保持する. */
    public final SparseArray<Long> textPages = new SparseArray<>();

    /** 現在読み出しているページ及び読み出し済みのリンクのネイティブハンドルを保持する. */
    public final SparseArray<Long> linkPages = new SparseArray<>();

    /** 文書のブックマーク */
    public final ArrayList<PdfBookmark> bookmarks = new ArrayList<>();

    /** 既に処理済みのページのリンク情報 */
    public final SparseArray<ArrayList<PdfLink>> links = new SparseArray<>();

    /** 文書のネイティブリソースを指す. */
    public long nativeDocument;

    /**
     * close() calls PdfiumCore.releaseAssetFont only when this is non-null.
     */
    public AssetManager assetManager;

    /** 文書のページ数を指す. */
    public int pageCount;

    /** 読出しリソースを指す. */
    public DocumentLoader loader;

    /** ドキュメントがクローズ済みかどうかを示す */
    public boolean closed = false;

    /**
     * Builds a page's links once and caches them in links; later calls return that same list
     * object. The page must already be loaded: enumerateLinks unboxes the page's loadedPages
     * entry, and adjustRectToPage throws IllegalStateException otherwise.
     */
    public List<PdfLink> getPageLinks(int pageIndex) {
        ArrayList<PdfLink> pdfLinks = links.get(pageIndex);
        if (pdfLinks != null) {
            return pdfLinks;
        }

        pdfLinks = new ArrayList<>();
        // One PdfiumLink serves as the enumeration cursor; each enumerateLinks call advances its
        // flags and actionHandle until no link remains.
        PdfiumLink link = new PdfiumLink();

        while (enumerateLinks(pageIndex, link)) {
            long action = getLinkAction(link);
            PdfiumAction.ActionType actionType = resolveActionType(action);
            String value = null;

            switch (actionType) {
                case CURRENT_DOCUMENT_PAGE: {
                    // The target page index is stored as decimal text, e.g. page 4 becomes "4".
                    value = String.valueOf(getDestPageIndex(getLinkDest(link)));
                    break;
                }
                case ANOTHER_DOCUMENT_PAGE: {
                    value = getActionFilePath(action);
                    break;
                }
                case URI_WEB_PAGE: {
                    value = getUriPath(action);
                    break;
                }
                case LAUNCH_APP_OR_OPEN_FILE: {
                    // Leaves value null, so links of this type are never added to the list.
                    break;
                }
                case UNSUPPORTED_ACTION: {
                    // Treat a link with a destination as a page in the current document.
                    long dest = getLinkDest(link);
                    if (dest != 0) {
                        value = String.valueOf(getDestPageIndex(dest));
                        // The link is then reported as a current-document page; when the
                        // destination is zero, value stays null and the link is dropped.
                        actionType = PdfiumAction.ActionType.CURRENT_DOCUMENT_PAGE;
                    }
                    break;
                }
            }

            // Links whose value is still null or empty are dropped here.
            if (!TextUtils.isEmpty(value)) {
                float[] floatPosition = new float[4];
                // Fills the array as [left, top, right, bottom] in PDF space, where top lies above
                // bottom; e.g. [10, 50, 30, 40] is kept (height 10, width 20), and [10, 40, 30,
                // 40] is skipped.
                getLinkRect(link, floatPosition);
                // Skip links with zero height and/or width.
                if (!(floatPosition[1] - floatPosition[3] > 0 && floatPosition[2] - floatPosition[0] > 0)) {
                    continue;
                }
                // Convert the co-ordinates of PDF into android co-ordinate system.
                adjustRectToPage(pageIndex, floatPosition);
                // adjustRectToPage converted the array in place, so the same four slots now hold
                // Android-space coordinates.
                PdfRect position = new PdfRect(
                        floatPosition[0], floatPosition[1], floatPosition[2], floatPosition[3]);
                pdfLinks.add(new PdfLink(new PdfiumAction(actionType, value), position));
            }

        }
        // A page with no kept links caches an empty list, so it is not enumerated again.
        links.put(pageIndex, pdfLinks);
        return pdfLinks;
    }

    /**
     * Returns 0 for a page that is not loaded rather than loading it.
     */
    public double getPageHeight(int pageIndex) {
        Long pageReference = loadedPages.get(pageIndex);
        if (pageReference != null) {
            return PdfiumCore.getPageHeight(pageReference);
        }
        return 0;
    }

    /**
     * Runs at most once: the closed flag is set first, so later calls, including the one from
     * finalize, return immediately. Native handles are released before the caches are cleared and
     * the loader is closed; an IOException from loader.close() propagates with the document
     * already marked closed.
     */
    public void close() throws IOException {
        synchronized (LOCK) {
            if (isClosed())
                return;
            closed = true;
            releaseNativeResources();
            bookmarks.clear();
            int size = links.size();
            for (int i = 0; i < size; i++) {
                // Each cached list is emptied as well as the map, so lists already returned by
                // getPageLinks become empty too.
                links.get(links.keyAt(i)).clear();
            }
            links.clear();
            if (assetManager != null) {
                PdfiumCore.releaseAssetFont();
            }
            loader.close();
            loader = null;
        }
    }

    /**
     * Like getPageHeight, returns 0 for an unloaded page.
     */
    public double getPageWidth(int pageIndex) {
        Long pageReference = loadedPages.get(pageIndex);
        if (pageReference != null) {
            return PdfiumCore.getPageWidth(pageReference);
        }
        return 0;
    }

    /**
     * The valid range is 0 to pageCount - 1; e.g. with 10 pages, 9 is valid and 10 is not.
     */
    public boolean isPageIndexValid(int pageIndex) {
        return pageIndex >= 0 && pageIndex < pageCount;
    }

    public boolean isPageLoaded(int pageIndex) {
        return loadedPages.get(pageIndex) != null;
    }

    /**
     * Lets an unclosed document release its native handles when it is collected; close() does
     * nothing if the document is already closed.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    /** indexで示されるページが読み込み済みでない場合, ロードする */
    public void ensurePageLoaded(int pageIndex) {
        // Out-of-range indices are ignored without error, and a page that is already loaded is not
        // loaded again.
        if (pageIndex < 0 || this.pageCount <= pageIndex)
            return;
        if (isPageLoaded(pageIndex))
            return;

        loadPage(pageIndex);
    }

    /** PageIndexで示されるページをロードする. */
    public void loadPage(int pageIndex) {
        // Unlike ensurePageLoaded, this performs no range or already-loaded check and stores
        // whatever handle PdfiumCore.loadPage returns.
        synchronized (LOCK) {
            loadedPages.put(pageIndex, PdfiumCore.loadPage(nativeDocument, pageIndex));
        }
    }

    public String getUriPath(long uriAction) {
        synchronized (LOCK) {
            return PdfiumCore.actionGetUriPath(nativeDocument, uriAction);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public long getDestPageIndex(long linkDestParam) {
        synchronized (LOCK) {
            return PdfiumCore.destGetPageIndex(nativeDocument, linkDestParam);
        }
    }

    /**
     * アクションの種類を {@link PdfiumAction.ActionType} に変換する.
     */
    @NonNull
    public PdfiumAction.ActionType resolveActionType(long actionParam) {
        // The native type is narrowed to int; 1 to 4 map to the four specific types, and every
        // other value, 0 included, maps to UNSUPPORTED_ACTION.
        final int actionType = (int) getActionType(actionParam);
        switch (actionType) {
            case 0: {
                return PdfiumAction.ActionType.UNSUPPORTED_ACTION;
            }
            case 1: {
                return PdfiumAction.ActionType.CURRENT_DOCUMENT_PAGE;
            }
            case 2: {
                return PdfiumAction.ActionType.ANOTHER_DOCUMENT_PAGE;
            }
            case 3: {
                return PdfiumAction.ActionType.URI_WEB_PAGE;
            }
            case 4: {
                return PdfiumAction.ActionType.LAUNCH_APP_OR_OPEN_FILE;
            }
            default:
                return PdfiumAction.ActionType.UNSUPPORTED_ACTION;
        }
    }

    /**
     * Each handle from startTextFind ends here; PdfTextSearcher closes it both after the last
     * match and on cancellation.
     */
    public void closeTextFind(long searchHandle) {
        synchronized (LOCK) {
            PdfiumCore.textFindClose(searchHandle);
        }
    }

    /**
     * 次の検索結果に進む.
     *
     * @return 次の検索結果が見つかった場合は true
     */
    public boolean findNextText(long searchHandle) {
        // Moves the search handle to its next match; getTextSearchResultIndex and
        // getTextSearchCount are read after it for that match.
        synchronized (LOCK) {
            return PdfiumCore.textFindNext(searchHandle);
        }
    }

    /**
     * Closes the link and text handles, then the page handles, and finally the document handle
     * they were opened from; only the page loop runs under LOCK.
     */
    public void releaseNativeResources() {
        for (int i = 0, cl = linkPages.size(); i < cl; i++) {
            PdfiumCore.linkCloseWebLinks(linkPages.get(linkPages.keyAt(i)));
        }
        linkPages.clear();

        for (int i = 0, ct = textPages.size(); i < ct; i++) {
            PdfiumCore.textClosePage(textPages.get(textPages.keyAt(i)));
        }
        textPages.clear();

        synchronized (LOCK) {
            for (int i = 0, cl = loadedPages.size(); i < cl; i++) {
                PdfiumCore.closePage(loadedPages.get(loadedPages.keyAt(i)));
            }
        }
        loadedPages.clear();
        // nativeDocument keeps its value after this call; close() reaches this method at most once
        // because it checks the closed flag.
        PdfiumCore.closeDocument(nativeDocument);
    }

    public int getTextSearchResultIndex(long searchHandle) {
        synchronized (LOCK) {
            return PdfiumCore.textGetSchResultIndex(searchHandle);
        }
    }

    /**
     * Static because it needs only the action handle, not nativeDocument; it still locks the
     * shared LOCK.
     */
    public static String getActionFilePath(long actionParam) {
        synchronized (LOCK) {
            return PdfiumCore.actionGetFilePath(actionParam);
        }
    }

    public static long getActionType(long actionParam) {
        synchronized (LOCK) {
            return PdfiumCore.actionGetType(actionParam);
        }
    }

    /**
     * Convert the coordinates of a rectangle to android's coordinate system.
     * i.e. from PDF (0,0 at bottom-left) to Android (0,0 at top-left).
     *
     * @param pageIndex Index of the page from which the rect is to be extracted.
     * @param rectFloat Rect values from the PDF, converted in place.
     */
    public final void adjustRectToPage(int pageIndex, float[] rectFloat) {
        // Throws IllegalStateException for an unloaded page. When the crop-box conversion reports
        // failure, only the y values are flipped against the page height: with height 800, a top
        // of 700 becomes 100 and a bottom of 650 becomes 150.
        synchronized (LOCK) {
            if (loadedPages.get(pageIndex) == null) {
                throw new IllegalStateException("Page " + pageIndex + " is not loaded.");
            }

            // Try to limit the bounds using the crop box.
            if (!PdfiumCore.convertRectBasedOnCropBox(loadedPages.get(pageIndex), rectFloat)) {
                double pageHeight = getPageHeight(pageIndex);

                // Otherwise, flip the y coordinates using the page height.
                rectFloat[1] = (float) (pageHeight - rectFloat[1]);
                rectFloat[3] = (float) (pageHeight - rectFloat[3]);
            }
        }
    }

    /**
     * 読み込み済みのページを {@code bitmap} に描画する.
     */
    public void renderPageToBitmap(int pageIndex, Bitmap bitmap,
                                   double startX, double startY, double width, double height) throws IOException {
        // The closed check runs under LOCK, which close() also holds, so the page cannot be
        // released between the check and the render.
        synchronized (LOCK) {
            if (isClosed()) {
                throw new IOException("Document already closed.");
            }

            Long pageRef = loadedPages.get(pageIndex);
            if (pageRef == null) {
                throw new IllegalStateException("Page " + pageIndex + " is not loaded.");
            }

            PdfiumCore.renderClipPageToBitmap(pageRef, bitmap, startX, startY, width, height);
        }
    }

    public int getTextSearchCount(long searchHandle) {
        synchronized (LOCK) {
            return PdfiumCore.textGetSchCount(searchHandle);
        }
    }

    /**
     * Returns an empty string until startTextFind has created the page's text handle.
     */
    public String getPageText(int pageIndex, int startIndex, int count) {
        Long textPageIndex = textPages.get(pageIndex);
        if (textPageIndex != null) {
            synchronized (LOCK) {
                return PdfiumCore.textGetText(textPageIndex, startIndex, count);
            }
        }
        return "";
    }

    /**
     * Builds the page's text handle on first use from its loadedPages entry, so the page must be
     * loaded first; the returned search handle goes to closeTextFind when done.
     */
    public long startTextFind(int pageIndex, String query, long pdfMatchCaseFlag, int flagRequest) {
        synchronized (LOCK) {
            // The text of a page is loaded by its first search; textPages had no other filler.
            if (textPages.get(pageIndex) == null) {
                textPages.put(pageIndex, PdfiumCore.textLoadPage(loadedPages.get(pageIndex)));
            }
            return PdfiumCore.textFindStart(textPages.get(pageIndex), query,
                    0L, 0);
        }
    }

    public long getLinkDest(PdfiumLink link) {
        synchronized (LOCK) {
            return PdfiumCore.linkGetDest(nativeDocument, link.actionHandle);
        }
    }

    /**
     * Returns 0 when the page has no text handle.
     */
    public int countTextRects(int pageIndex, int startIndex, int charCount) {
        Long textPageIndex = textPages.get(pageIndex);
        if (textPageIndex != null) {
            synchronized (LOCK) {
                return PdfiumCore.textCountRects(textPageIndex, startIndex, charCount);
            }
        }
        return 0;
    }

    /**
     * rect needs at least four slots; it is zero-filled when the page has no text handle, and
     * otherwise copied from the native result outside the lock.
     */
    public void getTextRect(int pageIndex, int rectIndex, double[] rect) {
        Long textPageIndex = textPages.get(pageIndex);
        if (textPageIndex != null) {
            double[] result;
            synchronized (LOCK) {
                result = PdfiumCore.textGetRect(textPageIndex, rectIndex);
            }
            rect[0] = result[0];
            rect[1] = result[1];
            rect[2] = result[2];
            rect[3] = result[3];
        } else {
            rect[3] = 0;
            rect[2] = 0;
            rect[1] = 0;
            rect[0] = 0;
        }
    }

    public long getLinkAction(PdfiumLink link) {
        synchronized (LOCK) {
            return PdfiumCore.linkGetAction(link.actionHandle);
        }
    }

    /**
     * A null link ends enumeration at once. link.flags carries the enumeration position in and
     * out, and actionHandle receives the link found, so passing the same link repeatedly walks
     * every link on the page. For an unloaded page, unboxing the missing loadedPages entry throws
     * NullPointerException.
     */
    public boolean enumerateLinks(int pageIndex, PdfiumLink link) {
        if (link == null) {
            return false;
        }
        synchronized (LOCK) {
            long pageReference = loadedPages.get(pageIndex);
            int[] startPosRef = {link.flags};
            long[] linkAnnotRef = {link.actionHandle};
            boolean linkAvailable = PdfiumCore.linkEnumerate(pageReference, startPosRef, linkAnnotRef);
            link.flags = startPosRef[0];
            link.actionHandle = linkAnnotRef[0];
            return linkAvailable;
        }
    }

    /**
     * Copies the four native values into the caller's array, which needs at least four slots.
     */
    public void getLinkRect(PdfiumLink link, float[] mLinkRect) {
        float[] linkRect;
        synchronized (LOCK) {
            linkRect = PdfiumCore.linkGetAnnotRect(link.actionHandle);
        }
        mLinkRect[0] = linkRect[0];
        mLinkRect[1] = linkRect[1];
        mLinkRect[2] = linkRect[2];
        mLinkRect[3] = linkRect[3];
    }
}

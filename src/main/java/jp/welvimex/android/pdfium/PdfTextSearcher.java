/*
 * Searches a document's pages for query on its own thread and reports each match, and then the
 * full list, through a SearchCallback. The document and the callback are held weakly; a collected
 * referent or cancel() ends the run early. documentRef, callbackRef and results must be assigned
 * before start(), since run() dereferences them. run() walks startPage through endPage inclusive
 * and calls searchPage for each page, which gathers context text and match rectangles into one
 * PdfTextSearchResult per hit.
 */
package jp.welvimex.android.pdfium;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * PDF 文書のテキスト検索を別スレッドで行う.
 */
public class PdfTextSearcher extends Thread {

    public interface SearchCallback {
        void onSearchStart(String query);
        boolean onResultFound(PdfTextSearchResult result);
        void onSearchComplete(PdfTextSearchResult[] results);
    }

    public WeakReference<PdfDocument> documentRef;

    public WeakReference<SearchCallback> callbackRef;

    public String query;

    /** 検索開始ページ */
    public int startPage;

    /** 検索終端ページ */
    public int endPage;

    /** 一致テキストの前後に取得する文字数 */
    public int contextLength;

    /**
     * Numbers results across the whole run, not per page, through the post-increment in
     * searchPage.
     */
    public int resultIndex;
    public boolean cancelled;
    public ArrayList<PdfTextSearchResult> results;

    @Override
    public void run() {
        // An empty query or a dead reference ends the run without calling onSearchStart or
        // onSearchComplete.
        if (query == null || query.isEmpty() || !canContinue()) {
            clearReferences();
            return;
        }
        // The callback may still be cleared between canContinue() and this get(); the run then
        // ends as a cancelled one does.
        SearchCallback startCallback = callbackRef.get();
        if (startCallback == null) {
            clearReferences();
            return;
        }
        startCallback.onSearchStart(query);

        for (int pageIndex = startPage; pageIndex <= endPage; pageIndex++) {
            // A cancellation or a collected referent stops the run before the next page, and
            // onSearchComplete is then not called.
            if (!canContinue()) {
                clearReferences();
                return;
            }
            try {
                searchPage(pageIndex);
            } catch (BrokenPageException exc) {
                // 破損したページは読み飛ばす
            }
        }
        SearchCallback callback = callbackRef.get();
        if (callback != null) {
            // toArray returns a new array, so the callback keeps its results after clearReferences
            // empties the list.
            callback.onSearchComplete(results.toArray(new PdfTextSearchResult[results.size()]));
        }
        clearReferences();
    }
    /**
     * @param pageIndex 検索を行うページのインデックス
     */
    public final void searchPage(int pageIndex) throws BrokenPageException {
        PdfDocument document = documentRef.get();
        SearchCallback callback = callbackRef.get();
        if (document == null || callback == null) {
            cancel();
            return;
        }
        document.ensurePageLoaded(pageIndex);
        long searchHandle = document.startTextFind(pageIndex, query, 0, 0);
        while (document.findNextText(searchHandle)) {
            if (isCancelled()) {
                document.closeTextFind(searchHandle);
                return;
            }
            int countIndex = document.getTextSearchResultIndex(searchHandle);
            int countChars = document.getTextSearchCount(searchHandle);

            // Context window: with contextLength 5 and query "abc", a match at 20 reads 13 chars
            // starting at 15; a match at 3 starts at 0 instead.
            int startIndex = countIndex > contextLength ? countIndex - contextLength : 0;
            int charCount = query.length() + contextLength * 2;
            String text = document.getPageText(pageIndex, startIndex, charCount);

            int rectangleCount = document.countTextRects(pageIndex, countIndex, countChars);
            PdfRect[] rects = new PdfRect[rectangleCount];
            for (int rectIndex = 0; rectIndex < rectangleCount; rectIndex++) {
                double[] values = new double[4];
                document.getTextRect(pageIndex, rectIndex, values);
                PdfRect pdfRect = new PdfRect(values[0], values[1], values[2], values[3]);
                rects[rectIndex] = pdfRect;
            }
            PdfTextSearchResult searchResult = new PdfTextSearchResult(query, text, pageIndex, rects, resultIndex++);
            results.add(searchResult);
            // Returning false from onResultFound cancels the search; the handle is then closed by
            // the next loop turn or after the loop.
            if (!callback.onResultFound(searchResult)) {
                cancel();
            }
        }
        document.closeTextFind(searchHandle);
    }

    /** スレッド実行後に参照を削除する. */
    public void clearReferences() {
        callbackRef.clear();
        documentRef.clear();
        results.clear();
    }

    /** 検索がキャンセルされたかどうかのフラグを伝える. */
    public boolean isCancelled() {
        return cancelled;
    }

    /** 検索が処理を継続できるかどうかを判定する. */
    public boolean canContinue() {
        return !isCancelled() && documentRef.get() != null && callbackRef.get() != null;
    }

    public void cancel() {
        cancelled = true;
    }
}

/*
 * Abstract book model: subclasses provide the loader, the page count, the page keys and
 * createSheetItems, while this class holds metadata, reading direction, cover and default sheet
 * layouts, and a reading range. The addSheetItem helpers append SheetItem entries to a caller's
 * list and return the next sheet index, so calls can be chained. createDefaultSheetItems builds a
 * whole spread list from the pages, using the direction and both layouts. setRtl and
 * setCoverLayout throw unless the subclass opts in through directionChangeSupported or
 * coverLayoutChangeSupported.
 */
package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class Book {


    public String mTitle = "";


    public String mAuthor = "";


    public String mPublisher = "";


    /**
     * Right-to-left by default; decides the order of the pages in a spread and the side a lone
     * page takes.
     */
    public boolean mRtl = true;


    /**
     * Null means the cover gets no sheet of its own and the first page takes the normal layout.
     */
    public SheetLayout mCoverLayout = null;


    /**
     * -1 means unset; the getters then fall back to 0 and getPageCount().
     */
    public int mReadingBeginIndex = -1;


    public int mReadingEndIndex = -1;


    /**
     * Null means createDefaultSheetItems pairs pages into two-page spreads.
     */
    public SheetLayout mDefaultSheetLayout = null;


    @NonNull
    public abstract BitmapLoader getLoader();


    public abstract int getPageCount();


    @Nullable
    public abstract String getKey(int index);


    @Nullable
    public String getCoverImageKey() {
        return null;
    }


    @NonNull
    public List<NavItem> getNavItems() {
        return new ArrayList<>();
    }


    public boolean coverLayoutChangeSupported() {
        return false;
    }


    public boolean directionChangeSupported() {
        return false;
    }


    /**
     * Adds a single page as a CENTER sheet; a null page adds nothing and returns sheetIndex
     * unchanged.
     */
    public int addSheetItem(
            @NonNull List<SheetItem> out,
            @Nullable PageItem sheet,
            int sheetIndex,
            @NonNull AccessScroll accessScroll,
            @NonNull AccessOrientation accessOrientation
    ) {
        if (sheet == null) {
            return sheetIndex;
        }

        out.add(new SheetItem(sheet, SheetLayout.CENTER, sheetIndex, accessScroll,
                accessOrientation));

        return sheetIndex + 1;
    }


    public int addSheetItem(
            @NonNull List<SheetItem> out,
            @Nullable PageItem sheet,
            int sheetIndex
    ) {
        return addSheetItem(out, sheet, sheetIndex, AccessScroll.NONE, AccessOrientation.BOTH);
    }


    /**
     * @param left: 見開き時の左ページ
     * @param right: 見開き時の右ページ
     * @param sheetIndex: 見開きインデックス
     * @return 追加後の次に追加する見開きインデックス
     */
    public int addSheetItem(
            @NonNull List<SheetItem> out,
            @Nullable PageItem left,
            @Nullable PageItem right,
            int sheetIndex
    ) {
        if ((left == null) && (right == null)) {
            return sheetIndex;
        }

        // Right-to-left adds the right page first, so list order follows reading order within the
        // spread; both entries share sheetIndex.
        if (isRtl()) {
            if (right != null) {
                out.add(new SheetItem(right, SheetLayout.RIGHT, sheetIndex));
            }
            if (left != null) {
                out.add(new SheetItem(left, SheetLayout.LEFT, sheetIndex));
            }
        } else {
            if (left != null) {
                out.add(new SheetItem(left, SheetLayout.LEFT, sheetIndex));
            }
            if (right != null) {
                out.add(new SheetItem(right, SheetLayout.RIGHT, sheetIndex));
            }
        }

        return sheetIndex + 1;
    }


    /**
     * allPages must be non-empty when the cover gets its own sheet, since page 0 is taken without
     * a check.
     */
    @NonNull
    public List<SheetItem> createDefaultSheetItems(@NonNull List<PageItem> allPages) {
        final int beginIndex;
        final boolean rtl = isRtl();
        final SheetLayout cover = getCoverLayout();
        final SheetLayout spread = getDefaultLayout();

        int sheetIndex = 0;
        List<SheetItem> sheets = new ArrayList<>(allPages.size());

        // The cover stands alone when it is CENTER, or when it sits on the side that closes a
        // spread in the reading direction (LEFT for right-to-left, RIGHT for left-to-right);
        // otherwise it opens the first spread.
        if ((cover == SheetLayout.CENTER)
                || (rtl && (cover == SheetLayout.LEFT))
                || (!rtl && (cover == SheetLayout.RIGHT))) {
            sheets.add(new SheetItem(allPages.get(0), cover, sheetIndex++));
            beginIndex = 1;
        } else {
            beginIndex = 0;
        }

        // A cover that did not get its own sheet sets the layout of the first page
        SheetLayout nextLayout = (beginIndex == 0) ? cover : null;

        // Example: right-to-left, cover LEFT, spread null, five pages gives sheet 0 = page 0,
        // sheet 1 = page 1 RIGHT and page 2 LEFT, and sheet 2 = page 3 RIGHT and page 4 LEFT.
        for (int pageIndex = beginIndex, size = allPages.size(); pageIndex < size; ) {
            final SheetLayout layout;
            if (nextLayout != null) {
                layout = nextLayout;
                nextLayout = null;
            } else {
                if (spread != null) {
                    layout = spread;
                } else {
                    layout = rtl ? SheetLayout.RIGHT : SheetLayout.LEFT;
                }
            }

            sheets.add(new SheetItem(allPages.get(pageIndex), layout, sheetIndex));

            pageIndex++;

            // With spread null, pages pair until the last one. With a non-null spread, every page
            // after the first is alone on its sheet, and the first pairs only when it took a cover
            // layout different from spread and spread is not CENTER.
            if ((pageIndex >= size)
                    || ((spread != null)
                        && ((spread == SheetLayout.CENTER) || (spread == layout)))) {
                sheetIndex++;
                continue;
            }

            final SheetLayout next = rtl ? SheetLayout.LEFT : SheetLayout.RIGHT;

            sheets.add(new SheetItem(allPages.get(pageIndex), next, sheetIndex++));

            pageIndex++;
        }

        // Trims to the reading range, which defaults to 0 through getPageCount(); the result is a
        // subList view backed by sheets.
        return sheets.subList(getReadingBeginIndex(), getReadingEndIndex());
    }


    @NonNull
    public abstract List<SheetItem> createSheetItems();


    @NonNull
    public String getTitle() {
        return mTitle;
    }


    @NonNull
    public String getAuthor() {
        return mAuthor;
    }


    @NonNull
    public String getPublisher() {
        return mPublisher;
    }


    public boolean isRtl() {
        return mRtl;
    }


    public void setTitle(@NonNull String title) {
        mTitle = title;
    }


    public void setAuthor(@NonNull String author) {
        mAuthor = author;
    }


    public void setPublisher(@NonNull String publisher) {
        mPublisher = publisher;
    }


    public void setRtl(boolean rtl) {
        if (!directionChangeSupported()) {
            throw new UnsupportedOperationException();
        }

        mRtl = rtl;
    }


    @Nullable
    public SheetLayout getCoverLayout() {
        return mCoverLayout;
    }


    public void setCoverLayout(@Nullable SheetLayout coverLayout) {
        if (!coverLayoutChangeSupported()) {
            throw new UnsupportedOperationException();
        }

        mCoverLayout = coverLayout;
    }


    public int getReadingBeginIndex() {
        return (mReadingBeginIndex != -1) ? mReadingBeginIndex : 0;
    }


    public int getReadingEndIndex() {
        return (mReadingEndIndex != -1) ? mReadingEndIndex : getPageCount();
    }


    /**
     * Accepts 0 <= beginIndex < endIndex <= getPageCount(), so the range holds at least one index;
     * with 10 pages, (0, 10) passes and (3, 3) throws IllegalArgumentException.
     */
    public void setReadingRange(int beginIndex, int endIndex) {
        if (beginIndex < 0) {
            throw new IndexOutOfBoundsException("beginIndex = " + beginIndex);
        } else if (endIndex > getPageCount()) {
            throw new IndexOutOfBoundsException("endPageIndex(" + endIndex
                    + ") > getPageCount(" + getPageCount() + ")");
        } else if (beginIndex >= endIndex) {
            throw new IllegalArgumentException("beginIndex("
                    + beginIndex + ") >= endPageIndex(" + endIndex + ")");
        }

        mReadingBeginIndex = beginIndex;
        mReadingEndIndex = endIndex;
    }


    @Nullable
    public SheetLayout getDefaultLayout() {
        return mDefaultSheetLayout;
    }


    /**
     * Unlike the direction and cover layout setters, this one has no support check.
     */
    public void setDefaultLayout(@Nullable SheetLayout type) {
        mDefaultSheetLayout = type;
    }


}

/*
 * Maps page numbers for the layout its class comment labels right binding without covers, counting
 * from the end of the book. Page counts are kept as they are. The tail is fixed at 0 and the head
 * equals the total, taken from getPairPage. getLookInsideLoadPage combines both checks to decide
 * whether to step back one page. The remaining look-inside methods subtract from totals or round
 * the cover number up to an even value.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

/**
 * 右綴じ無しの時のBindingInfo.
 */
public class MGBindingTypeRightNone implements MGPageManager.BindingInfo {

    @Override
    public int getConvertRealPage(int pireate, int intentPage, int bindingDirection) {
        // Counts back from the end; for example, pireate 10 and page 3 give 7.
        return pireate - intentPage;
    }

    @Override
    public int getLookInsideCoverPage(int totalPageNum, int coverPageNum, int bindingDirection, int imageTotalPageNum) {
        return 0;
    }

    @Override
    public int convertDisplayPage(int lowerZeroPage, int page) {
        //表示するページ数を取得する
        return lowerZeroPage;
    }

    @Override
    public int getLookInsideLoadPage(int loadPage, int coverPageNum, int bindingDirection) {
        // Treats loadPage as the total. It steps back one only for direction 1 when the cover is a
        // head but not a tail. For example, loadPage 10, cover 9 and direction 1 give 1 - 1 = 0.
        int volume = loadPage - coverPageNum;
        return ((1 == bindingDirection)
                && !isLogicalTailPage(loadPage, coverPageNum, bindingDirection)
                && isLogicalHeadPage(loadPage, coverPageNum, bindingDirection)) ? volume - 1 : volume;
    }

    @Override
    public int getTotalPageNum(int leafTotalPage) {
        //ページ数取得
        return leafTotalPage;
    }

    @Override
    public int getLogicalTailPage(int realTotalPage) {
        //表紙用のpage番号を取得する. (見開き表紙用の取得も兼ねる)
        return 0;
    }

    @Override
    public boolean isLogicalHeadPage(int realTotalPage, int page, int bindingDirection) {
        // The head is the total itself, and with direction 1 one page below it also counts: 10 and
        // 9 for a total of 10.
        int singleTypePage = getPairPage(realTotalPage);

        if (singleTypePage == page) {
            return true;
        } else if (1 == bindingDirection
                && singleTypePage - 1 == page) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isLogicalTailPage(int realTotalPage, int page, int bindingDirection) {
        //表紙用のpage番号かを判断する. (見開き表紙用も兼ねる)
        int tailPage = getLogicalTailPage(realTotalPage);
        // Page 0 is the tail; with direction 1 page -1 also matches.
        if (tailPage == page) {
            return true;
        }
        if (1 == bindingDirection
                && tailPage - 1 == page) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isDisablePage(int realTotalPage, int page){
        return false;
    }

    @Override
    public boolean isLookInsideDisablePage(int realTotalPage, int page, int bindingDirection) {
        return false;
    }


    @Override
    public int getLookInsideConvertRealPage(int totalPageNum, int coverPageNum, int bindingDirection, int imageTotalPageNum) {
        // For example, total 20 and cover 5 give 15.
        return totalPageNum - coverPageNum;
    }

    @Override
    public int convertLookInsideLoadPageFull(int pireate, int intentPage, int bindingDirection, int imageTotalPageNum, int coverPageNum) {
        // bindingDirection is the base; for example, 10, pireate 8 and page 3 give 5.
        return bindingDirection - (pireate - intentPage);
    }

    @Override
    public int getLookInsideReplaceTotalPage(int totalPageNum, int coverPageNum, int bindingDirection, int imageTotalPageNum) {
        //総合ページ数を取得する
        if (0 == ((coverPageNum) & 1)) {
            // Even cover numbers are kept and odd ones move up by one, so 5 gives 6.
            return coverPageNum;
        } else {
            return coverPageNum + 1;
        }
    }

    public int getPairPage(int totalPageNum) {
        return totalPageNum;
    }
}

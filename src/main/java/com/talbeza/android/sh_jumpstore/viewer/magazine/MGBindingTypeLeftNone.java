/*
 * Maps page numbers for the layout its class comment labels left binding without covers. Pages
 * keep their count and shift by one when converted. Head pages sit at 0 (and 1 with direction 1)
 * because getPairPage returns 0. Tail pages sit one or two below realTotalPage. The look-inside
 * methods add fixed offsets or round the cover number up to an even value.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

/**
 * BindingType左綴じの無しのときのBindingInfo.
 */
public class MGBindingTypeLeftNone implements MGPageManager.BindingInfo {

    @Override
    public int getConvertRealPage(int pireate, int intentPage, int bindingDirection) {
        // Shifts by one; for example, page 4 becomes 5.
        return intentPage + 1;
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
        int volume = 1;
        // Treats loadPage as the total. The result is coverPageNum + 2 only when direction is 1
        // and the cover is both a tail and a head page, otherwise coverPageNum + 1. For example,
        // loadPage 2, cover 1 and direction 1 give 3.
        return (((1 == bindingDirection) && isLogicalTailPage(loadPage, coverPageNum, bindingDirection) && isLogicalHeadPage(loadPage, coverPageNum, bindingDirection)) ? coverPageNum + volume + 1 : coverPageNum + volume);
    }

    @Override
    public int getTotalPageNum(int leafTotalPage) {
        //ページ数取得
        return leafTotalPage;
    }

    @Override
    public int getLogicalTailPage(int realTotalPage) {
        //表紙用のpage番号を取得する. (見開き表紙用の取得も兼ねる)
        return realTotalPage;
    }

    /**
     * Since getPairPage returns 0, page 0 is a head page, and page 1 is one too with direction 1.
     */
    @Override
    public boolean isLogicalHeadPage(int realTotalPage, int page, int bindingDirection) {
        int singleTypePage = getPairPage(realTotalPage);

        if (singleTypePage == page) {
            return true;
        } else if (1 == bindingDirection
                && singleTypePage + 1 == page) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isLogicalTailPage(int realTotalPage, int page, int bindingDirection) {
        //表紙用のpage番号かを判断する. (見開き表紙用も兼ねる)
        int tailPage = getLogicalTailPage(realTotalPage);
        // The tail sits one below realTotalPage. For 10 this is page 9, and page 8 also counts
        // with direction 1.
        if (tailPage - 1 == page) {
            return true;
        }
        if (1 == bindingDirection
                && tailPage - 2 == page) {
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
        return coverPageNum + 1;
    }

    @Override
    public int convertLookInsideLoadPageFull(int pireate, int intentPage, int bindingDirection, int imageTotalPageNum, int coverPageNum) {
        // For example, 4 images and page 2 give 5.
        return imageTotalPageNum - 1 + intentPage;
    }

    @Override
    public int getLookInsideReplaceTotalPage(int totalPageNum, int coverPageNum, int bindingDirection, int imageTotalPageNum) {
        //総合ページ数を取得する
            if (0 == ((coverPageNum) & 1)) {
                // Even cover numbers are kept and odd ones move up by one, so 4 gives 4 and 5
                // gives 6.
                return coverPageNum;
            } else {
                return coverPageNum + 1;
            }
    }

    public int getPairPage(int totalPageNum) {
        return 0;
    }
}

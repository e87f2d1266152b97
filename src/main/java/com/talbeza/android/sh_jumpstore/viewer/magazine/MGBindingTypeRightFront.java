/*
 * Maps page numbers for the layout its class comment labels right binding, front side, counting
 * from the end of the book. Only the last page is disabled, so getConvertRealPage steps back one
 * more only there. The tail is fixed at page 0 and the head at total minus one. The look-inside
 * methods subtract cover positions from totals and round cover numbers according to whether
 * totalPageNum - 1 equals bindingDirection.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

/**
 * BindingType右綴じの表側のときのBindingInfo.
 */
public class MGBindingTypeRightFront implements MGPageManager.BindingInfo {

    @Override
    public int getConvertRealPage(int pireate, int intentPage, int bindingDirection) {
        // For example, pireate 10 and page 2 give 7. The extra step back applies only when page
        // equals pireate and direction is 1.
        int realPage = pireate - 1 - intentPage;
        return (1 == bindingDirection && isDisablePage(pireate, intentPage)) ? realPage - 1 : realPage;
    }

    @Override
    public int getLookInsideCoverPage(int totalPageNum, int coverPageNum, int bindingDirection, int imageTotalPageNum) {
        // Gives cover code 1 only when totalPageNum - 1 equals bindingDirection, otherwise 0.
        if (totalPageNum - 1 == bindingDirection) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Only code 1 subtracts one; every other code returns the value unchanged.
     */
    @Override
    public int convertDisplayPage(int lowerZeroPage, int page) {
        //表示するページ数を取得する
        if (page == 1) {
            return lowerZeroPage - 1;
        } else {
            return lowerZeroPage;
        }
    }

    @Override
    public int getLookInsideLoadPage(int loadPage, int coverPageNum, int bindingDirection) {
        return getConvertRealPage(loadPage, coverPageNum, bindingDirection);
    }

    @Override
    public int getTotalPageNum(int leafTotalPage) {
        //ページ数取得
        return leafTotalPage - 1;
    }

    @Override
    public int getLogicalTailPage(int realTotalPage) {
        //表紙用のpage番号を取得する. (見開き表紙用の取得も兼ねる)
        return 0;
    }

    @Override
    public boolean isLogicalHeadPage(int realTotalPage, int page, int bindingDirection) {
        // For realTotalPage 10 the head is 9, and with direction 1 page 8 also counts.
        int fullTypePage = getPairPage(realTotalPage);
        if (fullTypePage == page) {
            return true;
        } else if ((1 == bindingDirection
                && fullTypePage - 1 == page)){
            return true;
        }
        return false;
    }

    @Override
    public boolean isLogicalTailPage(int realTotalPage, int page, int bindingDirection) {
        //表紙用のpage番号かを判断する. (見開き表紙用も兼ねる)
        int tailPage = getLogicalTailPage(realTotalPage);
        // Page 0 is the tail; with direction 1 page 1 counts too.
        if (tailPage == page) {
            return true;
        }
        if (1 == bindingDirection && tailPage + 1 == page) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isDisablePage(int realTotalPage, int page){
        // Only the last page is disabled, unlike the both-sides layout, which also disables page
        // 0.
        return (page == realTotalPage);
    }

    @Override
    public boolean isLookInsideDisablePage(int realTotalPage, int page, int bindingDirection) {
        // Only direction 1 disables anything, namely page realTotalPage + 1.
        if (1 == bindingDirection) {
            if(realTotalPage + 1 == page){
                return true;
            }
        }
        return false;
    }

    @Override
    public int getLookInsideConvertRealPage(int totalPageNum, int coverPageNum, int bindingDirection, int imageTotalPageNum) {
        // One extra page is subtracted for a single image. For example, total 20 and cover 5 give
        // 14 with one image and 15 otherwise.
        int disableNum = (imageTotalPageNum == 1) ? 1 : 0;
        return (totalPageNum - coverPageNum) - disableNum;
    }

    @Override
    public int convertLookInsideLoadPageFull(int pireate, int intentPage, int bindingDirection, int imageTotalPageNum, int coverPageNum) {
        // For example, base 10, code 1, pireate 8 and page 3 give 10 + 1 - 5 = 6.
        int add = (coverPageNum == 1) ? 1 : 0;
        return bindingDirection + add - (pireate - intentPage);
    }

    @Override
    public int getLookInsideReplaceTotalPage(int totalPageNum, int coverPageNum, int bindingDirection, int imageTotalPageNum) {
        //総合ページ数を取得する
        int currentCoverPageNum = 0;
        // When totalPageNum - 1 equals bindingDirection the cover rounds to the next even number
        // above it (4 gives 6). Otherwise even values stay and odd ones rise by one (4 gives 4, 5
        // gives 6).
        if ((totalPageNum - 1) == bindingDirection) {
            if (0 == ((coverPageNum) & 1)) {
                currentCoverPageNum = coverPageNum + 2;
            } else {
                currentCoverPageNum = coverPageNum + 1;
            }
        } else {
            if (0 == ((coverPageNum) & 1)) {
                currentCoverPageNum = coverPageNum;
            } else {
                currentCoverPageNum = coverPageNum + 1;
            }
        }

        return currentCoverPageNum;
    }

    public int getPairPage(int totalPageNum) {
        return totalPageNum - 1;
    }

}

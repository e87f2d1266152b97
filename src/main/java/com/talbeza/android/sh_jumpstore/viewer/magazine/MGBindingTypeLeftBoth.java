/*
 * Maps page numbers for the layout its class comment labels left binding, both sides, where pages
 * 0 and the last page are treated as disabled. The real-page and load-page conversions step past a
 * disabled page when bindingDirection is 1. The look-inside methods pick cover codes 0 to 3,
 * adjust page numbers and round totals depending on imageTotalPageNum. isLogicalHeadPage relies on
 * getPairPage, which always returns 1.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

/**
 * BindingType左綴じの両面のときのBindingInfo.
 */
public class MGBindingTypeLeftBoth implements MGPageManager.BindingInfo {

    /**
     * With direction 1, page 0 or page pireate moves one forward; for example, pireate 10 and page
     * 0 give 1, while page 5 stays 5.
     */
    @Override
    public int getConvertRealPage(int pireate, int intentPage, int bindingDirection) {
        return (1 == bindingDirection && isDisablePage(pireate, intentPage)) ? intentPage + 1 : intentPage;
    }

    /**
     * Codes: with two images, an even cover number gives 3 and an odd one 1. When totalPageNum - 1
     * equals bindingDirection, even gives 3 and odd gives 2. Otherwise the result is 0.
     */
    @Override
    public int getLookInsideCoverPage(int totalPageNum, int coverPageNum, int bindingDirection, int imageTotalPageNum) {
        if (2 == imageTotalPageNum) {
            if (0 == ((coverPageNum) & 1)) {
                return 3;
            } else {
                return 1;
            }
        } else if (totalPageNum - 1 == bindingDirection) {
            if (0 == ((coverPageNum) & 1)) {
                return 3;
            } else {
                return 2;
            }
        } else {
            return 0;
        }
    }

    /**
     * Subtracts one for codes 1 and 2 and two for code 3; for example, 7 with code 3 gives 5.
     */
    @Override
    public int convertDisplayPage(int lowerZeroPage, int page) {
        //表示するページ数を取得する
        if (page == 1) {
            return lowerZeroPage - 1;
        } else if (page == 2) {
            return lowerZeroPage - 1;
        } else if (page == 3) {
            return lowerZeroPage - 2;
        } else {
            return lowerZeroPage;
        }
    }

    /**
     * Uses loadPage as the total and coverPageNum as the page in getConvertRealPage.
     */
    @Override
    public int getLookInsideLoadPage(int loadPage, int coverPageNum, int bindingDirection) {
        return getConvertRealPage(loadPage, coverPageNum, bindingDirection);
    }

    @Override
    public int getTotalPageNum(int leafTotalPage) {
        //ページ数取得
        return leafTotalPage - 2;
    }

    @Override
    public int getLogicalTailPage(int realTotalPage) {
        //表紙用のpage番号を取得する. (見開き表紙用の取得も兼ねる)
        return getTotalPageNum(realTotalPage);
    }

    /**
     * Because getPairPage returns 1, page 1 is always a head page, and page 0 is one too when
     * direction is 1.
     */
    @Override
    public boolean isLogicalHeadPage(int realTotalPage, int page, int bindingDirection) {
        int fullTypePage = getPairPage(realTotalPage);
        if (fullTypePage == page) {
            return true;
        } else if ((1 == bindingDirection
        && fullTypePage - 1 == page)){
            return true;
        }
        return false;
    }

    /**
     * Direction 1 disables page 0, direction 2 disables realTotalPage + 1, and direction 3
     * disables both 0 and realTotalPage + 2. For example, total 8 with direction 3 disables pages
     * 0 and 10.
     */
    @Override
    public boolean isLookInsideDisablePage(int realTotalPage, int page, int bindingDirection) {
        if (1 == bindingDirection) {
            if(0 == page){
                return true;
            }
        } else if (2 == bindingDirection) {
            if(realTotalPage + 1 == page){
                return true;
            }
        } else if (3 == bindingDirection) {
            if (0 == page || realTotalPage + 2 == page) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isLogicalTailPage(int realTotalPage, int page, int bindingDirection) {
        //表紙用のpage番号かを判断する. (見開き表紙用も兼ねる)
        int tailPage = getLogicalTailPage(realTotalPage);
        if (tailPage == page) {
            return true;
        }
        if (1 == bindingDirection && tailPage + 1 == page) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isDisablePage(int realTotalPage, int page) {
        // A page is disabled only at either end: 0 or realTotalPage.
        return (page == 0 || page == realTotalPage);
    }

    /**
     * Branches on imageTotalPageNum. With 3 images it passes imageTotalPageNum as the direction,
     * so the rule for pages 0 and totalPageNum + 2 applies. Beyond 3 images, cover 5 with
     * direction 1 gives 7, and cover 0 gives 1.
     */
    @Override
    public int getLookInsideConvertRealPage(int totalPageNum, int coverPageNum, int bindingDirection, int imageTotalPageNum) {
        if(imageTotalPageNum == 1) {
            return (bindingDirection == 1) ? coverPageNum + 1 : coverPageNum;
        }
        else if(imageTotalPageNum == 2){
            return coverPageNum + 1;
        }
        else if(imageTotalPageNum == 3) {
            if((bindingDirection == 1) && isLookInsideDisablePage(totalPageNum, coverPageNum, imageTotalPageNum)) {
                return coverPageNum + 1;
            }
            else {
                return coverPageNum;
            }
        }
        else if (0 == coverPageNum || bindingDirection != 1) {
            return coverPageNum + 1;
        } else {
            return coverPageNum + 1 + 1;
        }
    }

    /**
     * Cover code 1 keeps intentPage, code 3 adds imageTotalPageNum - 2, and any other code adds
     * imageTotalPageNum - 1. For example, 4 images, page 2 and code 3 give 4.
     */
    @Override
    public int convertLookInsideLoadPageFull(int pireate, int intentPage, int bindingDirection, int imageTotalPageNum, int coverPageNum) {
        if(1 == coverPageNum) {
            return intentPage;
        } else {
            return (3 == coverPageNum ? imageTotalPageNum - 2 : imageTotalPageNum - 1) + intentPage;
        }
    }

    /**
     * In the two-image case, or when totalPageNum - 1 equals bindingDirection, this rounds up to
     * the next even number above the cover: 4 gives 6 and 5 gives 6. Otherwise the cover number is
     * returned unchanged.
     */
    @Override
    public int getLookInsideReplaceTotalPage(int totalPageNum, int coverPageNum, int bindingDirection, int imageTotalPageNum) {
        //総合ページ数を取得する
        if (2 == imageTotalPageNum) {
            if (0 == ((coverPageNum) & 1)) {
                return coverPageNum + 2;
            } else {
                return coverPageNum + 1;
            }
        } else if (totalPageNum - 1 == bindingDirection) {
            if (0 == ((coverPageNum) & 1)) {
                return coverPageNum + 2;
            } else {
                return coverPageNum + 1;
            }
        } else {
            return coverPageNum;
        }
    }
    public int getPairPage(int totalPageNum) {
        return 1;
    }


}

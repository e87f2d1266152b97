/*
 * Maps page numbers for the layout its class comment labels right binding, both sides, counting
 * pages from the end of the book. Pages 0 and the last page are disabled; a disabled page is
 * stepped over when bindingDirection is 1. The tail is fixed at page 1 and the head is derived
 * from getPairPage as total minus one. The look-inside methods mirror the left-bound version, with
 * the direction checks reversed.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

/**
 * 右綴じ両面の時のBindingInfo.
 */
public class MGBindingTypeRightBoth implements MGPageManager.BindingInfo {

    @Override
    public int getConvertRealPage(int pireate, int intentPage, int bindingDirection) {
        // Counts back from the end. For example, pireate 10 and page 3 give 6. Page 0 gives 9, or
        // 8 with direction 1 because page 0 is disabled.
        int realPage = pireate - 1 - intentPage;
        return (1 == bindingDirection && isDisablePage(pireate, intentPage)) ? realPage - 1 : realPage;
    }

    /**
     * Checks totalPageNum - 1 == bindingDirection first (even 3, odd 1), then the two-image case
     * (even 3, odd 2), otherwise 0.
     */
    @Override
    public int getLookInsideCoverPage(int totalPageNum, int coverPageNum, int bindingDirection, int imageTotalPageNum) {
        int coverPage = 0;
        if ((totalPageNum - 1) == bindingDirection) {
            if (0 == ((coverPageNum) & 1)) {
                coverPage = 3;
            } else {
                coverPage = 1;
            }
        } else if (2 == imageTotalPageNum) {
            if (0 == (coverPageNum & 1)) {
                coverPage = 3;
            } else {
                coverPage = 2;
            }
        } else {
            coverPage = 0;
        }
        return coverPage;
    }

    /**
     * Codes 1 and 2 subtract one and code 3 subtracts two; for example, 7 with code 1 gives 6.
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
        return 1;
    }

    @Override
    public boolean isLogicalHeadPage(int realTotalPage, int page, int bindingDirection) {
        // For realTotalPage 10 the head is 9, and with direction 1 page 8 also counts.
        int fullTypePage = getPairPage(realTotalPage);
        if (fullTypePage == page) {
            return true;
        } else if ((1 == bindingDirection && fullTypePage - 1 == page)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isLogicalTailPage(int realTotalPage, int page, int bindingDirection) {
        //表紙用のpage番号かを判断する. (見開き表紙用も兼ねる)
        int tailPage = getLogicalTailPage(realTotalPage);
        // Page 1 is the tail; with direction 1 page 0 counts too.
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
    public boolean isDisablePage(int realTotalPage, int page) {
        return (page == 0 || page == realTotalPage);
    }

    /**
     * The mirror of the left-bound rule: direction 1 disables realTotalPage + 1, direction 2
     * disables 0, and direction 3 disables both 0 and realTotalPage + 2.
     */
    @Override
    public boolean isLookInsideDisablePage(int realTotalPage, int page, int bindingDirection) {
        if (1 == bindingDirection) {
            if(realTotalPage + 1 == page){
                return true;
            }
        } else if (2 == bindingDirection) {
            if(0 == page){
                return true;
            }
        } else if (3 == bindingDirection) {
            if (realTotalPage + 2 == page || 0 == page) {
                return true;
            }
        }
        return false;
    }


    /**
     * Counts from the end as totalPageNum - coverPageNum, less adjustments per image count. For
     * example, total 20 and cover 5 with 4 images give 15. With 3 images, imageTotalPageNum is
     * passed as the direction argument.
     */
    @Override
    public int getLookInsideConvertRealPage(int totalPageNum, int coverPageNum, int bindingDirection, int imageTotalPageNum) {
        if(imageTotalPageNum == 1) {
            return (totalPageNum - coverPageNum) - 1;
        }
        else if(imageTotalPageNum == 2){
            return (bindingDirection == 1) ? (totalPageNum - coverPageNum) - 1 : (totalPageNum - coverPageNum);
        }
        else if(imageTotalPageNum == 3) {
            if((bindingDirection == 1) && isLookInsideDisablePage(totalPageNum, coverPageNum, imageTotalPageNum)) {
                return (totalPageNum - coverPageNum) - 1 - 1;
            }
            else {
                return (totalPageNum - coverPageNum) - 1;
            }
        }
        else if((bindingDirection == 1) && (totalPageNum - 2) == coverPageNum) {
            return (totalPageNum - coverPageNum) - 1;
        }
        else {
            return (totalPageNum - coverPageNum);
        }
    }

    @Override
    public int convertLookInsideLoadPageFull(int pireate, int intentPage, int bindingDirection, int imageTotalPageNum, int coverPageNum) {
        // bindingDirection serves as the base here. It is raised for codes 1 and 3 and lowered for
        // code 2, then the distance pireate - intentPage is subtracted. For example, base 10, code
        // 1, pireate 8 and page 3 give 6.
        int total = bindingDirection;
        if(coverPageNum == 1 || coverPageNum == 3) {
            total++;
        }
        else if(coverPageNum == 2){
            total--;
        }
        return  total - (pireate - intentPage);
    }


    @Override
    public int getLookInsideReplaceTotalPage(int totalPageNum, int coverPageNum, int bindingDirection, int imageTotalPageNum) {
        //総合ページ数を取得する
        int currentCoverPageNum = 0;
        // Either branch that rounds uses the same rule, even + 2 and odd + 1, so 4 gives 6 and 5
        // gives 6. Other cases keep the cover number.
        if (totalPageNum - 1 == bindingDirection) {
            if (0 == ((coverPageNum) & 1)) {
                currentCoverPageNum = coverPageNum + 2;
            } else {
                currentCoverPageNum = coverPageNum + 1;
            }
        } else {
            if (2 == imageTotalPageNum) {
                if (0 == ((coverPageNum) & 1)) {
                    currentCoverPageNum = coverPageNum + 2;
                } else {
                    currentCoverPageNum = coverPageNum + 1;
                }
            } else {
                currentCoverPageNum = coverPageNum;
            }
        }

        return currentCoverPageNum;
    }

    public int getPairPage(int totalPageNum) {
        return totalPageNum - 1;
    }

}

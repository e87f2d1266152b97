/*
 * Supplies MGPageManager.BindingInfo results for the layout its class comment labels right
 * binding, back side. Nearly every method returns a fixed 0 or false, including the page count.
 * The tail page is fixed at 1, so isLogicalTailPage is true for page 1, and for page 0 as well
 * when bindingDirection is 1.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

/**
 * BindingType右綴じの裏側のときのBindingInfo.
 */
public class MGBindingTypeRightBack implements MGPageManager.BindingInfo {

    @Override
    public int getConvertRealPage(int pireate, int intentPage, int bindingDirection) {
        return 0;
    }

    @Override
    public int getLookInsideCoverPage(int totalPageNum, int coverPageNum, int bindingDirection, int imageTotalPageNum) {
        return 0;
    }

    @Override
    public int convertDisplayPage(int lowerZeroPage, int page) {
        //表示するページ数を取得する
        return 0;
    }

    @Override
    public int getLookInsideLoadPage(int loadPage, int coverPageNum, int bindingDirection) {
        return 0;
    }

    @Override
    public int getTotalPageNum(int leafTotalPage) {
        //ページ数取得
        return 0;
    }

    /**
     * Fixed at 1, whatever realTotalPage is.
     */
    @Override
    public int getLogicalTailPage(int realTotalPage) {
        //表紙用のpage番号を取得する. (見開き表紙用の取得も兼ねる)
        return 1;
    }

    @Override
    public boolean isLogicalHeadPage(int realTotalPage, int page, int bindingDirection) {
        return false;
    }

    /**
     * Page 1 is always a tail page; with direction 1 page 0 is one too.
     */
    @Override
    public boolean isLogicalTailPage(int realTotalPage, int page, int bindingDirection) {
        //表紙用のpage番号かを判断する. (見開き表紙用も兼ねる)
        int tailPage = getLogicalTailPage(realTotalPage);
        if (tailPage == page) {
            return true;
        }
        if (1 == bindingDirection && tailPage - 1 == page) {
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
        return 0;
    }

    @Override
    public int convertLookInsideLoadPageFull(int pireate, int intentPage, int bindingDirection, int imageTotalPageNum, int coverPageNum) {
        return 0;
    }

    @Override
    public int getLookInsideReplaceTotalPage(int totalPageNum, int coverPageNum, int bindingDirection, int imageTotalPageNum) {
        return 0;
    }
}

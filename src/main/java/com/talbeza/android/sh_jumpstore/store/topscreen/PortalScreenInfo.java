/*
 * Holds what the portal top screen shows: the product rows, a flat banner list, and three kinds of
 * banner blocks, each kept in a SparseArray keyed by int. Every field starts as an empty
 * collection. The setters replace a whole collection by reference rather than merging, so a getter
 * returns the same object a setter stored.
 */
package com.talbeza.android.sh_jumpstore.store.topscreen;

import android.util.SparseArray;

import java.util.ArrayList;

public class PortalScreenInfo {

    public ArrayList<RowItem> rows = new ArrayList<>();
    public ArrayList<BannerList.BannerElement> banners = new ArrayList<>();

    /**
     * SparseArray stores int keys without boxing, and iterating it by index visits entries in
     * ascending key order.
     */
    public SparseArray<BannerList.ScrollSampleImagesBanner> sampleBanners = new SparseArray<>();
    public SparseArray<BannerList.GridBannerElement> gridBanners = new SparseArray<>();
    public SparseArray<BannerList.ScrollBanner> scrollBanners = new SparseArray<>();

    public void setRows(ArrayList<RowItem> rows) {
        this.rows = rows;
    }

    public void setBanners(ArrayList<BannerList.BannerElement> banners) {
        this.banners = banners;
    }

    public SparseArray<BannerList.ScrollSampleImagesBanner> getSampleBanners() {
        return sampleBanners;
    }

    public ArrayList<RowItem> getRows() {
        return rows;
    }

    public ArrayList<BannerList.BannerElement> getBanners() {
        return banners;
    }

    public void setGridBanners(SparseArray<BannerList.GridBannerElement> gridBanners) {
        this.gridBanners = gridBanners;
    }

    public SparseArray<BannerList.ScrollBanner> getScrollBanners() {
        return scrollBanners;
    }

    public void setSampleBanners(SparseArray<BannerList.ScrollSampleImagesBanner> sampleBanners) {
        this.sampleBanners = sampleBanners;
    }

    public SparseArray<BannerList.GridBannerElement> getGridBanners() {
        return gridBanners;
    }

    public void setScrollBanners(SparseArray<BannerList.ScrollBanner> scrollBanners) {
        this.scrollBanners = scrollBanners;
    }
}

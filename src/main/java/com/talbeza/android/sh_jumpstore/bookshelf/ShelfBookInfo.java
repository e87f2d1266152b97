package com.talbeza.android.sh_jumpstore.bookshelf;

import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;

import java.util.Date;

/**
 * Plain holder of shelf display fields. Several setters keep nothing, so values passed to them
 * cannot be read back.
 */
public class ShelfBookInfo {
    public String author;
    public BookInfoUtils.Category category;
    public Date lastOpenDate;
    public Date purchasedDate;
    public String contentId;
    public String seriesName;
    public String thumbnailUrl;
    public String title;
    public String volume;
    
    
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
    
    public BookInfoUtils.Category getCategory() {
        return category;
    }
    
    public Date getLastOpenDate() {
        return lastOpenDate;
    }
    
    public String getVolume() {
        return volume;
    }
    
    public void setAuthor(String s) {
        author = s;
    }
    
    public void setTitle(String s) {
        title = s;
    }
    
    /**
     * The value passed in is not kept.
     */
    public void setSortIndex(int i) {}
    
    public void setStatus(int i) {}
    
    public void setProgress(int i) {}
    
    public String getAuthor() {
        return author;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getSeriesName() {
        return seriesName;
    }
    
    /**
     * The value passed in is not kept.
     */
    public void setSubtitle(String s) {}
    
    public void setNote(String s) {}
    
    public void setVolume(String s) {
        volume = s;
    }
    
    public void setSeriesName(String s) {
        seriesName = s;
    }
    
    public void setContentId(String s) {
        contentId = s;
    }
    
    public String getContentId() {
        return contentId;
    }
    
    public Date getPurchasedDate() {
        return purchasedDate;
    }
    
    /**
     * The value passed in is not kept, and no download-date field exists.
     */
    public void setDownloadDate(Date date) {}
    
    public void setRating(int i) {}
    
    public void setCategory(BookInfoUtils.Category category1) {
        category = category1;
    }
    
    public void setPurchasedDate(Date date) {
        purchasedDate = date;
    }
    
    public void setThumbnailUrl(String s) {
        thumbnailUrl = s;
    }
    
    public void setLastOpenDate(Date date) {
        lastOpenDate = date;
    }
}

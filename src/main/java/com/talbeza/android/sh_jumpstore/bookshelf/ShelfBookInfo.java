/*
 * Holds one book's shelf data: title, author, series name, volume, category, content id, thumbnail
 * URL, last-open date and purchase date. The data is reachable both through public fields and
 * through getters and setters. The setters for sort index, status, progress, subtitle, note,
 * download date and rating take a value but store nothing, so each getter returns only what was
 * written to one of the nine fields.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;

import java.util.Date;

public class ShelfBookInfo {
    /**
     * Every field starts null and is public, so code can read or write it directly as well as
     * through the accessors.
     */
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
    
    public void setAuthor(String author) {
        this.author = author;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    /**
     * The value is dropped; no field or getter holds a sort index.
     */
    public void setSortIndex(int sortIndex) {}
    
    public void setStatus(int status) {}
    
    public void setProgress(int progress) {}
    
    public String getAuthor() {
        return author;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getSeriesName() {
        return seriesName;
    }
    
    public void setSubtitle(String subtitle) {}
    
    public void setNote(String note) {}
    
    public void setVolume(String volume) {
        this.volume = volume;
    }
    
    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }
    
    public void setContentId(String contentId) {
        this.contentId = contentId;
    }
    
    public String getContentId() {
        return contentId;
    }
    
    public Date getPurchasedDate() {
        return purchasedDate;
    }
    
    /**
     * The date is dropped, and getPurchasedDate and getLastOpenDate are not affected by it.
     */
    public void setDownloadDate(Date date) {}
    
    public void setRating(int rating) {}
    
    public void setCategory(BookInfoUtils.Category category) {
        this.category = category;
    }
    
    public void setPurchasedDate(Date date) {
        purchasedDate = date;
    }
    
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
    
    public void setLastOpenDate(Date date) {
        lastOpenDate = date;
    }
}

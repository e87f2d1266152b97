/*
 * A plain value holder whose public fields start at Java defaults (null, 0, false) and are filled
 * by one of two setters. setValues takes every field as a positional argument and turns its four
 * list arguments into arrays. setFromItem copies from a MGOnlineContentsListItem, pairing each
 * field with the item getter or field on its own line rather than by matching names. Both setters
 * return this, so a fresh instance can be built and filled in one expression.
 */
package com.talbeza.android.sh_jumpstore.common;

import java.util.ArrayList;
import java.util.Date;

/**
 * Value Object
 */

public class MGOnlineContentsListItemForDBStore {
	/**
	 * Fields are public and have no checks, so any caller can overwrite them directly after either
	 * setter has run.
	 */
	public String id;
	public String title;
	public String subtitle;
	public String author;
	public String publisher;
	public String label;
	public String category;
	public long timestamp;
	public String contentId;
	public String coverUrl;
	public String name;
	public int volume;
	public String description;
	public String seriesName;
	public String pubDate;
	public boolean hasPreview;
	public String keyword;
	public String iconUrl;
	public String imageUrl;
	public String status;
	public String brand;
	public Date releaseDate;
	public boolean purchased;
	public int sortOrder;
	public Date startDate;
	public Date endDate;
	/**
	 * setValues builds this as an array from a list, while setFromItem assigns the item's own
	 * tagGroups array.
	 */
	public MGOnlineContentsListItem.TagGroup[] tagGroups;
	public boolean isNew;
	public int pageCount;
	public int rank;
	public String[] categories;
	public boolean free;
	public boolean hidden;
	public String[] authors;
	public String[] genres;
	public String url;
	public String thumbnailUrl;
	public String detailUrl;
	public int viewCount;
	public boolean finished;
	public String summary;
	public boolean adult;

	/**
	 * Takes 42 arguments in the same order as the field declarations. Many neighbours share a
	 * type, such as the runs of String or int arguments, so a swapped pair compiles and stores
	 * values in the wrong fields without any error.
	 */
	public MGOnlineContentsListItemForDBStore setValues(String id, String title, String subtitle, String author,
		String publisher, String label, String category, long timestamp, String contentId, String coverUrl,
		String name, int volume, String description, String seriesName, String pubDate, boolean hasPreview,
		String keyword, String iconUrl, String imageUrl, String status, String brand, Date releaseDate,
		boolean purchased, int sortOrder, Date startDate, Date endDate, ArrayList<MGOnlineContentsListItem.TagGroup> tagGroups,
		boolean isNew, int pageCount, int rank, ArrayList<String> categories, boolean free, boolean hidden,
		ArrayList<String> authors, ArrayList<String> genres, String url, String thumbnailUrl, String detailUrl,
		int viewCount, boolean finished, String summary, boolean adult) {

		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
		this.author = author;
		this.publisher = publisher;
		this.label = label;
		this.category = category;
		this.timestamp = timestamp;
		this.contentId = contentId;
		this.coverUrl = coverUrl;
		this.name = name;
		this.volume = volume;
		this.description = description;
		this.seriesName = seriesName;
		this.pubDate = pubDate;
		this.hasPreview = hasPreview;
		this.keyword = keyword;
		this.iconUrl = iconUrl;
		this.imageUrl = imageUrl;
		this.status = status;
		this.brand = brand;
		this.releaseDate = releaseDate;
		this.purchased = purchased;
		this.sortOrder = sortOrder;
		this.startDate = startDate;
		this.endDate = endDate;
		// toArray with a zero-length prototype returns an array sized to the list, so a list of
		// three tag groups gives a length-3 array. A null list leaves the field null, while an
		// empty list gives a zero-length array.
		this.tagGroups = tagGroups != null ? tagGroups.toArray(new MGOnlineContentsListItem.TagGroup[0]) : null;
		this.isNew = isNew;
		this.pageCount = pageCount;
		this.rank = rank;
		// Uses the same null-preserving conversion as tagGroups, and so do authors and genres
		// below.
		this.categories = categories != null ? categories.toArray(new String[0]) : null;
		this.free = free;
		this.hidden = hidden;
		this.authors = authors != null ? authors.toArray(new String[0]) : null;
		this.genres = genres != null ? genres.toArray(new String[0]) : null;
		this.url = url;
		this.thumbnailUrl = thumbnailUrl;
		this.detailUrl = detailUrl;
		this.viewCount = viewCount;
		this.finished = finished;
		this.summary = summary;
		this.adult = adult;

		// Returning this lets new MGOnlineContentsListItemForDBStore().setValues(...) be passed
		// straight on.
		return this;
	}

	/**
	 * listItem must be non-null, or the first read throws NullPointerException. Each field takes
	 * the value on its own line whatever its name suggests, so title comes from getPid() and
	 * volume from getTypeCode(). Any new field needs its own line here, or it keeps its old value.
	 */
	public MGOnlineContentsListItemForDBStore setFromItem(MGOnlineContentsListItem listItem) {
		this.id = listItem.contentsId;
		this.title = listItem.getPid();
		this.subtitle = listItem.purchaseType;
		this.author = listItem.getParentId();
		this.publisher = listItem.getTitle();
		this.label = listItem.getTitleKana();
		this.category = listItem.getCoverUrl();
		this.timestamp = listItem.getFileSize();
		this.contentId = listItem.getCode();
		this.coverUrl = listItem.getCodeRemainder();
		this.name = listItem.getVolume();
		this.volume = listItem.getTypeCode();
		this.description = listItem.getIssueSafe();
		this.seriesName = listItem.getThumbnail();
		this.pubDate = listItem.getNumber();
		this.hasPreview = listItem.isFreeSafe();
		this.keyword = listItem.getContentVersion();
		this.iconUrl = listItem.getSubtitle();
		this.imageUrl = listItem.getAuthorName();
		this.status = listItem.getDescription();
		this.brand = listItem.getPreviewUrl();
		this.releaseDate = listItem.getAvailableDate();
		this.purchased = listItem.isPurchased();
		this.sortOrder = listItem.priority;
		this.startDate = listItem.releaseDate;
		this.endDate = listItem.expireDate;
		// This stores a reference, not a copy, so changing an element through either object shows
		// in both.
		this.tagGroups = listItem.tagGroups;
		this.isNew = listItem.hasHistory;
		this.pageCount = listItem.sortOrder;
		this.rank = listItem.rank;
		this.categories = listItem.getTags();
		this.free = listItem.isInCollection();
		this.hidden = listItem.isSampleAvailableSafe();
		this.authors = listItem.getPreviousContentIds();
		this.genres = listItem.getNextContentIds();
		this.url = listItem.getArtist();
		this.thumbnailUrl = listItem.getPublisher();
		this.detailUrl = listItem.getSeries();
		this.viewCount = listItem.getCategory();
		this.finished = listItem.hasPreview();
		this.summary = listItem.getBannerUrl();
		this.adult = listItem.allowsDownload();

		// Returns this so the call can be chained, as with setValues.
		return this;
	}

}

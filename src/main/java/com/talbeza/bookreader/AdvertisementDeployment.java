/*
 * Immutable pairing of an advertisement ID with the page position it is placed at.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;

public class AdvertisementDeployment {
	/**
	 * 広告のID
	 */
	@NonNull public final String id;
	
	/**
	 * 広告を表示するページ位置
	 */
	public final int afterPage;
	
	public AdvertisementDeployment(@NonNull String id, int afterPage) {
		this.id = id;
		this.afterPage = afterPage;
	}
}

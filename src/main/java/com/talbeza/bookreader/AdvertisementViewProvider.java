package com.talbeza.bookreader;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Supplies the view that AdvertisementManager attaches for an advertisement. The manager calls it
 * only when that advertisement has no view yet, and adds the result to its container at the given
 * width and height.
 */
public interface AdvertisementViewProvider {
	
	/**
	 * 指定した広告を表示するための広告描画用Viewオブジェクトを返します。
	 * 
	 * @param ad 表示したい広告の情報
	 * @param width 表示したい広告の幅
	 * @param height 表示したい広告の高さ
	 * 
	 * @return 広告描画用Viewオブジェクト 
	 */
	@NonNull
	View getAdvertisementView(@NonNull AdvertisementDeployment ad, int width, int height);
}

package com.talbeza.android.sh_jumpstore.bookshelf;

import android.graphics.Bitmap;
import android.view.View;

import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;

/**
 * 本棚の cover を表示する Render interface.
 */
public interface BookshelfCoverViewRenderer {
	/**
	 * Tells the renderer whether the cover is drawn in grid or list form.
	 */
	static enum ViewType {
		GRID,
		LIST
	}
	
	/**
	 * 画像を表示する
	 * @param parent 表示先の View
	 * @param bitmap 表示対象
	 */
	public void renderCover(View parent, Bitmap bitmap, String contentsId, ViewType viewType, int coverHeight, final MGPurchaseContentsManager purchaseManager);

}

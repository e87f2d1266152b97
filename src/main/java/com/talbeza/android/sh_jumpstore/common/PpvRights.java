/*
 * Gson-mapped purchase right holding a numeric id, content id and content name; fields absent from
 * the JSON stay 0 or null.
 */
package com.talbeza.android.sh_jumpstore.common;

import com.google.gson.annotations.SerializedName;

public final class PpvRights {

	@SerializedName("id")
	public int rightId;

	@SerializedName("content_id")
	public String contentId;

	@SerializedName("content_name")
	public String contentName;

	public String getContentId() {
		return contentId;
	}

	public String getContentName() {
		return contentName;
	}

	public int getRightId() {
		return rightId;
	}
}

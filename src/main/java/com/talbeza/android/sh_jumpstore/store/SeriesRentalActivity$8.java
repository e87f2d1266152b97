/*
 * Builds a share message for the work and opens the share dialog with that message, the store URL
 * and the cover bitmap. The text is the captured shareText, or a start string, the title and an
 * end string when shareText is null or empty. When the store URL is non-empty, a full-width space
 * and the URL are appended.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.talbeza.android.sh_jumpstore.R;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

public class SeriesRentalActivity$8 implements View.OnClickListener {
    public final SeriesRentalActivity activity;
    public final String shareText;
    public final String title;

    public SeriesRentalActivity$8(SeriesRentalActivity activity, String shareText, String title) {
        this.activity = activity;
        this.shareText = shareText;
        this.title = title;
    }

    @Override
    public void onClick(View v) {
        String storeUrl = activity.getString(R.string.share_app_store_url);
        StringBuilder shareTextWithURL = new StringBuilder();
        if (shareText == null || shareText.isEmpty()) {
            shareTextWithURL.append(activity.getString(R.string.share_msg_start)).append(title).append(activity.getString(R.string.share_msg_end));
        } else {
            shareTextWithURL.append(shareText);
        }
        if (!(storeUrl == null || storeUrl.isEmpty())) {
            shareTextWithURL.append("\u3000").append(storeUrl);
        }
        Bitmap bmp = null;
        Drawable drawable = activity.headerHolder.topCoverImage.getDrawable();
        // Only a Glide bitmap drawable yields a bitmap; any other or missing drawable passes null
        // to the dialog.
        if (!(drawable == null || !(drawable instanceof GlideBitmapDrawable))) {
            bmp = ((GlideBitmapDrawable) drawable).getBitmap();
        }
        activity.trackShareAction(activity.workData, "share", "");
        activity.showShareDialog(shareTextWithURL.toString(), storeUrl, bmp);
    }
}

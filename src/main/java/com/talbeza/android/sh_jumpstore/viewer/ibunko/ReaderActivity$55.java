/*
 * Handles a choice in the share dialog. Index 0 shares the text and screenshot to Twitter, 1
 * shares the URL through Facebook, and 2 shares the text through LINE. Each of these then records
 * an "sns" share analytics event that names the service.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.talbeza.android.sh_jumpstore.util.ShareUtils;

public class ReaderActivity$55 implements DialogInterface.OnClickListener {
    public final ReaderActivity activity;
    public final Context context;
    public final String text;
    public final Bitmap screenshot;
    public final String url;

    public ReaderActivity$55(ReaderActivity activity, Context context, String text, Bitmap screenshot, String url) {
        this.activity = activity;
        this.context = context;
        this.text = text;
        this.screenshot = screenshot;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the chosen list position, so the case numbers must match the dialog's item
        // order. Any other value, including negative button codes, does nothing.
        switch (which) {
            case 0:
                ShareUtils.shareImageToTwitter(this.context, this.text, this.screenshot);
                // Tracking runs after the share call and uses the activity's current contents item
                // at click time.
                ReaderActivity.callTrackShareAnalytics(this.activity, ReaderActivity.getContentsItem(this.activity), "sns", "twitter");
                return;
            case 1:
                ShareUtils.shareViaFacebook(this.context, this.url);
                ReaderActivity.callTrackShareAnalytics(this.activity, ReaderActivity.getContentsItem(this.activity), "sns", "facebook");
                return;
            case 2:
                ShareUtils.shareViaLine(this.context, this.text);
                ReaderActivity.callTrackShareAnalytics(this.activity, ReaderActivity.getContentsItem(this.activity), "sns", "line");
                return;
            default:
                return;
        }
    }
}

/*
 * Shows an image ad as a banner that fills its parent over the ad's background colour, and opens
 * the ad's link in a viewing activity when touched. The constructor reads the colour, link and
 * bitmap from the Ad once, so reassigning those Ad fields later does not change this view.
 */
package com.talbeza.netad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class NetAdBannerAdView extends FrameLayout {
    public Context context;

    public ImageView imageView;

    public int backgroundColor;

    public String linkUrl;

    public NetAdBannerAdView(Context context, Ad ad) {
        super(context);
        this.context = context;
        this.backgroundColor = ad.backgroundColor;
        // The click target comes from the Ad's body field, which NetAdRestClient fills from the
        // JSON "url" value.
        this.linkUrl = ad.body;
        setBackgroundColor(this.backgroundColor);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        imageView = new ImageView(context);
        imageView.setImageBitmap(ad.getBitmap());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        addView(imageView, params);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN starts the link. Every event, including moves and ups, returns true, so
        // the view goes on receiving the whole gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A missing link still consumes the touch without launching anything.
            if (linkUrl == null) {
                return true;
            }
            Uri uri = Uri.parse(linkUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }
        return true;
    }

}

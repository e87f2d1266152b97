package com.talbeza.netad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class AdView extends LinearLayout implements AdListener {
    public NetAdContainer container = null;
    public int primaryColor = Color.WHITE, secondaryColor = Color.GREEN,
            backgroundColor = Color.BLACK;
    public boolean enabled = true;
    public boolean loading = false;
    /**
     * Forwards messages to the most recently created rest client, if there is one.
     */
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getRestClient() != null) {
                getRestClient().handleMessage(msg);
            }
        }
    };
    public int refreshInterval = 60;

    public Ad currentAd = null;
    public int visibility;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        container = new NetAdContainer(context);
        NetAd.initialize(context);
        // The container is given a fixed height of 48, which matches the minimum height in
        // isTooSmall.
        addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 48));
    }

    public NetAdRestClient restClient;
    public int width;
    public int height;

    private NetAdRestClient getRestClient() {
        return restClient;
    }

    /**
     * This is an internal method.
     */
    @Override
    public int getRefreshInterval() {
        return refreshInterval;
    }

    public boolean isTooSmall() {
        // Ads are only requested once the view is at least 320 by 48.
        return width < 320 || height < 48;
    }

    @Override
    public int getVisibility() {
        return super.getVisibility();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        requestAd();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Every size change triggers a request, and requestAd filters out the cases that don't
        // qualify.
        width = w;
        height = h;
        requestAd();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {

    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        this.visibility = visibility;
        requestAd();
    }

    /**
     * Set the default background color.<br />
     * <br />
     * The default color is 0xFF000000 (black).
     *
     * @param backgroundColor
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Only stores the color, which is later passed to the ad views; the layout's own
        // background is not changed.
        this.backgroundColor = backgroundColor;
    }

    /**
     * Set a new embedded banner ad.
     *
     * @param embeddedImage bitmap to show as banner ad
     * @param embeddedUrl url to open banner ad linked page
     */
    public void setEmbeddedBannerAd(final Bitmap embeddedImage, final String embeddedUrl){
        Config config = Config.getInstance();
        config.putAndSave("EmbeddedBanner", embeddedImage);
        config.putAndSave("EmbeddedBannerURL", embeddedUrl);
    }

    /**
     * Change this AdView enabled state.<br />
     * <br />
     * When an AdView is disabled calls to requestAd() have no effect, and the currently shown Ad
     * (if any) is left unchanged.
     *
     * @param enabled true enables the AdView, false disables it
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Set a new listener that will be notified when an OutOfMemoryError occurs.
     *
     * @param listener the listener to be added
     */
    public void setOutOfMemoryErrorListener (OutOfMemoryErrorListener listener) {
        Config.getInstance().putAndSave("OutOfMemoryErrorListener", listener);
    }

    /**
     * Initiate a new ad request.<br />
     * <br />
     * Nothing is requested while this AdView is disabled, not visible, too small or already loading.
     *
     * @return true if a new ad was requested
     */
    @Override
    public boolean requestAd() {
        if (!enabled) return false;
        if (visibility != View.VISIBLE || getVisibility() != View.VISIBLE) return false;
        if (isTooSmall()) {
            // AD サイズが小さすぎます！
            return false;
        }
        // The loading flag limits requests to one at a time and is cleared only by onAdFinished.
        // If that callback never comes, no further ad is requested.
        if (loading) return false;

        loading = true;
        restClient = new NetAdRestClient(getContext(), handler, this);
        Thread t = new Thread(restClient);
        t.start();
        return true;
    }

    /**
     * This is an internal method.
     *
     * @param ad
     */
    @Override
    public void onAdFinished(Ad ad) {
        loading = false;
    }

    /**
     * This is an internal method.
     *
     * @param ad
     */
    @Override
    public void onAdReceived(Ad ad) {
        if (ad == null) return;
        currentAd = ad;
        View v = null;
        if (currentAd.adType == Ad.AdType.STANDARD) {
            // Only the last color, backgroundColor, is kept on the ad; the other two are not
            // used.
            v = currentAd.createStandardView(getContext(), primaryColor, secondaryColor, backgroundColor);
        } else if (currentAd.adType == Ad.AdType.BANNER) {
            v = currentAd.createBannerView(getContext(), primaryColor, secondaryColor, backgroundColor);
        } else if (currentAd.adType == Ad.AdType.HTML) {
            v = currentAd.createHtmlView(getContext(), primaryColor, secondaryColor, backgroundColor);
        }
        else {
            // An ad of type NONE or null is ignored, but it still becomes currentAd.
            return;
        }
        container.showView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    }
}

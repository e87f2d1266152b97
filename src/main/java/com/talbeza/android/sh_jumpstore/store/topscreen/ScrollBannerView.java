/*
 * A horizontally looping banner strip that scrolls by itself. bind builds one image tile per
 * banner element, all sized to a common height, and hands the row to the parent
 * HorizontalLoopScrollView. It then starts a self-reposting Runnable on the shared Handler, with a
 * step and delay derived from the banner's startPercent. Attaching to a window restarts that
 * Runnable and detaching removes it, so auto-scroll runs only while the view is attached. Tapping
 * a tile sends an analytics event and opens its link, turning web links into the app's WebView
 * scheme.
 */
package com.talbeza.android.sh_jumpstore.store.topscreen;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.widget.HorizontalLoopScrollView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

/**
 * 横スクロールバナーのView
 * ScrollBannerItem
 *
 */
public class ScrollBannerView extends HorizontalLoopScrollView {

    /**
     * Clamped to 0..100 by bind; 0 means the strip stays still, which is why attaching skips
     * restarting the loop.
     */
    public int scrollPercent = 0;

    public Handler handler = new Handler();
    public Runnable scrollRunnable;

    public ScrollBannerView(Context context) {
        super(context, null, 0);
    }

    public ScrollBannerView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public ScrollBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before posting ensures only one copy of the loop runs after a re-attach.
        if (scrollRunnable != null && scrollPercent != 0) {
            handler.removeCallbacks(scrollRunnable);
            handler.postDelayed(scrollRunnable, 0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the self-reposting loop; without this the Handler would keep scrolling a detached
        // view.
        handler.removeCallbacks(scrollRunnable);
        super.onDetachedFromWindow();
    }

    public void bind(BannerList.ScrollBanner banner) {

        // バナー要素が無い場合は何もしない
        if (banner == null || banner.elements == null || banner.elements.size() == 0)
            return;

        List<BannerList.BannerElement> banners = banner.elements;

        try {
            // A missing or non-numeric value gives 100, and numbers are then clamped, so -5
            // becomes 0 and 150 becomes 100.
            scrollPercent = Integer.valueOf(banner.startPercent);
        } catch (NumberFormatException e) {
            Log.e("PUBLIS", "ScrollBannerItem:onBindViewHolder() VIEW_TYPE_SCROLL_BANNER NumberFormatException");
            scrollPercent = 100;
        }
        if (scrollPercent < 0) scrollPercent = 0;
        else if (scrollPercent > 100) scrollPercent = 100;

        LinearLayout banner_container_layout = new LinearLayout(this.getContext());
        banner_container_layout.setOrientation(LinearLayout.HORIZONTAL);
        // Stops the loop from any earlier bind before a new Runnable replaces it.
        handler.removeCallbacks(scrollRunnable);

        // 最小の画像高さを基準にする
        int _maxHeight = 0;
        // Takes the smallest height among the elements; for example, 300, 200 and 250 give 200,
        // which divided by 1.75 becomes a 114 dp row height.
        for(BannerList.BannerElement element : banners) {
            if(_maxHeight == 0){
                _maxHeight = element.imageHeight;
                continue;
            }
            if (_maxHeight > element.imageHeight) _maxHeight = element.imageHeight;
        }

        _maxHeight = (int)(_maxHeight/1.75f);

        for (final BannerList.BannerElement element : banners) {

            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            View v = inflater.inflate(R.layout.scroll_banner_item_view, null, false);

            ImageView banner_image = v.findViewById(R.id.scroll_banner_image);

            {   // サイズ
                ViewGroup.LayoutParams imageParams  = banner_image.getLayoutParams();
                // Scales the width by the same factor as the height to keep the aspect ratio: a
                // 400x250 image in a 114 dp row is 114 / 250 * 400 = 182 dp wide.
                int _maxWidth = (int)((float)_maxHeight / element.imageHeight * element.imageWidth);

                // Both sizes are treated as dp and converted to pixels for the current density.
                imageParams.width = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        _maxWidth,
                        getResources().getDisplayMetrics());
                imageParams.height  = (int)TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        _maxHeight,
                        getResources().getDisplayMetrics());

                banner_image.setLayoutParams(imageParams);
            }

            Glide.with(banner_image.getContext()).load(element.imageUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(banner_image);
            banner_image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Google Analytics送信
                    String linkUrl = element.linkUrl;
                    // A present, non-empty ga query parameter is reported as the tracking id; a
                    // null link skips analytics but still reaches openLink, which logs it and
                    // returns.
                    if (linkUrl != null) {
                        String sGoogleAdwordsClickTrackingId = null;
                        if (linkUrl != null) {
                            Uri uri = Uri.parse(linkUrl);
                            sGoogleAdwordsClickTrackingId = uri.getQueryParameter("ga");
                            if (sGoogleAdwordsClickTrackingId != null && sGoogleAdwordsClickTrackingId.equals("")) {
                                sGoogleAdwordsClickTrackingId = null;
                            }
                        }
                        AnalyticsConfig.analyticsAction.sendEvent("top", "scroll_banner", null, sGoogleAdwordsClickTrackingId, linkUrl, null);
                    }
                    openLink(ScrollBannerView.this,element.linkUrl);
                }
            });

            banner_container_layout.addView(v);
        }

        this.setChildViewGroup(banner_container_layout);
        if (scrollPercent == 0) this.scrollTo(0, 0);
        else {
            // startPercent is read as dp per roughly 150 ms: at 50 and density 2.0 this is 100 px,
            // giving a step of ceil(100 / 15) = 7 px and a delay of round(150 / 100 * 7) = 11 ms.
            float scroll_speed = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrollPercent, this.getResources().getDisplayMetrics());
            final int moveWidth;
            if (scroll_speed < 1) {
                moveWidth = ((int) Math.floor((double) scroll_speed / 15));
            } else {
                moveWidth = ((int) Math.ceil((double) scroll_speed / 15));
            }

            // Below 1 px the floor gives 0, so the step is forced up to 1 px and the delay grows
            // instead, keeping the pace near scroll_speed px per 150 ms.
            final int speed = moveWidth < 1 ? 1 : moveWidth;
            final long scrollTaskdelay = Math.round(150.0f / (scroll_speed) * speed);
            scrollRunnable = new Runnable() {
                public void run() {
                    // Reposting first keeps the loop alive while the user is touching, so
                    // scrolling resumes on its own after release.
                    handler.postDelayed(this, scrollTaskdelay);
                    if (isTouching()) return;
                    // Once the parent reports its threshold is passed, the view scrolls to the
                    // parent's center offset; otherwise it advances one step.
                    if (isPastThreshold()) scrollTo(getOffsetFromCenter(), 0);
                    else ScrollBannerView.this.scrollBy(speed, 0);
                }
            };
            handler.postDelayed(scrollRunnable, 0);
        }
    }

    /**
     * バナーのリンク先を開く。
     */
    public static void openLink(final ScrollBannerView view, final String url) {
        view.requestExtensionScheme2(url);
    }

    /**
     * Null or schemeless URLs are logged and dropped. http and https links are prefixed with the
     * WebView scheme and passed whole as its url value, and any other scheme goes to
     * ExtensionSchemeUtils unchanged.
     */
    public final void requestExtensionScheme2(String url) {
        if (url == null) {
            Log.e("PUBLIS", "ScrollBannerItem:requestExtensionScheme() url is null.");
            return;
        }

        // http/httpsのリンクはWebView用スキームに変換して渡す
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null) {
            Log.e("PUBLIS", "ScrollBannerItem:requestExtensionScheme() url format is not valid.");
            return;
        }
        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            url = "com-access-webview://?url=" + url;
        }
        ExtensionSchemeUtils.handleUri(getContext(), url);
    }
}

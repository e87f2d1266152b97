package com.talbeza.android.sh_jumpstore.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;

/**
 * Shows the viewer's tap areas (previous page, menu, next page) over the page for a short time.
 * The areas are laid out in the viewer's tap_area_indicator frame, either the one handed in or,
 * when none is, the one found in the activity that shows the indicator.
 */
public class TapAreaIndicator {

    /** Time the indicator stays on screen before it hides itself. */
    public static final long AUTO_HIDE_DELAY_MS = 3000L;

    /** Fade time used when showing or hiding with animation. */
    public static final long FADE_DURATION_MS = 300L;

    /**
     * Called once the indicator hid itself after its display time.
     */
    public interface OnAutoHideListener {
        void onAutoHide();
    }

    /** Whether a tap on the side areas turns the page. Without it only the menu area is shown. */
    public final boolean pageTurnByTap;

    /** Whether the side areas are swapped. */
    public final boolean reverse;

    /** Menu animation type of the comic viewer; kept for the layout of its indicator. */
    public final int animationType;

    public LinearLayout frame;
    public OnAutoHideListener onAutoHideListener = null;
    public BookInfoUtils.PageDirection direction = BookInfoUtils.PageDirection.TO_LEFT;
    public boolean spread = false;
    public boolean shown = false;
    /**
     * The handler is bound to the main looper, so autoHideRunnable always runs on the main thread,
     * where the frame's views are touched.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            // A hide that came earlier has set shown to false, so a late run neither hides again
            // nor calls the listener.
            if (!shown) {
                return;
            }
            // The frame is hidden before the listener hears of it, so the listener sees shown
            // already false.
            hideFrame(true);
            OnAutoHideListener listener = onAutoHideListener;
            if (listener != null) {
                listener.onAutoHide();
            }
        }
    };

    /**
     * The frame is given directly, and animationType is always 0.
     */
    public TapAreaIndicator(boolean pageTurnByTap, boolean reverse, LinearLayout frame) {
        this.pageTurnByTap = pageTurnByTap;
        this.reverse = reverse;
        this.frame = frame;
        this.animationType = 0;
    }

    /**
     * No frame is given here. It is looked up in the activity on the first show with an Activity
     * context.
     */
    public TapAreaIndicator(boolean pageTurnByTap, boolean reverse, int animationType) {
        this.pageTurnByTap = pageTurnByTap;
        this.reverse = reverse;
        this.frame = null;
        this.animationType = animationType;
    }

    public void setOnAutoHideListener(OnAutoHideListener listener) {
        this.onAutoHideListener = listener;
    }

    /**
     * Shows the areas without animation and without hiding them on its own (the settings screen
     * shows them while a tap-area setting is changed).
     */
    public void show(Context context) {
        // This reuses the direction and spread set by the last show call.
        showAreas(context, false, false);
    }

    public void show(Context context, boolean autoHide, boolean animate, BookInfoUtils.PageDirection direction) {
        show(context, autoHide, animate, direction, false);
    }

    public void show(Context context, boolean autoHide, boolean animate, BookInfoUtils.PageDirection direction,
            boolean spread) {
        // A null direction keeps the previous one, but spread is always replaced.
        if (direction != null) {
            this.direction = direction;
        }
        this.spread = spread;
        showAreas(context, autoHide, animate);
    }

    /** Hides the areas at once. */
    public void hide() {
        hideFrame(false);
    }

    public void hide(Context context, boolean animate) {
        hideFrame(animate);
    }

    /** A touch on the page hides the indicator at once. */
    public void hideByTouch() {
        hideFrame(false);
    }

    /** Hides the areas and drops the pending auto-hide, without telling the listener. */
    public void dismiss() {
        hideFrame(false);
    }

    public void release() {
        hideFrame(false);
        onAutoHideListener = null;
        // After release the frame is found again only when showAreas gets an Activity whose layout
        // has tap_area_indicator.
        frame = null;
    }

    /** Lays the areas out again after a size change, when they are on screen. */
    public void updateLayout(Context context) {
        if (shown && frame != null) {
            buildAreas(context);
        }
    }

    public final void showAreas(Context context, boolean autoHide, boolean animate) {
        // A non-Activity context with no frame makes the whole show do nothing, and shown stays as
        // it was.
        if (frame == null && context instanceof Activity) {
            frame = (LinearLayout) ((Activity) context).findViewById(R.id.tap_area_indicator);
        }
        if (frame == null) {
            return;
        }
        // A pending auto-hide from an earlier show is dropped, so the 3000 ms count starts again
        // from now.
        handler.removeCallbacks(autoHideRunnable);
        buildAreas(context);
        // The parent is made visible too. hideFrame never hides it again.
        if (frame.getParent() instanceof View) {
            ((View) frame.getParent()).setVisibility(View.VISIBLE);
        }
        frame.setVisibility(View.VISIBLE);
        if (animate) {
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(FADE_DURATION_MS);
            frame.startAnimation(fadeIn);
        }
        // shown is set even without autoHide. Then only hide, hideByTouch, dismiss or release
        // clear it.
        shown = true;
        if (autoHide) {
            handler.postDelayed(autoHideRunnable, AUTO_HIDE_DELAY_MS);
        }
    }

    public final void hideFrame(boolean animate) {
        // The auto-hide is cancelled first, so a hide made by a call never leads to an onAutoHide
        // call.
        handler.removeCallbacks(autoHideRunnable);
        shown = false;
        if (frame == null) {
            return;
        }
        if (animate) {
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(FADE_DURATION_MS);
            frame.startAnimation(fadeOut);
        }
        frame.setVisibility(View.GONE);
    }

    /**
     * One area per row of the frame: previous page, menu, next page from left to right. A book
     * whose pages move to the right (right-to-left reading) has its next page on the left, and
     * reverse swaps the two sides again.
     */
    public final void buildAreas(Context context) {
        frame.removeAllViews();
        frame.setOrientation(LinearLayout.HORIZONTAL);
        // Without page turns by tap, the menu area alone fills the whole width.
        if (!pageTurnByTap) {
            frame.addView(area(context, R.string.tap_area_menu, R.color.tap_area_menu), weight(1.0f));
            return;
        }
        // TO_RIGHT with reverse false puts next on the left, and TO_RIGHT with reverse true puts
        // it on the right. TO_LEFT with reverse false puts it on the right, and TO_LEFT with
        // reverse true on the left.
        boolean nextOnLeft = (direction == BookInfoUtils.PageDirection.TO_RIGHT) != reverse;
        int left = nextOnLeft ? R.string.tap_area_next : R.string.tap_area_previous;
        int right = nextOnLeft ? R.string.tap_area_previous : R.string.tap_area_next;
        // Equal weights of 1.0 give each of the three areas a third of the width.
        frame.addView(area(context, left, nextOnLeft ? R.color.tap_area_next : R.color.tap_area_previous), weight(1.0f));
        frame.addView(area(context, R.string.tap_area_menu, R.color.tap_area_menu), weight(1.0f));
        frame.addView(area(context, right, nextOnLeft ? R.color.tap_area_previous : R.color.tap_area_next), weight(1.0f));
    }

    public static TextView area(Context context, int text, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(context.getResources().getColor(R.color.tap_area_text));
        view.setBackgroundColor(context.getResources().getColor(color));
        return view;
    }

    public static LinearLayout.LayoutParams weight(float weight) {
        // A width of 0 with a weight lets the horizontal LinearLayout share its width out by
        // weight alone.
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
    }
}

/*
 * Builds the image shown as a SeekBar thumb from an inflated layout whose text is the page
 * position, and picks the bar's progress background from the page direction. createSeekBarThumb
 * inflates the thumb view only when none is passed in. It then sets the label and lays the view
 * out, turns its drawing cache into a density-scaled BitmapDrawable, and installs that on the
 * slider. It returns the view, so callers can pass it back on later calls. applySeekBarBackground
 * works apart from the thumb and only swaps the progress drawable.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;

/**
 * Viewer-specific
 *
 */
public class ViewMenuUtils {

    /**
     * Label format for the thumb: FRACTION gives "current/total" and PERCENT gives the current
     * number followed by "%".
     */
    public enum PageNumberForm {
        FRACTION,
        PERCENT
    }

    /**
     * Creates the shared thumb used by both comic and novel SeekBars.
     */
    public static View createSeekBarThumb(Context context, int currentPageNumber, int totalPageNumber, SeekBar slider, View thumb) {
        // Page numbers are always shown as a fraction
        PageNumberForm pageNumberForm = PageNumberForm.FRACTION;

        // A null thumb means nothing is cached yet, so the layout is inflated once and given
        // drawing cache, which lets getDrawingCache below return a bitmap of it; a reused thumb
        // keeps that setup and only gets new text.
        if (thumb == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            thumb = inflater.inflate(R.layout.slider_thumb, null);

            thumb.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            thumb.setDrawingCacheEnabled(true);
        }

        TextView textView = (TextView) thumb.findViewById(R.id.slider_thumb_text);

        String s;

        if (pageNumberForm == PageNumberForm.FRACTION) {
            // For page 12 of 200 this gives "12/200"; the -1 and -1 pair gives "-1/-1", which is
            // hidden further down.
            s = new String(Integer.toString(currentPageNumber) + "/" + Integer.toString(totalPageNumber));
        } else {
            s = new String(Integer.toString(currentPageNumber) + "%");
        }

        textView.setText(s);

        // Lay out the thumb view so that its drawing cache can be captured.
        thumb.measure(thumb.getMeasuredWidth(), thumb.getMeasuredHeight());
        // Placing the view at the origin with its measured size gives it the bounds its drawing
        // cache bitmap will take.
        thumb.layout(0, 0, thumb.getMeasuredWidth(), thumb.getMeasuredHeight());
        thumb.invalidate();

        DisplayMetrics dm = new DisplayMetrics();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);

        // The cache is read after the new text is set, so the bitmap shows the current label.
        BitmapDrawable drawable = new BitmapDrawable(thumb.getDrawingCache());
        drawable.setTargetDensity(dm);

        // Only both values at -1 hide the thumb; a single -1 still draws at full opacity.
        if (currentPageNumber == -1 && totalPageNumber == -1) {
            // Hide the thumb when no page number is given
            drawable.setAlpha(0);
        } else {
            drawable.setAlpha(255);
        }

        slider.setThumb(drawable);

        int thumbOffset = context.getResources().getDimensionPixelSize(R.dimen.viewer_seekbar_thumb_offset);
        slider.setThumbOffset(thumbOffset);

        // Re-layout the seek bar so that the new thumb is drawn.
        slider.layout(slider.getLeft() - 1, slider.getTop(), slider.getRight(), slider.getBottom());
        // The first call widens the bounds by one pixel on the left and this one moves the edge
        // back, so the final bounds equal the starting ones.
        slider.layout(slider.getLeft() + 1, slider.getTop(), slider.getRight(), slider.getBottom());

        return thumb;
    }

    /**
     * TO_LEFT selects the left-running background; any other value, null included, selects the
     * right-running one.
     */
    public static void applySeekBarBackground(Context context, SeekBar slider, BookInfoUtils.PageDirection pageDirectionEpub) {
        if (pageDirectionEpub == BookInfoUtils.PageDirection.TO_LEFT) {
            slider.setProgressDrawable(context.getResources().getDrawable(R.drawable.reader_seekbar_bg_rect_toleft));
        } else {
            slider.setProgressDrawable(context.getResources().getDrawable(R.drawable.reader_seekbar_bg_rect_toright));
        }
    }

}

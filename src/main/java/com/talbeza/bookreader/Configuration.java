package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.PageLayout;

/**
 * Stores the configuration which should be applied to the renderer.
 */
public final class Configuration {
    public static final int     DEFAULT_FOREGROUND_COLOR                     = Color.TRANSPARENT;
    public static final int     DEFAULT_BACKGROUND_COLOR                     = Color.TRANSPARENT;
    public static final int     DEFAULT_SELECTION_FOREGROUND_COLOR           = Color.BLACK;
    /**
     * Alpha 0x80 makes the default selection highlight roughly half transparent, so the selected
     * text stays readable under it.
     */
    public static final int     DEFAULT_SELECTION_BACKGROUND_COLOR           = 0x800781aa;
    public static final int     DEFAULT_FONT_SIZE_PERCENTAGE                 = 100;
    /**
     * A negative line height is used as the "not set" default; setLineHeight stores any value
     * unchecked, so readers must treat negatives as unset.
     */
    public static final float   DEFAULT_LINE_HEIGHT                          = -1;
    /**
     * Used only when pages are scrollable along the focused axis; getInterpageSpace and
     * setInterpageSpace declare the value as non-negative.
     */
    public static final int     DEFAULT_INTERPAGE_SPACE                      = 10;
    public static final int     DEFAULT_BLANK_SPACE_COLOR                    = Color.WHITE;
    public static final int     DEFAULT_LINK_FOREGROUND_COLOR                = Color.TRANSPARENT;
    public static final int     DEFAULT_SEARCH_HIT_FOCUSED_FOREGROUND_COLOR  = Color.BLACK;
    public static final int     DEFAULT_SEARCH_HIT_FOCUSED_BACKGROUND_COLOR  = Color.GREEN;
    public static final int     DEFAULT_SEARCH_HIT_UNFOCUSED_FOREGROUND_COLOR = Color.BLACK;
    public static final int     DEFAULT_SEARCH_HIT_UNFOCUSED_BACKGROUND_COLOR = Color.YELLOW;

    /**
     * Timings, in milliseconds, of the scroll indicators' fade-in, visible and fade-out phases.
     */
    public static final int       INDICATOR_VISIBLE_MILLIS  = 3000;
    /**
     * The three timings are passed to every default scroll indicator in fade-in, visible, fade-out
     * order.
     */
    public static final int       INDICATOR_FADE_IN_MILLIS  = 300;
    public static final int       INDICATOR_FADE_OUT_MILLIS = 1000;

    /**
     * Specifies which media player is used to play audio/video.
     */
    public enum MediaPlayerType {
        /**
         * Specifies to always use the internal player.
         */
        INTERNAL_ALWAYS,

        /**
         * Specifies to decide the player per each content.
         */
        DEPEND_ON_CONTENTS,

        /**
         * Specifies to always use an external app.
         */
        EXTERNAL_ALWAYS
    }

    /**
     * Specifies how the book's fonts (including those embedded to the book) should be handled in the Viewer.
     */
    public enum FontFace {
        /**
         * Use the fonts specified in the book.
         */
        AUTHOR,

        /**
         * Use the common serif font and force all fonts in all contents to be serif.
         */
        SERIF,
        /**
         * Use the common sans serif font, and force all fonts in all contents to be sans serif.
         */
        SANS_SERIF
    }

    /**
     * Default alignment/scroll-direction of pages.
     */
    public static final Axis    DEFAULT_PAGE_ALIGNMENT_DIRECTION = Axis.HORIZONTAL;

    /**
     * Specifies synthetic spread of landscape mode of the renderer. A synthetic spread is synthesized by two pages.
     */
    public enum LandscapeSyntheticSpread {
        /**
         * Specifies on displaying one page.
         */
        SINGLE,

        /**
         * Specifies on displaying one page with vertical scrolling.
         */
        SINGLE_SCROLLABLE,

        /**
         * Specifies on displaying two pages.
         */
        DOUBLE
    }

    /**
     * Specifies the display mode detail configurations if gutters are configurable in a spread.
     * <br>Visible Gutters in a spread - As per this mode, both left and right gutters are visible, irrespective of content.
     * <br>Depend on content - As per this mode, status of left gutter and right gutter depends on content configuration.
     * <br>Invisible Gutters in a spread - As per this mode, both left and right gutters are invisible, irrespective of content.
     */
    public enum GutterDisplayMode {
        /**
         * Declaration order is VISIBLE, DEPEND_ON_CONTENT, INVISIBLE; reordering changes ordinal
         * values for any code that relies on them.
         */
        VISIBLE, DEPEND_ON_CONTENT, INVISIBLE
    }

    /**
     * Bitmap which is shown before content images are loaded.
     */
    public Bitmap mLoadingImage;
    /**
     * The foreground color.
     */
    public int    mForegroundColor = DEFAULT_FOREGROUND_COLOR;
    /**
     * The background color.
     */
    public int    mBackgroundColor = DEFAULT_BACKGROUND_COLOR;
    /**
     * Text color for text selection mode.
     */
    public int    mSelectionForegroundColor = DEFAULT_SELECTION_FOREGROUND_COLOR;
    /**
     * Background color for text selection mode.
     */
    public int    mSelectionBackgroundColor = DEFAULT_SELECTION_BACKGROUND_COLOR;
    /**
     * Font size percentage. 200 means 2*(original font size).
     */
    public int    mFontSize = DEFAULT_FONT_SIZE_PERCENTAGE;
    /**
     * Line-height.
     */
    public float  mLineHeight = DEFAULT_LINE_HEIGHT;
    /**
     * Default standard font.
     */
    public String mStandardFontFamily = "";
    /**
     * Default font of serif.
     */
    public String mSerifFontFamily = "";
    /**
     * Default font of sans serif.
     */
    public String mSansSerifFontFamily = "";
    /**
     * Synthetic spread of landscape mode.
     */
    public LandscapeSyntheticSpread mLandscapeSyntheticSpread = LandscapeSyntheticSpread.DOUBLE;
    /**
     * Gutter display mode
     */
    public GutterDisplayMode        mGutterDisplayMode        = GutterDisplayMode.DEPEND_ON_CONTENT;
    /**
     * The alignment in which pages are arranged, which also decides scroll-direction.
     */
    public Axis                     mPageAlignmentDirection   = DEFAULT_PAGE_ALIGNMENT_DIRECTION;
    /**
     * Margin which content pages should set.
     */
    public MarginSet                mMargins = new MarginSet();
    /**
     * Space between two pages when they are aligned in such a way that they are scrollable on focused-axis.
     */
    public int mInterPageSpace = DEFAULT_INTERPAGE_SPACE;
    /**
     * Scroll direction locking.
     */
    public boolean mLockScrollDirection = false;
    /**
     * Specifies how the book's fonts should be handled.
     */
    public FontFace mFontFace = FontFace.AUTHOR;
    /**
     * Blank space color.
     */
    public int mBlankSpaceColor = DEFAULT_BLANK_SPACE_COLOR;
    /**
     * Link foreground color.
     */
    public int mLinkForegroundColor = DEFAULT_LINK_FOREGROUND_COLOR;
    /**
     * Indicates if headers are visible or not.
     */
    public boolean mShowsHeader = true;
    /**
     * Indicates if page-numbers are visible or not.
     */
    public boolean mShowsPageNumber = true;
    /**
     * Header font size.
     */
    public int mHeaderTextSize = -1;
    /**
     * Header font family.
     */
    public String mHeaderFontFamily = "";
    /**
     * Audio player.
     */
    public MediaPlayerType mAudioPlayingType = MediaPlayerType.INTERNAL_ALWAYS;
    /**
     * Video player.
     */
    public MediaPlayerType mVideoPlayingType = MediaPlayerType.INTERNAL_ALWAYS;
    /**
     * Page count for creation of the index page.
     */
    public int mPageCount = 0;
    /**
     * Foreground color of the search hit in focused state.
     */
    public int mSearchHitFocusedForegroundColor = DEFAULT_SEARCH_HIT_FOCUSED_FOREGROUND_COLOR;
    /**
     * Background color of the search hit in focused state.
     */
    public int mSearchHitFocusedBackgroundColor = DEFAULT_SEARCH_HIT_FOCUSED_BACKGROUND_COLOR;
    /**
     * Foreground color of the search hit in unfocused state.
     */
    public int mSearchHitUnfocusedForegroundColor = DEFAULT_SEARCH_HIT_UNFOCUSED_FOREGROUND_COLOR;
    /**
     * Background color of the search hit in unfocused state.
     */
    public int mSearchHitUnfocusedBackgroundColor = DEFAULT_SEARCH_HIT_UNFOCUSED_BACKGROUND_COLOR;
    /**
     * Drawable used for vertical scroll indicator. Don't be null.
     */
    public Drawable mVerticalScrollIndicator;
    /**
     * Drawable used for horizontal scroll indicator. Don't be null.
     */
    public Drawable mHorizontalScrollIndicator;
    /**
     * User style sheet applied to the document.
     */
    public String mUserStyleSheet = "";
    /**
     * Default PageLayout for contents
     */
    public @NonNull PageLayout mPageLayout = PageLayout.DEFAULT;

    /**
     * Both scroll indicators are built here from the context's resources, so the getters can
     * return non-null drawables from construction onward.
     */
    public Configuration(@NonNull Context context) {
        // The second argument 0 is passed before the fade-in, visible and fade-out durations; each
        // indicator gets its own wrapper instance.
        mVerticalScrollIndicator = new FadeInFadeOutDrawable(context.getResources().getDrawable(R.drawable.viewer_scroll_v_a), 0, INDICATOR_FADE_IN_MILLIS, INDICATOR_VISIBLE_MILLIS, INDICATOR_FADE_OUT_MILLIS);
        mHorizontalScrollIndicator = new FadeInFadeOutDrawable(context.getResources().getDrawable(R.drawable.viewer_scroll_h_a), 0, INDICATOR_FADE_IN_MILLIS, INDICATOR_VISIBLE_MILLIS, INDICATOR_FADE_OUT_MILLIS);
    }

    /**
     * Sets the blank space color and the page layout suitable for omf
     * application.
     */
    public void applyOmfDisplaySettings() {
        // Only the blank space color and default page layout change; every other setting keeps its
        // current value.
        setBlankSpaceColor(Color.rgb(59, 59, 59));
        setDefaultPageLayout(PageLayout.CENTER);
    }

    /**
     * <p>
     * Gets the MediaPlayerType for audio.
     * </p>
     *
     * @return MediaPlayerType
     */
    public @NonNull MediaPlayerType getAudioPlayerType() {
        // Defaults to INTERNAL_ALWAYS until setAudioPlayerType is called.
        return mAudioPlayingType;
    }

    /**
     * </p>
     * Gets the background color.
     * </p>
     *
     * @return The background color.
     */
    public @ColorInt int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * </p>
     * Gets the blank space color.
     * </p>
     *
     * @return Blank space color.
     */
    public @ColorInt int getBlankSpaceColor() {
        // Defaults to white; applyOmfDisplaySettings replaces it with a dark grey.
        return mBlankSpaceColor;
    }

    /**
     * <p>
     * Gets the page count when creating an index page.
     * </p>
     *
     * @return page count
     */
    public int getContentsPreviewPageCount() {
        // Defaults to 0 and is never range-checked by the setter.
        return mPageCount;
    }

    /**
     * <p>
     * Gets default page layout.
     * </p>
     *
     * @return page layout
     */
    public @NonNull PageLayout getDefaultPageLayout() {
        return mPageLayout;
    }

    /**
     * <p>
     * Gets the font-face setting.
     * </p>
     * @return font face
     */
    public @NonNull FontFace getFontFace() {
        return mFontFace;
    }

    /**
     * </p>
     * Gets the font size percentage. 200 means 2*(original font size).
     * </p>
     *
     * @return The font size in %.
     */
    public int getFontSize() {
        // Always positive, because setFontSize rejects zero and negative values and the default is
        // 100.
        return mFontSize;
    }

    /**
     * </p>
     * Gets the foreground color.
     * </p>
     *
     * @return The foreground color.
     */
    public @ColorInt int getForegroundColor() {
        return mForegroundColor;
    }

    /**
     * <p>
     * get gutter display mode
     * </p>
     * @return gutter display mode
     */
    public @NonNull GutterDisplayMode getGutterDisplayMode(){
        return mGutterDisplayMode;
    }

    /**
     * <p>
     * Gets the header font family.
     * </p>
     *
     * @return font family.
     */
    public @NonNull String getHeaderFontFamily() {
        return mHeaderFontFamily;
    }

    /**
     * <p>
     * Gets the header text size.
     * </p>
     *
     * @return header text size.
     */
    public int getHeaderTextSize() {
        // -1 is the default and appears to mean that no explicit header size was set.
        return mHeaderTextSize;
    }

    /**
     * Gets a {@link Drawable} which should be used as the horizontal scroll indicator.
     *
     * @return drawable
     */
    public @NonNull Drawable getHorizontalScrollIndicator() {
        return mHorizontalScrollIndicator;
    }

    /**
     * the space-size between pages.
     *
     * @return the interpage space.
     */
    public @IntRange(from = 0) int getInterpageSpace() {
        // Stored as given; the setter's range annotation is a lint hint, not a runtime check.
        return mInterPageSpace;
    }

    /**
     * Gets setting of landscape synthetic spread.
     *
     * @return setting of landscape synthetic spread.
     */
    public @NonNull LandscapeSyntheticSpread getLandscapeSyntheticSpread() {
        return mLandscapeSyntheticSpread;
    }

    /**
     * <p>
     * Gets the line-height.
     * </p>
     *
     * @return The line-height.
     */
    public float getLineHeight() {
        // May be negative, meaning the DEFAULT_LINE_HEIGHT "not set" value.
        return mLineHeight;
    }

    /**
     * </p>
     * Gets the link foreground color.
     * </p>
     *
     * @return Link foreground color.
     */
    public @ColorInt int getLinkForegroundColor() {
        return mLinkForegroundColor;
    }

    /**
     * </p>
     * Gets {@link Bitmap} which is shown before content images are loaded.
     * </p>
     *
     * @return bitmap, or {@code null} if none is set
     */
    public @Nullable Bitmap getLoadingImage() {
        // Stays null until setLoadingImage is called with a bitmap.
        return mLoadingImage;
    }

    /**
     * Gets whether the scroll direction is locked or not.
     *
     * @return If the scroll direction is locked then returns true.
     */
    public boolean getLockScrollDirection() {
        return mLockScrollDirection;
    }

    /**
     * </p>
     * Gets the {@link MarginSet} object.
     * </p>
     *
     * @return margin set
     */
    public @NonNull MarginSet getMargin() {
        // Returns the live instance, so changes made through it alter this configuration directly.
        return mMargins;
    }

    /**
     * </p>
     * Gets the alignment/scroll-direction in which pages are arranged.
     * </p>
     *
     * @return Alignment/scroll-direction.
     */
   public @NonNull Axis getPageAlignmentDirection() {
        return mPageAlignmentDirection;
    }

    /**
     * </p>
     * Gets the sans serif font family.
     * </p>
     *
     * @return font family.
     */
    public @NonNull String getSansSerifFontFamily() {
        return mSansSerifFontFamily;
    }

    /**
     * Gets the search hit background color in focused state.
     *
     * @return Focused background color.
     */
    public @ColorInt int getSearchHitFocusedBackgroundColor() {
        return this.mSearchHitFocusedBackgroundColor;
    }

    /**
     * Gets the search hit foreground color in focused state.
     *
     * @return Focused foreground color.
     */
    public @ColorInt int getSearchHitFocusedForegroundColor() {
        return this.mSearchHitFocusedForegroundColor;
    }

    /**
     * Gets the search hit background color in unfocused state.
     *
     * @return Unfocused background color.
     */
    public @ColorInt int getSearchHitUnfocusedBackgroundColor() {
        return this.mSearchHitUnfocusedBackgroundColor;
    }

    /**
     * Gets the search hit foreground color in unfocused state.
     *
     * @return Unfocused foreground color.
     */
    public @ColorInt int getSearchHitUnfocusedForegroundColor() {
        return this.mSearchHitUnfocusedForegroundColor;
    }

    /**
     * Gets the background color for text selection mode.
     *
     * @return Background color.
     */
    public @ColorInt int getSelectionBackgroundColor() {
        return this.mSelectionBackgroundColor;
    }

    /**
     * Gets the foreground color for text selection mode.
     *
     * @return Foreground color.
     */
    public @ColorInt int getSelectionForegroundColor() {
        return this.mSelectionForegroundColor;
    }

    /**
     * </p>
     * Gets the serif font family.
     * </p>
     *
     * @return font family.
     */
    public @NonNull String getSerifFontFamily() {
        return mSerifFontFamily;
    }

    /**
     * </p>
     * Gets the display of the header. true:display, false:not display
     * </p>
     *
     * @return the setting of header display.
     */
    public boolean getShowsHeader() {
        return mShowsHeader;
    }

    /**
     * </p>
     * Gets the display of the page number. true:display, false:not display
     * </p>
     *
     * @return the setting of page number display.
     */
    public boolean getShowsPageNumber() {
        return mShowsPageNumber;
    }

    /**
     * </p>
     * Gets the standard font family.
     * </p>
     *
     * @return font family.
     */
    public @NonNull String getStandardFontFamily() {
        return mStandardFontFamily;
    }

    /**
     * <p>
     * Get a user agent stylesheet which was set in advance.
     * </p>
     *
     * @return The user agent stylesheet of the document.
     */
    public @NonNull String getUserStyleSheet() {
        // The empty-string default means no user style sheet has been supplied.
        return mUserStyleSheet;
    }

    /**
     * Gets a {@link Drawable} which should be used as the vertical scroll indicator.
     *
     * @return drawable
     */
    public @NonNull Drawable getVerticalScrollIndicator() {
        return mVerticalScrollIndicator;
    }

    /**
     * <p>
     * Gets the MediaPlayerType for video.
     * </p>
     *
     * @return MediaPlayerType
     */
    public @NonNull MediaPlayerType getVideoPlayerType() {
        return mVideoPlayingType;
    }

    /**
     * <p>
     * Sets the MediaPlayerType for audio.
     * </p>
     *
     * @param config
     */
    public void setAudioPlayerType(@NonNull MediaPlayerType config) {
        this.mAudioPlayingType = config;
    }

    /**
     * Sets the background color.
     *
     * @param color
     */
    public void setBackgroundColor(@ColorInt int color) {
        this.mBackgroundColor = color;
    }

    /**
     * <p>
     * Sets the blank space color.
     * </p>
     *
     * @param color
     */
    public void setBlankSpaceColor(@ColorInt int color) {
        this.mBlankSpaceColor = color;
    }

    /**
     * <p>
     * Sets the page count when creating an index page.
     * </p>
     *
     * @param count
     */
    public void setContentsPreviewPageCount(int count) {
        // The count is stored without validation, so zero or negative values are accepted.
        this.mPageCount = count;
    }

    /**
     * <p>
     * Sets default page layout.
     * </p>
     *
     * @param layout
     */
    public void setDefaultPageLayout(@NonNull PageLayout layout) {
        this.mPageLayout = layout;
    }

    /**
     * <p>
     * Sets the font-face setting.
     * </p>
     * @param fontFace
     */
    public void setFontFace(@NonNull FontFace fontFace) {
        this.mFontFace = fontFace;
    }

    /**
     * Sets the font size percentage setting. Note that calling this method doesn't update the Viewer.
     *
     * @param percentage 100 means the original font-size as specified in the content. Should be positive value.
     */
    public void setFontSize(int percentage) {
        // Zero and negative percentages throw; any positive value, including very large ones, is
        // accepted, for example 200 doubles the text size.
        if (percentage <= 0) {
            throw new IllegalArgumentException();
        }
        mFontSize = percentage;
    }

    /**
     * Sets the foreground color setting. Note that calling this method doesn't update the Viewer.
     *
     * @param color
     */
    public void setForegroundColor(@ColorInt int color) {
        this.mForegroundColor = color;
    }

    /**
     * <p>
     * Sets gutter display mode.
     * </p>
     *
     * @param gutterDisplayMode gutter display mode
     */
    public void setGutterDisplayMode(@NonNull GutterDisplayMode gutterDisplayMode){
        mGutterDisplayMode = gutterDisplayMode;
    }

    /**
     * <p>
     * Sets the header font family.
     * </p>
     *
     * @param headerFontFamily font-family
     */
    public void setHeaderFontFamily(@NonNull final String headerFontFamily) {
        this.mHeaderFontFamily = headerFontFamily;
    }

    /**
     * <p>
     * Sets the header text size.
     * </p>
     *
     * @param headerTextSize header text size
     */
    public void setHeaderTextSize(final int headerTextSize) {
        this.mHeaderTextSize = headerTextSize;
    }

    /**
     * Sets a {@link Drawable} which should be used as the horizontal scroll indicator.
     *
     * @param drawable
     */
    public void setHorizontalScrollIndicator(@NonNull Drawable drawable) {
        mHorizontalScrollIndicator = drawable;
    }

    /**
     * Sets the space-size between pages.
     *
     * @param interpageSpace interpage space size.
     */
    public void setInterpageSpace(@IntRange(from = 0) int interpageSpace) {
        // Negative values are stored as given; only the annotation documents the lower bound of 0.
        this.mInterPageSpace = interpageSpace;
    }

    /**
     * Sets setting of landscape synthetic spread.
     *
     * @param landscapeSyntheticSpread setting of landscape synthetic spread.
     */
    public void setLandscapeSyntheticSpread(@NonNull LandscapeSyntheticSpread landscapeSyntheticSpread) {
        this.mLandscapeSyntheticSpread = landscapeSyntheticSpread;
    }

    /**
     * <p>
     * Sets the line-height.
     * </p>
     *
     * @param lineheight
     */
    public void setLineHeight(float lineheight) {
        // No validation is done, so a negative value reverts to the "not set" meaning of the
        // default.
        this.mLineHeight = lineheight;
    }

    /**
     * <p>
     * Sets the link foreground color.
     * </p>
     *
     * @param color
     */
    public void setLinkForegroundColor(@ColorInt int color) {
        this.mLinkForegroundColor = color;
    }

    /**
     * <p>
     * Sets the loading image.
     * </p>
     *
     * @param loadingImage bitmap
     */
    public void setLoadingImage(@Nullable Bitmap loadingImage){
        mLoadingImage = loadingImage;
    }

    /**
     * Sets whether the scroll direction is locked or not.
     *
     * @param lock enable/disable
     */
    public void setLockScrollDirection(boolean lock) {
        mLockScrollDirection = lock;
    }

    /**
     * <p>
     * Sets margin.
     * <ul>
     * <li>{@code null} means a new default MarginSet.
     * </ul>
     *
     * @param margins margin set
     */
    public void setMargin(@Nullable MarginSet margins) {
        // A null argument is replaced by a fresh default MarginSet, so getMargin never returns
        // null.
        mMargins = margins != null ? margins : new MarginSet();
    }

    /**
     * Sets the alignment/scroll-direction in which pages are arranged.
     *
     * @param direction The alignment/scroll-direction in which pages should be arranged.
     */
    public void setPageAlignmentDirection(@NonNull Axis direction) {
        this.mPageAlignmentDirection = direction;
    }

    /**
     * <p>
     * Sets the sans serif font family.
     * </p>
     *
     * @param sansSerifFontFamily font family.
     */
    public void setSansSerifFontFamily(@NonNull final String sansSerifFontFamily) {
        this.mSansSerifFontFamily = sansSerifFontFamily;
    }

    /**
     * Sets the search hit background color in focused state.
     *
     * @param color Background color.
     */
    public void setSearchHitFocusedBackgroundColor(@ColorInt int color) {
        this.mSearchHitFocusedBackgroundColor = color;
    }

    /**
     * Sets the search hit foreground color in focused state.
     *
     * @param color Foreground color.
     */
    public void setSearchHitFocusedForegroundColor(@ColorInt int color) {
        this.mSearchHitFocusedForegroundColor = color;
    }

    /**
     * Sets the search hit background color in unfocused state.
     *
     * @param color Background color.
     */
    public void setSearchHitUnfocusedBackgroundColor(@ColorInt int color) {
        this.mSearchHitUnfocusedBackgroundColor = color;
    }

    /**
     * Sets the search hit foreground color in unfocused state.
     *
     * @param color Foreground color.
     */
    public void setSearchHitUnfocusedForegroundColor(@ColorInt int color) {
        this.mSearchHitUnfocusedForegroundColor = color;
    }

    /**
     * Sets the background color for text selection mode.
     *
     * @param color Background color.
     */
    public void setSelectionBackgroundColor(@ColorInt int color) {
        this.mSelectionBackgroundColor = color;
    }

    /**
     * Sets the foreground color for text selection mode.
     *
     * @param color Foreground color.
     */
    public void setSelectionForegroundColor(@ColorInt int color) {
        this.mSelectionForegroundColor = color;
    }

    /**
     * <p>
     * Sets the serif font family.
     * </p>
     *
     * @param serifFontFamily font family.
     */
    public void setSerifFontFamily(@NonNull final String serifFontFamily) {
        this.mSerifFontFamily = serifFontFamily;
    }

    /**
     * <p>
     * Sets the display of the header. true:display, false:not display
     * </p>
     *
     * @param showsHeader
     */
    public void setShowsHeader(boolean showsHeader) {
        this.mShowsHeader = showsHeader;
    }

    /**
     * <p>
     * Sets the display of the page number. true:display, false:not display
     * </p>
     *
     * @param showsPageNum
     */
    public void setShowsPageNumber(boolean showsPageNum) {
        this.mShowsPageNumber = showsPageNum;
    }

    /**
     * <p>
     * Sets the standard font family.
     * </p>
     *
     * @param standardFontFamily font family.
     */
    public void setStandardFontFamily(@NonNull final String standardFontFamily) {
        this.mStandardFontFamily = standardFontFamily;
    }

    /**
     * <p>
     * Set a user agent stylesheet to the document.
     * </p>
     *
     * @param string
     */
    public void setUserStyleSheet(@NonNull String string) {
        this.mUserStyleSheet = string;
    }

    /**
     * Sets a {@link Drawable} which should be used as the vertical scroll indicator.
     *
     * @param drawable
     */
    public void setVerticalScrollIndicator(@NonNull Drawable drawable) {
        mVerticalScrollIndicator = drawable;
    }

    /**
     * <p>
     * Sets the MediaPlayerType for video.
     * </p>
     *
     * @param config
     */
    public void setVideoPlayerType(@NonNull MediaPlayerType config) {
        this.mVideoPlayingType = config;
    }
}

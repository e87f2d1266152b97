/*
 * Mutable record that pairs the page counts of a laid-out book with the layout settings that
 * produced them: view size, scale, spreads, padding, gap, font, line spacing, writing mode, style
 * sheets and content id. Every field is public, so direct writes and the accessors reach the same
 * state. Some fields, such as cacheVersion, fontSize and contentId, have only a getter. Reference
 * fields start non-null, which the @NonNull getters rely on, and PageCountsCacheChangeListener
 * receives arrays of these records.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import java.util.Arrays;

import jp.welvimex.android.mars.core.setting.FontFamily;

/**
 * 電子書籍ファイルを開いたときのページ数をキャッシュするための格納クラス．
 */
public class PageCountCache {
    /**
     * Starts at 0 and is not checked by any member here.
     */
    public int index;
    public ScreenOrientation orientation = ScreenOrientation.PORTRAIT;

    public int width;
    public int height;

    public boolean fitToScreen;
    /**
     * Defaults to 0.0f; nothing here ties it to fitToScreen, so both are stored as given.
     */
    public float scale;

    public boolean spreadEnabled;
    public AuxiliaryPresentationType auxiliaryPresentation = AuxiliaryPresentationType.HIDDEN;
    public int gap;
    public int paddingTop;
    public int paddingBottom;
    public int paddingLeft;
    public int paddingRight;
    public SynthesisType synthesisType = SynthesisType.FILL_EACH_HALF;

    public int lineSpacing;
    public FontFamily fontFamily = FontFamily.DEFAULT;

    public String title = "";
    public String subtitle = "";

    /**
     * An empty array, not null, until setPageCounts is called, so a fresh record reports no pages.
     */
    public int[] pageCounts = new int[0];

    @NonNull
    public AuxiliaryPresentationType getAuxiliaryPresentation() {
        return auxiliaryPresentation;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public int getIndex() {
        return index;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    public int getGap() {
        return gap;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    @NonNull
    public int[] getPageCounts() {
        return pageCounts;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    public int getWidth() {
        return width;
    }

    @NonNull
    public SynthesisType getSynthesisType() {
        return synthesisType;
    }

    public boolean isSpreadEnabled() {
        return spreadEnabled;
    }

    public boolean isFitToScreen() {
        return fitToScreen;
    }

    public int getHeight() {
        return height;
    }

    public void setAuxiliaryPresentation(@NonNull AuxiliaryPresentationType auxiliaryPresentation) {
        this.auxiliaryPresentation = auxiliaryPresentation;
    }

    @NonNull
    public ScreenOrientation getOrientation() {
        return orientation;
    }

    @NonNull
    public FontFamily getFontFamily() {
        return fontFamily;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    @NonNull
    public String getSubtitle() {
        return subtitle;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public float getScale() {
        return scale;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setOrientation(@NonNull ScreenOrientation orientation) {
        this.orientation = orientation;
    }

    public void setFitToScreen(boolean fitToScreen) {
        this.fitToScreen = fitToScreen;
    }

    public void setSpreadEnabled(boolean spreadEnabled) {
        this.spreadEnabled = spreadEnabled;
    }

    public void setTitle(@NonNull String title) {
        this.title = title;
    }

    public void setSynthesisType(@NonNull SynthesisType synthesisType) {
        this.synthesisType = synthesisType;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setFontFamily(@NonNull FontFamily fontFamily) {
        this.fontFamily = fontFamily;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setSubtitle(@NonNull String subtitle) {
        this.subtitle = subtitle;
    }

    public void setPageCounts(@NonNull int[] pageCounts) {
        // Copies the given array, so later changes to the caller's array do not reach this record;
        // a null argument throws NullPointerException at pageCounts.length.
        this.pageCounts = Arrays.copyOf(pageCounts, pageCounts.length);
    }

    /** Version of the layout the counts were made with. */
    public int cacheVersion;

    /**
     * Like cacheVersion, vertical, writingMode, textAlign, contentId and fontName, this field has
     * no setter and changes only through direct field writes.
     */
    public int fontSize;

    public boolean vertical;

    /** Writing mode, as ViewerCore.setWritingMode takes it. */
    public int writingMode;

    /** Text alignment, as ViewerCore.setTextAlign takes it. */
    public int textAlign;

    /** The content the counts belong to. */
    @NonNull
    public String contentId = "";

    /**
     * Empty until written directly, because only getFontName exists for it.
     */
    @NonNull
    public String fontName = "";

    /**
     * A float, unlike the int lineSpacing above; the two are stored independently.
     */
    public float lineHeight;

    public boolean usingRuby;

    /** The user style sheet and the style sheet appended to every document, as ViewerCore takes them. */
    @NonNull
    public String userStyleSheet = "";
    /**
     * Starts empty and has both a getter and a setter, while userStyleSheet has only a setter.
     */
    @NonNull
    public String appendedStyleSheet = "";

    public float getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    public boolean isUsingRuby() {
        return usingRuby;
    }

    public void setUsingRuby(boolean usingRuby) {
        this.usingRuby = usingRuby;
    }

    public void setUserStyleSheet(@NonNull String userStyleSheet) {
        this.userStyleSheet = userStyleSheet;
    }

    @NonNull
    public String getAppendedStyleSheet() {
        return appendedStyleSheet;
    }

    public void setAppendedStyleSheet(@NonNull String appendedStyleSheet) {
        this.appendedStyleSheet = appendedStyleSheet;
    }

    public int getCacheVersion() {
        return cacheVersion;
    }

    public int getFontSize() {
        return fontSize;
    }

    public boolean isVertical() {
        return vertical;
    }

    public int getWritingMode() {
        return writingMode;
    }

    public int getTextAlign() {
        return textAlign;
    }

    @NonNull
    public String getContentId() {
        return contentId;
    }

    @NonNull
    public String getFontName() {
        return fontName;
    }
}

/*
 * Holds a set of page layout settings in final fields: spread, page side, device orientation,
 * rendition layout and spread, scroll and orientation access, an optional viewport, and a global
 * rendition layout. The nested enums turn attribute strings into constants, and return AUTO or
 * UNDEFINED for null or unmatched text. Matching is exact and case-sensitive. For
 * DeviceOrientation, RenditionLayout and RenditionSpread, converting a constant to its string and
 * back gives the same constant, because UNDEFINED maps to an empty string that convert maps back
 * to UNDEFINED. Instances compare and hash by every field except the global rendition layout.
 */
package com.talbeza.bookreader.container;

import java.io.Serializable;

public final class SpreadLayoutSpec implements Serializable {
    public static final long serialVersionUID = -180390187370701986L;

    public enum PageSpread {
        AUTO, FULL, DOUBLE;
        /**
         * Only the exact lowercase strings "full" and "double" select a spread. Null, other casing
         * such as "Full", or any other text yields AUTO.
         */
        public static PageSpread convertSonyLayout(String sonyLayout) {
            if (sonyLayout != null) {
                if ("full".contentEquals(sonyLayout)) { return PageSpread.FULL; }
                if ("double".contentEquals(sonyLayout)) { return PageSpread.DOUBLE; }
            }
            return AUTO;
        }
    }
    public enum PageSide {
        DEFAULT, LEFT, RIGHT, CENTER;
        /**
         * DEFAULT falls through to CENTER, so both give "page-spread-center". A null argument
         * makes the enum switch throw NullPointerException, as it does in every
         * toStandardEpubProperty method here.
         */
        public static String toStandardEpubProperty(PageSide pageSide) {
            switch (pageSide) {
                case LEFT:  return "page-spread-left";
                case RIGHT: return "page-spread-right";
                case CENTER: default: return "page-spread-center";
            }
        }
    }
    public enum DeviceOrientation {
        LANDSCAPE, PORTRAIT, BOTH, UNDEFINED;
        /**
         * Example: "landscape" gives LANDSCAPE, while "Landscape", "" or null give UNDEFINED,
         * because contentEquals is case-sensitive.
         */
        public static DeviceOrientation convert(String standardEpubProperty) {
            if (standardEpubProperty != null) {
                if ("portrait".contentEquals(standardEpubProperty)) { return PORTRAIT; }
                if ("landscape".contentEquals(standardEpubProperty)) { return LANDSCAPE; }
                if ("both".contentEquals(standardEpubProperty)) { return BOTH; }
            }
            return UNDEFINED;
        }
        public static String toStandardEpubProperty(DeviceOrientation deviceOrientation) {
            switch (deviceOrientation) {
                case LANDSCAPE: return "landscape";
                case PORTRAIT:  return "portrait";
                case BOTH:      return "both";
                default:        return "";
            }
        }
    }
    public enum RenditionLayout {
        UNDEFINED, REFLOWABLE, PREPAGINATED;
        /**
         * The string "pre-paginated" keeps its hyphen while the constant drops it. Any other
         * value, including null, becomes UNDEFINED.
         */
        public static RenditionLayout convert(String standardEpubProperty) {
            if (standardEpubProperty != null) {
                if ("pre-paginated".contentEquals(standardEpubProperty)) { return PREPAGINATED; }
                if ("reflowable".contentEquals(standardEpubProperty)) { return REFLOWABLE; }
            }
            return UNDEFINED;
        }
        public static String toStandardEpubProperty(RenditionLayout renditionLayout) {
            switch (renditionLayout) {
                case REFLOWABLE:   return "reflowable";
                case PREPAGINATED: return "pre-paginated";
                default: return "";
            }
        }
    }
    public enum RenditionSpread {
        UNDEFINED, NONE, PORTRAIT, LANDSCAPE, BOTH, AUTO;
        /**
         * NONE and UNDEFINED stay distinct, so an explicit "none" is kept apart from an absent or
         * unrecognised property.
         */
        public static RenditionSpread convert(String standardEpubProperty) {
            if (standardEpubProperty != null) {
                if ("none".contentEquals(standardEpubProperty))      { return NONE; }
                if ("portrait".contentEquals(standardEpubProperty))  { return PORTRAIT; }
                if ("landscape".contentEquals(standardEpubProperty)) { return LANDSCAPE; }
                if ("both".contentEquals(standardEpubProperty))      { return BOTH; }
                if ("auto".contentEquals(standardEpubProperty))      { return AUTO; }
            }
            return UNDEFINED;
        }
        public static String toStandardEpubProperty(RenditionSpread renditionSpread) {
            switch (renditionSpread) {
                case NONE:      return "none";
                case PORTRAIT:  return "portrait";
                case LANDSCAPE: return "landscape";
                case BOTH:      return "both";
                case AUTO:      return "auto";
                default:        return "";
            }
        }
    }
    /**
     * Unlike the enums above, AccessScroll and AccessOrientation offer only string-to-constant
     * conversion. Unmatched or null input gives UNDEFINED.
     */
    public enum AccessScroll {
        UNDEFINED, NONE, HORIZONTAL, VERTICAL, BOTH;
        public static AccessScroll convert(String accessScroll) {
            if (accessScroll != null) {
                if ("horizontal".contentEquals(accessScroll)) { return HORIZONTAL; }
                if ("vertical".contentEquals(accessScroll)) { return VERTICAL; }
                if ("both".contentEquals(accessScroll)) { return BOTH; }
                if ("none".contentEquals(accessScroll)) { return NONE; }
            }
            return UNDEFINED;
        }
    }
    public enum AccessOrientation {
        UNDEFINED, BOTH, LANDSCAPE, PORTRAIT;
        public static AccessOrientation convert(String accessOrientation) {
            if (accessOrientation != null) {
                if ("landscape".contentEquals(accessOrientation)) { return LANDSCAPE; }
                if ("portrait".contentEquals(accessOrientation)) { return PORTRAIT; }
                if ("both".contentEquals(accessOrientation)) { return BOTH; }
            }
            return UNDEFINED;
        }
    }

    /**
     * Each field is set once by the constructor, which accepts null for any of them. equals and
     * hashCode both handle null enums and a null viewport.
     */
    public final PageSpread mPageSpread;
    public final PageSide mPageSide;
    public final DeviceOrientation mDeviceOrientation;
    /**
     * May be null, as in DEFAULT. Equality and hashing read the viewport's current field values.
     */
    public final ViewportProperties mViewportProperties;
    public final RenditionLayout mRenditionLayout;
    public final RenditionSpread mRenditionSpread;
    public final AccessScroll mAccessScroll;
    public final AccessOrientation mAccessOrientation;
    /**
     * Stored and returned, but left out of equals and hashCode, so two specs that differ only here
     * compare equal and hash alike.
     */
    public final RenditionLayout mGlobalRenditionLayout;

    public SpreadLayoutSpec(PageSpread pageSpread, PageSide pageSide,
              DeviceOrientation deviceOrientation, ViewportProperties viewportProperties,
              RenditionLayout renditionLayout, RenditionSpread renditionSpread,
              AccessScroll accessScroll, AccessOrientation accessOrientation,
              RenditionLayout globalRenditionLayout) {
        mPageSpread = pageSpread;
        mPageSide = pageSide;
        mDeviceOrientation = deviceOrientation;
        mViewportProperties = viewportProperties;
        mRenditionLayout = renditionLayout;
        mRenditionSpread = renditionSpread;
        mAccessScroll = accessScroll;
        mAccessOrientation = accessOrientation;
        mGlobalRenditionLayout = globalRenditionLayout;
    }

    public PageSpread getPageSpread() { return mPageSpread; }
    public PageSide getPageSide() { return mPageSide; }
    public DeviceOrientation getDeviceOrientation() { return mDeviceOrientation; }
    public ViewportProperties getViewportProperties() { return mViewportProperties; }
    public RenditionLayout getRenditionLayout() { return mRenditionLayout; }
    public RenditionSpread getRenditionSpread() { return mRenditionSpread; }
    public AccessScroll getAccessScroll() { return mAccessScroll; }
    public AccessOrientation getAccessOrientation() { return mAccessOrientation; }
    public RenditionLayout getGlobalRenditionLayout() { return mGlobalRenditionLayout; }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SpreadLayoutSpec)) {
            return false;
        }
        SpreadLayoutSpec other = (SpreadLayoutSpec)o;
        // Enum fields compare by identity, which also matches two nulls. The viewport compares by
        // value, and null is equal only to null.
        return mPageSpread == other.mPageSpread
            && mPageSide == other.mPageSide
            && mDeviceOrientation == other.mDeviceOrientation
            && mRenditionLayout == other.mRenditionLayout
            && mRenditionSpread == other.mRenditionSpread
            && mAccessScroll == other.mAccessScroll
            && mAccessOrientation == other.mAccessOrientation
            && (mViewportProperties == null ? other.mViewportProperties == null : mViewportProperties.equals(other.mViewportProperties));
    }

    @Override
    public int hashCode() {
        // Folds each field in with XOR and then multiplies by 7, so field order affects the
        // result. A null field contributes nothing, so an all-null spec hashes to 0. The int
        // multiplication may overflow and wrap, which only mixes the bits further.
        int result = 0;
        if (null != mPageSpread) {
            result ^= mPageSpread.hashCode();
        }
        result *= 7;
        if (null != mPageSide) {
            result ^= mPageSide.hashCode();
        }
        result *= 7;
        if (null != mDeviceOrientation) {
            result ^= mDeviceOrientation.hashCode();
        }
        result *= 7;
        if (null != mViewportProperties) {
            result ^= mViewportProperties.hashCode();
        }
        result *= 7;
        if (null != mRenditionLayout) {
            result ^= mRenditionLayout.hashCode();
        }
        result *= 7;
        if (null != mRenditionSpread) {
            result ^= mRenditionSpread.hashCode();
        }
        result *= 7;
        if (null != mAccessScroll) {
            result ^= mAccessScroll.hashCode();
        }
        result *= 7;
        if (null != mAccessOrientation) {
            result ^= mAccessOrientation.hashCode();
        }
        return result;
    }

    /**
     * Fallback spec: automatic spread, default page side, any device orientation, no viewport,
     * reflowable layout with automatic rendition spread, no scrolling, both access orientations,
     * and an undefined global layout.
     */
    public static final SpreadLayoutSpec DEFAULT = new SpreadLayoutSpec(PageSpread.AUTO, PageSide.DEFAULT,
            DeviceOrientation.BOTH, null, RenditionLayout.REFLOWABLE, RenditionSpread.AUTO,
            AccessScroll.NONE, AccessOrientation.BOTH, RenditionLayout.UNDEFINED);
}

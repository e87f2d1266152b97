/*
 * Holds CSS rule strings and joins them into two sheets, one for fixed-layout pages and one for
 * reflowable pages.
 */
package com.talbeza.bookreader;

public final class DefaultStyleSheet {
    public static final String ALL = "* { border-width: initial; outline-width: initial; }";
    public static final String BORDER_1PX = "textarea, input[type=\"color\" i], select, hr { border-width: 1px; }";
    public static final String BORDER_2PX = "fieldset, input, iframe { border-width: 2px; }";
    public static final String BORDER_INITIAL = "input[type=\"range\" i] { border-width: initial; }";
    public static final String DIV_P_SPAN_IMG_SVG = "div, p, span, img, svg { max-width: 100%; max-height: 100%; }";
    /**
     * The !important flag caps images at 95% height even against content styles, tighter than the
     * 100% cap in DIV_P_SPAN_IMG_SVG.
     */
    public static final String IMG_SVG = "img, svg { max-height: 95% !important; }";
    public static final String BODY_FIXED_LAYOUT = "body { margin: 0; }";
    public static final String BODY_REFLOWABLE = "body { margin: 0; width: auto !important; height: auto !important; }";
    public static final String HTML = "html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }";
    public static final String PRE = "pre { white-space: pre-wrap; word-break: break-all; }";
    public static final String RT = "rt { user-select:none; }";
    /**
     * Fixed-layout pages get no max-width or max-height limits.
     */
    public static final String FIXED_LAYOUT_STYLE = BODY_FIXED_LAYOUT + HTML + ALL;
    /**
     * Higher selector specificity lets the element border rules override the universal reset in
     * ALL.
     */
    public static final String REFLOWABLE_STYLE =
            DIV_P_SPAN_IMG_SVG + IMG_SVG + BODY_REFLOWABLE + HTML + PRE
                    + RT + ALL + BORDER_2PX + BORDER_1PX + BORDER_INITIAL;
}

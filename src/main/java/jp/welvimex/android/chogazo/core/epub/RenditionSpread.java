/*
 * Rendition spread property tokens; OpfSpineItem compares spine properties with them and falls
 * back to metadata when none match.
 */
package jp.welvimex.android.chogazo.core.epub;

public enum RenditionSpread {
    NONE("rendition:spread-none"),
    LANDSCAPE("rendition:spread-landscape"),
    PORTRAIT("rendition:spread-portrait"),
    BOTH("rendition:spread-both"),
    AUTO("rendition:spread-auto");

    public String value;

    RenditionSpread(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

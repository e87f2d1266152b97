/*
 * Page-spread property tokens matched against spine properties; NONE has a null token and marks
 * that none is present.
 */
package jp.welvimex.android.chogazo.core.epub;

public enum PageSpread {
    LEFT("page-spread-left"),
    RIGHT("page-spread-right"),
    CENTER("rendition:page-spread-center"),
    NONE(null);

    public String value;

    PageSpread(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

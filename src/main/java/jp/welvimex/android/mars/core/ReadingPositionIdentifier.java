/*
 * Immutable reading position made of a character index and an item index plus the item's id, href
 * and CSS selector. The six-argument constructor makes a valid identifier. The no-argument
 * constructor makes an invalid one, with indexes of -1 and null references. In that state the
 * three object getters throw RuntimeException, so call isValid() before them.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 読書位置を識別する情報を保持するクラスです．
 */
public class ReadingPositionIdentifier {

    public final int charIndex;
    public final int itemIndex;

    @Nullable
    public final String itemId;

    @Nullable
    public final String href;

    @Nullable
    public final MarsView.CssSelectorContainer cssSelector;

    /**
     * Set only by the constructors: true from the six-argument one, false from the empty one.
     */
    public final boolean valid;

    public ReadingPositionIdentifier(
            int charIndex,
            int itemIndex,
            @NonNull String xpath,
            @NonNull String itemId,
            @NonNull String href,
            @NonNull MarsView.CssSelectorContainer cssSelector
    ) {
        this.valid = true;
        this.charIndex = charIndex;
        this.itemIndex = itemIndex;
        this.itemId = itemId;
        this.href = href;
        this.cssSelector = cssSelector;
    }

    public ReadingPositionIdentifier() {
        this.valid = false;
        // -1 marks both indexes as absent, and getCharIndex and getItemIndex pass it through
        // unchanged.
        this.charIndex = -1;
        this.itemIndex = -1;
        this.itemId = null;
        this.href = null;
        this.cssSelector = null;
    }

    /**
     * @return 現在参照している識別子が有効な場合は {@code true} を返します．
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Text ノードの文字単位でのインデックスを返します．<br>
     * 識別子が無効な場合は -1 を返します．
     *
     * @return 現在参照している項目における Text ノードの文字単位でのインデックスを返します．
     */
    public int getCharIndex() {
        return charIndex;
    }

    /**
     * 項目のインデックスを返します．<br>
     * 識別子が無効な場合は -1 を返します．
     *
     * @return 現在参照している項目のインデックスを返します．
     */
    public int getItemIndex() {
        return itemIndex;
    }

    /**
     * 識別子が有効な場合，項目の id 属性値を返します．<br>
     * {@link #isValid()} が {@code false} の場合は例外を投げます．
     *
     * @return 項目の id 属性値 {@link String} を返します．
     */
    @SuppressWarnings("unused")
    @NonNull
    public String getItemId() {
        // This is null after the no-argument constructor, so an invalid identifier throws here
        // instead of returning null.
        if (itemId == null) {
            throw new RuntimeException();
        }
        return itemId;
    }

    @NonNull
    public String getHref() {
        // Same rule as getItemId: an invalid identifier throws.
        if (href == null) {
            throw new RuntimeException();
        }
        return href;
    }

    @NonNull
    public MarsView.CssSelectorContainer getCssSelector() {
        if (cssSelector == null) {
            throw new RuntimeException();
        }
        return cssSelector;
    }
}

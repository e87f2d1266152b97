/*
 * Models a text selection as either the collapsed state or a range; COLLAPSED_BOUNDS is the shared
 * collapsed value and holds a null Range.
 */
package jp.welvimex.android.mars.core.selection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * テキスト選択範囲を表す値。
 */
public class SelectionBounds {

    /**
     * 選択が行われていない状態を表す値です。
     */
    public static final SelectionBounds COLLAPSED_BOUNDS = new SelectionBounds(Kind.COLLAPSED, null);

    /**
     * {@link SelectionBounds}の種類
     */
    public enum Kind {

        /**
         * 選択が行われていない状態。
         */
        COLLAPSED,

        /**
         * テキスト範囲選択状態。
         */
        RANGE
    }

    @NonNull
    public final Kind kind;

    @Nullable
    public final Range range;

    public SelectionBounds(@NonNull Kind kind, @Nullable Range range) {
        this.kind = kind;
        this.range = range;
    }

    @NonNull
    public Range getRange() {
        // Throws IllegalStateException unless kind is RANGE and range is non-null, so callers
        // check isRange first; a RANGE instance built with a null range still throws here.
        if (kind != Kind.RANGE || range == null) {
            throw new IllegalStateException();
        }
        return range;
    }

    public boolean isCollapsed() {
        return kind == Kind.COLLAPSED;
    }

    public boolean isRange() {
        return kind == Kind.RANGE;
    }
}

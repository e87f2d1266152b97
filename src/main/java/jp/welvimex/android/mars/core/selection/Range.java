/*
 * Pairs a start and an end PointToPointSelection with a reversed flag; all three are fixed at
 * construction and returned unchanged by the getters.
 */
package jp.welvimex.android.mars.core.selection;

import androidx.annotation.NonNull;

public class Range {

    @NonNull
    public final PointToPointSelection start;

    @NonNull
    public final PointToPointSelection end;

    /**
     * The flag is only stored and returned; nothing here swaps start and end when it is true.
     */
    public final boolean reversed;

    public Range(@NonNull PointToPointSelection start, @NonNull PointToPointSelection end, boolean reversed) {
        this.start = start;
        this.end = end;
        this.reversed = reversed;
    }

    @NonNull
    public PointToPointSelection getStart() {
        return start;
    }

    @NonNull
    public PointToPointSelection getEnd() {
        return end;
    }

    public boolean isReversed() {
        return reversed;
    }
}

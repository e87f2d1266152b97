package com.talbeza.bookreader.container.cfi;

/**
 * CFIの項目。
 */
public final class Step
{
    /*
     * Step Indexは、X-PathのCFI書式に含まれるStep IndexまたはCharacter Indexを表す。
     * 整数型とし、1から始まる。
     */
    public final int index;            // Step Indexは1から始まる
    public final String assertion;

    /**
     * @param index 1以上のstep index(step indexは1から始まる)。
     *              step indexは偶数でも奇数でも、また連続していなくてもよい。
     * @throws IndexOutOfBoundsException step indexが0以下の場合
     */
    public Step(int index, String assertion)
    {
        // Indices must be at least 1. Zero and negatives are rejected, but odd, even and
        // non-consecutive values are all accepted.
        if (index <= 0)
            throw new IndexOutOfBoundsException();

        this.index = index;
        this.assertion = assertion;
    }
}

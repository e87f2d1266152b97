/*
 * Pairs the steps parsed before the first '!' of a CFI path with the unparsed text after it, as
 * built by CfiParser.parseBeginningStepsOfPath.
 */
package com.talbeza.bookreader.container.cfi;

import java.util.List;

/**
 * X-Pathを解析した結果のステップ項目列、および残りのCFI部分を保持する。
 */
public final class StepsAndRemainder
{
    public final List<Step> steps;
    public final String remainder;

    /**
     * @param steps 非空のステップ項目リスト。nullを渡すとNullPointerExceptionがスローされる。
     * @param remainder X-Pathに続く文字列。nullを渡すとNullPointerExceptionがスローされる。
     */
    public StepsAndRemainder(List<Step> steps, String remainder)
    {
        if (steps == null)
            throw new NullPointerException();

        if (remainder == null)
            throw new NullPointerException();

        // The list is stored as given and not copied, so the caller's later changes to it show
        // through here.
        this.steps = steps;
        this.remainder = remainder;
    }
}

/*
 * Parses and rewrites EPUB CFI strings. The parse methods share one cursor, mIndex, over one
 * source string: parseStep, parseInteger and parseAssertion each advance it, so they must run in
 * sequence on a fresh parser, which the static parse wrappers create. The other static helpers
 * work on whole strings with regular expressions: splitting a range at unescaped commas,
 * regrouping its common part, reading the spine index, escaping special characters and removing
 * the first assertion before a '!'.
 */
package com.talbeza.bookreader.container.cfi;

import app.common.util.log.LogHelper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 指定されたCFIを解析するクラス。
 */
public final class CfiParser
{
    /**
     * The text being parsed and the cursor into it; each parse method leaves mIndex just past what
     * it consumed, so the next method starts there.
     */
    public final String mSource;
    public int mIndex;

    /**
     * Matches a bracketed assertion directly followed by '!', with '^' escaping any character
     * inside, so "[a^]b]!" is matched whole because the escaped ']' does not end it.
     */
    public static final Pattern XML_ID_ASSERTION_PATTERN = Pattern.compile("\\[(\\^.|[^\\^\\]])*?]!");

    public CfiParser(String source)
    {
        if (source == null)
            throw new NullPointerException();

        mSource = source;
        mIndex = 0;
    }

    private boolean isTerminusPrefix(char ch)
    {
        return ch == ':' || ch == '~' || ch == '@';
    }

    private boolean isDigit(char ch)
    {
        return '0' <= ch && ch <= '9';
    }

    /**
     * Reads up to the first unescaped ']' without consuming it, dropping each '^' and keeping the
     * character after it, so "id^]x]" returns "id]x". A trailing '^' throws, and reaching the end
     * without ']' is left for parseStep to reject.
     */
    private String parseAssertion() throws CfiSyntaxException
    {
        StringBuilder sb = new StringBuilder();
        while (mIndex < mSource.length() && mSource.charAt(mIndex) != ']')
        {
            if (mSource.charAt(mIndex) == '^')
            {
                mIndex++;
                if (mIndex >= mSource.length())
                {
                    throw new CfiSyntaxException();
                }
            }
            sb.append(mSource.charAt(mIndex++));
        }
        return sb.toString();
    }

    @NonNull
    public static List<Step> parseStepsOfPath(String source) throws CfiSyntaxException
    {
        return new CfiParser(source).parseStepsOfPath();
    }

    /**
     * Collects steps until ':', '~', '@' or the end, skipping one '!' before a step, so
     * "/6/4!/4/2:3" yields 6, 4, 4, 2 and stops on ':'. An empty path throws, and so does a
     * non-'/' character, through parseStep.
     */
    @NonNull
    private List<Step> parseStepsOfPath() throws CfiSyntaxException
    {
        ArrayList<Step> steps = new ArrayList<>();

        while (mIndex == mSource.length() || ! isTerminusPrefix(mSource.charAt(mIndex)))
        {
            if (mIndex > mSource.length())
                throw new CfiSyntaxException();

            else if (mIndex == mSource.length())
                break;

            if (mSource.charAt(mIndex) == '!')
                mIndex++;

            steps.add(parseStep());
        }

        if (steps.isEmpty())
            throw new CfiSyntaxException();

        // 奇数indexのステップは末尾にしか置けない。
        int index = 0;
        for (Step step : steps)
        {
            // Example: "/4/3/2" throws because 3 is not last, while "/4/2/3" passes.
            if (step.index % 2 != 0 && index < steps.size() - 1)
                throw new CfiSyntaxException();
            index++;
        }

        return steps;
    }

    /**
     * The 8 characters skipped are FRAGMENT_PREFIX. For "epubcfi(/6/4!/4/2:0)" the inner text
     * "/6/4!/4/2:0" gives steps 6 and 4 and the remainder "/4/2:0".
     */
    public static StepsAndRemainder parseBeginningStepsOfFragment(String source) throws CfiSyntaxException
    {
        if (! isEpubCfi(source))
        {
            throw new CfiSyntaxException();
        }

        // 先頭の"epubcfi("と末尾の")"を除いた部分を取り出し、それを解析する
        return parseBeginningStepsOfPath(source.substring(8, source.length() - 1));
    }

    public static StepsAndRemainder parseBeginningStepsOfPath(String source) throws CfiSyntaxException
    {
        return new CfiParser(source).parseBeginningStepsOfPath();
    }

    /**
     * parseStepsUntilExclamation leaves mIndex on the '!', so the increment skips exactly that
     * character; a '!' at the very end gives an empty remainder.
     */
    private StepsAndRemainder parseBeginningStepsOfPath() throws CfiSyntaxException
    {
        List<Step> steps = parseStepsUntilExclamation();

        // '!'の次のインデックスから末尾まで
        mIndex++;
        String remainder = mSource.substring(mIndex);

        return new StepsAndRemainder(steps, remainder);
    }

    /**
     * Stops with the cursor on the first '!' outside an assertion, since parseStep consumes
     * bracketed text whole. A '!' before any step throws, and so does input that never reaches a
     * '!'.
     */
    private List<Step> parseStepsUntilExclamation() throws CfiSyntaxException
    {
        ArrayList<Step> steps = new ArrayList<>();

        while (mIndex < mSource.length())
        {
            if (mSource.charAt(mIndex) == '!')
            {
                if (steps.isEmpty())
                {
                    throw new CfiSyntaxException();
                }
                break;
            }

            steps.add(parseStep());
        }

        // '!'が見つからないまま項目列の末尾に達した場合
        if (mIndex == mSource.length())
        {
            throw new CfiSyntaxException();
        }

        return steps;
    }

    /**
     * With no digits at the cursor the substring is empty, and Integer.parseInt throws; a value
     * above Integer.MAX_VALUE throws too. Both become CfiSyntaxException. Leading zeros are
     * accepted, so "04" reads as 4.
     */
    private int parseInteger() throws CfiSyntaxException
    {
        int start = mIndex;
        while (mIndex < mSource.length() && isDigit(mSource.charAt(mIndex)))
        {
            mIndex++;
        }
        try
        {
            return Integer.parseInt(mSource.substring(start, mIndex));
        }
        catch (NumberFormatException e)
        {
            throw new CfiSyntaxException(e);
        }
    }

    /**
     * "/4[chap1]" gives index 4 and assertion "chap1". An index of 0 passes parseInteger but fails
     * in the Step constructor with IndexOutOfBoundsException, not CfiSyntaxException.
     */
    private Step parseStep() throws CfiSyntaxException
    {
        if (mIndex >= mSource.length() || mSource.charAt(mIndex) != '/')
        {
            throw new CfiSyntaxException();
        }
        mIndex++;

        int index = parseInteger();

        String assertion = null;
        if (mIndex < mSource.length() && mSource.charAt(mIndex) == '[')
        {
            mIndex++;
            assertion = parseAssertion();
            if (mIndex >= mSource.length() || mSource.charAt(mIndex) != ']')
            {
                throw new CfiSyntaxException();
            }
            mIndex++;
        }

        return new Step(index, assertion);
    }

    /**
     * 指定されたEPUB CFIが、散発CFIの範囲指定を含んでいるかどうかを返す。
     * 単発CFIであればfalse、散発CFIの範囲指定であればtrue。
     * 単発CFI・散発CFI問わず、EPUB CFIでない文字列が指定された場合もfalseを返す。
     */
    public static boolean hasRange(@NonNull String source)
    {
        return splitCfiRange(source).size() == 3;
    }

    /**
     * 指定された文字列が"epubcfi("で始まり")"で終わるかどうかを返す。
     */
    public static boolean isEpubCfi(@NonNull String source)
    {
        return source.startsWith(FRAGMENT_PREFIX) && source.endsWith(FRAGMENT_SUFFIX);
    }

    public static final String FRAGMENT_PREFIX = "epubcfi(";
    public static final String FRAGMENT_SUFFIX = ")";

    /**
     * CFI内で意味を持つ文字("^", "[", "]", ",", ";", "(", ")")にエスケープを追加する。
     */
    public static String escape(String cfi)
    {
        return cfi.replaceAll("([\\[\\],;^\\(\\)])", "^$1");
    }

    /**
     * 指定されたCFIのステップ列のうち、冒頭にあるSpine Item Refを示すステップを探し、その番号から
     * Spine Item Indexを算出する。
     * 例: "epubcfi(/6/4!...)" → 1。
     * 冒頭にSpine Item Refを示すステップがない場合は-1を返す。
     * @param cfi CFIの入力。EPUB CFIの書式を満たすことを想定する。
     * @return Spine Item IndexもしくはSpine Item Indexが存在しないerror-valueとしての-1
     */
    public static int getSpineIndex(@NonNull String cfi)
    {
        // The match must start the string, with 6 as the first step, an even second step and a
        // non-digit after it. "epubcfi(/6/14[c]!/2)" gives 14 / 2 - 1 = 6, while an odd second
        // step such as "/6/3!" returns -1.
        Matcher matcher = SPINE_NODE_STEP_PATTERN.matcher(cfi);
        if (! matcher.find())
            return -1;

        String spineIndexCfiString = matcher.group(1);

        /*
        * Spine Item Indexは、CFIに記述されている値に対して2による除算を行い、
        * さらに1を引いた値を指す。
        */
        return spineIndexCfiString != null ? Integer.parseInt(spineIndexCfiString) / 2 - 1 : -1;
    }

    // 先頭の"epubcfi(/6/"に続く偶数のステップ番号を取り出す。
    public static final Pattern SPINE_NODE_STEP_PATTERN = Pattern.compile("^epubcfi\\(/6/([2468]|[1-9]\\d*[02468])\\D");

    /**
     * CFIの範囲指定の区切りを探す正規表現。以下から構成される。
     *    (                                       // キャプチャグループ1: 区切りとして扱わない部分
     *        \^.                                 //   ^ でエスケープされた1文字
     *    |                                       //   または
     *        \[                                  //   [ で始まる角括弧
     *        (?:                                 //     角括弧の中身。ただしキャプチャはしない
     *            \^.                             //       ^ が含まれる場合は、その次の文字を含める
     *        |                                   //       または
     *            [^\^]                           //       ^ 以外の1文字
     *        )*?                                 //     角括弧の中身
     *        \]                                  //   ] で終わる角括弧
     *    )
     * | ,                                        // または区切りのカンマ
     */
    public static final Pattern EPUB_CFI_DELIMITER_PATTERN =
            Pattern.compile("(\\^.|\\[(?:\\^.|[^\\^])*?\\])|,");

    /**
     * 指定されたEPUB CFIの"epubcfi("と")"の内側をカンマで分割し、List<String>として返す。
     * 散発CFIの範囲指定であれば、共通部分・開始部分・終了部分の3要素となる。
     * 単一CFIの場合は、1要素のListとして返す。
     * EPUB CFIでない文字列の場合、要素が0個のListを返す。
     * 結果のStringには"epubcfi(" と ")" を含まない。
     */
    @NonNull
    public static ArrayList<String> splitCfiRange(@NonNull String source)
    {
        ArrayList<String> ret = new ArrayList<>();
        if (! isEpubCfi(source))
        {
            return ret;
        }

        // 先頭のepubcfi(と末尾の)を除いた部分を取り出す
        String path = source.substring(FRAGMENT_PREFIX.length(), source.length() - FRAGMENT_SUFFIX.length());

        // Each match is either a protected piece, meaning an escape or a bracketed assertion,
        // which is copied together with the text before it, or a bare comma, which ends the
        // current part. "/6/4!/2,/1:0,/3:5" yields "/6/4!/2", "/1:0" and "/3:5", and a comma
        // inside "[a,b]" or written as "^," stays in its part.
        Matcher matcher = EPUB_CFI_DELIMITER_PATTERN.matcher(path);
        StringBuilder builder = new StringBuilder();

        int index = 0;
        while (matcher.find())
        {
            if (matcher.group(1) != null)           // ^. または括弧内の内容の場合
            {
                builder.append(path.substring(index, matcher.end()));
            }
            else                                    // カンマの場合
            {
                builder.append(path.substring(index, matcher.start()));
                ret.add(builder.toString());
                builder.setLength(0);
            }
            index = matcher.end();
        }

        if (index < path.length())
        {
            builder.append(path.substring(index));
        }

        // An empty tail, as after a trailing comma or in "epubcfi()", adds no part, but empty
        // parts between two commas are kept.
        if (builder.length() > 0)               // 最後のカンマ以降の部分
        {
            ret.add(builder.toString());
        }

        return ret;
    }

    /**
     * 指定されたCFIが単一CFIの場合は、そのまま引数のCFI文字列を返す。
     * 散発CFIの場合は、開始CFIと終了CFIの前方一致部分のうち最後の'/'の手前までを共通部分とし、
     * 共通部分 + "," + 開始部分 + "," + 終了部分 の形に並べ直した文字列を返す。
     * EPUB CFIでない文字列の場合は、引数のCFI文字列をそのまま返す。
     */
    @NonNull
    public static String rearrangeCfiRange(@NonNull String source)
    {
        // Rejoins the two full paths and moves their shared prefix, up to its last '/', into the
        // common part. "epubcfi(/6/4!/4,/2/1:0,/2/3:5)" shares "/6/4!/4/2/", so the result is
        // "epubcfi(/6/4!/4/2,/1:0,/3:5)". When only the leading '/' is shared, the common part is
        // empty.
        ArrayList<String> segments = splitCfiRange(source);
        if (segments.size() != 3)
        {
            return source;
        }

        // 開始CFIと終了CFIの前方一致文字を取得するためにカンマを削除した文字列を作成
        // 2つのCFIの前方一致文字は常に共通部分からになる
        String cfi1 = segments.get(0) + segments.get(1);
        String cfi2 = segments.get(0) + segments.get(2);

        int minLength = Math.min(cfi1.length(), cfi2.length());
        int lastSlash = 0;

        // 前方一致した範囲で最後に現れた'/'の位置を求める
        for (int i = 0; i < minLength; ++i)
        {
            if (cfi1.charAt(i) != cfi2.charAt(i))
            {
                // 一致しなくなった段階で終了し、
                // 前方一致部分の最後のスラッシュまでを共通部分とする
                break;
            }

            if (cfi1.charAt(i) == '/')
            {
                lastSlash = i;
            }
        }

        // 共通部分,開始部分,終了部分 の書式とする
        return LogHelper.newBuilder(FRAGMENT_PREFIX).append(cfi1.substring(0, lastSlash)).append(",").append(cfi1.substring(lastSlash)).append(",")
                .append(cfi2.substring(lastSlash)).append(FRAGMENT_SUFFIX).toString();
    }

    /**
     * 指定されたCFIの最初のXML ID Assertionを除去して返す。
     * EPUB CFIでない文字列は、そのまま返す。
     */
    @NonNull
    public static String removeAssertion(@NonNull String source)
    {
        // Only the first "[...]!" is replaced, so "epubcfi(/6/4[chap01]!/4[p2]/1:0)" becomes
        // "epubcfi(/6/4!/4[p2]/1:0)". Assertions that are not directly followed by '!' are kept.
        if (! isEpubCfi(source))
            return source;

        Matcher matcher = XML_ID_ASSERTION_PATTERN.matcher(source);
        return matcher.replaceFirst("!");
    }
}

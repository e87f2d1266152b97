/*
 * Checked exception that CfiParser throws when CFI text breaks its syntax rules, including
 * integer-parsing failures it wraps.
 */
package com.talbeza.bookreader.container.cfi;

/**
 * CFIの構文解析エラー用の例外クラス。
 */
public class CfiSyntaxException extends Exception
{
    /**
     * Kept fixed so serialized instances stay compatible.
     */
    public static final long serialVersionUID = -7087444613044014850L;

    public CfiSyntaxException()
    {
        super();
    }

    public CfiSyntaxException(String detailMessage)
    {
        super(detailMessage);
    }

    public CfiSyntaxException(Throwable throwable)
    {
        super(throwable);
    }

    public CfiSyntaxException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }
}

package jp.welvimex.android.mars.core;

import androidx.annotation.FloatRange;
import androidx.annotation.Nullable;

/**
 * ページヘッダーの設定です．
 */
public class PageHeaderSettings {

    /**
     * ページ番号を表示するか否かを設定します．
     */
    public boolean showPageNumber;

    /**
     * trueにすると、ページヘッダーがレンダリングされます。
     */
    public boolean visible;

    /**
     * ヘッダーテキストの上端からの余白です．
     */
    @FloatRange(from = 0)
    public float marginTop;

    /**
     * Margin below the header text; must not be negative.
     */
    @FloatRange(from = 0)
    public float marginBottom;

    /**
     * ヘッダーの左側に表示する文字列です．
     */
    @Nullable
    public String leftText;

    /**
     * ヘッダーの右側に表示する文字列です．
     */
    @Nullable
    public String rightText;

    /**
     * ヘッダーテキストのフォントサイズ (px) です．
     */
    public int fontSize;

    /**
     * ヘッダーテキストの配置です．
     */
    public int gravity;

    /** Whether the left part of the header is drawn. */
    public boolean leftVisible;

    /** Font size of the left part. */
    public float leftFontSize;

    /** Format of the left part's text. */
    @Nullable
    public String leftFormat;

    /** Colour of the left part's text. */
    public int leftColor;

    /** Whether the right part of the header is drawn. */
    public boolean rightVisible;

    /** Font size of the right part. */
    public float rightFontSize;

    /** Format of the right part's text. */
    @Nullable
    public String rightFormat;

    /** Colour of the right part's text. */
    public int rightColor;
}

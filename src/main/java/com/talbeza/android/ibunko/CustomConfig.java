/*
 * Holds reader display settings that can be serialized: text size, font name, offset, and
 * foreground and background colors packed as ARGB ints. loadDefaults fills every field from a
 * six-entry resource array, mapping each 0–100 component through ConvertColorTbl.percentToByte.
 * The remaining methods are plain accessors.
 */
package com.talbeza.android.ibunko;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.R;

import java.io.Serializable;

/**
 * 本体に保持する文字サイズ変更情報（カスタム情報をibunko側)
 */
public class CustomConfig implements Serializable {

    /**
     * シリアルバージョンUID
     */
    public static final long serialVersionUID  = 7879539288527497760L;

    public int textSize;
    public String fontName;
    public int offset;
    public int foregroundColor;
    public int backgroundColor;

    public CustomConfig() {
    }

    public void loadDefaults(Context context) {
        // 文字色・背景色の初期値を取得
        int[] colors = context.getResources().getIntArray(R.array.default_fixed_colors);
        int fore_r = colors[0];
        int fore_g = colors[1];
        int fore_b = colors[2];
        int back_r = colors[3];
        int back_g = colors[4];
        int back_b = colors[5];

        // The range check keeps each index inside 0–100. If any one component falls outside it,
        // the whole color becomes 0.
        if (fore_r >= 0 && fore_r <= 100 && fore_g >= 0 && fore_g <= 100 && fore_b >= 0 && fore_b <= 100 ) {
            // Red is shifted into bits 16–23, green into 8–15, blue into 0–7, and alpha is fixed
            // at 0xFF; table values of 255, 0 and 0 give 0xFFFF0000.
            foregroundColor = (ConvertColorTbl.percentToByte[fore_r] << 16) | (ConvertColorTbl.percentToByte[fore_g] << 8) |
            ConvertColorTbl.percentToByte[fore_b] | (0xFF << 24);
        } else {
            foregroundColor = 0;
        }
        if (back_r >= 0 && back_r <= 100 && back_g >= 0 && back_g <= 100 && back_b >= 0 && back_b <= 100 ) {
            backgroundColor = (ConvertColorTbl.percentToByte[back_r] << 16) | (ConvertColorTbl.percentToByte[back_g] << 8) |
            ConvertColorTbl.percentToByte[back_b] | (0xFF << 24);
        } else {
            backgroundColor = 0;
        }

        textSize = 0;
        offset = 0;
        fontName ="";
    }

    /**
     * 文字サイズの取得
     * @return int 文字サイズ
     */
    public int getTextSize() {
        return textSize;
    }

    /**
     * フォント名の取得
     * @return String フォント名
     */
    public String getFontName() {
        return fontName;
    }

    /**
     * オフセットの取得
     * @return オフセット
     */
    public int getOffset() {
        return offset;
    }

    /**
     * 文字色のカラーコード取得
     * @return int(カラーコード)
     */
    public int getForegroundColor() {
        return foregroundColor;
    }

    /**
     * オフセットの設定
     * @param offsetFlag オフセット
     */
    public void setOffset(int offsetFlag) {
        offset = offsetFlag;
    }

    /**
     * 背景色のカラーコード取得
     * @return int(カラーコード)
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * 文字サイズに関する設定
     * @param size サイズ
     */
    public void setTextSize(int size) {
        textSize = size;
    }

    /**
     * 文字形式に関する設定
     * @param family フォントファミリ
     */
    public void setFontName(String family) {
        fontName = family;
    }
}

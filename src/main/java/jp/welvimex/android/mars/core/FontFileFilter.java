/*
 * Accepts file names ending in .ttf, .ttc or .otf, optionally followed by .enc, ignoring case and
 * the directory argument.
 */
package jp.welvimex.android.mars.core;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * フォントファイルに対応している拡張子のファイルかどうか判定するフィルタクラスです。
 */
public class FontFileFilter implements FilenameFilter {
    /** 判定に使用するパターン */
    public Pattern fontFilePattern;

    /**
     * コンストラクタです。
     */
    public FontFileFilter() {
        super();
        // For example "Mincho.OTF.enc" matches, while "font.woff" and "a.ttf.bak" do not.
        fontFilePattern = Pattern.compile("^.*\\.(tt[fc]|otf)(\\.enc)?$", Pattern.CASE_INSENSITIVE);
    }

    @Override
    public boolean accept(File dir, String name) {
        return fontFilePattern.matcher(name).matches();
    }
}

package jp.welvimex.android.mars.core;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

/**
 * C++からファイルを取得するためのインタフェース。
 */
@UsedByNative
public interface FileProvider {
    /**
     * 指定されたパスに存在するファイルのサイズを取得します。
     *
     * @param path ファイルパス
     * @return ファイルが存在する場合はファイルサイズ。存在しない場合は-1。
     */
    @IntRange(from = -1)
    long getContentSize(@NonNull String path);

    /**
     * Scrambleされたファイルかどうかを取得します。
     *
     * @param path ファイルパス
     * @return Scrambleされたファイルの場合はtrue
     */
    boolean isScrambled(@NonNull String path);

    /**
     * 指定されたパスでファイルの内容を読み出すためのInputStreamを取得します。
     *
     * @param path ファイルパス
     * @return ファイルが存在する場合はInputStream。存在しない場合はnull
     * @throws IOException ファイルの読み込みに失敗した場合
     */
    @Nullable
    InputStream getInputStream(@NonNull String path) throws IOException;
}

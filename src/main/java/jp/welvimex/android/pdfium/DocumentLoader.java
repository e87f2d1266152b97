package jp.welvimex.android.pdfium;

import java.io.Closeable;
import java.io.IOException;

/**
 * ネイティブレイヤーから読み出すコンテントを提供する.
 */
@UsedByNative
public interface DocumentLoader extends Closeable {

    /**
     * ファイルサイズを返す.
     * @return ファイルサイズ
     */
    long getFileLength();

    /**
     * ファイルから対象ファイルセクションを読み出し, バッファに書き込む.
     * @param buffer 書き込み先バッファ
     * @param position ファイル先頭からの読み出しオフセット
     * @param size 読出しサイズ
     * @return 読み出したバイト数
     * @throws IOException 読み出しエラー時
     */
    int getBlock(byte[] buffer, long position, int size) throws IOException;
}

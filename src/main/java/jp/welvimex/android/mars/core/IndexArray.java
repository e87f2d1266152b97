package jp.welvimex.android.mars.core;

/**
 * 描画時に使用するインデックスバッファオブジェクトです。
 */
public interface IndexArray {
    /**
     * {@code position} 位置にインデックスを設定します。
     *
     * @param position 設定を行うIndexBufferの位置。0Base
     * @param index    ここに設定したIndex値に応じて描画する頂点データが決定されます。
     */
    void setIndex(int position, int index);

    /**
     * このインデックスバッファを描画に使用します
     */
    void bind();

    /**
     * インデックスバッファの長さを取得します。
     */
    int getLength();

    /**
     * 設定したインデックスを反映します。
     */
    void flush();

    /**
     * インデックスバッファのリソースを開放します。
     */
    void destroy();


}

package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

/**
 * 描画処理に必要となるAPIセット。
 */
public interface GraphicsContext {

    // 行列関連

    /**
     * 変換行列を初期化します。
     */
    void loadIdentity();

    /**
     * 変換行列を保存します。
     */
    void pushMatrix();

    /**
     * 現在保持している変換行列に移動変換を掛けます。
     *
     * @param x X軸への移動量
     * @param y Y軸への移動量
     * @param z Z軸への移動量
     */
    void translate(float x, float y, float z);

    /**
     * 現在保持している変換行列に拡大変換を掛けます。
     *
     * @param x X軸への拡大率
     * @param y Y軸への拡大率
     * @param z Z軸への拡大率
     */
    void scale(float x, float y, float z);

    // バッファ関連

    /**
     * 指定容量の頂点バッファを生成して返します。
     *
     * @param max 最大頂点数
     * @return 生成された頂点バッファ
     */
    @NonNull
    VertexArray createVertexArray(int max);

    /**
     * 指定容量のインデックスバッファを生成して返します。
     *
     * @param max 最大インデックス数
     * @return 生成されたインデックスバッファ
     */
    @NonNull
    IndexArray createIndexArray(int max);

    // 描画関連

    /**
     * 色を設定します。
     *
     * @param color ARGBで色を指定。透過も利用可能
     */
    void setColor(int color);

    /**
     * カリングモードを設定します。
     *
     * @param cullMode カリングモード
     */
    void setCullMode(@NonNull CullMode cullMode);

    /**
     * 描画を行います。
     * 頂点バッファは {@code VertexArray#bind()} で事前に設定しておく必要があります。
     *
     * @param type     描画する頂点をタイプを指定
     * @param position 描画する頂点位置
     * @param vertices 描画する頂点数
     */
    void drawArrays(@NonNull PrimitiveType type, int position, int vertices);

    /**
     * 描画に使用するテクスチャユニットを設定します。
     *
     * @param unit TextureUnit
     */
    void setTextureUnit(int unit);

    // レンダリングステート設定関連

    /**
     * カラーブレンド(透過処理)の有効無効を設定します。
     *
     * @param enabled trueで有効
     */
    void setBlendEnabled(boolean enabled);
}

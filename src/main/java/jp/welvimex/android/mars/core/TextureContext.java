package jp.welvimex.android.mars.core;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * {@link TextureRenderer} の描画対象となるインターフェイスです。
 *
 * このインターフェイスを実装したクラスは {@link TextureRenderer#draw(TextureContext)} の引数として
 * 使用することができます。
 *
 * @see TextureRenderer
 */
public interface TextureContext {

    /**
     * Called by TextureRenderer.draw after the index and vertex arrays are bound and before the
     * matrix is pushed.
     */
    void prepareDraw();

    /**
     * @hide
     */
    float getScale();

    /**
     * @hide
     */
    float getDensity();

    /**
     * @hide
     */
    @NonNull
    List<Rect> getTileRects();
}

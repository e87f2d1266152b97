package jp.welvimex.android.mars.core;

import android.graphics.Color;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * テクスチャをカバーリングするテクスチャ領域を描画します。
 *
 * 描画の際に必要なオブジェクトは {@link #initialize(GraphicsContext)} で初期化され、
 * テクスチャ領域の幅や高さは {@link #setSize(int, int)} で指定します。
 * {@link #draw(TextureContext)}
 * を呼び出すことでテクスチャ領域が自身をカバーリングするようにテクスチャが描画されます。
 *
 * また、 {@link #setAlpha(int)} を使用して透明度を指定することが可能です。
 *
 * <pre>
 * <code>
 * TextureRenderer renderer = new TextureRenderer();
 * renderer.initialize(graphicsContext);
 * renderer.setSize(100, 200);
 * renderer.setAlpha(100);
 * renderer.draw(textureContext);
 * </code>
 * </pre>
 *
 * @see TextureContext
 */
public class TextureRenderer {

    public int width;
    public int height;
    /**
     * Range 0 to 255, and 255 is opaque. The value is used as the alpha of the texture-unit color
     * in draw.
     */
    public int alpha = 0xff;

    @Nullable
    public GraphicsContext graphicsContext;

    @Nullable
    public VertexArray vertexArray;

    @Nullable
    public IndexArray indexArray;

    /*
     * サイズを設定します。
     *
     * 引数には描画対象となる各辺のピクセル値を指定します。
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Does nothing to the vertices until initialize has created the vertex array. initialize
        // then applies the stored size.
        updateVertices();
    }

    /**
     * 透明度の設定を初期値に戻します。
     *
     * @hide
     */
    public void resetAlpha() {
        setAlpha(255);
    }

    /**
     * Builds a four-vertex quad in strip order: top-left, bottom-left, top-right, bottom-right.
     * This order makes TRIANGLE_STRIP cover the whole rect. Texture coordinates are in pixels,
     * equal to the positions, not normalized. If width or height is zero the update is skipped and
     * the previous vertices are kept.
     */
    public final void updateVertices() {
        final VertexArray vertexArray = this.vertexArray;
        if (vertexArray != null && width != 0 && height != 0) {
            // 左上
            vertexArray.selectVertex(0);
            vertexArray.setVertexPosition(0, 0, 1);
            vertexArray.setTexCoord(0, 0);

            // 左下
            vertexArray.selectVertex(1);
            vertexArray.setVertexPosition(0, height, 1);
            vertexArray.setTexCoord(0, height);

            // 右上
            vertexArray.selectVertex(2);
            vertexArray.setVertexPosition(width, 0, 1);
            vertexArray.setTexCoord(width, 0);

            // 右下
            vertexArray.selectVertex(3);
            vertexArray.setVertexPosition(width, height, 1);
            vertexArray.setTexCoord(width, height);

            vertexArray.finish();
        }
    }

    /**
     * このクラスを初期化します。
     *
     * 内部で使用する VertexArray, IndexArray などがこのメソッドの中で生成されます。
     */
    public void initialize(@NonNull GraphicsContext graphicsContext) {
        this.graphicsContext = graphicsContext;

        indexArray = graphicsContext.createIndexArray(4);
        for (int i = 0; i < indexArray.getLength(); ++i) {
            // The indices are an identity mapping, 0 to 3, matching the strip order of the
            // vertices.
            indexArray.setIndex(i, i);
        }
        indexArray.flush();

        vertexArray = graphicsContext.createVertexArray(4);
        // Applies any size set before initialization.
        updateVertices();
    }

    /**
     * このクラス内で使用したリソースの解放を行います。
     */
    public void release() {
        if (vertexArray != null) {
            vertexArray.destroy();
            vertexArray = null;
        }

        if (indexArray != null) {
            indexArray.destroy();
            indexArray = null;
        }

        // After release, draw returns early until initialize is called again.
        graphicsContext = null;
    }

    /**
     * 透明度の設定をします。
     *
     */
    @NonNull
    public TextureRenderer setAlpha(@IntRange(from = 0, to = 255) int alpha) {
        this.alpha = alpha;
        return this;
    }

    /**
     * テクスチャ領域の描画を行います。
     *
     * 引数には描画対象となる {@link TextureContext} を指定します。
     */
    public void draw(@NonNull TextureContext textureContext) {
        // Drawing is a no-op before initialize or after release.
        if (graphicsContext == null || indexArray == null || vertexArray == null) {
            return;
        }

        indexArray.bind();
        vertexArray.bind();

        textureContext.prepareDraw();

        GraphicsContext g = graphicsContext;
        // The matrix pushed here is not popped in this method.
        g.pushMatrix();
        // The texture is tinted white with the configured alpha, so only the opacity changes.
        // Blending is enabled so that the alpha takes effect.
        g.setTextureUnit(Color.argb(alpha, 0xff, 0xff, 0xff));
        g.setColor(Color.TRANSPARENT);
        g.setBlendEnabled(true);
        g.drawArrays(PrimitiveType.TRIANGLE_STRIP, 0, 4);
    }
}

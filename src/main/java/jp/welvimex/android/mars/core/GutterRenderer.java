/*
 * Draws gutter shadows: a narrow strip on each side of a rectangle's center line, plus a blended
 * gradient beyond each strip. One four-vertex quad sized to the canvas is built, with transparent
 * vertices on its left edge and half-transparent black ones on its right edge, and drawQuad
 * translates and scales it to each strip. setSize and setGraphicsContext both try to rebuild that
 * quad. Drawing does nothing before a context is set or after release().
 */
package jp.welvimex.android.mars.core;

import android.graphics.Color;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Gutterの影描画を行うクラスです。
 */
public class GutterRenderer {
    // 影描画時のキャンバスサイズ
    public int width;
    /**
     * Canvas size in pixels; drawQuad divides by it, and buildVertices skips while either side is
     * 0.
     */
    public int height;

    @Nullable
    public VertexArray vertexArray;
    @Nullable
    public GraphicsContext graphicsContext;

    public GutterRenderer() {
    }

    /**
     * キャンバスサイズを設定します。
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        buildVertices();
    }

    /**
     * GraphicsContextを設定します
     * @param graphicsContext 入力用コンテキスト
     */
    public void setGraphicsContext(@NonNull GraphicsContext graphicsContext) {
        this.graphicsContext = graphicsContext;
        // Four vertices, exactly what one TRIANGLE_STRIP quad in drawQuad uses.
        this.vertexArray = graphicsContext.createVertexArray(4);
        buildVertices();
    }

    /** ネイティブリソースを解放します */
    public void release() {
        // Once the context is cleared, drawGutterSides and drawQuad return without drawing.
        VertexArray vertexArray = this.vertexArray;
        if (vertexArray != null) {
            vertexArray.destroy();
            this.vertexArray = null;
        }
        graphicsContext = null;
    }

    /**
     * Gutterの影を描画します。
     * 影は対象矩形の中心に対して左右に描画します。
     * @param textRect 影を落とす対象となる四角形の範囲(px)
     * @param viewerScale 描画を行っているViewerに適用されているスケール値
     * @param density 画面密度
     */
    public void drawGutter(@NonNull Rect textRect, float viewerScale, float density) {
        drawGutterSides(textRect, viewerScale, density, true, true);
    }

    public void drawLeftGutter(@NonNull Rect textureRect, float scale, float density) {
        drawGutterSides(textureRect, scale, density, true, false);
    }

    public void drawRightGutter(@NonNull Rect textureRect, float scale, float density) {
        drawGutterSides(textureRect, scale, density, false, true);
    }

    public final void drawGutterSides(@NonNull Rect textRect, float viewerScale, float density, boolean left, boolean right) {
        if (graphicsContext == null) {
            return;
        }
        if (vertexArray == null || (!left && !right)) {
            return;
        }
        vertexArray.bind();

        // viewerおよびDisplayのscale値を適用します
        float gutterWidth = density * 2.f * viewerScale / 2;
        // At density 2 and scale 1 the strip is 2 px and the gradient 10 px per side.
        float gradWidth = density * 10.f * viewerScale / 2;

        // 影の幅がキャンバス幅の半分を超えないように制限します
        float halfWidth = width / 2.f;
        // The strip is limited first, then the gradient is trimmed so strip plus gradient fit in
        // half the canvas: on a 20 px canvas, 2 + 10 exceeds 10, so the gradient becomes 8.
        if (gutterWidth > halfWidth) {
            gutterWidth = halfWidth;
        }
        if (gutterWidth + gradWidth > halfWidth) {
            gradWidth = halfWidth - gutterWidth;
        }

        float center_x = textRect.centerX();
        float top_y = textRect.top;
        float rect_height = textRect.height();

        graphicsContext.loadIdentity();
        graphicsContext.setTextureUnit(-1);

        // 黒で描画(ブレンドは無効)
        graphicsContext.setColor(Color.BLACK);
        graphicsContext.setBlendEnabled(false);

        // 左gutter
        if (left) {
            // The left strip ends at the center line and the right strip starts there, so they
            // meet without a gap.
            drawQuad(center_x - gutterWidth, top_y,
                    gutterWidth,
                    rect_height);
        }

        // 右gutter
        if (right) {
            drawQuad(center_x, top_y,
                    gutterWidth,
                    rect_height);
        }

        // A gradient clamped to 0 skips the blended pass.
        if (gradWidth > 0) {
            // グラデーション部分を描画。右側は左右反転
            graphicsContext.setColor(Color.TRANSPARENT);
            graphicsContext.setBlendEnabled(true);
            // 左gutter
            if (left) {
                drawQuad(center_x - gutterWidth - gradWidth, top_y,
                        gradWidth,
                        rect_height);
            }

            // 右gutter
            if (right) {
                // The negative width mirrors the quad, so the right gradient runs back from its
                // outer edge to the strip with its transparent side outermost, like the left one.
                drawQuad(center_x + gutterWidth + gradWidth, top_y,
                        -gradWidth,
                        rect_height);
            }
        }
    }

    /**
     * 指定サイズで四角形を描画します。
     * @param x 描画左上X位置
     * @param y 描画左上Y位置
     * @param width 描画幅
     * @param height 描画高さ
     */
    public final void drawQuad(float x, float y, float width, float height) {
        if (graphicsContext == null) return;
        graphicsContext.pushMatrix();
        graphicsContext.translate(x, y, 0);
        // The quad is built at canvas size, so this scale maps it to the requested size: width 10
        // on a 1000 px canvas scales by 0.01, and a negative width flips it.
        graphicsContext.scale(width / this.width, height / this.height, 1.f);
        graphicsContext.drawArrays(PrimitiveType.TRIANGLE_STRIP, 0, 4);
    }

    /**
     * 頂点配列設定
     */
    public final void buildVertices() {
        // Both a vertex array and a non-zero size are needed, so whichever of setSize and
        // setGraphicsContext comes second actually builds the quad.
        if (vertexArray == null) {
            return;
        }
        if (width == 0 || height == 0) {
            return;
        }

        int TRANS_EDGE = Color.TRANSPARENT;
        int COLOR_EDGE = Color.argb(128, 0, 0, 0);

        // TRIANGLE_STRIPで描画する四角形の頂点を設定します
        // 左辺上下(透明)
        vertexArray.selectVertex(0);
        vertexArray.setVertexPosition(0, 0, 1.0f);
        vertexArray.setColor(TRANS_EDGE);

        vertexArray.selectVertex(1);
        vertexArray.setVertexPosition(0, this.height, 1.0f);
        vertexArray.setColor(TRANS_EDGE);

        // 右辺上下(半透明の黒)
        vertexArray.selectVertex(2);
        vertexArray.setVertexPosition(this.width, 0, 1.0f);
        vertexArray.setColor(COLOR_EDGE);

        vertexArray.selectVertex(3);
        vertexArray.setVertexPosition(this.width, this.height, 1.0f);
        vertexArray.setColor(COLOR_EDGE);
        vertexArray.finish();
    }
}

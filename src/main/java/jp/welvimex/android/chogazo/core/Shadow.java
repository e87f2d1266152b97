/*
 * Paints a square bitmap texture with eight black-to-transparent gradient pieces, four edge strips
 * and four corners, and draws them around a rectangle as a soft drop shadow. The constructor lays
 * out the pieces in drawRects and paints them once. draw places each corner once just outside the
 * rectangle and repeats the edge strips along each side, cropping the last repeat. textureRects
 * give each piece's size at the origin and are paired with drawRects in every Ramen.drawTile call.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.ramen.Ramen;
import jp.welvimex.android.mars.core.util.Size;

public class Shadow extends BitmapTexture {

    /**
     * Black at falling alpha, ending fully transparent; with null positions, each gradient spreads
     * these colours evenly from its start point to its end point.
     */
    public static final int[] GRADIENT_COLORS = {
        0x4c000000, 0x26000000, 0x13000000, 0x09000000, 0x00000000
    };

    public final int blurRadius;

    /**
     * Indices 0 to 3 are the left, top, right and bottom strips, and 4 to 7 are the top-left,
     * top-right, bottom-right and bottom-left corners, in the same order as the gradients.
     */
    public final RectF[] drawRects;
    public final RectF[] textureRects;

    public Shadow(final int blurRadius) {
        super(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));

        // The radius must be 1 to 80; this check runs after the bitmap has been allocated.
        if ((blurRadius <= 0) || (blurRadius > 80)) {
            throw new IllegalArgumentException();
        }

        this.blurRadius = blurRadius;

        // Both bounds come from getWidth2(), so the layout is square. For example, with a width of
        // 256 and radius 10, w and h are 246 and each strip is 236 long.
        final int w = getWidth2() - blurRadius;
        final int h = getWidth2() - blurRadius;

        // Each linear gradient starts at the inner edge of its strip and runs outward, so the
        // shadow is darkest next to the rectangle. Each radial gradient is centred on the inner
        // corner of its square.
        Shader[] gradients = new Shader[] {
            createLinearGradient(blurRadius, 0, 0, 0),
            createLinearGradient(0, blurRadius, 0, 0),
            createLinearGradient(w, 0, w + blurRadius, 0),
            createLinearGradient(0, h, 0, h + blurRadius),

            createRadialGradient(blurRadius, blurRadius, blurRadius),
            createRadialGradient(w, blurRadius, blurRadius),
            createRadialGradient(w, h, blurRadius),
            createRadialGradient(blurRadius, h, blurRadius),
        };

        drawRects = new RectF[] {
            new RectF(0,            blurRadius, blurRadius, h),
            new RectF(blurRadius,   0,          w,          blurRadius),
            new RectF(w,            blurRadius, w + blurRadius, h),
            new RectF(blurRadius,   h,          w,          h + blurRadius),

            new RectF(0,            0,          blurRadius, blurRadius),
            new RectF(w,            0,          w + blurRadius, blurRadius),
            new RectF(w,            h,          w + blurRadius, h + blurRadius),
            new RectF(0,            h,          blurRadius, h + blurRadius),
        };

        textureRects = new RectF[] {
            new RectF(0, 0, drawRects[0].width(), drawRects[0].height()),
            new RectF(0, 0, drawRects[1].width(), drawRects[1].height()),
            new RectF(0, 0, drawRects[2].width(), drawRects[2].height()),
            new RectF(0, 0, drawRects[3].width(), drawRects[3].height()),

            new RectF(0, 0, drawRects[4].width(), drawRects[4].height()),
            new RectF(0, 0, drawRects[5].width(), drawRects[5].height()),
            new RectF(0, 0, drawRects[6].width(), drawRects[6].height()),
            new RectF(0, 0, drawRects[7].width(), drawRects[7].height()),
        };

        final Canvas canvas = getCanvas();
        final Paint paint = new Paint();
        for (int i = 0; i < gradients.length; ++i) {
            paint.setShader(gradients[i]);
            canvas.drawRect(drawRects[i], paint);
        }
    }

    /**
     * Draws nothing without a screen size, with a non-positive width or height, or while the
     * texture id is 0. left, top, width and height describe the shadowed rectangle; the shadow
     * lies outside it, blurRadius thick.
     */
    public void draw(@NonNull final GL10 gl,
                     @Nullable final Size screenSize,
                     final float left, final float top,
                     final float width, final float height) {

        if ((screenSize == null) || (width <= 0) || (height <= 0) || (getTextureId() == 0)) {
            return;
        }

        // The corners sit diagonally outside the rectangle's four corners.
        Ramen.drawTile(gl, getTextureId(), getWidth2(), screenSize, textureRects[4], drawRects[4], left - blurRadius, top - blurRadius, 1.0f);
        Ramen.drawTile(gl, getTextureId(), getWidth2(), screenSize, textureRects[5], drawRects[5], left + width, top - blurRadius, 1.0f);
        Ramen.drawTile(gl, getTextureId(), getWidth2(), screenSize, textureRects[6], drawRects[6], left + width, top + height, 1.0f);
        Ramen.drawTile(gl, getTextureId(), getWidth2(), screenSize, textureRects[7], drawRects[7], left - blurRadius, top + height, 1.0f);

        // x is the width still to cover. Each pass draws at left + (width - x), and the last pass
        // is cropped to x. For example, width 500 with 236-long strips draws at offsets 0, 236 and
        // 472, the last 28 wide; a remainder of 1 or less is left undrawn.
        for (float x = width; x > 1.0f; x -= textureRects[1].width()) {
            RectF texRect1 = textureRects[1];
            RectF texRect3 = textureRects[3];
            RectF drawRect1 = drawRects[1];
            RectF drawRect3 = drawRects[3];
            if (x < textureRects[1].width()) {
                texRect1 = new RectF(0, 0, x, textureRects[1].height());
                drawRect1 = new RectF(drawRects[1].left, drawRects[1].top, drawRects[1].left + x, drawRects[1].bottom);
                texRect3 = new RectF(0, 0, x, textureRects[3].height());
                drawRect3 = new RectF(drawRects[3].left, drawRects[3].top, drawRects[3].left + x, drawRects[3].bottom);
            }
            Ramen.drawTile(gl, getTextureId(), getWidth2(), screenSize, texRect1, drawRect1, width - x + left, top - blurRadius, 1.0f);
            Ramen.drawTile(gl, getTextureId(), getWidth2(), screenSize, texRect3, drawRect3, width - x + left, top + height, 1.0f);
        }

        // Same tiling down the left and right sides, stepping by the height of the vertical
        // strips.
        for (float y = height; y > 1.0f; y -= textureRects[0].height()) {
            RectF texRect0 = textureRects[0];
            RectF texRect2 = textureRects[2];
            RectF drawRect0 = drawRects[0];
            RectF drawRect2 = drawRects[2];
            if (y < textureRects[0].height()) {
                texRect0 = new RectF(0, 0, textureRects[0].width(), y);
                drawRect0 = new RectF(drawRects[0].left, drawRects[0].top, drawRects[0].right, drawRects[0].top + y);
                texRect2 = new RectF(0, 0, textureRects[2].width(), y);
                drawRect2 = new RectF(drawRects[2].left, drawRects[2].top, drawRects[2].right, drawRects[2].top + y);
            }
            Ramen.drawTile(gl, getTextureId(), getWidth2(), screenSize, texRect0, drawRect0, left - blurRadius, height - y + top, 1.0f);
            Ramen.drawTile(gl, getTextureId(), getWidth2(), screenSize, texRect2, drawRect2, left + width, height - y + top, 1.0f);
        }

    }

    /**
     * CLAMP extends the end colours beyond the gradient line, so any pixels past the outer end
     * stay transparent.
     */
    public final LinearGradient createLinearGradient(final int x0, final int y0, final int x1, final int y1) {
        return new LinearGradient(x0, y0, x1, y1, GRADIENT_COLORS, null, Shader.TileMode.CLAMP);
    }

    /**
     * Through CLAMP, pixels farther than radius from the centre take the last, transparent colour,
     * which rounds each corner.
     */
    public final RadialGradient createRadialGradient(final int cx, final int cy, final int radius) {
        return new RadialGradient(cx, cy, radius, GRADIENT_COLORS, null, Shader.TileMode.CLAMP);
    }
}

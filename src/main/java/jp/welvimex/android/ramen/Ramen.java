package jp.welvimex.android.ramen;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.mars.core.util.Size;

/**
 * GL helpers of the tile layers: textures from bitmaps and textured quads in surface pixels
 * (origin top left), drawn with the fixed pipeline of {@link GL10}.
 */
public final class Ramen {

    private Ramen() {
    }

    /**
     * Uploads the bitmap into textureIds[index], creating the texture when the slot is 0.
     */
    public static void loadTexture(@NonNull GL10 gl, @NonNull int[] textureIds, int index,
                                   @NonNull Bitmap bitmap) {
        // 0 is never a texture name in GL, so it marks an empty slot; a filled slot keeps its
        // texture and gets the new image.
        if (textureIds[index] == 0) {
            gl.glGenTextures(1, textureIds, index);
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[index]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // Clamping keeps linear filtering from blending in the opposite edge at tile borders.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        // Replaces level 0 with the bitmap's size and pixels.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    /**
     * Deletes every non-zero texture of the array and zeroes its slots.
     */
    public static void deleteTextures(@NonNull GL10 gl, @NonNull int[] textureIds) {
        deleteTextureRange(gl, textureIds.length, textureIds, 0);
    }

    /**
     * Deletes {@code count} textures starting at {@code offset} and zeroes their slots.
     */
    public static void deleteTextureRange(@NonNull GL10 gl, int count, @NonNull int[] textureIds,
                                          int offset) {
        // Stops at the array's end, so a count past it is clipped.
        for (int i = offset; i < offset + count && i < textureIds.length; i++) {
            if (textureIds[i] != 0) {
                gl.glDeleteTextures(1, textureIds, i);
                // A zeroed slot makes loadTexture create a new name and makes a second delete a
                // no-op.
                textureIds[i] = 0;
            }
        }
    }

    public static boolean drawTile(@NonNull GL10 gl, int textureId, int textureSize,
                                   @Nullable Size surface, @NonNull Rect textureRect,
                                   @NonNull Rect drawRect, float x, float y, float scale) {
        return drawTile(gl, textureId, textureSize, surface, new RectF(textureRect),
                new RectF(drawRect), x, y, scale);
    }

    /**
     * Draws the part textureRect of a square texture of textureSize pixels into drawRect, scaled
     * by scale and moved by (x, y). Returns false when nothing was drawn (no texture, no surface
     * or the quad lies outside it).
     */
    public static boolean drawTile(@NonNull GL10 gl, int textureId, int textureSize,
                                   @Nullable Size surface, @NonNull RectF textureRect,
                                   @NonNull RectF drawRect, float x, float y, float scale) {
        // A positive textureSize is required because the texture coordinates divide by it.
        if (textureId == 0 || surface == null || textureSize <= 0) {
            return false;
        }
        final float l = x + drawRect.left * scale;
        final float t = y + drawRect.top * scale;
        final float w = drawRect.width() * scale;
        final float h = drawRect.height() * scale;
        // Skips a quad that lies wholly outside the surface; a quad that only touches an edge
        // counts as outside.
        if (l >= surface.width || t >= surface.height || l + w <= 0 || t + h <= 0) {
            return false;
        }
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        // White, so the default modulate mode shows the texture's colours unchanged.
        gl.glColor4f(1f, 1f, 1f, 1f);
        // Pixels to 0..1 texture coordinates: a rect from 0 to 256 in a 512 texture gives 0 to
        // 0.5.
        final float s0 = textureRect.left / textureSize;
        final float t0 = textureRect.top / textureSize;
        final float s1 = textureRect.right / textureSize;
        final float t1 = textureRect.bottom / textureSize;
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Corner order top left, bottom left, top right, bottom right, the same order as the
        // vertices in drawQuad.
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, floats(s0, t0, s0, t1, s1, t0, s1, t1));
        drawQuad(gl, surface, l, t, w, h);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        return true;
    }

    /**
     * Draws a quad at (l, t) of w x h surface pixels with the current colour and texture.
     */
    public static void drawTextureQuad(@NonNull GL10 gl, @NonNull Size bufferSize,
                                       float l, float t, float w, float h) {
        drawQuad(gl, bufferSize, l, t, w, h);
    }

    private static void drawQuad(@NonNull GL10 gl, @NonNull Size surface,
                                 float l, float t, float w, float h) {
        // Surface pixels to normalized device coordinates, y pointing up.
        final float x0 = l / surface.width * 2f - 1f;
        // Example: with a surface 1000 wide, l = 250 and w = 500 give x0 = -0.5 and x1 = 0.5.
        final float x1 = (l + w) / surface.width * 2f - 1f;
        // Flipped, because surface y grows downward and device y grows upward.
        final float y0 = 1f - t / surface.height * 2f;
        final float y1 = 1f - (t + h) / surface.height * 2f;
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, floats(x0, y0, x0, y1, x1, y0, x1, y1));
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    @NonNull
    private static FloatBuffer floats(float... values) {
        // GL reads client arrays from native memory, so the buffer is direct and in native byte
        // order, 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds the buffer so GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }
}

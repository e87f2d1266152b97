/*
 * Holds the page-curl state that the curl controller sets: which part of the view the mesh covers,
 * the view size, the graphics context and textures, the shadow colour and the current curl line.
 * Every method only assigns fields, so they can be called in any order. flatten and clearTextures
 * return their fields to the empty state.
 */
package jp.welvimex.android.mars.core;

import android.graphics.PointF;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stand-in for the page-curl mesh of the mars renderer: it keeps the state the curl controller
 * sets (layout, size, textures, shadow colour and curl line) so the controller runs; it builds
 * and draws no geometry.
 */
public class CurlMesh {

    /** Which half of the view the mesh covers. */
    public enum Layout {
        CENTER,
        LEFT,
        RIGHT
    }

    /** Subdivisions of the mesh along the curl. */
    public final int divisions;

    @NonNull
    public Layout layout = Layout.CENTER;

    public int width;
    public int height;

    @ColorInt
    public int shadowColor;

    @Nullable
    public GraphicsContext graphicsContext;

    @Nullable
    public TextureContext frontTexture;

    @Nullable
    public TextureContext backTexture;

    @Nullable
    public CurlController.CurlDirection curlDirection;

    /**
     * Owned by the mesh; curl copies the given points into these, so callers may reuse their
     * PointF objects afterwards.
     */
    public final PointF curlSource = new PointF();
    public final PointF curlTarget = new PointF();
    public double curlRadius;

    public CurlMesh(int divisions) {
        this.divisions = divisions;
    }

    /** Sets the layout. */
    public void setLayout(@NonNull Layout layout) {
        this.layout = layout;
    }

    /** The layout. */
    @NonNull
    public Layout getLayout() {
        return layout;
    }

    /** Drops the textures and the graphics context. */
    public void clearTextures() {
        // Only the references are dropped; no method is called on the dropped objects.
        graphicsContext = null;
        frontTexture = null;
        backTexture = null;
    }

    /** Flattens the curl. */
    public void flatten() {
        // A null direction with zero points and zero radius is the flat state that curl leaves
        // again.
        curlDirection = null;
        curlSource.set(0, 0);
        curlTarget.set(0, 0);
        curlRadius = 0;
    }

    /** Sets the size of the view. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setGraphicsContext(@NonNull GraphicsContext context) {
        this.graphicsContext = context;
    }

    /** Sets the colour of the curl's shadow (0 for none). */
    public void setShadowColor(@ColorInt int shadowColor) {
        this.shadowColor = shadowColor;
    }

    /** Shows one texture, flat. */
    public void setTexture(@NonNull TextureContext texture) {
        // Clears the back texture, so a single texture never pairs with a back left over from an
        // earlier curl.
        this.frontTexture = texture;
        this.backTexture = null;
    }

    /** Sets the textures of the front and back of the curled page. */
    public void setTextures(@NonNull TextureContext front, @Nullable TextureContext back) {
        this.frontTexture = front;
        this.backTexture = back;
    }

    /** Curls the page from source towards target, with the given radius (share of the width). */
    public void curl(@NonNull CurlController.CurlDirection direction, @NonNull PointF source,
                  @NonNull PointF target, double radius) {
        this.curlDirection = direction;
        this.curlSource.set(source);
        this.curlTarget.set(target);
        this.curlRadius = radius;
    }
}

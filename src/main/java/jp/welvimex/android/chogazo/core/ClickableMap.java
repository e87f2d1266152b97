/*
 * Hit-tests the link areas of a page. Shape strings are parsed and scaled into flat float arrays,
 * one list per anchor, and a point query walks the anchors in the order they were added, stopping
 * at the first one that has any shape containing the point. Each anchor carries an in-book path,
 * an outside URI, or both, exactly as passed to its constructor. Every shape must be added before
 * the query; parse failures surface as IllegalArgumentException.
 */
package jp.welvimex.android.chogazo.core;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The link areas of a page, in page pixels: each anchor leads to a place in the book or to an
 * outside URI and covers one or more rectangles, circles or polygons.
 */
public class ClickableMap {

    /**
     * Insertion order matters: where shapes overlap, the anchor added earlier wins the hit test.
     */
    public final ArrayList<Anchor> anchors = new ArrayList<>();

    public void addAnchor(@NonNull Anchor anchor) {
        anchors.add(anchor);
    }

    public int getAnchorCount() {
        return anchors.size();
    }

    @NonNull
    public List<Anchor> getAnchors() {
        // This is a read-only view, not a copy, so later additions show up in it.
        return Collections.unmodifiableList(anchors);
    }

    /**
     * Returns the first anchor (in the order added) whose shapes contain the point, or null.
     */
    @Nullable
    public HitTestResult hitTest(float x, float y) {
        for (Anchor anchor : anchors) {
            if (anchor.contains(x, y)) {
                return new HitTestResult(anchor);
            }
        }
        // Also reached when the map has no anchors at all.
        return null;
    }

    /** The anchor found under a point. */
    public static class HitTestResult {

        public final Anchor anchor;

        public HitTestResult(@NonNull Anchor anchor) {
            this.anchor = anchor;
        }

        /** The outside URI of the link, or null for a link inside the book. */
        @Nullable
        public Uri getUri() {
            return anchor.uri;
        }

        /** The place inside the book the link leads to, or null for an outside link. */
        @Nullable
        public String getInternalPath() {
            return anchor.internalPath;
        }
    }

    /** One link with its shapes. */
    public static class Anchor {

        @Nullable
        public final String internalPath;

        @Nullable
        public final Uri uri;

        /** Each shape as {type, values...}: rect x y w h, circle cx cy r, polygon x0 y0 x1 y1 … */
        public final ArrayList<float[]> shapes = new ArrayList<>();

        /**
         * Type tags live in slot 0 of each shape's float array; small whole numbers are exact in
         * float, so the == checks in contains are reliable.
         */
        private static final float RECT = 0;
        private static final float CIRCLE = 1;
        private static final float POLYGON = 2;

        public Anchor(@Nullable String internalPath, @Nullable Uri uri) {
            this.internalPath = internalPath;
            this.uri = uri;
        }

        public int getShapeCount() {
            return shapes.size();
        }

        /**
         * @throws IllegalArgumentException when the width or height is not positive
         */
        public void addRect(float x, float y, float width, float height) {
            // Written as negated comparisons so that NaN, for which every comparison is false, is
            // rejected too.
            if (!(width > 0) || !(height > 0)) {
                throw new IllegalArgumentException("width=" + width + ", height=" + height);
            }
            shapes.add(new float[] {RECT, x, y, width, height});
        }

        public void addRectFromStrings(@Nullable String x, @Nullable String y,
                                       @Nullable String width, @Nullable String height,
                                       float scale) {
            // Scaling happens before addRect checks the values, so a zero or negative scale
            // rejects every rect; for example, width "10px" at scale 2 becomes 20.
            addRect(parse(x) * scale, parse(y) * scale, parse(width) * scale,
                    parse(height) * scale);
        }

        public void addCircleFromStrings(@Nullable String cx, @Nullable String cy,
                                         @Nullable String r, float scale) {
            float radius = parse(r) * scale;
            // Same NaN-rejecting form as addRect; the centre is not range-checked.
            if (!(radius > 0)) {
                throw new IllegalArgumentException("r=" + r);
            }
            shapes.add(new float[] {CIRCLE, parse(cx) * scale, parse(cy) * scale, radius});
        }

        /**
         * Reads SVG polygon points ("x,y x,y …", commas or spaces); at least three points.
         */
        public void addPolygonFromString(@Nullable String points, float scale) {
            if (points == null) {
                throw new IllegalArgumentException("points is null");
            }
            // Trimming first keeps leading spaces from producing an empty first token; for
            // example, "0,0 10,0 10,10" splits into six values, which is three points.
            String[] values = points.trim().split("[\\s,]+");
            // An odd count would leave an x without its y, and fewer than six values means fewer
            // than three vertices.
            if (values.length < 6 || values.length % 2 != 0) {
                throw new IllegalArgumentException("points=" + points);
            }
            // The extra slot holds the type tag, so vertex k sits at indices 1+2k and 2+2k.
            float[] shape = new float[values.length + 1];
            shape[0] = POLYGON;
            for (int i = 0; i < values.length; i++) {
                shape[i + 1] = parse(values[i]) * scale;
            }
            shapes.add(shape);
        }

        public boolean contains(float x, float y) {
            for (float[] s : shapes) {
                if (s[0] == RECT) {
                    // The test is half-open: a rect at 0,0 sized 10×10 contains x=0 but not x=10.
                    if (x >= s[1] && x < s[1] + s[3] && y >= s[2] && y < s[2] + s[4]) {
                        return true;
                    }
                } else if (s[0] == CIRCLE) {
                    float dx = x - s[1];
                    float dy = y - s[2];
                    // Squared distances are compared to avoid a square root; points on the rim
                    // count as inside.
                    if (dx * dx + dy * dy <= s[3] * s[3]) {
                        return true;
                    }
                } else if (polygonContains(s, x, y)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean polygonContains(float[] s, float x, float y) {
            boolean inside = false;
            int n = (s.length - 1) / 2;
            // Even-odd ray casting: j trails i, so each edge (j,i) is visited once, including the
            // closing edge from the last vertex to the first.
            for (int i = 0, j = n - 1; i < n; j = i++) {
                float xi = s[1 + i * 2];
                float yi = s[2 + i * 2];
                float xj = s[1 + j * 2];
                float yj = s[2 + j * 2];
                // The first test requires the edge to straddle the horizontal line through y,
                // which also keeps yj-yi nonzero; the second counts the crossing only when it lies
                // to the right of the point.
                if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                    inside = !inside;
                }
            }
            return inside;
        }

        private static float parse(@Nullable String value) {
            if (value == null) {
                throw new IllegalArgumentException("missing value");
            }
            try {
                // Only a trailing "px" is stripped; other units fail and are rethrown as
                // IllegalArgumentException, so callers handle a single exception type.
                return Float.parseFloat(value.trim().replaceAll("px$", ""));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(value, e);
            }
        }
    }
}

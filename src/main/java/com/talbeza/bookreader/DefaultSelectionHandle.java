package com.talbeza.bookreader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

/**
 * Provides default rendering of a {@link SelectionHandle}.
 */

public class DefaultSelectionHandle implements SelectionHandle {
    /**
     * Defines handle types. The handle type specifies shape of the handle.
     */
    public enum Type {
        /**
         * The handle indicates start of a selection.
         */
        START,

        /**
         * The handle indicates end of a selection.
         */
        END,
    }
    public final @NonNull Type          mType;
    public final          Drawable      mCircle;
    public final          Drawable      mLine;
    public final @NonNull SelectionHandleView mView;

    /**
     * Creates an instance.
     *
     * @param view {@link SelectionHandleView} which tries to show this handle.
     * @param type Type of this handle.
     */
    public DefaultSelectionHandle(@NonNull SelectionHandleView view, @NonNull Type type) {
        super();

        mView = view;
        mType = type;

        Context context = view.getContext();
        Resources resources = context.getResources();
        String name = context.getPackageName();

        // Looks up the drawables by name; a missing one is simply not drawn.
        mCircle = tryGetDrawable(resources,
                resources.getIdentifier(getCircleName(mType), "drawable", name));
        // The line drawable is shared by both handle types; only the circle resource depends on
        // START or END.
        mLine = tryGetDrawable(resources,
                resources.getIdentifier("publus_select_handle_line", "drawable", name));
    }

    /**
     * Callers must ensure mCircle is non-null, because this method reads its intrinsic size
     * without a check.
     */
    private Rect computeCircleBounds(SelectionHandleParameters params) {
        RectF rect = params.getCharacterPosition();
        Rect bounds = new Rect(0, 0, mCircle.getIntrinsicWidth(), mCircle.getIntrinsicHeight());
        // In left-to-right text the circle hangs below the character and is centred horizontally
        // on its left edge for START and its right edge for END. Other directions put START to the
        // right of the top edge and END to the left, both centred vertically.
        if (params.getTextDirection() == TextDirection.LEFT_TO_RIGHT) {
            bounds.offsetTo(
                    Math.round(mType == Type.END ? rect.right : rect.left),
                    Math.round(rect.bottom));
            bounds.offset(-bounds.width() / 2, 0);
        } else if (mType == Type.START) {
            bounds.offsetTo(
                    Math.round(rect.right),
                    Math.round(rect.top));
            bounds.offset(0, -bounds.height() / 2);
        } else {
            bounds.offsetTo(
                    Math.round(rect.left),
                    Math.round(rect.top));
            bounds.offset(-bounds.width(), -bounds.height() / 2);
        }
        return bounds;
    }

    /**
     * The line is reduced to a zero-width (or zero-height) edge of the character on the handle's
     * side, then widened by about one dp so it can be seen.
     */
    private Rect computeLineBounds(SelectionHandleParameters params) {
        RectF rect = params.getCharacterPosition();
        Rect bounds = new Rect(
                Math.round(rect.left),
                Math.round(rect.top),
                Math.round(rect.right),
                Math.round(rect.bottom));

        Resources resources = mView.getContext().getResources();
        float density = resources.getDisplayMetrics().density;

        TextDirection direction = params.getTextDirection();
        if (direction == TextDirection.LEFT_TO_RIGHT) {
            switch (mType) {
            case START:
                bounds.right = bounds.left;
                break;

            case END:
                bounds.left = bounds.right;
                break;
            }
            // Example: at density 2.0 the inset is -2, giving a 4px wide line centred on the edge.
            bounds.inset(-(int) density, 0);

            if (mCircle != null) {
                // Extends the line by one-eighth of the circle's height at each end so it reaches
                // into the circle.
                bounds.inset(0, -mCircle.getIntrinsicHeight() / 8);
            }
        } else if (direction == TextDirection.TOP_TO_BOTTOM) {
            switch (mType) {
            case START:
                bounds.bottom = bounds.top;
                break;

            case END:
                bounds.top = bounds.bottom;
                break;
            }
            bounds.inset(0, -(int) density);

            if (mCircle != null) {
                bounds.inset(-mCircle.getIntrinsicWidth() / 8, 0);
            }
        } else {
            // Only the two text directions handled above are supported; any other value fails
            // loudly here.
            throw new AssertionError();
        }

        return bounds;
    }

    private void drawCircle(@NonNull Canvas canvas, @NonNull SelectionHandleParameters params) {
        if (mCircle == null) {
            return;
        }

        Rect bounds = computeCircleBounds(params);
        mCircle.setBounds(bounds);
        mCircle.draw(canvas);
    }

    private void drawLine(@NonNull Canvas canvas, @NonNull SelectionHandleParameters params) {

        if (mLine == null) {
            return;
        }

        Rect bounds = computeLineBounds(params);
        mLine.setBounds(bounds);
        mLine.draw(canvas);
    }

    public static String getCircleName(Type type) {
        switch (type) {
        case START:
            return "publus_select_handle_start";

        case END:
            return "publus_select_handle_end";

        // Reached only if a new Type constant is added without a matching resource name.
        default:
            throw new AssertionError();
        }
    }

    /**
     * Returns null when the resource is missing; an id of 0 from getIdentifier also fails the
     * lookup and lands here.
     */
    public static Drawable tryGetDrawable(Resources resources, int id) {
        try {
            return resources.getDrawable(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * @see SelectionHandle#draw(Canvas, SelectionHandleParameters)
     */
    @Override
    public void draw(@NonNull Canvas canvas, @NonNull SelectionHandleParameters params) {
        // The line is drawn first so the circle is painted over its end.
        drawLine(canvas, params);
        drawCircle(canvas, params);
    }

    /**
     * @see SelectionHandle#hitTest(PointF, SelectionHandleParameters)
     */
    @Override
    public boolean hitTest(@NonNull PointF point, @NonNull SelectionHandleParameters params) {
        // Only the circle can be hit, so a handle without a circle drawable can never be grabbed.
        if (mCircle == null) {
            return false;
        }

        Rect bounds = computeCircleBounds(params);
        // Truncating the coordinates to int can shift a touch that falls exactly on an edge by up
        // to one pixel.
        return bounds.contains((int) point.x, (int) point.y);
    }

}

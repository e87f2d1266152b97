/*
 * Drives a page-curl effect from touch input and timed animations. An inner gesture detector turns
 * scrolls into curl points on a curl mesh. Flings, finger release and animate each start an
 * animation that moves the curl in a straight line between positions. Positions are normalized: x
 * runs from -1 at the left to 1 at the right, and y from 1 at the top to -1 at the bottom. A
 * listener may refuse a start, an attach or a curl, and is told of attach, detach, each new curl
 * point and each reset of an active curl. triggerDirection, startTime and duration describe the
 * running animation, and advance resets them once it has ended.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CurlController {
    /**
     * Translucent white shadow used on the curl mesh only in EDGE mode; CENTER mode sets the
     * shadow color to 0.
     */
    public static final int SHADOW_COLOR = Color.argb(0xE6, 0xFF, 0xFF, 0xFF);

    public final ViewerCore viewer;
    public final CurlEventListener listener;
    public final CurlGestureDetector gestureDetector;
    public final CurlMesh flatMesh = new CurlMesh(1);
    public final CurlMesh leftMesh = new CurlMesh(1);
    public final CurlMesh rightMesh = new CurlMesh(1);
    public final CurlMesh curlMesh = new CurlMesh(12);
    /**
     * Last source and target passed to the curl mesh by setCurlPoints; getCurlRatio reads
     * startPoint.x, and a new animation may start from startPoint and continue with endPoint as
     * its target vector.
     */
    public final PointF startPoint = new PointF();
    public final PointF endPoint = new PointF();
    /**
     * Endpoints of the straight-line animation; advance interpolates currentPos between them and
     * passes currentSpeed unchanged as the curl target.
     */
    public final PointF startPos = new PointF();
    public final PointF endPos = new PointF();
    public final PointF currentPos = new PointF();
    public final PointF currentSpeed = new PointF();

    public CurlDirection direction = CurlDirection.RIGHT_TO_LEFT;
    public int width;
    public int height;
    /**
     * Null until the constructor's setMode call, so that call always runs its body.
     */
    public CurlMode mode;
    /**
     * Direction of the running or finished animation, null when idle; it or an active scroll
     * direction marks a curl in progress for reset and applyTextures.
     */
    public PhysicalDirection triggerDirection;
    /**
     * Threshold compared with getCurlRatio on release: at or below it the curl springs back
     * instead of completing.
     */
    public float progress;
    /**
     * Zero in startTime or duration means no animation, as isAnimating checks.
     */
    public long startTime;
    public int duration;

    public CurlController(@NonNull Context context, @NonNull ViewerCore viewer, @NonNull CurlEventListener listener) {
        this.viewer = viewer;
        this.listener = listener;
        gestureDetector = new CurlGestureDetector(context.getApplicationContext());
        leftMesh.setLayout(CurlMesh.Layout.LEFT);
        rightMesh.setLayout(CurlMesh.Layout.RIGHT);
        setMode(CurlMode.EDGE);
    }

    public void resetMeshes() {
        flatMesh.clearTextures();
        leftMesh.clearTextures();
        rightMesh.clearTextures();
        curlMesh.clearTextures();
    }

    public void reset() {
        // Notifies the listener only when a curl was in progress, so resetting an idle controller
        // stays silent.
        if (triggerDirection != null || gestureDetector.getScrollDirection() != null) {
            listener.onCurlStart();
        }
        triggerDirection = null;
        startTime = 0;
        duration = 0;
        startPoint.set(0, 0);
        endPoint.set(0, 0);
        curlMesh.flatten();
        // Deactivates the gesture, so later scroll and fling events of the same touch are ignored
        // until the next down.
        gestureDetector.resetState();
    }

    public void setProgress(@FloatRange(from = 0, fromInclusive = false, to = 1, toInclusive = false) float progress) {
        this.progress = progress;
    }

    @NonNull
    public final CurlDirection getCurlDirection() {
        // In CENTER mode the side follows the layout chosen by requestAttach; any other layout,
        // such as the centered one left by EDGE mode, throws, so CENTER mode needs an attach
        // first.
        if (mode == CurlMode.EDGE) {
            return direction;
        }
        switch (curlMesh.getLayout()) {
            case LEFT:  return CurlDirection.LEFT_TO_RIGHT;
            case RIGHT: return CurlDirection.RIGHT_TO_LEFT;
            default:    throw new IllegalStateException();
        }
    }

    public boolean isAnimating() {
        // Example: startTime 1000 and duration 250 give true until the clock reaches 1250, which
        // is how advance detects the end.
        return triggerDirection != null
                && startTime != 0
                && duration != 0
                && System.currentTimeMillis() - startTime < duration;
    }

    public float getCurlRatio() {
        // The live scroll direction wins over the animation direction; with neither, the ratio is
        // 0.
        PhysicalDirection adjustedDirection = gestureDetector.getScrollDirection();
        if (adjustedDirection == null) {
            adjustedDirection = triggerDirection;
        }
        if (adjustedDirection == null) {
            return 0;
        }
        // Example in EDGE mode with startPoint.x 0.2: LEFT gives 0.6 and RIGHT gives 0.4. CENTER
        // mode spans half the width, so nothing is halved: LEFT with x -0.5 gives 0.5.
        switch (adjustedDirection) {
            case LEFT:
                if (mode == CurlMode.EDGE) {
                    return (startPoint.x + 1) / 2;
                }
                return startPoint.x + 1;
            case RIGHT:
                if (mode == CurlMode.EDGE) {
                    return -((startPoint.x - 1) / 2);
                }
                return -(startPoint.x - 1);
            default:
                throw new IllegalStateException("direction=" + adjustedDirection);
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        flatMesh.setSize(width, height);
        leftMesh.setSize(width, height);
        rightMesh.setSize(width, height);
        curlMesh.setSize(width, height);
    }

    public void initGraphics(@NonNull GraphicsContext context) {
        flatMesh.setGraphicsContext(context);
        leftMesh.setGraphicsContext(context);
        rightMesh.setGraphicsContext(context);
        curlMesh.setGraphicsContext(context);
    }

    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Returns false until setSize gives a non-empty size, and while an animation runs, so a
        // touch cannot disturb it.
        if (width < 1 || height < 1 || isAnimating()) {
            return false;
        }
        // The detector runs first, and a fling that starts an animation clears its state, so
        // resolveDirection below returns null and the same release starts nothing more.
        gestureDetector.onTouch(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                PhysicalDirection direction = gestureDetector.resolveDirection();
                if (direction != null) {
                    // attach is true only when the curl passed the threshold in its scroll
                    // direction; otherwise the opposite direction animates from the current curl
                    // point and springs the page back.
                    startCurlAnimation(direction, 250, direction == gestureDetector.getScrollDirection(), CurlTriggerType.TOUCH_CANCEL);
                }
                break;
        }
        return true;
    }

    public void setMode(@NonNull CurlMode mode) {
        if (mode == this.mode) {
            return;
        }
        this.mode = mode;
        if (mode == CurlMode.EDGE) {
            // EDGE always uses a centered mesh layout; in CENTER mode requestAttach picks the
            // layout for each gesture.
            curlMesh.setLayout(CurlMesh.Layout.CENTER);
            curlMesh.setShadowColor(SHADOW_COLOR);
        } else {
            curlMesh.setShadowColor(0);
        }
        reset();
    }

    public void setDirection(@NonNull CurlDirection direction) {
        this.direction = direction;
    }

    /**
     * With right-to-left reading the left texture stays flat and the right one is curled or placed
     * on the right mesh, and the reverse otherwise; in CENTER mode the curl mesh gets both pages
     * as front and back, ordered by its layout.
     */
    public void bindTextures(@NonNull TextureContext left, @NonNull TextureContext right) {
        if (mode == CurlMode.CENTER) {
            if (viewer.isRightToLeft()) {
                flatMesh.setTexture(left);
                applyTextures(rightMesh, right, null);
            } else {
                flatMesh.setTexture(right);
                applyTextures(leftMesh, left, null);
            }
            switch (curlMesh.getLayout()) {
                // A layout other than LEFT or RIGHT matches no case and leaves the curl mesh
                // textures unchanged.
                case LEFT  : applyTextures(curlMesh, right, left); break;
                case RIGHT : applyTextures(curlMesh, left, right); break;
            }
        } else {
            if (viewer.isRightToLeft()) {
                flatMesh.setTexture(left);
                applyTextures(curlMesh, right, null);
            } else {
                flatMesh.setTexture(right);
                applyTextures(curlMesh, left, null);
            }
        }
    }

    public final void applyTextures(@NonNull CurlMesh target,
                               @NonNull TextureContext front,
                               @Nullable TextureContext back) {
        // Textures change only while a curl is triggered or scrolled, unlike the flat mesh texture
        // that bindTextures always sets.
        if (triggerDirection != null || gestureDetector.getScrollDirection() != null) {
            target.setTextures(front, back);
        }
    }

    /**
     * Each call computes one frame; after the end it resets a triggered curl and returns false.
     */
    public boolean advance() {
        if (!isAnimating()) {
            if (triggerDirection != null) {
                reset();
            }
            return false;
        }
        // Example: 125 ms into a 250 ms animation from x -1 to x 1 gives ratio 0.5 and
        // currentPos.x 0; a late frame is capped at ratio 1.
        float ratio = (float)(System.currentTimeMillis() - startTime) / duration;
        if (ratio > 1) ratio = 1;
        final float xDiff = endPos.x - startPos.x;
        final float yDiff = endPos.y - startPos.y;
        currentPos.set(startPos.x + xDiff * ratio, startPos.y + yDiff * ratio);
        setCurlPoints(currentPos, currentSpeed);
        return true;
    }

    public boolean animate(@NonNull PhysicalDirection direction,
                    @IntRange(from = 1) int duration) {
        // Always attaches, so the curl starts from the page edge unless a scroll in the same
        // direction is active.
        return startCurlAnimation(direction, duration, true, CurlTriggerType.API);
    }

    /**
     * With width 1000, x 0 maps to -1, 500 to 0 and 1000 to 1.
     */
    public final float normalizeX(float x) { return -1 + 2 * x / width; }

    /**
     * Flips y: with height 600, y 0 maps to 1, 100 to about 0.667 and 600 to -1.
     */
    private float normalizeY(float y) { return 1 - 2 * y / height; }

    public final boolean startCurlAnimation(@NonNull PhysicalDirection direction,
                                       @IntRange(from = 1) int duration,
                                       boolean attach,
                                       @NonNull CurlTriggerType type) {
        if (duration < 1) {
            throw new IllegalArgumentException("duration=" + duration);
        }
        if (isAnimating()) {
            return false;
        }
        if (!listener.canStart(direction, type)) {
            return false;
        }
        // Without an active scroll nothing is attached yet, so attaching is requested here; an
        // active scroll already attached in onScroll.
        if (!gestureDetector.hasDirection() && !requestAttach(direction, type)) {
            return false;
        }
        triggerDirection = direction;
        startTime = System.currentTimeMillis();

        if (attach && direction != gestureDetector.getScrollDirection()) {
            // A curl started from the edge begins at x -1 for LEFT or x 1 for RIGHT, a sixth of
            // the height from the top (y about 0.667).
            startPos.set(
                    normalizeX(direction == PhysicalDirection.LEFT ? 0 : width),
                    normalizeY(height / 6f));
        } else {
            startPos.set(startPoint);
        }
        if (mode == CurlMode.CENTER) {
            // In CENTER mode the target x is the spine at 0 or the outer edge of the curl's half.
            float endX;
            if (getCurlDirection() == CurlDirection.RIGHT_TO_LEFT) {
                endX = direction == PhysicalDirection.RIGHT ? 0 : 1;
            } else {
                endX = direction == PhysicalDirection.RIGHT ? -1 : 0;
            }
            endPos.set(endX, endPos.y);
        } else {
            // EDGE mode crosses to the opposite edge at the same height: LEFT ends at x 1, RIGHT
            // at x -1.
            endPos.set(
                    normalizeX(direction == PhysicalDirection.LEFT ? width : 0),
                    startPos.y);
        }

        if (gestureDetector.hasDirection()) {
            // A live scroll hands over its last delta so the fold keeps its shape; otherwise a
            // small upward vector is used.
            currentSpeed.set(endPoint);
        } else {
            currentSpeed.set(0, 0.03f);
        }

        PhysicalDirection currentDir = startPos.x > endPos.x
                ? PhysicalDirection.LEFT
                : PhysicalDirection.RIGHT;
        // Normalized x the curl travels to; the duration scales with the remaining distance
        int directionMultiplier;
        if (mode != CurlMode.EDGE) {
            if (getCurlDirection() == CurlDirection.RIGHT_TO_LEFT) {
                directionMultiplier = currentDir == PhysicalDirection.RIGHT ? 1 : 0;
            } else {
                directionMultiplier = currentDir == PhysicalDirection.RIGHT ? 0 : -1;
            }
        } else {
            directionMultiplier = currentDir == PhysicalDirection.RIGHT ? 1 : -1;
        }
        // Example in EDGE mode: from x -1 toward 1 gives (1 + 1) / 2 = 1 and the full 250 ms,
        // while from 0.5 it gives 0.25 and 62 ms. A curl already at its target gets duration 0, so
        // advance below resets it at once.
        double remainingPercentage = (directionMultiplier - startPos.x) / (mode == CurlMode.EDGE ? 2 : 1);
        this.duration = (int) (Math.abs(remainingPercentage) * duration);
        if (attach) {
            // A refusal undoes the trigger through reset.
            if (!listener.canCurl(direction)) {
                reset();
                return false;
            }
            listener.onAttach(direction == PhysicalDirection.LEFT
                    ? MarsCompositor.AttachMode.DUAL_LEFT
                    : MarsCompositor.AttachMode.DUAL_RIGHT);
        }
        // Draws the first frame at once, then clears the detector so the rest of this touch cannot
        // move the curl.
        advance();
        gestureDetector.resetState();
        listener.onDetach(direction);
        return true;
    }

    /**
     * Records the points for getCurlRatio and any following animation, then rebuilds the curl mesh
     * and notifies the listener on every call.
     */
    public final void setCurlPoints(@NonNull PointF source, @NonNull PointF target) {
        startPoint.set(source.x, source.y);
        endPoint.set(target.x, target.y);
        curlMesh.curl(getCurlDirection(), source, target, 0.13333333333333333);
        listener.onCurlEnd();
    }

    public final boolean requestAttach(@NonNull PhysicalDirection direction, @NonNull CurlTriggerType type) {
        if (!listener.canAttach(direction, type)) {
            return false;
        }
        // In EDGE mode the layout stays centered.
        if (mode == CurlMode.CENTER) {
            curlMesh.setLayout(direction == PhysicalDirection.LEFT ? CurlMesh.Layout.LEFT : CurlMesh.Layout.RIGHT);
        }
        return true;
    }

    enum CurlMode {
        EDGE,
        CENTER,
    }

    /**
     * For an accepted animation the calls run canStart, then canAttach if no scroll is attached,
     * then canCurl and onAttach when attaching, then onDetach.
     */
    interface CurlEventListener {

        boolean canStart(@NonNull PhysicalDirection direction, @NonNull CurlTriggerType type);

        boolean canAttach(@NonNull PhysicalDirection direction, @NonNull CurlTriggerType type);

        void onCurlStart();

        void onCurlEnd();

        boolean canCurl(@NonNull PhysicalDirection direction);

        void onAttach(@NonNull MarsCompositor.AttachMode mode);

        void onDetach(@NonNull PhysicalDirection direction);
    }

    enum CurlDirection {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT,
    }

    /**
     * Marks the source of a request: animate, the first scroll of a touch, a fling, or a finger
     * release or cancel.
     */
    enum CurlTriggerType {
        API,
        SCROLL,
        FLING,
        TOUCH_CANCEL,
    }

    /**
     * A touch becomes active on down and attaches on its first accepted scroll; resetState
     * deactivates it once an animation starts or the controller resets.
     */
    private class CurlGestureDetector extends GestureDetector.SimpleOnGestureListener {
        public final PointF downPoint = new PointF();
        public final PointF offsetPoint = new PointF();
        public final PointF deltaPoint = new PointF();
        public final GestureDetector detector;
        public final int maxFlingVelocity;

        /**
         * Both stay null until the first accepted scroll; reversed records whether that scroll
         * moved the finger downward and fixes the sign of the vertical delta for the rest of the
         * touch.
         */
        public PhysicalDirection scrollDirection;
        public Boolean reversed;
        public boolean active;

        public CurlGestureDetector(@NonNull Context context) {
            detector = new GestureDetector(context, this);
            maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        }

        public boolean onTouch(@NonNull MotionEvent event) {
            return detector.onTouchEvent(event);
        }

        @Nullable
        public PhysicalDirection getScrollDirection() {
            return scrollDirection;
        }

        @Nullable
        public PhysicalDirection resolveDirection() {
            if (!hasDirection()) {
                return null;
            }
            if (isPastThreshold()) {
                return scrollDirection;
            }
            // Below the threshold the opposite direction is returned, so release springs the curl
            // back.
            return scrollDirection == PhysicalDirection.LEFT
                    ? PhysicalDirection.RIGHT
                    : PhysicalDirection.LEFT;
        }

        public boolean hasDirection() {
            return active && scrollDirection != null;
        }

        public boolean isPastThreshold() {
            // Example: with progress 0.5, a ratio of 0.6 counts as past and completes the curl.
            return !hasDirection() || getCurlRatio() > progress;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            downPoint.set(normalizeX(e.getX()), normalizeY(e.getY()));
            deltaPoint.set(0, 0);
            scrollDirection = null;
            reversed = null;
            active = true;
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings slower than a tenth of the maximum fling velocity are ignored: with a maximum
            // of 8000 px/s, 700 px/s is dropped.
            if (!active || Math.abs(velocityX) / maxFlingVelocity < 0.1) {
                return true;
            }
            // A finger moving right (positive velocityX) maps to LEFT, as negative distanceX does
            // in onScroll.
            PhysicalDirection direction = velocityX > 0
                    ? PhysicalDirection.LEFT
                    : PhysicalDirection.RIGHT;
            // A fling attaches unless it opposes an active scroll; then it animates back from the
            // current curl point.
            startCurlAnimation(direction, 250, scrollDirection == null || direction == scrollDirection, CurlTriggerType.FLING);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!active) {
                return true;
            }
            if (reversed == null) {
                // GestureDetector gives distanceX as previous minus current, so a finger moving
                // right yields a negative value and LEFT.
                PhysicalDirection direction = distanceX < 0 ? PhysicalDirection.LEFT : PhysicalDirection.RIGHT;
                // A refused attach leaves reversed null, so the next scroll asks again.
                if (requestAttach(direction, CurlTriggerType.SCROLL)) {
                    listener.onAttach(direction == PhysicalDirection.LEFT
                            ? MarsCompositor.AttachMode.DUAL_LEFT
                            : MarsCompositor.AttachMode.DUAL_RIGHT);
                    scrollDirection = direction;
                    reversed = distanceY < 0;
                    // The curl starts on the edge being pulled, at the finger's height.
                    offsetPoint.set(normalizeX(direction == PhysicalDirection.LEFT ? 0 : width), downPoint.y);
                } else {
                    return true;
                }
            }
            // Moves the curl point by twice the finger's normalized movement: normalizeX(width/2 -
            // 2dX) equals -4dX/width, so width 1000 and distanceX -10 add 0.04.
            offsetPoint.offset(
                    normalizeX(width / 2f - distanceX * 2),
                    normalizeY(height / 2f - distanceY * 2));
            // Total finger movement since down, used as the curl target vector.
            deltaPoint.set(
                    normalizeX(e2.getX()) - downPoint.x,
                    normalizeY(e2.getY()) - downPoint.y);
            // The position is held to the mode's range; the delta only to -1..1.
            clampPointToMode(offsetPoint);
            clampPoint(deltaPoint);
            // Keep the vertical delta away from zero, on the side of the initial scroll
            if (reversed && deltaPoint.y > -0.000001f) {
                deltaPoint.y = -0.000001f;
            } else if (!reversed && deltaPoint.y < 0.000001f) {
                deltaPoint.y = 0.000001f;
            }
            setCurlPoints(offsetPoint, deltaPoint);
            return true;
        }

        public void resetState() {
            scrollDirection = null;
            reversed = null;
            active = false;
        }
    }

    /**
     * EDGE allows x in -1..1; CENTER allows 0..1 for right-to-left and -1..0 for left-to-right,
     * keeping the curl on its half. y always stays in -1..1.
     */
    private void clampPointToMode(@NonNull PointF point) {
        CurlController.CurlDirection direction = getCurlDirection();
        float lowerBound = -1, upperBound;
        if (mode == CurlController.CurlMode.EDGE) {
            upperBound = lowerBound + 2;
        } else if (direction == CurlController.CurlDirection.RIGHT_TO_LEFT) {
            upperBound = lowerBound + 2;
            lowerBound = 0;
        } else {
            upperBound = lowerBound + 1;
        }
        if (point.x < lowerBound) {
            point.x = lowerBound;
        } else if (point.x > upperBound) {
            point.x = upperBound;
        }
        if (point.y < -1) {
            point.y = -1;
        } else if (point.y > 1) {
            point.y = 1;
        }
    }

    /**
     * Clips each coordinate independently, so clipping one axis changes the vector's direction.
     */
    private static void clampPoint(@NonNull PointF point) {
        if (point.x < -1) {
            point.x = -1;
        } else if (point.x > 1) {
            point.x = 1;
        }
        if (point.y < -1) {
            point.y = -1;
        } else if (point.y > 1) {
            point.y = 1;
        }
    }
}

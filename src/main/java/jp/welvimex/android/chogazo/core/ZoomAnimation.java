/*
 * Animates a zoom change on a BookView around a focus point. zoomTo picks one of two Animator
 * implementations. In scroll-transition mode, a single step rescales and re-offsets the pager at
 * once. Otherwise, a frame-by-frame animator steps scale and position toward a precomputed target
 * and reposts itself on the view's animation queue. The animator field holds the current instance,
 * zoomTo refuses to start while isAnimating is true, and each animator clears the field when it
 * finishes or aborts.
 */
package jp.welvimex.android.chogazo.core;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ZoomAnimation {
    private interface Animator extends Runnable {
        void cancel();

        boolean isRunning();
    }

    @NonNull
    public final BookView view;

    @Nullable
    public Animator animator;

    public ZoomAnimation(@NonNull BookView view) {
        this.view = view;
    }

    /**
     * Returns false without starting when a zoom is running or the pager is missing or still
     * moving; otherwise it runs the first step at once and returns true.
     */
    public boolean zoomTo(float x, float y, float targetScale, boolean zoomIn) {
        if (isAnimating()) {
            return false;
        }

        BookPager pager = view.getPager();
        if (pager == null || !pager.isSettled()) {
            return false;
        }

        if (view.isScrollTransition()) {
            animator = new ContinuousSheetZoomAnimator(pager, x, y, targetScale, zoomIn);
        } else {
            synchronized (BookPager.lock) {
                animator = new ContentZoomAnimator(pager, x, y, targetScale, zoomIn);
            }
        }
        animator.run();
        return true;
    }

    public boolean isAnimating() {
        // A ContinuousSheetZoomAnimator always reports false here, since it finishes inside its
        // single run.
        return animator != null && animator.isRunning();
    }

    public void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    private class ContentZoomAnimator implements Animator {
        /**
         * Time budget per animation; each frame subtracts duration from it, so the frame count is
         * DURATION / duration.
         */
        private static final float DURATION = 300;

        @NonNull
        public final BookPager pager;
        public final float startX;
        public final float startY;
        public final float targetX;
        public final float targetY;
        public final float ratioX;
        public final float ratioY;
        public final float targetScale;
        public final float scaleStep;
        public final float duration;
        public float currentTime;
        public float currentX;
        public float currentY;
        public float currentScale;
        public boolean cancelled;

        public ContentZoomAnimator(
                @NonNull BookPager pager,
                float targetX, float targetY,
                float targetScale, boolean zoomIn) {
            this.pager = pager;

            // NOTE: Avoid side effect of mutable object.
            float scale = pager.getCurrentSheetOffset();
            float sheetLeft = pager.getCurrentSheetLeft();
            float sheetTop = pager.getCurrentSheetTop();
            float sheetMinScale = pager.getCurrentMinScale();
            float sheetBound = pager.getCurrentSheetBound();
            float viewWidth = view.getWidth();
            float viewHeight = view.getHeight();

            startX = pager.getCurrentSheetLeft();
            startY = pager.getCurrentSheetTop();
            // The target scale is set on the pager for a moment, so the clamps and the min-scale
            // and bound values read below reflect the zoomed state; the start scale is put back
            // once the targets are known.
            pager.setScale(targetScale);
            this.targetX = pager.clampCurrentX(viewWidth / 2.0f
                    + (sheetLeft - targetX) * (targetScale / scale));
            this.targetY = pager.clampCurrentSheetX(viewHeight / 2.0f
                    + (sheetTop - targetY) * (targetScale / scale));
            float currentX = sheetLeft - this.targetX;
            float restX = viewWidth - sheetMinScale
                    - sheetLeft - (viewWidth - pager.getCurrentMinScale() - this.targetX);
            float currentY = sheetTop - this.targetY;
            float restY = viewHeight - sheetBound
                    - sheetTop - (viewHeight - pager.getCurrentSheetBound() - this.targetY);
            // ratio = current / (rest + current), falling back to 1 when the sum is zero to avoid
            // dividing by zero; each frame multiplies the change in getCurrentMinScale by ratioX,
            // and the change in the bound by ratioY, to move the position.
            if (restX + currentX == 0) {
                ratioX = 1.0f;
            } else {
                ratioX = currentX / (restX + currentX);
            }
            if (restY + currentY == 0) {
                ratioY = 1.0f;
            } else {
                ratioY = currentY / (restY + currentY);
            }

            // NOTE: Restore side effect.
            pager.scrollCurrentSheet(this.targetX, this.targetY, targetScale, scale < targetScale);
            pager.setScale(scale);

            this.targetScale = targetScale;
            // Example: start 1.0 and target 2.0 give a step of 0.1 per frame.
            this.scaleStep = (this.targetScale - scale) / 10;
            // Zooming in takes 30 per frame, so 300 / 30 = 10 frames and ten 0.1 steps land on the
            // target; zooming out takes 300, one frame, in which the scale jumps to the target.
            this.duration = zoomIn ? 30 : DURATION;
            currentTime = DURATION;
            this.currentX = sheetLeft;
            this.currentY = sheetTop;
            currentScale = scale;
            cancelled = false;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isRunning() {
            // Driven by remaining time, not by cancelled; an aborted animator stops counting as
            // running because the field is cleared.
            return currentTime > 0;
        }

        @Override
        public void run() {
            // Aborts without a completion notice if the view got another pager, the pager started
            // moving or cancel was called.
            if (pager != view.getPager() || !pager.isSettled() || cancelled) {
                animator = null;
                return;
            }

            currentTime -= duration;
            currentScale += scaleStep;

            if (currentTime <= 0) {
                currentScale = targetScale;
                // Marking the last frame cancelled makes the end of this run send the completion
                // notice and stop reposting.
                cancel();
            }

            synchronized (BookPager.lock) {
                // With no scale change, the position moves linearly by (targetX - startX) / (300 /
                // duration) per frame, a tenth of the distance per frame when zooming in.
                if (scaleStep == 0) {
                    currentX += (targetX - startX) / (DURATION / duration);
                    currentY += (targetY - startY) / (DURATION / duration);
                } else {
                    float sheetMinScale = pager.getCurrentMinScale();
                    float sheetBound = pager.getCurrentSheetBound();

                    // The scale is changed before the values are read again, so each delta below
                    // is the edge shift caused by this scale step.
                    pager.setScale(currentScale);

                    float currentX = sheetMinScale - pager.getCurrentMinScale();
                    float currentY = sheetBound - pager.getCurrentSheetBound();

                    this.currentX += currentX * ratioX;
                    this.currentY += currentY * ratioY;
                }

                // The last frame snaps to the exact target, so accumulated steps cannot leave it
                // off.
                if (currentTime <= 0) {
                    currentX = targetX;
                    currentY = targetY;
                }

                pager.scrollTo(currentX, currentY, false);
                pager.refreshSheets();
            }

            view.requestRender();
            view.getDrawingAreaChangedNotifier().notifyChanged();

            if (cancelled) {
                view.getPageManipulationCompleteNotifier().notifyComplete();
                animator = null;
                return;
            }

            view.postInvalidate();
            // Reposting happens only on API 16 and above, where View.postOnAnimation exists.
            if (Build.VERSION.SDK_INT >= 16) {
                view.postOnAnimation(this);
            }
        }
    }

    /**
     * Applies the whole zoom in one run under BookPager.lock; isRunning is always false and cancel
     * does nothing.
     */
    private class ContinuousSheetZoomAnimator implements Animator {
        @NonNull
        public final BookPager pager;
        public final float startX;
        public final float startY;
        public final float scale;
        public final float diffX;
        public final float diffY;

        public ContinuousSheetZoomAnimator(
                @NonNull BookPager pager,
                float targetX, float targetY,
                float scale, boolean zoomIn) {
            this.pager = pager;

            this.startX = targetX;
            this.startY = targetY;
            this.scale = scale;
            // Offset of the pager relative to the focus point, rescaled about that point in run.
            this.diffX = this.pager.getOffsetX() - startX;
            this.diffY = this.pager.getOffsetY() - startY;
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public void cancel() {
        }

        @Override
        public void run() {
            synchronized (BookPager.lock) {
                {
                    // pageX, from getPageIndexAt, is added to y in vertical scroll; in horizontal
                    // scroll it is subtracted from x and the view width is added.
                    float pageX = pager.getPageIndexAt(diffX, diffY);
                    float x, y;
                    if (view.isVerticalScroll()) {
                        x = diffX;
                        y = diffY + pageX;
                    } else {
                        x = diffX - pageX + view.getWidth();
                        y = diffY;
                    }
                    // Ratio of the new scale to the value from getCurrentSheetOffset. Each axis
                    // becomes v - v*diffScale + focus - half the view size; for example, x 100,
                    // diffScale 2, startX 300 and width 600 give 100 - 200 + 300 - 300 = -100.
                    float diffScale = scale / pager.getCurrentSheetOffset();
                    x = x - x * diffScale + startX - view.getWidth() / 2.0f;
                    y = y - y * diffScale + startY - view.getHeight() / 2.0f;
                    pager.setScale(scale);
                    pager.updatePageFromOffset(x, y);
                    pager.hideSheets();
                    pager.refreshSheets();
                }
            }
            view.requestRender();
            view.getDrawingAreaChangedNotifier().notifyChanged();
            // Completion is sent and the field cleared right away, since the zoom is already
            // applied.
            view.getPageManipulationCompleteNotifier().notifyComplete();

            animator = null;
        }
    }
}

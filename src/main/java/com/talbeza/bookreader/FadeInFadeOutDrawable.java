/*
 * Wraps another Drawable and drives its alpha over time. Nothing shows until setVisible(true,
 * true) lays out the four phase boundaries from the current uptime. After that, each draw picks
 * the phase for the current time, sets the inner alpha and arranges the next redraw: every frame
 * during fades, and a single scheduled invalidation at the next boundary while hidden or opaque.
 * The inner drawable's own invalidations and schedules are routed through a proxy so they reach
 * this drawable's host.
 */
package com.talbeza.bookreader;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

// Draws a Drawable in the following steps:
//   1. Transparent during mIntervalUntilFadeIn.
//   2. Gradually reduce transparency from 100% to 0% during mFadeInDuration.
//   3. Draw opaque during mIntervalBetweenFadeInAndOut.
//   4. Gradually increase transparency from 0% to 100% during mFadeOutDuration.
public class FadeInFadeOutDrawable extends Drawable {
    public static final int MAX_ALPHA = 255;

    public final Drawable mDrawable;
    /**
     * Peak alpha reached at the end of fade-in; it is set through setAlpha and scaled during both
     * fades.
     */
    public int mSelfAlpha = MAX_ALPHA;

    // Duration between the point where setVisible(true, true) is called and the point where actual
    // fade-in starts.
    public final int mIntervalUntilFadeIn;
    public final int mFadeInDuration;
    // Duration between the end of fading-in and the start of fading-out.
    public final int mIntervalBetweenFadeInAndOut;
    public final int mFadeOutDuration;

    // Time of the next invalidation schedule. Invalidation events later than this will be ignored.
    public long mNextInvalidateTime = Long.MAX_VALUE;

    // Time at which gradual appearance and disappearance phases of drawable start and end.
    public long mFadeInStartTime;
    public long mFadeInEndTime;
    public long mFadeOutStartTime;
    public long mFadeOutEndTime;

    public FadeInFadeOutDrawable(Drawable drawable, int intervalUntilFadeIn, int fadeInDuration,
        int intervalBetweenFadeInAndOut, int fadeOutDuration) {
        if (drawable == null) {
            throw new NullPointerException();
        }

        mDrawable = drawable;

        mIntervalUntilFadeIn = intervalUntilFadeIn;
        mFadeInDuration = fadeInDuration;
        mIntervalBetweenFadeInAndOut = intervalBetweenFadeInAndOut;
        mFadeOutDuration = fadeOutDuration;
        // Installs the proxy so the wrapped drawable's redraw and scheduling requests go through
        // this drawable.
        mDrawable.setCallback(new CallbackProxy());
    }

    @Override
    public void draw(Canvas canvas) {
        // Until startAnimation runs, all four times are 0, so no branch matches and nothing is
        // drawn; after mFadeOutEndTime nothing is drawn either.
        long now = SystemClock.uptimeMillis();
        // Before fading-in.
        if (now < mFadeInStartTime) {
            // Draws nothing yet and asks for one redraw exactly when fade-in begins.
            invalidateAtTime(mFadeInStartTime);

        // In the middle of fading-in.
        } else if (now <= mFadeInEndTime && mFadeInDuration > 0) {
            // Alpha grows linearly: with a peak of 255, a 400 ms fade-in and 100 ms elapsed, 255 *
            // 0.25 = 63.75 truncates to 63. The duration > 0 check avoids dividing by zero, and a
            // zero fade-in falls through to the opaque branch.
            mDrawable.setAlpha((int)(mSelfAlpha * ((float) (now - mFadeInStartTime) / mFadeInDuration)));
            mDrawable.draw(canvas);
            // Requests the next frame at once so the fade keeps animating.
            invalidateSelf();

        // Between fading-in and fading-out.
        } else if (now < mFadeOutStartTime) {
            mDrawable.setAlpha(mSelfAlpha);
            mDrawable.draw(canvas);
            // The opaque phase needs no per-frame redraw, only one at the start of fade-out.
            invalidateAtTime(mFadeOutStartTime);

        // In the middle of fading-out.
        } else if (now <= mFadeOutEndTime && mFadeOutDuration > 0) {
            // Alpha shrinks linearly to 0 at mFadeOutEndTime; with a peak of 255, a 200 ms
            // fade-out and 50 ms left, 255 * 0.25 gives 63.
            mDrawable.setAlpha((int)(mSelfAlpha * ((float) (mFadeOutEndTime - now) / mFadeOutDuration)));
            mDrawable.draw(canvas);
            invalidateSelf();
        }

        // Cleared after every draw so that a request made during the next draw passes
        // invalidateAtTime's earlier-than check.
        mNextInvalidateTime = Long.MAX_VALUE;
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | mDrawable.getChangingConfigurations();
    }

    @Override
    public Drawable getCurrent() {
        return mDrawable;
    }

    @Override
    public int getIntrinsicHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return mDrawable.getIntrinsicWidth();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean getPadding(Rect padding) {
        return mDrawable.getPadding(padding);
    }

    @Override
    public boolean isStateful() {
        return mDrawable.isStateful();
    }

    @Override
    public Drawable mutate() {
        mDrawable.mutate();
        return this;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        mDrawable.setBounds(bounds);
    }

    @Override
    public boolean onLevelChange(int level) {
        return mDrawable.setLevel(level);
    }

    @Override
    public boolean onStateChange(int[] state) {
        return mDrawable.setState(state);
    }

    @Override
    public void setAlpha(int alpha) {
        // Only stored: it takes effect on the next draw as the peak of both fades and does not
        // trigger a redraw by itself.
        mSelfAlpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mDrawable.setColorFilter(cf);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // Only a call that is both visible and restart restarts the timeline; hiding or a plain
        // visibility change keeps the existing times.
        if (visible && restart) {
            startAnimation();
        }

        mDrawable.setVisible(visible, restart);
        return super.setVisible(visible, restart);
    }

    private void startAnimation() {
        long now = SystemClock.uptimeMillis();
        // Phases are laid end to end from now: with 100, 400, 1000 and 200 ms, fade-in runs from
        // now+100 to now+500, the opaque phase to now+1500 and fade-out to now+1700.
        mFadeInStartTime = now + mIntervalUntilFadeIn;
        mFadeInEndTime = mFadeInStartTime + mFadeInDuration;
        mFadeOutStartTime = mFadeInEndTime + mIntervalBetweenFadeInAndOut;
        mFadeOutEndTime = mFadeOutStartTime + +mFadeOutDuration;

        invalidateAtTime(mFadeInStartTime);
    }

    private void invalidateAtTime(long when) {
        // Skips the request when an invalidation at the same or an earlier time is already
        // pending, so only the earliest one is scheduled.
        if (when >= mNextInvalidateTime) {
            return;
        }
        mNextInvalidateTime = when;
        scheduleSelf(new Runnable() {
            public void run() {
                invalidateSelf();
            }
        }, when);
   }

    /**
     * Forwards the wrapped drawable's callbacks to this drawable's own callback, so its
     * invalidations redraw the wrapper.
     */
    private class CallbackProxy implements Callback {
        public void invalidateDrawable(Drawable who) {
            invalidateSelf();
        }

        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        public void unscheduleDrawable(Drawable who, Runnable what) {
            unscheduleSelf(what);
        }
    }
}

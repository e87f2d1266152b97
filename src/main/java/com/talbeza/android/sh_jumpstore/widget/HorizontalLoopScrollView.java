/*
 * Makes a horizontal scroll view appear to loop forever. The content row holds the real child
 * between two clones that draw it, giving three identical copies; ScrollManager scrolls by hand on
 * drags and by a decaying animation on flings, and whenever the position leaves the middle band it
 * jumps a third of the range back onto an identical picture. Touches go through a GestureDetector
 * to CustomOnGestureListener instead of the base scroll handling, and the touching flag is set on
 * down and drag and cleared on up, cancel, fling or stop.
 */
package com.talbeza.android.sh_jumpstore.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class HorizontalLoopScrollView extends HorizontalScrollView {

    public CustomOnGestureListener gestureListener = new CustomOnGestureListener();
    public boolean touching = false;
    public GestureDetector gestureDetector;
    public ScrollManager scrollManager = new ScrollManager();
    public InnerLayout contentLayout;
    public HorizontalLoopScrollView(Context context) {
        this(context, null, 0);
    }

    public HorizontalLoopScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalLoopScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(context, gestureListener);
        contentLayout = new InnerLayout(context);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(layoutParams);
        this.addView(contentLayout);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            this.touching = true;
            // The down event reaches onDown here as well, so a running fling stops as soon as a
            // finger lands, even over a child that takes the touch.
            gestureListener.onDown(ev);
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            this.touching = false;
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            this.touching = false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean consumed = false;
        // The base onTouchEvent is never called, so HorizontalScrollView's own dragging and
        // flinging do not run; all movement comes from ScrollManager.
        if (gestureDetector.onTouchEvent(ev)) {
            // gestureListener will consume this event
            consumed = true;
        } else if (ev.getAction() == MotionEvent.ACTION_UP){
            if (this.touching) {
                this.touching = false;
            }
        }
        return consumed;
    }

    /**
     * The child must not already have a parent, since addView throws otherwise; earlier content,
     * clones included, is removed first.
     */
    public void setChildViewGroup(ViewGroup child) {
        CloneView clone1 = new CloneView(getContext(), child);
        CloneView clone2 = new CloneView(getContext(), child);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        contentLayout.removeAllViews();
        contentLayout.addView(clone1, layoutParams);
        contentLayout.addView(child, layoutParams);
        contentLayout.addView(clone2, layoutParams);
    }

    /**
     * Has no children of its own: it paints the real view onto its canvas and forwards key and
     * touch events to it, invalidating after each touch so the copy redraws.
     */
    public static class CloneView extends ViewGroup {
        public ViewGroup real;

        public CloneView(Context context, ViewGroup real) {
            super(context);
            this.real = real;
        }

        @Override
        public void dispatchDraw(Canvas canvas) {
            real.draw(canvas);
        }

        @Override
        public void onLayout(boolean changed, int l, int t, int r, int b) {
            // do nothing
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return real.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            boolean res = real.dispatchTouchEvent(event);
            invalidate();
            return res;
        }
    }

    public class InnerLayout extends LinearLayout {

        public InnerLayout(Context context) {
            super(context);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Runs only while both clones are present; once they are removed the count is one and
            // the strip stays unlooped.
            if (getChildCount() == 3) {
                View firstChild = getChildAt(0);
                View realChild = getChildAt(1);
                View lastChild = getChildAt(2);
                int minWidth = realChild.getMeasuredWidth();
                // A 300px child in a 480px view drops both clones; a 600px one keeps them, each
                // given a 600px minimum width.
                if (minWidth < HorizontalLoopScrollView.this.getMeasuredWidth()) {
                    // if the realChild width is less than the scroll view width,
                    // we will not get infinite scrolling effect, so the clones are removed
                    contentLayout.removeView(firstChild);
                    contentLayout.removeView(lastChild);
                } else {
                    firstChild.setMinimumWidth(minWidth);
                    lastChild.setMinimumWidth(minWidth);
                }

                // let all the child re-measure
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    private class ScrollManager {
        public float velocity = 0;
        public final Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Each frame scrolls by the velocity cut to whole pixels, then shrinks it by 10%;
                // 80 px falls below 1 after 42 frames, about one second at 25 ms each.
                if (Math.abs(velocity) > 1) {
                    HorizontalLoopScrollView.this.scrollBy((int) velocity, 0);
                    velocity *= 0.9f;
                    recenterIfNeeded();
                    scheduleFrame();
                } else {
                    stop();
                }
            }
        };

        public void fling(float velocityX) {
            HorizontalLoopScrollView.this.touching = true;
            this.velocity = velocityX;
            scheduleFrame();
        }

        public void scrollByDelta(float deltaX) {
            // When a jump happens, this event's delta is dropped rather than added on top of it.
            boolean scrolled = recenterIfNeeded();
            if (!scrolled) {
                HorizontalLoopScrollView.this.scrollBy((int) deltaX, 0);
            }
        }

        public void scheduleFrame() {
            Handler handler = HorizontalLoopScrollView.this.getHandler();
            // A detached view has no handler, so the animation simply stops being scheduled and
            // velocity is left as it was.
            if (handler == null) {
                return;
            }
            handler.postDelayed(scrollRunnable, 1000/40);
        }

        public void stop() {
            HorizontalLoopScrollView.this.touching = false;
            velocity = 0;
        }

        /**
         * This is the main part to implement the infinite scrolling function
         * if the HorizontalLoopScrollView is scrolled beyond a certain threshold
         * this method will scroll the content in the opposite direction
         * so the new position should roughly maintain the same location
         * before and after this method is called
         *
         * @return true if the scroll position is changed by this method
         */
        public final boolean recenterIfNeeded() {
            int scrollX = computeHorizontalScrollOffset();
            int scrollRange = computeHorizontalScrollRange();
            // With three 600px copies the range is 1800 and offset 600: scrollX 1100 passes 1080
            // and moves to 500, scrollX 100 is below 120 and moves to 700, both landing on the
            // same picture.
            int offset = scrollRange / 3;
            if (scrollX > offset * 1.8f) {
                // scroll left
                int target = scrollX - offset;
                HorizontalLoopScrollView.this.scrollTo(target, 0);
                return true;
            } else if (scrollX < offset * 0.2f) {
                // scroll right
                int target = scrollX + offset;
                HorizontalLoopScrollView.this.scrollTo(target, 0);
                return true;
            } else {
                return false;
            }
        }

    }
    private class CustomOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        public boolean firstScroll = true;

        @Override
        public boolean onDown(MotionEvent e) {
            // Zeroing velocity ends a running fling: the frame already posted sees speed 0 and
            // calls stop.
            scrollManager.stop();
            HorizontalLoopScrollView.this.touching = true;
            firstScroll = true;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Scaled down and negated, since a finger moving left gives negative velocity but must
            // raise scrollX; -2000 px/s becomes 80 px per frame.
            scrollManager.fling(velocityX / -25f);
            // This clears the flag that fling just set, so isTouching is false while the fling
            // animation runs.
            HorizontalLoopScrollView.this.touching = false;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (firstScroll) {
                // the first scroll after onDown is ignored
            } else {
                HorizontalLoopScrollView.this.touching = true;
                scrollManager.scrollByDelta(distanceX);
            }
            firstScroll = false;
            return true;
        }
    }

    public boolean isPastThreshold() {
        // Same right-hand threshold as recenterIfNeeded, with the range divided by 3 in integers
        // first; for a range of 1800 it is true above 1080.
        return computeHorizontalScrollOffset() > computeHorizontalScrollRange() / 3 * 1.8f;
    }

    public int getOffsetFromCenter() {
        // Measured from the start of the middle copy: range 1800 and scrollX 700 give 100,
        // negative when scrolled into the first copy.
        int offset = computeHorizontalScrollOffset() - computeHorizontalScrollRange() / 3;
        return offset;
    }

    public boolean isTouching() {
        return touching;
    }
}

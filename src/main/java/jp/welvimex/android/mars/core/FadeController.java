/*
 * Runs a timed cross-fade between two textures, started either from code or by a fling. startFade
 * asks the FadeEventListener for permission and records the direction, start time and duration.
 * update() is meant to be called each frame to turn elapsed time into progress, which drawFade
 * uses to split alpha between the two TextureContexts. Whether a fade is running depends only on
 * the clock, so the first update() after the duration ends calls cancel(), which clears the state
 * and notifies the listener. setGraphicsContext must run before drawing, and detach() releases the
 * renderers.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * フェード処理を行うクラスです。
 */
public class FadeController {
    public final ViewerCore viewer;
    public final FadeEventListener listener;
    public final TextureRenderer textureRenderer = new TextureRenderer();
    public final GutterRenderer gutterRenderer = new GutterRenderer();
    public final FadeGestureDetector gestureDetector;
    /**
     * Null until setGraphicsContext and again after detach; drawGutters draws nothing while it is
     * null.
     */
    @Nullable
    public GraphicsContext graphicsContext;

    /**
     * Zero until setViewSize; handleTouchEvent ignores touches while either side is below 1.
     */
    public int viewWidth;
    public int viewHeight;

    /**
     * 現在のフェード方向
     */
    @Nullable
    public PhysicalDirection direction;

    /**
     * 開始時刻
     */
    public long startTime;

    /**
     * フェード処理にかかるミリ秒数
     */
    public int duration;

    /**
     * 進捗状況
     */
    public float progress;

    /**
     * フェード処理の起動元
     */
    enum FadeTriggerType {
        /**
         * プログラムからAPIで起動された
         */
        API,
        /**
         * ジェスチャーで起動された
         */
        FLING,
    }

    /**
     * フェード関連のイベントを受け取るためのリスナー
     */
    interface FadeEventListener {
        /**
         * フェードが開始されることを通知します。
         * また開始実行されるかどうかも回答するようにします。
         * @param direction フェードの方向
         * @param triggerType フェード実行のきっかけとなった処理
         * @return 実行可否
         */
        boolean canStartFade(@NonNull PhysicalDirection direction, @NonNull FadeTriggerType triggerType);

        /**
         * フェードが開始されたことを通知します。
         * @param direction フェードの方向
         */
        void onFadeStart(@NonNull PhysicalDirection direction);

        /**
         * フェードが進捗したことを通知します。
         */
        void onFadeProgress();

        /**
         * フェードが終了または中断されたことを通知します。
         */
        void onFadeCancel();
    }

    public FadeController(@NonNull Context context, @NonNull ViewerCore viewer, @NonNull FadeEventListener listener) {
        this.viewer = viewer;
        this.listener = listener;
        gestureDetector = new FadeGestureDetector(context.getApplicationContext());
    }

    /**
     * 描画サイズを設定します。
     */
    public void setViewSize(int w, int h) {
        // GutterRenderer builds its vertices only once it also has a vertex array, so this method
        // and setGraphicsContext may come in either order.
        viewWidth = w;
        viewHeight = h;
        textureRenderer.setSize(w, h);
        gutterRenderer.setSize(w, h);
    }

    /**
     * フェードエフェクトを使用して、描画状態をアニメーションします。
     *
     * @param direction フェード方向
     * @return アニメーションを開始した場合はtrue、そうでなければfalse
     */
    public boolean fade(@NonNull PhysicalDirection direction) {
        return fadeWithDuration(direction, 250);
    }

    /**
     * フェードエフェクトを使用して、描画状態をアニメーションします。
     *
     * @param direction フェード方向
     * @param duration  アニメーションにかかるミリ秒数。1以上
     * @return アニメーションを開始した場合はtrue、そうでなければfalse
     * @throws IllegalArgumentException durationが1未満の場合
     */
    public boolean fadeWithDuration(@NonNull PhysicalDirection direction, @IntRange(from = 1) int duration) {
        return startFade(direction, duration, FadeTriggerType.API);
    }

    /**
     * フェード処理を行っているかどうか
     * @return フェード中の場合はtrue
     */
    public boolean isFading() {
        // True only while a direction is set and fewer than duration ms have passed, e.g.
        // startTime 1000 and duration 250 gives true at 1249 and false at 1250. After cancel()
        // both fields are 0, so the result is false.
        if (direction != null && startTime != 0 && duration != 0) {
            long current = System.currentTimeMillis();
            if (current - startTime < duration) {
                return true;
            }
        }
        return false;
    }

    /**
     * フェードの経過時間に応じて、フェード処理状態を更新します。
     * フェード期間が過ぎている場合はフェードを終了します。
     * @return フェードを処理した場合true、フェードを処理しない場合はfalse
     */
    public boolean update() {
        // The end of a fade is noticed here on the first call after the duration has run out, not
        // by a timer.
        if (!isFading()) {
            if (direction != null) {
                // 中断状態に遷移
                cancel();
            }
            return false;
        }
        long current = System.currentTimeMillis();
        // Fraction of the duration elapsed: 100 ms into a 250 ms fade gives 0.4, capped at 1.
        float progress = (float)(current - startTime) / duration;
        if (progress > 1.0f) {
            progress = 1.0f;
        }
        this.progress = progress;
        listener.onFadeProgress();
        return true;
    }

    /**
     * ネイティブオブジェクトの初期化を行います。
     * 最初のフレーム描画前に実行する必要があります。
     */
    public void setGraphicsContext(@NonNull GraphicsContext graphicsContext) {
        this.graphicsContext = graphicsContext;
        textureRenderer.initialize(graphicsContext);
        gutterRenderer.setGraphicsContext(graphicsContext);
    }

    /**
     * After this call, drawGutters returns without drawing until setGraphicsContext is called
     * again.
     */
    public void detach() {
        this.graphicsContext = null;
        textureRenderer.release();
        gutterRenderer.release();
    }

    /**
     * フェードを描画します。
     * @param firstContext 1枚目の画像コンテキスト
     * @param secondContext 2枚目の画像コンテキスト
     * @param mode attach方式
     */
    public void drawFade(@NonNull TextureContext firstContext, @NonNull TextureContext secondContext, @NonNull MarsCompositor.AttachMode mode) {
        // Single-page modes draw one opaque texture: firstContext for right-to-left and
        // secondContext otherwise. Dual modes cross-fade both textures by progress and draw
        // gutters on the texture whose alpha rises to 255.
        switch (mode) {
            case SINGLE_ALL:
            case SINGLE_CENTER_ONLY:
                // フェードしない場合
                if (viewer.isRightToLeft()) {
                    textureRenderer.setAlpha(255).draw(firstContext);
                    drawGutters(firstContext);
                } else {
                    textureRenderer.setAlpha(255).draw(secondContext);
                    drawGutters(secondContext);
                }
                break;
            case DUAL_LEFT:
                // With progress 0.2 the first texture gets (int)(0.8*255)=204 and the second
                // 255-204=51, so the two alphas always sum to 255.
                int alphaAboveAlways100Percent = (int) ((1.f - progress) * 255.f);
                textureRenderer.setAlpha(alphaAboveAlways100Percent).draw(firstContext);
                textureRenderer.setAlpha(255 - alphaAboveAlways100Percent).draw(secondContext);
                drawGutters(secondContext);
                break;
            case DUAL_RIGHT:
                int alphaUnderAlways100Percent = (int) ((1.f - progress) * 255.f);
                textureRenderer.setAlpha(alphaUnderAlways100Percent).draw(secondContext);
                textureRenderer.setAlpha(255 - alphaUnderAlways100Percent).draw(firstContext);

                drawGutters(firstContext);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * 指定コンテキストのテクスチャが持つ矩形群のgutterを描画します。
     */
    public final void drawGutters(@NonNull TextureContext textureContext) {
        // 初期化前チェック
        if (graphicsContext == null) {
            return;
        }

        // One gutter per tile rectangle, using the context's scale and density; an empty list
        // draws nothing.
        for (Rect texRect : textureContext.getTileRects()) {
            gutterRenderer.drawGutter(texRect, textureContext.getScale(), textureContext.getDensity());
        }
    }

    /**
     * タッチイベントを伝達します。
     */
    public boolean handleTouchEvent(@NonNull MotionEvent event) {
        // Returns false until the view has a size and while a fade runs. Otherwise the event goes
        // to the fling detector, and true is returned whether or not a fling was found.
        if (viewWidth < 1 || viewHeight < 1) {
            return false;
        }
        // フェード中の場合はタッチイベントを処理しません
        if (isFading()) {
            return false;
        }
        // フリック処理のみここで実行します
        gestureDetector.handleTouchEvent(event);
        return true;
    }

    /**
     * フェード要求を実行します
     * 実際に開始されるかどうかは canStartFade にて判断するようにします
     * @param direction フェード方向
     * @return フェードが開始された場合true
     */
    public final boolean startFade(@NonNull PhysicalDirection direction, @IntRange(from = 1) int duration, @NonNull FadeTriggerType triggerType) {
        if (duration < 1) {
            throw new IllegalArgumentException("duration=" + duration);
        }
        // canStartFade is not asked while a fade is running, so a request during a fade returns
        // false without notifying the listener.
        if (!isFading() && listener.canStartFade(direction, triggerType)) {
            this.direction = direction;
            startTime = System.currentTimeMillis();
            this.duration = duration;
            // update() runs before onFadeStart, so the listener gets onFadeProgress with progress
            // near 0 before the start notice.
            this.update();
            listener.onFadeStart(direction);
            return true;
        }
        return false;
    }

    /**
     * フェードを中断
     * 中断されたことを通知します
     */
    public void cancel() {
        // onFadeCancel is sent only if a fade was set, so repeated calls notify once; the fields
        // are reset either way.
        if (direction != null) {
            listener.onFadeCancel();
        }
        direction = null;
        startTime = 0;
        duration = 0;
        progress = 0.f;
        textureRenderer.resetAlpha();
    }

    /**
     * Flingジェスチャーに対し、どの向きにフェードするかを判断するクラスです。
     */
    private class FadeGestureDetector extends GestureDetector.SimpleOnGestureListener {

        public final GestureDetector detector;
        public final int maxFlingVelocity;

        public FadeGestureDetector(@NonNull Context context) {
            this.detector = new GestureDetector(context, this);
            this.maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        }

        public boolean handleTouchEvent(@NonNull MotionEvent event) {
            return detector.onTouchEvent(event);
        }

        /**
         * X成分とY成分のどちらの値が大きいかで方向を決定します。
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // 小さすぎるものは無効とします
            double vectorRate = Math.max(Math.abs(velocityX), Math.abs(velocityY)) / maxFlingVelocity;
            // A fling whose faster axis is under 10% of the maximum velocity is ignored but still
            // reported as handled. With a maximum of 8000, a 700 px/s fling gives 0.0875 and
            // starts nothing.
            if (vectorRate < 0.1) {
                return true;
            }

            // 優勢な方向を採用します
            PhysicalDirection direction;
            // The dominant axis decides, and a tie goes to the vertical axis. The direction is
            // opposite to the finger's motion: a positive velocityX yields LEFT and a positive
            // velocityY yields UP.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                if (velocityX > 0) {
                    direction = PhysicalDirection.LEFT;
                } else {
                    direction = PhysicalDirection.RIGHT;
                }
            } else {
                if (velocityY > 0) {
                    direction = PhysicalDirection.UP;
                } else {
                    direction = PhysicalDirection.DOWN;
                }
            }

            // The result is dropped; the fade still depends on isFading() and on canStartFade with
            // the FLING trigger.
            startFade(direction, 250, FadeTriggerType.FLING);
            return true;
        }
    }


}

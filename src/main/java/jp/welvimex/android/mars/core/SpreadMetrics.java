package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * スプレッドの現在の状態を表します。
 */
public class SpreadMetrics {

    /**
     * ACS スクロールフラグ
     *
     * @see #getScrollMode()
     *
     * @hide
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AcsScroll {
    }

    /**
     * ACS の向きフラグ
     *
     * @see #getOrientationMode()
     *
     * @hide
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AcsOrientation {
    }

    /**
     * 現在の基準スケール値
     */
    public float currentScaleFactor = 1.0f;

    /**
     * 現在のリフローブックのスケール値
     */
    public float currentReflowableScaleFactor = 0.0f;

    /**
     * ビューポートに合わせた現在のスケール値
     */
    public float fittingScaleFactor = 1.0f;

    /**
     * ビューポートに合わせたときのスプレッド幅
     */
    public int fittingWidth = 0;

    /**
     * ビューポートに合わせたときのスプレッド高さ
     */
    public int fittingHeight = 0;

    /**
     * フラグ
     */
    public int flags = 0;

    @Override
    @NonNull
    public String toString() {
        // flags is left out of this output.
        return "SpreadMetrics("
                + "currentScaleFactor=" + currentScaleFactor
                + ", currentReflowableScaleFactor=" + currentReflowableScaleFactor
                + ", fittingScaleFactor=" + fittingScaleFactor
                + ", fittingWidth=" + fittingWidth
                + ", fittingHeight=" + fittingHeight
                + ")";
    }

    /**
     * ACS のスクロールモードを取得します。
     *
     * @return スクロールモードのフラグ
     *
     * @hide
     */
    @AcsScroll
    public int getScrollMode() {
        // Bits 4 to 6 of flags, giving a value from 0 to 7. For example, flags 0x50 gives 5.
        return (flags >> 4) & 7;
    }

    /**
     * ACS のオリエンテーションモードを取得します。
     *
     * @return オリエンテーションモードのフラグ
     *
     * @hide
     */
    @AcsOrientation
    public int getOrientationMode() {
        // Bits 7 and 8 of flags, giving a value from 0 to 3. For example, flags 0x180 gives 3.
        return (flags >> 7) & 3;
    }

    /**
     * ビューポートフィッティング時のスケール係数を取得します。
     *
     * @return スケール係数
     */
    public float getFittingScaleFactor() {
        return fittingScaleFactor;
    }

    /**
     * フラグを取得します。
     *
     * @return フラグ
     */
    public int getFlags() {
        return flags;
    }

    /**
     * フラグの 0x04 ビットが立っているかをチェックします。
     *
     * 立っていれば true、そうでなければ false を返します。
     */
    public boolean isFlagFourSet() {
        return (flags & 4) != 0;
    }

    /**
     * フラグの 0x08 ビットが立っているかをチェックします。
     *
     * 立っていれば true、そうでなければ false を返します。
     */
    public boolean isFlagEightSet() {
        return (flags & 8) != 0;
    }

    /**
     * Replaces every field at once, flags included. No value is validated.
     */
    public void setMetrics(float currentScaleFactor, float currentReflowableScaleFactor, float fittingScaleFactor, int fittingWidth, int fittingHeight, int flags) {
        this.currentScaleFactor = currentScaleFactor;
        this.currentReflowableScaleFactor = currentReflowableScaleFactor;
        this.fittingScaleFactor = fittingScaleFactor;
        this.fittingWidth = fittingWidth;
        this.fittingHeight = fittingHeight;
        this.flags = flags;
    }

    /** Position of the spread reported with its metrics. */
    public float offsetX;

    public float offsetY;

    /**
     * Takes the state the renderer reports for the spread: scale, position, fitted size and its
     * profile (the flags).
     */
    public void update(float scale, float x, float y, int width, int height, int profile) {
        this.currentScaleFactor = scale;
        this.offsetX = x;
        this.offsetY = y;
        this.fittingWidth = width;
        this.fittingHeight = height;
        this.flags = profile;
    }

    /** The profile of the spread: its flags. */
    public int getProfile() {
        return flags;
    }

    public float getScale() {
        return currentScaleFactor;
    }

    public int getWidth() {
        return fittingWidth;
    }

    public int getHeight() {
        return fittingHeight;
    }

    /**
     * Scroll modes are the access scroll codes (1 none, 2 horizontal, 3 vertical, 4 both, as
     * MarsScroller.computeFitType fits them): 2 and 4 scroll horizontally.
     */
    public boolean isHorizontallyScrollable() {
        int mode = getScrollMode();
        return mode == 2 || mode == 4;
    }

    /** Scroll modes 3 (vertical) and 4 (both) scroll vertically. */
    public boolean isVerticallyScrollable() {
        int mode = getScrollMode();
        return mode == 3 || mode == 4;
    }
}

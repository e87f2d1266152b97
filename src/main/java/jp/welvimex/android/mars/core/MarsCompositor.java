/*
 * Divides a viewer's spread sequences 0, 1 and 2 between a bottom-right and a bottom-left
 * compositor according to an AttachMode, and exposes each compositor as a TextureContext for
 * drawing. setAttachMode detaches all sequences, attaches them for the new mode, then rebuilds the
 * per-texture lists of rectangles that get gutters; setScale and setGutterMode rebuild those lists
 * too. The rendering flag is cleared on each mode change and set when either compositor reports
 * that rendering started.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 2つのcompositorの状態を管理するクラスです。
 */
public class MarsCompositor {
    /**
     * attachの方式を表します。
     */
    enum AttachMode {
        /**
         * 1ページモード、全て
         */
        SINGLE_ALL,
        /**
         * 1ページモード、中央のみ
         */
        SINGLE_CENTER_ONLY,
        /**
         * 2ページモード、左ページ
         */
        DUAL_LEFT,
        /**
         * 2ページモード、右ページ
         */
        DUAL_RIGHT,
    }

    /** 本compositorを利用するviewer */
    public final ViewerCore viewer;

    /** compositor */
    public final Compositor bottomRightCompositor;
    public final Compositor bottomLeftCompositor;
    public final TextureContext brTextureContext;
    public final TextureContext blTextureContext;
    /**
     * Both listeners only set the shared rendering flag, so it turns true when either compositor
     * starts rendering.
     */
    public final CompositorListener brListener = new CompositorListenerImpl();
    public final CompositorListener blListener = new CompositorListenerImpl();


    /** gutterを描画する矩形群 */
    public final CopyOnWriteArrayList<Rect> brTextureRects = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let a reader iterate a snapshot while rebuildTextureRects clears and
     * refills them.
     */
    public final CopyOnWriteArrayList<Rect> blTextureRects = new CopyOnWriteArrayList<>();

    /**
     * 設定attach方式
     */
    @Nullable
    public AttachMode attachMode;

    /**
     * Both texture contexts report this as their scale, which GutterRenderer uses to size the
     * gutters.
     */
    public float scale = 1.f;

    /** gutter方式 */
    public GutterMode gutterMode = GutterMode.SHOW_IF_BOTH_REFLOWABLE;

    /** 描画が開始されたかどうかのフラグ */
    public boolean rendering;

    public MarsCompositor(@NonNull ViewerCore viewer) {
        this.viewer = viewer;

        // The viewer creates both compositors: true for the bottom-right one, false for the
        // bottom-left one.
        bottomRightCompositor = viewer.createCompositor(true);
        bottomLeftCompositor = viewer.createCompositor(false);

        bottomRightCompositor.setListener(brListener);
        bottomLeftCompositor.setListener(blListener);

        // The contexts return the live rectangle lists, not copies, so a rebuild shows up in the
        // next draw.
        brTextureContext = new TextureContext() {
            @Override
            public void prepareDraw() {
                bottomRightCompositor.render();
            }

            @Override
            public float getScale() {
                return scale;
            }

            @Override
            public float getDensity() {
                return MarsCompositor.this.viewer.getDensity();
            }

            @NonNull
            @Override
            public List<Rect> getTileRects() {
                return brTextureRects;
            }
        };

        blTextureContext = new TextureContext() {
            @Override
            public void prepareDraw() {
                bottomLeftCompositor.render();
            }

            @Override
            public float getScale() {
                return scale;
            }

            @Override
            public float getDensity() {
                return MarsCompositor.this.viewer.getDensity();
            }

            @NonNull
            @Override
            public List<Rect> getTileRects() {
                return blTextureRects;
            }
        };
    }

    public void destroy() {
        bottomRightCompositor.destroy();
        bottomLeftCompositor.destroy();
    }

    @Nullable
    public AttachMode getAttachMode() {
        return attachMode;
    }

    @NonNull
    public TextureContext getBottomRightTextureContext() {
        return brTextureContext;
    }

    @NonNull
    public TextureContext getBottomLeftTextureContext() {
        return blTextureContext;
    }

    public boolean getRendering() {
        return rendering;
    }

    public void refresh() {
        // Recomputes gutter rectangles from the viewer's current spread state without changing
        // attachments.
        rebuildTextureRects();
    }

    public final void rebuildTextureRects() {
        // 各テクスチャのgutter描画矩形を計算します

        brTextureRects.clear();
        blTextureRects.clear();

        // Both lists were cleared above, so with no attach mode no gutter is drawn.
        if (attachMode == null) {
            return;
        }

        switch (attachMode) {
            case SINGLE_ALL:
                // The sequences for each mode match what setAttachMode attaches to each
                // compositor, so gutters land on the texture that shows that spread.
                List<Rect> targetRects = viewer.isRightToLeft()
                        ? brTextureRects
                        : blTextureRects;

                addGutterRect(targetRects,0);
                addGutterRect(targetRects,1);
                addGutterRect(targetRects,2);
                break;
            case SINGLE_CENTER_ONLY:
                if (viewer.isRightToLeft()) {
                    addGutterRect(brTextureRects,1);
                } else {
                    addGutterRect(blTextureRects,1);
                }
                break;
            case DUAL_LEFT:
                addGutterRect(brTextureRects,0);
                addGutterRect(blTextureRects,1);
                break;
            case DUAL_RIGHT:
                addGutterRect(brTextureRects,1);
                addGutterRect(blTextureRects,2);
                break;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * 単一表示、二重表示方式を設定します。これにより適用attach方式が変化します。
     * @param single true=単一表示, false=二重表示
     */
    public void setSingleMode(boolean single) {
        // true selects SINGLE_ALL and false selects SINGLE_CENTER_ONLY; because this goes through
        // setAttachMode, repeating the same flag changes nothing.
        setAttachMode(single
                ? AttachMode.SINGLE_ALL
                : AttachMode.SINGLE_CENTER_ONLY
        );
    }

    /**
     * 指定された方式で2つのcompositorをviewerにattachします。
     * attach前に既存のspreadをcompositorからdetachします。
     * @param mode attach方式
     */
    public void setAttachMode(@NonNull AttachMode mode) {
        // Setting the current mode again does nothing: no detach happens and rendering keeps its
        // value.
        if (mode == this.attachMode) {
            return;
        }

        this.attachMode = mode;

        // detachしてからattachします
        viewer.detachSpreadFromCompositor(0);
        viewer.detachSpreadFromCompositor(1);
        viewer.detachSpreadFromCompositor(2);

        // Attaching starts only after all three sequences were detached, so nothing from the old
        // mode stays on a compositor.
        switch (mode) {
            case SINGLE_ALL: // single
                // Single-page modes put sequences on the bottom-right compositor for right-to-left
                // and on the bottom-left one otherwise. Dual modes use both: sequences 0 and 1 for
                // DUAL_LEFT, 1 and 2 for DUAL_RIGHT.
                if (viewer.isRightToLeft()) {
                    bottomRightCompositor.attachSpread(0);
                    bottomRightCompositor.attachSpread(1);
                    bottomRightCompositor.attachSpread(2);
                } else {
                    bottomLeftCompositor.attachSpread(0);
                    bottomLeftCompositor.attachSpread(1);
                    bottomLeftCompositor.attachSpread(2);
                }
                break;
            case SINGLE_CENTER_ONLY:
                if (viewer.isRightToLeft()) {
                    bottomRightCompositor.attachSpread(1);
                } else {
                    bottomLeftCompositor.attachSpread(1);
                }
                break;
            case DUAL_LEFT:
                bottomRightCompositor.attachSpread(0);
                bottomLeftCompositor.attachSpread(1);
                break;
            case DUAL_RIGHT:
                bottomRightCompositor.attachSpread(1);
                bottomLeftCompositor.attachSpread(2);
                break;
            default:
                throw new IllegalArgumentException("mode=" + mode);
        }

        // gutter描画矩形の再構築
        rebuildTextureRects();
        // Cleared after reattaching, so the flag reports only rendering that started under the new
        // mode.
        this.rendering = false;
    }

    /**
     * スケールを設定します
     * @param scale 設定スケール値
     */
    public void setScale(float scale) {
        this.scale = scale;

        // Rebuilding also picks up any change in which spreads are loaded or rendered.
        rebuildTextureRects();
    }

    /**
     * gutter方式を設定します。
     * @param mode gutter描画方式
     */
    public void setGutterMode(@NonNull GutterMode mode) {
        this.gutterMode = mode;
        rebuildTextureRects();
    }

    /**
     * 指定したsequenceに対応したgutter描画矩形を、必要な場合にリストへ追加します
     * @param sequence 対応シークエンス
     */
    public final void addGutterRect(@NonNull List<Rect> list, int sequence) {
        // A rectangle is added only for a loaded spread: never under NONE, only while the spread
        // is not rendered under SHOW_IF_BOTH_REFLOWABLE, and always under SHOW. The rectangle
        // added is the viewer's bounds for that sequence.
        boolean hasRect = false;
        // 読み込まれていない場合はgutterなし
        boolean discarded = !viewer.isSpreadLoaded(sequence);
        if (!discarded) {
            switch (gutterMode) {
                case NONE:
                    hasRect = false;
                    break;
                case SHOW_IF_BOTH_REFLOWABLE:
                    hasRect = !viewer.isSpreadRendered(sequence);
                    break;
                case SHOW:
                    hasRect = true;
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
        if (hasRect) {
            list.add(viewer.getSpreadBounds(sequence));
        }
    }

    /** compositorの描画開始を検知するリスナー */
    private class CompositorListenerImpl implements CompositorListener {
        @Override
        public void onStartRendering() {
            // Set by whichever compositor starts rendering; only setAttachMode clears it.
            MarsCompositor.this.rendering = true;
        }
        @Override
        public void onFinishRendering() {
        }
    }
}

/*
 * Displays one tiled source image through OpenGL ES 1.0, using a single base tile and a pyramid of
 * TiledTextures levels whose tiles are requested from a TileLoader around the current offset and
 * scale. reset must run on the main thread, and load and clear call it, so they must too. The
 * GL-side work posted to glHandler changes loadState, pendingRequests, levels, baseTile and the
 * texture ids, and sends results to the listener through mainHandler. setSize and load must come
 * first, because draw does nothing until the size callback has set tiledName and baseSize;
 * setOffset and setScale steer loading, while drawTiles paints only what syncRenderOffset last
 * copied.
 */
package jp.welvimex.android.ramen;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.mars.core.util.Size;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * {@link javax.microedition.khronos.opengles.GL10}を使ってタイリングされた画像を表示します。
 *
 */
public class TiledLayer {

    /**
     * タイリングの状況を受け取るリスナです。
     *
     */
    public interface TilingListener {

        /**
         * タイリングされた元画像のサイズを読み込み終わったときに呼び出されます。
         *
         * @param tiledName タイリングされた元画像の名前
         * @param baseSize 元画像のサイズ
         */
        void onSizeLoaded(@NonNull String tiledName, @NonNull Size baseSize);

        /**
         * タイルの読み込みが完了したときに呼び出されます。
         *
         * @param tiledName タイリングされた元画像の名前
         * @param pageRect 元画像中でどの部分に該当するかを表す座標
         * @param edgeExtend 画像の端をべた塗りするかどうか
         */
        void onTileLoaded(@NonNull String tiledName, @NonNull Rect pageRect, boolean edgeExtend);

        /**
         * サイズまたはタイルの読み込み中にエラーが発生したときに呼び出されます。
         *
         * @param tiledName タイリングされた元画像の名前
         * @param throwable エラー情報
         */
        void onLoadError(@NonNull String tiledName, @NonNull Throwable throwable);

    }

    /**
     * タイルの読み込み状況。
     *
     */
    public enum TileLoadState {
        /**
         * すべてのロードが中止され、破棄された状態。
         */
        CLEARED,

        /**
         * サイズ情報をロード中の状態。
         */
        PREPARING_SIZE,

        /**
         * サイズ取得に失敗した状態。
         */
        PREPARING_SIZE_FAILED,

        /**
         * 最小のタイルをロード中の状態。
         */
        PREPARING_BASE_TILE,

        /**
         * 最小のタイルの取得に失敗した状態。
         *
         * <p>サイズ取得は成功しているので、サイズを使って縮小表示することができます。
         */
        PREPARING_BASE_TILE_FAILED,

        /**
         * すべてのロードが完了している状態。
         */
        RUNNING,
    }
    /**
     * GLスレッドのハンドラ。
     */
    public final GlHandler glHandler;

    /**
     * ローダ。
     */
    public final TileLoader tileLoader;

    /**
     * タイリングの状況を受け取るリスナ。
     */
    public final TilingListener listener;

    /**
     * メインハンドラ。
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 実行中のリクエスト。
     */
    public final Map<TileInfo, TileRequest> pendingRequests;

    /**
     * 描画範囲の周囲に追加で読み込む余白。
     */
    public int levelCount;

    /**
     * タイルの読み込み状態。
     */
    public TileLoadState loadState;

    /**
     * タイリングされる元画像。
     */
    public String tiledName;

    /**
     * タイリングされる元画像のサイズ。
     */
    @Nullable
    public Size baseSize;

    /**
     * レベルごとのテクスチャ格納配列。
     */
    public final TiledTextures[] levels;

    /**
     * 最小表示可能タイルに使われるテクスチャID。
     */
    public final int[] textureIds;

    /**
     * 最小表示可能タイル。
     */
    @Nullable
    public TileInfo baseTile;

    /**
     * 設定された画面描画のオフセット。
     */
    public final PointF offset;

    /**
     * 描画に使う画面描画のオフセット。
     */
    public final PointF renderOffset;

    /**
     * 設定されたズーム倍率。
     */
    public float scale;

    /**
     * 描画に使うズーム倍率。
     */
    public float renderScale;

    /**
     * タイル表示用のサーフェスサイズ。
     */
    @Nullable
    public Size size;

    /**
     * タイルのサイズ取得リクエスト。
     */
    @Nullable
    public SizeRequest sizeRequest;

    /**
     * タイル表示の初期化が完了しているかどうか。
     */
    public boolean ready;

    /**
     * 最後にリクエストを送った順番。
     */
    public long lastRequestId = Long.MIN_VALUE;

    /**
     * TiledLayer のインスタンスを生成します。
     *
     * @param glHandler GLスレッドのハンドラ
     * @param tileLoader ローダ
     * @param listener リスナー
     * @param levelCount タイリングするレベル数
     */
    public TiledLayer(@NonNull GlHandler glHandler, @NonNull TileLoader tileLoader,
            @NonNull TilingListener listener, int levelCount) {
        // Null collaborators and a level count below one are rejected up front; the count fixes
        // the length of levels for the life of the object, while the levelCount field, used by
        // draw as padding, stays 0 until setLevelCount is called.
        if (glHandler == null || tileLoader == null || listener == null) {
            throw new IllegalArgumentException();
        }
        if (levelCount < 1) {
            throw new IllegalArgumentException();
        }
        this.glHandler = glHandler;
        this.tileLoader = tileLoader;
        this.listener = listener;
        this.pendingRequests = new HashMap<>();
        this.offset = new PointF();
        this.renderOffset = new PointF();
        // One slot only: index 0 holds the base tile's texture, and a value of 0 there is read by
        // draw as the base tile not being loaded yet.
        this.textureIds = new int[1];
        this.scale = 1;
        this.renderScale = 1;
        this.levels = new TiledTextures[levelCount];
        // Starts CLEARED; load moves it to PREPARING_SIZE on the GL thread.
        this.loadState = TileLoadState.CLEARED;
    }

    /**
     * タイル表示用のサーフェスのサイズを設定します。
     *
     * @param width サーフェスの横幅
     * @param height サーフェスの縦幅
     */
    public void setSize(int width, int height) {
        // Must be set before anything loads: the GL-side step of draw returns early while size is
        // null, and drawTiles passes it to every Ramen.drawTile call.
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("width=" + width + ", height=" + height);
        }
        size = new Size(width, height);
    }

    /**
     * オブジェクトを初期化します。
     *
     * <p>メインスレッドから実行する必要があります。
     */
    public final void reset() {
        // The size callback also writes tiledName, baseSize and ready on the main thread, so reset
        // and that callback never run at the same time.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("TiledLayer must be invoked from the main thread.");
        }
        ready = false;
        tiledName = null;
        baseSize = null;
        // Cancelling the old size request makes its pending GL and main-thread steps return early
        // through isCancelled, so a late size for a previous image cannot overwrite the new state.
        if (sizeRequest != null) {
            sizeRequest.cancel();
            sizeRequest = null;
        }
    }

    /**
     * タイル情報は保持したまま、読み込みをキャンセルしてすべてのテクスチャを破棄します。
     */
    public void refresh() {
        // Runs on the GL thread because it deletes textures; destroyAll is false, so baseTile and
        // levels survive and the next draw can request the same tiles again.
        glHandler.post(new GlRunnable() {
            @Override
            public void draw(@NonNull GL10 gl) {
                if (loadState == TileLoadState.RUNNING && baseTile != null) {
                    // 最小タイルのテクスチャも破棄されるので読み込み中の状態に戻す
                    loadState = TileLoadState.PREPARING_BASE_TILE;
                }
                releaseAll(TiledLayer.this, gl, false);
            }
        });
    }

    /**
     * タイル表示を更新します。
     */
    public void update() {
        // Reloads around the stored offset and scale, deleting textures of levels that are not
        // shown because addCacheHeight is false.
        redrawAtOffset(false);
    }

    /**
     * タイリングされる元画像のサイズを返します。まだサイズが未取得の場合はnullを返します。
     *
     * @return タイリングされる元画像のサイズ
     */
    @Nullable
    public Size getBaseSize() {
        return baseSize;
    }

    /**
     * 表示するための拡大率を返します。
     *
     * @return 表示するための拡大率
     */
    public float getRenderScale() {
        return renderScale;
    }

    /**
     * 表示するためのオフセットのX座標を返します。
     *
     * @return 表示するためのオフセットのX座標
     */
    public float getRenderOffsetX() {
        return renderOffset.x;
    }

    /**
     * 表示するためのオフセットのY座標を返します。
     *
     * @return 表示するためのオフセットのY座標
     */
    public float getRenderOffsetY() {
        return renderOffset.y;
    }

    /**
     * 設定されたオフセットを返します。
     *
     * @return 画面描画のオフセット
     */
    public float getOffsetX() {
        return offset.x;
    }

    /**
     * 設定されたオフセットを返します。
     *
     * @return 画面描画のオフセット
     */
    public float getOffsetY() {
        return offset.y;
    }

    /**
     * 設定されたズーム倍率を返します。
     *
     * @return ズーム倍率
     */
    public float getScale() {
        return scale;
    }

    /**
     * 設定されたサーフェスのサイズを返します。
     *
     * @return サーフェスのサイズ
     */
    @Nullable
    public Size getSize() {
        return size;
    }

    /**
     * タイルの読み込み状態を返します。
     *
     * @return タイルの読み込み状態
     */
    @NonNull
    public TileLoadState getLoadState() {
        return loadState;
    }

    /**
     * タイル表示の初期化が完了しているかどうかを返します。
     *
     * @return タイル表示の初期化が完了しているかどうか
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * {@link #setOffset(float, float)}及び{@link #setScale(float)}で設定した値を{@link #drawTiles(GL10)}時に反映させます。
     */
    public void syncRenderOffset() {
        // drawTiles reads only these render copies, so setOffset and setScale change loading at
        // once but change the picture only after this copy.
        renderOffset.set(offset);
        renderScale = scale;
    }

    /**
     * 読み込みリクエストをすべてキャンセルし、テクスチャとタイル情報を全破棄します。再度読み込むときにはゼロから読み込みます。
     */
    public void clear() {
        // reset runs on the calling thread and so needs the main thread; the GL step then marks
        // CLEARED and, with destroyAll true, drops baseTile and every level so the next load
        // starts from nothing.
        reset();
        glHandler.post(new GlRunnable() {
            @Override
            public void draw(@NonNull GL10 gl) {
                loadState = TileLoadState.CLEARED;
                releaseAll(TiledLayer.this, gl, true);
            }
        });
    }

    /**
     * サイズ読み込みを開始します。
     *
     * @param tiledName 元画像のレイヤIDを表す名前
     * @param fallbackTileSize 各レベルのタイルのサイズ
     * @param tileSize 最小表示可能タイルのサイズ
     */
    public void load(@NonNull String tiledName, @Nullable TileSize fallbackTileSize,
            @Nullable TileSize tileSize){
        // At least one tile size is required: tileSize drives the base tile and fallbackTileSize
        // the level pyramid; when only one is given, the other part is never built.
        if (tiledName == null || (fallbackTileSize == null && tileSize == null)) {
            throw new IllegalArgumentException();
        }
        reset();

        // Stored in sizeRequest so a later reset can cancel it; both callbacks hop to the GL
        // thread before touching any layer state.
        final SizeRequest request = sizeRequest = new SizeRequest(tiledName) {
            @Override
            public void onSizeLoaded(@NonNull final Size size) {
                glHandler.post(new GlRunnable() {
                    @Override
                    public void draw(@NonNull GL10 gl) {
                        // A reset after this request was made cancels it; returning here leaves
                        // the newer load's state alone.
                        if (isCancelled()) {
                            return;
                        }

                        // With tileSize, requestBaseTile sets PREPARING_BASE_TILE and RUNNING
                        // follows only when that tile arrives; without it there is nothing to wait
                        // for, so RUNNING is set at once.
                        if (tileSize != null) {
                            // 最小タイルが指定されたらそのタイルの表示を行う
                            int tileWidth = tileSize.pixelSize;
                            // Both bounds use pixelSize, so the image is fitted into a square,
                            // e.g. a 4000x3000 image with pixelSize 512 goes to
                            // Calculator.fitWithinBounds as (4000, 3000, 512, 512).
                            int tileHeight = tileSize.pixelSize;
                            Rect pageRect = new Rect(0, 0, size.width, size.height);
                            Rect viewRect = Calculator.fitWithinBounds(size.width, size.height, tileWidth, tileHeight);
                            // The whole-page rect and the fitted view rect are each passed twice,
                            // and the final flag is true; the callbacks in createRequest take a
                            // true edgeExtend as marking the base tile.
                            baseTile = new TileInfo(tiledName, tileWidth, pageRect, viewRect, pageRect, viewRect, true);
                            requestBaseTile(TiledLayer.this);
                        }
                        else {
                            loadState = TileLoadState.RUNNING;
                        }

                        // Level i is built with the factor 2^i, e.g. 1, 2, 4, 8 for four levels;
                        // without fallbackTileSize every level stays null and draw and drawTiles
                        // skip it.
                        for (int i = 0; i < levels.length; i++) {
                            if (fallbackTileSize != null) {
                                levels[i] = new TiledTextures(tiledName, size, fallbackTileSize.pixelSize,
                                        (int)Math.pow(2, i));
                            }
                        }

                        // tiledName and baseSize are published only after the levels exist, and
                        // draw returns early until both are set; ready = true then lets drawTiles
                        // paint.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because reset may have run on the main thread
                                // between the GL step and this one.
                                if (isCancelled()) {
                                    return;
                                }

                                TiledLayer.this.tiledName = tiledName;
                                TiledLayer.this.baseSize = size;
                                listener.onSizeLoaded(tiledName, size);
                                ready = true;
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(@NonNull final Throwable throwable) {
                glHandler.post(new GlRunnable() {
                    @Override
                    public void draw(@NonNull GL10 gl) {
                        // A cancelled request leaves loadState untouched, yet the error is still
                        // passed to the listener under the name this request was made for.
                        if (!isCancelled()) {
                            loadState = TileLoadState.PREPARING_SIZE_FAILED;
                        }

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLoadError(tiledName, throwable);
                            }
                        });
                    }
                });
            }
        };

        // In one GL step: mark PREPARING_SIZE, cancel and delete the previous image's requests,
        // textures, base tile and levels, then ask the loader for the size, so old tiles are gone
        // before the new size is requested.
        glHandler.post(new GlRunnable() {
            @Override
            public void draw(@NonNull GL10 gl) {
                loadState = TileLoadState.PREPARING_SIZE;
                releaseAll(TiledLayer.this, gl, true);
                tileLoader.requestSize(request);
            }
        });
    }

    /**
     * 描画のオフセットを指定します。{@link #redrawAtOffset(boolean)}での読み込みと{@link #syncRenderOffset()}で使われます。
     *
     * @param x オフセットのXの値
     * @param y オフセットのYの値
     */
    public void setOffset(float x, float y) {
        offset.set(x, y);
    }

    /**
     * 描画のズーム倍率を指定します。{@link #redrawAt(float, float, boolean)}での読み込みと{@link #syncRenderOffset()}で使われます。
     *
     * @param scale 現在のズーム倍率(0より大きい値)
     */
    public void setScale(float scale) {
        // Zero or negative scale is rejected because draw divides 1 by it when choosing a level.
        if (scale <= 0) {
            throw new IllegalArgumentException();
        }
        this.scale = scale;
    }

    /**
     * 描画範囲の周囲に追加で読み込む余白をセットします。
     *
     * @param levelCount 余白の大きさ
     */
    public void setLevelCount(int levelCount) {
        // draw reads this value as padding added on every side of the surface when choosing tiles;
        // it is separate from the number of levels given to the constructor.
        this.levelCount = levelCount;
    }

    /**
     * 今表示しているオフセットのまま再描画を要求します。
     *
     * @param addCacheHeight 表示範囲外のテクスチャを破棄せずに保持するか。
     */
    public void redrawAtOffset(boolean addCacheHeight) {
        redrawAt(offset.x, offset.y, addCacheHeight);
    }

    /**
     * 指定された座標で現在のレイアウトのまま再描画を要求します。
     *
     * @param x X座標
     * @param y Y座標
     * @param addCacheHeight 表示範囲外のテクスチャを破棄せずに保持するか。
     */
    public void redrawAt(float x, float y, boolean addCacheHeight) {
        draw(x, y, scale, addCacheHeight);
    }

    /**
     * ターゲットとする座標で再描画を要求します。
     *
     * @param x X座標
     * @param y Y座標
     * @param scale スケール
     * @param addCacheHeight 表示範囲外のテクスチャを破棄せずに保持するか。
     */
    public void draw(final float x, final float y, final float scale, final boolean addCacheHeight) {
        // Nothing is loaded until the size callback has set tiledName and baseSize on the main
        // thread.
        if (tiledName == null || baseSize == null) {
            return;
        }

        // Read on the calling thread, so the GL step uses the padding in force when draw was
        // called.
        final int padding = levelCount;
        glHandler.post(new GlRunnable() {
            @Override
            public void draw(@NonNull GL10 gl) {
                Size surface = TiledLayer.this.size;
                if (surface == null) {
                    return;
                }

                // A texture id of 0 means the base texture is missing; it is requested again
                // unless a request for it is already in pendingRequests.
                if (baseTile != null && textureIds[0] == 0) {
                    // 最小のタイルが読み込まれてない場合
                    if (pendingRequests.containsKey(baseTile)) {
                        // すでにリクエストされている場合は何もしない
                    }
                    else {
                        // タイルのリクエストをかける
                        requestBaseTile(TiledLayer.this);
                    }
                }

                // The view is grown by padding on each side, e.g. a 1080x1920 surface with padding
                // 100 becomes 1280x2120 with both offsets raised by 100, so tiles just outside the
                // screen load early.
                float targetX = x + padding;
                float targetY = y + padding;
                Size extendSize = new Size(surface.width + padding * 2, surface.height + padding * 2);

                // 現在のスケールから使用するtileのlevelを算出する
                int tileScale = (int)(1 / scale);
                // The level is the number of halvings that bring (int)(1 / scale) down to 1,
                // capped at levels.length - 1: scale 0.2 gives 5, 2, 1, so level 2; scale 0.3
                // gives level 1; any scale above 0.5 gives level 0.
                int finalTileLevel = 0;
                int tileLevel = levels.length;
                while (tileScale > 1 && finalTileLevel < tileLevel - 1) {
                    tileScale = tileScale >> 1;
                    finalTileLevel++;
                }

                // Only the chosen level loads, and only if isVisible reports it in view; every
                // other level has its requests cancelled and, unless addCacheHeight is set, its
                // textures deleted.
                for (int level = levels.length - 1; level >= 0; level--) {
                    TiledTextures tile = levels[level];
                    if (tile == null) {
                        continue;
                    }

                    if (finalTileLevel == level && tile.isVisible(targetX, targetY, scale, extendSize)) {
                        // 表示対象なのでロードを行う
                        requestTiles(gl, tile, extendSize,
                                targetX, targetY, scale, addCacheHeight);
                    }
                    else {
                        // 表示対象外なのでキャンセルする
                        cancelTiles(tile);

                        if (!addCacheHeight) {
                            // キャッシュの有効フラグがオフの場合は破棄する
                            Ramen.deleteTextures(gl, tile.getTextureIds());
                        }
                    }
                }
            }
        });
    }

    /**
     * 表示範囲のタイルをロードするリクエストを作成し、範囲外のタイルのリクエストをキャンセルします。
     *
     * @param gl GL10
     * @param textures 表示及びキャッシュ対象のTextures
     * @param size 表示対象の大きさ
     * @param offsetX オフセットX
     * @param offsetY オフセットY
     * @param scale ズーム倍率
     * @param addCacheHeight 表示範囲外のテクスチャを破棄せずに保持するか
     */
    public final void requestTiles(@NonNull GL10 gl, @NonNull TiledTextures textures,
            @NonNull Size size, float offsetX, float offsetY, float scale, boolean addCacheHeight) {

        // Column and row bounds become half-open ranges [start, end) over the tile grid; a -1 from
        // any finder is rejected below with the inputs in the message.
        int startIndex = textures.findColumnIndex(offsetX, offsetY, scale, size);
        // ex(startIndex=0, endIndex=0) -> loopTimes=0 -> 何も読み込まない
        // ex(startIndex=0, endIndex=1) -> loopTimes=1 -> 1列目のみ読み込む
        int endIndex = textures.findLastColumnIndex(offsetX, offsetY, scale, size) + 1;

        int startRowIndex = textures.findRowIndex(offsetX, offsetY, scale, size);
        // ex(startRowIndex=0, endRowIndex=0) -> loopRowTimes=0 -> 何も読み込まない
        // ex(startRowIndex=0, endRowIndex=1) -> loopRowTimes=1 -> 1行目のみ読み込む
        int endRowIndex = textures.findLastRowIndex(offsetX, offsetY, scale, size) + 1;
        if (startIndex == -1 || endIndex - 1 == -1 || startRowIndex == -1 || endRowIndex - 1== -1) {
            throw new IllegalArgumentException("TextureSize=(" + textures.getSize() + ")" +
                    "posX=" + offsetX + ", posY=" + offsetY + ", scale=" + scale + ", surface=(" + size + ")");
        }

        // 画面中央
        int centerX = (endIndex - startIndex) / 2 + startIndex;
        // The walk starts at the midpoint of each range, e.g. columns [2, 7) give (7 - 2) / 2 + 2
        // = 4, so middle tiles are requested first.
        int centerYRowIndex = (endRowIndex - startRowIndex) / 2 + startRowIndex;

        // 画面中央から上下左右にページを読み込みする
        int x = centerX;
        int y = centerYRowIndex;
        // The walk is a square spiral with runs of 1, 1, 2, 2, 3, 3 ... steps: from the centre it
        // moves left 1, y - 1 once, right 2, y + 1 twice, left 3, and so on.
        int loop = 1;
        int maxColumnLoadIndex = textures.getColumnCount();
        int maxRowLoadIndex = textures.getRowCount();
        int textureCount = textures.getTextureCount();
        // l は方向転換の回数、loop は現在の方向に進む残りの歩数
        for (int l = 0, i = 0; i < textureCount; ) {
            boolean loadingArea = startIndex < endIndex && startRowIndex < endRowIndex &&
                    x >= startIndex && x < endIndex && y >= startRowIndex && y < endRowIndex;
            if (loadingArea) {
                // まず画面に表示されうるタイルを読み込む
                int index = y * maxColumnLoadIndex + x;
                TileInfo tileInfo = textures.getTileInfo(index);
                // A cell is requested only when its texture id is still 0 and no request for its
                // TileInfo is pending, so repeated draws do not duplicate work; it loads into slot
                // index at priority 2, where the base tile uses 1.
                if (textures.getTextureId(index) == 0 && !pendingRequests.containsKey(tileInfo)) {
                    // まだ読み込まれていないの場合は読み込みを実行する
                    TileRequest request = createRequest(2,
                            textures.getTileInfo(index), textures.getTextureIds(), index);
                    pendingRequests.put(tileInfo, request);
                    tileLoader.requestTile(request);
                }
                i++;
            }
            else {
                // 表示範囲外なのでタイルのキャンセルを実行
                boolean canceled = false;
                // Off-grid positions fall through; an in-grid cell outside the view has its
                // pending request cancelled.
                if (maxColumnLoadIndex > 0 && maxRowLoadIndex > 0 &&
                        x >= 0 && x < maxColumnLoadIndex && y >= 0 && y < maxRowLoadIndex) {
                    int index = y * maxColumnLoadIndex + x;
                    canceled = cancelTile(textures.getTileInfo(index));

                    if (!addCacheHeight) {
                        // キャッシュを保持しないモードのときは表示範囲外のテクスチャを破棄する
                        if (textures.getTextureId(index) != 0 || canceled == true) {
                            Ramen.deleteTextureRange(gl, 1, textures.getTextureIds(), index);
                        }
                    }
                    i++;
                }
            }

            // When a run is used up, the next run length is l / 2 + 1 and l advances, turning the
            // direction: l = 1 and 2 get runs of 1, l = 3 and 4 runs of 2, l = 5 and 6 runs of 3.
            if (--loop <= 0) {
                loop = l / 2 + 1;
                l++;
            }
            // Direction is l mod 4; l only grows from 0, so the default branch is not reached.
            switch(l % 4) {
            case 0: // 上
                y++; break;
            case 1: // 左
                x--; break;
            case 2: // 下
                y--; break;
            case 3: // 右
                x++; break;
            default: throw new RuntimeException();
            }
        }
    }

    /**
     * タイルを描画します。必ずOpenGLのスレッド内で実行されるようにしてください。
     *
     * @param gl GL10
     * @return いずれかのタイルの描画結果が true であれば true
     */
    public boolean drawTiles(@NonNull GL10 gl) {
        // Returns false until the size callback has set ready, and again after reset clears it.
        if (!isReady()) {
            return false;
        }
        boolean result = false;

        // Surfaceのサイズが必要になるので取得しておく
        Size surface = TiledLayer.this.size;
        // The render copies are used, not offset and scale, so the frame shows what
        // syncRenderOffset last copied.
        float offsetX = renderOffset.x;
        float offsetY = renderOffset.y;
        float scale = renderScale;

        // The base tile is drawn first, then levels from the highest index down to 0, each cell
        // with its own view and clip rects; the result is true if any Ramen.drawTile call returned
        // true.
        if (baseTile != null) {
            result |= Ramen.drawTile(gl,
                    textureIds[0], baseTile.size, surface,
                    baseTile.viewRect, baseTile.clipRect, offsetX, offsetY, scale);
        }

        for (int level = levels.length - 1; level >= 0; level--) {
            TiledTextures target = levels[level];
            if (target == null) {
                continue;
            }

            int textureCount = target.getTextureCount();
            for (int i = 0; i < textureCount; i++) {
                final TileInfo t = target.getTileInfo(i);
                result |= Ramen.drawTile(gl,
                        target.getTextureId(i), t.size, surface,
                        t.viewRect, t.clipRect, offsetX, offsetY, scale);
            }
        }
        return result;
    }

    /**
     * すべてのテクスチャを削除します。必ずOpenGLのスレッド内で実行されるようにしてください。
     *
     * @param tiledLayer 対象のレイヤ
     * @param gl GL10
     * @param destroyAll タイル情報とテクスチャ格納配列も破棄する場合はtrue
     */
    public static void releaseAll(@NonNull TiledLayer tiledLayer, @NonNull GL10 gl, boolean destroyAll) {
        // リクエストをキャンセルする
        tiledLayer.cancelTile(tiledLayer.baseTile);

        // With destroyAll false, as in refresh, baseTile and the levels stay so their tiles can be
        // requested again; with true, as in clear and load, they are dropped.
        if (destroyAll == true) {
            tiledLayer.baseTile = null;
        }
        // The base texture is deleted in both modes; the textureIds array itself is final and
        // stays.
        Ramen.deleteTextures(gl, tiledLayer.textureIds);

        // 一旦すべてのレベルのテクスチャを削除
        for (int level = 0; level < tiledLayer.levels.length; level++) {
            if (tiledLayer.levels[level] != null) {
                // リクエストをキャンセルする
                tiledLayer.cancelTiles(tiledLayer.levels[level]);

                // 一旦オブジェクトの持つtextureをすべて削除
                Ramen.deleteTextures(gl, tiledLayer.levels[level].getTextureIds());
            }

            if (destroyAll == true) {
                tiledLayer.levels[level] = null;
            }
        }
    }

    /**
     * リクエストをキャンセルします。
     *
     * @param tileInfo キャンセルするタイル情報
     * @return 読み込み中のタイルがあり、キャンセルした場合はtrue
     */
    public final boolean cancelTile(@Nullable TileInfo tileInfo) {
        if (tileInfo == null) {
            return false;
        }

        boolean result = false;

        // Entries leave pendingRequests here, on successful delivery and on errors that were not
        // cancelled, so true means a load was actually stopped.
        TileRequest request = pendingRequests.get(tileInfo);
        if (request != null) {
            // 読み込み中のリクエストがあればキャンセル
            request.cancel();
            pendingRequests.remove(tileInfo);

            result = true;
        }

        return result;
    }

    /**
     * テクスチャ群のタイルのリクエストをすべてキャンセルします。
     *
     * @param tiledTextures キャンセルするタイル情報
     */
    public final void cancelTiles(@NonNull TiledTextures tiledTextures) {
        // Visits every cell of the level, loaded or not; cells with no pending request are passed
        // over by cancelTile.
        int textureCount = tiledTextures.getTextureCount();
        for (int i = 0; i < textureCount; i++) {
            cancelTile(tiledTextures.getTileInfo(i));
        }
    }

    /**
     * 最小のタイルのリクエストをかけます。
     *
     * @param tiledLayer 対象のレイヤ
     */
    public static void requestBaseTile(@NonNull TiledLayer tiledLayer) {
        // baseTile must already be set; the request loads into textureIds[0] at priority 1 and is
        // recorded in pendingRequests before the loader is called, so draw does not issue a
        // duplicate.
        TileRequest baseRequest = tiledLayer.createRequest(1, tiledLayer.baseTile, tiledLayer.textureIds, 0);
        tiledLayer.pendingRequests.put(tiledLayer.baseTile, baseRequest);
        tiledLayer.loadState = TileLoadState.PREPARING_BASE_TILE;
        tiledLayer.tileLoader.requestTile(baseRequest);
    }

    /**
     * リクエストを作成します。
     *
     * @param priority リクエストの優先度
     * @param tileInfo 読み込むタイル情報
     * @param textureIds 読み込み先のテクスチャ配列
     * @param textureIndex テクスチャ配列のインデックス
     * @return リクエスト
     */
    @NonNull
    public final TileRequest createRequest(int priority, @NonNull final TileInfo tileInfo,
            @NonNull final int[] textureIds, final int textureIndex) {
        // Ids come from a pre-incremented counter starting at Long.MIN_VALUE, so the first id is
        // Long.MIN_VALUE + 1 and each later request gets a larger one.
        return new TileRequest(priority, ++lastRequestId, tileInfo) {
            @Override
            public void deliverBitmap(@NonNull final Bitmap bitmap,
                    @NonNull final OnBitmapReleaseListener releaseListener) {
                glHandler.post(new GlRunnable() {
                    @Override
                    public void draw(@NonNull GL10 gl) {
                        if (isCancelled()) {
                            // キャンセルされているので以降の処理は行わない
                            // Bitmapの解放だけ呼び出す
                            releaseListener.onBitmapReleased();
                            return;
                        }
                        // The bitmap goes into textureIds[textureIndex], and the release listener
                        // runs only after that upload call returns.
                        Ramen.loadTexture(gl, textureIds, textureIndex, bitmap);

                        releaseListener.onBitmapReleased();

                        // A true edgeExtend, as set on the base tile in load, moves loadState to
                        // RUNNING; the listener is then told on the main thread with the tile's
                        // documentKey and pageRect.
                        pendingRequests.remove(tileInfo);
                        if (tileInfo.edgeExtend) {
                            loadState = TileLoadState.RUNNING;
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onTileLoaded(tileInfo.documentKey, tileInfo.pageRect, tileInfo.edgeExtend);
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(@NonNull final Throwable throwable) {
                glHandler.post(new GlRunnable() {
                    @Override
                    public void draw(@NonNull GL10 gl) {
                        // A cancelled request was already removed from pendingRequests by
                        // cancelTile, so only live failures clear their entry here; the listener
                        // hears of the error in either case.
                        if (!isCancelled()) {
                            pendingRequests.remove(tileInfo);
                            if (tileInfo.edgeExtend) {
                                // 最小のタイルが取得できなかったので状態を更新する
                                loadState = TileLoadState.PREPARING_BASE_TILE_FAILED;
                            }
                        }

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLoadError(tileInfo.documentKey, throwable);
                            }
                        });
                    }
                });
            }
        };
    }

}

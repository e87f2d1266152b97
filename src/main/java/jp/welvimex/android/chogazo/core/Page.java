/*
 * Tracks one page slot's content state, page metadata and view transform, and drives a TiledLayer
 * that loads and draws its tiles. showBlank, setItem and clear are synchronized: they reset the
 * fields, then post layer work to the main looper. setItem moves the state to PENDING_ITEM, and
 * the posted runnable promotes it to ITEM and calls layer.load only if key still matches, so a
 * newer call that changes key drops the older load. Drawing and tile requests do nothing unless
 * the state is ITEM and the layer has not failed. setZoom and setFitScale keep the layer scale
 * equal to zoom times fitScale.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.chogazo.core.util.RamenKey;
import jp.welvimex.android.mars.core.util.Size;
import jp.welvimex.android.ramen.TileSize;
import jp.welvimex.android.ramen.TiledLayer;

public class Page {

    /**
     * EMPTY after construction and clear, BLANK after showBlank, PENDING_ITEM between setItem and
     * its posted load, and ITEM once that load starts.
     */
    enum ContentState {
        EMPTY,
        BLANK,
        PENDING_ITEM,
        ITEM,
    };

    /**
     * Bound to the main looper, so posted layer.clear and layer.load calls run on the main thread
     * after the synchronized method that posted them has returned.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TiledLayer layer;
    public final TileSize baseTileSize;
    public final TileSize detailTileSize;

    public ContentState state;
    /**
     * Load key of the form index_itemKey; for example, page 3 with item key a gives 3_a. Posted
     * runnables compare against it to skip stale loads, and clear and showBlank set it to null.
     */
    public String key;

    /**
     * -1 means no page is assigned; reloadItem and matchesIndex treat it as unset.
     */
    public int index = -1;
    public PageItem item;
    public Size pageSize;
    public SheetLayout layout;

    public float zoom = 1.0f;
    public float fitScale = 1.0f;
    public float offsetX = 0.0f;
    public float offsetY = 0.0f;

    /**
     * setItem sets this to the full page rectangle when a size is given. When it is non-null,
     * drawImage draws through these bounds instead of fitting the image into the content rect.
     */
    public Rect bounds;
    public Image image;

    public Page(@NonNull final TiledLayer layer, @Nullable final TileSize baseTileSize, @NonNull final TileSize detailTileSize) {
        state = ContentState.EMPTY;

        this.layer = layer;
        this.baseTileSize = baseTileSize;
        this.detailTileSize = detailTileSize;
        this.layer.setLevelCount(1500);
    }

    /**
     * Resets the slot to a placeholder of the given size with no item. fitScale is kept, and the
     * layer is cleared later on the main thread.
     */
    public synchronized void showBlank(final int index, @NonNull final Size size, @NonNull final SheetLayout layout) {
        state = ContentState.BLANK;

        this.index = index;
        this.pageSize = size;
        this.layout = layout;
        key = null;
        item = null;
        bounds = null;
        zoom = 1;
        offsetX = 0;
        offsetY = 0;
        image = null;

        handler.post(new Runnable() {
            @Override
            public void run() {
                layer.clear();
            }
        });
    }

    public void invalidateTiles() {
        layer.refresh();
    }

    /**
     * Asks the layer to fetch tiles, but only for an item whose size and base tile have not
     * failed.
     */
    public void requestTiles() {
        if (!isItem()) {
            return;
        }

        if (isFailed()) {
            return;
        }

        layer.update();
    }

    @Nullable
    public Image getImage() {
        return image;
    }

    /**
     * Returns the stored image only while the layer is preparing or has failed before tiles run,
     * or is running. In any other load state it returns null, so drawImage draws nothing.
     */
    @Nullable
    public Image getDisplayImage() {
        switch (layer.getLoadState()) {
        case PREPARING_SIZE_FAILED:
        case PREPARING_BASE_TILE:
        case PREPARING_BASE_TILE_FAILED:
        case RUNNING:
            return image;
        }
        return null;
    }

    /**
     * Item pages report the layer base size, which may be null before it is known; blank pages
     * report pageSize; all other states give null.
     */
    @Nullable
    public Size getLayerSize() {
        if (isItem()) {
            return layer.getBaseSize();
        } else if (isBlank()) {
            return pageSize;
        } else {
            return null;
        }
    }

    public float getLayerWidth() {
        return layer.getRenderOffsetX();
    }

    public float getLayerHeight() {
        return layer.getRenderOffsetY();
    }

    public int getIndex() {
        return index;
    }

    @Nullable
    public PageItem getItem() {
        return item;
    }

    @Nullable
    public Size getPageSize() {
        return pageSize;
    }

    public float getFitScale() {
        return getScale(false);
    }

    public float getZoom() {
        return zoom;
    }

    public float getHeight() {
        return getHeight(false);
    }

    public float getWidth() {
        return getWidth(false);
    }

    @Nullable
    public SheetLayout getSheetLayout() {
        return layout;
    }

    /**
     * Unlike getLayerSize, this falls back to pageSize when the layer size is unknown or the state
     * is not ITEM, so pending items still report a size.
     */
    @Nullable
    public Size getSize() {
        if (isItem()) {
            final Size size = layer.getBaseSize();
            if (size != null) {
                return size;
            }
        }
        return pageSize;
    }

    @Nullable
    public Size getLayerMaxSize() {
        return layer.getSize();
    }

    public float getLayerOffsetX() {
        return layer.getOffsetX();
    }

    public float getLayerOffsetY() {
        return layer.getOffsetY();
    }

    public boolean isItem() {
        return state == ContentState.ITEM;
    }

    public boolean isBlank() {
        return state == ContentState.BLANK;
    }

    /**
     * True when there is nothing to load, when a fallback image can be drawn over a known layer
     * size, or when a running item layer reports ready.
     */
    public boolean isDisplayable() {
        if (isEmpty() || isBlank()) {
            return true;
        } else if (getLayerMaxSize() != null && getDisplayImage() != null) {
            return true;
        } else if (isItem() && layer.getLoadState() == TiledLayer.TileLoadState.RUNNING && layer.isReady()) {
            return true;
        }

        return false;
    }

    public boolean isEmpty() {
        return state == ContentState.EMPTY;
    }

    /**
     * Only item pages can fail; failure means the layer could not get the size or the base tile.
     */
    public boolean isFailed() {
        if (!isItem()) {
            return false;
        }

        final TiledLayer.TileLoadState state = layer.getLoadState();
        return (state == TiledLayer.TileLoadState.PREPARING_SIZE_FAILED) ||
               (state == TiledLayer.TileLoadState.PREPARING_BASE_TILE_FAILED);
    }

    /**
     * For item and pending states, ready means the layer is preparing the size or base tile, or is
     * running. Failed and any other load states return false.
     */
    public boolean isReady() {
        if (isEmpty() || isBlank()) {
            return true;
        } else {
            final TiledLayer.TileLoadState state = layer.getLoadState();
            return (state == TiledLayer.TileLoadState.PREPARING_BASE_TILE) ||
                   (state == TiledLayer.TileLoadState.RUNNING) ||
                   (state == TiledLayer.TileLoadState.PREPARING_SIZE);
        }
    }

    public void unload() {
        layer.syncRenderOffset();
    }

    /**
     * Moves the layer by a delta from the stored offset without changing offsetX or offsetY, so
     * repeated calls do not add up.
     */
    public void translate(final float dx, final float dy) {
        layer.setOffset(dx + offsetX, dy + offsetY);
    }

    /**
     * Reapplies the current fitScale so the layer scale becomes zoom times fitScale; for example,
     * zoom 2 with fitScale 0.5 sets layer scale 1.
     */
    public void setZoom(final float zoom) {
        this.zoom = zoom;
        setFitScale(fitScale);
    }

    /**
     * current picks the scale being rendered instead of the target scale. For example, height 1000
     * at scale 0.5 gives 500; with no known size the result is 0.
     */
    public float getHeight(final boolean current) {
        final Size size = getSize();
        if (size != null) {
            return size.height * (current ? layer.getRenderScale() : layer.getScale());
        } else {
            return 0.0f;
        }
    }

    public float getWidth(final boolean current) {
        final Size size = getSize();
        if (size != null) {
            return size.width * (current ? layer.getRenderScale() : layer.getScale());
        } else {
            return 0.0f;
        }
    }

    /**
     * With current, divides the render scale by zoom to recover the fit part; for example, render
     * scale 1.5 at zoom 3 gives 0.5.
     */
    public float getScale(final boolean current) {
        return current ? (layer.getRenderScale() / zoom) : fitScale;
    }

    /**
     * Restarts or refreshes loading for an assigned item; a non-null itemKey limits this to the
     * item whose location or key equals it. While the base tile is pending, the load is reissued
     * under a fresh key through the same posted key check as setItem. In the base-tile-failed,
     * running or size-preparing states the layer is only updated.
     */
    public synchronized void reloadItem(@Nullable final String itemKey) {
        if (index == -1) {
            return;
        }

        if (item == null) {
            return;
        }

        if (itemKey != null) {
            if (!((item != null) &&
                    (item.getLocation().equals(itemKey) || item.getKey().equals(itemKey)))) {
                return;
            }
        }

        switch (layer.getLoadState()) {
        case PREPARING_BASE_TILE:
            final String loadKey = this.key = index + "_" + item.getKey();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loadKey.equals(key)) {
                        state = ContentState.ITEM;
                        layer.load(loadKey, baseTileSize, detailTileSize);
                    }
                }
            });
            break;
        case PREPARING_BASE_TILE_FAILED:
        case RUNNING:
        case PREPARING_SIZE:
            layer.update();
            break;
        default:
            break;
        }
    }

    public void setLayerSize(final int width, final int height) {
        layer.setSize(width, height);
    }

    /**
     * Returns the slot to EMPTY and keeps fitScale. The layer clear is posted, so the layer holds
     * its old content until the main thread runs it.
     */
    public synchronized void clear() {
        state = ContentState.EMPTY;

        key = null;
        index = -1;
        item = null;
        pageSize = null;
        bounds = null;
        layout = null;
        zoom = 1.0f;
        offsetX = 0.0f;
        offsetY = 0.0f;
        image = null;

        handler.post(new Runnable() {
            @Override
            public void run() {
                layer.clear();
            }
        });
    }

    /**
     * Passes visibility to the layer only for item pages that have not failed.
     */
    public void setVisible(final boolean visible) {
        if (!isItem()) {
            return;
        }

        if (isFailed()) {
            return;
        }

        layer.redrawAtOffset(visible);
    }

    /**
     * Places the layer at the given point plus the page offset, scaled by zoom times scaleValue.
     */
    public void drawAt(final float x, final float y, final float scaleValue, final boolean forceRedraw) {
        if (!isItem()) {
            return;
        }

        if (isFailed()) {
            return;
        }

        layer.draw(x + offsetX, y + offsetY, zoom * scaleValue, forceRedraw);
    }

    /**
     * Draws only while the layer is running, and returns true only if layer.drawTiles did.
     */
    public boolean drawTiles(@NonNull final GL10 gl) {
        if (!isItem()) {
            return false;
        }

        if (layer.getLoadState() != TiledLayer.TileLoadState.RUNNING) {
            return false;
        }

        return layer.drawTiles(gl);
    }

    /**
     * Draws the stored image when the layer size is known and getDisplayImage allows it, and
     * returns whether anything was drawn.
     */
    public boolean drawImage(@NonNull final GL10 gl, @NonNull final RectF content) {
        final Size size = getLayerMaxSize();
        final Image image = getDisplayImage();
        if ((size != null) && (image != null)) {
            final Rect bounds = this.bounds;
            if (bounds != null) {
                image.draw(gl, size, bounds, getLayerWidth(), getLayerHeight(), layer.getRenderScale());
            } else {
                final Size imageSize = image.getSize();

                // A left or right sheet gets half of the content width
                float area = ((layout == SheetLayout.LEFT) || (layout == SheetLayout.RIGHT)) ? (content.width() / 2.0f) : content.width();
                float height = content.height();

                // Fits the whole image inside area by height. For example, a 1000x1000 image in a
                // 500x800 half gives scale 1/max(2, 1.25) = 0.5, so it is drawn at 500x500.
                float scale = 1.0f / Math.max(imageSize.width / area, imageSize.height / height);

                float w = imageSize.width * scale;
                float h = imageSize.height * scale;

                // LEFT sheets align to the right edge of the left half, RIGHT sheets start at the
                // middle, and other layouts centre in the full width. With the example above, LEFT
                // gives left 0 and RIGHT gives 500, and top is (800 - 500) / 2 = 150.
                float left = (layout == SheetLayout.LEFT) ? (area - w) :
                             (layout == SheetLayout.RIGHT) ? area :
                             ((area - w) / 2.0f);
                float top = (height - h) / 2.0f;

                image.draw(gl, size, content.left + left, content.top + top, scale);
            }
            return true;
        } else {
            return false;
        }
    }

    public void setOffset(final float offsetX, final float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Stores the base fit scale; the layer receives zoom times this scale.
     */
    public void setFitScale(final float scale) {
        this.fitScale = scale;
        layer.setScale(zoom * scale);
    }

    public void setImage(@Nullable final Image image) {
        this.image = image;
    }

    /**
     * -1 never matches, even when pageIndex is -1.
     */
    public boolean matchesIndex(final int pageIndex) {
        return (index != -1) && (pageIndex == index);
    }

    /**
     * Returns false and changes nothing when the same index, item key, size and layout are already
     * set. Otherwise it resets zoom, offsets and image, enters PENDING_ITEM, posts the load and
     * returns true.
     */
    public synchronized boolean setItem(
        final int pageIndex, @NonNull final PageItem item,
        @Nullable final Size size, @NonNull final SheetLayout sheetLayout) {

        // The stored key is compared after RamenKey.stripPrefix, and the sizes match when both are
        // null or equal.
        if ((index == pageIndex) && (key != null) &&
            item.getKey().equals(RamenKey.stripPrefix(key)) &&
            (size == pageSize || (size != null && size.equals(pageSize))) &&
            (sheetLayout == layout)) {
            return false;
        }

        state = ContentState.PENDING_ITEM;

        this.index = pageIndex;
        this.item = item;
        this.pageSize = size;
        this.bounds = (size != null) ? new Rect(0, 0, size.width, size.height) : null;
        this.layout = sheetLayout;
        this.zoom = 1.0f;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        this.image = null;

        // If setItem, showBlank or clear replaces or nulls key before this runnable runs, loadKey
        // no longer matches. The load is then skipped and the state stays as that call set it.
        final String loadKey = this.key = pageIndex + "_" + item.getKey();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadKey.equals(key)) {
                    state = ContentState.ITEM;
                    layer.load(loadKey, baseTileSize, detailTileSize);
                }
            }
        });

        return true;
    }
}

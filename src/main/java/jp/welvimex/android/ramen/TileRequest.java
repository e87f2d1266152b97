/*
 * Base for a tile request: TileLoader's comparator orders requests by priority then sequence
 * number, and the edgeExtend flag on tileInfo picks which queue a request joins. Subclasses get
 * the result through deliverBitmap along with an OnBitmapReleaseListener.
 */
package jp.welvimex.android.ramen;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public abstract class TileRequest extends Request {

    interface OnBitmapReleaseListener {
        void onBitmapReleased();
    }

    public final int priority;
    public final long sequenceNumber;
    public final TileInfo tileInfo;

    public TileRequest(int priority, long sequenceNumber, @NonNull TileInfo tileInfo) {
        this.priority = priority;
        this.sequenceNumber = sequenceNumber;
        this.tileInfo = tileInfo;
    }

    public int getPriority() {
        return priority;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public TileInfo getTileInfo() {
        return tileInfo;
    }

    public abstract void deliverBitmap(@NonNull Bitmap bitmap, @NonNull OnBitmapReleaseListener listener);
}

/*
 * Decodes a batch of page-count cache entries and passes the whole array to the core's
 * pageCountsCacheChangeListener. With no listener set, it returns true at once and reads nothing,
 * so the payload is left unconsumed. Otherwise it reads an int count and then, for each entry, a
 * fixed run of fields, two strings and a length-prefixed int array. Because DataInput carries no
 * field markers, every read must match the order in which the fields were written, or each later
 * field is misread.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

import jp.welvimex.android.mars.core.setting.FontFamily;

public class ViewerCore$20 implements ViewerCore.MessageHandler {
    public final ViewerCore core;

    public ViewerCore$20(ViewerCore viewerCore) {
        this.core = viewerCore;
    }

    @Override
    public boolean handleMessage(DataInput dataInput) {
        try {
            if (this.core.pageCountsCacheChangeListener == null) {
                return true;
            }
            int cacheCount = dataInput.readInt();
            PageCountCache[] caches = new PageCountCache[cacheCount];
            for (int i = 0; i < cacheCount; i++) {
                PageCountCache pageCountCache = new PageCountCache();
                pageCountCache.setWidth(dataInput.readInt());
                // Enum fields arrive as one byte that is used directly as an ordinal, so a byte of
                // 2 selects values()[2]. A byte at or past the enum's length, or a negative byte,
                // throws ArrayIndexOutOfBoundsException.
                pageCountCache.setAuxiliaryPresentation(AuxiliaryPresentationType.values()[dataInput.readByte()]);
                pageCountCache.setHeight(dataInput.readInt());
                pageCountCache.setGap(dataInput.readInt());
                pageCountCache.setLineSpacing(dataInput.readInt());
                pageCountCache.setOrientation(ScreenOrientation.values()[dataInput.readByte()]);
                // This flag is sent as a byte and is true only when the byte equals 1.
                pageCountCache.setSpreadEnabled(dataInput.readByte() == 1);
                pageCountCache.setSynthesisType(SynthesisType.values()[dataInput.readByte()]);
                pageCountCache.setIndex(dataInput.readInt());
                pageCountCache.setFontFamily(FontFamily.values()[dataInput.readByte()]);
                pageCountCache.setScale(dataInput.readFloat());
                pageCountCache.setFitToScreen(dataInput.readByte() == 1);
                pageCountCache.setPaddingTop(dataInput.readInt());
                pageCountCache.setPaddingBottom(dataInput.readInt());
                pageCountCache.setPaddingLeft(dataInput.readInt());
                pageCountCache.setPaddingRight(dataInput.readInt());
                pageCountCache.setTitle(this.core.readString(dataInput));
                pageCountCache.setSubtitle(this.core.readString(dataInput));
                // Each entry carries its own array: a length of 3 followed by 10, 12 and 9 yields
                // pageCounts {10, 12, 9}, and a length of 0 yields an empty array.
                int pageCountLength = dataInput.readInt();
                int[] pageCounts = new int[pageCountLength];
                for (int j = 0; j < pageCountLength; j++) {
                    pageCounts[j] = dataInput.readInt();
                }
                pageCountCache.setPageCounts(pageCounts);
                caches[i] = pageCountCache;
            }
            this.core.pageCountsCacheChangeListener.onCacheChanged(caches);
            return true;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Wraps one OPF spine entry as a PageItem by pairing the manifest item it points to with the
 * package-level metadata. The properties attribute is split once at construction. Each property
 * getter scans that array in order and returns the first value it recognises, otherwise the
 * metadata default or NONE. Orientation and scroll tokens count only when the metadata has access
 * enabled, while spread tokens are read regardless. Key, location and clickable map all come from
 * the manifest item.
 */
package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.chogazo.core.AccessOrientation;
import jp.welvimex.android.chogazo.core.AccessScroll;
import jp.welvimex.android.chogazo.core.Cfi;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.PageItem;
import jp.welvimex.android.chogazo.core.error.CgvError;

public class OpfSpineItem implements PageItem {

    /**
     * Position of this entry, derived only from the spine index passed to the constructor.
     */
    public final EpubCfi cfi;
    public final OpfMeta meta;
    public final OpfItem item;
    public final String[] properties;
    public final boolean linear;

    public OpfSpineItem(int index, @NonNull OpfMeta meta, @NonNull OpfItem item, @Nullable String properties, @Nullable String linear) {
        this.cfi = new EpubCfi(index);
        this.meta = meta;
        this.item = item;
        // Split on a single space; a missing attribute stays null, and every getter that reads
        // properties checks for null before scanning.
        this.properties = properties != null ? properties.split(" ") : null;
        // A missing linear attribute counts as linear; otherwise only "yes" in any letter case
        // does, so "no" or any other text gives false.
        this.linear = linear == null || "yes".equalsIgnoreCase(linear);
    }

    public String getHref() {
        return item.getId();
    }

    @NonNull
    public AccessOrientation getAccessOrientation() {
        // Per-item overrides apply only when the metadata enables access, and the first matching
        // token wins, so "access:orientation-both access:orientation-portrait" yields BOTH; with
        // no match, or with access disabled, the metadata value is used.
        if (meta.isAccessEnabled() && properties != null) {
            for (String property : properties) {
                switch (property) {
                    case "access:orientation-portrait":
                        return AccessOrientation.PORTRAIT;
                    case "access:orientation-landscape":
                        return AccessOrientation.LANDSCAPE;
                    case "access:orientation-both":
                        return AccessOrientation.BOTH;
                }
            }
        }
        return meta.getAccessOrientation();
    }

    @NonNull
    public AccessScroll getAccessScroll() {
        // Same rule as orientation: access must be enabled in the metadata, the first scroll token
        // found wins, and otherwise the metadata value is returned.
        if (meta.isAccessEnabled() && properties != null) {
            for (String property : properties) {
                switch (property) {
                    case "access:scroll-none":
                        return AccessScroll.NONE;
                    case "access:scroll-horizontal":
                        return AccessScroll.HORIZONTAL;
                    case "access:scroll-vertical":
                        return AccessScroll.VERTICAL;
                    case "access:scroll-both":
                        return AccessScroll.BOTH;
                }
            }
        }
        return meta.getAccessScroll();
    }

    @NonNull
    public PageSpread getPageSpread() {
        if (properties != null) {
            for (String property : properties) {
                // NONE carries a null value and is never compared here; it is returned only when
                // no page-spread token is present.
                if (property.equals(PageSpread.LEFT.getValue()))
                    return PageSpread.LEFT;
                if (property.equals(PageSpread.RIGHT.getValue()))
                    return PageSpread.RIGHT;
                if (property.equals(PageSpread.CENTER.getValue()))
                    return PageSpread.CENTER;
            }
        }
        return PageSpread.NONE;
    }

    @NonNull
    public RenditionSpread getRenditionSpread() {
        if (properties != null) {
            for (String property : properties) {
                // Only four values are tested, so a "rendition:spread-auto" token is passed over
                // and the metadata value is returned instead.
                if (property.equals(RenditionSpread.NONE.getValue()))
                    return RenditionSpread.NONE;
                if (property.equals(RenditionSpread.LANDSCAPE.getValue()))
                    return RenditionSpread.LANDSCAPE;
                if (property.equals(RenditionSpread.PORTRAIT.getValue()))
                    return RenditionSpread.PORTRAIT;
                if (property.equals(RenditionSpread.BOTH.getValue()))
                    return RenditionSpread.BOTH;
            }
        }
        return meta.getRenditionSpread();
    }

    public boolean isLinear() {
        return linear;
    }

    @NonNull
    @Override
    public Cfi getCfi() {
        return cfi;
    }

    @Nullable
    @Override
    public ClickableMap getClickableMap() {
        return item.getClickableMap();
    }

    @NonNull
    @Override
    public String getKey() {
        // Only a CgvError is caught, and the key is never null; for error code 1501 the result is
        // "//ERROR:1501," followed by the cfi text, a comma and the item path.
        try {
            return item.buildKey();
        } catch (CgvError e) {
            // Fallback key built from the error code, cfi and location
            String location = getLocation();
            StringBuilder sb = new StringBuilder();
            sb.append("//ERROR:");
            sb.append(e.errorCode);
            sb.append(",");
            sb.append(cfi.get());
            sb.append(",");
            sb.append(location);
            return sb.toString();
        }
    }

    @NonNull
    @Override
    public String getLocation() {
        return item.getPath();
    }
}

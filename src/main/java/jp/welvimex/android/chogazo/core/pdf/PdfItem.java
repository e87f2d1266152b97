/*
 * Describes one PDF page, whose key is its page index as a string, and builds that page's tappable
 * link regions on demand. getClickableMap fetches links through the shared PdfLoader and keeps
 * only in-document page links and web links. It scales their rectangles by 16 into the loader's
 * page-size pixel space and caches the result in clickableMap. key and loader must be set before
 * getClickableMap is first called.
 */
package jp.welvimex.android.chogazo.core.pdf;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.List;

import jp.welvimex.android.chogazo.core.Cfi;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.PageItem;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.pdfium.PdfLink;

public class PdfItem implements PageItem {
    public String key;
    public Cfi cfi;
    public ClickableMap clickableMap;
    public PdfLoader loader;

    @NonNull
    @Override
    public Cfi getCfi() {
        return cfi;
    }

    @Override
    public ClickableMap getClickableMap() {
        // The map is built once. Later calls return the cached map, including an empty map for a
        // page with no usable links.
        if (clickableMap == null) {
            final ClickableMap clickableMap = new ClickableMap();
            List<PdfLink> links = this.loader.getLinks(this.key);
            for (PdfLink link : links) {
                ClickableMap.Anchor anchor = null;
                switch (link.getAction().getType()) {
                    case CURRENT_DOCUMENT_PAGE:
                        // Page links pass the action value as the first anchor argument; web links
                        // pass it, parsed as a Uri, as the second.
                        anchor = new ClickableMap.Anchor(link.getActionValue(), null);
                        break;
                    case URI_WEB_PAGE:
                        anchor = new ClickableMap.Anchor(null, Uri.parse(link.getActionValue()));
                        break;
                    default:
                        break;
                }

                if (anchor == null) {
                    continue;
                }

                try {
                    // Link rectangles are in points. For example, left 10 and right 30 give x 160
                    // and width 320 px.
                    float x = (float) (link.getRect().getLeft() * 16.0);
                    float y = (float) (link.getRect().getTop() * 16.0);
                    float width = (float) (link.getRect().getRight() * 16.0) - x;
                    float height = (float) (link.getRect().getBottom() * 16.0) - y;
                    anchor.addRect(x, y, width, height);
                    clickableMap.addAnchor(anchor);

                } catch (IllegalArgumentException e) {
                    // When a rectangle is rejected with IllegalArgumentException, the error is
                    // logged and only that link is dropped; the remaining links are still added.
                    CgvLog.logSuppressed(e);
                }
            }

            this.clickableMap = clickableMap;
        }

        return this.clickableMap;
    }

    @NonNull
    @Override
    public String getKey() {
        return this.key;
    }

    @NonNull
    @Override
    public String getLocation() {
        return getKey();
    }
}

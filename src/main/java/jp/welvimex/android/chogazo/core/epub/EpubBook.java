/*
 * Opens an EPUB for the page viewer by reading three XML documents through the loader in a fixed
 * order. container.xml gives the package path, the package fills the metadata and the page list,
 * and the navigation document fills the table of contents. The constructor must run these steps in
 * this order: readPackage parses the opfPath that findRootFile set, and readNavigation needs the
 * nav item that readPackage returns. All reading goes through parse, which streams pull-parser
 * events into a TagHandler whose anonymous subclasses keep their own state between events.
 * createSheetItems then pairs the finished page list into spreads for display.
 */
package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.welvimex.android.chogazo.core.AccessOrientation;
import jp.welvimex.android.chogazo.core.AccessScroll;
import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.NavItem;
import jp.welvimex.android.chogazo.core.PageItem;
import jp.welvimex.android.chogazo.core.SheetItem;
import jp.welvimex.android.chogazo.core.SimpleNavItem;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.chogazo.core.util.IoUtils;
import jp.welvimex.android.chogazo.core.util.StringUtils;
import jp.welvimex.android.chogazo.core.util.XmlUtils;
import jp.welvimex.android.chogazo.core.xml.XmlReader;

/**
 * A fixed-layout EPUB read through its loader: META-INF/container.xml names the package
 * documents, the one at the rendition index gives the metadata, manifest and spine (one page per
 * spine item), and the navigation document gives the table of contents.
 */
public class EpubBook extends Book {

    /** How spine items marked linear="no" are treated. */
    public enum NonLinearSpineItemMode {
        /**
         * readPackage only tests for HIDDEN, so this value keeps non-linear items among the pages
         * like any other spine item.
         */
        SHOWN_AS_NORMAL_PAGES,
        HIDDEN
    }

    /**
     * Source of every file that parse reads, and also the bitmap loader that getLoader returns.
     */
    public final AbstractEpubLoader loader;

    /**
     * Supplies the rendition index and the non-linear mode, and is passed on to every OpfItem
     * built from the manifest.
     */
    public final EpubBookParams params;

    /**
     * Filled while readPackage parses the package and shared with every OpfSpineItem built from
     * it.
     */
    public final OpfMeta meta = new OpfMeta();

    /** The spine items shown as pages, in reading order. */
    public final ArrayList<OpfSpineItem> pages = new ArrayList<>();

    /**
     * Filled by readNavigation in document order; it stays empty when the package has no nav item.
     */
    public final ArrayList<NavItem> navItems = new ArrayList<>();

    /**
     * Set by the constructor before readPackage runs, which parses this path and hands it to each
     * OpfItem.
     */
    public String opfPath;

    /**
     * @throws CgvError 3001 when the rendition has no package document, 1010 when a file is
     *         missing, 3100 when a document is not well-formed, 1007 when no page is left
     */
    public EpubBook(@NonNull AbstractEpubLoader loader, @NonNull EpubBookParams params)
            throws CgvError {
        this.loader = loader;
        this.params = params;
        // The package path must be known first because readPackage reads opfPath.
        opfPath = findRootFile(params.getRenditionIndex());
        // Fills meta and pages, and returns the manifest item flagged as nav or null when there is
        // none.
        OpfItem nav = readPackage();
        if (nav != null) {
            try {
                readNavigation(nav.getFullPath());
            } catch (CgvError e) {
                // This always rethrows in this class. A subclass that returns false keeps the book
                // open, keeping whatever navItems were added before the failure.
                if (shouldThrowNavigationBroken()) {
                    throw e;
                }
                CgvLog.logSuppressed(e);
            }
        }
        // Checked last, so a book whose spine items were all hidden or skipped fails with 1007
        // even when its navigation is fine.
        if (pages.isEmpty()) {
            throw new CgvError(1007, null);
        }
    }

    /** Whether a broken navigation document makes the book fail to open. */
    public boolean shouldThrowNavigationBroken() {
        // Consulted only when readNavigation throws; a subclass may override it to tolerate a
        // broken navigation document.
        return true;
    }

    /** Whether a spine item whose manifest item is missing makes the book fail to open. */
    public boolean shouldThrowSpineItemNotFound() {
        // Consulted for each spine entry whose idref is missing or names no manifest item;
        // returning false drops that entry instead of failing.
        return true;
    }

    @NonNull
    public final String findRootFile(int renditionIndex) throws CgvError {
        // Only rootfile elements that carry full-path are collected, so one without it takes no
        // index. With two usable rootfiles, index 1 picks the second and index 2 throws 3001.
        final List<String> rootFiles = new ArrayList<>();
        parse("META-INF/container.xml", new TagHandler() {
            @Override
            public void onStartTag(@NonNull XmlPullParser parser, int depth) {
                if ("rootfile".equals(localName(parser))) {
                    String path = parser.getAttributeValue(null, "full-path");
                    if (path != null) {
                        rootFiles.add(path);
                    }
                }
            }
        });
        if (renditionIndex >= rootFiles.size()) {
            throw new CgvError(3001, null);
        }
        return rootFiles.get(renditionIndex);
    }

    /** Reads the package document; returns its navigation item, if any. */
    @Nullable
    public final OpfItem readPackage() throws CgvError {
        // Spine entries are kept as raw attributes and resolved only after the whole package is
        // parsed, so the manifest may come before or after the spine.
        final HashMap<String, OpfItem> manifest = new HashMap<>();
        final ArrayList<String[]> spine = new ArrayList<>();
        // A one-element array so the anonymous handler can assign it; when several manifest items
        // are nav, the last one wins.
        final OpfItem[] nav = new OpfItem[1];
        parse(opfPath, new TagHandler() {
            // metaProperty and dcElement name the element whose text is awaited. Both are cleared
            // on every start and end tag, so only text directly inside that element, before any
            // child tag, is used.
            String metaProperty;
            String dcElement;

            @Override
            public void onStartTag(@NonNull XmlPullParser parser, int depth) {
                String name = localName(parser);
                metaProperty = null;
                dcElement = null;
                if ("package".equals(name)) {
                    String prefix = parser.getAttributeValue(null, "prefix");
                    // Access metadata counts as enabled only when the package's prefix attribute
                    // mentions the access: prefix.
                    meta.accessEnabled = prefix != null && prefix.contains("access:");
                } else if ("meta".equals(name)) {
                    metaProperty = parser.getAttributeValue(null, "property");
                } else if ("title".equals(name) || "creator".equals(name)
                        || "publisher".equals(name)) {
                    dcElement = name;
                } else if ("item".equals(name)) {
                    String id = parser.getAttributeValue(null, "id");
                    String href = parser.getAttributeValue(null, "href");
                    if (id != null && href != null) {
                        OpfItem item = new OpfItem(loader, params, opfPath, id, href,
                                parser.getAttributeValue(null, "media-type"),
                                parser.getAttributeValue(null, "properties"));
                        // A repeated id replaces the earlier item in the map, so spine references
                        // reach the later one.
                        manifest.put(id, item);
                        if (item.isNav()) {
                            nav[0] = item;
                        }
                    }
                } else if ("spine".equals(name)) {
                    String direction = parser.getAttributeValue(null, "page-progression-direction");
                    // An absent or unknown direction leaves meta.pageDirection as it was.
                    if (PageDirection.RTL.value.equals(direction)) {
                        meta.pageDirection = PageDirection.RTL;
                    } else if (PageDirection.LTR.value.equals(direction)) {
                        meta.pageDirection = PageDirection.LTR;
                    }
                } else if ("itemref".equals(name)) {
                    // Holds idref, properties and linear in that order; any of them may be null.
                    spine.add(new String[] {
                            parser.getAttributeValue(null, "idref"),
                            parser.getAttributeValue(null, "properties"),
                            parser.getAttributeValue(null, "linear")});
                }
            }

            @Override
            public void onEndTag(@NonNull XmlPullParser parser, int depth) {
                metaProperty = null;
                dcElement = null;
            }

            @Override
            public void onText(@NonNull String text) {
                String value = text.trim();
                // Whitespace between tags also arrives as text and is skipped here.
                if (value.isEmpty()) {
                    return;
                }
                // Title, creator and publisher each keep only their first non-empty value; later
                // elements of the same kind are ignored.
                if ("title".equals(dcElement) && mTitle.isEmpty()) {
                    mTitle = value;
                } else if ("creator".equals(dcElement) && mAuthor.isEmpty()) {
                    mAuthor = value;
                } else if ("publisher".equals(dcElement) && mPublisher.isEmpty()) {
                    mPublisher = value;
                } else if ("rendition:spread".equals(metaProperty)) {
                    for (RenditionSpread spread : RenditionSpread.values()) {
                        // The text is compared with each constant's full value after the prefix is
                        // added, so a text of landscape is matched against
                        // rendition:spread-landscape. When nothing matches, the spread is left
                        // unchanged.
                        if (spread.getValue().equals("rendition:spread-" + value)) {
                            meta.renditionSpread = spread;
                        }
                    }
                } else if ("access:orientation".equals(metaProperty)) {
                    // For this property and access:scroll, only the listed words are taken; any
                    // other text leaves the field as it was.
                    if ("portrait".equals(value)) {
                        meta.accessOrientation = AccessOrientation.PORTRAIT;
                    } else if ("landscape".equals(value)) {
                        meta.accessOrientation = AccessOrientation.LANDSCAPE;
                    }
                } else if ("access:scroll".equals(metaProperty)) {
                    if ("horizontal".equals(value)) {
                        meta.accessScroll = AccessScroll.HORIZONTAL;
                    } else if ("vertical".equals(value)) {
                        meta.accessScroll = AccessScroll.VERTICAL;
                    } else if ("both".equals(value)) {
                        meta.accessScroll = AccessScroll.BOTH;
                    }
                }
            }
        });

        // Without a direction the book reads left to right.
        mRtl = meta.getPageDirection() == PageDirection.RTL;

        final boolean hideNonLinear =
                params.getNonLinearSpineItemMode() == NonLinearSpineItemMode.HIDDEN;
        // i counts every spine entry, skipped or hidden ones included, so each OpfSpineItem keeps
        // its position in the full spine.
        for (int i = 0; i < spine.size(); i++) {
            String[] ref = spine.get(i);
            // A missing idref is treated the same as one that names no manifest item.
            OpfItem item = ref[0] != null ? manifest.get(ref[0]) : null;
            if (item == null) {
                if (shouldThrowSpineItemNotFound()) {
                    throw new CgvError(1010, null);
                }
                continue;
            }
            OpfSpineItem spineItem = new OpfSpineItem(i, meta, item, ref[1], ref[2]);
            // OpfSpineItem judges linearity from the linear attribute; in HIDDEN mode non-linear
            // items never reach pages.
            if (hideNonLinear && !spineItem.isLinear()) {
                continue;
            }
            pages.add(spineItem);
        }
        return nav[0];
    }

    /**
     * Reads the entries of the toc nav: one item per link, its level the depth of its list.
     */
    public final void readNavigation(@NonNull final String navPath) throws CgvError {
        parse(navPath, new TagHandler() {
            // Depth of the open toc nav: -1 before one is found, -2 after it closes. While
            // negative, links and lists are ignored.
            int tocDepth = -1;
            // Number of ol elements open inside the toc nav.
            int listDepth;
            // Collects the text of the open link; it is null outside a link.
            StringBuilder title;

            @Override
            public void onStartTag(@NonNull XmlPullParser parser, int depth) {
                String name = localName(parser);
                if ("nav".equals(name) && tocDepth < 0) {
                    // The type is looked up by namespace first, then by its prefixed name, so it
                    // is found whether or not the parser resolves namespaces. A value that merely
                    // contains toc also counts.
                    String type = parser.getAttributeValue("http://www.idpf.org/2007/ops", "type");
                    if (type == null) {
                        type = parser.getAttributeValue(null, "epub:type");
                    }
                    if (type != null && type.contains("toc")) {
                        // The nav's depth is remembered so that only its own end tag, which has
                        // the same depth, closes it.
                        tocDepth = depth;
                        listDepth = 0;
                    }
                } else if (tocDepth >= 0 && "ol".equals(name)) {
                    listDepth++;
                } else if (tocDepth >= 0 && "a".equals(name)) {
                    // A new link restarts the text, dropping the text of any earlier link that was
                    // never closed.
                    title = new StringBuilder();
                }
            }

            @Override
            public void onText(@NonNull String text) {
                if (title != null) {
                    // Text inside child elements of the link, such as spans, is appended too.
                    title.append(text);
                }
            }

            @Override
            public void onEndTag(@NonNull XmlPullParser parser, int depth) {
                String name = localName(parser);
                if (tocDepth < 0) {
                    return;
                }
                if ("a".equals(name) && title != null) {
                    // The level is listDepth - 1: a link in the outermost ol gets 0, and one in an
                    // ol nested inside it gets 1.
                    navItems.add(new SimpleNavItem(title.toString().trim(), listDepth - 1));
                    title = null;
                } else if ("ol".equals(name)) {
                    listDepth--;
                } else if ("nav".equals(name) && depth == tocDepth) {
                    tocDepth = -2;
                }
            }
        });
    }

    @NonNull
    @Override
    public BitmapLoader getLoader() {
        return loader;
    }

    @Override
    public int getPageCount() {
        return pages.size();
    }

    @Nullable
    @Override
    public String getKey(int index) {
        // Out-of-range indices, negatives included, give null rather than throwing.
        if (0 <= index && index < getPageCount()) {
            return pages.get(index).getKey();
        }
        return null;
    }

    @NonNull
    @Override
    public List<NavItem> getNavItems() {
        // Returns the live list that readNavigation filled, not a copy.
        return navItems;
    }

    /**
     * Lays out the pages by their page-spread properties: a centred page or a book without
     * spreads gets a sheet alone; other pages fill the two sides of a spread in reading order,
     * a page that asks for a taken side starting the next spread.
     */
    @NonNull
    @Override
    public List<SheetItem> createSheetItems() {
        final List<SheetItem> sheets = new ArrayList<>();
        final boolean rtl = isRtl();
        final boolean noSpread = meta.getRenditionSpread() == RenditionSpread.NONE;
        int sheetIndex = 0;
        PageItem left = null;
        PageItem right = null;
        // left and right hold the pages of the spread being built. The spread is emitted as soon
        // as both are set, or when the next page cannot join it.
        for (OpfSpineItem page : pages) {
            PageSpread spread = page.getPageSpread();
            if (noSpread || spread == PageSpread.CENTER
                    || page.getRenditionSpread() == RenditionSpread.NONE) {
                // Any pending half spread is emitted first, so the lone page keeps its place in
                // reading order.
                sheetIndex = addSheetItem(sheets, left, right, sheetIndex);
                left = null;
                right = null;
                sheetIndex = addSheetItem(sheets, page, sheetIndex, page.getAccessScroll(),
                        page.getAccessOrientation());
                continue;
            }
            if (spread == PageSpread.NONE) {
                // The first side of the reading direction, or the other one if it is taken.
                boolean firstSideFree = rtl ? right == null : left == null;
                // Example, left to right: the first unmarked page takes LEFT, and the next,
                // finding left taken and right free, takes RIGHT. In a right-to-left book the
                // order is RIGHT then LEFT.
                spread = (!firstSideFree && (rtl ? left == null : right == null))
                        ? (rtl ? PageSpread.LEFT : PageSpread.RIGHT)
                        : (rtl ? PageSpread.RIGHT : PageSpread.LEFT);
            }
            if (spread == PageSpread.LEFT) {
                // A left page starts a new spread when left is taken or, in a left-to-right book,
                // when a right page came before it. For example, an explicit RIGHT page followed
                // by an unmarked one gets a sheet to itself, and the unmarked page opens the next
                // spread as LEFT.
                if (left != null || (!rtl && right != null)) {
                    sheetIndex = addSheetItem(sheets, left, right, sheetIndex);
                    right = null;
                }
                left = page;
            } else {
                // Mirrors the left case: in a right-to-left book, a right page that follows a left
                // one starts a new spread.
                if (right != null || (rtl && left != null)) {
                    sheetIndex = addSheetItem(sheets, left, right, sheetIndex);
                    left = null;
                }
                right = page;
            }
            if (left != null && right != null) {
                sheetIndex = addSheetItem(sheets, left, right, sheetIndex);
                left = null;
                right = null;
            }
        }
        // Emits whatever half spread is left after the last page; the returned index is no longer
        // needed.
        addSheetItem(sheets, left, right, sheetIndex);
        return sheets;
    }

    // ---- XML reading ----

    private abstract static class TagHandler {
        /**
         * All three callbacks default to doing nothing, so each handler overrides only the events
         * it reads.
         */
        public void onStartTag(@NonNull XmlPullParser parser, int depth) {
        }

        public void onEndTag(@NonNull XmlPullParser parser, int depth) {
        }

        public void onText(@NonNull String text) {
        }
    }

    @NonNull
    private static String localName(@NonNull XmlPullParser parser) {
        // Drops any prefix, so dc:title and title both give title.
        String name = parser.getName();
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    private void parse(@NonNull String path, @NonNull TagHandler handler) throws CgvError {
        XmlReader reader = null;
        try {
            // A null stream means the file is not in the container, and it fails as 1010.
            java.io.InputStream in = loader.getInputStream(path);
            if (in == null) {
                throw new CgvError(1010, null);
            }
            reader = XmlUtils.openXmlReader(in);
            XmlPullParser parser = XmlUtils.createPullParser(reader);
            // Events are pulled with next(), so text comes as TEXT events. Each tag is passed with
            // its depth, the root element being depth 1.
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    handler.onStartTag(parser, parser.getDepth());
                } else if (type == XmlPullParser.END_TAG) {
                    handler.onEndTag(parser, parser.getDepth());
                } else if (type == XmlPullParser.TEXT) {
                    handler.onText(parser.getText());
                }
                type = parser.next();
            }
        } catch (IOException e) {
            // I/O failures map to CgvError.ERROR_CODE_NETO_EXPIRED_OR_INCOMPLETE and parse errors
            // map to 3100; the cause is kept in both.
            throw new CgvError(CgvError.ERROR_CODE_NETO_EXPIRED_OR_INCOMPLETE, e);
        } catch (XmlPullParserException e) {
            throw new CgvError(3100, e);
        } finally {
            // Closes the reader whether parsing ends normally or through an exception.
            IoUtils.closeQuietly(reader);
        }
    }
}

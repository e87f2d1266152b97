package jp.welvimex.android.pdfium;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionLaunch;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionRemoteGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the PDFium native layer: the same calls with handles (longs), answered by Apache
 * PDFBox. Page count, page sizes, links and text come from the document itself; rendering goes
 * through PDFBox's renderer into the bitmap. Encrypted documents are refused with
 * {@link InvalidPasswordException}: nothing is decrypted.
 */
public final class PdfiumCore {

    private PdfiumCore() {
    }

    /**
     * Handles start at 1 and only grow, so 0 stays free to mean "no object" and a handle number is
     * never reused.
     */
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    /**
     * One map holds every kind of handle. An entry stays until a close call removes it, so every
     * handle that is handed out must be closed.
     */
    private static final ConcurrentHashMap<Long, Object> HANDLES = new ConcurrentHashMap<>();

    private static long put(@NonNull Object object) {
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private static <T> T get(long handle, @NonNull Class<T> type) {
        Object object = HANDLES.get(handle);
        return type.isInstance(object) ? (T) object : null;
    }

    private static final class Doc {
        final PDDocument document;

        Doc(PDDocument document) {
            this.document = document;
        }
    }

    private static final class Page {
        final PDDocument document;
        final PDPage page;
        final int index;

        Page(PDDocument document, PDPage page, int index) {
            this.document = document;
            this.page = page;
            this.index = index;
        }
    }

    private static final class Link {
        final PDDocument document;
        final PDAnnotationLink annotation;

        Link(PDDocument document, PDAnnotationLink annotation) {
            this.document = document;
            this.annotation = annotation;
        }
    }

    /** The characters of a page with their boxes in page points (y up). */
    private static final class TextPage {
        final String text;
        final float[][] boxes;

        TextPage(String text, float[][] boxes) {
            this.text = text;
            this.boxes = boxes;
        }
    }

    /**
     * from is where the next indexOf starts. index is the start of the last match and stays -1
     * until a match is found.
     */
    private static final class Search {
        final TextPage textPage;
        final String query;
        int from;
        int index = -1;

        Search(TextPage textPage, String query) {
            this.textPage = textPage;
            this.query = query;
        }
    }

    // ---- documents and pages ----

    /**
     * Reads the whole document through the loader and opens it.
     *
     * @throws BrokenDocumentException when it is not a readable PDF
     * @throws InvalidPasswordException when it is encrypted
     */
    public static long loadDocumentRandomAccess(@NonNull DocumentLoader loader, long length,
                                                @NonNull String password) {
        final byte[] bytes;
        try {
            // The bytes go into one array, so the length must fit an int.
            if (length < 0 || length > Integer.MAX_VALUE) {
                throw new BrokenDocumentException("length=" + length);
            }
            bytes = new byte[(int) length];
            int position = 0;
            while (position < bytes.length) {
                // Reads in blocks of at most 64 KiB. For example, length 150000 gives blocks of
                // 65536, 65536 and 18928.
                byte[] block = new byte[Math.min(65536, bytes.length - position)];
                int read = loader.getBlock(block, position, block.length);
                // A read of 0 or less ends the loop early. The rest of the array stays zero and
                // PDFBox decides whether the data is readable.
                if (read <= 0) {
                    break;
                }
                // Only the bytes actually read are copied, and the next block starts right after
                // them, because the loader may return fewer than asked.
                System.arraycopy(block, 0, bytes, position, read);
                position += read;
            }
        } catch (IOException e) {
            throw new BrokenDocumentException(e.toString());
        }
        final PDDocument document;
        try {
            document = Loader.loadPDF(bytes);
        } catch (org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException e) {
            throw new InvalidPasswordException(e.getMessage());
        } catch (IOException e) {
            throw new BrokenDocumentException(e.toString());
        }
        // Documents that load but are still marked encrypted are refused as well. They are closed
        // first, so no handle exists for them.
        if (document.isEncrypted()) {
            closeQuietly(document);
            throw new InvalidPasswordException("encrypted document");
        }
        return put(new Doc(document));
    }

    public static int getPageCount(long documentHandle) {
        Doc doc = get(documentHandle, Doc.class);
        // An unknown handle counts as 0 pages rather than throwing.
        return doc != null ? doc.document.getNumberOfPages() : 0;
    }

    /**
     * @throws BrokenPageException when the page cannot be read
     */
    public static long loadPage(long documentHandle, int pageIndex) {
        Doc doc = get(documentHandle, Doc.class);
        if (doc == null || pageIndex < 0 || pageIndex >= doc.document.getNumberOfPages()) {
            throw new BrokenPageException("page " + pageIndex);
        }
        try {
            // A page handle refers to the document's PDDocument. closeDocument does not remove
            // page handles, so each one needs closePage.
            return put(new Page(doc.document, doc.document.getPage(pageIndex), pageIndex));
        } catch (RuntimeException e) {
            throw new BrokenPageException(e.toString());
        }
    }

    public static void closePage(long pageHandle) {
        // Removes the entry whatever its kind; nothing is closed here.
        HANDLES.remove(pageHandle);
    }

    public static void closeDocument(long documentHandle) {
        Object object = HANDLES.remove(documentHandle);
        // Only a document entry closes a PDDocument. Any other handle passed here is just dropped.
        if (object instanceof Doc) {
            closeQuietly(((Doc) object).document);
        }
    }

    /** Width in points as shown, crop box with the page's rotation. */
    public static double getPageWidth(long pageHandle) {
        Page page = get(pageHandle, Page.class);
        if (page == null) {
            return 0;
        }
        PDRectangle box = page.page.getCropBox();
        // With a 90 or 270 degree rotation, width and height swap. For example, a 612 x 792 crop
        // box turned 90 degrees is 792 wide.
        return isTurned(page.page) ? box.getHeight() : box.getWidth();
    }

    public static double getPageHeight(long pageHandle) {
        Page page = get(pageHandle, Page.class);
        if (page == null) {
            return 0;
        }
        PDRectangle box = page.page.getCropBox();
        return isTurned(page.page) ? box.getWidth() : box.getHeight();
    }

    private static boolean isTurned(@NonNull PDPage page) {
        // Brings any rotation into 0..359. For example, -90 becomes 270 and 450 becomes 90.
        int rotation = ((page.getRotation() % 360) + 360) % 360;
        return rotation == 90 || rotation == 270;
    }

    /**
     * Moves rect {left, top, right, bottom} from page space (y up) into the crop box with the
     * origin at its top left. False when the page is unknown.
     */
    public static boolean convertRectBasedOnCropBox(long pageHandle, @NonNull float[] rect) {
        Page page = get(pageHandle, Page.class);
        if (page == null) {
            return false;
        }
        PDRectangle box = page.page.getCropBox();
        // For example, with crop box lower left (10, 20) and upper y 800, a rect left 110, top 700
        // becomes left 100, top 100.
        rect[0] -= box.getLowerLeftX();
        rect[2] -= box.getLowerLeftX();
        // y is flipped against the crop box top, so in the result a smaller y is higher on the
        // page.
        rect[1] = box.getUpperRightY() - rect[1];
        rect[3] = box.getUpperRightY() - rect[3];
        return true;
    }

    public static void releaseAssetFont() {
        // PDFBox finds its fonts itself; there is no asset font to release.
    }

    // ---- rendering ----

    /**
     * Renders the clip (x0, y0)-(x1, y1) of the page, in points from the top left, scaled to fill
     * the bitmap.
     */
    public static void renderClipPageToBitmap(long pageHandle, @NonNull Bitmap bitmap,
                                              double x0, double y0, double x1, double y1) {
        Page page = get(pageHandle, Page.class);
        // An unknown page or an empty or inverted clip leaves the bitmap as it was.
        if (page == null || x1 <= x0 || y1 <= y0) {
            return;
        }
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // Each axis is scaled separately, so a clip whose aspect differs from the bitmap is
        // stretched. For example, 300 points into 600 pixels gives 2.
        final float scaleX = (float) (width / (x1 - x0));
        final float scaleY = (float) (height / (y1 - y0));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The ARGB image starts transparent and the page need not paint every pixel, so white
            // is filled first.
            g.setBackground(java.awt.Color.WHITE);
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, width, height);
            // Translating before scaling maps point x to (x - x0) * scaleX. For example, with x0
            // 100 and scale 2, point 150 lands on pixel 100.
            g.translate(-x0 * scaleX, -y0 * scaleY);
            g.scale(scaleX, scaleY);
            // Scale 1 here, because the graphics already carry the clip's scale.
            new PDFRenderer(page.document).renderPageToGraphics(page.index, g, 1f);
        } catch (IOException e) {
            throw new BrokenPageException(e.toString());
        } finally {
            g.dispose();
        }
        // getRGB packs pixels as ARGB ints, the packing that Bitmap.setPixels expects. The bitmap
        // must be mutable for setPixels.
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    // ---- links ----

    /**
     * Finds the next link annotation of the page from position startPos[0]; on success sets
     * linkAnnot[0] to its handle and startPos[0] past it.
     */
    public static boolean linkEnumerate(long pageHandle, @NonNull int[] startPos,
                                        @NonNull long[] linkAnnot) {
        Page page = get(pageHandle, Page.class);
        if (page == null) {
            return false;
        }
        final List<PDAnnotation> annotations;
        try {
            annotations = page.page.getAnnotations();
        } catch (IOException e) {
            return false;
        }
        // startPos counts all annotations, links or not. A negative start is read as 0.
        for (int i = Math.max(0, startPos[0]); i < annotations.size(); i++) {
            PDAnnotation annotation = annotations.get(i);
            if (annotation instanceof PDAnnotationLink) {
                // The previous link handle in linkAnnot[0] is removed before it is replaced, so
                // callers must start with 0 there and keep only the latest handle.
                if (linkAnnot[0] != 0) {
                    HANDLES.remove(linkAnnot[0]);
                }
                linkAnnot[0] = put(new Link(page.document, (PDAnnotationLink) annotation));
                startPos[0] = i + 1;
                return true;
            }
        }
        // startPos is left at the end, so further calls return false at once.
        startPos[0] = annotations.size();
        return false;
    }

    /** Rect {left, top, right, bottom} of the link in page space (y up). */
    @NonNull
    public static float[] linkGetAnnotRect(long linkHandle) {
        Link link = get(linkHandle, Link.class);
        if (link == null) {
            return new float[4];
        }
        PDRectangle r = link.annotation.getRectangle();
        // The rect's upper y is the top, because page space has y up.
        return new float[] {
                r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY()
        };
    }

    /** The link's action, or 0 when it has none. */
    public static long linkGetAction(long linkHandle) {
        Link link = get(linkHandle, Link.class);
        if (link == null) {
            return 0;
        }
        PDAction action = link.annotation.getAction();
        // Action and destination handles are both {document, object} pairs, so callers need not
        // pass the document back.
        return action != null ? put(new Object[] {link.document, action}) : 0;
    }

    /** The link's destination (its own or its go-to action's), or 0. */
    public static long linkGetDest(long documentHandle, long linkHandle) {
        Link link = get(linkHandle, Link.class);
        if (link == null) {
            return 0;
        }
        try {
            PDDestination dest = link.annotation.getDestination();
            // A link without its own destination falls back to its go-to action's destination.
            if (dest == null && link.annotation.getAction() instanceof PDActionGoTo) {
                dest = ((PDActionGoTo) link.annotation.getAction()).getDestination();
            }
            return dest != null ? put(new Object[] {link.document, dest}) : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    public static void linkCloseWebLinks(long handle) {
        HANDLES.remove(handle);
    }

    /** 0 unsupported, 1 go to a page, 2 go to another file, 3 URI, 4 launch. */
    public static long actionGetType(long actionHandle) {
        PDAction action = action(actionHandle);
        if (action instanceof PDActionGoTo) {
            return 1;
        } else if (action instanceof PDActionRemoteGoTo) {
            return 2;
        } else if (action instanceof PDActionURI) {
            return 3;
        } else if (action instanceof PDActionLaunch) {
            return 4;
        }
        return 0;
    }

    @Nullable
    public static String actionGetUriPath(long documentHandle, long actionHandle) {
        PDAction action = action(actionHandle);
        return action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
    }

    @Nullable
    public static String actionGetFilePath(long actionHandle) {
        PDAction action = action(actionHandle);
        try {
            PDFileSpecification file = action instanceof PDActionRemoteGoTo
                    ? ((PDActionRemoteGoTo) action).getFile() : null;
            // Only remote go-to actions give a path. Launch actions give null here.
            return file != null ? file.getFile() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The page index the destination points at, or -1. */
    public static long destGetPageIndex(long documentHandle, long destHandle) {
        Object[] pair = get(destHandle, Object[].class);
        if (pair == null) {
            return -1;
        }
        // Uses the document stored with the destination; documentHandle is not read.
        PDDocument document = (PDDocument) pair[0];
        try {
            PDDestination dest = (PDDestination) pair[1];
            if (dest instanceof PDNamedDestination) {
                // A name that the catalog cannot resolve gives null, which ends at -1.
                dest = document.getDocumentCatalog()
                        .findNamedDestinationPage((PDNamedDestination) dest);
            }
            if (dest instanceof PDPageDestination) {
                PDPageDestination pageDest = (PDPageDestination) dest;
                if (pageDest.getPage() != null) {
                    // indexOf gives -1 when the page is not in this document's page tree.
                    return document.getPages().indexOf(pageDest.getPage());
                }
                // Used when the destination holds a page number instead of a page object.
                return pageDest.getPageNumber();
            }
        } catch (IOException e) {
            return -1;
        }
        return -1;
    }

    @Nullable
    private static PDAction action(long actionHandle) {
        Object[] pair = get(actionHandle, Object[].class);
        return pair != null && pair[1] instanceof PDAction ? (PDAction) pair[1] : null;
    }

    // ---- text ----

    /** Extracts the text of a loaded page with each character's box. */
    public static long textLoadPage(long pageHandle) {
        final Page page = get(pageHandle, Page.class);
        if (page == null) {
            throw new BrokenPageException("page not loaded");
        }
        final StringBuilder text = new StringBuilder();
        final List<float[]> boxes = new ArrayList<>();
        // Boxes are built against the crop box's upper y so they come out in page space. For
        // example, with upper y 792, YDirAdj 100 and height 10, the box has top 702 and bottom
        // 692.
        final float pageHeight = page.page.getCropBox().getUpperRightY();
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String string, List<TextPosition> positions) {
                    for (TextPosition p : positions) {
                        String unicode = p.getUnicode();
                        // Each char of a glyph's unicode gets the same box, so text and boxes stay
                        // index-aligned even when one glyph maps to several chars.
                        for (int i = 0; i < unicode.length(); i++) {
                            text.append(unicode.charAt(i));
                            // Page space, y up: left, top, right, bottom.
                            float top = pageHeight - (p.getYDirAdj() - p.getHeightDir());
                            float bottom = pageHeight - p.getYDirAdj();
                            boxes.add(new float[] {p.getXDirAdj(), top,
                                    p.getXDirAdj() + p.getWidthDirAdj(), bottom});
                        }
                    }
                }

                @Override
                protected void writeWordSeparator() {
                    appendSeparator(" ");
                }

                @Override
                protected void writeLineSeparator() {
                    appendSeparator("\n");
                }

                private void appendSeparator(String separator) {
                    text.append(separator);
                    // The null box keeps boxes aligned with text. textCountRects skips nulls, so
                    // separators neither add to nor break a run.
                    boxes.add(null);
                }
            };
            stripper.setSortByPosition(true);
            // The stripper counts pages from 1, hence index + 1.
            stripper.setStartPage(page.index + 1);
            stripper.setEndPage(page.index + 1);
            stripper.getText(page.document);
        } catch (IOException e) {
            throw new BrokenPageException(e.toString());
        }
        return put(new TextPage(text.toString(), boxes.toArray(new float[0][])));
    }

    public static void textClosePage(long textPageHandle) {
        HANDLES.remove(textPageHandle);
        // The counted rects are keyed by the text page handle and go with it.
        LAST_RECTS.remove(textPageHandle);
    }

    @NonNull
    public static String textGetText(long textPageHandle, int startIndex, int count) {
        TextPage textPage = get(textPageHandle, TextPage.class);
        // A start past the end or a count of 0 or less gives "". A negative start is read as 0.
        if (textPage == null || startIndex >= textPage.text.length() || count <= 0) {
            return "";
        }
        int start = Math.max(0, startIndex);
        return textPage.text.substring(start, Math.min(textPage.text.length(), start + count));
    }

    /** Starts a case-insensitive search of the query over the page's text. */
    public static long textFindStart(long textPageHandle, @NonNull String query, long flags,
                                     int startIndex) {
        TextPage textPage = get(textPageHandle, TextPage.class);
        if (textPage == null) {
            return 0;
        }
        Search search = new Search(textPage, query);
        search.from = Math.max(0, startIndex);
        return put(search);
    }

    public static boolean textFindNext(long searchHandle) {
        Search search = get(searchHandle, Search.class);
        // An empty query never matches.
        if (search == null || search.query.isEmpty()) {
            return false;
        }
        // Locale.ROOT keeps the comparison independent of the device locale.
        String text = search.textPage.text.toLowerCase(Locale.ROOT);
        int found = text.indexOf(search.query.toLowerCase(Locale.ROOT), search.from);
        if (found < 0) {
            return false;
        }
        search.index = found;
        // Advancing by one finds overlapping matches. For example, "aa" in "aaa" matches at 0 and
        // then at 1.
        search.from = found + 1;
        return true;
    }

    public static int textGetSchResultIndex(long searchHandle) {
        Search search = get(searchHandle, Search.class);
        return search != null ? search.index : -1;
    }

    public static int textGetSchCount(long searchHandle) {
        Search search = get(searchHandle, Search.class);
        // A match is always as long as the query. The count is 0 until the first match.
        return search != null && search.index >= 0 ? search.query.length() : 0;
    }

    public static void textFindClose(long searchHandle) {
        HANDLES.remove(searchHandle);
    }

    /**
     * Counts the rectangles of the characters startIndex..startIndex+count-1: one per run of
     * characters on one line. The rectangles are then read by {@link #textGetRect}.
     */
    public static int textCountRects(long textPageHandle, int startIndex, int count) {
        TextPage textPage = get(textPageHandle, TextPage.class);
        if (textPage == null) {
            return 0;
        }
        List<double[]> rects = new ArrayList<>();
        double[] current = null;
        // The range is cut at the last box.
        for (int i = Math.max(0, startIndex); i < startIndex + count && i < textPage.boxes.length; i++) {
            float[] box = textPage.boxes[i];
            if (box == null) {
                continue;
            }
            // A box joins the current rect when their bottoms differ by less than half of (height
            // + 1). For a height of 10 the tolerance is 5.5: bottom 690 joins 692, while 680
            // starts a new rect. Only the last rect is extended, so returning to an earlier line
            // starts a new one.
            if (current != null && Math.abs(current[3] - box[3]) < 0.5 * (box[1] - box[3] + 1)) {
                current[0] = Math.min(current[0], box[0]);
                current[1] = Math.max(current[1], box[1]);
                current[2] = Math.max(current[2], box[2]);
                current[3] = Math.min(current[3], box[3]);
            } else {
                current = new double[] {box[0], box[1], box[2], box[3]};
                rects.add(current);
            }
        }
        // Each count replaces the rects that textGetRect reads for this text page.
        LAST_RECTS.put(textPageHandle, rects);
        return rects.size();
    }

    private static final ConcurrentHashMap<Long, List<double[]>> LAST_RECTS =
            new ConcurrentHashMap<>();

    /** Rect {left, top, right, bottom} (page space) of the last counted rectangles. */
    @NonNull
    public static double[] textGetRect(long textPageHandle, int rectIndex) {
        List<double[]> rects = LAST_RECTS.get(textPageHandle);
        if (rects == null || rectIndex < 0 || rectIndex >= rects.size()) {
            return new double[4];
        }
        // A copy, so callers cannot alter the stored rects.
        return rects.get(rectIndex).clone();
    }

    private static void closeQuietly(@NonNull PDDocument document) {
        try {
            document.close();
        } catch (IOException e) {
            // Nothing is held open once PDFBox has read the bytes.
        }
    }
}

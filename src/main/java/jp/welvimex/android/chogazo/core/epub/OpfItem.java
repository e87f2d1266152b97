/*
 * Models one manifest item of an EPUB package and derives from its content a page key and tappable
 * link regions. Items are linked upward through parent. Most lookups check the item itself, then
 * walk the parent chain until it reaches null or comes back to this item. buildKey combines a PDF
 * path, an image path found by parsing XHTML or SVG, the nearest XHTML path and a viewport size
 * into an EpubKey string, and caches either the key or a non-retryable CgvError.
 * createClickableMap gathers link shapes from SVG markup. Every file read goes through openReader
 * and the loader.
 */
package jp.welvimex.android.chogazo.core.epub;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.chogazo.core.util.IoUtils;
import jp.welvimex.android.chogazo.core.util.StringUtils;
import jp.welvimex.android.chogazo.core.util.XmlUtils;
import jp.welvimex.android.chogazo.core.xml.XmlReader;
import jp.welvimex.android.mars.core.util.Size;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * OPF Item要素クラス
 */
public class OpfItem {
    @NonNull
    public final AbstractEpubLoader loader;
    @NonNull
    public final String fullPath;
    @NonNull
    public final String id;
    @Nullable
    public final String mediaType;
    @Nullable
    public final String[] properties;
    /**
     * Set after construction through setParent. Every walk that follows it stops at null or when
     * it comes back to this item.
     */
    @Nullable
    public OpfItem parent;
    /**
     * Holds a non-retryable failure from buildKey. Once set, every later buildKey call rethrows it
     * without parsing again.
     */
    @Nullable
    public CgvError error;
    /**
     * Key kept from a buildKey run whose error code was not reported as retryable; later calls
     * return it directly.
     */
    @Nullable
    public String cachedKey;
    /**
     * Filled lazily by getClickableMap. It stays null for as long as creation keeps failing with
     * IOException.
     */
    @Nullable
    public ClickableMap clickableMap;

    /**
     * コンストラクタ
     *
     * @param opfBasePath OPFファイルのフルパス
     * @param id id属性
     * @param href href属性
     * @param mediaType media-type属性
     * @param properties properties属性
     */
    public OpfItem(
            @NonNull AbstractEpubLoader loader,
            @NonNull EpubBookParams params,
            @NonNull String opfBasePath,
            @NonNull String id,
            @NonNull String href,
            @Nullable String mediaType,
            @Nullable String properties) {
        this.loader = loader;
        // href is resolved against the OPF file's path, giving the full path used by every later
        // read and by the key segments.
        this.fullPath = StringUtils.resolvePath(opfBasePath, href);
        this.id = id;
        this.mediaType = mediaType;
        // properties is split on single spaces into tokens that hasCoverImage and isNav match
        // exactly. A null attribute leaves the array null, which both checks treat as having no
        // properties.
        this.properties = properties != null ? properties.split(" ") : null;
    }

    @Nullable
    public ClickableMap getClickableMap() {
        // The map is stored only on success. An IOException leaves the field null, so this call
        // returns null and the next call tries again.
        if (clickableMap == null) {
            try {
                clickableMap = createClickableMap();
            } catch (IOException e) {
                // don't care
            }
        }
        return clickableMap;
    }

    /**
     * 親OPF Itemを設定します。
     *
     * @param parent 親OPF Item
     */
    public void setParent(@Nullable OpfItem parent) {
        this.parent = parent;
    }

    /**
     * 親OPF Itemを取得します。
     *
     * @return 親OPF Item
     */
    @Nullable
    public OpfItem getParent() {
        return parent;
    }

    /**
     * @return the id
     */
    @NonNull
    public String getId() {
        return id;
    }

    /**
     * EPUBキーを生成します。<br>
     * 重い処理を含みます。<br>
     *
     * @return EPUBキー
     *
     * @throws CgvError 画像またはPDFのパスが取得できなかった場合
     */
    @NonNull
    public String buildKey() throws CgvError {
        // A stored non-retryable error takes precedence over the cached key and is rethrown
        // unchanged.
        if (error != null) {
            throw error;
        }
        if (cachedKey != null) {
            return cachedKey;
        }

        String pdf = null;
        String image = null;
        int errorCode = 0;
        Size viewportSize = null;

        // A PDF item's own path becomes the PDF segment, so such an item can still produce a key
        // when the image search below fails.
        if (isPdf()) {
            pdf = getFullPath();
        }

        try {
            // invalid XMLのチェックも兼ねる
            image = findImageSource(this);
            // When the item itself yields no image, ancestors are searched nearest first, and the
            // first hit wins.
            if (image == null) {
                OpfItem parent = this.parent;
                while (parent != null && parent != this) {
                    image = findImageSource(parent);
                    if (image != null) {
                        break;
                    }
                    parent = parent.getParent();
                }
            }
        } catch (IOException e) {
            // A read failure maps to the expired-or-incomplete code. A parse failure maps to 3100,
            // and a CgvError keeps its own code.
            errorCode = CgvError.ERROR_CODE_NETO_EXPIRED_OR_INCOMPLETE;
        } catch (XmlPullParserException e) {
            errorCode = 3100;
            CgvLog.logSuppressed(e);
        } catch (CgvError e) {
            errorCode = e.errorCode;
        }

        // A viewport is looked up only for a PDF or raster image whose direct parent is XHTML. Any
        // other item gets a key with no VIEWPORT_SIZE segment.
        if ((isPdfInDocument() || isImageInDocument())) {
            try {
                viewportSize = findViewportSize();
            } catch (IOException e) {
                // A read failure here discards any PDF or image already found, which forces the
                // error path below with this code.
                pdf = null;
                image = null;
                errorCode = CgvError.ERROR_CODE_NETO_EXPIRED_OR_INCOMPLETE;
            } catch (XmlPullParserException e) {
                // A parse error fills the code only when it is still empty, so an earlier
                // image-search error is kept.
                if (errorCode == 0) {
                    errorCode = 3100;
                }
                CgvLog.logSuppressed(e);
            } catch (CgvError e) {
                // A CgvError replaces an earlier code only when none was recorded or when the new
                // error is retryable, so a retryable failure wins over a permanent one.
                if (errorCode == 0 || e.isRetryable()) {
                    errorCode = e.errorCode;
                }
            }
        }

        // With no PDF and no image there is no key. The code falls back to 1010 when nothing else
        // was recorded. The error is stored only when it is not retryable, so a retryable failure
        // is attempted again on the next call.
        if (pdf == null && image == null) {
            if (errorCode == 0) {
                errorCode = 1010;
            }
            CgvError e = new CgvError(errorCode, null);
            if (!e.isRetryable()) {
                error = e;
            }
            throw e;
        }

        String xhtml = null;
        // The XHTML segment is this item's own path if it is XHTML, otherwise the nearest XHTML
        // ancestor's path, otherwise absent.
        if (!isXhtml()) {
            OpfItem parent = this.parent;
            while (parent != null && parent != this) {
                if (parent.isXhtml()) {
                    xhtml = parent.getFullPath();
                    break;
                }
                parent = parent.getParent();
            }
        } else {
            xhtml = fullPath;
        }

        String epubKey = new EpubKey.Builder()
                .setXhtml(xhtml)
                .setPdf(pdf)
                .setImage(image)
                .setViewportSize(viewportSize)
                .build();
        // A key can be returned even with a nonzero code. For example, a PDF item whose image
        // search failed with an IOException still keeps its PDF path. That key is not cached when
        // the code is retryable, so the next call rebuilds it.
        if (!CgvError.isRetryableErrorCode(errorCode)) {
            // 一時的エラーでは無い場合、結果をキャッシュする
            cachedKey = epubKey;
        }

        return epubKey;
    }

    /**
     * @return the path
     */
    @NonNull
    public String getPath() {
        return getFullPath();
    }

    /**
     * @return the fullPath
     */
    @NonNull
    public String getFullPath() {
        return fullPath;
    }

    /**
     * isPdfの時の画像サイズ倍率
     * @return ファイルの種類毎のスケール
     */
    public final float getScale() {
        // Factor passed with every shape parsed by parseSvgAnchors: 32 for a PDF item, 1
        // otherwise.
        return (isPdf()) ? 32 : 1;
    }

    /**
     * Searches this item if it is XHTML, then its XHTML ancestors nearest first. If a document's
     * viewport meta does not parse to a size, the search moves on to the next ancestor.
     */
    @Nullable
    public final Size findViewportSize() throws IOException, CgvError, XmlPullParserException {
        if (isXhtml()) {
            Size result = parseViewport(fullPath);
            if (result != null) {
                return result;
            }
        }

        OpfItem current = parent;
        while (current != null && current != this) {
            if (current.isXhtml()) {
                Size result = parseViewport(current.getFullPath());
                if (result != null) {
                    return result;
                }
            }
            current = current.getParent();
        }
        return null;
    }

    /**
     * OPFアイテムがカバー画像かを判定します。
     *
     * @return OPFアイテムがカバー画像なら<b>true</b> (参考: OPF version 3.0)<br>
     *         そうでなければ<b>false</b>
     */
    public boolean hasCoverImage() {
        if (properties != null) {
            for (String p : properties) {
                if ("cover-image".equals(p)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * OPFアイテムが画像(SVGを除く)かを判定します。
     *
     * @return OPFアイテムが画像なら<b>true</b> (参考: OPF version 3.0)<br>
     *         そうでなければ<b>false</b>
     */
    public boolean isImage() {
        // Any media type starting with "image/" counts unless it contains "svg", so image/svg+xml
        // falls to isSvg instead.
        return (mediaType != null && mediaType.startsWith("image/") && !mediaType.contains("svg"));
    }

    /**
     * OPFアイテムが画像であり、かつ親OPF ItemがHTML文書かを判定します。
     *
     * @return 画像かつ親がHTML文書なら<b>true</b><br>
     *         そうでなければ<b>false</b>
     */
    public boolean isImageInDocument() {
        // Only the direct parent is checked, not further ancestors; isPdfInDocument follows the
        // same rule.
        return (isImage() && parent != null && parent.isXhtml());
    }

    /**
     * OPFアイテムがナビゲーションファイルかを判定します。
     *
     * @return OPFアイテムがナビゲーションファイルなら<b>true</b> (参考: OPF version 3.0)<br>
     *         そうでなければ<b>false</b>
     */
    public boolean isNav() {
        if (properties != null) {
            for (String p : properties) {
                if ("nav".equals(p)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * OPFアイテムがPDFかを判定します。<br>
     *
     * @return OPFアイテムがPDFなら<b>true</b><br>
     *         そうでなければ<b>false</b>
     */
    public boolean isPdf() {
        return (mediaType != null && mediaType.equals("application/pdf"));
    }

    /**
     * OPFアイテムがPDFであり、かつ親OPF ItemがHTML文書かを判定します。<br>
     *
     * @return PDFかつ親がHTML文書なら<b>true</b><br>
     *         そうでなければ<b>false</b>
     */
    public boolean isPdfInDocument() {
        return (isPdf() && parent != null && parent.isXhtml());
    }

    /**
     * OPFアイテムがSVG画像かを判定します。
     *
     * @return OPFアイテムがSVG画像なら<b>true</b>
     *         そうでなければ<b>false</b>
     */
    public boolean isSvg() {
        return (mediaType != null && mediaType.equals("image/svg+xml"));
    }

    /**
     * OPFアイテムがHTML文書かを判定します。
     *
     * @return OPFアイテムがHTML文書なら<b>true</b> (参考: OPF version 2.0)<br>
     *         そうでなければ<b>false</b>
     */
    public boolean isXhtml() {
        // Only the exact type application/xhtml+xml counts as a document here.
        return (mediaType != null && mediaType.equals("application/xhtml+xml"));
    }

    /**
     * dataリンク作成
     *
     * @return dataリンク
     */
    @NonNull
    public final ClickableMap createClickableMap() throws IOException {
        // The item's own SVG or XHTML markup is tried first, then the nearest SVG or XHTML
        // ancestor. An item with neither gets an empty map, never null.
        if (isSvg()) {
            // single svg
            return parseSvgAnchors(fullPath);
        }

        if (isXhtml()) {
            return loadAnchors(fullPath);
        }

        OpfItem parent = this.parent;
        while (parent != null && parent != this) {
            if (parent.isSvg()) {
                return parseSvgAnchors(parent.getFullPath());
            }
            if (parent.isXhtml()) {
                return loadAnchors(parent.getFullPath());
            }
            parent = parent.getParent();
        }

        return new ClickableMap();
    }

    /**
     * Find svg image data from HTML object data att
     *
     * @param path HTMLのパス
     *
     * @return SVG画像のパス、無い時はnull
     */
    @Nullable
    public final String findSvgImageData(@NonNull String path) throws IOException, CgvError, XmlPullParserException {
        XmlReader reader = null;
        try {
            reader = openReader(path);
            XmlPullParser parser = XmlUtils.createPullParser(reader);
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // Returns the first <object> whose type is exactly image/svg+xml and whose data
            // attribute is non-empty, resolved against path. The element name is matched
            // case-insensitively.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "object".equalsIgnoreCase(parser.getName())) {
                    if ("image/svg+xml".equals(parser.getAttributeValue(null, "type"))) {
                        String data = parser.getAttributeValue(null, "data");
                        if (data != null && data.length() > 0) {
                            return StringUtils.resolvePath(path, data);
                        }
                    }
                }
            }
        } finally {
            IoUtils.closeQuietly(reader);
        }
        return null;
    }

    /**
     * ビューポートのサイズを取得します。
     *
     * @param path HTMLのパス
     *
     * @return ビューポートのサイズ、無い時はnull
     */
    @Nullable
    public final Size parseViewport(@NonNull String path) throws IOException, CgvError, XmlPullParserException {
        XmlReader reader = null;
        try {
            reader = openReader(path);
            XmlPullParser parser = XmlUtils.createPullParser(reader);
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // Stops at the first <meta name="viewport"> and returns its parsed size, or null if it
            // does not parse, even when a later meta would. The tag name match is case-sensitive
            // here.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && parser.getName().equals("meta")) {
                    if ("viewport".equals(parser.getAttributeValue(null, "name"))) {
                        return parseViewportContent(parser.getAttributeValue(null, "content"));
                    }
                }
            }
        } finally {
            IoUtils.closeQuietly(reader);
        }
        return null;
    }

    /**
     * Builds anchors with a small state machine. Outside any svg element it waits for <svg>.
     * Inside svg, an <a> with a non-empty xlink:href opens an anchor. Inside that anchor, rect,
     * circle and polygon children add shapes scaled by getScale(). Only IOException propagates.
     * XML, runtime and CgvError failures, including a missing file from openReader, are logged,
     * and the anchors gathered so far are returned.
     */
    @NonNull
    public final ClickableMap parseSvgAnchors(@NonNull String path) throws IOException {
        ClickableMap clickableMap = new ClickableMap();
        XmlReader reader = null;
        try {
            reader = openReader(path);
            XmlPullParser parser = XmlUtils.createPullParser(reader);

            boolean isInSvg = false;
            boolean isInAnchor = false;

            ClickableMap.Anchor anchor = null;

            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (isInAnchor) {
                        // A shape whose add call throws IllegalArgumentException is logged and
                        // skipped. The anchor and its later shapes are kept.
                        try {
                            if (name.equalsIgnoreCase("rect")) {
                                anchor.addRectFromStrings(
                                        parser.getAttributeValue(null, "x"),
                                        parser.getAttributeValue(null, "y"),
                                        parser.getAttributeValue(null, "width"),
                                        parser.getAttributeValue(null, "height"), getScale());
                            } else if (name.equalsIgnoreCase("circle")) {
                                anchor.addCircleFromStrings(
                                        parser.getAttributeValue(null, "cx"),
                                        parser.getAttributeValue(null, "cy"),
                                        parser.getAttributeValue(null, "r"), getScale());
                            } else if (name.equalsIgnoreCase("polygon")) {
                                anchor.addPolygonFromString(
                                        parser.getAttributeValue(null, "points"), getScale());
                            }
                        } catch (IllegalArgumentException e) {
                            CgvLog.logSuppressed(e);
                        }
                    } else if (isInSvg) {
                        if (name.equalsIgnoreCase("a")) {
                            String link = parser.getAttributeValue(
                                    "http://www.w3.org/1999/xlink", "href");
                            if (link != null && link.length() > 0) {
                                Uri uri = Uri.parse(link);
                                isInAnchor = true;
                                // Relative links are resolved against this file's path into a
                                // decoded target path. Absolute links keep the parsed Uri.
                                if (uri.isRelative()) {
                                    anchor = new ClickableMap.Anchor(
                                            StringUtils.resolvePathDecoded(path, link, false), null);
                                } else {
                                    anchor = new ClickableMap.Anchor(null, uri);
                                }
                            }
                        }
                    } else {
                        if (name.equalsIgnoreCase("svg")) {
                            isInSvg = true;
                        }
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("svg")) {
                        isInSvg = false;
                    } else if (name.equalsIgnoreCase("a")) {
                        // Only an anchor that collected at least one shape is added. An empty one
                        // stays pending until the next linked <a> replaces it.
                        if (anchor != null && anchor.getShapeCount() > 0) {
                            clickableMap.addAnchor(anchor);
                            anchor = null;
                        }
                        isInAnchor = false;
                    }
                }

                type = parser.next();
            }
        } catch (RuntimeException | XmlPullParserException | CgvError  e) {
            CgvLog.logSuppressed(e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
        return clickableMap;
    }

    /**
     * Reads comma-separated "name=value" pairs, so "width=600, height=800" gives 600x800. A size
     * is returned only when both values are positive. Any parse failure ends the loop:
     * "width=device-width, height=800" throws on the width, leaves height at 0 and yields null. A
     * null content string also yields null.
     */
    @Nullable
    public final Size parseViewportContent(@NonNull String content) {
        int width = 0;
        int height = 0;

        try {
            String[] contents = content.split(",");
            for (String s : contents) {
                s = s.trim();
                if (s.startsWith("width")) {
                    width = Integer.parseInt(s.split("=", 2)[1].trim());
                } else if (s.startsWith("height")) {
                    height = Integer.parseInt(s.split("=", 2)[1].trim());
                }
            }
        } catch (RuntimeException e) {
            CgvLog.logSuppressed(e);
        }

        if (width > 0 && height > 0) {
            return new Size(width, height);
        }

        return null;
    }

    /**
     * 指定されたコンテンツから画像の参照先を取得します。
     *
     * @param item 画像を検索するコンテンツ
     *
     * @return 画像の参照先
     *
     * @throws IOException ファイル解析で失敗した場合
     * @throws CgvError ファイル解析で失敗した場合
     * @throws XmlPullParserException XML解析で失敗した場合
     */
    @Nullable
    public final String findImageSource(@NonNull OpfItem item) throws IOException, CgvError, XmlPullParserException {
        // For XHTML the lookup order is: an <image> inside inline svg, then an <image> inside an
        // SVG file referenced by <object>, then the first <img> with a non-empty src. An SVG item
        // uses its own <image>, a raster image returns its own path, and any other type yields
        // null.
        if (item.isXhtml()) {
            String svgImagePath = findSvgImageHref(item.getFullPath());
            if (svgImagePath != null) {
                return svgImagePath;
            }
            svgImagePath = findSvgImageData(item.getFullPath());
            if (svgImagePath != null) {
                svgImagePath = findSvgImageHref(svgImagePath);
                if (svgImagePath != null) {
                    return svgImagePath;
                }
            }

            String htmlPath = item.getFullPath();
            String imageSrc = null;
            XmlReader reader = null;
            try {
                reader = openReader(htmlPath);
                XmlPullParser parser = XmlUtils.createPullParser(reader);
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                int type = parser.getEventType();
                while (type != XmlPullParser.END_DOCUMENT) {
                    if (type == XmlPullParser.START_TAG) {
                        // Stops at the first img with a non-empty src; an img without one is
                        // passed over.
                        if ("img".equalsIgnoreCase(parser.getName())) {
                            String src = parser.getAttributeValue(null, "src");
                            if (src != null && src.length() > 0) {
                                imageSrc = StringUtils.resolvePath(htmlPath, src);
                                break;
                            }
                        }
                    }
                    type = parser.next();
                }
            } finally {
                IoUtils.closeQuietly(reader);
            }
            if (imageSrc != null) {
                return imageSrc;
            }
        } else if (item.isSvg()) {
            String svgImagePath = findSvgImageHref(item.getFullPath());
            if (svgImagePath != null) {
                return svgImagePath;
            }
        } else if (item.isImage()) {
            return item.getFullPath();
        }

        return null;
    }

    /**
     * Returns the first <image> with a non-empty xlink:href that sits inside an <svg> element,
     * resolved against path. Images outside svg are ignored. A RuntimeException while parsing is
     * logged and treated as not found, while read, CgvError and XML errors propagate.
     */
    @Nullable
    public final String findSvgImageHref(@NonNull String path) throws IOException, CgvError, XmlPullParserException {
        XmlReader reader = null;
        try {
            reader = openReader(path);
            XmlPullParser parser = XmlUtils.createPullParser(reader);
            boolean isInSvg = false;

            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    if (isInSvg) {
                        if (parser.getName().equalsIgnoreCase("image")) {
                            String imageSrc = parser.getAttributeValue(
                                    "http://www.w3.org/1999/xlink",
                                    "href");
                            if (imageSrc != null && imageSrc.length() > 0) {
                                return StringUtils.resolvePath(path, imageSrc);
                            }
                        }
                    } else {
                        if (parser.getName().equalsIgnoreCase("svg")) {
                            isInSvg = true;
                        }
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    if (parser.getName().equalsIgnoreCase("svg")) {
                        isInSvg = false;
                    }
                }
                type = parser.next();
            }
        } catch (RuntimeException e) {
            CgvLog.logSuppressed(e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
        return null;
    }

    /**
     * dataリンク取得
     *
     * @param imageOrSvgPath リンク取得対象となるview要素のパス
     * @return dataリンク
     */
    @NonNull
    public final ClickableMap loadAnchors(@NonNull String imageOrSvgPath) throws IOException {
        // First parses the document itself as SVG markup, which covers inline svg. Only when that
        // yields no anchor does it follow an <object> SVG reference. XML and CgvError failures of
        // that lookup are logged, and the empty first result is returned.
        ClickableMap clickableMap = parseSvgAnchors(imageOrSvgPath);
        if (clickableMap.getAnchorCount() > 0) {
            return clickableMap;
        }
        String svgPath = null;
        try {
            svgPath = findSvgImageData(imageOrSvgPath);
        } catch (XmlPullParserException | CgvError e) {
            CgvLog.logSuppressed(e);
        }
        if (svgPath != null) {
            clickableMap = parseSvgAnchors(svgPath);
        }
        return clickableMap;
    }

    /**
     * Both a runtime failure inside the loader and a missing entry (a null stream) become CgvError
     * 1010. The caller owns the returned reader, and every caller closes it in a finally block.
     */
    @NonNull
    public final XmlReader openReader(@NonNull String path) throws IOException, CgvError {
        InputStream is;
        try {
            is = loader.getInputStream(path);
        } catch (RuntimeException e) {
            throw new CgvError(1010, e);
        }
        if (is == null) {
            throw new CgvError(1010, null);
        }
        return XmlUtils.openXmlReader(is);
    }
}

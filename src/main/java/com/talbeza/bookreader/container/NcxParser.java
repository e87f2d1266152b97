/*
 * Reads the navMap of an NCX document with a SAX handler and fills an Ncx. The handler keeps a
 * stack of open navPoints so that label text and the content src attach to the innermost one, and
 * it records every navPoint in start-tag order. Only at endDocument does it copy the points that
 * have a resolved URI into the Ncx, so parents precede their children.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * NCX 文書の navMap を解析して {@link Ncx} を作成する。
 */
public class NcxParser {

    public final UriFilter mUriFilter;

    /**
     * @param uriFilter content 要素の src を解決するフィルタ
     */
    public NcxParser(@NonNull UriFilter uriFilter) {
        mUriFilter = uriFilter;
    }

    /**
     * @param source NCX 文書
     * @return 解析結果
     * @throws IOException 読み込みに失敗した場合
     * @throws SAXException 文書が XML として不正な場合
     */
    @NonNull
    public Ncx parse(@NonNull InputSource source) throws IOException, SAXException {
        // The handler writes into this Ncx, which is returned only after the whole document has
        // been read.
        final Ncx ncx = new Ncx();
        parseXml(source, new Handler(ncx));
        return ncx;
    }

    /**
     * Parses source with handler, namespace aware; entities are never fetched from outside the
     * container. The navigation document parser reads with it too.
     */
    static void parseXml(@NonNull InputSource source, @NonNull DefaultHandler handler)
            throws IOException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness gives the handlers local names, so prefixed tags such as
        // ncx:navPoint still match.
        factory.setNamespaceAware(true);
        try {
            // Not every parser accepts these feature names; the catch lets parsing go on with the
            // defaults.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException | SAXException e) {
            // 設定できないパーサではそのまま続行する
        }
        try {
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // Any external entity the document names resolves to empty input, whatever the
            // features above allowed.
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            reader.setContentHandler(handler);
            reader.parse(source);
        } catch (ParserConfigurationException e) {
            // ParserConfigurationException is not among the declared exceptions, so it is rethrown
            // unchecked as an Error.
            throw new Error(e);
        }
    }

    /** 解析中の navPoint 1 つ分。 */
    private static final class PendingNavPoint {
        /**
         * The fields stay unset until they are seen, and a point whose mUri is still null at
         * document end is dropped.
         */
        public int mPlayOrder;
        public String mLabel;
        public URI mUri;
    }

    private final class Handler extends DefaultHandler {
        public final Ncx mNcx;
        /**
         * Holds the open navPoints with the innermost last; current() reads the top one.
         */
        public final List<PendingNavPoint> mStack = new ArrayList<>();
        /** 文書順（開始タグ順）の navPoint。 */
        public final List<PendingNavPoint> mAll = new ArrayList<>();
        public boolean mInNavMap = false;
        public boolean mInNavLabel = false;
        public StringBuilder mText = null;

        public Handler(Ncx ncx) {
            mNcx = ncx;
        }

        private PendingNavPoint current() {
            return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // navMap is matched by local name in any namespace, and everything outside it, such as
            // pageList, is skipped.
            if (localName.equals("navMap")) {
                mInNavMap = true;
                return;
            }
            if (!mInNavMap) {
                return;
            }
            PendingNavPoint point = current();
            if (localName.equals("navPoint")) {
                PendingNavPoint next = new PendingNavPoint();
                String playOrder = atts.getValue("playOrder");
                try {
                    // A missing or non-numeric playOrder becomes 0; " 3 " is trimmed and parses to
                    // 3.
                    next.mPlayOrder = (playOrder == null) ? 0 : Integer.parseInt(playOrder.trim());
                } catch (NumberFormatException e) {
                    next.mPlayOrder = 0;
                }
                mStack.add(next);
                // The point is added to both lists at its start tag, so mAll keeps document order
                // even after the stack pops the point.
                mAll.add(next);
            } else if (point != null && localName.equals("navLabel")) {
                mInNavLabel = true;
            } else if (point != null && mInNavLabel && localName.equals("text") && point.mLabel == null) {
                // Only the first label counts as the default one.
                mText = new StringBuilder();
            } else if (point != null && localName.equals("content") && point.mUri == null) {
                // Once a point has a URI, later content elements are ignored; src is trimmed and
                // resolved through the filter with the key "src".
                String src = atts.getValue("src");
                if (src != null) {
                    point.mUri = mUriFilter.filterWithKey(src.trim(), "src");
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (localName.equals("navMap")) {
                mInNavMap = false;
                return;
            }
            if (!mInNavMap) {
                return;
            }
            PendingNavPoint point = current();
            if (localName.equals("text") && mText != null) {
                if (point != null) {
                    // Runs of whitespace collapse to one space and the ends are trimmed, so "
                    // Chapter" followed by a newline and "  1 " becomes "Chapter 1".
                    point.mLabel = mText.toString().replaceAll("\\s+", " ").trim();
                }
                mText = null;
            } else if (localName.equals("navLabel")) {
                mInNavLabel = false;
            } else if (localName.equals("navPoint") && point != null) {
                // Popping only at the navPoint close keeps a parent's later navLabel and content
                // elements attached to the parent, not to its finished child.
                mStack.remove(mStack.size() - 1);
            }
        }

        @Override
        public void endDocument() {
            for (PendingNavPoint point : mAll) {
                // A navPoint must point somewhere; one without a usable content src is left out.
                if (point.mUri != null) {
                    // A point with no label is still added, with an empty label.
                    mNcx.addNavPoint(new Ncx.NcxNavPoint(point.mLabel == null ? "" : point.mLabel,
                            point.mUri, point.mPlayOrder));
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text is buffered only between the start and the end of the first text element in a
            // point's labels.
            if (mText != null) {
                mText.append(ch, start, length);
            }
        }
    }
}

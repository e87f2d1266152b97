/*
 * Turns an EPUB navigation document into one list per top-level nav element by streaming it
 * through a SAX handler. The handler keeps depth counters for nav, ol, heading and label elements,
 * plus a stack of hidden-element depths. It feeds one list builder and one item builder owned by
 * the parser: a heading outside any ol becomes the list's heading text, and the first a or span in
 * each li becomes an item. The builders are reused across parse calls, so one parser instance
 * should run only one parse at a time.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;


import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * EPUB 3 ナビゲーション文書（XHTML の nav 要素）を解析して
 * {@link EpubNavigationList} のリストを作成する。
 * <p>
 * nav 要素 1 つがリスト 1 つになり、その中の ol/li の入れ子は
 * ネストレベル付きの項目として順に並べられる。
 * </p>
 */
public class NavigationDocumentParser {
    public static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";
    public static final String OPS_NAMESPACE = "http://www.idpf.org/2007/ops";

    /** リスト 1つ分ずつの情報を集めるためのオブジェクト */
    public final NavigationBuilder.NavigationListBuilder mListBuilder = new NavigationBuilder.NavigationListBuilder();
    /** 項目 1つ分ずつの情報をかき集めるためのオブジェクト */
    public final NavigationBuilder.NavigationItemBuilder mItemBuilder = new NavigationBuilder.NavigationItemBuilder();

    /**
     * ナビゲーション文書を解析する。
     * @param filter 文書内の href を解決するフィルタ
     * @param source ナビゲーション文書
     * @return 文書中の nav 要素ごとの {@link EpubNavigationList}
     * @throws IOException 読み込みに失敗した場合
     * @throws SAXException 文書が XML として不正な場合
     */
    @NonNull
    public List<EpubNavigationList> parse(@NonNull UriFilter filter, @NonNull InputSource source)
            throws IOException, SAXException {
        // The handler appends each finished list here during the synchronous parse, so the list is
        // complete when parseXml returns.
        final List<EpubNavigationList> result = new ArrayList<>();
        NcxParser.parseXml(source, new Handler(filter, result));
        return result;
    }

    @Nullable
    private static String[] splitTypes(@Nullable String types) {
        // A missing or blank attribute gives null rather than an empty array; " toc  landmarks "
        // gives {"toc", "landmarks"}.
        if (types == null || types.trim().isEmpty()) {
            return null;
        }
        return types.trim().split("\\s+");
    }

    /**
     * @param uri 要素の名前空間
     * @return XHTML の要素（名前空間の無い要素を含む）なら true
     */
    private static boolean isXhtml(@Nullable String uri) {
        return uri == null || uri.isEmpty() || XHTML_NAMESPACE.equals(uri);
    }

    private final class Handler extends DefaultHandler {
        public final UriFilter mFilter;
        public final List<EpubNavigationList> mResult;
        /** 開いている nav 要素の数。 */
        public int mNavDepth = 0;
        /** nav 内で開いている ol 要素の数。 */
        public int mOlDepth = 0;
        /** 見出し要素内の深さ（0 なら見出しの外）。 */
        public int mHeadingDepth = 0;
        /** 項目ラベル（a/span）内の深さ（0 ならラベルの外）。 */
        public int mLabelDepth = 0;
        /** hidden 属性を持つ、開いている要素の深さのスタック。 */
        public final List<Integer> mHiddenDepths = new ArrayList<>();
        /** nav 内の要素の深さ。 */
        public int mDepth = 0;
        /** 直前に開いた li 要素にラベルがまだ無いかどうか。 */
        public boolean mLiWaitingLabel = false;

        public Handler(UriFilter filter, List<EpubNavigationList> result) {
            mFilter = filter;
            mResult = result;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            boolean isXhtml = isXhtml(uri);
            // Outside any nav, only an XHTML nav opens a list; every other element is ignored
            // until then, and so is its text.
            if (mNavDepth == 0) {
                if (isXhtml && localName.equals("nav")) {
                    mNavDepth = 1;
                    mDepth = 1;
                    mOlDepth = 0;
                    mHiddenDepths.clear();
                    if (atts.getValue("hidden") != null) {
                        mHiddenDepths.add(mDepth);
                    }
                    mListBuilder.initialize();
                    mListBuilder.setTypes(splitTypes(atts.getValue(OPS_NAMESPACE, "type")));
                }
                return;
            }

            mDepth++;
            // This check runs before the label test, so a hidden attribute on the a or span itself
            // also makes its item hidden.
            if (atts.getValue("hidden") != null) {
                mHiddenDepths.add(mDepth);
            }
            // Inside a label or a heading, child elements only deepen the counter; their text
            // still reaches the caption or the heading through characters.
            if (mLabelDepth > 0) {
                mLabelDepth++;
                return;
            }
            if (mHeadingDepth > 0) {
                mHeadingDepth++;
                return;
            }
            if (!isXhtml) {
                return;
            }
            // A nested nav only raises the count, so its items join the outer nav's list, and only
            // the outermost close emits that list.
            if (localName.equals("nav")) {
                mNavDepth++;
            } else if (localName.equals("ol")) {
                mOlDepth++;
                // A new ol cancels a pending li, so an li whose first child is a nested ol gets no
                // item of its own.
                mLiWaitingLabel = false;
            } else if (localName.equals("li")) {
                mLiWaitingLabel = true;
            } else if (mLiWaitingLabel && (localName.equals("a") || localName.equals("span"))) {
                mLiWaitingLabel = false;
                mLabelDepth = 1;
                mItemBuilder.initialize();
                // The nest level is the ol depth minus one: an li in the top ol gives 0, an li in
                // a sub-list gives 1, and an li outside any ol is clamped to 0.
                mItemBuilder.setNestLevel(Math.max(mOlDepth - 1, 0));
                mItemBuilder.setHidden(!mHiddenDepths.isEmpty());
                mItemBuilder.setTypes(splitTypes(atts.getValue(OPS_NAMESPACE, "type")));
                String href = atts.getValue("href");
                if (localName.equals("a") && href != null) {
                    URI filtered = mFilter.filterWithKey(href, "href");
                    mItemBuilder.setUri(filtered);
                }
            } else if (mOlDepth == 0 && localName.length() == 2 && localName.charAt(0) == 'h'
                    && localName.charAt(1) >= '1' && localName.charAt(1) <= '6') {
                // An h1 to h6 counts as the heading only while no ol is open, so a heading inside
                // the list is not collected.
                mHeadingDepth = 1;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (mNavDepth == 0) {
                return;
            }
            // The hidden entry is popped before the decrement because it was recorded at the depth
            // of the element now closing.
            if (!mHiddenDepths.isEmpty() && mHiddenDepths.get(mHiddenDepths.size() - 1) == mDepth) {
                mHiddenDepths.remove(mHiddenDepths.size() - 1);
            }
            mDepth--;
            if (mLabelDepth > 0) {
                mLabelDepth--;
                if (mLabelDepth == 0) {
                    mListBuilder.addItem(mItemBuilder.create());
                }
                return;
            }
            if (mHeadingDepth > 0) {
                mHeadingDepth--;
                return;
            }
            if (!isXhtml(uri)) {
                return;
            }
            if (localName.equals("nav")) {
                mNavDepth--;
                // When the outermost nav closes, its list is stored and the builder reset; a nav
                // with no items still adds one entry to the result.
                if (mNavDepth == 0) {
                    mResult.add(mListBuilder.create());
                    mListBuilder.initialize();
                }
            } else if (localName.equals("ol")) {
                mOlDepth--;
            } else if (localName.equals("li")) {
                mLiWaitingLabel = false;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text is kept only inside a label, as the item's caption, or inside a heading, as the
            // list heading; all other text is dropped.
            if (mLabelDepth > 0) {
                mItemBuilder.appendCaption(ch, start, length);
            } else if (mHeadingDepth > 0) {
                mListBuilder.appendHeadingText(ch, start, length);
            }
        }
    }
}

/*
 * Parses an EPUB OPF package document from a stream once, in the constructor, and keeps the result
 * as metadata, a manifest map keyed by id, an ordered spine, and package-wide layout settings.
 * Parsing is a single SAX pass through ChainedHandler, which forwards each event to a list of
 * small handlers in the order they were added. Each handler watches for one element or meta
 * property and writes into the shared fields of the enclosing document. Property tokens are
 * expanded to full IRIs through mPrefixes, and each itemref's SpreadLayoutSpec is built the moment
 * it is read. The query methods then walk manifest fallback chains, stopping at cycles, to find an
 * item with a supported media type.
 */
package com.talbeza.bookreader.container;

import app.common.util.log.LogHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.SpreadLayoutSpec.AccessOrientation;
import com.talbeza.bookreader.container.SpreadLayoutSpec.AccessScroll;
import com.talbeza.bookreader.container.SpreadLayoutSpec.DeviceOrientation;
import com.talbeza.bookreader.container.SpreadLayoutSpec.PageSide;
import com.talbeza.bookreader.container.SpreadLayoutSpec.PageSpread;
import com.talbeza.bookreader.container.SpreadLayoutSpec.RenditionLayout;
import com.talbeza.bookreader.container.SpreadLayoutSpec.RenditionSpread;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * OPFパッケージドキュメント。
 */
public class OpfPackageDocument
implements OpfPackageDocumentBase {

    /**
     * Namespace IRIs that expanded property tokens are compared against, always as a constant
     * followed by a local name; editing one changes which meta elements and item properties are
     * recognized.
     */
    public static final String ACCESS_LAYOUT_IRI_PREFIX = "http://www.access-company.com/2012/layout#";
    public static final String ACCESS_MEDIA_IRI_PREFIX  = "http://www.access-company.com/2014/media#";
    public static final String DEFAULT_IRI_PREFIX       = "http://idpf.org/epub/vocab/package/#";
    public static final String EBPAJ_IRI_PREFIX         = "http://www.ebpaj.jp/";
    public static final String MW_PF_PREFIX             = "https://mw-pf.jp/";
    public static final String RENDITION_IRI_PREFIX     = "http://www.idpf.org/vocab/rendition/#";
    /**
     * The rendition IRI without the trailing "#"; parsePrefixes refuses to map the "rendition"
     * prefix to this value, so the default mapping to RENDITION_IRI_PREFIX survives.
     */
    public static final String RENDITION_IRI_PREFIX_IGNORABLE = "http://www.idpf.org/vocab/rendition/";
    public static final String SONY_LAYOUT_IRI_PREFIX   = "http://xmlns.sony.net/e-book/prs/layoutoptions/";

    /**
     * ソニーのレイアウト機能のサポートを行うかどうかのフラグ。
     */
    public static final boolean SUPPORT_SONY_EXTENSION = false;

    /**
     * These four types, plus the image types in isImageType, are the only media types
     * isSupportType accepts; any other item has to reach one of them through its fallback chain,
     * or its spine entry is dropped by getSpineDefault.
     */
    private static final String  MANIFEST_ITEM_MEDIA_TYPE_DTBOOK  = "application/x-dtbook+xml";
    private static final String  MANIFEST_ITEM_MEDIA_TYPE_OPS     = "application/xhtml+xml";
    private static final String  MANIFEST_ITEM_MEDIA_TYPE_OEBPS   = "text/x-oeb1-document";
    private static final String  MANIFEST_ITEM_MEDIA_TYPE_PDF     = "application/pdf";

    /** 指定プロパティを持つmetaタグ内のcharactorsを返す */
    private abstract class MetaPropertyHandler extends SimpleCharactorsHandler {
        /**
         * The full IRI that the expanded property attribute must equal exactly. The class is an
         * inner (non-static) class because expandPropertyToIri reads mPrefixes of the enclosing
         * document.
         */
        public final String mProperty;
        public MetaPropertyHandler(String property){
            super("meta");
            mProperty = property;
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes atts) {
            // Meta elements without a property attribute, including name/content metas, are
            // ignored here; MetaNameHandler handles those instead.
            String prop = atts.getValue("property");
            if(prop == null){
                return;
            }
            //since property attribute of meta tag can take prefixed name
            //and the prefixes are defined in package tag's prefix attribute
            //we need to expand it.
            String actualProp = expandPropertyToIri(prop);
            // The prefix is not in mPrefixes, so the token cannot be matched against any IRI and
            // the meta is skipped.
            if(actualProp == null){
                return;
            }
            // Only on an exact match does the base class get the event; it then checks that the
            // tag is "meta" and starts buffering, so onFindCharactors later receives the trimmed
            // text of this meta only.
            if(actualProp.contentEquals(mProperty)){
                super.startElement(uri, localName, qName, atts);
            }
        }
    }

    /**
     * 任意のname属性を持つタグの特定属性内容を返す。（例：meta[name=scroll-direction]のcontent属性値を返す）
     */
    @SuppressWarnings("SameParameterValue")
    private static abstract class MetaNameHandler extends DefaultHandler {
        /**
         * Matched against localName, which depends on the namespace-aware parser set up in the
         * constructor.
         */
        public static final String TAG = "meta";
        public final String mName;
        /**
         * Holds the content attribute between the matching start tag and the next meta end tag,
         * where it is reported and cleared.
         */
        public String mContent;

        public MetaNameHandler(@NonNull String name){
            mName = name;
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes atts) {
            if (!TAG.equals(localName)) {
                return;
            }
            String attrName = atts.getValue("name");
            // mName is never null (it is @NonNull), so a meta without a name attribute simply
            // fails this comparison.
            if (!mName.equals(attrName)) {
                return;
            }
            mContent = atts.getValue("content");
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (!TAG.equals(localName)) {
                return;
            }
            // A missing content attribute leaves mContent null, so onFindContent is not called and
            // its argument is guaranteed non-null.
            if (mContent != null) {
                onFindContent(mContent);
                mContent = null;
            }
        }

        /**
         * @param content 指定タグの content 属性の値。 nullにはならない。
         */
        public abstract void onFindContent(@NonNull String content);
    }

    /**
     * Collects every meta whose property prefix expands to ACCESS_LAYOUT_IRI_PREFIX or
     * ACCESS_MEDIA_IRI_PREFIX, reporting the local name and the text. Only "access" maps to the
     * layout IRI by default; a prefix for the media IRI must come from the package prefix
     * attribute.
     */
    private abstract class AccessMetaPropertyHandler extends SimpleCharactorsHandler {
        public String mProperty;
        public AccessMetaPropertyHandler(){
            super("meta");
            mProperty = null;
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes atts) {
            String prop = atts.getValue("property");
            if(prop == null){
                return;
            }
            // The local name is stored before the namespace check, so it is overwritten at every
            // meta with a property. It is only used when this same element passed the check and
            // buffering started.
            mProperty = extractReferenceFromProperty(prop);
            //check if it is access extension
            String iri = extractIriFromProperty(prop);
            // A prefix missing from mPrefixes gives null. A token without a colon resolves to
            // DEFAULT_IRI_PREFIX and fails the comparison below.
            if(iri == null){
                return;
            }
            if(iri.contentEquals(ACCESS_LAYOUT_IRI_PREFIX) || iri.contentEquals(ACCESS_MEDIA_IRI_PREFIX)){
                super.startElement(uri, localName, qName, atts);
            }
        }

        @Override
        public void onFindCharactors(String content){
            // mProperty is cleared after each report, and buffering only starts after it has been
            // set, so a null here means the events arrived out of the expected start/end order.
            if(mProperty == null){
                //should not happen
                return;
            }
            onFindProperty(mProperty, content);
            mProperty = null;
        }

        public abstract void onFindProperty(String property, String content);
    }

    /**
     * OPF内のマニフェストアイテムを表すクラス。
     */
    public static class OpfItem implements OpfPackageDocumentBase.OpfItem {
        /**
         * Immutable manifest entry. mFallback is the id of another manifest item, or null when the
         * chain ends here.
         */
        public final String mId;
        public final String mHref;
        public final String mMediaType;
        public final String mFallback;

        /**
         * The parameter order (id, mediaType, href, fallback) differs from the field order;
         * callers must pass media type before href.
         */
        public OpfItem(String id, String mediaType, String href, String fallback) {
            mId = id;
            mMediaType = mediaType;
            mHref = href;
            mFallback = fallback;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getMediaType() {
            return mMediaType;
        }

        @Override
        public String getHref() {
            return mHref;
        }

        @Override
        public String getFallback() {
            return mFallback;
        }
    }

    /** スパインのアイテム参照の一覧。 */
    public final List<OpfItemRef> mSpine;

    /** マニフェストのアイテムをIDから引けるようにしたマップ */
    public final Map<String, OpfItem> mManifest;

    /** プレフィクスと対応するURIのマップ。 */
    public final Map<String, String> mPrefixes;

    /** アクセス独自拡張のメタ情報マップ。 */
    public final Map<String,List <String>> mAccessMetaProperties;


    /** パッケージドキュメント内で指定されている日付。 */
    public Date mDefaultDate;

    /** パッケージドキュメント内で指定されているタイトルの一覧。 */
    public String[] mTitles;

    /**
     * Filled from every creator element, in document order, once the document ends; empty until
     * then.
     */
    public String[] mCreators;

    /**
     * Filled from every language element, in document order, once the document ends; empty until
     * then.
     */
    public String[] mLanguages;

    /** カバー画像のパス。 */
    public String mCoverImagePath;

    /** ページ送り方向。 */
    public PageProgressionDirection mPageProgressionDirection;

    /** スクロール方向。 */
    public ContentScrollDirection mContentScrollDirection;

    /** 目次の情報。 */
    public OpfItemRef mToc;

    /** EPUB3用の目次情報 */
    public OpfItem mNav;

    /** アクセス書式独自のリッチ目次 */
    public OpfItem mRichNav;

    /** パッケージドキュメント全体のrendition指定。 */
    public DeviceOrientation mRenditionOrientation;
    /**
     * UNDEFINED until a matching package-level meta is read. The get…FromProperties methods fall
     * back to these only when the itemref itself does not set a value.
     */
    public RenditionLayout      mRenditionLayout;
    public RenditionSpread      mRenditionSpread;

    /** アクセス独自拡張のスクロール・向き指定。 */
    public AccessScroll         mAccessScroll;
    public AccessOrientation    mAccessOrientation;

    /** ソニー独自のレイアウトオプション指定関連。 */
    public DeviceOrientation    mSonyLayoutOrientation;
    /**
     * During parsing these fields are written only by addSonyLayoutHandler, which runs only when
     * SUPPORT_SONY_EXTENSION is true. Otherwise they keep their constructor defaults, and
     * createSpreadLayoutSpec's branches on them see AUTO, false and null.
     */
    public SpreadLayoutSpec.PageSpread mSonyLayoutPageSpread;
    public boolean              mIsSonyLayoutFixedLayout;
    public boolean              mIsSonyLayoutOverflowScroll;
    public String               mSonyLayoutViewport;

    /** 電子書籍出版社協議会の電子書籍制作ガイドラインでの解説 */
    public String mEbpajGuide;

    /** 電子書籍出版社協議会の電子書籍制作ガイドラインのバージョン */
    public String mEbpajGuideVersion;

    /**
     * Parses the whole stream before returning and always closes it. IOException propagates. A
     * SAXException is swallowed, so a malformed document yields whatever fields were filled before
     * the error. A parser configuration failure is rethrown as an Error.
     */
    public OpfPackageDocument(InputStream input) throws IOException{
        mPrefixes = new HashMap<>();
        mManifest = new HashMap<>();
        mSpine = new ArrayList<>();
        mAccessMetaProperties = new HashMap<>();
        mTitles = new String[0];
        mCreators = new String[0];
        mLanguages = new String[0];
        mEbpajGuide = null;
        mEbpajGuideVersion = null;
        mToc = null;
        mNav = null;
        mRichNav = null;
        mCoverImagePath = null;
        mPageProgressionDirection = null;
        // UNDEFINED rather than null, so the precedence chains in the get…FromProperties methods
        // can test for "not set" with a simple comparison.
        mRenditionOrientation = DeviceOrientation.UNDEFINED;
        mRenditionLayout      = RenditionLayout.UNDEFINED;
        mRenditionSpread      = RenditionSpread.UNDEFINED;

        mAccessScroll         = AccessScroll.UNDEFINED;
        mAccessOrientation    = AccessOrientation.UNDEFINED;

        mSonyLayoutOrientation = DeviceOrientation.UNDEFINED;
        // AUTO matches neither case of the switch in createSpreadLayoutSpec, so the default spread
        // stays RenditionSpread.AUTO.
        mSonyLayoutPageSpread = PageSpread.AUTO;
        mIsSonyLayoutFixedLayout = false;
        mIsSonyLayoutOverflowScroll = false;
        mSonyLayoutViewport = null;

        mContentScrollDirection = null;

        //default prefix values defined in EPUB3.0 spec
        mPrefixes.put("dcterms", "http://purl.org/dc/terms/");
        // Prefixes reserved by EPUB 3, usable without declaration; a prefix attribute on the
        // package element can override them, except for the rendition case blocked by
        // isIgnorablePrefixAndUri.
        mPrefixes.put("epubsc", "http://idpf.org/epub/vocab/sc/#");
        mPrefixes.put("marc", "http://id.loc.gov/vocabulary/");
        mPrefixes.put("media", "http://www.idpf.org/epub/vocab/overlays/#");
        mPrefixes.put("onix", "http://www.editeur.org/ONIX/book/codelists/current.html#");
        mPrefixes.put("rendition", RENDITION_IRI_PREFIX);
        mPrefixes.put("schema", "http://schema.org/");
        mPrefixes.put("xsd", "http://www.w3.org/2001/XMLSchema#");
        // Access独自拡張のプレフィクス、デフォルトに加えておく
        mPrefixes.put("access", ACCESS_LAYOUT_IRI_PREFIX);

        // The check comes after the fields are initialized but before the try, so a null stream
        // throws without reaching the finally block that closes input.
        if(input == null){
            throw new NullPointerException();
        }

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Every handler compares localName, which the parser only fills in when namespace
            // awareness is on; without it, no element would match.
            factory.setNamespaceAware(true);
            // 外部エンティティは解決しない
            try {
                // Failures are ignored per parser, so external entity resolution is disabled only
                // where the parser supports these features.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException | SAXException e) {
                // 設定できないパーサではそのまま続行する
            }
            SAXParser parser = factory.newSAXParser();
            // Handlers receive each event in the order added below, and all of them see every
            // event; several may react to the same element, for example a meta that matches more
            // than one property.
            ChainedHandler handler = new ChainedHandler();
            // Registers document-declared prefixes at the package start tag. Because the package
            // element encloses the metadata and manifest, later token expansion already sees these
            // mappings.
            handler.add(new DefaultHandler(){
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    if(localName.equals("package")){
                        String prefixAttr = attributes.getValue("prefix");
                        parsePrefixes(prefixAttr);
                    }
                }
            });
            // Collects every title element in order; the array is only replaced in endDocument.
            handler.add(new SimpleCharactorsHandler("title") {
                public List<String> mTitleTmpList = new ArrayList<>();
                @Override
                public void onFindCharactors(String content) {
                    mTitleTmpList.add(content);
                }

                @Override
                public void endDocument(){
                    // mTitles is still the zero-length array from the constructor, so toArray
                    // allocates a new array of the list's size; with no titles the result stays
                    // empty.
                    mTitles = mTitleTmpList.toArray(mTitles);
                }
            });
            handler.add(new SimpleCharactorsHandler("creator") {
                public List<String> mCreatorTmpList = new ArrayList<>();
                @Override
                public void onFindCharactors(String content) {
                    mCreatorTmpList.add(content);
                }

                @Override
                public void endDocument(){
                    mCreators = mCreatorTmpList.toArray(mCreators);
                }
            });
            // Only the first date element counts: deactivate stops new buffering, so later date
            // elements are ignored. If the first one cannot be parsed, mDefaultDate stays null and
            // no later date is tried.
            handler.add(new SimpleCharactorsHandler("date") {
                @Override
                public void onFindCharactors(String content) {
                    mDefaultDate = parseDataString(content);
                    deactivate();
                }
            });
            handler.add(new SimpleCharactorsHandler("language") {
                public List<String> mLanguageTmpList = new ArrayList<>();

                @Override
                public void onFindCharactors(String content) {
                    mLanguageTmpList.add(content);
                }

                @Override
                public void endDocument(){
                    mLanguages = mLanguageTmpList.toArray(mLanguages);
                }
            });
            handler.add(new SimpleCharactorsHandler("description") {
                @Override
                public void startElement(String uri, String localName, String qName,
                                         Attributes atts) {
                    String id = atts.getValue("id");
                    if (id == null){
                        return;
                    }
                    // Only a description with id "ebpaj-guide" is buffered. If there are several,
                    // the last one read wins.
                    if (id.equals("ebpaj-guide")){
                        super.startElement(uri, localName, qName, atts);
                    }
                }

                @Override
                public void onFindCharactors(String content) {
                    mEbpajGuide = content;
                }
            });

            // Package-wide layout and spread meta values. A later matching meta overwrites an
            // earlier one.
            handler.add(new MetaPropertyHandler("http://www.idpf.org/vocab/rendition/#layout"){
                @Override
                public void onFindCharactors(String content) {
                    mRenditionLayout = RenditionLayout.convert(content);
                }
            });
            handler.add(new MetaPropertyHandler("http://www.idpf.org/vocab/rendition/#spread") {
                @Override
                public void onFindCharactors(String content) {
                    mRenditionSpread = RenditionSpread.convert(content);
                }
            });

            handler.add(new MetaPropertyHandler("http://www.ebpaj.jp/guide-version") {
                @Override
                public void onFindCharactors(String content) {
                    mEbpajGuideVersion  = content;
                }
            });

            // SUPPORT_SONY_EXTENSION is a compile-time constant, so with its current value these
            // handlers are never registered.
            if(SUPPORT_SONY_EXTENSION){
                addSonyLayoutHandler(handler);
            }
            // Uses the "access" default prefix; for example, property "access:scroll" expands to
            // ACCESS_LAYOUT_IRI_PREFIX plus "scroll" and matches here.
            handler.add(new MetaPropertyHandler(ACCESS_LAYOUT_IRI_PREFIX+"scroll"){
                @Override
                public void onFindCharactors(String content){
                    mAccessScroll = AccessScroll.convert(content);
                }
            });

            handler.add(new MetaPropertyHandler(ACCESS_LAYOUT_IRI_PREFIX + "orientation") {
                @Override
                public void onFindCharactors(String content) {
                    mAccessOrientation = AccessOrientation.convert(content);
                }
            });
            handler.add(new MetaPropertyHandler(RENDITION_IRI_PREFIX+"orientation"){
                @Override
                public void onFindCharactors(String content){
                    mRenditionOrientation = DeviceOrientation.convert(content);
                }
            });
            // Only the value "ttb" is recognized; any other content leaves mContentScrollDirection
            // at null.
            handler.add(new MetaNameHandler("scroll-direction") {
                @Override
                public void onFindContent(@NonNull String content) {
                    if ("ttb".equals(content)) {
                        mContentScrollDirection = ContentScrollDirection.TOP_TO_BOTTOM;
                    }
                }
            });

            handler.add(new AccessMetaPropertyHandler() {
                /**
                 * property内データから :以後を切り出して文字列キーとし、その値のリストにcontentを追加する
                 * Listは初めて出現したキーの場合は新たに、二度目以降の場合は既存のものが入る
                 *
                 * @param property property属性値
                 * @param content metaタグ内文字列
                 */
                @Override
                public void onFindProperty(String property, String content) {
                    List<String> contentList;
                    // The same key can appear several times; each occurrence appends to one list,
                    // so for example two "scroll" metas give a two-element list in document order.
                    if (mAccessMetaProperties.containsKey(property)) {
                        contentList = mAccessMetaProperties.get(property);
                    } else {
                        contentList = new ArrayList<>();
                    }

                    contentList.add(content);
                    mAccessMetaProperties.put(property, contentList);
                }
            });
            handler.add(new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) {
                    if (localName.equals("item")) {
                        String idString = atts.getValue("id");
                        String mediaType = atts.getValue("media-type");
                        String href = atts.getValue("href");
                        String fallback = atts.getValue("fallback");

                        // An item lacking id, media-type or href is not recorded at all. A
                        // repeated id replaces the earlier entry in mManifest.
                        if (idString != null && mediaType != null & href != null) {
                            OpfItem item = new OpfItem(idString, mediaType, href, fallback);
                            mManifest.put(idString, item);

                            String properties = atts.getValue("properties");
                            // Unprefixed tokens such as "nav" expand under DEFAULT_IRI_PREFIX and
                            // match here. Because this is an else-if, an item carrying both the
                            // nav and the access metadata property becomes mNav only; a later nav
                            // item replaces an earlier one.
                            if (containedInList(DEFAULT_IRI_PREFIX + "nav", properties)) {
                                // EPUB3のnav文書が見つかった
                                mNav = item;
                            } else if (containedInList(ACCESS_LAYOUT_IRI_PREFIX + "metadata", properties)) {
                                // アクセス書式のリッチメタデータが見つかった
                                mRichNav = item;
                            }

                            // Checked independently of nav, so a single item may be both the nav
                            // document and the cover.
                            if (containedInList(DEFAULT_IRI_PREFIX + "cover-image", properties)) {
                                // カバー画像が見つかった
                                mCoverImagePath = item.getHref();
                            }
                        }
                    }
                }
            });
            handler.add(new DefaultHandler(){
                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) {
                    if(localName.equals("itemref")){
                        String id = atts.getValue("id");
                        String idref = atts.getValue("idref");
                        String linear = atts.getValue("linear");
                        String properties = atts.getValue("properties");
                        // The vendor viewport meta must have been read before this itemref for it
                        // to apply; it is null unless addSonyLayoutHandler was registered.
                        String viewport = mSonyLayoutViewport;
                        // A missing linear attribute means linear. Only the exact value "yes" also
                        // counts, so "no" or any other value makes the entry non-linear.
                        boolean isLinear = (linear == null || linear.equals("yes"));
                        if(idref != null){
                            ViewportProperties viewportProperties = null;
                            if(viewport != null){
                                viewportProperties = ViewportProperties.parse(viewport);
                            }
                            // Resolved immediately, so the manifest must precede the spine in the
                            // document. The result may be null when no item in the chain has a
                            // supported type; createSpreadLayoutSpec tolerates that.
                            OpfItem item = getFallbackItem(idref);
                            // A DynamicAdvertisement is attached only when a properties token
                            // expands to MW_PF_PREFIX plus "insert-item", which requires a prefix
                            // mapped to that IRI.
                            DynamicAdvertisement advertisement = isInsertItemProperties(properties) ? new DynamicAdvertisement(idref) : null;
                            // The spec is fixed now from the itemref properties and the
                            // package-level fields read so far; meta values appearing after the
                            // spine would not affect it.
                            SpreadLayoutSpec layout = createSpreadLayoutSpec(properties, item, viewportProperties);
                            OpfItemRef ref = new OpfItemRef(id, idref, advertisement, isLinear, layout);
                            mSpine.add(ref);
                        }
                    }
                }
            });
            handler.add(new DefaultHandler(){
                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) {
                    if(localName.equals("spine")){
                        String toc = atts.getValue("toc");
                        if(toc != null){//toc is not mandatory
                            // The NCX reference is stored with no id, as non-linear and with the
                            // default layout spec; only its idref matters.
                            mToc = new OpfItemRef(null, toc);
                        }
                        String direction = atts.getValue("page-progression-direction");
                        if(direction != null){
                            // Values other than "ltr" and "rtl", such as "default", yield null, as
                            // does a missing attribute.
                            mPageProgressionDirection = stringToPageProgressionDirection(direction);
                        }
                    }
                }
                private PageProgressionDirection stringToPageProgressionDirection(String direction) {
                    if(direction.equals("ltr")){
                        return PageProgressionDirection.LEFT_TO_RIGHT;
                    }else if(direction.equals("rtl")){
                        return PageProgressionDirection.RIGHT_TO_LEFT;
                    }else{
                        return null;
                    }
                }
            });
            parser.parse(input, handler);
        }catch (ParserConfigurationException e){
            // A misconfigured parser factory is treated as unrecoverable rather than as bad input.
            throw new Error(e);
        }catch(SAXException e){
            // 解析エラーは無視し、それまでに読み取れた内容を使う
        }finally{
            // Runs on success, on a swallowed parse error, and when IOException or Error
            // propagates.
            input.close();
        }
    }

    /**
     * 指定のスパインアイテムIDとそのフォールバックチェーンの順序に沿って、存在すれば
     * 対応するスパインアイテムを返す。 具体的には以下の順序で検索を行う：
     * <ol>
     *   <li>itemrefIdに対応するアイテムを順にフォールバックを辿り
     *       対応するメディアタイプに一致するものがあれば、それを返す
     *   <li>見つからなければnullを返す。
     * </ol>
     *
     * <p>非常に僅かな可能性だがフォールバックアイテムが不正なツリーを形成している場合、
     * フォールバックを辿るのを途中で打ち切る。
     *
     * @param itemref スパインアイテム参照
     * @return 存在すれば、アイテムを返す。 存在しなければ null 。
     */
    @Override
    public OpfItem getFallbackItem(OpfPackageDocumentBase.OpfItemRef itemref) {
        // Delegates to the idref overload, so both resolve identically.
        return getFallbackItem(itemref.getIdref());
    }

    /**
     * 指定のIDとそのフォールバックチェーンの順序に沿って、存在すれば対応するスパインアイテムを返す
     *
     * @param idref スパインアイテムのidref
     * @return 存在すれば、アイテムを返す。 存在しなければ null 。
     */
    @Override
    public OpfItem getFallbackItem(String idref){
        // The starting id is seeded into the seen set so a chain pointing back to it stops. For
        // example, A (unsupported, fallback B) → B (unsupported, fallback A) ends after B and
        // returns null.
        String itemId = idref;
        Set<String> seenItemIds = new HashSet<>();
        seenItemIds.add(itemId);
        OpfItem item = mManifest.get(itemId);
        while (item != null) {
            OpfItem nextFallbackItem;
            final String fallbackId = item.getFallback();
            final boolean isCircular = seenItemIds.contains(fallbackId);
            // The next item is looked up before the current one is tested, but this has no effect
            // on the result; a fallback id absent from mManifest simply ends the loop.
            if (fallbackId != null && !isCircular) {
                nextFallbackItem = mManifest.get(fallbackId);
                seenItemIds.add(fallbackId);
            } else {
                nextFallbackItem = null;
            }

            // The first supported item in chain order wins. For example, A with an unsupported
            // type and fallback B of "image/png" returns B, even if B itself has a further
            // fallback.
            if(isSupportType(item.getMediaType())){
                return item;
            }

            item = nextFallbackItem;
        }

        // 対応するアイテムが見つからない時は null
        return null;
    }

    /**
     * 最初のリニアなスパインアイテムのインデックスを返します。
     * @return 最初のリニアなスパインアイテムのインデックス。存在しなければ 0
     */
    public static int getStartSpineIndex(List<OpfItemRef> spine) {
        // Example: spine [non-linear, non-linear, linear] gives 2. An empty spine, or one with no
        // linear entry, gives 0, which is the same result as a linear first entry.
        int idx = 0;
        for (OpfItemRef itemRef : spine) {
            if (itemRef.getIsLinear()) {
                return idx;
            }
            idx++;
        }
        return 0;
    }

    public SpreadLayoutSpec.AccessScroll getAccessScrollFromProperties(String properties,
            SpreadLayoutSpec.AccessScroll defaultValue) {
        // Precedence: the itemref's own value, then the package-level value, then the caller's
        // default. A token such as "access:scroll-…" supplies the part after "scroll-".
        String accessScrollStr = getValueFromItemrefProperties(ACCESS_LAYOUT_IRI_PREFIX+"scroll", properties);
        AccessScroll accessScrollFromItemref = AccessScroll.convert(accessScrollStr);
        if (accessScrollFromItemref != AccessScroll.UNDEFINED){
            return accessScrollFromItemref;
        }
        if (mAccessScroll != AccessScroll.UNDEFINED) {
            return mAccessScroll;
        }
        return defaultValue;
    }

    public SpreadLayoutSpec.AccessOrientation getAccessOrientationFromProperties(String properties,
            SpreadLayoutSpec.AccessOrientation defaultValue) {
        String accessOrientationStr = getValueFromItemrefProperties(ACCESS_LAYOUT_IRI_PREFIX+"orientation", properties);
        AccessOrientation fromVal = AccessOrientation.convert(accessOrientationStr);
        if (fromVal != AccessOrientation.UNDEFINED){
            return fromVal;
        }
        if (mAccessOrientation != AccessOrientation.UNDEFINED) {
            return mAccessOrientation;
        }
        return defaultValue;
    }

    /**
     * Unlike the other resolvers, this one has no caller default. After the itemref and package
     * rendition values, it tries the vendor layout orientation and finally falls back to BOTH.
     */
    public DeviceOrientation getOrientationFromProperties(String properties) {
        String orientationStr = getValueFromItemrefProperties(RENDITION_IRI_PREFIX+"orientation", properties);
        DeviceOrientation orientationFromItemref = DeviceOrientation.convert(orientationStr);
        if (orientationFromItemref != DeviceOrientation.UNDEFINED) {
            return orientationFromItemref;
        }
        if (mRenditionOrientation != DeviceOrientation.UNDEFINED) {
            return mRenditionOrientation;
        }
        if (mSonyLayoutOrientation != DeviceOrientation.UNDEFINED) {
            return mSonyLayoutOrientation;
        }
        return DeviceOrientation.BOTH;
    }

    /**
     * Example: properties "rendition:layout-pre-paginated" yield "pre-paginated" from
     * getValueFromItemrefProperties, which overrides any package-level mRenditionLayout.
     */
    public RenditionLayout getRenditionLayoutFromProperties(String properties, RenditionLayout defaultValue){
        String layoutStr = getValueFromItemrefProperties(RENDITION_IRI_PREFIX+"layout", properties);
        RenditionLayout layoutFromItemref = RenditionLayout.convert(layoutStr);
        if(layoutFromItemref != RenditionLayout.UNDEFINED){
            return layoutFromItemref;
        }
        if(mRenditionLayout != RenditionLayout.UNDEFINED){
            return mRenditionLayout;
        }
        return defaultValue;
    }

    public RenditionSpread getRenditionSpreadFromProperties(String properties, RenditionSpread defaultValue){
        String spreadStr = getValueFromItemrefProperties(RENDITION_IRI_PREFIX+"spread", properties);
        RenditionSpread spreadFromItemref = RenditionSpread.convert(spreadStr);
        if(spreadFromItemref != RenditionSpread.UNDEFINED){
            return spreadFromItemref;
        }
        if(mRenditionSpread != RenditionSpread.UNDEFINED){
            return mRenditionSpread;
        }
        return defaultValue;
    }


    /**
     * Returns null, not an empty list; callers must not iterate the result.
     */
    public List<OpfItem> getManifestDefault() {
        // マニフェストの一覧は提供しない
        return null;
    }

    /**
     * Builds a new list on each call, keeping spine order but omitting entries whose fallback
     * chain has no supported media type.
     */
    public List<OpfItemRef> getSpineDefault() {
        List<OpfItemRef> list = new ArrayList<>();
        for(OpfItemRef itemref : mSpine){
            if(getFallbackItem(itemref) == null){
                //not supported spine item
                continue;
            }
            list.add(itemref);
        }
        return list;
    }

    @Override
    public OpfItem getNavigationDocumentItem() {
        return mNav;
    }

    @Override
    public OpfItem getRichNavigationDocumentItem() {
        return mRichNav;
    }

    /**
     * Direct manifest lookup without following fallbacks; null when the idref has no manifest
     * entry.
     */
    public OpfItem getItem(OpfItemRef itemref) {
        return mManifest.get(itemref.getIdref());
    }

    @Override
    public OpfItemRef getToc() {
        return mToc;
    }

    /**
     * Each call returns an independent iterator with its own cycle tracking.
     */
    public Iterator<OpfItem> getFallbackChain(String id) {
        return new FallbackChainIterator(id);
    }

    @Override
    public boolean hasCircularFallbackChain(String id) {
        // Walks the chain with the same seen-set rule as getFallbackItem, but without stopping at
        // supported types.
        Set<String> seenItemIds = new HashSet<>();
        seenItemIds.add(id);
        OpfItem item = mManifest.get(id);
        boolean isCircular = false;
        while (item != null) {
            OpfItem nextFallbackItem;
            final String fallbackId = item.getFallback();
            // Only the last step decides the result. A chain that ends because the fallback is
            // null or missing from mManifest returns false; one that ends by revisiting an id
            // returns true.
            isCircular = seenItemIds.contains(fallbackId);
            if (fallbackId != null && !isCircular) {
                nextFallbackItem = mManifest.get(fallbackId);
                seenItemIds.add(fallbackId);
            } else {
                nextFallbackItem = null;
            }
            item = nextFallbackItem;
        }
        return isCircular;
    }

    @Override
    public List<String> getAccessMetaProperties(String property) {
        // Keys are local names without the prefix, such as "scroll"; null when no such meta was
        // found.
        return mAccessMetaProperties.get(property);
    }

    @Override
    public String[] getTitles() {
        return mTitles;
    }

    @Override
    public String[] getCreators(){
        return mCreators;
    }

    @Override
    public String[] getLanguages(){
        return mLanguages;
    }

    @Override
    public String getEbpajGuide(){
        return mEbpajGuide;
    }

    @Override
    public String getEbpajGuideVersion(){
        return mEbpajGuideVersion;
    }

    @Override
    public RenditionLayout getGlobalRenditionLayout(){
        return mRenditionLayout;
    }

    @Override
    public RenditionSpread getGlobalRenditionSpread(){
        return mRenditionSpread;
    }

    @Override
    public DeviceOrientation getGlobalRenditionOrientation(){
        return mRenditionOrientation;
    }

    public String getCoverImagePath() {
        return mCoverImagePath;
    }

    @Override
    public PageProgressionDirection getPageProgressionDirection() {
        return mPageProgressionDirection;
    }

    @Override
    public @Nullable ContentScrollDirection getContentScrollDirection() {
        return mContentScrollDirection;
    }

    @Override
    public Date getDefaultDate() {
        return mDefaultDate;
    }

    @Override
    public Map<String, String> getSupportedPrefixes() {
        // Returns the live map, including defaults and declared prefixes; changes made through it
        // affect later token expansion.
        return mPrefixes;
    }

    /**
     * Each handler overwrites its field on every matching meta, so the last occurrence wins.
     */
    private void addSonyLayoutHandler(ChainedHandler handler) {
        handler.add(new MetaPropertyHandler( SONY_LAYOUT_IRI_PREFIX + "orientation") {
            @Override
            public void onFindCharactors(String content) {
                mSonyLayoutOrientation = DeviceOrientation.convert(content);
            }
        });
        handler.add(new MetaPropertyHandler( SONY_LAYOUT_IRI_PREFIX + "page-spread") {
            @Override
            public void onFindCharactors(String content) {
                // mSonyLayoutPageSpread feeds both the switch in createSpreadLayoutSpec and every
                // SpreadLayoutSpec built afterwards.
                mSonyLayoutPageSpread = PageSpread.convertSonyLayout(content);
            }
        });
        handler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "fixed-layout") {
            @Override
            public void onFindCharactors(String content) {
                // Boolean.parseBoolean yields true only for "true", ignoring case; anything else,
                // including "yes", is false.
                mIsSonyLayoutFixedLayout = Boolean.parseBoolean(content);
            }
        });
        handler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "overflow-scroll") {
            @Override
            public void onFindCharactors(String content) {
                mIsSonyLayoutOverflowScroll = Boolean.parseBoolean(content);
            }
        });
        handler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "viewport") {
            @Override
            public void onFindCharactors(String content) {
                mSonyLayoutViewport = content;
            }
        });
    }

    /**
     * Fan-out handler: only the five overridden callbacks are forwarded; others, such as
     * ignorableWhitespace or processingInstruction, reach no handler.
     */
    private static class ChainedHandler extends DefaultHandler{
        public List<DefaultHandler> mHandlerChain = new ArrayList<>();
        private void add(DefaultHandler handler){
            mHandlerChain.add(handler);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Handlers run in list order, and an exception from one stops the rest for that event
            // and aborts the parse.
            for(DefaultHandler handler : mHandlerChain){
                handler.characters(ch, start, length);
            }
        }

        @Override
        public void endDocument() throws SAXException {
            for(DefaultHandler handler : mHandlerChain){
                handler.endDocument();
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            for(DefaultHandler handler : mHandlerChain){
                handler.endElement(uri, localName, qName);
            }
        }

        @Override
        public void startDocument() throws SAXException {
            for(DefaultHandler handler : mHandlerChain){
                handler.startDocument();
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            for(DefaultHandler handler : mHandlerChain){
                handler.startElement(uri, localName, qName, attributes);
            }
        }
    }

    /** startElementがmTagNameで呼ばれたときにcharactersで渡せれた文字列を連結して
     * endElementがmTagNameで呼ばれたときにonFindCharactorsを呼び出す抽象クラス。
     * onFindCharactorsが呼ばれるまでは無条件で文字列を連結する */
    private static abstract class SimpleCharactorsHandler extends DefaultHandler{
        /**
         * Local name of the element whose text is collected.
         */
        public final String mTagName;
        /**
         * Non-null exactly while a matching element is open; characters are appended only then.
         */
        public StringBuffer mBuffer;
        /**
         * Once cleared, start tags no longer open a buffer, but an element already open still
         * reports at its end tag.
         */
        public boolean mIsActive;
        public abstract void onFindCharactors(String content);
        public void deactivate(){
            mIsActive = false;
        }
        public SimpleCharactorsHandler(String tagname){
            mTagName = tagname;
            mIsActive = true;
        }
        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes atts) {
            if(!mIsActive){
                return;
            }
            if(localName.equals(mTagName)){
                // Nested elements with the same name reuse the open buffer, so the inner end tag
                // reports and clears it and the outer end tag reports nothing.
                if(mBuffer == null){
                    mBuffer = new StringBuffer();
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if(localName.equals(mTagName)){
                if(mBuffer != null){
                    // Trims leading and trailing spaces, tabs, CR and LF only, so "\n  Title \n"
                    // becomes "Title" while inner whitespace is kept.
                    String content = mBuffer.toString().replaceAll("^[ \\n\\r\\t]+|[ \\n\\r\\t]+$", "");
                    onFindCharactors(content);
                    mBuffer = null;
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if(mBuffer != null){
                mBuffer.append(ch, start, length);
            }
        }
    }

    /**
     * OpfPackage に含まれるアイテムのスパインを表すクラス。
     */
    public static class OpfItemRef implements OpfPackageDocumentBase.OpfItemRef {
        /**
         * Immutable spine entry; mIdref names a manifest item whose fallback chain is resolved on
         * demand.
         */
        public final String mId;
        public final String mIdref;
        public final DynamicAdvertisement mDynamicAdvertisement;
        public final boolean mIsLinear;
        public final SpreadLayoutSpec mSpreadLayoutSpec;

        public OpfItemRef(String id, String idref, DynamicAdvertisement dynamicAdvertisement,
                          boolean isLinear, SpreadLayoutSpec spreadLayoutSpec) {
            mId = id;
            mIdref = idref;
            mDynamicAdvertisement = dynamicAdvertisement;
            mIsLinear = isLinear;
            mSpreadLayoutSpec = spreadLayoutSpec;
        }

        /**
         * Entries built this way carry no DynamicAdvertisement and use SpreadLayoutSpec.DEFAULT
         * instead of a computed spec.
         */
        public OpfItemRef(String id, String idref, boolean isLinear) {
            mId = id;
            mIdref = idref;
            mDynamicAdvertisement = null;
            mIsLinear = isLinear;
            mSpreadLayoutSpec = SpreadLayoutSpec.DEFAULT;
        }

        /**
         * Non-linear by default; used for the spine toc reference.
         */
        public OpfItemRef(String id, String idref) {
            this(id, idref, false);
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getIdref() {
            return mIdref;
        }

        @Override
        public DynamicAdvertisement getDynamicAdvertisement() {
            return mDynamicAdvertisement;
        }

        @Override
        public boolean getIsLinear() {
            return mIsLinear;
        }

        @Override
        public SpreadLayoutSpec getSpreadLayoutSpec() {
            return mSpreadLayoutSpec;
        }
    }

    /**
     * Yields the chain starting at the given id, including unsupported items, and stops after an
     * item whose fallback is null, missing, or already seen.
     */
    private class FallbackChainIterator implements Iterator<OpfItem> {
        public final Set<String> mSeenIds = new HashSet<>();
        public boolean mHasFoundCycle;
        public OpfItem mNextItem;

        private FallbackChainIterator(String idref) {
            mSeenIds.add(idref);
            mHasFoundCycle = false;
            // A missing id leaves the iterator empty from the start.
            mNextItem = mManifest.get(idref);
        }

        /**
         * このイテレーターがフォールバック・チェーンが循環参照を含む状態にあるかどうかを返します。
         * @return イテレーターがフォールバック・チェーンの循環参照まで達した場合に true、
         *     達していない場合 false 。
         */
        public boolean hasFoundCycle() {
            return mHasFoundCycle;
        }

        @Override
        public boolean hasNext() {
            return mNextItem != null;
        }

        @Override
        public OpfItem next() {
            OpfItem currentItem = mNextItem;
            // Returns null instead of throwing NoSuchElementException when exhausted.
            if (currentItem == null) {
                return null;
            }

            final String fallbackId = currentItem.getFallback();
            // Becomes true on the call that returns the last item of a cyclic chain; for example,
            // with A → B → A it is set when next() returns B.
            mHasFoundCycle = mSeenIds.contains(fallbackId);
            if (fallbackId != null && !mHasFoundCycle) {
                mNextItem = mManifest.get(fallbackId);
                mSeenIds.add(fallbackId);
            } else {
                mNextItem = null;
            }
            return currentItem;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * 指定のhrefを持つアイテム（フォールバック先を含む）を参照するスパインアイテムを返す。
     * @param href アイテムのhref
     * @return 見つかった場合はスパインアイテム、見つからない場合 null
     */
    public OpfItemRef findItemRefByHref(String href) {
        // 最初に一致したspineItemを取る
        List<OpfItemRef> spineList = getSpineDefault();
        // Searches only the supported spine entries from getSpineDefault, in spine order, and
        // returns the first whose chain contains the href.
        for (OpfItemRef spineRef : spineList) {
            if (findItemByHref(spineRef, href) != null) {
                return spineRef;
            }
        }
        return null;
    }

    /**
     * Same cycle-safe walk as getFallbackItem, but matches hrefs by exact string equality, without
     * resolving relative paths.
     */
    private OpfItem findItemByHref(OpfItemRef spineRef, String href) {
        // resolve idref.
        String idrefString = spineRef.getIdref();
        Set<String> seenFallbackIdSet = new HashSet<>();
        seenFallbackIdSet.add(idrefString);
        OpfItem nextItem = mManifest.get(idrefString);
        while (nextItem != null) {
            OpfItem currentItem = nextItem;
            String fallback = currentItem.getFallback();
            if (fallback != null && !seenFallbackIdSet.contains(fallback)) {
                nextItem = mManifest.get(fallback);
                seenFallbackIdSet.add(fallback);
            } else {
                nextItem = null;
            }
            if (currentItem.getHref().equals(href)) {
                return currentItem;
            }
        }
        return null;
    }

    /**
     * @param mimeType 判定するMime
     * @return 対応しているmimeTypeならtrue
     */
    private boolean isSupportType(String mimeType) {
        // Exact, case-sensitive comparison; a type with parameters such as a charset suffix is not
        // accepted.
        return
                mimeType.equals(MANIFEST_ITEM_MEDIA_TYPE_OPS) ||
                        mimeType.equals(MANIFEST_ITEM_MEDIA_TYPE_DTBOOK) ||
                        mimeType.equals(MANIFEST_ITEM_MEDIA_TYPE_OEBPS) ||
                        mimeType.equals(MANIFEST_ITEM_MEDIA_TYPE_PDF) ||
                        isImageType(mimeType);
    }

    private boolean isImageType(String mimeType) {
        // Also decides the pre-paginated default in createSpreadLayoutSpec.
        return mimeType.equals("image/jpeg") ||
                mimeType.equals("image/png") ||
                mimeType.equals("image/gif") ||
                mimeType.equals("image/svg+xml");
    }

    /**
     * Splits on runs of whitespace and expands each token; tokens with an undeclared prefix are
     * skipped. For example, "nav cover-image" contains DEFAULT_IRI_PREFIX + "cover-image".
     */
    public boolean containedInList(String target, String list){
        if(list == null){
            return false;
        }
        for(String s : list.split("\\s+")){
            String iri = expandPropertyToIri(s);
            if(iri == null){
                continue;
            }
            if(iri.contentEquals(target)){
                return true;
            }
        }
        return false;
    }

    /**
     * Null properties yield false through containedInList.
     */
    private boolean isInsertItemProperties(@Nullable String properties) {
        return containedInList(MW_PF_PREFIX+"insert-item", properties);
    }

    /**
     * Returns null when the prefix is undeclared. For "rendition:layout" the IRI part is
     * RENDITION_IRI_PREFIX and the reference is "layout"; an unprefixed "nav" pairs
     * DEFAULT_IRI_PREFIX with "nav".
     */
    public String expandPropertyToIri(String prop){
        String iri = extractIriFromProperty(prop);
        if(iri == null){
            return null;
        }
        String reference = extractReferenceFromProperty(prop);
        return LogHelper.concat(iri, reference);
    }

    public String extractIriFromProperty(String prop){
        // Only the first colon separates the prefix, so a reference may itself contain colons.
        int n = prop.indexOf(':');
        if(n < 0){
            return DEFAULT_IRI_PREFIX;
        }
        String prefix = prop.substring(0, n);
        String iri = mPrefixes.get(prefix);
        if(iri == null){
            return null;
        } else {
            return iri;
        }
    }

    /**
     * Returns the whole token when there is no colon, and the text after the first colon
     * otherwise; for example, "access:scroll" gives "scroll".
     */
    public String extractReferenceFromProperty(String prop){
        int n = prop.indexOf(':');
        if(n < 0){
            return prop;
        }
        return prop.substring(n+1);
    }

    /**
     * Resolves each layout attribute through its precedence chain and packs the results, along
     * with mSonyLayoutPageSpread and the package-level mRenditionLayout, into one spec.
     */
    private SpreadLayoutSpec createDefaultSpreadLayoutSpec(String properties,
            ViewportProperties viewportProperties, RenditionLayout defaultLayout,
            RenditionSpread defaultSpread, AccessScroll defaultScroll,
            AccessOrientation defaultOrientation) {
        PageSide pageSide = getPageSideFromProperties(properties);
        DeviceOrientation orientation = getOrientationFromProperties(properties);
        RenditionLayout layout = getRenditionLayoutFromProperties(properties, defaultLayout);
        RenditionSpread spread = getRenditionSpreadFromProperties(properties, defaultSpread);
        AccessScroll scroll = getAccessScrollFromProperties(properties, defaultScroll);
        AccessOrientation accessOrientation =
                getAccessOrientationFromProperties(properties, defaultOrientation);
        return new SpreadLayoutSpec(mSonyLayoutPageSpread, pageSide, orientation,
                viewportProperties, layout, spread, scroll, accessOrientation,
                mRenditionLayout);
    }

    private SpreadLayoutSpec createSpreadLayoutSpec(String properties,
            OpfItem item, ViewportProperties viewportProperties) {
        // When overflow scroll is set, pre-paginated, no spread and both scroll and orientation
        // become the defaults, ignoring the viewport, item type and page-spread checks below.
        if (mIsSonyLayoutOverflowScroll) {
            return createDefaultSpreadLayoutSpec(properties, viewportProperties, RenditionLayout.PREPAGINATED,
                    RenditionSpread.NONE, AccessScroll.BOTH, AccessOrientation.BOTH);
        }
        RenditionLayout defaultLayout = RenditionLayout.REFLOWABLE;
        RenditionSpread defaultSpread = RenditionSpread.AUTO;
        AccessScroll defaultScroll = AccessScroll.NONE;
        AccessOrientation defaultOrientation = AccessOrientation.BOTH;
        // A viewport with a positive width or height, an image item, or the fixed-layout flag each
        // make pre-paginated the default. An explicit rendition layout on the itemref or the
        // package still overrides it.
        if(viewportProperties != null && (viewportProperties.getWidth() > 0
                || viewportProperties.getHeight() > 0)){
            defaultLayout = RenditionLayout.PREPAGINATED;
        }else if (item != null && isImageType(item.getMediaType())) {
            defaultLayout = RenditionLayout.PREPAGINATED;
        } else if (mIsSonyLayoutFixedLayout) {
            defaultLayout = RenditionLayout.PREPAGINATED;
        }

        // FULL maps to no spread and DOUBLE to both; any other value leaves AUTO.
        switch (mSonyLayoutPageSpread) {
        case FULL:
            defaultSpread = RenditionSpread.NONE;
            break;
        case DOUBLE:
            defaultSpread = RenditionSpread.BOTH;
            break;
        }
        return createDefaultSpreadLayoutSpec(properties, viewportProperties, defaultLayout,
                defaultSpread, defaultScroll, defaultOrientation);
    }

    /**
     * Checked in the order left, right, center, so a properties string naming both left and right
     * yields LEFT; null or no match yields DEFAULT.
     */
    public PageSide getPageSideFromProperties(String properties){
        if(containedInList("http://idpf.org/epub/vocab/package/#page-spread-left", properties)){
            return PageSide.LEFT;
        }
        if(containedInList("http://idpf.org/epub/vocab/package/#page-spread-right", properties)){
            return PageSide.RIGHT;
        }
        if(containedInList(RENDITION_IRI_PREFIX+"page-spread-center", properties)){
            return PageSide.CENTER;
        }
        return PageSide.DEFAULT;
    }

    /**
     * Returns the suffix of the first token whose expanded IRI starts with the given IRI plus "-".
     * For example, RENDITION_IRI_PREFIX + "spread" with "rendition:spread-none" returns "none".
     */
    public String getValueFromItemrefProperties(String prefix, String properties){
        String prefixWithHyphen = prefix+"-";
        if(properties == null){
            return null;
        }
        for(String s : properties.split("\\s+")){
            String iri = expandPropertyToIri(s);
            if(iri == null){
                continue;
            }
            if(iri.startsWith(prefixWithHyphen)){
                return iri.substring(prefixWithHyphen.length());
            }
        }
        return null;
    }

    /**
     * Tries OpfPackageDocumentBase.DATE_FORMATS in order and returns the first successful parse;
     * if all fail, the result is null.
     */
    private Date parseDataString(String dateString){
        for(DateFormat format : OpfPackageDocumentBase.DATE_FORMATS){
            try{
                return format.parse(dateString);
            }catch(ParseException e){
                continue;
            }
        }
        return null;
    }

    public void parsePrefixes(String preifxAttr){
        if(preifxAttr == null){
            return;
        }else{
            //prefix = *(S)(t-prefix ":" S )(prop-URI *(S))
            Pattern pat = Pattern.compile("(\\S+): +(\\S+)");
            // Each match is a token ending in ":", at least one space, and a URI. For "a: x b: y",
            // a maps to x and b maps to y; "a:x" without a space is not matched.
            Matcher m = pat.matcher(preifxAttr);
            while(m.find()){
                String prefix = m.group(1);
                String uri = m.group(2);
                // Skips only the rendition prefix paired with the URI lacking "#"; every other
                // pair, including redefinitions of default prefixes, is stored.
                if (!isIgnorablePrefixAndUri(prefix, uri)) {
                    continue;
                }
                mPrefixes.put(prefix, uri);
            }
        }
    }

    /**
     * rendition プレフィクスと # の無い rendition URI の組み合わせ以外なら true を返す。
     * true となる組み合わせのみプレフィクスとして登録される。
     * @param prefix prefix 文字列
     * @param uri prefix に対する URI 文字列
     * @return 登録対象の組み合わせなら true
     */
    public boolean isIgnorablePrefixAndUri(String prefix, String uri) {
        // False only when the prefix is "rendition" and the URI equals
        // RENDITION_IRI_PREFIX_IGNORABLE.
        return !prefix.equals("rendition") || !uri.equals(RENDITION_IRI_PREFIX_IGNORABLE);
    }

}

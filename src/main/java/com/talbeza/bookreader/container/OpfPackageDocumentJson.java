/*
 * Reads a JSON configuration stream into an in-memory book package description with a manifest, a
 * spine, per-file link and bookmark tables, and global reading settings. The constructor first
 * turns every top-level object other than the root entry into a Meta keyed by that name. It then
 * walks the root entry's "contents" array, builds one manifest item and one spine reference per
 * entry, and joins each entry to its Meta by its "file" value. Lookups such as getFallbackItem,
 * getSpineDefault and findItemRefByHref walk fallback chains through mManifest, using a set of
 * seen ids to stop on cycles. Parse failures are caught where they occur and leave defaults in
 * place.
 */
package com.talbeza.bookreader.container;

import app.common.util.log.LogHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * json配置文件处理器
 */

public class OpfPackageDocumentJson implements OpfPackageDocumentBase {
    /**
     * Media type that parseContents gives to entries whose "type" is "pdf". isPackagejsonPdf
     * compares against it, so such items count as supported and, in the property-based layout
     * path, as prepaginated.
     */
    public static final String  MIME_TYPE_PACKED_JSON_PDF       = "x-application/x-packedjson+pdf";                 //PDF 类型
    /**
     * Used by extractIriFromProperty when a property has no colon, so "page-spread-left" expands
     * to this prefix followed by "page-spread-left".
     */
    public static final String  DEFAULT_IRI_PREFIX              = "http://idpf.org/epub/vocab/package/#";
    public static final String  EBPAJ_IRI_PREFIX                = "http://www.ebpaj.jp/";
    /**
     * The access scroll and orientation lookups search for properties that expand to this prefix
     * plus "scroll-" or "orientation-".
     */
    public static final String  ACCESS_IRI_PREFIX               = "http://www.access-company.com/2012/layout#";
    /**
     * Prefix for the orientation, layout, spread and page-spread-center lookups. It differs from
     * RENDITION_IRI_PREFIX_IGNORABLE only by the trailing "#".
     */
    public static final String  RENDITION_IRI_PREFIX            = "http://www.idpf.org/vocab/rendition/#";
    /**
     * "rendition" prefix IRI that is not registered when parsing prefixes (see isIgnorablePrefixAndUri).
     */
    public static final String  RENDITION_IRI_PREFIX_IGNORABLE  = "http://www.idpf.org/vocab/rendition/";
    public static final String  SONY_LAYOUT_IRI_PREFIX          = "http://xmlns.sony.net/e-book/prs/layoutoptions/";
    public static final boolean SUPPORT_SONY_EXTENSION          = false;
    //------------------Sony layout settings---------------
    public boolean             mIsSonyLayoutFixedLayout        = false;
    public boolean             mIsSonyLayoutOverflowScroll     = false;
    public String              mSonyLayoutViewport              = null;
    /**
     * Passed as the first argument of every SpreadLayoutSpec built here. In
     * createSpreadLayoutSpec(String, ...), FULL also turns the default spread into NONE and DOUBLE
     * turns it into BOTH.
     */
    public SpreadLayoutSpec.PageSpread mSonyLayoutPageSpread   = SpreadLayoutSpec.PageSpread.AUTO;
    /**
     * Last fallback before BOTH in the string-based orientation lookup. It is used only when
     * neither the property nor mRenditionOrientation is defined.
     */
    public SpreadLayoutSpec.DeviceOrientation mSonyLayoutOrientation = SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
    //---------------------------------------------------

    public final Map<String, String>         mPrefixes             = new HashMap<>();                                                  // Default safe IRI prefix map
    /**
     * Keyed by the decimal string of each content's "index". A duplicate index replaces the
     * earlier item, while the spine still gets one reference per entry, and both references point
     * to the surviving item.
     */
    public final Map<String, OpfItemJson>   mManifest              = new HashMap<>();                                                  // Manifest
    /**
     * Keyed by the top-level JSON key name. It must be filled before parseContents runs, because
     * parseContents looks up each content's "file" value here.
     */
    public final Map<String, Meta> mMetaDataList = new HashMap<>();                                                               // MetaData
    /**
     * Spine references in the order of the "contents" array. Each reference's id and idref equal
     * the manifest id.
     */
    public final List<OpfItemRef>            mSpine                = new ArrayList<>();                                                // Spine
    /**
     * getAccessMetaProperties returns null for a name without an entry.
     */
    public final Map<String, List<String>>   mAccessMetaProperties = new HashMap<>();                                                  // Meta Properties
    /**
     * These start as empty arrays rather than null, so the getters return a non-null array unless
     * the fields are reassigned.
     */
    public String[]                          mTitles               = new String[0];                                                    // Title list
    public String[]                          mCreators             = new String[0];                                                    // Creator list
    public String[]                          mLanguages            = new String[0];                                                    // Language list
    public String                            mEbpajGuide           = null;                                                             // GUIDE Value to EBPAJ Guide
    public String                            mEbpajGuideVersion    = null;                                                             // GUIDE Version to EBPAJ Guide

    public OpfItemRef                        mToc                  = null;                                                             // Reference to Toc(Table of contents) file or nav file
    public OpfItemJson                       mNav                  = null;                                                             // Reference to navigation document file
    public OpfItemJson                       mRichNav              = null;                                                             // Reference to navigation document file (rich format)

    public String                            mCoverImagePath       = null;
    /**
     * Stays null unless the root entry's "page-progression-direction" is exactly "ltr" or "rtl".
     */
    public PageProgressionDirection          mPageProgressionDirection = null;                                                        // Page progression direction
    /**
     * Stays null unless the root entry's "scroll-direction" is exactly "ttb".
     */
    public ContentScrollDirection            mContentScrollDirection = null;                                                          // Contents scroll direction
    /**
     * UNDEFINED lets the string-based lookups fall through to the next source or to the caller's
     * default.
     */
    public SpreadLayoutSpec.DeviceOrientation mRenditionOrientation     = SpreadLayoutSpec.DeviceOrientation.UNDEFINED;               // rendition:orientation
    /**
     * Besides being the global value, this field is overwritten by every Meta-based layout
     * computation. After construction it therefore holds the layout of the last content entry that
     * had a FixedLayoutSpec.
     */
    public SpreadLayoutSpec.RenditionLayout   mRenditionLayout          = SpreadLayoutSpec.RenditionLayout.UNDEFINED;                 // rendition:layout
    public SpreadLayoutSpec.RenditionSpread   mRenditionSpread          = SpreadLayoutSpec.RenditionSpread.UNDEFINED;                 // rendition:spread
    public SpreadLayoutSpec.AccessScroll      mAccessScroll             = SpreadLayoutSpec.AccessScroll.UNDEFINED;                    // talbeza:scroll
    public SpreadLayoutSpec.AccessOrientation mAccessOrientation        = SpreadLayoutSpec.AccessOrientation.UNDEFINED;               // talbeza:orientation
    public Date                              mDefaultDate          = null;


    /** A node that represents the spine element and its child itemref elements. */
    public static class OpfItemRef implements OpfPackageDocumentBase.OpfItemRef {
        public final String    mId;
        public final String    mIdref;
        public final boolean   mIsLinear;
        public final SpreadLayoutSpec mSpreadLayoutSpec;


        /**
         * A reference built this way is not linear and uses SpreadLayoutSpec.DEFAULT.
         */
        public OpfItemRef (final String id, final String idref){
            this(id, idref, false);
        }


        @Override
        public SpreadLayoutSpec getSpreadLayoutSpec(){
            return mSpreadLayoutSpec;
        }


        // JSON content has no dynamic advertisement
        @Override
        public DynamicAdvertisement getDynamicAdvertisement(){
            return null;
        }


        @Override
        public String getId(){
            return mId;
        }


        @Override
        public String getIdref(){
            return mIdref;
        }


        @Override
        public boolean getIsLinear(){
            return mIsLinear;
        }


        public OpfItemRef(final String id, final String idref, final boolean isLinear){
            this(id, idref, isLinear, SpreadLayoutSpec.DEFAULT);
        }


        /**
         * spreadLayoutSpec may be null; parseContents passes null when an entry has no Meta or its
         * Meta has no FixedLayoutSpec.
         */
        public OpfItemRef(final String id, final String idref, final boolean isLinear, SpreadLayoutSpec spreadLayoutSpec){
            mId = id;
            mIdref = idref;
            mIsLinear = isLinear;
            mSpreadLayoutSpec = spreadLayoutSpec;
        }
    }


    /**
     * A manifest entry. parseContents sets the fallback to an empty string, which is never a
     * manifest id, so fallback walks stop at the item itself.
     */
    public static class OpfItemJson implements OpfPackageDocumentBase.OpfItem {
        public final String mId;
        public final String mMediaType;
        public final String mHref;
        public final String mFallback;
        public FileLinkInfo mFileLinkInfo;
        public final String mFallbackType;

        public OpfItemJson(String _id, String _mediaType, String _href,
                           String _fallback, FileLinkInfo _fileLinkInfo, String _fallbackType) {
            mId = _id;
            mMediaType = _mediaType;
            mHref = _href;
            mFallback = _fallback;
            mFileLinkInfo = _fileLinkInfo;
            mFallbackType = _fallbackType;
        }


        @Override
        public String getFallback(){
            return mFallback;
        }


        public String getFallbackType() {
            return mFallbackType;
        }


        public FileLinkInfo getFileLinkInfo(){
            return mFileLinkInfo;
        }


        @Override
        public String getHref(){
            return mHref;
        }


        @Override
        public String getId(){
            return mId;
        }


        @Override
        public String getMediaType(){
            return mMediaType;
        }

    }


    /**
     * Per-file data parsed from one top-level JSON object. It is joined to a content entry when
     * the entry's "file" value equals the object's key.
     */
    private class Meta {
        public BookmarkPositionToPage mBookmarkPositionToPage;
        public FileLinkInfo mFileLinkInfo;
        public IdToPage mIdToPage;
        public PageToBookmark mPageToBookmark;
        public FixedLayoutSpec mFixedLayoutSpec;
        public boolean mIsLinear;

        public Meta(BookmarkPositionToPage _bookmarkPositionToPage, FileLinkInfo _fileLinkInfo,
                    IdToPage _idtoPage, PageToBookmark _pageToBookmark,
                    FixedLayoutSpec _fixedLayoutSpec, boolean _linear) {
            mBookmarkPositionToPage = _bookmarkPositionToPage;
            mFileLinkInfo = _fileLinkInfo;
            mIdToPage = _idtoPage;
            mPageToBookmark = _pageToBookmark;
            mFixedLayoutSpec = _fixedLayoutSpec;
            mIsLinear = _linear;
        }
    }


    /**
     * A SAX handler that collects the text of one named element and passes it, trimmed, to
     * onFindCharactors. Text is buffered only between a matching startElement and the matching
     * endElement.
     */
    private static abstract class SimpleCharactorsHandler extends DefaultHandler {
        public final String mTagName;
        public boolean mIsActive;
        public StringBuffer mBuffer;


        public SimpleCharactorsHandler(final String tagName){
            mTagName = tagName;
            mIsActive = true;
        }


        @Override
        public void characters(char[] ch, int start, int length){
            // Characters outside a capture are dropped, because the buffer is null there.
            if (mBuffer != null) {
                mBuffer.append(ch, start, length);
            }
        }


        /**
         * This stops new captures, but a capture that has already started still completes at its
         * end tag.
         */
        public void deactivate(){
            mIsActive = false;
        }


        @Override
        public void endElement(String uri, String localName, String qName){
            // The edge spaces, newlines, carriage returns and tabs are trimmed, so "\n  Title \t"
            // is delivered as "Title". Resetting the buffer to null lets a later element with the
            // same name start a new capture while the handler is still active.
            if(localName.equals(mTagName)){
                if (mBuffer != null) {
                    onFindCharactors(mBuffer.toString().replaceAll("^[ \\n\\r\\t]+|[ \\n\\r\\t]+$", ""));
                    mBuffer = null;
                }
            }
        }


        abstract public void onFindCharactors(String result);


        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes){
            // A buffer is opened only if none is open. A nested element with the same name
            // therefore does not restart the capture, and its text goes into the same buffer.
            if(mIsActive && localName.equals(mTagName) && mBuffer == null){
                mBuffer = new StringBuffer();
            }
        }
    }


    public OpfPackageDocumentJson(final InputStream is){
        // The root entry name defaults to "configuration".
        this(is, "configuration");
    }

    /**
     * @param is   json stream
     * @param root name of the configuration entry
     */
    public OpfPackageDocumentJson(final InputStream is, String root) {
        // The null check sits outside the try, so a null stream throws to the caller instead of
        // being swallowed.
        if ((is == null)) {
            throw new NullPointerException();
        }

        try {
            // The whole stream is read into memory and decoded as UTF-8 before the JSON is parsed.
            String json = new String(ByteStreams.toByteArray(is), "UTF-8");
            JSONObject jsonData     = new JSONObject(json);
            JSONArray names         = jsonData.names();                                 // 取出所有key
            int len                 = names.length();

            for (int i = 0; i < len; i++) {
                String item         = names.getString(i);
                // The root entry is excluded case-insensitively, so "Configuration" is not parsed
                // as per-file data either.
                if (root.compareToIgnoreCase(item) != 0 ) {                                                                     //把非配置项的文件内容提取出来
                    // Returns null when the value under this key is not an object; such keys
                    // carry no per-file metadata and are skipped.
                    JSONObject obj  = getBookmarkPositionToPage(jsonData, item);
                    if (obj == null) {
                        continue;
                    }
                    // Each helper catches its own JSON errors, so a missing section does not drop
                    // the others. The bookmark tables come back as objects that may be empty,
                    // FileLinkInfo and FixedLayoutSpec come back null when absent, and IdToPage is
                    // always null.
                    BookmarkPositionToPage bp = parseBookmarkPositionToPage(obj);												//解析
                    FileLinkInfo fli = parseFileLinkInfo(obj, item);
                    IdToPage ip = parseIdToPage(obj);
                    PageToBookmark ptb = parsePageToBookmark(obj);																//解析
                    FixedLayoutSpec fixedlayout = parseFixedLayoutSpec(obj);													//解析
                    boolean linear = parseLinear(obj);
                    mMetaDataList.put(item, new Meta(bp, fli, ip, ptb, fixedlayout, linear));
                }
            }

            {
                // This must run after the Meta loop, because parseContents joins each content
                // entry to mMetaDataList.
                parseContents(jsonData, root);
                //読む方向
                parsePageProgressionDirection(jsonData, root);
                parseContentScrollDirection(jsonData, root);
            }

        }
        catch (IOException | JSONException e) {
        }
        finally {
            // The stream is closed whether parsing succeeded or failed, and a failure to close it
            // is ignored.
            try {
                is.close();
            }
            catch (IOException e) {
            }
        }
    }


    /*********************************************************************
     * インターフェースの実装
     *********************************************************************/

    @Override
    public String[] getTitles() {
        // Returns the field's array itself, so a caller that changes its elements changes this
        // document's state.
        return mTitles;
    }


    @Override
    public String[] getCreators() {
        return mCreators;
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
    public String[] getLanguages() {
        return mLanguages;
    }


    @Override
    public Date getDefaultDate(){
        return mDefaultDate;
    }


    @Override
    public OpfItemJson getNavigationDocumentItem(){
        return mNav;
    }


    @Override
    public OpfItemJson getRichNavigationDocumentItem(){
        return mRichNav;
    }


    @Override
    public OpfItemRef getToc(){
        return mToc;
    }


    @Override
    public PageProgressionDirection getPageProgressionDirection() {
        return mPageProgressionDirection;
    }


    /** @return the global rendition:layout propery. It may be RenditionLayout.UNDEFINED. */
    @Override
    public SpreadLayoutSpec.RenditionLayout getGlobalRenditionLayout(){
        return mRenditionLayout;
    }


    /** @return the global rendition:orientation property. It may be DeviceOrientation.UNDEFINED. */
    @Override
    public SpreadLayoutSpec.DeviceOrientation getGlobalRenditionOrientation(){
        return mRenditionOrientation;
    }


    /** @return the global rendition:spread property. It may be RenditionSpread.UNDEFINED. */
    @Override
    public SpreadLayoutSpec.RenditionSpread getGlobalRenditionSpread(){
        return mRenditionSpread;
    }


    @Override
    @Nullable
    public ContentScrollDirection getContentScrollDirection() {
        return mContentScrollDirection;
    }


    /**
     * @param refs spine item references
     * @return index of the first linear item, or 0 if there is none
     */
    public static int getStartSpineIndex(List<OpfPackageDocumentJson.OpfItemRef> refs) {
        // Returns the position of the first linear reference. For flags [false, false, true] it
        // returns 2. An empty list or a list with no linear reference returns 0, the same value as
        // a linear first entry.
        int i = 0;
        for (final OpfPackageDocumentJson.OpfItemRef ref : refs) {
            if (ref.mIsLinear) {
                return i;
            }
            i++;
        }
        return 0;
    }


    public OpfPackageDocumentJson.OpfItemRef findItemRefByHref(final String itemHref) {
        // getSpineDefault rebuilds the filtered list on every call, so only references that have a
        // supported item are searched. The first reference whose fallback chain holds an item with
        // exactly this href wins.
        final List<OpfItemRef> spines = getSpineDefault();
        for (final OpfItemRef ref : spines) {
            if (findItemByHref(ref, itemHref) != null) {
                return ref;
            }
        }
        return null;
    }


    @Override
    public Map<String, String> getSupportedPrefixes() {
        // Returns the live map, not a copy.
        return mPrefixes;
    }


    @Override
    public List<String> getAccessMetaProperties(final String name) {
        return mAccessMetaProperties.get(name);
    }


    @Override
    public boolean hasCircularFallbackChain(final String id) {
        // Example: with A falling back to B and B falling back to A, the walk starts with seen {A}
        // at A. It adds B, and at B it finds A already seen, so it returns true. A chain that ends
        // in a null fallback or an id missing from mManifest returns false.
        final Set<String> seenIds = new HashSet<>();
        seenIds.add(id);

        boolean hasFoundCycle = false;

        // An id that is not in the manifest skips the loop and gives false.
        OpfItemJson item = mManifest.get(id);
        while (item != null) {
            String fallback = item.getFallback();
            hasFoundCycle = seenIds.contains(fallback);
            if (fallback == null || hasFoundCycle) {
                item = null;
            }
            else {
                item = mManifest.get(fallback);
                seenIds.add(fallback);
            }
        }
        return hasFoundCycle;
    }


    public Iterator<OpfItemJson> getFallbackChain(final String id) {
        // The chain is walked lazily as the iterator advances.
        return new FallbackChainIterator(id);
    }


    public OpfItemJson getItem(OpfItemRef ref) {
        // This is a direct lookup by idref with no fallback walk; it returns null when the idref
        // is not in the manifest.
        return mManifest.get(ref.mIdref);
    }


    @Override
    public OpfItemJson getFallbackItem(final OpfPackageDocumentBase.OpfItemRef baseRef) {
        return getFallbackItem(baseRef.getIdref());
    }


    /** Follows the fallback chain and returns the first item of a supported media type. */
    @Override
    public OpfItemJson getFallbackItem(final String id) {
        // Returns the first item of a supported media type, starting with the item itself. Items
        // from parseContents with an unrecognised "type" have media type "" and fallback "", so
        // this returns null for them.
        final Set<String> seenIds = new HashSet<>();
        seenIds.add(id);

        OpfItemJson item = mManifest.get(id);
        while (item != null) {
            // The successor is found before the support check so that the seen set records it and
            // a cycle ends the loop.
            OpfItemJson nextItem = null;
            final String fallback = item.getFallback();
            final boolean hasFoundCycle = seenIds.contains(fallback);
            if (fallback != null && !hasFoundCycle) {
                nextItem = mManifest.get(fallback);
                seenIds.add(fallback);
            }
            if (isSupportType(item.getMediaType())) {
                return item;
            }
            item = nextItem;
        }

        return null;
    }

    /*********************************************************************
     * json的読み込み
     *********************************************************************/
    private void parsePageProgressionDirection(JSONObject jsonData, String item) {
        try{
            // A missing root entry, a missing key or any value other than exactly "ltr" or "rtl"
            // leaves the field unchanged.
            JSONObject obj      = jsonData.getJSONObject(item);
            String pageProgDir  = obj.getString("page-progression-direction");
            if(pageProgDir.equals("ltr")){
                mPageProgressionDirection = PageProgressionDirection.LEFT_TO_RIGHT;
            }
            else if(pageProgDir.equals("rtl")){
                mPageProgressionDirection = PageProgressionDirection.RIGHT_TO_LEFT;
            }
        }
        catch(JSONException e){
        }
    }


    private void parseContentScrollDirection(JSONObject jsonData, String item) {
        try{
            JSONObject page             = jsonData.getJSONObject(item);
            String contentScrollDir     = page.getString("scroll-direction");
            // "ttb" is the only value recognised; anything else leaves the field null.
            if ("ttb".equals(contentScrollDir)) {
                mContentScrollDirection = ContentScrollDirection.TOP_TO_BOTTOM;
            }
        }
        catch (JSONException e) {
        }
    }


    private void parseContents(JSONObject json, String root) {
        try {
            JSONObject obj                      = json.getJSONObject(root);

            try {
                // The rich navigation path has its own try, so its absence does not stop the
                // contents from being parsed. The item it creates has an empty id and media type.
                String richNavJsonPath          = obj.getString("rich-navigation-path");
                mRichNav = new OpfItemJson("", "", richNavJsonPath, "",  null, null);
            }
            catch (JSONException e) {
            }

            // If "contents" is missing or is not an array, no items are added. A non-object entry
            // partway through ends the loop, and the entries before it are kept.
            JSONArray pages                     = obj.getJSONArray("contents");
            int size                            = pages.length();
            for (int j = 0; j < size; j++) {
                JSONObject page                 = pages.getJSONObject(j);
                String href                     = parseString(page, "file"); 				//  content,s0000.jpg
                // A missing or non-integer "index" becomes 0, so several such entries all share
                // the id "0".
                int index                       = parseInteger(page, "index");      			//0.1.2.3...
                String origin                   = parseString(page, "original-file-path");
                String type                     = parseString(page, "type");          		//jpeg
                final String fallbackType       = parseString(page, "fallback-type");
                String id                       = Integer.toString(index);
                // The item's href is "original-file-path" when present and "file" otherwise, while
                // the Meta lookup below always uses "file".
                String src                      = origin;
                String mediaType = "";
                // The type is compared case-insensitively: "JPEG" or "bmp" give the comic type and
                // "pdf" gives the packed PDF type. Any other type leaves "", which isSupportType
                // rejects.
                if ("jpeg".equalsIgnoreCase(type) || "bmp".equalsIgnoreCase(type)) {
                    mediaType = "application/comic";
                }
                else if ("pdf".equalsIgnoreCase(type)) {
                    mediaType = "x-application/x-packedjson+pdf";
                }
                if (src == null) {
                    src = href;
                }
                FileLinkInfo fileLinkInfo = null;

                // The lookup is case-sensitive and must match a top-level key exactly. A missing
                // "file" value makes the key null, which finds no Meta.
                Meta meta = mMetaDataList.get(href);

                if (meta != null) {
                    fileLinkInfo = meta.mFileLinkInfo;
                }

                OpfItemJson item = new OpfItemJson(id, mediaType, src, "", fileLinkInfo,fallbackType);
                mManifest.put(id, item);
                SpreadLayoutSpec specLayout = null;
                // Without a Meta an entry is linear and has no layout spec. With a Meta, a spec is
                // built only when a FixedLayoutSpec was parsed.
                boolean linear = true;
                if (meta != null) {
                    if (meta.mFixedLayoutSpec != null) {
                        specLayout = createSpreadLayoutSpec(item, meta);
                    }
                    linear = meta.mIsLinear;
                }
                mSpine.add(new OpfItemRef(id, id, linear, specLayout));
            }
        }
        catch (JSONException e) {
        }
    }

    /*********************************************************************
     * json 数据的解析
     *********************************************************************/

    /**
     * Each entry is [node number in the XHTML, offset, previous page number].
     */
    private BookmarkPositionToPage parseBookmarkPositionToPage(JSONObject json) {
        // Each entry is a three-integer array. A missing key returns an empty table, and a bad
        // entry ends the loop while keeping the entries already added.
        BookmarkPositionToPage bookmarkpositiontopage = new BookmarkPositionToPage();
        try {
            JSONArray pages = json.getJSONArray("BookmarkPositionToPage");
            int len = pages.length();
            for (int i = 0; i < len; ++i) {
                JSONArray page = pages.getJSONArray(i);
                int nodeno = page.getInt(0);
                int offset = page.getInt(1);
                int prevPageNo = page.getInt(2);
                BookmarkPositionToPageItem bookmarkPositionToPageItems = new BookmarkPositionToPageItem(nodeno, offset, prevPageNo);
                bookmarkpositiontopage.addBookmarkPositionToPageItem(bookmarkPositionToPageItems);
            }
        }
        catch (JSONException e) {
        }
        return bookmarkpositiontopage;
    }


    private FileLinkInfo parseFileLinkInfo(JSONObject json, String item) {
        // Returns null when "FileLinkInfo" is missing or is not an object. A missing "PageCount"
        // becomes 0.
        FileLinkInfo fileLinkInfo = null;
        try {
            JSONObject fileLinkInfoObject = json.getJSONObject( "FileLinkInfo");
            //          pagecount
            int pagecount = parseInteger(fileLinkInfoObject, "PageCount");
            //          pagelinkinfolist
            PageLinkInfoList pageLinkInfoList;
            pageLinkInfoList = parsePageLinkInfoList(fileLinkInfoObject, item);
            fileLinkInfo = new FileLinkInfo(pagecount, pageLinkInfoList);
        }

        catch (JSONException e) {
        }
        return fileLinkInfo;
    }


    // IdToPage is looked up but not parsed; always returns null
    private IdToPage parseIdToPage(JSONObject json) {
        try {
            // Only the presence of the key is checked; the result is discarded.
            json.getJSONObject( "IdToPage");

        }
        catch (JSONException e) {
        }
        return null;
    }


    private PageToBookmark parsePageToBookmark(JSONObject json) {
        // An inner entry whose three fields fail to parse is stored as null, so readers of
        // mPageToBookmark must allow null elements.
        PageToBookmark pagetobookmark = new PageToBookmark();
        try {
            JSONArray pagestobookmarkarray = json.getJSONArray("PageToBookmark");
            int len = pagestobookmarkarray.length();
            for (int i = 0; i < len; ++i) {
                JSONArray pagetobookmarkarray = pagestobookmarkarray.getJSONArray(i);
                PageToBookmarkItem p2binfo = parsePageToBookmarkItem(pagetobookmarkarray);
                pagetobookmark.add(p2binfo);
            }
        }
        catch (JSONException e) {
        }
        return pagetobookmark;
    }


    private FixedLayoutSpec parseFixedLayoutSpec(JSONObject json) {
        // Returns null when "FixedLayoutSpec" is absent. A missing field inside it becomes 0; for
        // DeviceOrientation, 0 later maps to LANDSCAPE, and for RenditionLayout it maps to
        // UNDEFINED.
        FixedLayoutSpec fixedLayoutSpec = null;
        try {
            JSONObject fixedLayoutSpecObject = json.getJSONObject("FixedLayoutSpec");
            //pageSide
            int pageSide                = parseInteger(fixedLayoutSpecObject, "PageSide");
            int renditionLayout         = parseInteger(fixedLayoutSpecObject, "RenditionLayout");
            int deviceOrientation       = parseInteger(fixedLayoutSpecObject, "DeviceOrientation");
            int renditionSpread         = parseInteger(fixedLayoutSpecObject, "RenditionSpread");
            int accessOrientation       = parseInteger(fixedLayoutSpecObject, "AccessOrientation");
            int accessScroll            = parseInteger(fixedLayoutSpecObject, "AccessScroll");
            fixedLayoutSpec = new FixedLayoutSpec(pageSide, renditionLayout,deviceOrientation,renditionSpread,accessOrientation,accessScroll);
        }
        catch (JSONException e) {
        }
        return fixedLayoutSpec;
    }


    private boolean parseLinear(JSONObject json){
        // Only an explicit 0 gives false. A missing "Linear", a non-integer value or any other
        // number such as 2 gives true.
        boolean linear  = true;
        int iLinear     = 1;
        try {
            iLinear     = json.getInt("Linear");
        }
        catch (JSONException e) {
        }
        if (iLinear == 0) {
            linear = false;
        }
        return linear;
    }


    private PageLinkInfoItem parsePageLinkInfoItem(JSONObject json, String item) {
        // Returns null when "Page" is missing, and that null is still added to the list by
        // parsePageLinkInfoList. Inside a page, a missing rectangle or size is null and a missing
        // "Shrink" is 0.0.
        PageLinkInfoItem pageLinkInfoItem = null;
        try {
            JSONObject pageObject = json.getJSONObject("Page");
            //ContentArea
            Rectangle contentArea = parseRect(pageObject, "ContentArea");

            //LinkList

            ListItem[] listItem = parseLinkListArray(pageObject, item);
            //No
            int no = parseInteger(pageObject, "No");
            //Rect
            Rectangle rect = parseRect(pageObject, "Rect");
            //Shrink
            double shrink = parseDouble(pageObject, "Shrink");
            //size
            Rectangle size = parseSize(pageObject, "Size");

            pageLinkInfoItem = new PageLinkInfoItem(contentArea, listItem, no, rect, shrink, size);
        }
        catch (JSONException e) {
        }
        return pageLinkInfoItem;
    }


    private PageLinkInfoList parsePageLinkInfoList(JSONObject json, String item) {
        // A missing "PageLinkInfoList" gives an empty list. A non-object element ends the loop and
        // keeps the items already added.
        PageLinkInfoList pageLinkInfoList = new PageLinkInfoList();
        try {
            JSONArray pageLinkInfoALL = json.getJSONArray("PageLinkInfoList");
            int len = pageLinkInfoALL.length();
            for (int i = 0; i < len; ++i) {
                JSONObject page = pageLinkInfoALL.getJSONObject(i);
                pageLinkInfoList.add(parsePageLinkInfoItem(page, item));
            }
        }
        catch (JSONException e) {
        }
        return pageLinkInfoList;
    }


    /**
     * Parsing stops at the first non-object entry. Entries that fail inside parseListItem are
     * left out.
     */
    private ListItem[] parseLinkListArray(JSONObject json, String bookFile) {
        List<ListItem> list = new ArrayList<>();
        try {
            JSONArray jsonArray = json.getJSONArray("LinkList");
            int arrayLen = jsonArray.length();
            for(int i = 0; i < arrayLen; ++i){
                // The parameter is reused to hold each array element; the outer object is no
                // longer needed at this point.
                json = jsonArray.getJSONObject(i);
                ListItem listItem = parseListItem(json, bookFile);
                if (listItem != null) {
                    list.add(listItem);
                }
            }
        }
        catch(JSONException e){
        }
        // The result is an empty array, not null, when "LinkList" is missing.
        return list.toArray( new ListItem[0]);
    }


    private ListItem parseListItem(JSONObject json, String bookFile){
        ListItem listItem = null;
        try {
            // Returns null when there is no "Link" object or no "Href" value. A link without
            // "Rect" is kept with a null rectangle.
            json = json.getJSONObject("Link");
            String href = parseString(json, "Href");
            if (href == null) {
                return null;
            }
            Rectangle rectangle = parseRect(json, "Rect");
            // Example: with bookFile "dir/p1.xhtml" and href "../img/a.jpg", resolving gives
            // "dir/../img/a.jpg", and normalizing gives "img/a.jpg". An href that is not valid URI
            // syntax throws URISyntaxException, and that link is dropped.
            URI base = new URI(null, null, bookFile, null, null);
            URI uri = base.resolve(new URI(href)).normalize();
            listItem = new ListItem(uri, rectangle);
        }
        catch(URISyntaxException e){
        }
        catch(JSONException e1){
        }
        return listItem;
    }


    private PageToBookmarkItem parsePageToBookmarkItem(JSONArray json) {
        // Expects [node id, offset, bookmark string]. Any field that fails leaves the result null.
        PageToBookmarkItem pageToBookmarkItem = null;
        try {
            int nodeId = json.getInt(0);
            int offset = json.getInt(1);
            String bookmarkString = json.getString( 2);
            pageToBookmarkItem = new PageToBookmarkItem(nodeId, offset, bookmarkString);
        }
        catch (JSONException e) {
        }
        return pageToBookmarkItem;
    }


    private JSONObject getBookmarkPositionToPage(JSONObject json, String item) {
        // Returns the object stored under the key, or null when the value is not an object. The
        // constructor uses this for every top-level key.
        JSONObject book = null;
        try {
            book = json.getJSONObject( item);
        }
        catch (JSONException e) {
        }
        return book;
    }


    /********************************************************************************************
     *   <X><Y><Width><Height> → Rectangle(x, y, x + width, y + height)
     ********************************************************************************************/
    private Rectangle parseRect(JSONObject json, String item) {
        // Missing fields become 0. Example: X=10, Y=20, Width=100, Height=50 give Rectangle(10,
        // 20, 110, 70). The result is null only when the named object itself is missing.
        Rectangle rectangle = null;
        try {
            JSONObject rectObject = json.getJSONObject( item);
            int height = parseInteger(rectObject, "Height");
            int width = parseInteger(rectObject, "Width");
            int x = parseInteger(rectObject, "X");
            int y = parseInteger(rectObject, "Y");
            rectangle = new Rectangle(x, y, x + width, y + height);
        }
        catch (JSONException e) {
        }
        return rectangle;
    }


    private Rectangle parseSize(JSONObject json, String item) {
        Rectangle rectSize = null;
        try {
            // Only Width and Height are read and passed to the two-argument Rectangle constructor.
            // Missing fields become 0.
            JSONObject rectObject = json.getJSONObject(item);
            int height = parseInteger(rectObject, "Height");
            int width = parseInteger(rectObject, "Width");
            rectSize = new Rectangle(width, height);
        }
        catch (JSONException e) {
        }
        return rectSize;
    }


    /**
     * Returns the integer value for the key, or 0 if it is missing.
     **/
    private int parseInteger(JSONObject json, String item) {
        int value = 0;
        try {
            // A value that cannot be read as an int also gives 0, so a missing key and an explicit
            // 0 cannot be told apart.
            value = json.getInt(item);
        }
        catch (JSONException e) {
        }
        return value;
    }


    private String parseString(JSONObject json, String item) {
        // Returns null when the key is missing, which lets callers such as parseContents fall back
        // to another value.
        String aString = null;
        try {
            aString = json.getString(item);
        }
        catch (JSONException e) {
        }
        return aString;
    }


    private double parseDouble(JSONObject json, String string) {
        // A missing or unreadable value gives 0.0.
        double aDouble = 0;
        try {
            aDouble = json.getDouble(string);
        }
        catch (JSONException e) {
        }
        return aDouble;
    }


    private String[] parseStringArray(final JSONObject json, final String name){
        final List<String> list = new ArrayList<>();
        try{
            // A missing array gives an empty result, not null. An unreadable element ends the loop
            // and keeps the elements before it.
            JSONArray array = json.getJSONArray(name);
            for(int i = 0; i < array.length(); ++i){
                list.add(array.getString(i));
            }
        }
        catch(JSONException e){
        }
        final String[] ret = new String[list.size()];
        list.toArray(ret);
        return ret;
    }


    // Tries each date format in turn
    private Date parseDataString(final String date) {
        // The first format that parses wins, so the order of DATE_FORMATS decides the result.
        // DateFormat.parse(String) may succeed by reading only the beginning of the text. The
        // method returns null if no format parses.
        for (final DateFormat format : OpfPackageDocumentBase.DATE_FORMATS) {
            try {
                return format.parse(date);
            }
            catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }


    private void parsePrefixes(final String prefixes) {
        if (prefixes == null) {
            return;
        }
        final Matcher matcher = Pattern.compile("(\\S+): +(\\S+)").matcher(prefixes);
        while (matcher.find()) {
            final String prefix = matcher.group(1);
            final String uri = matcher.group(2);
            // Only the exact pair of "rendition" and the IRI without "#" is skipped. A repeated
            // prefix overwrites the earlier mapping.
            if (!isIgnorablePrefixAndUri(prefix, uri)) {
                continue;
            }
            mPrefixes.put(prefix, uri);
        }
    }


    // spineの中のitemrefを見る
    public List<OpfItemRef> getSpineDefault() {
        // Returns a new list on each call, keeping spine order. References whose fallback chain
        // has no supported item are left out.
        final List<OpfItemRef> ret = new ArrayList<>();
        for (final OpfItemRef ref : mSpine) {
            if (getFallbackItem(ref) != null) {
                ret.add(ref);
            }
        }
        return ret;
    }


    /**
     * Follows the fallback chain of the referenced item and returns the item whose href matches.
     */
    private OpfItemJson findItemByHref(final OpfItemRef ref, final String href){
        final String baseRefId = ref.mIdref;
        final Set<String> chain = new HashSet<>();
        chain.add(baseRefId);

        OpfItemJson item = mManifest.get(baseRefId);
        while(item != null){
            OpfItemJson nextItem = null;
            // The successor is computed before the href check, so that the seen set stops the walk
            // on a cycle.
            final String fallback = item.mFallback;
            final boolean hasFoundCycle = chain.contains(fallback);
            if(fallback != null && !hasFoundCycle){
                nextItem = mManifest.get(fallback);
                chain.add(fallback);
            }
            // The href must match exactly, case included. For items from parseContents this means
            // "original-file-path" when that key was present.
            if(item.getHref().equals(href)){
                return item;
            }
            item = nextItem;
        }

        return null;
    }


    private boolean isIgnorablePrefixAndUri(final String prefix, final String uri){
        // Returns false only when the prefix is "rendition" and the IRI equals
        // RENDITION_IRI_PREFIX_IGNORABLE. It returns true in every other case.
        return (!prefix.equals("rendition") || !uri.equals(RENDITION_IRI_PREFIX_IGNORABLE));
    }


    private boolean isImageType(final String mediaType) {
        // Only these four exact image media types are accepted; parseContents itself never
        // produces them.
        if (mediaType.equals("image/jpeg") || mediaType.equals("image/png") || mediaType.equals("image/gif")
                || mediaType.equals("image/svg+xml"))  {
            return true;
        }
        return false;
    }


    private boolean isPackagejsonPdf(final String mediaType) {
        if (mediaType.equals(MIME_TYPE_PACKED_JSON_PDF)) {
            return true;
        }
        return false;
    }


    private boolean isSupportType(final String mediaType){
        // An empty media type, as parseContents assigns to unknown types, is not supported.
        if(mediaType.equals("application/xhtml+xml") || mediaType.equals("application/x-dtbook+xml") || mediaType.equals("text/x-oeb1-document")
                || mediaType.equals("application/comic") || isPackagejsonPdf(mediaType) || mediaType.equals("application/advertisement") || isImageType(mediaType)){
            return true;
        }
        else{
            return false;
        }
    }


    private SpreadLayoutSpec createDefaultSpreadLayoutSpec(Meta meta,
                                                           final SpreadLayoutSpec.RenditionLayout defaultRenditionLayout, final SpreadLayoutSpec.RenditionSpread defaultRenditionSpread,
                                                           final SpreadLayoutSpec.AccessScroll defaultAccessScroll, final SpreadLayoutSpec.AccessOrientation defaultAccessOrientation,
                                                           final ViewportProperties viewPort) {
        // Integer codes from the JSON: 1 maps to LEFT, 2 to RIGHT and 3 to CENTER; 0 (also used
        // when the field is missing) and any other value give DEFAULT. The caller must ensure that
        // meta.mFixedLayoutSpec is not null.
        SpreadLayoutSpec.PageSide pageSide = SpreadLayoutSpec.PageSide.DEFAULT;
        switch (meta.mFixedLayoutSpec.mPageSide) {
            case 1:
                pageSide = SpreadLayoutSpec.PageSide.LEFT;
                break;
            case 2:
                pageSide = SpreadLayoutSpec.PageSide.RIGHT;
                break;
            case 3:
                pageSide = SpreadLayoutSpec.PageSide.CENTER;
                break;
            default:
                break;
        }
        final SpreadLayoutSpec.DeviceOrientation deviceOrientation = getOrientationFromProperties(meta);
        // This call also stores its result in mRenditionLayout. Because it runs before the
        // constructor below, the constructor's last argument receives this entry's layout.
        final SpreadLayoutSpec.RenditionLayout renditionLayout = getRenditionLayoutFromProperties(meta, defaultRenditionLayout);
        final SpreadLayoutSpec.RenditionSpread renditionSpread = getRenditionSpreadFromProperties(meta, defaultRenditionSpread);
        final SpreadLayoutSpec.AccessScroll accessScroll = getAccessScrollFromProperties(meta, defaultAccessScroll);
        final SpreadLayoutSpec.AccessOrientation accessOrientation = getAccessOrientationFromProperties(meta, defaultAccessOrientation);
        return new SpreadLayoutSpec(mSonyLayoutPageSpread, pageSide, deviceOrientation,
                viewPort, renditionLayout, renditionSpread, accessScroll, accessOrientation, mRenditionLayout);
    }


    private SpreadLayoutSpec createDefaultSpreadLayoutSpec(final String property, final ViewportProperties viewPort,
                                                           final SpreadLayoutSpec.RenditionLayout defaultRenditionLayout, final SpreadLayoutSpec.RenditionSpread defaultRenditionSpread,
                                                           final SpreadLayoutSpec.AccessScroll defaultAccessScroll, final SpreadLayoutSpec.AccessOrientation defaultAccessOrientation) {
        // This variant takes each value from a whitespace-separated property string, falling back
        // to global fields and then to the given defaults.
        final SpreadLayoutSpec.PageSide pageSide = getPageSideFromProperties(property);
        final SpreadLayoutSpec.DeviceOrientation deviceOrientation = getOrientationFromProperties(property);
        final SpreadLayoutSpec.RenditionLayout renditionLayout = getRenditionLayoutFromProperties(property, defaultRenditionLayout);
        final SpreadLayoutSpec.RenditionSpread renditionSpread = getRenditionSpreadFromProperties(property, defaultRenditionSpread);
        final SpreadLayoutSpec.AccessScroll accessScroll = getAccessScrollFromProperties(property, defaultAccessScroll);
        final SpreadLayoutSpec.AccessOrientation accessOrientation = getAccessOrientationFromProperties(property, defaultAccessOrientation);
        return new SpreadLayoutSpec(mSonyLayoutPageSpread, pageSide, deviceOrientation,
                viewPort, renditionLayout, renditionSpread, accessScroll, accessOrientation, mRenditionLayout);
    }


    private SpreadLayoutSpec createSpreadLayoutSpec(final OpfItemJson item,
                                                    final Meta meta) {
        // These are the defaults used when a FixedLayoutSpec code is 0 or unknown: prepaginated
        // layout, AUTO spread, no scroll and both orientations. Orientation has no default here,
        // because the Meta-based orientation mapping has its own.
        return createDefaultSpreadLayoutSpec(meta,
                SpreadLayoutSpec.RenditionLayout.PREPAGINATED,
                SpreadLayoutSpec.RenditionSpread.AUTO,
                SpreadLayoutSpec.AccessScroll.NONE,
                SpreadLayoutSpec.AccessOrientation.BOTH,
                null);
    }


    private SpreadLayoutSpec createSpreadLayoutSpec(final String property, final OpfItemJson item,
                                                    final ViewportProperties viewPort) {
        // In overflow-scroll mode the defaults are prepaginated layout, no spread and scrolling in
        // both directions, and the checks below are skipped.
        if (mIsSonyLayoutOverflowScroll) {
            return createDefaultSpreadLayoutSpec(property, viewPort,
                    SpreadLayoutSpec.RenditionLayout.PREPAGINATED,
                    SpreadLayoutSpec.RenditionSpread.NONE,
                    SpreadLayoutSpec.AccessScroll.BOTH,
                    SpreadLayoutSpec.AccessOrientation.BOTH);
        }
        SpreadLayoutSpec.RenditionLayout renditionLayout = SpreadLayoutSpec.RenditionLayout.REFLOWABLE;
        SpreadLayoutSpec.RenditionSpread renditionSpread = SpreadLayoutSpec.RenditionSpread.AUTO;
        final SpreadLayoutSpec.AccessScroll accessScroll = SpreadLayoutSpec.AccessScroll.NONE;
        final SpreadLayoutSpec.AccessOrientation accessOrientation = SpreadLayoutSpec.AccessOrientation.BOTH;
        // A viewport with a positive width or height, an image or packed-PDF item, or the Sony
        // fixed-layout flag makes prepaginated the default. Otherwise the default is reflowable.
        if (viewPort != null && (viewPort.getWidth() > 0.0 || viewPort.getHeight() > 0.0)) {
            renditionLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
        }
        else if (item != null && (isImageType(item.getMediaType()) || isPackagejsonPdf(item.getMediaType()))) {
            renditionLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
        }
        else if (mIsSonyLayoutFixedLayout) {
            renditionLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
        }
        // Only FULL and DOUBLE change the default spread; other values keep AUTO. Each default
        // applies only when neither the property nor a global value is defined.
        switch (mSonyLayoutPageSpread) {
            case FULL:
                renditionSpread = SpreadLayoutSpec.RenditionSpread.NONE;
                break;
            case DOUBLE:
                renditionSpread = SpreadLayoutSpec.RenditionSpread.BOTH;
                break;
            default:
                break;
        }
        return createDefaultSpreadLayoutSpec(property, viewPort, renditionLayout, renditionSpread, accessScroll, accessOrientation);
    }


    /**
     * Expands a property to its IRI, or returns null if its prefix is unknown.
     */
    private String expandPropertyToIri(final String qualifiedString) {
        // Example: with "rendition" mapped to RENDITION_IRI_PREFIX,
        // "rendition:layout-pre-paginated" expands to that prefix followed by
        // "layout-pre-paginated". "page-spread-left" expands under DEFAULT_IRI_PREFIX, and "foo:x"
        // with no mapping for "foo" gives null.
        final String iriPrefix = extractIriFromProperty(qualifiedString);
        if(iriPrefix == null){
            // Could not safely expand the qualifiedName to IRI
            return null;
        }
        else{
            final String name = extractReferenceFromProperty(qualifiedString);
            return LogHelper.concat(iriPrefix, name);
        }
    }


    private String extractIriFromProperty(final String qualifiedName) {
        // Only the first colon splits the string, so ":x" looks up the empty prefix, and "a:b:c"
        // looks up "a" with local name "b:c".
        final int separatorIndex = qualifiedName.indexOf(':');
        if(separatorIndex < 0){
            // The qualified name of the property does not contain a prefix; the default property vocabulary applies.
            return DEFAULT_IRI_PREFIX;
        }
        else{
            final String prefix = qualifiedName.substring(0, separatorIndex);
            final String iriPrefix = mPrefixes.get(prefix);
            return iriPrefix != null ? iriPrefix : null;
        }
    }


    private String extractReferenceFromProperty(final String qualifiedString) {
        final int separatorIndex = qualifiedString.indexOf(':');
        if (separatorIndex < 0){
            return qualifiedString;
        }
        else{
            return qualifiedString.substring(separatorIndex + 1);
        }
    }


    /**
     * Splits the whitespace-separated properties and checks whether one of them expands to the given IRI.
     *
     * @param str IRI to look for
     * @param properties whitespace-separated properties; may be {@code null}
     * @return {@code true} if one of the properties expands to {@code str}
     */
    private boolean containedInList(final String str, final String properties) {
        if(properties != null){
            // Leading whitespace yields an empty first token. That token expands to
            // DEFAULT_IRI_PREFIX alone, which matches none of the full names searched for.
            for(final String prop : properties.split("\\s+")){
                final String iri = expandPropertyToIri(prop);
                if(iri != null && iri.contentEquals(str)){
                    return true;
                }
            }
        }

        return false;
    }


    private SpreadLayoutSpec.PageSide getPageSideFromProperties(final String spreadLayoutProperties){
        // The checks run in the order left, right, center, so if several are listed the first in
        // that order wins. A null property string gives DEFAULT.
        if(containedInList(DEFAULT_IRI_PREFIX + "page-spread-left", spreadLayoutProperties)){
            return SpreadLayoutSpec.PageSide.LEFT;
        }
        else if(containedInList(DEFAULT_IRI_PREFIX + "page-spread-right", spreadLayoutProperties)){
            return SpreadLayoutSpec.PageSide.RIGHT;
        }
        else if (containedInList(RENDITION_IRI_PREFIX + "page-spread-center", spreadLayoutProperties)) {
            return SpreadLayoutSpec.PageSide.CENTER;
        }
        else{
            return SpreadLayoutSpec.PageSide.DEFAULT;
        }
    }


    private SpreadLayoutSpec.DeviceOrientation getOrientationFromProperties(Meta meta) {
        SpreadLayoutSpec.DeviceOrientation deviceOrientaion = SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
        // JSON codes: 0 maps to LANDSCAPE, 1 to PORTRAIT and 2 to BOTH; any other value gives
        // UNDEFINED. Because parseInteger returns 0 for a missing field, a FixedLayoutSpec without
        // DeviceOrientation yields LANDSCAPE.
        switch (meta.mFixedLayoutSpec.mDeviceOrientation) {
            case 0:
                deviceOrientaion = SpreadLayoutSpec.DeviceOrientation.LANDSCAPE;
                break;
            case 1:
                deviceOrientaion = SpreadLayoutSpec.DeviceOrientation.PORTRAIT;
                break;
            case 2:
                deviceOrientaion = SpreadLayoutSpec.DeviceOrientation.BOTH;
                break;
            default:
                break;
        }
        return deviceOrientaion;
    }


    private SpreadLayoutSpec.DeviceOrientation getOrientationFromProperties(String property) {
        // Precedence: the property string first, then mRenditionOrientation, then
        // mSonyLayoutOrientation, and finally BOTH.
        final SpreadLayoutSpec.DeviceOrientation renditionSpec = SpreadLayoutSpec.DeviceOrientation.convert(
                                        getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "orientation", property));
        if (renditionSpec != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
            return renditionSpec;
        }
        else if (mRenditionOrientation != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
            return mRenditionOrientation;
        }
        else if (mSonyLayoutOrientation != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
            return mSonyLayoutOrientation;
        }
        else {
            return SpreadLayoutSpec.DeviceOrientation.BOTH;
        }
    }


    // Also stores the result as the global rendition layout
    private SpreadLayoutSpec.RenditionLayout getRenditionLayoutFromProperties(Meta meta,
                                                                              final SpreadLayoutSpec.RenditionLayout defaultRenditionLayout) {
        SpreadLayoutSpec.RenditionLayout renditionLayout = defaultRenditionLayout;
        // JSON codes: 0 maps to UNDEFINED, not to the default; 1 maps to REFLOWABLE and 2 to
        // PREPAGINATED. Only other values keep the caller's default.
        switch (meta.mFixedLayoutSpec.mRenditionLayout) {
            case 0:
                renditionLayout = SpreadLayoutSpec.RenditionLayout.UNDEFINED;
                break;
            case 1:
                renditionLayout = SpreadLayoutSpec.RenditionLayout.REFLOWABLE;
                break;
            case 2:
                renditionLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
                break;
            default:
                break;
        }
        // Every call overwrites the global layout, so the string-based lookup and later
        // SpreadLayoutSpec constructions see the most recent entry's value.
        mRenditionLayout = renditionLayout;
        return renditionLayout;
    }


    private SpreadLayoutSpec.RenditionLayout getRenditionLayoutFromProperties(String property,
                                                                              final SpreadLayoutSpec.RenditionLayout defaultRenditionLayout) {
        // Precedence: the property string first, then the global mRenditionLayout, then the
        // caller's default.
        final SpreadLayoutSpec.RenditionLayout renditionLayout
                = SpreadLayoutSpec.RenditionLayout.convert(
                        getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "layout", property));
        if (renditionLayout != SpreadLayoutSpec.RenditionLayout.UNDEFINED) {
            return renditionLayout;
        }
        else if (mRenditionLayout != SpreadLayoutSpec.RenditionLayout.UNDEFINED) {
            return mRenditionLayout;
        }
        else {
            return defaultRenditionLayout;
        }
    }


    private SpreadLayoutSpec.RenditionSpread getRenditionSpreadFromProperties(Meta meta,
                                                                              final SpreadLayoutSpec.RenditionSpread defaultRenditionSpread) {
        SpreadLayoutSpec.RenditionSpread renditionSpread = defaultRenditionSpread;
        // JSON codes: 1 maps to NONE, 2 to PORTRAIT, 3 to LANDSCAPE, 4 to BOTH and 5 to AUTO. Code
        // 0, which is also the value when the field is missing, keeps the default.
        switch (meta.mFixedLayoutSpec.mRenditionSpread) {
            case 1:
                renditionSpread = SpreadLayoutSpec.RenditionSpread.NONE;
                break;
            case 2:
                renditionSpread = SpreadLayoutSpec.RenditionSpread.PORTRAIT;
                break;
            case 3:
                renditionSpread = SpreadLayoutSpec.RenditionSpread.LANDSCAPE;
                break;
            case 4:
                renditionSpread = SpreadLayoutSpec.RenditionSpread.BOTH;
                break;
            case 5:
                renditionSpread = SpreadLayoutSpec.RenditionSpread.AUTO;
                break;
            default:
                break;
        }
        return renditionSpread;
    }


    private SpreadLayoutSpec.RenditionSpread getRenditionSpreadFromProperties(final String property,
                                                                              final SpreadLayoutSpec.RenditionSpread defaultRenditionSpread) {
        // Precedence: the property string first, then the global mRenditionSpread, then the
        // caller's default.
        final SpreadLayoutSpec.RenditionSpread renditionSpread
                = SpreadLayoutSpec.RenditionSpread.convert(
                        getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "spread", property));
        if (renditionSpread != SpreadLayoutSpec.RenditionSpread.UNDEFINED) {
            return renditionSpread;
        }
        else if (mRenditionSpread != SpreadLayoutSpec.RenditionSpread.UNDEFINED) {
            return mRenditionSpread;
        }
        else {
            return defaultRenditionSpread;
        }
    }


    private SpreadLayoutSpec.AccessScroll getAccessScrollFromProperties(Meta meta,
                                                                        final SpreadLayoutSpec.AccessScroll defaultAccessScroll) {
        SpreadLayoutSpec.AccessScroll accessScroll = defaultAccessScroll;
        // JSON codes: 1 maps to NONE, 2 to HORIZONTAL, 3 to VERTICAL and 4 to BOTH. Code 0 or any
        // other value keeps the default.
        switch (meta.mFixedLayoutSpec.mAccessScroll) {
            case 1:
                accessScroll = SpreadLayoutSpec.AccessScroll.NONE;
                break;
            case 2:
                accessScroll = SpreadLayoutSpec.AccessScroll.HORIZONTAL;
                break;
            case 3:
                accessScroll = SpreadLayoutSpec.AccessScroll.VERTICAL;
                break;
            case 4:
                accessScroll = SpreadLayoutSpec.AccessScroll.BOTH;
                break;
            default:
                break;
        }
        return accessScroll;
    }


    private SpreadLayoutSpec.AccessScroll getAccessScrollFromProperties(final String property,
                                                                        final SpreadLayoutSpec.AccessScroll defaultAccessScroll) {
        // Precedence: the property string first, then the global mAccessScroll, then the caller's
        // default.
        final SpreadLayoutSpec.AccessScroll accessScroll
                = SpreadLayoutSpec.AccessScroll.convert(
                        getValueFromItemrefProperties(ACCESS_IRI_PREFIX + "scroll", property));
        if (accessScroll != SpreadLayoutSpec.AccessScroll.UNDEFINED) {
            return accessScroll;
        }
        else if (mAccessScroll != SpreadLayoutSpec.AccessScroll.UNDEFINED) {
            return mAccessScroll;
        }
        else {
            return defaultAccessScroll;
        }
    }


    private SpreadLayoutSpec.AccessOrientation getAccessOrientationFromProperties(Meta meta,
                                                                                  final SpreadLayoutSpec.AccessOrientation defaultAccessOrientaion) {
        SpreadLayoutSpec.AccessOrientation accessOrientaion = defaultAccessOrientaion;
        // JSON codes: 1 maps to BOTH, 2 to LANDSCAPE and 3 to PORTRAIT. Code 0 or any other value
        // keeps the default.
        switch (meta.mFixedLayoutSpec.mAccessOrientation) {
            case 1:
                accessOrientaion = SpreadLayoutSpec.AccessOrientation.BOTH;
                break;
            case 2:
                accessOrientaion = SpreadLayoutSpec.AccessOrientation.LANDSCAPE;
                break;
            case 3:
                accessOrientaion = SpreadLayoutSpec.AccessOrientation.PORTRAIT;
                break;
            default:
                break;
        }
        return accessOrientaion;
    }


    private SpreadLayoutSpec.AccessOrientation getAccessOrientationFromProperties(final String property,
                                                                                  final SpreadLayoutSpec.AccessOrientation defaultAccessOrientaion) {
        final SpreadLayoutSpec.AccessOrientation orientation
                = SpreadLayoutSpec.AccessOrientation.convert(
                        getValueFromItemrefProperties(ACCESS_IRI_PREFIX + "orientation", property));
        if (orientation != SpreadLayoutSpec.AccessOrientation.UNDEFINED) {
            return orientation;
        }
        else if (orientation != SpreadLayoutSpec.AccessOrientation.UNDEFINED) {
            return mAccessOrientation;
        }
        else {
            return defaultAccessOrientaion;
        }
    }


    private String getValueFromItemrefProperties(final String prefix, final String property){
        // Example: the prefix RENDITION_IRI_PREFIX + "layout" and the property
        // "rendition:layout-pre-paginated" (with "rendition" mapped) give "pre-paginated". The
        // first matching token wins, and the method returns null when the property string is null
        // or nothing matches.
        final String target = prefix + "-";
        final String propertyIRIs = property;
        if(propertyIRIs == null){
            return null;
        }
        for(final String propIRI : propertyIRIs.split("\\s+")){
            final String iri = expandPropertyToIri(propIRI);
            if(iri != null && iri.startsWith(target)){
                return iri.substring(target.length());
            }
        }
        return null;
    }
    //####################start***********************start[json数据结构]**************************************
    public static class BookmarkPositionToPageItem {
        public final int mNodeNo;
        public final int mOffset;
        public final int mPrevPageNo;


        public BookmarkPositionToPageItem(final int nodeNo, final int offset, final int prevPageNo) {
            this.mNodeNo = nodeNo;
            this.mOffset = offset;
            this.mPrevPageNo = prevPageNo;
        }
    }


    /**
     * Rows are kept in JSON order.
     */
    public static class BookmarkPositionToPage {
        public final ArrayList<BookmarkPositionToPageItem> mBookmarkPositionToPageArray = new ArrayList<BookmarkPositionToPageItem>();


        public void addBookmarkPositionToPageItem(final BookmarkPositionToPageItem item) {
            mBookmarkPositionToPageArray.add(item);
        }
    }


    /**
     * mPageLinkInfoList is never null when built by parseFileLinkInfo, but it may contain null
     * items for pages without a "Page" object.
     */
    public static class FileLinkInfo {
        public final int mPageCount;
        public final PageLinkInfoList mPageLinkInfoList;


        public FileLinkInfo(final int pageCount, final PageLinkInfoList pageLinkInfoList) {
            this.mPageCount = pageCount;
            this.mPageLinkInfoList = pageLinkInfoList;
        }


        public PageLinkInfoList getPageLinkInfoList() {
            return mPageLinkInfoList;
        }
    }


    public static class IdToPage {
    }


    public static class PageToBookmarkItem {
        public final int mNodeId;
        public final int mOffset;
        public final String mBookmarkString;


        public PageToBookmarkItem(final int nodeId, final int offset, final String bookmarkString) {
            this.mNodeId = nodeId;
            this.mOffset = offset;
            this.mBookmarkString = bookmarkString;
        }
    }


    public static class PageToBookmark {
        public final ArrayList<PageToBookmarkItem> mPageToBookmark = new ArrayList<PageToBookmarkItem>();


        public PageToBookmark() {}


        public void add(final PageToBookmarkItem p2binfo) {
            mPageToBookmark.add(p2binfo);
        }
    }


    /**
     * Raw integer codes from the JSON, each 0 when missing. The Meta-based ...FromProperties
     * methods map them to SpreadLayoutSpec enums.
     */
    public static class FixedLayoutSpec {
        public final int mPageSide;
        public final int mRenditionLayout;
        public final int mDeviceOrientation;
        public final int mRenditionSpread;
        public final int mAccessOrientation;
        public final int mAccessScroll;


        public FixedLayoutSpec(final int pageSide, final int renditionLayout,final int deviceOrientation,
                               int renditionSpread, int accessOrientation, int accessScroll) {
            this.mPageSide = pageSide;
            this.mRenditionLayout = renditionLayout;
            this.mDeviceOrientation = deviceOrientation;
            this.mRenditionSpread = renditionSpread;
            this.mAccessOrientation = accessOrientation;
            this.mAccessScroll = accessScroll;
        }

    }


    public static class LinkInfo {
        public final String mHref;
        public final Rectangle mRect;


        public LinkInfo(final String href, final Rectangle rect) {
            this.mHref = href;
            this.mRect = rect;
        }
    }


    public static class LinkListItem {
        public final LinkInfo mLink;
        public final int mNo;
        public final Rectangle mRect;
        public final int mShrink;
        public final Rectangle mSize;


        public LinkListItem(final LinkInfo link, final int no, final Rectangle rect, final int shrink, final Rectangle size) {
            this.mLink = link;
            this.mNo = no;
            this.mRect = rect;
            this.mShrink = shrink;
            this.mSize = size;
        }
    }


    public static class PageLinkInfo {
        public final ArrayList<ImageRef> mImageRefs = new ArrayList<ImageRef>();
        public final ArrayList<LinkListItem> mLinkList = new ArrayList<LinkListItem>();
    }


    /**
     * One page's link data. As built by parsePageLinkInfoItem, mLinkList is never null, but the
     * rectangles and size may be.
     */
    public static class PageLinkInfoItem {
        public final Rectangle mContentArea;
        public final ListItem[] mLinkList;
        public final int mNo;
        public final Rectangle mRect;
        public final double mShrink;
        public final Rectangle mSize;


        public PageLinkInfoItem(final Rectangle contentArea, final ListItem[] linkList, final int no, final Rectangle rect, final double shrink, final Rectangle size) {
            this.mContentArea = contentArea;
            this.mLinkList = linkList;
            this.mNo = no;
            this.mRect = rect;
            this.mShrink = shrink;
            this.mSize = size;
        }


        public Rectangle getContentArea(){
            return mContentArea;
        }


        public Rectangle[] getLinkList(){
            // A null link list gives null, while links without a rectangle are skipped. For
            // example, three links of which one lacks "Rect" give two rectangles.
            if(mLinkList == null){
                return null;
            }

            final List<Rectangle> list = new ArrayList<>();
            for(final ListItem item : mLinkList){
                final Rectangle rect = item.getRect();
                if(rect != null){
                    list.add(rect);
                }
            }
            return list.toArray(new Rectangle[0]);
        }


        public @NonNull ListItem[] getListItems(){
            return mLinkList;
        }


        public Rectangle getRect(){
            return mRect;
        }


        public Rectangle getRect(final int x, final int y){
            // The first link in list order whose rectangle contains the point wins, so an earlier
            // link takes precedence where rectangles overlap. The result is null if no link
            // contains the point.
            for(final ListItem item : mLinkList){
                if(item.isTarget(x, y)){
                    return item.getRect();
                }
            }
            return null;
        }


        public Rectangle getSize(){
            return mSize;
        }


        public URI getUri(final int x, final int y){
            // This uses the same order and test as getRect(x, y), so for the same point both
            // methods refer to the same link.
            for(final ListItem item : mLinkList){
                if(item.isTarget(x, y)){
                    return item.getUri();
                }
            }
            return null;
        }
    }


    public static class PageLinkInfoList {
        public final ArrayList<PageLinkInfoItem> mPageLinkInfoList = new ArrayList<PageLinkInfoItem>();


        public PageLinkInfoList(){}


        public void add(final PageLinkInfoItem item) {
            mPageLinkInfoList.add(item);
        }


        public ArrayList<PageLinkInfoItem> getPageLinkInfoList() {
            return mPageLinkInfoList;
        }

    }


    public static class ListItem {
        public final URI mUri;
        public final Rectangle mRect;


        public ListItem(final URI uri, final Rectangle rect){
            this.mUri = uri;
            this.mRect = rect;
        }


        public Rectangle getRect(){
            return mRect;
        }


        public URI getUri(){
            return mUri;
        }


        /**
         * A link parsed without "Rect" has no rectangle and is never a target.
         */
        public boolean isTarget(final int x, final int y){
            // How a point on the edge of the rectangle is treated depends on Rectangle.contains.
            return mRect != null && mRect.contains(x, y);
        }

    }


    public static class ImageRef {
        public static String sOriginalFilePath;
        public static Rectangle sRect;


        public ImageRef(final String originalFilePath, final Rectangle rect) {
            sOriginalFilePath = originalFilePath;
            sRect = rect;
        }
    }


    public static class ImageRefs {
        public final ArrayList<ImageRef> mImageRefs = new ArrayList<ImageRef>();


        public ImageRefs() {
        }


        public void add(final ImageRef imagerefinfo) {
            mImageRefs.add(imagerefinfo);
        }

    }


    /**
     * Walks mManifest along fallback ids lazily. Its seen-id set and cycle flag follow the same
     * rules as hasCircularFallbackChain.
     */
    private class FallbackChainIterator implements Iterator<OpfItemJson>{
        public OpfItemJson mNextItem;
        public final Set<String> mSeenIds;
        public boolean mHasFoundCycle;


        /**
         * Returns true if a cycle is found in the chain. If so, the chain ends
         * immediately before the cycle.
         *
         * Call this after iterating through the entire chain (when hasNext()
         * returns false).
         */
        public boolean hasFoundCycle(){
            return mHasFoundCycle;
        }


        @Override
        public boolean hasNext(){
            return mNextItem != null;
        }


        @Override
        public OpfItemJson next(){
            // The successor is computed while the current item is returned. Example: for A falling
            // back to B and B to A, the first next() returns A; the second returns B, sets the
            // cycle flag and makes hasNext false. When nothing is left, next returns null.
            final OpfItemJson returnedItem = mNextItem;
            if(mNextItem == null){
                return null;
            }

            final String fallbackId = returnedItem.getFallback();
            mHasFoundCycle = mSeenIds.contains(fallbackId);
            if(fallbackId == null || mHasFoundCycle){
                mNextItem = null;
            }
            else{
                mNextItem = mManifest.get(fallbackId);
                mSeenIds.add(fallbackId);
            }

            return returnedItem;
        }


        @Override
        public void remove(){
            // Removal is not supported, because the chain is a view over shared manifest data.
            throw new UnsupportedOperationException();
        }


        private FallbackChainIterator(final String startingId){
            mSeenIds = new HashSet<>();
            mSeenIds.add(startingId);
            mHasFoundCycle = false;
            // A starting id that is not in the manifest makes hasNext false at once.
            mNextItem = mManifest.get(startingId);
        }
    }
    //####################end***********************end[json数据结构]**************************************
}

/*
 * Presents an EPUB publication whose package document is stored as JSON, read through a
 * StreamOpener and cached after the first load attempt. The constructor accepts only a package
 * document path that is a relative URI without query or fragment. Item hrefs are resolved against
 * that path and turned back into path strings by toValidPathString, which yields null for anything
 * not relative. Most accessors call openPackageDocument first and fall back to an empty array,
 * null or zero when loading failed. Navigation lists and rich navigation items are parsed again
 * from their streams on every call rather than cached.
 */
package com.talbeza.bookreader.container;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.OpfPackageDocumentJson.OpfItemJson;
import com.talbeza.bookreader.container.OpfPackageDocumentJson.OpfItemRef;
import com.google.common.io.ByteStreams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one package document per instance, and openPackageDocument fills it lazily on the first
 * accessor call that needs it.
 */
public class EpubPublicationJsonImpl implements EpubPublication {

    /**
     * Used as the top-level JSON key: it is passed as rootName to OpfPackageDocumentJson and is
     * looked up directly in getEpubNavigationLists.
     */
    public final String mPackageDocumentId;
    /**
     * Base against which every manifest href is resolved; validatePath guarantees it is relative
     * with no query or fragment.
     */
    public final URI mPackageDocumentPath;
    public StreamOpener mStreamOpener;
    public OpfPackageDocumentJson mPackageDocument;
    /**
     * Set to true before the read is attempted, so a failed load is never retried; after that,
     * success is judged solely by whether mPackageDocument is non-null.
     */
    public boolean mPackageDocumentOpened = false;

    public String getRootName() {
        return mPackageDocumentId;
    }

    /**
     * A syntactically bad path and a valid but non-relative one both surface as
     * FileNotFoundException with the URISyntaxException as cause; for example "/OEBPS/content.opf"
     * fails because of the leading slash, and "OEBPS/content.opf#x" fails because of the fragment.
     */
    public EpubPublicationJsonImpl(StreamOpener streamOpener, String packageDocumentId, String packageDocumentPath) throws FileNotFoundException {
        mStreamOpener = streamOpener;
        mPackageDocumentId = packageDocumentId;
        try {
            mPackageDocumentPath = validatePath(packageDocumentPath);
        } catch (URISyntaxException e) {
            FileNotFoundException fnf = new FileNotFoundException();
            fnf.initCause(e);
            throw fnf;
        }
    }

    /**
     * Null when the href cannot be parsed, because toValidPathString(null) fails isRelativeUri, or
     * when the resolved href is not a valid relative path.
     */
    private String getItemFullPath(OpfItemJson item) {
        URI uri = getItemFullPathUri(item);
        return toValidPathString(uri);
    }

    /**
     * Resolution replaces the last segment of the package path: with base "OEBPS/content.opf" and
     * href "text/ch1.xhtml" the result is "OEBPS/text/ch1.xhtml". An href with a scheme comes back
     * unchanged and is rejected later by isValidPath.
     */
    private URI getItemFullPathUri(OpfItemJson item) {
        URI uri;
        try {
            uri = new URI (item.getHref());
        } catch(URISyntaxException e) {
            return null;
        }
        return mPackageDocumentPath.resolve(uri);
    }

    /**
     * Null in three cases: the package document could not be loaded, it declares no rich
     * navigation item, or that item's href is unparsable.
     */
    private URI getRichNavigationDocumentUri() {
        if (!openPackageDocument()) return null;

        OpfItemJson rnav = mPackageDocument.getRichNavigationDocumentItem();
        if (rnav == null) {
            return null;
        }
        return getItemFullPathUri(rnav);
    }

    /**
     * Returns whether the provided URI is a relative reference, i.e. it has no scheme, no authority
     * and a path that does not start with "/".
     * @param uri to be checked, may be null
     * @return true if the provided URI is relative, false otherwise
     */
    public static boolean isRelativeUri(URI uri) {
        // "a/b" passes; "/a" fails on the leading slash, "//host/a" fails on its authority, and
        // any URI with a scheme fails as absolute; a URI with no path at all also fails.
        return uri != null &&
                (!uri.isAbsolute() && uri.getRawAuthority() == null && uri.getRawPath() != null && !uri.getRawPath().startsWith("/"));
    }

    public static boolean isValidPath(URI uri) {
        // Adds the query and fragment checks, so "a/b?x" and "a/b#f" are relative but not valid
        // paths.
        return isRelativeUri(uri) && uri.getRawQuery() == null && uri.getRawFragment() == null;
    }

    /**
     * Copies into a new ArrayList first, so later changes to the caller's list are not visible;
     * null and empty input both map to the shared immutable empty list.
     */
    public static <T> List<T> toUnmodifiableList(List<T> list) {
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<T> ret = new ArrayList<>(list);
            return Collections.unmodifiableList(ret);
        }
    }

    /**
     * This method must be used for converting Relative URIs to String representing valid paths.
     * @param uri to be converted
     * @return the path of the provided URI, or null if it does not pass {@code isValidPath(uri)}
     */
    public static String toValidPathString(URI uri) {
        // Validation looks at the raw path, but the decoded path is returned, so an escaped "%20"
        // in the URI becomes a space in the result.
        return !isValidPath(uri) ? null : uri.getPath();
    }

    /**
     * Throws the same exception type both for unparsable input and for parsable input that fails
     * isValidPath.
     */
    public static URI validatePath(String path) throws URISyntaxException {
        URI uri = new URI(path);
        if (!isValidPath(uri)) {
            throw new URISyntaxException(path, "Root file path must be a relative path");
        }
        return uri;
    }

    /**
     * Resolves image references from the rich navigation document against an "images/" directory
     * beside it; for a document at "OEBPS/nav.json" the base is "OEBPS/images/".
     */
    private static final class RelativeUriFilter implements UriFilter {
        public final URI mBaseUri;

        public RelativeUriFilter(URI relativeUri) {
            // The base must exist before any filtering, so a null URI fails here instead of in
            // filterWithKey.
            if (relativeUri == null) throw new NullPointerException();

            mBaseUri = relativeUri.resolve("images/");
        }

        @Override
        public URI filterWithKey(String uri, String type) {
            URI uriObj;
            try {
                uriObj = new URI(uri);
            } catch(URISyntaxException e) {
                return null;
            }

            String path = uriObj.getRawPath();
            // Matches only a reference with no components at all: no path text, scheme, authority,
            // query or fragment.
            if (path != null && path.length() == 0
                    && uriObj.getScheme() == null && uriObj.getRawAuthority() == null
                    && uriObj.getRawQuery() == null && uriObj.getRawFragment() == null) {
                // An empty reference points to the image directory itself.
                return mBaseUri;
            } else if ("thumbnailUrl".equals(type)) {
                // For example, "cover.jpg" with type "thumbnailUrl" becomes
                // "OEBPS/images/cover.jpg" when the base is "OEBPS/images/".
                return mBaseUri.resolve(uriObj);
            } else {
                return uriObj;
            }
        }
    }

    /**
     * Immutable manifest entry built by getFallbackChain: mPath is the package-relative resolved
     * path and may be null, while mHref keeps the raw href from the manifest.
     */
    private static class ManifestItemImpl implements ManifestItem {

        public final String mId;
        public final String mHref;
        public final String mPath;
        public final String mMediaType;
        public final OpfPackageDocumentJson.FileLinkInfo mFileLinkInfo;

        public ManifestItemImpl(final String id, final String path, final String href, final String mediaType, final OpfPackageDocumentJson.FileLinkInfo fileLinkInfo) {
            mId = id;
            mPath = path;
            mHref = href;
            mMediaType = mediaType;
            mFileLinkInfo = fileLinkInfo;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getPath() {
            return mPath;
        }

        @Override
        public String getHref() {
            return mHref;
        }

        @Override
        public String getMediaType() {
            return mMediaType;
        }

        @Override
        public Object getFileLinkInfo() {
            return mFileLinkInfo;
        }
    }

    /**
     * Kept as an inner class so that the fallback chain and the circularity check can reach the
     * enclosing instance and its package document.
     */
    protected class SpineItemRefImpl implements SpineItemRef {

        public final String mId;
        public final String mHref;
        public final String mMediaType;
        public final SpreadLayoutSpec mSpreadLayoutSpec;
        public final String mIdref;
        public final boolean mIsLinear;
        public final int mCfiIndex;
        public final String mFallbackType;

        public SpineItemRefImpl(String id, String href, String mediaType, SpreadLayoutSpec spreadLayoutSpec, int cfiIndex, String idref, boolean isLinear, String fallbackType) {
            mId = id;
            mHref = href;
            mMediaType = mediaType;
            mSpreadLayoutSpec = spreadLayoutSpec;
            mCfiIndex = cfiIndex;
            mIdref = idref;
            mIsLinear = isLinear;
            mFallbackType = fallbackType;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getHref() {
            return mHref;
        }

        @Override
        public String getMediaType() {
            return mMediaType;
        }

        @Override
        public SpreadLayoutSpec getSpreadLayoutSpec() {
            return mSpreadLayoutSpec;
        }

        @Override
        public int getCfiIndex() {
            return mCfiIndex;
        }

        @Override
        public String getIdRef() {
            return mIdref;
        }

        @Override
        public ManifestItem getManifestItem() {
            // Chooses the chain entry whose id equals this itemref's own id, falling back to the
            // first entry; this depends on the chain having at least one element.
            final ManifestItem[] itemArray = getFallbackChain();
            for(final ManifestItem m: itemArray) {
                if(m.getId().equals(mId))
                    return m;
            }
            return itemArray[0];
        }

        @Override
        public boolean isLinear() {
            return mIsLinear;
        }

        @Override
        public String getFallbackType() {
            return mFallbackType;
        }

        @Override
        public DynamicAdvertisement getDynamicAdvertisement() {
            return null;
        }
        @Override
        public ManifestItem[] getFallbackChain() {
            // Builds a new array from the package document on every call.
            return EpubPublicationJsonImpl.this.getFallbackChain(mIdref);
        }

        @Override
        public boolean hasCircularFallbackChain() {
            // In this class instances are created only by getSpineList after a successful load, so
            // mPackageDocument is already set here.
            return mPackageDocument.hasCircularFallbackChain(mIdref);
        }
    }

    @NonNull
    @Override
    public SpineItemRef[] getSpineList() {

        // Each spine itemref takes its href, media type and fallback type from the manifest item
        // returned by getFallbackItem, not from the itemref itself.
        if(!openPackageDocument()) return new SpineItemRef[0];

        final List<OpfItemRef> itemList = mPackageDocument.getSpineDefault();

        int index = 0;
        final SpineItemRef[] spineItemRefArray = new SpineItemRef[itemList.size()];
        for (OpfItemRef item : itemList) {
            final OpfItemJson fallback = mPackageDocument.getFallbackItem(item);
            // The array index expression is evaluated before the constructor arguments, so index
            // is already incremented when index * 2 is computed: positions 0, 1 and 2 get CFI
            // indexes 2, 4 and 6.
            spineItemRefArray[index++] = new SpineItemRefImpl(
                    item.getId(),
                    getItemFullPath(fallback),
                    fallback.getMediaType(),
                    item.getSpreadLayoutSpec(),
                    (index * 2),
                    item.getIdref(),
                    item.getIsLinear(),
                    fallback.getFallbackType());
        }
        return spineItemRefArray;
    }

    /**
     * Keeps the iterator's order and produces one ManifestItemImpl per item; the result is an
     * empty array when the package document could not be loaded.
     */
    public ManifestItem[] getFallbackChain(String idref) {
        if(!openPackageDocument()) return new ManifestItem[0];

        Iterator<OpfItemJson> iterator = mPackageDocument.getFallbackChain(idref);
        List<ManifestItem> itemList = new ArrayList<>();
        String id,
               path,
               href,
               mediaType;
        OpfPackageDocumentJson.FileLinkInfo fileLinkInfo;
        while(iterator.hasNext()){
            OpfItemJson item = iterator.next();
            id = item.getId();
            // Null when the item's href is unparsable or resolves to something other than a
            // relative path.
            path = toValidPathString(getItemFullPathUri(item));
            href = item.getHref();
            mediaType = item.getMediaType();
            fileLinkInfo = item.getFileLinkInfo();
            itemList.add(new ManifestItemImpl(id, path, href, mediaType, fileLinkInfo));
        }
        ManifestItem[] itemArray = new ManifestItem[itemList.size()];
        itemList.toArray(itemArray);
        return itemArray;
    }

    @Override
    public String getPath() {
        // Returns the raw string form with escapes kept, unlike the decoded form produced by
        // toValidPathString.
        return mPackageDocumentPath.toString();
    }

    @Override
    public String getNavigationDocumentPath() {
        return null;
    }

    @Override
    public String getRichNavigationDocumentPath() {
        // Null when there is no usable rich navigation item.
        return toValidPathString(getRichNavigationDocumentUri());
    }

    @NonNull
    @Override
    public RichNavigationItem[] getRichNavigationItems() {
        // The resolved path is opened through the StreamOpener. Parse and I/O failures both end in
        // an empty array, and the stream is closed in every path through the method.
        final String richNav = getRichNavigationDocumentPath();
        if (richNav == null)
            return new RichNavigationItem[0];

        List<RichNavigationItem> list = null;
        InputStream in = null;
        try {
            in = mStreamOpener.openContent(richNav);
            if (in != null) {
                // Built from the same rich navigation URI, so thumbnails resolve into the images
                // directory next to that document.
                final RelativeUriFilter filter = new RelativeUriFilter(getRichNavigationDocumentUri());
                list = new MetadataParser(filter).parse(in);
            }
        } catch (IOException | JSONException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // A missing stream, a parse failure and an empty result all produce a fresh zero-length
        // array.
        if (list == null || list.size() == 0)
            return new RichNavigationItem[0];

        final RichNavigationItem[] array = new RichNavigationItem[list.size()];
        list.toArray(array);
        return array;
    }

    @Nullable
    @Override
    public ContentScrollDirection getContentScrollDirection() {
        if (!openPackageDocument()) return null;

        return mPackageDocument.getContentScrollDirection();
    }

    @Nullable
    @Override
    public PageProgressionDirection getPageProgressionDirection() {
        if (!openPackageDocument()) return null;

        return mPackageDocument.getPageProgressionDirection();
    }

    @Override
    public List<String> getAccessMetaProperties(final String property) {
        // Returns a new mutable empty list when loading fails.
        if (!openPackageDocument()) return new ArrayList<>();

        return mPackageDocument.getAccessMetaProperties(property);
    }

    @Override
    public String getEbpajGuide() {
        return null;
    }

    @Override
    public String getEbpajGuideVersion() {
        return null;
    }

    @Nullable
    @Override
    public InputStream getCoverImage() {
        // The "cover" is simply the content of the first item in the default spine, opened as a
        // stream that the caller must close; the result is null when loading fails, the spine is
        // empty, or opening throws IOException.
        if (!openPackageDocument()) return null;

        final List<OpfItemRef> spineItemRefs = mPackageDocument.getSpineDefault();
        if (spineItemRefs.isEmpty()) return null;
        final OpfItemRef spineItemRef = spineItemRefs.get(0);
        // This variable holds the manifest href of the first spine item, not an id.
        final String mainManifestItemId = mPackageDocument.getItem(spineItemRef).getHref();
        // URI.resolve(String) parses the href with URI.create, which throws
        // IllegalArgumentException on bad syntax instead of returning null.
        final URI mainManifestItemPath = mPackageDocumentPath.resolve(mainManifestItemId);
        final String mainManifestItemPathAsStr = toValidPathString(mainManifestItemPath);
        InputStream in = null;
        try {
            in = mStreamOpener.openContent(mainManifestItemPathAsStr);
        } catch (IOException ignore) {
        }
        return in;
    }

    @NonNull
    @Override
    public EpubNavigationList[] getEpubNavigationLists() {
        // Reads the whole package file as UTF-8 text and takes the "nav-lists" array under the
        // root-name object; a missing key raises JSONException, and the result is then an empty
        // array.
        List<EpubNavigationList> list = null;
        InputStream in = null;

        try {
            in = openOebpsRootFile();
            String rootName = getRootName();
            String source = new String(ByteStreams.toByteArray(in), "UTF-8");
            JSONObject jsonObject = new JSONObject(source);
            JSONArray jsonArray = jsonObject.getJSONObject(rootName).getJSONArray("nav-lists");
            JsonNavigationParser parser = new JsonNavigationParser();
            list = parser.parse(jsonArray);
        } catch (IOException
            | JSONException e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
        }

        if (list == null) return new EpubNavigationList[0];
        EpubNavigationList[] array = new EpubNavigationList[list.size()];
        list.toArray(array);
        return array;
    }

    @Nullable
    @Override
    public EpubNavigationList getEpubNavigationList(String type) {
        // Returns the first list that has an exact type match. Each call reparses the package file
        // through getEpubNavigationLists.
        for (EpubNavigationList list : getEpubNavigationLists()) {
            for (String t : list.getTypes()) {
                if (t.contentEquals(type)) {
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * Stores unmodifiable copies and gives back fresh arrays, so callers cannot change its
     * contents.
     */
    public static final class EpubNavigationListImpl implements EpubNavigationList {
        public final String                           mHeading;
        public final List<? extends EpubNavigationItem> mItems;
        public final List<String>                     mTypes;

        public EpubNavigationListImpl(String heading, List<? extends EpubNavigationItem> items, List<String> types) {
            mHeading = heading;
            mItems = toUnmodifiableList(items);
            mTypes = toUnmodifiableList(types);
        }

        @Nullable
        @Override
        public String getHeading() {
            return mHeading;
        }

        @NonNull
        @Override
        public EpubNavigationItem[] getItems() {
            return mItems.toArray(new EpubNavigationItem[mItems.size()]);
        }

        @NonNull
        @Override
        public String[] getTypes() {
            return mTypes.toArray(new String[mTypes.size()]);
        }
    }

    /**
     * All five arguments are required. Each java.net.URI is converted through its ASCII form, so
     * non-ASCII characters reach the Android Uri percent-encoded.
     */
    public static class RichNavigationItemImpl implements RichNavigationItem {

        public final String         mTitle;
        public final List<String>   mCreators;
        public final String         mIdentifier;
        public final Uri            mThumbnailUri;
        public final Uri            mUri;

        public RichNavigationItemImpl(String title, List<String> creators, String identifier, URI thumbnailUri, URI uri) {
            if (title == null) throw new IllegalArgumentException("title must be non-null");
            mTitle = title;

            if (creators == null) throw new IllegalArgumentException("creators must be non-null");
            mCreators = toUnmodifiableList(creators);

            if (identifier == null) throw new IllegalArgumentException("identifier must be non-null");
            mIdentifier = identifier;

            if (thumbnailUri == null) throw new IllegalArgumentException("thumbnailUri must be non-null");
            mThumbnailUri = Uri.parse(thumbnailUri.toASCIIString());

            if (uri == null) throw new IllegalArgumentException("uri must be non-null");
            mUri = Uri.parse(uri.toASCIIString());
        }

        /**
         * @return A non-null title string.
         */
        @NonNull
        @Override
        public String getTitle() {
            return mTitle;
        }

        /**
         * @return A non-null creator array.
         */
        @NonNull
        @Override
        public String[] getCreators() {
            return mCreators.toArray(new String[mCreators.size()]);
        }

        /**
         * @return A non-null identifier string.
         */
        @NonNull
        @Override
        public String getIdentifier() {
            return mIdentifier;
        }

        /**
         * @return A non-null Uri instance.
         */
        @NonNull
        @Override
        public Uri getThumbnailUri() {
            return mThumbnailUri;
        }

        /**
         * @return A non-null Uri instance.
         */
        @NonNull
        @Override
        public Uri getUri() {
            return mUri;
        }
    }

    /**
     * Opens the decoded path of the package document, which is the same form that
     * toValidPathString produces for items.
     */
    public InputStream openOebpsRootFile() throws IOException {
        return mStreamOpener.openContent(mPackageDocumentPath.getPath());
    }

    /**
     * Runs only once: later calls report the cached outcome. A null stream or an IOException
     * leaves mPackageDocument null, and every later call then returns false.
     */
    public boolean openPackageDocument() {
        if (mPackageDocumentOpened) {
            return (mPackageDocument != null);
        }
        mPackageDocumentOpened = true;
        InputStream in = null;
        try {
            in = openOebpsRootFile();
            if (in != null) {
                String rootName = getRootName();
                mPackageDocument = new OpfPackageDocumentJson(in, rootName);
            }
        } catch (IOException ignore) {
        }
        return (mPackageDocument != null);
    }

    @Nullable
    @Override
    public Date getDefaultDate() {
        if(!openPackageDocument()) return null;

        return mPackageDocument.getDefaultDate();
    }

    @Override
    public String[] getLanguages() {
        return new String[0];
    }

    @NonNull
    @Override
    public String[] getCreators() {

        if (!openPackageDocument()) return new String[0];

        return mPackageDocument.getCreators();
    }

    @NonNull
    @Override
    public String[] getTitles() {

        if (!openPackageDocument()) return new String[0];

        return mPackageDocument.getTitles();
    }

    @NonNull
    @Override
    public NavPoint[] getNavPoints() {
        return new NavPoint[0];
    }

    @NonNull
    @Override
    public EpubNavigationItem[] getNavigationItems() {
        // Table-of-contents items come from the navigation list whose types include "toc".
        EpubNavigationList list = getEpubNavigationList("toc");
        if (list != null) {
            return list.getItems();
        }
        return new EpubNavigationItem[0];
    }

    @Override
    public OpfPackageDocumentBase getOpfPackageDocument() {
        if(!openPackageDocument()) return null;
        return mPackageDocument;
    }

    @Override
    public int getStartSpineIndex() {
        // Zero is the fallback when loading failed; otherwise the start index is computed from the
        // default spine.
        if (!openPackageDocument()) return 0;
        return OpfPackageDocumentJson.getStartSpineIndex(mPackageDocument.getSpineDefault());
    }
    /**
     * The caption is required and nestLevel must be zero or greater. The URI is optional and is
     * converted through its ASCII form, and types are stored as an unmodifiable copy.
     */
    public static class NavigationItemImpl implements EpubNavigationItem {
        public final String mCaption;
        public final Uri    mUri;
        public final int        mNestLevel;
        public final List<String> mTypes;
        public final boolean mIsHidden;

        public NavigationItemImpl(String caption, URI uri, int nestLevel, List<String> types, boolean isHidden) {
            if (caption == null) {
                throw new NullPointerException();
            }
            if (nestLevel < 0) {
                throw new IllegalArgumentException();
            }

            mCaption = caption;
            mUri = (uri == null) ? null : Uri.parse(uri.toASCIIString());
            mNestLevel = nestLevel;
            mTypes = toUnmodifiableList(types);
            mIsHidden = isHidden;
        }

        /**
         * NavigationItemの表示名
         * @return NavigationItemの表示名
         */
        @NonNull
        @Override
        public String getCaption() {
            return mCaption;
        }

        /**
         * コンテンツ部分のURI
         * @return NavigationItemのリンク先
         */
        @Nullable
        @Override
        public Uri getUri() {
            return mUri;
        }

        /**
         * NavigationItemのネストレベル
         * @return NavigationItemのネストレベル
         */
        @Override
        public int getNestLevel() {
            return mNestLevel;
        }

        /**
         * このアイテムに対して付随する付加的な意味
         * typeが無い場合は、要素数0の配列が返却される。
         * @return typeの配列
         */
        @NonNull
        @Override
        public String[] getTypes() {
            return mTypes.toArray(new String[mTypes.size()]);
        }

        @Override
        public boolean isHidden() {
            return mIsHidden;
        }
    }

    public OpfPackageDocumentJson.FileLinkInfo getFileLinkInfo() {
        return null;
    }
}

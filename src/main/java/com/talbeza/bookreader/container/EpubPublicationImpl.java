/*
 * Presents an EPUB publication through the EpubPublication interface. It reads the package
 * document (OPF), the NCX, the navigation document and the rich navigation data through a
 * StreamOpener, using content paths resolved against the OPF path. The OPF is parsed lazily by
 * openPackageDocument, which each OPF-backed accessor calls first; it is tried once, and after a
 * failure those accessors return null or empty results. The NCX is cached in mNcx once parsed,
 * while the navigation and rich navigation documents are opened and parsed again on every call.
 * Nested classes are value holders handed back to callers.
 */
package com.talbeza.bookreader.container;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.OpfPackageDocument.OpfItem;
import com.talbeza.bookreader.container.OpfPackageDocument.OpfItemRef;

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

import org.json.JSONException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * EpubPublication インターフェースの実装
 */
public class EpubPublicationImpl implements EpubPublication {

    /**
     * 開いているOPFファイルのパス。
     * <p>
     * インターフェース仕様として相対パスは '/' 区切りであるため URI が使いやすい。
     */
    public final URI mPackageDocumentPath;

    /**
     * 開いてるOPFコンテンツの StreamOpener。
     */
    public StreamOpener mStreamOpener;

    /**
     * Parsed package document; null until openPackageDocument succeeds and null for good if that
     * single attempt fails, so every use must be guarded by openPackageDocument.
     */
    public OpfPackageDocument mPackageDocument;

    /**
     * OPFコンテンツを開く処理を既に行ったかどうかを表す。
     * {@link #openPackageDocument()} を参照。
     */
    public boolean mPackageDocumentOpened = false;

    /**
     * 開いているNCX。
     */
    public Ncx mNcx;

    /**
     * 開いているNCXのパス。
     */
    public URI mNcxFilePath;

    /**
     * Only parses and checks the path; no stream is opened here, so an unreadable OPF shows up
     * later as null or empty accessor results rather than as a constructor exception.
     */
    public EpubPublicationImpl(@NonNull StreamOpener streamOpener, @NonNull String packageDocumentPath) throws IOException {
        mStreamOpener = streamOpener;

        try {
            // Rejects anything that is not a relative path without query or fragment, e.g.
            // "/OEBPS/content.opf" or "content.opf#x".
            mPackageDocumentPath = validatePath(packageDocumentPath);
        }
        catch (URISyntaxException e) {
            // URISyntaxException is not an IOException, so it is wrapped in FileNotFoundException
            // to fit the declared throws clause, with initCause keeping the parse error.
            IOException e2 = new FileNotFoundException();
            e2.initCause(e);
            throw e2;
        }
    }

    /**
     * {@link OpfItemRef} を {@link OpfItem} に解決します。
     *
     * <p>対応するmanifest itemが使用可能ならば、その {@link OpfItem} を返します。
     * 対応するmanifest itemが使用可能でなく、fallbackによって代替のImage画像が用意されている場合は、
     * チェインの中で最初に見つかった（優先度が高い）使用可能画像の {@link OpfItem}を返します。
     * いずれも見つからない場合は null を返します。
     *
     * @param itemRef 対応する {@link OpfItem} を検索したい {@link OpfItemRef}
     * @return 見つかった {@link OpfItem} 。見つからなかった場合は null 。
     */
    @Nullable
    private OpfItem getCoverImageOpfItem(OpfPackageDocument.OpfItemRef itemRef) {
        // The iterator yields the chain in priority order, so the first image type found wins;
        // non-image entries such as the XHTML page itself are skipped.
        for (Iterator<OpfItem> it = mPackageDocument.getFallbackChain(itemRef.getIdref());
             it.hasNext();) {
            OpfItem item = it.next();
            if (isSupportedCoverImage(item.getMediaType())) {
                return item;
            }
        }

        return null;
    }

    /**
     * OpfItem の URI 文字列表現を取得します。
     *
     * @param item 取得するURIに対応するitem
     * @return {@link OpfItem} のURI文字列表現。取得できなかった場合は null。
     */
    private String getItemFullPath(OpfItem item) {
        // Yields null both when the href cannot be parsed and when the resolved URI fails
        // isValidPath, since toValidPathString treats a null URI as invalid.
        URI uri = getItemFullPathUri(item);
        return toValidPathString(uri);
    }

    /**
     * OpfItem の {@link URI} 表現を取得します。
     *
     * @param item 取得するURIに対応するitem
     * @return {@link OpfItem} の {@link URI} 表現。取得できなかった場合は null。
     */
    private URI getItemFullPathUri(OpfItem item) {
        URI uri;
        try {
            uri = new URI(item.getHref());
        }
        catch (URISyntaxException e) {
            return null;
        }

        // Resolution is relative to the OPF file, e.g. base "OEBPS/content.opf" with href
        // "text/ch1.xhtml" gives "OEBPS/text/ch1.xhtml", and "../img/a.jpg" normalizes to
        // "img/a.jpg".
        return mPackageDocumentPath.resolve(uri);
    }

    /**
     * リッチナビゲーションデータのURIを取得します。
     *
     * @return リッチナビゲーションデータを含むドキュメントが見つかった場合は、
     *         そのパスを表す {@link URI} 。見つからなかった場合は null。
     *         {@link #getRichNavigationDocumentPath()} も参照。
     */
    private URI getRichNavigationDocumentUri() {
        // Returns null when the OPF cannot be opened or declares no rich navigation item.
        if (!openPackageDocument()) {
            return null;
        }

        OpfPackageDocument.OpfItem item = mPackageDocument.getRichNavigationDocumentItem();
        if (item == null) {
            return null;
        }

        return getItemFullPathUri(item);
    }

    /**
     * URIが相対パスか判定します。
     *
     * @param uri 判定したいURI
     * @return URIが相対パスならtrue、そうでなければfalse
     */
    public static boolean isRelativeUri(URI uri) {
        // A null URI is not relative.
        if (uri == null) {
            return false;
        }
        if (uri.isAbsolute()) {
            return false;
        }
        // Network-path references such as "//host/a.xhtml" have an authority but no scheme and are
        // rejected here.
        if (uri.getRawAuthority() != null) {
            return false;
        }
        if (uri.getRawPath() == null) {
            return false;
        }

        /* '/' で始まる絶対パスを排除 */
        return !uri.getRawPath().startsWith("/");
    }

    /**
     * MediaTypeが対応するカバー画像形式か判定します。
     *
     * @param mediaType 判定するMediaType
     * @return MediaTypeが対応するカバー画像形式ならtrue、そうでなければfalse
     */
    public static boolean isSupportedCoverImage(String mediaType) {
        // Exact, case-sensitive comparison: "image/JPEG" or "image/svg+xml" is not accepted.
        return mediaType.equals("image/jpeg")
                || mediaType.equals("image/png")
                || mediaType.equals("image/gif")
                || mediaType.equals("image/bmp");
    }

    /**
     * URIがコンテンツパスとして有効か判定します。
     *
     * <p>コンテンツパスはコンテナが管理するコンテンツ群の絶対パスを起点とした相対URIです。
     * 具体的には以下を満たしていることを確認します。</p>
     *
     * <ul>
     * <li>{@link #isRelativeUri(URI)} が真</li>
     * <li>{@link URI#getRawQuery()} が null</li>
     * <li>{@link URI#getRawFragment()} が null</li>
     * </ul>
     *
     * @param uri 判定したいURI
     * @return URIがlocalPathとして有効ならtrue、そうでなければfalse
     */
    public static boolean isValidPath(URI uri) {
        // Examples: "OEBPS/a.xhtml" passes, "OEBPS/a.xhtml#p1" and "OEBPS/a.xhtml?x=1" fail.
        return isRelativeUri(uri) && uri.getRawQuery() == null && uri.getRawFragment() == null;
    }

    /**
     * 与えられたリストの要素をコピーした新しいリストを返します。
     * <p>
     * 返す List は変更できない、つまり {@link List#add(Object)} すると {@link UnsupportedOperationException} を投げます。
     * このメソッドは内部で保持しているListオブジェクトをそのまま返したけれど予期せぬ変更が行われてしまうことを回避する時に使えます。
     *
     * @param <T> List の要素の型
     * @param list コピー元となる List
     * @return {@code list} の全要素を順に持つ新しい List 。
     */
    public static <T> List<T> toUnmodifiableList(List<T> list) {
        // Null and empty input share the immutable empty list; otherwise the elements are copied
        // first, so later changes to the caller's list do not show through.
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<>(list));
    }

    /**
     * URIから有効な文字列パスを取得します。
     *
     * @param uri 文字列パス取得したいURI
     * @return URIがlocalPathとして有効なら文字列表現のパスを、そうでなければnull
     */
    public static String toValidPathString(URI uri) {
        // Gate used by every path conversion here; null, absolute, query or fragment URIs all give
        // null.
        if (!isValidPath(uri)) {
            return null;
        }

        // getPath returns the decoded form, so "a%20b.xhtml" reaches the StreamOpener as "a
        // b.xhtml".
        return uri.getPath();
    }

    /**
     * パスを URI に変換します。
     *
     * @return 変換後の {@link URI} 。
     * @throws URISyntaxException {@code packageDocumentPath} が {@link #isValidPath(URI)} を満たさない場合
     */
    public static URI validatePath(String packageDocumentPath) throws URISyntaxException {
        // Unparsable strings throw from the URI constructor itself; parsable but non-relative ones
        // throw below with a message.
        final URI packageDocumentPathUri = new URI(packageDocumentPath);
        if (!isValidPath(packageDocumentPathUri)) {
            throw new URISyntaxException(packageDocumentPath, "Root file path must be a relative path");
        }

        return packageDocumentPathUri;
    }

    @Override
    public List<String> getAccessMetaProperties(String metaType) {
        // A fresh mutable empty list on failure; on success the package document's own list is
        // returned as is.
        if (!openPackageDocument()) {
            return new ArrayList<>();
        }
        return mPackageDocument.getAccessMetaProperties(metaType);
    }

    /**
     * Get the content scroll direction.
     * @return the content scroll direction, of the publication
     */
    @Nullable
    @Override
    public ContentScrollDirection getContentScrollDirection() {
        if (!openPackageDocument()) {
            return null;
        } else {
            return mPackageDocument.getContentScrollDirection();
        }
    }

    /**
     * カバー画像のコンテンツストリームを返します。
     * <p>
     * OPFから取得できるカバー画像のパスを使用します。
     * それを取得できなかった場合はスパインの最初のアイテムのフォールバックチェインから
     * 次の条件を満たす最初のitemのhrefをカバー画像のパスとします。
     * <ul>
     * <li>{@link OpfItem#getMediaType()} が jpeg, png, gif, bmp</li>
     * </ul>
     * @return 取得されたカバー画像のInputStream。取得できなかった場合は null
     */
    @Nullable
    @Override
    public InputStream getCoverImage() {
        if (!openPackageDocument()) {
            return null;
        }

        // Cover path as declared in the OPF, relative to the OPF file.
        String ncxCoverImagePath = mPackageDocument.getCoverImagePath();

        if (ncxCoverImagePath == null) {
            // Fallback: only the first spine itemref's fallback chain is searched for a supported
            // image.
            List<OpfItemRef> itemRefList = mPackageDocument.getSpineDefault();

            if (itemRefList.isEmpty()) {
                return null;
            }

            OpfItem coverImageItem = getCoverImageOpfItem(itemRefList.get(0));

            if (coverImageItem == null) {
                return null;
            }

            // Raw href, still relative to the OPF; it is resolved below together with a declared
            // cover path.
            ncxCoverImagePath = coverImageItem.getHref();
        }

        // Both sources are relative to the OPF file, so the same base applies.
        URI path = mPackageDocumentPath.resolve(ncxCoverImagePath);
        try {
            // The caller owns the returned stream and must close it; an IOException while opening
            // gives null.
            return mStreamOpener.openContent(toValidPathString(path));
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * dc:creatorエレメントの値を文字列の配列として返します。
     *
     * @return dc:creatorの値の配列。dc:creatorが見つからない、またはopfファイルの取得に失敗した場合は空配列
     */
    @NonNull
    @Override
    public String[] getCreators() {
        // Returns an empty array, not null, when the OPF cannot be opened.
        if (!openPackageDocument()) {
            return new String[0];
        }
        return mPackageDocument.getCreators();
    }

    /**
     * 優先される更新日時を返します。
     *
     * @return 優先する更新日時。opfファイルの取得に失敗した場合は{@code null}
     */
    @Nullable
    @Override
    public Date getDefaultDate() {
        // Null only when the OPF cannot be opened; otherwise whatever the package document
        // reports.
        if (!openPackageDocument()) {
            return null;
        }

        return mPackageDocument.getDefaultDate();
    }

    /**
     * EBPAJガイドを返します。
     *
     * @return EBPAJガイド
     */
    @Override
    public String getEbpajGuide() {
        // Null when the OPF cannot be opened.
        if (openPackageDocument()) {
            return mPackageDocument.getEbpajGuide();
        }
        else {
            return null;
        }
    }

    /**
     * EBPAJガイドバージョンを返します。
     *
     * @return EBPAJガイドバージョン
     */
    @Override
    public String getEbpajGuideVersion() {
        if (openPackageDocument()) {
            return mPackageDocument.getEbpajGuideVersion();
        }
        else {
            return null;
        }
    }

    /**
     * 指定された種類に対応するナビゲーションリストを返します。対応するナビゲーションリストが
     * 存在しない場合はnull。
     *
     * @param type ナビゲーションリストの種類を指定する文字列
     * @return ナビゲーションリスト、または対応するナビゲーションリストが見つからない場合はnull
     */
    @Nullable
    @Override
    public EpubNavigationList getEpubNavigationList(String type) {
        // Parses the navigation document afresh, so repeated lookups each pay a read and parse.
        EpubNavigationList[] navigationLists = getEpubNavigationLists();

        if (navigationLists == null) {
            return null;
        }

        // The first list in document order with a type equal to the requested string wins, even if
        // a later list also matches.
        for (EpubNavigationList navigationList : navigationLists) {
            for (String navigationListType : navigationList.getTypes()) {
                if (navigationListType.contentEquals(type)) {
                    return navigationList;
                }
            }
        }

        return null;
    }

    /**
     * EPUB 3 ナビゲーション文書を {@link EpubNavigationList} の配列に変換して返します。
     *
     * @return 指定されたEPUB 3 ナビゲーションを表す{@link EpubNavigationList} の配列。
     *         ナビゲーションが読み込めない場合には 0 要素の配列を返します。
     */
    @NonNull
    @Override
    public EpubNavigationList[] getEpubNavigationLists() {
        // Null when the OPF cannot be opened or has no navigation item; the null then flows
        // through toValidPathString to a null navPath and no stream is opened.
        URI navigationUri  = getNavigationDocumentUri();
        List<EpubNavigationList> navigationLists = null;

        InputStream input = null;
        try {
            String navPath = toValidPathString(navigationUri);
            if (navPath != null) {
                input = mStreamOpener.openContent(navPath);
            }
            if (input != null) {
                // Hrefs inside the navigation document are resolved against the navigation
                // document's own URI, not the OPF, e.g. "ch1.xhtml" in "OEBPS/nav/nav.xhtml"
                // becomes "OEBPS/nav/ch1.xhtml".
                navigationLists = (new NavigationDocumentParser()).parse(
                        new RelativeUriFilter(navigationUri), new InputSource(input));
            }
        }
        catch (IOException ignore) {
        }
        catch (SAXException ignore) {
        }
        finally {
            /* 例外発生時リソースリークすることのないようにInputStreamを確実に閉じる */
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                /* 途中でcloseに失敗した場合は握りつぶす */
            }
        }

        // Read and parse failures are swallowed above, leaving the list null, so every failure
        // ends as a zero-length array.
        if (navigationLists == null) {
            return new EpubNavigationList[0];
        }
        else {
            EpubNavigationList[] list = new EpubNavigationList[navigationLists.size()];
            navigationLists.toArray(list);
            return list;
        }
    }

    /**
     * コンテンツに対するフォールバックチェインに含まれるアイテム一覧を、
     * フォールバックの再優先のものを先頭として、優先度の高い順に返します。
     *
     * @param contentUri フォールバックチェインの調査対象となるアイテムのidref
     * @return フォールバックチェインに含まれるアイテム一覧（優先順位付き）。アイテムの一覧が取得できなかったときは長さ0の配列
     */
    public ManifestItem[] getFallbackChain(String contentUri) {
        // The argument is handed to the package document as an idref; a failed OPF open gives an
        // empty array.
        if (!openPackageDocument()) {
            return new ManifestItem[0];
        }
        Iterator<OpfItem> itemIter = mPackageDocument.getFallbackChain(contentUri);
        List<ManifestItem> result = new ArrayList<>();
        while(itemIter.hasNext()){
            OpfItem opfItem = itemIter.next();
            String id = opfItem.getId();
            // Path is the href resolved against the OPF; it is null for an item whose href cannot
            // be parsed or resolves to an invalid content path, while href keeps the raw
            // attribute.
            String path = toValidPathString(getItemFullPathUri(opfItem));
            String href = opfItem.getHref();
            String mediaType = opfItem.getMediaType();
            ManifestItemImpl item =new ManifestItemImpl(id, path, href, mediaType);
            result.add(item);
        }
        return result.toArray(new ManifestItem[result.size()]);
    }

    @Override
    public String[] getLanguages() {
        if (!openPackageDocument()) {
            return new String[0];
        }
        return mPackageDocument.getLanguages();
    }

    /**
     * NCX中のすべてのナビゲーションポイントをソート済みの順で返します。
     *
     * @return NCX中の全ナビゲーションポイント一覧。NCXの取得に失敗していれば要素数0の配列。
     */
    @NonNull
    @Override
    public NavPoint[] getNavPoints() {
        // openNcx fills mNcx on success; after a failure mNcx stays null and the next call tries
        // the NCX again.
        openNcx();

        if (mNcx == null) {
            return new NavPoint[0];
        }

        final Ncx.NcxNavPoint[] sortedNavPoints = mNcx.getSortedNavPoints();
        final NavPoint[] navPoints = new NavPoint[sortedNavPoints.length];
        // Copies the references into a new NavPoint[] of the same length; the NavPoint objects
        // themselves are shared with the Ncx.
        System.arraycopy(sortedNavPoints, 0, navPoints, 0, sortedNavPoints.length);
        return navPoints;
    }

    /**
     * EPUB 3 ナビゲーション文書ファイルのパスを返します。
     * <p>
     * EPUB 3 ナビゲーション文書ファイルが見つからない場合はnull。
     *
     * @return EPUB 3 ナビゲーションを含むファイルのパス。
     */
    @Override
    public String getNavigationDocumentPath() {
        // Null when no navigation document is declared or its resolved URI is not a valid content
        // path.
        URI uri = getNavigationDocumentUri();
        return toValidPathString(uri);
    }

    /**
     * EPUB 3 ナビゲーション文書ファイルのURIを返します。
     *
     * @return EPUB 3 ナビゲーション文書ファイルの {@link URI} 。
     *         ファイルが見つからなかった場合はnull。
     */
    public URI getNavigationDocumentUri() {
        if (!openPackageDocument()) {
            return null;
        }

        // The navigation item's href is resolved against the OPF path below.
        OpfPackageDocument.OpfItem item = mPackageDocument.getNavigationDocumentItem();
        if (item == null) {
            return null;
        }

        return getItemFullPathUri(item);
    }

    @Override
    public OpfPackageDocumentBase getOpfPackageDocument() {
        // The cached package document itself is returned, not a copy, so callers see and share its
        // state.
        if (!openPackageDocument()) {
            return null;
        }
        return mPackageDocument;
    }

    /**
     * ページ送り方向を返します。ない場合はnull。
     *
     * @return ページ送り方向を表す {@link PageProgressionDirection} 。取得できない場合はnull。
     */
    @Nullable
    @Override
    public PageProgressionDirection getPageProgressionDirection() {
        if (!openPackageDocument()) {
            return null;
        }

        return mPackageDocument.getPageProgressionDirection();
    }

    @Override
    public String getPath() {
        // URI.toString gives back the original string, so this is exactly the path passed to the
        // constructor.
        return mPackageDocumentPath.toString();
    }

    /**
     * リッチナビゲーションデータを含むファイルのパスを返します。
     * <p>
     * データが見つからなかった場合はnull。
     *
     * @return リッチナビゲーションデータを含むファイルのパス。
     */
    @Override
    public String getRichNavigationDocumentPath() {
        URI uri = getRichNavigationDocumentUri();
        return toValidPathString(uri);
    }

    /**
     * リッチナビゲーションデータを取得します。
     *
     * @return 取得されたリッチナビゲーションデータ。要素数0個以上の配列。取得できなかった場合は0要素の配列。
     */
    @NonNull
    @Override
    public RichNavigationItem[] getRichNavigationItems() {
        // Null covers a failed OPF open, no declared item and an invalid resolved path alike.
        String richNavigationDocumentPath = getRichNavigationDocumentPath();
        if (richNavigationDocumentPath == null) {
            return new RichNavigationItem[0];
        }

        List<RichNavigationItem> richNavigationItems = null;
        InputStream input = null;
        try {
            if ((input = mStreamOpener.openContent(richNavigationDocumentPath)) != null) {
                // The URI is looked up again for the filter base; it is non-null here because the
                // path above was non-null. Links inside the document resolve against its own
                // location.
                UriFilter filter = new RelativeUriFilter(getRichNavigationDocumentUri());
                // The document is parsed as JSON; JSON and I/O errors are swallowed and end as an
                // empty array.
                richNavigationItems = new MetadataParser(filter).parse(input);
            }
        } catch (IOException ignore) {
        } catch (JSONException ignore) {
        } finally {
            /* 例外発生時リソースリークすることのないようにInputStreamを確実に閉じる */
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                /* 途中でcloseに失敗した場合は握りつぶす */
            }
        }

        // A parsed but empty list and a failed parse give the same zero-length result.
        if (richNavigationItems != null && richNavigationItems.size() != 0) {
            final RichNavigationItem[] items = new RichNavigationItem[richNavigationItems.size()];
            richNavigationItems.toArray(items);
            return items;
        }

        return new RichNavigationItem[0];
    }

    /**
     * スパインのアイテムリストを取得します。
     *
     * @return スパインのアイテムリスト。取得できなかった場合は要素数0の配列。要素はOPF文書で指定された順に並びます。
     */
    @NonNull
    @Override
    public SpineItemRef[] getSpineList() {
        if (!openPackageDocument()) {
            return new SpineItemRef[0];
        }

        // Result has one entry per itemref, in OPF order.
        List<OpfItemRef> opfItemRefs = mPackageDocument.getSpineDefault();
        SpineItemRef[] result = new SpineItemRef[opfItemRefs.size()];

        int index = 0;
        for (OpfItemRef ref : opfItemRefs) {
            // The manifest item chosen through the itemref's fallback supplies the path and media
            // type, while id, idref, layout, linear flag and advertisement come from the itemref.
            OpfItem item = mPackageDocument.getFallbackItem(ref);
            String id = ref.getId();
            String idref = ref.getIdref();
            // This href is the resolved content path, not the raw manifest href, and is null if it
            // cannot be resolved.
            String href = getItemFullPath(item);
            String mediaType = item.getMediaType();
            SpreadLayoutSpec spreadLayoutSpec = ref.getSpreadLayoutSpec();
            boolean isLinear = ref.getIsLinear();
            DynamicAdvertisement dynamicAdvertisement = ref.getDynamicAdvertisement();
            // index++ runs before the argument index * 2 is evaluated, so slot 0 gets cfi index 2,
            // slot 1 gets 4 and slot 2 gets 6, i.e. the 1-based position times two.
            result[index++] = new SpineItemRefImpl(id, href, mediaType, spreadLayoutSpec,
                    index * 2, idref, isLinear, dynamicAdvertisement);
        }
        return result;
    }

    /**
     * スパインの始まりを表す index を返します。
     *
     * @return スパインの始まりを表す index
     */
    @Override
    public int getStartSpineIndex() {
        if (!openPackageDocument()) {
            return 0;
        }
        // Computed from the spine list; 0 when the OPF cannot be opened.
        return OpfPackageDocument.getStartSpineIndex(mPackageDocument.getSpineDefault());
    }

    /**
     * dc:titleエレメントの値を文字列の配列として返します。
     *
     * @return dc:titleの値の配列。dc:titleが見つからない、またはopfファイルの取得に失敗した場合は空配列
     */
    @NonNull
    @Override
    public String[] getTitles() {
        if (!openPackageDocument()) {
            return new String[0];
        }
        return mPackageDocument.getTitles();
    }

    /**
     * 必要な場合のみ遅延ロードでNCXコンテンツを開きます。
     * 複数回呼ばれた場合の対策や開けなかった場合にnullのまま処理を終えるため
     * この呼び出し結果がnullであることは期待されるという点には注意。
     */
    public void openNcx() {
        // Already parsed; NCX parsing happens at most once successfully per instance.
        if (mNcx != null)
            return;

        if (!openPackageDocument())
            return;

        // No toc reference in the OPF means there is no NCX to read, and mNcx stays null.
        OpfItemRef item = mPackageDocument.getToc();
        if (item == null)
            return;

        OpfItem ncxItem = mPackageDocument.getItem(item);
        if(ncxItem == null) {
            return;
        }
        // Set before the read, so it keeps the resolved path even if parsing below fails.
        mNcxFilePath = getItemFullPathUri(ncxItem);
        if (mNcxFilePath == null)
            return;

        InputStream ncxStream = null;
        try {
            // The decoded path is passed straight to the opener, without going through
            // toValidPathString.
            ncxStream = mStreamOpener.openContent(mNcxFilePath.getPath());
            if (ncxStream != null) {
                RelativeUriFilter filter = new RelativeUriFilter(mNcxFilePath);
                // Relative hrefs in the NCX resolve against the NCX file's own location.
                mNcx = (new NcxParser(filter)).parse(new InputSource(ncxStream));
            }
        }
        catch (IOException e) {
        }
        catch (SAXException e) {
        }
        finally {
            /* 例外発生時リソースリークすることのないようにInputStreamを確実に閉じる */
            try {
                if (ncxStream != null) {
                    ncxStream.close();
                }
            } catch (IOException e) {
                /* 途中でcloseに失敗した場合は握りつぶす */
            }
        }
    }

    /**
     * OPFファイルのコンテンツを開きます。
     *
     * {@see StreamOpener#openContent(String)}
     *
     * @return OPFコンテンツのInputStream（OPFが開けなかった場合は{@code null}）
     * @throws IOException 入出力エラーが発生した場合
     */
    @Nullable
    public InputStream openOebpsRootFile() throws IOException {
        // Uses the decoded path of the validated OPF URI; a null return means the opener had no
        // such entry.
        return mStreamOpener.openContent(mPackageDocumentPath.getPath());
    }

    /**
     * 必要な場合のみ遅延ロードでOPFコンテンツを開きます。
     * <p>
     * containerから{@link OpfPackageDocument}を{@link #mPackageDocument}にロードします。
     * 読み込みは一度だけ試み、失敗しても再試行しません。
     *
     * @return OPFコンテンツが正常に開けた場合は{@code true}、開けなかった場合は{@code false}
     *
     */
    public boolean openPackageDocument() {
        // After the first attempt, the cached outcome is returned without touching the opener
        // again.
        if (mPackageDocumentOpened) {
            return mPackageDocument != null;
        }

        // Set before any I/O so that a failure, including an IOException from parsing, is never
        // retried.
        mPackageDocumentOpened = true;
        try {
            InputStream packageDocument = openOebpsRootFile();
            if (packageDocument != null) {
                // Parsing happens inside the OpfPackageDocument constructor; if it throws
                // IOException the field stays null.
                mPackageDocument = new OpfPackageDocument(packageDocument);
            }
        } catch (IOException e) {
            /* 指定されたエントリーストリームが開けなかった。*/
        }

        return mPackageDocument != null;
    }

    /**
     * 目次の{@link EpubNavigationItem}の配列を返します。
     *
     * <p>種類が "toc" のナビゲーションリストから取得します。
     *
     * @return 目次の{@link EpubNavigationItem}の配列。見つからない場合は要素数0の配列
     */
    @NonNull
    @Override
    public EpubNavigationItem[] getNavigationItems() {
        // Exact type "toc"; the first list carrying that type is used.
        EpubNavigationList list = getEpubNavigationList("toc");
        if (list != null) {
            return list.getItems();
        }

        return new EpubNavigationItem[0];
    }

    /**
     * スパイン要素を表します。
     */
    protected class SpineItemRefImpl implements SpineItemRef {
        public final String mId;
        /**
         * Content path of the chosen fallback item, resolved against the OPF path; null when it
         * could not be resolved.
         */
        public final String mHref;
        public final String mMediaType;
        public final SpreadLayoutSpec mSpreadLayoutSpec;

        /**
         * スパイン内の位置（1始まり） * 2 の値。
         */
        public final int mCfiIndex;

        /**
         * コンテンツの{@link OpfItem}を参照するIdRef。
         * {@link #getIdRef()}も参照。
         */
        public final String mIdref;

        /**
         * スパイン要素のlinear属性値を表すフラグ。
         * {@link #isLinear()}も参照。
         */
        public final boolean mIsLinear;
        public final DynamicAdvertisement mDynamicAdvertisement;

        public SpineItemRefImpl(String id, String href, String mediaType,
                SpreadLayoutSpec spreadLayoutSpec, int cfiIndex, String idref, boolean linear,
                DynamicAdvertisement dynamicAdvertisement) {
            mId = id;
            mHref = href;
            mMediaType = mediaType;
            mSpreadLayoutSpec = spreadLayoutSpec;
            mCfiIndex = cfiIndex;
            mIdref = idref;
            mIsLinear = linear;
            mDynamicAdvertisement = dynamicAdvertisement;
        }

        @Override
        public int getCfiIndex() {
            return mCfiIndex;
        }

        @Override
        public DynamicAdvertisement getDynamicAdvertisement() {
            return mDynamicAdvertisement;
        }

        @Override
        public ManifestItem[] getFallbackChain() {
            // Recomputed from the outer publication on every call, so each call builds new
            // ManifestItem objects.
            return EpubPublicationImpl.this.getFallbackChain(mIdref);
        }

        @Override
        public String getHref() {
            return mHref;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getIdRef() {
            return mIdref;
        }

        @Override
        public ManifestItem getManifestItem() {
            /* スパイン要素のidと一致するidのアイテムをfallbackChain内から見つける */
            ManifestItem[] fallbackChain = getFallbackChain();
            // Compares each chain item's manifest id with this itemref's id attribute, not its
            // idref.
            for (ManifestItem item : fallbackChain) {
                if (item.getId().equals(mId)) {
                    return item;
                }
            }

            /* 見つからない場合は最有力のアイテムを返す */
            return fallbackChain[0];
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
        public boolean hasCircularFallbackChain() {
            // mPackageDocument is non-null here because spine items are only built after
            // openPackageDocument succeeded.
            return mPackageDocument.hasCircularFallbackChain(mIdref);
        }

        @Override
        public boolean isLinear() {
            return mIsLinear;
        }

        @Override
        public String getFallbackType() {
            // Always null in this implementation.
            return null;
        }

    }

    /**
     * 相対パスを絶対パスに変換してUri取得するフィルタクラス。
     * {@see UriFilter}
     */
    private static final class RelativeUriFilter implements UriFilter {

        /** ベースUri。解析済みのUri。 */
        public final URI mBaseUri;

        /**
         * コンストラクタ。
         * @param baseUri ベースとなる（解析済み）Uri。
         */
        public RelativeUriFilter(URI baseUri) {
            // Checked eagerly so filterWithKey can use the base without a null check.
            if (baseUri == null) {
                throw new NullPointerException();
            }
            mBaseUri = baseUri;
        }

        /**
         * 相対Uriを絶対Uriに変換する。
         * @param relativeUriString 変換する相対Uri文字列
         * @param key キー。現状は使用していない。
         * @return 絶対Uri変換結果
         */
        @Override
        public URI filterWithKey(String relativeUriString, String key) {

            // The key argument is never read; only the URI string decides the result.
            final URI relativeUri;
            try {
                relativeUri = new URI(relativeUriString);
            } catch (URISyntaxException e) {
                // URI変換失敗時はnullとしておく
                return null;
            }
            final String rawPath = relativeUri.getRawPath();
            // An empty reference means "this document". java.net.URI.resolve would drop the last
            // path segment, e.g. base "OEBPS/nav.xhtml" with "" would give "OEBPS/", so the base
            // is returned unchanged instead.
            if (rawPath != null && rawPath.length() == 0
                    && relativeUri.getScheme() == null && relativeUri.getRawAuthority() == null
                    && relativeUri.getRawQuery() == null && relativeUri.getRawFragment() == null) {
                return mBaseUri;
            }

            // Examples with base "OEBPS/nav.xhtml": "ch1.xhtml#p3" gives "OEBPS/ch1.xhtml#p3" and
            // "#sec2" gives "OEBPS/nav.xhtml#sec2".
            return mBaseUri.resolve(relativeUri);
        }

    }

    /**
     * マニフェスト要素を表します。
     */
    private static class ManifestItemImpl implements ManifestItem {
        public final String mId;
        /**
         * Resolved content path, null when the href could not be resolved; mHref keeps the raw
         * attribute value.
         */
        public final String mPath;
        public final String mHref;
        public final String mMediaType;

        /**
         * コンストラクタ。
         *
         * @param id        item要素のid属性値
         * @param path     コンテンツパス（OPFファイルのパスを基準にhrefを解決したもの）
         * @param href      item要素のhref属性値
         * @param mediaType item要素のmedia-type属性値
         */
        public ManifestItemImpl(String id, String path, String href, String mediaType) {
            super();
            mId = id;
            mPath = path;
            mHref = href;
            mMediaType = mediaType;
        }

        @Override
        public String getHref() {
            return mHref;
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
        public String getPath() {
            return mPath;
        }

        @Override
        public Object getFileLinkInfo() {
            // No link information is provided; always null.
            return null;
        }
    }

    /**
     * {@link RichNavigationItem}の実装クラス。
     */
    public static class RichNavigationItemImpl implements RichNavigationItem {

        public final String mTitle;
        public final List<String> mCreators;
        public final String mIdentifier;
        public final Uri mThumbnailUri;
        public final Uri mUri;

        /**
         * コンストラクタ。
         *
         * @param title 文字列 {@link #getTitle()}も参照
         * @param creators 文字列のリスト
         * @param identifier 文字列
         * @param thumbnailUri {@link URI}
         * @param uri {@link URI}
         *
         * @throws IllegalArgumentException 指定の引数がNullのとき
         */
        public RichNavigationItemImpl(String title, List<String> creators, String identifier, URI thumbnailUri, URI uri) {

            // Every argument is required; each is checked just before its field is set, and the
            // exception message names the missing one.
            if (title == null) {
                throw new IllegalArgumentException("title must be non-null");
            }
            mTitle = title;

            if (creators == null) {
                throw new IllegalArgumentException("creators must be non-null");
            }
            // Copied, so later changes to the caller's list do not change this item.
            mCreators = toUnmodifiableList(creators);

            if (identifier == null) {
                throw new IllegalArgumentException("identifier must be non-null");
            }
            mIdentifier = identifier;

            if (thumbnailUri == null) {
                throw new IllegalArgumentException("thumbnailUri must be non-null");
            }
            // Converted from java.net.URI to android.net.Uri through the ASCII form, so non-ASCII
            // characters arrive percent-encoded.
            mThumbnailUri = Uri.parse(thumbnailUri.toASCIIString());

            if (uri == null) {
                throw new IllegalArgumentException("uri must be non-null");
            }
            mUri = Uri.parse(uri.toASCIIString());
        }

        @NonNull
        @Override
        public String[] getCreators() {
            // A new array on each call; callers cannot change the stored list through it.
            final String[] creators = new String[mCreators.size()];
            return mCreators.toArray(creators);
        }

        @NonNull
        @Override
        public String getIdentifier() {
            return mIdentifier;
        }

        @NonNull
        @Override
        public Uri getThumbnailUri() {
            return mThumbnailUri;
        }

        @NonNull
        @Override
        public String getTitle() {
            return mTitle;
        }

        @NonNull
        @Override
        public Uri getUri() {
            return mUri;
        }

    }

    /**
     * {@link EpubNavigationList}の実装クラス。
     */
    public static final class EpubNavigationListImpl implements EpubNavigationList {
        public final String mHeading;
        public final List<? extends EpubNavigationItem> mItems;
        public final List<String> mTypes;

        /**
         * コンストラクタ。
         *
         * @param heading ナビゲーションのヘッダー {@link #getHeading()}も参照
         * @param items {@link EpubNavigationItem}のリスト
         * @param types 種別を指定する文字列
         */
        public EpubNavigationListImpl(String heading, List<? extends EpubNavigationItem> items, List<String> types) {
            // Heading may be null; null items or types become empty lists through
            // toUnmodifiableList.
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
            final EpubNavigationItem[] items = new EpubNavigationItem[mItems.size()];
            // A new array on each call, in the order the items were given.
            return mItems.toArray(items);
        }

        @NonNull
        @Override
        public String[] getTypes() {
            final String[] types = new String[mTypes.size()];
            return mTypes.toArray(types);
        }
    }

    /**
     * {@link EpubNavigationItem}の実装クラス。
     */
    public static class NavigationItemImpl implements EpubNavigationItem {

        public final String mCaption;

        public final Uri mUri;

        public final int mNestLevel;

        public final List<String> mTypes;

        /** このナビゲーション項目が非表示かどうか */
        public final boolean mIsHidden;

        /**
         * コンストラクタ。
         *
         * @param caption 文字列。null禁止。{@link #getCaption()}も参照
         * @param uri URI。nullの場合もある。
         * @param nestLevel ナビゲーションリストでレンダリングした時のインデントレベル。0以上。
         * @param types 種別を指定する文字列
         * @param isHidden {@link #isHidden()}も参照
         *
         * @throws NullPointerException captionがNullのとき
         * @throws IllegalArgumentException nestLevelが負のとき
         */
        public NavigationItemImpl(String caption, URI uri, int nestLevel, List<String> types, boolean isHidden) {

            // Both checks run before any field is set, so a rejected call leaves no partly built
            // object.
            if (caption == null) {
                throw new NullPointerException();
            }

            if (nestLevel < 0) {
                throw new IllegalArgumentException();
            }

            mCaption = caption;
            // A null uri is allowed and stays null; otherwise it is converted through its ASCII
            // form, as in RichNavigationItemImpl.
            mUri = uri == null ? null : Uri.parse(uri.toASCIIString());
            mNestLevel = nestLevel;
            // Null types become an empty list, so getTypes returns a zero-length array rather than
            // null.
            mTypes = toUnmodifiableList(types);
            mIsHidden = isHidden;
        }

        @NonNull
        @Override
        public String getCaption() {
            return mCaption;
        }

        @Override
        public int getNestLevel() {
            return mNestLevel;
        }

        @NonNull
        @Override
        public String[] getTypes() {
            final String[] types = new String[mTypes.size()];
            return mTypes.toArray(types);
        }

        @Nullable
        @Override
        public Uri getUri() {
            return mUri;
        }

        @Override
        public boolean isHidden() {
            return mIsHidden;
        }

    }

}

/*
 * Builds a fixed-layout book of pre-rendered page images from a JSON package configuration.
 * getPublication lazily creates the publication from the configuration path or preview id.
 * onCreateBook turns its spine into page items keyed by manifest path plus "/0.jpeg", filters
 * non-linear items by mode, and groups the rest into single or paired sheets by rendition spread,
 * page side and reading direction. Page sizes come from each item's file link info, and the shared
 * bitmap loader reads content through openContent and reports those sizes as pseudo sizes.
 */
package com.talbeza.bookreader.container;

import android.net.Uri;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.welvimex.android.chogazo.core.AbstractBitmapLoader;
import jp.welvimex.android.chogazo.core.AccessOrientation;
import jp.welvimex.android.chogazo.core.AccessScroll;
import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.Cfi;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.PageItem;
import jp.welvimex.android.chogazo.core.SheetItem;
import jp.welvimex.android.chogazo.core.SheetLayout;
import jp.welvimex.android.chogazo.core.epub.EpubCfi;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.mars.core.util.Size;
import lombok.SneakyThrows;

public abstract class AbstractPreRenderedContainer extends AbstractFixedLayoutContainer implements StreamOpener, EpubPublicationContainer {

    /**
     * Cached publication, built by getPublication. It stays null when reading the configuration
     * throws IOException, so each later call tries again; setConfigurationFilePath and
     * setPreviewId reset it to null.
     */
    @Nullable
    public EpubPublication mPublication;

    /**
     * Passed to the publication as its id and used to derive the default configuration file name;
     * when null, "configuration" is used instead.
     */
    public @Nullable String mPreviewId;

    /**
     * When set, this path is used as is instead of the name derived from the preview id.
     */
    public @Nullable String mConfigurationFilePath;

    /**
     * Read only when a book is built: non-linear spine items are dropped only in HIDDEN mode, and
     * any other mode keeps them as ordinary pages.
     */
    @NonNull
    public NonLinearSpineItemMode mNonLinearSpineItemMode = NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES;

    @NonNull
    public final AbstractBitmapLoader mLoader = new AbstractBitmapLoader() {
        @Nullable
        @Override
        public InputStream getInputStream(@NonNull String pageKey) throws IOException {
            // pageKey is a page item key, which is the manifest path with "/0.jpeg" appended.
            return openContent(pageKey);
        }

        @NonNull
        @Override
        @SneakyThrows
        public Size loadPseudoSize(@NonNull String pageKey) {
            // A GetSizeError is rethrown as it is. Any other CgvError is wrapped with the same
            // error code and the page key. The loader's method declares no error, so it passes
            // through unchecked, as errors of loadSize do.
            try {
                // The cast holds because onCreateBook always returns a PreRenderedBook.
                return ((PreRenderedBook)getBook()).getSize(pageKey);
            } catch(GetSizeError e) {
                throw e;
            } catch(CgvError e) {
                throw new GetSizeError(e.errorCode, pageKey, e);
            }
        }

        // Nothing to release here; the loader's caches are cleared by the container's close.
        @Override
        public void close() {
            // DO NOTHING
        }
    };

    public AbstractPreRenderedContainer() {
        super();
        // The base image cache size is set at construction, so it is in place before any page is
        // loaded.
        mLoader.setBaseImageCache(DEFAULT_BASE_IMAGE_CACHE_SIZE);
    }
    
    @CallSuper
    @Override
    public void close() {
        // Both caches are emptied on close; subclasses overriding close must call this one.
        mLoader.clearCache();
        mLoader.clearBaseImageCache();
    }
    
    @Nullable
    public String getConfigurationFilePath() {
        return mConfigurationFilePath;
    }

    /** {@inheritDoc} */
    @Override
    @NonNull
    public NonLinearSpineItemMode getNonLinearSpineItemMode() {
        return mNonLinearSpineItemMode;
    }

    @Nullable
    @Override
    public String getPreviewId() {
        return mPreviewId;
    }

    @NonNull
    @Override
    public Book onCreateBook() throws CgvError {
        // May build the publication now; null means the configuration could not be read.
        final EpubPublication publication = getPublication();

        if (publication == null) {
            // Error code 1010 is raised for a missing publication, and 1007 for an empty spine.
            throw new CgvError(1010, null);
        }

        final SpineItemRef[] spineItemRefs = publication.getSpineList();
        if (spineItemRefs.length == 0) {
            // ページがない場合
            throw new CgvError(1007, null);
        }

        // The instance initializer builds every page item eagerly, so creating the book fails with
        // error 3002 when filtering leaves no page, for example when every spine item is
        // non-linear and the mode is HIDDEN.
        return new PreRenderedBook() {
            // Spine items kept after filtering, in spine order; they define the page count, the
            // index-to-key mapping and the order of sheets.
            public final ArrayList<OpfPageItem> mLinearFilteredSpineItems = new ArrayList<>();
            // Every spine item by key, hidden ones included, so getSize still answers for them. If
            // two spine items share a manifest path, the later one replaces the earlier.
            public final HashMap<String, OpfPageItem> mPageItems = new HashMap<>();

            {
                createLinearFilteredSpineItems(spineItemRefs);

                if (mLinearFilteredSpineItems.isEmpty()) {
                    throw new CgvError(3002, null);
                }
            }

            @NonNull
            private ArrayList<SheetItem> createBookItemList() {
                ArrayList<SheetItem> allSheetItems = new ArrayList<>();

                OpfPackageDocumentBase opfPackageDocument = publication.getOpfPackageDocument();
                // Without a package document, the global spread is treated as UNDEFINED, so AUTO
                // items fall back to their own page side.
                SpreadLayoutSpec.RenditionSpread globalRenditionSpread = opfPackageDocument != null ? opfPackageDocument.getGlobalRenditionSpread() : SpreadLayoutSpec.RenditionSpread.UNDEFINED;

                // 見開きの右側として保留中のPageItem
                OpfPageItem lastRightPageItem = null;

                // 見開きの左側として保留中のPageItem
                OpfPageItem lastLeftPageItem = null;

                int allSheetItemIndex = 0;

                for (OpfPageItem nextPageItem : mLinearFilteredSpineItems) {
                    SpreadLayoutSpec.PageSide nextPageSide = null;
                    SpineItemRef ref = nextPageItem.getSpineItemRef();

                    SpreadLayoutSpec.RenditionSpread currentRendition = ref.getSpreadLayoutSpec().getRenditionSpread();

                    // rightとleftの決定
                    if(currentRendition == SpreadLayoutSpec.RenditionSpread.AUTO) {
                        // An AUTO item is centered only when the global spread is NONE or
                        // PORTRAIT; otherwise its declared page side is used.
                        if((SpreadLayoutSpec.RenditionSpread.NONE == globalRenditionSpread) || (SpreadLayoutSpec.RenditionSpread.PORTRAIT == globalRenditionSpread)) {
                            nextPageSide = SpreadLayoutSpec.PageSide.CENTER;
                        } else {
                            nextPageSide = ref.getSpreadLayoutSpec().getPageSide();
                        }
                    } else if((currentRendition == SpreadLayoutSpec.RenditionSpread.NONE) || (currentRendition == SpreadLayoutSpec.RenditionSpread.PORTRAIT)) {
                        // NONEかPORTRAITの場合はモードに関わらず中央に表示させる
                        nextPageSide = SpreadLayoutSpec.PageSide.CENTER;
                    } else {
                        nextPageSide = ref.getSpreadLayoutSpec().getPageSide();
                    }

                    // A DEFAULT side is replaced by the book's default layout when one exists;
                    // otherwise it stays DEFAULT and is buffered by reading direction below.
                    SheetLayout defaultSheetLayout = getDefaultLayout();
                    if (nextPageSide == SpreadLayoutSpec.PageSide.DEFAULT && defaultSheetLayout != null) {
                        switch (defaultSheetLayout) {
                            case CENTER:
                                nextPageSide = SpreadLayoutSpec.PageSide.CENTER;
                                break;
                            case LEFT:
                                nextPageSide = SpreadLayoutSpec.PageSide.LEFT;
                                break;
                            case RIGHT:
                                nextPageSide = SpreadLayoutSpec.PageSide.RIGHT;
                                break;
                        }
                    }

                    // 単独or見開きの決定
                    switch (nextPageSide) {
                        case RIGHT:
                            // Left to right, a right page completes the pending left page. Right
                            // to left, any pending right page is flushed alone, and this page is
                            // held to wait for a left partner.
                            if (!isRtl()) {
                                allSheetItemIndex = addSheetItem(allSheetItems, lastLeftPageItem, nextPageItem, allSheetItemIndex);
                                lastLeftPageItem = null;
                            } else {
                                allSheetItemIndex = addSheetItem(allSheetItems, null, lastRightPageItem, allSheetItemIndex);
                                lastRightPageItem = nextPageItem;
                            }
                            break;
                        case LEFT:
                            // Left to right, a pending left page is flushed alone and this page
                            // becomes the new pending left. Right to left, this page pairs with
                            // the pending right page.
                            if (!isRtl()) {
                                allSheetItemIndex = addSheetItem(allSheetItems, lastLeftPageItem, null, allSheetItemIndex);
                                lastLeftPageItem = nextPageItem;
                            } else {
                                // rtl
                                allSheetItemIndex = addSheetItem(allSheetItems, nextPageItem, lastRightPageItem, allSheetItemIndex);
                                lastRightPageItem = null;
                            }
                            break;
                        case CENTER:
                            // 保留中のページを追加してから中央ページを単独で追加
                            allSheetItemIndex = addSheetItem(allSheetItems, nextPageItem,
                                    addSheetItem(allSheetItems, lastLeftPageItem, lastRightPageItem, allSheetItemIndex),
                                    getAccessScroll(ref), getAccessOrientation(ref));

                            // Both slots are cleared because the inner call has already consumed
                            // them.
                            lastLeftPageItem = null;
                            lastRightPageItem = null;
                            break;
                        case DEFAULT:
                            // 断定不可。ページ送り方向に従って一旦溜める
                            if (!isRtl()) {
                                // Left to right, pages fill left then right and are flushed when a
                                // third arrives: for DEFAULT pages A, B, C, A goes left, B goes
                                // right, then C flushes (A, B) and becomes the new left.
                                if (lastRightPageItem != null) {
                                    allSheetItemIndex = addSheetItem(allSheetItems, lastLeftPageItem, lastRightPageItem, allSheetItemIndex);
                                    lastLeftPageItem = nextPageItem;
                                    lastRightPageItem = null;
                                } else if (lastLeftPageItem != null) {
                                    lastRightPageItem = nextPageItem;
                                } else {
                                    lastLeftPageItem = nextPageItem;
                                }
                            } else {
                                // Right to left, the order is mirrored: A goes right, B goes left,
                                // then C flushes (B, A) and becomes the new right.
                                if (lastLeftPageItem != null) {
                                    allSheetItemIndex = addSheetItem(allSheetItems, lastLeftPageItem, lastRightPageItem, allSheetItemIndex);
                                    lastRightPageItem = nextPageItem;
                                    lastLeftPageItem = null;
                                } else if (lastRightPageItem == null) {
                                    lastRightPageItem = nextPageItem;
                                } else {
                                    lastLeftPageItem = nextPageItem;
                                }
                            }
                            break;
                    }
                }

                // 溜まっているsheetItemsを追加
                addSheetItem(allSheetItems, lastLeftPageItem, lastRightPageItem, allSheetItemIndex);

                return allSheetItems;
            }

            // The CFI index is the item's position in the full spine, so filtered lists keep their
            // original spine positions.
            private void createLinearFilteredSpineItems(@NonNull SpineItemRef[] spineItemRefs) {
                for (int i = 0; i < spineItemRefs.length; ++i) {
                    SpineItemRef spineItemRef = spineItemRefs[i];
                    final OpfPageItem pageItem = createPageItem(spineItemRef, i);
                    mPageItems.put(pageItem.getKey(), pageItem);

                    // Every item is put in mPageItems, but only linear items, or all items when
                    // the mode is not HIDDEN, become pages.
                    if (spineItemRef.isLinear() || mNonLinearSpineItemMode != NonLinearSpineItemMode.HIDDEN) {
                        mLinearFilteredSpineItems.add(pageItem);
                    }
                }
            }

            @NonNull
            private OpfPageItem createPageItem(@NonNull final SpineItemRef spineItemRef, final int spineIndex) {
                final ManifestItem manifestItem = spineItemRef.getManifestItem();

                return new OpfPageItem() {
                    public static final String DEFAULT_FILE_NAME = "/0.jpeg";
                    public final SpineItemRef mSpineItemRef = spineItemRef;
                    public final Cfi mCfi = new EpubCfi(spineIndex);
                    // Built on first request; a null result is not stored, so the build is
                    // attempted again on the next call.
                    public ClickableMap mClickableMap;

                    @Nullable
                    private ClickableMap createClickableMap() {
                        Object fileLinkInfoObject = manifestItem.getFileLinkInfo();
                        // Only JSON file link info carries links; anything else gives no map.
                        if (!(fileLinkInfoObject instanceof OpfPackageDocumentJson.FileLinkInfo)) {
                            return null;
                        }

                        // ClickableMapの座標を実際の画像サイズに合わせて変換する
                        final float ratio;

                        try {
                            Size pseudoSize = getSize(getKey());
                            Size imageSize = mLoader.loadSize(getKey());
                            // Without a loadable image size the ratio cannot be found, so no map
                            // is built; a GetSizeError from either size lookup has the same
                            // result.
                            if(imageSize == null) {
                                return null;
                            }
                            ratio = (float) imageSize.width / pseudoSize.width;
                        } catch (GetSizeError e) {
                            return null;
                        }

                        // オブジェクト生成
                        ClickableMap map = new ClickableMap();
                        OpfPackageDocumentJson.FileLinkInfo fileLinkInfo = (OpfPackageDocumentJson.FileLinkInfo)fileLinkInfoObject;
                        for(OpfPackageDocumentJson.PageLinkInfoItem item: fileLinkInfo.getPageLinkInfoList().getPageLinkInfoList()) {
                            for(OpfPackageDocumentJson.ListItem listItem: item.getListItems()) {
                                // A link whose processing throws IllegalArgumentException is
                                // skipped, and the remaining links are still added.
                                try{
                                    URI uri = listItem.getUri();
                                    String uriStr = uri.toASCIIString();
                                    ClickableMap.Anchor anchor = null;
                                    // Absolute URIs become Uri targets; relative ones are kept as
                                    // string targets.
                                    if(uri.isAbsolute()) {
                                        // 絶対URI
                                        anchor = new ClickableMap.Anchor(null, Uri.parse(uriStr));
                                    } else {
                                        anchor = new ClickableMap.Anchor(uriStr, null);
                                    }
                                    // アンカーに矩形情報を追加
                                    Rectangle rect = listItem.getRect();
                                    // A link parsed without "Rect" has no area to tap.
                                    if (rect == null) {
                                        continue;
                                    }
                                    // Converts edge coordinates into origin plus width and height,
                                    // all scaled by the ratio.
                                    anchor.addRect(rect.left * ratio, rect.top * ratio,
                                            (rect.right - rect.left) * ratio, (rect.bottom - rect.top) * ratio);
                                    map.addAnchor(anchor);
                                }catch(IllegalArgumentException e) {
                                    // nop
                                }
                            }
                        }

                        return map;
                    }

                    @NonNull
                    @Override
                    public String getKey() {
                        // 「/0.jpeg」というファイル名を付与してキーを生成
                        return manifestItem.getPath() + DEFAULT_FILE_NAME;
                    }

                    @NonNull
                    @Override
                    public String getLocation() {
                        return manifestItem.getPath();
                    }

                    @NonNull
                    @Override
                    public Cfi getCfi() {
                        return mCfi;
                    }

                    @Nullable
                    @Override
                    public ClickableMap getClickableMap() {
                        if(mClickableMap == null) {
                            mClickableMap = createClickableMap();
                        }
                        return mClickableMap;
                    }

                    @NonNull
                    @Override
                    public SpineItemRef getSpineItemRef() {
                        return mSpineItemRef;
                    }
                };
            }

            @NonNull
            private AccessOrientation getAccessOrientation(@NonNull SpineItemRef ref) {
                // Maps the spread spec's orientation to the viewer's enum; any value not listed
                // falls back to BOTH.
                switch(ref.getSpreadLayoutSpec().getAccessOrientation()) {
                    case BOTH:
                    default:
                        return AccessOrientation.BOTH;
                    case LANDSCAPE:
                        return AccessOrientation.LANDSCAPE;
                    case PORTRAIT:
                        return AccessOrientation.PORTRAIT;
                }
            }

            @NonNull
            private AccessScroll getAccessScroll(@NonNull SpineItemRef ref) {
                // Any scroll value not listed falls back to NONE.
                switch(ref.getSpreadLayoutSpec().getAccessScroll()) {
                    case NONE:
                    default:
                        return AccessScroll.NONE;
                    case HORIZONTAL:
                        return AccessScroll.HORIZONTAL;
                    case VERTICAL:
                        return AccessScroll.VERTICAL;
                    case BOTH:
                        return AccessScroll.BOTH;
                }
            }

            @NonNull
            @Override
            public List<SheetItem> createSheetItems() {
                // The full sheet list is rebuilt on each call, and only a view of the reading
                // range is returned; the begin and end indexes must lie within that list, or
                // subList throws.
                return createBookItemList().subList(getReadingBeginIndex(), getReadingEndIndex());
            }

            @Override
            public int getPageCount() {
                // Counts filtered pages, not sheets; a spread of two pages counts as two.
                return mLinearFilteredSpineItems.size();
            }

            @Override
            public boolean isRtl() {
                return (publication.getPageProgressionDirection() == PageProgressionDirection.RIGHT_TO_LEFT);
            }

            @Nullable
            @Override
            public String getKey(int index) {
                // Indexes outside the filtered list give null rather than an exception.
                return (index >= 0 && index < getPageCount()) ? mLinearFilteredSpineItems.get(index).getKey() : null;
            }

            @NonNull
            @Override
            public Size getSize(@NonNull String key) throws GetSizeError {
                // The size is the width and height of the first page-link item's size rectangle;
                // for example, left 0, right 1200, top 0, bottom 1600 gives 1200 by 1600. An
                // unknown key, non-JSON link info and an empty list all raise error code 1010.
                OpfPageItem item = mPageItems.get(key);
                if (item == null) {
                    throw new GetSizeError(1010, key);
                }

                Object fileLinkInfoObject = item.getSpineItemRef().getManifestItem().getFileLinkInfo();
                if(!(fileLinkInfoObject instanceof OpfPackageDocumentJson.FileLinkInfo)) {
                    throw new GetSizeError(1010, key);
                }
                OpfPackageDocumentJson.FileLinkInfo fileLinkInfo = (OpfPackageDocumentJson.FileLinkInfo)fileLinkInfoObject;

                ArrayList<OpfPackageDocumentJson.PageLinkInfoItem> pageLinkInfoItems = fileLinkInfo.getPageLinkInfoList().getPageLinkInfoList();
                if(pageLinkInfoItems.isEmpty()) {
                    throw new GetSizeError(1010, key);
                }

                Rectangle rect = pageLinkInfoItems.get(0).getSize();
                return new Size(rect.right - rect.left, rect.bottom - rect.top);
            }

            @NonNull
            @Override
            public BitmapLoader getLoader() {
                return mLoader;
            }
        };
    }

    public void setConfigurationFilePath(@Nullable String filePath) {
        // Only the publication is dropped here; a book that is already built is kept until it is
        // cleared elsewhere.
        mConfigurationFilePath = filePath;
        mPublication = null;
    }

    /** {@inheritDoc} */
    @Override
    public void setNonLinearSpineItemMode(@NonNull NonLinearSpineItemMode mode) {
        // The book is cleared so the filtering runs again with the new mode; the publication is
        // kept.
        mNonLinearSpineItemMode = mode;
        clearBook();
    }

    @Override
    public void setPreviewId(@Nullable String id) {
        // A new id can change both the derived configuration path and the publication id, so both
        // the publication and the book are dropped.
        mPreviewId = id;
        mPublication = null;
        clearBook();
    }

    @Nullable
    @Override
    public EpubPublication getPublication() {
        // The derived path is "<id>_pack.json": the preview id "abc" gives "abc_pack.json", and no
        // id gives "configuration_pack.json". An explicit configuration path takes priority over
        // both.
        if (mPublication == null) {
            // configurationFilePathが無い場合、previewIDから決める。
            final String previewID = mPreviewId != null ? mPreviewId : "configuration";
            final String configurationFilePath = mConfigurationFilePath != null ? mConfigurationFilePath : previewID + "_pack.json";
            mPublication = null;

            try {
                // Publicationを生成
                mPublication = new EpubPublicationJsonImpl(this, previewID, configurationFilePath);
            }catch (IOException e) {
                // noop
            }
        }
        return mPublication;
    }

    /**
     * A page item that also exposes its spine item, which the sheet builder and getSize read
     * spread specs and file link info from.
     */
    private interface OpfPageItem extends PageItem {
        /**
         * SpineItemRefの取得
         * @return SpineItemRef
         */
        @NonNull
        SpineItemRef getSpineItemRef();
    }

    /**
     * Adds the pseudo-size lookup that the loader's loadPseudoSize reaches through getBook.
     */
    private abstract class PreRenderedBook extends Book {
        @NonNull
        public abstract Size getSize(@NonNull String key) throws GetSizeError;
    }
}

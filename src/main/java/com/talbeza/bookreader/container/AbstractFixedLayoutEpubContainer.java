/*
 * Builds a fixed-layout EPUB Book from content that the concrete subclass serves through
 * openContent. Metadata queries such as the ID list, publications, preview ID, root file index and
 * non-linear mode are delegated to an inner reflowable container, whose content reads also come
 * back to this object's openContent. The Chogazo loader reads files through mEpubStreamOpener,
 * which wraps this object and is also handed the OPF customizer. Changing the preview ID or the
 * non-linear mode clears the cached Book, so the next getBook builds a new one with the new
 * parameters.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.CallSuper;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.epub.AbstractEpubLoader;
import jp.welvimex.android.chogazo.core.epub.EpubBook;
import jp.welvimex.android.chogazo.core.epub.EpubBookParams;
import jp.welvimex.android.chogazo.core.error.CgvError;

/**
 * FixedレイアウトなEPUBコンテナーの基底クラス。
 * <p>
 * このクラスは{@link Book}オブジェクトの作り方を定義する。
 * </p>
 */
public abstract class AbstractFixedLayoutEpubContainer extends AbstractFixedLayoutContainer implements OcfAbstractContainer,
        StreamOpener {

    /** 内部のリフローEPUBコンテナー。 */
    public final AbstractReflowableEpubContainer mInternalContainer = new AbstractReflowableEpubContainer() {
        // The inner container is closed by doing nothing; this class's close clears the loader
        // caches instead.
        @Override
        public void close() {
            // do nothing.
        }

        @Override
        public long getContentSize(@NonNull String path) {
            // Content sizes are not available through the inner container, so any inner path that
            // asks for one throws.
            throw new UnsupportedOperationException();
        }

        @Override
        @NonNull
        public InputStream openContent(@NonNull String path) throws IOException {
            return AbstractFixedLayoutEpubContainer.this.openContent(path);
        }
    };

    /** Chogazoの{@link EpubBook}のためのストリームオープナ。 */
    public final EpubStreamOpener mEpubStreamOpener = new EpubStreamOpener(this);

    /** 「ノンリニア」扱いのスパインアイテムの扱い方。 */
    public EpubBook.NonLinearSpineItemMode mNonLinearSpineItemMode = EpubBook.NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES;

    /**
     * OPFをカスタマイズするクラス。
     */
    public OpfCustomizer mOpfCustomizer = null;

    /** Chogazoのローダ。 */
    public final AbstractEpubLoader mLoader = new AbstractEpubLoader() {
        @Nullable
        @Override
        public InputStream getInputStream(@NonNull String path) throws IOException {
            // Reads go through mEpubStreamOpener rather than straight to openContent;
            // setOpfCustomizer hands the customizer to that opener.
            return mEpubStreamOpener.openContent(path);
        }

        @Override
        public void close() {
        }
    };

    public AbstractFixedLayoutEpubContainer() {
        // The base image cache size comes from the shared constant in
        // AbstractFixedLayoutContainer.
        mLoader.setBaseImageCache(DEFAULT_BASE_IMAGE_CACHE_SIZE);
    }

    @Override
    @CallSuper
    public void close() throws IOException {
        // Subclasses overriding close must call this (@CallSuper) so that both loader caches are
        // released.
        mLoader.clearCache();
        mLoader.clearBaseImageCache();
    }

    @Override
    @NonNull
    public String[] getIdList() {
        return mInternalContainer.getIdList();
    }

    @Override
    @NonNull
    public NonLinearSpineItemMode getNonLinearSpineItemMode() {
        return mInternalContainer.getNonLinearSpineItemMode();
    }

    @Nullable
    public OpfCustomizer getOpfCustomizer() {
        return mOpfCustomizer;
    }

    @Nullable
    @Override
    public EpubPublication getPublication() {
        return mInternalContainer.getPublication();
    }

    @Nullable
    @Override
    public EpubPublication getPublication(@NonNull String id) {
        return mInternalContainer.getPublication(id);
    }

    @Nullable
    @Override
    public String getPreviewId() {
        return mInternalContainer.getPreviewId();
    }

    @NonNull
    @Override
    public EpubPublication[] getPublications() {
        return mInternalContainer.getPublications();
    }

    @IntRange(from = -1)
    public int getRootFileIndex() {
        return mInternalContainer.getRootFileIndex();
    }

    @NonNull
    @Override
    public Book onCreateBook() throws CgvError {
        int rootFileIndex = getRootFileIndex();
        // A negative index such as -1 means no root file was resolved; getBook then throws, mBook
        // stays null, and the next getBook call tries again.
        if (rootFileIndex < 0) {
            throw new CgvError(3001, null);
        }
        EpubBookParams params = new EpubBookParams.Builder()
                .setRenditionIndex(rootFileIndex)
                .setNonLinearSpineItemMode(mNonLinearSpineItemMode)
                .build();
        // Both shouldThrow hooks return false, so the book is built without the library raising
        // errors for those two conditions.
        return new EpubBook(mLoader, params) {
            @Override
            public boolean shouldThrowNavigationBroken() {
                return false;
            }

            @Override
            public boolean shouldThrowSpineItemNotFound() {
                return false;
            }
        };
    }

    @Override
    public void setNonLinearSpineItemMode(@NonNull NonLinearSpineItemMode mode) {
        // Maps the container's enum onto the library's enum; any value other than HIDDEN falls
        // through to SHOWN_AS_NORMAL_PAGES.
        switch (mode) {
            case SHOWN_AS_NORMAL_PAGES:
            default:
                mNonLinearSpineItemMode = EpubBook.NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES;
                break;
            case HIDDEN:
                mNonLinearSpineItemMode = EpubBook.NonLinearSpineItemMode.HIDDEN;
                break;
        }
        mInternalContainer.setNonLinearSpineItemMode(mode);
        // The mode is fixed into EpubBookParams when the book is created, so the cached book must
        // be dropped for the change to take effect.
        clearBook();
    }

    public void setOpfCustomizer(@Nullable OpfCustomizer opfCustomizer) {
        mOpfCustomizer = opfCustomizer;
        mEpubStreamOpener.setOpfCustomizer(opfCustomizer);
    }

    @Override
    public void setPreviewId(@Nullable String previewId) {
        mInternalContainer.setPreviewId(previewId);
        // Drops the cached book, so the next getBook reads the root file index from the inner
        // container again.
        clearBook();
    }
}

/*
 * Shows each entry of a fixed path list as an image page, reading the bytes through the subclass's
 * openContent. The Book is built on the first getBook using the stored direction and cover layout,
 * so settings made before then are applied when the book is created.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.chogazo.core.AbstractBitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.imagelist.ImageListBook;

/**
 * {@link ImageListBook}を含み、
 * レイアウト設定が可能なコンテナークラスの基底クラス。
 * <p>
 * このコンテナーは指定されたパスリストに含まれるファイルを画像として表示する。
 * {@link #getPathList()}からパスリストを取得できる。
 * </p>
 */
public abstract class AbstractImageListContainer extends AbstractArrangeableContainer implements StreamOpener {
    /** 本の内部にあるファイルのパスリスト。 */
    @NonNull
    public final String[] mPathList;

    /** 画像を読み込むためのローダ。 */
    public final AbstractBitmapLoader mLoader;

    public AbstractImageListContainer(@NonNull String[] pathList) {
        if (pathList == null) {
            throw new NullPointerException();
        }
        // The array reference is stored as given, and getPathList returns that same reference.
        mPathList = pathList;

        mLoader = new AbstractBitmapLoader() {
            @Nullable
            @Override
            public InputStream getInputStream(@NonNull String path) throws IOException {
                // Every image load goes through the subclass's StreamOpener implementation.
                return AbstractImageListContainer.this.openContent(path);
            }

            @Override
            public void close() {
            }
        };
        mLoader.setBaseImageCache(DEFAULT_BASE_IMAGE_CACHE_SIZE);
    }

    @CallSuper
    @Override
    public void close() throws IOException {
        // Subclasses must call this so that both loader caches are released.
        mLoader.clearCache();
        mLoader.clearBaseImageCache();
    }

    @NonNull
    public String[] getPathList() {
        return mPathList;
    }

    @NonNull
    @Override
    public Book onCreateBook() throws CgvError {
        Book book = new ImageListBook(mLoader, mPathList);
        // The right-to-left flag is set first, because convertSheetLayout on the next line reads
        // book.isRtl() for a DEFAULT cover layout.
        book.setRtl(getPageProgressionDirection() == PageProgressionDirection.RIGHT_TO_LEFT);
        book.setCoverLayout(convertSheetLayout(getCoverPageLayout(), book.isRtl()));
        return book;
    }
}

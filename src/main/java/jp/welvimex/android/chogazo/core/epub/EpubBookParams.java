/*
 * Holds the options for opening an EPUB book: which rendition to use and how non-linear spine
 * items are treated. The nested Builder starts from defaults (rendition 0, non-linear items shown
 * as normal pages) and checks each setter's argument. build() copies the builder's current values
 * into a new instance, so the builder can be changed and reused without affecting params it
 * already produced.
 */
package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public class EpubBookParams {
    public int renditionIndex;
    public EpubBook.NonLinearSpineItemMode nonLinearSpineItemMode;

    public EpubBookParams() {
    }

    @NonNull
    public EpubBook.NonLinearSpineItemMode getNonLinearSpineItemMode() {
        return nonLinearSpineItemMode;
    }

    public int getRenditionIndex() {
        return renditionIndex;
    }

    public static class Builder {
        public int renditionIndex = 0;
        public EpubBook.NonLinearSpineItemMode nonLinearSpineItemMode = EpubBook.NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES;

        /**
         * レンディションインデックスを設定します。
         * @param renditionIndex 0以上の整数
         */
        @NonNull
        public Builder setRenditionIndex(@IntRange(from = 0) int renditionIndex) {
            // @IntRange is only a lint hint and does not stop a negative value at runtime, so this
            // check rejects it instead.
            if (renditionIndex < 0) {
                throw new IllegalArgumentException("rendition index: " + renditionIndex);
            }
            this.renditionIndex = renditionIndex;
            return this;
        }

        /**
         * EPUBに非リニアスパインアイテムが含まれている場合の扱い方を設定します。
         */
        @NonNull
        public Builder setNonLinearSpineItemMode(@NonNull EpubBook.NonLinearSpineItemMode mode) {
            // @NonNull is not enforced at runtime, so a null mode is caught here rather than later
            // when the params are used.
            if (mode == null) {
                throw new IllegalArgumentException("mode is null");
            }
            this.nonLinearSpineItemMode = mode;
            return this;
        }

        @NonNull
        public EpubBookParams build() {
            // The values are copied into a fresh instance, so setter calls made after build()
            // leave earlier results unchanged.
            EpubBookParams params = new EpubBookParams();
            params.renditionIndex = renditionIndex;
            params.nonLinearSpineItemMode = nonLinearSpineItemMode;
            return params;
        }
    }
}

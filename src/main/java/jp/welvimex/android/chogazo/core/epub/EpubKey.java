/*
 * Encodes the locations that identify one EPUB page as a single string, and reads values back out
 * of such strings. Builder collects optional XHTML, image and PDF paths plus a viewport size, and
 * writes each present value behind its own "//NAME:" marker. The static extractors find a marker
 * and return the text up to the next "//". Because "//" separates segments, a value that itself
 * contains "//" comes back cut short.
 */
package jp.welvimex.android.chogazo.core.epub;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.mars.core.util.Size;

/**
 * EPUBキークラス
 */
public class EpubKey {
    /**
     * Mutable holder: the chained setters fill its public fields, and only build() reads them. A
     * null or empty field leaves its segment out of the key.
     */
    static class Builder {
        public String xhtml;
        public String image;
        public String pdf;
        public Size viewportSize;

        /**
         * コンストラクタ
         */
        public Builder() {
        }

        /**
         * 画像ファイルのパスをアプリ内指定で設定します。<br>
         *
         * @param image 画像ファイルのアプリ内パス。無い時はnull
         * @return このオブジェクト(method chain用)
         */
        @NonNull
        public Builder setImage(@Nullable String image) {
            this.image = image;
            return this;
        }

        /**
         * PDFファイルのパスをアプリ内指定で設定します。<br>
         *
         * @param pdf PDFファイルのアプリ内パス。無い時はnull
         * @return このオブジェクト(method chain用)
         */
        @NonNull
        public Builder setPdf(@Nullable String pdf) {
            this.pdf = pdf;
            return this;
        }

        /**
         * Xhtmlファイルのパスをアプリ内指定で設定します。<br>
         *
         * @param xhtml Xhtmlファイルのアプリ内パス。無い時はnull
         * @return このオブジェクト(method chain用)
         */
        @NonNull
        public Builder setXhtml(@Nullable String xhtml) {
            this.xhtml = xhtml;
            return this;
        }

        /**
         * ビューポートのサイズを設定します。<br>
         *
         * @param viewportSize ビューポートサイズ
         * @return このオブジェクト(method chain用)
         */
        @NonNull
        public Builder setViewportSize(@Nullable Size viewportSize) {
            this.viewportSize = viewportSize;
            return this;
        }

        /**
         * 新しいEPUBキーを構築します。<br>
         * imageかpdfのどちらかは必須です。<br>
         *
         * @return 新しいEPUBキー
         *
         * @exception IllegalStateException setImage(), setPdf()の両方ともnullの場合
         */
        @NonNull
        public String build() {
            // At least one of image or pdf must be non-null. The check is on null only, so an
            // empty string passes here but adds no segment below.
            if (image == null && pdf == null) {
                throw new IllegalStateException();
            }

            // Segments are always written in the order XHTML, IMAGE, PDF, VIEWPORT_SIZE. For
            // example, xhtml "OEBPS/p1.xhtml", image "OEBPS/img/p1.jpg" and a 600x800 viewport
            // give "//XHTML:OEBPS/p1.xhtml//IMAGE:OEBPS/img/p1.jpg//VIEWPORT_SIZE:600,800".
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(xhtml)) {
                sb.append("//XHTML:");
                sb.append(xhtml);
            }
            if (!TextUtils.isEmpty(image)) {
                sb.append("//IMAGE:");
                sb.append(image);
            }
            if (!TextUtils.isEmpty(pdf)) {
                sb.append("//PDF:");
                sb.append(pdf);
            }
            if (viewportSize != null) {
                sb.append("//VIEWPORT_SIZE:");
                sb.append(viewportSize.width);
                sb.append(',');
                sb.append(viewportSize.height);
            }

            return sb.toString();
        }
    }

    /**
     * EPUBキーからエラーキー情報を取り出します。
     *
     * @param epubKey EPUBキー
     *
     * @return エラーキー情報 情報が無い(エラーでは無い)と判断されたらnullを返す。
     */
    @Nullable
    public static ErrorKeyInfo parseErrorKey(@NonNull String epubKey) {
        // Null means the key has no "//ERROR:" segment. Otherwise the segment text is parsed by
        // the ErrorKeyInfo constructor.
        String errorKey = extractValue(epubKey, "//ERROR:");
        if (errorKey != null) {
            return new ErrorKeyInfo(errorKey);
        }

        return null;
    }

    /**
     * EPUBキーから画像リンクを抽出します。
     *
     * @param epubKey EPUBキー
     *
     * @return 画像リンク、無い時はnull
     */
    @Nullable
    public static String extractImage(@NonNull String epubKey) {
        return extractValue(epubKey, "//IMAGE:");
    }

    /**
     * EPUBキーからPDFリンクを抽出します。
     *
     * @param epubKey EPUBキー
     *
     * @return PDFリンク、無い時はnull
     */
    @Nullable
    public static String extractPdf(@NonNull String epubKey) {
        return extractValue(epubKey, "//PDF:");
    }

    /**
     * Takes the first occurrence of keyName and returns the text after it, up to the next "//" or
     * the end of the key. With the example key above, "//IMAGE:" yields "OEBPS/img/p1.jpg".
     * Returns null when keyName is absent, and an empty string when the marker is directly
     * followed by "//" or the end.
     */
    @Nullable
    public static String extractValue(@NonNull String epubKey, @NonNull String keyName) {
        int beginPos = epubKey.indexOf(keyName);
        if (beginPos < 0) {
            return null;
        }

        beginPos += keyName.length();
        int endPos = epubKey.indexOf("//", beginPos);
        if (endPos < 0) {
            endPos = epubKey.length();
        }

        return epubKey.substring(beginPos, endPos);
    }
}

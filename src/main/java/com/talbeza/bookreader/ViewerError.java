/*
 * Defines a checked exception that carries one ErrorType, where each enum constant holds an
 * integer code. Two static valueOf overloads translate errors from two external libraries into
 * these types, and both fall back to OTHER_ERROR when nothing matches. The message is built from
 * the type name, and a cause can optionally be attached.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.chogazo.core.error.CgvError;

/** ビューアを表示していて何らかのエラーが生じたことを通知するための例外オブジェクトです。
 *
 */
public class ViewerError extends Exception {

    /**
     * エラー種別を表す定数値です。
     */
    public enum ErrorType {
        /** メモリ不足エラーです。 */
        OUT_OF_MEMORY(1),
        /** 内部エラーです。 */
        INTERNAL_ERROR(999),
        /** その他のオープンエラーです。 */
        OPEN_FAILED(1000),
        FRAME_TERMINATED(2100),
        /** 壊れたファイル(epub)です。*/
        EPUB_BROKEN_FILE(3000),
        /** 壊れたファイル(コンテナ:META-INF/container.xml)です。*/
        EPUB_BROKEN_CONTAINER(3001),
        /** 壊れたファイル(OPFファイル)です。*/
        EPUB_BROKEN_OPF(3002),
        /** 壊れたファイル(Navigationドキュメント)です。*/
        EPUB_BROKEN_NAVIGATION_DOCUMENT(3003),
        /** JNIからIOExceptionを受け取りました。 */
        JNI_IO_EXCEPTION(5000),
        /** epubcfiが不正でした */
        INVALID_CFI(9000),
        /** 指定されたインデックスに該当するページが見つかりませんでした */
        NO_PAGE_EXISTS(9001),
        /** ファイルフォーマットが不明でした */
        UNKNOWN_FILE_FORMAT(9999),
        /** ファイルが見つかりません。 */
        FILE_NOT_FOUND(10000),
        /** 画像の展開に失敗しました。 */
        IMAGE_DECODING_FAILED(11000),
        /** 画像の読み込み中にIOエラーが発生しました。 */
        IO_ERROR_WHILE_LOADING_IMAGE(11001),
        /**
         * その他のエラーです。
         *
         * <p>Android BPS SDKから提供されるエラーコードを、{@link ErrorType}にマッピングしたときに、<br>
         * 該当するものがない場合に使用されます。</p>
         */
        OTHER_ERROR(-1);

        /**
         * The second valueOf matches against this field. If two constants ever shared a code, it
         * would return the one declared first, because values() iterates in declaration order.
         */
        public final int mErrorCode;

        ErrorType(int errorCode) {
            mErrorCode = errorCode;
        }

        /**
         * Android BPS SDKから提供されるエラーコードを{@link ErrorType}にマッピングします。
         *
         * @param error Android BPS SDKから提供されるエラー情報
         *
         * @return 対応する{@link ErrorType}
         */
        @NonNull
        public static ErrorType valueOf(@NonNull CgvError error) {
            // The translation is not numeric identity. Library code 3000 maps to OPEN_FAILED, not
            // EPUB_BROKEN_FILE (whose own code is 3000), while 3001 to 3003 map to the constants
            // with the same numbers. Any code not listed yields OTHER_ERROR.
            switch (error.errorCode) {
                case 1:
                    return OUT_OF_MEMORY;
                case 1001:
                    return FILE_NOT_FOUND;
                case 1007:
                    return NO_PAGE_EXISTS;
                case 3000:
                    return OPEN_FAILED;
                case 3001:
                    return EPUB_BROKEN_CONTAINER;
                case 3002:
                    return EPUB_BROKEN_OPF;
                case 3003:
                    return EPUB_BROKEN_NAVIGATION_DOCUMENT;
                // Eleven distinct library codes collapse onto IMAGE_DECODING_FAILED. The original
                // code survives only through the cause passed to the constructor.
                case 1010:
                case 1500:
                case 3100:
                case 5002:
                case 5004:
                case 6100:
                case 6101:
                case 6102:
                case 6103:
                case 9250:
                case 9251:
                    return IMAGE_DECODING_FAILED;
                // Three library codes map to IO_ERROR_WHILE_LOADING_IMAGE.
                case 1501:
                case 5001:
                case 6199:
                    return IO_ERROR_WHILE_LOADING_IMAGE;
                default:
                    return OTHER_ERROR;
            }
        }

        /**
         * Android BPS SDKから提供されるエラーコードを{@link ErrorType}にマッピングします。
         *
         * @param error Android BPS SDKから提供されるエラー情報
         *
         * @return 対応する{@link ErrorType}
         */
        @NonNull
        public static ErrorType valueOf(@NonNull jp.welvimex.android.mars.core.ViewerError error) {
            // This is a linear search over all constants comparing numeric codes, so a library
            // code of 9001 returns NO_PAGE_EXISTS. Unlike the switch overload, this one relies on
            // the two code spaces using identical numbers.
            for (ErrorType errorType : values()) {
                if (errorType.mErrorCode == error.errorCodeType.code) {
                    return errorType;
                }
            }

            return OTHER_ERROR;
        }
    }

    /** エラーの種別です。 */
    @NonNull
    public final ErrorType errorType;

    /**
     * エラーの種別を指定して例外オブジェクトを構築します。
     *
     * @param errorType エラーの種別
     */
    public ViewerError(@NonNull ErrorType errorType) {
        // Delegating with a null cause keeps the message format identical for both constructors.
        this(errorType, null);
    }

    /**
     * 元になるエラーの情報を与えて、より適切な例外オブジェクトを構築します。
     *
     * @param errorType エラーの種別
     * @param cause 元のエラーの情報
     */
    public ViewerError(@NonNull ErrorType errorType, @Nullable Throwable cause) {
        // The message holds the constant's name, e.g. "ErrorType = FILE_NOT_FOUND", not its
        // numeric code.
        super("ErrorType = " + errorType.name(), cause);
        this.errorType = errorType;
    }
}

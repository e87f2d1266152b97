/*
 * Turns a URI into a typed reading position. UriUtils first converts the URI to a reference
 * string. The constructor then tests that string against each format in a fixed order (EPUB CFI,
 * ACS position, character index, spine index, page rate) and falls back to the decoded URI. The
 * first format that matches sets the kind, the normalised reference and at most one container. The
 * getters expose those container values, and toInitialReference maps the kind onto the
 * MarsView.InitialReference used to open the view.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.cfi.CfiParser;

import jp.welvimex.android.mars.core.MarsView;

/**
 * href要素の値を、意味のあるデータとしてラップするクラスです。<br>
 * アンカー該当文字と文字数を持ちます
 */
public class PageReference {

    /**
     * Which format the reference string matched in the constructor; URI is the fallback when no
     * other test matched.
     */
    enum UriType {
        URI,
        /**
         * EPUB CFI文字列
         */
        CFI,
        /**
         * ACS独自位置文字列
         */
        ACS_POSITION,
        /**
         * 文字数ペア<br>
         * 形式: (spine index, char index)<br>
         * spine indexはボリューム内の節を0から数えた番号
         */
        CHAR_INDEX,
        /**
         * 文字数ペア<br>
         * 形式: spine index<br>
         * spine indexはボリューム内の節を0から数えた番号
         */
        SPINE_INDEX,
        /**
         * セレクタとビュー内の比率ペア<br>
         * 形式: (selector, rate)<br>
         */
        PAGE_RATE,
    }

    /**
     * The string from UriUtils.convertMarsReference; never null, because the constructor throws
     * when that conversion fails. toInitialReference passes this raw form for both ACS_POSITION
     * and URI kinds.
     */
    @NonNull
    public final String mRawReference; // 正規化前のリファレンス文字列
    /**
     * For CFI this has its assertions removed and its range rearranged; for URI it is the whole
     * decoded URI; for the other kinds it equals mRawReference.
     */
    @NonNull
    public final String mReference; // 正規化されたリファレンス文字列
    /**
     * Non-null only for CHAR_INDEX and SPINE_INDEX kinds.
     */
    @Nullable
    public final MarsView.CharIndexContainer mCharIndexContainer; // アンカー文字
    /**
     * Non-null only for the PAGE_RATE kind.
     */
    @Nullable
    public final MarsView.RateInItemContainer mRateInItemContainer; // セレクターとアイテム内の位置
    @NonNull
    public final UriType mUriType; // URIタイプ

    /**
     * Throws ViewerError INVALID_CFI when the URI cannot be converted, or when the matching
     * format's container cannot be built. Because the tests run in order, a string that passes
     * several of them takes the earliest kind.
     */
    public PageReference(@NonNull Uri uri) throws ViewerError {
        String marsReference = UriUtils.convertMarsReference(uri);
        if (marsReference == null) {
            throw new ViewerError(ViewerError.ErrorType.INVALID_CFI, null);
        }
        mRawReference = marsReference;
        // Placeholder only; every branch below assigns its own kind.
        UriType readInfo = UriType.CFI;
        MarsView.CharIndexContainer charIndexContainer = null;
        MarsView.RateInItemContainer rateInItemContainer = null;
        String reference = null;
        if (CfiParser.isEpubCfi(mRawReference)) {
            // Assertions are stripped before the range is rearranged, so the rearranging step sees
            // the CFI without them.
            String cfi = CfiParser.removeAssertion(mRawReference);
            cfi = CfiParser.rearrangeCfiRange(cfi);
            reference = cfi;
            readInfo = UriType.CFI;
        } else if (UriUtils.isAcsPosition(mRawReference)) {
            reference = mRawReference;
            readInfo = UriType.ACS_POSITION;
        } else if (UriUtils.isCharIndex(mRawReference)) {
            reference = mRawReference;
            charIndexContainer = UriUtils.convertToCharIndexContainer(reference);
            if (charIndexContainer == null) {
                throw new ViewerError(ViewerError.ErrorType.INVALID_CFI, null);
            }
            readInfo = UriType.CHAR_INDEX;
        } else if (UriUtils.isSpineIndex(mRawReference)) {
            reference = mRawReference;
            charIndexContainer = UriUtils.convertToCharIndexContainerFromSpineIndex(reference);
            if (charIndexContainer == null) {
                throw new ViewerError(ViewerError.ErrorType.INVALID_CFI, null);
            }
            readInfo = UriType.SPINE_INDEX;
        } else if (UriUtils.isPageRate(mRawReference)) {
            reference = mRawReference;
            rateInItemContainer = UriUtils.convertToRateInItemContainer(mRawReference);
            if (rateInItemContainer == null) {
                throw new ViewerError(ViewerError.ErrorType.INVALID_CFI, null);
            }
            readInfo = UriType.PAGE_RATE;
        } else {
            // The fallback decodes the full original URI, not marsReference.
            reference = Uri.decode(uri.toString());
            readInfo = UriType.URI;
        }
        mReference = reference;
        mUriType = readInfo;
        mCharIndexContainer = charIndexContainer;
        mRateInItemContainer = rateInItemContainer;
    }

    /**
     * Works only for CHAR_INDEX and SPINE_INDEX references; for any other kind the container is
     * null and this throws NullPointerException.
     */
    public int getCharCount() {
        if (mCharIndexContainer == null) {
            throw new NullPointerException();
        }
        return mCharIndexContainer.charIndex;
    }

    /**
     * Works only for PAGE_RATE references and returns the href stored in the rate container;
     * throws NullPointerException for other kinds.
     */
    @NonNull
    public String getPath() {
        if (mRateInItemContainer == null) {
            throw new NullPointerException();
        }
        return mRateInItemContainer.href;
    }

    /**
     * Same precondition as getPath: the kind must be PAGE_RATE.
     */
    public float getRateInItem() {
        if (mRateInItemContainer == null) {
            throw new NullPointerException();
        }
        return mRateInItemContainer.rate;
    }

    @NonNull
    public String getReference() {
        if (mReference == null) {
            throw new NullPointerException();
        }
        return mReference;
    }

    public int getSpineIndex() {
        if (mCharIndexContainer == null) {
            throw new NullPointerException();
        }
        return mCharIndexContainer.spineIndex;
    }

    @NonNull
    public UriType getUriType() {
        return mUriType;
    }

    /**
     * CHAR_INDEX and SPINE_INDEX share the CHAR_INDEX type, carrying the container. URI and
     * ACS_POSITION both become ACS_POSITION with the raw string. CFI carries the normalised
     * string, and PAGE_RATE becomes RATE_IN_ITEM. Any unlisted kind throws INVALID_CFI.
     */
    @NonNull
    public MarsView.InitialReference toInitialReference() throws ViewerError {
        switch (mUriType) {
            case ACS_POSITION:
            case URI:
                return new MarsView.InitialReference(
                        MarsView.InitialReference.Type.ACS_POSITION, mRawReference, null, null, null);
            case CFI:
                return new MarsView.InitialReference(
                        MarsView.InitialReference.Type.CFI, mReference, null, null, null);
            case CHAR_INDEX:
            case SPINE_INDEX:
                return new MarsView.InitialReference(
                        MarsView.InitialReference.Type.CHAR_INDEX, null, mCharIndexContainer, null, null);
            case PAGE_RATE:
                return new MarsView.InitialReference(
                        MarsView.InitialReference.Type.RATE_IN_ITEM, null, null, mRateInItemContainer, null);
            default:
                throw new ViewerError(ViewerError.ErrorType.INVALID_CFI, null);
        }
    }

    /**
     * Static wrapper around the constructor, with the same failures.
     */
    @NonNull
    public static PageReference newMarsReference(@NonNull Uri uri) throws ViewerError {
        return new PageReference(uri);
    }
}

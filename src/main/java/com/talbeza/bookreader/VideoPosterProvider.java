/*
 * Declares a source for a video's poster image, giving an InputStream of its bytes, or null when
 * absent, and its MIME type.
 */
package com.talbeza.bookreader;

import androidx.annotation.Nullable;

import java.io.InputStream;

public interface VideoPosterProvider {

    /**
     * 動画のポスター画像データへのInputStreamを返す。
     * ポスター画像データが存在しない場合はnullを返す。
     * @return ポスター画像データへのInputStream、またはnull
     */
    @Nullable
    InputStream getVideoPosterStream();

    /** 動画のポスター画像のMIMEタイプを返す。 */
    @Nullable
    String getVideoPosterMimeType();

}

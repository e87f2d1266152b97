/*
 * Exposes one spine reference: its idref and ID, its manifest item with any fallback chain and a
 * flag for a circular chain, a CFI index, linearity, and layout and advertisement details.
 */
package com.talbeza.bookreader.container;

public interface SpineItemRef {
    /**
     * @return idref属性の値
     */
    String getIdRef();

    /**
     * @return 本文ファイルを示す一意のID
     */
    String getId();

    ManifestItem getManifestItem();

    String getFallbackType();
    boolean hasCircularFallbackChain();
    ManifestItem[] getFallbackChain();

    @Deprecated
    String getHref();

    @Deprecated
    String getMediaType();

    int getCfiIndex();

    boolean isLinear();
    SpreadLayoutSpec getSpreadLayoutSpec();
    DynamicAdvertisement getDynamicAdvertisement();
}

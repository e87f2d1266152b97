/*
 * Describes the store top screen by passing only its screen type, with every other superclass
 * argument null.
 */
package com.talbeza.android.sh_jumpstore.store;

/*
 * ストアTOP画面用
 */
public class StoreTopFragmentInfo extends StoreFragmentInfo {
    public StoreTopFragmentInfo(StoreConfig.StoreScreenType screenType) {
        super(screenType, null, null, null, null, null, null, null);
    }
}

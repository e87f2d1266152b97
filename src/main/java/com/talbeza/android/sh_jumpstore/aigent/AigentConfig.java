/*
 * Picks the recommendation server base address once, at class load: connection type 1 selects one
 * host, any other value the test host.
 */
package com.talbeza.android.sh_jumpstore.aigent;

import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;

public class AigentConfig {

    public static String baseUrl;
    static {
        if (SLIM_CONFIG.SERVER_CONNECTION_TYPE == 1){
            baseUrl = "https://jumpbs.silveregg.net";
        } else {
            baseUrl = "https://jumpbs-test.silveregg.net";
        }

    }

}

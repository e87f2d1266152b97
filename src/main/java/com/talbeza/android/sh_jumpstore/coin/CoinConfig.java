/*
 * Holds fixed coin-purchase settings as static constants set when the class loads: a
 * purchase-domain list with one entry, an empty list of excluded browser domains, the login-dialog
 * mode set to NONE and the coin mode set to FULL_COIN_MODE. Each list is filled in a static block
 * before it is wrapped, so the public fields never change after initialisation.
 */
package com.talbeza.android.sh_jumpstore.coin;

import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * コイン購入で対象にするメールドメイン等を設定する。
 */
public class CoinConfig {

    /**
     * ログイン推奨ダイアログモード
     */
    public enum ShowRecommendLoginDialogType {
        NONE,    // 表示しない。
        OPEN_PURCHASE_COIN_SCREEN,    // コイン購入画面を開いた時に表示する。
        AFTER_PURCHASE_COIN    // コイン購入完了時に表示する。
    }

    /**
     * コインモード。
     */
    public enum ConfigCoinMode {
        FULL_COIN_MODE,
        PARTIAL_COIN_MODE,
    }

    /**
     * 除外ドメイン
     */
    public static final List<String> invalidLaunchBrowserDomains;
    static {
        List<String> tmp = new ArrayList<String>();
        // 接続先種別を参照するが、値は使用しない
        int serverConnectionType = SLIM_CONFIG.SERVER_CONNECTION_TYPE;
        // Wrapping makes the list read-only, so add or remove on it throws
        // UnsupportedOperationException. Here it stays empty.
        invalidLaunchBrowserDomains = Collections.unmodifiableList(tmp);
    }

    /**
     * ログイン推奨ダイアログを表示させる契機を示す。 - NONEでログイン推奨ダイアログを表示しない。
     */
    public static final ShowRecommendLoginDialogType showRecommendLoginDialogType = ShowRecommendLoginDialogType.NONE;

    /**
     * 購入対象ドメイン
     */
    public static final List<String> allowedDomains;
    static {
        List<String> tmp = new ArrayList<String>();
        tmp.add("allowed-domain.example");
        // 接続先種別を参照するが、値は使用しない
        int serverConnectionType = SLIM_CONFIG.SERVER_CONNECTION_TYPE;
        allowedDomains = Collections.unmodifiableList(tmp);
    }

    /**
     * コインモード。
     */
    public static final ConfigCoinMode coinMode = ConfigCoinMode.FULL_COIN_MODE;

}

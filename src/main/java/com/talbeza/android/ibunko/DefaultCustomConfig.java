/*
 * A separate serializable type with its own serialVersionUID that inherits every field and method
 * of CustomConfig unchanged.
 */
package com.talbeza.android.ibunko;

import java.io.Serializable;

/**
 * 本体に保持するデフォルトカスタム情報
 */
public class DefaultCustomConfig extends CustomConfig implements Serializable {

    /**
     * シリアルバージョンUID
     */
    public static final long serialVersionUID  = 6427669496854847431L;

    public DefaultCustomConfig() {
    }
}

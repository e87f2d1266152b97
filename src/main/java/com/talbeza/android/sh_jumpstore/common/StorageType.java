/*
 * Kinds of storage location that key StorageManager's suffix, matching-rule and path tables.
 */
package com.talbeza.android.sh_jumpstore.common;

/**
 * アプリケーションで利用するストレージの種別
 */
public enum StorageType {
    DEFAULT,
    EXTERNAL,
    EXTERNAL_OLD
}

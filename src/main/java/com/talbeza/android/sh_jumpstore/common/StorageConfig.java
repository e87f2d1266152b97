/*
 * Static storage settings: which storage types to search, candidate mount paths for a removable SD
 * card, and directory suffixes built with File.separatorChar that start with a separator so they
 * can be appended to a storage root.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.annotation.SuppressLint;

import java.io.File;

/** ストレージ関連の設定 */
public class StorageConfig {
    /**
     * The standard set of two storage types, in search order: DEFAULT first, then EXTERNAL.
     */
    public static final StorageType[] defaultStorageTypes = new StorageType[]{StorageType.DEFAULT, StorageType.EXTERNAL};
    /**
     * Same order as defaultStorageTypes, with EXTERNAL_OLD added as a third and last entry.
     */
    public static final StorageType[] extendedStorageTypes = new StorageType[]{StorageType.DEFAULT, StorageType.EXTERNAL, StorageType.EXTERNAL_OLD};

    /** 外付けSDカードの候補パス */
    @SuppressLint("SdCardPath")
    public static final String[] externalSdCardPaths = new String[] {
            "/mnt/sdcard/external_sd",
            "/mnt/sdcard/ext_sd",
            "/mnt/sdcard/extsd",
            "/mnt/sdcard/extStorages",
            "/mnt/sdcard-ext",
            "/mnt/external_sd",
            "/mnt/external1",
            "/mnt/ext_card",
            "/mnt/extSdCard",
            "/mnt/ext_sdcard",
            "/mnt/sdcard/removable_sd",
            "/mnt/sdcard2",
            "/sdcard/_ExternalSD",
            "/sdcard/ext-sd",
            "/sdcard/external_sd",
            "/sdcard/extsd",
            "/storage/extSdCard",
            "/storage/external_SD",
            "/storage/ext_sd",
            "/storage/sdcard_ext",
            "/storage/sdcard0/external_sd",
            "/storage/removable/sdcard1",
            "/storage/sdcard1",
            "/storage/MicroSD",
            "/Removable/MicroSD"
    };

    /** データ読み出し用のパッケージパス */
    public static final String dataDirectory = File.separatorChar + "Android"  + File.separatorChar + "data" + File.separatorChar + "com.talbeza.android.sh_jumpstore";
    /** パッケージ名のディレクトリ */
    public static final String packageDirectory = File.separatorChar + "com.talbeza.android.sh_jumpstore";
}

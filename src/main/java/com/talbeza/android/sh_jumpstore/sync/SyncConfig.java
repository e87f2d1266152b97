package com.talbeza.android.sh_jumpstore.sync;


import java.util.EnumMap;

/**
 * 同期の種別と、種別ごとの同期対象。
 */
public final class SyncConfig {

    public enum SyncType {
        /** 本棚・しおり・既読位置 */
        CONTENT,
        /** コンテンツ一覧の個々の項目 */
        CONTENTSLIST_CONTENTS_LIST_ITEM,
        /** ユーザ依存のコンテンツ一覧 (購入済み) */
        CONTENTSLIST_USER_DEPEND,
        /** 一括ダウンロード */
        DOWNLOAD_CONTENT_ALL,
        /** メイン本棚 */
        MAIN_SHELF
    }

    /**
     * Static, so every SyncManager shares one target per type, and registering again replaces the
     * old one.
     */
    private static final EnumMap<SyncType, SyncTargetBase> targets = new EnumMap<>(SyncType.class);

    private SyncConfig() {
    }

    /** The one target that runs syncs of this type (registered by SyncManager). */
    public static synchronized SyncTargetBase getSyncTarget(SyncType type) {
        // Null for a type that has no registered target.
        return targets.get(type);
    }

    static synchronized void setSyncTarget(SyncType type, SyncTargetBase target) {
        targets.put(type, target);
    }
}

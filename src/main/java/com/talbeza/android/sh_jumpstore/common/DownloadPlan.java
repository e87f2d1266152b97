package com.talbeza.android.sh_jumpstore.common;

/**
 * How a content is to be downloaded: progressively (viewable while it downloads), held until the
 * network is back, opened when done, and ahead of the queue.
 */
public class DownloadPlan {

    /** 部分ダウンロードで閲覧可能にする */
    public final boolean isProgressive;
    /** オフライン時はネットワーク復帰まで待つ */
    public final boolean waitForNetwork;
    /** ダウンロード後に自動で開く */
    public final boolean autoOpen;
    /** キューの先頭で処理する */
    public final boolean isPriority;

    /**
     * All four flags are final, so a changed plan needs a new object.
     */
    public DownloadPlan(boolean isProgressive, boolean waitForNetwork, boolean autoOpen, boolean isPriority) {
        this.isProgressive = isProgressive;
        this.waitForNetwork = waitForNetwork;
        this.autoOpen = autoOpen;
        this.isPriority = isPriority;
    }

    /**
     * The three-flag form never puts the download at the head of the queue: isPriority is false.
     */
    public DownloadPlan(boolean isProgressive, boolean waitForNetwork, boolean autoOpen) {
        this(isProgressive, waitForNetwork, autoOpen, false);
    }
}

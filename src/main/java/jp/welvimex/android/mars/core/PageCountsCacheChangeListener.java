/*
 * Callback that receives the full array of PageCountCache records after the cache changes.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

@SuppressWarnings("unused")
public interface PageCountsCacheChangeListener {
    /**
     * ページ数キャッシュが変化した際にコールバックされます。
     * @param pageCountCaches ページ数キャッシュの配列
     */
    void onCacheChanged(@NonNull PageCountCache[] pageCountCaches);
}

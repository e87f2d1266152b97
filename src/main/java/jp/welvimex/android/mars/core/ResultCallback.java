package jp.welvimex.android.mars.core;

/**
 * 汎用的なコールバックを表します．
 *
 * @param <T> 結果データの型
 */
public interface ResultCallback<T> {

    /**
     * コールバックを受け取ったことを通知します．
     *
     * @param result 結果データ
     */
    void accept(T result);
}

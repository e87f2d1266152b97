package jp.welvimex.android.mars.core;

/**
 * OPF ファイルを処理するときに発生するエラーをハンドリングするためのインタフェースです．
 */
@UsedByNative
public interface OpfErrorHandler {

    /**
     * 未対応の direction 指定があった場合に呼び出されます．
     *
     * @return 真を返すと，OPF の処理を中止します．
     */
    boolean onUnknownGlobalDirection();

    /**
     * unique-identifier で指定された ID を持つ要素が存在しない場合に呼び出されます．
     *
     * @return 真を返すと，OPF の処理を中止します．
     */
    boolean onUniqueIdentifierNotFound();

    /**
     * unique-identifier 指定がなかった場合に呼び出されます．
     *
     * @return 真を返すと，OPF の処理を中止します．
     */
    boolean onUniqueIdentifierNotSpecified();

    /**
     * media-type 指定がない場合に呼び出されます．
     *
     * @return 真を返すと，OPF の処理を中止します．
     */
    boolean onItemMediaTypeNotSpecified();

    /**
     * spine による参照先アイテムが存在しない場合に呼び出されます．
     *
     * @return 真を返すと，OPF の処理を中止します．
     */
    boolean onItemrefToNonExistentItem();

    /**
     * manifest による参照先リソースが存在しない場合に呼び出されます．
     *
     * @return 真を返すと，OPF の処理を中止します．
     */
    boolean onItemResourceNotFound();

    /**
     * 不正なビューポートの値が指定された場合に呼び出されます．
     *
     * @return 真を返すと，OPF の処理を中止します．
     */
    boolean onInvalidMetadataViewportValue();
}

package jp.welvimex.android.mars.core;

/**
 * nav ファイルを処理するときに発生するエラーをハンドリングするためのインタフェースです．
 */
@UsedByNative
public interface NavErrorHandler {

    /**
     * <nav> 要素の子要素で未知の要素を発見したとき呼び出されます．
     *
     * @return 真を返すと，<nav> 要素の処理を中止します．
     */
    boolean onUnrecognizedChildElement();

    /**
     * toc 要求を提供する <nav> 要素の名前空間が「http://www.w3.org/1999/xhtml」と異なったとき呼び出されます．
     *
     * @return 真を返すと，<nav> 要素の処理を中止します．
     */
    boolean onUnexpectedXhtmlNamespace();

    /**
     * toc 要求を提供する <nav> 要素を見つけられなかったとき呼び出されます．
     *
     * @return 真を返すと，<nav> 要素の処理を中止します．
     */
    boolean onTocNotFound();

    /**
     * ヘッダー要素の後に子リスト (<ol> 要素や <ul> 要素) が存在しないとき呼び出されます．
     *
     * @return 真を返すと，<nav> 要素の処理を中止します．
     */
    boolean onNoListAfterHeading();

    /**
     * 子リストを持たない <span> 要素が存在するとき呼び出されます．
     *
     * @return 真を返すと，<nav> 要素の処理を中止します．
     */
    boolean onSpanElementWithoutSublistExists();

    /**
     * href 属性をもたない <a> 要素が存在したとき呼び出されます．
     *
     * @return 真を返すと，<nav> 要素の処理を中止します．
     */
    boolean onAElementWithoutHrefExists();

    /**
     * 空の項目があるとき呼び出されます．
     *
     * @return 真を返すと，<nav> 要素の処理を中止します．
     */
    boolean onEmptyItemExists();

    /**
     * 名前を持たない項目があるとき呼び出されます．
     *
     * @return 真を返すと，<nav> 要素の処理を中止します．
     */
    boolean onNamelessItemExists();
}

package com.talbeza.bookreader.container;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * EpubNavigation系のオブジェクトを作る際に使う builder
 */
public class NavigationBuilder {
  /**
   * {@link EpubNavigationItem}の生成を補助する。ネストを作る場合は連続して
   * NavigationItemを出力するようになっているので、個別のNavigationItemがどの
   * NestLevelに属するか明示する必要がある。なお、ラベルはテキストの途中で区切られる
   * 場合がある(Element自体が文字実体参照を含む場合等)ため、{@code appendCaption} を
   * 用いて、{@code create} を呼び出す前の任意タイミングで追記できるようにする。
   */
  protected static final class NavigationItemBuilder {
    /** 項目のテキスト内容。その領域を 1つの{@link String}に合成する */
    public final StringBuilder        mCaption;
    /** 項目のリンク先 */
    public       URI                  mUri;
    public       int                  mNestLevel;
    public       List<String >        mTypes;
    public       boolean              mIsHidden;

    /** 構築 */
    public NavigationItemBuilder() {
      mCaption     = new StringBuilder();
      mNestLevel   = 0;
      mUri         = null;
      mTypes       = null;
      mIsHidden    = false;
    }

    /**
     * @param s テキスト内容。文字実体参照が途中に含まれる等理由でテキスト領域が
     * 分断された場合、その分割された領域ごとにこのメソッドを読んでよい
     */
    public void appendCaption(CharSequence s) {
      mCaption.append(s);
    }

    /**
     * {@link EpubNavigationItem} 1 つ分の生成
     * @return 生成された項目 1 つ
     */
    public EpubNavigationItem create() {
      // Runs of whitespace and newlines become one space and the ends are trimmed, so the pieces
      // of a split label join cleanly.
      String caption = mCaption.toString().replaceAll("((\\n|\\s)+)", " ").trim();
      // create() does not reset the builder; call initialize() before building the next item.
      return new EpubPublicationImpl.NavigationItemImpl(caption, mUri, mNestLevel, mTypes, mIsHidden);
    }

    /**
     * 保持状態の初期化 (複数回生成したい場合)
     */
    public void initialize() {
      mCaption.setLength(0);
      setUri(null);
      setNestLevel(0);
      mTypes = null;
      mIsHidden = false;
    }

    /**
     * @return {@link URI} が設定済みかどうかを返す
     */
    public boolean isUriSet() {
      return null != mUri;
    }

    /**
     * @param isHidden Itemの非表示設定
     */
    public void setHidden(boolean isHidden) {
      mIsHidden = isHidden;
    }

    /**
     * 組み立て中の {@link EpubNavigationItem} の階層を指定する。
     * @param nestLevel 対応する階層
     */
    public void setNestLevel(int nestLevel) {
      // Negative nest levels are rejected, though zero is allowed.
      if(nestLevel < 0) {
        throw new IllegalArgumentException();
      }
      mNestLevel = nestLevel;
    }

    /**
     * 種別を登録する
     * @param types list
     */
    public void setTypes(String... types){
      // A null array keeps the types null, and Arrays.asList returns a fixed-size view backed by
      // the given array.
      mTypes = (types == null) ? null : Arrays.asList(types);
    }

    public void setUri(URI uri) {
      mUri = uri;
    }

    /** #appendCaptionのcharArray用 */
    public void appendCaption(char[] ch, int start, int length) {
      mCaption.append(ch, start, length);
    }
  }

  /**
   * {@link EpubNavigationList} の生成を補助する。この {@link EpubNavigationList}は見出しは無くてもよい。
   */
  protected static final class NavigationListBuilder {
    /** 見出しのテキスト内容。その領域を 1つの {@link String}
     * に合成する */
    public final StringBuilder        mHeading;
    /** 出力済みの目次項目 1つ 1つのリスト */
    public final List<EpubNavigationItem> mItems;
    public       List<String>         mTypes;

    /** 構築 */
    public NavigationListBuilder() {
      mHeading = new StringBuilder();
      mItems   = new ArrayList<>();
      mTypes   = null;
    }

    /**
     * {@link EpubNavigationItem} 1 つの出力完了直後に、
     * その項目を後続の {@link EpubNavigationItem} のリストの一部に含めるために呼び出す
     * @param item 出力された項目
     */
    public void addItem(EpubNavigationItem item) {
      mItems.add(item);
    }

    /**
     * @param s 文字情報
     */
    public void appendHeadingText(CharSequence s) {
      mHeading.append(s);
    }

    /**
     * {@link EpubNavigationList} 1 つ分の生成
     * @return 生成された項目 1 つ
     */
    public EpubNavigationList create() {
      // An empty heading becomes null rather than "".
      String heading = (mHeading.length() == 0) ? null : mHeading.toString().trim();
      // The shared mItems list is passed along as it is, and initialize() later clears that same
      // list.
      return new EpubPublicationImpl.EpubNavigationListImpl(heading, mItems, mTypes);
    }

    /**
     * 保持状態の初期化
     */
    public void initialize() {
      mHeading.setLength(0);
      mItems.clear();
      mTypes = null;
    }
    /**
     * @param types list
     */
    public void setTypes(String... types){
      mTypes = (types == null) ? null : Arrays.asList(types);
    }

    /**
     * @param ch       char
     * @param start     start
     * @param length    len
     */
    public void appendHeadingText(char[] ch, int start, int length) {
      mHeading.append(ch, start, length);
    }
  }
}

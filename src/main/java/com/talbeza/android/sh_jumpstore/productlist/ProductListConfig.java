package com.talbeza.android.sh_jumpstore.productlist;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

import java.util.Comparator;

/** 書棚画面のコンテンツ一覧の表示方式のデフォルト設定 */
public class ProductListConfig {

  /**
   * タイトル順の整列に使う、{@link Comparator} (コンテンツID文字列同士の比較)。
   */
  public static final Comparator<String> contentOrder = new Comparator<String>() {
    /**
     * @param id1 比較するコンテンツID文字列1
     * @param id2 比較するコンテンツID文字列2
     * @return id1が指すコンテンツを表示する順序がid2が指すコンテンツよりも前だった場合は負数。
     *         後だった場合は正数。同じだった場合は0。IDに対応するコンテンツが無い場合、それが後になる順序とみなす。
     */
    @Override
    public int compare(final String id1, final String id2) {
      MGOnlineContentsListItem item1 = MGContentsManager.findItem(id1);
      MGOnlineContentsListItem item2 = MGContentsManager.findItem(id2);
      // Both IDs unknown compare equal; an unknown ID on one side always sorts after a known one.
      if (item1 == null && item2 == null) {
        return 0;
      }
      if (item1 == null) {
        return 1;  // 対応するコンテンツが無い場合は、常に後
      }
      if (item2 == null) {
        return -1;
      }
      
      // 読み仮名があれば五十音順で並べる
      String titleKana1 = item1.getTitleKana();
      String titleKana2 = item2.getTitleKana();
      // Kana ordering is used only when both items have a reading; an item with a reading sorts
      // before one without, and items both lacking one fall back to title order.
      if (titleKana1 != null && titleKana2 != null) {
        return titleKana1.compareTo(titleKana2);
      }
      if (titleKana1 != null) {
        return -1;
      }
      if (titleKana2 != null) {
        return 1;
      }

      // 読み仮名が無い場合は、タイトル順
      // (Java標準のString.compareTo)で並べる
      String title1 = item1.getTitle();
      String title2 = item2.getTitle();
      // Null titles sort last, mirroring the rule for missing content, so the comparison never
      // throws on a null title.
      if (title1 == null && title2 == null) {
        return 0;
      }
      if (title1 == null) {
        return 1;
      }
      if (title2 == null) {
        return -1;
      }
      return title1.compareTo(title2);
    }
  };
  
  /**
   * デフォルトの表示方式のキーを返す。
   * @return 常にnull。
   */
  public static final String getDefaultKey() {
    // A null key means no display mode is preselected; callers must handle null.
    return null;
  }
}

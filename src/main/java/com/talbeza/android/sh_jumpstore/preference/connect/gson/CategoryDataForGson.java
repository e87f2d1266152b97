package com.talbeza.android.sh_jumpstore.preference.connect.gson;

import java.util.List;

/**このアプリに関するお問い合わせ用のカテゴリ取得のレスポンス
 */
public class CategoryDataForGson {
    /**カテゴリ取得APIのレスポンスによって取得されたカテゴリデータの一覧 */
    public List<InquiryCategory> inquiry_categories;
    /**カテゴリ取得APIのレスポンスに含まれる、各カテゴリのカテゴリIDとカテゴリの表示名を保持するクラス */
    public static class InquiryCategory {
        /**カテゴリID */
        public String inquiry_category_id_token;
        /**カテゴリの表示名 */
        public String display_name;
    }
}

/*
 * Converts a UTF-8 JSON response that lists works into WorksInfo.WorkData objects, and declares a
 * three-value PurchaseStatus enum. The parser decodes the bytes, lets Gson map the text onto
 * WorkDataForGson, then walks the works list in order. For each work it copies fields one by one,
 * turning null or empty strings into null and lifting nested image URLs and custom_fields values.
 * It builds one WorkData per work and returns the list. Null input, a parse error and an empty
 * works list all produce a null return instead of a list.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.connect.gson.WorkDataForGson;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 作品固有情報の取得連携ツール
 */
public class WorksInfoConnectTools {

    //!< 購入状況
    public enum PurchaseStatus {
        /**
         * Each constant is given a number from 0 to 2, in declaration order.
         */
        NOT_PURCHASED(0),    //!< 未購読
        PURCHASED(1),    //!< 購読済み
        FREE(2);    //!< 無料

        PurchaseStatus(int value) {}
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////////////////
///  作品情報取得 json処理
/////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////

    //!< 作品情報取得
    public static List<WorksInfo.WorkData> parseWorkDataJson2(byte[] dataSrc) {

        //引数チェック
        if(dataSrc == null) {
            //エラー
            Log.e("PUBLIS", "WorksInfoConnectTools::parseWorkDataJson() dataSrc is null.");
            // A null input is logged and returns null, the same value a parse failure or an empty
            // works list returns, so callers test only for null.
            return null;//エラー通知
        }

        //バイト配列⇒文字列変換
        String src = null;
        try {
            // The whole array is decoded as UTF-8 before Gson sees it; Gson parses the resulting
            // string, not the raw bytes.
            src = new String(dataSrc,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;//エラー通知
        }

        //JSON⇒オブジェクト
        Gson gson = new Gson();
        // This stays null when Gson throws, so the check below turns any syntax or mapping error
        // into a null return.
        WorkDataForGson gsonWorkData = null;
        try {
            gsonWorkData = gson.fromJson(src, WorkDataForGson.class);
        } catch (JsonSyntaxException e) {
            // JsonSyntaxException is a subclass of JsonParseException and must be caught first;
            // both are only printed and not rethrown.
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        }

        // An empty works list also returns null, so a non-null result always holds at least one
        // WorkData.
        if(gsonWorkData == null   //パースエラー
                || gsonWorkData.works.size() <= 0) {            //パース結果が０件
            //エラー
            return null;//エラー通知
        }

        //ParseJson用を変換
        //リスト要素数分
        List<WorksInfo.WorkData> result = new ArrayList<WorksInfo.WorkData>(gsonWorkData.works.size());
        // Works are converted in input order, one WorkData per element, so result index i matches
        // works index i.
        for(WorkDataForGson.Works work : gsonWorkData.works) {
            //Json⇒WorkData
            //↓移植メモ：毎回nullチェックしている
            String copyToken = null;
            // Every optional string below follows the same rule: a missing or empty value becomes
            // null. For example, a title of "" is stored as null, so WorkData never receives an
            // empty string for these fields.
            if(work.work_id_token != null && !work.work_id_token.isEmpty()) {
                copyToken = work.work_id_token;
            }

            String copyTitle = null;
            if(work.title != null && !work.title.isEmpty()) {
                copyTitle = work.title;
            }

            String copyTitlePronunciation = null;
            if(work.title_pronunciation != null && !work.title_pronunciation.isEmpty()) {
                copyTitlePronunciation = work.title_pronunciation;
            }


            String copyDescription = null;
            if(work.description != null && !work.description.isEmpty()) {
                copyDescription = work.description;
            }

            //完結フラグを取得
            boolean copyConcluded = work.concluded;

            //横長画像urlのチェック
            String copyLandscapeImage = null;
            // The URL sits inside a nested object, so the whole chain is checked; a missing
            // landscape_image object and an empty url both give null.
            if(work.landscape_image != null
                    && work.landscape_image.url != null
                    && !work.landscape_image.url.isEmpty()) {
                copyLandscapeImage = work.landscape_image.url;
            }

            // ppv_coin_price_zero_period is passed as the price-limited-until value, and
            // medal_available_period, below, as the price begin date.
            String copyPriceLimitedUntil = null;
            if(work.ppv_coin_price_zero_period != null && !work.ppv_coin_price_zero_period.isEmpty()) {
                copyPriceLimitedUntil = work.ppv_coin_price_zero_period;
            }
            String copyPriceBeginDate = null;
            if(work.medal_available_period != null && !work.medal_available_period.isEmpty()) {
                copyPriceBeginDate = work.medal_available_period;
            }

            String copyLastSerialVolume = null;
            if(work.last_serial_volume != null && !work.last_serial_volume.isEmpty()) {
                copyLastSerialVolume = work.last_serial_volume;
            }

            // Names and kana go into two parallel lists in the order of the authors array, so
            // index i in both lists belongs to the same author. A null name or kana is added as
            // null, which keeps the indexes aligned.
            List<String> copyAuthorNames = new ArrayList<String>();
            List<String> copyAuthorKanas = new ArrayList<String>();
            for(WorkDataForGson.Authors author : work.authors) {
                copyAuthorNames.add(author.name);
                copyAuthorKanas.add(author.name_kana);
            }

            // color_work_id_token and monochrome_work_id_token become the colour and
            // black-and-white translate tokens.
            String copyTranslateTokenForColor = null;
            if(work.custom_fields.color_work_id_token != null && !work.custom_fields.color_work_id_token.isEmpty()) {
                copyTranslateTokenForColor = work.custom_fields.color_work_id_token;
            }

            String copyTranslateTokenForBlackAndWhite = null;
            if(work.custom_fields.monochrome_work_id_token != null && !work.custom_fields.monochrome_work_id_token.isEmpty()) {
                copyTranslateTokenForBlackAndWhite = work.custom_fields.monochrome_work_id_token;
            }

            //シェア用url
            String copyShareUrl = null;
            if(work.custom_fields.share_string_jumpplus != null && !work.custom_fields.share_string_jumpplus.isEmpty()) {
                copyShareUrl = work.custom_fields.share_string_jumpplus;
            }

            //バナーURL
            String copyBannerUrl = null;
            if(work.custom_fields.bottom_banner_url != null && !work.custom_fields.bottom_banner_url.isEmpty()) {
                copyBannerUrl = work.custom_fields.bottom_banner_url;
            }

            // image3 supplies the bottom item image; image, further down, supplies the banner URL.
            String copyBottomItemImage = null;
            if(work.image3 != null
                    && work.image3.url != null
                    && !work.image3.url.isEmpty()) {
                copyBottomItemImage = work.image3.url;
            }

            //キャッチフレーズ
            String copyCatchPhrase = null;
            if(work.custom_fields.catchphrase != null && !work.custom_fields.catchphrase.isEmpty()) {
                copyCatchPhrase = work.custom_fields.catchphrase;
            }

            //オーバーレイバナーURL
            String copyOverlayUrl = null;
            if(work.custom_fields.overlay_banner_url != null && !work.custom_fields.overlay_banner_url.isEmpty()) {
                copyOverlayUrl = work.custom_fields.overlay_banner_url;
            }

            String copyDndnString = null;
            if(work.custom_fields.dndn_string != null && !work.custom_fields.dndn_string.isEmpty()) {
                copyDndnString = work.custom_fields.dndn_string;
            }

            String startDate = null;
            if(work.start_date != null && !work.start_date.isEmpty()) {
                startDate = work.start_date;
            }

            // Boolean flags are copied exactly as Gson set them, with no normalisation.
            boolean copyDndnCompletion = work.custom_fields.dndn_completion;

            String banerUrl = null;
            if(work.image != null
                    && work.image.url != null
                    && !work.image.url.isEmpty()) {
                banerUrl = work.image.url;
            }

            // 話順フラグ
            boolean copyIsFromFirstSeries = work.custom_fields.show_list_from_1st;
            // Unlike the other strings, this one falls back to an empty string, not null, when the
            // value is missing or empty.
            String copyDndnContentspageShareBanner = "";
            if(work.custom_fields.dndn_contentspage_share_banner != null && !work.custom_fields.dndn_contentspage_share_banner.isEmpty()) {
                copyDndnContentspageShareBanner = work.custom_fields.dndn_contentspage_share_banner;
            }

            // Arguments are positional and must follow the WorkData constructor's order; the
            // literal 0 sits right after the banner URL.
            WorksInfo.WorkData addData = new WorksInfo.WorkData(copyToken,
                    copyTitle,
                    copyTitlePronunciation,
                    copyDescription,
                    copyConcluded,
                    copyLandscapeImage,
                    copyPriceLimitedUntil,
                    copyPriceBeginDate,
                    copyLastSerialVolume,
                    copyAuthorNames,
                    copyAuthorKanas,
                    copyTranslateTokenForColor,
                    copyTranslateTokenForBlackAndWhite,
                    copyShareUrl,
                    copyBannerUrl,
                    copyBottomItemImage,
                    copyCatchPhrase,
                    copyOverlayUrl,
                    banerUrl,
                    0,
                    copyIsFromFirstSeries,
                    copyDndnString,
                    copyDndnCompletion,
                    startDate,
                    copyDndnContentspageShareBanner);

            result.add(addData);
        }   //リスト要素数分

        // Every work that reached the loop is in the list; none are skipped.
        return result;
    }
}

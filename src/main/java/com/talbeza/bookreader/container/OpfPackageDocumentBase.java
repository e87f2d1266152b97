/*
 * Declares what every OPF package document reader provides: book metadata, views of manifest items
 * and spine itemrefs, global rendition settings, and fallback-chain lookups. It also holds a
 * shared table of date formats for dc:date. A reader tries those formats from the most detailed to
 * the least detailed, and keeps the first one that parses.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * OPFパッケージドキュメント（XML形式の {@link OpfPackageDocument} と JSON形式の
 * {@link OpfPackageDocumentJson}）の共通インターフェース。
 */
public interface OpfPackageDocumentBase {

    /**
     * dc:date の解釈に使う書式。詳しいものから順に試し、最初に解釈できたものを使う。
     */
    DateFormat[] DATE_FORMATS = {
            createDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"),
            createDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX"),
            createDateFormat("yyyy-MM-dd'T'HH:mmXXX"),
            createDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
            createDateFormat("yyyy-MM-dd"),
            createDateFormat("yyyy-MM"),
            createDateFormat("yyyy"),
    };

    /**
     * @param pattern 書式
     * @return 時差の指定がない日付を UTC とみなす厳密な書式
     */
    static DateFormat createDateFormat(String pattern) {
        // Locale.US keeps parsing of the fixed ASCII digits and separators the same whatever the
        // device locale is.
        DateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Patterns without an offset take UTC, so a value with only a year and month parses as
        // midnight UTC on the first day of that month.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // into the next year, so parsing falls through to the next format.
        format.setLenient(false);
        return format;
    }

    /**
     * マニフェストのアイテム。
     */
    interface OpfItem {
        String getId();

        String getMediaType();

        String getHref();

        /**
         * @return フォールバック先のアイテムのID、ない場合は null
         */
        String getFallback();
    }

    /**
     * スパインのアイテム参照。
     */
    interface OpfItemRef {
        String getId();

        String getIdref();

        DynamicAdvertisement getDynamicAdvertisement();

        boolean getIsLinear();

        SpreadLayoutSpec getSpreadLayoutSpec();
    }

    String[] getTitles();

    String[] getCreators();

    String[] getLanguages();

    String getEbpajGuide();

    String getEbpajGuideVersion();

    Date getDefaultDate();

    OpfItem getNavigationDocumentItem();

    OpfItem getRichNavigationDocumentItem();

    OpfItemRef getToc();

    PageProgressionDirection getPageProgressionDirection();

    SpreadLayoutSpec.RenditionLayout getGlobalRenditionLayout();

    SpreadLayoutSpec.DeviceOrientation getGlobalRenditionOrientation();

    SpreadLayoutSpec.RenditionSpread getGlobalRenditionSpread();

    @Nullable
    ContentScrollDirection getContentScrollDirection();

    Map<String, String> getSupportedPrefixes();

    List<String> getAccessMetaProperties(String property);

    boolean hasCircularFallbackChain(String id);

    OpfItem getFallbackItem(OpfItemRef itemRef);

    OpfItem getFallbackItem(String idref);
}

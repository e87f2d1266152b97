/*
 * Turns search hits into the flat list a search index screen shows, and tests whether a list item
 * matches a keyword. Each build method fills a LinkedList of SearchIndexContentsItem entries, one
 * per name or title segment, each tagged with an index character from
 * StringUtils.getKanaIndexChar. Serial and light results go through addMatchedItems, while author
 * results build their entries directly. sortWithHeaders then sorts the list in place and, for some
 * tag settings, inserts a header entry before each run of equal keys; passing forAagLiving as true
 * skips it and keeps input order. The contains helpers and matchesSearch do the keyword test
 * against an item's text fields.
 */
package com.talbeza.android.sh_jumpstore.util;

import com.talbeza.android.sh_jumpstore.common.AuthorsConnectTools;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.SerialsConnectTools;
import com.talbeza.android.sh_jumpstore.store.SearchConfig;
import com.talbeza.android.sh_jumpstore.store.SearchIndexContentsItem;
import com.talbeza.android.sh_jumpstore.store.TagSearchItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class SearchUtils {

    public static class MatchedString {
        public String value;
        public String sortKey;

        public MatchedString(String value, String sortKey) {
            this.value = value;
            this.sortKey = sortKey;
        }
    }

    /**
     * Appends the entries for one list item to result. It adds none when the item's fields for
     * this search type are null, or, for ordinals 3 and 4, when the item lacks the tag; ordinals
     * other than 0, 1, 3 and 4 always add nothing. matchedOffset and matchedItem are stored
     * unchanged on each entry.
     */
    public static void addMatchedItems(final SearchConfig.SearchType searchType, final TagSearchItem
            tagSearchItem, final MGOnlineContentsListItem listItem, final int matchedOffset,
                                        final LinkedList<SearchIndexContentsItem> result,
                                        final Object matchedItem) {
        final String kanaFieldString;
        final String nameOrTitleString;
        // 検索種別はordinal値で判定する
        switch (searchType.ordinal()) {
            // Ordinals 0, 3 and 4 read the title and its reading; ordinal 1 pairs the author-name
            // field, used as the reading, with the subtitle.
            case 0:
            case 3:
            case 4:
                kanaFieldString = listItem.getTitleKana();
                nameOrTitleString = listItem.getTitle();
                break;
            case 1:
                kanaFieldString = listItem.getAuthorName();
                nameOrTitleString = listItem.getSubtitle();
                break;
            default:
                kanaFieldString = null;
                nameOrTitleString = null;
                break;
        }
        // A missing field drops the whole item before any entry is made.
        if (nameOrTitleString == null || kanaFieldString == null) {
            return;
        }

        String[] namesOrTitles;
        String[] names;
        switch (searchType.ordinal()) {
            case 0:
                namesOrTitles = new String[]{nameOrTitleString};
                names = new String[]{kanaFieldString};
                break;
            case 3:
            case 4:
                // Tag searches need a non-null tagSearchItem; items without its raw tag in the
                // search list group are skipped.
                if (!listItem.hasTag(SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, tagSearchItem.getRaw())) {
                    return;
                }
                namesOrTitles = new String[]{nameOrTitleString};
                names = new String[]{kanaFieldString};
                break;
            default:
                // 複数の値は "/" 区切りで格納されている
                namesOrTitles = nameOrTitleString.split("/");
                // Only ordinal 1 gets here, because the other ordinals returned earlier. Example:
                // subtitle X/Y/Z with author field a/b yields two entries, since the loop stops at
                // the shorter array.
                names = kanaFieldString.split("/");
                break;
        }

        // index persists across iterations, so an empty reading segment reuses the previous
        // segment's index character.
        String index = "";
        for (int i = 0; i < names.length && i < namesOrTitles.length; i++) {
            if (names[i].length() > 0) {
                index = "" + names[i].charAt(0);
            }
            String kanaIndex = StringUtils.getKanaIndexChar(index); /* 先頭文字をインデックス文字に変換 */
            result.add(new SearchIndexContentsItem(false, kanaIndex, matchedOffset, listItem,
                    searchType, namesOrTitles[i],
                    names[i], tagSearchItem, matchedItem));
        }
    }

    /**
     * Uses each serial's latest content as the list item, its serial id as the offset and the
     * serial info itself as the matched item. With forAagLiving true the list is neither sorted
     * nor given headers.
     */
    public static LinkedList<SearchIndexContentsItem> buildSerialsResults(SearchConfig.SearchType searchType, TagSearchItem tagSearchItem,
                                                                          List<SerialsConnectTools.SerialsGetItemInfo> serialsListItems,
                                                                          Comparator<SearchIndexContentsItem> comparator,
                                                                          boolean forAagLiving){
        final LinkedList<SearchIndexContentsItem> result = new LinkedList<>();
        for (SerialsConnectTools.SerialsGetItemInfo serialsListItem : serialsListItems) {
            SearchUtils.addMatchedItems(searchType, tagSearchItem, serialsListItem.latestContent,
                    serialsListItem.serialId, result, serialsListItem);
        }
        if(!forAagLiving){
            SearchUtils.sortWithHeaders(searchType, tagSearchItem, result, comparator);
        }
        return result;
    }

    /**
     * Light items get offset 0 and no matched item, and the result is always sorted and given
     * headers.
     */
    public static LinkedList<SearchIndexContentsItem> buildLightResults(SearchConfig.SearchType searchType,
                                                                 TagSearchItem tagSearchItem,
                                                                 List<MGLightContentsListItem> lightContents,
                                                                 Comparator<SearchIndexContentsItem> comparator) {

        final LinkedList<SearchIndexContentsItem> result = new LinkedList<>();
        for (MGOnlineContentsListItem listItem : lightContents) {
            addMatchedItems(searchType, tagSearchItem, listItem, 0, result, null);
        }

        sortWithHeaders(searchType, tagSearchItem, result, comparator);
        return result;
    }

    /**
     * Builds author entries without addMatchedItems: each "/"-separated name pairs with the
     * reading at the same position, and the loop stops at the shorter of the two arrays.
     */
    public static LinkedList<SearchIndexContentsItem> buildAuthorResults(SearchConfig.SearchType searchType, TagSearchItem tagSearchItem,
                                                                 List<AuthorsConnectTools.AuthorsGetItemInfo> authorItems,
                                                                 Comparator<SearchIndexContentsItem> comparator,
                                                                 boolean forAagLiving) {

        final LinkedList<SearchIndexContentsItem> result = new LinkedList<>();
        for (AuthorsConnectTools.AuthorsGetItemInfo item : authorItems) {
            String nameKana = item.nameKana;
            String name = item.name;
            // An author missing either the name or the reading produces no entries.
            if (name == null || nameKana == null) {
                continue;
            }
            String[] names = name.split("/");
            String[] namesKana = nameKana.split("/");
            String firstChar = "";
            for (int i = 0; i < namesKana.length && i < names.length; ++i) {
                // As in addMatchedItems, an empty reading segment keeps the index character of the
                // one before it.
                if (namesKana[i].length() > 0) {
                    firstChar = "" + namesKana[i].charAt(0);
                }
                String kanaIndex = StringUtils.getKanaIndexChar(firstChar);
                int matchedOffset = item.id;

                // Each entry gets its own blank list item, the author id as offset and the author
                // info as matched item. Search type and tag are null on the entry, so searchType
                // and tagSearchItem only steer sortWithHeaders.
                SearchIndexContentsItem contents = new SearchIndexContentsItem(false, kanaIndex,
                        matchedOffset, new MGLightContentsListItem("", "", "", "", "", 0, null, null, null, "", 0, "", 0, "", "",
                                "", false, false, 0, new ArrayList<MGOnlineContentsListItem.TagGroup>(),
                                null, null, null, null, 0, false, null, null, null,null, "","", false), null, names[i],
                        namesKana[i], null, item);
                result.add(contents);
            }
        }
        if(!forAagLiving) {
            SearchUtils.sortWithHeaders(searchType, tagSearchItem, result, comparator);
        }
        return result;
    }

    /**
     * Sorts result in place with comparator and may then insert headers. The comparator must place
     * equal keys next to each other, or one key would get more than one header.
     */
    public static void sortWithHeaders(SearchConfig.SearchType searchType, TagSearchItem tagSearchItem,
                                        LinkedList<SearchIndexContentsItem> result,
                                        Comparator<SearchIndexContentsItem> comparator) {
        Collections.sort(result, comparator);
        SearchConfig.SearchType authorType = SearchConfig.SearchType.AUTHOR;

        //index単位の先頭に見出しを付ける
        if (tagSearchItem == null || (!tagSearchItem.getTagGroup().equals("01") && tagSearchItem.getTagValue().equals("1"))) {
            String prevKey = null;
            for (int i = 0; i < result.size(); ++i) {
                SearchIndexContentsItem resultItem = result.get(i);
                String curKey = resultItem.getKey();
                // A header starts each run of equal keys. Example: keys あ, あ, か become header あ,
                // あ, あ, header か, か.
                if (prevKey == null || !curKey.equals(prevKey)) {

                    // The header takes its key, type and text from the first entry of its run,
                    // with offset 0 and the header flag set.
                    SearchIndexContentsItem headerItem = new SearchIndexContentsItem(true, curKey, 0, resultItem,
                            resultItem.getSearchType(), resultItem.getSortCode(),
                            resultItem.getTitle2(), tagSearchItem, null);

                    // Inserting at i pushes the current entry to i + 1. This increment plus the
                    // loop's own step moves past both, so the new header is never examined again.
                    result.add(i, headerItem);
                    prevKey = curKey;
                    ++i;
                }
            }
        }
    }

    /**
     * Compares the author name as stored, without lowercasing, so only lowercase parts of it can
     * match the lowered keywords from matchesSearch; a null name never matches.
     */
    public static boolean authorNameContains(final MGOnlineContentsListItem aListItem, final
    String aPlainKeywordText) {
        String authorName = aListItem.getAuthorName();

        if (null == authorName) {
            return false;
        }

        return authorName.contains(aPlainKeywordText);
    }

    public static boolean titleContains(final MGOnlineContentsListItem aListItem, final
    String aPlainKeywordText) {
        // The title is lowercased before the check, and a null title gives false.
        String lowerTitle = lowerTitle(aListItem);

        if (null == lowerTitle) {
            return false;
        }

        return lowerTitle.contains(aPlainKeywordText);
    }

    public static String lowerTitle(final MGOnlineContentsListItem aListItem) {
        return (aListItem.getTitle() == null) ? null : aListItem.getTitle().toLowerCase();
    }

    public static boolean titleKanaContains(final MGOnlineContentsListItem aListItem,
                                            final String aPlainKeywordText) {
        // The title reading is compared as stored, without lowercasing.
        String kanaField = aListItem.getTitleKana();

        if (null == kanaField) {
            return false;
        }

        return kanaField.contains(aPlainKeywordText);
    }

    public static String lowerSubtitle(final MGOnlineContentsListItem aListItem) {
        return (aListItem.getSubtitle() == null) ? null : aListItem.getSubtitle().toLowerCase();
    }

    public static boolean subtitleContains(final MGOnlineContentsListItem aListItem, final String
            aPlainKeywordText) {
        String lowerSubtitle = lowerSubtitle(aListItem);

        if (null == lowerSubtitle) {
            return false;
        }

        return lowerSubtitle.contains(aPlainKeywordText);
    }

    public static String toLowerHiragana(final String aPlainKeywordText) {
        return com.talbeza.android.util.StringUtils.toHiragana(aPlainKeywordText).toLowerCase();
    }


    /**
     * Tests the keyword in two forms, katakana and hiragana, both lowercased, against the fields
     * chosen by aFlagsMask: bit 1 subtitle, bit 2 title, bit 4 author name, bit 8 title reading.
     * It returns true on the first hit. Example: mask 6 checks title and then author name for each
     * form, while mask 0 always returns false.
     */
    public static boolean matchesSearch(final int aFlagsMask,
                                        final String aRawKeywordText,
                                        final MGOnlineContentsListItem aListItem) {
        final String[] keywords = new String[] {
                com.talbeza.android.util.StringUtils.hiraganaToKatakana(aRawKeywordText).toLowerCase(),
                toLowerHiragana(aRawKeywordText)
        };

        for (final String k : keywords) {
            if (((aFlagsMask & 1) != 0) &&
                    subtitleContains(aListItem, k)) {
                return true;
            }

            if (((aFlagsMask & 2) != 0) &&
                    titleContains(aListItem, k)) {
                return true;
            }

            if (((aFlagsMask & 4) != 0) &&
                    authorNameContains(aListItem, k)) {
                return true;
            }

            if (((aFlagsMask & 8) != 0) &&
                    titleKanaContains(aListItem, k)) {
                return true;
            }
        }

        return false;
    }

}

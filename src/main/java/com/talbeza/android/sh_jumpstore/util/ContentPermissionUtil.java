/*
 * Reads reading-position data from a license's permission JSON string. getPermissionType chooses
 * which kind of position a license carries by combining its contentFormat number with the keys
 * found in the parsed map. The getters then pull out that position: getEpubLastPage and
 * getPagePermission return a two-element {chapter, page} array, and getIndex and getEpubIndex
 * return the stored string. Gson parses into a Map<String, Object>, turning JSON numbers into
 * Double and arrays into ArrayList, so the numeric getters accept both Double and String values.
 * parseLicenseJson shields index values during parsing, while getEpubLastPage and
 * getPagePermission call Gson directly.
 */
package com.talbeza.android.sh_jumpstore.util;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager.MGLicense;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager.MGLicensePermissionType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

/**
 * コンテンツのライセンスPermission情報から、読み位置などの情報を抽出できるUtility群です
 */
public class ContentPermissionUtil {

    /**
     * Gson type for a map from string keys to untyped values, shared by every parse in this class.
     */
    public static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

    /**
     * license must not be null. The result is none for a null permission, unknown for malformed
     * JSON or an unlisted format, and otherwise the first key found for the format: format 5 with
     * both epub_last_page and epub_index entries gives epub_last_page.
     */
    public static MGLicensePermissionType getPermissionType(MGLicense license) {
        int format = license.contentFormat;
        String permission = license.permission;
        // This block only writes a warning for fixed-layout formats whose text holds page but not
        // epub_last_page; it does not change the returned type.
        if (permission != null && !permission.contains(MGLicensePermissionType.epub_last_page.toString())) {
            if (permission.contains(MGLicensePermissionType.page.toString())) {
                // フィックスドレイアウト系で page 情報のみを持つ場合
                switch (format) {
                    case 6:
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        // この場合は page 情報があっても読む位置を決められない
                        Log.w("PUBLIS", "ContentPermissionUtil:decidePermissionType() epub_comic cannot perform page specification");
                        break;
                    default:
                        break;
                }
            }
        }

        if (permission == null) {
            return MGLicensePermissionType.none;
        }

        Map<String, Object> permissionMap;
        try {
            permissionMap = parseLicenseJson(permission);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            Log.w("PUBLIS", "ContentPermissionUtil:decidePermissionType() exception in decoding JSON");
            return MGLicensePermissionType.unknown;
        }

        // Format 0 accepts only index; formats 5, 6, 8, 9 and 11 to 14 prefer epub_last_page over
        // epub_index; format 1 accepts only page; every other format gives unknown.
        switch (format) {
            case 0:
                // mojimono
                if (permissionMap.containsKey(MGLicensePermissionType.index.toString())) {
                    return MGLicensePermissionType.index;
                }
                return MGLicensePermissionType.unknown;
            case 5:
            case 8:
            case 9:
            case 6:
            case 11:
            case 12:
            case 13:
            case 14:
                // file mode epub and epub fixed layout
                if (permissionMap.containsKey(MGLicensePermissionType.epub_last_page.toString())) {
                    return MGLicensePermissionType.epub_last_page;
                }
                if (permissionMap.containsKey(MGLicensePermissionType.epub_index.toString())) {
                    return MGLicensePermissionType.epub_index;
                }
                return MGLicensePermissionType.unknown;
            case 1:
                if (permissionMap.containsKey(MGLicensePermissionType.page.toString())) {
                    return MGLicensePermissionType.page;
                }
                return MGLicensePermissionType.unknown;
            default:
                return MGLicensePermissionType.unknown;
        }
    }

    /**
     * ライセンスの permission 情報から最終読み位置を出すユーティリティです
     */
    public static int[] getEpubLastPage(MGLicense license) {
        // Returns null on malformed JSON or when there is no epub_last_page entry, and otherwise
        // {1, page}, since the chapter is fixed at 1. A JSON 42 read as 42.0 gives {1, 42}, as
        // does the string "42"; a string that is not an integer throws NumberFormatException.
        String permissionData = license.permission;
        int[] lastPage = null;
        Map<String, Object> permissionMap;
        try {
            Gson gson = new Gson();
            permissionMap = gson.fromJson(permissionData, MAP_TYPE);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "ContentPermissionUtil:getPermissionEPUBLastPage exception in decoding JSON");
            return null;
        }
        if (permissionMap.containsKey(MGLicensePermissionType.epub_last_page.toString())) {
            Object lastPageData = permissionMap.get(MGLicensePermissionType.epub_last_page.toString());
            int chapter = 1;
            int page = 1;
            // intValue truncates toward zero, so 3.9 becomes 3; a value of any other type leaves
            // page at 1.
            if (lastPageData instanceof Double) {
                page = ((Double)lastPageData).intValue();
            } else if (lastPageData instanceof String) {
                page = Integer.valueOf(((String)lastPageData).toString()).intValue();
            }
            lastPage = new int[]{chapter, page};
        }
        return lastPage;
    }

    /**
     * ライセンスの permission 情報からページ位置を出すユーティリティです
     */
    public static int[] getPagePermission(MGLicense license) {
        String permissionData = license.permission;
        // The contains test is a plain substring match and only decides whether to parse. The map
        // lookup below is the real key check, and when it fails the result is the default {1, 1}.
        if (permissionData != null && permissionData.contains(MGLicensePermissionType.page.toString())) {
            Map<String, Object> permissionMap;
            try {
                Gson gson = new Gson();
                permissionMap = gson.fromJson(permissionData, MAP_TYPE);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                Log.e("PUBLIS", "ContentPermissionUtil:getPermissionPage exception in decoding JSON");
                return null;
            }
            int chapter = 1;
            int page = 1;
            if (permissionMap.containsKey(MGLicensePermissionType.page.toString())) {
                ArrayList<Object> pageList = (ArrayList<Object>)permissionMap.get(MGLicensePermissionType.page.toString());
                // The page value must be a list of exactly two items, chapter then page. For
                // example [3, "17"] gives {3, 17}, and any other length returns null.
                if (pageList.size() != 2) {
                    return null;
                }
                Object chapterPerObject = pageList.get(0);
                // Double と String の両方に対応する
                if (chapterPerObject instanceof Double) {
                    chapter = ((Double)chapterPerObject).intValue();
                } else if (chapterPerObject instanceof String) {
                    chapter = Integer.valueOf(((String)chapterPerObject).toString()).intValue();
                }
                Object pagePerObject = pageList.get(1);
                if (pagePerObject instanceof Double) {
                    page = ((Double)pagePerObject).intValue();
                } else if (pagePerObject instanceof String) {
                    page = Integer.valueOf(((String)pagePerObject).toString()).intValue();
                }
            }
            return new int[]{chapter, page};
        }
        return null;
    }

    /**
     * ライセンスの permission 情報から指定された type の位置を出すユーティリティです
     */
    public static String getPermissionIndex(MGLicense license, MGLicensePermissionType type) {
        String permissionData = license.permission;
        // Returns null for a null permission, malformed JSON or a missing key; a value that is
        // present must be a string, since it is cast to String.
        if (permissionData != null && permissionData.contains(type.toString())) {
            Map<String, Object> permissionMap;
            try {
                permissionMap = parseLicenseJson(permissionData);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                Log.e("PUBLIS", "ContentPermissionUtil:getPermissionIndexByMGLicensePermissionType exception in decoding JSON");
                return null;
            }
            String indexData;
            if (permissionMap.containsKey(type.toString())) {
                indexData = (String)permissionMap.get(type.toString());
            } else {
                indexData = null;
            }
            return indexData;
        }
        return null;
    }

    /**
     * Every :0 in the raw text, inside string values as well as after keys, is swapped for the
     * placeholder before Gson runs. Only the epub_index and index values are turned back, so an
     * epub_index of 2:0:10 comes out unchanged. Those two values must be strings, and
     * permissionData must not be null.
     */
    public static Map<String, Object> parseLicenseJson(String permissionData) {
        // 「:0」を一時的に置換してからパースし、index の値では元に戻す
        String tmpData = permissionData.replace(":0", ":koronzerohadame");
        Gson gson = new Gson();
        Map<String, Object> permissionMap = gson.fromJson(tmpData, MAP_TYPE);
        if (permissionMap.containsKey(MGLicensePermissionType.epub_index.toString())) {
            tmpData = (String)permissionMap.get(MGLicensePermissionType.epub_index.toString());
            tmpData = tmpData.replace("koronzerohadame", "0");
            permissionMap.put(MGLicensePermissionType.epub_index.toString(), tmpData);
        }
        if (permissionMap.containsKey(MGLicensePermissionType.index.toString())) {
            tmpData = (String)permissionMap.get(MGLicensePermissionType.index.toString());
            tmpData = tmpData.replace("koronzerohadame", "0");
            permissionMap.put(MGLicensePermissionType.index.toString(), tmpData);
        }
        return permissionMap;
    }

    /**
     * ライセンスの permission 情報から Mojimono の位置を出すユーティリティです
     */
    public static String getIndex(MGLicense license) {
        return getPermissionIndex(license, MGLicensePermissionType.index);
    }

    /**
     * ライセンスの permission 情報から EPUB の位置を出すユーティリティです
     */
    public static String getEpubIndex(MGLicense license) {
        return getPermissionIndex(license, MGLicensePermissionType.epub_index);
    }
}

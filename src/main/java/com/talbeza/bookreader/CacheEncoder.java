/*
 * Serializes an array of PageCountCache entries into one JSON string holding a version field and
 * an array of per-entry objects, each built by toJsonObject. toJsonObject writes every layout
 * setting of an entry under a key constant from CacheDecoder and turns each enum setting into a
 * CacheDecoder string constant. Keys and string values are shared with CacheDecoder, so renaming a
 * constant there changes the stored format. An enum value not covered by a switch raises
 * AssertionError rather than producing a partial object.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.mars.core.PageCountCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encode to JSON format page cache object.
 */
public class CacheEncoder {
    /**
     * Entries keep the input order, so an array of two caches gives a two-element array with the
     * first cache at index 0; an empty input still yields the version field plus an empty array.
     */
    public static @Nullable String encode(@NonNull PageCountCache[] pageCache) {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            // The current CacheDecoder.CACHE_VERSION is stored next to the entries so the written
            // text records which format produced it.
            object.put(CacheDecoder.KEY_NAME_CACHE_VERSION, CacheDecoder.CACHE_VERSION);
            for(PageCountCache cache: pageCache){
                JSONObject jsonObject = toJsonObject(cache);
                array.put(jsonObject);
            }
            object.put(CacheDecoder.KEY_NAME_PAGE_CACHE, array);
            return object.toString();
        }
        catch (JSONException e) {
            // JSONObject#put(String, int) should never throw any exception because the argument
            // value is a valid JSON value, therefore this catch block should never execute.
            throw new AssertionError(e);
        }
    }

    /**
     * Builds one flat object per cache; encode calls it once per element, and it is public so a
     * single entry can be serialized on its own.
     */
    public static @Nullable JSONObject toJsonObject(@NonNull PageCountCache pageCache) {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            object.put(CacheDecoder.KEY_NAME_CACHE_ROOT_FILE_INDEX, pageCache.getIndex());
            final String nonLinearModeStringValue;
            // Each enum switch ends in a default that throws, so adding a constant to the enum
            // without adding a case here fails at encode time instead of writing a missing key.
            switch (pageCache.getAuxiliaryPresentation()) {
                case HIDDEN:
                    nonLinearModeStringValue = CacheDecoder.VALUE_NON_LINEAR_MODE_HIDDEN;
                    break;
                case SHOWN_AS_NORMAL_PAGES:
                    nonLinearModeStringValue = CacheDecoder.VALUE_NON_LINEAR_MODE_NORMAL;
                    break;
                default:
                    throw new AssertionError();
            }
            object.put(CacheDecoder.KEY_NAME_CACHE_NON_LINEAR_MODE, nonLinearModeStringValue);
            object.put(CacheDecoder.KEY_NAME_CACHE_WIDTH, pageCache.getWidth());
            object.put(CacheDecoder.KEY_NAME_CACHE_HEIGHT, pageCache.getHeight());
            object.put(CacheDecoder.KEY_NAME_CACHE_INTERPAGE_SPACE, pageCache.getGap());
            final String screenOrientationStringValue;
            switch (pageCache.getOrientation()) {
                case PORTRAIT:
                    screenOrientationStringValue = CacheDecoder.VALUE_SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case LANDSCAPE:
                    screenOrientationStringValue = CacheDecoder.VALUE_SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                default:
                    throw new AssertionError();
            }
            object.put(CacheDecoder.KEY_NAME_CACHE_DEVICE_ORIENTATION, screenOrientationStringValue);
            object.put(CacheDecoder.KEY_NAME_CACHE_TWO_PAGE_SPREAD, pageCache.isSpreadEnabled());
            final String synthesisTypeStringValue;
            switch (pageCache.getSynthesisType()) {
                case EQUAL_SCALE:
                    synthesisTypeStringValue = CacheDecoder.VALUE_SYNTHESIS_TYPE_EQUAL_SCALE;
                    break;
                case FILL_EACH_HALF:
                    synthesisTypeStringValue = CacheDecoder.VALUE_SYNTHESIS_TYPE_FILL_HALF;
                    break;
                case JOIN_CENTER:
                    synthesisTypeStringValue = CacheDecoder.VALUE_SYNTHESIS_TYPE_JOIN_CENTER;
                    break;
                default:
                    throw new AssertionError();
            }
            object.put(CacheDecoder.KEY_NAME_CACHE_SYNTHESIS_TYPE, synthesisTypeStringValue);
            object.put(CacheDecoder.KEY_NAME_CACHE_FONT_SIZE, pageCache.getFontSize());
            final String fontFamilyStringValue;
            switch (pageCache.getFontFamily()) {
                // The DEFAULT family is written as the VALUE_NAME_AUTHOR constant; no separate
                // value exists for DEFAULT.
                case DEFAULT:
                    fontFamilyStringValue = CacheDecoder.VALUE_NAME_AUTHOR;
                    break;
                case SANS_SERIF:
                    fontFamilyStringValue = CacheDecoder.VALUE_NAME_SANS_SERIF;
                    break;
                case SERIF:
                    fontFamilyStringValue = CacheDecoder.VALUE_NAME_SERIF;
                    break;
                default:
                    throw new AssertionError();
            }
            object.put(CacheDecoder.KEY_NAME_CACHE_FONT_FAMILY, fontFamilyStringValue);
            object.put(CacheDecoder.KEY_NAME_CACHE_LINE_HEIGHT, pageCache.getLineHeight());
            object.put(CacheDecoder.KEY_NAME_CACHE_USING_RUBY, pageCache.isUsingRuby());
            // Padding getters are stored under the MARGIN keys, one key per side.
            object.put(CacheDecoder.KEY_NAME_CACHE_MARGIN_TOP, pageCache.getPaddingTop());
            object.put(CacheDecoder.KEY_NAME_CACHE_MARGIN_BOTTOM, pageCache.getPaddingBottom());
            object.put(CacheDecoder.KEY_NAME_CACHE_MARGIN_LEFT, pageCache.getPaddingLeft());
            object.put(CacheDecoder.KEY_NAME_CACHE_MARGIN_RIGHT, pageCache.getPaddingRight());
            // Only the user's own part of the style is stored; the default style sheet is stripped
            object.put(CacheDecoder.KEY_NAME_CACHE_USER_STYLE, pageCache.getAppendedStyleSheet().replace("body { margin: 0; }html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }* { border-width: initial; outline-width: initial; }", ""));
            // Indexes are filled from 0 upward with no gaps, so counts {12, 30, 7} become
            // [12,30,7] and an empty count array gives []; getPageCounts is called again on every
            // pass.
            for(int i = 0, size = pageCache.getPageCounts().length; i < size; i++) {
                array.put(i, pageCache.getPageCounts()[i]);
            }
            object.put(CacheDecoder.KEY_NAME_CACHE_PAGE_NUMBER, array);

            return object;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }

    }
}

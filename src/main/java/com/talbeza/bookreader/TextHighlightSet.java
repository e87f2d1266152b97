/*
 * Keeps highlights as raw JSON objects in insertion order and converts between them and
 * TextHighlight. addHighlight serializes a TextHighlight with its color as a CSS rgba string and a
 * one-element ranges array. toTextHighlights reads them back, parsing the color to ARGB and
 * skipping entries that lack fields or have a color it cannot parse. toString emits the list as a
 * JSON array.
 */
package com.talbeza.bookreader;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TextHighlightSet {

    public static final String TYPE_NAME_NORMAL = "normal";

    /** 種別 */
    public static final String KEY_NAME_TYPE = "type";

    /** CSS 形式の色 */
    public static final String KEY_NAME_COLOR = "color";

    /** 選択テキスト指定 */
    public static final String KEY_NAME_TEXT = "text";

    /** 一意の識別子 */
    public static final String KEY_NAME_ID = "id";

    /** CFI 範囲 */
    public static final String KEY_NAME_RANGES = "ranges";

    public static final String KEY_NAME_FORMAT = "format";

    /**
     * すべてのハイライト情報。
     */
    @NonNull
    public List<JSONObject> mHighlights = new ArrayList<>();

    public TextHighlightSet() {

    }

    @Nullable
    public static Integer toArgbColor(@NonNull String color) {
        try {
            // Example: "rgba(255, 0, 0, 0.5)" becomes "255,0,0,0.5", and alpha 0.5*255 = 127.5
            // truncates to 127. Text with no ')' or fewer than four parts throws an index
            // exception and yields null. Text with no '(' is parsed from index 0.
            String compact = color.replaceAll(" ", "");
            // 入力文字列が rgba(…) である前提
            int start = compact.indexOf("(") + 1;
            int end = compact.indexOf(")");
            String[] c = compact.substring(start, end).split(",");
            int R = Integer.valueOf(c[0]);
            int G = Integer.valueOf(c[1]);
            int B = Integer.valueOf(c[2]);
            double A = Double.parseDouble(c[3]);
            return Color.argb((int) (A * 255), R, G, B);
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            return null;
        }
    }

    @NonNull
    public static String toCssColor(int color) {
        // Locale.US keeps '.' as the decimal mark so toArgbColor can parse the result. Alpha 255
        // prints as 1.000000, which reads back as 255.
        return String.format(Locale.US,
            "rgba(%d,%d,%d,%f)", Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
    }

    public void removeHighlight(@NonNull String id) {
        // Iterator.remove lets entries be dropped during the loop without a
        // ConcurrentModificationException. Every entry with the id is removed, not just the first.
        Iterator<JSONObject> iterator = mHighlights.iterator();
        while (iterator.hasNext()) {
            JSONObject json = iterator.next();
            if (id.contentEquals(json.optString(KEY_NAME_ID, null))) {
                iterator.remove();
            }
        }
    }

    /**
     * 全ハイライト情報を JSONArray にまとめる
     */
    @NonNull
    private JSONArray toJsonArray() {
        JSONArray result = new JSONArray();
        for (JSONObject json : mHighlights) {
            result.put(json);
        }
        return result;
    }

    @Override
    @NonNull
    public String toString() {
        return toJsonArray().toString();
    }

    /**
     * ハイライト情報の取り出し。
     */
    @NonNull
    public ArrayList<TextHighlight> toTextHighlights() {
        ArrayList<TextHighlight> textHighlights = new ArrayList<>();
        for (JSONObject json : mHighlights) {
            String id = json.optString(KEY_NAME_ID, null);
            String type = json.optString(KEY_NAME_TYPE, TYPE_NAME_NORMAL);
            String color = json.optString(KEY_NAME_COLOR, null);

            JSONArray ranges = json.optJSONArray(KEY_NAME_RANGES);
            // Only the first CFI in ranges is used. Entries without an id, a color or that range
            // are skipped, and type defaults to "normal".
            String range = ranges.optString(0, null);

            if (id == null || color == null || range == null) {
                continue;
            }

            // 色を解析できないものは飛ばす
            Integer argbColor = toArgbColor(color);
            if (argbColor == null) {
                continue;
            }

            // The range goes through TextHighlight's constructor, so the result holds the
            // rewritten CFI rather than the stored text.
            textHighlights.add(new TextHighlight(id, range, type, argbColor));
        }
        return textHighlights;
    }

    public TextHighlightSet(@NonNull JSONArray source) {
        this();
        // Elements that are not JSON objects are skipped, so one bad element does not fail the
        // whole array.
        for (int i = 0; i < source.length(); i++) {
            JSONObject highlights = source.optJSONObject(i);
            if (highlights != null) {
                addHighlight(highlights);
            }
        }
    }

    private void addHighlight(@NonNull JSONObject highlight) {
        mHighlights.add(highlight);
    }

    public void addHighlight(@NonNull TextHighlight hl, @NonNull String text) {
        // 同じ id のハイライトは置き換える
        removeHighlight(hl.id);
        JSONArray ranges = new JSONArray();
        try {
            JSONObject highlight = new JSONObject();
            highlight.put(KEY_NAME_FORMAT, hl.format);
            highlight.put(KEY_NAME_ID, hl.id);
            highlight.put(KEY_NAME_TYPE, hl.type);
            highlight.put(KEY_NAME_TEXT, text);
            highlight.put(KEY_NAME_COLOR, toCssColor(hl.color));
            ranges.put(hl.range);
            highlight.put(KEY_NAME_RANGES, ranges);
            addHighlight(highlight);
        } catch (JSONException e) {
            // A JSONException here is rethrown unchecked, so callers need no checked exception
            // handling.
            throw new RuntimeException(e);
        }
    }
}

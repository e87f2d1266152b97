/*
 * Turns a JSON array of navigation lists into EpubNavigationList objects. parse walks each list
 * object, builds each entry of its "items" array through parseItem, applies the list's "types" and
 * appends the finished list to mResultLists. The two builders are reused and reset before each
 * list and each item. The parse* helpers turn a missing or mistyped key into a default, such as
 * false, 0, null or an empty array, instead of failing.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONArray からの情報を登録して
 * {@link EpubNavigationList} を作成するための処理を行う
 */
public class JsonNavigationParser {
  // Json としての認識に用いるキーに割り当て
  public static final String NAV_KEY_NAME    = "nav-lists";
  public static final String ITEMS_KEY_NAME  = "items";
  public static final String TYPES_KEY_NAME  = "types";

  public static final String LABEL_KEY_NAME  = "label";
  public static final String HREF_KEY_NAME   = "href";
  public static final String NEST_KEY_NAME   = "nest";
  public static final String HIDDEN_KEY_NAME = "hidden";

  /** リスト 1つ分ずつの情報を集めるためのオブジェクト */
  public final NavigationBuilder.NavigationListBuilder mListBuilder;
  /** 項目 1つ分ずつの情報をかき集めるためのオブジェクト */
  public final NavigationBuilder.NavigationItemBuilder mItemBuilder;
  /**
   * Never cleared, so each parse call appends to the same list and returns it, including lists
   * from earlier calls on this instance.
   */
  public final List<EpubNavigationList> mResultLists;

  /** 初期化 */
  public JsonNavigationParser() {
    mListBuilder   = new NavigationBuilder.NavigationListBuilder();
    mItemBuilder   = new NavigationBuilder.NavigationItemBuilder();
    mResultLists   = new ArrayList<>();
  }

  /**
   * @param json      json
   * @param keyName   key
   * @return          parseされたboolean値。取得できなければ false
   */
  private boolean parseBoolean(JSONObject json, String keyName) {
    boolean result = false;
    try {
      result = json.getBoolean(keyName);
    } catch (JSONException e) { /* NOP */ }
    return result;
  }

  /**
   * @param jsonParam json
   * @param key       key
   * @return          parseされたint値
   */
  private int parseInteger(JSONObject jsonParam, String key){
    int result = 0;
    try {
      result = jsonParam.getInt(key);
    } catch (JSONException e) { /* NOP */ }
    return result;
  }

  /**
   * @param jsonParam json
   * @param key       key
   * @return          parseされたString
   */
  @Nullable
  private String parseString(JSONObject jsonParam, @NonNull String key){
    String string = null;
    try {
      string = jsonParam.getString(key);
    } catch (JSONException e) { /* NOP */ }
    return string;
  }

  /** 文字列配列を取得する
   * @param jsonParam json
   * @param key       key
   * @return          String array
   */
  @NonNull
  private String[] parseStringArray(@NonNull JSONObject jsonParam, @NonNull String key){
    ArrayList<String> stringList = new ArrayList<>();
    try {
      JSONArray ary = jsonParam.getJSONArray(key);
      // A missing or non-array key leaves the list empty; if reading stops partway, the strings
      // read before the failure are kept.
      for(int i = 0; i < ary.length(); i++){
        stringList.add(ary.getString(i));
      }
    } catch (JSONException e) { /* NOP */ }
    String[] strArray = new String[stringList.size()];
    stringList.toArray(strArray);
    return strArray;
  }


  /**
   * {@link JSONArray}内の{@link JSONObject}を iterate して、それぞれリストを作成する
   * @param jsonArray JSONArray
   * @return 項目のリスト
   */
  @NonNull
  public List<EpubNavigationList> parse(@NonNull JSONArray jsonArray){
    try {
      int length = jsonArray.length();
      for (int i = 0; i < length; i++) {
        // Clears the heading, items and types left from the previous list before this one is
        // filled.
        mListBuilder.initialize();

        JSONObject object = jsonArray.getJSONObject(i);

        // items
        JSONArray itms = object.getJSONArray(ITEMS_KEY_NAME);
        int itmsLen = itms.length();
        for (int j = 0; j < itmsLen; j++) {
          EpubNavigationItem item = parseItem(itms.getJSONObject(j));
          mListBuilder.addItem(item);
        }

        // types
        String[] types = parseStringArray(object, TYPES_KEY_NAME);
        mListBuilder.setTypes(types);
        EpubNavigationList list = mListBuilder.create();
        mResultLists.add(list);
      }
    } catch (JSONException e){ /* NOP */ }
    return mResultLists;
  }

  @NonNull
  public EpubNavigationItem parseItem(@NonNull JSONObject jsonParam) {
    //keyの読み込み
    String lbl = parseString(jsonParam, LABEL_KEY_NAME);
    String hrf = parseString(jsonParam, HREF_KEY_NAME);
    // A missing "nest" gives 0; a negative value makes setNestLevel throw
    // IllegalArgumentException, which is not caught here.
    int  nest  = parseInteger(jsonParam, NEST_KEY_NAME);
    String[] typeList = parseStringArray(jsonParam, TYPES_KEY_NAME);
    boolean hidden = parseBoolean(jsonParam, HIDDEN_KEY_NAME);

    //これまでの値をクリア
    mItemBuilder.initialize();

    //各々valueの値をnullチェックして、各々メンバにセット
    if (hrf != null) {
      // A malformed href makes URI.create throw IllegalArgumentException; such an href is
      // skipped and no URI is set.
      try {
        mItemBuilder.setUri(URI.create(hrf));
      } catch (IllegalArgumentException e) { /* NOP */ }
    }

    mItemBuilder.appendCaption(lbl);
    mItemBuilder.setNestLevel(nest);
    mItemBuilder.setTypes(typeList);
    mItemBuilder.setHidden(hidden);
    // create replaces each run of whitespace with one space and trims, so " Chapter\n 1 " becomes
    // "Chapter 1".
    return mItemBuilder.create();
  }
}

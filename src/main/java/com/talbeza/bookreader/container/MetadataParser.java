/*
 * Reads a metadata JSON document and turns its navigation graph into an unmodifiable list of
 * RichNavigationItem. parse decodes the stream as UTF-8 and finds the top-level key that
 * "@context" binds to the navigation IRI, then passes that nested object on. In that object,
 * "@context" is searched again for the keys bound to the Dublin Core and schema.org Article IRIs.
 * These keys become prefixes for reading fields from each "@graph" entry, and link strings pass
 * through the UriFilter.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metadataのgraphにあるデータを{@link RichNavigationItem}として解釈する
 */
public class MetadataParser {
  /** Dublin Core の IRI */
  public static final String DCMI_IRI = "http://purl.org/dc/elements/1.1/";
  public static final String SCHEMA_ARTICLE_IRI = "http://schema.org/Article/";
  /** ナビゲーション JSON の IRI */
  public static final String ACCESS_NAVIGATION_IRI = "http://www.access-company.com/2014/navigation-json";

  /**
   * Substituted when the filter rejects a link, so toUri returns null only for a null string.
   */
  public static final URI EMPTY_URI = URI.create("");

  public final UriFilter mUriFilter;

  public MetadataParser(UriFilter uriFilter) {
    mUriFilter = uriFilter;
  }

  @NonNull
  private JSONObject extractContextFromJson(JSONObject uriNameSpaceJson) {
    try {
      return uriNameSpaceJson.getJSONObject("@context");
    } catch (JSONException e) {
      return new JSONObject();
    }
  }

  @NonNull
  private JSONArray extractGraphFromJson(JSONObject uriNameSpaceJson) {
    try {
      return uriNameSpaceJson.getJSONArray("@graph");
    } catch (JSONException e) {
      return new JSONArray();
    }
  }

  @NonNull
  private String extractKeyNameUsingContextIri(JSONObject uriNameSpaceJson, String searchingString) {
    JSONObject contextJson = extractContextFromJson(uriNameSpaceJson);
    for (Iterator<String> it = contextJson.keys(); it.hasNext(); ) {
      String key = it.next();
      String value;
      try {
        value = contextJson.getString(key);
      } catch (JSONException e) {
        continue;
      }
      if (searchingString.equals(value)) {
        return key;
      }
    }
    return "";
  }

  /** JSONObject("@context")の中から"http://schema.org/Article/"のkeyを探す */
  @NonNull
  private String extractNavigationArticleKeyNameFromJson(JSONObject uriNameSpaceJson) {
    return extractKeyNameUsingContextIri(uriNameSpaceJson, SCHEMA_ARTICLE_IRI);
  }

  /** JSONObject("@context")の中から "http://purl.org/dc/elements/1.1/"のkeyを探す */
  @NonNull
  private String extractNavigationDcmiKeyNameFromJson(JSONObject uriNameSpaceJson) {
    return extractKeyNameUsingContextIri(uriNameSpaceJson, DCMI_IRI);
  }

  /** JSONObject("@context")の中からナビゲーション JSON の IRI のkeyを探し、その値を返す */
  @NonNull
  private JSONObject extractNavigationFromJson(JSONObject uriNameSpaceJson) {
    String keyName = extractKeyNameUsingContextIri(uriNameSpaceJson, ACCESS_NAVIGATION_IRI);
    try {
      // Any failed lookup, including when no context key matched, returns an empty object, from
      // which parse produces an empty list.
      return uriNameSpaceJson.getJSONObject(keyName);
    } catch (JSONException e) {
      return new JSONObject();
    }
  }

  /** JSONObject("@context")の中からナビゲーション JSON の IRI のkeyを探す */
  @NonNull
  private String extractNavigationKeyNameFromJson(JSONObject uriNameSpaceJson) {
    return extractKeyNameUsingContextIri(uriNameSpaceJson, ACCESS_NAVIGATION_IRI);
  }

  @NonNull
  private String extractValueAsString(JSONObject json, String keyNameSpace, String key) throws JSONException {
    // A null namespace reads the bare key; otherwise namespace "dc" and key "title" read
    // "dc:title", and an unmatched namespace "" reads ":title".
    String forwardKeyName = (keyNameSpace != null) ? keyNameSpace + ":" + key : key;
    return json.getString(forwardKeyName);
  }

  @NonNull
  private List<String> extractValueAsStringArray(JSONObject json, String keyNameSpace, String key) throws JSONException {
    String forwardKeyName = (keyNameSpace != null) ? keyNameSpace + ":" + key : key;
    JSONArray jsonArray = json.getJSONArray(forwardKeyName);
    List<String> stringAsArrayList = new ArrayList<>();
    // Elements that getString rejects are skipped one by one, while a missing or non-array key
    // throws to the caller.
    for (int i = 0; i < jsonArray.length(); i++) {
      String strValue = null;
      try {
        strValue = jsonArray.getString(i);
      } catch (JSONException e) {
        continue;
      }
      stringAsArrayList.add(strValue);
    }
    return stringAsArrayList;
  }

  @Nullable
  private URI toUri(String uriAsString, String keyName) {
    if (null == uriAsString) {
      return null;
    }
    URI uri = mUriFilter.filterWithKey(uriAsString, keyName);
    // フィルタ結果が null の場合は空の URI を使う
    if (null == uri) {
      uri = EMPTY_URI;
    }
    return uri;
  }

  /**
   * JSONObject を 1つの{@link RichNavigationItem} として解釈する
   * @param graphEntry JSONObject
   * @param uriNameDCMI DCMI URI key
   * @param uriNameSchema schema.org URI key
   * @return 処理結果の {@link RichNavigationItem}
   * @throws JSONException 必要な値が取得できなかった場合
   */
  @NonNull
  private EpubPublicationImpl.RichNavigationItemImpl translateGraphAsRichNavigationItem(JSONObject graphEntry, String uriNameDCMI, String uriNameSchema)
      throws JSONException {
    // Every field is required: a missing title, creator array, identifier, thumbnailUrl or href
    // throws JSONException, and the caller drops the whole entry.
    String title       = extractValueAsString(graphEntry, uriNameDCMI, "title");
    List<String> authors     = extractValueAsStringArray(graphEntry, uriNameDCMI, "creator");
    String uuid        = extractValueAsString(graphEntry, uriNameDCMI, "identifier");
    String thumbnailUri= extractValueAsString(graphEntry, uriNameSchema, "thumbnailUrl");
    String hrefString  = extractValueAsString(graphEntry, null, "href");

    return new EpubPublicationImpl.RichNavigationItemImpl(title, authors, uuid
        , toUri(thumbnailUri, "thumbnailUrl"), toUri(hrefString, "href"));
  }

  @NonNull
  private List<RichNavigationItem> translateGraphAsRichNavigationItemArray(JSONObject navigationJsonObject) {
    // Prefixes come from this nested object's own "@context", not from the top-level one.
    final String uriNameDCMI = extractKeyNameUsingContextIri(navigationJsonObject, DCMI_IRI);
    final String uriNameSchema = extractKeyNameUsingContextIri(navigationJsonObject, SCHEMA_ARTICLE_IRI);
    JSONArray graphAsJson = extractGraphFromJson(navigationJsonObject);
    List<RichNavigationItem> richNavigationItemArray = new ArrayList<>();
    for (int i = 0; i < graphAsJson.length(); i++) {
      EpubPublicationImpl.RichNavigationItemImpl navItem;
      try {
        // A non-object graph element or a missing field skips only that entry; later entries are
        // still converted.
        navItem = translateGraphAsRichNavigationItem(graphAsJson.getJSONObject(i), uriNameDCMI, uriNameSchema);
      } catch (JSONException e) {
        continue;
      }
      richNavigationItemArray.add(navItem);
    }
    return richNavigationItemArray;
  }

  /**
   * InputStreamをRichNavigationItemのListへ変換
   * @param	inputStream Metadataのinput stream
   * @throws	IOException         input stream の読み込みに失敗した場合
   * @throws	JSONException	        引数で渡したInputStreamのパースに失敗した場合
   */
  @NonNull
  public List<RichNavigationItem> parse(@NonNull InputStream inputStream)
      throws IOException, JSONException {
    // The whole stream is read into memory before parsing, and closing it is left to the caller; a
    // body that is not a JSON object throws JSONException.
    String jsonAsString = new String(ByteStreams.toByteArray(inputStream), "UTF-8");
    JSONObject uriNameSpaceJson = new JSONObject(jsonAsString);
    JSONObject navigationJsonObject = extractNavigationFromJson(uriNameSpaceJson);
    List<RichNavigationItem> navigationItemList = translateGraphAsRichNavigationItemArray(navigationJsonObject);
    return Collections.unmodifiableList(navigationItemList);
  }
}

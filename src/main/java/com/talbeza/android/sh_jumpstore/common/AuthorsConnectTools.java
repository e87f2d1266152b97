/*
 * Streams an authors response body and turns each author object into an AuthorsGetItemInfo.
 * parseAuthorsJson2 walks the top-level object with a JsonReader, returns total_pages, and reads
 * the authors array in batches of up to 20 maps through the shared gson and mapType. parseAuthors2
 * validates each map and appends the accepted ones to the caller's list. A parse, IO or cast
 * failure makes the method return 0, but authors appended before the failure stay in result.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AuthorsConnectTools {
	
	public static class AuthorsGetItemInfo {
		final public int id;
		final public String name;
		final public String nameKana;
		/**
		 * role is not stored; an instance keeps only id, name and nameKana.
		 */
		public AuthorsGetItemInfo(int id, String name, String nameKana, String role) {
			this.id = id;
			this.name = name;
			this.nameKana = nameKana;
		}
	}
	
	// レスポンスのJsonをストリーミングでパースする
	// gsonのJsonReaderを使い、読み込みながらJsonを解析する
	// 戻り値はtotal_pages、著者はresultに追加する
	public int parseAuthorsJson2(byte[] data, List<AuthorsGetItemInfo> result) {
		
		// Null input returns 0 without touching result, the same value as a failed parse or a body
		// without total_pages.
		if(data == null
				|| result == null) {

			Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() param error");
			return 0;
		}

		int ret = 0;

		JsonReader reader = null;
		
		try {

			reader = new JsonReader(
							new InputStreamReader(new ByteArrayInputStream(data)));
			
			reader.beginObject();
			
			ret = 0;
			
			try {
				while (reader.hasNext()) {
					String key = reader.nextName();
					// total_entriesは読み飛ばし
					if ("total_entries".equals(key)) {
						reader.skipValue();
					}
					else if ("total_pages".equals(key)) {
						// If total_pages appears more than once, the last value wins; if it is
						// absent, 0 is returned.
						ret = reader.nextInt();
					}
		            else if ("authors".equals(key)) {
		            	
		                reader.beginArray();
		                try {
			                ArrayList<AuthorsGetItemInfo> listAuthors = new ArrayList<>();
			                while (reader.hasNext()) {
			                	// 20件ずつgsonでパースしてparseAuthors2を呼び出す
			                	ArrayList<Object> authorBatch = new ArrayList<>();
			                	// Example: 45 authors give batches of 20, 20 and 5, because the
			                	// loop also stops when the array runs out.
			                	for(int i = 0; i < 20 && reader.hasNext(); i++) {
			                		// Each element is read as a Map<String,Object>, and Gson turns
			                		// JSON numbers into Double in that case, which is why
			                		// parseAuthors2 casts id to Double.
			                		Object author = gson.fromJson(reader, mapType);
				                	authorBatch.add(author);
			                	}
			                	// Clearing the scratch list makes sure each batch is added to
			                	// result exactly once.
			                	listAuthors.clear();
			                	// アイテムをパースして追加する
			                	parseAuthors2(authorBatch, listAuthors);
			                	result.addAll(listAuthors);
			                }
		                } finally {
		                	// Consumes the closing bracket so the outer loop can go on to the next
		                	// key.
		                	reader.endArray();
		                }
		            }
					else {
						reader.skipValue();
					}
				}
			} finally {
				reader.endObject();
			}
		}
		catch(JsonSyntaxException e) {
			Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() JsonSyntaxException parse error");
			e.printStackTrace();
			ret = 0;
		}
		catch(JsonIOException e) {
			Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() JsonIOException parse error");
			e.printStackTrace();
			ret = 0;
		}
		catch(IllegalStateException e) {
			Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() IllegalStateException parse error");
			e.printStackTrace();
			ret = 0;
		}
		catch(IOException e) {
			Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() IOException parse error");
			e.printStackTrace();
			ret = 0;
		}
		catch(ClassCastException e) {
			Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() ClassCastException parse error");
			e.printStackTrace();
			ret = 0;
		}
		finally {
			
			// Closing the reader also closes the InputStreamReader and byte stream it wraps.
			if(reader != null) {
				try {
					reader.close();
				}
				catch(IOException e) {
					Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() reader close error");
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}
	
	public final Type mapType = new TypeToken<Map<String,Object>>(){}.getType();
	public final Gson gson = new Gson();
	
	/**
	 * Keeps an author only when id is present, name is a non-empty string and the name_kana key
	 * exists. A missing or empty role is only logged.
	 */
	public final void parseAuthors2(ArrayList<Object> src, ArrayList<AuthorsGetItemInfo> dst) {
		
		for (Object object : src) {

			@SuppressWarnings("unchecked")
			Map<String,Object> map = (Map<String,Object>)object;
			
			int authorId = 0;
			if (map.containsKey("id")) {
				// Example: JSON id 12 arrives as 12.0 and becomes 12; 12.7 would be truncated to
				// 12.
				authorId = ((Double)map.get("id")).intValue();
			} else {
				Log.w("PUBLIS", "AuthorsConnectTools::parseAuthors() id not found");
				continue;
			}
			String authorName = "";
			if (map.containsKey("name")) {
				authorName = (String)map.get("name");
				if (authorName == null || authorName.length() == 0) {
					Log.w("PUBLIS", "AuthorsConnectTools::parseAuthors() authorName lenght is 0");
					continue;
				}
			} else {
				Log.w("PUBLIS", "AuthorsConnectTools::parseAuthors() name not found");
				continue;
			}
			String authorNameKana = "";
			if (map.containsKey("name_kana")) {
				// Only the key has to be present; a null value is kept as it is.
				authorNameKana = (String)map.get("name_kana");
			} else {
				Log.w("PUBLIS", "AuthorsConnectTools::parseAuthors() name_kana not found");
				continue;
			}
			
			String role = "";
			if (map.containsKey("role")) {
				role = (String)map.get("role");
				if (role.length() == 0) {
					Log.w("PUBLIS", "AuthorsConnectTools::parseAuthors() role lenght is 0");
				}
			} else {
				Log.w("PUBLIS", "AuthorsConnectTools::parseAuthors() role not found");
			}

			dst.add(new AuthorsGetItemInfo(authorId, authorName, authorNameKana, role));
		}
	}
}

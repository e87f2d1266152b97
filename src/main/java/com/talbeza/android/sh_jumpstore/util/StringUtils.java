/*
 * Collects string helpers: US-style number formatting and parsing, UTF-8 URL encoding and
 * decoding, URL and path prefix checks, pulling a src URL out of an iframe tag, and mapping a
 * string to a kana row index character for grouping lists. The number helpers share two static
 * format objects.
 */
package com.talbeza.android.sh_jumpstore.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class StringUtils {
	/**
	 * The US locale fixes comma grouping and a dot decimal point, so 1234567 formats as 1,234,567
	 * whatever the device locale.
	 */
	public static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US); 

	public static String formatNumber(int value) {
		return numberFormat.format(value);
	}
	
	/**
	 * Null passes through as null; otherwise spaces become "+", as URLEncoder writes them.
	 */
	public static String encodeUrl(String url) throws UnsupportedEncodingException {
		if (url == null) {
			return null;
		} else {
			return URLEncoder.encode(url, "UTF-8");			
		}
	}
	
	// iframeタグの形式から、URLを取り出す
	// iframeタグは、<iframe src="~~~~"></iframe>の形式である必要がある
	public static String getUrlFromIframe2(String str) {
		if( str == null ) {
			Log.e("PUBLIS", "StringUtils:getUrlFromIframe() str is null");
			return null;
		}

		int start_offset, end_offset;
		// Example: for <iframe src="a.html"></iframe>, the text after the prefix is
		// a.html"></iframe>, the end marker sits at 6, and a.html is returned.
		start_offset = str.indexOf("<iframe src=\"");
		// Also rejects input in which nothing follows the prefix.
		if (start_offset < 0 || start_offset + "<iframe src=\"".length() > (str.length() - 1)) {
			Log.e("PUBLIS", "StringUtils:getUrlFromIframe() no exist iframe start tag");
			return null;
		}
		
		str = str.substring(start_offset + "<iframe src=\"".length());
		end_offset = str.indexOf("\">");
		if (end_offset < 0 || end_offset > (str.length() - 1)) {
			Log.e("PUBLIS", "StringUtils:getUrlFromIframe() no exist iframe end tag");
			return null;
		}
		
		str = str.substring(0, end_offset);
		return str;
	}
	
	public static boolean isHttpUrl(String url) {
		// The length check keeps substring from throwing on short strings, and the prefix match
		// ignores case.
		if(url != null && url.length() > 6 && url.substring(0, 7).equalsIgnoreCase("http://")) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isHttpsUrl(String url) {
		if(url != null && url.length() > 7 && url.substring(0, 8).equalsIgnoreCase("https://")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 端末内のパス ("/" で始まる文字列) かを返す。null は false。
	 */
	public static boolean isPath(String url) {
		return url != null && url.startsWith("/");
	}

	/**
	 * Null or non-numeric input gives false, since parseInt throws NumberFormatException for both;
	 * values outside the int range also give false.
	 */
	public static boolean isInteger(String s) {
	    try { 
	        Integer.parseInt(s); 
	    } catch(NumberFormatException e) { 
	        return false; 
	    }
	    // only got here if we didn't return false
	    return true;
	}

	/**
	 * The string is uppercased, converted to hiragana, then compared with each row's first and
	 * last kana. A match returns the row's first kana, with the small ぁ, ゃ and ゎ rows mapped to あ,
	 * や and わ. Otherwise a string between A and Z is returned as converted, and anything else
	 * gives "#". Example: が lies between か and ご and gives か, b becomes B, and 5 gives "#".
	 */
	public static String getKanaIndexChar(String str) {
		str = com.talbeza.android.util.StringUtils.toHiragana(str.toUpperCase());

		final String[][] indexRanges = {{"ぁ", "お"}, {"か",
				"ご"}, {"さ", "ぞ"}, {"た", "ど"}, {"な", "の"}, {"は",
				"ぽ"}, {"ま", "も"}, {"ゃ", "よ"}, {"ら", "ろ"}, {"ゎ", "ん"}};
		final String[][] replaceChars = { {"ぁ", "あ"}, {"ゃ", "や"}, {"ゎ", "わ"} };
		for (String[] range : indexRanges) {
			if (str.compareTo(range[0]) >= 0 && str.compareTo(range[1]) <= 0) {
				for (String[] replace : replaceChars) {
					if (range[0].equals(replace[0])) {
						return replace[1];
					}
				}
				return range[0];
			}
		}
		final String asciiUpperStart = "A";
		final String asciiUpperEnd = "Z";

		if (str.compareTo(asciiUpperStart) >= 0
				&& str.compareTo(asciiUpperEnd) <= 0) {
			return str;
		} else {
			return "#";
		}

	}

	/**
	 * Returns null for null or unparseable input, after printing the stack trace; grouped input
	 * such as 1,234 parses to 1234.
	 */
	public static Number parseNumber(String str) {
		if(str == null) {
			return null;
		}
		try {
			return numberFormat.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Two fixed decimals with grouping: 1234.5 gives 1,234.50, and 0.5 gives .50 because the
	 * integer digits are optional.
	 */
	public static final DecimalFormat decimalFormat = new DecimalFormat("#,###.00");
	
	public static String formatFloat(float value) {
		return decimalFormat.format(value);
	}

	/**
	 * HTTP GET送信時用URL引数文字列のエンコード実行 <br>
	 * @param data エンコード実行対象文字列
	 * @param isJava_specificationEncode true：'+'、'*'、'-'をそれぞれ"%20"、"%2A"、"%2D"に置換する
	 *                                   false：URLEncoderでのエンコード結果をそのまま返す
	 */
	public static String encodeUrlComponent(String data, boolean isJava_specificationEncode) throws UnsupportedEncodingException {
		//Java方式でエンコード実行
		String encodeString = encodeUrl(data);
		// URLEncoder leaves * and - unchanged and writes spaces as +, while a literal + was
		// already encoded as %2B, so only spaces are affected by the first replace. Example: a
		// b*-c becomes a%20b%2A%2Dc.
		if(isJava_specificationEncode){
			encodeString = encodeString.replace("+", "%20");  //'+'→'%20'
			encodeString = encodeString.replace("*", "%2A");  //'*'→'%2A'
			encodeString = encodeString.replace("-", "%2D");  //'-'→'%2D'
		}
		return encodeString;
	}

	/**
	 * URLデコードを行う
	 */
	public static String decodeUrl(String url) throws UnsupportedEncodingException {
		return URLDecoder.decode(url, "UTF-8");
	}
}

/*
 * Turns the drawer menu XML into MainDrawerAdapter.ItemInfo entries appended to a caller's list.
 * addItemsFromTag starts on a start tag and reads up to that tag's end, adding one CATEGORY entry
 * per MenuCategory and passing each MenuItem to addItemsFromProcessTag. That method takes the
 * MenuItem's title and icon, then adds one entry per nested process tag, built by
 * createProcessItemInfo from that tag's attributes. readTitle and readIcon read the tag the parser
 * currently stands on, so they must run before the parser moves on.
 */
package com.talbeza.android.sh_jumpstore.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import com.talbeza.android.sh_jumpstore.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class MainMenuXmlParser{
	/**
	 * The parser must be on a START_TAG, or IllegalStateException is thrown, which the handlers
	 * below do not catch. On return the parser stands on the matching end tag, so the caller's
	 * next() continues after it.
	 */
	public static void addItemsFromTag(Context context, XmlResourceParser parser, List<MainDrawerAdapter.ItemInfo> itemList){
		try{
			int eventType = parser.getEventType();
			if(eventType != XmlResourceParser.START_TAG){
				throw new IllegalStateException("MainMenuXmlParser:addItemInfoToList event type of parser is invalid : " + eventType);
			}
			String startName = parser.getName();
			loopTag:
			while(true){
				int type = parser.next();
				// getName is null for text events, but names are compared only on START_TAG and
				// END_TAG, and the null never becomes the receiver of equals.
				String tagName = parser.getName();
				switch(type){
					case XmlResourceParser.END_TAG:
						if(startName.equals(tagName)){
							break loopTag;
						}
						break;
					case XmlResourceParser.START_TAG:
						if(tagName.equals("MenuCategory")){
							// The category's own end tag comes later as an END_TAG with a
							// different name and is skipped.
							String title = readTitle(context, parser);
							int icon = readIcon(context, parser);
							itemList.add(new MainDrawerAdapter.ItemInfo(MainDrawerAdapter.ItemType.CATEGORY, title, null, null, icon));
						} else if(tagName.equals("MenuItem")){
							// MenuItemタグ配下のprocessタグからアイテムを追加
							addItemsFromProcessTag(context, parser, itemList);
						}
						break;
				}
			}
		} catch(XmlPullParserException e){
			e.printStackTrace();
			Log.e("PUBLIS", "MainMenuXmlParser:addItemInfoToList catch XmlPullParserException : " + e.getMessage());
		} catch(IOException e){
			e.printStackTrace();
			Log.e("PUBLIS", "MainMenuXmlParser:addItemInfoToList catch IOException : " + e.getMessage());
		}
	}

	/**
	 * MenuItemタグの開始をparserが指定しているときに正常で、それ以外ではillegalStateExceptionが発生します。
	 *
	 * @param parser 内部でparser.next()をして目的のタグ（process）を読み出します。
	 */
	public static void addItemsFromProcessTag(Context context, XmlResourceParser parser, List<MainDrawerAdapter.ItemInfo> itemList){
		// Returns with the parser on the MenuItem's end tag, so addItemsFromTag resumes with the
		// tags that follow it.
		try{
			int eventType = parser.getEventType();
			if(eventType != XmlResourceParser.START_TAG){
				throw new IllegalStateException("MainMenuXmlParser:addItemInfoFromItemTagToList event type of parser is invalid : " + eventType);
			}
			// Read while the parser is still on the MenuItem tag, and shared by every process
			// child. Example: a MenuItem with two process tags adds two entries with the same
			// title and icon, each with its own type and extras.
			String title = readTitle(context, parser);
			int icon = readIcon(context, parser);

			String startName = parser.getName();
			loopTagProcess:
			while(true){
				int type = parser.next();
				String tagName = parser.getName();
				switch(type){
					case XmlResourceParser.END_TAG:
						if(startName.equals(tagName)){
							break loopTagProcess;
						}
						break;
					case XmlResourceParser.START_TAG:
						if(tagName.equals("process")){
							AttributeSet attr = Xml.asAttributeSet(parser);
							MainDrawerAdapter.ItemInfo itemInfo = createProcessItemInfo(title, context, attr, icon);
							itemList.add(itemInfo);
						}
						break;
				}
			}
		} catch(XmlPullParserException e){
			e.printStackTrace();
			Log.e("PUBLIS", "MainMenuXmlParser:addItemInfoFromItemTagToList catch XmlPullParserException : " + e.getMessage());
		} catch(IOException e){
			e.printStackTrace();
			Log.e("PUBLIS", "MainMenuXmlParser:addItemInfoFromItemTagToList catch IOException : " + e.getMessage());
		}
	}

	/////////////////////////////// ProcessTag関連メソッド //////////////////////////

	// processタグの属性情報からアイテム情報を生成します。
	public static MainDrawerAdapter.ItemInfo createProcessItemInfo(String title, Context context, AttributeSet attrs, int iconResourceId){
		// processタグから読み込む属性(インデックスは下のswitchの分岐に対応)
		int[] processTagArray = {
			android.R.attr.icon, android.R.attr.process,
			android.R.attr.data, android.R.attr.targetClass,
			android.R.attr.title, R.attr.offline
		};
		// getIndexCount and getIndex report only attributes present on the tag, and each index is
		// a position in processTagArray, so the case numbers below depend on that array's order.
		TypedArray attrProcess = context.obtainStyledAttributes(attrs, processTagArray);

		// Stays NONE when the tag has no process attribute.
		MainDrawerAdapter.ItemType processType = MainDrawerAdapter.ItemType.NONE;
		Map<String, Object> extras = new HashMap<String, Object>();

		// targetClass属性で指定されたクラス
		Class<?> subActivityClass = null;

		int indexMax = attrProcess.getIndexCount();
		for(int i = 0; i < indexMax; ++i){
			int index = attrProcess.getIndex(i);
			String attrStr = attrProcess.getString(index);
			Object attrObject = attrStr;
			switch(index){
				case 1:// android.R.attr.process
					if(attrObject == null){
						Log.e("PUBLIS", "MainMenuXmlParser:convertProcessAttrToItemType process attribute is null");
						processType = MainDrawerAdapter.ItemType.NONE;
					} else if(attrStr.equals("intent")){
						processType = MainDrawerAdapter.ItemType.START_ACTIVITY;
					} else if(attrStr.equals("showBonusList")){
						processType = MainDrawerAdapter.ItemType.SHOW_BONUS_LIST;
					} else if(attrStr.equals("initializeSetting")){
						processType = MainDrawerAdapter.ItemType.INITIALIZE_PREFERENCE;
					} else if(attrStr.equals("get_version_number")){
						processType = MainDrawerAdapter.ItemType.SHOW_VERSION;
					} else{
						Log.e("PUBLIS", "MainMenuXmlParser:convertProcessAttrToItemType non-supported process attribute : " + attrStr);
						processType = MainDrawerAdapter.ItemType.NONE;
					}
					break;
				case 2:// android.R.attr.data
					// A resource reference gives its positive id, stored as an Integer; a plain
					// value gives -1 and the string is stored instead, so the data extra may be
					// either type.
					int dataResId = attrProcess.getResourceId(index, -1);
					if(dataResId > 0){
						attrObject = dataResId;
					}
					extras.put("data", attrObject);
					break;
				case 3:// android.R.attr.targetClass
					try{
						// An unknown class name leaves targetClass null, and the item is still
						// added.
						subActivityClass = Class.forName(attrStr);
					} catch(ClassNotFoundException e){
						e.printStackTrace();
						subActivityClass = null;
					}
					break;
				case 4:// android.R.attr.title
					extras.put("title", attrObject);
					break;
				case 0:// android.R.attr.icon
					// Stored as a resource id, or -1 for a non-reference; this icon goes only into
					// extras, while the row's icon comes from the MenuItem.
					extras.put("icon", attrProcess.getResourceId(index, -1));
					break;
				case 5:// extended attr for launcher. 'offline'
					extras.put("offline", attrProcess.getResourceId(index, -1));
					break;
				default:
					Log.e("PUBLIS", "MainMenuXmlParser:createProcessItemInfo invalid TypedArray index : " + index);
					break;
			}
		}

		// Recycled before the item is built, once every value has been copied out.
		attrProcess.recycle();
		return new MainDrawerAdapter.ItemInfo(processType, title, subActivityClass, extras, iconResourceId);
	}

	// タイトル文字列をAndroid XMLデータから取得
	public static String readTitle(Context context, XmlResourceParser parser){
		// title属性の文字列を取得
		int[] titleTag = { android.R.attr.title };
		// null when the current tag has no title attribute.
		TypedArray attrTitle = context.obtainStyledAttributes(Xml.asAttributeSet(parser), titleTag);
		String title = attrTitle.getString(0);
		attrTitle.recycle();
		return title;
	}

	public static int readIcon(Context context, XmlResourceParser parser){
		// アイコンのリソース(XML)取得
		int[] iconTag = { android.R.attr.icon };
		TypedArray attrIcon = context.obtainStyledAttributes(Xml.asAttributeSet(parser), iconTag);
		// -1 when the tag has no icon, which MainDrawerAdapter treats as no icon.
		int icon = attrIcon.getResourceId(0, -1);
		attrIcon.recycle();
		return icon;
	}
}

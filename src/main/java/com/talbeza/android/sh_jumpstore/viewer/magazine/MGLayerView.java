/*
 * Loads the interactive layer items of each page from encrypted JSON page files, turns them into
 * MGLayerItem records through a table of per-action parsers, and runs the matching action when a
 * tap, double tap, long tap or page-load event arrives. changePage starts an MGLayerLoader thread
 * for the page. The thread posts its result to handler, which on the handler's thread swaps the
 * parsed list into layerItems, marks the view active and passes the items to the native layer.
 * dispatchLayerEvent then reads layerItems, selectedItemIndex and interactionEnabled, which these
 * calls keep up to date. A second path reads the logical tail page's items straight from file to
 * build end-function and questionnaire dialog data, and runs a background task that looks up the
 * next content.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGNativeManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunction;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerConfig;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per viewer activity. Most state is public. Fields touched by loader threads are
 * volatile, and pendingLoaderCount is also changed only inside synchronized blocks on this
 * instance.
 */
public class MGLayerView {
	////////// MGLayerItem: ////////////////////////////////////////////////////////////

	// Struct for Layer Item
    public static class MGLayerItem {
    	/**
    	 * Cleared when an item fires, and when end-function or questionnaire data is composed from
    	 * it. Onload matching requires it to be true; touch matching never reads it.
    	 */
    	public boolean enable;
    	/**
    	 * The page whose file the item was parsed from. Touch events match only items whose
    	 * event_page equals the page under the finger.
    	 */
    	public int event_page;
    	/**
    	 * One of the MGV_LAYERVIEW_EVENTTYPE_* values; parseLayerJson skips layers with any other
    	 * event name.
    	 */
    	public int event_type;
    	/**
    	 * One of the MGV_LAYERVIEW_ACTION_* codes, set by the parser that accepted the layer.
    	 */
    	public int action;
    	/**
    	 * Positional parameters whose meaning depends on the action; each parser fixes the index
    	 * layout that dispatchLayerEvent reads back.
    	 */
    	public ArrayList<String> str_params;
    	/**
    	 * For a slide show the indices are: 0 slide count, 1 effect, 2 start index, 3 background,
    	 * 4 order, 5 interval, 6 duration, 7 play mode.
    	 */
    	public ArrayList<Integer> int_params;

    	/**
    	 * Touch area in native coordinates, with bounds inclusive at both ends. Without area_x in
    	 * the JSON all four stay 0, and the area is then the single point (0,0).
    	 */
    	public int area_x;
    	public int area_y;
    	public int area_w;
    	public int area_h;
    }

    ////////// MGLayerLoader: ////////////////////////////////////////////////////

    // MGLayerItem loader thread
    class MGLayerLoader extends Thread{
    	/**
    	 * Holds the items of both parsed pages. The handler adopts this same list as layerItems,
    	 * which is why it is posted only after all parsing is done.
    	 */
    	public ArrayList<MGLayerItem> items = new ArrayList<MGLayerItem>();
    	/**
    	 * The handler compares this with currentPage and drops results for a page the view has
    	 * already left.
    	 */
    	public int page;

		public ArrayList<MGLayerItem> getItems() {return items;}

    	@Override
		public void run() {
    		setName("MGLayerItemLoader - " + page);

    		try {
    			// The next page is parsed first unless memory is low, and its items
    			// land in the same list. Their event_page is page+1, so touch matching on the
    			// current page never selects them.
    			if (!activity.isLowMemory()) {
    				loadLayersForPage(page+1);
    			}

				loadLayersForPage(page);

    			// Posted only after both pages are parsed. An exception from either page,
    			// including a JSON error raised inside a parser, posts the error message instead.
    			sendResult(MSG_FINISH_LOAD_LAYER);
    		} catch (Exception e) {
    			e.printStackTrace();
    			sendResult(MSG_ERROR_LOAD_LAYER);
    		}
			// Runs after either outcome, so waitForLoaders can return. changePage increments the
			// count under the same lock before starting the thread.
			synchronized (MGLayerView.this) {
				pendingLoaderCount--;
			}
    	}
    	
       	/**
       	 * Leaves items unchanged when the page file is missing or fails the content check, so a
       	 * page without layers yields an empty result rather than an error.
       	 */
       	public final void loadLayersForPage(int page) throws IOException, JSONException {
    		String path = activity.purchaseContentsManager.getPageFilePath(page, 5);
    		if (activity.fileManager.hasStoredFile(path) == false) {
				return;
			}
        	if (activity.checkContentFile(path) == false) {
    			return;
    		}

    		byte[] encryptedJson = activity.fileManager.readFileBytes(path);
			// The stored file is encrypted; the native layer decrypts it before the bytes are
			// parsed as JSON.
			byte[] json = MGNativeManager.decryptContentData(encryptedJson);
			boolean useParamConv2Native = false;
			// Set on the logical head or tail page for the current display mode. parseLayerJson
			// then keeps onload items of every action; on other pages it keeps onload items only
			// for playback actions.
			if (activity.pageManager.isLogicalTailPage(page, activity.glView.nativeGetDisplayMode()) ||
					activity.pageManager.isLogicalHeadPage(page, activity.glView.nativeGetDisplayMode())) {
				useParamConv2Native = true;
			}
			parseLayerJson(json, page, items, useParamConv2Native);
    	}

    	/**
    	 * Removes every queued message of the same type before posting, so at most one result of
    	 * each type waits in the queue. The handler still checks the loader's page.
    	 */
    	public final void sendResult(int msgType) {
			handler.removeMessages(msgType);
    		handler.sendMessage(handler.obtainMessage(msgType, this));
    	}

    	public MGLayerLoader(int page) {
    		this.page = page;
			// Minimum priority lets parsing yield to the UI thread.
			this.setPriority(MIN_PRIORITY);
    	}
    }

    ////////// Layer Parser Implementation: ////////////////////////////////////////

    // Parser for Each Action Type
    private interface LayerParser{

    	// Action Name Checker
		boolean matchesEventName(String name);

    	// ActionParams Parser
    	boolean parseActionParams(JSONObject json, int page, MGLayerItem item) throws JSONException;

		// ActionType Getter
		int getActionCode();
    }

    /**
     * Parsers hold no state. A false return drops the layer. A JSONException, such as from a
     * missing "file" key here, escapes parseLayerJson and ends the parse of the whole page.
     */
    public static final LayerParser textParser = new LayerParser() {
		public int getActionCode() {return MGV_LAYERVIEW_ACTION_TEXT;}
		public boolean matchesEventName(String name) {return name.equals("text");}
		public boolean parseActionParams(JSONObject json, int page, MGLayerItem item) throws JSONException {
			item.action = getActionCode();
			item.str_params.add(json.getString("file"));
			return true;
		}
	};

    public static final LayerParser slideShowParser = new LayerParser() {
		public int getActionCode() {return MGV_LAYERVIEW_ACTION_SLIDESHOW;}
		public boolean matchesEventName(String name) {return name.equals("slide_show");}
		public boolean parseActionParams(JSONObject json, int page, MGLayerItem item) throws JSONException {
			item.action = getActionCode();
			item.int_params.add(json.getInt("number_of_slide"));
			item.str_params.add(json.getString("slide_prefix"));
			// Effect codes: push_right and push give 2, push_left 1, fade_left 3, fade_right and
			// fade 4. Manual, unknown or missing values give 0.
			if (json.has("slide_effect")) {
				String str = json.getString("slide_effect");
				if (str.equals("push_right") ||
					str.equals("push")       ) {
					item.int_params.add(2);
				} else if (str.equals("push_left")) {
					item.int_params.add(1);
				} else if (str.equals("fade_left")) {
					item.int_params.add(3);
				} else if (str.equals("fade_right") ||
						   str.equals("fade")       ) {
					item.int_params.add(4);
				} else if (str.equals("manual")) {
					item.int_params.add(0);
				} else {
					item.int_params.add(0);
				}
			} else {
				item.int_params.add(0);
			}
			if (json.has("start_page")) {
				// start_page is 1-based in the JSON and stored 0-based: start_page 3 becomes 2. A
				// missing key stores -1.
				item.int_params.add(json.getInt("start_page") - 1);
			} else {
				item.int_params.add(-1);
			}
			if (json.has("slide_back")) {
				String str = json.getString("slide_back");
				// Only "black" gives 0. Any other value, or a missing key, gives 1.
				// dispatchLayerEvent treats 0 here as a black background.
				if (str.equals("black")) {
					item.int_params.add(0);
				} else {
					item.int_params.add(1);
				}
			} else {
				item.int_params.add(1);
			}
			if (json.has("slide_order")) {
				String str = json.getString("slide_order");
				if (str.equals("descending")) {
					item.int_params.add(1);
				} else {
					item.int_params.add(0);
				}
			} else {
				item.int_params.add(0);
			}
			// Defaults when the keys are missing: interval 3000, duration 500.
			if (json.has("interval")) {
				item.int_params.add(json.getInt("interval"));
			} else {
				item.int_params.add(3000);
			}
			if (json.has("duration")) {
				item.int_params.add(json.getInt("duration"));
			} else {
				item.int_params.add(500);
			}
			// Slide play modes are 1 for solo, 2 for repeat and 0 otherwise. This is a different
			// mapping from the movie constants that the video parser uses.
			if (json.has("play_mode")) {
				String str = json.getString("play_mode");
				if (str.equals("solo")) {
					item.int_params.add(1);
				} else if (str.equals("repeat")) {
					item.int_params.add(2);
				} else {
					item.int_params.add(0);
				}
			} else {
				item.int_params.add(0);
			}
			return true;
		}
    };

    /**
     * The page is stored as written in the JSON, 1-based; dispatchLayerEvent subtracts 1 before
     * requesting the change.
     */
    public static final LayerParser movePageParser = new LayerParser() {
		public int getActionCode() {return MGV_LAYERVIEW_ACTION_MOVEPAGE;}
		public boolean matchesEventName(String name) {return name.equals("move_page");}
		public boolean parseActionParams(JSONObject json, int page, MGLayerItem item) throws JSONException {
			item.action = getActionCode();
			item.int_params.add(json.getInt("page"));
			return true;
		}
    };

    public static final LayerParser videoParser = new LayerParser() {
		public int getActionCode() {return MGV_LAYERVIEW_ACTION_PLAYVIDEO;}
		public boolean matchesEventName(String name) {return name.equals("video");}
		public boolean parseActionParams(JSONObject json, int page, MGLayerItem item) throws JSONException {
			item.action = getActionCode();
			// With x_pos present, the four geometry values take int indices 0–3 and the play mode
			// and control flag follow at 4 and 5. Without it, the play mode sits at 0. The
			// presence of x_pos implies the other three keys; a missing one throws.
			if (json.has("x_pos")) {
				item.int_params.add(json.getInt("x_pos"));
				item.int_params.add(json.getInt("y_pos"));
				item.int_params.add(json.getInt("width"));
				item.int_params.add(json.getInt("height"));
			}
			// url wins over file, and an empty string counts as missing. When neither gives a
			// value, false drops the layer.
			if (json.has("url")
				&&
				json.getString("url").length() != 0
				) {
				item.str_params.add(json.getString("url"));
			} else if (json.has("file")
					   &&
					   json.getString("file").length() != 0
					   ) {
				item.str_params.add(json.getString("file"));
			} else {
				return false;
			}
			// The subtitle slot is always filled, with null when it is absent or empty, so the str
			// indices stay fixed: 0 source, 1 subtitle, 2 suffix.
			if (json.has("subtitle_file")) {
				if (json.getString("subtitle_file").length() == 0) {
					item.str_params.add(null);
				} else {
					item.str_params.add(json.getString("subtitle_file"));
				}
			} else {
				item.str_params.add(null);
			}
			if (json.has("subtitle_suffix")
				&&
				json.getString("subtitle_suffix").length() != 0
				) {
				item.str_params.add(json.getString("subtitle_suffix"));
			} else {
				item.str_params.add(".srt");
			}
			if (json.has("play_mode")) {
				String str = json.getString("play_mode");
				if (str.equals("solo")) {
					item.int_params.add(MGV_MOVIE_PLAY_MODE_SOLO);
				} else if (str.equals("repeat")) {
					item.int_params.add(MGV_MOVIE_PLAY_MODE_REPEAT);
				} else {
					item.int_params.add(MGV_MOVIE_PLAY_MODE_SOLO_RETURN);
				}
			} else {
				item.int_params.add(MGV_MOVIE_PLAY_MODE_SOLO_RETURN);
			}
			if (json.has("controllable")) {
				if(json.getBoolean("controllable")) {
					item.int_params.add(MGV_MOVIE_CONTROL_VISIBLE);
				} else {
					item.int_params.add(MGV_MOVIE_CONTROL_INVISIBLE);
				}
			} else {
				item.int_params.add(MGV_MOVIE_CONTROL_INVISIBLE);
			}
			return true;
		}
    };

    public static final LayerParser inlineVideoParser = new LayerParser() {
		public int getActionCode() {return MGV_LAYERVIEW_ACTION_PLAYINLINEVIDEO;}
		public boolean matchesEventName(String name) {return name.equals("inline_video");}
		public boolean parseActionParams(JSONObject json, int page, MGLayerItem item) throws JSONException {
			// Reuses the video layout, then overwrites the PLAYVIDEO code that videoParser set.
			// Dispatch reads int indices 0–3 and 5, which exist only when the layer has x_pos.
			if (videoParser.parseActionParams(json, page, item) == false) {
				item.action = getActionCode();
				return false;
			}
			item.action = getActionCode();
			return true;
		}
    };

    /**
     * Layout: str index 0 is the source; int indices are 0 play count (default 1), 1 minimum page,
     * 2 maximum page.
     */
    public static final LayerParser soundParser = new LayerParser() {
		public int getActionCode() {return MGV_LAYERVIEW_ACTION_PLAYSOUND;}
		public boolean matchesEventName(String name) {return name.equals("sound");}
		public boolean parseActionParams(JSONObject json, int page, MGLayerItem item) throws JSONException {
			item.action = getActionCode();
			if (json.has("url") && json.getString("url").length() != 0) {
				item.str_params.add(json.getString("url"));
			} else if (json.has("file") && json.getString("file").length() != 0) {
				item.str_params.add(json.getString("file"));
			} else {
				return false;
			}
			if (json.has("count")) {
				item.int_params.add(json.getInt("count"));
			} else {
				item.int_params.add(1);
			}
			if (json.has("snd_range_of_min")) {
				// The JSON range is 1-based. It is shifted to 0-based and clamped at 0, so 1
				// becomes 0 and 0 becomes -1 and is clamped to 0. Missing bounds use the page
				// argument.
				int minIndex = json.getInt("snd_range_of_min") - 1;
				if (minIndex < 0) {
					minIndex = 0;
				}
				item.int_params.add(minIndex);
			} else {
				item.int_params.add(page);
			}
			if (json.has("snd_range_of_max")) {
				int maxIndex = json.getInt("snd_range_of_max") - 1;
				if (maxIndex < 0) {
					maxIndex = 0;
				}
				item.int_params.add(maxIndex);
			} else {
				item.int_params.add(page);
			}
			return true;
		}
    };

    public static final LayerParser bgmParser = new LayerParser() {
		public int getActionCode() {return MGV_LAYERVIEW_ACTION_PLAYBGM;}
		public boolean matchesEventName(String name) {return name.equals("bgm");}
		public boolean parseActionParams(JSONObject json, int page, MGLayerItem item) throws JSONException {
			// Same layout as sound; only the action code is replaced.
			if (soundParser.parseActionParams(json, page, item) == false) {
				item.action = getActionCode();
				return false;
			}
			item.action = getActionCode();
			return true;
		}
    };

    public static final LayerParser logParser = new LayerParser() {
		public int getActionCode() {return MGV_LAYERVIEW_ACTION_LOG;}
		public boolean matchesEventName(String name) {return name.equals("log");}
		public boolean parseActionParams(JSONObject json, int page, MGLayerItem item) throws JSONException {
			item.action = getActionCode();
			item.str_params.add(json.getString("text"));
			return true;
		}
    };

    /**
     * Both url and type are required. internal maps to INTERNAL, inline to INLINE, and any other
     * type to EXTERNAL. The optional wording goes to str index 1, which parseEnqueteInfo reads as
     * a label.
     */
    public static final LayerParser webToParser = new LayerParser() {
		public int getActionCode() {return MGV_LAYERVIEW_ACTION_WEBTO;}
		public boolean matchesEventName(String name) {return name.equals("webto");}
		public boolean parseActionParams(JSONObject json, int page, MGLayerItem item) throws JSONException {
			item.action = getActionCode();
			if (json.has("url") && json.getString("url").length() != 0) {
				item.str_params.add(json.getString("url"));
			} else {
				return false;
			}
			if (json.has("type")) {
				String str = json.getString("type");
				if (str.equals("internal")) {
					item.int_params.add(MGV_LAYERVIEW_WEBVIEW_TYPE_INTERNAL);
				} else if (str.equals("inline")) {
					item.int_params.add(MGV_LAYERVIEW_WEBVIEW_TYPE_INLINE);
				} else {
					item.int_params.add(MGV_LAYERVIEW_WEBVIEW_TYPE_EXTERNAL);
				}
			} else {
				return false;
			}
			if (json.has("wording") && json.getString("wording").length() != 0) {
				item.str_params.add(json.getString("wording"));
			}
			return true;
		}
    };

    public static final LayerParser mapToParser = new LayerParser() {
		public int getActionCode() {return MGV_LAYERVIEW_ACTION_MAPTO;}
		public boolean matchesEventName(String name) {return name.equals("mapto");}
		public boolean parseActionParams(JSONObject json, int page, MGLayerItem item) throws JSONException {
			item.action = getActionCode();
			// The id is stored as an int, and dispatchLayerEvent treats it as a 1-based page
			// number.
			if (json.has("id")) {
				item.int_params.add(json.getInt("id"));
			} else {
				return false;
			}
			return true;
		}
    };

    public static final LayerParser telToParser = new LayerParser() {
		public int getActionCode() {return MGV_LAYERVIEW_ACTION_TELTO;}
		public boolean matchesEventName(String name) {return name.equals("telto");}
		public boolean parseActionParams(JSONObject json, int page, MGLayerItem item) throws JSONException {
			item.action = getActionCode();
			if (json.has("tel_url")) {
				item.str_params.add(json.getString("tel_url"));
			} else {
				return false;
			}
			return true;
		}
    };

    public static final LayerParser tweetParser = new LayerParser() {
		public int getActionCode() {return MGV_LAYERVIEW_ACTION_TWEET;}
		public boolean matchesEventName(String name) {return name.equals("tweet");}
		public boolean parseActionParams(JSONObject json, int page, MGLayerItem item) throws JSONException {
			item.action = getActionCode();
			item.str_params.add(json.getString("message"));
			return true;
		}
    };

    /**
     * content_id is required. A move_page key wins over move_index. A move_page that cannot be
     * read as an int is stored as -1. move_index goes to str index 1 and leaves int_params empty.
     */
    public static final LayerParser contentToParser = new LayerParser() {
		public int getActionCode() {return MGV_LAYERVIEW_ACTION_CONTENTTO;}
		public boolean matchesEventName(String name) {return name.equals("contentto");}
		public boolean parseActionParams(JSONObject json, int page, MGLayerItem item) throws JSONException {
			item.action = getActionCode();
			if(json.has("content_id")){
				item.str_params.add(json.getString("content_id"));
			}else{
				return false;
			}
			if (json.has("move_page")) {
				try{
					item.int_params.add(json.getInt("move_page"));
				}catch (JSONException e){
					item.int_params.add(-1);
				}
			} else if (json.has("move_index")) {
				try{
					item.str_params.add(json.getString("move_index"));
				}catch (JSONException e){
					item.str_params.add(null);
				}
			} else {
				item.int_params.add(-1);
			}
			return true;
		}
    };

    public static final LayerParser storeToParser = new LayerParser() {
		public int getActionCode() {return MGV_LAYERVIEW_ACTION_STORETO;}
		public boolean matchesEventName(String name) {return name.equals("storeto");}
		// Both slots are always filled, with null when a key is absent, so dispatch can read str
		// indices 0 and 1 without a size check.
		public boolean parseActionParams(JSONObject json, int page, MGLayerItem item) throws JSONException {
			item.action = getActionCode();
			if(json.has("detail")){
				item.str_params.add(json.getString("detail"));
			}else{
				item.str_params.add(null);
			}
			if(json.has("search")){
				item.str_params.add(json.getString("search"));
			}else{
				item.str_params.add(null);
			}
			return true;
		}
    };

    ////////// Table of Layer Parsers: ////////////////////////////////////////

    public static final ArrayList<LayerParser> parsers;
    static{
    	// The action names are distinct, so the lookup order does not change which parser is
    	// chosen. An action name missing from this table makes parseLayerJson skip the layer.
    	parsers = new ArrayList<LayerParser>();
    	parsers.add(textParser);
    	parsers.add(slideShowParser);
    	parsers.add(movePageParser);
    	parsers.add(videoParser);
    	parsers.add(inlineVideoParser);
    	parsers.add(soundParser);
    	parsers.add(bgmParser);
    	parsers.add(logParser);
    	parsers.add(webToParser);
    	parsers.add(mapToParser);
    	parsers.add(telToParser);
    	parsers.add(tweetParser);
		parsers.add(contentToParser);
    	parsers.add(storeToParser);
    }

	////////// ActionRunner: ///////////////////////////////////////////////

    static private final int MGV_LAYERVIEW_WEBVIEW_TYPE_INTERNAL  = 0;
	/**
	 * Stored in int_params[0] of a webto item and passed unchanged to requestLink.
	 */
	static private final int MGV_LAYERVIEW_WEBVIEW_TYPE_EXTERNAL  = 1;
	static private final int MGV_LAYERVIEW_WEBVIEW_TYPE_INLINE    = 2;

	// Execute Action
	public boolean dispatchLayerEvent(int event_type, MotionEvent e){
		// An inactive view consumes nothing. It is inactive before any non-empty load and after
		// resetLayers.
		if (active == false) {
			return false;
		}

		// page, x and y stay -1 when the event is null. The -1 page check below then rules out
		// every touch match, leaving only onload items.
		int page = -1;
		int x = -1;
		int y = -1;
		if (e != null) {
			// The target page comes from the display x alone. x and y are converted into the
			// native space that the item areas use.
			page = MGNativeManager.nativeGetEventTargetPage((int)e.getX());
			x = MGNativeManager.nativeTransformXCoordinateDisplay2Native((int)e.getX());
			y = MGNativeManager.nativeTransformYCoordinateDisplay2Native((int)e.getY());
		}

		boolean isNextContentPage = false;
		boolean isEnquetePage = false;
		// Questionnaire and end-page detection only apply when lookInside is false.
		if (activity.lookInside == false) {
			ContentsInfo info = activity.purchaseContentsManager.getContentsInfo();
			if (info != null) {
				int currentPage = MGNativeManager.nativeGetCurrentPage();
				// && binds tighter than ||. The page counts as the questionnaire page when
				// magazineType is 1 and the current page is the logical head page, or when
				// magazineType is 0 and the current page is at most 1. For example, type 0 at page
				// 1 qualifies and at page 2 does not.
				if (info.magazineType == 1 &&
					activity.pageManager.isLogicalHeadPage(currentPage, activity.glView.nativeGetDisplayMode())
					||
					info.magazineType == 0 &&
					1 >= currentPage
					) {
					isEnquetePage = true;
				}
			}
			isNextContentPage = isEndPage();
		}

		if (!interactionEnabled && MGV_LAYERVIEW_EVENTTYPE_ONLOAD == event_type) {
			boolean processedEnqueteDialog = false;
			if (isEnquetePage) {
				EndFunction.EnqueteDlgInfo info = new EndFunction.EnqueteDlgInfo();
				// On success parseEnqueteInfo fills info and disables the three questionnaire
				// items, so they cannot fire as onload actions afterwards.
				if (parseEnqueteInfo(layerItems, info)) {
					// アンケートアイコンの表示を試みる
					activity.glView.handler.showEnquete(info);
					processedEnqueteDialog = true;
				}
			}
			if (isNextContentPage && !processedEnqueteDialog) {
				// The config decides whether the end-function dialog shows as soon as the last
				// page loads.
				if(ViewerConfig.defaultShowEndFunctionDialogType == ViewerConfig.ShowEndFunctionDialogType.SHOW_LAST_PAGE) {
					processEndFunctionDialog(layerItems);
				}
				if(!activity.isFinishing() && !activity.lookInside &&
						activity.pageManager.isLogicalTailPage(MGNativeManager.nativeGetCurrentPage(), activity.glView.nativeGetDisplayMode())) {
					ViewerUtil.isEnabledByDefault();
				}
			}
		}

		int item_idx = 0;
		boolean hit = false;
		MGLayerItem item = null;
		// The first match in list order wins. Onload items match on enable alone. Touch items need
		// interaction on, a known page equal to event_page, and the point inside the area: area_x
		// 100 with area_w 50 accepts x from 100 to 150.
		for (item_idx = 0; item_idx < layerItems.size(); item_idx++) {
			item = layerItems.get(item_idx);
			if (event_type == item.event_type &&
				((MGV_LAYERVIEW_EVENTTYPE_ONLOAD == event_type)
				  ?
				  item.enable
				  :
				  (interactionEnabled
				    &&
				    -1 != page
				    &&
				    page == item.event_page
				    &&
				    x >= item.area_x
				    &&
				    item.area_x + item.area_w >= x
				    &&
				    y >= item.area_y
				    &&
				    item.area_y + item.area_h >= y
				  )
				)
			   ) {
				// アクションの実行
				item.enable = false;
				// Clearing enable stops an onload item from matching again until the items are
				// reloaded. Touch items keep matching because that check ignores enable.
				hit = true;
				break;
			}
		}

		// アクションが見つかった場合
		if (hit) {

			if (MGV_LAYERVIEW_EVENTTYPE_ONLOAD == event_type) {

				if (item_idx == selectedItemIndex) {
					// 実行中のコンテンツが実行された場合
					return false;
				}

				// Recorded so onActionFinished can find the item when playback reports back. Only
				// video, inline video, sound and BGM run from onload; other onload items return
				// false here.
				selectedItemIndex = item_idx;

				if (!isPlaybackAction(item.action)) {
					return false;
				}

			} else {

				// アイコンの表示を停止
				MGNativeManager.nativeLayerViewFinishShowIcon();
			}

			int action_type = item.action;
			if (MGV_LAYERVIEW_ACTION_TEXT == action_type) {
				activity.viewManager.getTextViewer().setFilePath(activity.purchaseContentsManager.getPathByName(item.str_params.get(0), false));
				activity.viewManager.getTextViewer().setShown(true);
				return true;
			}

			if (MGV_LAYERVIEW_ACTION_SLIDESHOW == action_type) {
                boolean isBlackBackground = (0 == item.int_params.get(3));

                // setPageState receives the slide prefix, the item's page, the slide count and the
                // order value from index 4.
                activity.purchaseContentsManager.setPageState(
						item.str_params.get(0), item.event_page, item.int_params.get(0), item.int_params.get(4));

				// The start index (index 2) is passed before the effect (index 1), the reverse of
				// their storage order.
				activity.glView.handler.setSlideContent(
				    item.int_params.get(0),
				    item.int_params.get(2),
				    item.int_params.get(1),
                    isBlackBackground,
				    item.int_params.get(4),		// スライド表示順序
					item.int_params.get(5),		// 切り替え間隔
					item.int_params.get(6),		// 切り替え時間
					item.int_params.get(7)		// 再生モード
					);
			    return true;
			}

			if (MGV_LAYERVIEW_ACTION_MOVEPAGE == action_type) {
				// History records the page the link came from. The JSON page is 1-based, so page 5
				// requests index 4.
				activity.purchaseContentsManager.pushLinkHistory(item.event_page);
				activity.glView.handler.requestPageChange(item.int_params.get(0)-1, false);
				activity.viewManager.closePanels();
				activity.glView.handler.sendRefresh(0);
				return true;
			}

			if (MGV_LAYERVIEW_ACTION_PLAYVIDEO == action_type) {
				String filename = item.str_params.get(0);
				String subtitleFileName = item.str_params.get(1);
				String subtitleSuffix = item.str_params.get(2);
				int playMode = item.int_params.get(0);
				// The subtitle path is the resolved name plus the viewer key plus the suffix, for
				// example name + key + ".srt". It falls back to null when no such file is stored,
				// and the video then plays without subtitles.
				if (subtitleFileName != null) {
					subtitleFileName = activity.purchaseContentsManager.getPathByName(subtitleFileName, false) +
							activity.purchaseContentsManager.getViewerKey() + subtitleSuffix;
					if (activity.fileManager.hasStoredFile(subtitleFileName) == false) {
						subtitleFileName = null;
					}
				}
				if (-1 == filename.indexOf("http://") && -1 == filename.indexOf("https://")) {
					filename = activity.purchaseContentsManager.getPathByName(filename, false);
				}
				activity.glView.handler.requestVideo(filename, subtitleFileName, playMode);
				return true;
			}

			if (MGV_LAYERVIEW_ACTION_PLAYINLINEVIDEO == action_type) {
				int x_pos = item.int_params.get(0);
				int y_pos = item.int_params.get(1);
				int width = item.int_params.get(2);
				int height = item.int_params.get(3);
                // currentPage is the last page passed to changePage, so onPage is false for an
                // item from the preloaded next page.
                boolean onPage = (currentPage == item.event_page);
                boolean controllable = (MGV_MOVIE_CONTROL_VISIBLE == item.int_params.get(5));
				String filename = item.str_params.get(0);
				if (-1 == filename.indexOf("http://") && -1 == filename.indexOf("https://")) {
					filename = activity.purchaseContentsManager.getPathByName(filename, false);
				}
                activity.glView.handler.requestInlineVideo(x_pos, y_pos, width, height, onPage, controllable, filename);
                return true;
			}

			if (MGV_LAYERVIEW_ACTION_PLAYSOUND == action_type) {
				String filename = item.str_params.get(0);
				if (-1 == filename.indexOf("http://") && -1 == filename.indexOf("https://")) {
					filename = "file://" + activity.purchaseContentsManager.getPathByName(filename, false);
				}
				int count = item.int_params.get(0);
				int minPage = item.int_params.get(1);
				int maxPage = item.int_params.get(2);
				activity.soundManager.playSe(filename, count, minPage, maxPage);
				return true;
			}

			if (MGV_LAYERVIEW_ACTION_PLAYBGM == action_type) {
				String filename = item.str_params.get(0);
				if (-1 == filename.indexOf("http://") && -1 == filename.indexOf("https://")) {
					filename = "file://" + activity.purchaseContentsManager.getPathByName(filename, false);
				}
				int count = item.int_params.get(0);
				int minPage = item.int_params.get(1);
				int maxPage = item.int_params.get(2);
				activity.soundManager.playBgm(filename, count, minPage, maxPage);
				return true;
			}

			if (MGV_LAYERVIEW_ACTION_TWEET == action_type) {
				String message;
				// Items built by tweetParser always carry a message; the size check covers items
				// with no strings.
				if(item.str_params.size()>0){
					message = item.str_params.get(0);
				}else{
					message = null;
				}
				activity.glView.handler.requestTweet(message);
				return true;
			}

			if (MGV_LAYERVIEW_ACTION_MAPTO == action_type) {
				// Unlike move_page, this passes true to requestPageChange and does not close
				// panels or send a refresh.
				activity.purchaseContentsManager.pushLinkHistory(item.event_page);
				int pageNum = item.int_params.get(0);
				activity.glView.handler.requestPageChange(pageNum - 1, true);
				return true;
			}

			if (MGV_LAYERVIEW_ACTION_TELTO == action_type) {
				final String phone = item.str_params.get(0);
				// A '+' anywhere in the string counts as international and asks for confirmation
				// first. Only the positive button dials.
				if(isInternationalNumber(phone)){
					MGDialogManager.showTwinButtonDialog(
						activity, activity.getString(R.string.MGV_DLG_MSG_WARNING_INTERNATIONALCALL),
						activity.getString(R.string.MGV_DLG_LABEL_OK), activity.getString(R.string.MGV_DLG_LABEL_CANCEL),
						new MGDialogManager.TwinBtnAlertDlgListener() {
							@Override
							public void onResult(boolean positive) {
								if(positive) {
									activity.glView.handler.requestDial(phone);
								}
							}
				    	});
				}else{
					activity.glView.handler.requestDial(phone);
				}
				return true;
			}

			if (MGV_LAYERVIEW_ACTION_WEBTO == action_type) {
				String url = item.str_params.get(0);
				int type = item.int_params.get(0);
				if (-1 == url.indexOf("http://") && -1 == url.indexOf("https://")) {
					// 不正なURLが指定された場合はなにもしない
					return true;
				}
				activity.glView.handler.requestLink(url, type);
				return true;
			}

			if (MGV_LAYERVIEW_ACTION_LOG == action_type) {
				// 現在はなにもしない
				return true;
			}

			if (MGV_LAYERVIEW_ACTION_CONTENTTO == action_type){
				if(item.str_params.size() >= 1){
					String content_id = item.str_params.get(0);
					String move_index = null;
					// A move_page other than -1 wins, then a non-empty move_index. Otherwise
					// move_index stays null and the content opens without a position.
					if(item.int_params.size()>=1 && item.int_params.get(0)!=-1){
						move_index = Integer.toString(item.int_params.get(0));

					} else if (item.str_params.size() >= 2 && item.str_params.get(1) != null && item.str_params.get(1).length()!=0) {
						move_index = item.str_params.get(1);
					}
					activity.glView.handler.requestOpenContent(content_id, move_index);
				}
				return true;
			}

			if (MGV_LAYERVIEW_ACTION_STORETO == action_type) {
				// detail wins over search. With neither present, the store opens in its default
				// type with a null target.
				int requestInterface = activity.glView.handler.storeDefaultType;
				String targetId = null;
				if (item.str_params.get(0) != null && !item.str_params.get(0).isEmpty()) {
					requestInterface = activity.glView.handler.storeDetailType;
					targetId = item.str_params.get(0);
				} else if (item.str_params.get(1) != null && !item.str_params.get(1).isEmpty()) {
					requestInterface = activity.glView.handler.storeSearchType;
					targetId = item.str_params.get(1);
				}
				activity.glView.handler.requestOpenStore(requestInterface, targetId);
				return true;
			}
		} else {
			// With no match, the sound manager is told the current page.
			showCurrentPage();
		}

		// Reached for onload only when no item matched, since every onload hit returns earlier.
		// From then on touch events can match areas.
		if (MGV_LAYERVIEW_EVENTTYPE_ONLOAD == event_type) {
			interactionEnabled = true;
		}

		return false;
	}

	public boolean isInternationalNumber(String number){
		return (-1 != number.indexOf("+"));
	}

	// Click Event
	public boolean handleClick(MotionEvent e) {
		// The three touch handlers differ only in event type; dispatchLayerEvent checks active
		// again itself.
		if (active) {
			return dispatchLayerEvent(MGV_LAYERVIEW_EVENTTYPE_CLICK, e);
		}
		return false;
	}

	// Double Tap Event
	public boolean handleDoubleTap(MotionEvent e) {
		if (active) {
			return dispatchLayerEvent(MGV_LAYERVIEW_EVENTTYPE_DOUBLETAP, e);
		}
		return false;
	}

	// Long Tap Event
	public boolean handleLongTap(MotionEvent e) {
		if (active) {
			return dispatchLayerEvent(MGV_LAYERVIEW_EVENTTYPE_LONGTAP, e);
		}
		return false;
	}

	////////// MGLayerView LayerInfo Manager: //////////////////////////////

	public void changePage(int page) {
		int displayMode = activity.glView.nativeGetDisplayMode();
		// Both branches clear the layers, because disableInteraction calls resetLayers. A reload
		// of the same page or a display-mode change keeps interactionEnabled. A move to a new page
		// in the same mode turns it off until the next onload dispatch.
		boolean isFromDelete = (currentPage != page) ? false : true;
		boolean isFromChange = ((lastDisplayMode == displayMode) ? false : true);

		if(isFromDelete || isFromChange) {
			resetLayers();
		} else {
			disableInteraction();
		}

		// ビューモード6ではレイヤー情報をロードしない
		if(MGNativeManager.nativeGetViewMode() == 6){
			// This return comes before currentPage and lastDisplayMode are updated.
			showCurrentPage();
			return;
		}
		// The handler drops results from loaders whose page differs from this value, so only the
		// newest request is applied.
		currentPage = page;
		lastDisplayMode = displayMode;
		// Counted before start. The loader decrements the counter when it finishes.
		synchronized (this) {
			// Counted before start, so waitForLoaders cannot see zero between start and the
			// thread's first step.
			pendingLoaderCount++;
		}
		new MGLayerLoader(currentPage).start();
	}

	// Busy-waits until all loader threads have finished
	public void waitForLoaders() {
		// Spins on the volatile count, yielding the CPU, until every started loader has
		// decremented it.
		while (pendingLoaderCount > 0) {
			Thread.yield();
		}
	}

	// JSON Parser

	public static boolean isPlaybackAction(int action) {
		// The only actions that run from an onload event on any page, and the only ones kept for
		// onload items on pages that are neither head nor tail.
		return MGV_LAYERVIEW_ACTION_PLAYVIDEO == action ||
		       MGV_LAYERVIEW_ACTION_PLAYINLINEVIDEO == action ||
		       MGV_LAYERVIEW_ACTION_PLAYBGM == action ||
		       MGV_LAYERVIEW_ACTION_PLAYSOUND == action;
	}

	public static ArrayList<MGLayerItem> parseLayerItems(byte[] json, int page, boolean useParamConv2Native)
			throws JSONException {
		ArrayList<MGLayerItem> items = new ArrayList<MGLayerItem>();

		parseLayerJson(json, page, items, useParamConv2Native);

		return items;
	}

	static public void parseLayerJson(byte[] json, int page, ArrayList<MGLayerItem> layerItems, boolean useParamConv2Native)
			throws JSONException {
		// Decodes with the platform default charset. The top level must be a JSON array, or the
		// constructor throws.
		String jsonStr = new String(json);
		JSONArray layers = new JSONArray(jsonStr);
		JSONObject layer;
		MGLayerItem layerItem;

		for(int layerIdx=0;layerIdx<layers.length();layerIdx++){
			try {
				// Array entries that are not objects are logged and skipped; the remaining layers
				// still parse.
				layer = layers.getJSONObject(layerIdx);
			} catch (JSONException ex) {
				Log.e("PUBLIS", "parseLayerJson JSONException thrown on JSONArray.getJSONObject");
				continue;
			}
			layerItem = new MGLayerItem();
			layerItem.enable = true;
			// Items carry the page they were parsed for, so items of the preloaded next page get
			// page+1.
			layerItem.event_page = page;

			// Event Type
			String event_str = layer.getString("event_type");
			// Unknown event names skip the layer before any parameters are allocated.
			if (event_str.equals("click")) {
				layerItem.event_type = MGV_LAYERVIEW_EVENTTYPE_CLICK;
			} else if (event_str.equals("double_tap")) {
				layerItem.event_type = MGV_LAYERVIEW_EVENTTYPE_DOUBLETAP;
			} else if (event_str.equals("long_tap")) {
				layerItem.event_type = MGV_LAYERVIEW_EVENTTYPE_LONGTAP;
			} else if (event_str.equals("onload")) {
				layerItem.event_type = MGV_LAYERVIEW_EVENTTYPE_ONLOAD;
			} else if (event_str.equals("delegate")) {
				layerItem.event_type = MGV_LAYERVIEW_EVENTTYPE_DELEGATE;
			} else {
				continue;
			}

			// Init Int/Str Params
			layerItem.str_params = new ArrayList<String>();
			layerItem.int_params = new ArrayList<Integer>();

			// Area Params
			if (layer.has("area_x")) {
				layerItem.area_x = layer.getInt("area_x");
				layerItem.area_y = layer.getInt("area_y");
				layerItem.area_w = layer.getInt("area_w");
				layerItem.area_h = layer.getInt("area_h");
			}

			// Action Params
			event_str = layer.getString("action");
			LayerParser parser = null;
			Iterator<?> it = parsers.iterator();
			while (it.hasNext()) {
				parser = (LayerParser)it.next();
				if(parser.matchesEventName(event_str)){
					break;
				}
				parser = null;
			}
			// Example: an onload webto on a middle page is dropped, while on the tail page it is
			// kept for end-function parsing.
			if( parser == null
					||
					(MGV_LAYERVIEW_EVENTTYPE_ONLOAD == layerItem.event_type
					 &&
					 !useParamConv2Native
					 &&
					 !isPlaybackAction(parser.getActionCode())
					 )
			){
				continue;
			}
			// A missing action_params key throws JSONException here, which ends the whole parse.
			JSONObject params = layer.getJSONObject("action_params");
			// A parser that returns false may have filled some parameters already; the item is
			// discarded with them.
			if (params == null || !parser.parseActionParams(params, page, layerItem)) {
				continue;
			}

			layerItems.add(layerItem);
		}
	}


	/**
	 * Also clears the items, so the view stays inactive until the next load arrives.
	 */
	public void disableInteraction(){
		interactionEnabled = false;
		resetLayers();
	}

	public void enableInteraction(){
		interactionEnabled = true;
	}

	public boolean isInteractionEnabled(){
		return interactionEnabled;
	}

	public void initialize(){
	}

	/**
	 * Lets the layers take effect once the content is set (trial reading never calls it): the
	 * next content is looked up for the end function and the shown page's layers are loaded.
	 */
	public void loadLayers() {
		layersEnabled = true;
		checkAndPrepareNextContent();
		changePage(MGNativeManager.nativeGetCurrentPage());
	}

	/** Stops showing the layer item icons of the page. */
	public void hideIndicator() {
		MGNativeManager.nativeLayerViewFinishShowIcon();
	}

	/** Hides the tap-area guide, if it is showing. */
	public void hideTutorial() {
		if (activity.tapAreaIndicator != null) {
			activity.tapAreaIndicator.hide();
		}
	}

	/** Fling value of a page turn by tap or key: no extra speed, the page moves by one. */
	public int getDefaultFlingValue() {
		return 0;
	}

	/** Fling value of a swipe: the distance between its two points. */
	public int computeFlingValue(int x1, int y1, int x2, int y2) {
		// For example, (0,0) to (3,4) gives 5.
		return (int) Math.hypot(x2 - x1, y2 - y1);
	}

	public void markLayersReady() {
		this.layersReady = true;
	}

	/**
	 * Clears both the Java list and the native copy. Resetting selectedItemIndex makes a later
	 * onActionFinished callback a no-op.
	 */
	public void resetLayers(){
		active = false;
		selectedItemIndex = -1;
		layerItems.clear();
		layersReady = false;
		MGNativeManager.nativeLayerViewClearLayerItems();
	}

	public MGLayerView(Context _activity, MGPurchaseContentsManager purchaseManager) {
		// The context must be an MGViewerActivity, or the cast throws.
		activity	= (MGViewerActivity)_activity;
		active		= false;
		layerItems	= new ArrayList<MGLayerItem>();
		this.purchaseManager = purchaseManager;
		initialize();
	}

	/**
	 * Acts only when the reported action matches the selected item's action; any other report
	 * leaves the selection in place.
	 */
	public void onActionFinished(int actionType){
		if(-1 == selectedItemIndex){
			return;
		}
		MGLayerItem item = layerItems.get(selectedItemIndex);
		if(item.action == actionType) {
			// Onload アクションであれば無効にする
			if (MGV_LAYERVIEW_EVENTTYPE_ONLOAD == item.event_type) {
				item.enable = false;
			}

			selectedItemIndex = -1;
		}
	}

	public boolean isLayersReady() {
		return layersReady;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Result codes: -1 when the items form no end-function sequence or name no next content, and 0
	 * when a purchasable item for the named id is found. The id "next", in any case, defers to the
	 * base task.
	 */
	private static class CheckAndPrepareNextContentTask extends PrepareNextContentTask {
		public final List<MGLayerItem> items;

		public CheckAndPrepareNextContentTask(Context context, MGPurchaseContentsManager purchaseManager,
											  String currentContentId, List<MGLayerItem> items, OnResultListener listener) {
			super(context, purchaseManager, currentContentId, listener);
			this.items = items;
		}

		@Override
		public Long doInBackground(String... params) {
			if (items == null) {
				return -1L;
			}
			EndFunction.EndFunctionDlgInfo endFunctionDlgInfo = new EndFunction.EndFunctionDlgInfo();
			// On success this call also disables those items. They come from the list loaded for
			// this task, not from layerItems.
			if (MGLayerView.composeEndFunctionItems(items, endFunctionDlgInfo, new EndFunction.EnqueteDlgInfo()) == false) {
				return -1L;
			}
			if (endFunctionDlgInfo.nextContentId == null) {
				return -1L;
			}
			if (endFunctionDlgInfo.nextContentId.toLowerCase().equals("next")) {
				// super.doInBackgroundで判定
				return super.doInBackground(params);
			} else {
				// このコンテンツのEF設定のみで判定
				if (findPurchasableItem(endFunctionDlgInfo.nextContentId) == null) {
					// 購入していない->遷移先がない
					return -1L;
				}
				// 購入している->遷移先がある
				nextContentId = endFunctionDlgInfo.nextContentId;
				return 0l;
			}

		}
	};

	public static class PreparePrContentTask extends EndFunction.PrContentTaskBase {
		public final OnResultListener listener;

		public PreparePrContentTask(Context context, MGPurchaseContentsManager purchaseManager, String contentId,
									OnResultListener listener) {
			super(context, purchaseManager, contentId);
			this.listener = listener;
		}

		@Override
		public void onPostExecute(Long result) {
			if (listener != null) {
				// Forwards the numeric result and prContentId to the listener; a null listener
				// makes the callback a no-op.
				listener.onResult(result.intValue(), prContentId);
			}
		}

		public interface OnResultListener {
			void onResult(int errorCode, String contentId);
		}
	}

	public static class PrepareNextContentTask extends EndFunction.NextContentTaskBase {
		public final OnResultListener listener;

		public PrepareNextContentTask(Context context, MGPurchaseContentsManager purchaseManager, String currentContentId,
									  OnResultListener listener) {
			super(context, purchaseManager, currentContentId);
			this.listener = listener;
		}

		@Override
		public void onPostExecute(Long result) {
			if (listener != null) {
				// Forwards the numeric result and nextContentId to the listener, as the outer
				// listener in checkAndPrepareNextContent expects.
				listener.onResult(result.intValue(), nextContentId);
			}
		}

		public interface OnResultListener {
			void onResult(int errorCode, String nextContentId);
		}
	}

	public void runEndFunctionCheck() {
		// Reads the tail page fresh from file, independent of the currently loaded layerItems.
		ArrayList<MGLayerItem> items = loadLayerItems(activity.pageManager.getLogicalTailPage(0));
		if (items == null) {
			return;
		}
		processEndFunctionDialog(items);
	}

	/**
	 * Runs synchronously on the caller's thread. It returns null for a missing file, a failed
	 * check, a read error or a JSON error. Passing true keeps onload items of every action.
	 */
	public final ArrayList<MGLayerItem> loadLayerItems(int page) {
		String path = activity.purchaseContentsManager.getPageFilePath(page, 5);

		if (!activity.fileManager.hasStoredFile(path)) {
			return null;
		}

        if (!activity.checkContentFile(path)) {
			return null;
		}

        byte[] encryptedJson;
        try {
        	encryptedJson = activity.fileManager.readFileBytes(path);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		byte[] json = MGNativeManager.decryptContentData(encryptedJson);
		try {
			return MGLayerView.parseLayerItems(json, page, true);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
    }

	/**
	 * 現在のコンテンツの次コンテンツについて問い合わせを行う。
	 * 情報が取得できたらnextContentReadyがtrueになる。遷移先がない場合、nextContentUrlはnullまたは空文字になる。
	 */
	public void checkAndPrepareNextContent() {
		// nextContentReady stays false until the task's listener runs. With no tail items it is
		// set at once and nextContentUrl is left as it was.
		nextContentReady = false;
		ArrayList<MGLayerItem> items = loadLayerItems(activity.pageManager.getLogicalTailPage(0));
		if (items == null) {
			nextContentReady = true;
			return;
		}
		// The listener runs through onPostExecute. It sets nextContentUrl to "" unless the result
		// is 0 and the id is a known item, then shows any end-function dialog deferred while
		// waiting.
		prepareTask = new CheckAndPrepareNextContentTask(activity, purchaseManager, activity.contentId, items,
				new PrepareNextContentTask.OnResultListener() {
					@Override
					public void onResult(int errorCode, String nextContentId) {
						nextContentReady = true;
						nextContentUrl = "";
						if (errorCode == 0 && MGContentsManager.findItem(nextContentId) != null) {
							nextContentUrl = nextContentId;
						}
						processPendingEndFunction(items);
						prepareTask = null;
					}
				});
		prepareTask.execute(activity.contentId);
	}

	// 要素をdisableしたEF情報を得る
	public static boolean composeEndFunctionItems(List<MGLayerItem> layerItemsArg, EndFunction.EndFunctionDlgInfo info, EndFunction.EnqueteDlgInfo enqueteDlgInfo) {
		// Builds a four-item list in requiredActions order, from the delegate items or from
		// exactly four onload items. It fills the end-function target from item 0 and the
		// questionnaire from items 1–3.
		boolean isEndFunction = false;
		ArrayList<MGLayerItem> composedEndFunctionItems = new ArrayList<MGLayerItem>();
		// Any delegate item switches to delegate-only mode. Non-delegate items are ignored, and
		// missing positions get placeholders.
		if (hasDelegateItem(layerItemsArg)) {
			for (MGLayerItem layer : layerItemsArg) {
				if (layer.event_type != MGLayerView.MGV_LAYERVIEW_EVENTTYPE_DELEGATE) {
					continue;
				}
				composedEndFunctionItems.add(layer);
			}
			for (int i = 0; i < requiredActions.length; i++) {
				int actionType = requiredActions[i];
				MGLayerItem item = new MGLayerItem();
				item.event_type = MGLayerView.MGV_LAYERVIEW_EVENTTYPE_DELEGATE;
				item.action = actionType;
				item.str_params = new ArrayList<String>();
				item.int_params = new ArrayList<Integer>();

				switch (actionType) {
					case MGLayerView.MGV_LAYERVIEW_ACTION_CONTENTTO:
						// Placeholders carry the string "null", which hasValidTarget treats as
						// having no target.
						item.str_params.add("null");
						item.int_params.add(Integer.valueOf(-1));
						break;
					case MGLayerView.MGV_LAYERVIEW_ACTION_WEBTO:
						item.str_params.add("null");
						item.int_params.add(Integer.valueOf(1));
						break;
					case MGLayerView.MGV_LAYERVIEW_ACTION_TWEET:
						item.str_params.add("null");
						break;
					default:
						// ここにきたらバグだけど無視して続行
						Log.w("PUBLIS", String.format("MGLayerView#composeNullMGLayerItem() actionType[%d] is not expected or cannot be handled.", actionType));
						item = null;
						break;
				}
				// Example: delegates [webto, webto, tweet]. At i=0 webto differs from contentto,
				// so a placeholder is inserted, giving [contentto*, webto, webto, tweet]; the
				// later positions already match.
				if (composedEndFunctionItems.size() >= i + 1) {
					if (composedEndFunctionItems.get(i).action != requiredActions[i]) {
						composedEndFunctionItems.add(i, item);
					}
				} else {
					composedEndFunctionItems.add(i, item);
				}
			}
			// An insertion shifts later items right, so the list can exceed four entries; only the
			// first four are kept.
			if (composedEndFunctionItems.size() > requiredActions.length) {
				ArrayList<MGLayerItem> keptItems = new ArrayList<MGLayerItem>(composedEndFunctionItems.subList(0, requiredActions.length));
				composedEndFunctionItems.clear();
				composedEndFunctionItems.addAll(keptItems);
			}

			isEndFunction = MGLayerView.isEndFunctionSequence(composedEndFunctionItems);

		} else {
			// Without delegates, exactly four items are required and all of them must be onload.
			if (layerItemsArg.size() == requiredActions.length) {
				boolean isSuitable = true;
				for (MGLayerItem item : layerItemsArg) {
					if (item.event_type != MGLayerView.MGV_LAYERVIEW_EVENTTYPE_ONLOAD) {
						isSuitable = false;
						break;
					}
				}
				if (isSuitable) {
					composedEndFunctionItems.addAll(layerItemsArg);
					isEndFunction = MGLayerView.isEndFunctionSequence(composedEndFunctionItems);
				}
			}
		}

		if (!isEndFunction) {
			return false;
		}

		if (composedEndFunctionItems.size() == requiredActions.length) {
			MGLayerItem item = composedEndFunctionItems.get(0);
			if (item.str_params.size() >= 1) {
				// A "null" or empty content id leaves nextContentId null. int index 0 becomes
				// startPosition, and a non-empty move_index becomes startIndex.
				if (!hasValidTarget(item)) {
					info.nextContentId = null;
				} else {
					info.nextContentId = item.str_params.get(0);
				}
			}
			if (item.int_params.size() >= 1) {
				info.startPosition = item.int_params.get(0);
			}
			// move_indexに対応
			if (item.str_params.size() >= 2) {
				if(item.str_params.get(1) != null && item.str_params.get(1).length()!=0){
					info.startIndex = item.str_params.get(1);
				}
			}
		}

		// アンケート情報を取得する
		ArrayList<MGLayerItem> enqueteItems = new ArrayList<MGLayerItem>();
		if (composedEndFunctionItems.size() == requiredActions.length) {
			enqueteItems.addAll(composedEndFunctionItems.subList(1, requiredActions.length));
		} else {
			enqueteItems.addAll(composedEndFunctionItems);
		}
		if (parseEnqueteInfo(enqueteItems, enqueteDlgInfo) == false) {
			return false;
		}

		// Disables all four items, placeholders included, so none of them fires as an onload
		// action.
		MGLayerView.disableItems(composedEndFunctionItems);

		return true;
	}

	// EFダイアログを表示する
	public final boolean processEndFunctionDialog(ArrayList<MGLayerItem> items) {
		// Returns false when the items form no end-function sequence, and true when the dialog is
		// shown or deferred.
		EndFunction.EndFunctionDlgInfo info = new EndFunction.EndFunctionDlgInfo();
		EndFunction.EnqueteDlgInfo enqueteDlgInfo = new EndFunction.EnqueteDlgInfo();

		if (composeEndFunctionItems(items, info, enqueteDlgInfo) == false) {
			return false;
		}

		// Under any other dialog config this returns true without flagging a deferral, so nothing
		// is shown later.
		if (nextContentReady == false) {
			// 遷移先を取得中の場合はダイアログを表示せず、取得の完了を待ってから表示する
			if(ViewerConfig.defaultShowEndFunctionDialogType == ViewerConfig.ShowEndFunctionDialogType.SHOW_LAST_PAGE) {
				endFunctionPending = true;
			}
			return true;
		}
		// Once the check has run, nextContentUrl replaces the composed id; "" replaces it as well.
		if(nextContentUrl != null) {
			info.nextContentId = nextContentUrl;
		}
		activity.glView.handler.showEndFunction(info, enqueteDlgInfo);
		return true;
	}

	/**
	 * These codes are stored in MGLayerItem.action; onActionFinished compares them with codes
	 * reported back by callers.
	 */
	public static final int MGV_LAYERVIEW_ACTION_TEXT                  = 2;
	public static final int MGV_LAYERVIEW_ACTION_SLIDESHOW             = 8;
	public static final int MGV_LAYERVIEW_ACTION_MOVEPAGE              = 3;
	public static final int MGV_LAYERVIEW_ACTION_PLAYVIDEO             = 5;
	public static final int MGV_LAYERVIEW_ACTION_PLAYINLINEVIDEO       = 4;
	public static final int MGV_LAYERVIEW_ACTION_PLAYSOUND             = 6;
	public static final int MGV_LAYERVIEW_ACTION_PLAYBGM               = 7;
	public static final int MGV_LAYERVIEW_ACTION_TWEET                 = 12;
	public static final int MGV_LAYERVIEW_ACTION_WEBTO                 = 9;
	public static final int MGV_LAYERVIEW_ACTION_LOG                   = 1;
	public static final int MGV_LAYERVIEW_ACTION_MAPTO                 = 10;
	public static final int MGV_LAYERVIEW_ACTION_TELTO                 = 11;
	public static final int MGV_LAYERVIEW_ACTION_CONTENTTO             = 13;
	public static final int MGV_LAYERVIEW_ACTION_STORETO               = 14;

	/**
	 * Required end-function layout: contentto, then webto, webto, tweet. Its length of 4 serves as
	 * the size check throughout.
	 */
	public final static int requiredActions[] = {MGV_LAYERVIEW_ACTION_CONTENTTO,
										   		  MGV_LAYERVIEW_ACTION_WEBTO,
										   		  MGV_LAYERVIEW_ACTION_WEBTO,
										   		  MGV_LAYERVIEW_ACTION_TWEET};

	/**
	 * A single delegate item anywhere switches both end-function and questionnaire parsing to
	 * delegate-only mode.
	 */
	public static boolean hasDelegateItem(List<MGLayerItem> layerItems) {
		for (MGLayerItem layer : layerItems) {
			if (layer.event_type == MGLayerView.MGV_LAYERVIEW_EVENTTYPE_DELEGATE) {
				return true;
			}
		}
		return false;
	}

	// webto・webto・tweetの並びかどうか
	public static boolean hasWebToEndSequence(ArrayList<MGLayerItem> items) {
		// Reads indices 0–2 without a size check; callers pass at least three items.
		if (items.get(0).action != MGLayerView.MGV_LAYERVIEW_ACTION_WEBTO) {

			return false;
		}

		if (items.get(1).action != MGLayerView.MGV_LAYERVIEW_ACTION_WEBTO) {
			return false;
		}

		if (items.get(2).action != MGLayerView.MGV_LAYERVIEW_ACTION_TWEET) {
			return false;
		}

		return true;
	}

	/**
	 * True only for delegate or onload items whose first string is neither "null" nor empty.
	 * Reading index 0 requires a non-empty str_params, which callers check first.
	 */
	public static boolean hasValidTarget(MGLayerItem layer) {
		boolean isCallTarget = MGLayerView.MGV_LAYERVIEW_EVENTTYPE_DELEGATE == layer.event_type;
		if(MGLayerView.MGV_LAYERVIEW_EVENTTYPE_ONLOAD == layer.event_type)
			isCallTarget = true;

		return isCallTarget
		&&!layer.str_params.get(0).equals("null")
		&&!layer.str_params.get(0).equals("");
	}

	// EFのアクション並びかどうか
	public static boolean isEndFunctionSequence(ArrayList<MGLayerItem> items) {
		// A four-item list must start with contentto and continue with webto, webto, tweet. Any
		// other size must itself start with webto, webto, tweet.
		if (items.size() == requiredActions.length) {
			if (items.get(0).action != MGLayerView.MGV_LAYERVIEW_ACTION_CONTENTTO) {
				return false;
			}
		}

		ArrayList<MGLayerItem> endFunctionCheckLayerItems = new ArrayList<MGLayerItem>();
		if (items.size() == requiredActions.length) {
			endFunctionCheckLayerItems.addAll(items.subList(1, requiredActions.length));
		} else {
			endFunctionCheckLayerItems.addAll(items);
		}
		return hasWebToEndSequence(endFunctionCheckLayerItems);
	}

	// アンケート情報の取得
	public static boolean parseEnqueteInfo(ArrayList<MGLayerItem> layerItems, EndFunction.EnqueteDlgInfo info) {
		final int JSON_ITEMS_NUM = 3;
		boolean formIsVaild = false;
		ArrayList<MGLayerItem> enqueteLayerItems = new ArrayList<MGLayerItem>();
		// Fewer than three items fail before any output field is touched.
		if (layerItems.size() < JSON_ITEMS_NUM) {
			return false;
		}

		if (MGLayerView.hasDelegateItem(layerItems)) {
			// デリゲートを対象とする場合
			for (MGLayerItem layer : layerItems) {
				if (layer.event_type != MGLayerView.MGV_LAYERVIEW_EVENTTYPE_DELEGATE) {
					continue;
				}
				enqueteLayerItems.add(layer);
			}
			if (enqueteLayerItems.size() == JSON_ITEMS_NUM) {
				formIsVaild = MGLayerView.hasWebToEndSequence(enqueteLayerItems);
			} else {
				formIsVaild = false;
			}
		} else {
			// オンロードを対象とする場合
			if (layerItems.size() == JSON_ITEMS_NUM) {
				boolean isSuitable = true;
				for (MGLayerItem item : layerItems) {
					if (item.event_type != MGLayerView.MGV_LAYERVIEW_EVENTTYPE_ONLOAD) {
						isSuitable = false;
						break;
					}
				}
				if (isSuitable) {
					enqueteLayerItems.addAll(layerItems);
					formIsVaild = MGLayerView.hasWebToEndSequence(enqueteLayerItems);
				}
			}
		}
		if (!formIsVaild) {
			return false;
		}

		MGLayerItem item = enqueteLayerItems.get(0);
		if (item.str_params.size() >= 1) {
			// Fields are reset first, so an item without a valid target leaves the URL and label
			// null. The label comes from the webto wording at str index 1.
			info.enqueteUrl = null;
			info.enqueteLabel = null;
			if (MGLayerView.hasValidTarget(item)) {
				info.enqueteUrl = item.str_params.get(0);
				if (item.str_params.size() > 1) {
					info.enqueteLabel = item.str_params.get(1);
				}
			}
		} else {
			return false;
		}

		item = enqueteLayerItems.get(1);
		if (item.str_params.size() >= 1) {
			info.mailAddress = null;
			info.mailLabel = null;
			if (MGLayerView.hasValidTarget(item)) {
				info.mailAddress = item.str_params.get(0);
				if (item.str_params.size() > 1) {
					info.mailLabel = item.str_params.get(1);
				}
			}
		} else {
			return false;
		}

		item = enqueteLayerItems.get(2);
		if (item.str_params.size() >= 1) {
			// Here only the exact string "null" clears the Twitter value; an empty message is kept
			// as "".
			if ((MGLayerView.MGV_LAYERVIEW_EVENTTYPE_DELEGATE == item.event_type
					|| MGLayerView.MGV_LAYERVIEW_EVENTTYPE_ONLOAD == item.event_type)
					&& !item.str_params.get(0).equals("null")) {
				info.twitterUrl = item.str_params.get(0);
			} else {
				info.twitterUrl = null;
			}
		} else {
			return false;
		}

		// アンケートダイアログ起動時に既存のLayerItemに対して無効属性を付与
		MGLayerView.disableItems(enqueteLayerItems);

		return true;
	}

	public static void disableItems(ArrayList<MGLayerItem> layerItems) {
		Iterator<MGLayerItem> items = layerItems.iterator();
		while (items.hasNext()) {
			MGLayerItem currentItem = items.next();
			currentItem.enable = false;
		}
	}

	/**
	 * Runs only after processEndFunctionDialog deferred the dialog. The flag is cleared first, so
	 * the dialog is attempted once.
	 */
	private void processPendingEndFunction(ArrayList<MGLayerItem> items) {
		if (!endFunctionPending) {
			return;
		}
		endFunctionPending = false;
		// 最終ページでない場合は表示しない
		if(!activity.isFinishing() &&
				activity.pageManager.isLogicalTailPage(MGNativeManager.nativeGetCurrentPage(), activity.glView.nativeGetDisplayMode())) {
			processEndFunctionDialog(items);
		}
	}

	public void clearSavedPage() {
		savedPage = -1;
	}

	public void saveCurrentPage() {
		savedPage = MGNativeManager.nativeGetCurrentPage();
	}

	/**
	 * True only on the end page, and only when saveCurrentPage recorded that same page;
	 * canSwipePage uses it as its final check.
	 */
	public boolean isSavedPageCurrent() {
		if (!isEndPage()) {
			return false;
		}
		return savedPage == MGNativeManager.nativeGetCurrentPage();
	}

	/**
	 * Arguments come as x1, x2, y1, y2, unlike computeFlingValue. Type 1 needs a rightward swipe
	 * and type 0 a leftward one, both past a 20-unit margin.
	 */
	public boolean canSwipePage(int x1, int x2, int y1, int y2) {
		int swipeOffsetX = 0;
		boolean touchDeter = false;
		if (activity.glView.nativeGetDisplayMode() == 1){
			touchDeter = activity.getPreference().mUseLandscapeScroll;
		}
		// With landscape scroll on in display mode 1, a mostly vertical swipe is rejected. The
		// horizontal distance is then applied once more, doubling the effective swipe: type 1 with
		// x1=100 and x2=115 gives 105 >= 115, which is false, so the swipe passes this check.
		if(touchDeter){
			swipeOffsetX = Math.abs(x1 - x2);
			int swipeOffsetY = Math.abs(y1 - y2);
			if(swipeOffsetX < swipeOffsetY){
				return false;
			}
		}

		ContentsInfo info = activity.purchaseContentsManager.getContentsInfo();
		if (info == null) {
			return false;
		}

		if (info.magazineType == 1 &&
				(x1 - swipeOffsetX) + 20 >= x2) {
			return false;
		}
		if (info.magazineType == 0 &&
				(x1 + swipeOffsetX) <= (x2 + 20)) {
			return false;
		}

		return isSavedPageCurrent();
	}

	public final boolean isEndPage() {
		ContentsInfo info = activity.purchaseContentsManager.getContentsInfo();
		if (info == null) {
			return false;
		}
		// Contents with a magazineType other than 0 or 1 never count as ending.
		if (info.magazineType != 0 &&
			info.magazineType != 1) {
			return false;
		}

		int currentPage = MGNativeManager.nativeGetCurrentPage();
		MGPageManager pageManager = activity.pageManager;
		int displayMode = activity.glView.nativeGetDisplayMode();
		boolean isEndPage = false;
		// Trial reading (lookInside) has its own tail page.
		if (activity.lookInside) {
			isEndPage = pageManager.isLookInsideTailPage(currentPage, displayMode);
		} else {
			isEndPage = pageManager.isLogicalTailPage(currentPage, displayMode);
		}
		return isEndPage;
	}

	/**
	 * The last page passed to changePage, except on the view-mode-6 path; the handler compares
	 * loader pages against it.
	 */
	public int						currentPage = -1;
	public	int						lastDisplayMode = -1;
	/**
	 * Index into layerItems of the onload playback item now running, or -1 for none.
	 */
	public int						selectedItemIndex = -1;
	/**
	 * True only after a load that produced at least one item; resetLayers clears it.
	 */
	public boolean					active;
	public boolean					interactionEnabled = false;
	public final MGViewerActivity	activity;
	/**
	 * Replaced by the loader's list when a load for the current page completes.
	 */
	public ArrayList<MGLayerItem>	layerItems = null;
	public volatile boolean layersReady = false;
	/** Set by loadLayers; until then loaded items do not mark the layers ready. */
	public volatile boolean layersEnabled = false;
	/**
	 * Changed only under synchronized (this). volatile lets waitForLoaders read it without the
	 * lock.
	 */
	public volatile int pendingLoaderCount = 0;
	/**
	 * null until the first next-content check completes, and "" when there is no next content.
	 */
	public volatile String nextContentUrl = null;
	public volatile boolean nextContentReady = false;
	public volatile boolean endFunctionPending = false;
	/**
	 * Non-null while a next-content check is running.
	 */
	public volatile CheckAndPrepareNextContentTask prepareTask = null;
	public int savedPage = -1;
	public final MGPurchaseContentsManager purchaseManager;

	protected static final int MGV_MOVIE_PLAY_MODE_SOLO        = 0;
	protected static final int MGV_MOVIE_PLAY_MODE_SOLO_RETURN = 1;
	protected static final int MGV_MOVIE_PLAY_MODE_REPEAT      = 2;

	protected static final int MGV_MOVIE_CONTROL_INVISIBLE = 0;
	protected static final int MGV_MOVIE_CONTROL_VISIBLE   = 1;

	public	static final int MGV_LAYERVIEW_EVENTTYPE_CLICK		= 1;
	public	static final int MGV_LAYERVIEW_EVENTTYPE_DOUBLETAP	= 2;
	public	static final int MGV_LAYERVIEW_EVENTTYPE_LONGTAP	= 3;
	public	static final int MGV_LAYERVIEW_EVENTTYPE_ONLOAD	= 4;
	public	static final int MGV_LAYERVIEW_EVENTTYPE_DELEGATE  = 5;

	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the view must be
	 * built on a Looper thread such as the main thread.
	 */
	public	final Handler		handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			MGLayerLoader loader = (MGLayerLoader)msg.obj;
			// Results for a page the view has left are dropped, along with all results once the
			// activity is finishing.
			if(currentPage != loader.page){
				return;
			}
			if(activity.isFinishing()){
				return;
			}
			switch (msg.what){
			case MSG_FINISH_LOAD_LAYER:
				// The loader's list is adopted as is; the thread finished writing to it before
				// posting.
				layerItems = loader.getItems();
				// Items loaded before loadLayers are installed but do not mark the layers ready.
				if (layersEnabled) {
					markLayersReady();
				}
				if (layerItems.size() > 0) {
					active = true;
					selectedItemIndex = -1;
					// The refresh is requested only when the native layer accepts the items.
					if(MGNativeManager.nativeLayerViewSetLayerItems(layerItems.toArray(), loader.page)){
						activity.glView.handler.sendRefresh(0);
					}
				} else {
					// An empty page leaves active false, so later touch and onload dispatches do
					// nothing.
					showCurrentPage();
				}
				break;
			case MSG_ERROR_LOAD_LAYER:
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setMessage(R.string.MGV_DLG_MSG_ERRORCONTENTS)
                    .setPositiveButton(android.R.string.ok, null);
                dialog.setCancelable(false);
                AlertDialog created_dialog = dialog.create();
				MGDialogManager.attachBackKeyListener(created_dialog);
				MGDialogManager.registerDialogContext(created_dialog, activity);
                created_dialog.show();
				// Only the selection is cleared; layerItems and active keep their previous state.
				selectedItemIndex = -1;
				break;
			}
		}
	};

	private static final int MSG_FINISH_LOAD_LAYER			= 0;
	private static final int MSG_ERROR_LOAD_LAYER			= 1;

	/**
	 * Only tells the sound manager the current page. It is called when no layer item applies or
	 * when layers are skipped.
	 */
	public final void showCurrentPage(){
		activity.soundManager.changeSeState(currentPage);
	}
}

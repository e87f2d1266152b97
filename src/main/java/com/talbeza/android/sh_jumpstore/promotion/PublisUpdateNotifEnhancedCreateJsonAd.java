/*
 * Builds update-notification ads from a NetAd JSON body, accepting only the STANDARD type. A valid
 * body must have "type", "url", "line1", "line2" and "application", with "image_url" optional.
 * Each parse stores its result in updateInfoAd and returns it. A non-STANDARD type sets it to
 * null, and parse errors are logged instead of thrown. UpdateNotifInfoAd keeps line1 and line2 in
 * the base Ad's linkUrl and clickUrl fields, and its isSameInfo lets the notification service spot
 * a repeat.
 */
package com.talbeza.android.sh_jumpstore.promotion;

import app.common.util.log.LogHelper;

import android.content.Context;
import android.util.Log;

import com.talbeza.netad.Ad;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONObject;

public class PublisUpdateNotifEnhancedCreateJsonAd implements Ad.EnhancedCreateJsonAd, Serializable {
	public UpdateNotifInfoAd updateInfoAd = null;

	public PublisUpdateNotifEnhancedCreateJsonAd() {
		super();
	}

	@Override
	public Ad createAd(Context context, String content, String jsonBody) {
        try{
            JSONObject jsonObject = new JSONObject(jsonBody);

            Ad.AdType adType = Ad.AdType.NONE;
            String adTypeStr = null;
    		if(jsonObject.has("type")){
    			adTypeStr = jsonObject.getString("type");
    		}
    		// A missing "type" key throws here and ends up in the catch below as a logged error.
    		if(adTypeStr==null){
    			throw new Exception("PublisUpdateNotifEnchancedCreateJsonAd:Not found Json Object of \"type\"");
    		}else{
    			adType = Ad.AdType.fromName(adTypeStr);
    		}

            // only STANDARD type is supported
    		if(adType == Ad.AdType.STANDARD){
    			String url = jsonObject.getString("url");

    			String imageUrl = null;
                if(jsonObject.has("image_url")){
                    imageUrl = jsonObject.getString("image_url");
                }

                // "line1", "line2" and "application" are required. A missing key throws
                // JSONException, which is logged by the catch below.
                String line1 = jsonObject.getString("line1");
                String line2 = jsonObject.getString("line2");
                String packageName = jsonObject.getString("application");
                updateInfoAd = new UpdateNotifInfoAd(context, content, url, packageName, imageUrl, line1, line2);
    		}
    		else{
    			Log.w("PUBLIS", "PublisUpdateNotifEnchancedCreateJsonAd:Only STANDARD ad type is supported currently.");
    			updateInfoAd = null;
    		}
        } catch(Exception e){
        	StringBuilder msg = LogHelper.newBuilder("PublisUpdateNotifEnchancedCreateJsonAd:");
        	msg.append(e.getClass().toString()); msg.append(":");
        	msg.append((e.getMessage() != null) ? e.getMessage() : "");
            Log.e("PUBLIS", msg.toString());
        }
        return updateInfoAd;
    }

    /* UpdateNotif JsonAd info object */
    public class UpdateNotifInfoAd extends Ad implements Serializable{
    	/**
    	 * line1 goes to linkUrl, line2 to clickUrl and url to body. adType is always STANDARD
    	 * whatever was parsed.
    	 */
    	public UpdateNotifInfoAd(Context context, String content, String body, String packageName, String imageUrl, String line1, String line2){
    		this.context = context;
    		this.content = content;
    		this.linkUrl = line1;		// line1
    		this.clickUrl = line2;		// line2
    		this.body = body;			// url
    		this.packageName = packageName;     // packageName
    		this.adType = AdType.STANDARD;
    	}

        /**
         * Only default serialization is used. As an inner class, its enclosing
         * PublisUpdateNotifEnhancedCreateJsonAd is serialized with it, so the outer class has to
         * stay Serializable.
         */
        private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
            stream.defaultReadObject();
        }

        private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
            stream.defaultWriteObject();
        }

        /**
         * Null gives false. Otherwise it compares line1, line2 and application with equals,
         * ignoring body and content. For example, the same two lines under a different application
         * count as a new notice.
         */
        public boolean isSameInfo(UpdateNotifInfoAd target){
        	if(target == null){
        		return false;
        	}
        	return (linkUrl.equals(target.getLine1()) &&
        			clickUrl.equals(target.getLine2()) &&
        			packageName.equals(target.getApplication()) );
        }

        public String getLine1() { return linkUrl; }
        public String getLine2() { return clickUrl; }
        public String getApplication() { return packageName; }
    }
}

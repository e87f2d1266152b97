/*
 * Turns a NetAd JSON ad body into a NetAdJsonInfo, returning null for any unsupported or malformed
 * input. createAd reads "type", which defaults to "standard" when absent, and requires the URL
 * fields that type needs plus "application" and "publisher". The "action" field is then parsed as
 * a plain URI string or as the first entry of an action array, as chosen by jsonType.
 * NetAdJsonInfo and NetAdJsonInfoAction write their action fields explicitly when serialized, and
 * the read side depends on the same order.
 */
package com.talbeza.android.sh_jumpstore.promotion;

import android.content.Context;

import com.talbeza.netad.Ad;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublisEnhancedCreateJsonAd implements Ad.EnhancedCreateJsonAd {
    /**
     * Left null unless a caller sets it; null takes the same branch as AUTO in createAd.
     */
    public JsonType jsonType = null;

    public PublisEnhancedCreateJsonAd() {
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
            }else{
                // Ad type is not existed. Default is Standard type.
                adTypeStr = "standard";
            }


            if(adTypeStr==null){
                return null;
            }else{
                try{
                    // A type name that fromName rejects with IllegalArgumentException makes the
                    // whole ad null.
                    adType = Ad.AdType.fromName(adTypeStr);
                }catch(IllegalArgumentException e){
                    return null;
                }catch(NullPointerException e){
                    e.printStackTrace();
                    return null;
                }
            }

            // バナーサイズ毎に画像を指定する場合、または、HTML表示の場合
            String url = null;
            String imageUrl = null;
            // STANDARD needs "url", with "image_url" optional. BANNER needs both, HTML needs only
            // "url", and any other type is rejected. A required key that is missing throws
            // JSONException, which is caught below and returns null.
            if(adType == Ad.AdType.STANDARD){
                url = jsonObject.getString("url");
                if(jsonObject.has("image_url")){
                    imageUrl = jsonObject.getString("image_url");
                }
            }else if(adType == Ad.AdType.BANNER){
                url = jsonObject.getString("url");
                imageUrl = jsonObject.getString("image_url");
            }else if(adType == Ad.AdType.HTML){
                url = jsonObject.getString("url");
            }else{
                return null;
            }

            // Required for every accepted type.
            String packageName = jsonObject.getString("application");

            String caption = jsonObject.getString("publisher");

            NetAdJsonInfoAction action = null;
            // TOP_BANNER expects "action" as a string and NORMAL as an array; a wrong shape throws
            // and the ad is null.
            if(jsonType == JsonType.TOP_BANNER){
                action = parseUriAction(jsonObject);
            }else if(jsonType == JsonType.NORMAL){
                action = parseActionArray(jsonObject);
            }else{
                try{
                    action = parseActionArray(jsonObject);
                }catch(JSONException e){
                    e.printStackTrace();
                    action = parseUriAction(jsonObject);
                }
            }


            // The ad URL is passed in the url position, which NetAdJsonInfo stores as body.
            return new NetAdJsonInfo(
                    context, content, adTypeStr, packageName,
                    url, caption, imageUrl, action);

        }catch (JSONException e){
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Builds the string form: open is fixed to "UriAction", actionUrl takes the "action" string,
     * and all other fields are empty strings rather than null. Throws JSONException if "action" is
     * missing.
     */
    public final NetAdJsonInfoAction parseUriAction(JSONObject jsonObject) throws JSONException{
        String open = "UriAction";
        String contentId = "";
        String naviHeader ="";
        String tableHeader ="";
        String titleLikes = "";
        String actionUrl = jsonObject.getString("action");
        String inital_page ="";
        String action_filename ="";

        return new NetAdJsonInfoAction(
                open, contentId, naviHeader, tableHeader, titleLikes, actionUrl, action_filename, inital_page);
    }


    /**
     * Only the first array element is used. An empty array returns null. "open" is required, and
     * every other key is optional and left null when absent; the initial page is read from the key
     * "inital_page".
     */
    public final NetAdJsonInfoAction parseActionArray(JSONObject parentObject) throws JSONException{
        JSONArray jsonArray = parentObject.getJSONArray("action");
        if(jsonArray.length() == 0) {
            return null;
        }

        JSONObject jsonObject = jsonArray.getJSONObject(0);

        String open = jsonObject.getString("open");

        String contentId = null;
        if(jsonObject.has("content_id")){
            contentId = jsonObject.getString("content_id");
        }

        String naviHeader = null;
        if(jsonObject.has("navi_header")){
            naviHeader = jsonObject.getString("navi_header");
        }

        String tableHeader = null;
        if(jsonObject.has("table_header")){
            tableHeader = jsonObject.getString("table_header");
        }

        String titleLikes = null;
        if(jsonObject.has("title_likes")){
            titleLikes = jsonObject.getString("title_likes");
        }

        String actionUrl = null;
        if(jsonObject.has("action_url")){
            actionUrl = jsonObject.getString("action_url");
        }

        String action_filename = null;
        if(jsonObject.has("action_filename")){
            action_filename = jsonObject.getString("action_filename");
        }

        String initialPage = null;
        if(jsonObject.has("inital_page")){
            initialPage = jsonObject.getString("inital_page");
        }

        return new NetAdJsonInfoAction(open, contentId, naviHeader, tableHeader, titleLikes, actionUrl, action_filename, initialPage);
    }


    public static class NetAdActionViewController{
        public interface NetAdActionViewControllerInterface{
        }
    }


    // NetAdAction
    public abstract static class NetAdAction{
    }


    private static class NetAdActionOpenUriAction extends NetAdAction{
        static {
            new NetAdActionOpenUriAction();
        }
    }

    private static class NetAdActionOpenSafari extends NetAdAction{
        static {
            new NetAdActionOpenSafari();
        }
    }

    private static class NetAdActionOpenDetail extends NetAdAction{
        static {
            new NetAdActionOpenDetail();
        }
    }


    public static class NetAdActionFactory{
        static {
            new ArrayList<>();
        }
    }

    //--------------------------------------------------------------------------
    // Pick up Ad
    //--------------------------------------------------------------------------
    public static enum JsonType{
        /**
         * AUTO tries the array form first, then the string form.
         */
        AUTO,
        NORMAL,
        TOP_BANNER;
    }


    //--------------------------------------------------------------------------
    // Ad
    //--------------------------------------------------------------------------
    public static class NetAdJsonInfo extends Ad{
        /**
         * Written and read by hand after the default fields; see writeObject and readObject below.
         */
        public NetAdJsonInfoAction action;

        public NetAdJsonInfo(Context context, String content, String type, String application, String url, String caption, String imageUrl, NetAdJsonInfoAction action){
            this.context = context;
            this.content = content;
            // The type string has already been accepted by fromName in createAd, so it resolves
            // here too.
            this.adType = Ad.AdType.fromName(type);
            this.packageName = application;
            this.body = url;
            this.caption = caption;
            this.imageUrl = imageUrl;
            this.action = action;
        }


        /**
         * Reads action after the default fields, in the same order writeObject writes it.
         */
        private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
            stream.defaultReadObject();
            action = (NetAdJsonInfoAction)stream.readObject();
        }
        private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
            stream.defaultWriteObject();
            stream.writeObject(action);
        }
    }


    public static class NetAdJsonInfoAction implements Serializable{
        /**
         * Fixed so that streams written earlier can still be read after the class changes.
         */
        public static final long serialVersionUID = 1430481363000352146L;

        public String open = null;
        public String contentId = null;
        public String naviHeader = null;
        public String tableHeader = null;
        public String titleLikes = null;
        public String actionUrl = null;
        public String actionFilename = null;
        public String initialPage = null;

        public NetAdJsonInfoAction(String open, String contentId, String naviHeader, String tableHeader, String titleLikes, String actionUrl, String action_filename, String initialPage){
            this.open = open;
            this.contentId = contentId;
            this.naviHeader = naviHeader;
            this.tableHeader = tableHeader;
            this.titleLikes = titleLikes;
            this.actionUrl = actionUrl;
            this.actionFilename = action_filename;
            this.initialPage = initialPage;
        }

        /**
         * Reads the eight strings in exactly the order writeObject writes them: open, contentId,
         * naviHeader, tableHeader, titleLikes, actionUrl, actionFilename, initialPage. Changing
         * one side alone breaks reading of stored data.
         */
        private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
            stream.defaultReadObject();
            open = (String)stream.readObject();
            contentId = (String)stream.readObject();
            naviHeader = (String)stream.readObject();
            tableHeader = (String)stream.readObject();
            titleLikes = (String)stream.readObject();
            actionUrl = (String)stream.readObject();
            actionFilename = (String)stream.readObject();
            initialPage = (String)stream.readObject();
        }
        private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
            stream.defaultWriteObject();
            stream.writeObject(open);
            stream.writeObject(contentId);
            stream.writeObject(naviHeader);
            stream.writeObject(tableHeader);
            stream.writeObject(titleLikes);
            stream.writeObject(actionUrl);
            stream.writeObject(actionFilename);
            stream.writeObject(initialPage);
        }
    }


}

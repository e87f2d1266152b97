/*
 * Downloads an XML document from a URL on a background thread, turns each section element into a
 * scroll banner, reports the outcome to a listener and then writes the banners to private files.
 * ScrollBannerXmlParser.doInBackground fetches the body through MGConnectionManager and walks it
 * with a pull parser. It hands each section to parseElement, which builds an Element tree, and
 * StoreTopModelConverter reads that tree into BannerList objects. On the UI thread, onPostExecute
 * starts StoreTopXmlSaveTask for a non-empty result and then calls the listener. The save task
 * replaces the files from the previous run, using a file count kept in the database settings.
 */
package com.talbeza.android.sh_jumpstore.store.topscreen;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScrollBannerXmlAnalyzer{

    /**
     * XMLDataからバナーのリストを生成する.
     * */
    static class StoreTopModelConverter{
        public StoreTopModelConverter(){ /* do nothing */ }

        /**
         * Returns null unless the element's type attribute is scroll_banners. Otherwise each
         * banner child becomes a BannerElement in document order, and the list goes into one
         * ScrollBanner with the raw auto_scroll_speed string and the width size.
         */
        public BannerList.ScrollBanner toScrollBanner(Element element){
            String type =  element.attributes.get("type");
            String autoScrollSpeed = element.attributes.get("auto_scroll_speed");
            String position =  element.attributes.get("position");
            BannerList.ScrollBanner banner = null;
            if (type.equals("scroll_banners")) {
                List<BannerList.BannerElement> banners = new ArrayList<>();

                // A missing or empty position attribute keeps the width size at 3. A non-numeric
                // value makes Integer.valueOf throw, and the catch in doInBackground then sets
                // result to -3.
                int widthSize = 3;//デフォルト値
                if (position != null && position.length() != 0) {
                    widthSize = Integer.valueOf(position).intValue();
                }

                // Walks the keys parseElement gives to repeated tags: banner, banner_1, banner_2
                // and so on. The loop stops at the first missing key, so three banner children
                // yield three elements.
                for (int i = 0; ; i++) {
                    String tagName = i == 0 ? "banner" : "banner_" + i;

                    Element banner_element = element.children.get(tagName);
                    if (banner_element == null) {
                        //ループ終了
                        break;
                    }

                    String imageUrl =  banner_element.attributes.get("image_url");
                    String tempHeight =  banner_element.attributes.get("image_height");
                    int imageHeight = 0;
                    if (tempHeight != null) {
                        imageHeight = Integer.parseInt(tempHeight);
                    }
                    String tempWidth =  banner_element.attributes.get("image_width");
                    int imageWidth = 0;
                    if (tempWidth != null) {
                        imageWidth = Integer.parseInt(tempWidth);
                    }
                    String title =  banner_element.attributes.get("title");
                    String description =  banner_element.attributes.get("description");
                    String url =  banner_element.attributes.get("url");

                    banners.add(new BannerList.BannerElement(imageUrl, imageWidth, imageHeight, title, description, url));
                }

                banner = new BannerList.ScrollBanner(banners, autoScrollSpeed, widthSize);
            }

            return banner;
        }
    }

    /**
     * A parsed XML element holding its attributes by name and its child elements keyed by tag.
     * Repeats of a tag are stored under the tag plus _1, _2 and so on.
     */
    static class Element{
        public String tagName;
        public HashMap<String, Element> children;
        public HashMap<String, String> attributes;

        public Element(String tagName){
            this.tagName = null;
            this.children = null;
            this.attributes = null;
            this.tagName = tagName;
            this.children = new HashMap<>();
            this.attributes = new HashMap<>();
        }
    }

    /**
     * Both callbacks run on the UI thread. onResult follows a finished or early-returned parse;
     * onAnalysisCancelled replaces it when the task was cancelled.
     */
    public interface AnalyzerListener{
        void onResult(int result_code, List<BannerList.ScrollBanner> resultBannerList);
        void onAnalysisCancelled();
    }

    /**
     * 指定したURLからXML形式のデータを取得して、Element に内容を格納、さらに ScrollBanner としてデータを保持する AsyncTask。
     * */
    public static class ScrollBannerXmlParser extends AsyncTask<String, Integer, List<BannerList.ScrollBanner>>{

        /**
         * The caller sets context, databaseManager and listener before execute. The listener is
         * used without a null check, and the other two are handed to the save task.
         */
        public Context context;
        public MGDatabaseManager databaseManager;
        public AnalyzerListener listener;
        /**
         * Stays 0 unless a step below sets it: 1 for cancellation or an empty URL, -1 for a
         * connection failure, -2 for an XML error and -3 for any other exception.
         */
        public int result; // リスナーに渡す値

        // 各bannerの内容を保持するリスト
        @Override
        public List<BannerList.ScrollBanner> doInBackground(String... urls){
            // Only the first URL is used. This early exit returns null rather than an empty list,
            // and onPostExecute passes it to the listener as is.
            String urlString = urls[0];
            if(isCancelled() || urlString == null || urlString.length() == 0){
                this.result = 1;
                return null;
            }

            List<BannerList.ScrollBanner> resultBannerList = new ArrayList<>();
            try{

                StoreTopModelConverter converter = new StoreTopModelConverter();
                XmlPullParser parser = Xml.newPullParser();

                MGConnectionManager.MGResponse MGResponse = MGConnectionManager.sendRequest(urlString, null, true, true, -1, -1);
                // A null response is replaced by an empty MGResponse, so the status check below
                // runs on an object instead of a null reference.
                if (MGResponse == null) {
                    // error
                    MGResponse = new MGConnectionManager.MGResponse();
                }

                // Any result code other than 0 ends the task with an empty list and -1, without
                // parsing the body.
                if (MGConnectionManager.getResultCode(MGResponse.statusCode) != 0) {
                    this.result = -1; //接続エラー
                    return resultBannerList;
                }
                parser.setInput(new ByteArrayInputStream(MGResponse.body),"UTF-8");
                if(isCancelled()) {
                    this.result = 1; //キャンセルコード
                    return resultBannerList;
                }
                // Only START_TAG events are inspected at this level. parseElement consumes a
                // section tag whole, so tags nested inside it never reach this switch.
                for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()){
                    switch(eventType){
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            if(name.equals("section")){
                                Element section = parseElement(eventType, parser);

                                // A section whose type is not scroll_banners adds null, so the
                                // list can hold null entries.
                                resultBannerList.add(converter.toScrollBanner(section));
                            }
                            break;
                    }
                }
            }
            catch(XmlPullParserException e){
                //通信やパースに失敗すると例外
                Log.e("PUBLIS", "ScrollBannerXmlAnalyzer:ScrollBannerXmlParser.doInBackground() xml parse failed.", e);
                this.result = -2; //パースエラー
            }
            catch (IOException e) {
                Log.w("PUBLIS", "ScrollBannerXmlAnalyzer:ScrollBannerXmlParser.doInBackground() connection error occurred.");
                this.result = -1; //接続エラー
            }
            catch (Exception e) {
                Log.e("PUBLIS", "ScrollBannerXmlAnalyzer:ScrollBannerXmlParser.doInBackground() unexpected error occurred.", e);
                this.result = -3; // misc
            }
            return resultBannerList;
        }

        @Override
        public void onPostExecute(List<BannerList.ScrollBanner> resultBannerList){
            // The save task starts only when something was parsed, so a null or empty result
            // leaves the previous files in place. The listener is called either way, right after
            // the save task starts and without waiting for it.
            if (resultBannerList != null && !resultBannerList.isEmpty()) {
                new StoreTopXmlSaveTask(this.context, this.databaseManager, resultBannerList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            this.listener.onResult(result, resultBannerList);
        }

        @Override
        public void onCancelled(){
            this.listener.onAnalysisCancelled();
        }

        /**
         * 再帰をつかって現パーサー位置からStartTagからEndTagまで読み取ってElementを生成する.
         * */
        public final Element parseElement(int eventType, XmlPullParser parser) throws IOException, XmlPullParserException{
            String tagName = parser.getName();
            Element section = new Element(tagName);

            // The parser must be on this element's START_TAG, because attributes are read before
            // next() moves it on.
            for(int i = 0, count = parser.getAttributeCount(); i < count; i++){
                String key = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);
                section.attributes.put(key, value);
            }

            HashMap<String, Integer> indexMap = new HashMap<>();
            // Reads until the END_TAG carrying this element's name. A nested child with the same
            // name is consumed by the recursive call, so its END_TAG never ends this loop.
            for(int event = parser.next(); event != XmlPullParser.END_TAG || !parser.getName().equals(tagName); event = parser.next()){
                switch(event){
                    case XmlPullParser.START_TAG:
                        Element child = parseElement(event, parser);
                        String childTag = child.tagName;

                        // The first child with a tag keeps the bare name, and later ones get a
                        // running suffix from indexMap. Example: children a, a, a are stored as a,
                        // a_1, a_2.
                        if(section.children.containsKey(childTag)){
                            Integer index = indexMap.get(childTag);
                            if(index == null){
                                index = 0;
                            }
                            indexMap.put(childTag, ++index);

                            childTag += "_" + index;
                        }
                        section.children.put(childTag, child);
                        break;
                    case XmlPullParser.TEXT:
                        // Text content is read and dropped; only attributes and child elements are
                        // kept.
                        parser.getText(); /* do nothing */
                        break;
                }
            }
            return section;
        }
    }

    /**
     * Runs on the thread pool after a non-empty parse and replaces the stored banner files with
     * the new list.
     */
    private static class StoreTopXmlSaveTask extends AsyncTask<Void, Void, Void> {

        public Context context;
        public MGDatabaseManager databaseManager;
        public List<BannerList.ScrollBanner> banners;

        public StoreTopXmlSaveTask(Context context, MGDatabaseManager databaseManager, List<BannerList.ScrollBanner> banners){
            this.context = context;
            this.databaseManager = databaseManager;
            this.banners = banners;
        }

        @Override
        public Void doInBackground(Void... params) {
            // 前のデータ削除
            if(this.databaseManager != null) {
                // The count saved by the previous run gives how many files, suffixed 1 to that
                // count, to delete. A missing setting deletes nothing.
                String banner_count_str = this.databaseManager.getSettingValue("key_store_top_xml_data_count");
                if(banner_count_str != null) {
                    int banner_count = Integer.parseInt(banner_count_str);
                    if (banner_count != 0) {
                        for (int i = 1; i <= banner_count; i++) {
                            this.context.deleteFile("file_top_xml_data_" + i);
                        }
                    }
                }
            } else{
                // Without a database manager, neither the files nor the count are touched.
                return null;
            }

            Context context = this.context;
            int count = 0;
            List<BannerList.ScrollBanner> _banners = this.banners;
            try {
                for(BannerList.ScrollBanner banner : _banners){
                    // count rises before each write, so files are numbered from 1. After an
                    // exception, count equals the number of writes started.
                    count++;
                    // Each banner is written with Java object serialization into its own private
                    // app file, named by its 1-based position.
                    FileOutputStream fos = context.openFileOutput("file_top_xml_data_" + count, Context.MODE_PRIVATE);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(banner);
                    oos.close();
                }

            }catch (Exception e){
                Log.e("PUBLIS", "TopUtils:saveScrollBannerData() save failed.", e);
            }
            // The count is stored even after an exception, so the next run knows how many files to
            // delete.
            this.databaseManager.setSettingValue("key_store_top_xml_data_count", Integer.toString(count));
            return null;
        }
    }
}

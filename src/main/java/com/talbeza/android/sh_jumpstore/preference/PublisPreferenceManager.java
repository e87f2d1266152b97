/*
 * Keeps the viewer's settings in the shared Config, keyed by string resource IDs, and tells
 * Observers when one changes. The constructor copies the background state from CustomConfig into
 * Config, reads the download target from SharedPreferences, and builds defaultValues from two
 * parallel resource arrays. setPreferenceValue turns each resource-ID key into Config keys (with
 * value conversions), then notifies observers with the key. getPreferenceValue reverses that
 * encoding, and keys that neither method handles go to CustomPreferenceManager. save writes
 * everything back, and getInstance works only after some caller has assigned the static instance
 * field, which the constructor does not set.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.Window;
import android.view.WindowManager;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.ibunko.CustomConfig;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.ReaderSettingsDlg;
import com.talbeza.android.util.ScreenUtils;

import java.util.HashMap;
import java.util.Observable;

/**
 * ビューア固有の環境設定を管理するクラス。
 * {@link Config}を利用して、ビューアの環境設定の保存と読み出しを行います。
 */
public class PublisPreferenceManager extends Observable {

    /**
     * Read by getInstance; nothing in this class assigns it, so the creator of the manager must
     * store it here before any getInstance call.
     */
    static public PublisPreferenceManager instance = null;
    public final Context context;
    public final CustomPreferenceManager customPreferenceManager;
    public final Config config;
    /**
     * Either the object stored under "syscfg" in Config or a freshly defaulted one; save writes it
     * back under the same key. Its text-size, offset and font-name fields hold the background
     * mode, colour index and image path.
     */
    public CustomConfig customConfig;
    /**
     * Kept only in memory until save() writes it to SharedPreferences; setPreferenceValue changes
     * it without persisting it.
     */
    public String downloadTarget; // ダウンロード保存先
    /**
     * Maps a setting key's string resource ID to its initial value. Most values are plain
     * integers, but tap direction and page animation hold a resource ID, and both tap-move areas
     * hold 30% of the screen width.
     */
    public HashMap<Integer, Integer> defaultValues; // 各項目の初期値を保持するコンテナ
    public Window window;

    /**
     * インスタンス設定処理を行います。<br>
     * 各項目の初期値とダウンロード保存先を設定します。
     * @param context 処理に利用するコンテキスト
     */
    public PublisPreferenceManager(Context context) {
        this.context = context;
        // カスタムコンフィグからのデータ読み取り
        this.config = Config.getInstance();
        // A missing "syscfg" entry yields null, which the following block replaces with a
        // CustomConfig loaded with its defaults.
        this.customConfig = (CustomConfig)this.config.getValueOr("syscfg", null);
        if(customConfig == null) {
            customConfig = new CustomConfig();
            customConfig.loadDefaults(context);
        }
        // 背景のカスタマイズ設定のため各色と背景の設定を読み出す
        Config c = this.config;
        CustomConfig cc = this.customConfig;
        // Mirrors the saved background state into the Config keys that getPreferenceValue reads:
        // "background" is the mode (0 white, 1 image, 2 colour), "background_index" the colour and
        // "bgfile" the image.
        c.putInteger("colorfore", cc.getForegroundColor());
        c.putInteger("colorback", cc.getBackgroundColor());
        c.putInteger("background", cc.getTextSize());
        c.putInteger("background_index", cc.getOffset());
        c.putString("bgfile", cc.getFontName());
        //
        String downloadTargetKey = context.getString(R.string.setting_key_download_target);
        // The same string serves as both the preferences file name and the entry key; save() uses
        // the same pair.
        SharedPreferences prefs = context.getSharedPreferences(downloadTargetKey, Context.MODE_PRIVATE);
        // ダウンロード保存先を読み出す
        try{
            // A stored value of another type throws ClassCastException, so downloadTarget stays
            // null and the entry is removed. The null check below then falls back to the storage
            // base.
            downloadTarget = prefs.getString(downloadTargetKey, null);
        } catch (ClassCastException e) {
            // 不正な型の値が入っている
            e.printStackTrace();

            // 不正値はクリアして既定値を利用する
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(downloadTargetKey);
            editor.commit();
        }
        if(downloadTarget == null){
            downloadTarget = MGFileManager.getStorageBase();
        }

        // 各項目の初期値をリソースから取得
        TypedArray valuesArray = context.getResources().obtainTypedArray(R.array.preference_initvalue_array);
        TypedArray keysArray = context.getResources().obtainTypedArray(R.array.preference_initvalue_order_array);
        // Both arrays are needed, because each key at index i takes its initial value from index i
        // of the values array.
        if( (valuesArray == null) || (keysArray == null)){
            throw new Resources.NotFoundException("PublisPreferenceManager:The value to initialize preference is missing.");
        }
        // 各項目の初期値をHashMapに設定
        defaultValues = new HashMap<Integer, Integer>();
        // The order array drives the loop, so a value beyond its length is ignored. An entry with
        // no resource ID (getResourceId returns -1) is skipped and gets no default.
        int items_count = keysArray.length();
        for(int i = 0; i < items_count; i++){
            int valueIdentifier = keysArray.getResourceId(i, -1);
            if(valueIdentifier != -1){
                // ページ送り方向とページアニメーションはリソースIDを初期値とする
                if( (valueIdentifier == R.string.setting_key_pagedirection_by_tap)
                        ||(valueIdentifier == R.string.setting_key_page_animation)){
                    // These two settings store the resource ID found in the values array, not an
                    // integer, as their default.
                    defaultValues.put(valueIdentifier, valuesArray.getResourceId(i, -1));
                }
                // タッチ反応範囲設定を初期化
                else if (valueIdentifier == R.string.setting_key_novel_tap_page_move_area){
                    // Both tap-move areas default to the small width; on a 1080-pixel-wide screen
                    // this is (int)(1080 × 0.3) = 324.
                    defaultValues.put(valueIdentifier, getSmallTapAreaWidth());
                } else if (valueIdentifier == R.string.setting_key_comic_tap_page_move_area){
                    defaultValues.put(valueIdentifier, getSmallTapAreaWidth());
                } else{
                    defaultValues.put(valueIdentifier, valuesArray.getInteger(i, -1));
                }
            }
        }
        // Created last, after all defaults are ready. The default branches of setPreferenceValue
        // and getPreferenceValue depend on it.
        customPreferenceManager = new CustomPreferenceManager(context);
    }

    /**
     * PublisPrefenceManagerのインスタンスを取得する。
     * 呼び出すより前に初期化が必要。
     * @return PublisPrefenceManagerクラスのインスタンス
     * @exception IllegalStateException PublisPrefenceManagerが未初期化の場合に発生
     */
    static public PublisPreferenceManager getInstance() {
        // The static field is read once into a local, so the null check and the return refer to
        // the same object.
        PublisPreferenceManager manager = instance;
        if (manager == null) {
            throw new IllegalStateException("PublisPreferenceManager:PublisPrefenceManager is not initialized");
        }
        return manager;
    }

    /**
     * 画面の明るさ設定に利用するウィンドウを設定
     * @param window 対象のウィンドウ
     */
    public void setWindow(Window window) {
        this.window = window;
    }

    /**
     * Width in pixels, truncated toward zero: 720 × 0.3 = 216.
     */
    public int getSmallTapAreaWidth(){
        return (int)(ScreenUtils.getScreenWidth(context) * 0.3f);
    }

    /**
     * 環境設定項目の変更を通知する。現在値が初期値と異なる場合に初期値へ戻し、オブザーバに通知する。
     * @param prefKey 設定項目のID
     */
    public void applyPreferenceChange(int prefKey)
    {

        // A key that was missing from a resource array arrives as -1 (see applyAllPreferences). It
        // and zero are ignored.
        if (prefKey <= 0) {
            return;
        }

        Object o = getPreferenceValue(prefKey);
        // The current value must have an integer string form, and prefKey must be present in
        // defaultValues, or the parse or the unboxing comparison below fails.
        int value = Integer.parseInt(o.toString());

        // 現在値が初期値と異なる場合は初期値に戻す
        if (value != defaultValues.get(prefKey)) {
            if (prefKey == R.string.setting_key_line_space) {
                // getPreferenceValue reports line space as "lsratio" − 10 and setPreferenceValue
                // adds 10. With a default of 150, 140 is passed here and "lsratio" becomes 150.
                setPreferenceValue(prefKey, defaultValues.get(prefKey).intValue() - 10);
            } else if (prefKey == R.string.setting_key_fontsize_percent) {
                setPreferenceValue(prefKey, defaultValues.get(prefKey));
            } else {
                setPreferenceValue(prefKey, defaultValues.get(prefKey));
            }
            // This notification comes in addition to the one setPreferenceValue itself sends for
            // most keys.
            setChanged();
            notifyObservers(prefKey);
            clearChanged();
        }
    }

    /**
     * 40% of the screen width, truncated: 1080 px gives 432.
     */
    public int getMediumTapAreaWidth(){
        return (int)(ScreenUtils.getScreenWidth(context) * 0.4f);
    }

    /**
     * Walks every key in the order array and resets each setting that differs from its default,
     * notifying observers for each one that changes.
     */
    public void applyAllPreferences() {
        TypedArray keysArray = context.getResources().obtainTypedArray(R.array.preference_initvalue_order_array);
        int itemsCount = keysArray.length();
        for (int i = 0; i < itemsCount; i++) {
            int valueIdentifier = keysArray.getResourceId(i, -1);
            applyPreferenceChange(valueIdentifier);
        }
    }

    /**
     * 各項目の環境設定値を設定します。<br>
     * 変更された項目はオブザーバに通知されます。明るさの設定は通知されません。
     * @param key 設定項目のリソースID
     * @param value 環境設定値
     */
    public void setPreferenceValue(int key, Object value)
    {
        // Only one of these three is filled, chosen by the runtime type of value. Anything other
        // than a String or Boolean is cast to Integer, so null or another type fails here.
        String value_str=null;
        boolean value_bool=false;
        int value_int=-1;
        if(value instanceof String){
            value_str=(String)value;
        }else if(value instanceof Boolean){
            value_bool = (Boolean)value;
        }else{
            Integer value_integer = (Integer)value;
            value_int = value_integer;
        }

        // 項目が追加されたときはこの中にcaseを追加して下さい。
        switch (key) {
            // Brightness is written and pushed to the window at once. key is then set to -1 so
            // that no observer notification follows.
            case R.string.setting_key_novel_brightness:  // 小説をみるときの明るさの設定
                config.putInteger(context.getString(key), value_int);
                applyScreenBrightness(BrightnessType.NOVEL);
                key=-1;
                break;
            case R.string.setting_key_comic_brightness:  // 漫画をみるときの明るさの設定
                config.putInteger(context.getString(key), value_int);
                applyScreenBrightness(BrightnessType.COMIC);
                key=-1;
                break;
            // key keeps its value here, so unlike the two brightness settings this one is
            // notified.
            case R.string.setting_key_follow_system_brightness: // システム設定に従う/ビューア個別設定するかどうか
                config.putInteger(context.getString(key), value_int);
                break;
            case R.string.setting_key_doublespread:
                config.putInteger("doublespread", value_int);
                key=R.string.setting_key_doublespread;
                break;
            case R.string.setting_key_binding:
                config.putInteger("binding", value_int);
                key=R.string.setting_key_binding;
                break;
            case R.string.setting_key_fontsize:  // 文字サイズ
                // Maps a size index to a percentage. The default case sits before 3 and 4, but
                // those still match their own labels, so only 2 and unlisted indexes get 100%.
                switch (value_int) {
                    case 0:  // 74%
                        setFontSizePercent(74);
                        break;
                    case 1:  // 86%
                        setFontSizePercent(86);
                        break;
                    default: // 100%
                        setFontSizePercent(100);
                        break;
                    case 3: // 113%
                        setFontSizePercent(113);
                        break;
                    case 4: // 126%
                        setFontSizePercent(126);
                        break;
                }
                key=R.string.setting_key_fontsize;
                break;
            case R.string.setting_key_font:
                config.putInteger("fontname", value_int);
                key=R.string.setting_key_font;
                break;
            case R.string.setting_key_rubi_size:
                config.putInteger("rubratio", value_int);
                key=R.string.setting_key_rubi_size;
                break;
            case R.string.setting_key_line_space:
                // Stored with a +10 offset that getPreferenceValue removes: 5 is stored as 15.
                config.putInteger("lsratio", value_int+10);
                key=R.string.setting_key_line_space;
                break;
            case R.string.setting_key_background:
                // A String value leaves value_int at -1, so it reaches the image branch. A Boolean
                // leaves value_int at -1 and value_str null, so nothing is stored, but observers
                // are still notified.
                if (value_int == 0) { // 白
                    config.putInteger("background", 0);
                    customConfig.setTextSize(0);
                } else if (value_int > 0){  // 背景色
                    config.putInteger("background", 2);
                    config.putInteger("background_index", value_int);
                    customConfig.setTextSize(2);
                    customConfig.setOffset(value_int);
                } else if(value_str!=null){ // 背景画像
                    config.putInteger("background", 1);
                    config.putString("bgfile", value_str);
                    customConfig.setTextSize(1);
                    customConfig.setFontName(value_str);
                }
                key=R.string.setting_key_background;
                break;
            case R.string.setting_key_sound:  // マナーモード時も利用
                config.putInteger("sound", value_int);
                key=R.string.setting_key_sound;
                break;
            case R.string.setting_key_gcm:  // 新刊通知
                config.putInteger("gcm", value_int);
                key=R.string.setting_key_gcm;
                break;
            case R.string.setting_key_gcm_sequel:  // 続編通知
                config.putInteger("gcm_sequel", value_int);
                key=R.string.setting_key_gcm_sequel;
                break;
            case R.string.setting_key_pagedirection_by_tap:  // タップでページ送り
                config.putInteger("tapflip", value_int);
                key=R.string.setting_key_pagedirection_by_tap;
                break;
            case R.string.setting_key_page_animation: // ページアニメーション
                // The index from the settings screen becomes the page-animation value through a
                // new ReaderSettingsDlg instance.
                ReaderSettingsDlg dlg=new ReaderSettingsDlg();
                int value_pageAnim=dlg.pageAnimFromViewId(value_int);
                config.putInteger("pageanim", value_pageAnim);
                key=R.string.setting_key_page_animation;
                break;
            case R.string.setting_key_slide_speed: // スライド速度
                config.putInteger("slideanimspeed", value_int);
                key=R.string.setting_key_slide_speed;
                break;
            case R.string.setting_key_touchavailable_area_range: // タッチ反応範囲設定
                // Stored as 16 plus the chosen index: 2 becomes 18.
                config.putInteger("taparea", 16+value_int);
                key=R.string.setting_key_touchavailable_area_range;
                break;
            case R.string.setting_key_download_target: // ダウンロード保存先。パスを文字列で返す。
                // Only the in-memory path changes here; it is persisted by save().
                downloadTarget=value_str;
                key=R.string.setting_key_download_target;
                break;
            case R.string.setting_key_novel_tap_page_move_area:
                config.putInteger("novel_tap_page_move_area", value_int);
                key=R.string.setting_key_novel_tap_page_move_area;
                break;
            case R.string.setting_key_comic_tap_page_move_area:
                config.putInteger("comic_tap_page_move_area", value_int);
                key=R.string.setting_key_comic_tap_page_move_area;
                break;
            case R.string.setting_key_fontsize_percent:  // 文字サイズ
                setFontSizePercent(value_int);
                key=R.string.setting_key_fontsize_percent;
                break;
            case R.string.pref_book_shelf_guide_view:
                config.putInteger(context.getString(key), value_int);
                key = R.string.pref_book_shelf_guide_view;
                break;
            case R.string.pref_offline_content_view_mode:
                config.putBoolean(context.getString(key), value_bool);
                key = R.string.pref_offline_content_view_mode;
                break;
            default:
                // Unknown keys are delegated, and the key that CustomPreferenceManager returns
                // decides whether observers are notified below.
                key = customPreferenceManager.setValue(key, value);
                break;
        }

        // A negative key, set by the brightness cases or returned by the delegate, suppresses the
        // notification.
        if(key >= 0){
            setChanged();
            notifyObservers(key);
            clearChanged();
        }
    }

    /**
     * 各項目の環境設定値を返します。<br>
     * @param key 設定項目のリソースID
     * @return 各項目の設定値を返します。
     */
    public Object getPreferenceValue(int key){
        Object value = null;

        // 項目が追加されたときはこの中にcaseを追加して下さい。
        switch (key)
        {
            case R.string.setting_key_fontsize:  // 文字サイズ
                // Turns the stored percentage back into a size index. Below 80 gives 0, 80–89
                // gives 1, 90–109 gives 2, 110–119 gives 3 and 120 or more gives 4. So 74→0, 86→1,
                // 100→2, 113→3 and 126→4.
                int intVal = config.getInteger("fontsizepercent", 100);
                value = 0;
                if(intVal >= 80){
                    if((80 <= intVal) && (intVal < 90)){
                        value = 1;
                    } else if((110 <= intVal) && (intVal < 120)){
                        value = 3;
                    } else if(120 <= intVal){
                        value = 4;
                    }else {
                        value = 2;
                    }
                }
                break;
            case R.string.setting_key_fontsize_percent:  // 文字サイズ
                value = config.getInteger("fontsizepercent", defaultValues.get(key));
                break;
            case R.string.setting_key_text_direction:
                value = config.getInteger("directionindex", defaultValues.get(key));
                break;
            case R.string.setting_key_font:
                value = config.getInteger("fontname", defaultValues.get(key));
                break;
            case R.string.setting_key_rubi_size:
                value = config.getInteger("rubratio", defaultValues.get(key));
                break;
            case R.string.setting_key_line_space:
                // Removes the +10 that setPreferenceValue adds, so "lsratio" 15 is reported as 5.
                value = config.getInteger("lsratio", defaultValues.get(key)) - 10;
                break;
            case R.string.setting_key_novel_brightness:    // 小説をみるときの明るさの設定
            case R.string.setting_key_comic_brightness:    // 漫画をみるときの明るさの設定
            case R.string.setting_key_follow_system_brightness:
                // The brightness settings use the key's own string as the Config key, as the
                // setter does.
                value = config.getInteger(context.getString(key), defaultValues.get(key));
                break;
            case R.string.setting_key_background:
                // Modes 0 and 1 are returned as they are. Mode 2 returns the colour index instead,
                // matching the setter's encoding, while image mode returns 1 rather than the file
                // path.
                value = config.getInteger("background",0);
                if(((Integer)value).intValue() == 2) {
                    value =  config.getInteger("background_index",0);
                }
                break;
            case R.string.setting_key_sound: // マナーモード時も利用
                value = config.getInteger("sound", defaultValues.get(key));
                break;
            case R.string.setting_key_gcm:
                value = config.getInteger("gcm", defaultValues.get(key));
                break;
            case R.string.setting_key_gcm_sequel:
                value = config.getInteger("gcm_sequel", defaultValues.get(key));
                break;
            case R.string.setting_key_pagedirection_by_tap:
                value = config.getInteger("tapflip", defaultValues.get(key));
                break;
            case R.string.setting_key_page_animation: // ページアニメーション
                ReaderSettingsDlg dlg=new ReaderSettingsDlg();
                // Page animation is read from a new ReaderSettingsDlg rather than from the
                // "pageanim" entry that the setter writes.
                value = dlg.getPageAnimViewId();
                break;
            case R.string.setting_key_slide_speed:
                value = config.getInteger("slideanimspeed", defaultValues.get(key));
                break;
            case R.string.setting_key_doublespread:
                value = config.getInteger("doublespread", defaultValues.get(key));
                break;
            case R.string.setting_key_binding:
                value = config.getInteger("binding", defaultValues.get(key));
                break;
            case R.string.setting_key_download_target: // ダウンロード保存先。パスを文字列で返す。
                value = downloadTarget;
                break;
            case R.string.setting_key_novel_tap_page_move_area: // 小説のタップでページ移動する領域
                value = config.getInteger("novel_tap_page_move_area", defaultValues.get(key));
                break;
            case R.string.setting_key_comic_tap_page_move_area: // 漫画のタップでページ移動する領域
                value = config.getInteger("comic_tap_page_move_area", defaultValues.get(key));
                break;
            case R.string.pref_book_shelf_guide_view:
                // This setting uses a fixed fallback of 2 instead of an entry in defaultValues.
                value = config.getInteger(context.getString(key), 2);
                break;
            case R.string.pref_offline_content_view_mode:
                value = config.getBoolean(context.getString(key), false);
                break;
            default:
                // A key unknown here and to CustomPreferenceManager is an error, not a null
                // result.
                value = customPreferenceManager.getValue(key);
                if (value == null) {
                    throw new Resources.NotFoundException("PublisPreferenceManager:Not found specified key Id");
                }
                break;
        }

        return value;
    }

    public final void setFontSizePercent(int val) {
        // Writes only when the percentage differs from the stored one, treating a missing entry as
        // 100.
        int oldval = config.getInteger("fontsizepercent", 100);

        if(oldval != val)
            config.putInteger("fontsizepercent", val);
    }

    /**
     * 50% of the screen width, truncated: 1080 px gives 540.
     */
    public int getLargeTapAreaWidth(){
        return (int)(ScreenUtils.getScreenWidth(context) * 0.5f);
    }

    /**
     * Covers only the size, font and brightness keys and throws for any other. Size and font
     * defaults are fixed here, while brightness comes from defaultValues.
     */
    public Object getDefaultValue(int key) {
        Object value = null;

        switch (key)
        {
            case R.string.setting_key_fontsize_percent:
                value = 100;
                break;
            case R.string.setting_key_fontsize:
                value = 2;
                break;
            case R.string.setting_key_font:
                value = 0;
                break;
            case R.string.setting_key_novel_brightness:    // 小説をみるときの明るさの設定
            case R.string.setting_key_comic_brightness:    // 漫画をみるときの明るさの設定
            case R.string.setting_key_follow_system_brightness: // システム設定に従う/ビューア個別設定するかどうか
                value = defaultValues.get(key);
                break;
            default:
                throw new Resources.NotFoundException("Not found specified key Id");
        }

        return value;
    }

    /**
     * ビューア終了時などに{@link Config}に環境設定を書き込みます。
     */
    public void save()
    {
        // 背景のカスタマイズ設定を書き込む
        this.config.putIfChanged("syscfg", this.customConfig);
        // Runs after "syscfg" has been updated, so the background state saved in CustomConfig is
        // included.
        config.save();

        // Uses the same file and key that the constructor reads. commit() writes synchronously
        // before the custom settings are saved.
        String downloadTargetKey = context.getString(R.string.setting_key_download_target);
        SharedPreferences prefs = context.getSharedPreferences(downloadTargetKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(downloadTargetKey, downloadTarget);
        editor.commit();

        // カスタム表示設定の保存
        customPreferenceManager.save();
    }

    public final void applyScreenBrightness(BrightnessType type) {
        // Does nothing until setWindow has supplied a window, so brightness set before then only
        // takes effect on a later call.
        if(window == null)
            return;
        // システム設定に従う
        int sys = 1;
        // A value of 1 for the follow-system setting leaves the window untouched. Any other value
        // applies the viewer's own brightness.
        if(Integer.parseInt(getPreferenceValue(R.string.setting_key_follow_system_brightness).toString()) != sys) {
            WindowManager.LayoutParams lp = window.getAttributes();
            int key = type == BrightnessType.NOVEL ? R.string.setting_key_novel_brightness : R.string.setting_key_comic_brightness;
            float percent = Float.parseFloat(getPreferenceValue(key).toString());
            // Converts the stored percentage to the 0–1 range used by screenBrightness: 50 becomes
            // 0.5. A result of 0 or less is raised to 0.01.
            lp.screenBrightness = percent / 100;

            // 0%以下の場合は最小値にする
            if(lp.screenBrightness <= 0)
                lp.screenBrightness = 0.01F;
            window.setAttributes(lp);
        }
    }

    /**
     * Chooses between the novel and comic brightness keys in applyScreenBrightness.
     */
    private enum BrightnessType {
        NOVEL, COMIC;
    }
}

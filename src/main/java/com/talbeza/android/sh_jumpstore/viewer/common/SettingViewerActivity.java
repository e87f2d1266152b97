/*
 * Shows a viewer's settings as stacked pages built from an XML resource named in the launching
 * Intent, either full-screen or as a translucent dialog over the calling viewer held in
 * currentActivity. onCreate walks the XML with a pull parser, turns each tag into a widget through
 * createWidget and nests the widgets in SettingPage adapters. Showing the root page pushes it onto
 * pageStack, tapping a page row pushes another page, and back or a selection pops one. Widgets
 * read and write values through the shared PublisPreferenceManager, some at once and some only in
 * commitValue. A broadcast receiver shows or dismisses a loading dialog or closes the screen.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.preference.PublisPreferenceManager;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.DownloadFont;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.ReaderActivity;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.ReaderUtils;
import com.talbeza.android.sh_jumpstore.viewer.magazine.MGViewerActivity;
import com.talbeza.android.sh_jumpstore.widget.TapAreaIndicator;
import com.talbeza.android.sh_jumpstore.widget.TempCustomListView;
import com.talbeza.android.widget.SizeChangeCatchableLinearLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SettingViewerActivity extends CustomActivity {
    /**
     * Static so that a delayed clearTouchBlock posted by one instance's onCreate can be cancelled
     * with removeCallbacks by the next recreated instance.
     */
    public static final Handler mainHandler = new Handler();
    /**
     * Lifts the touch block that onCreate sets after a rotation; it is posted on mainHandler with
     * a 500 ms delay.
     */
    public static final Runnable clearTouchBlock = new Runnable() {
        @Override
        public void run() {
            touchBlocked = false;
        }
    };

    /**
     * Viewer側から設定される、設定画面の呼び出し元Activityです。
     */
    public static CustomActivity currentActivity = null;

    /**
     * trueの間、このActivityへのタッチイベントをすべて消費します。
     * 回転直後の再生成時に一定時間だけ立てられます。
     */
    public static boolean touchBlocked = false;

    /** 設定値の保存／取得を担当するオブジェクト */
    public PublisPreferenceManager preferenceManager = null;

    /** フォントのダウンロードに渡すファイルモード */
    public BookInfoUtils.FileMode fileMode = null;

    /**
     * Set when the screen is left for something other than a rotation (in onPause or
     * onSaveInstanceState) and restored from the saved state. onResume then sends the
     * restart-rendering broadcast once and clears the flag. popPage clears it before finishing.
     */
    public boolean changedToOtherApp = false;

    // ダイアログとして表示するか
    public boolean isDialog = false;
    public boolean showSoundSettings = false;// 「サウンド」設定を表示するか

    /** XMLから生成した最上位のページ */
    public SettingBaseWidget rootWidget;

    /** 設定項目を定義したXMLのリソースID */
    public int pageResId;

    /** 表示中のページのスタック */
    public LinkedList<SettingBaseWidget> pageStack = null;

    /**
     * Non-null only while the loading progress dialog requested by broadcast is shown. The
     * receiver checks it so that it never shows a second dialog, and SettingInitializer refuses to
     * reset values while it is set.
     */
    public MGDialogManager dialogManager = null;
    /**
     * rootFrame holds the page views that showView adds, and it finishes the activity when a click
     * lands outside them; tapAreaFrame is raised above the pages after each one is shown.
     */
    public FrameLayout rootFrame = null;
    public FrameLayout tapAreaFrame = null;
    /**
     * Container handed to every TapAreaIndicator. The indicator itself is created lazily by slider
     * and initializer widgets and released in onPause.
     */
    public LinearLayout tapAreaIndicatorFrame = null;
    public TapAreaIndicator tapAreaIndicator = null;

    /**
     * Registered at the end of onCreate with ReaderActivity's action filter. onDestroy unregisters
     * it and nulls the field, so the null check below drops any intent delivered after that.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SettingViewerActivity.this.isFinishing()) {
                return;
            }
            if (SettingViewerActivity.this.receiver == null) {
                return;
            }
            // Show request. A second request while a dialog is already up is ignored. If creating
            // or showing the dialog fails with any of the caught errors, the screen closes through
            // finishOnError instead of staying open without a dialog.
            if (intent.getAction().equals(ReaderActivity.SHOW_LOADING_DIALOG_ACTION)) {
                if (dialogManager != null) {
                    return;
                }
                dialogManager = new MGDialogManager(context);
                try {
                    dialogManager.showProgressDialog(null,
                            SettingViewerActivity.this.getResources().getString(R.string.MSG_LOADING), false);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    finishOnError();
                    return;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    finishOnError();
                    return;
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    finishOnError();
                    return;
                } catch (InflateException e) {
                    e.printStackTrace();
                    finishOnError();
                    return;
                }
            } else if (intent.getAction().equals(ReaderActivity.DISMISS_LOADING_DIALOG_ACTION)) {
                if (dialogManager != null) {
                    dialogManager.dismissProgressDialog();
                    dialogManager = null;
                }
            } else if (intent.getAction().equals(ReaderActivity.CLOSE_ACTIVITY_ACTION)
                    || ReaderActivity.isDetectionAction(intent)) {
                if (dialogManager != null) {
                    dialogManager.dismissProgressDialog();
                    dialogManager = null;
                }
                SettingViewerActivity.this.finish();
            }
        }
    };

    /**
     * Marks the application ready through PBApplication.setReady before finishing; used when the
     * loading dialog cannot be shown.
     */
    private void finishOnError() {
        ((PBApplication) getApplication()).setReady();
        finish();
    }

    /**
     * While touchBlocked is set, every touch is swallowed before it reaches any view, including
     * the click-to-close handler on rootFrame.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // touchBlockedがtrueの場合、何もせずにタッチイベントを消費する。
        if(touchBlocked)return true;

        return super.dispatchTouchEvent(event);
    }

    /**
     * Receives the image picked after a SettingSelector option flagged to load from another app
     * started the picker with the same request code 4352. The "_data" column of the first cursor
     * row is stored as the background path. Whatever the result, popPage runs afterwards: it
     * closes the selector page, or finishes the activity when only the root page is on the stack.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 背景画像の選択結果
        if (resultCode == RESULT_OK && requestCode == 4352) {
            try {
                // managedQuery ties the cursor's lifetime to the activity. Any exception here is
                // only printed and no value is saved, but popPage below still runs.
                Cursor cursor = managedQuery(data.getData(), new String[]{"_data", "_display_name"}, null, null,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    String path = cursor.getString(0);
                    preferenceManager.setPreferenceValue(R.string.setting_key_background, path);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        popPage();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the page resource id, dialog flag, sound flag and file mode from the Intent extras;
     * these extras must exist, because getExtras() is used without a check. Window features are
     * requested before super.onCreate and setContentView, which is the order Window.requestFeature
     * needs. The XML tree is then built and the root page shown, and only after that is the
     * receiver registered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.pageResId = getIntent().getExtras().getInt("data");
        isDialog = getIntent().getExtras().getBoolean("asDialog", false);
        showSoundSettings = getIntent().getExtras().getBoolean("SHOW_SOUND_SETTINGS", false);
        fileMode = (BookInfoUtils.FileMode) getIntent().getSerializableExtra("FILE_MODE");
        if (fileMode == null) {
            fileMode = BookInfoUtils.FileMode.FILEMODE_AOZORA;
        }
        // Dialog mode means no title bar, a window alpha of 0.9 so the viewer shows through, and
        // the fullscreen system UI flag. Outside dialog mode the sound checkbox is always offered,
        // whatever the extra says.
        if (isDialog) {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.alpha = 0.9F;
            getWindow().setAttributes(attributes);
            int sdkInt = Build.VERSION.SDK_INT;
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            showSoundSettings = true;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_viewer_activity);
        rootFrame = (FrameLayout) findViewById(R.id.setting_viewer_activity);
        tapAreaFrame = (FrameLayout) findViewById(R.id.reader_tap_area);
        tapAreaIndicatorFrame = (LinearLayout) findViewById(R.id.tap_area_indicator);
        // Only clicks that reach rootFrame itself close the screen, because showView gives each
        // page view a touch listener that consumes its touches.
        rootFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingViewerActivity.this.finish();
            }
        });
        if (savedInstanceState != null) {
            // 回転による再生成直後はしばらくタッチを受け付けない
            if (savedInstanceState.containsKey("orientation_changed") && currentActivity instanceof ReaderActivity) {
                touchBlocked = true;
                mainHandler.removeCallbacks(clearTouchBlock);
                mainHandler.postDelayed(clearTouchBlock, 500L);
            }
            changedToOtherApp = savedInstanceState.getBoolean("changed_to_other_app", false);
        }
        pageStack = new LinkedList<>();
        // preferenceManager gets the caller's window when there is one, which is the same window
        // the brightness checkbox adjusts; otherwise it gets this activity's own window.
        this.preferenceManager = PublisPreferenceManager.getInstance();
        if (preferenceManager == null) {
            throw new RuntimeException("SettingViewerActivity:PublisPreferenceManager couldn't create");
        }
        if (currentActivity != null) {
            preferenceManager.setWindow(currentActivity.getWindow());
        } else {
            preferenceManager.setWindow(getWindow());
        }

        // XMLの定義からウィジェットのツリーを作成する
        XmlResourceParser parser = getResources().getXml(pageResId);
        SettingBaseWidget currentPage = null;
        try {
            Stack<SettingBaseWidget> stack = new Stack<>();
            while (true) {
                int eventType = parser.next();
                String name = parser.getName();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                if (eventType == XmlPullParser.START_TAG) {
                    // The SettingSelector and SettingToggles constructors advance the parser to
                    // their own end tag while reading their <item> children, so this loop resumes
                    // after them. A null result, from an unknown tag or an item that createWidget
                    // hides, is skipped without being added.
                    SettingBaseWidget child = createWidget(name, parser);
                    if (child == null) {
                        continue;
                    }
                    // The first SettingPage has no enclosing page, so it is added nowhere and
                    // becomes the root.
                    if (currentPage != null) {
                        ((SettingPage) currentPage).addWidget(child);
                    }
                    if (name.equals("SettingPage")) {
                        currentPage = stack.push(child);
                    }
                } else if (eventType == XmlPullParser.END_TAG && name.equals("SettingPage")) {
                    SettingBaseWidget popped = stack.pop();
                    try {
                        currentPage = stack.peek();
                    } catch (EmptyStackException e) {
                        // 最上位のページを閉じたときはそのページを残す
                        currentPage = popped;
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // Parse errors are only logged; whatever page was current when the error occurred
            // becomes the root.
            Log.e("PUBLIS", "XmlPullParserException :" + e.getMessage());
        } catch (IOException e) {
            Log.e("PUBLIS", "IOException :" + e.getMessage());
        }
        // showPage inflates the root's view and pushes the root, so pageStack holds exactly one
        // entry when onCreate returns.
        rootWidget = (SettingPage) currentPage;
        ((SettingPage) rootWidget).showPage();
        if (isDialog) {
            // For these four page resources in dialog mode, showView lays out the root page view
            // again whenever its size changes, recomputing the centred 80 % width.
            if (pageResId == R.xml.setting_comic_top || pageResId == R.xml.setting_viewer_epub_fixedlayout_top
                    || pageResId == R.xml.setting_viewer_omf_advanced_top || pageResId == R.xml.setting_viewer_pdf_top) {
                ((SizeChangeCatchableLinearLayout) ((SettingPage) rootWidget).getPageView())
                        .setOnSizeChangedListener(new SizeChangeCatchableLinearLayout.OnSizeChangedListener() {
                    @Override
                    public void onSizeChanged() {
                        View view = ((SettingPage) rootWidget).getPageView();
                        showView(view);
                    }
                });
            }
        }
        // The receiver starts listening only after the page tree exists and the root page is on
        // screen.
        registerReceiver(receiver, ReaderActivity.buildActionFilter());
    }

    /**
     * commitValue runs before save, so the values that widgets hold back (sliders in back-key
     * mode, toggles, checkboxes) reach preferenceManager before it is persisted. Only then are the
     * widgets released, which also unregisters the slider observers, and the window reference
     * dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        rootWidget.commitValue();
        preferenceManager.save();
        pageStack.clear();
        pageStack = null;
        rootWidget.release();
        rootWidget = null;
        preferenceManager.setWindow(null);
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        if (dialogManager != null) {
            dialogManager.dismissProgressDialog();
            dialogManager = null;
        }
    }

    /**
     * While the ReaderActivity caller reports its page view as not ready, the back key is consumed
     * and does nothing. Otherwise the stack's first entry is checked with peek, and the key goes
     * to the last entry: its onKey pops that page, and then its widgets commit their held values.
     * Other keys go to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CustomActivity activity = currentActivity;
            if (activity instanceof ReaderActivity && !((ReaderActivity) activity).isPageViewReady()) {
                return true;
            }
            if (pageStack.peek() instanceof SettingPage) {
                SettingPage last = (SettingPage) pageStack.getLast();
                boolean handled = last.onKey(last.getPageView(), keyCode, event);
                last.commitValue();
                return handled;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The tap area indicator is released on every pause and is created again lazily the next time
     * it is needed.
     */
    @Override
    public void onPause() {
        if (tapAreaIndicator != null) {
            tapAreaIndicator.release();
            tapAreaIndicator = null;
        }
        super.onPause();
        // 回転以外で離れる場合は他アプリへの切り替えとみなす
        if ((getChangingConfigurations() & 0x80) == 0 && !isFinishing()) {
            ViewerUtil.sendOtherAppChangedBroadcast(this);
            changedToOtherApp = true;
        }
    }

    /**
     * Pairs with onPause: after the user switches away and comes back, the viewer is told once to
     * restart rendering.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (changedToOtherApp) {
            ViewerUtil.sendRestartRenderingBroadcast(this);
            changedToOtherApp = false;
        }
    }

    /**
     * Records whether this save belongs to a rotation, which onCreate uses to block touches
     * briefly. A save for any other reason forces changedToOtherApp on, so a recreated instance
     * still sends the restart broadcast in onResume.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (!isFinishing() && (getChangingConfigurations() & 0x80) > 0) {
            outState.putBoolean("orientation_changed", true);
        } else {
            outState.remove("orientation_changed");
        }
        if ((getChangingConfigurations() & 0x80) == 0) {
            changedToOtherApp = true;
        }
        outState.putBoolean("changed_to_other_app", changedToOtherApp);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * In dialog mode on the comic top page, showView re-centres the root page view on every focus
     * change, including the loss of focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (isDialog && pageResId == R.xml.setting_comic_top) {
            showView(((SettingPage) rootWidget).getPageView());
        }
    }

    /**
     * Builds the overlay that previews the tap page-move area. For a MGViewerActivity caller it is
     * created with the flags true and false. Any other caller is cast to ReaderActivity, and the
     * flags come from ReaderUtils.isComic and isVerticalScroll on its contents item, so
     * currentActivity must be one of these two types whenever this runs.
     */
    public final TapAreaIndicator createTapAreaIndicator() {
        CustomActivity activity = currentActivity;
        if (activity instanceof MGViewerActivity) {
            return new TapAreaIndicator(true, false, tapAreaIndicatorFrame);
        }
        MGOnlineContentsListItem item = ((ReaderActivity) activity).getContentsItem();
        return new TapAreaIndicator(ReaderUtils.isComic(item), ReaderUtils.isVerticalScroll(item),
                tapAreaIndicatorFrame);
    }

    /**
     * 1つ前のページに戻ります。最上位のページの場合はActivityを終了します。
     */
    public final void popPage() {
        // With one page or none on the stack, the activity finishes and changedToOtherApp is
        // cleared first; the root page is never removed from the stack here.
        int size = this.pageStack.size();
        if (size <= 1) {
            changedToOtherApp = false;
            finish();
        } else {
            // The page below the top is shown again, its lists are scrolled back to the first row,
            // and only then is the top entry removed. The top page's view is removed from
            // rootFrame.
            SettingPage page = (SettingPage) this.pageStack.get(size - 2);
            SettingBaseWidget top = this.pageStack.get(size - 1);
            showView(page.getPageView());
            // Only ListViews that are direct children of the contents frame are scrolled back;
            // showPage adds exactly one list there.
            FrameLayout contents = (FrameLayout) page.getPageView().findViewById(R.id.setting_preference_contents);
            for (int i = 0; i < contents.getChildCount(); i++) {
                View child = contents.getChildAt(i);
                if (child instanceof ListView) {
                    ((ListView) child).setSelection(0);
                }
            }
            rootFrame.removeView(((SettingPage) top).getPageView());
            this.pageStack.remove(top);
        }
    }

    /**
     * True for the three novel page resources, which are also the three that updateSelectedIndex
     * and onItemClick remap font indexes for.
     */
    public boolean isNovelSetting() {
        return pageResId == R.xml.setting_viewer_top || pageResId == R.xml.setting_viewer_epub_novel_top
                || pageResId == R.xml.setting_viewer_xmdf_novel_top;
    }

    /**
     * ページのViewを画面中央に表示します。
     */
    public final void showView(View view) {
        // A view can have only one parent, so it is detached first. This also lets popPage add an
        // already shown page again, which moves it above the later pages.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        // The width is 80 % of the shorter screen side in pixels; the two scaledDensity factors
        // cancel out. Example: 1080 x 1920 gives 0.8 x 1080 = 864 px, centred, with the height
        // wrapping the content.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float shorterSide = widthPixels < heightPixels ? (float) widthPixels : heightPixels;
        float scaledDensity = metrics.scaledDensity;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (shorterSide * scaledDensity * 0.8F / scaledDensity), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = android.view.Gravity.CENTER;
        view.setLayoutParams(params);
        // Consuming every touch keeps taps on the page from falling through to rootFrame's click
        // listener, which would close the screen.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        rootFrame.addView(view);
        // tapAreaFrame is raised after each page is added, so the tap area preview stays above all
        // pages.
        tapAreaFrame.bringToFront();
    }

    /**
     * Called from SettingPage.showPage after the page's view has been inflated. Pages are
     * appended, so the last entry is the one on top.
     */
    public final void pushPage(SettingPage page) {
        showView(page.getPageView());
        pageStack.add(page);
    }

    /**
     * XMLのタグ名に対応するウィジェットを生成します。表示しない項目はnullを返します。
     */
    public final SettingBaseWidget createWidget(String tagName, XmlResourceParser parser) {
        // AttributeSet view of the parser's current start tag, used by the widgets that are built
        // from attributes alone.
        AttributeSet attrs = Xml.asAttributeSet(parser);
        SettingBaseWidget widget = null;
        if (tagName.equals("SettingPage")) {
            widget = new SettingPage(this, attrs);
        } else if (tagName.equals("SettingSlider")) {
            widget = new SettingSlider(this, attrs);
            widget.getKey();
        } else if (tagName.equals("SettingToggles")) {
            widget = new SettingToggles(this, parser);
        } else if (tagName.equals("SettingSelector")) {
            SettingBaseWidget selector = new SettingSelector(this, parser);
            // The font size percent selector is still constructed, which consumes its <item>
            // children, and is then dropped, so it never appears.
            if (selector.getKey() == R.string.setting_key_fontsize_percent) {
                return null;
            }
            widget = selector;
        } else if (tagName.equals("SettingInitializer")) {
            // Returned straight away; its constructor reads the initialize keys and the title from
            // the same tag.
            return new SettingInitializer(this, parser);
        } else if (tagName.equals("SettingCheckbox")) {
            SettingBaseWidget checkbox = new SettingCheckbox(this, parser);
            // The sound checkbox is dropped unless showSoundSettings is set; onCreate always sets
            // it outside dialog mode.
            if (checkbox.getKey() == R.string.setting_key_sound && !showSoundSettings) {
                return null;
            }
            widget = checkbox;
        } else {
            return null;
        }
        return widget;
    }

    /**
     * 文字サイズのプレビュー用に、設定値(%)からピクセル単位の文字サイズを求めます。
     */
    public float getPreviewTextSize(int percent) {
        // Uses the caller's display metrics, so currentActivity must be set. percent x 7 / 100
        // points are converted to pixels. percent * 7 is integer arithmetic before the float
        // division, so 150 gives 1050 / 100 = 10.5 pt and 100 gives 7 pt. At an xdpi of 320, 7 pt
        // is 7 x 320 / 72 ≈ 31.1 px.
        Context context = currentActivity;
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, percent * 7 / 100.0F, metrics);
    }

    /**
     * setting_view.xmlの内容を保持する各描画ウィジェットの親クラスです。
     */
    private class SettingBaseWidget {

        /**
         * Returned by the base createView; the subclasses build their own views instead.
         */
        public View view = null;

        /** このウィジェットの親となるコンテキスト */
        public Context context = null;

        /** ウィジェットのタイトル */
        public String title = null;

        /** ウィジェットの値がpreferenceManagerにある場合、そのキーとなる値 */
        public int key = 0;

        /** ウィジェットのサマリ（title直下の文字列） */
        public String summary = null;

        /**
         * Constructor
         * @param context 親コンテキスト
         * @param res レイアウトのリソースID
         * @param attrs 要素の属性
         */
        public SettingBaseWidget(Context context, int res, AttributeSet attrs) {
            // Reads text, title, key and summary from the element's attributes. getIndex returns a
            // position in the requested array, so 1 is title, 2 is key and 3 is summary; text at 0
            // is read but ignored. The key is kept as a resource id, and an element without one
            // keeps key 0.
            this.context = context;

            TypedArray a = this.context.obtainStyledAttributes(attrs, new int[]{
                    android.R.attr.text,
                    android.R.attr.title,
                    android.R.attr.key,
                    android.R.attr.summary
                    });
            int matKey = 0;
            for (int i = 0, nMax = a.getIndexCount(); i < nMax; i++) {
                int attr = a.getIndex(i);
                String value = a.getString(attr);
                switch (attr) {
                    case 0:
                        break;
                    case 1:
                        setTitle(value);
                        break;
                    case 2:
                        matKey = a.getResourceId(attr, 0);
                        setKey(matKey);
                        break;
                    case 3:
                        setSummary(value);
                        break;
                    default:
                        break;
                }
            }
            a.recycle();
        }

        /**
         * 設定項目ごとのViewを生成します。継承先のウィジェットクラスではこのメソッドをオーバーライドすることで
         * 独自の見た目を実現します。
         */
        public View createView(View rangePreviewView) {
            // The base widget has no layout of its own. SettingPage, SettingSelector,
            // SettingSlider, SettingInitializer, SettingToggles and SettingCheckbox each override
            // this and reuse rangePreviewView when the list recycles a row.
            return view;
        }

        /**
         * このウィジェットのkeyを設定します。keyはPublisPreferenceManagerから値を取得・保存する際に使用します。
         * @param key PublisPreferenceManagerからオブジェクトを取得するためのキーになる値
         */
        public void setKey(int key) {
            this.key = key;
        }

        /**
         * 値を保存し、Viewerに反映を要求します。
         * @param value 保存したい値
         */
        public void saveValue(Object value) {
            // Saves the value and always asks the viewer to redraw.
            saveValueAndNotify(value, true);
        }

        /**
         * 値を保存します。
         * @param value 保存したい値
         * @param notify Viewerに再描画を要求するか
         */
        public void saveValueAndNotify(Object value, boolean notify) {
            // The font selection in dialog mode is handled before anything is saved. Index 2 means
            // Gothic and any other index means Mincho.
            if(isDialog && key == R.string.setting_key_font){
                // 選択されたフォントのタイプ。2ならゴシック、それ以外は明朝。
                int index = Integer.parseInt(value.toString());
                DownloadFont.TYPE fontType =  (index == 2) ? DownloadFont.TYPE.GOTHIC : DownloadFont.TYPE.MINCHO;
                final DownloadFont downloadFont = new DownloadFont(context, fontType, fileMode);

                // When the fonts are missing, installFonts runs with the screen orientation
                // locked, and nothing is saved or notified yet. On the result the lock is lifted:
                // code 0 stores the index, codes 1 and -101 pass silently, and any other code
                // shows dnfont_error. The early return also skips the ReaderActivity notification
                // for this change.
                if(!downloadFont.areFontsInstalled()){
                    // ダウンロード中は画面の向きを固定する
                    lockOrientation(true);
                    downloadFont.installFonts(new DownloadFont.OnDownloadListener() {
                        @Override
                        public void onResult(int resultCode) {
                            lockOrientation(false);
                            if(resultCode == 0){
                                preferenceManager.setPreferenceValue(key, Integer.valueOf(index));
                            }else if(resultCode != 1 && resultCode != -101){
                                Toast.makeText(context, R.string.dnfont_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    return;
                }else{
                    preferenceManager.setPreferenceValue(key, Integer.valueOf(index));
                }
            }else{
                // Every other key is stored only when it is not negative.
                if ( key >= 0 ){
                    preferenceManager.setPreferenceValue(key, value);
                }
            }
            // With notify set and a ReaderActivity caller, empty message 10 is sent to its
            // handler. Sliders that save on each progress step pass false, so those steps send no
            // message.
            if ((currentActivity instanceof ReaderActivity) && notify){
                ((ReaderActivity) currentActivity).handler.sendEmptyMessage(10);
            }
        }

        /**
         * 設定値の保存場所から値を取得します。
         * @return 値
         */
        public int getIntValue() {
            // A negative key reads as 0. Otherwise the string form of the stored object is parsed,
            // so a stored value that is not an integer string throws NumberFormatException.
            if (key < 0) return 0;

            return Integer.parseInt(preferenceManager.getPreferenceValue(getKey()).toString());
        }

        /**
         * ダウンロード中などに画面の向きを固定／解除します。
         */
        public final void lockOrientation(boolean lock) {
            // context must be the activity, which holds for every widget that createWidget creates
            // with this. Locking picks landscape or portrait from the current configuration;
            // unlocking returns to UNSPECIFIED.
            Activity activity = (CustomActivity) this.context;
            if (lock) {
                // 現在の向き（横:2）に合わせて固定する
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }

        /**
         * 保留中の値を保存します。
         */
        public void commitValue(){
        }

        // リスナ
        public void onClick(View v){
        }

        public String getTitle() {
            return title;
        }

        public int getKey() {
            return key;
        }

        public void setSummary(String buff) {
            summary = buff;
        }

        public void setTitle(String buff) {
            title = buff;
        }

        /**
         * Inflates the layout without a parent and fills the standard title and summary TextViews
         * when the layout has them.
         */
        public View inflateLayout(int layout) {
            LayoutInflater inflator = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View layoutView = inflator.inflate(layout, null);

            TextView title = (TextView) layoutView.findViewById(android.R.id.title);
            if (title != null) {
                title.setText(this.title);
            }

            TextView summary = (TextView) layoutView.findViewById(android.R.id.summary);
            if (summary != null) {
                summary.setText(this.summary);
            }
            return layoutView;
        }

        /**
         * ListViewの項目として選択可能かを返します。
         */
        public boolean isSelectable(){
            // Pages, selectors and toggles keep true, so their rows take clicks; sliders,
            // initializers and checkboxes override this to return false.
            return true;
        }

        // <bundle>を解析して返す。見つからなければnull
        public Bundle parseBundle(String path, AttributeSet attrs) {
            // Fills a Bundle through Resources.parseBundleExtra from the element's attributes. An
            // XmlPullParserException yields null, and each caller then falls back to its defaults.
            Bundle bundle = new Bundle();
            try {
                context.getResources().parseBundleExtra(path, attrs, bundle);
            } catch (XmlPullParserException e) {
                return null;
            }
            return bundle;
        }

        public TypedArray obtainArray(AttributeSet attrs, int[] atr){
            // Returns null instead of a TypedArray when either argument is null; the caller must
            // recycle any non-null result.
            if(attrs == null || atr == null)return null;

            return this.context.obtainStyledAttributes(attrs, atr);
        }

        public void release() {
            // The base release only drops the context; subclasses that hold more override it.
            context = null;
        }
    }

    /**
     * 他の設定ウィジェットを入れる親ウィジェット
     */
    private class SettingPage extends SettingBaseWidget
        implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener {

        /**
         * pageView is built by showPage each time the page opens, and it is what pushPage and
         * popPage add to or remove from rootFrame. listAdapter holds the child widgets in XML
         * order.
         */
        public View pageView = null;
        public SettingViewListAdapter listAdapter = null;

        /**
         * Constructor
         *
         * @param context 親コンテキスト
         * @param attrs   要素の属性
         */
        public SettingPage(Context context, AttributeSet attrs) {
            // The widget list starts empty and is filled by onCreate's parse loop through
            // addWidget.
            super(context, R.layout.setting_page_item, attrs);
            this.listAdapter = new SettingViewListAdapter();
        }

        @Override
        public View createView(View rangePreviewView){

            // This view is the page's row inside its parent page's list. A fresh row gets the
            // arrow image in its right frame; a recycled row of the same view type already has
            // one, so only the title is refreshed.
            if(rangePreviewView == null){
                rangePreviewView = inflateLayout(R.layout.setting_page_item);

                LinearLayout frame = (LinearLayout) rangePreviewView.findViewById(R.id.setting_pageitem_frame);
                LinearLayout rightFrame = (LinearLayout) rangePreviewView.findViewById(R.id.setting_page_child_frame_right);

                if (rightFrame != null) {
                    ImageView arrow = new ImageView(context);
                    arrow.setBackgroundResource(R.drawable.productslist_arrow);
                    rightFrame.addView(arrow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.FILL_PARENT));
                }
            }

            TextView title = (TextView) rangePreviewView.findViewById(android.R.id.title);
            if (title != null) {
                title.setText(this.title);
            }

            return rangePreviewView;
        }

        /**
         * 子ウィジェットと保持しているViewを破棄する
         */
        @Override
        public void release(){
            // Releases every child first, which recurses into nested pages and unregisters slider
            // observers. Then it empties the contents frame of the last view that showPage built.
            for(int i = 0, nMax = listAdapter.getCount(); i < nMax; i++){
                SettingBaseWidget widget = (SettingBaseWidget) listAdapter.getItem(i);
                widget.release();
            }
            this.listAdapter = null;
            if(pageView != null){
                FrameLayout base = (FrameLayout) pageView.findViewById(R.id.setting_preference_contents);
                base.removeAllViews();
            }
            this.pageView = null;
            this.context = null;
        }

        /**
         * Null widgets, which createWidget returns for hidden items, are ignored.
         */
        public void addWidget(SettingBaseWidget widget) {
            if (widget == null)
                return;

            this.listAdapter.addWidget(widget);
        }

        public View getPageView() {
            return pageView;
        }

        public BaseAdapter getAdapter() {
            return listAdapter;
        }

        /**
         * Builds a new view on every call, so opening the same page twice yields two stack
         * entries. A page whose only child is a SettingSelector shows that selector's choices
         * directly, with the current choice resolved by updateSelectedIndex; any other page lists
         * its child widgets. The call ends with pushPage, which displays the view and appends this
         * page to pageStack.
         */
        public boolean showPage() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            SizeChangeCatchableLinearLayout pageView = (SizeChangeCatchableLinearLayout) inflater
                    .inflate(R.layout.setting_preference_screen_on_viewer, null);
            if (pageView == null) return false;

            TextView title = (TextView) pageView.findViewById(android.R.id.title);
            if (title != null)
                title.setText(getTitle());

            FrameLayout base = (FrameLayout) pageView
                    .findViewById(R.id.setting_preference_contents);
            // A layout without the contents frame, or a list layout that fails to inflate, is
            // treated as fatal.
            if (base == null)
                throw new RuntimeException(
                        "SettingViewerActivity : showView() couldn't find \"setting_preference_contents\"");

            ListView list = (ListView) inflater.inflate(R.layout.setting_listview, null);
            if (list == null)
                throw new RuntimeException(
                        "SettingViewerActivity : showView() couldn't inflate \"setting_listview\"");

            list.setDivider(null);
            if(this.listAdapter.getCount() == 1 && this.listAdapter.getItem(0) instanceof SettingSelector){
                SettingSelector writeItem = (SettingSelector) this.listAdapter.getItem(0);
                writeItem.bindList(list);
                writeItem.updateSelectedIndex();
            }else{
                bindList(list);
            }
            base.addView(list);
            this.pageView = pageView;

            pushPage(this);
            return true;
        }

        @Override
        public void onClick(View v) {
            // Tapping this page's row in its parent list opens it as a new page on top of the
            // stack.
            showPage();
        }

        /**
         * Each row forwards the click to its own widget; only rows whose isSelectable is true get
         * here.
         */
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            ((SettingBaseWidget) l.getItemAtPosition(position)).onClick(v);
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Every ACTION_UP key is consumed, but only the back key pops the page; other actions
            // are left unhandled.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    popPage();
                }
                return true;
            }
            return false;
        }

        /**
         * Used for a page with several widgets; a page whose only child is a selector binds the
         * selector's own adapter instead.
         */
        public void bindList(ListView targetList) {
            targetList.setOnItemClickListener(this);
            targetList.setAdapter(getAdapter());
        }

        @Override
        public void commitValue() {
            for (int i = 0, nMax = listAdapter.getCount(); i < nMax; i++) {
                ((SettingBaseWidget) listAdapter.getItem(i)).commitValue();
            }
        }

        /**
         * ページ内のウィジェットを並べるアダプター
         */
        private class SettingViewListAdapter extends BaseAdapter {
            /**
             * Widgets in XML order; a widget's position in this list is both its row position and
             * its item id.
             */
            public final ArrayList<SettingBaseWidget> widgets = new ArrayList<SettingBaseWidget>();

            public SettingViewListAdapter() {
            }

            public void addWidget(SettingBaseWidget widget) {
                widgets.add(widget);
            }

            @Override
            public int getCount() {
                return widgets.size();
            }

            @Override
            public Object getItem(int position) {
                return widgets.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean isEnabled(int position) {
                return widgets.get(position).isSelectable();
            }

            @Override
            public boolean areAllItemsEnabled(){
                return false;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Sliders are given the hosting list so they can lock its scrolling while the
                // thumb is dragged; the parent must therefore be a TempCustomListView.
                SettingBaseWidget widget = widgets.get(position);
                if(widget instanceof SettingSlider)((SettingSlider) widget).setListView((TempCustomListView)parent);

                return widget.createView(convertView);
            }

            @Override
            public int getItemViewType(int position) {
                // One view type per widget class keeps each recycled row matched to the widget
                // kind whose createView built it. Anything not listed, which means a SettingPage,
                // maps to PAGE.
                SettingBaseWidget widget = widgets.get(position);
                WidgetViewType type = WidgetViewType.PAGE;
                if (widget instanceof SettingSlider) {
                    type = WidgetViewType.SLIDER;
                } else if (widget instanceof SettingToggles) {
                    type = WidgetViewType.TOGGLES;
                } else if (widget instanceof SettingSelector) {
                    type = WidgetViewType.SELECTOR;
                } else if (widget instanceof SettingInitializer) {
                    type = WidgetViewType.INITIALIZER;
                } else if (widget instanceof SettingCheckbox) {
                    type = WidgetViewType.CHECKBOX;
                }
                return type.ordinal();
            }

            @Override
            public int getViewTypeCount() {
                // VIEWTYPE_MAX is last in the enum, so its ordinal, 6, counts the six real types.
                return WidgetViewType.VIEWTYPE_MAX.ordinal();
            }
        }
    }

    /**
     * A single-choice list of <item> options, stored as an int index under key. It is shown either
     * as the whole content of a page whose only child it is, bound by SettingPage.showPage, or as
     * a row. A choice saves the index, remapped for font keys on the novel pages, and sends a back
     * key to close the page.
     */
    private class SettingSelector extends SettingBaseWidget implements AdapterView.OnItemClickListener {

        /**
         * adaptor lists the parsed options. itemLayoutRes is the row layout from the element's
         * android:layout, 0 when absent. selectedIndex is the row that shows a checked radio
         * button, -1 until updateSelectedIndex runs.
         */
        public SelectorItemAdapter adaptor = null;
        public int itemLayoutRes = 0;
        public int selectedIndex = -1;

        public SettingSelector(Context context, XmlPullParser parser) {
            super(context, R.layout.setting_listview, Xml.asAttributeSet(parser));

            this.adaptor = new SelectorItemAdapter(context);

            // 終了タグまで<item>を読み込む
            try {
                // The parser starts on this element's start tag. The loop reads android:layout
                // from that tag, turns each <item> start tag into a SelectorItem, and stops on
                // this element's end tag, leaving the parser there for onCreate's loop. After each
                // item start, an extra next() steps over the item's end tag.
                int j = 0;
                String name = "";
                while (true) {
                    j = parser.getEventType();
                    name = parser.getName();
                    if (name.equals("SettingSelector")){
                        if (j == XmlPullParser.END_TAG) break;
                        //初めのタグの要素のとき。ItemLayoutを保持
                        AttributeSet attrs = Xml.asAttributeSet(parser);
                        if (attrs != null) {
                            TypedArray a = obtainArray(attrs, new int[]{
                                    android.R.attr.layout
                            });
                            this.itemLayoutRes = a.getResourceId(0, 0);
                            a.recycle();
                        }
                    } else if (name.equals("item")) {
                        this.adaptor.addItem(new SelectorItem(Xml.asAttributeSet(parser)));
                        parser.next();
                    }
                    parser.next();
                }
            } catch (XmlPullParserException e) {
                Log.e("PUBLIS", "XmlPullParserException :" + e.getMessage());
            } catch (IOException e) {
                Log.e("PUBLIS", "IOException :" + e.getMessage());
            }
        }

        @Override
        public View createView(View rangePreviewView){
            // Row form of the selector inside a page list; only a fresh view gets the title and
            // summary.
            if(rangePreviewView == null){
                rangePreviewView = ((LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.setting_listview, null);

                TextView title = (TextView) rangePreviewView.findViewById(android.R.id.title);
                if (title != null) {
                    title.setText(this.title);
                }

                TextView summary = (TextView) rangePreviewView.findViewById(android.R.id.summary);
                if (summary != null) {
                    summary.setText(this.summary);
                }
            }
            return rangePreviewView;
        }

        /**
         * 選択肢の一覧を保持するアダプター
         */
        private class SelectorItemAdapter extends BaseAdapter {
            public final ArrayList<SelectorItem> items;
            public final LayoutInflater inflater;
            /**
             * The widget's context given at construction, used to create icon and radio button
             * views; inflater builds the option rows.
             */
            public final Context context;

            public SelectorItemAdapter(Context context) {
                this.inflater = LayoutInflater.from(context);
                this.items = new ArrayList<SelectorItem>();
                this.context = context;
            }

            public void addItem(SelectorItem arg) {
                this.items.add(arg);
            }

            @Override
            public int getCount() {
                return this.items.size();
            }

            @Override
            public Object getItem(int pos) {
                return this.items.get(pos);
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public long getItemId(int index) {
                return index;
            }

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                View view = convertView;
                SelectorItem item = this.items.get(position);

                // Fresh rows use itemLayoutRes when it is set and setting_page_item otherwise.
                if (convertView == null) {
                    int res = R.layout.setting_page_item;
                    if(itemLayoutRes > 0){
                        res = itemLayoutRes;
                    }
                    view = this.inflater.inflate(res, null);
                    if (view == null)
                        return null;
                }

                TextView title = (TextView) view.findViewById(android.R.id.title);
                if (title != null) {
                    title.setText(item.label);
                }

                // アイコン
                if (0 < item.iconRes) {
                    // Options with a background attribute get a 30 x 30 icon in the left frame. If
                    // a recycled row already has an ImageView as its first child there, that view
                    // is reused instead of adding another.
                    LinearLayout left = (LinearLayout) view
                            .findViewById(R.id.setting_page_child_frame_left);
                    if (left != null) {
                        ImageView iconView = null;
                        if (0 < left.getChildCount()
                                && left.getChildAt(0) instanceof ImageView) {
                            iconView = (ImageView) left.getChildAt(0);
                        }
                        if (null == iconView) {
                            iconView = new ImageView(this.context);
                            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                                    30, 30);
                            left.addView(iconView, lp);
                        }
                        iconView.setBackgroundResource(item.iconRes);
                        iconView.setPadding(5, 0, 0, 0);
                    }
                }

                // 選択状態を示すラジオボタン
                LinearLayout right = (LinearLayout) view
                        .findViewById(R.id.setting_page_child_frame_right);
                // The radio button is only created for a row that has none, so its checked state
                // is fixed when the row is first built. getItemViewType separates the selected
                // position from the others, so a recycled row is only reused for a row with the
                // same checked state.
                if (right.getChildCount() == 0) {
                    RadioButton child2 = new RadioButton(context);
                    child2.setClickable(false);
                    child2.setFocusable(false);
                    if (selectedIndex == position){
                        child2.setChecked(true);
                    }else{
                        child2.setChecked(false);
                    }
                    right.addView(child2);
                }

                return view;
            }

            @Override
            public int getItemViewType(int position) {
                // Type 1 is used only at selectedIndex; every other option is type 0.
                if (selectedIndex == position) {
                    return 1;
                }
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }
        }

        /**
         * XMLタグ（SettingSelector）の各項目についての保持クラス
         */
        private class SelectorItem {
            /**
             * label comes from android:text and is required; iconRes comes from android:background
             * and is 0 when absent; bit 0x01 of flags marks an option that picks an image from
             * another app.
             */
            public String label;
            public int iconRes;
            public int flags;

            public SelectorItem(AttributeSet attrs) {
                TypedArray a = obtainArray(attrs, new int[]{android.R.attr.background, android.R.attr.text});
                Bundle bundle = parseBundle("item", attrs);

                this.label = a.getString(1);
                this.iconRes = a.getResourceId(0, 0);

                // An <item> without text stops construction with Resources.NotFoundException.
                if (this.label == null)
                    throw new Resources.NotFoundException("SettingSelector.addItem() \"itemname\" couldn't be found");

                this.flags = 0;
                if(bundle != null){
                    boolean loadImage = bundle.getBoolean("loadImageFromOtherApp", false);
                    if (loadImage) {
                        this.flags |= 0x01;
                    }
                }
                a.recycle();
            }
        }

        /**
         * Used when the selector fills its page: the page's ListView shows the options, and clicks
         * arrive at onItemClick.
         */
        public void bindList(ListView list) {
            list.setAdapter(adaptor);
            list.setOnItemClickListener(this);
        }

        // 保存値から選択中の項目の位置を求める
        public void updateSelectedIndex(){
            // Turns the stored value into a list position. On the three novel font pages the
            // stored index is first mapped to an enum whose ordinal is the position: on
            // setting_viewer_top, 0 or 1 gives MINCHO_OR_ASCONTENT at 0 and 2 gives GOTHIC at 1;
            // on the EPUB page, 0, 1 and 2 stay 0, 1 and 2; on the XMDF page, 0 or 1 gives MINCHO
            // at 0 and 2 gives GOTHIC at 1. Any other value falls back to the first entry.
            int updateIndex = getIntValue();
            if(key == R.string.setting_key_font){
                if(SettingViewerActivity.this.pageResId == R.xml.setting_viewer_top){
                    NovelFont e;
                    switch(updateIndex){
                        case 0:
                        	e = NovelFont.MINCHO_OR_ASCONTENT;
                        	break;
                        case 1:
                        	e = NovelFont.MINCHO_OR_ASCONTENT;
                        	break;
                        case 2:
                        	e = NovelFont.GOTHIC;
                        	break;
                        default:
                        	e = NovelFont.MINCHO_OR_ASCONTENT;
                        break;
                    }
                    updateIndex = e.ordinal();
                }
                else if(SettingViewerActivity.this.pageResId == R.xml.setting_viewer_epub_novel_top){
                    EpubNovelFont e;
                    switch(updateIndex){
                        case 0:
                            e = EpubNovelFont.ASCONTENT;
                            break;
                        case 1:
                            e = EpubNovelFont.MINCHO;
                            break;
                        case 2:
                            e = EpubNovelFont.GOTHIC;
                            break;
                        default:
                            e = EpubNovelFont.ASCONTENT;
                        break;
                    }
                    updateIndex = e.ordinal();
                }
                else if(SettingViewerActivity.this.pageResId == R.xml.setting_viewer_xmdf_novel_top){
                    XmdfNovelFont e;
                    switch(updateIndex){
                        case 0:
                        case 1:
                            e = XmdfNovelFont.MINCHO;
                            break;
                        case 2:
                            e = XmdfNovelFont.GOTHIC;
                            break;
                        default:
                            e = XmdfNovelFont.MINCHO;
                        break;
                    }
                    updateIndex = e.ordinal();
                }
            }

            selectedIndex = updateIndex;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SelectorItem item = (SelectorItem) adaptor.getItem(position);
            if(item == null){
                return;
            }
            // An image option opens the system content picker with request code 4352.
            // onActivityResult stores the path and closes the page, so nothing is saved here.
            if ((item.flags & 0x01) > 0) {
                // 他のアプリから背景画像を選択する
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                SettingViewerActivity.this.startActivityForResult(intent, 4352);
            }else{
                // For font keys the row position is turned back into a stored index through the
                // same enums, reversing updateSelectedIndex. On setting_viewer_top, position 1
                // saves 2 and any other position saves 0. On the EPUB page, 1 saves 1, 2 saves 2
                // and others save 0. On the XMDF page, 1 saves 2 and others save 1. A position
                // with no enum match stays NONE and takes the default.
                int sentIndex = position;
                if(key == R.string.setting_key_font){
                    if(SettingViewerActivity.this.pageResId == R.xml.setting_viewer_top){
                        NovelFont e = NovelFont.NONE;
                        NovelFont[] values = NovelFont.values();
                        for(int i = 0, ercMax = values.length; i < ercMax; i++){
                            if(values[i].ordinal() == sentIndex){
                                e = values[i];
                                break;
                            }
                        }
                        switch(e){
                            case GOTHIC:
                                sentIndex = 2;
                                break;
                            case MINCHO_OR_ASCONTENT:
                            case NONE:
                            default:
                                sentIndex = 0;
                                break;
                        }
                    }
                    else if(SettingViewerActivity.this.pageResId == R.xml.setting_viewer_epub_novel_top){
                        EpubNovelFont e = EpubNovelFont.NONE;
                        EpubNovelFont[] values = EpubNovelFont.values();
                        for(int i = 0, ercMax = values.length; i < ercMax; i++){
                            if(values[i].ordinal() == sentIndex){
                                e = values[i];
                                break;
                            }
                        }
                        switch(e){
                            case MINCHO:
                                sentIndex = 1;
                                break;
                            case GOTHIC:
                                sentIndex = 2;
                                break;
                            case ASCONTENT:
                            case NONE:
                            default:
                                sentIndex = 0;
                                break;
                        }
                    }
                    else if(SettingViewerActivity.this.pageResId == R.xml.setting_viewer_xmdf_novel_top){
                        XmdfNovelFont e = XmdfNovelFont.NONE;
                        XmdfNovelFont[] values = XmdfNovelFont.values();
                        for(int i = 0, ercMax = values.length; i < ercMax; i++){
                            if(values[i].ordinal() == sentIndex){
                                e = values[i];
                                break;
                            }
                        }
                        switch(e){
                            case GOTHIC:
                                sentIndex = 2;
                                break;
                            case MINCHO:
                            case NONE:
                            default:
                                sentIndex = 1;
                                break;
                        }
                    }
                }
                // saveValue also asks a ReaderActivity caller to redraw. The synthetic back key-up
                // goes through dispatchKeyEvent to onKeyUp, which pops the page and commits the
                // last page's values.
                saveValue(Integer.valueOf(sentIndex));
                // 選択後は前のページに戻る
                SettingViewerActivity.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        }
    }

    /**
     * The ordinals are the row view types of SettingViewListAdapter; VIEWTYPE_MAX must stay last,
     * because its ordinal is the type count.
     */
    private enum WidgetViewType {
        PAGE, SLIDER, TOGGLES, SELECTOR, INITIALIZER, CHECKBOX, VIEWTYPE_MAX
    }

    /**
     * A SeekBar row whose progress is stored under key, shifted by 50 for the font size key.
     * applyMode, read from the applyChange bundle entry, decides when the value is saved. The
     * slider observes preferenceManager, so resets made elsewhere move the bar. For the two tap
     * page-move area keys it shows the tap area preview while the thumb is dragged.
     */
    private class SettingSlider extends SettingBaseWidget
            implements SeekBar.OnSeekBarChangeListener, Observer {

        /**
         * applyMode values: 1 saves each user progress step without a redraw; 2 saves with a
         * redraw when the thumb is released; 4, the default, keeps the released progress in
         * pendingProgress until commitValue.
         */
        public static final int APPLY_AT_PROGRESS_CHANGED = 1;
        public static final int APPLY_NOW = 2;
        public static final int APPLY_AT_BACK_KEY_PRESSED = 4;
        /**
         * Weak reference to the bar from the latest createView; update() does nothing once the bar
         * is gone.
         */
        public WeakReference<SeekBar> seekBarRef = null;

        /** 左右のアイコン */
        public Drawable leftIcon = null;
        public Drawable rightIcon = null;

        // SeekBarの最大値
        public int maxValue = 100;
        public String unit;
        public String leftText;
        public String rightText;
        public int applyMode;
        /**
         * Progress released in back-key mode; -1 while nothing is waiting to be saved.
         */
        public int pendingProgress = -1;
        public WeakReference<TempCustomListView> listViewRef;

        /**
         * Constructor
         *
         * @param context 親コンテキスト
         * @param attrs   要素の属性
         */
        public SettingSlider(Context context, AttributeSet attrs) {
            super(context, R.layout.setting_seekbar, attrs);

            TypedArray a = this.context.obtainStyledAttributes(attrs, new int[]{
                    android.R.attr.max,
                    android.R.attr.text,
                    android.R.attr.drawableLeft, android.R.attr.drawableRight,
                    R.attr.titleLeft, R.attr.titleRight
            });

            // Maximum progress: the tap area keys use preferenceManager's large tap area width;
            // font size uses 150, so stored values run from 50 to 200; other keys use android:max,
            // with a default of 100.
            if (this.key == R.string.setting_key_novel_tap_page_move_area || this.key == R.string.setting_key_comic_tap_page_move_area) {
                this.maxValue = preferenceManager.getLargeTapAreaWidth();
            } else if(this.key == R.string.setting_key_fontsize_percent){
                this.maxValue = 150;
            } else {
                this.maxValue = a.getInt(0, 100);
            }
            // Optional attributes: text is the unit appended to the displayed number, the
            // drawables are the side icons, and titleLeft and titleRight are the side labels used
            // by the font size layout.
            if (a.hasValue(1)) this.unit = a.getString(1);
            if (a.hasValue(2)) this.leftIcon = a.getDrawable(2);
            if (a.hasValue(3)) this.rightIcon = a.getDrawable(3);
            if (a.hasValue(4)) this.leftText = a.getString(4);
            if (a.hasValue(5)) this.rightText = a.getString(5);
            a.recycle();

            this.applyMode = APPLY_AT_BACK_KEY_PRESSED;

            // An applyChange of onProgressChanged selects mode 1 and onStopTrackingTouch selects
            // mode 2. A missing bundle, a missing entry or any other text keeps mode 4.
            Bundle bundle = parseBundle("SettingSlider", attrs);
            if (bundle != null) {
                String update = bundle.getString("applyChange");
                if (update != null) {
                    if (update.equals("onProgressChanged")) {
                        this.applyMode = APPLY_AT_PROGRESS_CHANGED;
                    } else if (update.equals("onStopTrackingTouch")) {
                        this.applyMode = APPLY_NOW;
                    }
                }
            }

            // 設定値の変更を受け取るためにObserverを登録する
            preferenceManager.addObserver(this);
        }

        @Override
        public void commitValue() {
            // Only back-key mode with a released progress saves here. Font size adds 50, so a
            // progress of 50 stores 100.
            if (this.applyMode == APPLY_AT_BACK_KEY_PRESSED && !(pendingProgress == -1)) {
                if(this.key == R.string.setting_key_fontsize_percent){
                    saveValue(Integer.valueOf(pendingProgress + 50));
                }else{
                    saveValue(Integer.valueOf(pendingProgress));
                }
            }
        }

        @Override
        public void release(){
            this.leftIcon = null;
            this.rightIcon = null;
            // Unregistering the observer means preference changes no longer reach a released
            // widget.
            preferenceManager.deleteObserver(this);
            this.context = null;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // ユーザ操作以外は無視する
            if (!fromUser) return;

            // Only user drags reach this point. For the tap area keys the preview overlay is
            // shown, and it is created on first use. For other keys the summary in the row, two
            // levels above the bar, shows the live value: font size resizes the preview text to
            // progress + 50 percent, and other keys show the number followed by the unit.
            if (this.key == R.string.setting_key_novel_tap_page_move_area || this.key == R.string.setting_key_comic_tap_page_move_area) {
                // タップ範囲設定なら
                if (tapAreaIndicator == null) {
                    tapAreaIndicator = createTapAreaIndicator();
                }

                tapAreaIndicator.show(context);
            } else {
                TextView title = (TextView) ((LinearLayout) seekBar.getParent().getParent())
                        .findViewById(android.R.id.summary);

                if (title != null){
                    if(this.key == R.string.setting_key_fontsize_percent){
                        // 文字サイズのプレビュー
                        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPreviewTextSize(progress + 50));
                    }else{
                        title.setText(Integer.toString(progress) + this.unit);
                    }
                }
            }
            // Mode 1 stores every step without notifying the viewer; font size again adds 50.
            if (this.applyMode == APPLY_AT_PROGRESS_CHANGED) {
                // 文字サイズは+50した値を保存する
                if(this.key == R.string.setting_key_fontsize_percent){
                    saveValueAndNotify(Integer.valueOf(seekBar.getProgress() + 50), false);
                }else{
                    saveValueAndNotify(Integer.valueOf(seekBar.getProgress()), false);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // On a tap area slider the preview overlay appears as soon as the thumb is pressed.
            if (this.key == R.string.setting_key_novel_tap_page_move_area || this.key == R.string.setting_key_comic_tap_page_move_area){
                // タップ範囲設定なら
                if (tapAreaIndicator == null) {
                    tapAreaIndicator = createTapAreaIndicator();
                }
                tapAreaIndicator.show(context);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Mode 2 saves and notifies at release. Modes 1 and 4 record the progress for
            // commitValue, which only acts on it in mode 4.
            if (applyMode == APPLY_NOW) {
                // 文字サイズは+50した値を保存する
                if(this.key == R.string.setting_key_fontsize_percent){
                    saveValue(Integer.valueOf(seekBar.getProgress() + 50));
                }else{
                    saveValue(Integer.valueOf(seekBar.getProgress()));
                }
            } else {
                pendingProgress = seekBar.getProgress();
            }

            // A released widget has no context, so the overlay is not touched after release.
            if(this.context == null)return;
            if (this.key == R.string.setting_key_novel_tap_page_move_area || this.key == R.string.setting_key_comic_tap_page_move_area) {
                // タップ範囲設定なら
                if (tapAreaIndicator == null) {
                    tapAreaIndicator = createTapAreaIndicator();
                }

                // The overlay is hidden again once the tap area thumb is let go.
                tapAreaIndicator.hide(context, false);
            }
        }

        @Override
        public void update(Observable observable, Object data) {

            // PublisPreferenceManagerから通知された場合のみ処理を行う
            if (!(observable instanceof PublisPreferenceManager)) return;

            // 自分のキーの値が変更された場合のみ表示を更新する
            if (!data.equals(this.getKey())) return;

            // data must be the changed key as an Integer. The bar is refreshed, for example after
            // a SettingInitializer reset. Font size is shown at the stored value minus 50, so a
            // stored 100 sets progress 50. The summary number is refreshed for every key except
            // the tap area keys and font size.
            if (this.seekBarRef != null) {
                SeekBar seekBar = seekBarRef.get();
                if (seekBar != null) {
                    if(this.key == R.string.setting_key_fontsize_percent){
                        seekBar.setProgress(getIntValue() - 50);
                    }else{
                        seekBar.setProgress(getIntValue());
                    }

                    if (!(this.key == R.string.setting_key_novel_tap_page_move_area || this.key == R.string.setting_key_comic_tap_page_move_area)) {
                        TextView title = (TextView) ((LinearLayout) seekBar.getParent().getParent())
                                .findViewById(android.R.id.summary);

                        if (title != null && this.key != R.string.setting_key_fontsize_percent){
                            title.setText(Integer.toString(getIntValue()) + this.unit);
                        }
                    }
                }
            }
        }

        /**
         * Set from the adapter's getView each time the row is drawn; the touch listener from
         * createView reads it, so it must be set before the first touch.
         */
        public void setListView(TempCustomListView listView) {
            this.listViewRef = new WeakReference<TempCustomListView>(listView);
        }

        @Override
        public View createView(View rangePreviewView) {
             // Fresh views use the layout with side labels for font size and the plain seek bar
             // layout for every other key.
             if(rangePreviewView == null){
                 if (this.key == R.string.setting_key_fontsize_percent){
                    rangePreviewView = inflateLayout(R.layout.setting_seekbar_for_text_left_right);
                }else{
                    rangePreviewView = inflateLayout(R.layout.setting_seekbar);
                }
            }

            TextView title = (TextView) rangePreviewView.findViewById(android.R.id.title);
            if (title != null)
                title.setText(this.title);

            TextView summary = (TextView) rangePreviewView.findViewById(android.R.id.summary);
            if (summary != null){
                // The summary is empty for the tap area keys, a size-scaled unit text for font
                // size, and the number plus unit at 20 dip for every other key.
                if (this.key == R.string.setting_key_novel_tap_page_move_area || this.key == R.string.setting_key_comic_tap_page_move_area) {
                    summary.setText("");
                } else {
                    if(this.key == R.string.setting_key_fontsize_percent){
                        // 文字サイズのプレビュー
                        summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPreviewTextSize(getIntValue()));
                        summary.setText(this.unit);
                    }else{
                        summary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
                        summary.setText(Integer.toString(getIntValue()) + this.unit);
                    }
                }
            }
            SeekBar seekBar = (SeekBar) rangePreviewView.findViewById(R.id.setting_seekbar);
            if (seekBar == null) {
                throw new Resources.NotFoundException("Not found SeekBar widget");
            }
            // The range is set before the progress, so a stored value above the bar's previous
            // maximum is not clipped to that old maximum.
            seekBar.setOnSeekBarChangeListener(this);
            seekBar.setMax(this.maxValue);
            if((this.key == R.string.setting_key_fontsize_percent)){
                seekBar.setProgress(getIntValue() - 50);
            } else {
                // The bar is disabled only for the two brightness keys, and only while
                // follow_system_brightness is stored as 1. The checkbox for that key later toggles
                // the bar through findViewById.
                seekBar.setProgress(getIntValue());
                // 明るさ設定で端末の明るさに従う場合はバーを無効にする
                if(((this.key != R.string.setting_key_comic_brightness) && (this.key != R.string.setting_key_novel_brightness))
                        || ((Integer) preferenceManager.getPreferenceValue(R.string.setting_key_follow_system_brightness)).intValue() != 1){
                    seekBar.setEnabled(true);
                }
                else{
                    seekBar.setEnabled(false);
                }
            }

            // Locks the hosting list's scrolling on press and unlocks it on release, so vertical
            // movement during a drag does not scroll the list. Returning false leaves the drag
            // itself to the SeekBar.
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    TempCustomListView lv = listViewRef.get();
                    if (null != lv) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            lv.lockScroll();
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            lv.unlockScroll();
                        }
                    }
                    return false;
                }
            });

            // 参照を保持
            this.seekBarRef = new WeakReference<SeekBar>(seekBar);

            // The side labels are drawn at the preview sizes of the two ends of the range, 50 and
            // 200 percent.
            if(key == R.string.setting_key_fontsize_percent){
                // フォントサイズの場合、左と右のテキストを入れる
                TextView textViewLeft = (TextView) rangePreviewView.findViewById(R.id.text_left);
                if (textViewLeft != null){
                    textViewLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPreviewTextSize(50));
                    textViewLeft.setText(this.leftText);
                }

                TextView textViewRight = (TextView) rangePreviewView.findViewById(R.id.text_right);
                if (textViewRight != null){
                    textViewRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPreviewTextSize(200));
                    textViewRight.setText(this.rightText);
                }
            } else{
                // Other sliders show their optional side icons; a null drawable leaves that image
                // empty.
                ImageView iconLeft = (ImageView) rangePreviewView.findViewById(android.R.id.icon1);
                if (iconLeft != null) {
                    iconLeft.setBackgroundDrawable(this.leftIcon);
                }

                ImageView iconRight = (ImageView) rangePreviewView.findViewById(android.R.id.icon2);
                if (iconRight != null) {
                    iconRight.setBackgroundDrawable(this.rightIcon);
                }
            }

            return rangePreviewView;
        }

        @Override
        public boolean isSelectable() {
            return false;
        }

    }

    /**
     * A button row that resets a fixed list of preference keys through applyPreferenceChange; the
     * row itself is not selectable.
     */
    private class SettingInitializer extends SettingBaseWidget {
        public Button button = null;
        public ArrayList<Integer> attributeValues = null;

        /**
         * Constructor
         *
         * @param context 親コンテキスト
         * @param parser  要素の属性
         */
        public SettingInitializer(Context context, XmlPullParser parser) {
            super(context, R.layout.setting_listview, Xml.asAttributeSet(parser));
            this.attributeValues = new ArrayList<Integer>();

            // initialize1, initialize2, ... の属性から初期化するキーを読み込む
            AttributeSet attrs = Xml.asAttributeSet(parser);
            // Reads initialize1, initialize2 and so on until the first missing one. With
            // initialize1 and initialize2 present and initialize3 absent, two keys are kept, in
            // that order.
            for (int ix = 1; ; ix++) {
                int storedKey = attrs.getAttributeResourceValue(null, "initialize" + Integer.toString(ix), -1);
                if (storedKey == -1) {
                    break;
                }
                this.attributeValues.add(storedKey);
            }

            // The title is read again directly from the android namespace and resolved with the
            // activity's getString, replacing whatever the base constructor set.
            int stringId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", -1);
            if (stringId != -1) {
                this.setTitle(getString(stringId));
            }
        }

        @Override
        public View createView(View rangePreviewView) {
            if(rangePreviewView == null){
                rangePreviewView = inflateLayout(R.layout.setting_initializer);

            }
            // The button label is the widget's title, and each click resets the listed keys in
            // order.
            this.button = (Button) rangePreviewView.findViewById(R.id.setting_initializer_button);
            if(button != null){
                String buttonName = this.getTitle();
                if (buttonName != null) {
                    button.setText(buttonName);
                }
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ダイアログ表示中は初期化しない
                        if (dialogManager != null) return;

                        for(int ix = 0; ix < attributeValues.size(); ix++){
                            int id = attributeValues.get(ix);
                            preferenceManager.applyPreferenceChange(id);
                            // For a tap area key the preview overlay is shown and then hidden
                            // straight away, after that key has been reset.
                            if (id == R.string.setting_key_novel_tap_page_move_area || id == R.string.setting_key_comic_tap_page_move_area){
                                // タップ範囲の表示を更新する
                                if(tapAreaIndicator == null){
                                    tapAreaIndicator = createTapAreaIndicator();
                                }
                                tapAreaIndicator.show(context);
                                tapAreaIndicator.hide(context, false);
                            }
                        }
                    }
                });
            }
            return rangePreviewView;
        }

        @Override
        public boolean isSelectable() {
            return false;
        }
    }

    /**
     * 複数の項目から一つだけを選択するためのwidgetです。
     *
     */
    private class SettingToggles extends SettingBaseWidget implements CompoundButton.OnCheckedChangeListener {
        /**
         * toggleItems holds the options in XML order; checkedButtonRef points at the button that
         * is currently on; userToggled records that the user clicked a button, which commitValue
         * requires before it saves.
         */
        public ArrayList<ToggleItem> toggleItems = null;
        public WeakReference<ToggleButton> checkedButtonRef = new WeakReference<ToggleButton>(null);
        public boolean userToggled = false;  /* ユーザがボタンをクリックした場合のみtrueになるフラグです。 */

        /**
         * Constructor
         *
         * @param context 親コンテキスト
         * @param parser  要素の属性
         */
        public SettingToggles(Context context, XmlResourceParser parser) {
            super(context, R.layout.setting_toggles, Xml.asAttributeSet(parser));

            this.toggleItems = new ArrayList<ToggleItem>();

            if (this.toggleItems == null)
                throw new RuntimeException("Couldn't create ArrayList<ToggleItem>");

            // 終了タグまで<item>を読み込む
            try {
                // Reads the <item> children the same way SettingSelector does, stopping on this
                // element's end tag so onCreate's loop continues after it.
                int j = 0;
                String name = "";
                while (true) {
                    j = parser.getEventType();
                    name = parser.getName();
                    if (name.equals("SettingToggles")) {
                        if (j == XmlPullParser.END_TAG) break;
                    } else if (name.equals("item")) {
                        this.addToggleItem(Xml.asAttributeSet(parser), this.toggleItems);
                        parser.next();
                    }
                    parser.next();
                }
            } catch (XmlPullParserException e) {
                Log.e("PUBLIS", "XmlPullParserException :" + e.getMessage());
            } catch (IOException e) {
                Log.e("PUBLIS", "XmlPullParserException :" + e.getMessage());
            }
        }

        /**
         * <item>の属性を解析して項目をリストに追加します。
         */
        public void addToggleItem(AttributeSet attrs, ArrayList<ToggleItem> items) {
            // An option's value comes from the bundle's integer entry when parseBundle succeeds,
            // and otherwise from android:value read as a resource id; in both cases the fallback
            // is the item's position. Example: a third item with no value gets 2. A missing label
            // becomes an empty string.
            TypedArray a = this.context.obtainStyledAttributes(attrs, new int[]{
                    android.R.attr.value, android.R.attr.text
            });
            String label = a.getString(1);
            if (label == null) label = "";
            Bundle bundle = parseBundle("item", attrs);
            int value = 0;
            // 値が指定されていなければ項目の順番を値とする
            if (bundle != null) {
                value = bundle.getInt("integer", items.size());
            } else {
                value = a.getResourceId(0, items.size());
            }
            items.add(new ToggleItem(label, value));
            a.recycle();
        }

        class ToggleItem {
            public String label;
            public int value;

            public ToggleItem(String buff, int integer) {
                this.label = buff;
                this.value = integer;
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            // The isChecked argument is not read; any change is taken as selecting view.
            // Unchecking the previous button calls this method again for that button, but the
            // outer call finishes last. The old button therefore ends up clickable, and the new
            // one unclickable and held in checkedButtonRef.
            ToggleButton button;

            // 直前にチェックされていたボタンを解除する
            if ((button = checkedButtonRef.get()) != null) {
                button.setChecked(false);
                button.setClickable(true);
            }

            // 選択中のボタンはクリックできなくする
            view.setClickable(false);

            // 選択されたボタンを保持する
            checkedButtonRef.clear();
            this.checkedButtonRef = new WeakReference<ToggleButton>((ToggleButton) view);
        }

        // ユーザが操作した場合のみ選択された値を保存する
        @Override
        public void commitValue(){
            // Saves the checked button's tag, which createView sets to the item's value.
            ToggleButton checkedButton = checkedButtonRef.get();

            if (checkedButton != null && userToggled) {
                saveValue(checkedButton.getTag(R.string.setting_view_tag_key));
            }
        }

        @Override
        public View createView(View rangePreviewView) {
            // 項目数が変わった場合はViewを作り直す
            boolean initView = false;
            // A recycled row whose child count differs from the number of options is rebuilt;
            // otherwise its existing buttons are reused.
            if(rangePreviewView instanceof LinearLayout && ((LinearLayout) rangePreviewView).getChildCount() != toggleItems.size()){
                initView = true;
            }
            LinearLayout base = null;
            if(rangePreviewView != null && initView == false){
                base = (LinearLayout) rangePreviewView.findViewById(R.id.setting_toggles_toggleframe);
            }else{
                rangePreviewView = inflateLayout(R.layout.setting_toggles);
                base = (LinearLayout) rangePreviewView.findViewById(R.id.setting_toggles_toggleframe);
                // 項目数分のToggleButtonを追加する
                if (base != null) {
                    LayoutInflater inflator = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    for (int i = 0; i < toggleItems.size(); i++) {
                        ToggleButton view = (ToggleButton) inflator.inflate(R.layout.setting_toggle_item, null);
                        base.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
                    }
                }
            }

            // The stored value is compared with each item's value to decide which button starts
            // checked.
            int TrackingValue = getIntValue();

            // XMDF小説のページめくり効果は「なし」以外を「スライド」として扱う
            if(this.key == R.string.setting_key_page_animation && SettingViewerActivity.this.pageResId == R.xml.setting_viewer_xmdf_novel_top){
                // Example: any stored value other than btn_set_oper_pa_none becomes
                // btn_set_oper_pa_slide, so one of those two buttons is the one matched.
                switch(TrackingValue){
                    case R.id.btn_set_oper_pa_none:
                        break;
                
                    default:
                        TrackingValue = R.id.btn_set_oper_pa_slide;
                    break;
                }
            }

            // Each button gets this widget as its check listener, a click listener that sets
            // userToggled, its label for both states, and its value as a tag. setChecked(true)
            // fires onCheckedChanged, which records the button and makes it unclickable.
            for (int j = 0; j < toggleItems.size(); j++) {
                ToggleItem item = toggleItems.get(j);
                ToggleButton button = (ToggleButton) base.getChildAt(j);
                button.setOnCheckedChangeListener(this);
                // ユーザの操作時にtrueとする
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userToggled = true;
                    }
                });
                button.setTextOff(item.label);
                button.setTextOn(item.label);
                button.setText(item.label);
                button.setTag(R.string.setting_view_tag_key,Integer.valueOf(item.value));
                // No button is checked while the activity is finishing.
                if (item.value == TrackingValue && !isFinishing()) {
                    button.setChecked(true);
                }
            }
            if(this.checkedButtonRef == null){
                ((ToggleButton)base.getChildAt(0)).setChecked(true);
            }

            return rangePreviewView;
        }
    }

    /**
     * A checkbox row that stores 1 or 0 under key. Only the follow-system-brightness key acts on a
     * click at once; every key saves its last clicked state in commitValue.
     */
    private class SettingCheckbox extends SettingBaseWidget {
        public WeakReference<CheckBox> checkBoxRef = null;
        /**
         * -1 until the user clicks, then 1 for checked or 0 for unchecked.
         */
        public int checkedState = -1;

        public SettingCheckbox(Context context, AttributeSet attrs) {
            super(context, R.layout.setting_preference, attrs);
        }

        @Override
        public View createView(View rangePreviewView) {
            if(rangePreviewView == null){
                rangePreviewView = inflateLayout(R.layout.setting_preference);

            }

            TextView title = (TextView) rangePreviewView.findViewById(R.id.pref_title);
            if (title != null) {
                title.setText(this.getTitle());
            }

            // 右端にチェックボックスを配置する
            LayoutInflater inflator = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The checkbox layout is inflated into the right frame only once, so a recycled row
            // keeps its single checkbox.
            ViewGroup widgetRight = (ViewGroup)rangePreviewView.findViewById(R.id.pref_widget_frame);
            if(widgetRight != null){
                if(widgetRight.findViewById(R.id.preference_checkbox) == null){
                    inflator.inflate(R.layout.setting_preference_checkbox, widgetRight);
                }
                this.checkBoxRef = new WeakReference<CheckBox>((CheckBox)rangePreviewView.findViewById(R.id.preference_checkbox));
                CheckBox checkBox = this.checkBoxRef.get();

                if(checkBox != null){
                    // The box starts checked when the stored value is above 0.
                    checkBox.setChecked(this.getIntValue() > 0);

                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkedState = ((CheckBox)v).isChecked() ? 1 : 0;
                            switch (getKey()) {
                                case R.string.setting_key_follow_system_brightness:
                                    // Brightness is applied to the caller's window when there is a
                                    // caller, and to this activity's window otherwise.
                                    Window window = null;
                                    if (currentActivity != null) {
                                        window = currentActivity.getWindow();
                                    }else{
                                        window = getWindow();
                                    }
                                    if(window == null){
                                        return;
                                    }

                                    WindowManager.LayoutParams lp = window.getAttributes();

                                    // Following the system: the system brightness and mode are
                                    // read, and either one stays 0 if it is missing. Automatic
                                    // mode clears the override with BRIGHTNESS_OVERRIDE_NONE.
                                    // Otherwise the 0 to 255 system value is scaled, so 51 gives
                                    // 0.2, and a result of 0 is raised to 0.01.
                                    if(checkedState == 1){
                                        int systemBrightness = 0;

                                        int screenBrightnessMode = 0;
                                        try {
                                            if (currentActivity != null) {
                                                systemBrightness = android.provider.Settings.System.getInt(
                                                        currentActivity.getContentResolver(),
                                                        android.provider.Settings.System.SCREEN_BRIGHTNESS);
                                                screenBrightnessMode = android.provider.Settings.System.getInt(
                                                        currentActivity.getContentResolver(),
                                                        android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);

                                            } else {
                                                systemBrightness = android.provider.Settings.System.getInt(
                                                        getContentResolver(),
                                                        android.provider.Settings.System.SCREEN_BRIGHTNESS);
                                                screenBrightnessMode = android.provider.Settings.System.getInt(
                                                        getContentResolver(),
                                                        android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
                                            }
                                        } catch (android.provider.Settings.SettingNotFoundException e) {
                                            Log.e("PUBLIS", "no such setting found.");
                                        }

                                        // 自動にしていたときは、screenBrightnessは無効化し、システムの値に従う
                                        if(screenBrightnessMode == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
                                            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                                        }else{
                                            if(systemBrightness >=0 ){
                                                lp.screenBrightness = systemBrightness / 255.0f;

                                                // 0以下のときは1%の明るさを割り当てる
                                                if(lp.screenBrightness <= 0.0f){
                                                    lp.screenBrightness = 0.01f;
                                                }
                                            }
                                        }

                                        // バーは無効にしておく
                                        ((SeekBar)findViewById(R.id.setting_seekbar)).setEnabled(false);
                                    }else{
                                        // Not following the system: the stored comic brightness is
                                        // used for the four comic-style page resources and the
                                        // novel brightness otherwise, read as a percent, so 40
                                        // gives 0.4 and 0 or less becomes 0.01. The first
                                        // setting_seekbar found in this activity's views is then
                                        // enabled again.
                                        int valueFromPerf = 0;

                                        // 保存された明るさを元に設定
                                        if(pageResId == R.xml.setting_comic_top || pageResId == R.xml.setting_viewer_epub_fixedlayout_top || pageResId == R.xml.setting_viewer_omf_advanced_top || pageResId == R.xml.setting_viewer_pdf_top){
                                            valueFromPerf = (Integer) preferenceManager.getPreferenceValue(R.string.setting_key_comic_brightness);
                                        } else {
                                            valueFromPerf = (Integer) preferenceManager.getPreferenceValue(R.string.setting_key_novel_brightness);
                                        }
                                        lp.screenBrightness = valueFromPerf / 100.0f;
                                        if(lp.screenBrightness <= 0.0f){
                                            lp.screenBrightness = 0.01f;
                                        }

                                        // バーを有効にする
                                        ((SeekBar)findViewById(R.id.setting_seekbar)).setEnabled(true);
                                    }

                                    // The change takes effect on the window at once, and the state
                                    // is saved, which also notifies a ReaderActivity caller.
                                    window.setAttributes(lp);

                                    saveValue(checkedState);
                                    break;

                                default:
                                    break;
                            }
                        }
                    });
                }
            }
            return rangePreviewView;
        }

        @Override
        public void commitValue(){
            // Saves the last clicked state for every key; the brightness key, already saved on
            // click, is saved again.
            if(checkedState != -1){
                saveValue(checkedState);
            }
        }

        @Override
        public boolean isSelectable() {
            return false;
        }
    }

    /**
     * The ordinals give the row order of the font list on setting_viewer_top; NONE is the fallback
     * for a position with no match.
     */
    enum NovelFont {
    	MINCHO_OR_ASCONTENT, GOTHIC, NONE
    };
    
	/**
	 * The ordinals give the row order of the EPUB novel font list, with ASCONTENT first; NONE is
	 * the fallback.
	 */
	enum EpubNovelFont { 
    	ASCONTENT, MINCHO, GOTHIC, NONE 
    };
    
	/**
	 * The ordinals give the row order of the XMDF novel font list, with MINCHO first; NONE is the
	 * fallback.
	 */
	enum XmdfNovelFont { 
    	MINCHO, GOTHIC, NONE 
    };
}

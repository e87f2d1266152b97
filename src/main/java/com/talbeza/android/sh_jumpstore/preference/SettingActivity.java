/*
 * Builds a settings screen from XML preference resources and shows it inside this activity.
 * onCreate walks the XML and turns each tag into a PublisPreference subclass, nesting rows under
 * PreferenceScreen entries so that each screen feeds its own list adapter. Screens are shown by
 * swapping views in one FrameLayout and keeping them on viewStack, and the back key pops that
 * stack. Rows can carry attached processes: some run once while the row is built, some run on
 * click, and some watch the account manager for changes. The takeover rows go through a Google
 * account chooser and then through onActivityResult.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.TakeoverManager;
import com.talbeza.android.sh_jumpstore.firebase.PublusFirebaseMessagingService;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.takeover.model.TakeoverInfoData;
import com.talbeza.android.sh_jumpstore.takeover.model.TakeoverPostStoreServerResult;
import com.talbeza.android.widget.SizeChangeCatchableLinearLayout;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.DriveScopes;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * contentView only ever holds the top entry of viewStack, because pushView removes the previous
 * top before it adds the new view.
 */
public class SettingActivity extends CustomActivity {
    /**
     * 設定を表示するレイアウト
     */
    public FrameLayout contentView = null;
    /**
     * 設定項目の最上位にある、PublisPreferenceScreenクラスのインスタンス
     */
    public PublisPreferenceScreen topPreference = null;

    /**
     * 各画面を示すViewをスタック
     */
    public ArrayList<View> viewStack = null;
    /**
     * Fetched from the application at the end of onCreate. The lifecycle methods below call it
     * without a null check.
     */
    public NetworkConnection appNetworkConnection = null;
    /** 課金処理マネージャー */
    public MGPurchaseContentsManager purchaseManager;
    /** インストール済みコンテンツ一覧の同期処理を行うマネージャ */
    public SyncManager syncManager;
    /** 引き継ぎの行が開く画面の requestCode: Googleアカウントの選択、引き継ぎコードの一覧 */
    private static final int REQUEST_TAKEOVER_ACCOUNT = 1;
    private static final int REQUEST_TAKEOVER_CODE = 2;
    /** Googleアカウントの選択を待っている引き継ぎの行 */
    public PublisPreference takeoverPreference = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity builds the whole preference tree in one pass, shows the root screen, and
        // only then picks up the shared managers. If showView throws, the manager fields stay
        // null.
        super.onCreate(savedInstanceState);

        disableStorageCheck();

        viewStack = new ArrayList<View>();

        //各画面を表示するFrameLayoutを作る
        contentView = new FrameLayout(this);

        Intent intent = getIntent();
        // A row built by launchIntent whose data attribute is a resource reference puts that id
        // under this same "data" extra. An activity started that way can therefore open a sub-tree
        // from another XML file instead of R.xml.preference.
        int rootXmlId = intent.getIntExtra("data", R.xml.preference);
        //XmlPullParserを取得
        XmlResourceParser parser = getResources().getXml(rootXmlId);
        //PublisPreferenceScreenのStackを作成
        ArrayList<PublisPreferenceScreen> prefScreenStack = new ArrayList<PublisPreferenceScreen>();
        PublisPreferenceScreen topPrefScreen = null;
        try {
            //XmlResourceParserは開始宣言無しで解析を始める
            int event = parser.next();

            // prefScreenStack mirrors the PreferenceScreen tags that are open, and topPrefScreen
            // is the screen that new rows are added to. A plain Preference tag reads its own
            // process children inside createPreference, so this loop never sees those tags.
            while (event != XmlPullParser.END_DOCUMENT) {
                String tagName = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    //PublisPreference(派生クラス)に変換
                    PublisPreference pref = createPreference(parser);

                    //PublisPreferenceScreenの場合は階層構造を復元しないといけない
                    if (tagName.equals("PreferenceScreen")) {
                        // The cast holds because createPreference maps the tag "PreferenceScreen"
                        // to PublisPreferenceScreen.
                        PublisPreferenceScreen prefScreen = (PublisPreferenceScreen) pref;
                        prefScreenStack.add(prefScreen);

                        //SubScreenであればAddする(TopScreenであれば最上位のScreenなのでAddされない)
                        if (topPrefScreen != null)
                            topPrefScreen.addPreference(pref);
                        // Example: root screen A contains screen B. Opening B pushes B as well, so
                        // the stack is [A, B], B becomes a row of A, and the following rows go
                        // into B.
                        topPrefScreen = prefScreen;
                    } else if (topPrefScreen != null) {
                        //アカウント登録済みの場合、引き継ぎ項目は追加しない
                        if (pref.getKeyResId() != R.string.setting_key_takeover
                                || ((PBApplication) getApplication()).getAccountManager().getAccount() == null) {
                            //現在のScreenにAddする
                            topPrefScreen.addPreference(pref);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // Example: at the end tag of B the stack [A, B] becomes [A] and A is current
                    // again. At the end tag of A the stack is empty, so topPrefScreen keeps
                    // pointing at A, which is the root.
                    if (tagName.equals("PreferenceScreen")) {
                        //PreferenceScreenであれば一つ上のScreenと入れ替える
                        prefScreenStack.remove(prefScreenStack.size() - 1);
                        int size = prefScreenStack.size();
                        if (size > 0)
                            topPrefScreen = prefScreenStack.get(size - 1);
                    }
                }

                //次のイベントを取得
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            // A parse failure, or an unknown tag (createPreference throws IOException for it),
            // stops the walk here. Whichever screen is current at that point is used below.
            Log.w("PUBLIS", "SettingActivity:XmlPullParserException :" + e.getMessage());
        } catch (IOException e) {
            Log.w("PUBLIS", "SettingActivity:IOException :" + e.getMessage());
        }

        // An empty or unparsable resource leaves this null, and the activity then fails with the
        // exception below instead of showing an empty screen.
        topPreference = topPrefScreen;
        if (topPreference == null)
            throw new NullPointerException("mTopPreference is null.");
        //最初のViewを表示する。2回目以降はPreferenceScreenでonClickを呼んだときに表示するので
        //最初の１回だけは手で表示しないといけない
        setContentView(contentView);
        // setContentView must come before showView. showView pushes the first view into
        // contentView, and later screens are pushed from PreferenceScreen.onClick.
        topPreference.showView();

        // These shared managers are paused and resumed by onPause, onResume and onStart, which run
        // after onCreate.
        PBApplication application = (PBApplication) getApplication();
        this.purchaseManager = application.getPurchaseContentsManager();
        this.appNetworkConnection = application.getNetworkConnection();
        this.syncManager = application.getSyncManager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing the root cascades through every row and sub-screen, and it removes this
        // activity's screens from the account manager's observer list.
        topPreference.release();
        topPreference = null;
    }

    /**
     * バックキーの処理を行う。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only when at least two views are stacked does the activity handle back itself by
            // returning to the previous screen. With just the root view, the key goes to the
            // superclass.
            if (viewStack.size() >= 2) {
                View backView = null;
                View currentView = null;
                int index = viewStack.size();
                if (index > 1) {
                    if (index >= 2) {
                        backView = viewStack.get(index - 2);
                    }
                    currentView = viewStack.get(index - 1);
                    boolean needsBackKey = false;
                    // A purchase history view may need to consume back internally, for example to
                    // leave a nested state, before the settings stack is popped.
                    if (currentView instanceof PurchaseHistoryView) {
                        needsBackKey = ((PurchaseHistoryView) currentView).needsBackKey();
                    }
                    if (needsBackKey) {
                        ((PurchaseHistoryView) currentView).onBackKey();
                    } else {
                        // The top view is removed from contentView and the one below is re-added,
                        // and only then is the top popped from viewStack.
                        swapViews(currentView, backView);
                        viewStack.remove(currentView);
                    }
                }
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 各Viewのインスタンスの入れ替えを行い、Viewを切り替える
     *
     * @param currentView
     *            削除されるView (nullの場合は何もRemoveしない)
     * @param titleView
     *            追加されるView (nullの場合は何もAddしない)
     */
    public final void swapViews(View currentView, View titleView) {
        // Either argument may be null. pushView passes a null currentView when the stack is empty,
        // which is how the first screen gets added.
        if (currentView != null) {
            contentView.removeView(currentView);
        }
        if (titleView != null) {
            contentView.addView(titleView);
        }
    }

    /**
     * Example: with the stack [root], pushing sub removes root from contentView, adds sub, and
     * leaves the stack as [root, sub]. The earlier views stay in viewStack, so back can restore
     * them.
     */
    public static void pushView(SettingActivity settingActivity, View newView) {
        View currentView = null;
        int stackSize = settingActivity.viewStack.size();
        if (0 < stackSize) {
            currentView = settingActivity.viewStack.get(stackSize - 1);
        }
        // 入れ替える
        settingActivity.swapViews(currentView, newView);

        //スタックにプッシュ
        settingActivity.viewStack.add(newView);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Purchases, sync and the network connection are paused while this screen is hidden. The
        // notification settings are saved only when the activity is actually finishing, not on
        // every pause.
        purchaseManager.pause();
        syncManager.pauseSync();
        appNetworkConnection.suspendConnection();

        //通知設定の保存
        if (isFinishing())
            PublusFirebaseMessagingService.saveNotificationSettings(this);
    }

    @Override
    public void onResume() {
        //最前面がPurchaseHistoryViewの場合は一時停止させる
        View view = this.contentView.getChildAt(this.contentView.getChildCount() - 1);
        // Looks at the last child of contentView, which is the visible screen. A purchase history
        // view there is told to pause before the managers resume.
        if (view instanceof PurchaseHistoryView)
            ((PurchaseHistoryView) view).onPause();

        super.onResume();
        purchaseManager.setCurrentContentsInfo(null);
        purchaseManager.resume();
        appNetworkConnection.resumeConnection();
        syncManager.resumeSync();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The connectivity receiver is registered on each start. purchaseManager.resume() is also
        // called again in onResume.
        appNetworkConnection.registerConnectivityReceiver();
        purchaseManager.resume();
    }

    @Override
    public void onStop() {
        //最前面がPurchaseHistoryViewの場合は一時停止させる
        View view = this.contentView.getChildAt(this.contentView.getChildCount() - 1);
        if (view instanceof PurchaseHistoryView)
            ((PurchaseHistoryView) view).onPause();

        super.onStop();
    }

    /**
     * 選ばれたGoogleアカウントで待っていた引き継ぎの行を続け、引き継ぎコードの一覧で選ばれたコードを送信する。
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser or list, or a result without data, leaves the takeover row waiting.
        // Clicking the row again starts the flow over.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        TakeoverManager takeoverManager = ((PBApplication) getApplication()).getTakeoverManager();
        // takeoverPreference is set only by hasTakeoverAccount, so this branch runs only for a
        // chooser that this screen opened.
        if (requestCode == REQUEST_TAKEOVER_ACCOUNT && takeoverPreference != null) {
            takeoverManager.setAccountName(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            // Replays the row's click processes. Now that an account name is stored,
            // hasTakeoverAccount returns true and the row goes on to its real action.
            takeoverPreference.onClick(null);
        } else if (requestCode == REQUEST_TAKEOVER_CODE) {
            takeoverManager.postTakeoverCode(new TakeoverManager.PostTakeoverCodeListener() {
                @Override
                public void onPostTakeoverCode(TakeoverManager.PostTakeoverCodeResult result, TakeoverPostStoreServerResult storeServerResult) {
                    // A status code of 0 means the account has moved. The cached coin data and the
                    // owned contents are stale, so both are fetched again before the success
                    // message is shown.
                    if (storeServerResult != null && storeServerResult.statusCode == 0) {
                        // アカウントが移ったので、コインと所有コンテンツを取り直す
                        ((PBApplication) getApplication()).getCoinManager().resetCoinInfoCache();
                        purchaseManager.updateContentsList(null, false);
                        showTakeoverMessage(getString(R.string.setting_takeover_completed));
                    } else if (storeServerResult != null && storeServerResult.message != null) {
                        showTakeoverMessage(storeServerResult.message);
                    } else {
                        // With no server result to show, the message depends on the listener
                        // result: offline gets its own text, and every other failure gets the
                        // generic cannot-connect text.
                        showTakeoverMessage(getString(result == TakeoverManager.PostTakeoverCodeResult.NETWORK_OFFLINE
                                ? R.string.setting_takeover_error_network_offline : R.string.accountauth_error_cant_connect));
                    }
                }
            }, data.getStringExtra("takeoverCode"));
        }
    }

    /**
     * 引き継ぎに使うGoogleアカウントが選ばれていれば true を返す。未選択なら Google Drive の資格情報の
     * アカウント選択画面を開き、選ばれた後で行の処理をもう一度行う。
     */
    public final boolean hasTakeoverAccount(PublisPreference view) {
        // Returns true straight away once an account name has been stored. Otherwise it starts the
        // chooser and returns false, and the caller must stop for now.
        if (((PBApplication) getApplication()).getTakeoverManager().getAccountName() != null) {
            return true;
        }
        // Remembered so that onActivityResult can replay this row's click after the account has
        // been chosen.
        takeoverPreference = view;
        startActivityForResult(GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE))
                .newChooseAccountIntent(), REQUEST_TAKEOVER_ACCOUNT);
        return false;
    }

    public final void showTakeoverMessage(String message) {
        MGDialogManager.showCancelableMessageDialog(this, message, getString(R.string.dialog_ok), true, null);
    }

    @Override
    public void finishActivity() {
        //finishActivityは不要
    }

    /**
     * XMLのタグからPublisPreference(派生クラス)を生成する。
     * <p>
     * PublisPreferenceの場合は、子要素の"process"タグから処理を登録する。
     * </p>
     *
     * @param parser
     * @return
     * @throws IOException 対応するクラスがない場合
     */
    public final PublisPreference createPreference(XmlResourceParser parser) throws IOException {
        AttributeSet attrs = Xml.asAttributeSet(parser);
        // The tag name is mapped to a class by prefixing "Publis". For example,
        // "CheckBoxPreference" becomes "PublisCheckBoxPreference", which builds
        // PublisPreferenceCheckBox. Any other tag leaves preference null and ends in IOException.
        String className = "Publis" + parser.getName();
        PublisPreference preference;
        if (className.equals("PublisPreferenceScreen")) {
            preference = new PublisPreferenceScreen(this, attrs);
        } else if (className.equals("PublisPreference")) {
            preference = new PublisPreference(this, attrs);
            try {
                // Only a plain Preference reads its children here. It consumes each <process>
                // child and stops at its own end tag, so the caller's loop resumes after the whole
                // element.
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    while (true) {
                        int event = parser.next();
                        String childName = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            if (childName.equals("process")) {
                                // The process kind comes from the android:process attribute of the
                                // <process> child, for example "intent" or "observeaccount". A tag
                                // without that attribute fails with Resources.NotFoundException.
                                String processName = obtainStyledAttributes(Xml.asAttributeSet(parser),
                                        new int[]{android.R.attr.process}).getString(0);
                                if (processName == null) {
                                    throw new Resources.NotFoundException("SettingActivity:\"process\"tag must have \"process\" attribute");
                                }
                                PublisPreferenceProcessInterface process;
                                if (processName.equals("intent")) {
                                    process = new launchIntent(this, Xml.asAttributeSet(parser));
                                } else if (processName.equals("initializeSetting")) {
                                    process = new initializeSetting(this, Xml.asAttributeSet(parser));
                                } else if (processName.equals("takeovercode")) {
                                    process = new issueTakeoverCode(this, Xml.asAttributeSet(parser));
                                } else if (processName.equals("get_version_number")) {
                                    process = new getVersionNumber(this, Xml.asAttributeSet(parser));
                                } else if (processName.equals("checkaccountavailable")) {
                                    process = new checkAccountAvailable(this, Xml.asAttributeSet(parser));
                                } else {
                                    // An unrecognised process name is logged and skipped, and the
                                    // row is still built without it.
                                    if (!processName.equals("observeaccount")) {
                                        Log.w("PUBLIS",
                                                "SettingActivity:createPreferenceData() Invalid \"process\" attribute found");
                                        continue;
                                    }
                                    process = new observeAccount(this, Xml.asAttributeSet(parser));
                                }
                                // Pre-processes run at this point, while the XML is still being
                                // read, so they can change the title or the enabled state before
                                // the row is added to its screen.
                                preference.addProcess(process);
                            }
                            continue;
                        }
                        //自分自身の終了タグで抜ける
                        if (event == XmlPullParser.END_TAG && tagName.equals(parser.getName())) {
                            // The parser is left on this element's end tag. The next() call in
                            // onCreate then moves past it.
                            break;
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                logException(e);
            } catch (IOException e) {
                logException(e);
            }
        } else if (className.equals("PublisPreferenceCategory")) {
            preference = new PublisPreferenceCategory(this, attrs);
        } else if (className.equals("PublisCheckBoxPreference")) {
            preference = new PublisPreferenceCheckBox(this, attrs);
        } else if (className.equals("PublisPurchaseHistoryScreen")) {
            preference = new PublisPurchaseHistoryScreen(this, attrs);
        } else {
            preference = null;
        }
        if (preference == null) {
            throw new IOException("SettingActivity:Can't create" + className);
        }
        return preference;
    }

    /**
     * 指定アトリビュートのandroid.R.attr.dataの値を読み出す。
     *
     * @param context
     * @param attrs
     */
    public final String readDataAttribute(Context context, AttributeSet attrs) {
        // Returns null when the attribute is absent. Callers treat a null key as "enable exactly
        // when signed in".
        String data = null;

        int[] set = new int[1];
        set[0] = android.R.attr.data;

        TypedArray a = context.obtainStyledAttributes(attrs, set);
        for (int i = 0, size = a.getIndexCount(); i < size; i++) {
            int at = a.getIndex(i);

            // getIndex returns a position in the set array, not an attribute id, so 0 here stands
            // for android.R.attr.data.
            switch (at) {
                case 0: {
                    data = a.getString(at);
                    break;
                }
            }
        }

        return data;
    }

    /**
     * With a null enabledType, the row's enabled state simply follows the flag. Otherwise the flag
     * means signed in, and only "disable_if_signin" (when signed in) or "disable_if_signout" (when
     * signed out) turns the row off; any other type enables it. Example: "disable_if_signout" with
     * false gives a disabled row.
     */
    public final void setPreferenceEnabled(PublisPreference prefData,
                                      String enabledType, Boolean enabled) {
        if (enabledType == null) {
            prefData.setEnabled(enabled.booleanValue());
        } else {
            boolean isSignedIn = enabled.booleanValue();
            if (isSignedIn) {
                if (enabledType.equals("disable_if_signin")) {
                    prefData.setEnabled(false);
                } else {
                    prefData.setEnabled(true);
                }
            } else {
                if (enabledType.equals("disable_if_signout")) {
                    prefData.setEnabled(false);
                } else {
                    prefData.setEnabled(true);
                }
            }
        }
    }

    /**
     * 例外が発生した際、Error Logに表示し、Stack Traceを出力する。
     *
     * @param e
     */
    public final void logException(Exception e) {
        // A null exception is ignored. A null message is logged as an empty string.
        if (e != null) {
            String message = e.getMessage();
            Log.e("PUBLIS", "SettingActivity:" + e.getClass().getName() + ":"
                    + (message == null ? "" : message));
            e.printStackTrace();
        }
    }

    //==========================================================================================================
    //以下には、PublisPrefenceクラスとXML内で記述可能な項目を列挙する。
    //==========================================================================================================
    private interface PublisPreferenceProcessInterface {
        /**
         * 値を加工する。
         *
         * @param view
         */
        boolean apply(PublisPreference view, Object value);

        /**
         * アプリケーション内で定義された処理のタイプを返す。
         * <p>
         * 1: 前処理 2: OnClick 3: 監視
         * </p>
         *
         * @return
         */
        int getType();
    }

    /**
     * 画面の生成時に1回だけ呼び出される処理。
     */
    private abstract class PreProcess implements
            PublisPreferenceProcessInterface {

        @Override
        public int getType() {
            // Type 1 is never stored: addProcess applies it once, straight away.
            return 1;
        }
    }

    /**
     * 画面のOnClick時に発生する処理。
     */
    private abstract class OnClickProcess implements
            PublisPreferenceProcessInterface {

        @Override
        public int getType() {
            // Type 2 is run by onClick through runProcessesOfType(2).
            return 2;
        }
    }

    /**
     * 画面が存在している間にDelegateを監視する処理
     */
    private abstract class ObserveProcess implements
            PublisPreferenceProcessInterface {

        @Override
        public int getType() {
            // Type 3 processes run only from PublisPreferenceScreen.update when an Observable they
            // watch changes.
            return 3;
        }

        /**
         * Compared with the notifying Observable's exact runtime class, so a subclass instance
         * does not match.
         */
        public abstract Class<?> getObservedClass();
    }

    /**
     * Preference毎に実行された処理を記述して持つクラス
     */
    private class PublisPreference {
        public Context context = null;
        public String title = null;
        public ArrayList<PublisPreferenceProcessInterface> processes = new ArrayList<PublisPreferenceProcessInterface>();

        /**
         * Stays 0 when the XML gives no android:key. The takeover check and the checkbox storage
         * both use this id.
         */
        public int keyResId;

        //背景のリソースID
        public int backgroundResId = 0;

        //そのPreferenceが有効か無効か
        public boolean enabled = true;
        /**
         * Subclasses overwrite this in their constructors. The adapter uses it as the view type,
         * so it must stay within 0 to 3.
         */
        public int viewType = 0;

        /**
         * Reads android:title and android:key from the tag. Missing attributes leave title null
         * and keyResId 0.
         */
        public PublisPreference(Context context, AttributeSet attrs) {
            this.context = context;
            int[] set = new int[2];
            set[0] = android.R.attr.title;
            set[1] = android.R.attr.key;

            TypedArray a = context.obtainStyledAttributes(attrs, set);
            for (int i = 0, size = a.getIndexCount(); i < size; i++) {
                int at = a.getIndex(i);

                switch (at) {
                    case 0: {
                        //そのコントローラーが表示するタイトルのString
                        title = a.getString(at);
                        break;
                    }
                    case 1: {
                        //keyを表すResouce値
                        keyResId = a.getResourceId(at, 0);
                        break;
                    }
                }
            }
        }

        public void setTitle(String newTitle) {
            title = newTitle;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * PreferenceValueを表すKeyStringのResourceID
         *
         * @return
         */
        public int getKeyResId() {
            return keyResId;
        }

        public int getProcessCount() {
            return processes.size();
        }

        /**
         * 表示するタイトルのString
         *
         * @return
         */
        public String getTitle() {
            return title;
        }

        /**
         * ListViewに表示するViewを生成する。
         */
        public View createView() {
            // A backgroundResId of 0 keeps the layout's own background.
            View layout = inflateLayout(R.layout.setting_preference);

            if(backgroundResId > 0)
                layout.setBackgroundResource(backgroundResId);

            return layout;
        }

        /**
         * Viewの種類による識別用ID
         *
         * @return PublisPreferenceScreen => 0 / PublisPreferenceCategory => 1 /
         *         PublisPreferenceCheckBox => 2 / PublisPurchaseHistoryScreen => 3
         */
        public int getViewType() {
            return viewType;
        }

        /**
         * このPreferenceData内で実行する処理を登録する。
         * <p>
         * ※ このメソッドで登録された前処理は、直後に前処理を実行する。
         * </p>
         *
         * @param process
         */
        public void addProcess(PublisPreferenceProcessInterface process) {
            // Pre-processes must extend PreProcess for this cast to hold. Click and observe
            // processes are kept in order for later runs.
            if (process.getType() == 1) {
                PreProcess castProcess = (PreProcess) process;
                castProcess.apply(this, null);
            } else
                processes.add(process);
        }

        /**
         * 指定のレイアウトを元にViewの構造を作成する。
         * <p>
         * ※ PublisPreferenceクラスのtitleメンバを使用して、title表示するレイアウトの場合は
         * 自動的に表示を行う。無効な項目はタイトルの色を変える。
         * </p>
         *
         * @param layoutId
         * @return
         */
        public View inflateLayout(int layoutId) {
            // The title is applied only when the layout has an R.id.pref_title view. Disabled rows
            // get the disabled colour, but no other state changes.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(layoutId, null);

            String title = getTitle();
            if (title != null) {
                TextView titleView = (TextView) view
                        .findViewById(R.id.pref_title);
                if (titleView != null) {
                    titleView.setText(title);
                    if (!isEnabled())
                        titleView.setTextColor(SettingActivity.this.getResources().getColor(R.color.setting_disable));
                }
            }

            return view;
        }

        /**
         * Processes of the given type run in the order they were added, and any return value from
         * apply is ignored.
         */
        public void runProcessesOfType(int processTypeId) {
            int size = processes.size();
            for (int i = 0; i < size; i++) {
                PublisPreferenceProcessInterface process = processes.get(i);
                if (process.getType() == processTypeId)
                    process.apply(this, null);
            }
        }

        public PublisPreferenceProcessInterface getProcess(int index) {
            return processes.get(index);
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * 登録された処理を解除する
         */
        public void release() {
            // After release the process list is null, so getProcessCount and onClick must not be
            // called on this row again.
            processes.clear();
            processes = null;
        }

        /**
         * PreferenceがClickされた時の処理
         */
        public void onClick(View view) {
            // The view argument is not used here, which is why onActivityResult can replay a click
            // with null.
            runProcessesOfType(2);
        }
    }

    /**
     * カテゴリー名Preferenceを表すレイアウトに変換するクラス
     */
    private class PublisPreferenceCategory extends PublisPreference {

        public PublisPreferenceCategory(Context context, AttributeSet attrs) {
            super(context, attrs);

            // The adapter reports categories as disabled, so their rows never reach onItemClick.
            viewType = 1;
        }

        @Override
        public View createView() {
            return inflateLayout(R.layout.setting_preference_category);
        }
    }

    /**
     * チェックボックス付きのPreferenceを表すレイアウトに変換するクラス
     */
    private class PublisPreferenceCheckBox extends PublisPreference {

        public PublisPreferenceCheckBox(Context context, AttributeSet attrs) {
            super(context, attrs);

            viewType = 2;
        }

        @Override
        public void onClick(View view) {
            // Uses the row view from onItemClick to find the box. The new state is stored as 1 for
            // checked and 0 for unchecked, then saved immediately. Example: a checked box becomes
            // unchecked, and 0 is stored under its key.
            CheckBox checkBox = (CheckBox) view
                    .findViewById(R.id.preference_checkbox);
            if (checkBox == null)
                return;

            //チェックON/OFFの切り替え
            if (checkBox.isChecked()) {
                checkBox.setChecked(false);
                PublisPreferenceManager.getInstance().setPreferenceValue(getKeyResId(), 0);
            } else {
                checkBox.setChecked(true);
                PublisPreferenceManager.getInstance().setPreferenceValue(getKeyResId(), 1);
            }
            PublisPreferenceManager.getInstance().save();
        }

        @Override
        public View createView() {
            View layout = inflateLayout(R.layout.setting_preference);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //チェックボックスの追加
            ViewGroup widgetFrame = (ViewGroup) layout.findViewById(R.id.pref_widget_frame);
            if (widgetFrame != null) {
                inflater.inflate(R.layout.setting_preference_checkbox, widgetFrame);
            }

            //Viewにチェック状態の設定
            CheckBox checkBox = (CheckBox) layout
                    .findViewById(R.id.preference_checkbox);
            // Turning off clicks on the box itself lets the whole row's item click reach onClick,
            // which does the toggle.
            checkBox.setClickable(false); //チェック状態のトグルはonClickで行う
            // The stored value is expected to be an Integer. Only 1 shows as checked.
            int checkNum = ((Integer) PublisPreferenceManager.getInstance().getPreferenceValue(getKeyResId())).intValue();
            checkBox.setChecked(checkNum == 1);

            return layout;
        }
    }

    /**
     * 下位の設定画面を表すレイアウトに変換するクラス
     */
    protected class PublisPreferenceScreen extends PublisPreference implements
            AdapterView.OnItemClickListener, Observer {
        /**
         * Every Observable this screen has registered with, kept so that release can unregister
         * from each one.
         */
        public ArrayList<Observable> observables;
        /**
         * Created on the thread that builds the screen, which is the one running onCreate, so
         * update can hand its work to that thread.
         */
        public Handler handler = new Handler();
        public final PublisPreferenceListAdapter adapter;

        /**
         * Each screen owns its own adapter, which addPreference fills while the XML is being
         * parsed.
         */
        public PublisPreferenceScreen(Context context, AttributeSet attrs) {
            super(context, attrs);
            adapter = new PublisPreferenceListAdapter(context);
            observables = new ArrayList<Observable>();

            viewType = 0;
        }

        @Override
        public View createView() {
            // Adds a navigation arrow to the widget frame when the layout has one.
            View view = inflateLayout(R.layout.setting_preference);

            //矢印を表示する
            LinearLayout widgetFrame = (LinearLayout) view.findViewById(R.id.pref_widget_frame);
            if (widgetFrame != null) {
                ImageView arrowView = new ImageView(context);
                arrowView.setBackgroundResource(R.drawable.productslist_arrow);
                widgetFrame.addView(arrowView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }

            return view;
        }

        public BaseAdapter getAdapter() {
            return adapter;
        }

        /**
         * 指定のPreferenceグループを表すViewを表示する。
         */
        public boolean showView() {
            // Builds a fresh screen layout on every call, with a title and a ListView over this
            // screen's adapter, and pushes it. Clicking the same row twice therefore stacks two
            // views.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            SizeChangeCatchableLinearLayout response = (SizeChangeCatchableLinearLayout) inflater
                    .inflate(R.layout.setting_preference_screen, null);
            if (response == null)
                return false;

            //LayoutにTitleを登録する
            TextView titleView = (TextView) response
                    .findViewById(android.R.id.title);
            if (titleView != null) {
                titleView.setText(getTitle());
            }

            //Layoutのリソースの取り出し
            FrameLayout contentsView = (FrameLayout) response
                    .findViewById(R.id.setting_preference_contents);
            if (contentsView == null)
                throw new RuntimeException(
                        "PublisPreferenceScreen : showView() "
                                + "couldn't find \"setting_preference_contents\"");

            // View層にListViewをInflateする
            ListView listView = (ListView) inflater.inflate(
                    R.layout.setting_listview, null);
            if (listView == null)
                throw new RuntimeException(
                        "PublisPreferenceScreen : showView() "
                                + "couldn't inflate \"setting_listview\"");

            //ListViewのDividerを表示しないに変更
            listView.setDivider(null);
            // The ListView is placed inside the contents frame of the inflated screen layout, not
            // directly in contentView.
            contentsView.addView(listView);

            // リスナーを設定
            listView.setOnItemClickListener(this);
            listView.setAdapter(getAdapter());

            //リモコン対応(上下移動が反応するようにする)
            contentsView.setFocusable(true);
            contentsView.setFocusableInTouchMode(true);
            //リモコン対応(リモコンに対するフォーカス対象がListViewにする)
            contentsView.requestFocus();

            //Stackに登録して、このViewを表示する。
            SettingActivity.pushView(SettingActivity.this, response);

            // Returns false only when inflation yields null. The other lookup failures throw
            // instead.
            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The adapter's items are all PublisPreference, and the row view is passed so the
            // checkbox row can find its box.
            Object object = parent.getItemAtPosition(position);
            ((PublisPreference) object).onClick(view);
        }

        @Override
        public void update(final Observable observable, final Object data) {
            // Observer callbacks can arrive on any thread, so the work is posted to the handler.
            // Once the activity is finishing, the update is dropped.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (SettingActivity.this.isFinishing()) {
                        return;
                    }

                    int itemCount = adapter.getCount();
                    boolean dataChanged = false;
                    for (int i = 0; i < itemCount; i++) {
                        PublisPreference settingPreference = adapter.getItem(i);
                        int processCount = settingPreference.getProcessCount();
                        for (int j = 0; j < processCount; j++) {
                            PublisPreferenceProcessInterface process = settingPreference.getProcess(j);
                            if (process.getType() != 3)
                                continue;
                            ObserveProcess observeProcess = (ObserveProcess) process;
                            // For each item, only the type 3 processes whose observed class
                            // matches the notifier are given the notification data.
                            if (observeProcess.getObservedClass() == observable.getClass()) {
                                //apply()で表示内容が変わった場合は再描画する
                                if (process.apply(settingPreference, data)) {
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                    // The list is redrawn only if at least one process reported a change.
                    // observeAccount reports true for any Integer value, even one it ignores.
                    if (dataChanged) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        /**
         * ListViewにPublisPreferenceDataを追加する。
         *
         * @param preference
         */
        public void addPreference(PublisPreference preference) {
            // When a row carries an account-observing process, this screen registers itself with
            // the application's account manager, once for each such process. Rows are never added
            // twice by the code shown.
            adapter.addItem(preference);

            //サービスへの状態監視対象の登録(今の所、状態監視対象はMGAccountManager: Observableのみ)
            int processCount = preference.getProcessCount();
            for (int i = 0; i < processCount; i++) {
                PublisPreferenceProcessInterface process = preference.getProcess(i);
                if (process.getType() != 3) {
                    continue;
                }
                ObserveProcess observeProcess = (ObserveProcess) process;
                // MGAccountManager is the only observed class handled here. An observe process
                // naming another class would never be registered.
                if (observeProcess.getObservedClass() == MGAccountManager.class) {
                    MGAccountManager accountManager = ((PBApplication) ((SettingActivity)context).getApplication()).getAccountManager();
                    observables.add(accountManager);
                    accountManager.addObserver(this);
                }
            }
        }

        @Override
        public void onClick(View view) {
            showView();
        }

        @Override
        public void release() {
            //状態監視解除
            int observableCount = observables.size();
            // Observers are removed before anything is nulled, so later notifications no longer
            // reach this screen.
            for (int i = 0; i < observableCount; i++) {
                Observable observable = observables.get(i);
                observable.deleteObserver(this);
            }
            observables = null;

            //各項目に状態監視解除・その他処理
            int itemCount = adapter.getCount();
            // Every row is released, including sub-screens, which unregisters their observers as
            // well.
            for (int i = 0; i < itemCount; i++) {
                PublisPreference settingPreference = adapter.getItem(i);
                settingPreference.release();
            }

            //Handlerは解除
            handler = null;
            // Clears this screen's own process list last.
            super.release();
        }
    }

    /**
     * 購入・ダウンロード履歴の画面を表すレイアウトに変換するクラス
     */
    private class PublisPurchaseHistoryScreen extends PublisPreference {

        public PublisPurchaseHistoryScreen(Context context, AttributeSet attrs) {
            super(context, attrs);

            viewType = 3;
        }

        @Override
        public void onClick(View view) {
            // Builds a new history view on every click and hands it the application's managers. It
            // is pushed like a screen, and the back key pops it unless the view asks to handle
            // back itself.
            PurchaseHistoryView historyView = new PurchaseHistoryView(context);
            PBApplication application = (PBApplication) getApplication();
            historyView.setManagers(application.getPurchaseContentsManager(), application.getDatabaseManager(),
                    application.getFileManager(), application.getDownloadServiceManager(),
                    application.getSyncManager(), application.getCoinManager());

            StoreViewBuilder.BuildViewInfo viewInfo = new StoreViewBuilder.BuildViewInfo(context, application.getDownloadManager(),
                    application.getFileManager(), application.getDatabaseManager(),
                    application.getPurchaseContentsManager(), application.getDownloadServiceManager(), application.getTaskManager(),
                    application.getNetworkConnection(), application.getAccountManager(), application.getSyncManager(), application.getCoinManager());
            historyView.setBuildViewInfo(viewInfo);

            SettingActivity.pushView(SettingActivity.this, historyView);
        }
    }

    //==========================================================================================================
    //以下には、PublisPrefenceクラスでも処理ができないような例外的な処理を行うクラスを列挙する。
    //==========================================================================================================
    /**
     * Intentを利用して別のアクティビティを起動する処理
     */
    private class launchIntent extends OnClickProcess {
        public Intent intent = null;

        /**
         * Maps attributes of the <process> tag onto an Intent. Here targetActivity is read but not
         * applied, and title goes only into an extra.
         */
        public launchIntent(Context context, AttributeSet attrs) {
            intent = new Intent();

            int[] set = new int[6];
            set[0] = android.R.attr.targetPackage;
            set[1] = android.R.attr.data;
            set[2] = android.R.attr.targetClass;
            set[3] = android.R.attr.title;
            set[4] = android.R.attr.targetActivity;
            set[5] = android.R.attr.action;

            TypedArray a = context.obtainStyledAttributes(attrs, set);
            for (int i = 0, size = a.getIndexCount(); i < size; i++) {
                int at = a.getIndex(i);
                // The raw string value is read for every index, and each case decides how to use
                // it.
                String str = a.getString(at);
                switch (at) {
                    case 0: {
                        intent.setPackage(str);
                        break;
                    }
                    case 1: {
                        // A resource reference is passed as an Integer extra, and anything else as
                        // the string. In both cases the string is also parsed into the intent's
                        // data Uri.
                        int resId = a.getResourceId(1, -1);
                        intent.putExtra("data",
                                resId > 0 ? (Serializable) Integer.valueOf(resId) : (Serializable) str);
                        intent.setData(Uri.parse(str));
                        break;
                    }
                    case 2: {
                        // The class name is applied only if a package was already set from
                        // targetPackage. Without one, the targetClass attribute has no effect.
                        String className = intent.getPackage();
                        if (className != null) {
                            intent.setClassName(className, str);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                        break;
                    }
                    case 3: {
                        intent.putExtra("title", str);
                        break;
                    }
                    case 5: {
                        intent.setAction(str);
                        break;
                    }
                }
            }
        }

        @Override
        public boolean apply(PublisPreference view, Object value) {
            //データ受け渡し
            intent.putExtra("Setting", Boolean.TRUE);

            // 引き継ぎコードの一覧は、Googleアカウントを選んだ後、選ばれたコードを受け取るために開く
            if (view.getKeyResId() == R.string.setting_key_takeover) {
                // The takeover row is started for a result so that onActivityResult can post the
                // chosen code. Without an account, the chooser opens first and this click is
                // replayed later.
                if (hasTakeoverAccount(view)) {
                    SettingActivity.this.startActivityForResult(intent, REQUEST_TAKEOVER_CODE);
                }
                return true;
            }
            SettingActivity.this.startActivity(intent);
            return true;
        }
    }

    /**
     * 設定を初期化する処理
     */
    private class initializeSetting extends OnClickProcess {
        public Context context = null;

        public initializeSetting(Context context, AttributeSet attrs) {
            this.context = context;
        }

        /**
         * Shows a confirmation dialog. Only the positive button writes anything.
         */
        @Override
        public boolean apply(PublisPreference view, Object value) {
            //ダイアログの表示
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.setting_initsetting_message);
            builder.setNegativeButton(R.string.setting_initsetting_no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //戻る
                            dialog.dismiss();
                        }
                    }
            );

            //初期化処理
            builder.setPositiveButton(R.string.setting_initsetting_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            PublisPreferenceManager prefManager = PublisPreferenceManager.getInstance();
                            // If there is no preference manager instance, the dialog just closes
                            // without a reset.
                            if (prefManager == null)
                                return;

                            prefManager.applyAllPreferences();
                            prefManager.save();
                            // The completion toast is posted 300 ms after saving rather than shown
                            // right away.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.setting_initsetting_completed, Toast.LENGTH_SHORT).show();
                                }
                            }, 300);
                        }
                    }
            );

            // The decision on which keys the dialog swallows is left to MGDialogManager.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return MGDialogManager.shouldConsumeKey(keyCode);
                }
            });

            AlertDialog alertDialog = builder.show();
            // Registers the dialog with MGDialogManager, together with its context.
            MGDialogManager.registerDialogContext(alertDialog, context);
            return true;
        }
    }

    /**
     * 本端末の引き継ぎコードを取得して Google Drive に保存し、結果を表示する処理
     */
    private class issueTakeoverCode extends OnClickProcess {
        public issueTakeoverCode(Context context, AttributeSet attrs) {
        }

        @Override
        public boolean apply(PublisPreference view, Object value) {
            // Returning true without doing anything lets the account chooser run. The click is
            // repeated through onActivityResult once an account is picked.
            if (!hasTakeoverAccount(view)) {
                return true;
            }
            ((PBApplication) getApplication()).getTakeoverManager().getTakeoverCode(new TakeoverManager.GetTakeoverCodeListener() {
                @Override
                public void onTakeoverCodeResult(TakeoverManager.GetTakeoverCodeResult result, TakeoverInfoData takeoverInfoData) {
                    // SUCCESS and ALREADY_RECEIVED both show the code's name. Each other listed
                    // result has its own message.
                    switch (result) {
                        case SUCCESS:
                        case ALREADY_RECEIVED:
                            showTakeoverMessage(getString(R.string.setting_takeover_code, takeoverInfoData.getName()));
                            break;
                        case NETWORK_OFFLINE:
                            showTakeoverMessage(getString(R.string.setting_takeover_error_network_offline));
                            break;
                        case NETWORK_ERROR:
                            showTakeoverMessage(getString(R.string.accountauth_error_cant_connect));
                            break;
                        case NOT_HAS_SELF_PERMISSION:
                            showTakeoverMessage(getString(R.string.setting_takeover_error_not_has_permission));
                            break;
                        case FAIL_TO_GET_ACCOUNT:
                            showTakeoverMessage(getString(R.string.setting_takeover_error_no_google_account));
                            break;
                        // Any result not listed above is shown as a failure to save to Drive.
                        default:
                            showTakeoverMessage(getString(R.string.setting_takeover_error_fail_to_save_drive));
                            break;
                    }
                }
            }, true);
            return true;
        }
    }

    /**
     * タイトルにバージョン番号を付加する処理
     */
    private class getVersionNumber extends PreProcess {
        public final String packageName;

        /**
         * Stores this app's own package name, so the version shown is the installed version of
         * this app.
         */
        public getVersionNumber(Context context, AttributeSet attrs) {
            packageName = context.getPackageName();
        }

        /**
         * 現在のバージョン番号を取得する
         */
        @Override
        public boolean apply(PublisPreference view, Object value) {
            PackageManager packageManager = SettingActivity.this.getPackageManager();
            PackageInfo packageInfo;
            try {
                packageInfo = packageManager.getPackageInfo(packageName,
                        PackageManager.GET_META_DATA);
                // Example: a title of "Version" becomes "Version", a space, then the package's
                // versionName. It runs once at parse time, as a pre-process.
                view.setTitle(String.format("%s %s", view.getTitle(),
                        packageInfo.versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return true;
        }
    }

    /**
     * Sets a row's enabled state once, at parse time, from whether an account is registered. The
     * optional data attribute chooses the rule used by setPreferenceEnabled.
     */
    private class checkAccountAvailable extends PreProcess {
        public String accountKey = null;

        public checkAccountAvailable(Context context, AttributeSet attrs) {
            accountKey = readDataAttribute(context, attrs);
        }

        /**
         * アカウントの登録状態に合わせて項目の有効・無効を設定する。
         */
        @Override
        public boolean apply(PublisPreference view, Object value) {
            PBApplication application = (PBApplication) getApplication();
            MGAccountManager accountManager = application.getAccountManager();
            // No account counts as signed out and passes false. Any account counts as signed in
            // and passes true.
            if (accountManager.getAccount() == null) {
                //未登録の場合、状態変化に合わせた処理を行う
                setPreferenceEnabled(view, accountKey, Boolean.valueOf(false));
            } else {
                //ログイン済みの場合、状態変化に合わせた処理を行う
                setPreferenceEnabled(view, accountKey, Boolean.valueOf(true));
            }
            return true;
        }
    }

    /**
     * Keeps a row's enabled state in step with later account changes. It uses the same
     * data-attribute rule as checkAccountAvailable.
     */
    private class observeAccount extends ObserveProcess {
        public String accountKey = null;

        public observeAccount(Context context, AttributeSet attrs) {
            accountKey = readDataAttribute(context, attrs);
        }

        @Override
        public Class<?> getObservedClass() {
            return MGAccountManager.class;
        }

        @Override
        public boolean apply(PublisPreference view, Object value) {
            // Notifications without an Integer payload are ignored and report no change.
            if (!(value instanceof Integer))
                return false;
            Integer integerValue = Integer.parseInt(value.toString());
            switch (integerValue.intValue()) {
                // Value 1 counts as signed in and value 2 as signed out. Other integers leave the
                // row as it is, but still report a change.
                case 1:
                    setPreferenceEnabled(view, accountKey, Boolean.valueOf(true));
                    break;
                case 2:
                    setPreferenceEnabled(view, accountKey, Boolean.valueOf(false));
                    break;
                default:
                    // Callback from unexpected condition.
                    break;
            }
            return true;
        }
    }

    /**
     * Holds one screen's rows in XML order and builds a new row view for each position.
     */
    private class PublisPreferenceListAdapter extends BaseAdapter {
        public final ArrayList<PublisPreference> items = new ArrayList<PublisPreference>();

        public PublisPreferenceListAdapter(Context context) {
        }

        public void addItem(PublisPreference preference) {
            items.add(preference);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public PublisPreference getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused: every call builds a new row view from the item.
            PublisPreference item = items.get(position);
            return item.createView();
        }

        @Override
        public int getItemViewType(int position) {
            PublisPreference item = items.get(position);
            return item.getViewType();
        }

        /**
         * Matches the four viewType values 0 to 3 that the PublisPreference subclasses set.
         */
        @Override
        public int getViewTypeCount() {
            return 4;
        }

        /**
         * Categories can never be selected. Every other row follows its own enabled flag, which
         * the account processes may change.
         */
        @Override
        public boolean isEnabled(int position) {
            PublisPreference item = items.get(position);
            if (item instanceof PublisPreferenceCategory) {
                // PublisPreferenceCategoryはクリックや選択を行えないようにする
                return false;
            }

            return item.isEnabled();
        }
    }
}

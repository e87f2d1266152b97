/*
 * Shows the search top screen: a header of category buttons placed above a bottom list view built
 * through StoreViewBuilder, with this screen as the listener for the list's item and "more"
 * clicks. While it is the visible screen with no child open, it keeps its ExtendUriAction in the
 * global UriAction extension list, so custom URIs open child screens on top of it. Registration is
 * removed when a child screen is opened, when the view is hidden or detached, and when it loses
 * focus; it is restored on focus gain or when the view becomes visible again. Category buttons
 * open list screens or a search view, while "more" links are turned into custom-scheme URIs and
 * passed to ExtensionSchemeUtils. Screen views, category choices, back key events and clicks are
 * reported to the analytics services.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.UriAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.aigent.AigentRecommendItem;
import com.talbeza.android.sh_jumpstore.aigent.AigentServerConnection;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.store.topscreen.StoreItem;
import com.talbeza.android.sh_jumpstore.store.topscreen.StoreTopAdapter;
import com.talbeza.android.sh_jumpstore.util.StringUtils;

import java.io.UnsupportedEncodingException;

/**
 * 新しい検索画面トップ
 */
public class NewSearchTop extends StoreSearchView
        implements View.OnClickListener
        , StoreTopAdapter.IListenerItem
{
    /**
     * Guards registerUriAction and unregisterUriAction so the extension is added to the global
     * list at most once and removed only if it was added.
     */
    public boolean    isUriActionRegistered = false;
    /**
     * Keeps the back key log to one entry per press; see dispatchKeyEvent.
     */
    public boolean        isBackKeyLogged = false;
    public StoreViewBuilder.BuildViewInfo buildInfo;
    public ExtendUriAction extendUriAction; //独自拡張 URI Action
    public ImplExtendActionInterfaceStoreScreenBaseView extendActionImpl;
    /**
     * Receives screen requests from extendActionImpl and opens the built screen as a child of this
     * view.
     */
    public final ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener extendActionListener = new ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener()
    {
        // ベースとなっているview(今現在、こいつ)のlistenerが呼ばれて画面遷移の場合
        @Override
        public boolean onScreenRequested(StoreConfig.StoreScreenType screenType, StoreViewBuilder.BuildViewInfo buildViewInfo)
        {
            StoreScreenBaseView screen = StoreViewBuilder.instance.buildView(screenType, buildViewInfo);

            // Registration is removed only when the child was really added; the request is still
            // reported as handled either way.
            if(addChildView(screen, true, null, false))
            {
                //URIActionの登録を解除
                unregisterUriAction();
            }
            return true;
        }

    };

    /**
     * Lets StoreViewBuilder create this screen for NEW_STORE_SEARCH_TOP_VIEW from a BuildViewInfo.
     */
    public static final StoreViewBuilder.ViewBuilder VIEW_BUILDER = new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            return new NewSearchTop(buildViewInfo);
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.NEW_STORE_SEARCH_TOP_VIEW;
        }
    };

    public NewSearchTop(StoreViewBuilder.BuildViewInfo buildInfo)   //コンストラクタ
    {
        super(buildInfo.getContext());
        this.buildInfo = buildInfo;

        // setManager runs first; the manager fields used below for the URI action and its handler
        // come after it.
        setManager(buildInfo.getDownloadManager(), buildInfo.getFileManager(), buildInfo.getDatabaseManager(), buildInfo.getPurchaseContentsManager(), buildInfo.getDownloadServiceManager(), buildInfo.getTaskManager(), buildInfo.getNetworkConnection(), buildInfo.getAccountManager(), buildInfo.getSyncManager(), buildInfo.getCoinManager());
        KarteConfig.action.trackView(context, "search", "検索画面");

        //独自拡張UriAction対応
        extendUriAction = new ExtendUriAction(context);
        extendUriAction.setManagers(purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, fileManager, accountManager, syncManager, coinManager);
        // The URI action is registered before the layout is built, so the screen can react to
        // custom URIs as soon as it is constructed.
        registerUriAction();

        setupLayout();  // 表示内容の設定
    }

    public final void unregisterUriAction()
    {
        // Calling this when not registered does nothing, so the many callers below may call it
        // freely.
        if(!isUriActionRegistered)
        {
            return;
        }

        UriAction.uriActionExtensions.remove(extendUriAction);
        isUriActionRegistered = false;
    }

    public final void registerUriAction()
    {
        if(isUriActionRegistered)
        {
            return;
        }

        // 初回のみ独自拡張actionの処理先を生成して登録
        if(extendActionImpl == null)
        {
            // The handler is created only once and reused on later registrations; it uses this
            // view as its store screen, so requested screens open as children here.
            extendActionImpl = new ImplExtendActionInterfaceStoreScreenBaseView(this, fileManager, purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
            extendActionImpl.setListener(extendActionListener);
            extendUriAction.setManagers(purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, fileManager, accountManager, syncManager, coinManager);
            extendUriAction.setExtendActionInterface(extendActionImpl);
        }

        // UriAction.addExtension puts this action into the shared list that unregisterUriAction
        // later removes it from.
        UriAction.addExtension(extendUriAction);
        isUriActionRegistered = true;
    }

    /** Layout構築 */
    public void setupLayout()
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated layout is not a screen of its own; it becomes the header of the bottom list
        // view below.
        LinearLayout topStoreScreenView = (LinearLayout) inflater.inflate(R.layout.new_search_top, null);
        topStoreScreenView.findViewById(R.id.btn_search_top_list_work).setOnClickListener(this);
        topStoreScreenView.findViewById(R.id.btn_search_top_author   ).setOnClickListener(this);
        topStoreScreenView.findViewById(R.id.btn_search_top_magazine).setOnClickListener(this);
        topStoreScreenView.findViewById(R.id.btn_search_top_novel).setOnClickListener(this);
        topStoreScreenView.findViewById(R.id.btn_search_top_colors  ).setOnClickListener(this);
        topStoreScreenView.findViewById(R.id.btn_search_top_complete).setOnClickListener(this);

        //作っとく
        SearchBottomListView searchBottomListViewMainHeightWrap = (SearchBottomListView) StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.SEARCH_BOTTOM_LIST_VIEW, buildInfo);
        searchBottomListViewMainHeightWrap.setItemListener(this);
        searchBottomListViewMainHeightWrap.addHeaderView(topStoreScreenView);

        //表示！
        setContentView(searchBottomListViewMainHeightWrap);
    }

    public final void trackCategoryChoice(String iname){
        // The cast ties this to AdjustAnalyticsAction, and the same event name and item name are
        // sent to both Adjust and KARTE.
        final AdjustAnalyticsAction adjustAnalyticsAction = (AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction;
        AdjustEventParameter adjust = new AdjustEventParameter();
        adjust.setItemName(iname);
        adjustAnalyticsAction.trackAdjustEvent("list_search_action_choise", adjust);
        // KARTE
        KarteConfig.action.trackEvent(context, "list_search_action_choise", iname);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Trace of one press: ACTION_DOWN clears the flag, logs and sets it; ACTION_UP finds it
        // set, skips the log and clears it. So each DOWN logs once, including key repeats, and an
        // UP with no DOWN before it logs once.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if(event.getAction() == KeyEvent.ACTION_DOWN)
            {
                this.isBackKeyLogged = false;
            }

            if(!this.isBackKeyLogged)
            {
                KarteConfig.action.trackKeyEvent(context, "search", "検索画面", true, event.getAction());
                this.isBackKeyLogged = true;  //2回ログを発生させたくないので、既に飛ばしたよフラグ
            }

            if(event.getAction() == KeyEvent.ACTION_UP)
                this.isBackKeyLogged = false;
        }
        // The event is always passed on, so the parent still handles the back navigation.
        return super.dispatchKeyEvent(event);
    }


    @Override
    public void onClick(View v)
    {
        // Registration is removed before the button is identified, so it happens even for ids no
        // case handles.
        setNeedShowSoftKeyboard(false);
        //URIActionの登録を解除
        unregisterUriAction();

        switch(v.getId())
        {
            case R.id.btn_search_top_magazine:
            {
                // The magazine button opens a server search view with magazine search on, added
                // directly as a child and not through openScreen.
                StoreSearchView screen = (StoreSearchView) StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_VIEW, buildInfo);
                screen.enableMagazineSearch();
                addChild(screen);
                break;
            }
            case R.id.btn_search_top_colors:
            {
                // The three tag buttons all use tag group "02" and value "1"; they differ only in
                // the resource name used as item code, the priority and the raw text, and each
                // logs the category choice after opening the list.
                TagSearchItem item = new TagSearchItem();
                String iname = context.getResources().getString(R.string.search_top_all_color_cate_name);
                item.setItemCode(iname);
                item.setPriority(4200);
                item.setTagGroup("02");
                item.setTagValue("1");
                item.setRaw("オールカラー┃4200┃02_1");
                openScreen(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, item);
                trackCategoryChoice(iname);
                break;
            }
            case R.id.btn_search_top_complete:
            {
                TagSearchItem item = new TagSearchItem();
                String iname = context.getResources().getString(R.string.search_top_complete_cate_name);
                item.setItemCode(iname);
                item.setPriority(20000);
                item.setTagGroup("02");
                item.setTagValue("1");
                item.setRaw("完結作品┃20000┃02_1");
                openScreen(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, item);
                trackCategoryChoice(iname);
                break;
            }
            case R.id.btn_search_top_list_work:
            {
                // The series and author buttons pass no item, so openScreen gets only the screen
                // type.
                openScreen(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS, null);
                break;
            }
            case R.id.btn_search_top_author:
            {
                openScreen(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS, null);
                break;
            }
            case R.id.btn_search_top_novel:
            {
                TagSearchItem item = new TagSearchItem();
                String iname = context.getResources().getString(R.string.search_top_novel_cate_name);
                item.setItemCode(iname);
                item.setPriority(4100);
                item.setTagGroup("02");
                item.setTagValue("1");
                item.setRaw("ノベル┃4100┃02_1");
                openScreen(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, item);
                trackCategoryChoice(iname);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onDetachedFromWindow()
    {
        //リスナを登録解除
        unregisterUriAction();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Registration follows focus: losing focus removes it, regaining focus adds it back while
        // this view is visible with no child screen open and logs a view again.
        if(!hasFocus) {
            unregisterUriAction();
        }
        else
        {
            if(getVisibility() == View.VISIBLE && childViews.isEmpty())
            {
                registerUriAction();
            }
            // KARTE
            KarteConfig.action.trackView(context, "search", "検索画面");
        }
    }


    @Override
    public void setVisibility(int visibility)
    {
        if(visibility == View.VISIBLE)
        {
            setNeedShowSoftKeyboard(true);
            registerUriAction();
        }
        else
        {
            //隠れるときリスナ解除
            unregisterUriAction();
        }
        super.setVisibility(visibility);
    }



    @Override
    public void refreshView() {

    }

    @Override
    public void onScreenClosed() {

    }

    @Override
    public void onScreenOpened() {

    }


    /**
     * おすすめ本的なセクションので、商品をクリックした場合
     * @param item
     */
    @Override
    public void onStoreItemClick(StoreItem item)
    {
        // Only items that came from a recommendation carry one; their click is reported to the
        // recommendation server before the detail screen is built.
        AigentRecommendItem r = item.getRecommendation();
        if(r != null)
        {
            AigentServerConnection.reportClick(context, r.itemId, r.requestId, r.spec);
        }

        // A new build info is created with the content id as secondary text, matching what the
        // detail screen expects.
        StoreViewBuilder.BuildViewInfo buildInfo = new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
        buildInfo.setSecondaryText(item.getContentId());
        ContentsDetailView contentsDetailView = (ContentsDetailView) StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, buildInfo);
        // Unregistering and the analytics event happen only if the detail view was added as a
        // child.
        if (addChild(contentsDetailView))
        {
            unregisterUriAction();

            AnalyticsConfig.analyticsAction.sendEvent("search", "detail", item.getContentId(), item.getName(), null, null);
        }
    }

    /**
     * セクションの「もっと見る」をクリックした場合
     * @param wording
     * @param tagGroup
     * @param tag
     * @param moreUrl nullでない場合、そのuriをそのまま呼び出す
     */
    @Override
    public void onSectionMoreClick(String wording, String tagGroup, String tag, String moreUrl)
    {
        StringBuilder seectionMoreUri = new StringBuilder();
        if(moreUrl == null)
        {
            // com-access-store://?taggroup=[値]&tag=[値] になるように変換
            seectionMoreUri.append("com-access-store://");
            seectionMoreUri.append("?taggroup=");
            seectionMoreUri.append(tagGroup);
            seectionMoreUri.append("&tag=");
            seectionMoreUri.append(tag);

            if(wording != null)
            {
                try
                {
                    // The key is appended before encoding, so if encoding fails the URI ends with
                    // an empty wording value.
                    seectionMoreUri.append("&wording=");
                    seectionMoreUri.append(StringUtils.encodeUrl(wording));
                }
                catch(UnsupportedEncodingException e)
                {
                    e.printStackTrace(); //ありえんけど
                }
            }
        }
        else
        {
            // A given moreUrl is used unchanged and replaces the whole built URI.
            seectionMoreUri.append(moreUrl);
        }
        // The URI is handled as an extension scheme and the "more" event is sent whichever path
        // built it.
        ExtensionSchemeUtils.handleUri(context, seectionMoreUri.toString());
        AnalyticsConfig.analyticsAction.sendEvent("search", "more", null, wording, null, null);
    }

    /**
     * おすすめセクション内の「もっと見るをクリック」した場合
     * @param wording
     * @param specId
     * @param cat
     * @param xcat
     * @param moreUrl nullでない場合、そのuriをそのまま呼び出す
     */
    @Override
    public void onRecommendClick(String wording, String specId, String cat, String xcat, String moreUrl)
    {
        StringBuilder seectionMoreUri = new StringBuilder();
        if(moreUrl == null)
        {
            seectionMoreUri.append("com-access-store://recommend");
            seectionMoreUri.append("?spec_id=");
            seectionMoreUri.append(specId);

            if(cat != null)
            {
                seectionMoreUri.append("&cat=");
                seectionMoreUri.append(cat);
            }

            if(xcat != null)
            {
                seectionMoreUri.append("&xcat=");
                seectionMoreUri.append(xcat);
            }

            if(wording != null)
            {
                try
                {
                    seectionMoreUri.append("&wording=");
                    // As in onSectionMoreClick, only the wording is encoded, and a failed encoding
                    // leaves "&wording=" with no value.
                    seectionMoreUri.append(StringUtils.encodeUrl(wording));
                }
                catch(UnsupportedEncodingException e)
                {
                    e.printStackTrace(); //ありえんけど
                }
            }
        }
        else
        {
            seectionMoreUri.append(moreUrl);
        }

        // Handled the same way as the section link, and the same "search"/"more" event is sent.
        ExtensionSchemeUtils.handleUri(context, seectionMoreUri.toString());
        AnalyticsConfig.analyticsAction.sendEvent("search", "more", null, wording, null, null);
    }
}

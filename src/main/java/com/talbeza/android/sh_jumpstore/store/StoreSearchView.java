/*
 * Builds a store screen with a keyword box and search button on top and a frame below, where
 * subclasses put their own content through setContentView. VIEW_BUILDER creates it and hands it
 * the managers from a BuildViewInfo. A search from the keyboard or the button goes to
 * searchKeyword, which hides the keyboard and builds a BuildViewInfo for the result screen. It
 * then asks StoreViewBuilder.instance for that screen and adds it with addChild.
 * enableMagazineSearch switches searches from a keyword result view to a product list of one
 * magazine tag group, and openScreen opens other screen types the same way.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.store.screen.StoreProductListView;

/**
 * ストア検索画面。上部のキーワード欄で入力した語をサーバーで検索し、結果画面を子ビューとして開く。
 * 下部には派生クラス(検索トップ)が setContentView で内容を置く。
 */
public class StoreSearchView extends StoreScreenBaseView {

    /**
     * Factory registered for STORE_SERVER_SEARCH_VIEW; buildInfo and the managers are set only
     * after the constructor returns, so the constructor cannot use them.
     */
    public static final StoreViewBuilder.ViewBuilder VIEW_BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            StoreSearchView view = new StoreSearchView(buildViewInfo.getContext());
            view.buildInfo = buildViewInfo;
            view.setManager(buildViewInfo.getDownloadManager(), buildViewInfo.getFileManager(), buildViewInfo.getDatabaseManager(),
                    buildViewInfo.getPurchaseContentsManager(), buildViewInfo.getDownloadServiceManager(), buildViewInfo.getTaskManager(),
                    buildViewInfo.getNetworkConnection(), buildViewInfo.getAccountManager(), buildViewInfo.getSyncManager(),
                    buildViewInfo.getCoinManager());
            return view;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_VIEW;
        }
    };

    /**
     * Set by VIEW_BUILDER; stays null when the view is constructed directly.
     */
    public StoreViewBuilder.BuildViewInfo buildInfo;
    /** キーワード欄 */
    public final EditText searchEdit;
    /** 派生クラスの内容を置く領域 */
    public final FrameLayout contentFrame;
    /** 雑誌に絞って検索するなら true */
    public boolean magazineSearch = false;
    /** 表示時にソフトキーボードを出すなら true */
    public boolean needShowSoftKeyboard = false;

    public StoreSearchView(Context context) {
        super(context);
        // Inflated with attachToRoot false and then added explicitly, so the inflated root is the
        // single child of this view.
        View root = LayoutInflater.from(context).inflate(R.layout.store_search_view, this, false);
        addView(root);
        searchEdit = (EditText) root.findViewById(R.id.store_search_edit);
        contentFrame = (FrameLayout) root.findViewById(R.id.store_search_content);
        // Passes this view itself as the container argument.
        setChildContainer(this);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search and Done actions, or a hardware Enter key-up, run the search and consume
                // the event. The Enter key-down is not matched, so one press searches once; any
                // other action returns false and keeps default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                    searchKeyword(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        root.findViewById(R.id.store_search_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchKeyword(searchEdit.getText().toString());
            }
        });
    }

    /** 検索対象を雑誌に絞る */
    public void enableMagazineSearch() {
        // Nothing in this class sets the flag back to false, so later searches stay magazine
        // searches.
        magazineSearch = true;
        searchEdit.setHint(R.string.store_search_magazine_hint);
    }

    /** 派生クラスの内容を置く */
    public void setContentView(View view) {
        // Clearing first makes each call replace the previous content instead of stacking views in
        // the frame.
        contentFrame.removeAllViews();
        contentFrame.addView(view);
    }

    /** 表示時にソフトキーボードを出すかどうか。出さないときは今出ているものを閉じる */
    public void setNeedShowSoftKeyboard(boolean need) {
        // The flag is stored even when the input method service is unavailable and the method
        // returns early.
        needShowSoftKeyboard = need;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (need) {
            // Focus is requested first because showSoftInput acts on the focused view.
            searchEdit.requestFocus();
            imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
    }

    /**
     * キーワードで検索し、結果画面を開く。雑誌に絞るときは、その雑誌名のタグを持つ作品の一覧を開く。
     * 前後の空白を除いて空のキーワードでは何もしない。
     * @return 結果画面を開いたなら true
     */
    public boolean searchKeyword(String keyword) {
        // Null and whitespace-only input both become empty and return false; for example, "  abc "
        // becomes "abc".
        String word = keyword == null ? "" : keyword.trim();
        if (word.length() == 0) {
            return false;
        }
        // Closes the keyboard and clears the show flag before the result screen is opened.
        setNeedShowSoftKeyboard(false);
        StoreConfig.StoreScreenType screenType = StoreConfig.StoreScreenType.STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW;
        StoreViewBuilder.BuildViewInfo info;
        if (magazineSearch) {
            // In a magazine search the keyword is used as the tag within the MAGAZINE tag group,
            // and it also becomes the list's page title.
            screenType = StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW;
            info = StoreProductListView.createTagGroupInfo(screenType, SLIM_CONFIG.TagGroupType.MAGAZINE, word, StoreConfig.tagSortOrders, 50)
                    .createBuildViewInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager,
                            downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
            info.setPageTitle(word);
        } else {
            info = newBuildViewInfo();
            // In a normal search the plain BuildViewInfo carries the keyword as its data object
            // for the result view.
            info.setDataObject(word);
        }
        StoreScreenBaseView result = StoreViewBuilder.instance.buildView(screenType, info);
        // False when the builder returns no view for this screen type or when addChild refuses the
        // screen.
        return result != null && addChild(result);
    }

    /**
     * 指定の種類の画面を開く。タグ検索項目が渡されたらその項目の作品一覧を開く。
     */
    public boolean openScreen(StoreConfig.StoreScreenType screenType, Object param) {
        StoreViewBuilder.BuildViewInfo info;
        // Only a TagSearchItem is used; any other param, including null, is not passed to the new
        // screen.
        if (param instanceof TagSearchItem) {
            TagSearchItem item = (TagSearchItem) param;
            info = StoreProductListView.createTagSearchInfo(screenType, item, StoreConfig.tagSortOrders, 50, SearchConfig.listViewInfo)
                    .createBuildViewInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager,
                            downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
            // The screen title is the item's code.
            info.setPageTitle(item.getItemCode());
        } else {
            info = newBuildViewInfo();
        }
        StoreScreenBaseView screen = StoreViewBuilder.instance.buildView(screenType, info);
        return screen != null && addChild(screen);
    }

    /**
     * Packs this view's managers into a fresh BuildViewInfo; both searchKeyword and openScreen use
     * it for the plain case.
     */
    public StoreViewBuilder.BuildViewInfo newBuildViewInfo() {
        return new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager,
                downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
    }

    /** 表示内容を更新する。既定では何もしない */
    public void refreshView() {
    }

    /** 画面が閉じられた時。既定では何もしない */
    public void onScreenClosed() {
    }

    /** 画面が開かれた時。既定では何もしない */
    public void onScreenOpened() {
    }

    /**
     * The page visibility callbacks are left empty, so hiding or showing the page does not change
     * the keyboard state.
     */
    @Override
    public void onPageHidden() {
    }

    @Override
    public void onPageResumed() {
    }

    @Override
    public void onPageShown() {
    }
}

package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGNativeManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;

/**
 * The comic viewer's view layer. It holds the menu (ViewMenu over the reader layout's menu
 * parts), the option menu (ViewerOptionMenu), the layer view (MGLayerView), the loading spinner,
 * the slide show controller, the text panel of text layer items and the single and spread page
 * views, and hands the activity's key, tap, menu and lifecycle calls on to them.
 */
public class MGViewManager {

    private final MGViewerActivity activity;
    private final MGPurchaseContentsManager purchaseContentsManager;

    /**
     * rootView stays null until initViews runs, and until then getMenuController gives null.
     */
    private View rootView;
    private ViewMenu menuController;
    private ViewerOptionMenu optionMenu;
    private MGLayerView layerView;
    private MGLoadingView loadingView;
    private MGSlideControlView slideController;
    private TextPanel textPanel;
    private PageView singlePageView;
    private PageView spreadPageView;
    /**
     * Unlike the views, popupManager exists from construction, so it can be reached before
     * initViews.
     */
    private final PopupManager popupManager = new PopupManager();
    private boolean slideMode = false;
    /**
     * Once set, sendCommand drops every renderer command until setClosing(false) is called.
     */
    private boolean closing = false;

    public MGViewManager(MGViewerActivity activity, MGPurchaseContentsManager purchaseContentsManager) {
        this.activity = activity;
        this.purchaseContentsManager = purchaseContentsManager;
    }

    /** Lays the reader layout over the page view and creates the option menu and the other views. */
    public void initViews() {
        // addContentView adds the layout over the content already set instead of replacing it, so
        // the page view stays below.
        rootView = activity.getLayoutInflater().inflate(R.layout.reader_activity, null);
        activity.addContentView(rootView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // createOptionsMenu, prepareOptionsMenu and selectOptionsItem use optionMenu without a
        // null check, so initViews must run first.
        optionMenu = new ViewerOptionMenu(activity, 0);
        layerView = new MGLayerView(activity, purchaseContentsManager);
        loadingView = new MGLoadingView(activity);
        // The slide control is added after the reader layout, so it lies on top of it. It spans
        // the full width but its height wraps its content.
        View slideView = activity.getLayoutInflater().inflate(R.layout.mgv_slide_control, null);
        activity.addContentView(slideView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        slideController = new MGSlideControlView(activity, slideView);
        singlePageView = new PageView();
        spreadPageView = new PageView();
    }

    /**
     * Both page views are made in initViews, so these answer false only before it runs.
     */
    public boolean hasSinglePageView() {
        return singlePageView != null;
    }

    public PageView getSinglePageView() {
        return singlePageView;
    }

    public boolean hasSpreadPageView() {
        return spreadPageView != null;
    }

    public PageView getSpreadPageView() {
        return spreadPageView;
    }

    public PopupManager getPopupManager() {
        return popupManager;
    }

    /** The menu's seek bar, which shows the page position. */
    public ViewMenu getPageIndicator() {
        // The menu doubles as the page indicator. Like getMenuController, this is null before
        // initViews.
        return getMenuController();
    }

    /** The controller shown over a slide show (view modes 7 and 9). */
    public MGSlideControlView getVideoController() {
        return slideController;
    }

    /**
     * slideController is used without a check, so initViews must have run.
     */
    public void showVideoController(boolean animate) {
        slideController.show(animate);
    }

    public void hideVideoController(boolean animate) {
        slideController.hide(animate);
    }

    public void setSlideMode(boolean slideMode) {
        this.slideMode = slideMode;
        // Leaving slide mode hides the controller at once, without animation. Entering it shows
        // nothing; command 20 does that.
        if (!slideMode && slideController != null) {
            slideController.hide(false);
        }
    }

    /** Ends the slide show and goes back to the page view (mode 0). */
    public void stopSlideShow() {
        // Slide mode is cleared before the mode-0 request, so the controller is already hidden
        // when the renderer switches back.
        setSlideMode(false);
        activity.glView.handler.requestViewMode(0);
    }

    /** While closing, the view layer takes no more commands from the renderer. */
    public void setClosing(boolean closing) {
        this.closing = closing;
    }

    /**
     * Commands of the renderer: 1 a pane starts loading (the spinner shows), 2 it has loaded and 8
     * the wide view was left (the spinner hides), 20 a slide show started and 21 it moved to its
     * next slide (the controller shows).
     */
    public void sendCommand(int command, int arg) {
        // Unknown command numbers fall to the default branch and are ignored.
        if (closing) {
            return;
        }
        switch (command) {
            case 1:
                loadingView.setVisible();
                break;
            case 2:
            case 8:
                loadingView.setInvisible();
                break;
            case 20:
                slideController.show(true);
                break;
            case 21:
                slideController.showProgressIfVisible();
                break;
            default:
                break;
        }
    }

    /** The text panel of a text layer item, made on first use. */
    public TextPanel getTextViewer() {
        // The panel's WebView is added to the activity when the panel is created. So it is made
        // only when a text item first needs it, and then kept.
        if (textPanel == null) {
            textPanel = new TextPanel();
        }
        return textPanel;
    }

    public boolean isTextMode() {
        // This is false before the panel exists; once made, the panel counts only while its
        // WebView is VISIBLE.
        return textPanel != null && textPanel.isShown();
    }

    public void closePanels() {
        if (textPanel != null) {
            textPanel.setShown(false);
        }
    }

    /** Sizes the text panel to the page area the renderer draws. */
    public void setSimpleViewSize(int width, int height) {
        // A zero or negative width or height is skipped, and the panel keeps its previous size.
        // Nothing happens before the panel exists.
        if (textPanel != null && width > 0 && height > 0) {
            textPanel.webView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        }
    }

    /** The surface changed size: the page area and the page switcher follow it. */
    public void onViewSizeChanged() {
        // The sizes come from the native renderer. relayout(true) then resizes an open page
        // switcher too.
        setSimpleViewSize(MGNativeManager.nativeGetSimpleViewWidth(), MGNativeManager.nativeGetSimpleViewHeight());
        relayout(true);
    }

    /** After a rotation the page switcher, when shown, is sized to the new screen width. */
    public void relayout(boolean resizeDialogs) {
        // Only a page switcher dialog that is currently showing is resized.
        if (resizeDialogs && menuController != null && menuController.pageSwitcherDialog != null
                && menuController.pageSwitcherDialog.isShowing()) {
            menuController.pageSwitcherDialog.sizeWindow();
        }
    }

    /** After a purchase the menu shows the content's new price state. */
    public void refreshContent(String contentId) {
        if (menuController != null) {
            menuController.setPriceForContent(contentId);
        }
    }

    /** A touch is kept from the page while a text panel or page view lies over it. */
    public boolean handleTouchEvent(MotionEvent e) {
        // The event itself is not looked at. While any overlay is on, every touch is reported as
        // handled.
        return isTextMode() || (singlePageView != null && singlePageView.isShowing())
                || (spreadPageView != null && spreadPageView.isShowing());
    }

    public void onStop() {
        // The spinner's endless rotation is stopped while the viewer is not on screen.
        if (loadingView != null) {
            loadingView.spinner.clearAnimation();
        }
    }

    /**
     * The menu is built from the opened content's info and pages, so it is made on first use, once
     * the content is set (until then the toolbar calls do nothing).
     */
    public ViewMenu getMenuController() {
        // Nothing is made before initViews has set rootView, so callers must treat null as "no
        // menu".
        if (menuController == null && rootView != null) {
            menuController = new ViewMenu(activity, rootView);
        }
        return menuController;
    }

    public boolean hasLayerView() {
        return layerView != null;
    }

    public MGLayerView getLayerView() {
        return layerView;
    }

    /** Shows the menu (it hides itself again after a while). */
    public void showToolbar() {
        // Only a hidden menu is toggled, so calling this twice does not hide the menu again.
        if (menuController != null && !menuController.isMainMenuShown()) {
            menuController.toggleMenuWithAutoHide();
        }
    }

    public void hideToolbar() {
        if (menuController != null) {
            menuController.hideMenu();
        }
    }

    public void onPause() {
        if (menuController != null) {
            menuController.onPause();
        }
    }

    public void onResume() {
        if (menuController != null) {
            menuController.onResume();
        }
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        return menuController != null && menuController.handleKeyDown(keyCode, event);
    }

    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        return menuController != null && menuController.handleKeyUp(keyCode, event);
    }

    /** A tap on a layer item (link, video, sound …) runs its action. */
    public boolean handleSingleTap(MotionEvent e, int mode) {
        // The mode is not used: a tap goes to the layer view whatever the view mode.
        return layerView != null && layerView.handleClick(e);
    }

    public boolean handleDoubleTap(MotionEvent e, int mode) {
        return layerView != null && layerView.handleDoubleTap(e);
    }

    public void handleLongPress(MotionEvent e, int mode) {
        if (layerView != null) {
            layerView.handleLongTap(e);
        }
    }

    public void createOptionsMenu(Menu menu) {
        optionMenu.createOptionMenu(menu);
    }

    public void prepareOptionsMenu(Menu menu) {
        optionMenu.prepareOptionMenu(menu);
    }

    public boolean selectOptionsItem(MenuItem item) {
        return optionMenu.handleMenuItem(item);
    }

    /**
     * A page shown on its own (single) or with its pair (spread): showing it moves the viewer to
     * its page, and Back closes it.
     */
    public class PageView {
        /**
         * page -1 means no page has been set. show() passes the value to the renderer as it
         * stands.
         */
        public int page = -1;
        public boolean showing = false;

        public boolean isShowing() {
            return showing;
        }

        public void setShowing(boolean showing) {
            this.showing = showing;
        }

        public void setPage(int page) {
            this.page = page;
        }

        /**
         * The view is marked showing before the renderer is asked, so handleTouchEvent already
         * keeps touches from the page.
         */
        public void show(boolean updateIndicator) {
            showing = true;
            activity.glView.handler.requestPageChange(page, updateIndicator);
        }

        public boolean onKeyUp(int keyCode, KeyEvent event) {
            // Only Back is taken. It just clears the flag and requests no page change.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                showing = false;
                return true;
            }
            return false;
        }
    }

    /** What was opened over the page: the players of layer items, the page views, the text panel. */
    public class PopupManager {
        /** A player opened for a layer item (inline video 4, video 5) has returned. */
        public void onActivityReturned(int actionType) {
            // The action type is handed to the layer view unchanged. Before initViews nothing
            // happens.
            if (layerView != null) {
                layerView.onActionFinished(actionType);
            }
        }

        /**
         * This closes the page views and the text panel. The layer item players are not touched.
         */
        public void closeAll() {
            if (singlePageView != null) {
                singlePageView.setShowing(false);
            }
            if (spreadPageView != null) {
                spreadPageView.setShowing(false);
            }
            closePanels();
        }
    }

    /** Shows the text file of a text layer item over the page, at the saved text size. */
    public class TextPanel {
        public final WebView webView;

        public TextPanel() {
            // The WebView goes on top of every content view added before it and starts GONE. It
            // fills the screen until setSimpleViewSize sizes it.
            webView = new WebView(activity);
            webView.setVisibility(View.GONE);
            activity.addContentView(webView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Only the stored value "L" gives the largest text. Any other value, or none, gives
            // normal size.
            String size = activity.databaseManager.getSettingValue("TEXT_FONTSIZE");
            webView.getSettings().setTextSize("L".equals(size) ? WebSettings.TextSize.LARGEST : WebSettings.TextSize.NORMAL);
        }

        public void setFilePath(String path) {
            webView.loadUrl("file://" + path);
        }

        public void setShown(boolean shown) {
            webView.setVisibility(shown ? View.VISIBLE : View.GONE);
        }

        public boolean isShown() {
            return webView.getVisibility() == View.VISIBLE;
        }

        public WebSettings.TextSize getTextSize() {
            return webView.getSettings().getTextSize();
        }
    }
}

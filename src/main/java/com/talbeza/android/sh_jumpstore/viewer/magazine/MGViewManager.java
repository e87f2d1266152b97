package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;

/**
 * The comic viewer's view layer. It holds the menu (ViewMenu over the reader layout's menu
 * parts), the option menu (ViewerOptionMenu) and the layer view (MGLayerView), and hands the
 * activity's key, tap, menu and lifecycle calls on to them.
 */
public class MGViewManager {

    private final MGViewerActivity activity;
    private final MGPurchaseContentsManager purchaseContentsManager;

    private ViewMenu menuController;
    private ViewerOptionMenu optionMenu;
    private MGLayerView layerView;

    public MGViewManager(MGViewerActivity activity, MGPurchaseContentsManager purchaseContentsManager) {
        this.activity = activity;
        this.purchaseContentsManager = purchaseContentsManager;
    }

    /** Lays the menu over the page view and creates the menus and the layer view. */
    public void initViews() {
        View rootView = activity.getLayoutInflater().inflate(R.layout.reader_activity, null);
        activity.addContentView(rootView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        menuController = new ViewMenu(activity, rootView);
        optionMenu = new ViewerOptionMenu(activity, 0);
        layerView = new MGLayerView(activity, purchaseContentsManager);
    }

    public ViewMenu getMenuController() {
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
}

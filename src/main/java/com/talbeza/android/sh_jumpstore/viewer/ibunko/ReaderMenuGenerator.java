/*
 * Builds and prepares the reader's option menu for an activity, choosing items by viewer mode and
 * content type. onCreateOptionsMenu inflates either the popup viewer menu or the reader menu,
 * hides items according to the content, and binds the on-screen PopupOptionMenu so its selections
 * go to the activity's onOptionsItemSelected. onPrepareOptionsMenu then lets an optional
 * ReaderMenuListener adjust the menu and copies it into that PopupOptionMenu, returning false so
 * the system menu itself is never shown. Outside preview mode onCreateOptionsMenu must run first,
 * because it assigns optionMenu.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.android.sh_jumpstore.widget.PopupOptionMenu;
import com.talbeza.android.util.ScreenUtils;

import java.util.EventListener;

/**
 * リーダー機能のオプションメニューを初期化したり、メニュー選択時の処理を配送するためのクラステンプレート
 */

public class ReaderMenuGenerator {

    public final Activity activity;
    public final MGOnlineContentsListItem contentsItem;
    /**
     * isPopupViewer takes its value from the constructor's isPPV argument and takes precedence
     * over isPreview in both menu callbacks.
     */
    public final boolean isPreview, isPopupViewer;
    public PopupOptionMenu optionMenu;
    /**
     * Optional; when null, menus are prepared without caller changes.
     */
    public ReaderMenuListener menuListener = null;

    public ReaderMenuGenerator(Activity activity, MGOnlineContentsListItem contentsItem, boolean isPreview, boolean isPPV) {
        this.activity = activity;
        this.contentsItem = contentsItem;
        this.isPreview = isPreview;
        this.isPopupViewer = isPPV;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        if (isPopupViewer) {
            // PopupViewerのオプションメニュー
            activity.getMenuInflater().inflate(R.menu.ppv_option_menu, menu);

            MenuItem menuItem =  menu.findItem(R.id.reader_setting);
            if (null != menuItem) {

                boolean isVerticalScroll = ReaderUtils.isVerticalScroll(contentsItem);
                // Vertical scroll content hides the reader_setting item.
                if (isVerticalScroll == true) {
                    menuItem.setVisible(false);
                } else {
                    menuItem.setVisible(true);
                }
            }

            optionMenu = (PopupOptionMenu)activity.findViewById(R.id.option_menu_list);
            // Selections in the on-screen list are forwarded to the activity, so they reach the
            // same handler as system menu items.
            optionMenu.setMenuActionListener(new PopupOptionMenu.MenuActionListener() {
                @Override
                public boolean onMenuItemSelected(android.view.MenuItem item) {
                    activity.onOptionsItemSelected(item);
                    return true;
                }
            });
            return true;
        }

        // optionMenu is not assigned on the preview path.
        if (isPreview) {
            // プレビュー時はメニューを表示しない
            return false;
        } else {
            activity.getMenuInflater().inflate(R.menu.reader_option_menu, menu);
        }
        // 書籍の種類に応じてメニュー項目を差し替える
        ViewerUtil.ReaderMenuType menuType = ViewerUtil.getReaderMenuType(contentsItem);
        // CONTENTS shows contents and hides index; READING_BONUS hides contents, index and pages;
        // NONE hides contents and index; any other type shows index only.
        if (menuType == ViewerUtil.ReaderMenuType.CONTENTS) {
            menu.findItem(R.id.reader_contents).setVisible(true);
            menu.findItem(R.id.reader_index).setVisible(false);
        } else if (menuType == ViewerUtil.ReaderMenuType.READING_BONUS) {
            menu.findItem(R.id.reader_contents).setVisible(false);
            menu.findItem(R.id.reader_index).setVisible(false);
            menu.findItem(R.id.reader_pages).setVisible(false);
        } else if (menuType == ViewerUtil.ReaderMenuType.NONE) {
            menu.findItem(R.id.reader_contents).setVisible(false);
            menu.findItem(R.id.reader_index).setVisible(false);

        } else {
            menu.findItem(R.id.reader_contents).setVisible(false);
            menu.findItem(R.id.reader_index).setVisible(true);
        }

        optionMenu = (PopupOptionMenu)activity.findViewById(R.id.option_menu_list);
        optionMenu.setMenuActionListener(new PopupOptionMenu.MenuActionListener() {
            @Override
            public boolean onMenuItemSelected(android.view.MenuItem item) {
                activity.onOptionsItemSelected(item);
                return true;
            }
        });
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isPopupViewer) {
            // PopupViewerのオプションメニュー
            if (null != menuListener) {
                menuListener.onMenuPrepared(menu);
            }

            boolean isLocked = ScreenUtils.isOrientationFixed(activity);
            // fillMenu also receives whether the screen orientation is currently fixed.
            optionMenu.fillMenu(menu, isLocked);

            // 標準のオプションメニューは表示しない
            return false;
        }

        if (isPreview) {

            // Preview returns before optionMenu or the listener is touched, since
            // onCreateOptionsMenu never set optionMenu in this mode.
            return false;
        } else {
            // 向き固定・解除（遷移後の初期値）設定
            MenuItem menuItem =  menu.findItem(R.id.reader_rot_ctrl);

            // 回転制御メニュー表示が可能か調べ、可能・不可に従って項目を表示もしくは非表示にする
            if (menuItem != null) {
                boolean isDisplayable = ScreenUtils.canChangeOrientation(activity);
                    menuItem.setVisible(isDisplayable);
            }
        }

        if (null != menuListener) {
            menuListener.onMenuPrepared(menu);
        }

        boolean isLocked = ScreenUtils.isOrientationFixed(activity);
        optionMenu.fillMenu(menu, isLocked);
        // 標準のオプションメニューは表示しない
        return false;
    }

    /** Opens the reader's menu for a content the user owns; its items are prepared by onPrepareOptionsMenu. */
    public void showOwnedMenu() {
        activity.openOptionsMenu();
    }

    /** Opens the reader's menu; its items are prepared by onPrepareOptionsMenu. */
    public void showDefaultMenu() {
        activity.openOptionsMenu();
    }

    /**
     * Callback for adjusting items just before they are copied into the on-screen list; called in
     * popup and normal modes but not in preview.
     */
    public interface ReaderMenuListener extends EventListener {
        public void onMenuPrepared(Menu menu);
    }
}

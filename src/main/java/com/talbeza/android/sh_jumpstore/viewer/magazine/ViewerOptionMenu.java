/*
 * Builds and runs the magazine viewer's option menu on behalf of MGViewerActivity.
 * createOptionMenu inflates the menu resource into the platform Menu and keeps it. It also wires
 * the activity's PopupOptionMenu view so that taps on its items reach handleMenuItem.
 * prepareOptionMenu later refreshes item visibility and fills the popup from that same Menu, so
 * createOptionMenu must have run first. handleMenuItem clears the GL view's pending work and
 * selection, then opens the page switcher, the settings screen, the bookmark dialog, a tweet
 * request or an orientation change. The settings and bookmark paths also send analytics events
 * built from the content's catalogue entry.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.viewer.common.ActivityOrientationController;
import com.talbeza.android.sh_jumpstore.viewer.common.BookMarkDialog;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.android.sh_jumpstore.widget.PopupOptionMenu;
import com.talbeza.android.util.ScreenUtils;

/**
 * オプションメニュー
 * 主にMGViewerActivityからの委任により動作する
 */
public class ViewerOptionMenu {

    /**
     * Owning viewer; every handler reads its glView, viewManager and content state through this
     * reference.
     */
    public MGViewerActivity activity;
    public ActivityOrientationController orientationController;
    public PopupOptionMenu popupMenu;
    public Menu menu;

    public ViewerOptionMenu(MGViewerActivity activity, int mode) {
        this.activity = activity;
        // Built once per menu, so the rotate item always toggles this same activity's orientation.
        this.orientationController = new ActivityOrientationController(activity);
    }

    /** オプションメニューを初期化する */
    public boolean createOptionMenu(Menu menu) {
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.mgviewer_option_menu, menu);
        this.menu = menu;
        // The popup view comes from the activity layout, not from the Menu; the Menu only supplies
        // the items the popup lists.
        popupMenu = (PopupOptionMenu) activity.findViewById(R.id.option_menu_list);
        popupMenu.setMenuActionListener(new PopupOptionMenu.MenuActionListener() {

            @Override
            public boolean onMenuItemSelected(MenuItem item) {
                // Every popup selection reports as handled, even when handleMenuItem returns
                // false, as it does for a bookmark with no current content id.
                handleMenuItem(item);
                return true;
            }

        });

        // If the inflated resource contains the tweet item, it is made visible; if the id is
        // absent, the step is skipped.
        final MenuItem tweetMenuItem = this.menu.findItem(R.id.reader_tweet);
        if( null!=tweetMenuItem ) {
            tweetMenuItem.setVisible(true);    // 可視にする。
        }

        ViewerUtil.isEnabledByDefault();
        return true;
    }

    /**
     * onPrepareOptionsMenu時にメニュー項目の表示を更新する。
     * @param menu 表示するメニュー
     * @return 常に {@code false}
     */
    public boolean prepareOptionMenu( Menu menu ) {
        // The rotate item shows only when ScreenUtils reports that the screen can change
        // orientation.
        MenuItem customviewMenuItem = menu.findItem(R.id.reader_rot_ctrl);
        if( null != customviewMenuItem ){
            customviewMenuItem.setVisible(ScreenUtils.canChangeOrientation(activity));    // 可視不可視を設定
        }
        // The popup is refilled from the Menu on each prepare, so item visibility set above is
        // reflected along with whether orientation is currently fixed.
        boolean isFixedLayout = ScreenUtils.isOrientationFixed(activity);
        popupMenu.fillMenu(menu, isFixedLayout);
        // Returning false from onPrepareOptionsMenu stops the platform from showing its own
        // options menu, leaving only the popup.
        return false;
    }

    /** メニュー項目が選択されたときの処理 */
    public boolean handleMenuItem(MenuItem item) {
        // Any pending GL operation and any selection are dropped first, so every menu action
        // starts from a cleared view state.
        activity.glView.cancelPendingOperation();
        activity.glView.clearSelection();
        switch (item.getItemId()) {
            case R.id.reader_pages:    // ページ一覧ボタン
                activity.viewManager.getMenuController().hideOptionMenu();
                activity.viewManager.getMenuController().showPageSwitcher();
                return true;
            case R.id.reader_setting:
                // The analytics event is sent only when the catalogue has an entry for
                // activity.contentId; the menu still closes and the native command is still sent
                // either way.
                final MGOnlineContentsListItem contentsItem = MGContentsManager.findItem(activity.contentId);
                if (null != contentsItem) {
                    String menuName = activity.getAdjustType(contentsItem);
                    String viewMode = activity.getViewerMode();
                    // The free flag is "0" when isFreeSafe() is true and "1" otherwise.
                    String isTrend = contentsItem.isFreeSafe() ? "0" : "1";
                    String currentPage = String.valueOf(activity.getCurrentPageId());

                    AdjustEventParameter param = new AdjustEventParameter();
                    // The cast in the elapsed-seconds field requires the configured analytics
                    // action to be an AdjustAnalyticsAction, or a ClassCastException is thrown.
                    param.setContentId(contentsItem.getContentsId())
                            .setDistributionType(contentsItem.getContentsType().name())
                            .setMenuName(menuName)
                            .setTitle(contentsItem.getTitle())
                            .setFreeFlag(isTrend)
                            .setViewerMode(viewMode)
                            .setElapsedSeconds(((AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction).getSecondsSincePreviewStart())
                            .setCurrentPage(currentPage)
                            .setExtra(contentsItem.getCategoryName());

                    AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_action_configuration", param);
                }
                activity.viewManager.getMenuController().hideOptionMenu();
                // The settings screen is requested from the native side with command code 38 and
                // argument 0, after the option menu is hidden.
                activity.glView.handler.sendNativeCommand(38, 0);
                return true;
            case R.id.reader_bookmark: {    // しおりボタン
                // The menu closes before the content id is checked, so a null id still hides the
                // menu and then the handler returns false.
                activity.viewManager.getMenuController().hideOptionMenu();
                // The content id comes from the global Config key "CurrentContentId", not from
                // activity.contentId as in the settings path.
                final String contentId = (String) Config.getInstance().getValueOr("CurrentContentId", null);
                if (contentId != null) {
                    Intent intent = new Intent();
                    intent.setPackage(activity.getPackageName());
                    intent.setClass(activity, BookMarkDialog.class);
                    intent.putExtra("ViewerMode", activity.getViewerMode());
                    intent.putExtra("CurrentPage", activity.getCurrentPageId() + "");
                    // The menu and toolbar are hidden before the dialog starts; its result returns
                    // to the activity under request code 5.
                    activity.setMenuVisible(false);
                    activity.viewManager.hideToolbar();
                    activity.startActivityForResult(intent, 5);

                    MGOnlineContentsListItem contentsListItem = MGContentsManager.findItem(contentId);
                    // The event is tagged with extra "menu"; sendMakerActionAnalytics itself skips
                    // a null catalogue entry.
                    sendMakerActionAnalytics(contentsListItem, "menu");

                    return true;
                } else {
                    Log.e("PUBLIS", "ViewerOptionMenu#handleBookmark contentId is null");
                    return false;
                }
            }
            case R.id.reader_tweet: {    // ツイートボタン
                activity.viewManager.getMenuController().hideOptionMenu();
                activity.glView.handler.requestTweet(null);
                return true;
            }
            case R.id.reader_rot_ctrl:
                // The orientation controller decides the new orientation; the menu is not hidden
                // on this path.
                orientationController.applyOrientation();
                return true;
        } // end switch
        // Ids not matched above still count as handled.
        return true;
    }

    /**
     * Sends "viewer_action_maker" with the same fields as the settings event, except that extra
     * carries actionType instead of the category name. Nothing is sent for a null item, a null or
     * finishing activity, or when lookInside is set.
     */
    public void sendMakerActionAnalytics(final MGOnlineContentsListItem item, final String actionType) {
        if (item == null || activity == null || activity.isFinishing() || activity.lookInside) {
            return;
        }

        AdjustEventParameter param = new AdjustEventParameter();
        param.setContentId(item.getContentsId())
                .setDistributionType(item.getContentsType().name())
                .setMenuName(activity.getAdjustType(item))
                .setTitle(item.getTitle())
                .setFreeFlag(item.isFreeSafe() ? "0" : "1")
                .setViewerMode(activity.getViewerMode())
                .setElapsedSeconds(((AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction).getSecondsSincePreviewStart())
                .setCurrentPage("" + activity.getCurrentPageId())
                .setExtra(actionType);

        AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_action_maker", param);
    }
}

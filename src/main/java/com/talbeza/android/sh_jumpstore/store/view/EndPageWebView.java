/*
 * Shows an end-of-book WebView inside a three-item ViewPager: item 1 is the resting centre, and
 * items 0 and 2 act as left and right edges. When the pager settles on or selects an edge item,
 * onPageEdgeReached notifies the GL side through glHandler and posts a return to item 1 through
 * handler, so activity, pager, handler and glHandler must be set before pages change. Link taps go
 * through EndPageLinkClient to ExtensionSchemeUtils.checkUriAction, whose answer opens an
 * ACTION_VIEW intent, calls openUri, or shows a dialog whose OK path calls openUri.
 * updateLayoutForConfiguration sizes the WebView and shows or hides the four page areas from
 * orientation, the double-spread preference and the viewer's page type and scale, then loads url.
 */
package com.talbeza.android.sh_jumpstore.store.view;

import app.common.util.log.LogHelper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.UriAction;
import com.talbeza.android.sh_jumpstore.WebViewWithFooter;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.preference.PublisPreferenceManager;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentToDummyActivity;
import com.talbeza.android.sh_jumpstore.viewer.magazine.MGViewerActivity;
import com.talbeza.android.sh_jumpstore.viewer.magazine.MgvGLSurfaceView;
import com.talbeza.android.util.ScreenUtils;

import java.util.ArrayList;

/**
 * EndPageのWebViewとViewPagerをまとめたView
 * EndPageのWebViewクリック時の遷移処理やMgvGLSurfaceViewに対するページ端の通知も、ここで実行する
 */
public class EndPageWebView extends RelativeLayout {
    public enum PageLayout {
        LEFT,
        CENTER,
        RIGHT
    }
    public Activity activity;                                       // ・・・WebViewからの遷移に使用するActivity
    public WebViewWithFooter webView;                               // ・・・EndPageのWebView
    /**
     * Three-item pager; items 0 and 2 are edges that onPageEdgeReached sends back to item 1.
     */
    public ViewPager pager;
    public MgvGLSurfaceView.GLHandler glHandler;                    // ・・・MgvGLSurfaceView#GLHandlerの参照
    public String url;                                              // ・・・読み込むURL
    /**
     * goToPage posts through this handler, so it must be set before any edge is reached.
     */
    public Handler handler;                                         // ・・・ページ遷移をpostするために使用
    /**
     * The four area views are shown or hidden only by updateLayoutForConfiguration; leftPageArea
     * and rightPageArea also mark the touch regions that CusViewPage leaves to its children.
     */
    public View firstPageArea;
    public View secondPageArea;
    public View leftPageArea;
    public View rightPageArea;
    // ページの拡縮率
    public double pageScale;
    // ページの幅
    public double pageWidth;

    /**
     * GL側へ通知するHandlerを設定する
     *
     * @param glHandler
     */
    public void setHandler(MgvGLSurfaceView.GLHandler glHandler) {
        this.glHandler = glHandler;
    }

    protected EndPageWebView() {
        super(null);
    }

    /**
     * 次に読み込むURLを設定する
     *
     * @param nextUrl 読み込むURL
     */
    public void setNextUrl(String nextUrl) {
        // The new URL is loaded only on the next updateLayoutForConfiguration pass that finds the
        // pager visible.
        this.url = nextUrl;
    }

    /**
     * 現在のページ表示状態によってイベントを呼ぶ
     *
     */
    public static void onPageEdgeReached(EndPageWebView container) {
        // PagerEdgeListener can call this twice for one swipe, once when the pager starts settling
        // and once on selection.
        int itemNo = container.pager.getCurrentItem();

        switch (itemNo) {
            case 0:                     // 左ページの場合
                if (container.glHandler != null) {
                    // Left edge: command 26 goes to the GL side only when a handler is set, but
                    // the return to centre happens either way.
                    container.glHandler.sendNativeCommand(26, 0);
                }
                // 1つ元の状態に遷移
                container.goToPage(1);
                break;
            case 1:                     // センターページの場合は何もしない
                break;
            case 2:                     // 右ページの場合
                // The right edge acts only inside MGViewerActivity; elsewhere the pager stays on
                // item 2.
                if (container.activity instanceof MGViewerActivity) {
                    if (container.glHandler != null) {
                        container.glHandler.sendNativeCommand(27, 0);
                    }
                    // 1つ元の状態に遷移
                    container.goToPage(1);
                }
                break;
            default:
                // デフォルトは実行しない
                break;
        }
    }

    /**
     * EndPage用のViewPager
     */
    class CusViewPage extends ViewPager {
        /**
         * ViewPager that stops intercepting a gesture that began on a visible side page area while
         * the centre item shows, so that gesture reaches the child views instead of scrolling the
         * pager.
         */
        protected CusViewPage()
        {
            super(null);
        }

        // ページ上で開始したタッチの間、ViewPagerでのイベント処理を止めるためのフラグ
        public boolean intercepting;
        /**
         * Must be set before any touch or configuration event, because isTouchOnEndPage and
         * onConfigurationChanged read the container through it.
         */
        public EndPageWebView endPageWebView;

        @Override
        public boolean onInterceptTouchEvent(MotionEvent motionEvent)
        {
            // Masking drops the pointer-index bits, so a second finger's ACTION_POINTER_DOWN falls
            // into the default branch instead of matching nothing.
            int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;

            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    // Only a down on a side area sets the flag; a down anywhere else falls through
                    // to the ViewPager's own handling at the end of the method.
                    if (isTouchOnEndPage(motionEvent))
                    {
                        // タッチ開始時にタッチがページ上なら、以降のイベントをViewPagerで横取りしない
                        intercepting = true;
                        return false;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // UP or CANCEL ends the gesture, so the flag is cleared, and that final event
                    // is also left uninterrupted.
                    if (intercepting)
                    {
                        // UP・CANCEL時はフラグを解除
                        intercepting = false;
                        return false;
                    }
                    else
                    {
                        // ページ外でのタッチなら親クラスにイベント処理を委譲
                        return super.onInterceptTouchEvent(motionEvent);
                    }
                default:
                    // Moves during a flagged gesture are never intercepted, so the pager cannot
                    // start a drag from a touch that began on a page area.
                    if (intercepting)
                    {
                        return false;
                    }
                    else
                    {
                        return super.onInterceptTouchEvent(motionEvent);
                    }
            }
            return super.onInterceptTouchEvent(motionEvent);
        }

        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            // Returning false reports the event as unconsumed, so the pager neither scrolls for a
            // flagged gesture nor for a touch that lands on a side area now.
            if (intercepting) {
                // ページ上で開始したタッチはViewPagerで処理しない
                return false;
            } else if (isTouchOnEndPage(motionEvent)) {
                // ページ上のタッチはViewPagerで処理しない
                return false;
            } else {
                // ページ外でのタッチなら親クラスにイベント処理を委譲
                return super.onTouchEvent(motionEvent);
            }
        }

        /**
         * タッチイベントが左右ページのview上でのイベントかを確認する
         * @param motionEvent   タッチイベント(motionEvent)
         * @return
         */
        public final boolean isTouchOnEndPage(MotionEvent motionEvent) {
            // 中央のページ表示中のみ判定する
            int itemNo = getCurrentItem();
            // On items 0 and 2 every touch counts as outside the pages and goes to the ViewPager.
            if (itemNo != 1) {
                return false;
            }
            // 左ページタッチもしくは右ページタッチならtrueを返す
            return isTouchInside(motionEvent, getLeftPageArea(endPageWebView))
                    || isTouchInside(motionEvent, getRightPageArea(endPageWebView));
        }

        /**
         * タッチイベントが指定viewの内側に存在するかを確認する
         * @param motionEvent   タッチイベント(motionEvent)
         * @param endPage       タッチイベントのviewチェック対象画面
         * @return
         */
        public final boolean isTouchInside(MotionEvent motionEvent, View endPage) {
            // An INVISIBLE or GONE area never matches, so in layouts where
            // updateLayoutForConfiguration hides both side areas no touch is exempt.
            int visibility = endPage.getVisibility();
            if (visibility != View.VISIBLE) {
                return false;
            }
            // ViewPagerのスクロール量を加えた座標で判定する
            float x = motionEvent.getX() + getScrollX();
            float y = motionEvent.getY() + getScrollY();
            // Event coordinates are relative to the visible part of the pager, so the scroll
            // offset is added before comparing them with the view's bounds.
            float l = endPage.getLeft();
            float r = endPage.getRight();
            float t = endPage.getTop();
            float b = endPage.getBottom();
            // Left and top are inclusive, right and bottom exclusive: with l = 100 and r = 300, x
            // = 100 matches and x = 300 does not.
            return l <= x && r > x
                    && t <= y && b > y;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // After rotation the layout is rebuilt; this does nothing while the pager is hidden.
            updateLayoutForConfiguration(endPageWebView, newConfig);
        }
    }

    /**
     * PagerAdapterを作成
     *
     */
    private class CustomPagerAdapter extends PagerAdapter {
        /**
         * Must be filled before the adapter is attached, because getCount reads its size.
         */
        public ArrayList<View> pages;

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Every page must be a RelativeLayout, because both this check and destroyItem cast to
            // it.
            return view == (RelativeLayout)obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pages.get(position);
            // The same stored view instance is added and removed each time, so pages are never
            // recreated.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            container.removeView((RelativeLayout)obj);
        }
    }

    /**
     * ページ遷移を実行
     * @param destination   遷移先
     */
    public final void goToPage(int destination) {
        // Indexes outside 0..2 are ignored without error.
        if (destination >=0 && destination < 3) {
            // ページ遷移を実行
            final int page = destination;
            // Posting delays setCurrentItem until the current pager callback has returned, and the
            // pager is looked up again when the task runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getPager(EndPageWebView.this).setCurrentItem(page);
                }
            });
        }
    }

    /**
     * 確認ダイアログを出して、resultがtrue(OK選択)の場合にURLを開く。
     *
     * @param url
     */
    public static void confirmAndOpenUri(EndPageWebView container, String url) {
        // On OK (true), OpenUriConfirmListener calls openUri. On cancel nothing happens.
        Activity activity = container.activity;
        // container.activity must be non-null, because the dialog texts are read from its string
        // resources.
        MGDialogManager.showTwinButtonDialog(activity,
                activity.getString(R.string.finish_viewer_warning_dlg_msg),
                container.activity.getString(R.string.finish_viewer_warning_dlg_finish),
                container.activity.getString(R.string.dialog_cancel),
                new OpenUriConfirmListener(container, url));
    }

    /**
     * URLを開く。ViewerのUriならContentToDummyActivityを開く
     *
     * @param url
     */
    public static void openUri(EndPageWebView container, String url) {
        Activity activity = container.activity;

        UriAction uriAction = new UriAction(activity);

        // Viewerを開くUriかの確認
        boolean isViewerUri = uriAction.isViewerUri(url);
        uriAction.shouldOpenExternally(url);
        uriAction.isBrowserOrYoutubeUri(url);

        // A viewer URI replaces the current activity with ContentToDummyActivity, passing the URL
        // under "url"; any other URI goes to handleUri and the activity stays open.
        if (isViewerUri) {
            Bundle bundle = LogHelper.createStringBundle("url", url);
            Intent intent = new Intent(getActivity(container), ContentToDummyActivity.class);
            intent.putExtras(bundle);
            getActivity(container).startActivity(intent);
            getActivity(container).finish();
        } else {
            ExtensionSchemeUtils.handleUri(getActivity(container), url);
        }
    }

    /**
     * PagerViewからActivityへのgetter
     *
     * @return activity
     */
    public static Activity getActivity(EndPageWebView container) {
        return container.activity;
    }

    /**
     * EndPageView左ページ部分のgetter
     *
     * @return 左ページ部分
     */
    public static View getLeftPageArea(EndPageWebView container) {
        return container.leftPageArea;
    }

    /**
     * EndPageView右ページ部分のgetter
     *
     * @return 右ページ部分
     */
    public static View getRightPageArea(EndPageWebView container) {
        return container.rightPageArea;
    }

    /**
     * PagerViewのgetter
     *
     * @return pager
     */
    public static ViewPager getPager(EndPageWebView container) {
        return container.pager;
    }

    /**
     * Configuration変更時のレイアウト更新処理
     *
     * @param newConfig
     */
    public static void updateLayoutForConfiguration(EndPageWebView container, Configuration newConfig) {
        // pagerが非表示の場合は何もしない
        if (!container.isPagerVisible()) {
            // The early return also skips the loadUrl at the end, so nothing loads while the pager
            // is hidden.
            return;
        }

        int orientation = newConfig.orientation;

        // 1:縦 2:横
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 縦表示の場合は両ページ表示はない
            container.firstPageArea.setVisibility(View.GONE);
            container.secondPageArea.setVisibility(View.GONE);
            // Portrait has no spread layout, so all four areas are hidden and the WebView fills
            // its parent.
            container.leftPageArea.setVisibility(View.GONE);
            container.rightPageArea.setVisibility(View.GONE);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            container.webView.setLayoutParams(params);
        } else {
            // 横表示の場合は見開き設定を取得
            boolean isDoubleSpread = ((Integer) PublisPreferenceManager.getInstance().getPreferenceValue(R.string.setting_key_doublespread)) != 0;
            // 見開き設定によってページレイアウトを切り替え
            if (isDoubleSpread) {
                // Reached for any nonzero double-spread preference; scale is the viewer's page
                // type, and outside MGViewerActivity it is 0, which selects the single-left-area
                // layout below.
                int scale;
                if((container.activity instanceof MGViewerActivity)) {
                    scale = ((MGViewerActivity)container.activity).getPageType();
                } else {
                    scale = 0;
                }

                // 拡縮率が取得できない場合はWRAP_CONTENTとする
                int pagerWidth = LayoutParams.WRAP_CONTENT;

                if ((container.activity instanceof MGViewerActivity)) {
                    double initScale = ((MGViewerActivity) container.activity).getInitScale();

                    // A zero or negative initial scale keeps the WRAP_CONTENT width.
                    if (!(initScale <= 0)) {
                        int pdfWidthCalculated = (int) (container.pageWidth * initScale * container.pageScale);
                        // Example: pageWidth 600, initScale 1.5 and pageScale 0.5 give 450 px;
                        // with a 20 px margin dimension the width is 40 + 450 = 490; on a 1080 px
                        // screen the 540 limit leaves 490, while a computed 700 would be cut to
                        // 540.
                        pagerWidth = container.getResources().getDimensionPixelSize(R.dimen.end_page_webview_half_size_width_margin) * 2
                                + pdfWidthCalculated;
                        // 画面幅の半分を上限とする
                        int spreadLimitWidth = ScreenUtils.getScreenWidth(container.activity) / 2;

                        if (pagerWidth > spreadLimitWidth) {
                            pagerWidth = spreadLimitWidth;
                        }
                    }
                }

                // Page types 2 and 3 show both spread areas but hide the side touch areas, so
                // CusViewPage exempts no touches in this layout.
                if (scale == 2
                        || scale == 3) {
                    container.firstPageArea.setVisibility(View.VISIBLE);
                    container.secondPageArea.setVisibility(View.VISIBLE);
                    container.leftPageArea.setVisibility(View.GONE);
                    container.rightPageArea.setVisibility(View.GONE);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pagerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                    container.webView.setLayoutParams(params);
                } else {
                    // Any other page type shows the first area and the left touch area only.
                    container.firstPageArea.setVisibility(View.VISIBLE);
                    container.secondPageArea.setVisibility(View.GONE);

                    container.leftPageArea.setVisibility(View.VISIBLE);
                    container.rightPageArea.setVisibility(View.GONE);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pagerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                    container.webView.setLayoutParams(params);
                }
            } else {
                // 見開きでない場合は単ページ表示
                container.firstPageArea.setVisibility(View.GONE);
                // Landscape without double spread uses the same full-size, all-hidden layout as
                // portrait.
                container.secondPageArea.setVisibility(View.GONE);
                container.leftPageArea.setVisibility(View.GONE);
                container.rightPageArea.setVisibility(View.GONE);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                container.webView.setLayoutParams(params);
            }
        }

        // Every path that passes the visibility check ends by loading url into the resized
        // WebView.
        container.webView.loadUrl(container.url);
    }

    /**
     * pagerが表示中か
     *
     * @return
     */
    public final boolean isPagerVisible() {
        // Only VISIBLE counts; both INVISIBLE and GONE return false.
        return pager.getVisibility() == VISIBLE;
    }

    /**
     * pagerが表示中か
     *
     * @return
     */
    public static boolean isPagerShown(EndPageWebView container) {
        return container.pager.getVisibility() == VISIBLE;
    }

    /**
     * Handles every link the end page tries to load and returns true, so the WebView never
     * navigates by itself; the real routing happens in the checkUriAction callback.
     */
    public static class EndPageLinkClient extends WebViewClient {

        public EndPageWebView endPageWebView;

        @Override // android.webkit.WebViewClient
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Uri uri = Uri.parse(url);
            boolean isBookToBeRemoved;
            MGOnlineContentsListItem mgOnlineContentsListItem;
            // Content details come only from MGViewerActivity: the item found by contentId, and
            // ppvContent as the removal flag; in other activities the item is null and the flag
            // false.
            if(EndPageWebView.getActivity(this.endPageWebView) instanceof MGViewerActivity) {
                MGViewerActivity mgViewerActivity = ((MGViewerActivity)EndPageWebView.getActivity(this.endPageWebView));
                mgOnlineContentsListItem = MGContentsManager.findItem(mgViewerActivity.contentId);
                isBookToBeRemoved = mgViewerActivity.ppvContent;
            }
            else {
                mgOnlineContentsListItem = null;
                isBookToBeRemoved = false;
            }

            // True only when an item was found and its contentsId is ready for download.
            boolean isDownLoaded = mgOnlineContentsListItem != null && MGContentsManager.isDownloadReady(mgOnlineContentsListItem.contentsId) ? true : false;
            ExtensionSchemeUtils.checkUriAction(EndPageWebView.getActivity(this.endPageWebView), url, mgOnlineContentsListItem, isDownLoaded, isBookToBeRemoved, new ExtensionSchemeUtils.CheckUriActionListener() {
                @Override
                public void onUriActionChecked(boolean willDoUriAction, boolean needsConfirmation) {
                    // When no URI action applies, the link opens through a plain ACTION_VIEW
                    // intent; otherwise it opens at once or after the confirmation dialog.
                    if(!willDoUriAction) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        EndPageWebView.getActivity(EndPageLinkClient.this.endPageWebView).startActivity(intent);
                        return;
                    }

                    if(!needsConfirmation) {
                        EndPageWebView.openUri(EndPageLinkClient.this.endPageWebView, url);
                    }
                    else {
                        EndPageWebView.confirmAndOpenUri(EndPageLinkClient.this.endPageWebView, url);
                    }
                }
            });
            return true;
        }
    }

    /**
     * Both callbacks act only inside MGViewerActivity.
     */
    public static class PagerEdgeListener implements ViewPager.OnPageChangeListener {

        public EndPageWebView endPageWebView;

        @Override
        public void onPageScrollStateChanged(int state) {
            // Edge handling runs as soon as the pager starts settling, and runs again from
            // onPageSelected.
            if(state == ViewPager.SCROLL_STATE_SETTLING && (EndPageWebView.getActivity(this.endPageWebView) instanceof MGViewerActivity)) {
                EndPageWebView.onPageEdgeReached(this.endPageWebView);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The visibility check guards only the selection path; the settling path in
            // onPageScrollStateChanged does not check it.
            if(!EndPageWebView.isPagerShown(this.endPageWebView)) {
                return;
            }

            if(EndPageWebView.getActivity(this.endPageWebView) instanceof MGViewerActivity) {
                EndPageWebView.onPageEdgeReached(this.endPageWebView);
            }
        }
    }

    /**
     * Keeps the container and URL from when the dialog was shown, so OK opens that URL even if the
     * container's url has changed since.
     */
    public static class OpenUriConfirmListener implements MGDialogManager.TwinBtnAlertDlgListener {

        public final EndPageWebView endPageWebView;
        public final String url;

        public OpenUriConfirmListener(EndPageWebView endpageWebView, final String url) {
            this.endPageWebView = endpageWebView;
            this.url = url;
        }

        @Override  // MGDialogManager$TwinBtnAlertDlgListener
        public void onResult(boolean result) {
            if(result) {
                EndPageWebView.openUri(this.endPageWebView, this.url);
            }
        }
    }

    /**
     * url and endPageWebView must be set before the result arrives; exitUri chooses between
     * replacing the activity with ContentToDummyActivity and handing the URL to handleUri.
     */
    public static class UriActionResultListener implements ExtensionSchemeUtils.DoUriActionListener {

        public String url;
        public EndPageWebView endPageWebView;

        @Override  // com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils$DoUriActionListener
        public void onUriActionResult(boolean exitUri, boolean didAction, boolean willExit) {
            if(exitUri) {
                Bundle bundle = new Bundle();
                bundle.putString("url", this.url);
                Intent intent = new Intent(EndPageWebView.getActivity(this.endPageWebView), ContentToDummyActivity.class);
                intent.putExtras(bundle);
                EndPageWebView.getActivity(this.endPageWebView).startActivity(intent);
                EndPageWebView.getActivity(this.endPageWebView).finish();
            }
            else {
                ExtensionSchemeUtils.handleUri(EndPageWebView.getActivity(this.endPageWebView), this.url);
            }
        }
    }
}

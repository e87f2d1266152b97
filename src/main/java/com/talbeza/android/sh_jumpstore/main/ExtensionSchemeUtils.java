package com.talbeza.android.sh_jumpstore.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_jumpstore.UriAction;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunctionUtils;

public class ExtensionSchemeUtils {

    /**
     * UriActionが可能かどうかをチェック
     * @param context Context
     * @param uri UriからUriActionを呼び出すことが出来るか確認
     * @param item onlineContentsListItemからisAvailableを確認する
     * @param shouldCheckItem isAvailableを検証するかどうか
     * @param isOnline true: online false: offline
     * @param listener チェック結果
     */
    public static void checkUriAction(Context context, String uri, MGOnlineContentsListItem item, boolean shouldCheckItem,
                                      boolean isOnline, CheckUriActionListener listener) {
        // Checks run in order and the first match reports and returns, so the listener is called
        // exactly once.
        UriAction uriAction = new UriAction(context);
        if (!uriAction.canHandleUri(uri)) {
            listener.onUriActionChecked(false, false); // 処理不能
            return;
        }

        // Externally opened URIs skip the availability check entirely.
        if (uriAction.shouldOpenExternally(uri)) {
            listener.onUriActionChecked(true, false); // 外部呼び出し
            return;
        }

        // The ended-distribution result needs all five conditions: an item, a check requested,
        // offline, a non-null raw number, and not available. Online, this check never triggers.
        if (item != null && shouldCheckItem && !isOnline &&
                item.getNumber() != null && !item.isAvailable()) {
            // 配信が終了していた場合
            listener.onUriActionChecked(true, true); // 配信終了
            return;
        }

        // A URI that is handleable, opened internally, and still available reports (true, false),
        // the same as an external open.
        listener.onUriActionChecked(true, false); // 実行
    }

    /**
     * ビューア内のリンクをuri_actionとして処理する
     * @param context Context
     * @param uri リンクのUri
     * @param item 表示中のコンテンツ
     * @param isPpv 話売り（PPV）のコンテンツか
     * @param isPpvRental レンタルPPVのコンテンツか
     * @param listener 処理した場合はonSuccess()、処理できない・配信終了の場合はonFailure()
     */
    public static void handleScheme(final Context context, final String uri, MGOnlineContentsListItem item,
                                    boolean isPpv, boolean isPpvRental, final EndFunctionUtils.EndFunctionListener listener) {
        // PPV content is read page by page, so its availability flag is not checked here.
        checkUriAction(context, uri, item, !isPpv && !isPpvRental, !MGConnectionManager.isNetworkOffline(),
                new CheckUriActionListener() {
                    @Override
                    public void onUriActionChecked(boolean canHandle, boolean isComingOut) {
                        if (canHandle && !isComingOut && handleUri(context, uri)) {
                            listener.onSuccess();
                        } else {
                            listener.onFailure();
                        }
                    }
                });
    }

    /**
     * ToMainActivityAndOtherTranslatorActivity経由のIntentをアニメーションなしで取得する
     * @param context コンテキスト
     * @param uri uri
     */
    public static Intent createMainIntentWithFlag(Context context, String uri) {
        // URIからIntentを生成する
        Intent intent = createLaunchIntentWithService(context, uri, null);
        // The flag is added on top of the NO_HISTORY and NEW_TASK flags set by
        // createLaunchIntentWithService.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /**
     * @param context コンテキスト
     * @param uri 確認するUri
     * @return UriActionで扱える場合true
     */
    public static boolean canHandleUri(Context context, String uri) {
        return new UriAction(context).canHandleUri(uri);
    }

    /**
     * @param context コンテキスト
     * @param uri 確認するUri
     * @return UriActionの処理結果
     */
    public static boolean handleUri(Context context, String uri) {
        // This calls UriAction.handleUri, which performs the action and does not just test it, so calling
        // this can have side effects.
        return new UriAction(context).handleUri(uri);
    }

    /**
     * uri_action発動
     * @param context コンテキスト
     * @param uri 対象のUri
     * @param listener 結果コールバック
     */
    public static void doUriAction(
            Context context,
            String uri,
            DoUriActionListener listener) {
        UriAction uriAction = new UriAction(context);
        // The three results are computed independently and can combine in any way; nothing is
        // launched here.
        boolean isInternalActivityChanged = uriAction.isViewerUri(uri);
        boolean shouldOpenExternally = uriAction.shouldOpenExternally(uri);
        boolean isBrowserUri = uriAction.isBrowserOrYoutubeUri(uri);
        listener.onUriActionResult(isInternalActivityChanged, shouldOpenExternally, isBrowserUri);
    }

    /**
     * 起動用のIntentを作成する
     * @param context Context
     * @param uri Intentに付与したいUri、またはnull
     * @return ToMainActivityAndOtherTranslatorActivityを起動するIntent
     */
    public static Intent createLaunchIntent(Context context, String uri) {
        return createLaunchIntentWithService(context, uri,  /*OtherService*/ null);
    }

    /**
     * 起動用のIntentを作成する
     * @param context Context
     * @param uri Intentに付与したいUri、またはnull
     * @param otherService 他のサービスのID、またはnull
     * @return ToMainActivityAndOtherTranslatorActivityを起動するIntent
     */
    public static Intent createLaunchIntentWithService(Context context, String uri, String otherService) {
        // アプリを起動するためのIntentを作成する
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // 翻訳用ActivityをIntentに登録
        mainIntent.setComponent(new ComponentName(context, ToMainActivityAndOtherTranslatorActivity.class));
        // With a null uri, the intent carries no data.
        if (uri != null) {
            mainIntent.setData(Uri.parse(uri));
        }
        // setFlags replaces any earlier flags, so extra flags must be added after this call.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        if (otherService != null) {
            // 他のサービスの場合
            mainIntent.putExtra("OTHER_SERVICE", otherService);
        }
        return mainIntent;
    }

    /**
     * The first argument is true whenever the URI can be handled, not only for external opens.
     */
    public interface CheckUriActionListener {

        /**
         *
         * @param canHandle uri_actionが呼び出される可能性があるかどうか
         * @param isComingOut 配信終了かどうか
         */
        void onUriActionChecked(boolean canHandle, boolean isComingOut);
    }

    public interface DoUriActionListener {

        /**
         *
         * @param isInternalActivityChanged アプリ内部の画面に遷移しようとしている場合true、その他false
         * @param shouldOpenExternally 外部で開く場合true、その他false
         * @param isBrowserUri  ブラウザやYoutubeで開く場合true、その他false
         */
        void onUriActionResult(boolean isInternalActivityChanged, boolean shouldOpenExternally, boolean isBrowserUri);
    }
}

/*
 * Shows the user's refund status. On each resume it first renders any cached coin info that is
 * locked. It then asks CoinManager for fresh info from the server. In the callback it fills the
 * refund section, hides the loading spinner, or, on an offline failure, replaces both info
 * sections with the error view. showRefundInfo inflates one row per refund, whose id can be copied
 * by tapping it, and shows a button that opens the refund help URL. The static helpers
 * updateRefundInfo and getLoadingProgress give the anonymous callback access to the activity's
 * method and its loadingProgress field.
 */
package com.talbeza.android.sh_jumpstore.refundpage;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;

/**
 * 返金ページを表示するActivityです。<br>
 */
public class RefundPageActivity extends CustomActivity {

    /**
     * Spinner shown while server coin info loads. It stays null until an onResume with a non-null
     * CoinManager assigns it. The load callback reads it through getLoadingProgress.
     */
    public CustomProgressBarLayout loadingProgress;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.refundpage_layout);

        ActivitySettingUtils.setUpActivity(this);

    }

    @Override
    public void onPause(){
        super.onPause();

        // Teardown runs only when the activity is really closing, so a pause that just backgrounds
        // the screen keeps the setup done in onCreate.
        if (isFinishing()) {
            ActivitySettingUtils.tearDownActivity(this);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        PBApplication mgApplication=(PBApplication)getApplication();
        CoinManager coinManager = mgApplication.getCoinManager();
        // With no CoinManager, nothing is loaded and no spinner is shown; only the scroll reset
        // below still runs.
        if(coinManager != null){

            final CoinInfo coinInfo = coinManager.getCachedCoinInfo();
            // Cached data is drawn at once only when locked; unlocked cached info leaves the
            // default section in place.
            if (coinInfo != null && coinInfo.isLocked()) {
                updateRefundInfo(this, coinInfo);
            }
            final LinearLayout errorView = (LinearLayout) findViewById(R.id.refundpage_error_view);

            // Hides an error view left visible by an earlier offline resume before a new load
            // starts.
            errorView.setVisibility(View.GONE);

            //コインサーバーから返金状況取得
            coinManager.loadCoinInfoFromServer(
                    new CoinManager.GetCoinInfoListener() {
                        @Override
                        public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {

                            if (response != null && coinInfo != null) {
                                // A non-OK result or any nonzero code only hides the spinner,
                                // leaving whatever the cached pass drew.
                                if (response.getResult() != CoinManager.CoinManagerResult.RESULT_OK || response.getCode() != 0) {
                                    // コインの取得エラーの場合は、コイン関連の表示をしない。
                                    getLoadingProgress(RefundPageActivity.this).setVisibility(View.GONE); //ローディングダイアログ非表示
                                    return;
                                }
                                // Unlocked info means there is no refund to show, so the default
                                // section stays and only the spinner is hidden.
                                if (!coinInfo.isLocked()) {
                                    getLoadingProgress(RefundPageActivity.this).setVisibility(View.GONE); //ローディングダイアログ非表示
                                } else {
                                    updateRefundInfo(RefundPageActivity.this, coinInfo);
                                }
                                return;
                            } else {
                                Log.e("PUBLIS", "RefundPageActivity::loadCoinInfo onGetCoinInfo null");
                                getLoadingProgress(RefundPageActivity.this).setVisibility(View.GONE); //ローディングダイアログ非表示
                                // Of the null-data cases, only an offline failure swaps both info
                                // sections for the error view; the others just hide the spinner.
                                if (response != null &&
                                        response.getResult() == CoinManager.CoinManagerResult.RESULT_FAILED_OFFLINE) {
                                    final LinearLayout refundpage_info_default = (LinearLayout) findViewById(R.id.refundpage_info_default);
                                    final LinearLayout refundpage_info_refund = (LinearLayout) findViewById(R.id.refundpage_info_refund);
                                    refundpage_info_default.setVisibility(View.GONE);
                                    refundpage_info_refund.setVisibility(View.GONE);
                                    errorView.setVisibility(View.VISIBLE);
                                }
                                return;
                            }
                        }
                    });

            // The field is assigned after the request is started; the callback sees whatever value
            // is here when it runs.
            loadingProgress = (CustomProgressBarLayout) findViewById(R.id.refundp_info_loading_progress);
            loadingProgress.setVisibility(View.VISIBLE);         //ローディングダイアログ表示

        }
        // ScrollViewの表示位置を初期位置にする
        ScrollView scroll_view = (ScrollView) findViewById(R.id.refundpage_scroll_view);
        // post defers the scroll until the queued layout work has run, so the reset applies to the
        // content drawn on this resume.
        scroll_view.post(new Runnable() {
            @Override
            public void run() {
                // 初期位置である左上に戻す
                ScrollView scroll_view = (ScrollView) findViewById(R.id.refundpage_scroll_view);
                scroll_view.scrollTo(0, 0);
            }
        });
    }

    public static void updateRefundInfo(RefundPageActivity activity, CoinInfo coinInfo){
        activity.showRefundInfo(coinInfo);
    }

    /**
     * Switches to the refund section and rebuilds its list from getRefunds(). Example: two refunds
     * select the plural title, inflate two rows and show the refund button. Zero refunds select
     * the no-refund text and hide the list parent, while the button keeps its previous visibility.
     */
    public final void showRefundInfo(CoinInfo coinInfo){
        LinearLayout refundpage_info_default = (LinearLayout) findViewById(R.id.refundpage_info_default);
        LinearLayout refundpage_info_refund = (LinearLayout) findViewById(R.id.refundpage_info_refund);
        refundpage_info_default.setVisibility(View.GONE);
        refundpage_info_refund.setVisibility(View.VISIBLE);
        TextView title = (TextView) findViewById(R.id.refundpage_info_refund_text);
        final LinearLayout refundList = (LinearLayout) findViewById(R.id.refundpage_refund_list);
        final LinearLayout refundListParent =
                (LinearLayout) findViewById(R.id.refundpage_info_refund_list_parent);
        final TextView refundButton = (TextView) findViewById(R.id.refundpage_refund_button);

        if (coinInfo.getRefunds().size() > 0){
            refundListParent.setVisibility(View.VISIBLE);

            //一件か複数かの文言切替
            if (coinInfo.getRefunds().size() > 1){
                title.setText(R.string.refundpage_info_some_refund_text);
            }else{
                title.setText(R.string.refundpage_info_one_refund_text);
            }

            // Needed because this can run twice in one resume (cached pass, then server pass);
            // without it the rows would be duplicated.
            refundList.removeAllViews();
            for (CoinInfo.RefundInfo refund : coinInfo.getRefunds()){
                LayoutInflater inflater = getLayoutInflater();
                // Inflated without a parent and then added, so each row is a separate view with
                // its own id and amount fields.
                View view = inflater.inflate(R.layout.refundpage_info_refund_list_item, null);
                refundList.addView(view);

                final TextView refundIdView = (TextView)view.findViewById(R.id.id_refunded);
                TextView coinView = (TextView)view.findViewById(R.id.coin_refunded);

                refundIdView.setText(refund.getRefundId());
                // The amount is shown as a bare number via String.valueOf, with no formatting.
                coinView.setText(String.valueOf(refund.getRefundAmount()));

                LinearLayout refundIdLayout = (LinearLayout)view.findViewById(R.id.id_refunded_layout);
                refundIdLayout.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // Copies the id text as currently displayed in this row.
                        copyToClipboard(RefundPageActivity.this, (String)refundIdView.getText());
                    }
                });
            }
            refundButton.setVisibility(View.VISIBLE);
            refundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The help URL comes from a string resource and is opened by whatever app
                    // handles ACTION_VIEW for it.
                    Uri uri = Uri.parse(getResources().getString(R.string.about_refund_url));
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    startActivity(intent);
                }
            });
        }else{
            // 返金が無い場合の文言
            title.setText(R.string.refundpage_info_none_refund_text);
            refundListParent.setVisibility(View.GONE);
        }
    }

    /**
     * 指定した文字列をクリップボードにコピーします。
     * @param inCopyData  クリップボードにコピーする文字列
     */
    public static void copyToClipboard(RefundPageActivity activity, String inCopyData) {
        // クリップボードへのコピーを実行
        ClipboardManager clip_board = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is stored with an empty label; the toast confirms the copy.
        clip_board.setPrimaryClip(ClipData.newPlainText("", inCopyData));
        Toast.makeText(activity.getApplicationContext(), R.string.setting_takeover_copied_on_clip_board, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns null if called before onResume has assigned the spinner.
     */
    public static CustomProgressBarLayout getLoadingProgress(RefundPageActivity activity){
        return activity.loadingProgress;
    }
}

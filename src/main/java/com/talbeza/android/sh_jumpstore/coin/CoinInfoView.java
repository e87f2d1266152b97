/*
 * A FrameLayout that shows three coin counts (total, charged and free) in text views inflated from
 * a layout. Each constructor builds the table that maps coin counts to text sizes, then calls
 * initViews. Subclasses may override initViews to inflate another layout if they fill the same
 * three fields. setCoinInfo only draws the values it is given, while updateCoinInfo asks a
 * CoinManager for fresh values and draws them on a successful callback. ServerCoinInfoListener is
 * a separate callback that draws into whichever view is assigned to its field.
 */
package com.talbeza.android.sh_jumpstore.coin;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;

import java.util.Comparator;
import java.util.TreeMap;

public class CoinInfoView extends FrameLayout {
    // コイン数の上限とテキストサイズの対応表
    public TreeMap<Integer, Float> textSizeByThreshold;
    /**
     * Keeps the first non-null manager passed to updateCoinInfo. Later calls still query that
     * stored manager, even when a different one is passed.
     */
    public CoinManager coinManager;

    public CoinInfoView(Context context) {
        super(context);
        // The size table is built before initViews runs, and both must finish before setCoinInfo,
        // which dereferences the text views and the table.
        initTextSizeMap();
        initViews(context);
    }

    public CoinInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextSizeMap();
        initViews(context);
    }

    public CoinInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTextSizeMap();
        initViews(context);
    }

    public TextView totalCoinText;
    public TextView chargedCoinText;
    public TextView freeCoinText;

    public void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);;
        View view = inflater.inflate(R.layout.coin_info_view, null);

        totalCoinText = (TextView)view.findViewById(R.id.total_coin_value);
        chargedCoinText = (TextView)view.findViewById(R.id.charged_coin_value);
        freeCoinText = (TextView)view.findViewById(R.id.free_coin_value);
        addView(view);
    }

    /**
     * コイン表示に使う情報を受け取り、画面表示をする。通信しない
     * @param coinInfo
     */
    public void setCoinInfo(CoinInfo coinInfo) {
        // A null info resets all three fields to the default string resource and leaves the
        // total's text size as it was.
        if (coinInfo == null) {
            String defaultValueString = this.getContext().getString(R.string.default_coin_value);
            totalCoinText.setText(defaultValueString);
            chargedCoinText.setText(defaultValueString);
            freeCoinText.setText(defaultValueString);
        } else {
            int coinCount = coinInfo.getSpendableCoins();
            totalCoinText.setText(coinInfo.getFormattedSpendableCoins());

            // ceilingKey picks the smallest threshold at or above the count: 1234 maps to 999999
            // and the normal size, while 1000000 maps to Integer.MAX_VALUE and the small size.
            // Because MAX_VALUE is always a key, the lookup never returns null.
            int thresholdKey = textSizeByThreshold.ceilingKey(coinCount);
            float textSize = textSizeByThreshold.get(thresholdKey);
            totalCoinText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            chargedCoinText.setText(coinInfo.getFormattedUsableCoins());
            freeCoinText.setText(coinInfo.getFormattedTotalCoins());
        }
    }


    /**
     * 最新のコイン状況を取得して画面更新
     * @param coinManager
     */
    public void updateCoinInfo(CoinManager coinManager) {
        if (coinManager == null) {
            Log.e("PUBLIS", "CoinInfoView::updateCoinInfo() coinManager is null");
            return;
        }
        if (this.coinManager == null) {
            this.coinManager = coinManager;
        }
        CoinManager.GetCoinInfoListener listener = new CoinManager.GetCoinInfoListener() {
            @Override
            public void onCoinInfo(CoinManager.CoinManagerResponse response, final CoinInfo coinInfo) {
                // A null response or info, or any non-OK result or non-zero code, leaves the
                // displayed values untouched.
                if (response == null || coinInfo == null) {
                    return ;
                }
                // 結果OKかつエラーコードなしの場合のみ更新
                if (response.getResult() == CoinManager.CoinManagerResult.RESULT_OK
                        && response.getCode() == 0) {
                    setCoinInfo(coinInfo);
                }
            }
        };
        this.coinManager.getCoinInfo(listener);
    }

    /**
     * コイン数とフォントサイズのマップを作成する。
     */
    @SuppressWarnings("serial")
    public final void initTextSizeMap() {
        // The comparator keeps the keys in natural ascending order, which ceilingKey relies on.
        textSizeByThreshold =
                new TreeMap<Integer, Float>(new Comparator<Integer>() {
                    public int compare(Integer e1, Integer e2) {
                        return e1.compareTo(e2);
                    }
                });
        // 7桁時
        textSizeByThreshold.put(Integer.MAX_VALUE, getResources().getDimension(R.dimen.main_drawer_header_coin_text_size_small));
        // 7桁を除いた時
        textSizeByThreshold.put(999999, getResources().getDimension(R.dimen.main_drawer_header_coin_text_size));
    }

    /**
     * The coinInfoView field must be set before the callback fires. Unlike updateCoinInfo, a
     * non-OK result resets the display to the default text, and the error code is not checked.
     */
    public static class ServerCoinInfoListener implements CoinManager.GetCoinInfoListener {
        public CoinInfoView coinInfoView;

        @Override
        public void onCoinInfo(CoinManager.CoinManagerResponse coinManagerResponse, CoinInfo coinInfo) {
            if (coinManagerResponse == null || coinInfo == null) {
                Log.e("PUBLIS", "CoinInfoView::updateCoinInfoFromServer onGetCoinInfo null");
                return ;
            }
            if (coinManagerResponse.getResult() == CoinManager.CoinManagerResult.RESULT_OK) {
                coinInfoView.setCoinInfo(coinInfo);
            } else {
                coinInfoView.setCoinInfo(null);
            }
        }
    }
}

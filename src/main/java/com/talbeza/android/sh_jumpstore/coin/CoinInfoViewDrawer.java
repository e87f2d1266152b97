/*
 * A CoinInfoView variant that changes only the inflated layout to the drawer version. The
 * overridden initViews runs from the superclass constructors, so it must not depend on any field
 * of this subclass being initialised. The drawer layout must hold the same three view ids, or the
 * fields stay null and setCoinInfo fails.
 */
package com.talbeza.android.sh_jumpstore.coin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;

/**
 * コイン情報View。コインの合計、有料、無料の情報を表示する。
 */
public class CoinInfoViewDrawer extends CoinInfoView {
    public CoinInfoViewDrawer(Context context) {
        super(context);
    }

    public CoinInfoViewDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoinInfoViewDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.coin_info_view_drawer, null);

        totalCoinText = (TextView) view.findViewById(R.id.total_coin_value);
        chargedCoinText = (TextView) view.findViewById(R.id.charged_coin_value);
        freeCoinText = (TextView) view.findViewById(R.id.free_coin_value);
        addView(view);
    }

}

/*
 * A frame view for one day of a login bonus streak, holding a coin icon and a day label inflated
 * from a layout. Every constructor inflates the children and keeps references to them.
 * settingLoginDay then picks the icon background and label text for a zero-based day index and
 * sets the icon's selected state.
 */
package com.talbeza.android.sh_jumpstore.coin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;

public class LoginBonusEventCoinView extends FrameLayout {
    public TextView loginDayLabel;
    public View coinIcon;

    public LoginBonusEventCoinView(Context context) {
        super(context);
        initViews(context);
    }

    public LoginBonusEventCoinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LoginBonusEventCoinView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Inflates with no parent and adds the result as this frame's child; the two found children go
     * into the public fields settingLoginDay updates. An id missing from the layout leaves its
     * field null.
     */
    public final void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.login_bonus_event_coin_view, null);
        View coinIconView = view.findViewById(R.id.login_event_coin_icon_for_bonus_coin);
        TextView loginDayLabelView = (TextView)view.findViewById(R.id.login_day_label);
        coinIcon = coinIconView;
        loginDayLabel = loginDayLabelView;
        addView(view);
    }

    /**
     * The index is zero-based: index 3 gives the fourth drawable and a label formatted with 4. A
     * negative index returns with the icon and label unchanged.
     */
    public void settingLoginDay(int index, boolean selected) {
        if (index < 0)
            return;
        String loginDayLabelText;
        Context context = getContext();
        int resId;
        switch (index) {
            case 0:
                resId = R.drawable.selector_login_event_coin_for_bonus_coin_1;
                loginDayLabelText = context.getString(R.string.events_coin_login_day_label, 1);
                break;
            case 1:
                resId = R.drawable.selector_login_event_coin_for_bonus_coin_2;
                loginDayLabelText = context.getString(R.string.events_coin_login_day_label, 2);
                break;
            case 2:
                resId = R.drawable.selector_login_event_coin_for_bonus_coin_3;
                loginDayLabelText = context.getString(R.string.events_coin_login_day_label, 3);
                break;
            case 3:
                resId = R.drawable.selector_login_event_coin_for_bonus_coin_4;
                loginDayLabelText = context.getString(R.string.events_coin_login_day_label, 4);
                break;
            case 4:
                resId = R.drawable.selector_login_event_coin_for_bonus_coin_5;
                loginDayLabelText = context.getString(R.string.events_coin_login_day_label, 5);
                break;
            case 5:
                resId = R.drawable.selector_login_event_coin_for_bonus_coin_6;
                loginDayLabelText = context.getString(R.string.events_coin_login_day_label, 6);
                break;
            case 6:
                resId = R.drawable.selector_login_event_coin_for_bonus_coin_7;
                loginDayLabelText = context.getString(R.string.events_coin_login_day_label, 7);
                break;
            case 7:
                resId = R.drawable.selector_login_event_coin_for_bonus_coin_8;
                loginDayLabelText = context.getString(R.string.events_coin_login_day_label, 8);
                break;
            case 8:
                resId = R.drawable.selector_login_event_coin_for_bonus_coin_9;
                loginDayLabelText = context.getString(R.string.events_coin_login_day_label, 9);
                break;
            // Index 9 and above share the tenth drawable and a separate label string that takes no
            // day number.
            default:
                resId = R.drawable.selector_login_event_coin_for_bonus_coin_10;
                loginDayLabelText = context.getString(R.string.events_coin_login_day_label_10_days_after);
        }

        // The checks cover fields left null when the layout lacks the id, or set to null from
        // outside since they are public.
        if (coinIcon != null) {
            coinIcon.setBackgroundResource(resId);
            coinIcon.setSelected(selected);
        }
        if (loginDayLabel != null)
            loginDayLabel.setText(loginDayLabelText);
    }
}

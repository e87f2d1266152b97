/*
 * A dialog fragment that asks to confirm spending coins on a contents item. Builder packs texts
 * and flags into the arguments Bundle, attaches the listener and shows the dialog at once, after
 * which onCreateDialog reads those arguments into the views. The owned coin count may arrive later
 * through setOwnCoinValue. At creation and on each such update, updateButtons uses isCoinLacking
 * to show either the positive button with the normal title or the purchase button with the
 * coin-lack title. Clicks and cancel go to DialogOnClickListener before dismissal; contentsItem is
 * read when the dialog is created, so it must be set before then.
 */
package com.talbeza.android.sh_jumpstore.store.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

public class CoinConsumptionDialog extends DialogFragment {
    /**
     * purchaseButton, titleView and positiveButton stay null until onCreateDialog finds them,
     * which updateButtons checks for.
     */
    public Button purchaseButton;
    public String coinLackTitle = null;
    /**
     * Kept here so setPositiveEnabled can be called before the dialog exists; onCreateDialog then
     * applies it.
     */
    public boolean positiveEnabled = true;
    /**
     * -1 means the owned count is not known yet or did not parse, and isCoinLacking then reports
     * false.
     */
    public int ownCoin = -1;
    public MGOnlineContentsListItem contentsItem = null;
    public TextView titleView = null;
    public Button positiveButton = null;
    public String dialogTitle = null;
    /**
     * Not stored in the arguments, so an instance the system recreates has no listener.
     */
    public DialogOnClickListener listener = null;

    /**
     * The price comes from the item's getNumber() for episodes and from getIssueSafe() otherwise,
     * and it is compared as an integer with ownCoin. A price of "30" with ownCoin 20 counts as
     * lacking; with ownCoin 30 it does not. No item, no price, a non-numeric price or an unknown
     * ownCoin all count as not lacking.
     */
    public final boolean isCoinLacking() {
        if (this.contentsItem == null) {
            return false;
        }
        boolean isEpisode = getArguments().getBoolean("isEpisode");
        String priceString = isEpisode ? this.contentsItem.getNumber() : this.contentsItem.getIssueSafe();
        if (priceString == null) {
            return false;
        }
        try {
            int price = Integer.parseInt(priceString);
            int ownCoin = getOwnCoin();
            if (ownCoin < 0) {
                return false;
            }
            return ownCoin < price;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Collects texts and options, and build() creates and shows the dialog in one step. isEpisode
     * starts true and fragment starts null. A null text makes onCreateDialog hide or skip the
     * matching view.
     */
    public static class Builder {
        public Activity activity;
        public int animationResourcesId;
        public Fragment fragment;
        public boolean isEpisode;
        public String episodeNumber = null;
        public String subtitle = null;
        public String dialogTitle = null;
        public String priceCoinText = null;
        public String ownCoinText = null;
        public String ownCoinValue = null;
        public String positiveButtonText = null;
        public String negativeButtonText = null;
        public String coinLackTitleText = null;
        public String coinPurchaseButtonText = null;
        public DialogOnClickListener listener = null;

        public <A extends Activity> Builder(A activity) {
            this.animationResourcesId = 0;
            this.isEpisode = true;
            this.activity = activity;
            this.fragment = null;
        }

        public Builder setCoinPurchaseButtonText(String buttonText) {
            this.coinPurchaseButtonText = buttonText;
            return this;
        }

        public Builder setCoinLackTitleText(String titleText) {
            this.coinLackTitleText = titleText;
            return this;
        }

        public Builder setDialogTitle(String title) {
            this.dialogTitle = title;
            return this;
        }

        public Builder setEpisodeNumber(String episodeNumber) {
            this.episodeNumber = episodeNumber;
            return this;
        }

        public Builder setNegativeButtonText(String buttonText) {
            this.negativeButtonText = buttonText;
            return this;
        }

        public Builder setOwnCoinText(String ownCoinText) {
            this.ownCoinText = ownCoinText;
            return this;
        }

        public Builder setOwnCoinValue(String ownCoinValue) {
            this.ownCoinValue = ownCoinValue;
            return this;
        }

        public Builder setPositiveButtonText(String buttonText) {
            this.positiveButtonText = buttonText;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setListener(DialogOnClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setAnimationResourcesId(int dialogAnimationResourcesId) {
            this.animationResourcesId = dialogAnimationResourcesId;
            return this;
        }

        /**
         * Every option goes into the arguments Bundle, which survives recreation, except the
         * listener, which is assigned directly. With a fragment, the dialog is shown in that
         * fragment's child manager. Otherwise it is added to the activity's manager with
         * commitAllowingStateLoss, so building after the activity has saved its state does not
         * throw. The returned instance is already committed for showing.
         */
        public CoinConsumptionDialog build() {
            Bundle bundle = new Bundle();
            bundle.putString("episodeNumber", this.episodeNumber);
            bundle.putString("subtitle", this.subtitle);
            bundle.putString("dialogTitle", this.dialogTitle);
            bundle.putString("priceCoinText", this.priceCoinText);
            bundle.putString("ownCoinText", this.ownCoinText);
            bundle.putString("ownCoinValue", this.ownCoinValue);
            bundle.putString("positiveButtonText", this.positiveButtonText);
            bundle.putString("negativeButtonText", this.negativeButtonText);
            bundle.putString("coinLackTitleText", this.coinLackTitleText);
            bundle.putString("coinPurchaseButtonText", this.coinPurchaseButtonText);
            bundle.putInt("dialogAnimationResourcesId", this.animationResourcesId);
            bundle.putBoolean("isEpisode", this.isEpisode);
            CoinConsumptionDialog dialog = new CoinConsumptionDialog();
            dialog.setArguments(bundle);
            dialog.listener = this.listener;
            if (this.fragment != null) {
                dialog.show(this.fragment.getChildFragmentManager(), null);
            } else {
                FragmentTransaction f = this.activity.getFragmentManager().beginTransaction();
                f.add(dialog, null);
                f.commitAllowingStateLoss();
            }
            return dialog;
        }
    }

    /**
     * Acts only once all three views exist and both button texts are non-empty; otherwise
     * visibility is left as it is. When coins are lacking, the positive button is swapped for the
     * purchase button and the title becomes coinLackTitle, if one was given. Otherwise the swap is
     * reversed and dialogTitle is restored.
     */
    public final void updateButtons() {
        if (this.positiveButton != null && this.purchaseButton != null && this.titleView != null) {
            CharSequence positiveText = this.positiveButton.getText();
            CharSequence purchaseText = this.purchaseButton.getText();
            if (positiveText != null && positiveText.length() >= 1 && purchaseText != null && purchaseText.length() >= 1) {
                if (isCoinLacking()) {
                    this.positiveButton.setVisibility(View.GONE);
                    this.purchaseButton.setVisibility(View.VISIBLE);
                    if (this.coinLackTitle != null) {
                        this.titleView.setText(this.coinLackTitle);
                        return;
                    }
                    return;
                }
                this.positiveButton.setVisibility(View.VISIBLE);
                this.purchaseButton.setVisibility(View.GONE);
                if (this.dialogTitle != null) {
                    this.titleView.setText(this.dialogTitle);
                }
            }
        }
    }

    @Override // android.app.DialogFragment, android.app.Fragment
    public void onResume() {
        super.onResume();
        // With no one to report to, as after recreation, the dialog closes itself.
        if (this.listener == null) {
            dismiss();
        }
    }

    @Override // android.app.DialogFragment, android.content.DialogInterface.OnCancelListener
    public void onCancel(DialogInterface dialog) {
        // A back press or an outside touch is reported like the negative button, together with the
        // current lack state.
        if (this.listener != null) {
            this.listener.onNegativeClicked(isCoinLacking());
        }
        dismiss();
    }

    @Override // android.app.Fragment
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int animationResourcesId = getArguments().getInt("dialogAnimationResourcesId");
        // Zero, the Builder default, keeps the window's normal animation.
        if (animationResourcesId > 0) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.windowAnimations = animationResourcesId;
        }
    }

    @Override // android.app.DialogFragment
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // Feature 1 is Window.FEATURE_NO_TITLE, and requestFeature has to run before
        // setContentView.
        dialog.getWindow().requestFeature(1);
        dialog.setContentView(R.layout.coin_consumption_dialog);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        dialog.getWindow().setLayout(-1, -2);
        String episodeNumber = getArguments().getString("episodeNumber");
        String subtitle = getArguments().getString("subtitle");
        String dialogTitle = getArguments().getString("dialogTitle");
        String priceCoinText = getArguments().getString("priceCoinText");
        String ownCoinText = getArguments().getString("ownCoinText");
        String ownCoinValue = getArguments().getString("ownCoinValue");
        String positiveButtonText = getArguments().getString("positiveButtonText");
        String negativeButtonText = getArguments().getString("negativeButtonText");
        String purchaseButtonText = getArguments().getString("coinPurchaseButtonText");
        this.dialogTitle = dialogTitle;
        this.coinLackTitle = getArguments().getString("coinLackTitleText");
        boolean isEpisode = getArguments().getBoolean("isEpisode");
        CoverImageView coverImageView = (CoverImageView) dialog.findViewById(R.id.dialog_cover_image);
        // Only episodes show a cover, an episode number and a subtitle. loadCover does nothing
        // when contentsItem is still null.
        if (isEpisode) {
            coverImageView.setContents(this.contentsItem).loadCover();
        } else {
            coverImageView.setVisibility(View.GONE);
        }
        TextView episodeNumberText = (TextView) dialog.findViewById(R.id.dialog_episode_number);
        if (!isEpisode || episodeNumber == null) {
            episodeNumberText.setVisibility(View.GONE);
        } else {
            episodeNumberText.setText(episodeNumber);
        }
        TextView subtitleText = (TextView) dialog.findViewById(R.id.dialog_subtitle);
        if (!isEpisode || subtitle == null) {
            subtitleText.setVisibility(View.GONE);
        } else {
            subtitleText.setText(subtitle);
        }
        this.titleView = (TextView) dialog.findViewById(R.id.dialog_title);
        if (dialogTitle != null) {
            this.titleView.setText(dialogTitle);
        } else {
            this.titleView.setVisibility(View.GONE);
        }
        TextView priceCoinTextView = (TextView) dialog.findViewById(R.id.dialog_price_coin);
        if (priceCoinText != null) {
            priceCoinTextView.setText(priceCoinText);
        } else {
            priceCoinTextView.setVisibility(View.GONE);
        }
        TextView ownCoinText2 = (TextView) dialog.findViewById(R.id.dialog_own_coin);
        TextView ownCoinValueText = (TextView) dialog.findViewById(R.id.dialog_own_coin_value);
        ProgressBar ownCoinProgress = (ProgressBar) dialog.findViewById(R.id.dialog_own_coin_progress);
        // With a label but no value yet, a default value text and a spinner show until
        // setOwnCoinValue supplies the count. A value that is not a whole number leaves ownCoin at
        // -1.
        if (ownCoinText != null) {
            ownCoinText2.setText(ownCoinText);
            if (ownCoinValue != null) {
                ownCoinValueText.setText(ownCoinValue);
                try {
                    this.ownCoin = Integer.parseInt(ownCoinValue);
                } catch (NumberFormatException e) {
                    this.ownCoin = -1;
                }
                ownCoinProgress.setVisibility(View.GONE);
            } else {
                ownCoinValueText.setText(getString(R.string.default_coin_value));
                ownCoinProgress.setVisibility(View.VISIBLE);
            }
        } else {
            ownCoinText2.setVisibility(View.GONE);
            ownCoinValueText.setVisibility(View.GONE);
            ownCoinProgress.setVisibility(View.GONE);
        }
        this.positiveButton = (Button) dialog.findViewById(R.id.dialog_positive_button);
        // Starts disabled, so without positive text it stays unclickable. With text,
        // positiveEnabled decides, and a disabled button is drawn at half alpha.
        this.positiveButton.setEnabled(false);
        if (positiveButtonText != null) {
            this.positiveButton.setText(positiveButtonText);
            this.positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    if (CoinConsumptionDialog.this.listener != null) {
                        CoinConsumptionDialog.this.listener.onPositiveClicked();
                    }
                    CoinConsumptionDialog.this.dismiss();
                }
            });
            this.positiveButton.setEnabled(this.positiveEnabled);
            if (this.positiveEnabled) {
                this.positiveButton.setAlpha(1.0f);
            } else {
                this.positiveButton.setAlpha(0.5f);
            }
        }
        Button negativeButton = (Button) dialog.findViewById(R.id.dialog_negative_button);
        if (negativeButtonText != null) {
            negativeButton.setText(negativeButtonText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    if (CoinConsumptionDialog.this.listener != null) {
                        CoinConsumptionDialog.this.listener.onNegativeClicked(CoinConsumptionDialog.this.isCoinLacking());
                    }
                    CoinConsumptionDialog.this.dismiss();
                }
            });
        }
        this.purchaseButton = (Button) dialog.findViewById(R.id.dialog_coin_purchase_button);
        // Hidden until updateButtons finds coins lacking.
        this.purchaseButton.setVisibility(View.GONE);
        if (purchaseButtonText != null) {
            this.purchaseButton.setText(purchaseButtonText);
            this.purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    if (CoinConsumptionDialog.this.listener != null) {
                        CoinConsumptionDialog.this.listener.onCoinPurchaseClicked();
                    }
                    CoinConsumptionDialog.this.dismiss();
                }
            });
        }
        // The first check runs with ownCoin at -1 when no value was given, so the positive button
        // shows first.
        updateButtons();
        return dialog;
    }

    /**
     * Saves the value into the arguments so a recreated dialog starts with it. Before the dialog
     * exists, only the arguments change, and onCreateDialog parses them later. Afterwards the
     * value is shown, the spinner is hidden (8 is View.GONE), ownCoin is reparsed and the buttons
     * are rechecked. For example, "50" against a price of 80 switches to the purchase button.
     */
    public void setOwnCoinValue(String ownCoinText) {
        Bundle args = getArguments();
        if (args != null) {
            args.putString("ownCoinValue", ownCoinText);
        }
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        TextView ownCoinText2 = (TextView) dialog.findViewById(R.id.dialog_own_coin_value);
        ownCoinText2.setText(ownCoinText);
        setProgressVisibility(8);
        try {
            this.ownCoin = Integer.parseInt(ownCoinText);
        } catch (NumberFormatException e) {
            this.ownCoin = -1;
        }
        updateButtons();
    }

    public int getOwnCoin() {
        return this.ownCoin;
    }

    /**
     * Does nothing before the dialog exists.
     */
    public void setProgressVisibility(int visibility) {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        ProgressBar ownCoinProgress = (ProgressBar) dialog.findViewById(R.id.dialog_own_coin_progress);
        ownCoinProgress.setVisibility(visibility);
    }

    /**
     * Read by onCreateDialog for the cover and by isCoinLacking for the price.
     */
    public void setContentsItem(MGOnlineContentsListItem contentsItem) {
        this.contentsItem = contentsItem;
    }

    /**
     * Stores the flag for onCreateDialog and, once the dialog exists, updates the button at once
     * with the same 1.0 or 0.5 alpha.
     */
    public void setPositiveEnabled(boolean enabled) {
        this.positiveEnabled = enabled;
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Button btn = (Button) dialog.findViewById(R.id.dialog_positive_button);
        btn.setEnabled(enabled);
        if (this.positiveEnabled) {
            btn.setAlpha(1.0f);
        } else {
            btn.setAlpha(0.5f);
        }
    }

    /**
     * Each callback is followed by dismiss. onNegativeClicked also receives isCoinLacking as it
     * stood at the click or cancel.
     */
    public interface DialogOnClickListener {
        void onCoinPurchaseClicked();

        void onNegativeClicked(boolean isCoinLacking);

        void onPositiveClicked();
    }
}

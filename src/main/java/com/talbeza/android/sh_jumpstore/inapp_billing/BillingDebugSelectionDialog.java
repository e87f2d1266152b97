/*
 * Shows a scrollable dialog with one radio button for each label in items, checks the button at
 * selectedIndex, and reports the user's choice to listener. The caller must set items and listener
 * before onCreate runs, because onCreate loops over items and both buttons call listener. OK
 * passes the checked button's id, and that id equals the button's position in items because ids
 * are assigned from 0. The second button passes -1 instead. Both buttons call the listener first
 * and then dismiss the dialog.
 */
package com.talbeza.android.sh_jumpstore.inapp_billing;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

public class BillingDebugSelectionDialog extends Dialog {

    /**
     * Built in onCreate, so it is null until the dialog has been created.
     */
    public RadioGroup radioGroup;

    /**
     * Index of the label to pre-check, and also the id of its button, since ids match positions in
     * items.
     */
    public int selectedIndex;

    /**
     * The labels, in display order; each becomes one radio button.
     */
    public String[] items;

    /**
     * Called by both buttons, so it must be set before the user taps either one.
     */
    public OnSelectionFinished listener;

    interface OnSelectionFinished {
        void onSelectionFinished(int selectedIndex);
    }

    protected BillingDebugSelectionDialog() {
        super(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout mainLayout = new LinearLayout(getContext());
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        radioGroup = new RadioGroup(getContext());
        final ViewGroup.LayoutParams radioGroupParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLayout.addView(radioGroup, radioGroupParam);

        int id = 0;
        for (String item : items) {
            final RadioButton radioButton = new RadioButton(getContext());
            radioButton.setText(item);
            // Ids count up from 0, so the third label (index 2) gets id 2; this is why
            // radioGroup.check(selectedIndex) and the id sent on OK both line up with positions in
            // items.
            radioButton.setId(id++);
            radioGroup.addView(radioButton);
        }
        radioGroup.check(selectedIndex);

        Button okButton = new Button(getContext());
        okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCheckedRadioButtonId returns -1 when no button is checked, which is the same
                // value the second button sends.
                final int checkedId = getRadioGroup(BillingDebugSelectionDialog.this).getCheckedRadioButtonId();
                getListener(BillingDebugSelectionDialog.this).onSelectionFinished(checkedId);
                dismiss();
            }
        });
        final ViewGroup.LayoutParams okButtonParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLayout.addView(okButton, okButtonParam);

        Button cutButton = new Button(getContext());
        cutButton.setText("切断処理を中止");
        cutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // -1 matches no position in items, so it marks that no stop point was chosen.
                getListener(BillingDebugSelectionDialog.this).onSelectionFinished(-1);
                dismiss();
            }
        });
        final ViewGroup.LayoutParams cutButtonParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLayout.addView(cutButton, cutButtonParam);

        scrollView.addView(mainLayout);
        setContentView(scrollView);

        setTitle("どのポイントで切断しますか？");
    }

    /**
     * Static accessors through which the anonymous click listeners read the dialog's fields.
     */
    static public RadioGroup getRadioGroup(BillingDebugSelectionDialog dialog) {
        return dialog.radioGroup;
    }

    static public OnSelectionFinished getListener(BillingDebugSelectionDialog dialog) {
        return dialog.listener;
    }
}

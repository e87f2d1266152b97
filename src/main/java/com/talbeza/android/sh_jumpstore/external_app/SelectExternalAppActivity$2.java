package com.talbeza.android.sh_jumpstore.external_app;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Item click handler for the chooser. The activity argument is accepted but not kept.
 */
public class SelectExternalAppActivity$2 implements AdapterView.OnItemClickListener {
    public final SelectExternalAppActivity.AppListDialogListener listener;
    public final Dialog dialog;

    public SelectExternalAppActivity$2(SelectExternalAppActivity activity,
            SelectExternalAppActivity.AppListDialogListener listener, Dialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView listView = (ListView) parent;
        ExternalAppUtils.AppData appData = (ExternalAppUtils.AppData) listView.getItemAtPosition(position);
        // The selected app is handed to the listener before dismissal, because dismissing finishes
        // the activity.
        listener.onAppSelected(appData);
        dialog.dismiss();
    }
}

/*
 * Opens SeriesListActivity for the current work, passing the captured title and the activity's
 * workId under KEY_WORK_ID_TOKEN, then tracks the tap as an all_stories action. The intent is
 * started from the clicked view's context rather than from the activity field.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Intent;
import android.view.View;

public class SeriesRentalActivity$9 implements View.OnClickListener {
    public final SeriesRentalActivity activity;
    public final String title;

    public SeriesRentalActivity$9(SeriesRentalActivity activity, String title) {
        this.activity = activity;
        this.title = title;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(activity, SeriesListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("KEY_WORK_ID_TOKEN", activity.workId);
        v.getContext().startActivity(intent);
        activity.trackDetailAction(activity.workData, "all_stories", "");
    }
}

/*
 * Shelf generation task that, once finished, posts the activity's restore-and-notify runnable to
 * the activity's handler and then clears the activity's stored generate task reference.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

public class ShelfActivity$6 extends ShelfActivity.GenerateShelfTask {
    public final ShelfActivity activity;

    public ShelfActivity$6(ShelfActivity activity) {
        activity.super();
        this.activity = activity;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        ShelfActivity.accessHandler(activity).post(ShelfActivity.accessRestoreAndNotifyRunnable(activity));
        ShelfActivity.setGenerateShelfTask(activity, null);
    }
}

/*
 * Secondary shelf generation task that, after the base completion work runs, clears the activity's
 * secondary generate task reference.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

public class ShelfActivity$7 extends ShelfActivity.GenerateShelfTask {
    public final ShelfActivity activity;

    public ShelfActivity$7(ShelfActivity activity) {
        activity.super();
        this.activity = activity;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        ShelfActivity.setSecondaryGenerateTask(activity, null);
    }
}

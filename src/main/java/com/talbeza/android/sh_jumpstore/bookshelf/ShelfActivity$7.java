package com.talbeza.android.sh_jumpstore.bookshelf;

public class ShelfActivity$7 extends ShelfActivity.GenerateShelfTask {
    public final ShelfActivity activity;

    public ShelfActivity$7(ShelfActivity shelfactivity) {
        shelfactivity.super();
        activity = shelfactivity;
    }

    @Override
    public void onPostExecute(Void void_0) {
        super.onPostExecute(void_0);
        // The secondary task reference is cleared only once it has finished, so it stays set while
        // the task is running.
        ShelfActivity.setSecondaryGenerateTask(activity, null);
    }
}

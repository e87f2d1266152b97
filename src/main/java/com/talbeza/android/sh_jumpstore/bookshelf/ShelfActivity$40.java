/*
 * GenerateShelfTask that, once the base onPostExecute has run, clears the activity's stored
 * generate-shelf task reference.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

public class ShelfActivity$40 extends ShelfActivity.GenerateShelfTask
{
    public final ShelfActivity activity;
    
    public ShelfActivity$40(final ShelfActivity activity) {
        // activity.super() ties the inner base class to this activity instance.
        activity.super();
        this.activity = activity;
    }
    
    @Override
    public void onPostExecute(final Void result) {
        super.onPostExecute(result);
        ShelfActivity.setGenerateShelfTask(this.activity, null);
    }
}

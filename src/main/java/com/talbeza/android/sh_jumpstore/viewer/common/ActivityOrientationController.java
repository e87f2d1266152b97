/*
 * Pins an activity to the orientation it is currently shown in, or puts back the orientation
 * request it had before. The constructor and each unfixed call to applyOrientation store the
 * activity's requested orientation in savedOrientation. When ScreenUtils reports the orientation
 * as fixed, that stored value is requested again. The pinned value comes from combining the
 * display rotation with the configuration's portrait or landscape flag.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.talbeza.android.util.ScreenUtils;

public class ActivityOrientationController {
    /**
     * Holds the request read before the last lock; it is public, so callers may read or replace
     * it.
     */
    public int     	savedOrientation = 0;
    public final Activity activity;

    public ActivityOrientationController(Activity activity) {
        this.activity = activity;
        //保持されている向きを取得
        savedOrientation = activity.getRequestedOrientation();
    }

    /**
     * Returns true if the display orientation is fixed.
     */
    public boolean isOrientationFixed() {
        return ScreenUtils.isOrientationFixed(activity);
    }

    // Locks the current orientation, or restores the saved one when the orientation is fixed.
    public void applyOrientation() {
        if (isOrientationFixed() == false) {
            // Captured before setRequestedOrientation below overwrites it, so the fixed branch can
            // restore it.
            savedOrientation = activity.getRequestedOrientation();
            Display display = activity.getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();

            final int CONFIGPORTRAIT = Configuration.ORIENTATION_PORTRAIT; //1

            final int ANGPORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            final int ANGLANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            final int ANGPORTRAIT_REVERSE = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            final int ANGLANDSCAPE_REVERSE = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;


            int angle =-1; //初期化
            int config =activity.getResources().getConfiguration().orientation;

            // For example, ROTATION_270 with a portrait configuration pins
            // SCREEN_ORIENTATION_PORTRAIT, while with a landscape configuration it pins reverse
            // landscape.
            if (rotation == Surface.ROTATION_270 ) {
            	angle = (config ==CONFIGPORTRAIT)? ANGPORTRAIT: ANGLANDSCAPE_REVERSE;
            } else if (rotation == Surface.ROTATION_180) {
                angle = (config ==CONFIGPORTRAIT)? ANGPORTRAIT_REVERSE: ANGLANDSCAPE_REVERSE;
            } else if (rotation == Surface.ROTATION_90) {
            	angle = (config ==CONFIGPORTRAIT)? ANGPORTRAIT_REVERSE: ANGLANDSCAPE;
            } else if (rotation == Surface.ROTATION_0) {
            	angle = (config ==CONFIGPORTRAIT)? ANGPORTRAIT: ANGLANDSCAPE;
            } else {
                // angle stays -1, the value of SCREEN_ORIENTATION_UNSPECIFIED, and is still passed
                // on below.
                Log.w("PUBLIS", "did not find ANGLE!! Are you sure?");
            }
            activity.setRequestedOrientation(angle);
        } else {
            activity.setRequestedOrientation(savedOrientation);
        }
    }
}

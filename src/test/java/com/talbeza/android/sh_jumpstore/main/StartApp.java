package com.talbeza.android.sh_jumpstore.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import storeserver.StoreServer;

/**
 * Starts the program the way the launcher does, on Robolectric: the store stand-in is started on
 * a free port and the app's server setting pointed at it; the launcher Activity named in the
 * manifest is started with PBApplication; each Activity it starts is run in turn until the main
 * screen is up; then what the screen shows is printed.
 *
 * <p>Run with {@code mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false} (see the
 * README). Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StoreServer server = StoreServer.start(0);
        // The app's server setting: PBApplication's start-up reads it (MGConnectionManager.initialize).
        System.setProperty("store.server.url", server.baseUrl());
        MGConnectionManager.baseUrl = server.baseUrl();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = null;
            // The launcher hands on to the permission check, which starts the main screen.
            for (int i = 0; i < 5 && intent != null; i++) {
                // The class comes from the intent's component name; asSubclass throws if it is not
                // an Activity.
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("> " + cls.getSimpleName());
                activity = Robolectric.buildActivity(cls, intent).setup().get();
                settle();
                // An Activity started through the application context is recorded on the
                // application's shadow, not the Activity's, so both are checked.
                intent = shadowOf(activity).getNextStartedActivity();
                if (intent == null) {
                    intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
            }
            System.out.println("== " + activity.getClass().getSimpleName());
            printTexts(activity.getWindow().getDecorView(), 0);
            // A dialog has its own window, outside the Activity's decor view, so it is printed
            // separately.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                printTexts(dialog.getWindow().getDecorView(), 0);
            }
        } finally {
            // Cleared in finally so a failed start doesn't leave the property set for later tests
            // in the same JVM.
            System.clearProperty("store.server.url");
            server.stop();
        }
    }

    /** Lets the main looper and the app's background work run for a while. */
    static void settle() throws InterruptedException {
        // 20 × 50 ms, about one second, then a last idle to deliver what finished during the final
        // sleep.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Prints the text of each TextView that is on the screen, indented by depth (views scrolled
     * or slid off it, such as the loop tab strip's outer copies and the closed drawer, are left out).
     */
    static void printTexts(View view, int depth) {
        // getGlobalVisibleRect is false when no part of the view is on screen; its whole subtree
        // is then skipped.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  ".repeat(depth) + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), depth + 1);
            }
        }
    }
}

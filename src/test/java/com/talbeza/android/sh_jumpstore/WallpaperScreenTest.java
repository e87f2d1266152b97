/*
 * Tests opening the wallpaper list from a link and setting the chosen wallpaper. The link is
 * handled from a plain host activity through a registered UriAction extension. The started intent
 * then opens WallpaperActivity, where one wallpaper is picked and applied. A polling loop waits
 * for the system wallpaper to appear.
 */
package com.talbeza.android.sh_jumpstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.talbeza.android.sh_jumpstore.wallpaper.WallpaperActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The wallpaper list a link opens, and setting one (WallpaperManager loads on sdk 35 here through
 * the test shim android.app.wallpaper.WallpaperDescription).
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperScreenTest {

    private PBApplication app;
    private android.app.Activity host;
    private ExtendUriAction extension;

    @Before
    public void setUp() {
        app = (PBApplication) RuntimeEnvironment.getApplication();
        app.setReady();
        host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Registered through a static method, so the extension stays in effect for every UriAction
        // until tearDown removes it.
        extension = new ExtendUriAction(host);
        UriAction.addExtension(extension);
    }

    @org.junit.After
    public void tearDown() {
        // The extension list is reached through the class and outlives the test; left in place,
        // later tests would still hold this test's host.
        UriAction.uriActionExtensions.remove(extension);
    }

    @Test
    public void wallpaperListShowsTheWallpapersAndSetsTheChosenOne() throws Exception {
        new UriAction(host).handleUri("com-access-wallpapers://list");
        // Robolectric only records the start, so the test builds the activity itself from the
        // recorded intent, extras included.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), intent.getComponent().getClassName());

        WallpaperActivity activity = Robolectric.buildActivity(WallpaperActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.wallpaper_view_list);
        assertEquals(3, grid.getAdapter().getCount());
        // Position and id 1 pick the second of the three wallpapers; the click shows its preview
        // layout.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wallpaper_view_wallpaper_view_layout).getVisibility());

        activity.findViewById(R.id.wallpaper_view_wallpaper_view_button).performClick();
        WallpaperManager manager = WallpaperManager.getInstance(activity);
        // The wallpaper is set asynchronously. Each pass runs the main looper and sleeps 50 ms,
        // giving up after 100 passes (about five seconds) if no system bitmap is recorded.
        for (int i = 0; i < 100 && shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNotNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }
}

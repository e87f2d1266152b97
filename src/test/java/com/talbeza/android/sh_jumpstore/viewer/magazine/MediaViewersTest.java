/*
 * Drives the video and mini-browser activities under Robolectric with the intent extras they read,
 * then checks through the view shadows what each one opened. setUp marks the application ready and
 * gives the purchase contents manager a current contents record, so every activity is built on top
 * of that shared state. The video tests write small files into the app's files directory and pass
 * their absolute paths as "fname" and "subtitle_fname". They then fire the VideoView's listeners
 * by hand and advance the main looper to see how the activity reacts.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Date;

/**
 * The video and mini-browser viewers, started with the extras the comic viewer
 * (MgvGLSurfaceView) puts, open what they are given.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaViewersTest {

    private PBApplication app;

    @Before
    public void setUp() {
        // Robolectric creates the application named in the manifest, so this cast holds only while
        // that application class is PBApplication.
        app = (PBApplication) RuntimeEnvironment.getApplication();
        // The app is ready once it has started (MainActivity), as it is when a viewer is opened.
        app.setReady();
        // This runs before each test builds its activity, so the record is already in place from
        // the activity's first lifecycle call.
        app.getPurchaseContentsManager().setCurrentContentsInfo(new ContentsInfo("1", "c951", "1", 1, false,
                null, false, null, false, null, null, 0, 4, 0, "c951", ".jpg", ".txt", ".json", 0, 600, 800,
                1200, 1600, new Date()));
    }

    /** A plain (not encrypted) video file plays, and play mode 1 closes the player at its end. */
    @Test
    public void videoPlaysThePlainFileAndCloseAtItsEnd() throws Exception {
        File movie = new File(app.getFilesDir(), "movie.mp4");
        try (FileOutputStream out = new FileOutputStream(movie)) {
            // These bytes only make the file exist with some content; the test never plays them
            // and drives playback by calling the VideoView's listeners itself.
            out.write(new byte[]{0, 0, 0, 24});
        }
        Intent intent = new Intent(app, MGVideoActivity.class);
        intent.putExtra("fname", movie.getAbsolutePath());
        intent.putExtra("playmode", 1);
        // setup() runs the activity through create, start and resume, so the path has already
        // reached the VideoView when the shadow is read.
        MGVideoActivity activity = Robolectric.buildActivity(MGVideoActivity.class, intent).setup().get();

        VideoView videoView = activity.findViewById(R.id.VideoView01);
        ShadowVideoView shadow = shadowOf(videoView);
        assertEquals(movie.getAbsolutePath(), shadow.getVideoPath());
        assertFalse(activity.isFinishing());

        // Completion is signalled by hand with a fresh MediaPlayer; with playmode 1 the activity
        // is expected to finish with RESULT_OK, and idling the main looper first lets any posted
        // finish run.
        shadow.getOnCompletionListener().onCompletion(new MediaPlayer());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** A standard subtitle file ("-->" arrows) is shown from its cue's start, not before. */
    @Test
    public void subtitleCueIsShownFromItsStart() throws Exception {
        File movie = new File(app.getFilesDir(), "movie_sub.mp4");
        try (FileOutputStream out = new FileOutputStream(movie)) {
            out.write(new byte[]{0, 0, 0, 24});
        }
        File subtitle = new File(app.getFilesDir(), "movie_sub.srt");
        try (FileOutputStream out = new FileOutputStream(subtitle)) {
            out.write("1\n00:00:01,000 --> 00:00:03,000\nHello\n\n".getBytes("UTF-8"));
        }
        Intent intent = new Intent(app, MGVideoActivity.class);
        intent.putExtra("fname", movie.getAbsolutePath());
        intent.putExtra("subtitle_fname", subtitle.getAbsolutePath());
        intent.putExtra("playmode", 1);
        MGVideoActivity activity = Robolectric.buildActivity(MGVideoActivity.class, intent).setup().get();
        VideoView videoView = activity.findViewById(R.id.VideoView01);
        TextView subtitleView = activity.findViewById(R.id.video_sub);

        // Firing onPrepared starts playback handling; after 200 ms of looper time the position is
        // still before the cue's 1000 ms start, so the subtitle text stays empty.
        shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("", subtitleView.getText().toString());

        // 1500 ms falls inside the 1000 to 3000 ms cue, and the further 1000 ms of looper time
        // lets any periodic update run before "Hello" is expected.
        videoView.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Hello", subtitleView.getText().toString());
    }

    /** The mini-browser loads the link's URL. */
    @Test
    public void miniBrowserLoadsTheGivenUrl() {
        Intent intent = new Intent(app, MGMiniBrowserActivity.class);
        intent.putExtra("url", "http://127.0.0.1:1/page.html");
        MGMiniBrowserActivity activity = Robolectric.buildActivity(MGMiniBrowserActivity.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.mini_browser);
        // getLastLoadedUrl reports the URL given to loadUrl, so this shows the "url" extra reached
        // the WebView unchanged; nothing is fetched.
        assertEquals("http://127.0.0.1:1/page.html", shadowOf(webView).getLastLoadedUrl());
    }
}

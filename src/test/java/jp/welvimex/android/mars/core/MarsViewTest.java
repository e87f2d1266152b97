/*
 * Starts a MarsView the way a reader would: it initialises fonts, lays the view out, attaches
 * gesture, analysis and error listeners, applies a content style and opens a book from a file
 * provider with no content. It then checks what the view reports before and after destroy. The
 * second test feeds a hand-built message byte array to ViewerCore's private onHandleMessages
 * through reflection and checks that the state listener sees the events in order. Both tests
 * collect callbacks into a list of strings, so presence and order can be asserted.
 */
package jp.welvimex.android.mars.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.GestureDetector;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.welvimex.android.mars.core.epub.PageProgression;
import jp.welvimex.android.mars.core.setting.ContentColor;
import jp.welvimex.android.mars.core.setting.FontFamily;

/**
 * Starts the mars viewer the way the book reader does (view, fonts, listeners, style, open) on
 * the renderer's stand-in library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MarsViewTest {

    @Test
    public void viewerStartsOpensAndClosesOnTheRendererStandIn() {
        MarsView view = new MarsView(RuntimeEnvironment.getApplication());
        // initialize comes first, and the layout below gives the view its 800 x 1200 size before
        // open is called.
        view.initialize(new MarsInitParams.Builder()
                .setStandardFont("serif")
                .setSerifFont("serif")
                .setSansSerifFont("sans-serif")
                .setSingleProcess(true)
                .build());
        view.layout(0, 0, 800, 1200);

        final List<String> events = new ArrayList<>();
        view.setGestureDetector(new GestureDetector(RuntimeEnvironment.getApplication(),
                new GestureDetector.SimpleOnGestureListener()));
        view.setOnAnalysisListener(new MarsView.OnAnalysisListener() {
            @Override
            public void onAnalysisStarted(boolean autoOpenable) {
                events.add("analysis started");
            }

            @Override
            public void onAnalysisFinished(boolean openable) {
                events.add("analysis finished");
            }
        });
        view.setViewerErrorListener(new ViewerErrorListener() {
            @Override
            public void onError(@NonNull ViewerError viewerError) {
                events.add("error");
            }
        });
        view.setMediaPlaybackPolicy(new MediaPlaybackPolicy());
        view.setMarkers(new ArrayList<Marker>());
        view.setPageTransitionAnimation(MarsView.PageTransitionAnimation.SLIDE);
        view.setPageChangingGesture(MarsView.PageChangingGesture.FLICK);

        // The style is changed in place and only takes effect through applyContentViewStyle; the
        // page spacing reads back the 16 that was set.
        MarsView.ContentViewStyle style = view.getContentViewStyle();
        style.setForegroundColor(ContentColor.BLACK);
        style.setFontSize(32);
        style.setMarginTop(10);
        style.setPageSpacing(16);
        style.setFontFamily(FontFamily.SERIF);
        style.setUserStyleSheet("body { margin: 0; }");
        view.applyContentViewStyle();
        assertEquals(16, style.getPageSpacing());

        // Every path reports size 0, not scrambled, and an empty stream; RIGHT_TO_LEFT is passed
        // to open so getPageProgression can be checked against it.
        view.open(new FileProvider() {
            @Override
            public long getContentSize(@NonNull String path) {
                return 0;
            }

            @Override
            public boolean isScrambled(@NonNull String path) {
                return false;
            }

            @Override
            public InputStream getInputStream(@NonNull String path) {
                return new ByteArrayInputStream(new byte[0]);
            }
        }, 0, 0, MarsView.InitialReference.unspecified(), PageProgression.RIGHT_TO_LEFT, 0);
        // Idling the main looper lets posted work run, including the analysis-started callback.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PageProgression.RIGHT_TO_LEFT, view.getPageProgression());
        assertTrue(events.contains("analysis started"));
        assertFalse(events.contains("error"));
        // The stand-in reports the book loaded but lays out no pages.
        assertEquals(0, view.getPageCount());
        // With nothing laid out, no pages are shown and there are no page statuses.
        assertFalse(view.isLayingOut());
        assertTrue(view.getShownPages().isEmpty());
        assertTrue(view.getPageStatuses().isEmpty());

        view.destroy();
        // After destroy the page count still reads 0.
        assertEquals(0, view.getPageCount());
    }

    /** Messages the renderer sends for a piece handler reach the state listeners. */
    @Test
    public void readingPositionIdsAndCriticalFailureReachTheStateListeners() throws Exception {
        // ViewerCore is used on its own, with no MarsView around it.
        ViewerCore core = new ViewerCore(RuntimeEnvironment.getApplication());
        final List<String> events = new ArrayList<>();
        core.addStateListener(new SimpleViewerStateListener() {
            @Override
            public void onReceiveReadingPositionIds(int id, @NonNull List<ReadingPositionIdentifier> list) {
                events.add("ids " + id + " " + list.size());
            }

            @Override
            public void onCriticalFailure() {
                events.add("critical failure");
            }
        });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // DataOutputStream writes the int big-endian in four bytes and each boolean as one byte;
        // the raw values go to the handler as written, and the expected events show the 7 coming
        // back as the id.
        out.writeByte(24);
        out.writeInt(7);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeByte(22);
        out.writeByte(0);
        // The method is private, so setAccessible is needed; casting the array to Object makes
        // invoke pass it as the one argument rather than spread it as varargs.
        Method onHandleMessages = ViewerCore.class.getDeclaredMethod("onHandleMessages", byte[].class);
        onHandleMessages.setAccessible(true);
        onHandleMessages.invoke(core, (Object) bytes.toByteArray());

        List<String> expected = new ArrayList<>();
        expected.add("ids 7 2");
        expected.add("critical failure");
        // List equality checks both events, their order, and that nothing else was reported.
        assertEquals(expected, events);
        core.destroy();
    }
}

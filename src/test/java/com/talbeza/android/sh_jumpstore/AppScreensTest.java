/*
 * Robolectric tests that follow app links through UriAction to the screens they start: a web page,
 * the dialer, the game, a share chooser and a survey page's alert. Each test starts from a resumed
 * host activity and an ExtendUriAction registered in setUp, then reads back the intent the host
 * started. Most tests then build the started activity from that intent to check what it shows or
 * does.
 */
package com.talbeza.android.sh_jumpstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.ListView;

import com.talbeza.android.sh_jumpstore.external_app.ExternalAppUtils;
import com.talbeza.android.sh_jumpstore.external_app.SelectExternalAppActivity;
import com.talbeza.android.sh_jumpstore.game.GameActivity;
import com.talbeza.android.sh_jumpstore.game.GameStarter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The screens that app links open: a web page, the game and the share chooser. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    private PBApplication app;
    private android.app.Activity host;
    private ExtendUriAction extension;

    @Before
    public void setUp() {
        app = (PBApplication) RuntimeEnvironment.getApplication();
        // What the main screen does: it marks the app ready (screens opened without it close
        // themselves) and registers its ExtendUriAction, which opens the screens links name.
        app.setReady();
        // setup() drives the host through create, start and resume; its shadow then records each
        // activity it starts.
        host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        extension = new ExtendUriAction(host);
        UriAction.addExtension(extension);
    }

    @org.junit.After
    public void tearDown() {
        // The extension list is static, so removing the extension here keeps one test's
        // registration out of the next test.
        UriAction.uriActionExtensions.remove(extension);
    }

    @Test
    public void webviewLinkOpensThePageItNames() {
        // The url parameter is percent-encoded; the assertions below expect the decoded address
        // both as the intent data and as the page the WebView loads.
        new UriAction(host).handleUri("com-access-webview://?url=https%3A%2F%2Fstore.invalid%2Fhelp");
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(DefaultWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uri.parse("https://store.invalid/help"), intent.getData());

        // Launching the started intent checks that the web screen actually loads the address it
        // was given.
        DefaultWebActivity activity = Robolectric.buildActivity(DefaultWebActivity.class, intent).setup().get();
        assertEquals("https://store.invalid/help", shadowOf(activity.webView.webView).getLastLoadedUrl());
    }

    @Test
    public void phoneLinkOpensTheDialerWithTheNumber() {
        // A tel link becomes ACTION_DIAL carrying the same URI, so the dialer opens with the
        // number and no call is placed.
        new UriAction(host).handleUri("tel:0312345678");
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals(Uri.parse("tel:0312345678"), intent.getData());
    }

    @Test
    public void gameLinkOpensTheGameScreenWithItsArguments() {
        new UriAction(host).handleUri("com-access-game://puzzle?level=2");
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        // The starter keeps the whole link at index 0 and the link's host, here "puzzle", at index
        // 1.
        assertEquals("com-access-game://puzzle?level=2", GameStarter.startArgs[0]);
        assertEquals("puzzle", GameStarter.startArgs[1]);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // The game screen stays open because setUp marked the app ready.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shareChooserOffersTheInstalledAppAndSendsToIt() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // addDataType throws a checked exception for a bad MIME type; rethrowing it as an
        // AssertionError makes a broken setup fail the test.
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.Composer");
        // Registers one fake activity that accepts plain-text sends, so the chooser has exactly
        // one app to offer.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(twitter);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(twitter, filter);

        assertTrue(ExternalAppUtils.startSelectExternalAppActivity(host, "Harbor Lights", "twitter"));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(SelectExternalAppActivity.class.getName(), intent.getComponent().getClassName());
        SelectExternalAppActivity activity = Robolectric.buildActivity(SelectExternalAppActivity.class, intent).setup().get();

        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        ListView list = chooser.findViewById(R.id.app_list_view);
        // One row, for the only app that accepts the send.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Accepts the target whether it was set as a full component or only as a package.
        assertEquals("com.twitter.android", sent.getComponent() != null ? sent.getComponent().getPackageName() : sent.getPackage());
    }

    @Test
    public void surveyPageAlertOtherThanTheCompletionIsAnswered() {
        Intent intent = new Intent(app, EnqueteActivity.class).putExtra("isDelayLoadUri", true).putExtra("enqueteId", "e1");
        EnqueteActivity activity = Robolectric.buildActivity(EnqueteActivity.class, intent).setup().get();
        WebChromeClient client = shadowOf(activity.webView.webView).getWebChromeClient();
        final boolean[] answered = {false};
        // The receiver marks the alert as answered once the result is confirmed or cancelled.
        JsResult result = new JsResult(r -> answered[0] = true);
        // A false return leaves the alert to the WebView's own dialog; a true return means the
        // client took the alert and must complete the result itself.
        boolean handled = client.onJsAlert(activity.webView.webView, activity.enqueteUrl, "Please answer question 2", result);
        // The page's script waits until its alert is answered: by the client, or by the WebView's own dialog.
        assertTrue(!handled || answered[0]);
    }
}

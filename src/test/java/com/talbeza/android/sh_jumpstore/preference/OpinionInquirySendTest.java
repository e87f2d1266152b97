/*
 * Opens OpinionBox and InquiryForm with the intent the settings rows use, against a StoreServer,
 * and drives each form through its dialogs. Each dialog is caught with nextDialog, which waits for
 * a showing AlertDialog other than the one already answered. Sending is counted from the server's
 * request log, so the tests can show that nothing is posted before the confirmation and exactly
 * one post is made after it. Only the system property is set in setUp; tearDown clears the
 * connection manager's state so the next test starts without it.
 */
package com.talbeza.android.sh_jumpstore.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import storeserver.StoreServer;

/**
 * The opinion box and the inquiry form, opened from the settings screen as its rows open them
 * (extra "Setting"): a bad form is refused on the screen and nothing is sent; a good one is
 * confirmed, posted to the store and answered with the completion message.
 */
@RunWith(RobolectricTestRunner.class)
public class OpinionInquirySendTest {

    private StoreServer server;
    private PBApplication app;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.start(0);
        // The property must be set before any Activity is built here; the static baseUrl is left
        // alone.
        System.setProperty("store.server.url", server.baseUrl());
        app = (PBApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.clearProperty("store.server.url");
        // Cleared so connection state from this server does not carry over into the next test.
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    /**
     * An explicit component with SINGLE_TOP and the "Setting" extra set to TRUE, as the settings
     * screen sends it.
     */
    private static Intent fromSettings(PBApplication app, Class<?> cls) {
        Intent intent = new Intent();
        intent.setPackage(app.getPackageName());
        intent.setClassName(app.getPackageName(), cls.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("Setting", Boolean.TRUE);
        return intent;
    }

    /**
     * AlertDialog shows its message in the platform's android.R.id.message view.
     */
    private static String message(Dialog dialog) {
        TextView text = dialog.findViewById(android.R.id.message);
        return text.getText().toString();
    }

    /** Waits until a dialog other than {@code previous} shows, and answers it. */
    private static AlertDialog nextDialog(Dialog previous) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about ten seconds. ProgressDialog is an AlertDialog, so it is
        // excluded by name, so that a sending spinner is not mistaken for the answer.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != previous && latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing()) {
                return (AlertDialog) latest;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no dialog");
    }

    /**
     * Counts only POSTs to the inquiry path; other requests made by the screens do not count.
     */
    private int posts() {
        int n = 0;
        for (String request : server.requests()) {
            if (request.startsWith("POST ") && request.contains("/inquiries/create_with_name_email")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void anOpinionIsSentToTheStore() throws Exception {
        OpinionBox box = Robolectric.buildActivity(OpinionBox.class, fromSettings(app, OpinionBox.class)).setup().get();
        // An empty opinion is refused.
        box.sendButton.performClick();
        // null as previous accepts the first showing alert.
        AlertDialog refused = nextDialog(null);
        assertEquals(app.getString(R.string.opinion_box_content_error_nothing_sentence), message(refused));
        refused.dismiss();

        ((EditText) box.findViewById(R.id.opinionbox_edittext_opinion)).setText("More night-time reading modes, please.");
        box.sendButton.performClick();
        // The confirmation comes before any post, as the zero count shows.
        AlertDialog confirm = nextDialog(refused);
        assertEquals(0, posts());
        // Only the positive button sends.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog result = nextDialog(confirm);
        assertEquals(app.getString(R.string.opinion_box_dialog_send_complete), message(result));
        // Exactly one post per confirmed send.
        assertEquals(1, posts());
    }

    @Test
    public void anInquiryWithABadMailAddressIsRefusedAndAGoodOneSent() throws Exception {
        InquiryForm form = Robolectric.buildActivity(InquiryForm.class, fromSettings(app, InquiryForm.class)).setup().get();
        ((EditText) form.findViewById(R.id.inquiryform_edittext_yourname)).setText("Reader");
        ((EditText) form.findViewById(R.id.inquiryform_edittext_mailaddr)).setText("reader.example");
        ((EditText) form.findViewById(R.id.inquiryform_edittext_inquiry)).setText("A volume will not open.");
        // The categories come from the store.
        for (int i = 0; i < 200 && form.findViewById(R.id.inquiryform_category_spinner).isEnabled() == false; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(form.findViewById(R.id.inquiryform_category_spinner).isEnabled());

        // The latest dialog so far, possibly null, is passed as previous so that an older dialog
        // is not taken for the answer.
        Dialog before = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.inquiryform_button_send).performClick();
        AlertDialog refused = nextDialog(before);
        assertEquals(app.getString(R.string.inquiry_form_content_error_not_validate_email), message(refused));
        refused.dismiss();
        // A refused form sends nothing.
        assertEquals(0, posts());

        ((EditText) form.findViewById(R.id.inquiryform_edittext_mailaddr)).setText("reader@example.com");
        form.findViewById(R.id.inquiryform_button_send).performClick();
        AlertDialog confirm = nextDialog(refused);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog result = nextDialog(confirm);
        assertEquals(app.getString(R.string.inquiry_form_dialog_send_complete), message(result));
        assertEquals(1, posts());
        // The store keeps what was sent.
        assertEquals("A volume will not open.", server.inquiries().get(0).get("inquiry[message]"));
        assertEquals("reader@example.com", server.inquiries().get(0).get("inquiry[email]"));
    }
}

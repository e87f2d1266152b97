/*
 * Checks the field checkers that InquiryForm and OpinionBox apply: each is built on a TextView and
 * gives Result OKAY, or ERROR together with the string resource id of its message. A plain
 * Application is configured, so PBApplication's start-up and its server setting are not needed
 * here.
 */
package com.talbeza.android.sh_jumpstore.preference;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The field rules InquiryForm and OpinionBox apply before a form is sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InquiryCheckersTest {

    /**
     * A TextView on the application context is enough for the checkers, which only read its text.
     */
    private static TextView field(String text) {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText(text);
        return view;
    }

    @Test
    public void mailAddressMustBeGivenAndHoldAnAtSign() {
        InquiryEmailChecker empty = new InquiryEmailChecker(field(""));
        assertEquals(InquiryContentsChecker.Result.ERROR, empty.getResult());
        assertEquals(R.string.inquiry_form_content_error_nothing_email, empty.getErrorCode());

        // Text without an at sign gives a different error from empty text, so the user learns
        // which rule failed.
        InquiryEmailChecker bad = new InquiryEmailChecker(field("reader.example"));
        assertEquals(InquiryContentsChecker.Result.ERROR, bad.getResult());
        assertEquals(R.string.inquiry_form_content_error_not_validate_email, bad.getErrorCode());

        // Any text containing an at sign passes.
        assertEquals(InquiryContentsChecker.Result.OKAY, new InquiryEmailChecker(field("reader@example.com")).getResult());
    }

    @Test
    public void nameAndTextMustNotBeEmpty() {
        InquiryUserNameChecker name = new InquiryUserNameChecker(field(""));
        assertEquals(InquiryContentsChecker.Result.ERROR, name.getResult());
        assertEquals(R.string.inquiry_form_content_error_nothing_name, name.getErrorCode());
        assertEquals(InquiryContentsChecker.Result.OKAY, new InquiryUserNameChecker(field("Reader")).getResult());

        InquirySentenceChecker sentence = new InquirySentenceChecker(field(""));
        assertEquals(InquiryContentsChecker.Result.ERROR, sentence.getResult());
        assertEquals(R.string.inquiry_form_content_error_nothing_sentence, sentence.getErrorCode());

        // The opinion checker has its own Result type, OpinionContentsChecker.Result, which is
        // separate from the inquiry one.
        OpinionSentenceChecker opinion = new OpinionSentenceChecker(field(""));
        assertEquals(OpinionContentsChecker.Result.ERROR, opinion.getResult());
        assertEquals(R.string.opinion_box_content_error_nothing_sentence, opinion.getErrorCode());
        assertEquals(OpinionContentsChecker.Result.OKAY, new OpinionSentenceChecker(field("Good app")).getResult());
    }
}

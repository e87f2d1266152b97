/*
 * Checks that the inquiry message is present and sets the no-sentence error resource when it is
 * not.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;

public class InquirySentenceChecker extends InquiryContentsChecker {

    InquirySentenceChecker(TextView text) {
        // Passes the field's text as it is at construction; later edits are not checked.
        super(text.getText().toString());
    }

    @Override
    public Result validate(String content) {
        if (content == null) {
            setErrorCode(R.string.inquiry_form_content_error_nothing_sentence);
            return Result.ERROR;            
        }
        // Only the length is checked, so whitespace alone passes.
        if (content.length() == 0) {
            setErrorCode(R.string.inquiry_form_content_error_nothing_sentence);
            return Result.ERROR;
        }
        return Result.OKAY;
    }
}

/*
 * Checks that a name was entered and sets the no-name error resource when it was not.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;

public class InquiryUserNameChecker extends InquiryContentsChecker {

    InquiryUserNameChecker(TextView text) {
        // Passes the field's text as it is at construction; later edits are not checked.
        super(text.getText().toString());
    }

    @Override
    public Result validate(String name) {
        if (name == null) {
            setErrorCode(R.string.inquiry_form_content_error_nothing_name);
            return Result.ERROR;
        }
        // Only the length is checked, so a name of spaces passes.
        if (name.length() == 0) {
            setErrorCode(R.string.inquiry_form_content_error_nothing_name);
            return Result.ERROR;
        }
        return Result.OKAY;
    }

}

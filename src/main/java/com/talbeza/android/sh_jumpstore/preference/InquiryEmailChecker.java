/*
 * Checks an email field's text: null or empty input gives the missing-email message id, and text
 * without "@" gives the invalid-email id. For example, "user" fails, while "a@" passes.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;

public class InquiryEmailChecker extends InquiryContentsChecker {
	public InquiryEmailChecker(TextView input) {
		super(input.getText().toString());
	}

	@Override
	public Result validate(String input) {
		if (input == null) {
			setErrorCode(R.string.inquiry_form_content_error_nothing_email);
			return Result.ERROR;
		} else if (input.length() == 0) {
			setErrorCode(R.string.inquiry_form_content_error_nothing_email);
			return Result.ERROR;
		} else if (input.contains("@") == false) {
			setErrorCode(R.string.inquiry_form_content_error_not_validate_email);
			return Result.ERROR;
		} else {
			return Result.OKAY;
		}
	}
}

/*
 * Rejects empty opinion text. The superclass constructor runs checkContents on the view's text at
 * once, so the result and error resource are ready as soon as construction ends.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;

public class OpinionSentenceChecker extends OpinionContentsChecker {

	/**
	 * コンストラクタ。
	 * 
	 * @param tv 本文のチェック対象となるテキストビュー。
	 */
	public OpinionSentenceChecker(TextView tv) {
		super(tv.getText().toString());
	}

	@Override
	public Result checkContents(String text) {
		if(text == null || text.length() == 0){
			setErrorCode(R.string.opinion_box_content_error_nothing_sentence);
			return Result.ERROR;
		}
		return Result.OKAY;
	}
	

}

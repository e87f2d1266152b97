/*
 * Draws the text it covers underlined by turning on the paint's underline flag; OpinionBox lays it
 * over the same range as the clickable link.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

	/** お問い合わせフォームへのリンクに下線を引く。 */
	public class InquiryLinkUnderlineSpan extends UnderlineSpan {

        public InquiryLinkUnderlineSpan(OpinionBox box) {
		}

		@Override
		public void updateDrawState(TextPaint tp) {
			tp.setUnderlineText(true);
		}
}

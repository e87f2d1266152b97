/*
 * Makes a tappable span that, when clicked, hands its activity to OpinionBox.onInquiryLinkClicked,
 * which opens the inquiry form screen.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.text.style.ClickableSpan;
import android.view.View;

	/** タップでお問い合わせフォームを開くリンク。 */
	public class InquiryLinkSpan extends ClickableSpan {
		public final OpinionBox box;

		public InquiryLinkSpan(OpinionBox box) {
			super();
			this.box = box;
		}

		@Override
		public void onClick(View widget) {
			OpinionBox.onInquiryLinkClicked(box);
		}
}

/*
 * Click handler that sends the survey's twitterUrl to external-app selection with the "twitter"
 * tag. It skips this when a request interface is set and isContentAvailable returns true for that
 * URL, a different check from the canOpenContent used by the browser handlers.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.content.DialogInterface;

import com.talbeza.android.sh_jumpstore.external_app.ExternalAppUtils;

public class EndFunction$Enquete$3 implements DialogInterface.OnClickListener {
	public final EndFunction.Enquete enquete;

	public EndFunction$Enquete$3(EndFunction.Enquete enquete) {
		this.enquete = enquete;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if ((this.enquete.requestInterface == null) || (!this.enquete.requestInterface.isContentAvailable(this.enquete.enqueteData.twitterUrl))) {
			ExternalAppUtils.startSelectExternalAppActivity(this.enquete.context, this.enquete.enqueteData.twitterUrl, "twitter");
		}
	}
}

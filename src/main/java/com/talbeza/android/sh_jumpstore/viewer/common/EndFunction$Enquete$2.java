/*
 * Click handler that passes the survey's mailAddress string to a full-screen browser without
 * header or footer. It skips this when a request interface is set and its canOpenContent returns
 * true for that string.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.content.DialogInterface;
import android.os.Bundle;

import com.talbeza.android.sh_jumpstore.BrowserStarter;

public class EndFunction$Enquete$2 implements DialogInterface.OnClickListener {
	public final EndFunction.Enquete enquete;

	public EndFunction$Enquete$2(EndFunction.Enquete enquete) {
		this.enquete = enquete;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if ((this.enquete.requestInterface == null) || (!this.enquete.requestInterface.canOpenContent(this.enquete.enqueteData.mailAddress))) {
			Bundle extras = new Bundle();
			// The "fullscreen" extra is the only option sent along with the browser type.
			extras.putBoolean("fullscreen", true);
			BrowserStarter.openBrowser(this.enquete.context, this.enquete.enqueteData.mailAddress, BrowserStarter.BrowserType.WITHOUT_HEADER_FOOTER, extras);
		}
	}
}

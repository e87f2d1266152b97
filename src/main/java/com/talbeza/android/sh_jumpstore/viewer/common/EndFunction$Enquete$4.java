/*
 * Close-button handler that dismisses the dialog when that is allowed. It then tells the request
 * interface about the dismissal, but only when isStart is false and an interface is set.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.content.DialogInterface;

public class EndFunction$Enquete$4 implements DialogInterface.OnClickListener {
	public final EndFunction.Enquete enquete;

	public EndFunction$Enquete$4(EndFunction.Enquete enquete) {
		this.enquete = enquete;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.enquete.dismissIfAllowed();
		if (!this.enquete.isStart) {
			if (this.enquete.requestInterface != null) {
				this.enquete.requestInterface.onDismissed();
			}
		}
	}
}

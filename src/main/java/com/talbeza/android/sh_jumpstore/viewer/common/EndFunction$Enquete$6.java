/*
 * List-click handler that offers the clicked index to each EnquateDlgItem in list order through
 * dispatchClick. An empty list does nothing.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Iterator;

public class EndFunction$Enquete$6 implements DialogInterface.OnClickListener {
	/**
	 * This is a raw ArrayList, so every element must be an EnquateDlgItem or the cast in onClick
	 * throws ClassCastException.
	 */
	public final ArrayList items;

	public EndFunction$Enquete$6(EndFunction.Enquete enquete, ArrayList items) {
		this.items = items;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Iterator iterator = this.items.iterator();
		// Stop at the first item that handles the click.
		do {
			if (!iterator.hasNext()) {
				return;
			}
		} while (!((EndFunction.Enquete.EnquateDlgItem)iterator.next()).dispatchClick(which));
	}
}

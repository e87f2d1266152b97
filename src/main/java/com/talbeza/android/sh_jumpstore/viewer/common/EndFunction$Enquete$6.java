package com.talbeza.android.sh_jumpstore.viewer.common;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Iterator;

public class EndFunction$Enquete$6 implements DialogInterface.OnClickListener {
	public final ArrayList items;

	public EndFunction$Enquete$6(EndFunction.Enquete paramEnquete, ArrayList paramArrayList) {
		this.items = paramArrayList;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		// Items are asked in list order. With an empty list the click is ignored.
		Iterator localIterator = this.items.iterator();
		// Stop at the first item that handles the click.
		do {
			if (!localIterator.hasNext()) {
				return;
			}
		} while (!((EndFunction.Enquete.EnquateDlgItem)localIterator.next()).dispatchClick(paramInt));
	}
}

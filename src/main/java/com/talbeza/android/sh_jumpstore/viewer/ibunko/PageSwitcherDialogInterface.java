/*
 * Contract for a custom bottom toolbar such as a page switcher: it can be shown and dismissed, and
 * a listener can be registered for its dismissal.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.content.DialogInterface;

/**
 *  ページ切り替えバー等の独自のbottomTooberを表示する場合、そのクラスはこの
 * PageSwitcherDialogInterfaceを実装していなければならない。
 */

public interface PageSwitcherDialogInterface {

	public void show();
	public void dismiss();
	public void setOnDismissListener(final DialogInterface.OnDismissListener dismissListener);
}

/*
 * Makes java.util.Observable's protected setChanged public, so holders can flag a change before
 * notifyObservers.
 */
package com.talbeza.android.sh_jumpstore.news;

import java.util.Observable;

/**
 * ExtObservable.java
 * Observableクラスのsetchangedが外部から呼出しが出来ないので、外部から呼出しできるように
 * このクラスで作成しました。
 *
 */
public class ExtObservable extends Observable {
	@Override
	public void setChanged() {
		super.setChanged();
	}
}

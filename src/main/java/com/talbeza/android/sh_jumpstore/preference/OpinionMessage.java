/*
 * Carries the form path and the encoded POST body from the opinion screen to the sending handler.
 */
package com.talbeza.android.sh_jumpstore.preference;

public class OpinionMessage {

	public String body;
	public String path;
		
	public OpinionMessage(String path, String body) {
		super();
		this.body = body;
		this.path = path;
	}
	
}

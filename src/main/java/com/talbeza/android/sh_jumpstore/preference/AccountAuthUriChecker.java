/*
 * Reports whether a string equals exactly the sign-in scene id.
 */
package com.talbeza.android.sh_jumpstore.preference;

public class AccountAuthUriChecker {
	public boolean isSignInUri(String uriString){
		if(uriString.equals("com-access-signin")){
			return true;
		}
		return false;
	}
}

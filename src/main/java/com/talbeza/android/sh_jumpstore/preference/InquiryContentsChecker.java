/*
 * Validates an input string once, in the constructor, through the subclass's validate, and keeps
 * the result and any error code for later reads.
 */
package com.talbeza.android.sh_jumpstore.preference;

public abstract class InquiryContentsChecker {

	public enum	Result { OKAY, ERROR }

	public Result result;
	public int errorCode;
	
	public InquiryContentsChecker(String input) {
		// validate runs before any subclass constructor body, so subclass fields are not yet set
		// when it runs.
		result = validate(input);
		if(result == Result.OKAY){
		}
	}
	
	public abstract Result validate(String input);

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public Result getResult() {
		return result;
	}
}

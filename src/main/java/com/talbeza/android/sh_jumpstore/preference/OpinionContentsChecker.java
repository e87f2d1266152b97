package com.talbeza.android.sh_jumpstore.preference;

/**
 * ご意見の内容チェック基底クラス。
 * <p>
 * ご意見送信画面の項目毎のチェック動作インタフェースを定める。
 * 
 */
public abstract class OpinionContentsChecker {
	/** チェック結果列挙型。 */
	public enum Result{
		/** チェック問題なし。 */
		OKAY,
		/** チェックエラーあり。 */
		ERROR
	}

	public Result result;
	
	public int errorCode;

	/**
	 * コンストラクタ。
	 * 
	 * @param text チェック対象。
	 */
	public OpinionContentsChecker(String text){
		// This calls the abstract method from the base constructor, so subclass fields are not yet
		// set and checkContents must not depend on them.
		result = checkContents(text);
	}

	/**
	 * 対象文字列のチェックを行う。
	 * 
	 * @param target チェック対象の文字列。
	 * @return チェック結果。
	 */
	public abstract Result checkContents(String target);

	/**
	 * エラー内容を示す文字列リソースIDを関連付ける。
	 * 
	 * @param code 文字列リソースID。
	 */
	public void setErrorCode(int code){
		// Set only on error; when the result is OKAY it stays 0 and is not a valid resource ID.
		errorCode = code;
	}

	/**
	 * エラー内容を示す文字列リソースIDを返す。
	 * 
	 * @return 文字列リソースID。
	 */
	public int getErrorCode(){
		return errorCode;
	}

	/**
	 * チェックの結果を返す。
	 * 
	 * @return チェック結果。
	 */
	public Result getResult(){
		return result;
	}
}

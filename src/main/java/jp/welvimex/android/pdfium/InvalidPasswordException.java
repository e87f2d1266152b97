/*
 * PdfiumException subtype carrying a message for a wrong or missing password on an encrypted
 * document.
 */
package jp.welvimex.android.pdfium;

/**
 * 文書が暗号化されているが, 文書を開く際に与えたパスワードが誤っている, あるいは暗号化されているが
 * パスワードが与えられない状況で送出される例外.
 */
public class InvalidPasswordException extends PdfiumException {

    @UsedByNative
    public InvalidPasswordException(String msg) {
        super(msg);
    }
}

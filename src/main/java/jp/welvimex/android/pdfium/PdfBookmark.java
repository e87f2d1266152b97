package jp.welvimex.android.pdfium;

/** ブックマークを指す. */
public class PdfBookmark {
}

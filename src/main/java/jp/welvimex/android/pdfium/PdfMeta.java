package jp.welvimex.android.pdfium;

/** 文書のメタデータを指す. */
public class PdfMeta {
}

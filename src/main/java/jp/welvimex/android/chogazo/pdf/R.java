package jp.welvimex.android.chogazo.pdf;

public final class R {
}

package jp.welvimex.android.chogazo.core;

public final class BuildConfig {
}

package jp.welvimex.android.mars.core;

public final class BuildConfig {
}

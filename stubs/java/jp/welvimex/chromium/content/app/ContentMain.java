package jp.welvimex.chromium.content.app;

/**
 * Stand-in for the Chromium content layer's entry point: starts the renderer's native side,
 * answered by the JNI stand-in library "mars".
 */
public final class ContentMain {

    private ContentMain() {
    }

    public static native int nativeStart(boolean startServiceManagerOnly);
}

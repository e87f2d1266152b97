package jp.welvimex.chromium.base.library_loader;

/**
 * Stand-in for the Chromium base library's LibraryLoader: loads the renderer's native library
 * ("mars", here the JNI stand-in built from stubs/native/mars.c) once per process.
 */
public class LibraryLoader {

    public static final LibraryLoader sInstance = new LibraryLoader();

    /** Error code for a library that could not be loaded. */
    public static final int ERROR_NATIVE_LIBRARY_LOAD_FAILED = 1;

    public boolean initialized;

    /**
     * Ignores processType, unlike Chromium's loader, which passes it to the native side.
     */
    public synchronized void ensureInitialized(int processType) throws ProcessInitException {
        if (initialized) {
            return;
        }
        try {
            System.loadLibrary("mars");
        } catch (UnsatisfiedLinkError e) {
            throw new ProcessInitException(ERROR_NATIVE_LIBRARY_LOAD_FAILED, e);
        }
        initialized = true;
    }
}

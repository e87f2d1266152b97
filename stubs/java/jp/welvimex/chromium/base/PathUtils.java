package jp.welvimex.chromium.base;

/**
 * Stand-in for the Chromium base library's PathUtils: keeps the suffix of the renderer's private
 * data directory ("app_" + suffix under the app's data directory).
 */
public final class PathUtils {

    public static String sDataDirectorySuffix;

    public static String sCacheSubDirectory;

    private PathUtils() {
    }

    public static void setPrivateDataDirectorySuffix(String suffix, String cacheSubDir) {
        sDataDirectorySuffix = suffix;
        sCacheSubDirectory = cacheSubDir;
    }
}

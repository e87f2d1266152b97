package org.openintents.filemanager.util;

/**
 * Stand-in for the OpenIntents file manager's FileUtils (that library is not served here), with
 * only the member the store web views call.
 */
public class FileUtils {

    /**
     * The file name of a path or URL: what follows its last '/', without any query or fragment.
     * The store web views put this name under their temporary directory for the downloaded file.
     */
    public static String b(String path) {
        if (path == null) {
            return null;
        }
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        String name = path.substring(0, end);
        return name.substring(name.lastIndexOf('/') + 1);
    }
}

/*
 * Resolves a relative path against a base path's directory, normalizing . and .. segments and
 * optionally percent-decoding; also cuts query or fragment suffixes.
 */
package jp.welvimex.android.chogazo.core.util;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedList;

public class StringUtils {
    @NonNull
    public static String resolvePath(@NonNull String base, @NonNull String path) {
        return resolvePathDecoded(base, path, true);
    }

    @NonNull
    public static String resolvePathDecoded(@NonNull String base,
                                            @NonNull String path,
                                            boolean decoded) {
        if (base == null || path == null) {
            throw new NullPointerException();
        }

        int index = base.lastIndexOf("/");
        // Keeps the base up to its last slash, so a/b/c.html gives a/b/; a base with no slash adds
        // nothing.
        String prefix = (index == -1 ? "" : base.substring(0, index + 1));

        LinkedList<String> parts = new LinkedList<>();
        // Empty segments are skipped, so the result never starts with a slash, and .. with nothing
        // to remove is dropped. Example: base a/b/c.html with path ../d/./e.png gives a/d/e.png.
        for (String part : (prefix + path).split("/")) {
            if (TextUtils.isEmpty(part) || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                if (parts.size() > 0) {
                    parts.removeLast();
                }
                continue;
            }
            parts.addLast(part);
        }

        String separator = "/";
        CharSequence[] tokens = parts.toArray(new CharSequence[0]);
        if (tokens == null) {
            throw new NullPointerException();
        }
        StringBuilder sb = new StringBuilder();
        for (CharSequence token : tokens) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(token);
        }
        String result = sb.toString();

        // Decoding runs after joining, so an encoded slash is not treated as a separator.
        return (decoded ? Uri.decode(result) : result);
    }

    @NonNull
    public static String stripQuery(@Nullable String str) {
        if (str == null) {
            str = "";
        }
        // The first ? wins and # is checked only without one, so a#b?c yields a#b; null yields an
        // empty string.
        int index = str.indexOf("?");
        if (index >= 0) {
            return str.substring(0, index);
        }
        index = str.indexOf("#");
        if (index >= 0) {
            return str.substring(0, index);
        }
        return str;
    }
}

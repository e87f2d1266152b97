package com.talbeza.android.sh_jumpstore.common.connect;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answer of a free download licence request: the licence keys, and the contents that have no
 * licence or are not available.
 */
public class FreeDownloadResponseBody {

    public final List<byte[]> licenses;
    public final List<String> licenseNotFoundContentIds;
    public final List<String> unavailableContentIds;

    public FreeDownloadResponseBody(List<byte[]> licenses, List<String> licenseNotFoundContentIds,
            List<String> unavailableContentIds) {
        // Null licences become an immutable empty list, so callers must not add to it. The two id
        // lists stay null when given null.
        this.licenses = licenses == null ? Collections.<byte[]>emptyList() : licenses;
        this.licenseNotFoundContentIds = licenseNotFoundContentIds;
        this.unavailableContentIds = unavailableContentIds;
    }

    /** The strings of a JSON array, or null for no array. */
    public static List<String> toStringList(JSONArray array) {
        // No array gives null rather than an empty list, so callers can tell a missing array from
        // an empty one.
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // Non-string elements come back in their string form, for example 5 becomes "5".
            list.add(array.optString(i));
        }
        return list;
    }
}

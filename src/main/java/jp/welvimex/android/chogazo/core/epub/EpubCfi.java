/*
 * Turns a zero-based spine index into an EPUB CFI string and tests whether other CFI strings point
 * at that same spine item. Each parsed string's index is stored in a static map that every
 * instance shares, so a repeated string skips the regex.
 */
package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.welvimex.android.chogazo.core.Cfi;

public class EpubCfi implements Cfi {
    public static final Pattern spinePattern = Pattern.compile("^epubcfi\\(/6/([1-9]\\d*)");
    /**
     * Keyed by the full CFI string; -1 is stored for strings that name no spine item.
     */
    public static final HashMap<String, Integer> indexCache = new HashMap<>();

    public final int spineIndex;
    public final String cfiString;

    public EpubCfi(int spineIndex) {
        this.spineIndex = spineIndex;
        // The spine step is twice the one-based position: index 0 gives "epubcfi(/6/2)" and index
        // 3 gives "epubcfi(/6/8)".
        this.cfiString = "epubcfi(/6/" + ((spineIndex + 1) * 2) + ")";
    }


    @Override
    public boolean matches(@NonNull String cfiString) {
        Integer i = indexCache.get(cfiString);

        if (i == null) {
            Matcher m = spinePattern.matcher(cfiString);

            // The pattern is anchored only at the start, so anything after the spine step, such as
            // "/4/2", is ignored.
            if (m.find()) {
                try {
                    // a normal spine step is an even number of at least two
                    final int spineIndex = Integer.parseInt(m.group(1));
                    // "/6/8" gives 3, while an odd step or one below 2 gives -1.
                    i = (spineIndex >= 2 && spineIndex % 2 != 1)
                            ? (spineIndex / 2) - 1 : -1;
                } catch (NumberFormatException ignored) {
                    i = -1;
                }
            } else {
                i = -1;
            }
            indexCache.put(cfiString, i);
        }

        return this.spineIndex == i;
    }

    @NonNull
    @Override
    public String get() {
        return cfiString;
    }
}

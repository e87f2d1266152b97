package com.talbeza.android.sh_jumpstore.common;

/**
 * The content last read of a work, as MGDatabaseManager keeps it: the content, whether its end
 * was shown, and the content that follows it.
 */
public class LastReadContentInfo {

    public final String workId;
    public final int type;
    public final String contentsId;
    public final boolean endShown;
    public final String nextContentsId;

    public LastReadContentInfo(String workId, int type, String contentsId, boolean endShown, String nextContentsId) {
        this.workId = workId;
        this.type = type;
        this.contentsId = contentsId;
        this.endShown = endShown;
        this.nextContentsId = nextContentsId;
    }

    public String getContentsId() {
        return contentsId;
    }

    /** The content to open to go on reading: the next one once the end was shown. */
    public String getTargetContentsId() {
        // With endShown true and next "B" this gives "B". With endShown true but no next content,
        // or with endShown false, it gives contentsId.
        return endShown && nextContentsId != null ? nextContentsId : contentsId;
    }
}

/*
 * Builds lookup tables that map enum constants to small case numbers starting at 1, so that switch
 * statements in MGContentsManager can branch on the number found at a constant's ordinal instead
 * of on the ordinal itself. There are five tables: content status, content format, online contents
 * type, license permission type and deletion target. The static block allocates each table at the
 * size of its enum's values() and then fills it one constant at a time. Any slot that is never
 * assigned stays 0, and a switch reading that slot finds no numbered case.
 */
package com.talbeza.android.sh_jumpstore.common;

public class MGContentsManager$13 {
    /**
     * Only this table is allocated in its declaration. Just NOPURCHASED_NODOWNLOADED (1) and
     * LOOKINSIDE_DOWNLOADED (2) are filled, so every other ContentsStatus maps to 0.
     */
    public static final int[] $SwitchMap$com$talbeza$android$sh_jumpstore$common$ContentsListStatus$ContentsStatus = new int[ContentsListStatus.ContentsStatus.values().length];
    /**
     * This and the next three tables are left unassigned here and are allocated inside the static
     * block. Each one must be allocated before its own try blocks run, because writing into a null
     * array throws NullPointerException, which the NoSuchFieldError catches would not stop.
     */
    public static final int[] $SwitchMap$com$talbeza$android$sh_jumpstore$common$SLIM$ContentFormat;
    public static final int[] $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGOnlineContentsListItem$ContentsType;
    public static final int[] $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$MGLicensePermissionType;
    public static final int[] $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$DeletionTarget;

    static {
        try {
            // Each assignment has its own try, so a constant that is missing from the enum at run
            // time throws NoSuchFieldError only for that entry. Its slot stays 0 and class
            // initialization carries on with the remaining entries.
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$ContentsListStatus$ContentsStatus[ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$ContentsListStatus$ContentsStatus[ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Case numbers follow the order listed here, not the enum's own order. For example, epub
        // is always stored as 3 and jpg as 14, wherever those constants sit in SLIM.ContentFormat.
        $SwitchMap$com$talbeza$android$sh_jumpstore$common$SLIM$ContentFormat = new int[SLIM.ContentFormat.values().length];
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$SLIM$ContentFormat[SLIM.ContentFormat.aozora.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$SLIM$ContentFormat[SLIM.ContentFormat.ibunko.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$SLIM$ContentFormat[SLIM.ContentFormat.epub.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$SLIM$ContentFormat[SLIM.ContentFormat.epub_fixedlayout.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$SLIM$ContentFormat[SLIM.ContentFormat.epub_secured.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$SLIM$ContentFormat[SLIM.ContentFormat.epub_omf.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$SLIM$ContentFormat[SLIM.ContentFormat.epub_text_fixedlayout.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$SLIM$ContentFormat[SLIM.ContentFormat.epub3.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$SLIM$ContentFormat[SLIM.ContentFormat.epub_jpeg_omf.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$SLIM$ContentFormat[SLIM.ContentFormat.epub_jpeg_fixedlayout.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$SLIM$ContentFormat[SLIM.ContentFormat.sound.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$SLIM$ContentFormat[SLIM.ContentFormat.video.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$SLIM$ContentFormat[SLIM.ContentFormat.wallpaper.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$SLIM$ContentFormat[SLIM.ContentFormat.jpg.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        // Three types are numbered: wallpaper 1, bunko 2, novel 3. Any other ContentsType reads as
        // 0.
        $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGOnlineContentsListItem$ContentsType = new int[MGOnlineContentsListItem.ContentsType.values().length];
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGOnlineContentsListItem$ContentsType[MGOnlineContentsListItem.ContentsType.wallpaper.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGOnlineContentsListItem$ContentsType[MGOnlineContentsListItem.ContentsType.bunko.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGOnlineContentsListItem$ContentsType[MGOnlineContentsListItem.ContentsType.novel.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // The five permission types are numbered in the order page, epub_last_page, none,
        // epub_index, index. This gives none the value 3, not 0, so it is handled as a case of its
        // own.
        $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$MGLicensePermissionType = new int[MGContentsManager.MGLicensePermissionType.values().length];
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$MGLicensePermissionType[MGContentsManager.MGLicensePermissionType.page.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$MGLicensePermissionType[MGContentsManager.MGLicensePermissionType.epub_last_page.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$MGLicensePermissionType[MGContentsManager.MGLicensePermissionType.none.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$MGLicensePermissionType[MGContentsManager.MGLicensePermissionType.epub_index.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$MGLicensePermissionType[MGContentsManager.MGLicensePermissionType.index.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // Only DELETE_ALL (1) and KEEP_LICENSE (2) are numbered.
        $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$DeletionTarget = new int[MGContentsManager.DeletionTarget.values().length];
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$DeletionTarget[MGContentsManager.DeletionTarget.DELETE_ALL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$DeletionTarget[MGContentsManager.DeletionTarget.KEEP_LICENSE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}

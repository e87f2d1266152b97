/*
 * Maps a tap in the language list to a choice. An index below contents.languages.size() picks the
 * id at that index in languageIds, and any later index calls onOtherSelected: with 3 languages,
 * index 3 is "other".
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class MGDialogManager$27 implements DialogInterface.OnClickListener {
    public ContentsInfo contents;
    public MGDialogManager.SelectLanguageDlgListener listener;
    public ArrayList<Integer> languageIds;

    public void onClick(DialogInterface dialog, int which) {
        if (which < this.contents.languages.size()) {
            this.listener.onLanguageSelected(this.languageIds.get(which));
        } else {
            this.listener.onOtherSelected();
        }
    }
}

/*
 * Lists the main-screen dialog types and builds, in a static block, one DialogItem for eight of
 * them in a fixed order. findDialogItem scans that list and returns the first item with the given
 * type, or null if there is none.
 */
package com.talbeza.android.sh_jumpstore.main;

import java.util.ArrayList;
import java.util.List;

public class MainDialogConfig {

    /**
     * ダイアログの種類
     */
    public enum MainDialogType {
        EULA,
        TUTORIAL,

        MOVE_CONTENT_LIST_DATA_TO_NEW_DB,

        /** 起動時に SignIn を促すダイアログ */
        FORCE_SIGNIN,

        /** first install で coin を付与するためのダイアログ */
        COIN_FOR_FIRST_INSTALL,
        /** 連続サインインでcoinを付与するためのダイアログ */
        COIN_FOR_SEQUENCE_SIGNIN,

        /** RSS配信に勧誘するためのダイアログ */
        RSS_NOTIFICATION,

        RSS_GET_COIN_NOTIFICATION,

        LATEST_VIEWED_CONTENT,

        FCM_TOKEN
    }

    /**
     * Each listed type appears once, so findDialogItem's first match is the only match.
     */
    public static final List<MainDialogManager.DialogItem> dialogItems = new ArrayList<>();

    static {
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.EULA));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.TUTORIAL));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.FORCE_SIGNIN));
        // RSS_GET_COIN_NOTIFICATION is added before RSS_NOTIFICATION, the reverse of their enum
        // order.
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.RSS_GET_COIN_NOTIFICATION));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.RSS_NOTIFICATION));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.LATEST_VIEWED_CONTENT));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.FCM_TOKEN));
    }

    /**
     * This is a linear search. COIN_FOR_FIRST_INSTALL and COIN_FOR_SEQUENCE_SIGNIN have no item,
     * so they return null, and so does a null argument.
     */
    public static MainDialogManager.DialogItem findDialogItem(MainDialogType mainDialogType) {
        for (MainDialogManager.DialogItem dialogItem : dialogItems) {
            if (dialogItem.getType() == mainDialogType) {
                return dialogItem;
            }
        }
        return null;
    }
}

/*
 * Fills lookup tables, one per enum type. Each table is an int array indexed by a constant's
 * ordinal and holds a small case number, so code can branch on an enum by fixed numbers that do
 * not shift when ordinals change. All tables are filled once, in the static initializer, when the
 * class is first loaded. Each array is sized to its enum's values().length, and any slot not
 * assigned below keeps the default 0, which stands for "no case". Every single assignment has its
 * own NoSuchFieldError guard, so a constant that is missing at run time leaves just its own slot
 * at 0 while the others are still filled.
 */
package com.talbeza.android.sh_jumpstore.common;

import com.talbeza.android.sh_jumpstore.inapp_billing.BillingConsts;
import com.talbeza.android.sh_jumpstore.sync.contents.SyncTargetContents;

/**
 * Holds only static final tables and no instance state; reading any field triggers the static
 * initializer first.
 */
public class MGPurchaseContentsManager$32 {
    /**
     * Unlike the other tables, this one is created in its declaration, and Java runs that before
     * the static block. Example: if TYPE_KEEP_METADATA had ordinal 0, slot 0 would end up holding
     * 2.
     */
    public static final int[] $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$ContentsItemType = new int[MGContentsManager.ContentsItemType.values().length];
    /**
     * Has no initializer here, so as a static final field it must be assigned exactly once in the
     * static block, where its array is created just before its entries are set.
     */
    public static final int[] $SwitchMap$com$talbeza$android$sh_jumpstore$sync$contents$SyncTargetContents$SyncListener$Result;
    public static final int[] $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$UpdateDbResult;
    public static final int[] $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGPurchaseContentsManager$BILLING_RESULT;
    public static final int[] $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGPurchaseContentsManager$ACTION_TYPE;
    public static final int[] $SwitchMap$com$talbeza$android$sh_jumpstore$inapp_billing$BillingConsts$PurchaseState;
    public static final int[] $SwitchMap$com$talbeza$android$sh_jumpstore$common$ObserverNotificationInfo$GetImageTaskInfo$GetImageTaskNotificationType;
    public static final int[] $SwitchMap$com$talbeza$android$sh_jumpstore$common$ContentsListStatus$ContentsStatus;

    static {
        // Case numbers follow the order of the entries listed here, not the enum's ordinals:
        // TYPE_USER_DEPENDED gets 1, TYPE_KEEP_METADATA gets 2 and TYPE_UNNECESSARY gets 3.
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$ContentsItemType[MGContentsManager.ContentsItemType.TYPE_USER_DEPENDED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$ContentsItemType[MGContentsManager.ContentsItemType.TYPE_KEEP_METADATA.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$ContentsItemType[MGContentsManager.ContentsItemType.TYPE_UNNECESSARY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Only RESULT_OK and RESULT_OK_NOUPDATE get numbers, 1 and 2; any other Result constant
        // stays 0.
        $SwitchMap$com$talbeza$android$sh_jumpstore$sync$contents$SyncTargetContents$SyncListener$Result = new int[SyncTargetContents.SyncListener.Result.values().length];
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$sync$contents$SyncTargetContents$SyncListener$Result[SyncTargetContents.SyncListener.Result.RESULT_OK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$sync$contents$SyncTargetContents$SyncListener$Result[SyncTargetContents.SyncListener.Result.RESULT_OK_NOUPDATE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Four update outcomes are numbered 1 to 4. RESULT_CANCEL gets 4 even though it is listed
        // after the empty-content case.
        $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$UpdateDbResult = new int[MGContentsManager.UpdateDbResult.values().length];
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$UpdateDbResult[MGContentsManager.UpdateDbResult.RESULT_OK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$UpdateDbResult[MGContentsManager.UpdateDbResult.RESULT_NG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$UpdateDbResult[MGContentsManager.UpdateDbResult.RESULT_OK_RECEIVE_CONTENT_EMPTY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGContentsManager$UpdateDbResult[MGContentsManager.UpdateDbResult.RESULT_CANCEL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // All six billing results get the numbers 1 to 6 in the listed order; for example,
        // RESULT_REFUNDED maps to 6.
        $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGPurchaseContentsManager$BILLING_RESULT = new int[MGPurchaseContentsManager.BILLING_RESULT.values().length];
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGPurchaseContentsManager$BILLING_RESULT[MGPurchaseContentsManager.BILLING_RESULT.RESULT_OK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGPurchaseContentsManager$BILLING_RESULT[MGPurchaseContentsManager.BILLING_RESULT.RESULT_NG_WITH_MESSAGE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGPurchaseContentsManager$BILLING_RESULT[MGPurchaseContentsManager.BILLING_RESULT.RESULT_NG.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGPurchaseContentsManager$BILLING_RESULT[MGPurchaseContentsManager.BILLING_RESULT.RESULT_CANCEL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGPurchaseContentsManager$BILLING_RESULT[MGPurchaseContentsManager.BILLING_RESULT.RESULT_OK_RESTORE_TRANSACTION.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGPurchaseContentsManager$BILLING_RESULT[MGPurchaseContentsManager.BILLING_RESULT.RESULT_REFUNDED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // Three action types get the numbers 1 to 3, with REFUND last.
        $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGPurchaseContentsManager$ACTION_TYPE = new int[MGPurchaseContentsManager.ACTION_TYPE.values().length];
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGPurchaseContentsManager$ACTION_TYPE[MGPurchaseContentsManager.ACTION_TYPE.SWITCH_ACTION_FROM_LOOKINSIDE_DOWNLOADING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGPurchaseContentsManager$ACTION_TYPE[MGPurchaseContentsManager.ACTION_TYPE.DELETE_NON_PURCHASED_CONTENTS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$MGPurchaseContentsManager$ACTION_TYPE[MGPurchaseContentsManager.ACTION_TYPE.REFUND.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // The numbering here is CANCELED 1, REFUNDED 2, PURCHASED 3, which follows the listing
        // order rather than any order inside the enum.
        $SwitchMap$com$talbeza$android$sh_jumpstore$inapp_billing$BillingConsts$PurchaseState = new int[BillingConsts.PurchaseState.values().length];
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$inapp_billing$BillingConsts$PurchaseState[BillingConsts.PurchaseState.CANCELED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$inapp_billing$BillingConsts$PurchaseState[BillingConsts.PurchaseState.REFUNDED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$inapp_billing$BillingConsts$PurchaseState[BillingConsts.PurchaseState.PURCHASED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Only the begin and end notification types are numbered, as 1 and 2.
        $SwitchMap$com$talbeza$android$sh_jumpstore$common$ObserverNotificationInfo$GetImageTaskInfo$GetImageTaskNotificationType = new int[ObserverNotificationInfo.GetImageTaskInfo.GetImageTaskNotificationType.values().length];
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$ObserverNotificationInfo$GetImageTaskInfo$GetImageTaskNotificationType[ObserverNotificationInfo.GetImageTaskInfo.GetImageTaskNotificationType.TASK_BEGIN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$ObserverNotificationInfo$GetImageTaskInfo$GetImageTaskNotificationType[ObserverNotificationInfo.GetImageTaskInfo.GetImageTaskNotificationType.TASK_END.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Only the four look-inside statuses get numbers, 1 to 4; every other ContentsStatus
        // constant keeps 0.
        $SwitchMap$com$talbeza$android$sh_jumpstore$common$ContentsListStatus$ContentsStatus = new int[ContentsListStatus.ContentsStatus.values().length];
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$ContentsListStatus$ContentsStatus[ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$ContentsListStatus$ContentsStatus[ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$ContentsListStatus$ContentsStatus[ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            // This is the last assignment. When it finishes, class initialization is complete and
            // all eight tables can be read.
            $SwitchMap$com$talbeza$android$sh_jumpstore$common$ContentsListStatus$ContentsStatus[ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}

/*
 * Holds one purchased subscription entry, with its content id, parent id, expiry date and purchase
 * date, in public fields that have matching getters. Two static comparators order such entries:
 * sRankComparator by the priority of the matching MGOnlineContentsListItem, highest first, and
 * sDateComparator by purchase date, newest first with missing dates last. The static initializer
 * also builds a comparator that chains rank, date and then the content list's date-then-title
 * order.
 */
package com.talbeza.android.sh_jumpstore.preference;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

import java.util.Comparator;
import java.util.Date;

/**
 * サブスク購入履歴で購入したサブスクの商品の情報を持っておくクラスです。
 */
public class PurchasedSubscriptionItemInfo {

    public static final Comparator<PurchasedSubscriptionItemInfo> sRankComparator;
    public static final Comparator<PurchasedSubscriptionItemInfo> sDateComparator;

    public String contentsId;
    public String parentId;
    public Date   expireDate;
    public Date   date;

    static {
        // 表示順 → 日付 → コンテンツの順で比較する（生成のみで使われていない）
        new Comparator<PurchasedSubscriptionItemInfo>() {
            @Override
            public int compare(PurchasedSubscriptionItemInfo l, PurchasedSubscriptionItemInfo r) {
                // Rank decides first, then date, and only ties on both fall to
                // dateThenTitleComparator on the items found by content id.
                int result = PurchasedSubscriptionItemInfo.sRankComparator.compare(l, r);
                if (result != 0) {
                    return result;
                }
                int dateResult = PurchasedSubscriptionItemInfo.sDateComparator.compare(l, r);
                if (dateResult != 0) {
                    return dateResult;
                }
                MGOnlineContentsListItem left = MGContentsManager.findItem(l.getContentsId());
                MGOnlineContentsListItem right = MGContentsManager.findItem(r.getContentsId());
                return MGOnlineContentsListItem.dateThenTitleComparator.compare(left, right);
            }
        };

        /* 表示順(priority) */
        sRankComparator = new Comparator<PurchasedSubscriptionItemInfo>() {
            @Override
            public int compare(PurchasedSubscriptionItemInfo l, PurchasedSubscriptionItemInfo r) {
                MGOnlineContentsListItem left = MGContentsManager.findItem(l.getContentsId());
                MGOnlineContentsListItem right = MGContentsManager.findItem(r.getContentsId());
                // 降順にするためマイナスを掛ける
                return (left.priority - right.priority) * -1;
            }
        };

        /* 日付 */
        sDateComparator = new Comparator<PurchasedSubscriptionItemInfo>() {
            @Override
            public int compare(PurchasedSubscriptionItemInfo l, PurchasedSubscriptionItemInfo r) {
                Date left = l.getDate();
                Date right = r.getDate();
                // Entries without a date sort after dated ones, and two undated entries compare
                // equal.
                if (left == null && right == null) {
                    return 0;
                } else if (left == null) {
                    return 1;
                } else if (right == null) {
                    return -1;
                }
                // 降順にするためマイナスを掛ける
                return left.compareTo(right) * -1;
            }
        };
    }

    public String getContentsId() {
        return contentsId;
    }

    public String getParentId() {
        return parentId;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public Date getDate() {
        return date;
    }
}

/*
 * Keeps three manager instances in static fields and passes an activity to each of them.
 * setUpActivity adds the activity to every manager that is non-null, and tearDownActivity removes
 * it from the same managers. The two calls are meant to be paired over one activity's lifetime.
 */
package com.talbeza.android.sh_jumpstore.common.util;

import android.app.Activity;

import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.TakeoverManager;

/**
 * アクティビティ用セッティングツール
 * 特に各種Managerのアクティビティ設定を行う.
 */
public class ActivitySettingUtils {
    
    /** 
     * ｺﾝﾃﾝﾂ課金管理クラスのインスタンス
     */
    public static MGPurchaseContentsManager purchaseContentsManager;
    
    /**
     * コイン管理クラスのインスタンス
     */
    public static CoinManager coinManager;
    
    /**
     * 引き継ぎ・復帰管理クラスのインスタンス
     */
    public static TakeoverManager takeoverManager;
    
    /**
     * アクティビティをセットする.<br>
     * @param activity セット先のアクティビティ
     */
    public static void setUpActivity(Activity activity) {
        // Each manager is checked on its own, so any subset may be set; a null one is skipped
        // without error.
        if (purchaseContentsManager != null) purchaseContentsManager.addActivity(activity);
        if (coinManager != null) coinManager.addActivity(activity);
        if (takeoverManager != null) takeoverManager.addActivity(activity);
    }
    
    /**
     * アクティビティをセットを解除する.<br>
     * @param activity セット解除先のアクティビティ
     */
    public static void tearDownActivity(Activity activity) {
        // Uses the same null checks as setup, so a teardown while no manager is set does nothing.
        if (purchaseContentsManager != null) purchaseContentsManager.removeActivity(activity);
        if (coinManager != null) coinManager.removeActivity(activity);
        if (takeoverManager != null) takeoverManager.removeActivity(activity);
    }
}

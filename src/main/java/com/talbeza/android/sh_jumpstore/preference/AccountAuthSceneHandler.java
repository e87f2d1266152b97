/*
 * Base for one scene of the account-auth activity. It counts the views it has inflated through the
 * activity and decrements that count on each releaseView, which pops one scene from the activity.
 * The connection and account manager are reached through the weakly held activity, so these
 * helpers need the activity to be alive.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.view.KeyEvent;
import android.view.View;

import com.talbeza.android.sh_jumpstore.common.MGAccountManager;

import java.lang.ref.WeakReference;

public abstract class AccountAuthSceneHandler {
	abstract public void initView();

	public final WeakReference<AccountAuthActivity> activityRef;
	public int usageCount = 0;

	public AccountAuthSceneHandler(AccountAuthActivity activity) {
		if (activity instanceof AccountAuthActivity == false) {
			ClassCastException cce = new ClassCastException(
					"passed activity is not AccountAuthActivity.");
		}
		activityRef = new WeakReference<AccountAuthActivity>(
				(AccountAuthActivity) activity);
	}

	public final View inflateView(int resId) {
		// Counted before inflating, so releaseView can balance each inflated view.
		usageCount++;
		return getActivity().inflateView(resId);
	}

	public final AccountAuthConnection getConnection() {
		AccountAuthActivity activity = activityRef.get();
		return activity.getConnection();
	}

	public final MGAccountManager getAccountManager() {
		AccountAuthActivity activity = activityRef.get();
		return activity.getAccountManager();
	}

	public final AccountAuthActivity getActivity() {
		return activityRef.get();
	}

	public int getUsageCount() {
		return usageCount;
	}

	public final int releaseView() {
		// The activity pops one scene first, then the count drops; a result of 0 means this
		// handler has no inflated views left.
		getActivity().popScene();
		usageCount--;
		return usageCount;
	}

	public final void finishScene() {
	    // The activity is finished only when popAllScenes returns true.
	    if(getActivity().popAllScenes()){
	        getActivity().finish();
	    }
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    return false;
	}

	/**
	 * 戻るキーの処理。このシーンの最前面のビューを外し、ビューが無くなった場合はシーンを戻す。
	 */
	public void onBack() {
	    releaseView();
	}
}

/*
 * Abstract base that keeps a stack of scene handlers for the account-auth activity, with the
 * newest handler last. Subclasses decide which handler each startScene call creates and pushes.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public abstract class AccountAuthSceneController {
	public WeakReference<AccountAuthActivity> activityRef;
	public final LinkedList<AccountAuthSceneHandler> handlers = new LinkedList<AccountAuthSceneHandler>();
	
	abstract public void startScene(Intent i);
	abstract public void startScene(Class<?> cls, Object paramater);
	abstract public boolean isForceIntent(Intent i);
	
	public void setActivity(AccountAuthActivity activity){
		if(activity instanceof AccountAuthActivity == false){
			ClassCastException cce = new ClassCastException("passed activity is not AccountAuthActivity.");
		}
		// Held weakly, so getActivity returns null once the activity has been collected.
		activityRef = new WeakReference<AccountAuthActivity>((AccountAuthActivity)activity);
	}
	
	public final AccountAuthActivity getActivity(){
		return activityRef.get();
	}
	
	public final int handlerCount(){
	    return handlers.size();
	}
	
	public final AccountAuthSceneHandler getTopHandler(){
		// An empty stack returns null rather than throwing.
		if(handlers.size() <= 0){
			return null;
		}
		return handlers.getLast();
	}
	
	public void pushHandler(AccountAuthSceneHandler handler){
		handlers.add(handler);
	}
	
	public void popHandler(){
	    // Popping an empty stack is a no-op.
	    if(handlers.size() <= 0){
	        return;
	    }
	    handlers.removeLast();
	}
}

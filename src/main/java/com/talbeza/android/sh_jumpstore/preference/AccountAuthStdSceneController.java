/*
 * Turns a start intent into a scene handler and pushes it onto the controller's stack. The scene
 * id comes from the intent extras, falling back to sign-in. Each id maps to a handler class and an
 * optional parameter, and startScene(Class, Object) builds that handler and calls initView. A
 * request for the scene already on top is ignored.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.content.Intent;
import android.util.Log;

public class AccountAuthStdSceneController extends AccountAuthSceneController {

	@Override
	public void startScene(Intent i) {
	    String sceneId = getStartScene(i);
	    
	    // Unknown ids fall through to this default and open SignIn with no parameter.
	    Class<?> cls = AccountAuthStdScene.SignIn.class;
	    Object data = null;
	    if(sceneId.equals("com-access-signin")){
	        cls = AccountAuthStdScene.SignIn.class;
	        // Only plain sign-in passes the "email" extra on to its scene.
	        data = i.getStringExtra("email");
	    } else if(sceneId.equals("com-access-force_signin")){
	        cls = AccountAuthStdScene.ForceSignIn.class;
	    } else if(sceneId.equals("com-access-signout")){
	        cls = AccountAuthStdScene.SignOut.class;
	    } else if(sceneId.equals("com-access-force_signout")){
	        cls = AccountAuthStdScene.ForceSignOut.class;
	    } else if(sceneId.equals("com-access-password_mismatch")){
	    	cls = AccountAuthStdScene.ForceSignIn.class;
	    	// A password mismatch reuses ForceSignIn, passing the message type that selects the
	    	// opening text.
	    	data = AccountAuthStdScene.ForceSignIn.BegginingMsgType.PASSWORD_MISMATCH;
	    } else if(sceneId.equals("com-access-register")){
	        cls = AccountAuthStdScene.AccountRegistration.class;
	    }
		startScene(cls, data);
	}
	
	@Override
	public void startScene(Class<?> cls, Object paramater){
		if(getTopHandler() != null){
			// Compares against the top handler only, so a scene that is already open deeper in the
			// stack is pushed again.
			if(getTopHandler().getClass() == cls){
				//すでに指定されたSceneが開始されている
				return;
			}
		}
		
		AccountAuthSceneHandler handler = null; 
		if(cls.equals(AccountAuthStdScene.SignIn.class)){
			handler = new AccountAuthStdScene.SignIn(getActivity(), paramater); 
		}else if (cls.equals(AccountAuthStdScene.ForceSignIn.class)){
		    handler = new AccountAuthStdScene.ForceSignIn(getActivity(), paramater);
		}else if (cls.equals(AccountAuthStdScene.AccountRegistration.class)){
			handler = new AccountAuthStdScene.AccountRegistration(getActivity(), paramater);
		}else if (cls.equals(AccountAuthStdScene.ConfirmPassword.class)){
			handler = new AccountAuthStdScene.ConfirmPassword(getActivity(), paramater);
		}else if (cls.equals(AccountAuthStdScene.ChangeAccountEmailAddress.class)){
			handler = new AccountAuthStdScene.ChangeAccountEmailAddress(getActivity(), paramater);
		}else if (cls.equals(AccountAuthStdScene.RegisteredDeviceList.class)){
			handler = new AccountAuthStdScene.RegisteredDeviceList(getActivity(), paramater);
		}else if (cls.equals(AccountAuthStdScene.SignOut.class)){
			handler = new AccountAuthStdScene.SignOut(getActivity(), paramater);
		}else if (cls.equals(AccountAuthStdScene.AccountUnregistration.class)){
		    handler = new AccountAuthStdScene.AccountUnregistration(getActivity(), paramater);
		}else if (cls.equals(AccountAuthStdScene.ForceSignOut.class)){
            handler = new AccountAuthStdScene.ForceSignOut(getActivity(), paramater);
        }
		
		// A class outside this list is logged and ignored, leaving the stack unchanged.
		if(handler == null){
			Log.w("PUBLIS",
					  "AccountAuthStdSceneControlle " +
					  ":cls was specified unexcepted paramater.");
			return;
		}
		
		// 成功したので進む
		pushHandler(handler);
		
		// initView runs after the push, so getTopHandler already returns this handler while its
		// views are being set up.
		handler.initView();
	}
	
	@Override
	public boolean isForceIntent(Intent i){
	    String sceneId = getStartScene(i);
	    
	    // These ids count as forced; every other id, including the default sign-in, does not.
	    if(sceneId.equals("com-access-force_signin") ||
	            sceneId.equals("com-access-force_signout") ||
	            sceneId.equals("com-access-password_mismatch")){
	        //このIntentは経路が決まっている、強制的なIntent
	        return true;
	    }
	    return false;
	}
	
	public final String getStartScene(Intent i){
	    // Requires the intent to carry extras. For example, extras holding only "data" =
	    // "com-access-signout" give the sign-out id, and extras with neither key give
	    // "com-access-signin".
	    String sceneId = i.getExtras().getString("intentextra_start_scene");
        if(sceneId == null){
            sceneId = i.getExtras().getString("data");
        }
        if(sceneId == null){
            sceneId = "com-access-signin";
        }
        return sceneId;
	}
}

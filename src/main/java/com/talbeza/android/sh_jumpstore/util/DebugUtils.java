/*
 * Debug-only hooks gated by the static enabled flag. Volume keys toggle the debug window or start
 * a contents list refresh, and text is shown in the debug window on the main thread. With the flag
 * off, both entry points return at once.
 */
package com.talbeza.android.sh_jumpstore.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.debug_window.DebugWindow;

/**
 * デバッグウインドウ関係のユーティリティ
 * 呼び出し元はif(DebugUtils.isEnabled())   {DebugUtils.show~あれこれ}で囲う
 */
public class DebugUtils {

	public static boolean enabled;

	public static boolean isEnabled() {
		return enabled;
	}
	
	//メッセージがない場合はこの文字を表示する
	public static String defaultLogMessage = "Error";
	
	public static boolean handleKeyEvent(Activity activity, MGPurchaseContentsManager purchaseContentsManager, NetworkConnection networkConnection, KeyEvent event) {
		if (!enabled) {
			return false;
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP && DebugWindow.instance != null) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				DebugWindow.instance.toggle();
			}
			// Returning true for both press and release consumes the key, so the system volume
			// does not change.
			return true;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// Avoids starting a second update while one is already running.
				if (purchaseContentsManager.isUpdatingContents()) {
					Toast.makeText(activity, "list.jsonは取得中です", Toast.LENGTH_SHORT).show();
				}else{
					// The connection is resumed before the update is started.
					networkConnection.resumeConnection();
					networkConnection.startContentsUpdate();
					Toast.makeText(activity, "list.json取得を開始しました", Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		}
		return false;
	}
	
	public static void showInDebugWindow(final String message) {
		if (!enabled) {
			return;
		}
		//メインスレッドから呼ぶ場合も、非メインスレッドから呼ぶ場合も、順序を担保するためにハンドラーを使う
		final String text = (message == null) ? defaultLogMessage : message;
		
		// Posting to the main looper queues labels in call order and runs the update on the UI
		// thread, whichever thread calls.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				DebugWindow.instance.updateLabel(text);
			}
		});
		
	}
}

/*
 * Fetches an update notice from the NetAd service and shows it as a status-bar notification, at
 * most once per distinct notice. Each start points the NetAd config at a data-directory file, adds
 * the item ID and name resources to the request URL, and builds a fresh NetAdBase. That object
 * loads the last shown notice from a serialized history file and runs a NetAdRestClient on its own
 * thread. When a notice arrives that differs from the stored one, it posts the notification and
 * overwrites the history file, so later starts skip the same notice.
 */
package com.talbeza.android.sh_jumpstore.promotion;

import app.common.util.log.LogHelper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.SLIM;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.notification.NotificationManagerWrapper;
import com.talbeza.android.sh_jumpstore.promotion.PublisEnhancedCreateJsonAd.JsonType;
import com.talbeza.android.sh_jumpstore.promotion.PublisUpdateNotifEnhancedCreateJsonAd.UpdateNotifInfoAd;
import com.talbeza.android.sh_jumpstore.util.NotificationUtils;
import com.talbeza.netad.Ad;
import com.talbeza.netad.AdListener;
import com.talbeza.netad.AdManager;
import com.talbeza.netad.Config;
import com.talbeza.netad.NetAdRestClient;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PublisBackgroundNotificationService extends Service {
	// NetAd
	public NetAdBase mNetAdBase = null;

	/**
	 * The request URL is built per start by appending the item ID and name parameters to this
	 * base; as a path it goes to the store server setting (MGConnectionManager.resolveUrl).
	 */
	public String requestUrl = "/ads?f=json&v=1.0";
	/**
	 * Holds the single serialized UpdateNotifInfoAd last shown. It is read in the NetAdBase
	 * constructor and rewritten on each new notice, which is what keeps duplicates out across
	 * service starts.
	 */
	public final String historyPath = LogHelper.concat(SLIM.dataDirectoryPath, "updatenotif.history");
	/**
	 * Given to Config.setFilePath at the top of onStart, before any NetAd object is built.
	 */
	public final String configPath = LogHelper.concat(SLIM.dataDirectoryPath, "update_adconfig.plist");

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so clients can only start this service.
		return null;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	/**
	 * Every start replaces mNetAdBase with a new instance, so the updateThread guard in
	 * startUpdate only stops overlap within one instance.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// Config Path
		Config.setFilePath(configPath);

		// NetAd RequestURL
		StringBuilder sb = new StringBuilder(requestUrl);
		// The resource values are appended as they are, giving "/ads?f=json&v=1.0&a=<item
		// id>&s=<item name>".
		sb.append("&a="); sb.append(getResources().getString(R.string.update_notif_item_id));
		sb.append("&s="); sb.append(getResources().getString(R.string.update_notif_item_name));

		// Get a Notification from NetAd
		mNetAdBase = new NetAdBase(this, sb.toString(), PublisEnhancedCreateJsonAd.JsonType.NORMAL);
		// The fetch runs on a separate thread, so this callback returns at once.
		mNetAdBase.startUpdate();
	}

	/**
	 * Acts as both the NetAd listener and the Handler callback. It owns the rest client, the fetch
	 * thread and the last shown notice.
	 */
	class NetAdBase implements AdListener, Handler.Callback {
		public final Context context;
		/**
		 * Built in onStart, so messages posted by the rest client are handled on the thread that
		 * started the service.
		 */
		public final Handler handler = new Handler(this);
		public final NetAdRestClient restClient;
		public final String requestUrl;

		/**
		 * Non-null while a fetch is running; onAdFinished and onAdReceived clear it.
		 */
		public Thread updateThread;
		/**
		 * Null when the history file is missing or unreadable, in which case the next notice
		 * received is shown.
		 */
		public UpdateNotifInfoAd lastInfo = null;


		public NetAdBase(Context context, String requestUrl, JsonType type) {
			this.requestUrl = requestUrl;
			this.context = context;

			//reading newest ad from history file
			{
				UpdateNotifInfoAd tmpInfo = null;
				FileInputStream fis = null;
				ObjectInputStream ois = null;
				try{
					// Any failure here, such as no file on first run or a class mismatch, is
					// logged and leaves lastInfo null.
					fis = new FileInputStream(getHistoryPath(PublisBackgroundNotificationService.this));
					ois = new ObjectInputStream(fis);
					tmpInfo = (UpdateNotifInfoAd)ois.readObject();
				} catch (Exception e){
					Log.e("PUBLIS", "PublisBackgroundNotificationService :"+ e.getClass().toString() + " : "+((e.getMessage() != null) ? e.getMessage() : ""));
				} finally {
					// Each stream is closed separately, so a failed ObjectInputStream constructor,
					// which leaves ois null, still lets fis be closed.
					if (ois != null) {
						try {ois.close();} catch (IOException e){e.printStackTrace();}
					}
					if (fis != null) {
						try {fis.close();} catch (IOException e){e.printStackTrace();}
					}
				}
				lastInfo = tmpInfo;
			}

			// For NetAd
			AdManager.requestUrl = requestUrl;
			Object encoding = NetAdRestClient.ENCODING;
			PublisUpdateNotifEnhancedCreateJsonAd enhancedCreateAd = new PublisUpdateNotifEnhancedCreateJsonAd();
			restClient = new NetAdRestClient(context, handler, this);
			// With this creator set, responses are parsed into UpdateNotifInfoAd, the only type
			// onAdReceived accepts.
			restClient.enhancedAdCreator = enhancedCreateAd;
		}


		@Override
		public void onAdFinished(Ad ad) {
			updateThread = null;
		}


		@Override
		public void onAdReceived(Ad ad) {
			if(!(ad instanceof UpdateNotifInfoAd)){
				Log.w("PUBLIS", "PublisBackgroundNotificationService :Ad type is not \"NetAdUpdateNotifJsonInfo\" type");
				return;
			}
			UpdateNotifInfoAd info = (UpdateNotifInfoAd)ad;
			// Equality is on line1, line2 and application only (isSameInfo). A notice that differs
			// in any of these is shown again.
			if(lastInfo != null){
				if(lastInfo.isSameInfo(info)){
					Log.w("PUBLIS", "PublisBackgroundNotificationService :Got update info, but same as previous info.");
					return;
				}
			}

			// show Notification bar
			NotificationManagerWrapper notificationManagerWrapper = new NotificationManagerWrapper(context);
			Intent intent = ExtensionSchemeUtils.createLaunchIntent(PublisBackgroundNotificationService.this, "com-access-store://");
			// Notification ID 255 with line1 as its text. Tapping it opens the store's launch
			// scheme.
			NotificationUtils.buildNotification(context, intent, notificationManagerWrapper, 255, info.getLine1());
			
			// Kept as a new instance, not the received object. An outer creator instance is built
			// only because UpdateNotifInfoAd is an inner class.
			lastInfo = new PublisUpdateNotifEnhancedCreateJsonAd().new UpdateNotifInfoAd(info.context, info.getContent(),
					info.getBody(), info.getApplication(), null, info.getLine1(), info.getLine2());

			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			try {
				// Overwrites the history file with the received notice.
				fos = new FileOutputStream(getHistoryPath(PublisBackgroundNotificationService.this));
				oos = new ObjectOutputStream(fos);
				oos.writeObject(info);
				oos.flush();
			} catch(Exception e){
				Log.e("PUBLIS", "PublisBackgroundNotificationService :"+ e.getClass().toString() + " : "+((e.getMessage() != null) ? e.getMessage() : ""));
			} finally {
				if(oos != null){
					try{
						oos.close();
					}catch(IOException e){
						e.printStackTrace();
					}
				}
				if(fos != null){
					try{
						fos.close();
					}catch(IOException e){
						e.printStackTrace();
					}
				}
			}

			updateThread = null;
		}


		/**
		 * A no-op while a fetch thread is still set.
		 */
		public void startUpdate(){
			if(updateThread != null){
				return;
			}

			updateThread = new Thread(restClient);
			updateThread.start();
		}


		@Override
		public boolean handleMessage(Message msg) {
			// Forwards every message to the rest client and always reports it as handled.
			restClient.handleMessage(msg);
			return true;
		}


		@Override
		public boolean requestAd() {
			startUpdate();
			return true;
		}


		@Override
		public int getRefreshInterval() {
			return 60 * 30;
		}
	}


	/**
	 * Both the history read and the history write get their file through this accessor.
	 */
	public static String getHistoryPath(PublisBackgroundNotificationService service){
		return service.historyPath;
	}
}

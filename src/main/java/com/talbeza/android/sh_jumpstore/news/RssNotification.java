/*
 * Shows dialogs for RSS items from RSSItemCache. showNotification shows the newest "notification"
 * item once, and showCoinNotification shows each unseen "get_coin" item in turn, oldest first. If
 * an item's url parses as a java.net.URL, the dialog is a WebView loading it with a close button
 * in the top-right corner; otherwise a single-button dialog shows the title and message. Each
 * instance keeps at most one dialog of each kind open in its two fields, and what was shown is
 * recorded in RSSItemCache so later calls skip it. runOnDismiss runs when there is nothing to
 * show, and otherwise when the notification dialog closes or, for coins, when no unseen item
 * remains.
 */
package com.talbeza.android.sh_jumpstore.news;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.UriAction;
import com.talbeza.android.sh_jumpstore.WebViewWithFooter;
import com.talbeza.android.sh_jumpstore.coin.CoinBonusEventTools;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class RssNotification {

	/**
	 * 表示中のNotification用Dialog
	 */
	private Dialog notificationDialog = null;
	private Dialog coinDialog = null;

	/**
	 * Notificationの表示を行う。
	 * @param context 表示に使用するコンテキスト
	 * @param runOnDismiss Dialogを閉じた時に何かしたい場合に実行するRunnable（実行しなかった場合はnull）
	 */
	public void showNotification(final Context context, final Runnable runOnDismiss) {
		// Only the newest notification is considered; older ones are not shown even if unseen.
		List<RSSTextView.RssItem> items = new ArrayList<RSSTextView.RssItem>();
		for (RSSTextView.RssItem item : RSSItemCache.getRssItems()) {
			if ("notification".equals(item.getType())) {
				items.add(item);
			}
		}

		if (items.size() == 0) {
			if (runOnDismiss != null) {
				runOnDismiss.run();
			}
			return;
		}

		Collections.sort(items, new SortPubDateComparator(true));
		RSSTextView.RssItem item = items.get(0);
		boolean done = false;
		// 前回最後に表示したNotificationと同じ時は表示をしない
		{
			String last = RSSItemCache.getLastNotifiedGuid();
			// Deduplication compares against the image URL field, which setLastNotifiedGuid also
			// stores.
			done = (last == null ? false : last.equals(item.getImageUrl()));
		}

		if (done) {
			if (runOnDismiss != null) {
				runOnDismiss.run();
			}
			return;
		}

		//URL として問題ないかチェックする
		boolean isValidURL = true;
		{
			try {
				new URL(item.getUrl());
			} catch (MalformedURLException e) {
				isValidURL = false;
				e.printStackTrace();
			}
		}

		if (isValidURL) {
			//URLに問題ない場合は WebViewでダイアログを表示する
			if (notificationDialog == null) {
				// The listener clears the field so a later call can open a dialog again.
				notificationDialog = createWebDialog(context, item, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						notificationDialog = null;
						if (runOnDismiss != null) {
							runOnDismiss.run();
						}
					}
				}, new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(final WebView aWebView,
							final String inUrl) {
						// Links the app's UriAction can handle close the dialog. Returning false
						// lets the WebView load the link in either case.
						if (new UriAction(context).canHandleUri(inUrl)) {
							if (notificationDialog != null) {
								notificationDialog.dismiss();
							}
						}
						return false;
					}
				});
				// fitWindowToScreenRatio and addCloseButton both act on the window of the shown
				// dialog.
				notificationDialog.show();
				MGDialogManager.fitWindowToScreenRatio(context, notificationDialog.getWindow());
				addCloseButton(context, notificationDialog);
			}
		} else
			if (notificationDialog == null) {
				//URLが不正であれば、TitleとDescriptionを表示する
				notificationDialog = MGDialogManager.showSingleButtonDialog(context, item.getTitle(), item.getMessage()
					, context.getString(R.string.MGV_DLG_LABEL_OK)
					, new MGDialogManager.SingleBtnAlertDlgListener() {
						@Override
						public void onConfirm() {
							notificationDialog = null;
							if (runOnDismiss != null) {
								runOnDismiss.run();
							}
						}
					});
			}

		if (notificationDialog != null) {
			// Recording the image URL here makes a later call with the same newest item return
			// early.
			RSSItemCache.setLastNotifiedGuid(item.getImageUrl());
			// Touches outside do not close the dialog, so it closes through its close or OK
			// button.
			notificationDialog.setCanceledOnTouchOutside(false);
		}
	}
	/**
	 * Shows unseen get_coin items one per dialog, oldest pubDate first. Each dismissal calls this
	 * method again, which picks the next item not yet marked by addBonusCoinGuid; once none
	 * remain, runOnDismiss runs.
	 */
	public void showCoinNotification(final Context context, final Runnable runOnDismiss) {
		List<RSSTextView.RssItem> items = new ArrayList<RSSTextView.RssItem>();
		for (RSSTextView.RssItem item : RSSItemCache.getRssItems()) {
			if ("get_coin".equals(item.getType())) {
				items.add(item);
			}
		}

		if (items.size() == 0) {
			if (runOnDismiss != null) {
				runOnDismiss.run();
			}
			return;
		}

		Collections.sort(items, new SortPubDateComparator(false));
		RSSTextView.RssItem item = null;
		for (RSSTextView.RssItem i : items) {
			if (!RSSItemCache.isNotifiedBonusCoin(i.getImageUrl())) {
				item = i;
				break;
			}
		}

		if (item == null) {
			if (runOnDismiss != null) {
				runOnDismiss.run();
			}
			return;
		}

		//URL として問題ないかチェックする
		boolean isValidURL = true;
		{
			try {
				new URL(item.getUrl());
			} catch (MalformedURLException e) {
				isValidURL = false;
				e.printStackTrace();
			}
		}

		if (isValidURL) {
			//URLに問題ない場合は WebViewでダイアログを表示する
			if (coinDialog == null) {
				final CoinBonusEventTools coinTools = CoinBonusEventTools.INSTANCE;
				// Any notification from CoinBonusEventTools closes the open coin dialog, which
				// continues the chain. The observer is removed again on dismiss.
				final Observer observer = new Observer() {
					public void update(final Observable o, final Object arg) {
						if (coinDialog != null) {
							coinDialog.dismiss();
						}
					}
				};
				coinTools.addObserver(observer);
				coinDialog = createWebDialog(context, item, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						coinTools.deleteObserver(observer);
						coinDialog = null;
						showCoinNotification(context, runOnDismiss);
					}
				}, null);
				coinDialog.show();
				MGDialogManager.fitWindowToScreenRatio(context, coinDialog.getWindow());
				addCloseButton(context, coinDialog);
			}
		} else
			if (coinDialog == null) {
				//URLが不正であれば、TitleとDescriptionを表示する
				coinDialog = MGDialogManager.showSingleButtonDialog(context, item.getTitle(), item.getMessage()
					, context.getString(R.string.MGV_DLG_LABEL_OK)
					, new MGDialogManager.SingleBtnAlertDlgListener() {
						@Override
						public void onConfirm() {
							coinDialog = null;
							showCoinNotification(context, runOnDismiss);
						}
					});
			}

		if (coinDialog != null) {
			// The item is marked before its dialog can close, so the call made on dismiss moves on
			// to the next item instead of repeating this one.
			RSSItemCache.addBonusCoinGuid(item);
			coinDialog.setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * Notification Dialogの右上に表示する閉じるボタンを追加
	 * @param context 表示に使用するコンテキスト
	 * @param dialog 閉じるボタンで閉じる対象のダイアログ
	 */
	private void addCloseButton(Context context, final Dialog dialog) {
		ImageView closebtn = new ImageView(context);
		closebtn.setImageResource(R.drawable.dialog_closebtn);
		closebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		final int marginPx = (int) (2 * context.getResources().getDisplayMetrics().density);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP
			| Gravity.RIGHT);
		layoutParams.rightMargin = marginPx;
		Window window = dialog.getWindow();
		window.addContentView(closebtn, layoutParams);
	}
	/**
	 * Builds the dialog but does not show it. JavaScript is on for the loaded page, and the given
	 * client, when not null, is set on the WebView. The dialog is also passed to MGDialogManager's
	 * back-key and context registration.
	 */
	private Dialog createWebDialog(Context context, RSSTextView.RssItem item, DialogInterface.OnDismissListener onDismiss, WebViewClient webviewClient) {
		WebViewWithFooter webView = new WebViewWithFooter(context, null);
		if (webviewClient != null) {
			webView.setWebViewClient(webviewClient);
		}
		webView.hideFooter();
		webView.getWebSettings().setJavaScriptEnabled(true);
		webView.loadUrl(item.getUrl());
		AlertDialog dialog = new AlertDialog.Builder(context)//
			.setView(webView)//
			.create();
		if (onDismiss != null) {
			dialog.setOnDismissListener(onDismiss);
		}
		MGDialogManager.attachBackKeyListener(dialog);
		MGDialogManager.registerDialogContext(dialog, context);
		return dialog;
	}

	/**
	 * pubDateでRssItemを並べ替えるComparator
	 */
	private final class SortPubDateComparator implements Comparator<RSSTextView.RssItem> {
		/**
		 * Parses RFC 822 style pubDates as used in RSS, with an English locale so day and month
		 * names parse whatever the device locale.
		 */
		private final SimpleDateFormat dateformat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		private final boolean newest;

		/**
		 * @param newest_ true:pubDateが新しい方が上になるようにソートする。false:古い方が上になるようにソートする。
		 */
		SortPubDateComparator(boolean newest_) {
			newest = newest_;
		}

		@Override
		public int compare(RSSTextView.RssItem item, RSSTextView.RssItem item2) {
			String str;
			Date date;
			str = item.getPubDate();
			try {
				date = dateformat.parse(str);
			} catch (ParseException e) {
				// Unparsable dates count as the epoch, so such items sort as oldest.
				date = new Date(0L);
			}
			str = item2.getPubDate();
			Date date2;
			try {
				date2 = dateformat.parse(str);
			} catch (ParseException e) {
				date2 = new Date(0L);
			}
			// Never returns 0. With newest, the later date goes first and equal dates give 1;
			// otherwise the earlier date goes first and equal dates give -1.
			if (newest) {
				return date.after(date2) ? -1 : 1;
			}
			return date.after(date2) ? 1 : -1;
		}
	}
}

/*
 * Decides when to prompt the user for an app rating and handles the answers, keeping all state in
 * settings read and written through the application's database manager. showRatingIfNeeded reads
 * the prompt frequency, the never-show flag, up to three past rating timestamps and a base time.
 * It opens a star dialog once the frequency in days has elapsed since the base time. Closing with
 * four or more stars leads to the Google Play prompt from showRatingDialog, and fewer stars lead
 * to sendOpinion and finishing the activity. Answers update the base time, the rating-day list or
 * the never-show flag, and some notify the registered OnAppReviewListener.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RatingBar;

import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

import java.util.Calendar;
import java.util.Date;

public class RatingUtils {

	/**
	 * Shared by every caller of getInstance, so rating, ratingDialog and reviewListener are common
	 * to all screens that use it.
	 */
	public static RatingUtils instance;

	public int defaultRating = 0;
	/**
	 * Prompt interval in days, reloaded from FREQUENCY_TIME_RATING on each showRatingIfNeeded
	 * call; -1 means prompting is off.
	 */
	public int frequencyDays = -1;
	/**
	 * Star count shown in and updated by the rating dialog, read when its close button decides
	 * between the Play prompt and the opinion box.
	 */
	public float rating;

	public AlertDialog ratingDialog;

	public OnAppReviewListener reviewListener;

	/**
	 * Creates the instance lazily on the first call and returns that same object afterwards.
	 */
	public static RatingUtils getInstance() {
		if (instance == null) {
			instance = new RatingUtils();
		}

		return instance;
	}

	public final String getRatingDays(Context context) {


		String ratingDays = ((PBApplication) context.getApplicationContext()).getDatabaseManager().getSettingValue("RATING_DAY");

		// An absent setting becomes an empty string so callers can split it; splitting an empty
		// string yields one element, never three.
		if (ratingDays == null) {
			ratingDays = "";
		}
		return ratingDays;
	}

	// ユーザ評価点が４点未満の場合と、「閉じる」ボタン選択時にのみ呼ばれる
	public final void sendOpinion(final Context context) {

		ExtendUriAction uriAction = new ExtendUriAction(context);
		uriAction.openOpinionBox(null);
		saveNeverShowRating(context, "NEVER_SHOW_RATING_AGAIN");
	}

	/**
	 * After the base time is cleared here, showRatingIfNeeded shows nothing until
	 * initBaseTimeIfMissing or saveBaseTime stores a new one.
	 */
	public void resetRatingState(Context context) {
		// ローカルに保存されている評価触寸に関する値を削除する。
		((PBApplication)context.getApplicationContext()).getDatabaseManager().setSettingValue("NEVER_SHOW_RATING_AGAIN", null);
		((PBApplication)context.getApplicationContext()).getDatabaseManager().setSettingValue("BASE_TIME_SHOW_RATING", null);
	}

	public void initBaseTimeIfMissing(Context context) {
		String currentBaseTimeStr = ((PBApplication) context.getApplicationContext()).getDatabaseManager().getSettingValue("BASE_TIME_SHOW_RATING");
		// Only an absent value is replaced, so the first recorded base time survives later calls.
		if (currentBaseTimeStr == null) {
			saveBaseTime(context);
		}
	}

	public void updateBaseTime(Context context) {
		saveBaseTime(context);
	}

	/**
	 * Keeps a comma-terminated list of at most three millisecond timestamps. With stored "a,b,c,"
	 * the split drops the trailing empty token and gives three entries, so "a," is removed and the
	 * new value d makes "b,c,d,"; with nothing stored the result is "d,".
	 */
	public final void appendRatingDay(Context context) {
		String newDay = String.valueOf(System.currentTimeMillis());
		String prevString = getRatingDays(context);
		String[] splits = prevString.split(",");
		if (splits.length == 3) {
			prevString = prevString.replace(splits[0] + ",", "");
		}

		newDay = prevString.concat(newDay).concat(",");

		((PBApplication) context.getApplicationContext()).getDatabaseManager().setSettingValue("RATING_DAY",newDay);
	}

	// 評価が4以上の場合に表示する、Google Playでの評価を促すダイアログ。
	public final void showRatingDialog(final Context context)
	{

		MGDialogManager.showTripleButtonDialog(context,
				context.getString(R.string.rating_google_play_msg),
				context.getString(R.string.rating_google_play_lablel_now),
				context.getString((R.string.rating_google_play_lablel_no)),
				context.getString(R.string.rating_google_play_lablel_later),
				false, false, new MGDialogManager.TripleBtnAlertDlgListenerWithCancel() {
					// Later: resetting the base time postpones the next prompt by frequencyDays
					// days, then the listener is told the process finished.
					@Override
					public void onNeutral() {
						//後で評価
						saveBaseTime(context);
						if (reviewListener != null) {
							reviewListener.onReviewResult(true);
						}
					}

					@Override
					public void onPositive() {
						//今すぐ評価
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
						// A device with no handler for the market URI throws
						// ActivityNotFoundException, which is only logged; the base time is still
						// reset, so the prompt waits another frequencyDays days. This branch does
						// not notify reviewListener.
						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
						saveBaseTime(context);
					}

					@Override
					public void onNegative() {
						//これからもずっと評価しない場合
						saveNeverShowRating(context, "NEVER_SHOW_RATING_AGAIN");
						if (reviewListener != null) {
							reviewListener.onReviewResult(true);
						}
					}

					@Override
					public void onCancel() {
						//何もしない
					}
				}
		);
	}

	public final void saveBaseTime(Context context) {
		String currentTime = String.valueOf(System.currentTimeMillis());
		((PBApplication) context.getApplicationContext()).getDatabaseManager().setSettingValue("BASE_TIME_SHOW_RATING",currentTime);
	}

	public void setReviewListener(OnAppReviewListener listener) {
		this.reviewListener = listener;
	}

	public final String getBaseTime(Context context) {
		return ((PBApplication) context.getApplicationContext()).getDatabaseManager().getSettingValue("BASE_TIME_SHOW_RATING");
	}

	public boolean isOneYearPassed(long ratingDayTime, long currentTime) {
		Date date1 = new Date(ratingDayTime);
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		// Adds one calendar year rather than a fixed number of days, so Calendar accounts for leap
		// years.
		cal1.add(Calendar.YEAR, 1);

		long timeDiff = currentTime - cal1.getTimeInMillis();
		// Strictly after: a current time exactly one year later still returns false.
		return timeDiff > 0 ? true : false;
	}

	public final void saveUserRating(Context context,float userRating) {
		((PBApplication) context.getApplicationContext()).getDatabaseManager().setSettingValue("USER_RATING_STAR",String.valueOf(userRating));
	}

	public boolean showRatingIfNeeded(final Context context, final boolean finishOnClose) {
        boolean dialogDisplayed = false;

		String freqDays = ((PBApplication) context.getApplicationContext()).getDatabaseManager().getSettingValue("FREQUENCY_TIME_RATING");
		try {
			// A missing setting passes null, which Integer.valueOf rejects with
			// NumberFormatException, so absent and non-numeric values both disable prompting
			// through -1.
			frequencyDays = Integer.valueOf(freqDays);
		} catch (Exception e) {
			e.printStackTrace();
			frequencyDays = -1;
		}

		boolean displayRating = false;
		// The flag must equal the literal NEVER_SHOW_RATING_AGAIN; any other stored value does not
		// suppress the prompt.
		if (frequencyDays != -1 && !"NEVER_SHOW_RATING_AGAIN".equals(((PBApplication) context.getApplicationContext()).getDatabaseManager().getSettingValue("NEVER_SHOW_RATING_AGAIN"))) {
				//一年以内評価をする
				String ratingDaysStr = getRatingDays(context);
				String[] splits = ratingDaysStr.split(",");
				boolean lessThanOneYear = false;
				// Only when three rating days are stored is the oldest checked; if it is less than
				// a year old the prompt is suppressed, which limits ratings to three per year.
				if (splits.length == 3) {
					// 一年以内に既に評価済みの場合
					lessThanOneYear = !isOneYearPassed(Long.valueOf(splits[0]),System.currentTimeMillis());
				}

				if (!lessThanOneYear) {
					String baseTimeStr = getBaseTime(context);
					// Without a base time no dialog is shown at all.
					if (baseTimeStr != null) {
						long baseTime = Long.valueOf(baseTimeStr);
						long currentTime = System.currentTimeMillis();
						Date date1 = new Date(baseTime);
						Calendar cal1 = Calendar.getInstance();
						cal1.setTime(date1);
						// Example: with frequencyDays 7 and base time T, the dialog appears once
						// the current time is at or after T plus seven days.
						cal1.add(Calendar.DATE,frequencyDays);

						long timeDiff = currentTime - cal1.getTimeInMillis();
						if (timeDiff >= 0) {
							displayRating = true;
						}
					}
				}
		}

		if (displayRating) {
			// 星数を復元する
			String ratingStr = ((PBApplication) context.getApplicationContext()).getDatabaseManager().getSettingValue("USER_RATING_STAR");

			try {
				// A missing or unparsable stored star count falls back to defaultRating, which is
				// 0.
				rating = Float.valueOf(ratingStr);
			} catch (Exception e) {
				e.printStackTrace();
				rating = defaultRating;
			}

			ratingDialog = MGDialogManager.showRatingDialog(context, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.rating_ok:
							// 「閉じる」ボタンが押された場合
							appendRatingDay(context);
							// The rating day was recorded just before, so every close counts
							// toward the three-per-year limit whichever branch follows.
							ratingDialog.dismiss();
							if (rating >= 4) {
								// 星の数が４以上の場合
								showRatingDialog(context);
							} else {
								// 星の数が４つ未満の場合
								if (finishOnClose) {
									// With finishOnClose the user confirms first; cancelling
									// leaves the activity open and the never-show flag unset,
									// while confirming sends the opinion and finishes.
									MGDialogManager.showTwinButtonDialog(context, context.getString(R.string.finish_viewer_warning_dlg_msg),
												context.getString(R.string.finish_viewer_warning_dlg_finish), context.getString(R.string.dialog_cancel),
												new MGDialogManager.TwinBtnAlertDlgListener() {
													@Override
													public void onResult(boolean ok) {
														if (ok) {
															sendOpinion(context);
															if (context instanceof Activity) {
																((Activity) context).finish();
															}
														}
													}
												});

								} else {
									// sendOpinion also sets the never-show flag, so a low rating
									// ends future prompts.
									sendOpinion(context);
									if (context instanceof Activity) {
										((Activity) context).finish();
									}
								}
							}
							break;

						case R.id.rating_cancel:
							// 「このアプリをもう評価したくない」がクリックされた場合
							appendRatingDay(context);
							saveNeverShowRating(context, "NEVER_SHOW_RATING_AGAIN");
							ratingDialog.dismiss();
							if (reviewListener != null) {
								reviewListener.onReviewResult(true);
							}
							break;
                        // Exit only dismisses: no rating day, flag or base time is stored, so the
                        // next showRatingIfNeeded call finds the same conditions and shows the
                        // dialog again.
                        case R.id.btn_exit:
                            ratingDialog.dismiss();
                            break;

					}
				}
			}, new RatingBar.OnRatingBarChangeListener() {

				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
					// Each star change is saved at once, so a later dialog restores it through
					// USER_RATING_STAR.
					RatingUtils.this.rating = rating;
					saveUserRating(context, RatingUtils.this.rating);
				}
			}, rating);

            // The return value reports only whether MGDialogManager returned a dialog.
            if (ratingDialog != null) {
                dialogDisplayed = true;
            }
		}
        return dialogDisplayed;
	}

	/**
	 * Every caller in this class passes NEVER_SHOW_RATING_AGAIN, the one value showRatingIfNeeded
	 * treats as a stop.
	 */
	public final void saveNeverShowRating(Context context, String flag) {
		((PBApplication) context.getApplicationContext()).getDatabaseManager().setSettingValue("NEVER_SHOW_RATING_AGAIN",flag);
	}

	/**
	 * Told true after the later or never answers of the Play prompt and after the never-rate
	 * button of the star dialog.
	 */
	public interface OnAppReviewListener {
		/**
		 *
		 * @param processResult アプリレビュー促進プロセスが完了したらtrueが渡される
		 */
		void onReviewResult(boolean processResult);
	}
}

/*
 * Decides when to show the account registration prompt and keeps the settings that drive it.
 * GetAccPopupFrequencyTask fetches the popup frequency in the background, stores it in the static
 * accountPopupFrequency and saves it to the settings database, or falls back to the saved value on
 * failure. showGuidance reads that static value together with a per-day date marker and the static
 * showCount counter, which it persists on every change. While the frequency is -1, only the first
 * prompt of a day can appear.
 */
package com.talbeza.android.sh_jumpstore.store.topscreen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.preference.AccountAuthActivity;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginGuidanceUtils {
    /**
     * Shared across all callers in the process; counts same-day showGuidance calls since the last
     * reset.
     */
    public static int showCount;
    /**
     * -1 means no frequency is known, which turns off the repeated same-day prompts.
     */
    public static int accountPopupFrequency = -1;

    /**
     * 保存済みのアカウント登録ダイアログ表示頻度を返す（未設定時は-1）
     */
    public static int getAccountPopupFrequency(Context context) {
        PBApplication papp = (PBApplication) context.getApplicationContext();
        String sAccountPopupFrequency = papp.getDatabaseManager().getSettingValue("ACCOUNT_POPUP_FREQUENCY");
        int result;

        // A missing value and one that doesn't parse as an integer both end up as -1.
        if (sAccountPopupFrequency != null) {
            try {
                result = Integer.valueOf(sAccountPopupFrequency);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //Frequency is default.
        result = -1;
        return result;
    }

    /**
     * Zeroes the in-memory counter and writes it out, so the stored count matches.
     */
    public static void resetShowCount(Context context) {
        showCount = 0;
        saveShowCount(context);
    }

    public static void saveShowCount(Context context) {
        PBApplication papp = (PBApplication) context.getApplicationContext();
        papp.getDatabaseManager().setSettingValue("ACC_POPUP_SHOW_COUNT", String.valueOf(showCount));
    }

    public static boolean showGuidance(final Context context) {
        // Relies on the clicked view's tag holding the dialog it belongs to, which it closes after
        // starting sign-in.
        View.OnClickListener signInClick = new View.OnClickListener() {
            public void onClick(View view) {
                Intent accountIntent = new Intent(context, AccountAuthActivity.class);
                accountIntent.putExtra("intentextra_start_scene",
                        "com-access-signin");
                context.startActivity(accountIntent);
                final AlertDialog ad = (AlertDialog) view.getTag();
                ad.dismiss();
            }
        };

        boolean show = false;
        // When offline, only an error message is shown, and the call returns false without
        // touching the counter or the date marker.
        if (MGConnectionManager.isNetworkOffline()) {
            MGDialogManager.showCancelableMessageDialog(context,
                    context.getString(R.string.shelf_msg_batch_download_network_not_work),
                    context.getString(R.string.reader_close), true, null);
            //エラーメッセージを表示しただけなので false を return。
        } else {
            // Day key in year, month and day digits; comparing it with the stored one finds the
            // first call of each calendar day.
            final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
            final PBApplication papp = (PBApplication) context.getApplicationContext();
            if (!today.equals(papp.getDatabaseManager().getSettingValue("DATE_SHOW_POPUP_REGISTER"))) {
                // ぜひアカウントを登録してください。 ダイアログをオープンさせる
                final AlertDialog ad = MGDialogManager.showRegisterDialog(context, signInClick);
                if (ad != null) {
                    // Today's marker is stored only once the dialog is dismissed; if
                    // showRegisterDialog returns null, no marker is written and the next call
                    // takes this path again.
                    ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            papp.getDatabaseManager().setSettingValue("DATE_SHOW_POPUP_REGISTER", today);
                            resetShowCount(context);
                        }
                    });
                }
                show = true;
            } else {
                if (accountPopupFrequency == -1) {
                    return show;
                }

                // Each same-day call counts up and is saved, and the prompt appears when the count
                // reaches the frequency. With frequency 3, calls give counts 1 and 2 with no
                // prompt, then 3 > 2 shows it and resets to 0. A frequency of 0 or 1 shows it on
                // every call.
                showCount++;
                saveShowCount(context);
                if (showCount > accountPopupFrequency - 1) {
                    // ぜひアカウントを登録してください。 ダイアログをオープンさせる
                    MGDialogManager.showRegisterDialog(context, signInClick);
                    resetShowCount(context);
                    show = true;
                }
            }
        }
        return show;
    }

    public static class GetAccPopupFrequencyTask extends AsyncTask<String, Void, Boolean> {

        public Context context;

        public GetAccPopupFrequencyTask(Context context) {
            this.context = context;
        }

        @Override
        public Boolean doInBackground(String... gURL) {
            //Request
            MGConnectionManager.MGResponse res = MGConnectionManager.sendRequest("https://shop.example/review_popup/popup_setting.json", null, false, true, -1, -1);
            // A null response is replaced by an empty one so the result-code check below can run
            // on it instead of dereferencing null.
            if (res == null) res = new MGConnectionManager.MGResponse();

            int ret = MGConnectionManager.getResultCode(res.resultCode);
            // Any non-zero code returns false after loading the last saved frequency, or -1 when
            // none was saved.
            if (ret != 0) {
                //Fall back to the saved frequency
                accountPopupFrequency = getAccountPopupFrequency(context);
                Log.w("PUBLIS", "LoginGuidanceUtils:getAppLaunchCountInfo() failed code = " + ret);
                return false;
            }

            //Parse
            byte[] body = res.body;

            JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(body)));
            Gson gson = new Gson();
            PBApplication papp = (PBApplication) context.getApplicationContext();
            try {
                // Fields missing from the JSON stay 0, so a response without
                // account_popup_frequency sets the frequency to 0, which shows the prompt on every
                // same-day call.
                LoginFrequencyResponse loginFrequencyResponse = gson.fromJson(reader, LoginFrequencyResponse.class);
                Log.w("PUBLIS", "LoginGuidanceUtils:account_popup_frequency = " + loginFrequencyResponse.getAccountPopupFrequency());
                Log.w("PUBLIS", "LoginGuidanceUtils:FREQUENCY_TIME_RATING = " + loginFrequencyResponse.getStoreReviewPopupFrequency());
                accountPopupFrequency = loginFrequencyResponse.getAccountPopupFrequency();
                // Saves both frequencies and the load time; the saved account frequency is what
                // getAccountPopupFrequency reads back after a later failure.
                papp.getDatabaseManager().setSettingValue("FREQUENCY_TIME_RATING", String.valueOf(loginFrequencyResponse.getStoreReviewPopupFrequency()));
                papp.getDatabaseManager().setSettingValue("ACCOUNT_POPUP_FREQUENCY", String.valueOf(loginFrequencyResponse.getAccountPopupFrequency()));
                papp.getDatabaseManager().setSettingValue("TIME_LOADED_SETTING_FILE", String.valueOf(System.currentTimeMillis()));
            } catch (Exception e) {
                e.printStackTrace();
                accountPopupFrequency = getAccountPopupFrequency(context);
            }
            return true;
        }
    }

    /**
     * Gson target for the settings JSON; the two keys map onto its two int fields.
     */
    private class LoginFrequencyResponse {
        @Expose
        @SerializedName("account_popup_frequency")
        public int accountPopupFrequency;

        @Expose
        @SerializedName("store_review_popup_frequency")
        public int storeReviewPopupFrequency;

        public int getAccountPopupFrequency(){
            return accountPopupFrequency;
        }
        public int getStoreReviewPopupFrequency(){
            return storeReviewPopupFrequency;
        }
    }
}

/*
 * Looks up migration info for the current account on a background thread and, when the result code
 * is 0 and the body parses to a non-empty URL, opens that URL in DefaultWebActivity. A failed
 * parse or an empty URL ends the run silently. Any non-zero result code is posted to the
 * main-thread handler instead, which shows a connection-error dialog when the context is an
 * Activity that is not finishing.
 */
package com.talbeza.android.sh_jumpstore.migration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.DefaultWebActivity;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

public class MigrationForOtherAappsManager {

    /** 移行ページ表示 */
    public static void launchMigrationWeb(final Context context) {
        // The request runs on a new thread so the caller returns at once; its UI work is either
        // startActivity or a post back through mainHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PBApplication application = (PBApplication)context.getApplicationContext();
                //リクエストに使うユーザーIDを取得する
                String userKey = application.getAccountManager().getAccount();
                //移行ページのURLをレスポンスから取得する
                MGConnectionManager.MGResponse response = MGConnectionManager.getMigrationInfo(userKey);
                // A null response is swapped for a new empty MGResponse so response.statusCode can
                // still be read, and getResultCode then decides the branch.
                if (response == null) {
                    response = new MGConnectionManager.MGResponse();
                }
                final int errorCode = MGConnectionManager.getResultCode(response.statusCode);
                if (errorCode == 0) {
                    //エラーなし
                    MigrationForGson migrationForGson = parseMigrationForGson(response.body);
                    // A null body or a body Gson cannot parse yields null here, and nothing is
                    // shown to the user.
                    if (migrationForGson == null) return;
                    String migrationWebUrl = migrationForGson.getUrl();
                    if (migrationWebUrl == null || migrationWebUrl.isEmpty()) {
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setClass(context, DefaultWebActivity.class);
                    intent.setData(Uri.parse(migrationWebUrl));
                    Bundle extra = new Bundle();
                    // These flags are put in a nested Bundle stored under the key "extra", not
                    // directly on the Intent.
                    extra.putBoolean("useExtInterface", true);
                    extra.putBoolean("fullscreen", true);
                    extra.putBoolean("withoutFooter", true);
                    intent.putExtra("extra", extra);
                    context.startActivity(intent);
                } else {
                    //エラー
                    //エラーダイアログ表示
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A dialog needs an Activity window, so when the caller passed a
                            // non-Activity context the error is dropped.
                            if (context instanceof Activity) {
                                showErrorDialog((Activity) context, errorCode);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Bound to the main looper when the class loads, so Runnables posted from the worker thread
     * run on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns null for null input, and also when Gson throws a syntax or I/O error; both errors
     * are only logged.
     */
    public static MigrationForGson parseMigrationForGson(byte[] responseData) {
        MigrationForGson result = null;
        if (responseData != null) {
            try {
                Gson gson = new Gson();
                ByteArrayInputStream bais = new ByteArrayInputStream(responseData);
                InputStreamReader reader = new InputStreamReader(bais);
                result = gson.fromJson(reader, MigrationForGson.class);
            } catch (JsonSyntaxException e) {
                Log.e("PUBLIS", "MigrationForOtherAappsManager:parseGetMigrationForGson:" + e.getMessage());
            } catch (JsonIOException e) {
                Log.e("PUBLIS", "MigrationForOtherAappsManager:parseGetMigrationForGson:" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * 通信エラーダイアログを表示する
     * 移行ページ取得用
     * @param activity ダイアログを表示するアクティビティ
     * @param errorCode エラーダイアログを表示するエラーコード
     */
    public static void showErrorDialog(Activity activity, int errorCode) {
        // A finishing Activity only logs a warning instead of showing the dialog.
        if (activity.isFinishing()) {
            Log.w("PUBLIS", "MigrationForOtherAappsManager:showErrorDialog() Activity is finishing.");
        } else {
            /* 通信エラーダイアログ追加 */
            String title = activity.getString(R.string.connect_error_msg);
            String ok = activity.getString(R.string.MGV_DLG_LABEL_OK);
            MGDialogManager.showMessageDialog(activity, title, ok, null);
        }
    }
}

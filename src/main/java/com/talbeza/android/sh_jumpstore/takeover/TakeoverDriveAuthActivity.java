/*
 * Asks the user whether to save takeover data to a drive, then passes the answer to
 * TakeoverManager. onCreate takes the manager from PBApplication, and the drive-auth Intent and
 * takeover code from the launching Intent; it finishes early if either the manager or the
 * drive-auth Intent is missing. "No" marks the save as refused and reports false at once. "Yes"
 * clears the refusal and launches the drive-auth Intent with request code 1, and onActivityResult
 * reports its outcome. The back key is disabled, so the activity closes only through one of these
 * paths.
 */
package com.talbeza.android.sh_jumpstore.takeover;

import app.common.util.log.LogHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.TakeoverManager;

/**
 * ドライブ保存確認画面のActivity.<br>
 */
public class TakeoverDriveAuthActivity extends CustomActivity {

    /**
     * Static accessors that the anonymous click listeners use to reach the instance fields.
     */
    static public TakeoverManager getTakeoverManager(TakeoverDriveAuthActivity self) {
        return self.takeoverManager;
    }
    static public String getTakeoverCode(TakeoverDriveAuthActivity self) {
        return self.takeoverCode;
    }
    static public Intent getDriveAuthIntent(TakeoverDriveAuthActivity self) {
        return self.driveAuthIntent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Request code 1 matches the startActivityForResult call in the "yes" handler; any result
        // other than RESULT_OK, including cancel, reports false, and the activity closes either
        // way.
        case 1:
            if (resultCode == Activity.RESULT_OK) {
                takeoverManager.notifyAllowedSaveDrive(true, takeoverCode);
            } else {
                takeoverManager.notifyAllowedSaveDrive(false, takeoverCode);
            }
            finish(); // Activityの終了
            break;
        default:
            // 期待していないRequestCode。never be here.
            LogHelper.logWithValue("TakeoverDriveAuthActivity::onActivityResult non supported request code : ", requestCode, "PUBLIS");
            break;
        }
    }

    /**
     * Filled in by onCreate; they stay null when onCreate exits early.
     */
    public TakeoverManager takeoverManager = null;
    public Intent driveAuthIntent = null;
    public String takeoverCode = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.takeover_drive_auth_activity);

        PBApplication application = (PBApplication)getApplication();
        takeoverManager = application.getTakeoverManager();
        // The early exits call finish without notifyAllowedSaveDrive, so TakeoverManager gets no
        // answer from this screen.
        if (takeoverManager==null) {
            Log.e("PUBLIS", "TakeoverDriveAuthActivity::onCreate TakeoverManager is null");
            finish(); // Activityの終了
            return;
        }

        // Intentからドライブ認証用Intentと引継ぎコードを取り出す。
        Intent intent = getIntent();
        if (intent==null) {
            Log.e("PUBLIS", "TakeoverDriveAuthActivity::onCreate intent is null");
            finish(); // Activityの終了
            return;
        }

        Parcelable parcelable = intent.getParcelableExtra("KEY_DRIVE_AUTH_INTENT");
        // The instanceof check also rejects null; an extra of any other Parcelable type is refused
        // the same way.
        if (parcelable==null || !(parcelable instanceof Intent)) {
            Log.e("PUBLIS", "TakeoverDriveAuthActivity::onCreate intent to show drive-auth is not set");
            finish(); // Activityの終了
            return;
        }
        driveAuthIntent = (Intent)parcelable;
        // The takeover code is not checked and may be null; it is passed to notifyAllowedSaveDrive
        // as is.
        takeoverCode = intent.getStringExtra("KEY_TAKEOVER_CODE");

        findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refusal flag is set before the result is reported.
                getTakeoverManager(TakeoverDriveAuthActivity.this).setRefusedSaveDrive(true);
                getTakeoverManager(TakeoverDriveAuthActivity.this).notifyAllowedSaveDrive(false, getTakeoverCode(TakeoverDriveAuthActivity.this));
                TakeoverDriveAuthActivity.this.finish();
            }
        });

        findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 先ほどの結果をクリア
                getTakeoverManager(TakeoverDriveAuthActivity.this).setRefusedSaveDrive(false);
                // The activity is not finished here; it stays open until onActivityResult receives
                // the drive-auth result.
                TakeoverDriveAuthActivity.this.startActivityForResult(getDriveAuthIntent(TakeoverDriveAuthActivity.this), 1);
            }
        });
    }

    // 戻るキーは無効
    @Override
    public void onBackPressed() {
    }

}

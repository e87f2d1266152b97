package com.talbeza.android.sh_jumpstore.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.takeover.model.TakeoverInfoData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Takeover through Google Drive: the sign-in service refuses, so the Drive path reports it. */
@RunWith(RobolectricTestRunner.class)
public class TakeoverDriveTest {

    @Test
    public void driveListIsRefusedWhenSignInRefuses() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
        TakeoverManager manager = app.getTakeoverManager();
        manager.setAccountName("reader@example.com");

        final Object[] result = new Object[2];
        manager.loadTakeoverList(new TakeoverManager.GetTakeoverListListener() {
            @Override
            public void onTakeoverListLoaded(TakeoverManager.LoadTakeoverInfoResult r, List<TakeoverInfoData> list) {
                result[0] = r;
                result[1] = list;
            }
        });
        for (int i = 0; i < 200 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(TakeoverManager.LoadTakeoverInfoResult.FAIL_TO_LOAD_DRIVE, result[0]);
        assertNull(result[1]);
    }
}

/*
 * Checks the permission flow in PermissionUtils. Requesting a permission the app lacks starts
 * PermissionActivity with the permission id. A grant result on that screen calls the caller's
 * onGranted exactly once and finishes the screen. Once the permission is granted in the shadow
 * application, a new request calls onGranted at once without starting any activity.
 */
package com.talbeza.android.sh_jumpstore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.talbeza.android.sh_jumpstore.permission.PermissionActivity;
import com.talbeza.android.sh_jumpstore.permission.PermissionConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A missing permission leads to the permission screen, whose answer reaches the caller once. */
@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    @Test
    public void missingPermissionOpensPermissionScreenAndGrantReachesCaller() {
        // A plain Activity is enough as the caller; only its started intents and application are
        // inspected.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // A counter in an array, so the anonymous listeners can increment it.
        final int[] granted = {0};
        PermissionUtils.requestPermission(caller, PermissionConfig.permissionDeviceId, new PermissionUtils.CheckPermissionListener() {
            @Override
            public void onGranted() {
                granted[0]++;
            }

            @Override
            public void cancel() {
            }
        });
        // Robolectric does not grant READ_PHONE_STATE by default, so the request must have started
        // an activity.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), intent.getComponent().getClassName());
        // A default of -1 makes the assertion fail when the extra is absent.
        assertEquals(PermissionConfig.permissionDeviceId, intent.getIntExtra("KEY_PERMISSION_INFO_ID", -1));

        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        // Simulates the system granting the permission, with request code 1.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Exactly one call shows the grant reached the caller once.
        assertEquals(1, granted[0]);
        assertTrue(screen.isFinishing());

        // Once granted, a request answers at once without the screen.
        // The screen's own system permission request is still queued; it is not the caller's.
        shadowOf(caller).clearNextStartedActivities();
        // The check now finds the permission granted.
        shadowOf(caller.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PermissionUtils.requestPermission(caller, PermissionConfig.permissionDeviceId, new PermissionUtils.CheckPermissionListener() {
            @Override
            public void onGranted() {
                granted[0]++;
            }

            @Override
            public void cancel() {
            }
        });
        // The count rises within requestPermission itself, with no screen involved.
        assertEquals(2, granted[0]);
        // No activity may have been started for the second request.
        assertEquals(null, shadowOf(caller).getNextStartedActivity());
    }
}

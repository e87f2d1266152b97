/*
 * Tells whether the app runs as the device's primary user by checking the serial number of the
 * current process's user.
 */
package com.talbeza.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;

public final class MultipleUsersUtils {

    @SuppressLint("NewApi")
    public static boolean isPrimaryUser(Context context) {
        UserManager um;
        Long userSerialNumber;
        int sdkInt = Build.VERSION.SDK_INT;
        um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        userSerialNumber = um.getSerialNumberForUser(android.os.Process.myUserHandle());
        // Serial number 0 is treated as the primary user.
        return (userSerialNumber == 0);
    }
}

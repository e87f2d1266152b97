package com.google.android.gms.auth;

import android.content.Context;

/**
 * Stand-in for Google Play services' sign-in (play-services-auth is not served here and the
 * sign-in service is not rebuilt). Every token request is refused, so GoogleAccountCredential
 * (google-api-client-android) reports a GoogleAuthIOException and Drive calls fail.
 */
public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /** Refuses: there is no sign-in service. */
    public static String getToken(Context context, String accountName, String scope)
            throws java.io.IOException, GoogleAuthException {
        throw new GoogleAuthException("Google sign-in is not available");
    }

    /** Nothing was handed out, so there is nothing to invalidate. */
    public static void invalidateToken(Context context, String token) {
    }
}

package com.google.android.gms.auth;

/**
 * Stand-in for play-services-auth's GoogleAuthException (see GoogleAuthUtil).
 */
public class GoogleAuthException extends Exception {
    public GoogleAuthException() {
    }

    public GoogleAuthException(String message) {
        super(message);
    }
}

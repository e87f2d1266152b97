/*
 * Static wrappers that return null for null input and otherwise call one of three native
 * byte-array routines between MGNativeManager.acquire and release. All of them are static
 * synchronized, so they share the class lock and only one runs at a time. Because release sits in
 * a finally block, it runs even if the native call throws.
 */
package com.talbeza.android.sh_jumpstore.common;

import androidx.annotation.Nullable;

public class NativeMethods {
    @Nullable
    public static synchronized byte[] decryptRC4(@Nullable final byte[] encryptedText, @Nullable final byte[] key){
        // Both arguments must be non-null; otherwise null is returned without acquiring the native
        // manager.
        if (encryptedText != null && key != null){
            //Decrypt実行
            try {
                MGNativeManager.acquire();
                return nativeRC4Decrypt(encryptedText, key);
            }finally {
                MGNativeManager.release();
            }
        }
        return null;
    }
    @Nullable
    public static synchronized byte[] signSHA1(@Nullable final byte[] date) {
        if (date == null) return null;

        try {
            MGNativeManager.acquire();
            return nativeSHA1Sign(date);
        }finally {
            MGNativeManager.release();
        }
    }
    @Nullable
    public static synchronized byte[] decodeBase64(@Nullable final byte[] org){
        if(org == null){
            return null;
        }
        try{
            MGNativeManager.acquire();
            return nativeBase64Decode(org);
        }finally {
            MGNativeManager.release();
        }
    }

    public static native byte[] nativeBase64Decode(byte[] org);

    public static native byte[] nativeRC4Decrypt(byte[] encryptedText, byte[] key);

    public static native byte[] nativeSHA1Sign(byte[] date);
}

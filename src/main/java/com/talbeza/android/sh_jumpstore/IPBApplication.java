/*
 * Declares lifecycle hooks, a settable ready flag, and a pending id stored then consumed.
 */
package com.talbeza.android.sh_jumpstore;

public interface IPBApplication extends PBContext {

    void clearReady();

    void onCreate();

    void onTerminate();

    boolean isReady();

    void setPendingId(String id);

    void setReady();

    String consumePendingId();
}

package com.talbeza.android.sh_jumpstore;

/**
 * Application-level contract added on top of PBContext.
 */
public interface IPBApplication extends PBContext {

    void initialize();

    void onCreate();

    void onTerminate();

    boolean isDebugMode();

    void setBaseUrl(String shelfUrl);

    void clearCache();

    String getUserAgent();
}

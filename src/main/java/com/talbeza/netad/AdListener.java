package com.talbeza.netad;

/**
 * Callback contract between AdView and NetAdRestClient for request scheduling and results.
 */
public interface AdListener {
    /**
     * This is an internal method.
     */
    public int getRefreshInterval();

    /**
     * This is an internal method.
     */
    public void onAdFinished(Ad ad);

    /**
     * This is an internal method.
     */
    public void onAdReceived(Ad ad);
    /**
     * This is an internal method.
     *
     * @return true if a new ad was requested
     */
    boolean requestAd();
}

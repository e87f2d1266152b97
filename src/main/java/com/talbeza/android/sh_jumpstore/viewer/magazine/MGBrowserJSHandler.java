/*
 * Stores the MGBrowser passed to its constructor in the browser field.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

public class MGBrowserJSHandler {
    public MGBrowser browser;
    
    public MGBrowserJSHandler(MGBrowser pBrowser) {
        this.browser = pBrowser;
    }
}

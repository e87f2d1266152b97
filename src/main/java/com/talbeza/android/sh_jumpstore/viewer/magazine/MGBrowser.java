/*
 * Empty marker interface shared by the browser activities and held by MGBrowserJSHandler.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

public interface MGBrowser {
}

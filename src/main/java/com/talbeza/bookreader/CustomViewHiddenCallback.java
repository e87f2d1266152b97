/*
 * Handed to onShowCustomView; calling onCustomViewHidden reports the custom view was hidden.
 */
package com.talbeza.bookreader;

public interface CustomViewHiddenCallback {
    void onCustomViewHidden();
}

package com.talbeza.android.sh_jumpstore.preference;

import android.content.Context;

public class CustomPreferenceManager {

    public CustomPreferenceManager(Context context) {
    }

    /**
     * Nothing is stored here. Every call returns -1.
     */
    public int setValue(int tag, Object value) {
        int status = -1;
        return status;
    }

    /**
     * Always returns null.
     */
    public Object getValue(int tag) {
        Object object = null;
        return object;
    }

    public void clear() {
    }

    /**
     * Nothing is stored here, so there is nothing to write.
     */
    public void save() {
    }

}

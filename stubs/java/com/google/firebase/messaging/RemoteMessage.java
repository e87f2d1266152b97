package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for a Firebase push message (see FirebaseMessaging): its data and collapse key. */
public class RemoteMessage {
    private final Map<String, String> data;
    private final String collapseKey;

    RemoteMessage(Map<String, String> data, String collapseKey) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
        this.collapseKey = collapseKey;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    /** Builds a message, as a sender's payload would arrive. */
    public static class Builder {
        private final Map<String, String> data = new HashMap<>();
        private String collapseKey;

        /**
         * Ignores the recipient; the library keeps it as the message's destination and rejects an
         * empty one.
         */
        public Builder(String to) {
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setCollapseKey(String collapseKey) {
            this.collapseKey = collapseKey;
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(data, collapseKey);
        }
    }
}

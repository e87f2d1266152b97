/*
 * Holds a maintenance notice parsed from JSON; with no @SerializedName on any field, the field
 * names themselves are the keys.
 */
package com.talbeza.android.sh_jumpstore.common.connect.gson;

public class MaintenanceInfoForGson {
    public Info             info;
    public Maintenance      maintenance;

    public static class Info {

        public String _comment;
    }

    public static class Maintenance {

        public String _comment;
        public String message;
        public String title;
    }
}

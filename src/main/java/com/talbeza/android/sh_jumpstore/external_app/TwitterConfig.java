/*
 * Fixed list of candidate apps for the twitter picker. Each pair gives a query type and a package
 * name, and SelectExternalAppActivity reads them in this order, so rows appear in this order.
 */
package com.talbeza.android.sh_jumpstore.external_app;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class TwitterConfig {
    public static final List<Pair<ExternalAppUtils.AppType, String>> apps;

    static {
        apps = new ArrayList<Pair<ExternalAppUtils.AppType, String>>();
        apps.add(new Pair<ExternalAppUtils.AppType, String>(ExternalAppUtils.AppType.TWITTER, "com.twitter.android"));
        apps.add(new Pair<ExternalAppUtils.AppType, String>(ExternalAppUtils.AppType.TWITTER, "jp.r246.twicca"));
    }
}

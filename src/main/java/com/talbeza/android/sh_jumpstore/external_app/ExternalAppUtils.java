/*
 * Helpers that look up activities through PackageManager and start them with explicit components.
 * createAppData turns a query result into an AppData record, and shareToApp later uses that
 * record's package and activity names to build an explicit ACTION_SEND intent. openAppOrMarket
 * chains these steps: it queries a package's ACTION_MAIN activities and shares to the first one,
 * or falls back to a Play Store details link. startSelectExternalAppActivity hands work to
 * SelectExternalAppActivity through intent extras.
 */
package com.talbeza.android.sh_jumpstore.external_app;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

import java.util.List;

public class ExternalAppUtils {
    /**
     * Holds one resolved activity: packageName and activityName are what shareToApp needs for an
     * explicit ComponentName, while label and icon feed the picker rows.
     */
    public static final class AppData {
        public final String label;
        public final Drawable icon;
        public final String packageName;
        public final String activityName;

        public AppData(String label, Drawable icon, String packageName, String activityName, AppType appType) {
            this.label = label;
            this.icon = icon;
            this.packageName = packageName;
            this.activityName = activityName;
        }

        public String getActivityName() {
            return activityName;
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getLabel() {
            return label;
        }

        public String getPackageName() {
            return packageName;
        }
    }

    /**
     * Tags the source of a picker entry; openAppOrMarket uses NONE for entries not tied to a
     * sharing service.
     */
    public enum AppType {
        TWITTER,
        FACEBOOK,
        LINE,
        MAILER,
        NONE;

        @Override
        public String toString() {
            return this.name();
        }
    }

    /**
     * Narrows an implicit intent to one package. The first queried activity whose package name
     * starts with packageName wins, and the intent is rewritten in place to target it; for
     * example, the prefix com.twitter matches com.twitter.android. Returns false, with the intent
     * unchanged, when the query is empty or nothing matches.
     */
    public static boolean resolveActivityInPackage(PackageManager packageManager, Intent intent, String packageName, int flags) {
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, flags);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if (resolveInfo.activityInfo.packageName.startsWith(packageName)) {
                intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                return true;
            }
        }
        return false;
    }

    // Launches the installed app; otherwise opens its store page.
    public static void openAppOrMarket(Context context, String packageName, String url) {
        PackageManager packageManager = context.getPackageManager();
        Intent queryIntent = new Intent();
        queryIntent.setPackage(packageName);
        queryIntent.setAction(Intent.ACTION_MAIN);
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(queryIntent, 0);
        // An empty result means no ACTION_MAIN activity exists in that package, so the market link
        // is tried instead.
        if (resolveInfos == null || resolveInfos.isEmpty() == true) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(new StringBuilder().append("market://details?id=").append(packageName).toString()));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Intent findIntent = new Intent();
                findIntent.setPackage("com.android.vending");
                findIntent.setAction(Intent.ACTION_MAIN);
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(findIntent, 0);
                if (list != null && list.isEmpty() == false) return;
                MGDialogManager.showCancelableMessageDialog(context,
                        context.getString(R.string.invalidation_google_play),
                        context.getString(R.string.browse_ok), true, null);
            }
        } else {
            // The first resolved activity is started through shareToApp, with no text and with url
            // as the intent data.
            shareToApp(context, createAppData(context, resolveInfos.get(0), AppType.NONE), null, url);
        }
    }

    public static void openAppDetailsSettings(Context context) {
        // The package: URI built from this app's own package name opens its details screen in
        // system settings.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse(
                        new StringBuilder("package:")
                        .append(context.getPackageName())
                        .toString()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sends text/plain to exactly the component named by appData, leaving out text or uri when
     * either is null. setFlags replaces any earlier flags with NEW_TASK alone. If the component
     * cannot be found, the exception is logged and the user sees nothing.
     */
    public static void shareToApp(Context context, AppData appData, String text, String uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (uri != null) {
            intent.setData(Uri.parse(uri));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(appData.getPackageName(), appData.getActivityName()));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Target goes in the TARGET extra, which SelectExternalAppActivity compares against "twitter".
     * Returns false only when starting the activity throws one of the three caught errors.
     */
    public static boolean startSelectExternalAppActivity(Context context, String message, String target) {
        Intent intent = new Intent();
        intent.setClass(context, SelectExternalAppActivity.class);
        intent.putExtra("TARGET", target);
        if (message != null) {
            intent.putExtra("message", message);
        }
        try {
            context.startActivity(intent);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Loads the visible label and icon through PackageManager and copies the activity's package
     * and class names, so the entry can be launched explicitly later.
     */
    public static AppData createAppData(Context context, ResolveInfo resolveInfo, AppType type) {
        PackageManager packageManager = context.getPackageManager();
        Drawable icon = resolveInfo.activityInfo.loadIcon(packageManager);
        return new AppData(resolveInfo.loadLabel(packageManager).toString(),
                icon,
                resolveInfo.activityInfo.packageName,
                resolveInfo.activityInfo.name,
                type);
    }
}

/*
 * Shows a one-shot dialog that lists installed apps able to receive a share, and finishes as soon
 * as that dialog closes. onCreate reads the TARGET extra. For "twitter" it walks
 * TwitterConfig.apps, queries PackageManager once per entry and collects AppData into appList,
 * which AppListAdapter renders. A tap passes the chosen entry to an AppListDialogListener that
 * calls ExternalAppUtils.shareToApp and then dismisses the dialog. FinishOnDismissListener ends
 * the activity on that dismissal and on any other, and any other TARGET value finishes the
 * activity at once.
 */
package com.talbeza.android.sh_jumpstore.external_app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.android.util.WindowUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectExternalAppActivity extends CustomActivity {
    /**
     * Backing list for the adapter, filled during onCreate before the adapter is built.
     */
    public ArrayList<ExternalAppUtils.AppData> appList = new ArrayList<ExternalAppUtils.AppData>();
    /**
     * Dialog shown by this activity; it stays null until onCreate stores one.
     */
    public Dialog dialog;

    /**
     * Renders each AppData as an icon-and-label row from the given layout, which must contain
     * app_list_icon and app_list_name.
     */
    private static class AppListAdapter extends ArrayAdapter<ExternalAppUtils.AppData> {
        public final ArrayList<ExternalAppUtils.AppData> items;
        public final int layoutResId;
        public final LayoutInflater inflater;

        public AppListAdapter(Context context, int textViewResourceId, List<ExternalAppUtils.AppData> objects) {
            super(context, textViewResourceId, objects);
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            layoutResId = textViewResourceId;
            // The cast requires an ArrayList; the only caller passes appList.
            items = (ArrayList<ExternalAppUtils.AppData>) objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are recycled, so a view is inflated only when no old one is offered.
            if (view == null) {
                view = inflater.inflate(layoutResId, null);
            }
            ImageView imageView = (ImageView) view.findViewById(R.id.app_list_icon);
            TextView textView = (TextView) view.findViewById(R.id.app_list_name);
            ExternalAppUtils.AppData appData = items.get(position);
            if (appData.getIcon() != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(appData.getIcon());
            } else {
                // A recycled row must have its icon hidden explicitly, or an earlier app's icon
                // would stay visible.
                imageView.setVisibility(View.GONE);
            }
            textView.setText(appData.getLabel());
            return view;
        }
    }

    /**
     * Called with the tapped row's data before the dialog is dismissed.
     */
    interface AppListDialogListener {
        void onAppSelected(ExternalAppUtils.AppData appData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String target = getIntent().getStringExtra("TARGET");
        if (target.equals("twitter")) {
            List<Pair<ExternalAppUtils.AppType, String>> targetList = TwitterConfig.apps;
            WindowUtil.setFullScreen(getWindow(), true);
            // Every selection shares the detail_twitter_hash_comment string as EXTRA_TEXT, with no
            // data URI.
            AppListDialogListener listener = new AppListDialogListener() {
                @Override
                public void onAppSelected(ExternalAppUtils.AppData appData) {
                    String message = getResources().getString(R.string.detail_twitter_hash_comment);
                    ExternalAppUtils.shareToApp(SelectExternalAppActivity.this, appData, message, null);
                }
            };
            // On a new instance the field is still null, so the dialog is built; a dialog that is
            // already showing is not replaced.
            Dialog currentDialog = dialog;
            if (currentDialog == null || currentDialog.isShowing() == false) {
                if (targetList.isEmpty() == false) {
                    String title = "";
                    PackageManager packageManager = getPackageManager();
                    for (Pair<ExternalAppUtils.AppType, String> object : targetList) {
                        // Each AppType uses its own query; the pair's package restricts the query
                        // in every case except MAILER.
                        switch (object.first) {
                            // Only the first ACTION_SEND text/plain activity in that package is
                            // taken, so each config entry adds at most one row.
                            case TWITTER:
                                Intent intent = new Intent();
                                intent.setPackage(object.second);
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                List<ResolveInfo> twitterList = packageManager.queryIntentActivities(intent, 0);
                                if (twitterList != null && twitterList.isEmpty() == false) {
                                    appList.add(ExternalAppUtils.createAppData(this, twitterList.get(0), ExternalAppUtils.AppType.TWITTER));
                                }
                                break;
                            // This entry is matched by any ACTION_MAIN activity in the package
                            // rather than by a send handler.
                            case FACEBOOK:
                                Intent facebookIntent = new Intent();
                                facebookIntent.setPackage(object.second);
                                facebookIntent.setAction(Intent.ACTION_MAIN);
                                List<ResolveInfo> facebookList = packageManager.queryIntentActivities(facebookIntent, 0);
                                if (facebookList != null && facebookList.isEmpty() == false) {
                                    appList.add(ExternalAppUtils.createAppData(this, facebookList.get(0), ExternalAppUtils.AppType.FACEBOOK));
                                }
                                break;
                            case LINE:
                                Intent lineIntent = new Intent();
                                lineIntent.setPackage(object.second);
                                lineIntent.setAction(Intent.ACTION_SEND);
                                lineIntent.setType("text/plain");
                                List<ResolveInfo> lineList = packageManager.queryIntentActivities(lineIntent, 0);
                                if (lineList != null && lineList.isEmpty() == false) {
                                    appList.add(ExternalAppUtils.createAppData(this, lineList.get(0), ExternalAppUtils.AppType.LINE));
                                }
                                break;
                            // MAILER ignores the pair's package and adds every app that handles
                            // mailto:, so one entry can add several rows.
                            case MAILER:
                                List<ResolveInfo> mailerList = packageManager.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0);
                                if (mailerList == null) break;
                                for (ResolveInfo appInfo : mailerList) {
                                    appList.add(ExternalAppUtils.createAppData(this, appInfo, ExternalAppUtils.AppType.MAILER));
                                }
                                break;
                            default:
                                Log.e("PUBLIS", "SelectExternalAppActivity:illegal app type");
                        }
                    }
                    // With TwitterConfig's two entries: if only one package has a send activity,
                    // appList holds one row and the select-app title is used. If neither has one,
                    // the empty list is still shown, under the no-client title.
                    if (appList.size() > 0) {
                        title = getResources().getString(R.string.detail_select_app_dlg_title);
                    } else {
                        title = getResources().getString(R.string.detail_no_client);
                    }
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.app_list_dialog,
                            (ViewGroup) findViewById(R.id.app_list_dialog_root));
                    ListView listView = (ListView) viewGroup.findViewById(R.id.app_list_view);
                    listView.setAdapter(new AppListAdapter(this, R.layout.app_list_item, appList));
                    AlertDialog.Builder b = new AlertDialog.Builder(this);
                    b.setTitle(title);
                    b.setView(viewGroup);
                    Dialog dialog = b.create();
                    // The click listener needs the dialog in order to dismiss it, so it is
                    // attached after create().
                    listView.setOnItemClickListener(new AppItemClickListener(this, listener, dialog));
                    // Any dismissal, whether from a row tap or a cancel, finishes this activity.
                    dialog.setOnDismissListener(new FinishOnDismissListener(this));
                    dialog.show();
                    MGDialogManager.registerDialogContext(dialog, this);
                    // Stored so that the guard above sees a dialog that is already showing.
                    this.dialog = dialog;
                }
            }
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate.
        ViewerUtil.sendRestartRenderingBroadcast(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Order matters here: onAppSelected starts the share intent before dismiss(). Dismissing
     * triggers FinishOnDismissListener, which finishes the activity.
     */
    public static class AppItemClickListener implements AdapterView.OnItemClickListener {
        public final SelectExternalAppActivity.AppListDialogListener listener;
        public final Dialog dialog;

        public AppItemClickListener(SelectExternalAppActivity activity,
                SelectExternalAppActivity.AppListDialogListener listener, Dialog dialog) {
            this.listener = listener;
            this.dialog = dialog;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListView listView = (ListView) parent;
            // getItemAtPosition returns the AppData that the adapter holds at that position.
            ExternalAppUtils.AppData appData = (ExternalAppUtils.AppData) listView.getItemAtPosition(position);
            listener.onAppSelected(appData);
            dialog.dismiss();
        }
    }

    public static class FinishOnDismissListener implements DialogInterface.OnDismissListener {
        public final SelectExternalAppActivity activity;

        public FinishOnDismissListener(SelectExternalAppActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            activity.finish();
        }
    }
}

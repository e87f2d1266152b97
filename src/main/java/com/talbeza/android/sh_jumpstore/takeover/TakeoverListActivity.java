/*
 * Shows the account takeover codes loaded through TakeoverManager and hands the one the user taps
 * back to the caller as the "takeoverCode" extra with RESULT_OK. onCreate builds the views with
 * the progress bar showing, then loads at once, or first waits for a network-connection
 * notification while authentication is in progress. The load listener hides the progress bar and
 * either passes the list to showTakeoverList or opens an error dialog. showTakeoverList drops this
 * device's own entry and sorts the rest newest first. Every dialog path ends the activity, either
 * directly or, for a missing permission, on the next onResume after the app settings screen.
 */
package com.talbeza.android.sh_jumpstore.takeover;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.common.TakeoverManager;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.external_app.ExternalAppUtils;
import com.talbeza.android.sh_jumpstore.takeover.model.TakeoverInfoData;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * アカウント引き継ぎコードの一覧を表示するクラスです。<br/>
 */
public class TakeoverListActivity extends CustomActivity {
    public TakeoverManager takeoverManager = null;
    public NetworkConnection networkConnection = null;
    public ListView listView = null;
    public CustomProgressBarLayout progressLayout;
    public TakeoverListAdapter adapter = null;
    public AlertDialog dialog = null;

    /**
     * Holds the filtered and sorted list that showTakeoverList gives the adapter, so a clicked row
     * position indexes the same entry.
     */
    public List<TakeoverInfoData> takeoverList;

    /**
     * Set when the permission dialog opens app settings; onResume checks it so the activity closes
     * once the user returns.
     */
    public boolean finishOnResume = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with tearDownActivity in onPause, which runs only while the activity is
        // finishing.
        ActivitySettingUtils.setUpActivity(this);
        PBApplication pbApplication = (PBApplication)getApplication();
        takeoverManager = pbApplication.getTakeoverManager();
        networkConnection = pbApplication.getNetworkConnection();

        setContentView(R.layout.takeover_code_view);
        listView = (ListView) findViewById(R.id.takeover_code_list);
        adapter = new TakeoverListAdapter(this, R.layout.takeover_code_listitem);
        progressLayout = (CustomProgressBarLayout) findViewById(R.id.takeover_progress);

        /**
         * リストをクリックした時のイベントリスナ
         */
        AdapterView.OnItemClickListener itemClickListener = new ListView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reuses the launching intent as the result, so its existing extras are returned
                // along with the chosen code.
                Intent intent = getIntent();
                intent.putExtra("takeoverCode", takeoverList.get(position).getName());
                setResult(RESULT_OK, intent);
                finish();
            }
        };

        listView.setOnItemClickListener(itemClickListener);

        // プログレスバーの状態の初期化
        progressLayout.setVisibility(View.VISIBLE);
        // The list stays hidden until a successful load makes it visible; on errors only the
        // dialog is shown.
        listView.setVisibility(View.GONE);

        // While authentication is running, loading waits for its network notification instead of
        // starting now.
        if(networkConnection.isAuthInProgress()){
            /* ネットワーク接続状態の通知を受けてから一覧を読み込む。 */
            networkConnection.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    if(data != null && data instanceof ObserverNotificationInfo){
                        ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) data;
                        // ネットワーク接続に係るイベントのみのnotificationを受け取れるようにする。
                        if(notificationInfo.observerType !=
                                ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER){
                            // Other notification types are ignored and the observer stays
                            // registered for the next one.
                            return;
                        }
                        // Removing itself first makes this observer one-shot, so the list loads
                        // once per notification sequence.
                        networkConnection.deleteObserver(this);
                        reloadTakeoverList();
                    }
                }
            });
        } else {
            loadTakeoverList();
        }
    }

    public final void loadTakeoverList() {
        takeoverManager.loadTakeoverList(new TakeoverListLoadListener(this));
    }

    private void reloadTakeoverList() {
        takeoverManager.loadTakeoverList(new TakeoverListLoadListener(this));
    }

    @Override
    public void finishActivity() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Teardown only happens on a real finish, not when another screen merely covers this one.
        if (isFinishing()) {
            ActivitySettingUtils.tearDownActivity(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (finishOnResume) {
            // The flag is cleared before finishing so a later resume cannot trigger it again.
            finishOnResume = false;
            finish();
        }
    }

    public final void showTakeoverList(List<TakeoverInfoData> takeoverList) {
        if (takeoverList != null && !takeoverList.isEmpty()) {
            TakeoverInfoData taInfo = takeoverManager.createDeviceInfoData();
            for (Iterator<TakeoverInfoData> iterator = takeoverList.iterator(); iterator.hasNext();) {
                // isSameTakeover matches this device's own entry, and break stops after the first
                // match. For example, a list whose only entry is this device becomes empty and
                // leads to the "no code" dialog below.
                if (iterator.next().isSameTakeover(taInfo)) {
                    // Removing through the iterator avoids a ConcurrentModificationException
                    // during the loop.
                    iterator.remove();
                    break;
                }
            }
            if (takeoverList.isEmpty()) {
                showErrorDialog(getString(R.string.takeover_list_no_code), null);
            } else {
                // Sorts by date, newest first, with undated entries last. For an earlier entry A,
                // a later entry B and an undated C, the order becomes B, A, C.
                Collections.sort(takeoverList, new Comparator<TakeoverInfoData>() {
                    @Override
                    public int compare(TakeoverInfoData a, TakeoverInfoData b) {
                        Date aDate = a.getDate();
                        Date bDate = b.getDate();
                        if (aDate == null && bDate == null) {
                            return 0;
                        }
                        if (aDate == null) {
                            return 1;
                        }
                        if (bDate == null) {
                            return -1;
                        }
                        // Negating the natural Date order puts later dates first.
                        return aDate.compareTo(bDate) * (-1);
                    }
                });

                this.takeoverList = takeoverList;

                listView.setVisibility(View.VISIBLE);

                adapter.setItems(takeoverList);
                // The items are set before the adapter is attached, so the list shows its full
                // content immediately.
                listView.setAdapter(adapter);
            }
        } else {
            showErrorDialog(getString(R.string.takeover_list_no_code), null);
        }
    }

    private void showErrorMessage(String message) {
        showErrorDialog(message, null);
    }

    private void showErrorWithResult(String message, final TakeoverManager.LoadTakeoverInfoResult result) {
        // エラーダイアログの表示
        showErrorDialog(message, result);
    }

    private class TakeoverListLoadListener implements TakeoverManager.GetTakeoverListListener {

        private final TakeoverListActivity activity;

        public TakeoverListLoadListener(TakeoverListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onTakeoverListLoaded(TakeoverManager.LoadTakeoverInfoResult result, List<TakeoverInfoData> takeoverInfos) {
            // A load that finishes after the activity has started closing is ignored, so views and
            // dialogs are not touched.
            if (activity.isFinishing()) {
                return;
            }
            // The spinner is hidden for every result, success or error.
            progressLayout.setVisibility(View.GONE);

            switch (result) {
                case SUCCESS:
                    showTakeoverList(takeoverInfos);
                    break;
                case NOT_HAS_SELF_PERMISSION:
                    // Only this case passes the result on, which makes the dialog's OK open app
                    // settings; the others pass null so OK simply finishes.
                    showErrorWithResult(getString(R.string.setting_takeover_error_not_has_permission), result);
                    break;
                case FAIL_TO_GET_ACCOUNT:
                    showErrorMessage(getString(R.string.setting_takeover_error_no_google_account));
                    break;
                case NETWORK_OFFLINE:
                    showErrorMessage(getString(R.string.setting_takeover_error_network_offline));
                    break;
                default:
                    showErrorMessage(getString(R.string.takeover_list_fail_get_get_code));
                    break;
            }
        }
    }

    public final void showErrorDialog(String message, final TakeoverManager.LoadTakeoverInfoResult result) {
        // Only one dialog can exist at a time; further errors are dropped until dismissDialog
        // clears the field.
        if (dialog != null) {
            return;
        }
        dialog = MGDialogManager.showCancelableMessageDialog(this, message, getString(R.string.dialog_ok), true, new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
            @Override
            public void onConfirm() {
                if (result == TakeoverManager.LoadTakeoverInfoResult.NOT_HAS_SELF_PERMISSION) {
                    // 権限がない場合は設定画面を開き、画面復帰時に終了する
                    ExternalAppUtils.openAppDetailsSettings(TakeoverListActivity.this);
                    dismissDialog();
                    // Finishing now would leave the settings screen with no one to return to; the
                    // close is deferred to onResume instead.
                    finishOnResume = true;
                } else {
                    dismissDialog();
                    finish();
                }
            }

            @Override
            public void onCancel() {
                // Cancelling always finishes, even in the permission case, without opening
                // settings.
                dismissDialog();
                finish();
            }
        });
    }

    void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the reference lets showErrorDialog open a new dialog later.
            dialog = null;
        }
    }
}

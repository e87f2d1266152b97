/*
 * Implements the scenes of an account screen: sign-in (normal and forced), registration by email,
 * password-reminder and email-change requests, a registered-device list for unregistering a
 * device, account deletion, and sign-out (normal and forced). Each scene is a handler class. The
 * hosting AccountAuthActivity builds it through setSceneData with a class and an argument object,
 * and the handler inflates its layout in initView and reacts to clicks or dialog answers. Server
 * work goes through AccountAuthConnection requests, whose numeric response codes arrive in
 * onResult; there each scene picks a message, a scene change or a new session. The static helpers
 * createUserSession and handleConnectionError are shared by the scenes: the first authenticates
 * through the account manager, and the second shows an error dialog and then decides what the
 * activity does next.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.WebViewWithFooter;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager.AccountManagerAuthListener;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager.SingleBtnAlertDlgListenerWithCancel;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager.TwinBtnAlertDlgListenerWithCancel;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.preference.AccountAuthConnection.ConnectionResultListener;
import com.talbeza.android.sh_jumpstore.preference.AccountAuthConnection.ListDevicesResponseData;
import com.talbeza.android.sh_jumpstore.preference.AccountAuthConnection.ListDevicesResponseData.RegisteredDevice;
import com.talbeza.android.sh_jumpstore.preference.AccountAuthConnection.RegisterResponseData;
import com.talbeza.android.sh_jumpstore.preference.AccountAuthConnection.RequestUnregisterOperation;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class AccountAuthStdScene {

    /**
     * Tells what should happen to the activity once an error or completion dialog is closed;
     * finishIfExit is the place that acts on it.
     */
    protected enum DialogResultBehavior {
        STAY_ACTIVITY,
        EXIT_ACTIVITY;
    }

    /**
     * Finishes the activity only for EXIT_ACTIVITY; STAY_ACTIVITY leaves the current scene on
     * screen so the user can try again.
     */
    public static void finishIfExit(DialogResultBehavior drb, AccountAuthActivity accountAuthActivity) {
        if (drb == DialogResultBehavior.EXIT_ACTIVITY) {
            accountAuthActivity.finish();
        }
    }

    /**
     * Shows the connection error dialog for msg and code, then chooses the next step once the
     * dialog is confirmed or cancelled. A null activity turns the whole call into a no-op.
     */
    public static void handleConnectionError(final AccountAuthActivity accountAuthActivity, String msg, final int code, final DialogResultBehavior drb) {
        if (accountAuthActivity == null) {
            return;
        }

        // Both buttons route to the same private handler, so cancelling the dialog has exactly the
        // same effect as confirming it.
        accountAuthActivity.showConnectionError(msg, code, new SingleBtnAlertDlgListenerWithCancel() {
            @Override
            public void onConfirm() {
                handleErrorCode();
            }

            @Override
            public void onCancel() {
                handleErrorCode();
            }

            private void handleErrorCode() {
                // Codes -103 and -119 override drb. Instead of staying or exiting, the activity
                // moves to ForceSignIn with SIGNIN_DIRECTLY, which builds the form without a
                // leading alert. For example, drb EXIT_ACTIVITY with code -119 still ends on the
                // sign-in form rather than in finish().
                if (code == -103 || code == -119) {
                    accountAuthActivity.setSceneData(ForceSignIn.class, ForceSignIn.BegginingMsgType.SIGNIN_DIRECTLY);
                    return;
                }

                // Any other code falls back to the caller's choice of staying or finishing.
                AccountAuthStdScene.finishIfExit(drb, accountAuthActivity);
            }
        });
    }

    /**
     * Authenticates email and pin through the activity's account manager and reports through
     * listener. Response 0 or -110 calls onSuccess; any other response dismisses the progress
     * dialog, calls onFinished and then shows the error through handleConnectionError with drb.
     * The sign-out and unregistration scenes pass a null email with the device id as pin. On
     * success nothing here dismisses the progress dialog, so the listener's onSuccess must do it.
     */
    public static void createUserSession(final AccountAuthActivity accountAuthActivity,
                                     final String email, final String pin, final UserSessionCreateSuccededListener listener, final DialogResultBehavior drb) {
        MGAccountManager authManager = accountAuthActivity.getAccountManager();
        authManager.enqueueAuth(email, pin, new AccountManagerAuthListener() {
            // Called by the account manager on an error; the value returned here decides how that
            // error is reported.
            @Override
            public boolean onError(int response, String errorMsg) {
                // Returning true from onError leaves error reporting to onResult, which
                // shows the dialog through handleConnectionError.
                return true;
            }

            @Override
            public void onResult(boolean result, int response, String errorMsg) {
                // Both 0 and -110 count as success; the listener is told before anything else runs
                // in this branch.
                if (response == -110 || response == 0) {
                    if (listener != null) {
                        listener.onSuccess(email, pin);
                    }

                    PBApplication application = (PBApplication)accountAuthActivity.getApplication();
                    application.getDatabaseManager();
                    application.getPurchaseContentsManager();
                    ViewerUtil.doNothing();

                } else {
                    // Failure path: the progress opened by the caller is closed here, before
                    // onFinished and before the error dialog appears.
                    accountAuthActivity.dismissProgressDialog();
                    if (listener != null) {
                        listener.onFinished();
                    }

                    // getErrorCodeMark(response) supplies the text of the dialog, and the raw
                    // response is passed along so handleConnectionError can apply its -103/-119
                    // rule.
                    AccountAuthStdScene.handleConnectionError(accountAuthActivity, MGConnectionManager.getErrorCodeMark(response), response, drb);
                }

            }
        });
    }

    /**
     * Sign-in scene. The sign-in button validates the inputs and sends requestRegister for the
     * address and pin, and onResult then opens a session through signIn, shows an error, or on
     * -112 prefetches the device list and offers the device-limit dialog. When an account is
     * already stored, the form is shown filled in and locked instead.
     */
    public static class SignIn extends AccountAuthSceneHandler implements View.OnClickListener, AccountAuthConnection.ConnectionResultListener {

        /**
         * Argument map handed to RegisteredDeviceList: key 1 holds the device-list executor, key 2
         * the email and key 3 the password, matching the keys read in that scene's constructor. It
         * is filled only on response -112.
         */
        private HashMap<Integer, Object> deviceListArgs = null;
        /**
         * Executor returned by fetchDeviceList in the -112 case; the same object is stored under
         * key 1 of deviceListArgs.
         */
        private AccountAuthActivity.DeviceListAsyncTaskExecutor executor = null;
        /**
         * Address to prefill when sceneData is a String and no account is stored; otherwise it
         * stays null.
         */
        private String presetEmail = null;
        /**
         * Used after a successful sign-in to set the billing restore flag.
         */
        private MGPurchaseContentsManager purchaseContentsManager;

        /**
         * Any sceneData that is not a String is ignored here; subclasses read their own kinds of
         * argument after this constructor returns.
         */
        public SignIn(AccountAuthActivity stateTransitionActivity, Object sceneData) {
            super(stateTransitionActivity);
            PBApplication application = (PBApplication)stateTransitionActivity.getApplication();
            purchaseContentsManager = application.getPurchaseContentsManager();
            deviceListArgs = new HashMap<Integer, Object>();
            if (sceneData instanceof String) {
                presetEmail = (String)sceneData;
            }

            // Records a screen view with the analytics library each time this scene, or a subclass
            // of it, is constructed.
            KarteConfig.action.trackScreen(stateTransitionActivity, "login", "ログイン画面");
        }

        /**
         * Builds the sign-in layout and wires it in one of two states: locked with the saved
         * credentials, or empty and editable for a new sign-in.
         */
        @Override
        public void initView() {
            final AccountAuthActivity accountAuthActivity = getActivity();
            View view = inflateView(R.layout.accountauth_signin);
            TextView textView = (TextView)view.findViewById(android.R.id.title);
            if (textView != null) {
                textView.setText(accountAuthActivity.getResources().getString(R.string.signin_text_signin));
            }

            EditText editText = (EditText)view.findViewById(R.id.signin_mail_address);
            EditText password = (EditText)view.findViewById(R.id.signin_password);

            // With an account already stored, fillSavedCredentials fills and locks the form and
            // wires only the two links; the button wiring in the else branch is skipped.
            MGAccountManager accountManager = getAccountManager();
            if (accountManager.getAccount() != null) {
                fillSavedCredentials(accountManager.getAccount(), accountManager.getPassword());
            } else {
                if (presetEmail != null) {
                    editText.setText(presetEmail);
                }

                Button button = (Button)view.findViewById(R.id.signin_btn_signin);
                // The button carries both EditTexts as tags, so onClick can read the inputs
                // straight from the clicked view.
                button.setTag(R.id.account_auth_tag_edittext_mail, editText);
                button.setTag(R.id.account_auth_tag_edittext_pin, password);
                button.setOnClickListener(this);

                button = (Button)view.findViewById(R.id.signin_btn_registration);
                button.setOnClickListener(this);

                ((TextView)view.findViewById(R.id.signin_link_forgot_password)).setOnClickListener(this);

                TextView changeMailAddress = (TextView)view.findViewById(R.id.accountauth_title_change_account_email_address);
                changeMailAddress.setOnClickListener(this);
                // The change-address link gets a listener but is disabled and greyed while nobody
                // is signed in, so that branch of onClick cannot be reached from this state.
                changeMailAddress.setEnabled(false);
                changeMailAddress.setTextColor(accountAuthActivity.getResources().getColor(R.color.setting_disable));
            }
        }

        /**
         * Offered when the server reports code -112. When the dialog listener reports false, the
         * scene changes to RegisteredDeviceList with deviceListArgs; a true answer or a cancel
         * only closes the dialog and leaves the sign-in form as it was.
         */
        protected void showDeviceLimitDialog() {
            final AccountAuthActivity accountAuthActivity = getActivity();
            Resources res = accountAuthActivity.getResources();
            accountAuthActivity.showTwinButtonAlert(accountAuthActivity, res.getString(R.string.signout_msg_error_device_registration_limit),
                    res.getString(R.string.signin_btn_cancel), res.getString(R.string.signin_btn_unregist_device),
                    true, new TwinBtnAlertDlgListenerWithCancel() {

                @Override
                public void onResult(boolean yes) {
                    AccountAuthActivity accountAuthActivity = getActivity();
                    if (!yes) {
                        // deviceListArgs was filled in onResult before this dialog was shown, so
                        // the new scene finds all three keys.
                        accountAuthActivity.setSceneData(RegisteredDeviceList.class, deviceListArgs);
                    }
                }

                @Override
                public void onCancel() {
                }
            });
        }

        @Override
        public void onClick(View view) {

            // Clicks that arrive after the activity has switched to a scene that is not a SignIn
            // are dropped. ForceSignIn passes this check as a subclass, but it overrides onClick
            // anyway.
            if (! (getActivity().getSceneHandler() instanceof SignIn)) {
                return;
            }

            final AccountAuthActivity accountAuthActivity = getActivity();
            AccountAuthConnection connection = getConnection();
            // Sign-in button: reads both inputs from the button's tags, validates them, and sends
            // the registration request only when both checks pass.
            if (view.getId() == R.id.signin_btn_signin) {

                EditText accountEditText = (EditText)view.getTag(R.id.account_auth_tag_edittext_mail);
                EditText pinEditText = (EditText)view.getTag(R.id.account_auth_tag_edittext_pin);
                String account = accountEditText.getText().toString();
                String pin = pinEditText.getText().toString();

                // A failed check ends the click here; no request is sent and no progress message
                // is shown.
                if (! accountAuthActivity.validateMailAddress(account)) {
                    return;
                }

                if (! accountAuthActivity.validatePin(pin)) {
                    return;
                }

                // The keyboard is hidden before the progress message so it does not cover the
                // dialog.
                accountAuthActivity.hideSoftInput(view);
                accountAuthActivity.showMessage(accountAuthActivity.getResources().getString(R.string.signin_progress_authenticating));
                // The answer comes back in onResult of this scene; the progress message stays up
                // until a result path closes it.
                connection.requestRegister(account, pin, this);

            } else if (view.getId() == R.id.signin_btn_registration) {
                AdjustEventParameter parameter = new AdjustEventParameter();
                // Logs the start of registration before switching to the registration scene.
                AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("Registration_start", parameter);

                accountAuthActivity.setSceneData(AccountRegistration.class, null);

            } else if (view.getId() == R.id.signin_link_forgot_password) {
                accountAuthActivity.setSceneData(ConfirmPassword.class, null);
            } else if (view.getId() == R.id.accountauth_title_change_account_email_address) {
                accountAuthActivity.setSceneData(ChangeAccountEmailAddress.class, null);
            }
        }

        /**
         * Handles the answer to requestRegister. result is cast to RegisterResponseData before the
         * switch. Codes 0, -110 and -109 go on to signIn with the returned email and password and
         * EXIT_ACTIVITY; -101 and -108 show the incomplete-registration message with token, and
         * -115 shows the same message with regData.token.
         */
        @Override
        public void onResult(String token, int responseCode, Object result) {
            final AccountAuthActivity accountAuthActivity = getActivity();
            RegisterResponseData regData = (RegisterResponseData)result;

            switch (responseCode) {
                // The progress dialog stays open here because createUserSession or its listener
                // closes it later.
                case 0:
                    signIn(regData.email, regData.password, DialogResultBehavior.EXIT_ACTIVITY);
                    break;

                // These codes end the attempt with a message; the form remains for another try.
                case -101:
                case -108:
                    accountAuthActivity.dismissProgressDialog();
                    accountAuthActivity.showErrorMessage(R.string.accountauth_error_not_complete_registration, token, null);
                    break;

                // Treated the same as 0: a session is opened with the returned credentials.
                case -110:
                case -109:
                    signIn(regData.email, regData.password, DialogResultBehavior.EXIT_ACTIVITY);
                    break;

                case -112:
                    // Starts fetching the device list before the dialog is shown, so
                    // RegisteredDeviceList may find the result ready or, if not, shows progress
                    // until it arrives.
                    executor = accountAuthActivity.fetchDeviceList(regData.email, regData.password);
                    deviceListArgs.put(1, executor);
                    deviceListArgs.put(2, regData.email);
                    deviceListArgs.put(3, regData.password);
                    accountAuthActivity.dismissProgressDialog();
                    // Progress is closed first so the device-limit dialog is the only one visible.
                    showDeviceLimitDialog();
                    break;

                case -115:
                    accountAuthActivity.dismissProgressDialog();
                    accountAuthActivity.showErrorMessage(R.string.accountauth_error_not_complete_registration, regData.token, null);
                    break;

                // Any other code shows the generic connection error with no listener, so the scene
                // stays as it is.
                default:
                    accountAuthActivity.dismissProgressDialog();
                    accountAuthActivity.showConnectionError(token, responseCode, null);
                    break;

            }
        }

        /**
         * Opens a user session for email and pin. On success it closes progress, updates the
         * analytics user info, locks the form with the credentials that worked, shows the success
         * alert and sets the billing restore flag. drb only reaches the failure path through
         * handleConnectionError.
         */
        protected void signIn(final String email,
                              final String pin, final DialogResultBehavior drb) {
            if (email == null || pin == null) {
                NullPointerException exception = new NullPointerException("AccountAuthStdScene :(SignIn)Either account or password may be null.");
            }

            final AccountAuthActivity accountAuthActivity = getActivity();
            // The activity's network connection is suspended before authenticating, but only while
            // the device is online.
            NetworkConnection connection = accountAuthActivity.getNetworkConnection();
            if (!MGConnectionManager.isNetworkOffline()) {
                connection.suspendConnection();
            }
            // The listener below carries everything that happens after a successful
            // authentication; the failure path is handled inside createUserSession.
            createUserSession(accountAuthActivity,email, pin, new UserSessionCreateSuccededListener() {
                @Override
                public void onSuccess(String successedEmail, String successedPin) {
                    accountAuthActivity.dismissProgressDialog();
                    ((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).updateUserInfo(accountAuthActivity);
                    // Locks the form with the credentials that just worked, so the screen shows
                    // the signed-in state behind the success alert.
                    fillSavedCredentials(successedEmail, successedPin);
                    if (accountAuthActivity != null) {
                        accountAuthActivity.showAlertById(R.string.signin_msg_signin_succeeded, new SingleBtnAlertDlgListenerWithCancel() {
                            @Override
                            public void onConfirm() {
                                // The success alert always exits, whatever drb was, so a
                                // ForceSignIn sign-in with STAY_ACTIVITY also finishes the
                                // activity after success.
                                AccountAuthStdScene.finishIfExit(DialogResultBehavior.EXIT_ACTIVITY, accountAuthActivity);
                            }
                            @Override
                            public void onCancel() {
                                AccountAuthStdScene.finishIfExit(DialogResultBehavior.EXIT_ACTIVITY, accountAuthActivity);
                            }
                        });
                    }

                    // Marks purchases for a billing restore once sign-in has succeeded.
                    purchaseContentsManager.setBillingRestore(true);
                }

                @Override
                public void onFinished() {
                }

            }, drb);
        }

        /**
         * Puts the signed-in state on the form currently at the activity's top view, so it depends
         * on the sign-in layout being that view. Both fields get the text and become unfocusable
         * and disabled. The sign-in button shows the done text and is disabled, dimmed and
         * stripped of its listener; the registration button is dimmed and disabled the same way.
         * The two links keep listeners, so the password reminder and address change stay reachable
         * while signed in.
         */
        private void fillSavedCredentials(String email, String pin) {
            View view = getActivity().getTopView();
            EditText editText = (EditText)view.findViewById(R.id.signin_mail_address);
            editText.setText(email);
            // Both setFocusable(false) and setEnabled(false) are applied so the field can neither
            // take focus nor be edited.
            editText.setFocusable(false);
            editText.setEnabled(false);

            editText = (EditText)view.findViewById(R.id.signin_password);
            editText.setText(pin);
            editText.setFocusable(false);
            editText.setEnabled(false);

            Button button = (Button)view.findViewById(R.id.signin_btn_signin);
            // The button text switches to the done label so the locked form reads as already
            // signed in.
            button.setText(R.string.signin_text_done_signin);
            button.setEnabled(false);
            // Alpha 160 of 255 leaves the background at about 63 percent opacity, the dimmed look
            // used for both disabled buttons.
            button.getBackground().setAlpha(160);
            // The listener is removed as well as the button being disabled, so a stray click
            // cannot send a second request.
            button.setOnClickListener(null);

            button = (Button)view.findViewById(R.id.signin_btn_registration);
            button.getBackground().setAlpha(160);
            button.setEnabled(false);
            button.setOnClickListener(null);

            ((TextView)view.findViewById(R.id.signin_link_forgot_password)).setOnClickListener(this);

            ((TextView)view.findViewById(R.id.accountauth_title_change_account_email_address)).setOnClickListener(this);
        }
    }

    /**
     * Sign-in scene used when the user must sign in again. Its constructor clears the stored
     * account and password settings, initView may show an alert before the form, back moves to
     * SignOut in CONFIRM_SIGNOUT_OTHERAPP mode, and the sign-in button calls signIn directly with
     * STAY_ACTIVITY instead of requestRegister.
     */
    public static class ForceSignIn extends SignIn {
        /**
         * Chooses the alert shown before the form: DEFAULT keeps the need-signin message,
         * PASSWORD_MISMATCH uses the mismatch message, and SIGNIN_DIRECTLY shows none.
         */
        public enum BegginingMsgType {
            DEFAULT,
            PASSWORD_MISMATCH,
            SIGNIN_DIRECTLY,
        }

        /**
         * Resource id of the leading alert; -1 stands for no alert, and initView treats any value
         * of 0 or less that way.
         */
        private int errorMessageId = R.string.accountauth_error_need_signin;

        public ForceSignIn(AccountAuthActivity stateTransitionActivity, Object sceneData) {
            // SignIn's constructor runs first. A BegginingMsgType argument is not a String, so
            // presetEmail stays null, and the screen view is recorded there.
            super(stateTransitionActivity, sceneData);

            // Any sceneData that is not a BegginingMsgType, and the DEFAULT value, both keep the
            // need-signin message.
            if (sceneData instanceof BegginingMsgType) {
                BegginingMsgType type = (BegginingMsgType)sceneData;
                if (type == BegginingMsgType.PASSWORD_MISMATCH) {
                    errorMessageId = R.string.accountauth_error_not_matched_email_or_password;
                } else if (type == BegginingMsgType.SIGNIN_DIRECTLY) {
                    errorMessageId = -1;
                }
            }

            PBApplication application = (PBApplication)stateTransitionActivity.getApplication();
            MGDatabaseManager databaseManager = application.getDatabaseManager();
            // Stores null under the password and account setting keys in the database, so no saved
            // credentials remain there.
            databaseManager.setSettingValue(stateTransitionActivity.getString(R.string.MGV_APPDATA_KEY_PASS), null);
            databaseManager.setSettingValue(stateTransitionActivity.getString(R.string.MGV_APPDATA_KEY_ACCOUNT), null);
        }

        /**
         * Back does not leave the screen; it switches to the SignOut confirmation in
         * CONFIRM_SIGNOUT_OTHERAPP mode and returns true to consume the key. Other keys return
         * false and keep their default handling.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                getActivity().setSceneData(SignOut.class, SignOut.LaunchMode.CONFIRM_SIGNOUT_OTHERAPP);
                return true;
            }

            return false;
        }

        /**
         * Example: PASSWORD_MISMATCH shows the mismatch alert and builds the form when it is
         * confirmed or cancelled, while SIGNIN_DIRECTLY (-1) builds the form straight away.
         */
        @Override
        public void initView() {
            final AccountAuthActivity accountAuthActivity = getActivity();
            if (errorMessageId <= 0) {
                showSigninForm();
            } else {
                accountAuthActivity.showAlertById(errorMessageId, new SingleBtnAlertDlgListenerWithCancel() {
                    @Override
                    public void onConfirm() {
                        showSigninForm();
                    }
                    @Override
                    public void onCancel() {
                        showSigninForm();
                    }
                });
            }
        }

        /**
         * Builds the sign-in form without prefilling saved credentials. The registration button is
         * disabled with no listener and the change-address link is disabled and greyed, so only
         * the sign-in button and the forgot-password link stay active.
         */
        protected void showSigninForm() {
            Activity accountAuthActivity = getActivity();
            View view = inflateView(R.layout.accountauth_signin);
            TextView textView = (TextView)view.findViewById(android.R.id.title);
            if (textView != null) {
                textView.setText(accountAuthActivity.getResources().getString(R.string.signin_text_signin));
            }

            EditText editText = (EditText)view.findViewById(R.id.signin_mail_address);
            EditText password = (EditText)view.findViewById(R.id.signin_password);

            Button button = (Button)view.findViewById(R.id.signin_btn_signin);
            button.setTag(R.id.account_auth_tag_edittext_mail, editText);
            button.setTag(R.id.account_auth_tag_edittext_pin, password);
            button.setOnClickListener(this);

            button = (Button)view.findViewById(R.id.signin_btn_registration);
            // Registration is not offered in the forced flow; the listener is removed as well as
            // the button being disabled.
            button.setEnabled(false);
            button.setOnClickListener(null);

            ((TextView)view.findViewById(R.id.signin_link_forgot_password)).setOnClickListener(this);

            TextView textViewLink = (TextView)view.findViewById(R.id.accountauth_title_change_account_email_address);
            textViewLink.setOnClickListener(this);
            textViewLink.setEnabled(false);
            textViewLink.setTextColor(accountAuthActivity.getResources().getColor(R.color.setting_disable));
        }

        /**
         * Unlike SignIn.onClick there is no scene check, and the registration and change-address
         * ids are not handled, since those controls are disabled. Sign-in calls signIn with
         * STAY_ACTIVITY, so a failed authentication leaves the form up for another attempt; codes
         * -103 and -119 reopen ForceSignIn instead.
         */
        @Override
        public void onClick(View view) {
            final AccountAuthActivity accountAuthActivity = getActivity();

            if (view.getId() == R.id.signin_btn_signin) {

                EditText accountEditText = (EditText)view.getTag(R.id.account_auth_tag_edittext_mail);
                EditText pinEditText = (EditText)view.getTag(R.id.account_auth_tag_edittext_pin);
                String account = accountEditText.getText().toString();
                String pin = pinEditText.getText().toString();

                if (! accountAuthActivity.validateMailAddress(account)) {
                    return;
                }

                if (! accountAuthActivity.validatePin(pin)) {
                    return;
                }

                accountAuthActivity.hideSoftInput(view);
                accountAuthActivity.showMessage(accountAuthActivity.getResources().getString(R.string.signin_progress_authenticating));
                // Goes straight to session creation with the typed credentials; no device
                // registration request is sent from this scene.
                signIn(account, pin, DialogResultBehavior.STAY_ACTIVITY);

            } else if (view.getId() == R.id.signin_link_forgot_password) {
                accountAuthActivity.setSceneData(ConfirmPassword.class, null);
            }
        }
    }

    /**
     * Registration scene. The user enters an address, and requestCreate asks the server to send a
     * registration mail; on success the user confirms a message and the scene backs out. onClick
     * also has branches for birthday and sex pickers that keep their choices in birthday and
     * sexCode.
     */
    public static class AccountRegistration extends AccountAuthSceneHandler implements View.OnClickListener, AccountAuthConnection.ConnectionResultListener {

        /**
         * The two labels offered by the sex picker; index 0 is the man label and index 1 the woman
         * label.
         */
        private final CharSequence[] sexChoices;
        /**
         * Chosen birthday; null until the date picker's callback sets it, and passed back to the
         * picker as its starting value.
         */
        private Date birthday;
        /**
         * Either "0" or "1", matching sexIndex 0 or 1 once the picker's confirm listener has
         * applied the choice.
         */
        private String sexCode = "0";
        /**
         * Index highlighted in the picker; updated on every tap, even before the choice is
         * confirmed.
         */
        private int sexIndex;

        public AccountRegistration(AccountAuthActivity stateTransitionActivity, Object sceneData) {
            super(stateTransitionActivity);
            sexChoices = new CharSequence[]{stateTransitionActivity.getString(R.string.signin_text_sex_man), stateTransitionActivity.getString(R.string.signin_text_sex_woman)};
            // Starts the picker on index 0, which matches the initial sexCode "0".
            sexIndex = (sexCode == "0") ? 0 : 1;
        }

        @Override
        public void initView() {
            Activity accountAuthActivity = getActivity();
            View view = inflateView(R.layout.accountauth_registration);
            TextView textView = (TextView)view.findViewById(android.R.id.title);
            if (textView != null) {
                textView.setText(accountAuthActivity.getResources().getString(R.string.signin_text_registration));
            }
            // The send button keeps the address field as a keyed tag, read back in the send-mail
            // branch of onClick.
            EditText editText = (EditText)view.findViewById(R.id.signin_edittext_mail_address);
            Button button = (Button)view.findViewById(R.id.signin_btn_send_mail);
            button.setTag(R.id.account_auth_tag_edittext_mail, editText);
            button.setOnClickListener(this);

            textView = (TextView)view.findViewById(R.id.signin_link_privacy_policy);
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
                // Touching the privacy link opens the policy page in SettingWebViewActivity, with
                // the URL under "data" and the title under "title"; FLAG_ACTIVITY_SINGLE_TOP
                // reuses that activity when it is already on top. Returning false leaves the touch
                // event unconsumed.
                textView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final AccountAuthActivity accountAuthActivity = getActivity();
                        Intent intent = new Intent(accountAuthActivity, SettingWebViewActivity.class);
                        intent.putExtra("data", accountAuthActivity.getResources().getString(R.string.setting_privacy_policy_url));
                        intent.putExtra("title", accountAuthActivity.getResources().getString(R.string.setting_privacy_policy));
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        accountAuthActivity.startActivity(intent);
                        return false;
                    }
                });
            }
        }

        /**
         * Simulates a back press by dispatching a down event and then an up event to the activity,
         * so leaving registration goes through the same back handling as a physical back key.
         */
        protected void sendBackKey() {
            KeyEvent keyDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            getActivity().dispatchKeyEvent(keyDown);

            KeyEvent keyUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            getActivity().dispatchKeyEvent(keyUp);
        }

        @Override
        public void onClick(View view) {
            final AccountAuthActivity accountAuthActivity = getActivity();
            int viewId = view.getId();

            if (viewId == R.id.signin_birthday) {
                // The picker starts from birthday, which is null before the first choice.
                accountAuthActivity.showDatePicker(accountAuthActivity.getString(R.string.signin_text_birthday), birthday, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        // Calendar.getInstance keeps the current time of day; only year, month and
                        // day are replaced. monthOfYear is zero-based in both DatePicker and
                        // Calendar, so 0 means January.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(year, monthOfYear, dayOfMonth);
                        birthday = calendar.getTime();

                        TextView textView = (TextView)getActivity().getTopView().findViewById(R.id.signin_text_input_birthday);
                        // Writes the chosen date into the birthday text view with month and day
                        // unpadded, so month 3 and day 7 appear as 3/7 after the year.
                        textView.setText(new SimpleDateFormat("yyy/M/d").format(birthday));
                    }
                });

            } else if (viewId == R.id.signin_sex) {
                accountAuthActivity.hideSoftInput(view);
                // The first listener only records the tapped index. The second one applies it:
                // index 0 or 1 sets sexCode and the shown label, any other index changes nothing,
                // and the dialog is dismissed in every case.
                accountAuthActivity.showSingleChoiceDialog(accountAuthActivity.getString(R.string.signin_text_sex), sexChoices, sexIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sexIndex = which;
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TextView textView = (TextView)getActivity().getTopView().findViewById(R.id.signin_text_input_sex);
                        switch (sexIndex) {
                            case 0:
                                sexCode = "0";
                                textView.setText(sexChoices[sexIndex]);
                                break;

                            case 1:
                                sexCode = "1";
                                textView.setText(sexChoices[sexIndex]);
                                break;

                            default:
                                break;
                        }
                        dialog.dismiss();
                    }
                });

            } else if (viewId == R.id.signin_btn_send_mail) {
                // The address field comes from the keyed tag set in initView.
                EditText editText = (EditText)view.getTag(R.id.account_auth_tag_edittext_mail);
                final String mailAddress = editText.getText().toString();

                if (! accountAuthActivity.validateMailAddress(mailAddress)) {
                    return;
                }

                accountAuthActivity.hideSoftInput(view);
                accountAuthActivity.showMessage(accountAuthActivity.getResources().getString(R.string.signin_progress_create_account));
                AccountAuthConnection connection = getConnection();
                // The answer comes back in onResult of this scene.
                connection.requestCreate(mailAddress, true, this, null);
                
            }
        }

        /**
         * The progress dialog is closed first, for every code. 101 means the mail was sent: the
         * event is logged and the done message shown, and closing it backs out of the scene. -106
         * and -105 show the failed-to-send message and stay; any other code goes to
         * handleConnectionError with STAY_ACTIVITY.
         */
        @Override
        public void onResult(String token, int responseCode, Object result) {
            final AccountAuthActivity accountAuthActivity = getActivity();
            accountAuthActivity.dismissProgressDialog();
            switch (responseCode) {
                case 101:
                    AdjustEventParameter parameter = new AdjustEventParameter();
                    AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("Registration_send_mail", parameter);

                    accountAuthActivity.showErrorMessage(R.string.accountauth_done_sending_email, token, new SingleBtnAlertDlgListenerWithCancel() {
                        @Override
                        public void onConfirm() {
                            // Leaves the scene through sendBackKey rather than by finishing the
                            // activity.
                            sendBackKey();
                        }
                        @Override
                        public void onCancel() {
                            // Cancel delegates to onConfirm, so dismissing the message also backs
                            // out.
                            onConfirm();
                        }
                    });
                    break;

                case -106:
                case -105:
                    accountAuthActivity.showErrorMessage(R.string.accountauth_error_failed_to_send_mail, token, null);
                    break;

                default:
                    AccountAuthStdScene.handleConnectionError(accountAuthActivity, token, responseCode, DialogResultBehavior.STAY_ACTIVITY);
                    break;
            }
        }
    }

    /**
     * Password-reminder scene: asks the server to send a mail about the password to the entered
     * address. When an account is stored, the field is filled with it and locked, so the request
     * can only go to the current account.
     */
    public static class ConfirmPassword extends AccountAuthSceneHandler implements View.OnClickListener, ConnectionResultListener {

        public ConfirmPassword(AccountAuthActivity stateTransitionActivity, Object sceneData) {
            super(stateTransitionActivity);
        }

        @Override
        public void initView() {
            Activity accountAuthActivity = getActivity();
            View view = inflateView(R.layout.accountauth_confirmpassword);
            TextView textView = (TextView)view.findViewById(android.R.id.title);
            if (textView != null) {
                textView.setText(accountAuthActivity.getString(R.string.signin_title_confirm_password));
            }

            EditText editText = (EditText)view.findViewById(R.id.signin_edittext_mail_address);

            String accountId = getAccountManager().getAccount();
            if (accountId != null) {
                editText.setText(accountId);
                editText.setFocusable(false);
                editText.setEnabled(false);
            }

            Button button = (Button)view.findViewById(R.id.signin_btn_send_mail);
            // The plain tag holds the address field itself, which onClick reads back with
            // getTag().
            button.setTag(editText);
            button.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            final AccountAuthActivity accountAuthActivity = getActivity();
            AccountAuthConnection connection = getConnection();
            EditText editText = (EditText)view.getTag();
            final String mailAddress = editText.getText().toString();

            if (! accountAuthActivity.validateMailAddress(mailAddress)) {
                return;
            }

            accountAuthActivity.hideSoftInput(view);
            accountAuthActivity.showMessage(accountAuthActivity.getResources().getString(R.string.signin_progress_create_account));
            // requestQueryPassword reports back to onResult of this scene.
            connection.requestQueryPassword(mailAddress, this);
        }

        /**
         * Progress is closed first. 0 shows the sent message, -109 and -105 show the
         * failed-to-send message, and any other code goes to handleConnectionError with
         * STAY_ACTIVITY.
         */
        @Override
        public void onResult(String token, int responseCode, Object result) {
            final AccountAuthActivity accountAuthActivity = getActivity();
            accountAuthActivity.dismissProgressDialog();

            switch (responseCode) {
                case 0:
                    accountAuthActivity.showErrorMessage(R.string.accountauth_done_sending_email_of_confirm_password, token, null);
                    break;

                case -109:
                case -105:
                    accountAuthActivity.showErrorMessage(R.string.accountauth_error_failed_to_send_mail, token, null);
                    break;

                default:
                    AccountAuthStdScene.handleConnectionError(accountAuthActivity, token, responseCode, DialogResultBehavior.STAY_ACTIVITY);
                    break;
            }
        }
    }


    /**
     * Email-change scene: shows the current address in a formatted line and asks the server to
     * move the account to the new address typed by the user.
     */
    public static class ChangeAccountEmailAddress extends AccountAuthSceneHandler implements View.OnClickListener, ConnectionResultListener{
        public ChangeAccountEmailAddress(AccountAuthActivity stateTransitionActivity, Object sceneData) {
            super(stateTransitionActivity);
        }

        @Override
        public void initView() {
            Activity accountAuthActivity = getActivity();
            View view = inflateView(R.layout.accountauth_change_account_email_address);
            TextView textView = (TextView)view.findViewById(android.R.id.title);
            if (textView != null) {
                textView.setText(accountAuthActivity.getString(R.string.accountauth_title_change_account_email_address));
            }

            TextView txtBeforeAccount = (TextView)view.findViewById(R.id.accountauth_text_change_account_mail_address);

            MGAccountManager accountManager = getAccountManager();
            String beforeEmailAddress = accountManager.getAccount();
            // The current address from the account manager is inserted into the resource text with
            // String.format.
            txtBeforeAccount.setText(String.format(accountAuthActivity.getResources().getString(R.string.accountauth_text_change_account_mail_address), beforeEmailAddress));

            EditText editText = (EditText)view.findViewById(R.id.signin_edittext_mail_address);
            Button button = (Button)view.findViewById(R.id.accountauth_btn_send_mail);
            // The plain tag holds the new-address field, read back in onClick.
            button.setTag(editText);
            button.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final AccountAuthActivity accountAuthActivity = getActivity();
            AccountAuthConnection connection = getConnection();
            EditText editText = (EditText) v.getTag();
            final String mailAddress = editText.getText().toString();

            if(!accountAuthActivity.validateMailAddress(mailAddress)){
                return;
            }

            accountAuthActivity.hideSoftInput(v);
            accountAuthActivity.showMessage(accountAuthActivity.getResources().getString(R.string.signin_progress_create_account));
            // requestChangeEmail reports back to onResult of this scene.
            connection.requestChangeEmail(mailAddress, this);

        }

        /**
         * Progress is closed first. 0 shows the change-mail sent message; -110, -108 and -102 show
         * the failed-to-send message; any other code goes to handleConnectionError with
         * STAY_ACTIVITY.
         */
        @Override
        public void onResult(String token, int responseCode, Object data) {
            final AccountAuthActivity accountAuthActivity = getActivity();
            accountAuthActivity.dismissProgressDialog();

            switch (responseCode) {
                case 0:
                    accountAuthActivity.showErrorMessage(R.string.accountauth_done_sending_email_of_change_account, token, null);
                    break;
                case -110:
                case -108:
                case -102:
                    accountAuthActivity.showErrorMessage(R.string.accountauth_error_failed_to_send_mail, token, null);
                    break;

                default:
                    AccountAuthStdScene.handleConnectionError(accountAuthActivity, token, responseCode, DialogResultBehavior.STAY_ACTIVITY);
                    break;
            }
        }
    }
    
    /**
     * Lists the devices registered to the account and unregisters one when the user taps it and
     * confirms. Its data comes from the deviceListArgs map built by SignIn, and the list is filled
     * when the executor notifies its observers.
     */
    public static class RegisteredDeviceList extends AccountAuthSceneHandler {

        /**
         * Taken from key 1 of the scene argument; initView reads its result state and observes it.
         */
        private final AccountAuthActivity.DeviceListAsyncTaskExecutor executor;
        /**
         * Email from key 2 and password from key 3 of the argument; both are sent with each
         * unregister request.
         */
        private final String email;
        private final String password;
        /**
         * Assigned in initView; both listeners below use it, so they depend on initView having
         * run.
         */
        private AccountAuthDeviceListLayout deviceListLayout = null;

        /**
         * Turns the tapped row into a RegisteredDevice and asks for confirmation, naming its
         * deviceModel. Yes shows progress and sends requestUnregister for that deviceId with
         * UNREGISTER_DEVICE; no and cancel do nothing.
         */
        private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final AccountAuthActivity accountAuthActivity = getActivity();
                BaseAdapter adapter = (BaseAdapter)parent.getAdapter();
                final RegisteredDevice device = (RegisteredDevice)adapter.getItem(position);
                accountAuthActivity.showTwinButtonAlert(accountAuthActivity,
                        String.format(accountAuthActivity.getResources().getString(R.string.signin_msg_comfirm_device_unregistration), device.deviceModel),
                        accountAuthActivity.getResources().getString(R.string.signin_btn_yes),
                        accountAuthActivity.getResources().getString(R.string.signin_btn_no),
                        true, new TwinBtnAlertDlgListenerWithCancel() {

                    @Override
                    public void onResult(boolean yes) {
                        AccountAuthActivity accountAuthActivity = getActivity();
                        AccountAuthConnection connection = getConnection();
                        if (yes) {
                            accountAuthActivity.showMessage(accountAuthActivity.getResources().getString(R.string.signin_progress_request_to_server));
                            connection.requestUnregister(email, password, device.deviceId, unregisterResultListener, AccountAuthConnection.RequestUnregisterOperation.UNREGISTER_DEVICE);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        };

        /**
         * Codes 0, -110 and -108 count as removed: data is cast to a String, passed to
         * removeDevice, and the list is refreshed. Any other code goes to handleConnectionError
         * with STAY_ACTIVITY, which keeps the list on screen.
         */
        private final ConnectionResultListener unregisterResultListener = new ConnectionResultListener() {
            @Override
            public void onResult(String token, int responseCode, Object data) {
                AccountAuthActivity accountAuthActivity = getActivity();
                accountAuthActivity.dismissProgressDialog();

                switch (responseCode) {
                    case 0:
                    case -110:
                    case -108:
                        String deviceType = (String)data;
                        deviceListLayout.removeDevice(deviceType);
                        deviceListLayout.updateList();
                        break;
                    default:
                        AccountAuthStdScene.handleConnectionError(accountAuthActivity, token, responseCode, DialogResultBehavior.STAY_ACTIVITY);
                        break;
                }
            }
        };

        public RegisteredDeviceList(AccountAuthActivity stateTransitionActivity, Object sceneData) {
            super(stateTransitionActivity);
            // sceneData must be the HashMap built by SignIn, with keys 1 to 3 holding the
            // executor, the email and the password in that order.
            HashMap<Integer, Object> deviceListArgs = (HashMap<Integer, Object>)sceneData;
            executor = (AccountAuthActivity.DeviceListAsyncTaskExecutor)deviceListArgs.get(1);
            email = (String)deviceListArgs.get(2);
            password = (String)deviceListArgs.get(3);
        }

        @Override
        public void initView() {
            View view = inflateView(R.layout.accountauth_list_device);
            TextView textViewTitle = (TextView)view.findViewById(android.R.id.title);
            String title = getActivity().getResources().getString(R.string.signin_title_unregist_device);
            textViewTitle.setText(title);

            // The device list view from the layout, typed as AccountAuthDeviceListLayout.
            deviceListLayout = (AccountAuthDeviceListLayout)view.findViewById(R.id.unregist_device_list_layout);
            if (deviceListLayout != null) {
                deviceListLayout.setOnItemClickListener(itemClickListener);
            }

            // Shows the progress indicator only while the executor has no result; the observer
            // added below hides it again.
            if (executor.hasResult() == false) {
                // 非同期処理の完了を待つ
                deviceListLayout.setProgressVisibility(View.VISIBLE);
            }

            // The observer receives ListDevicesResponseData as data, fills the list and hides the
            // progress indicator.
            executor.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    ListDevicesResponseData response = (ListDevicesResponseData)data;
                    deviceListLayout.setDeviceList(response);
                    deviceListLayout.setProgressVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * Account deletion scene. It shows a description page, asks for confirmation with wording that
     * depends on whether purchases exist, and sends requestDestroy with the saved credentials.
     * After success it opens a session with the device id and finishes the activity once the
     * completion alert is closed.
     */
    public static class AccountUnregistration extends AccountAuthSceneHandler implements TwinBtnAlertDlgListenerWithCancel, AccountAuthConnection.ConnectionResultListener {

        /**
         * Email at index 0 and password at index 1, as collected in SignOut's savedCredentials. It
         * stays null when sceneData is not an ArrayList, and then no destroy request is sent.
         */
        private ArrayList<String> credentials = null;

        public AccountUnregistration(AccountAuthActivity stateTransitionActivity, Object sceneData) {
            super(stateTransitionActivity);

            if (sceneData != null && sceneData instanceof ArrayList<?>) {
                credentials = (ArrayList<String>)sceneData;
            }
        }
        
        /**
         * Back finishes the whole activity instead of returning to an earlier scene; other keys
         * return false.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                getActivity().finish();
                return true;
            }

            return false;
        }
        
        @Override
        public void initView() {
            final AccountAuthActivity accountAuthActivity = getActivity();
            View view = inflateView(R.layout.accountauth_unsubscribe_info);
            TextView textView = (TextView)view.findViewById(android.R.id.title);
            if (textView != null) {
                textView.setText(accountAuthActivity.getResources().getString(R.string.signout_text_unregister));
            }

            // The description page is loaded from a URL in the string resources, with the web
            // view's footer hidden.
            WebViewWithFooter webView = (WebViewWithFooter)view.findViewById(R.id.unsubscribeinfo_webview);
            webView.hideFooter();
            webView.loadUrl(accountAuthActivity.getResources().getString(R.string.signout_unregistration_description_url));

            Button button = (Button)view.findViewById(R.id.signout_btn_unregister);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUnregisterConfirm();
                }
            });
        }

        protected void showUnregisterConfirm() {
            AccountAuthActivity accountAuthActivity = getActivity();
            Resources res = accountAuthActivity.getResources();
            PBApplication application = (PBApplication)accountAuthActivity.getApplication();
            MGDatabaseManager databaseManager = application.getDatabaseManager();
            String message;
            // An empty purchased list gives the plain confirmation; otherwise the subscription
            // variant is used. For example, two purchased entries select the subscription message.
            if (databaseManager.getPurchasedList().size() == 0) {
                message = res.getString(R.string.signout_msg_unregister_confirmation);
            } else {
                message = res.getString(R.string.signout_msg_unregister_confirmation_have_subscription);
            }
            // The scene is its own dialog listener, so the answer arrives in onResult(boolean)
            // below, which is separate from the server callback onResult(String, int, Object).
            accountAuthActivity.showTwinButtonAlert(accountAuthActivity, message, res.getString(R.string.signin_btn_ok),
                    res.getString(R.string.signin_btn_cancel), true, this);
        }

        /**
         * Yes shows progress and sends the destroy request when credentials are present; no does
         * nothing.
         */
        @Override
        public void onResult(boolean yes) {
            final AccountAuthActivity accountAuthActivity = getActivity();
            AccountAuthConnection connection = getConnection();
            if (yes) {
                accountAuthActivity.showMessage(accountAuthActivity.getResources().getString(R.string.signin_progress_create_account));
                if (credentials != null) {
                    connection.requestDestroy(credentials.get(0), credentials.get(1), this);
                }
            }
        }

        @Override
        public void onCancel() {
        }

        /**
         * Handles the answer to requestDestroy. 0 and -110 open a session with a null email and
         * the device id as pin, then show the completion alert, which finishes the activity. -117
         * and -118 show a titled failure alert that finishes the activity when closed. Any other
         * code closes progress and reports through handleConnectionError with EXIT_ACTIVITY.
         */
        @Override
        public void onResult(String token, int responseCode, Object result) {
            final AccountAuthActivity accountAuthActivity = getActivity();

            // The device id is read from the application and used as the pin of the new session.
            final String did = ((PBApplication)accountAuthActivity.getApplication()).getDid();
            switch (responseCode) {
                case 0:
                case -110:
                    AccountAuthStdScene.createUserSession(accountAuthActivity, null, did, new UserSessionCreateSuccededListener() {
                        @Override
                        public void onSuccess(String successedEmail, String successedPin) {
                            accountAuthActivity.dismissProgressDialog();
                            accountAuthActivity.showAlertById(R.string.signout_msg_unregister_complete, new SingleBtnAlertDlgListenerWithCancel() {
                                @Override
                                public void onConfirm() {
                                    AccountAuthStdScene.finishIfExit(DialogResultBehavior.EXIT_ACTIVITY, accountAuthActivity);
                                }
                                @Override
                                public void onCancel() {
                                    AccountAuthStdScene.finishIfExit(DialogResultBehavior.EXIT_ACTIVITY, accountAuthActivity);
                                }
                            });
                        }

                        @Override
                        public void onFinished() {
                        }

                    }, DialogResultBehavior.EXIT_ACTIVITY);

                    break;

                case -117:
                case -118:
                    accountAuthActivity.showTitledAlertById(R.string.accountauth_error_unregistration_failed, token, new SingleBtnAlertDlgListenerWithCancel() {
                        @Override
                        public void onConfirm() {
                            accountAuthActivity.finish();
                        }
                        @Override
                        public void onCancel() {
                            onConfirm();
                        }
                    });
                    break;

                default:
                    accountAuthActivity.dismissProgressDialog();
                    AccountAuthStdScene.handleConnectionError(accountAuthActivity, token, responseCode, DialogResultBehavior.EXIT_ACTIVITY);
                    break;
            }
        }
    }

    /**
     * Sign-out scene. initView shows a confirmation, and a false answer sends requestUnregister
     * for this device. On success a session is opened with the device id and a done dialog offers
     * finishing or going on to account deletion. CONFIRM_SIGNOUT_OTHERAPP mode switches to
     * mandatory unregistering and another message, and a decline then ends only the scene.
     */
    public static class SignOut extends AccountAuthSceneHandler {

        /**
         * Scene argument; CONFIRM_SIGNOUT_OTHERAPP is what ForceSignIn's back key passes.
         */
        protected enum LaunchMode {
            DEFAULT,
            CONFIRM_SIGNOUT_OTHERAPP,
        }

        /**
         * Account at index 0 and password at index 1, captured when sign-out starts and handed to
         * AccountUnregistration. Each capture inserts at 0 and then 1, so a second capture turns
         * [a, p] into [a2, p2, a, p], and indexes 0 and 1 always hold the latest pair.
         */
        protected ArrayList<String> savedCredentials = new ArrayList<String>();
        private MGPurchaseContentsManager purchaseContentsManager;
        /**
         * Device id read once in the constructor; it is used for the unregister request and as the
         * pin of the session opened afterwards.
         */
        protected final String deviceId;
        /**
         * UNREGISTER_ACCOUNT by default; the constructor switches it to UNREGISTER_MANDATORILY in
         * CONFIRM_SIGNOUT_OTHERAPP mode.
         */
        protected RequestUnregisterOperation unregisterOperation = RequestUnregisterOperation.UNREGISTER_ACCOUNT;
        /**
         * Message of the first confirmation; the other-app mode replaces it.
         */
        protected int signOutMessageId = R.string.signout_msg_signout;

        /**
         * Listener for the done dialog: true finishes the activity, while false moves to
         * AccountUnregistration with savedCredentials. onCancel calls onResult(false), so
         * dismissing the dialog also leads to the deletion scene.
         */
        protected MGDialogManager.TwinBtnAlertDlgListenerWithCancel signOutDoneListener = new TwinBtnAlertDlgListenerWithCancel() {
            @Override
            public void onResult(boolean yes) {
                final AccountAuthActivity accountAuthActivity = getActivity();
                if (!yes) {
                    accountAuthActivity.setSceneData(AccountUnregistration.class, savedCredentials);
                } else {
                    accountAuthActivity.finish();
                }
            }

            @Override
            public void onCancel() {
                onResult(false);
            }
        };

        /**
         * Codes 0, -110 and -108 count as signed out. A session is then opened with a null email
         * and the device id, and its success closes progress, shows the done dialog and updates
         * the analytics user info. Other codes close progress and go to handleConnectionError with
         * EXIT_ACTIVITY.
         */
        private final ConnectionResultListener signOutResultListener = new ConnectionResultListener() {
            @Override
            public void onResult(String token, int responseCode, Object result) {
                final AccountAuthActivity accountAuthActivity = getActivity();
                if (responseCode == 0 ||
                        responseCode == -110 ||
                        responseCode == -108) {
                    final String did = ((PBApplication)accountAuthActivity.getApplication()).getDid();
                    AccountAuthStdScene.createUserSession(accountAuthActivity, null, did, new UserSessionCreateSuccededListener() {
                        @Override
                        public void onSuccess(String successedEmail, String successedPin) {
                            accountAuthActivity.dismissProgressDialog();
                            showSignOutConfirm(signOutDoneListener);
                            ((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).updateUserInfo(accountAuthActivity);
                        }

                        @Override
                        public void onFinished() {
                        }

                    }, DialogResultBehavior.EXIT_ACTIVITY);

                } else {
                    accountAuthActivity.dismissProgressDialog();
                    AccountAuthStdScene.handleConnectionError(accountAuthActivity, token, responseCode, DialogResultBehavior.EXIT_ACTIVITY);
                }
            }
        };

        /**
         * Shows the signed-out dialog with an OK button and a proceed-to-deletion button, answered
         * by listener. It also sets the billing restore flag as soon as the dialog has been
         * requested.
         */
        protected void showSignOutConfirm(TwinBtnAlertDlgListenerWithCancel listener) {
            final AccountAuthActivity accountAuthActivity = getActivity();

            accountAuthActivity.showTwinButtonAlertWithOptions(accountAuthActivity, accountAuthActivity.getResources().getString(R.string.signout_msg_singout_succeeded),
                    accountAuthActivity.getResources().getString(R.string.signin_btn_ok),
                    accountAuthActivity.getResources().getString(R.string.signout_btn_proceed_unregister), true, false, listener);

            purchaseContentsManager.setBillingRestore(true);
        }

        /**
         * Other-app mode needs sceneData to be a LaunchMode equal to CONFIRM_SIGNOUT_OTHERAPP;
         * anything else keeps the defaults.
         */
        public SignOut(AccountAuthActivity stateTransitionActivity, Object sceneData) {
            super(stateTransitionActivity);
            if (sceneData instanceof LaunchMode && (LaunchMode)sceneData == LaunchMode.CONFIRM_SIGNOUT_OTHERAPP) {
                unregisterOperation = RequestUnregisterOperation.UNREGISTER_MANDATORILY;
                signOutMessageId = R.string.signout_msg_signout_otherapp;
            }

            PBApplication application = (PBApplication)stateTransitionActivity.getApplication();
            purchaseContentsManager = application.getPurchaseContentsManager();
            deviceId = application.getDid();

            // Records a screen view for the sign-out screen.
            KarteConfig.action.trackScreen(stateTransitionActivity, "logout", "ログアウト画面");
        }

        /**
         * Shows the first confirmation with signOutMessageId; signOutConfirmListener treats a
         * false answer as going ahead with sign-out.
         */
        @Override
        public void initView() {
            final AccountAuthActivity accountAuthActivity = getActivity();
            Resources res = accountAuthActivity.getResources();

            accountAuthActivity.showTwinButtonAlert(accountAuthActivity,
                    res.getString(signOutMessageId),
                    res.getString(R.string.signin_btn_cancel),
                    res.getString(R.string.signin_btn_ok), true, signOutConfirmListener);
        }

        /**
         * False shows progress, sends requestUnregister with the stored account, password and
         * device id and the chosen operation, then records the credentials for a possible account
         * deletion. True or cancel ends only the scene in mandatory mode; otherwise it finishes
         * the activity.
         */
        private final TwinBtnAlertDlgListenerWithCancel signOutConfirmListener = new TwinBtnAlertDlgListenerWithCancel() {
            @Override
            public void onResult(boolean yes) {
                final AccountAuthActivity accountAuthActivity = getActivity();
                AccountAuthConnection connection = getConnection();
                MGAccountManager accountManager = accountAuthActivity.getAccountManager();

                if (!yes) {
                    accountAuthActivity.showMessage(accountAuthActivity.getResources().getString(R.string.signout_progress_signout));

                    String accountId = accountManager.getAccount();
                    String password = accountManager.getPassword();
                    // Takes the id captured in the constructor, not a fresh read from the
                    // application.
                    String deviceId = SignOut.this.deviceId;

                    connection.requestUnregister(accountId, password, deviceId, signOutResultListener, unregisterOperation);

                    // The credentials are captured from the account manager here, in the same call
                    // that sends the unregister request.
                    savedCredentials.add(0, accountManager.getAccount());
                    savedCredentials.add(1, accountManager.getPassword());
                } else {
                    if (unregisterOperation == RequestUnregisterOperation.UNREGISTER_MANDATORILY) {
                        SignOut.this.finishScene();
                    } else {
                        accountAuthActivity.finish();
                    }
                }
            }

            @Override
            public void onCancel() {
                Activity activity = getActivity();
                if (unregisterOperation == RequestUnregisterOperation.UNREGISTER_MANDATORILY) {
                    SignOut.this.finishScene();
                } else {
                    activity.finish();
                }
            }
        };
    }

    /**
     * Sign-out without the confirmation or the unregister request. initView shows progress, saves
     * the credentials and opens a session with the device id directly; its success shows the same
     * done dialog as SignOut. The LaunchMode handling comes from SignOut's constructor.
     */
    public static class ForceSignOut extends SignOut {

        public ForceSignOut(AccountAuthActivity stateTransitionActivity, Object sceneData) {
            super(stateTransitionActivity, sceneData);
        }

        @Override
        public void initView() {
            final AccountAuthActivity accountAuthActivity = getActivity();
            Resources res = accountAuthActivity.getResources();
            accountAuthActivity.showMessage(res.getString(R.string.signout_progress_signout));

            MGAccountManager accountManager = accountAuthActivity.getAccountManager();
            // Captured before the session is opened, so the done dialog's deletion choice can pass
            // them on through savedCredentials.
            savedCredentials.add(0, accountManager.getAccount());
            savedCredentials.add(1, accountManager.getPassword());

            AccountAuthStdScene.createUserSession(accountAuthActivity, null, deviceId, new UserSessionCreateSuccededListener() {
                @Override
                public void onSuccess(String successedEmail, String successedPin) {
                    accountAuthActivity.dismissProgressDialog();
                    showSignOutConfirm(signOutDoneListener);
                }

                @Override
                public void onFinished() {
                }

            }, DialogResultBehavior.EXIT_ACTIVITY);
        }
    }

    /**
     * Callbacks of createUserSession: onSuccess receives the email and pin that were passed in,
     * which may include a null email, and must close the progress dialog itself. onFinished runs
     * on failure, after progress is closed and before the error dialog.
     */
    protected interface UserSessionCreateSuccededListener {
        public void onSuccess(String successedEmail, String successedPin);
        public void onFinished();
    }
}

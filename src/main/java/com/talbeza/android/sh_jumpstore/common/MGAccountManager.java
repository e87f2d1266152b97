/*
 * Runs account authentication requests one at a time from a FIFO queue and stores the credentials
 * that succeed. enqueueAuth appends a request and starts it only when the queue was empty.
 * processNextRequest marks the head as dispatched, resolves stored or explicit credentials and
 * posts startAuth to the main thread; the response callback answers the requester, notifies
 * Observers, removes the head and starts the next request. After a success, queued requests whose
 * credentials match the ones just stored get the same result instead of being sent. queueLock
 * guards the queue and credentialLock guards the stored account and password, and setManagers must
 * be called before any request.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.preference.AccountAuthConnection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observable;

/**
 * アカウント認証要求をキューに積んで1件ずつ実行するマネージャ。
 * 認証結果は要求元のリスナに加え、{@link Observable}の通知で認証結果の利用者すべてに配信する。
 */
public class MGAccountManager extends Observable  {

    /**
     * One queued request. When account and password are both null, the stored credentials are read
     * when the request is dispatched, not when it is queued.
     */
    private class AuthRequestQueue {
        /**
         * Set by processNextRequest so the head is sent only once, even if processNextRequest runs
         * again while the request is in flight.
         */
        public boolean dispatched;
        public final String account;
        public final String password;
        public final AccountManagerAuthListener listener;

        public AuthRequestQueue(String account, String password, AccountManagerAuthListener listener) {
            this.dispatched = false;
            this.account = account;
            this.password = password;
            this.listener = listener;
        }

        public boolean usesStoredCredentials() {
            return this.account == null && this.password == null;
        }
    }

    public final Context                  context;
    /**
     * Returned by getPassword when no account is stored, and used for the retry after error code
     * 2.
     */
    public final String           defaultPassword;
    public MGDatabaseManager      databaseManager = null;
    public MGTaskManager          taskManager     = null;
    /**
     * The head is the request in flight and stays queued until its response arrives. That is why a
     * size of 1 right after an add in enqueueAuth means nothing was running.
     */
    public final LinkedList<AuthRequestQueue> requestQueue = new LinkedList<AuthRequestQueue>();

    /**
     * アカウント名とパスワードとを読み出しから書き込みまで排他する。
     * {@link #getAccount()}, {@link #getPassword()}
     */
    public final Object credentialLock = new Object();

    /**
     * 認証要求のキューを操作する間の排他をする。
     * {@link #enqueueAuth(String, String, AccountManagerAuthListener)}, {@link #processNextRequest()}, {@link #takeMatchingListeners(boolean)}
     */
    public final Object queueLock = new Object();
    /**
     * Bound to the main looper, so startAuth is always called from the main thread, whatever
     * thread queued the request.
     */
    public final android.os.Handler mainHandler;

    public MGAccountManager(Context context, String defaultPassword) {
        this.context = context;
        this.defaultPassword = defaultPassword;
        this.mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    }

    public void setManagers(MGDatabaseManager dm, MGTaskManager tm) {
        this.databaseManager = dm;
        this.taskManager = tm;
    }

    /**
     * Read under credentialLock so it cannot interleave with the account and password pair being
     * written after a successful authentication.
     */
    public String getAccount() {
        synchronized (this.credentialLock) {
            return databaseManager.getSettingValue(context.getString(R.string.MGV_APPDATA_KEY_ACCOUNT));
        }
    }

    /**
     * With no stored account, the stored password is ignored and defaultPassword is returned. The
     * nested getAccount call takes credentialLock again, which is allowed because Java monitors
     * are reentrant.
     */
    public String getPassword() {
        synchronized (this.credentialLock) {
            String account = getAccount();
            if (account == null) {
                return this.defaultPassword;
            }
            return databaseManager.getSettingValue(context.getString(R.string.MGV_APPDATA_KEY_PASS));
        }
    }

    /**
     * 与えられたアカウント名とパスワードとで認証したとき、保存済みの認証情報の状態がどう変わるかを見分ける。
     *
     * @param account nullまたはアカウント名
     * @param password パスワード
     * @return 既定のパスワードから明示のアカウントへ移るなら1、明示のアカウントから既定のパスワードへ戻るなら2、
     *         それ以外は-1
     */
    public static int resolveAccountState(MGAccountManager manager, String account, String password) {
        // Example: with nothing stored, getPassword yields defaultPassword, so a request for
        // account "x" with a non-default password gives 1. With "x" stored under its own password,
        // a request with a null account and the default password gives 2. Any other mix, including
        // a switch between two named accounts, gives -1.
        int accountState = -1;
        final String currentAccount = manager.getAccount();
        final String currentPassword = manager.getPassword();

        if(null == currentAccount && currentPassword.equals(manager.defaultPassword) &&
                null != account && ! password.equals(manager.defaultPassword)) {
            accountState = 1;
        } else if(null != currentAccount && ! currentPassword.equals(manager.defaultPassword) &&
                null == account && password.equals(manager.defaultPassword)) {
            accountState = 2;
        }
        return accountState;
    }

    /**
     * Observer payload for a finished authentication: message carries the response JSON and
     * listener the requester. Observers also receive bare Integer account states, so they must
     * check the argument type.
     */
    public class ResultNotify {
        public String  message;
        public int     code;
        public AccountManagerAuthListener listener;

        public ResultNotify(int code, String message, AccountManagerAuthListener listener) {
            this.message  = message;
            this.code     = code;
            this.listener = listener;
        }
    }

 /**
  * 認証結果を通知するのに使われる。
  */
    public interface AccountManagerAuthListener {
        boolean onError(int errorCode, String errorMessage);
        void onResult(boolean succeeded, int auth_result, String responseJson);
    }

    /**
     * Must run with queueLock held because it removes entries from requestQueue. After a failure
     * it returns an empty list. After a success it removes and returns the listener of every
     * queued entry matching the stored credentials: either no account with a null or equal
     * password, or the same account with the same password. Example: with "x"/"p" stored, queued
     * (null,null), ("x","p") and ("y","q") yield the first two listeners and leave ("y","q")
     * queued.
     */
    public final ArrayList<AccountManagerAuthListener> takeMatchingListeners(boolean forPrivateLogin) {
        ArrayList<AccountManagerAuthListener> output = new ArrayList<AccountManagerAuthListener>();
        if (!forPrivateLogin) {
            return output;
        }
        Iterator<AuthRequestQueue> iterator = this.requestQueue.iterator();
        String current_account  = this.getAccount();
        String current_password = this.getPassword();
        while(iterator.hasNext()) {
            AuthRequestQueue status   = iterator.next();
            boolean      isUsingSame =
                    ((status.account == null && (status.password == null || status.password.equals(current_password)))
                            || (       status.account != null && status.account.equals (current_account) /*同一アカウント*/
                            && status.password.equals(current_password)))/*同一認証情報*/
                            ? true : false;/*認証情報が変化しないなら対象とする*/
            if(isUsingSame) {
                output.add(status.listener);
                iterator.remove();
            }
        }
        return output;
    }

    /** The authentication in progress, which other account work waits for; null when none. */
    public Object getBlockingOperation() {
        synchronized (this.queueLock) {
            return this.requestQueue.peek();
        }
    }

    /**
     * Queues a request that uses the stored credentials, read when the request is dispatched.
     */
    public void authenticate(AccountManagerAuthListener listener) {
        this.enqueueAuth(null, null, listener);
    }

    /**
     * Starts the request only when it is the only entry. Otherwise it waits until a response for
     * an earlier entry calls processNextRequest.
     */
    public void enqueueAuth(String account, String password, final AccountManagerAuthListener listener) {
        synchronized (this.queueLock) {
            this.requestQueue.add(this.new AuthRequestQueue(account, password, listener));
            final int count = this.requestQueue.size();
            if (1 == count) {
                this.processNextRequest();
            }
        }
    }

    /**
     * Authenticates through addUser instead of startAuth. When the response arrives, it answers
     * the caller, always notifies Observers, then removes the queue head and starts the next
     * request. It serves the default-password retry, whose original entry is still at the head, so
     * the entry removed here is the request that got error code 2.
     */
    public static void performAuth(final MGAccountManager manager, final String account, final String password, final AccountManagerAuthListener listener) {
        manager.taskManager.addUser(account, password, SLIM_CONFIG.productCode, "3.5.5",
                new MGTaskManager.AuthConnectionListener() {
                    @Override
                    public void onAuthenticated(String jsonResponse) {
                        // APIレスポンスを解析して認証結果コードを取り出す。

                        int result = MGConnectionManager.getResultCode(jsonResponse);
                        // Success here means getResultCode returned 0. The listener is called
                        // before the head is removed from the queue.
                        if (result == 0) {
                            listener.onResult(true, result, jsonResponse);
                        } else {
                            listener.onResult(false, result, jsonResponse);
                        }
                        // setChanged must come first, or Observable.notifyObservers sends nothing.
                        manager.setChanged();
                        manager.notifyObservers(manager.new ResultNotify(result, jsonResponse, listener));
                        manager.clearChanged();

                        synchronized (manager.queueLock) {
                            manager.requestQueue.poll();
                            manager.processNextRequest();
                        }
                    }
                });
    }

    /**
     * All callers hold queueLock: enqueueAuth and both response callbacks call it inside that
     * lock. It does nothing when the queue is empty or the head is already dispatched.
     */
    public final void processNextRequest() {
        final AuthRequestQueue status = this.requestQueue.peek();
        if (null == status) return;
        if (status.dispatched) return;
        status.dispatched = true;
        final String account;
        final String password;
        // Stored credentials are read now, at send time, so they include anything saved by the
        // request just before this one.
        if (status.usesStoredCredentials()) {
            account = this.getAccount();
            password = this.getPassword();
        } else {
            account = status.account;
            password = status.password;
        }
        final AccountManagerAuthListener listener = status.listener;
        // Only the network call is posted; the dispatched flag was already set synchronously
        // above.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AccountManagerAuthListener outputListener = listener;
                taskManager.startAuth(account, password, SLIM_CONFIG.productCode, "3.5.5",
                        new MGTaskManager.AuthConnectionListener() {
                            @Override
                            public void onAuthenticated(String responseJson) {
                                // The code comes from the JSON through
                                // AccountAuthConnection.toErrorCode and the connection key. Each
                                // branch below decides what the requester hears and whether
                                // Observers hear too.
                                int errorCode = AccountAuthConnection.toErrorCode(responseJson, MGConnectionManager.connectionKey);
                                int auth_result = errorCode;
                                boolean notifyObservers = true;
                                boolean succeeded = false;
                                int accountState = -1;

                                // Both 0 and -110 count as success. The state change is worked out
                                // before the new pair is saved, because resolveAccountState
                                // compares against what is stored, and account and password are
                                // written together under credentialLock.
                                if(errorCode == 0 || -110 == errorCode) {
                                    accountState = MGAccountManager.resolveAccountState(MGAccountManager.this, account, password);
                                    synchronized (credentialLock) {
                                        databaseManager.setSettingValue(context.getString(R.string.MGV_APPDATA_KEY_PASS), password);
                                        databaseManager.setSettingValue(context.getString(R.string.MGV_APPDATA_KEY_ACCOUNT), account);
                                    }
                                    listener.onResult(true, errorCode, responseJson);
                                    succeeded = true;
                                } else if (2 == errorCode) {
                                    // 既定のパスワードで認証し直す
                                    AccountManagerAuthListener internalAuthListener = new AccountManagerAuthListener() {
                                        @Override
                                        public void onResult(boolean succeeded, int auth_result, String responseJson) {
                                            // If the default-password retry succeeds and the
                                            // original request named an account, a further
                                            // default-password request is queued for the same
                                            // listener instead of answering now. It goes behind
                                            // the current head, which performAuth removes after
                                            // this call returns. Otherwise the retry's result goes
                                            // straight to the requester.
                                            if (succeeded && account != null) {
                                                MGAccountManager.this.enqueueAuth(null, defaultPassword, listener);
                                                return;
                                            }
                                            listener.onResult(succeeded, auth_result, responseJson);
                                        }
                                        @Override
                                        public boolean onError(int errorCode, String errorMessage) {
                                            return listener.onError(errorCode, errorMessage);
                                        }
                                    };
                                    // Observers are not notified for this response, because
                                    // performAuth notifies them when the retry answers. The head
                                    // also stays queued until then.
                                    MGAccountManager.this.performAuth(MGAccountManager.this, null, defaultPassword, internalAuthListener);
                                    notifyObservers = false;
                                } else if( 1 == errorCode) {
                                    listener.onResult(false, errorCode, responseJson);
                                    notifyObservers = false;
                                } else if(-4 == errorCode) {
                                    listener.onResult(false, errorCode, responseJson);
                                } else if(-9 == errorCode) {
                                    listener.onResult(false, errorCode, responseJson);
                                } else if(-119 == errorCode) {
                                    listener.onResult(false, errorCode, responseJson);
                                } else if(-106 == errorCode) {
                                    listener.onResult(false, errorCode, responseJson);
                                } else if(-108 == errorCode) {
                                    listener.onResult(false, errorCode, responseJson);
                                } else if(-103 == errorCode) {
                                    listener.onResult(false, errorCode, responseJson);
                                } else if(-101 == errorCode) {
                                    listener.onResult(false, errorCode, responseJson);
                                } else if(-104 == errorCode) {
                                    listener.onResult(false, errorCode, responseJson);
                                } else if(-120 == errorCode) {
                                    listener.onResult(false, errorCode, responseJson);
                                    notifyObservers = false;
                                } else {
                                    listener.onResult(false, errorCode, responseJson);
                                }

                                if(notifyObservers) {
                                    setChanged();
                                    ResultNotify resultNotify =
                                            new ResultNotify(errorCode, responseJson, outputListener);
                                    notifyObservers(resultNotify);
                                    clearChanged();
                                }
                                // An account state of 1 or 2 goes out as an Integer in a separate
                                // notification, after the ResultNotify one.
                                if(-1 != accountState) {
                                    setChanged();
                                    notifyObservers(accountState);
                                    clearChanged();
                                }

                                // Removing the head, answering matching queued requests and
                                // starting the next all happen in one queueLock section, so
                                // enqueueAuth cannot find an empty queue and start a request
                                // partway through.
                                synchronized (queueLock) {
                                    if (2 != errorCode) {
                                        // エラーコード2のときは既定のパスワードでの再認証の完了時に取り出される
                                        requestQueue.poll();
                                    }
                                    // On success, queued requests with the same credentials get
                                    // this same result without a request of their own. After a
                                    // failure the list is empty and those requests run in turn.
                                    ArrayList<AccountManagerAuthListener> list = takeMatchingListeners(succeeded);
                                    for (AccountManagerAuthListener actualListener : list) {
                                        actualListener.onResult(succeeded, auth_result, responseJson);
                                    }
                                    // Starts whatever is now at the head, which may be a request
                                    // queued while this response was being handled.
                                    processNextRequest();
                                }
                            }
                        });
            }
        });
    }
}

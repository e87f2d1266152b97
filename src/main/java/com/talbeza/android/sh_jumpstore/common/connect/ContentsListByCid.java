/*
 * Fetches a contents list for given content IDs on a background thread and passes the JSON text to
 * a listener. Each fetch sends a V1 request for the configured product, formats and IDs, with
 * hidden and meta entries included. The code then maps the result code to one of three outcomes:
 * deliver the body, re-authenticate and retry, or report an error. retryCount is shared by every
 * fetch on an instance and bounds repeated re-authentication; any delivered result except a retry
 * resets it.
 */
package com.talbeza.android.sh_jumpstore.common.connect;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;

import java.util.List;

public class ContentsListByCid {
    public final Context context;
    public final MGAccountManager accountManager;
    public final MGFileManager fileManager;

    /**
     * volatile because the count is read and updated from each fetch's worker thread.
     */
    public volatile int retryCount = 0;

    public ContentsListByCid(final Context context, final MGAccountManager accountManager,
            final MGFileManager fileManager) {
        this.context = context;
        this.accountManager = accountManager;
        this.fileManager = fileManager;
    }

    /**
     * Builds a response holding only a result code and no body, so it flows through the same code
     * mapping as a real one.
     */
    public final MGConnectionManager.MGResponse createErrorResponse(final String errorCode) {
        MGConnectionManager.MGResponse resp = new MGConnectionManager.MGResponse();
        resp.resultCode = errorCode;
        return resp;
    }

    /**
     * Returns at once; the listener is called on the worker thread or, after re-authentication,
     * from the auth callback.
     */
    public void fetchContentsList(final List<String> cids, final MGTaskManager.GetContentsListJsonListener listener, final String extraParams) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //コンテンツ情報リクエスト
                MGConnectionManager.MGResponse response = ConnectV1Contents.buildContentsRequest(context,
                        null,
                        SLIM_CONFIG.productCode,
                        MGConnectionManager.contentsListUrl,
                        SLIM_CONFIG.contentFormatNames,
                        null,
                        null,
                        cids,
                        true,
                        true,
                        fileManager,
                        extraParams);

                // A missing response is treated as error code "L08".
                if (response == null) {
                    response = createErrorResponse("L08");
                }

                int ret = MGConnectionManager.getResultCode(response.resultCode);
                switch (ret) {
                    // These four mapped codes all deliver the body, decoded as UTF-8, together
                    // with the raw result code string.
                    case -24:
                    case -17:
                    case 3:
                    case 0:
                        retryCount = 0;
                        if (listener != null) {
                            listener.onContentsListJson(ret, response.body == null ? null : new String(response.body, java.nio.charset.StandardCharsets.UTF_8), response.resultCode);
                        }
                        break;
                    case -5:
                        // Counting: retryCount goes 0→1→2→3→4 on four -5 results, each followed by
                        // a re-auth and retry; a fifth -5 finds 4 > 3 and reports -5 with "L06".
                        if (retryCount > 3) {
                            retryCount = 0;
                            if (listener != null) {
                                listener.onContentsListJson(-5, null, "L06");
                            }
                            return;
                        }

                        // The increment happens before re-authentication, so the retried fetch
                        // sees the new count.
                        retryCount += 1;

                        //再度認証処理を走らせる
                        accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                            @Override
                            public void onResult(boolean result, int errorType, String messageId) {
                                // A successful auth repeats the identical request on a new thread;
                                // a failed auth passes the auth error type and message to the
                                // listener.
                                if (result) {
                                    //再度同じリクエストを投げる
                                    fetchContentsList(cids, listener, extraParams);
                                } else {
                                    if (listener != null) {
                                        listener.onContentsListJson(errorType, null, messageId);
                                    }
                                }
                            }

                            @Override
                            public boolean onError(int errorType, String messageId) {
                                // Returning false here means this listener handles no auth errors
                                // through onError.
                                return false;
                            }
                        });
                        break;
                    default:
                        // Any other mapped code is reported as -1 with "L08".
                        retryCount = 0;
                        if (listener != null) {
                            listener.onContentsListJson(-1, null, "L08");
                        }
                        break;
                }
            }
        });
        // The body decode and the listener both run on this minimum-priority thread.
        thread.setPriority(Thread.MIN_PRIORITY);
        //スレッドは作る
        thread.start();
    }
}

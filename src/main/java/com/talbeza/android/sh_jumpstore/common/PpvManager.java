/*
 * Wraps the pay-per-view purchase and rental-right web calls for one user and keeps their results
 * in memory. Each network method starts a minimum-priority background thread, sends its request
 * through MGConnectionManager with userId, reduces the response to a result code with
 * getResultCode, and calls its listener from that thread. A result of -5 makes the method ask the
 * account manager to re-authenticate with the stored account and password; on success the same
 * method is called again, bounded by a retry counter field for that operation. Purchase results
 * are held in currentPpvRights, and rental rights are held per group and content id in
 * rentalRightsCache through the synchronized cache methods.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The retry counters are plain instance fields, so every call of the same kind, including calls
 * running at the same time on different threads, reads and writes one shared counter.
 */
public class PpvManager {
    /**
     * ユーザID
     */
    public String userId = null;
    /**
     * Gson
     */
    public Gson gson = new Gson();
    /**
     * Used only for re-authentication: when any request returns -5, its account and password are
     * passed to enqueueAuth, so it must be set before that case can be reached.
     */
    public MGAccountManager accountManager = null;
    /**
     * PostPpvRightsのリトライ回数
     */
    public int postRightsRetryCount;
    /**
     * DeletePpvRightsのリトライ回数
     */
    public int deleteRightsRetryCount;
    /**
     * GetPpvRightsのリトライ回数
     */
    public int getRightsRetryCount;
    /**
     * PostPpvRentalRightのリトライ回数
     */
    public int postRentalRightRetryCount = 0;
    /**
     * GetPpvRentalRightのリトライ回数
     */
    public int getRentalRightsRetryCount = 0;
    /**
     * まとめて取得したPPV視聴権キャッシュ情報を格納
     */
    public final Map<String, Map<String, PpvRentalRight>> rentalRightsCache = new HashMap<String, Map<String, PpvRentalRight>>();
    /**
     * ユーザの現在のPPV視聴権情報 PpvRights
     * キャッシュ
     * @see {@link PpvManager#getPpvRights(GetPpvRightsListener)}
     */
    public PpvRights currentPpvRights = null;

    /**
     * Both values are stored as given, and userId is sent as the first argument of every request
     * in this class.
     */
    public PpvManager(MGAccountManager accountManager, String id) {
        this.accountManager = accountManager;
        this.userId = id;
    }

    /**
     * PPV賃借権情報を更新する。
     * @param groupId コンテンツグループID
     * @param contentId コンテンツID
     * @param rightId 視聴権ID
     * @param listener 処理結果受け取り
     */
    public void updatePpvRentalRight(String groupId, String contentId, String rightId, PostPpvRentalRightListener listener) {
        // Same path as postPpvRentalRight2, but isPost is false, so sendPpvRentalRight issues the
        // update request instead of the post request; both variants share
        // postRentalRightRetryCount.
        sendPpvRentalRight(false, groupId, contentId, rightId, listener);
    }

    /**
     * PpvRightsのレスポンス情報をわたすリスナー
     */
    public static interface PostPpvRightsListener {
        /**
         * PPV購入のpost結果を受け取る
         * @param response WebAPIレスポンス
         * @param ppvRights PPV視聴権
         */
        void onPpvRightsPosted(MGConnectionManager.MGResponse response, PpvRights ppvRights);
    }

    /**
     * PpvRightsのレスポンス情報をわたすリスナー
     */
    public static interface GetPpvRightsListener {
        /**
         * 現在購入している中で最新の購入情報の取得完了時に呼ばれる
         * @param response WebAPIレスポンス
         * @param ppvRights PPV視聴権リスト
         */
        void onPpvRightsReceived(MGConnectionManager.MGResponse response, PpvRights[] ppvRights);
    }

    /**
     * PpvRentalRightのレスポンス情報をわたすリスナー（単数形）
     */
    public static interface PostPpvRentalRightListener {
        /**
         * PPV賃借権の登録、更新完了時に呼ばれる
         * @param result 成功/失敗を示すコード
         * @param rental_right PPV賃借権
         */
        void onPpvRentalRightPosted(int result, PpvRentalRight rental_right);
    }

    /**
     * PpvRentalRightのレスポンス情報をわたすリスナー
     */
    public static interface GetPpvRentalRightListener {
        /**
         * PPV賃借権の取得完了時に呼ばれる
         * @param result 成功/失敗を示すコード
         * @param rental_rights PPV賃借権リスト
         */
        void onPpvRentalRightsReceived(int result, List<PpvRentalRight> rental_rights);
    }

    /**
     * キャッシュしているユーザの現在のPPV視聴権情報 PpvRights を返す
     */
    public PpvRights getCurrentPpvRights() {
        // Both arms of the conditional return the field; it holds whatever the last purchase or
        // rights fetch stored, or null before either has run.
        return (currentPpvRights == null) ? null : currentPpvRights;
    }

    /**
     * レスポンスの current_ppv_rights から先頭のPPV視聴権を取り出す
     */
    public final PpvRights parseCurrentPpvRights(byte[] bytes) {
        // A null body gives null before any reader is created, so the finally block below has
        // nothing to close.
        if (bytes == null) {
            return null;
        }
        JsonReader reader = null;
        try {
            // Streams the top-level object and hands only the current_ppv_rights value to Gson as
            // an array; every other member is skipped, so extra fields in the response do not
            // affect the result.
            reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
            PpvRights[] array = null;
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String type = reader.nextName();
                    if (type.equals("current_ppv_rights")) {
                        // If the key appears more than once, each later array replaces the earlier
                        // one and the last one wins.
                        array = gson.fromJson(reader, PpvRights[].class);
                    } else {
                        reader.skipValue();
                    }
                }
            } finally {
                // This inner finally runs even when parsing threw, and an exception from endObject
                // then replaces the first one before the handlers below catch it.
                reader.endObject();
            }
            // Only the first element is returned: for {"current_ppv_rights":[A,B]} the result is
            // A, while a missing key or an empty array gives null.
            if (array == null || array.length == 0) {
                return null;
            }
            return array[0];
        } catch (JsonSyntaxException e) {
            Log.e("PUBLIS", "PpvManager::parseCurrentPpvRightsResponse() JsonSyntaxException parse error.");
            e.printStackTrace();
        } catch (JsonIOException e) {
            Log.e("PUBLIS", "PpvManager::parseCurrentPpvRightsResponse() JsonIOException parse error.");
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Log.e("PUBLIS", "PpvManager::parseCurrentPpvRightsResponse() IllegalStateException parse error.");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("PUBLIS", "PpvManager::parseCurrentPpvRightsResponse() IOException parse error.");
            e.printStackTrace();
        } catch (ClassCastException e) {
            Log.e("PUBLIS", "PpvManager::parseCurrentPpvRightsResponse() ClassCastException parse error.");
            e.printStackTrace();
        } finally {
            // The finally runs on every path, including the returns inside the try, and a close
            // error is only logged without changing the returned value.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("PUBLIS", "PpvManager::parseCurrentPpvRightsResponse() reader close error.");
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * PPV購入
     * @param product_code プロダクトコード
     * @param content_form_id コンテンツID
     * @param listener 処理結果受け取り
     */
    public void postPpvRights(final String product_code, final String content_form_id,
            final PostPpvRightsListener listener) {

        // The request runs on a new thread, so postPpvRights returns at once and the listener is
        // invoked from that background thread rather than the caller's.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int errorCode = 0;
                MGConnectionManager.MGResponse response = MGConnectionManager.postPpvRights(
                        userId, SLIM_CONFIG.productCode, "3.5.5",
                        product_code, content_form_id);
                // A null response is replaced by an empty MGResponse so getResultCode always
                // receives an object; the code it yields for that object decides which branch
                // runs.
                if (response == null) {
                    response = new MGConnectionManager.MGResponse();
                }
                errorCode = MGConnectionManager.getResultCode(response.resultCode);
                // Codes 0 and -26 take the same branch: the whole body is parsed as a single
                // PpvRights object, stored in currentPpvRights and passed to the listener.
                switch (errorCode) {
                case 0:
                case -26:
                    postRightsRetryCount = 0;
                    byte[] bytes = response.body;
                    // Here the body is one PpvRights object, whereas the -38 branch takes it from
                    // the current_ppv_rights array through parseCurrentPpvRights.
                    currentPpvRights = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(bytes)), PpvRights.class);
                    if (listener != null) {
                        listener.onPpvRightsPosted(response, currentPpvRights);
                    }
                    break;
                case -5://AUTHCODE_INVALID
                    // The counter is checked before it is incremented, so re-auth runs at counts
                    // 0, 1, 2 and 3, up to four times, and the fifth -5 in a row goes to the else
                    // branch.
                    if (postRightsRetryCount <= 3) {
                        postRightsRetryCount++;
                        // response is reassigned above and so cannot be captured directly; this
                        // final copy lets the auth callback report it when re-auth fails.
                        final MGConnectionManager.MGResponse authResponse = response;
                        accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                            @Override
                            public void onResult(boolean success, int code, String jump_store_auth_code) {
                                if (success) {
                                    // The counter is kept when re-sending, so repeated re-auths
                                    // share one retry budget.
                                    postPpvRights(product_code, content_form_id, listener);
                                } else {
                                    // A failed re-auth ends the purchase with a null result.
                                    postRightsRetryCount = 0;
                                    if (listener != null) {
                                        listener.onPpvRightsPosted(authResponse, null);
                                    }
                                }
                            }

                            @Override
                            public boolean onError(int code, String authcode) {
                                // This path resets the counter and returns false, and it makes no
                                // listener call.
                                postRightsRetryCount = 0;
                                return false;
                            }
                        });
                    } else {
                        // Once retries are used up, the counter is reset and the listener gets a
                        // null result.
                        postRightsRetryCount = 0;
                        if (listener != null) {
                            listener.onPpvRightsPosted(response, null);
                        }
                    }
                    break;
                // The -38 body carries rights in the current_ppv_rights array; the first entry,
                // which may be null, is cached and given to the listener.
                case -38:
                    postRightsRetryCount = 0;
                    currentPpvRights = parseCurrentPpvRights(response.body);
                    if (listener != null) {
                        listener.onPpvRightsPosted(response, currentPpvRights);
                    }
                    break;
                default://ERROR
                    // Any other code resets the counter so the next purchase starts with a full
                    // retry budget, and the listener receives the response with null rights.
                    postRightsRetryCount = 0;
                    if (listener != null) {
                        listener.onPpvRightsPosted(response, null);
                    }
                    break;
                }
            }
        });
        // Every request thread in this class is started at minimum priority before it runs.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * ユーザが現在購入しているPPVリスト情報を取得します
     * @param listener 購入情報リスナ
     */
    public void getPpvRights(final GetPpvRightsListener listener) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int errorCode = 0;
                MGConnectionManager.MGResponse response = MGConnectionManager.getPpvRights(userId,
                                                                          SLIM_CONFIG.productCode,
                                                                          "3.5.5");

                if (response == null) {
                    response = new MGConnectionManager.MGResponse();
                }
                errorCode = MGConnectionManager.getResultCode(response.resultCode);

                switch (errorCode) {
                case 0:
                    getRightsRetryCount = 0;
                    byte[] bytes = response.body;
                    // On success the body is a bare JSON array: its first element becomes
                    // currentPpvRights, a null or empty array clears it, and the listener still
                    // receives the whole array.
                    PpvRights[] ppvRightsArray = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(bytes)), PpvRights[].class);
                    if (ppvRightsArray != null && ppvRightsArray.length > 0) {
                        currentPpvRights = ppvRightsArray[0];
                    } else {
                        currentPpvRights = null;
                    }
                    if (listener != null) {
                        listener.onPpvRightsReceived(response, ppvRightsArray);
                    }
                    break;
                case -5://AUTHCODE_INVALID
                    // Re-auth is attempted while the counter is 0 to 3, so up to four times in a
                    // row.
                    if (getRightsRetryCount > 3) {
                        break;
                    }
                    getRightsRetryCount++;
                    accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                        @Override
                        public void onResult(boolean success, int code, String jumpStoreAid) {
                            if (success) {
                                // A successful re-auth resets the counter before the repeat call,
                                // so each fresh -5 after a good re-auth starts a new budget,
                                // unlike postPpvRights, which keeps its count.
                                getRightsRetryCount = 0;
                                getPpvRights(listener);
                            }
                        }

                        @Override
                        public boolean onError(int code, String message) {
                            // A re-auth error resets the counter and returns false.
                            getRightsRetryCount = 0;
                            return false;
                        }
                    });
                    break;
                default://Error
                    getRightsRetryCount = 0;
                    if (listener != null) {
                        listener.onPpvRightsReceived(response, null);
                    }
                    break;
                }
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * PpvRentalRightをパースする
     */
    public final PpvRentalRight parsePpvRentalRight(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            // The whole body is parsed as one PpvRentalRight; a Gson syntax or IO error is printed
            // and becomes null, the same value a null body gives.
            PpvRentalRight rental_right = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(bytes)), PpvRentalRight.class);
            return rental_right;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * PpvRentalRightのBodyをパースする
     */
    public final PpvRentalRight.PpvRentalRightBody parsePpvRentalRightBody(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            // Same pattern for the paged body, which carries the rights list and the total page
            // count that getPpvRentalRightPage reads.
            PpvRentalRight.PpvRentalRightBody body = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(bytes)), PpvRentalRight.PpvRentalRightBody.class);
            return body;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * PPV賃借権情報を登録する。
     * @param groupId コンテンツグループID
     * @param contentId コンテンツID
     * @param rightId 視聴権ID
     * @param listener 処理結果受け取り
     */
    public void postPpvRentalRight2(String groupId, String contentId, String rightId, PostPpvRentalRightListener listener) {
        // Post variant of sendPpvRentalRight; updatePpvRentalRight is the update variant with the
        // same arguments.
        sendPpvRentalRight(true, groupId, contentId, rightId, listener);
    }

    /**
     * PPV賃借権情報の登録、更新を行う。
     * @param isPost 実行するBoolean値。Post or Updateか。
     * @param groupId コンテンツグループID
     * @param contentId コンテンツID
     * @param rightId 視聴権ID
     * @param listener 処理結果受け取り
     */
    public final void sendPpvRentalRight(boolean isPost, final String groupId, final String contentId, final String rightId,
            final PostPpvRentalRightListener listener) {
        // パラメータのnullチェック
        if (groupId == null || contentId == null || rightId == null || listener == null) {
            // Every branch below calls the listener without a null check, so it is required here;
            // when any argument is missing nothing is sent and no callback happens.
            Log.e("PUBLIS", "PpvManager::postPpvRentalRight() some parameters are null");
            return;
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The request carries rightId and groupId only; contentId is not sent.
                MGConnectionManager.MGResponse response = isPost
                        ? MGConnectionManager.postPpvRentalRight(userId, SLIM_CONFIG.productCode, rightId, groupId)
                        : MGConnectionManager.updatePpvRentalRight(userId, SLIM_CONFIG.productCode, rightId, groupId);
                if (response == null) {
                    response = new MGConnectionManager.MGResponse();
                }

                int resultCode = MGConnectionManager.getResultCode(response.resultCode);
                switch (resultCode) {
                // 0 and -26 both count as success, but the body must still parse into a
                // PpvRentalRight, otherwise the listener gets -1 with null.
                case 0:
                case -26:

                    // 処理成功
                    postRentalRightRetryCount = 0;

                    // PPV賃借権のレスポンスを取得
                    PpvRentalRight rental_right = parsePpvRentalRight(response.body);
                    if (rental_right != null) {
                        // The right is added to rentalRightsCache before the listener runs, so the
                        // cache already holds it when the callback executes.
                        addPpvRentalRight2(contentId, rental_right);
                        // リスナーを呼び出す
                        listener.onPpvRentalRightPosted(resultCode, rental_right);

                    } else {
                        // リスナーを呼び出す
                        listener.onPpvRentalRightPosted(-1, null);
                    }
                    break;

                case -5:

                    // リトライ回数を超えている場合はエラー処理
                    if (postRentalRightRetryCount >= 3) {
                        // With >= 3 re-auth runs at counts 0, 1 and 2, three times, one fewer than
                        // postPpvRights; after that the listener gets -5 with null and the counter
                        // starts over.
                        postRentalRightRetryCount = 0;
                        // リスナーを呼び出す
                        listener.onPpvRentalRightPosted(resultCode, null);
                        break;
                    }

                    // authcodeを再取得してリトライ
                    postRentalRightRetryCount++;
                    // isPost is never reassigned, so the anonymous callback can capture it and
                    // resend the same kind of request.
                    accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                        @Override
                        public void onResult(boolean isSuccess, int errorCode, String url) {
                            if (isSuccess) {
                                // The counter is kept across the resend, so all three re-auth
                                // attempts count against one budget for the whole chain of calls.
                                sendPpvRentalRight(isPost, groupId, contentId, rightId, listener);
                            } else {
                                // A failed re-auth reports the auth callback's error code, not -5,
                                // to the listener.
                                postRentalRightRetryCount = 0;
                                // リスナーを呼び出す
                                listener.onPpvRentalRightPosted(errorCode, null);
                            }
                        }
                        @Override
                        public boolean onError(int errorCode, String url) {
                            // onError returns false without resetting the counter or calling the
                            // listener.
                            return false;
                        }
                    });
                    break;

                default:
                    // 認証エラー以外の場合は終了
                    postRentalRightRetryCount = 0;
                    // リスナーを呼び出す
                    listener.onPpvRentalRightPosted(resultCode, null);
                    break;
                }
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * ユーザが現在購入しているPPVリストを取得します。
     * @param groupId コンテンツグループID
     * @param listener 処理結果受け取り
     */
    public void getPpvRentalRight2(String groupId, GetPpvRentalRightListener listener) {
        // Paging starts at page 1 with 200 entries per page and a fresh list that collects every
        // page's rights.
        getPpvRentalRightPage(1, 200, new ArrayList<PpvRentalRight>(), groupId, listener);
    }

    /**
     * ユーザが現在購入しているPPVリストをページ単位で取得します。
     * @param page 何ページ目を取得するか
     * @param entrySize 1ページの取得数
     * @param rental_rights 取得済みのPpvRentalRightを貯めるリスト
     * @param groupId コンテンツグループID
     * @param listener 処理結果受け取り
     */
    public final void getPpvRentalRightPage(final int page, final int entrySize, final List<PpvRentalRight> rental_rights,
            final String groupId, final GetPpvRentalRightListener listener) {
        // パラメータのチェック
        if (page < 1 || entrySize < 1 || rental_rights == null || listener == null) {
            // The checks run on every page, recursive calls included; invalid arguments log and
            // return with no callback.
            Log.e("PUBLIS", "PpvManager::getPpvRentalRight() some paremters are invalid");
            return;
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each page is its own request on its own thread, and the next page's thread is
                // started from inside the previous one.
                MGConnectionManager.MGResponse response = MGConnectionManager.getPpvRentalRights(userId, SLIM_CONFIG.productCode, groupId, page, entrySize);
                if (response == null) {
                    response = new MGConnectionManager.MGResponse();
                }

                int resultCode = MGConnectionManager.getResultCode(response.resultCode);
                switch (resultCode) {
                case 0:
                    // 処理成功
                    getRentalRightsRetryCount = 0;

                    // PPV賃借権のレスポンスを取得
                    PpvRentalRight.PpvRentalRightBody rental_rights_body = parsePpvRentalRightBody(response.body);
                    // A success without a parseable body or rights list ends the whole fetch with
                    // -1 and null, and pages collected so far are not reported.
                    if (rental_rights_body == null || rental_rights_body.getPpvRentalRights() == null) {
                        // リスナーを呼び出す
                        listener.onPpvRentalRightsReceived(-1, null);
                        break;
                    }

                    // 取得したPpvRentalRightをリストに追加
                    rental_rights.addAll(rental_rights_body.getPpvRentalRights());
                    // If the server reports totalPages 3 with 200 per page, pages 1 and 2 recurse,
                    // and page 3 falls through to replace the group's cache entry and call the
                    // listener once with the combined list.
                    int totalPages = rental_rights_body.getTotalPages();
                    // まだ最後のページでない場合は次のページを取得（再帰）
                    if (page < totalPages) {
                        // The recursive call returns right after starting a new thread, so this
                        // thread ends here and only the last page's thread calls the listener.
                        getPpvRentalRightPage(page+1, entrySize, rental_rights, groupId, listener);
                        break;
                    }

                    // キャッシュに保存
                    putPpvRentalRights2(groupId, rental_rights);

                    // リスナーを呼び出す
                    listener.onPpvRentalRightsReceived(resultCode, rental_rights);
                    break;
                case -5:
                    // リトライ回数を超えている場合はエラー処理
                    if (getRentalRightsRetryCount >= 3) {
                        // As in sendPpvRentalRight, re-auth runs at counts 0, 1 and 2 before the
                        // listener gets -5 with null.
                        getRentalRightsRetryCount = 0;
                        // リスナーを呼び出す
                        listener.onPpvRentalRightsReceived(resultCode, null);
                        break;
                    }

                    // authcodeを再取得してリトライ
                    getRentalRightsRetryCount++;
                    accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                        @Override
                        public void onResult(boolean isSuccess, int errorCode, String url) {
                            if (isSuccess) {
                                // Retries the same page with the list built so far, so earlier
                                // pages are kept across a re-auth.
                                getPpvRentalRightPage(page, entrySize, rental_rights, groupId, listener);
                            } else {
                                getRentalRightsRetryCount = 0;
                                // リスナーを呼び出す
                                listener.onPpvRentalRightsReceived(errorCode, null);
                            }
                        }
                        @Override
                        public boolean onError(int errorCode, String url) {
                            return false;
                        }
                    });
                    break;
                default:
                    // Any other code resets the counter and ends the fetch; rights from earlier
                    // pages are not passed on.
                    getRentalRightsRetryCount = 0;
                    // リスナーを呼び出す
                    listener.onPpvRentalRightsReceived(resultCode, null);
                    break;
                }
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * 指定したコンテンツのPPVリストをコンテンツIDをキーにして保持している情報を取得する。
     * Cacheなので更新されないデータがある可能性も。
     * @param group_id コンテンツグループID
     * @param cid コンテンツID
     */
    public synchronized PpvRentalRight getCachedPpvRentalRight2(String group_id, String cid) {
        // パラメータのnullチェック
        if (group_id == null || cid == null) {
            Log.e("PUBLIS", "PpvManager::getCachedPpvRentalRight() some parameters are null");
            return null;
        }
        // Two-level lookup: the group id selects a map and the content id selects the right, and a
        // missing or empty group map or an unknown content id gives null; like the other cache
        // methods it holds this manager's lock.
        Map<String, PpvRentalRight> map = rentalRightsCache.get(group_id);
        if (map == null || map.isEmpty()) {
            return null;
        }
        return map.get(cid);
    }

    /**
     * PPV賃借権リストをコンテンツIDをキーにしたMAPにしてメモリで保持する。
     * @param group_id コンテンツグループID
     * @param rental_rights PPV賃借権リスト
     */
    public final synchronized void putPpvRentalRights2(String group_id, List<PpvRentalRight> rental_rights) {
        // パラメータのnullチェック
        if (group_id == null || rental_rights == null) {
            Log.e("PUBLIS", "PpvManager::putPpvRentalRights() some parameters are null");
            return;
        }

        // A new map replaces the group's old one, so rights absent from the list leave the cache,
        // and for duplicate content ids the last one in list order stays.
        Map<String, PpvRentalRight> map = new HashMap<String, PpvRentalRight>();
        for (PpvRentalRight rental_right : rental_rights) {
            map.put(rental_right.getContentId(), rental_right);
        }
        rentalRightsCache.put(group_id, map);
    }

    /**
     * PPV賃借権をコンテンツIDをキーにしたMAPに追加してメモリで保持する。
     * @param group_id コンテンツグループID
     * @param rental_right PPV賃借権
     */
    public final synchronized void addPpvRentalRight2(String group_id, PpvRentalRight rental_right) {
        // パラメータのnullチェック
        if (group_id == null || rental_right == null) {
            Log.e("PUBLIS", "PpvManager::addPpvRentalRight() some parameters are null");
            return;
        }

        // Adds to the group's existing map, creating one when absent, and overwrites any entry
        // with the same content id.
        Map<String, PpvRentalRight> map = rentalRightsCache.get(group_id);
        if (map == null) {
            map = new HashMap<String, PpvRentalRight>();
        }
        map.put(rental_right.getContentId(), rental_right);
        // Storing the map back matters only when it was just created; for an existing map it
        // stores the same instance again.
        rentalRightsCache.put(group_id, map);
    }
    /**
     * キャッシュされているPPVリスト情報を削除する。
     * @param group_id コンテンツグループID
     * @param cid コンテンツID
     * @return 削除したPPV賃借権情報
     */
    public synchronized PpvRentalRight removePpvRentalRight(String group_id, String cid) {
        // パラメータのnullチェック
        if (group_id == null || cid == null) {
            Log.e("PUBLIS", "PpvManager::removePpvRentalInfo() some parameters are null");
            return null;
        }

        // Only the entry is removed; the group map stays even when empty, which
        // getCachedPpvRentalRight2 treats like a missing group.
        Map<String, PpvRentalRight> map = rentalRightsCache.get(group_id);
        if (map == null) {
            return null;
        }
        // Returns the removed right, or null when that content id was not cached.
        return map.remove(cid);
    }

    /**
     * Receives only the raw MGResponse, so callers read the outcome from its result code.
     */
    public static interface DeletePpvRightsListener {
        void onPpvRightsDeleted(MGConnectionManager.MGResponse response);
    }


    /**
     * 指定したPPV視聴権を削除する。
     * @param right_index 削除する視聴権のID
     * @param listener 処理結果受け取り
     */
    public void deletePpvRights(final int right_index, final DeletePpvRightsListener listener) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                MGConnectionManager.MGResponse response = MGConnectionManager.deletePpvRights(userId, SLIM_CONFIG.productCode,
                        "3.5.5", right_index);

                if (response == null) {
                    response = new MGConnectionManager.MGResponse();
                }
                int errorCode = MGConnectionManager.getResultCode(response.resultCode);
                // Every code other than -5, success and failure alike, resets the counter and
                // hands the response to the listener.
                if (errorCode != -5) {
                    deleteRightsRetryCount = 0;
                    if (listener != null) {
                        listener.onPpvRightsDeleted(response);
                    }
                } else if (deleteRightsRetryCount <= 3) {
                    // As in postPpvRights, the check before incrementing allows up to four
                    // re-auths; a successful one resends the same right_index.
                    deleteRightsRetryCount++;
                    accountManager.enqueueAuth(accountManager.getAccount(),
                            accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                                @Override
                                public void onResult(boolean success, int code, String jumpStoreAid) {
                                    if (success) {
                                        deletePpvRights(right_index, listener);
                                    }
                                }

                                @Override
                                public boolean onError(int code, String message) {
                                    return false;
                                }
                            });
                }
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * 指定した賃借権情報を取得する。
     * @param right_index 取得する賃借権のID
     * @param listener 処理結果受け取り
     */
    public void checkPpvRentalRight(final int right_index, final GetPpvRentalRightListener listener) {
        // パラメータのnullチェック
        if (listener == null) {
            Log.e("PUBLIS", "PpvManager::getPpvRentalRightCheck() some paremters are invalid");
            return;
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                MGConnectionManager.MGResponse response = MGConnectionManager.checkPpvRentalRight(
                        userId, SLIM_CONFIG.productCode, right_index);
                if (response == null) {
                    response = new MGConnectionManager.MGResponse();
                }
                int resultCode = MGConnectionManager.getResultCode(response.resultCode);
                // Only 0 counts as success here, so -26 is reported as an error, and there is no
                // -5 re-auth in this method.
                if(resultCode != 0) {
                    // 処理成功以外の場合はエラー処理
                    listener.onPpvRentalRightsReceived(resultCode, null);
                } else {
                    // 処理成功
                    // PPV賃借権のレスポンスを取得
                    PpvRentalRight rental_right = parsePpvRentalRight(response.body);
                    // The single right is wrapped in a one-element list so
                    // GetPpvRentalRightListener serves both this lookup and the paged fetch; -1
                    // marks an unparseable body, and nothing is cached on this path.
                    if (rental_right == null) {
                        // リスナーを呼び出す
                        listener.onPpvRentalRightsReceived(-1, null);
                    } else {
                        // リストに変換
                        List<PpvRentalRight> rental_rights = new ArrayList<PpvRentalRight>();
                        rental_rights.add(rental_right);
                        // リスナーを呼び出す
                        listener.onPpvRentalRightsReceived(resultCode, rental_rights);
                    }
                }
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

}

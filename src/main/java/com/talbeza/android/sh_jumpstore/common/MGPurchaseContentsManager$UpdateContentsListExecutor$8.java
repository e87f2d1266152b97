/*
 * Downloads the user's contents list and keeps only entries that are associated with the app and
 * own other contents. It stores them in the executor's shared item map. doInBackground clears that
 * map under the executor's lock, runs the request and parses the body item by item. It then adds a
 * derived entry for each owned content id, which inherits the owning entry's purchase data, and
 * copies the result into the shared map under the same lock. onPostExecute and onCancelled run on
 * the main thread, clear the executor's task reference, and then either report failure or
 * cancellation or ask the main handler to proceed.
 */
package com.talbeza.android.sh_jumpstore.common;

import app.common.util.log.LogHelper;

import android.os.AsyncTask;

import com.talbeza.android.sh_jumpstore.common.connect.UserContentsListConnect;
import com.talbeza.android.sh_jumpstore.common.util.UserContentsJsonTools;
import com.talbeza.android.sh_jumpstore.debug_window.DebugWindow;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MGPurchaseContentsManager$UpdateContentsListExecutor$8 extends AsyncTask<Void,Void,MGConnectionManager.MGResponse> {
    // 非staticな内部クラスのため、このUpdateContentsListExecutor$8が参照するUpdateContentsListExecutorを保持しておく
    public final MGPurchaseContentsManager.UpdateContentsListExecutor executor;

    public MGPurchaseContentsManager$UpdateContentsListExecutor$8(MGPurchaseContentsManager.UpdateContentsListExecutor executor) {
        this.executor = executor;
    }

    @Override
    public MGConnectionManager.MGResponse doInBackground(Void...args){
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        // Cleared first, so the shared map stays empty whenever the result code is non-zero or
        // parsing aborts, because the fill at the end is skipped in those cases.
        synchronized (MGPurchaseContentsManager.UpdateContentsListExecutor.getLock(executor)) {
            MGPurchaseContentsManager.UpdateContentsListExecutor.getItemMap(executor).clear();
        }
        final MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
        UserContentsListConnect connect =
                new UserContentsListConnect(MGPurchaseContentsManager.UpdateContentsListExecutor.getAccount(executor),
                        MGPurchaseContentsManager.UpdateContentsListExecutor.getDatabaseManager(executor),
                        MGPurchaseContentsManager.UpdateContentsListExecutor.getDeviceId(executor));
        // The listener only copies msgId and the body into response, and statusCode is ignored.
        // The check below reads response right after this call returns, so the listener must have
        // run by then.
        connect.requestUserContentsList(
                new MGTaskManager.GetUserDependedDataConnectionListener() {
                    @Override
                    public void onUserDataReceived(int statusCode, byte[] resultObj, String msgId) {
                        response.body = resultObj;
                        response.resultCode = msgId;
                    }
                }
        );

        // Only result code 0 leads to parsing; any other code leaves the map empty and is reported
        // in onPostExecute.
        if (MGConnectionManager.getResultCode(response.resultCode) == 0) {
            // LinkedHashMap keeps insertion order, so kept items follow response order and derived
            // entries come after them.
            Map<String, UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem>
                map = new LinkedHashMap<>();

            try {
                UserContentsJsonTools.UserContentsDependedListParser parser =
                        new UserContentsJsonTools.UserContentsDependedListParser(response.body);
                while (parser.hasNext()) {
                    UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem parsedItem =
                            parser.parseNextItem();
                    if (parsedItem != null) {
                        // An item is kept only if it is associated with the app and owns at least
                        // one other content. The key is contentId, so a later item with the same
                        // id replaces the earlier one.
                        if (parsedItem.associatedWithApp && !(parsedItem.ownedContents.isEmpty())) {
                            map.put(parsedItem.contentId, parsedItem);
                        }
                    } else {
                        // A null item aborts the whole parse and returns a fresh MGResponse in
                        // place of the received one, so nothing is stored in the shared map.
                        return new MGConnectionManager.MGResponse();
                    }
                }
                parser.reset();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                // Malformed JSON is handled the same way as a null item: the stack trace is
                // printed and a fresh response is returned.
                return new MGConnectionManager.MGResponse();
            } catch (JsonIOException e){
                e.printStackTrace();
                return new MGConnectionManager.MGResponse();
            }

            // The loop iterates over a copy of the keys because it puts new entries into map, and
            // iterating keySet directly while doing so would throw
            // ConcurrentModificationException.
            List<String> listTmp = new ArrayList<>();
            listTmp.addAll(map.keySet());

            // 所有コンテンツを、親アイテムの購入情報を引き継いだアイテムとして登録する
            for (String versionedContentIdWithTypeCh : listTmp) {
                UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem item = map.get(versionedContentIdWithTypeCh);
                // Only purchased entries (non-null purchasedDate) pass their data on. An owned id
                // that is already present, whether from the response or derived from an earlier
                // owner, keeps its entry, so the first owner in list order wins. For example,
                // purchased A owning [B, C] with B already in the map adds only C.
                if (item != null && item.purchasedDate != null) {
                    for (String owned : item.ownedContents) {
                        if (map.containsKey(owned)) {
                            continue;
                        }
                        // The derived entry copies the owner's sharing, availability, price and
                        // purchase fields. It has an empty owned list, so it is never expanded
                        // further, and it records the owner's key after that list. The remaining
                        // fields are null or false.
                        UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem clonedItem =
                                new UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem(
                                        owned,
                                        item.shared,
                                        item.available,
                                        item.price,
                                        item.currency,
                                        item.coinPrice,
                                        item.rewardCoinOfReading,
                                        item.priceInCoinForPpv,
                                        item.purchasedDate,
                                        item.associatedWithApp,
                                        new ArrayList<String>(0),
                                        versionedContentIdWithTypeCh,
                                        item.purchasedExternally,
                                        null,
                                        null,
                                        false,
                                        false
                                );
                        map.put(owned, clonedItem);
                    }
                }
            }
            // Merged under the same lock used for the clear at the start.
            synchronized (MGPurchaseContentsManager.UpdateContentsListExecutor.getLock(executor)) {
                MGPurchaseContentsManager.UpdateContentsListExecutor.getItemMap(executor).putAll(map);
            }
        }

        // On success the received response is returned; onPostExecute only inspects its result
        // code.
        return response;
    }

    @Override
    public void onCancelled(){
        MGPurchaseContentsManager.UpdateContentsListExecutor.setTask(executor, null);
        MGPurchaseContentsManager.UpdateContentsListExecutor.notifyFailure(executor, -7,
                MGPurchaseContentsManager.UpdateContentsListExecutor.getResultListener(executor), null);
        //リクエストをキャンセル.JSON更新生データ取得キャンセル
        MGPurchaseContentsManager.UpdateContentsListExecutor.notifyResult(
                executor,
                MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE,
                null
        );
        DebugWindow.setUserDependedFetched(false);
    }

    @Override
    public void onPostExecute(MGConnectionManager.MGResponse response) {
        // The task reference is cleared on every path, including the early return below.
        MGPurchaseContentsManager.UpdateContentsListExecutor.setTask(executor, null);
        // When the executor itself was cancelled, nothing is reported here.
        if (MGPurchaseContentsManager.UpdateContentsListExecutor.isCancelledOf(executor)) {
            return;
        }
        // The AsyncTask's own cancel flag gets the same reporting as onCancelled.
        if (isCancelled()) {
            MGPurchaseContentsManager.UpdateContentsListExecutor.notifyFailure(executor, -7,
                    MGPurchaseContentsManager.UpdateContentsListExecutor.getResultListener(executor), null);
            //リクエストをキャンセル.JSON更新生データ取得キャンセル
            MGPurchaseContentsManager.UpdateContentsListExecutor.notifyResult(
                    executor,
                    MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE,
                    null
            );
            DebugWindow.setUserDependedFetched(false);
        } else {

            int code = MGConnectionManager.getResultCode(response.resultCode);
            // A non-zero code ends the sequence here with RESULT_NG, and the main handler is not
            // asked to proceed.
            if (0 != code) {
                LogHelper.logWithValue("MGPurchaseContentsManager:startGetUserDependedContentsIdList onPostExecute() Bad response: ", code, "PUBLIS");
                MGPurchaseContentsManager.UpdateContentsListExecutor.reportBadResponse(executor, code, response, false);
                MGPurchaseContentsManager.UpdateContentsListExecutor.notifyResult(
                        executor,
                        MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG,
                        null
                );
                DebugWindow.setUserDependedFetched(false);
            } else {
                // Only a code-0 response lets the sequence continue, via proceed(true) on the main
                // handler.
                MGPurchaseContentsManager.UpdateContentsListExecutor.getMainHandler(executor).proceed(true);
            }
        }
    }
}

/*
 * Watches the scheduled dates on work medals and reloads coin info from the server when the
 * earliest one arrives. scheduleRecoveryCheck posts a read of the current CoinInfo and scans the
 * medal dates. It then reloads at once if a date has passed, arms a delayed message for the
 * nearest future date, or goes idle. The delayed message calls requestCoinInfo, which updates the
 * rental icon listeners and calls scheduleRecoveryCheck again while any medal has progress 0. The
 * recoveryHandler field is the busy flag for every step and must be null before a new cycle can
 * start.
 */
package com.talbeza.android.sh_jumpstore.coin;

import android.os.Handler;
import android.os.Message;

import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;

import java.util.Date;
import java.util.List;
import java.util.Observable;

/**
 * 日付によるメダル獲得状態の変化に合わせてコイン情報を再取得する機能を提供する。
 * recoveryHandler が設定されているかで実行状態・未実行状態を判別する。
 */
public class MedalRecoveryCheckManager extends Observable {

    /**
     * Supplies the first read (getCoinInfo), which sets the timer, and the server reload
     * (loadCoinInfoFromServer) that runs when a medal date comes due.
     */
    private final CoinManager coinManager;

    /**
     * Non-null from the start of a check until a callback finds nothing to wait for or a reload
     * returns. While it is set, scheduleRecoveryCheck returns at once, so calls made during a
     * pending check or timer do nothing.
     */
    private MedalRecoveryHandler recoveryHandler = null;

    /**
     * コンストラクタ。
     * @param coinManager コインマネージャ。所有コイン情報の取得に使用される。
     */
    public MedalRecoveryCheckManager(CoinManager coinManager) {
        this.coinManager = coinManager;
    }

    /**
     * 復旧タイミングの計算・制御を開始する。
     */
    public void scheduleRecoveryCheck() {
        // 既に実行中なら処理が不要なので何もしない
        if (recoveryHandler != null) {
            return;
        }
        // 処理中フラグを立てた後に、コイン情報の確認処理を実行
        recoveryHandler = new MedalRecoveryHandler();
        // The Handler is built without a Looper argument, so it binds to the calling thread's
        // Looper. The first read and the later delayed reload both run on that thread.
        recoveryHandler.post(new Runnable() {
            @Override
            public void run() {
                // タイミングの管理をするためにまずCoinInfoを取得
                coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {
                    @Override
                    public void onCoinInfo(CoinManager.CoinManagerResponse status, CoinInfo coinInfo) {
                        // Clearing the flag lets a later scheduleRecoveryCheck call start over; no
                        // retry is scheduled from here.
                        if (coinInfo == null) {
                            // 取得できなければ未完で終了
                            recoveryHandler = null;
                            return;
                        }
                        // メダル一覧を取得して日付をチェックする
                        List<CoinInfo.WorkMedalInfo> medals = coinInfo.getWorkMedals();
                        if (medals != null && !medals.isEmpty()) {
                            // Taken once, so every medal is compared against the same instant and
                            // the delay below is measured from it.
                            Date now = new Date();
                            Date earliestMedalDate = null;
                            String earliestMedalKey = null;
                            boolean requestNow = false;
                            //年代順にソートされているとは限らないので都度全探索必要
                            for (final CoinInfo.WorkMedalInfo medal : medals) {
                                // 日付を解析してチェックする
                                final Date parsedDate = medal.parseDate();
                                // parseDate gives null both for a missing date and for an
                                // unparseable one, so such medals neither trigger nor delay a
                                // reload.
                                if (parsedDate == null) {
                                    // 日付が無いか不正値ならスキップ
                                    continue;
                                }
                                // A date at or before now stops the scan and reloads immediately;
                                // medals after it in the list are not examined.
                                if (parsedDate.compareTo(now) <= 0) {
                                    // 現在日時以前の日付が存在すれば即リクエストしてしまう
                                    requestNow = true;
                                    break;
                                } else if (earliestMedalDate == null) {
                                    // 初めての未来日付なので登録対象とする
                                    earliestMedalDate = parsedDate;
                                    // リトライ用のキーを保持
                                    earliestMedalKey = medal.getMedalKey();
                                } else if (parsedDate.compareTo(earliestMedalDate) < 0) {
                                    // より早い日付のメダルがあれば
                                    // 判定対象メダルへ書き換え
                                    earliestMedalDate = parsedDate;
                                    // リトライ用のキーを保持
                                    earliestMedalKey = medal.getMedalKey();
                                }
                            }
                            // Example: now 10:00:00 and earliest future date 10:30:00 give delay
                            // 1,800,000 ms. On equal dates the first medal seen is kept because
                            // the comparison above is strict. The key, not the date, decides the
                            // branch, so if the earliest medal has a null key no timer is set.
                            if (requestNow) {
                                //日時を保持するまでもなく再取得すれば最新化されているのでこの場で再取得してしまう
                                requestCoinInfo();
                            } else if (earliestMedalKey != null) {
                                // 到来直後に復旧したいので時差が出ないように到来日時と現在日時の差を使用する
                                long delay = earliestMedalDate.getTime() - now.getTime();
                                // Handlerに再取得タイミングを登録
                                recoveryHandler.scheduleRecovery(earliestMedalKey, delay);
                            } else {
                                // 予定日時のあるメダルが無ければ未実行状態に戻して終える
                                recoveryHandler = null;
                            }
                        }else{
                            // An empty or null medal list ends the cycle without any reload.
                            recoveryHandler = null;//メダルが無ければ未実行状態に戻す
                        }
                    }
                });
            }
        });
    }

    /**
     * メダル一覧が全て取得済みかを判定する。
     * @param medals 判定対象となるメダル一覧。
     * @return 全て取得済みなら true 、未取得のメダルがあれば false 。
     */
    private boolean isAllMedalsAcquired(List<CoinInfo.WorkMedalInfo> medals) {
        // An empty list yields true, so a reload that returns no medals schedules nothing further.
        for (CoinInfo.WorkMedalInfo medal : medals) {
            // Only progress 0 counts as not acquired; any other value counts as acquired.
            if (medal.getProgress() == 0) {
                // 未獲得のメダルが残っている場合には false
                return false;
            }
        }
        // 未獲得のメダルが残っていないので true
        return true;
    }

    /**
     * Reloads from the server; on success it updates the rental icon and restarts the check while
     * any medal is still unacquired.
     */
    private void requestCoinInfo(){
        // コイン情報を再取得する
        coinManager.loadCoinInfoFromServer(new CoinManager.GetCoinInfoListener() {
            @Override
            public void onCoinInfo(CoinManager.CoinManagerResponse status, CoinInfo coinInfo) {
                // 既に結果が得られているのでタイミング通知の領域は消す
                recoveryHandler = null;
                // The flag is already cleared, so an error leaves the manager idle and ready for a
                // fresh start.
                if(status == null || status.getResult() != CoinManager.CoinManagerResult.RESULT_OK){
                    // エラーなら未実行状態のまま終える
                    return;
                }
                // レンタル通知アイコンの更新を通知
                if (StoreUtils.tabRentalIconListener != null) {
                    // When a tab listener exists, the rental listener is registered with it rather
                    // than called; otherwise the rental listener is notified directly.
                    StoreUtils.tabRentalIconListener.registerRentalIconListener(StoreUtils.rentalIconListener);
                } else if (StoreUtils.rentalIconListener != null) {
                    StoreUtils.rentalIconListener.onRentalIconUpdate();
                }
                // メダル一覧を取得
                List<CoinInfo.WorkMedalInfo> medals = coinInfo.getWorkMedals();
                // The restart below works only because the flag was cleared at the top of this
                // callback.
                if (medals != null) {
                    // 全メダル獲得済みであるかチェック。
                    if (!isAllMedalsAcquired(medals)) {
                        // 未獲得メダルが残るなら次のリトライを登録
                        scheduleRecoveryCheck();
                    }
                }
            }
        });
    }

    /**
     * Created fresh for each check cycle; its single message code triggers the server reload.
     */
    private class MedalRecoveryHandler extends Handler {
        public void scheduleRecovery(String eventKey, long delay){
            // The medal key travels as msg.obj; handleMessage does not read it.
            Message msg = this.obtainMessage(MSG_RETRY_EVENT_KEY,eventKey);
            sendMessageDelayed(msg,delay);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message codes other than the retry code are ignored.
            switch (msg.what) {
                case MSG_RETRY_EVENT_KEY:
                    requestCoinInfo();
                    break;
                default:
                    break;
            }
        }
    }

    // Handler に登録されているメッセージが、復旧予約タイミングが到達した時点のCoinInfo取得である。
    private static final int MSG_RETRY_EVENT_KEY = 1;
}

/*
 * Serializes sync runs for each SyncConfig type on one worker thread and tells each type's
 * observers about start and end on the main thread. The constructor creates a TypeObservable per
 * type and registers a fresh target per type in the static SyncConfig table. initialize then wires
 * every target, and start enables syncs and schedules the targets' launch and interval syncs. A
 * type stays in syncing from startSync until finish, which is triggered by the target's listener,
 * a bad-condition check or a thrown RuntimeException. pauseCount holds back reserved and resume
 * syncs until resumeSync brings it back to zero.
 */
package com.talbeza.android.sh_jumpstore.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.sync.batchdownload.SyncTargetDownloadContents;
import com.talbeza.android.sh_jumpstore.sync.content_list.item.SyncTargetOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.sync.content_list.user_depend.SyncTargetContentsListUserDepended;
import com.talbeza.android.sh_jumpstore.sync.contents.SyncTargetContents;
import com.talbeza.android.sh_jumpstore.sync.main_shelf.SyncTargetMainShelf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 同期処理の管理クラス。<br>
 * Runs the sync targets of SyncConfig one at a time on a worker thread and tells the observers of
 * each sync type when a sync starts and ends (SyncNotifyData, on the main thread). Once started it
 * syncs the targets by themselves as they ask: a launch sync, interval syncs and resume syncs.
 */
public class SyncManager {

    /** What a sync target may ask its manager. */
    public interface SyncManagerRequestInterface {
        Context getContext();

        /** True while syncs are paused (an Activity asked so) or suspended for the type. */
        boolean isSuspended();

        /** True once cancelSync was called during a sync of this type. */
        boolean isCancelRequested(SyncConfig.SyncType type);
    }

    /** Observers of one sync type. */
    static final class TypeObservable extends Observable {
        /**
         * setChanged is required first; without it Observable.notifyObservers delivers nothing.
         */
        void notify(SyncNotifyData data) {
            setChanged();
            notifyObservers(data);
        }
    }

    public final Context context;
    /**
     * Observer notices and all scheduled launch, interval and delayed resume callbacks run on the
     * main looper.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so target.startSync calls and interval syncs run one after another in
     * submission order; a target that blocks delays every later sync.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final EnumMap<SyncConfig.SyncType, TypeObservable> observables = new EnumMap<>(SyncConfig.SyncType.class);
    /**
     * syncing, suspended, reserved and cancelRequested are guarded by this object's monitor; every
     * read and write below happens inside a synchronized block or method.
     */
    public final EnumSet<SyncConfig.SyncType> syncing = EnumSet.noneOf(SyncConfig.SyncType.class);
    public final EnumSet<SyncConfig.SyncType> suspended = EnumSet.noneOf(SyncConfig.SyncType.class);
    public final EnumSet<SyncConfig.SyncType> reserved = EnumSet.noneOf(SyncConfig.SyncType.class);
    public final EnumSet<SyncConfig.SyncType> cancelRequested = EnumSet.noneOf(SyncConfig.SyncType.class);
    /**
     * Counts nested pauses; each pauseSync needs a matching resumeSync before reserved and resume
     * syncs run again.
     */
    public volatile int pauseCount = 0;
    public volatile boolean started = false;

    public SyncManager(Context context) {
        this.context = context;
        for (SyncConfig.SyncType type : SyncConfig.SyncType.values()) {
            observables.put(type, new TypeObservable());
        }
        // SyncConfig is static, so building another SyncManager replaces the targets of all five
        // types for every caller.
        SyncConfig.setSyncTarget(SyncConfig.SyncType.CONTENT, new SyncTargetContents());
        SyncConfig.setSyncTarget(SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM, new SyncTargetOnlineContentsListItem());
        SyncConfig.setSyncTarget(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND, new SyncTargetContentsListUserDepended());
        SyncConfig.setSyncTarget(SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL, new SyncTargetDownloadContents());
        SyncConfig.setSyncTarget(SyncConfig.SyncType.MAIN_SHELF, new SyncTargetMainShelf());
    }

    public void initialize(MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager,
            MGDatabaseManager databaseManager, MGAccountManager accountManager, NetworkConnection networkConnection,
            MGDownloadManager downloadManager, MGDownloadServiceManager downloadServiceManager, String psVer) {
        // isSuspended reports only pauseCount above zero; the per-type suspended set is checked
        // separately in startSync.
        SyncManagerRequestInterface requestInterface = new SyncManagerRequestInterface() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public boolean isSuspended() {
                return pauseCount > 0;
            }

            @Override
            public boolean isCancelRequested(SyncConfig.SyncType type) {
                synchronized (SyncManager.this) {
                    return cancelRequested.contains(type);
                }
            }
        };
        // Gives every registered target the shared managers, this manager and one shared request
        // interface; it relies on the constructor having registered a target for each type.
        for (SyncConfig.SyncType type : SyncConfig.SyncType.values()) {
            SyncTargetBase target = SyncConfig.getSyncTarget(type);
            target.initialize(fileManager, purchaseContentsManager, databaseManager, accountManager,
                    networkConnection, downloadManager, downloadServiceManager, this, psVer);
            target.setRequestInterface(requestInterface);
        }
    }

    /**
     * Syncs may run from now on; reserved ones start. Each target's launch sync is reserved once
     * its delay has passed, and its interval sync runs at its period.
     */
    public void start() {
        started = true;
        for (final SyncConfig.SyncType type : SyncConfig.SyncType.values()) {
            final SyncTargetBase target = SyncConfig.getSyncTarget(type);
            // The launch delay is in seconds: a delay of 3 posts the check after 3000 ms, and
            // needsLaunchSync is asked only then, not now.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (target.needsLaunchSync()) {
                        reserveSync(type);
                    }
                }
            }, target.getLaunchSyncDelay() * 1000L);
            // The interval period is already in milliseconds, unlike the launch delay.
            final int period = target.getIntervalSyncPeriod();
            if (period > 0) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Interval syncs go straight to the worker, bypassing syncing and the
                        // observers, so they send no notices and can queue behind a running sync.
                        worker.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (target.canSync()) {
                                    target.runIntervalSync();
                                }
                            }
                        });
                        // Reposts itself after each run, so the interval repeats for the life of
                        // the handler whether or not canSync allowed the run.
                        mainHandler.postDelayed(this, period);
                    }
                }, period);
            }
        }
        // Starts anything reserved before start was called, unless syncs are paused.
        runReserved();
    }

    // ---- observers ----

    public void addSyncObserver(Observer observer, SyncConfig.SyncType type) {
        observables.get(type).addObserver(observer);
    }

    /** Observes every sync type. */
    public void addSyncObserver(Observer observer) {
        for (SyncConfig.SyncType type : SyncConfig.SyncType.values()) {
            addSyncObserver(observer, type);
        }
    }

    public void removeSyncObserver(Observer observer, SyncConfig.SyncType type) {
        observables.get(type).deleteObserver(observer);
    }

    /** Stops observing every sync type. */
    public void removeSyncObserver(Observer observer) {
        for (SyncConfig.SyncType type : SyncConfig.SyncType.values()) {
            removeSyncObserver(observer, type);
        }
    }

    // ---- starting and stopping ----

    public synchronized boolean isSyncing(SyncConfig.SyncType type) {
        return syncing.contains(type);
    }

    /** False while the type is suspended. */
    public synchronized boolean isSyncEnabled(SyncConfig.SyncType type) {
        return !suspended.contains(type);
    }

    /**
     * Starts a sync of the type. When one is running already, observers are told
     * RESULT_NG_ALREADY_STARTED and nothing else happens.
     */
    public void startSync(final SyncConfig.SyncType type) {
        final SyncTargetBase target = SyncConfig.getSyncTarget(type);
        // The check and the add happen under one lock, so two concurrent callers cannot both start
        // the type; a stale cancel request is dropped here.
        synchronized (this) {
            if (syncing.contains(type)) {
                post(new SyncNotifyData(type, SyncNotifyData.State.SYNC_START,
                        SyncNotifyData.Result.RESULT_NG_ALREADY_STARTED, null));
                return;
            }
            syncing.add(type);
            cancelRequested.remove(type);
        }
        // The OK start notice is posted before the worker checks conditions, so observers can see
        // SYNC_START followed by a RESULT_NG_BADCONDITION end.
        post(new SyncNotifyData(type, SyncNotifyData.State.SYNC_START, SyncNotifyData.Result.RESULT_OK, null));
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // A suspended type, or a target whose canSync is false, still ends through finish,
                // which clears syncing so later starts are possible.
                if (!isSyncEnabled(type) || !target.canSync()) {
                    finish(type, SyncNotifyData.Result.RESULT_NG_BADCONDITION, null);
                    return;
                }
                try {
                    // The type leaves syncing only when the listener calls onSyncResult; a target
                    // that never calls it keeps the type marked, and later startSync calls then
                    // only report RESULT_NG_ALREADY_STARTED.
                    target.startSync(type, new SyncTargetBase.SyncTargetListener() {
                        @Override
                        public void onSyncResult(SyncTargetBase.Result result, MGConnectionManager.MGResponse response) {
                            finish(type, toNotifyResult(result), response);
                        }
                    });
                } catch (RuntimeException e) {
                    // A RuntimeException from target.startSync ends the sync as RESULT_NG instead
                    // of leaving the type in syncing.
                    Log.e("PUBLIS", "SyncManager#startSync() " + type + " failed: " + e);
                    finish(type, SyncNotifyData.Result.RESULT_NG, null);
                }
            }
        });
    }

    /** Starts a sync; force also starts a suspended type. */
    public void startSync(SyncConfig.SyncType type, boolean force) {
        // force lifts a suspension before starting, so the worker's isSyncEnabled check passes.
        if (force) {
            synchronized (this) {
                suspended.remove(type);
            }
        }
        startSync(type);
    }

    /** Starts the sync and observes it; false when the type has no target. */
    public boolean requestStartSyncAndAddObserver(SyncConfig.SyncType type, Observer observer) {
        if (SyncConfig.getSyncTarget(type) == null) {
            return false;
        }
        // The observer is added before startSync, and notices are posted to the main thread, so it
        // receives this run's SYNC_START.
        addSyncObserver(observer, type);
        startSync(type);
        return true;
    }

    /** Starts the contents and main-shelf syncs. */
    public void startAllSync() {
        startSync(SyncConfig.SyncType.CONTENT);
        startSync(SyncConfig.SyncType.MAIN_SHELF);
    }

    /** Starts the sync once syncs are started and not paused. */
    public void reserveSync(SyncConfig.SyncType type) {
        synchronized (this) {
            // A set, so reserving a type twice before it runs starts it once; it stays reserved
            // until start or resumeSync lets runReserved drain it.
            reserved.add(type);
        }
        runReserved();
    }

    /** Asks the running syncs to stop. */
    public synchronized void cancelSync() {
        // Only types running now are marked; targets see this through isCancelRequested, and
        // finish or the next startSync clears it.
        cancelRequested.addAll(syncing);
    }

    /** Forgets what is reserved for the type (after an account change). */
    public synchronized void clearSyncInfo(SyncConfig.SyncType type) {
        // Removes the reservation and any pending cancel, but leaves a running sync and its
        // syncing entry alone.
        reserved.remove(type);
        cancelRequested.remove(type);
    }

    /** An Activity that must not be disturbed by syncs is in front. */
    public synchronized void pauseSync() {
        pauseCount++;
    }

    /** No Activity pauses syncs any longer: the targets' resume syncs start, in their order. */
    public void resumeSync() {
        synchronized (this) {
            // The count never drops below zero: an extra call leaves it at zero, so the next
            // pauseSync still pauses.
            if (pauseCount > 0) {
                pauseCount--;
            }
            if (!started || pauseCount > 0) {
                return;
            }
        }
        List<SyncConfig.SyncType> resumeTypes = new ArrayList<>();
        for (SyncConfig.SyncType type : SyncConfig.SyncType.values()) {
            // Types already syncing are skipped rather than being reported as already started.
            if (SyncConfig.getSyncTarget(type).needsResumeSync() && !isSyncing(type)) {
                resumeTypes.add(type);
            }
        }
        // Resume syncs start in ascending resume order: with orders 2 and 1, the order-1 type
        // starts first, and because the worker is single-threaded it also runs first.
        // Collections.sort is stable, so ties keep enum order.
        Collections.sort(resumeTypes, new Comparator<SyncConfig.SyncType>() {
            @Override
            public int compare(SyncConfig.SyncType a, SyncConfig.SyncType b) {
                return Integer.compare(SyncConfig.getSyncTarget(a).getResumeSyncOrder(),
                        SyncConfig.getSyncTarget(b).getResumeSyncOrder());
            }
        });
        for (SyncConfig.SyncType type : resumeTypes) {
            startSync(type);
        }
        runReserved();
    }

    public synchronized void suspendSync(SyncConfig.SyncType type) {
        // A suspended type still posts SYNC_START when started, then ends with
        // RESULT_NG_BADCONDITION on the worker unless force or resumeSync lifts the suspension.
        suspended.add(type);
    }

    /** Lifts a suspension; the type syncs again after delaySeconds. */
    public void resumeSync(final SyncConfig.SyncType type, int delaySeconds) {
        synchronized (this) {
            suspended.remove(type);
        }
        // delaySeconds is in seconds: 5 schedules startSync after 5000 ms, and a type that is
        // syncing by then gets RESULT_NG_ALREADY_STARTED.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startSync(type);
            }
        }, delaySeconds * 1000L);
    }

    // ---- inner work ----

    void runReserved() {
        EnumSet<SyncConfig.SyncType> toRun;
        synchronized (this) {
            // Reservations wait while syncs are not started or are paused.
            if (!started || pauseCount > 0 || reserved.isEmpty()) {
                return;
            }
            // Copy and clear under the lock, then start outside it, so reservations made meanwhile
            // are kept for a later run rather than lost.
            toRun = EnumSet.copyOf(reserved);
            reserved.clear();
        }
        for (SyncConfig.SyncType type : toRun) {
            startSync(type);
        }
    }

    void finish(SyncConfig.SyncType type, SyncNotifyData.Result result, MGConnectionManager.MGResponse response) {
        synchronized (this) {
            // Clearing both under the lock lets the type start again and drops any cancel meant
            // for this run.
            syncing.remove(type);
            cancelRequested.remove(type);
        }
        post(new SyncNotifyData(type, SyncNotifyData.State.SYNC_END, result, response));
    }

    void post(final SyncNotifyData data) {
        // Notices are always delivered on the main thread, in post order, whichever thread calls
        // post.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                observables.get(data.type).notify(data);
            }
        });
    }

    /**
     * Maps the target's result by meaning, because names and ordinals differ between the two
     * enums: BAD_CONDITION becomes RESULT_NG_BADCONDITION, and both null and RESULT_NG become
     * RESULT_NG.
     */
    static SyncNotifyData.Result toNotifyResult(SyncTargetBase.Result result) {
        if (result == null) {
            return SyncNotifyData.Result.RESULT_NG;
        }
        switch (result) {
            case RESULT_OK:
                return SyncNotifyData.Result.RESULT_OK;
            case RESULT_OK_NOUPDATE:
                return SyncNotifyData.Result.RESULT_OK_NOUPDATE;
            case RESULT_NG_BAD_CONDITION:
                return SyncNotifyData.Result.RESULT_NG_BADCONDITION;
            case RESULT_NG_WITH_NETWORK:
                return SyncNotifyData.Result.RESULT_NG_WITH_NETWORK;
            case RESULT_NG_WITH_DATABASE:
                return SyncNotifyData.Result.RESULT_NG_WITH_DATABASE;
            default:
                return SyncNotifyData.Result.RESULT_NG;
        }
    }
}

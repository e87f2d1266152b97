/*
 * Reads encrypted book files stored as "<name>.enc" under basePath, decrypts them with native
 * routines, and keeps a first-in, first-out queue of files that still have to be downloaded.
 * openFile calls readEncryptedFile. When that yields null, openFile queues the .enc name and
 * throws, and enqueueDownloadTarget tells the NotifyDownloadTargetInterface listener the oldest
 * queued name. handleDownloadNotify takes download events, drops finished names from the queue and
 * announces the next one. openFile, handleDownloadNotify and the setters hold the shared
 * ReentrantLock while they change pendingTargets, lastNotifiedTarget and the two listener fields.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko.epub;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGNativeManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentCheckUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 暗号化されているファイルの復号を行うユーティリティクラス.
 */
public class FileSystemContainerUtils {
    /** ダウンロード対象ファイルの確認と通知を行うインタフェース. */
    public interface NotifyDownloadTargetInterface {
        /** 指定したターゲットファイルが利用可能かどうかを返します. */
        boolean isTargetAvailable(String inTargetName);

        /**
         * ダウンロード対象のターゲットファイルが変わったことを通知します.
         */
        void notifyTargetChanged(String inTargetName);
    }

    /** ダウンロード状態の通知と現在のターゲット取得を行うインタフェース */
    public interface PublisFileSystemContainerInterface {
        /** ダウンロード状態の変化を通知します. */
        boolean onDownloadNotify(DownloadNotifyType inNotifyType, String inTargetName);

        /** 現在のダウンロード対象を取得します. */
        String getCurrentTarget();
    }

    /** 電子書籍コンテンツのダウンロード状態を示す列挙型 */
    public enum DownloadNotifyType {
        /**
         * In handleDownloadNotify this removes the finished target from pendingTargets and
         * announces the new oldest entry.
         */
        FINISH_DOWNLOAD,
        /**
         * Clears lastNotifiedTarget, so the next announcement is sent even if the oldest entry has
         * not changed.
         */
        DISCONNECT,
        /**
         * Re-announces the oldest queued target, unless it equals lastNotifiedTarget.
         */
        CONNECTED,
        /**
         * Handled like DISCONNECT: it only clears lastNotifiedTarget.
         */
        FAIL_CHANGE_REQUEST,
    }

    /**
     * Answers availability questions and receives target announcements. While it is null,
     * readEncryptedFile returns null and enqueueDownloadTarget queues names without announcing
     * them.
     */
    public transient volatile NotifyDownloadTargetInterface notifyDownloadTargetListener = null;

    // 復号前に暗号化ファイルを検証するためのユーティリティ
    public transient volatile ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil;

    // pendingTargets及びlastNotifiedTargetを操作するときに保持するロック
    public final transient ReentrantLock lock = new ReentrantLock();

    public final transient MGPurchaseContentsManager purchaseContentsManager;
    public final transient MGFileManager fileManager;
    public final transient String basePath;
    /**
     * readEncryptedFile calls getBytes on this key with the platform default charset, so it must
     * be non-null whenever a file passes the content check.
     */
    public final transient String decryptKey;
    /**
     * May be null; in that case the third decryption attempt is skipped.
     */
    public final transient String fallbackKey;
    /**
     * Loaded once in the constructor and passed unchanged to every decryption call.
     */
    public final transient byte[] cipherParams;

    /**
     * Chooses decryptAESContentData instead of decryptContentData for all three decryption
     * attempts.
     */
    public final transient boolean isEpub3;

    /**
     * ダウンロード待ちのターゲットファイル名の待ち行列.
     * 新しいものは先頭に追加し、末尾のものから通知する. */
    public final transient LinkedList<String> pendingTargets = new LinkedList<>();

    // 最後に通知したターゲットファイル名.
    public transient volatile String lastNotifiedTarget = null;

    /**
     * Calls loadLicenseBytes during construction, so purchaseContentsManager must be non-null and
     * basePath must already identify the book folder.
     */
    public FileSystemContainerUtils(MGPurchaseContentsManager purchaseContentsManager, MGFileManager fileManager,
            String decryptKey, String fallbackKey,
            String basePath, BookInfoUtils.FileMode fileMode) {
        this.purchaseContentsManager = purchaseContentsManager;
        this.fileManager = fileManager;
        this.decryptKey = decryptKey;
        this.fallbackKey = fallbackKey;
        this.basePath = basePath;
        this.isEpub3 = (fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB3);
        // 復号に使うパラメータ
        this.cipherParams = this.purchaseContentsManager.loadLicenseBytes(this.basePath);
    }

    /**
     * 通知先とContentCheckUtilの登録を解除します.
     */
    public void clearListeners() {
        // Each setter takes and releases the lock on its own, so another thread can run between
        // the two clears.
        setNotifyDownloadTargetListener(null);
        setContentCheckUtil(null);
    }

    /**
     * 暗号化済みのファイルに対して復号化を行います.
     * <p>
     * 暗号化済みのファイルに対するファイルアクセス要求時には本メソッドを使用して下さい.<br>
     *
     * @param inFileName 復号対象のファイル名
     * @return 復号済みのバイト配列. ファイルが利用できない場合はnull
     * @throws IOException なんらかの理由で処理に失敗
     *
     */
    public final byte[] readEncryptedFile(String inFileName) throws IOException {
        // 暗号化ファイルのパス
        String targetFilePath = basePath + File.separatorChar + inFileName + ".enc";

        // notifyDownloadTargetListenerがnullでなく、
        // 対象ファイルが利用可能であればContentCheckUtilで検証する
        if ((notifyDownloadTargetListener != null)
                && (notifyDownloadTargetListener.isTargetAvailable(inFileName + ".enc"))) {
            // Data is read only when the listener reports the .enc name as available and
            // contentCheckUtil accepts the path. For example, basePath "/b" and name "p1.html"
            // give "/b/p1.html.enc". Every other case falls through to return null.
            boolean isSpecifiedContentAvailable = false;
            if (null == contentCheckUtil) {
                Log.w("PUBLIS", "FileSystemContainerUtils::mContentCheckUtil is null");
            } else {
                try {
                    // An IOException from the check is only printed and leaves the flag false, so
                    // the method returns null instead of throwing.
                    isSpecifiedContentAvailable = contentCheckUtil.isContentValid(targetFilePath);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            if (isSpecifiedContentAvailable) {
                byte[] streamData = null;

                // A null read is turned into an IOException. openFile then propagates it without
                // queuing a download.
                streamData = fileManager.readFileBytes(targetFilePath);
                if (streamData == null) {
                    throw new IOException(String.format(
                            "FileSystemContainerUtils::# cannot load encfile",
                            streamData
                    ));
                }

                byte[] result = null;
                if (this.isEpub3) {
                    result = MGNativeManager.decryptAESContentData(streamData, this.cipherParams, this.decryptKey.getBytes());
                } else {
                    result = MGNativeManager.decryptContentData(streamData, this.cipherParams, this.decryptKey.getBytes());
                }

                // 復号に失敗したら空のキーで復号を試みる
                if (result == null) {
                    // Second attempt, made only when the first one returned null: the same data
                    // and parameters with a zero-length key array.
                    byte[] keyCode = new byte[0];
                    if (this.isEpub3) {
                        result = MGNativeManager.decryptAESContentData(streamData, this.cipherParams, keyCode);
                    } else {
                        result = MGNativeManager.decryptContentData(streamData, this.cipherParams, keyCode);
                    }
                }

                // それでも失敗したら予備のキーで復号を試みる
                if (result == null && this.fallbackKey != null) {
                    // Third attempt, made only when both earlier attempts returned null and a
                    // fallback key was supplied.
                    if (this.isEpub3) {
                        result = MGNativeManager.decryptAESContentData(streamData, this.cipherParams, this.fallbackKey.getBytes());
                    } else {
                        result = MGNativeManager.decryptContentData(streamData, this.cipherParams, this.fallbackKey.getBytes());
                    }
                }

                // If all attempts return null, the caller gets an IOException rather than null, so
                // a failed decryption is never mistaken for a missing file.
                if (result != null) {
                    return result;
                } else {
                    // 復号に失敗した場合
                    throw new IOException(String.format(
                            "FileSystemContainerUtils::# cannot decrypt encfile",
                            result
                    ));
                }
            }
        }
        // ローカルに利用可能なデータなし
        return null;
    }

    /**
     * 次のようなstreamを返却します.
     * <ul>
     *   <li>引数のinTarget名の暗号ファイルが利用できなければIOExceptionをスローします. 同時に引数のinTarget名のファイルをダウンロード待ちに登録します.</li>
     *   <li>引数のinTarget名の暗号ファイルが復号できなければIOExceptionをスローします.</li>
     *   <li>上記以外で正常にストリームが作成できれば返却します.</li>
     * </ul>
     *
     * @param inTarget 開くファイル名
     * @return 復号済みデータのストリーム.
     */
    public InputStream openFile(String inTarget) throws IOException {
        // The lock covers the read and the queue update together, so handleDownloadNotify and the
        // listener setters cannot change the queue or listener in between.
        lock.lock();
        try {
            byte[] fileData;
            fileData = readEncryptedFile(inTarget);
            if (fileData == null) {
                // 配列が取得できなかった場合, 読み取り対象のファイルをダウンロード待ちに登録して通知する
                if (inTarget != null && inTarget.length() != 0 && !hasDownloadTarget(inTarget + ".enc")) {
                    // A name is queued only when it is non-empty and the listener does not report
                    // it as available. A file that exists but fails the content check is therefore
                    // not queued, yet still throws.
                    enqueueDownloadTarget(inTarget + ".enc");
                }
                // The method throws even after queuing; the caller has to open the file again
                // after a FINISH_DOWNLOAD event.
                throw new IOException("not exist open target file");
            }
            // The whole decrypted file is held in memory and wrapped, so the stream never touches
            // the disk again.
            return new ByteArrayInputStream(fileData);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 引数のターゲット名を待ち行列に追加し、待ち行列の末尾のターゲットを通知先に通知します.<br>
     * 前回通知したターゲットと同じ場合は通知しません.
     *
     * @param lastNotified 待ち行列に追加するターゲット名. nullの場合は追加しない.
     * @return 通知対象がある場合はtrue, 通知先がないか待ち行列が空の場合はfalse
     */
    public final boolean enqueueDownloadTarget(String lastNotified) {
        if (pendingTargets == null) {
            return false;
        }

        // 未登録のターゲットなら先頭に追加する
        if (lastNotified != null && !pendingTargets.contains(lastNotified)) {
            // New names go to the front and announcements take the back, which gives first-in,
            // first-out order. contains() keeps duplicates out. Callers in this class hold the
            // lock here.
            pendingTargets.addFirst(lastNotified);
        }

        // The name is queued before this check, so a later CONNECTED or FINISH_DOWNLOAD event can
        // announce it once a listener is set.
        if (notifyDownloadTargetListener == null) {
            Log.w("PUBLIS", "FileSystemContainerUtils::NotifyDownloadTargetListener is null");
            return false;
        } else if (pendingTargets.isEmpty()) {
            return false;
        }

        try {
            // 最も早く登録されたターゲットを通知対象とする
            String newTarget = pendingTargets.getLast();

            // 同じターゲットを通知する場合はここで無駄な通知を防ぐ
            if (!newTarget.equals(lastNotifiedTarget)) {
                // Example: queue [b, a] with a already announced leads to no callback. After a is
                // removed, b differs from lastNotifiedTarget, so b is recorded and announced.
                lastNotifiedTarget = newTarget;
                notifyDownloadTargetListener.notifyTargetChanged(newTarget);
            }
            // Returns true even when the notification was skipped because the oldest entry was
            // unchanged.
            return true;
        } catch (NoSuchElementException e) {
            return false;
        }
    }

    /**
     * Answers from the listener alone, not from pendingTargets. It is true only for a non-empty
     * name that the listener reports as available, and false when there is no listener.
     */
    public final boolean hasDownloadTarget(String targetName) {
        // 不正呼び出しはfalse
        if (targetName == null || targetName.length() == 0) {
            return false;
        }

        if (notifyDownloadTargetListener == null) {
            Log.w("PUBLIS", "FileSystemContainerUtils::mNotifyDownloadTargetListener is null");
        } else if (notifyDownloadTargetListener.isTargetAvailable(targetName)) {
            return true;
        }
        return false;
    }

    /**
     * ダウンロード完了、接続断、接続、変更要求失敗の通知を受け取り、
     * 待ち行列と通知済みターゲットを更新します.
     *
     * @param downloadNotifyType ダウンロード状態.
     * @param targetName 対象のターゲット名.
     * @return 待ち行列からターゲットを削除した場合はtrue
     */
    public boolean handleDownloadNotify(DownloadNotifyType downloadNotifyType, String targetName) {
        boolean result = false;

        lock.lock();
        try {
            switch (downloadNotifyType) {
                case FINISH_DOWNLOAD:
                    // ダウンロード完了したターゲットを待ち行列から削除し、次のターゲットを通知する.
                    if (hasDownloadTarget(targetName)) {
                        // 待ち行列に含まれていない場合はfalseが返ってくる
                        if (pendingTargets != null) {
                            // Reached only when the listener already reports targetName as
                            // available. remove() returns false if the name was never queued, and
                            // the method then returns false.
                            result = pendingTargets.remove(targetName);
                            // Passing null adds nothing and only announces the new oldest entry,
                            // if it differs from the last one announced.
                            enqueueDownloadTarget(null);
                        }
                    }
                    break;
                case DISCONNECT:
                    // Clearing this forces the next enqueueDownloadTarget call to re-send the
                    // oldest entry, even if it is unchanged.
                    lastNotifiedTarget = null;
                    break;
                case CONNECTED:
                    // After DISCONNECT has cleared lastNotifiedTarget, this re-sends the oldest
                    // queued target to the listener.
                    enqueueDownloadTarget(null);
                    break;
                case FAIL_CHANGE_REQUEST:
                    lastNotifiedTarget = null;
                    break;
            }
        } finally {
            lock.unlock();
        }

        return result;
    }

    /**
     * ダウンロード対象を通知する先を設定します.
     */
    public void setNotifyDownloadTargetListener(NotifyDownloadTargetInterface targetListener) {
        lock.lock();
        try {
            // Swapped under the lock, so openFile and handleDownloadNotify see either the old
            // listener or the new one for their whole call.
            notifyDownloadTargetListener = targetListener;
        } finally {
            lock.unlock();
        }
    }

    /**
     * コンテンツの検証に使うContentCheckUtilを設定します.
     */
    public void setContentCheckUtil(ContentCheckUtil.ContentCheckUtilForViewer targetPublisFileSystemContainerInterface) {
        lock.lock();
        try {
            contentCheckUtil = targetPublisFileSystemContainerInterface;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 待ち行列の末尾のターゲットファイル名を返します. 空の場合はnullを返します.
     */
    public String getLastQueuedTarget() {
        String result;
        lock.lock();
        try {
            // Returns the same entry that enqueueDownloadTarget announces, that is, the oldest
            // queued name.
            result = pendingTargets.isEmpty() ? null : pendingTargets.getLast();
        } finally {
            lock.unlock();
        }
        return result;
    }
}

/*
 * Holds the state of one download request, either a single file (fileKind 1) or a list of files
 * packed as compressed serialized data (fileKind 2). For list requests, getFileItems unpacks the
 * list, and advanceToNextFile picks an index not yet in completedIndexes and copies that item's
 * fileName and currentFileSize. markCurrentDone then records the index, so the next advance moves
 * past it. loadInfo can switch to reverse order, starting from the last file, and has to run
 * before the first advance. The methods that change index state are synchronized, and the flags
 * read from other threads are volatile.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.util.Log;

import com.talbeza.android.util.CompressUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;

public class JarRequestParam {
    /**
     * Compressed, serialized ArrayList of MGDLFileItem that getFileItems decodes; null for
     * requests built with the single-file constructor.
     */
    public final byte[] serializedData;
    /**
     * Index of the file being fetched; the single-file constructor sets 0, and the list
     * constructor sets -1 until advanceToNextFile picks one.
     */
    public int currentIndex = -1;
    public final int requestType;
    public final int totalFileCount;
    public final String contentsId;
    public final String title;
    // ダウンロード済みファイルのインデックス一覧
    public final ArrayList<Integer> completedIndexes;
    /**
     * 逆ダウンロード対応
     */
    public boolean reverseDownload = false;
    /**
     * The next search starts beside this index: lastIndex + 1 going forward, or lastIndex - 1 in
     * reverse, so the initial -1 makes a forward search begin at 0.
     */
    public int lastIndex = -1;
    // ダウンロード済みファイル数
    public int downloadedCount = -1;
    // ファイル一覧更新前に控えたファイル名
    public String nextFileName = null;
    public int progress = 0;
    /**
     * 現在ダウンロード中のファイルサイズ
     */
    public volatile long currentFileSize;

    /**
     * 現在ダウンロード中のファイル名称を保持する
     */
    public volatile String fileName;

    public final String url;
    public final int notifyId;
    public final int fileKind;

    public final String errorAccount;

    public final boolean retryable;
    public volatile boolean priority;
    public volatile boolean active = true;
    public final int fileOffset;
    public final boolean silent;
    public volatile boolean pending = false;
    /**
     * ファイル一覧のキャッシュ
     */
    public volatile boolean cacheValid = false;
    /**
     * Filled by getFileItems only while cacheValid is true; setPrepared(false) clears it, and the
     * next call deserializes again.
     */
    public ArrayList<MGContentsManager.MGDLFileItem> cachedItems;
    public volatile boolean cancelled = false;
    public volatile int retryCount = 0;
    public volatile boolean notifyRequired = true;

    /**
     * 通常リクエスト(fileKind = 1)用
     */
    public JarRequestParam(String url, String fileName, long currentFileSize, String contentsId, String errorAccount, String title, int notifyId,
                    boolean retryable, boolean priority, int requestType, boolean silent) {
        this.url = url;
        this.fileName = fileName;
        this.currentFileSize = currentFileSize;
        this.contentsId = contentsId;
        this.title = title;
        this.notifyId = notifyId;
        fileKind = 1;//NORMAL
        this.errorAccount = errorAccount;
        this.retryable = retryable;
        this.priority = priority;
        this.requestType = requestType;
        this.fileOffset = 0;
        // Normal requests have no file list, so completedIndexes stays null and the index-tracking
        // methods return early for fileKind 1.
        this.currentIndex = 0;
        this.serializedData = null;
        this.totalFileCount = 0;
        this.completedIndexes = null;
        this.silent = silent;
    }

    /**
     * Turning the cache off also drops cachedItems, so later getFileItems calls decode
     * serializedData again instead of returning the kept list.
     */
    public synchronized void setPrepared(boolean prepared) {
        cacheValid = prepared;
        if (!cacheValid) {
            cachedItems = null;
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Adds currentIndex to completedIndexes and makes it lastIndex, so the next advanceToNextFile
     * searches past it; single-file requests keep no list and return at once.
     */
    public synchronized void markCurrentDone() {
        if (fileKind == 1/*NORMAL*/) {
            return;
        }
        completedIndexes.add(currentIndex);
        lastIndex = currentIndex;
        downloadedCount++;
    }

    public synchronized int getDownloadedCount() {
        return downloadedCount;
    }

    /**
     * シリアライズデータがない場合はnull、読み込みエラー時は空リストを返す
     */
    public synchronized ArrayList<MGContentsManager.MGDLFileItem> getFileItems() {
        // A kept list is returned without decompressing anything.
        if (cachedItems != null) {
            return cachedItems;
        }
        if (serializedData == null) {
            return null;
        }
        ArrayList<MGContentsManager.MGDLFileItem> fileItems;
        byte[] deserializeData = CompressUtils.decompress(serializedData);
        ByteArrayInputStream is = new ByteArrayInputStream(deserializeData);
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(is);
            fileItems = (ArrayList<MGContentsManager.MGDLFileItem>) ois.readObject();
            // キャッシュはcacheValidがtrueの間だけ保持する
            if (cacheValid) {
                cachedItems = fileItems;
            }
        } catch (OptionalDataException e) {
            e.printStackTrace();
            return new ArrayList<MGContentsManager.MGDLFileItem>();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return new ArrayList<MGContentsManager.MGDLFileItem>();
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<MGContentsManager.MGDLFileItem>();
        } finally {
            // Closing in finally covers both success and the returns made from the catch blocks.
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return fileItems;
    }

    public int getFileCount() {
        return totalFileCount;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * True for every single-file request, since its constructor sets totalFileCount to 0; a list
     * request built with zero files also reports true.
     */
    public boolean isSingleFile() {
        return totalFileCount == 0;
    }

    public boolean isActive() {
        return active;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * ダウンロード済みのファイルを削除する。削除した要求は終了時の通知を出さない
     */
    public void deleteFiles() {
        notifyRequired = false;
        MGFileManager.deleteRecursively(contentsId);
    }

    public boolean isNotifyRequired() {
        return notifyRequired;
    }

    /**
     * 指定した index 以降で未ダウンロードの最初のインデックスを返す（なければ -1）
     *
     * @param index index
     * @return 見つかったインデックス
     */
    public final int findNextIndex(int index) {
        // For totalFileCount 5 and completed {0, 1, 3}, findNextIndex(1) checks 1 and returns 2,
        // and findNextIndex(4) returns 4. A start of 5 or more returns -1 without looping.
        for (int i = index; i < totalFileCount; i++) {
            if (!completedIndexes.contains(i)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized void setPendingFileName(String pendingFilename) {
        // ファイル一覧更新をする直前にファイル名を控える
        this.nextFileName = pendingFilename;
    }

    /**
     * 指定した index 以前で未ダウンロードの最初のインデックスを返す（なければ -1）
     *
     * @param index index
     * @return 見つかったインデックス
     */
    public final int findPrevIndex(int index) {
        // With completed {3, 4}, findPrevIndex(4) steps down past 4 and 3 and returns 2; a
        // negative start returns -1.
        for (int i = index; i >= 0; i--) {
            if (!completedIndexes.contains(i)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized void advanceToNextFile() {
        if (1 == fileKind) {
            return;
        }
        // 控えたファイル名がある場合
        if (this.nextFileName != null) {
            // 控えたファイル名と一致する名前を持つファイルを検索する
            int duplicatedDownloadFileIndex = -1;
            // The loop does not stop at the first match, so when several items share the name the
            // last index wins. Each pass calls getFileItems, which reuses the list only while
            // cacheValid is true.
            for (int i = 0; i < totalFileCount; ++i) {
                if ((getFileItems().get(i)).fileName.equals(this.nextFileName)) {
                    duplicatedDownloadFileIndex = i;
                }
            }
            // For a match at 3, forward order sets lastIndex to 2 and reverse order sets it to 4,
            // so either way searchIndex below becomes 3 and that file is tried first.
            if (-1 != duplicatedDownloadFileIndex) {
                // 一致するファイルの位置から次のダウンロードが始まるよう_lastIndexを加減する
                lastIndex = duplicatedDownloadFileIndex + (reverseDownload ? 1 : -1);
            }
            // Clearing the name makes it steer one advance only.
            nextFileName = null;
        }

        //次にダウンロードすべきファイルのインデックスを選択する
        int searchIndex = lastIndex + (reverseDownload ? -1 : 1); // 足すかマイナスするか
        int nextIndex;
        if (!reverseDownload) { // 順方向ダウンロード
            nextIndex = findNextIndex(searchIndex);
        } else {
            nextIndex = findPrevIndex(searchIndex);
        }
        // Forward example with 5 files, lastIndex 4 and only index 1 not done: findNextIndex(5)
        // gives -1, then findPrevIndex(4) returns 1. The fallback starts one step past searchIndex
        // because searchIndex was already checked.
        if (-1 == nextIndex) { // その方向に未ダウンロードファイルがない場合は逆方向を探す
            if (!reverseDownload) { // 順方向ダウンロードの場合
                nextIndex = findPrevIndex(searchIndex - 1);
            } else { // 逆方向ダウンロードの場合
                nextIndex = findNextIndex(searchIndex + 1);
            }
        }
        if (-1 == nextIndex) { // 未ダウンロードファイルが一つもない場合
            // Reached only when every index from 0 to totalFileCount - 1 is in completedIndexes,
            // so advancing after all files are done throws.
            throw new IllegalStateException("MGDownloadService$JarRequestParam$calcAndSetDownloadFile() error");
        }
        // 探し当てたnextIndexファイルをダウンロード対象とする
        currentIndex = nextIndex;
        // fileName and currentFileSize are volatile, so other threads that read them see the newly
        // chosen file.
        MGContentsManager.MGDLFileItem fileItem = getFileItems().get(currentIndex);
        fileName = fileItem.fileName;
        currentFileSize = fileItem.fileSize;
    }

    /**
     * Reads the first ContentsInfo of the content and keeps forward order when the list is null or
     * empty. Because a switch moves lastIndex to the end, calling this after forward progress has
     * started would restart the search from the last file.
     */
    public synchronized void loadInfo(MGFileManager fileManager) {
        if (reverseDownload) { // すでに逆ダウンロードに変更されていたら処理しない
            return;
        }
        ArrayList<ContentsInfo> infoList = MGContentsManager.loadContentsInfoList(contentsId, fileManager);
        if (infoList == null) {
            Log.e("PUBLIS", "JarRequetsRaram:requestSetReverceDownload infoList == null");
            return;
        }
        if (!infoList.isEmpty()) {
            ContentsInfo info = infoList.get(0);
            if (info.pageType != 1) {
                /**
                 * ページ種別が1以外のときは逆方向インデックスを計算しない
                 */
                return;
            }
            // Reverse order is turned on only for pageType 1 with reverseDownloadFlag 1. For
            // example, with 10 files lastIndex becomes 10 and the first file fetched is index 9.
            if (info.reverseDownloadFlag == 1) { // 逆方向ダウンロード有効の場合
                reverseDownload = true;
                lastIndex = totalFileCount; // この後の advanceToNextFile() で lastIndex - 1 した値が最初にダウンロードされるインデックスになるため、lastIndexには先頭より1つ多い値を代入
            }
        }
    }

    /**
     * シリアルリクエスト(fileKind = 2)用
     */
    public JarRequestParam(String url, byte[] serializedFileContents, int totalFileCount, String contentsId, String errorAccount, String title, int notifyId,
                    boolean retryable, boolean priority, int fileOffset, int requestType, boolean silent) {
        this.url = url;
        this.serializedData = serializedFileContents;
        this.totalFileCount = totalFileCount;
        this.contentsId = contentsId;
        this.title = title;
        this.notifyId = notifyId;
        fileKind = 2; //SERIAL
        this.errorAccount = errorAccount;
        this.retryable = retryable;
        this.priority = priority;
        this.fileOffset = fileOffset;
        this.requestType = requestType;
        // The list variant starts with no file chosen and an empty completed list, which
        // markCurrentDone and the find methods rely on.
        currentIndex = -1;
        completedIndexes = new ArrayList<Integer>();
        this.silent = silent;
    }
}

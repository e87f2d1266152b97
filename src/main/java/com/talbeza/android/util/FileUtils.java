/*
 * Checks free space on a path's storage and keeps a 20MB reserve untouched on the data directory.
 * hasSpaceFor sends data-directory paths to hasEnoughSpace and checks other paths without a
 * reserve. Both rely on availableBytes, which reads StatFs.
 */
package com.talbeza.android.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 静的メソッドのみをもつ、ストレージの空き容量に関する処理をまとめたクラス
 */
public final class FileUtils {
    private static final long RESPITE = 20 * 1024 * 1024; // 20MB

    /**
     * DataUserディレクトリに対して
     * 20MB引いた後から、指定したbyte数のファイルを保存可能かどうか
     * 空き容量があるかをチェックするメソッド。
     * よって20MBは必ず残すように。
     *
     * @param needBytes 必要な容量
     * @return boolean ファイル領域にneedBytesの容量を確保できるかどうか
     */
    public static boolean hasEnoughSpace(final long needBytes) {
        File file = Environment.getDataDirectory();
        final long freeBytes = availableBytes(file.getAbsolutePath());
        // Example: needing 5MB requires at least 25MB free.
        return freeBytes >= needBytes + RESPITE;
    }

    /**
     * 指定した絶対パスのストレージに対して、
     * 指定したbyte数のファイルを保存可能かどうか
     * 空き容量があるかをチェックするメソッド。
     *
     * @param path パス
     * @param needBytes 必要な容量
     * @return boolean 指定したファイル領域に、needBytesの容量を確保できるかどうか
     */
    public static boolean hasSpaceFor(final String path, final long needBytes){
        // This is a plain string prefix test against the data directory's absolute path.
        if(path.startsWith(Environment.getDataDirectory().getAbsolutePath())) {
            // DataUserディレクトリ上の場合
            return hasEnoughSpace(needBytes);
        } else {
            final long freeBytes = availableBytes(path);
            return freeBytes >= needBytes;
        }
    }

    /**
     * 指定したPathの利用可能なバイト数を取得
     *
     * @param path 対象のパス
     * @return 利用可能なバイト数 失敗した場合は0を返す
     */
    public static long availableBytes(final String path) {

        File file = new File(path);
        // A path that does not exist is measured on its parent directory, one level up only.
        if (!file.exists()) {
            file = file.getParentFile();
        }

        long freeBytes = 0;
        try {
            StatFs stat = new StatFs(file.getAbsolutePath());
            // The cast to long happens before the multiply, so large block counts do not overflow
            // int. A StatFs IllegalArgumentException leaves the result at 0.
            freeBytes = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        } catch(IllegalArgumentException e){
        }

        return freeBytes;
    }

}

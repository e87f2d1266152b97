/*
 * Provides file-system helpers for a storage layer. It resolves relative paths against lists of
 * storage roots, creates and deletes files and directories, saves incoming streams, and unpacks
 * gzip, zip and jar archives. It also pairs stored files with a "_dat" sibling, which it writes
 * and checks through MDUtils. Relative paths go through resolveFile or resolveFiles, which search
 * externalStoragePaths when the caller will write and internalStoragePaths when it only reads.
 * Guarded file-system calls share the static fair fileSemaphore, so at most two of them run at
 * once across all threads and instances. Instance methods add the key pair, the MGDatabaseManager
 * handed on for jar info entries, and a counter that triggers garbage collection after saves.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.Log;

import com.talbeza.android.util.FileUtils;
import com.talbeza.android.util.MDUtils;
import com.google.common.base.Predicate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MGFileManager implements MGConnectionManager.FileStore {

    public static final String baseDirectory = StorageConfig.dataDirectory;
    public static final String alternateDirectory = StorageConfig.packageDirectory;
    /**
     * Lookup roots, read by resolveFile, resolveFiles and findWritableStorage when createIfNeeded
     * is false; updateStorage and prepareInternalStorage create them as directories. The field is
     * volatile, so every thread sees a replaced array.
     */
    public static volatile String[] internalStoragePaths = StorageManager.getOldExternalPaths();
    /**
     * Roots used when the caller will write (createIfNeeded true). Element 0 is the last-resort
     * target in resolveFile and the volume measured by getExternalStorageSize, so the array must
     * not be empty.
     */
    public static volatile String[] externalStoragePaths = StorageManager.getPrimaryPaths();
    /**
     * Fair semaphore with two permits that throttles file-system calls across all threads and
     * instances. Permits are not reentrant, so a method must release its permit before calling
     * another method here that takes one, as readFileBytes does before readFully and
     * extractGZipFile does before deleteRecursively.
     */
    public static final Semaphore fileSemaphore = new Semaphore(2, true);
    /**
     * The read side is held around the loops over the storage root arrays and the mounted-path
     * checks.
     */
    public static final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    public static final Lock readLock = readWriteLock.readLock();
    public static final Lock writeLock = readWriteLock.writeLock();
    public final Context context;
    public final StorageManager storageManager;
    /**
     * Its bytes, in the platform default charset, are the key encryptFile passes to
     * MDUtils.saveFileWithDigest and the first key decryptFile tries.
     */
    public final String key;
    /**
     * Second key tried by decryptFile, only after the first check fails and only when this is not
     * null; encryptFile never writes with it.
     */
    public final String fallbackKey;
    /**
     * Counts saveStreamToFile calls; every third call ends with System.gc().
     */
    public final AtomicInteger callCounter;
    /**
     * Passed as is to MGContentsManager.importContentsInfo when extractJarStream meets an info
     * entry. Volatile so a value set through setDatabaseManager on another thread is seen.
     */
    public volatile MGDatabaseManager databaseManager;

    /**
     * Receives the percentages extractJarStream computes from the sizes of entries handled so far
     * over the given total size.
     */
    interface FileCopyNotifycationListener {
        public void onProgress(int progress);
    }

    /**
     * OK and ERROR are produced in this class as well as by the storage manager; SETTING_REQUEST
     * reaches callers only when passed through from storageManager.updateStorage.
     */
    public enum StorageUpdateResult {
        OK, ERROR, SETTING_REQUEST
    }

    public static String getStorageRoot() {
        return StorageManager.getDownloadTarget();
    }

    public static String getStorageBase() {
        return StorageManager.getDefaultPath();
    }

    public static StorageType[] getStorageTypes() {
        return StorageManager.getAllTypes();
    }

    public static IntentFilter getMediaIntentFilter() {
        return StorageManager.createItemListChangedFilter();
    }

    public static IntentFilter getStorageIntentFilter() {
        return StorageManager.createResultFilter();
    }

    /**
     * Returns path strings, not File objects, obtained from the storage manager for its readable
     * types.
     */
    public static List<String> listInternalFiles() {
        return StorageManager.getValidPaths(StorageManager.getReadableTypes(), false);
    }

    public static List<String> listExternalFiles() {
        return StorageManager.getValidPaths(StorageManager.getWritableTypes(), true);
    }

    public static List<String> listFiles(StorageType type, boolean isExternal) {
        return StorageManager.getPathsForType(type, isExternal);
    }

    public static boolean hasFreeSpace(long requiredBytes) {
        return FileUtils.hasEnoughSpace(requiredBytes);
    }

    public static boolean checkStorage(String dirPath, boolean forceCheck) {
        return StorageManager.isUsable(dirPath, forceCheck);
    }

    /**
     * Takes the semaphore permit before the read lock and releases them in reverse order. Only the
     * first write root is asked about, through FileUtils.availableBytes.
     */
    public static long getExternalStorageSize() {
        fileSemaphore.acquireUninterruptibly();
        long bytes;
        readLock.lock();

        try {
            bytes = FileUtils.availableBytes(externalStoragePaths[0]);
        } finally {
            readLock.unlock();
            fileSemaphore.release();
        }

        return bytes;
    }

    /**
     * Absolute inputs come back unchanged. Relative ones are resolved by resolveFile against the
     * write roots when createIfNeeded is true, else against the lookup roots; nothing is created
     * here despite the flag's name.
     */
    public static String resolveAbsolutePath(String inPath, boolean createIfNeeded) {
        File file = resolveFile(inPath, createIfNeeded);
        return file.getAbsolutePath();
    }

    public static String resolveBasePath(String inPath) {
        File file = resolveBaseFile(inPath);
        return file.getAbsolutePath();
    }

    /**
     * Resolves under SLIM.dataDirectoryPath instead of the storage roots, then checks that
     * directory or creates it.
     */
    public static boolean ensureBaseDirectory(String inPath, boolean createIfNeeded) {
        File file = resolveBaseFile(inPath);
        String absPath = file.getAbsolutePath();
        return ensureDirectory(absPath, createIfNeeded);
    }

    public static boolean ensureStorageDirectory(String inPath, boolean createIfNeeded) {
        File file = resolveFile(inPath, createIfNeeded);
        String absPath = file.getAbsolutePath();
        return ensureDirectory(absPath, createIfNeeded);
    }

    /**
     * Names the sibling that holds a file's digest data. For example, "books/a.zip" becomes
     * "books/a.zip_dat" before resolution.
     */
    public static String resolveDatPath(String inPath, boolean createIfNeeded) {
        return resolveAbsolutePath(inPath + "_dat", createIfNeeded);
    }

    /**
     * Returns true for any existing path, even a regular file. Otherwise it creates the directory
     * and its parents only when createIfNeeded is set, and reports whether mkdirs succeeded.
     */
    public static boolean ensureDirectory(String dirPath, boolean createIfNeeded) {
        File file = new File(dirPath);

        fileSemaphore.acquireUninterruptibly();
        try {

            if (file.exists()) {
                return true;
            }
            return createIfNeeded && file.mkdirs();
        } finally {
            fileSemaphore.release();
        }

    }

    /**
     * First tries to create every non-null path, ignoring individual failures, then returns true
     * as soon as one of them exists. For {null, "/a", "/b"} with "/a" unwritable and "/b" created,
     * the result is true.
     */
    public static boolean ensureAnyDirectory(String[] dirPaths, boolean createIfNeeded) {

        if (createIfNeeded) {
            for (String dirPath : dirPaths) {
                if (dirPath != null) {
                    ensureDirectory(dirPath, true);
                }
            }
        }
        for (String dirPath : dirPaths) {
            if (dirPath != null && ensureDirectory(dirPath, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * createIfNeeded picks the roots: the write roots when true, the lookup roots when false.
     */
    public static File resolveFile(String inPath, boolean createIfNeeded) {
        String[] searchPaths = createIfNeeded ? externalStoragePaths : internalStoragePaths;
        File result = new File(inPath);

        // Absolute paths skip the search entirely and need no lock.
        if (!result.isAbsolute()) {
            readLock.lock();
            try {
                result = null;
                int i = 0;
                // First pass: the first root under which inPath already exists wins. With roots
                // {A, B} and only B/inPath present, the result is B/inPath.
                for (int n = searchPaths.length; i < n; ++i) {
                    String searchPath = searchPaths[i];
                    File search = new File(searchPath, inPath);
                    if (search.exists()) {
                        result = search;
                        break;
                    }
                }

                // Second pass, when nothing exists yet: take the first root that lies under a
                // currently mounted path and whose directory is writable.
                if (result == null) {
                    List<String> available = StorageManager.getMountedPaths();
                    i = 0;
                    for (int n = searchPaths.length; i < n; ++i) {
                        String searchPath = searchPaths[i];
                        for (String path : available) {
                            if (searchPath.startsWith(path) && new File(searchPath).canWrite()) {
                                result = new File(searchPath, inPath);
                                break;
                            }
                        }
                        // The inner break only leaves the mounted-path loop; this check ends the
                        // outer loop too.
                        if (result != null) {
                            break;
                        }
                    }
                    // Last resort is the first root, usable or not, which is why the root arrays
                    // need at least one entry.
                    if (result == null) {
                        result = new File(searchPaths[0], inPath);
                    }
                }
            } finally {
                readLock.unlock();
            }
        }
        return result;
    }

    /**
     * Returns every candidate instead of one: all roots where inPath exists, else every writable
     * root under a mounted path, else the first root. deleteRecursively relies on this to remove
     * copies from every volume.
     */
    public static File[] resolveFiles(String inPath, boolean createIfNeeded) {
        ArrayList<File> result = new ArrayList<File>();
        File matched = null;
        String[] searchPaths = createIfNeeded ? externalStoragePaths : internalStoragePaths;
        matched = new File(inPath);

        if (matched.isAbsolute()) {
            result.add(matched);
            return result.toArray(new File[result.size()]);
        }
        readLock.lock();
        try {
            int i = 0;
            for (int n = searchPaths.length; i < n; ++i) {
                String searchPath = searchPaths[i];
                matched = new File(searchPath, inPath);
                if (matched.exists()) {
                    result.add(matched);
                }
            }

            if (result.size() > 0) {
                return result.toArray(new File[result.size()]);
            }
            List<String> available = StorageManager.getMountedPaths();
            i = 0;
            for (int n = searchPaths.length; i < n; ++i) {
                String searchPath = searchPaths[i];
                for (String path : available) {
                    if (!searchPath.startsWith(path) || !new File(searchPath).canWrite()) {
                        continue;
                    }
                    result.add(new File(searchPath, inPath));
                }
            }
            if (result.size() == 0) {
                result.add(new File(searchPaths[0], inPath));
            }
        } finally {
            readLock.unlock();
        }
        return result.toArray(new File[result.size()]);
    }

    /**
     * Relative paths go under SLIM.dataDirectoryPath and absolute ones are kept; no storage roots
     * or lock are involved.
     */
    public static File resolveBaseFile(String inPath) {
        File result = new File(inPath);
        if (!result.isAbsolute()) {
            result = new File(SLIM.dataDirectoryPath, inPath);
        }
        return result;
    }

    /**
     * Reports a link when the canonical form differs from the given string. For "/x/y" whose
     * canonical path is also "/x/y", the result is false.
     */
    public static boolean isSymbolicLink(String path) {
        boolean result = false;
        if (path == null) {
            Log.e("PUBLIS", "FileUtils#isSymbolicLink failed. input path is null!!");
        } else {
            File file = new File(path);
            try {
                result = !path.equals(file.getCanonicalPath());
            } catch (IOException e) {
                // an unresolvable path is not reported as a link
            }
        }
        return result;
    }

    /**
     * Upper-cases the path before the suffix test, so entries of SLIM_CONFIG.mediaFileExtensions
     * that contain lower-case letters never match. A match returns false, which makes isCacheValid
     * and refreshStoredFile accept the file without checking its size or its _dat sibling.
     */
    public final boolean isNotExcluded(String path) {
        path = path.toUpperCase();
        for (String key : SLIM_CONFIG.mediaFileExtensions) {
            if (path.endsWith(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each instance builds its own StorageManager from the context, while the root arrays, locks
     * and semaphore are static and shared by all instances.
     */
    public MGFileManager(Context context, String key, String fallbackKey) {
        this.callCounter = new AtomicInteger(0);
        this.context = context;
        this.storageManager = new StorageManager(context);
        this.key = key;
        this.fallbackKey = fallbackKey;
    }

    /**
     * Only forwards the flag to StorageManager.setBadRemoval.
     */
    public void updateStorageConfig(boolean bypassSetting) {
        this.storageManager.setBadRemoval(bypassSetting);
    }

    public void setDatabaseManager(MGDatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /**
     * Returns the first non-OK result from the storage manager unchanged; afterwards, when
     * cleanTempFiles is set, the cleanup result is returned only if directory creation
     * succeeded.
     */
    public StorageUpdateResult updateStorage(boolean cleanTempFiles) {
        StorageUpdateResult result = this.storageManager.updateStorage();
        if (result != StorageUpdateResult.OK) {
            return result;
        }

        // The read lock covers the loop over internalStoragePaths inside ensureAnyDirectory.
        readLock.lock();
        try {
            if (!ensureAnyDirectory(internalStoragePaths, true)) {
                result = StorageUpdateResult.ERROR;
            }
        } finally {
            readLock.unlock();
        }
        // tmp is created under the write roots here and under SLIM.dataDirectoryPath on the next
        // line; only this first attempt can turn the result into ERROR.
        if (!ensureStorageDirectory("tmp", true)) {
            result = StorageUpdateResult.ERROR;
        }
        ensureDirectory(resolveBaseFile("tmp").getAbsolutePath(), true);
        if (cleanTempFiles) {
            // The regex must match the whole name, so only files whose names end in an underscore
            // are removed, e.g. "part_" but not "part_1". Subdirectories are searched too, and
            // directories themselves are kept.
            StorageUpdateResult cleanResult = deleteMatching(
                    resolveBaseFile("tmp").getAbsolutePath(), new RegexMatcher(".*_"));
            if (result == StorageUpdateResult.OK) {
                result = cleanResult;
            }
        }
        // The storage manager's update hook runs under a semaphore permit after all directory
        // work.
        fileSemaphore.acquireUninterruptibly();
        try {
            StorageManager.onStorageUpdated();
        } finally {
            fileSemaphore.release();
        }
        return result;
    }

    /**
     * Creates the lookup roots without first asking the storage manager to update.
     */
    public boolean prepareInternalStorage() {
        readLock.lock();
        try {
            return ensureAnyDirectory(internalStoragePaths, true);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * A null path returns false rather than throwing. Other paths are resolved against the lookup
     * roots, and absolute paths are checked as given.
     */
    public boolean fileExists(String filePath) {
        if (filePath == null) {
            return false;
        }
        File file = resolveFile(filePath, false);
        fileSemaphore.acquireUninterruptibly();
        try {
            return file.exists();
        } finally {
            fileSemaphore.release();
        }
    }

    /**
     * Returns -1 for a missing file, so a missing file can never equal a non-negative expected
     * size.
     */
    public long getFileSize(String filePath) {
        File file = resolveFile(filePath, false);
        fileSemaphore.acquireUninterruptibly();
        try {
            return !file.exists() ? -1 : file.length();
        } finally {
            fileSemaphore.release();
        }
    }

    /**
     * Resolves against the write roots, then asks FileUtils.hasSpaceFor. saveStreamToFile passes
     * the target's absolute path and its content length, which is 0 when called through
     * saveStream.
     */
    public static boolean checkFileSize(String dirPath, long fileSize) {
        String absolutePath = resolveAbsolutePath(dirPath, true);
        fileSemaphore.acquireUninterruptibly();
        try {
            return FileUtils.hasSpaceFor(absolutePath, fileSize);
        } finally {
            fileSemaphore.release();
        }
    }

    /**
     * Null arguments yield an empty string instead of a formatted size; the path is used as given,
     * without resolution or the semaphore.
     */
    public static String formatFileSize(Context context, String dirPath) {
        if (context == null || dirPath == null) {
            Log.e("PUBLIS", "MGFileManager#formatFileSize failed. args is null.");
            return "";
        }
        long storageSize = FileUtils.availableBytes(dirPath);
        return Formatter.formatFileSize(context, storageSize);
    }

    /**
     * Passes content length 0 and no listener, so saveStreamToFile uses its full 256000-byte
     * buffer and reports no progress. Returns that method's outcome codes.
     */
    public int saveStream(InputStream inputStream, String outPath, boolean overwrite,
            MGTaskManager.Cancellable cancellable) throws IOException {
        return saveStreamToFile(inputStream, outPath, overwrite, 0L, null, cancellable);
    }

    /** Writes a download (MGConnectionManager) through saveStream. */
    @Override
    public int saveDownload(InputStream inputStream, String outPath, boolean overwrite,
            final MGConnectionManager.CancelCheck cancelCheck) throws IOException {
        // A null cancel check becomes a null Cancellable, which saveStreamToFile treats as never
        // cancelled.
        MGTaskManager.Cancellable cancellable = cancelCheck == null ? null : new MGTaskManager.Cancellable() {
            @Override
            public boolean isCancelRequested() {
                return cancelCheck.isCancelRequested();
            }
        };
        return saveStream(inputStream, outPath, overwrite, cancellable);
    }

    /**
     * Returns null, not an exception, when the file exists and overwrite is false, or when
     * createNewFile finds the file already there. A parent directory that cannot be made raises
     * IOException, as can createNewFile.
     */
    public File createFile(String dirPath, boolean overwrite,
            boolean internalPath) throws IOException {
        File outFile;
        if (!internalPath) {
            outFile = resolveFile(dirPath, true);
        } else {
            outFile = resolveBaseFile(dirPath);
        }
        fileSemaphore.acquireUninterruptibly();
        try {
            if (outFile.exists()) {
                if (overwrite) {
                    // The delete result is not checked; a file that survives makes createNewFile
                    // return false, so the method returns null.
                    outFile.delete();
                } else {
                    return null;
                }
            }
        } finally {
            fileSemaphore.release();
        }
        // The parent goes through ensureStorageDirectory, which resolves it again unless it is
        // absolute and creates it if missing.
        if (!ensureStorageDirectory(outFile.getParent(), true)) {
            throw new IOException("can not create directory.");
        }
        fileSemaphore.acquireUninterruptibly();
        boolean created;
        try {
            created = outFile.createNewFile();
        } finally {
            fileSemaphore.release();
        }
        return created ? outFile : null;
    }

    /**
     * A path without a parent gives null, which fileExists reports as false and makeDirectories
     * rejects, so the result is false.
     */
    public boolean ensureParentDirectory(String dirPath) {
        String parent = new File(dirPath).getParent();
        if (fileExists(parent)) {
            return true;
        }
        return makeDirectories(parent);
    }

    /**
     * Decompresses the whole gzip stream while holding one semaphore permit. It reads the input
     * through the lookup roots and writes the output through the write roots.
     */
    public static boolean extractGZipFile(String inputPath, String outputPath,
            MGTaskManager.Cancellable cancellable) {
        if (inputPath == null || outputPath == null) {
            throw new IllegalArgumentException("MGFileManager#extractGZipFile failed. invalid parameter");
        }
        fileSemaphore.acquireUninterruptibly();
        boolean result = false;
        FileInputStream fileStream = null;
        GZIPInputStream gzipStream = null;
        BufferedInputStream inputStream = null;
        FileOutputStream fileOutStream = null;
        BufferedOutputStream outputStream = null;
        try {
            fileStream = new FileInputStream(resolveAbsolutePath(inputPath, false));
            gzipStream = new GZIPInputStream(fileStream);
            inputStream = new BufferedInputStream(gzipStream);
            fileOutStream = new FileOutputStream(resolveAbsolutePath(outputPath, true));
            outputStream = new BufferedOutputStream(fileOutStream);
            byte[] buffer = new byte[256000];
            boolean cancelled = false;
            int readCount;
            // Cancellation is checked after each read, so the chunk just read is discarded;
            // otherwise the loop ends when read returns -1.
            while ((readCount = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                if (cancellable != null && cancellable.isCancelRequested()) {
                    cancelled = true;
                    break;
                }
                outputStream.write(buffer, 0, readCount);
            }
            // Only a finished copy counts as success; an exception leaves result false.
            result = !cancelled;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "MGFileManager#extractGZipFile failed. FileNotFound");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "MGFileManager#extractGZipFile failed. I/O error");
        } finally {
            // Closing the buffered stream already closes the gzip and file streams beneath it;
            // closing those again has no further effect.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close BufferedInputStream");
                }
            }
            if (gzipStream != null) {
                try {
                    gzipStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close GZIPInputStream");
                }
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close FileInputStream");
                }
            }
            // a failed close of the output leaves an incomplete file
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close BufferedOutputStream");
                    result = false;
                }
            }
            if (fileOutStream != null) {
                try {
                    fileOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close FileOutputStream");
                    result = false;
                }
            }
            // The permit is released before deleteRecursively, which takes permits of its own. On
            // failure, the output path and its _dat sibling are removed.
            fileSemaphore.release();
            if (!result) {
                deleteRecursively(outputPath);
            }
        }
        return result;
    }

    /**
     * Writes every entry under outDirPath, replacing existing files. Success needs at least one
     * entry, so an empty archive returns false but keeps the directory.
     */
    public static boolean unzipFile(String inputPath, String outDirPath,
            MGTaskManager.Cancellable cancellable) {
        if (inputPath == null) {
            Log.e("PUBLIS", "MGFileManager#unzipFile failed. in_zip_file is null!!");
            return false;
        }
        boolean result = false;
        boolean finished = false;
        int numberOfEntries = 0;
        InputStream inputStream = null;
        ZipInputStream zipStream = null;
        try {
            // The output directory is resolved against the write roots and created if missing.
            File outDir = resolveFile(outDirPath, true);
            if (!outDir.exists()) {
                makeDirectories(outDir.getAbsolutePath());
            }
            inputStream = new FileInputStream(resolveAbsolutePath(inputPath, false));
            zipStream = new ZipInputStream(inputStream);
            String outDirPrefix = outDir.getAbsolutePath() + File.separator;
            ZipEntry zipEntry;
            while ((zipEntry = zipStream.getNextEntry()) != null) {
                // Returning here leaves finished false, so the finally block deletes the output
                // directory.
                if (cancellable != null && cancellable.isCancelRequested()) {
                    return false;
                }
                String entryName = zipEntry.getName();
                // Canonical resolution folds "..", so an entry such as "../x" falls outside the
                // prefix and aborts the whole extraction.
                File outEntryFile = new File(outDir.getAbsolutePath(), entryName);
                // entries must stay inside the output directory
                if (!outEntryFile.getCanonicalPath().startsWith(outDirPrefix)) {
                    throw new SecurityException();
                }
                String parentDir = outEntryFile.getParent();
                if (!checkDirectoryExists(parentDir)) {
                    makeDirectories(parentDir);
                }
                fileSemaphore.acquireUninterruptibly();
                boolean exists;
                try {
                    exists = outEntryFile.exists();
                } finally {
                    fileSemaphore.release();
                }
                // An existing target is deleted first, together with its _dat sibling, through
                // deleteRecursively.
                if (exists) {
                    deleteRecursively(outEntryFile.toString());
                }
                // One permit is held while the entry's bytes are copied. zipStream.read returns -1
                // at the end of the current entry, not at the end of the archive.
                fileSemaphore.acquireUninterruptibly();
                try {
                    int bufferSize = 2048;
                    byte[] buffer = new byte[bufferSize];
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(outEntryFile);
                        int readCount;
                        while ((readCount = zipStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, readCount);
                        }
                    } finally {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                } finally {
                    fileSemaphore.release();
                }
                numberOfEntries++;
            }
            result = numberOfEntries > 0;
            finished = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            // A rejected entry path lands here; finished stays false, so the output directory is
            // removed.
            e.printStackTrace();
        } finally {
            if (zipStream != null) {
                fileSemaphore.acquireUninterruptibly();
                try {
                    zipStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    fileSemaphore.release();
                }
            }
            if (inputStream != null) {
                fileSemaphore.acquireUninterruptibly();
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    fileSemaphore.release();
                }
            }
            // Any exception or cancellation hands outDirPath to deleteRecursively, which removes
            // the whole tree it resolves to, not only the entries written by this call.
            if (!finished) {
                deleteRecursively(outDirPath);
            }
        }
        return result;
    }

    /**
     * True only for an existing directory; the path is used as given.
     */
    public static boolean checkDirectoryExists(String directory) {
        if (directory == null) {
            Log.e("PUBLIS","MGFileManager#checkDirectoryExists failed. input directory is null!!");
            return false;
        }
        File dir = new File(directory);
        fileSemaphore.acquireUninterruptibly();
        try {
            return dir.exists() && dir.isDirectory();
        } finally {
            fileSemaphore.release();
        }
    }

    /**
     * An existing regular file at the path is deleted so the directory can take its place; an
     * existing directory returns true unchanged.
     */
    public static boolean makeDirectories(String directory) {
        fileSemaphore.acquireUninterruptibly();
        try {
            if (directory == null) {
                Log.e("PUBLIS", "FileUtils#mkdirs failed. input directory is null!!");
                return false;
            } else {
                File pathDir = new File(directory);
                if (pathDir.exists()) {
                    if (pathDir.isDirectory()) {
                        return true;
                    }
                    pathDir.delete();
                }
                return pathDir.mkdirs();
            }
        } finally {
            fileSemaphore.release();
        }
    }

    /**
     * Resolves path against the lookup roots and removes every copy found, children first, because
     * File.delete removes only empty directories. Children are passed as absolute paths, so each
     * recursive call keeps them unchanged.
     */
    public static void deleteRecursively(String path) {
        File[] targets = resolveFiles(path, false);
        for (File target : targets) {
            String children[] = target.list();
            if (children != null) {
                for (String child : children) {
                    String childFilePath = target.getAbsolutePath() + File.separatorChar + child;
                    deleteRecursively(childFilePath);
                }
            }
            fileSemaphore.acquireUninterruptibly();
            try {
                if (target.exists()) {
                    target.delete();
                }
            } finally {
                fileSemaphore.release();
            }

        }

        // Also removes the "_dat" sibling of path from each root, but only when that sibling is
        // not a directory.
        File targetWithExtension[] = resolveFiles(path + "_" + "dat", false);
        for (File target : targetWithExtension) {
            if (target.isDirectory()) {
                continue;
            }
            fileSemaphore.acquireUninterruptibly();
            try {
                if (target.exists()) {
                    target.delete();
                }
            } finally {
                fileSemaphore.release();
            }
        }
    }

    /**
     * The regex must match a whole file name; the directory is resolved against the write roots.
     */
    public static void deleteByRegex(String path, String regex) {
        deleteMatchingInDirectory(path, new RegexMatcher(regex));
    }

    /**
     * Deletes matching files in rootDir and its subdirectories and leaves directories in place.
     * ERROR comes only from a directory whose listing fails; a non-directory root yields OK with
     * nothing deleted, and results from subdirectories are not passed up.
     */
    public static StorageUpdateResult deleteMatching(String rootDir, Predicate<String> check) {
        File originDir = new File(rootDir);
        if (originDir.isDirectory()) {
            File[] children = originDir.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        String newPath = new StringBuilder(rootDir).append(File.separatorChar)
                                .append(child.getName()).toString();
                        deleteMatchingInDirectory(newPath, check);
                    } else if (check.apply(child.getName())) {
                        fileSemaphore.acquireUninterruptibly();
                        try {
                            child.delete();
                        } finally {
                            fileSemaphore.release();
                        }

                    }
                }
            } else {
                return StorageUpdateResult.ERROR;
            }
        }
        return StorageUpdateResult.OK;
    }

    /**
     * When rootDir is absolute, as it is from updateStorage and deleteByRegex, the subdirectory
     * paths are too, and resolveFile keeps them unchanged.
     */
    public static void deleteMatchingInDirectory(String path, Predicate<String> check) {
        deleteMatching(resolveFile(path, true).getAbsolutePath(), check);
    }

    /**
     * Copies the whole source with one transferTo from offset 0, and FileOutputStream creates or
     * truncates the destination. Paths are used as given and no permit is taken here, so
     * copyDirectory holds one around the call.
     */
    public static void copyFile(String srcPath, String destPath) throws IOException {

        FileInputStream ins = null;
        FileChannel inCh = null;
        FileOutputStream fos = null;
        FileChannel fosCh = null;
        ins = new FileInputStream(srcPath);
        inCh = ins.getChannel();
        fos = new FileOutputStream(destPath);
        fosCh = fos.getChannel();

        try {
            inCh.transferTo(0, inCh.size(), fosCh);
        } finally {
            if (inCh != null) {
                inCh.close();
            }
            if (fosCh != null) {
                fosCh.close();
            }
            ins.close();
            fos.close();
        }

    }

    /**
     * Treats the raw resource as a jar and extracts it with info import and id entries enabled. A
     * total size of 0 with no listener means extractJarStream never divides by it.
     */
    public int extractRawResource(int inResId, String outDirPath, boolean overWrite)
            throws IOException {
        InputStream in = null;
        try {
            in = this.context.getResources().openRawResource(inResId);
            JarInputStream jis = new JarInputStream(in);
            return extractJarStream(jis, outDirPath, overWrite, true, true, 0, null, null);
        } finally {
            if (in != null) {
                fileSemaphore.acquireUninterruptibly();
                try {
                    in.close();
                } finally {
                    fileSemaphore.release();
                }
            }
        }
    }

    /**
     * Returns -1001 when the resolved source is missing or is not a regular file, otherwise
     * extractJarStream's code. The compressed file length serves as the progress denominator.
     */
    public int extractJarFile(String inFilePath, String outDirPath, boolean overWrite,
            boolean enableInfo, boolean issueId, FileCopyNotifycationListener listener,
            MGTaskManager.Cancellable cancellable) throws IOException {
        InputStream inputStream = null;
        try {
            String path = inFilePath;
            File inFile = resolveFile(path, false);
            fileSemaphore.acquireUninterruptibly();
            try {
                if (!inFile.exists() || !inFile.isFile()) {
                    return -1001;
                }
                inputStream = new FileInputStream(inFile);
            } finally {
                fileSemaphore.release();
            }
            JarInputStream jis = new JarInputStream(inputStream);
            long totalSize = inFile.length();
            return extractJarStream(jis, outDirPath, overWrite, enableInfo, issueId, totalSize,
                    listener, cancellable);
        } finally {
            if (inputStream != null) {
                fileSemaphore.acquireUninterruptibly();
                try {
                    inputStream.close();
                } finally {
                    fileSemaphore.release();
                }
            }
        }
    }

    /**
     * Same as the full overload, without cancellation.
     */
    public int extractJarFile(String inFilePath, String outDirPath, boolean overWrite,
            boolean enableInfo, boolean issueId, FileCopyNotifycationListener listener)
            throws IOException {
        return extractJarFile(inFilePath, outDirPath, overWrite, enableInfo, issueId, listener,
                null);
    }

    /**
     * Returns 0 after all entries, and -1001 for an entry outside outDirPath, a directory that
     * cannot be made, a rejected info import or a failed encryptFile. Any other saveStream outcome
     * is returned unchanged. Each file entry goes through saveStream, which stops at the entry's
     * end because JarInputStream.read returns -1 there.
     */
    public final int extractJarStream(JarInputStream in, String outDirPath, boolean overWrite,
            boolean enableInfo, boolean issueId, long totalSize,
            FileCopyNotifycationListener listener, MGTaskManager.Cancellable cancellable) throws IOException {
        JarEntry entry = null;
        long currentSize = 0;
        int oldPercentage = 0;
        // Used only for the containment check; output paths are built as strings from outDirPath
        // and resolved again by later calls.
        File outDir = resolveFile(outDirPath, true);
        while ((entry = in.getNextJarEntry()) != null) {
            if (!isWithinDirectory(outDir, entry.getName())) {
                return -1001;
            }
            StringBuilder buf = null;
            if (entry.isDirectory()) {
                buf = new StringBuilder(outDirPath).append(File.separatorChar).append(
                        entry.getName());
                // The "./" entry stands for the output directory itself, which is ensured before
                // the entry's own path.
                if (entry.getName().equals("./")) {
                    if (!ensureStorageDirectory(outDirPath, true)) {
                        return -1001;
                    }
                }
                if (!ensureStorageDirectory(buf.toString(), true)) {
                    return -1001;
                }
                continue;
            }
            // With enableInfo, entries ending in info_1_0_0.json are not written to disk. They are
            // read into memory and handed to MGContentsManager.importContentsInfo with the
            // database manager and the key pair.
            if (enableInfo && entry.getName().endsWith("info_1_0_0.json")) {
                byte[] data = readAll(in);

                if (listener != null) {
                    currentSize += entry.getSize();
                    // Progress is the running entry size over totalSize. This branch reports once
                    // it passes the last report by more than 5 points; file entries need more than
                    // 10.
                    int percentage = (int) (currentSize * 100 / totalSize);
                    if (oldPercentage + 5 < percentage) {
                        listener.onProgress((int) percentage);
                        oldPercentage = percentage;
                    }
                }
                if (!MGContentsManager.importContentsInfo(data, databaseManager, this,
                        this.key, this.fallbackKey)) {
                    return -1001;
                }
                continue;
            }
            // With neither enableInfo nor issueId, info entries are skipped; with issueId alone
            // they are saved as ordinary files.
            if (!issueId && entry.getName().endsWith("info_1_0_0.json")) {
                continue;
            }
            String contentsId = null;
            // The first path segment names a per-content directory under outDirPath: "abc/img.png"
            // ensures outDirPath/abc first, while a top-level name needs nothing.
            if (-1 == entry.getName().indexOf(File.separatorChar)) {
                contentsId = null;
            } else {
                contentsId = entry.getName().substring(0,
                        entry.getName().indexOf(File.separatorChar));
                if (!ensureStorageDirectory(
                        new StringBuilder(outDirPath).append(File.separatorChar)
                                .append(contentsId).toString(), true)) {
                    return -1001;
                }
            }
            StringBuilder sb = new StringBuilder(outDirPath);
            sb.append(File.separatorChar);
            sb.append(entry.getName());
            int result = saveStream(in, sb.toString(), overWrite, cancellable);
            // A file kept because overwrite was false (-1003) still goes through encryptFile, so
            // its _dat sibling is rewritten.
            if (result == 0 || result == -1003) {
                if (!encryptFile(sb.toString())) {
                    return -1001;
                }

                if (listener != null) {
                    currentSize += entry.getSize();
                    // For totalSize 1000 and a 120-byte entry this gives 12, which is reported
                    // since it exceeds 0 + 10; a following 50-byte entry gives 17, which is not.
                    int percentage = (int) (currentSize * 100 / totalSize);

                    if (oldPercentage + 10 < percentage) {
                        listener.onProgress((int) percentage);
                        oldPercentage = percentage;
                    }
                }
            } else {
                return result;
            }
        }

        return 0;
    }

    /**
     * Canonical paths fold "." and "..": for dir /a/b, "x/../y" gives /a/b/y and passes, while
     * "../c" gives /a/c and fails. Appending the separator stops /a/bc from passing as a child of
     * /a/b.
     */
    private static boolean isWithinDirectory(File dir, String name) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String entryPath = new File(dir, name).getCanonicalPath();
        return entryPath.equals(dirPath) || entryPath.startsWith(dirPath + File.separator);
    }

    /**
     * Reads up to inLength bytes and stops early at end of stream, so a short stream leaves the
     * tail of the array zero. Always closes the given stream, even on error; running out of memory
     * for the array returns null.
     */
    public byte[] readFully(InputStream in, int inLength) throws IOException {
        fileSemaphore.acquireUninterruptibly();
        try {
            byte[] result = null;
            int index = 0;
            int remaining = inLength;
            int readCount = 0;
            try {
                result = new byte[inLength];
                // The loop stops when nothing remains or when read returns 0 or -1.
                while (!(remaining <= 0 || ((readCount = in.read(result, index, remaining)) <= 0))) {
                    index += readCount;
                    remaining -= readCount;
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                result = null;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            return result;
        } finally {
            fileSemaphore.release();
        }
    }

    /**
     * Reads until read returns 0 or -1 and leaves the input open, so extractJarStream can go on
     * reading later jar entries from the same stream.
     */
    public byte[] readAll(InputStream in) throws IOException {
        fileSemaphore.acquireUninterruptibly();
        try {
            int bufferSize = 4096;
            byte[] buffer = new byte[bufferSize];
            int readCount = 0;
            OutputStream out = null;
            try {
                out = new ByteArrayOutputStream();
                while ((readCount = in.read(buffer, 0, buffer.length)) > 0) {
                    out.write(buffer, 0, readCount);
                }
                return ((ByteArrayOutputStream) out).toByteArray();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        } finally {
            fileSemaphore.release();
        }
    }

    /**
     * Writes byteData to filePath as given, without root resolution, creating the parent directory
     * and replacing any existing file. Null arguments return false, and an I/O failure returns
     * false after deleteRecursively removes what was written.
     */
    public final boolean createFileFromBytes(String filePath, byte[] byteData) {
        if (filePath == null || byteData == null) {
            Log.e("PUBLIS", "MGFileManager#createFileFromByteData failed. input parameter error!!");
            return false;
        }
        boolean result = false;
        try {
            String parentPath = null;
            File targetFile = new File(filePath);
            parentPath = targetFile.getParent();

            if (!checkDirectoryExists(parentPath)) {
                makeDirectories(parentPath);
            }
            fileSemaphore.acquireUninterruptibly();
            try {
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                result = false;
                BufferedOutputStream bos = null;

                try {
                    bos = new BufferedOutputStream(new FileOutputStream(targetFile));
                    bos.write(byteData, 0, byteData.length);
                    // Closing inside the try and nulling the reference means the finally block
                    // closes only after a failure, and success is marked only once close has
                    // flushed the buffer.
                    bos.close();
                    bos = null;
                    result = true;
                } finally {
                    if (bos != null) {
                        bos.close();
                    }
                }
            } finally {
                fileSemaphore.release();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (!result) {
                deleteRecursively(filePath);
            }
        }

        return result;
    }

    /**
     * Returns null for a missing path or a non-file. Otherwise the length is cast to int and
     * readFully reads the whole file.
     */
    public byte[] readFileBytes(String path) throws IOException {
        File file = resolveFile(path, false);
        fileSemaphore.acquireUninterruptibly();
        try {
            if (!file.exists()) {
                return null;
            }
            if (!file.isFile()) {
                return null;
            }
        } finally {
            fileSemaphore.release();
        }
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(file);
            // readFully closes the stream itself; the close in the finally block repeats it, which
            // has no effect on a closed FileInputStream.
            return readFully(inStream, (int) file.length());
        } finally {
            if (inStream != null) {
                fileSemaphore.acquireUninterruptibly();
                try {
                    inStream.close();
                } finally {
                    fileSemaphore.release();
                }
            }
        }
    }

    /**
     * Copies the tree file by file through createFileFromBytes, loading each file whole into
     * memory. Paths are used as given, with "/" appended.
     */
    public boolean copyFilesFromDirToDir(String sourceDirPath, String destDirPath,
            MGTaskManager.Cancellable cancellable) {
        if (sourceDirPath == null || destDirPath == null) {
            Log.e("PUBLIS","MGFileManager#copyFilesFromDirToDir failed. input dir is null!!");
            return false;
        }
        String sourceDir = sourceDirPath;
        if (!sourceDir.endsWith("/")) {
            sourceDir += "/";
        }
        if (!checkDirectoryExists(sourceDir)) {
            Log.e("PUBLIS", "MGFileManager#copyFilesFromDirToDir failed. no source directory exist.");
            return false;
        }
        String destDir = destDirPath;
        if (!destDir.endsWith("/")) {
            destDir += "/";
        }
        if (!checkDirectoryExists(destDir)) {
            makeDirectories(destDir);
        }
        boolean result = false;
        try {
            File sourceFileDir = new File(sourceDir);
            String[] sourceFiles = sourceFileDir.list();

            // An empty or unlistable source counts as success and leaves the created destination
            // in place.
            if (sourceFiles == null || sourceFiles.length == 0) {
                Log.w("PUBLIS",  "MGFileManager#copyFilesFromDirToDir end. no source file exist.");
                result = true;
                return true;
            } 
            for (String file : sourceFiles) {
                // Cancellation returns false, and the finally block then deletes the destination
                // tree through deleteRecursively, not only the files copied so far.
                if (cancellable != null && cancellable.isCancelRequested()) {
                    return false;
                } 
                boolean isDir = false;
                File targetFile = new File(sourceDir + file);
                fileSemaphore.acquireUninterruptibly();
                try {
                    isDir = targetFile.isDirectory();
                } finally {
                    fileSemaphore.release();
                }
                if (isDir) { 
                    // A failed nested copy has already removed its own destination; returning
                    // false here removes the parent destination too.
                    if (!copyFilesFromDirToDir(targetFile.toString(), destDir + file, 
                            cancellable)) {
                        return false;
                    }
                    continue;
                }
                FileInputStream fileStream = null;
                try {
                    byte[] fileBytes = new byte[(int) targetFile.length()];
                    fileSemaphore.acquireUninterruptibly();
                    try {
                        fileStream = new FileInputStream(targetFile);
                        fileStream.read(fileBytes);
                    } finally {
                        if (fileStream != null) {
                            fileStream.close();
                        }
                        fileSemaphore.release();
                    }
                    if (!createFileFromBytes(destDir + file, fileBytes)) {
                        return false;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            result = true;
        } finally {
            if (!result) {
                deleteRecursively(destDir);
            }
        }
        return result;
    }

    /**
     * Guava predicate that matches the whole string against the compiled pattern; used to pick
     * file names for deletion.
     */
    private static final class RegexMatcher implements Predicate<String> {
        public final Pattern pattern;

        public RegexMatcher(String regex) {
            this.pattern = Pattern.compile(regex);
        }

        @Override
        public boolean apply(String inMatch) {
            return pattern.matcher(inMatch).matches();
        }
    }

    /**
     * Sums file lengths recursively. Directories add nothing of their own, and an unlistable
     * directory counts as 0.
     */
    public static long computeSize(File file) {

        if (file == null) {
            return 0;
        }
        if (file.isDirectory()) {
            long allSize = 0;
            File[] children = file.listFiles();

            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    allSize += computeSize(children[i]);
                }
            }

            return allSize;
        }
        fileSemaphore.acquireUninterruptibly();
        try {
            return file.length();
        } finally {
            fileSemaphore.release();
        }
    }

    /**
     * Copies oldPath into a directory of the same name under newPath, so "/x/src" with "/y" gives
     * /y/src/... Paths are not resolved against storage roots, and a missing source leaves only
     * the created target.
     */
    public static void copyDirectory(String oldPath, String newPath) throws IOException {
        File fromFile = new File(oldPath);
        StringBuffer oldFilePathBuffer = new StringBuffer();
        oldFilePathBuffer.append(newPath);
        oldFilePathBuffer.append(File.separatorChar);
        oldFilePathBuffer.append(fromFile.getName());
        File toFile = new File(oldFilePathBuffer.toString());
        if (!toFile.exists()) {
            makeDirectories(oldFilePathBuffer.toString());
        }
        File[] files = fromFile.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (!file.exists()) {
                continue;
            }
            if (file.isDirectory()) {
                StringBuffer newPathBuffer = new StringBuffer();
                newPathBuffer.append(toFile.getAbsolutePath());
                newPathBuffer.append(File.separatorChar);
                newPathBuffer.append(file.getName());
                // The recursive call would create this directory as well, since it appends the
                // child's name to toFile itself.
                makeDirectories(newPathBuffer.toString());
                copyDirectory(file.getAbsolutePath(), toFile.getAbsolutePath());
                continue;
            }
            if (!file.isFile()) {
                continue;
            }
            StringBuffer newPathBuffer = new StringBuffer();
            newPathBuffer.append(toFile.getAbsolutePath());
            newPathBuffer.append(File.separatorChar);
            newPathBuffer.append(file.getName());
            fileSemaphore.acquireUninterruptibly();
            try {
                copyFile(file.getAbsolutePath(), newPathBuffer.toString());
            } finally {
                fileSemaphore.release();
            }
        }
    }

    /**
     * Subdirectories are created at the destination and moved depth-first, then the emptied
     * source directory is removed; the first failed rename stops the move and leaves the rest in
     * place.
     */
    public static boolean moveDirectoryContents(String from, String to) {
        // The source is resolved against the write roots, so a relative from is looked up where
        // writes go.
        File dir = resolveFile(from, true);
        if (!dir.isDirectory()) {
            return false;
        }
        // Files are moved with renameTo, which may fail between file systems; the first failure
        // returns false and leaves earlier moves done.
        for (File file : dir.listFiles()) {
            StringBuilder destPathBuilder = new StringBuilder(to);
            destPathBuilder.append(File.separatorChar);
            destPathBuilder.append(file.getName());
            if (file.isDirectory()) {
                if (!makeDirectories(resolveFile(destPathBuilder.toString(), true)
                        .getAbsolutePath())) {
                    return false;
                }
                boolean result = moveDirectoryContents(new StringBuilder(dir.getAbsolutePath())
                        .append(File.separatorChar).append(file.getName()).toString(),
                        destPathBuilder.toString());
                if (!result) {
                    return false;
                }
                fileSemaphore.acquireUninterruptibly();
                try {
                    // Each subdirectory is deleted after its contents move; the top-level from
                    // directory is left in place.
                    file.delete();
                } finally {
                    fileSemaphore.release();
                }
                continue;
            }
            fileSemaphore.acquireUninterruptibly();
            try {
                if (!file.renameTo(resolveFile(destPathBuilder.toString(), true))) {
                    return false;
                }
            } finally {
                fileSemaphore.release();
            }
        }
        return true;
    }

    /**
     * Checks srcPath through MDUtils.verifyDigest with the primary key, then with fallbackKey,
     * while holding a permit. If neither check returns true, or the digest algorithm is missing,
     * srcPath is deleted and false returned.
     */
    public final synchronized boolean decryptFile(String srcPath, String destPath)
            throws IOException {
        if (!fileExists(srcPath)) {
            return false;
        }
        boolean result = false;
        fileSemaphore.acquireUninterruptibly();
        try {
            result = MDUtils.verifyDigest(srcPath, destPath, 1024, key.getBytes());
            if (!result && fallbackKey != null) {
                result = MDUtils.verifyDigest(srcPath, destPath, 1024, fallbackKey.getBytes());
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
            fileSemaphore.release();
        }
        if (!result) {
            deleteRecursively(srcPath);
        }
        return result;
    }

    /**
     * Complete means the file and its _dat sibling both exist in the lookup roots and the
     * sibling's size equals MDUtils.md5Length().
     */
    public synchronized boolean isStorageComplete(String inPath) {
        String absPath = resolveAbsolutePath(inPath, false);
        String datPath = resolveDatPath(inPath, false);
        int length = MDUtils.md5Length();
        return fileExists(absPath) && fileExists(datPath) && length == getFileSize(datPath);
    }

    /**
     * Valid means present and either matched by a media extension, or with a _dat sibling present
     * and a data size equal to expected.
     */
    public synchronized boolean isCacheValid(String inPath, long expected) {
        String absPath = resolveAbsolutePath(inPath, false);

        if (fileExists(absPath)) {
            if (!isNotExcluded(inPath)) {
                return true;
            }
            if (fileExists(resolveDatPath(inPath, false))) {
                long length = getFileSize(absPath);
                if (expected == length) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes to the write roots through createFile; a null result counts as success only when
     * overwrite is false. The bytes are written under one permit, and the file is removed if
     * writing fails.
     */
    public boolean writeBytes(byte[] bytes, String path, boolean overwrite) throws IOException {
        File file = createFile(path, overwrite, false);
        if (file == null && !overwrite) {
            // file already exists and need not be overwritten
            return true;
        } else if (file == null) {
            // file could not be created
            return false;
        }
        fileSemaphore.acquireUninterruptibly();
        BufferedOutputStream outStream = null;
        boolean written = false;
        try {
            outStream = new BufferedOutputStream(new FileOutputStream(file));
            outStream.write(bytes, 0, bytes.length);
            written = true;
            outStream.close();
            outStream = null;
            return true;
        } finally {
            if (!written) {
                if (file.exists()) {
                    file.delete();
                }
                if (outStream != null) {
                    outStream.close();
                }
            }
            fileSemaphore.release();
        }
    }

    /**
     * For an existing file that matches no media extension and has the expected size, toExternal
     * rewrites its _dat sibling through encryptFile; otherwise the file is checked through
     * decryptStoredFile. A missing file has its _dat sibling deleted and returns false.
     */
    public synchronized boolean refreshStoredFile(String filePath, long expectedSize, boolean toExternal)
            throws IOException {
        String absolutePath = resolveAbsolutePath(filePath, false);
        if (fileExists(absolutePath)) {
            if (!isNotExcluded(absolutePath)) {
                return true;
            }
            long length = getFileSize(absolutePath);
            if (expectedSize != length) {
                return false;
            } else if (toExternal) {
                return encryptFile(filePath);
            } else {
                return decryptStoredFile(absolutePath);
            }
        } else {
            deleteRecursively(resolveDatPath(filePath, false));
            return false;
        }
    }

    public boolean hasStoredFile(String path) {
        return isStorageComplete(path);
    }

    /**
     * Returns the absolute path of a writable lookup root that lies under a mounted path, or null
     * when no root qualifies.
     */
    public String findWritableStorage() {
        String result = null;
        readLock.lock();
        try {
            List<String> available = StorageManager.getMountedPaths();
            String[] paths = internalStoragePaths;
            int length = paths.length;
            for (int i = 0; i < length; ++i) {
                String searchPath = paths[i];
                for (String path : available) {
                    if (!searchPath.startsWith(path)) {
                        continue;
                    }
                    File potential = new File(searchPath);
                    if (potential.canWrite()) {
                        result = potential.getAbsolutePath();
                        break;
                    }
                }
            }
        } finally {
            readLock.unlock();
        }
        return result;
    }

    /**
     * Outcomes: 0 saved, -1003 existing file kept, -1001 file not created, -1000 not enough space,
     * -1002 cancelled. Only 0 and -1003 keep the file; every other outcome, including an
     * exception, which leaves -1001, deletes the partial output in the finally block.
     */
    public int saveStreamToFile(InputStream inputStream, String outPath, boolean overwrite,
            long contentLength, MGConnectionManager.DownloadProgressNotifycationListener listener,
            MGTaskManager.Cancellable cancellable) throws IOException {
        File outFile = null;

        BufferedOutputStream outputStream = null;

        int outcome = -1001;
        try {
            outFile = this.createFile(outPath, overwrite, false);
            if (outFile == null && !overwrite) {
                // file exists and no need to overwrite.
                outcome = -1003;
                return outcome;
            } else if (outFile == null) {

                // error occured.
                outcome = -1001;
                return outcome;
            } else if (!checkFileSize(outFile.getAbsolutePath(), contentLength)) {
                // don't have enough space
                outcome = -1000;
                return outcome;
            }
            fileSemaphore.acquireUninterruptibly();
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(outFile));
            } finally {
                fileSemaphore.release();
            }
            int lastProgress = 5;
            long readSoFar = 0;
            long maxBufferSize = 256000;
            // The buffer shrinks to the content length when that is known and smaller: 1000 bytes
            // of content use a 1000-byte buffer, while an unknown length (0) uses 256000.
            long bufferSize = maxBufferSize > contentLength && contentLength > 0 ? contentLength
                    : maxBufferSize;
            byte[] buffer = new byte[(int) bufferSize];
            while (true) {
                int bytesRead;
                // Each read and write holds a permit, so a slow input stream occupies one of the
                // two permits while it blocks.
                fileSemaphore.acquireUninterruptibly();
                try {
                    bytesRead = inputStream.read(buffer, 0, buffer.length);
                    if (bytesRead < 0) {
                        break; // no more data to read
                    }
                    if (bytesRead > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                } finally {
                    fileSemaphore.release();
                }
                // Cancellation is checked after the chunk is written; returning -1002 then deletes
                // the partial file.
                if (cancellable != null && cancellable.isCancelRequested()) {
                    outcome = -1002;
                    return outcome;
                }
                if (listener != null && contentLength != 0) {
                    readSoFar += bytesRead;
                    int progress = (int) (100 * readSoFar / contentLength);
                    // reported progress runs from 10 to 100
                    progress = 10 + (int) (progress * 0.9d);
                    // Half of 1000 bytes gives 50, which maps to 10 + 45 = 55. Since lastProgress
                    // starts at 5, the first report needs progress above 10.
                    if (lastProgress + 5 < progress) {
                        listener.notifyProgress(progress);
                        lastProgress = progress;
                    }
                }
            }
            outcome = 0;
            return outcome;
        } finally {
            if (outputStream != null) {
                // close the output stream
                fileSemaphore.acquireUninterruptibly();
                try {
                    outputStream.close();
                } finally {
                    fileSemaphore.release();
                }
            }
            if (outcome != 0 && outcome != -1003) {
                if (outFile != null && outFile.exists()) {
                    fileSemaphore.acquireUninterruptibly();
                    try {
                        outFile.delete();
                    } finally {
                        fileSemaphore.release();
                    }
                }
            }
            // garbage collection after flush the data to storage
            if (callCounter.incrementAndGet() % 3 == 0) {
                System.gc();
            }
        }
    }

    /**
     * Runs only on API level 29 (Q) and later; earlier versions and non-positive lengths return
     * -1001. Inserts a row in the external Images collection under the Pictures directory, then
     * streams the bytes into it.
     */
    public int saveImageToMediaStore(InputStream is, String fileName, long fileLength,
            MGConnectionManager.DownloadProgressNotifycationListener listener,
            MGTaskManager.Cancellable cancellable)
            throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if(fileLength <= 0){
                return  -1001;
            }
            final int maxBufferSize = 256000;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            // The MIME subtype is the text after the last dot, so "photo.png" gives image/png.
            String[] split = fileName.split("\\.");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + split[split.length-1]);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            ContentResolver resolver = context.getContentResolver();
            Uri contentUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (contentUri == null) {
                return -1001;
            }
            OutputStream os = null;
            int result = 0;
            try {
                os = resolver.openOutputStream(contentUri);
                if (os == null) {
                    return -1001;
                }
                // copy
                int readLen = 0;
                long totalWrite = 0;
                byte[] buffer = new byte[Math.min(maxBufferSize, (int) fileLength)];
                // Progress is reported after every chunk, with no threshold, as a percentage of
                // fileLength.
                while ((readLen = is.read(buffer, 0, buffer.length)) >= 0) {
                    os.write(buffer, 0, readLen);

                    // A cancel seen after a chunk is written sets -1002, and the finally block
                    // then deletes the inserted row.
                    if (cancellable != null && cancellable.isCancelRequested()) {
                        // rollback for file
                        result = -1002;
                        break;
                    } else if (listener != null) {
                        totalWrite += readLen;
                        listener.notifyProgress((int) ((totalWrite * 1.0F) / fileLength * 100));
                    }
                }
            } catch (IOException e) {
                // An I/O failure removes the inserted row before the exception is rethrown.
                resolver.delete(contentUri, null, null);
                throw e;
            } finally {
                if (os != null) {
                    os.close();
                    os = null;
                }
                if (result == -1002) {
                    resolver.delete(contentUri, null, null);
                }
            }
            return result;
        } else {
            return -1001;
        }
    }

    /**
     * Writes the _dat sibling in the write roots through MDUtils.saveFileWithDigest with the
     * primary key, then checks it against the data file through decryptFile, which deletes the
     * sibling if the check fails. Both methods synchronize on this instance, and Java monitors are
     * reentrant.
     */
    public synchronized boolean encryptFile(String filePath) throws IOException {
        String dataPath = resolveAbsolutePath(filePath, false);
        String temporaryDataPath = resolveDatPath(filePath, false);
        String checksumFilePath = resolveDatPath(filePath, true);
        fileSemaphore.acquireUninterruptibly();
        try {
            int bufferSize = 1024;
            MDUtils.saveFileWithDigest(dataPath, checksumFilePath, bufferSize, this.key.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        } finally {
            fileSemaphore.release();
        }
        boolean result = false;
        result = decryptFile(checksumFilePath, dataPath);
        return result;
    }

    /**
     * Checks the stored file against its _dat sibling, both resolved through the lookup roots.
     */
    public synchronized boolean decryptStoredFile(String filePath) throws IOException {
        String inPath = resolveAbsolutePath(filePath, false);
        return decryptFile(resolveDatPath(filePath, false), inPath);
    }
}

/*
 * Builds and tracks where the app can read and write. Static initPaths fills typePaths with
 * colon-separated candidate paths per StorageType. getMountedPaths keeps a cached mount list,
 * taken from getExternalFilesDirs roots above API 23 and from the output of the mount command
 * below that. filterPaths keeps a candidate only when it is usable, not a symbolic link and on a
 * mounted path. updateStorage uses those filtered lists to publish the download target and every
 * other readable path into MGFileManager. An instance reruns that update on download-target
 * preference changes and media broadcasts, and reports the outcome as app-local broadcasts.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.preference.PublisPreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * アプリケーションに対するストレージ管理の機能を提供する。<br>
 * <ul>
 * <li>アプリケーションで利用可能なストレージのパスを返す。</li>
 * <li>外部ストレージの検出・ダウンロード先の確認などの機能を提供する。</li>
 * <li>外部ストレージの状態をブロードキャストで通知する。</li>
 * </ul>
 */
public class StorageManager {

  /**
   * Suffix added to a mount root to form each type's data path: DEFAULT and EXTERNAL share the
   * data directory, and EXTERNAL_OLD uses the package directory.
   */
  public static final Map<StorageType, String> typeSuffixes = new EnumMap<StorageType, String>(StorageType.class);

  /**
   * Selects how filterPaths matches a candidate against a mount. True means the candidate only has
   * to lie under the mount point; false means it must equal the mount root plus the type's suffix.
   */
  public static final Map<StorageType, Boolean> typeIsDirectory = new EnumMap<StorageType, Boolean>(StorageType.class);

  /**
   * Colon-separated candidate paths per type, filled by initPaths. The lookups split each entry
   * with splitPaths, so they depend on initPaths having run.
   */
  public static final Map<StorageType, String> typePaths = new EnumMap<StorageType, String>(StorageType.class);

  /**
   * Cached mount points, guarded by this list's own monitor; setting mountsStale to true makes the
   * next getMountedPaths rebuild it.
   */
  public static final List<String> mountPaths = new ArrayList<String>();
  public static boolean mountsStale = true;
  /**
   * Storage roots derived by collectExternalDirs; above API 23 getMountedPaths copies them in as
   * the mount list.
   */
  public static final List<String> externalDirPaths = new ArrayList<String>();

  // SDカードの不正な取り外しを検出したかどうか
  public volatile boolean badRemoval = false;
  // ユーザによるストレージ状態の変更が必要かどうか
  public boolean settingRequest = false;
  // オブジェクト生成後に有効になるフィールド
  public final Context context;
  public final Observer observer;
  public final BroadcastReceiver receiver;

  static {
    // Filled at class load, so the suffixes exist before initPaths or any lookup reads them.
    typeSuffixes.put(StorageType.DEFAULT, StorageConfig.dataDirectory);
    typeSuffixes.put(StorageType.EXTERNAL, StorageConfig.dataDirectory);
    typeSuffixes.put(StorageType.EXTERNAL_OLD, StorageConfig.packageDirectory);
  }

  static {
    // DEFAULT paths match by prefix under a mount point, while both external types need an exact
    // mount-root-plus-suffix match.
    typeIsDirectory.put(StorageType.DEFAULT, true);
    typeIsDirectory.put(StorageType.EXTERNAL, false);
    typeIsDirectory.put(StorageType.EXTERNAL_OLD, false);
  }

  /**
   * コンストラクタ
   *
   * <ul>
   * <li>ダウンロード先設定の変更を受け取るObserverの登録を行う。</li>
   * <li>SDカードの抜き差し通知を受け取るBroadcastReceiverの登録を行う。</li>
   * </ul>
   *
   * @param context
   */
  public StorageManager(final Context context) {
    this.context = context;
    // 環境設定が変更された場合の処理
    observer = new Observer() {
      // Only PublisPreferenceManager notifications count. Their argument is a preference key
      // resource id carried as text, so a non-numeric argument throws NumberFormatException.
      public void update(Observable pref, Object obj) {
        if (!(pref instanceof PublisPreferenceManager)) {
          return;
        }

        int id = Integer.parseInt(obj.toString());
        switch (id) {
          // ダウンロード先が変更された場合
          case R.string.setting_key_download_target:
            // A new download target republishes the storage lists; the result is dropped here and
            // no broadcast is sent.
            updateStorage();

            break;
          default:
            return;
        }
      }
    };

    PublisPreferenceManager pMgr = PublisPreferenceManager.getInstance();
    pMgr.addObserver(observer);

    IntentFilter intentFilter = new IntentFilter();
    // SDカードが刺された
    intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    // SDカードが取り外された
    intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    // SDカードが不正に取り外された
    intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
    // Media broadcasts carry a file: data URI, so without this scheme the filter would match none
    // of them.
    intentFilter.addDataScheme("file");

    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The mount cache is marked stale and the external roots are collected again first, so
        // updateStorage sees the card's new state.
        StorageManager.this.invalidate();
        MGFileManager.StorageUpdateResult result = StorageManager.this.updateStorage();

        // The item-list change is announced for every media event, mount included; the result
        // broadcasts below go out only for unmount and bad removal.
        sendBroadcastAction("com.talbeza.android.sh_jumpstoreStorageManager.ACTION_DOWNLOAD_TARGET_ITEM_LIST_CHANGED");

        if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED) || intent.getAction
          ().equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {

          // Branches are checked in this order: ERROR, then SETTING_REQUEST, then bad removal with
          // an OK result, which gets the bad-removal notice. Only a plain unmount with OK sends
          // the OK broadcast.
          if (result == MGFileManager.StorageUpdateResult.ERROR) {
            sendBroadcastAction("com.talbeza.android.sh_jumpstoreStorageManager" +
              ".ACTION_STORAGE_UPDATE_RESULT_ERROR");
          } else if (result == MGFileManager.StorageUpdateResult.SETTING_REQUEST) {
            sendBroadcastAction("com.talbeza.android.sh_jumpstoreStorageManager" +
              ".ACTION_STORAGE_UPDATE_RESULT_SETTING_REQUEST");
          } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
            // Removal matters only when the download target is not the default path. The setting
            // request is raised only while badRemoval is still false; setBadRemoval sets it.
            if (!getDefaultPath().equals(getDownloadTarget())) {
              // 不正な取り外しを検出済みでなければ、設定変更を要求する
              if (!StorageManager.this.badRemoval) {
                StorageManager.this.setSettingRequest(true);
              }
              sendBroadcastAction("com.talbeza.android.sh_jumpstoreStorageManager" +
                ".ACTION_STORAGE_BAD_REMOVAL");
            }
          } else if (result == MGFileManager.StorageUpdateResult.OK) {
            sendBroadcastAction("com.talbeza.android.sh_jumpstoreStorageManager" +
              ".ACTION_STORAGE_UPDATE_RESULT_OK");
          }
        }
      }
    };
    // The receiver stays registered on the supplied context until it is unregistered with that
    // same context.
    this.context.registerReceiver(receiver, intentFilter);

  }

  public boolean getSettingRequest() {
    return settingRequest;
  }

  /**
   * マウントされたストレージリストを無効化し、外部ストレージのディレクトリを再取得する。
   * マウントされたストレージリストは次回取得時に再構築される。
   */
  public final void invalidate() {
    // Holding the mountPaths monitor keeps getMountedPaths from rebuilding between the flag change
    // and the refill of externalDirPaths.
    synchronized (mountPaths) {
      mountsStale = true;
      collectExternalDirs(context);
    }
  }

  /**
   * ストレージの状態をチェックし、MGFileManager のストレージリストを更新する。
   *
   * <ul>
   * <li>読み込み・書き込み可能なストレージの有無をチェック</li>
   * <li>ダウンロード先が利用可能かチェック</li>
   * </ul>
   */
  public MGFileManager.StorageUpdateResult updateStorage() {

    // The result is unused; getExternalFilesDirs also creates the app's per-volume directories
    // when they are missing.
    ContextCompat.getExternalFilesDirs(context, null);

    // 読み込み可能なストレージ種別
    StorageType[] readTypes = getReadableTypes();
    // 書き込み可能なストレージ種別
    StorageType[] writeTypes = getWritableTypes();

    String[] externalStoragePaths;
    String[] internStoragePaths;

    // Having no readable or no writable type means no storage at all. That is reported as ERROR,
    // not as a settings prompt.
    if (readTypes.length == 0) {
      // 1つも読み込み可能ストレージがないエラー
      return MGFileManager.StorageUpdateResult.ERROR;
    } else if (writeTypes.length == 0) {
      // 1つも書き込み可能ストレージがないエラー
      return MGFileManager.StorageUpdateResult.ERROR;
    }

    // ダウンロード先（ユーザ設定）
    String downloadTarget = getDownloadTarget();

    // An unusable default path is ERROR, since there is nothing better to fall back to; an
    // unusable user target only asks for a new setting. In write mode isUsable may also create the
    // directory.
    if (!isUsable(getDefaultPath(), true)) {
      // デフォルトのストレージが使えない
      return MGFileManager.StorageUpdateResult.ERROR;
    } else if (!isUsable(downloadTarget, true)) {
      // 設定先が使えない
      return MGFileManager.StorageUpdateResult.SETTING_REQUEST;
    }

    // ダウンロード先が書き込み可能ストレージリストに含まれているかチェック
    boolean hasTarget = false;

    // The target must be among some type's filtered writable paths, which also requires it to sit
    // on a mounted path and not be a symlink; the loop stops at the first hit.
    for (StorageType writeType : writeTypes) {
      if (hasTarget) {
        break;
      }
      List<String> paths = getPathsForType(writeType, true);
      if (paths.contains(downloadTarget)) {
        hasTarget = true;

      }
    }

    // ダウンロード先が書き込み可能ストレージリストから抜けている場合
    if (hasTarget == false) {
      // A target missing from every writable list is ERROR when it is the default path and
      // SETTING_REQUEST otherwise.
      boolean isDefault = getDefaultPath().equals(downloadTarget);
      if (isDefault) {

        return MGFileManager.StorageUpdateResult.ERROR;
      } else {
        return MGFileManager.StorageUpdateResult.SETTING_REQUEST;
      }
    }

    // 新ストレージリストの作成（ダウンロード先を先頭にする）
    List<String> temp = new ArrayList<String>();

    // The download target goes first, followed by the readable paths in type order with the target
    // skipped. For example, target /a with readable [/b, /a, /c] gives [/a, /b, /c].
    temp.add(downloadTarget);

    // あとはダウンロード先以外をすべて登録する。
    for (StorageType type : readTypes) {
      List<String> paths = getPathsForType(type, false);
      for (String path : paths) {
        if (!path.equals(downloadTarget)) {
          temp.add(path);
        }
      }
    }

    internStoragePaths = new String[temp.size()];
    // The external list holds the download target alone.
    externalStoragePaths = new String[1];

    temp.toArray(internStoragePaths);
    externalStoragePaths[0] = downloadTarget;

    // Both fields are assigned under one acquisition of MGFileManager's write lock, so code
    // holding that lock sees them change together.
    MGFileManager.writeLock.lock();
    try {
      // ストレージのリスト更新
      MGFileManager.internalStoragePaths = internStoragePaths;
      MGFileManager.externalStoragePaths = externalStoragePaths;
    } finally {
      MGFileManager.writeLock.unlock();
    }

    // Even after a successful update, a pending setting request turns the result into
    // SETTING_REQUEST.
    if (getSettingRequest()) {
      return MGFileManager.StorageUpdateResult.SETTING_REQUEST;

    } else {
      return MGFileManager.StorageUpdateResult.OK;
    }
  }

  public final void sendBroadcastAction(final String action) {
    Intent intent = new Intent(action);
    // setPackage limits delivery to receivers inside this app's own package.
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
  }

  /**
   * 空ディレクトリを削除する。親ディレクトリも空になれば再帰的に削除する。
   *
   * @param path ディレクトリのパス
   */
  public static void deleteEmptyDir(String path) {

    // Null and the root stop the upward recursion. The walk also ends at the first non-empty
    // directory or failed delete.
    if ((path == null) || path.equals("/")) {
      return;
    }

    File dirCheck = new File(path);

    int r = 0;
    // list() returns null for a non-directory or unreadable path; that counts as zero entries, so
    // a delete is still attempted.
    String[] files = dirCheck.list();
    if (files != null)
      r = files.length;
    if (r > 0) {
      return;
    }

    if (!dirCheck.delete()) {
      return;
    }

    // The parent is tried next. For example, removing an empty /x/y/z also removes /x/y when z was
    // its only entry, and so on upward.
    deleteEmptyDir(dirCheck.getParent());
  }

  /**
   * 指定したストレージ種別のパスの空ディレクトリを削除する
   */
  public static void deleteTypeDirs(StorageType aStorageType) {
    // Each colon-separated path of the type is cleaned up on its own.
    String[] typeDirs = splitPaths(typePaths.get(aStorageType));

    for (String s : typeDirs) {
      deleteEmptyDir(s);
    }

  }

  // 外部ストレージ種別の空ディレクトリを削除する
  public static void deleteExternalDirs() {
    deleteTypeDirs(StorageType.EXTERNAL);
    deleteTypeDirs(StorageType.EXTERNAL_OLD);
  }

  // アプリケーションが利用可能なすべてのストレージ種別を取得
  public static StorageType[] getAllTypes() {
    return StorageConfig.defaultStorageTypes;
  }

  // アプリケーションが読み込み可能なすべてのストレージ種別を取得
  public static StorageType[] getReadableTypes() {
    // Reading checks the extended type set, while getWritableTypes checks the default set.
    return filterTypes(StorageConfig.extendedStorageTypes, false);
  }

  /**
   * ":" 区切りのパスリストを分割する。
   *
   * @param paths
   */
  public static String[] splitPaths(String paths) {

    // String.split drops trailing empty parts, so "a:b:" gives [a, b].
    String[] split = paths.split(":");

    return split;
  }

  // デフォルトのストレージのパスを取得
  public static String getDefaultPath() {
    // Takes the first DEFAULT entry; initPaths stores a single path there.
    return splitPaths(typePaths.get(StorageType.DEFAULT))[0];
  }

  /**
   * 設定されたダウンロード先を取得する。
   * 旧サフィックスのパスが設定されている場合は新サフィックスに置き換えて保存する。
   *
   * @return
   */
  public static String getDownloadTarget() {
    PublisPreferenceManager pMgr = PublisPreferenceManager.getInstance();
    String target = (String) pMgr.getPreferenceValue(R.string.setting_key_download_target);
    // A target that is neither the default path nor ends in the new suffix has the old suffix
    // replaced by the new one. The rewritten value is saved, so later calls read it directly.
    if (!target.equals(getDefaultPath()) && !target.endsWith(getPathSuffix(StorageType.EXTERNAL))) {
      target = target.replace(getPathSuffix(StorageType.EXTERNAL_OLD), getPathSuffix(StorageType.EXTERNAL));
      pMgr.setPreferenceValue(R.string.setting_key_download_target, target);
      pMgr.save();
    }
    return target;
  }

  /**
   * StorageConfigの情報から書き込み可能なストレージ種別を算出する。
   *
   * @return
   */
  public static StorageType[] getWritableTypes() {
    return filterTypes(StorageConfig.defaultStorageTypes, true);
  }

  /**
   * 入力ストレージ種別を利用可能かチェックしてふるいにかける。
   *
   * @param types
   * @param writable
   * @return
   */
  public static StorageType[] filterTypes(final StorageType[] types, final boolean
    writable) {
    List<StorageType> buf = new ArrayList<StorageType>();
    // The mount list is fetched once for all types, and a type is kept when at least one of its
    // paths passes filterPaths.
    List<String> mountedPaths = getMountedPaths();

    for (StorageType type : types) {
      List<String> paths = filterPaths(type, mountedPaths, writable);
      if (paths.size() > 0) {
        buf.add(type);
      }
    }

    StorageType[] result = new StorageType[buf.size()];
    buf.toArray(result);
    return result;
  }

  /**
   * マウントされているストレージリストを取得する。
   *
   * @return
   */
  public static List<String> getMountedPaths() {
    // Returns the shared list itself, not a copy, so callers see later rebuilds.
    synchronized (mountPaths) {
      if (mountsStale) {
        // Above API 23 the roots from collectExternalDirs are used as mounts; older releases parse
        // the mount command.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
          // API 24 以降は getExternalFilesDirs() から取得したパスを利用する
          mountPaths.clear();
          mountPaths.addAll(externalDirPaths);
          mountsStale = false;
        } else {
          loadMountedPaths();
        }
      }
    }

    return (mountPaths);
  }

  public static void collectExternalDirs(Context context) {
    // Rebuilt from scratch on every call.
    externalDirPaths.clear();

    File[] externalDirs = ContextCompat.getExternalFilesDirs(context, null);

    if (externalDirs == null)
      return;

    for (File externalDir : externalDirs) {
      if (externalDir == null)
        continue;
      String path = externalDir.getAbsolutePath();

      // 末尾の /files とアプリ用サフィックスを除去してストレージのルートを得る
      if (path != null) {
        // A directory ending in /files loses that segment, and then a trailing
        // StorageConfig.dataDirectory is cut off. This leaves the volume root that filterPaths
        // compares against.
        if (path.endsWith("/files")) {
          path = path.substring(0, path.lastIndexOf("/files"));
        }

        if (path.endsWith(StorageConfig.dataDirectory)) {
          path = path.substring(0, path.lastIndexOf(StorageConfig.dataDirectory));
        }
      }

      if (path != null)
        externalDirPaths.add(path);
    }
  }

  /**
   * ストレージ情報の更新後に呼ばれる。マウントされたストレージリストは次回取得時に再構築される。
   */
  public static void onStorageUpdated() {
    synchronized (mountPaths) {
      mountsStale = true;
    }
  }

  /**
   * mount コマンドの出力からマウントされているストレージリストを更新する。
   */
  public static void loadMountedPaths() {
    BufferedReader br = null;

    try {
      // mountPaths is cleared only after the process starts, so if exec throws, the previous list
      // is left as it was.
      Process proc = Runtime.getRuntime().exec("mount");
      br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      mountPaths.clear();

      String line;
      while (null != (line = br.readLine())) {
        try {
          // The second space-separated field is taken as the mount point: "dev /mnt/sd vfat rw"
          // gives /mnt/sd. A line with fewer than two spaces throws and is skipped.
          int start = line.indexOf(' ') + 1;
          int end = line.indexOf(' ', start);
          String path = line.substring(start, end);
          // ルートは除外する
          if (!path.equals(File.separator)) {
            mountPaths.add(path);
          }
        } catch (IndexOutOfBoundsException e) {
          // 文字列からパスが見つからない場合は無視する
        }
      }
    } catch (IOException e) {
      // ignore
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException e1) {
          // ignore
        }
      }
    }

    // The flag clears even when running or reading the command failed, so whatever the list holds
    // stays until mountsStale is set again.
    mountsStale = false;

    return;

  }

  /**
   * 読み込み対象のストレージ種別のパスリストを取得する。
   *
   * @return
   */
  public static String[] getOldExternalPaths() {
    return getPaths(StorageConfig.extendedStorageTypes);
  }

  /**
   * 書き込み対象のストレージ種別のパスリストを取得する。
   *
   * @return
   */
  public static String[] getPrimaryPaths() {
    return getPaths(StorageConfig.defaultStorageTypes);
  }

  /**
   * Joins every type's entries in the given order, with no mount or access check, unlike
   * getValidPaths.
   */
  public static String[] getPaths(StorageType[] types) {
    List<String> ret = new ArrayList<String>();

    for (StorageType type : types) {
      String raw = typePaths.get(type);
      String[] split = splitPaths(raw);

      if (split == null)
        throw new IllegalArgumentException("Input StorageType is Invalid!");

      ret.addAll(Arrays.asList(split));
    }

    String[] result = new String[ret.size()];
    ret.toArray(result);
    return result;
  }

  /**
   * 指定したストレージ種別で現在利用可能なストレージリストを取得する。
   *
   * @return
   */
  public static List<String> getPathsForType(StorageType type, boolean writable) {
    // Wraps the single type in an array so getValidPaths can be reused.
    StorageType[] types = {
        type
    };
    return getValidPaths(types, writable);
  }

  /**
   * 入力ストレージ種別・マウントパスに対し、現在利用可能なストレージリストを取得する。
   *
   * @param types
   * @param writable
   * @return
   */
  public static List<String> getValidPaths(StorageType[] types, boolean writable) {
    List<String> buf = new ArrayList<String>();
    List<String> mountedPaths = getMountedPaths();

    for (StorageType type : types) {
      List<String> paths = filterPaths(type, mountedPaths, writable);
      buf.addAll(paths);
    }

    // Returns a read-only view of a freshly built list.
    return Collections.unmodifiableList(buf);
  }

  // ストレージ種別・読み書きの有効性のチェックを行う。
  public static List<String> filterPaths(final StorageType type, List<String> mountedPaths, boolean writable) {
    final List<String> result = new ArrayList<String>();
    final String raw = typePaths.get(type);
    final String suffix = getPathSuffix(type);
    // Unboxing throws NullPointerException for a type with no typeIsDirectory entry; all three
    // enum values have one.
    final boolean isDirectory = typeIsDirectory.get(type);

    String[] paths = splitPaths(raw);

    for (String path : paths) {
      // 利用可能かつシンボリックリンクでないパスのみ対象とする
      if (isUsable(path, writable) && !MGFileManager.isSymbolicLink(path)) {
        for (String mountedPath : mountedPaths) {
          boolean isMatch = false;
          if (isDirectory) {
            // マウントポイント配下にあるかを判定する
            String dirPath = path;
            // A trailing separator on both sides keeps /mnt/sd2/x from matching mount /mnt/sd,
            // while a path equal to the mount point still matches.
            if (!dirPath.endsWith(File.separator)) {
              dirPath += File.separator;
            }
            if (!mountedPath.endsWith(File.separator)) {
              mountedPath += File.separator;
            }
            isMatch = dirPath.startsWith(mountedPath);
          } else {
            // The mount and suffix are joined as is, with no separator added, and only that exact
            // string matches.
            isMatch = path.equals(mountedPath + suffix);
          }

          // The first matching mount ends the inner loop, and a path repeated in the type's own
          // list is added once.
          if (isMatch) {
            if (!result.contains(path)) {
              result.add(path);
            }
            break;
          }

        }
      }
    }

    return result;
  }

  /**
   * An accessible directory passes. Failing that, anything that exists passes. A missing path
   * passes only in write mode, and only when removing the data and package directory names leaves
   * an existing path; then the result of creating the directory decides.
   */
  public static boolean isUsable(String dirName, boolean writable) {
    File file = new File(dirName);
    boolean canAccess = (writable ? file.canWrite() : file.canRead()) && file.isDirectory();
    if (canAccess) {
      return true;
    }

    boolean exists = file.exists();
    if (exists) {
      return exists;
    }

    if (!writable) {
      return exists;
    }

    // サフィックスを除去したディレクトリが存在する場合は、ディレクトリを作成する
    if (new File(dirName.replace(StorageConfig.dataDirectory, "").replace(StorageConfig.packageDirectory, "")).exists()) {
      return MGFileManager.makeDirectories(dirName);
    }
    return exists;
  }

  // ストレージ状態更新のアクションフィルタを作成して返す。
  public static final IntentFilter createResultFilter() {
    // Covers the result actions and bad removal; the item-list action has its own filter.
    IntentFilter rf = new IntentFilter();
    rf.addAction("com.talbeza.android.sh_jumpstoreStorageManager" +
      ".ACTION_STORAGE_UPDATE_RESULT_ERROR");
    rf.addAction("com.talbeza.android.sh_jumpstoreStorageManager" +
      ".ACTION_STORAGE_UPDATE_RESULT_SETTING_REQUEST");
    rf.addAction("com.talbeza.android.sh_jumpstoreStorageManager" +
      ".ACTION_STORAGE_UPDATE_RESULT_FINISH_REQUEST");
    rf.addAction("com.talbeza.android.sh_jumpstoreStorageManager.ACTION_STORAGE_BAD_REMOVAL");
    rf.addAction("com.talbeza.android.sh_jumpstoreStorageManager" +
      ".ACTION_STORAGE_UPDATE_RESULT_OK");

    return rf;
  }

  // ダウンロード先アイテムリスト変更のアクションフィルタを作成して返す。
  public static final IntentFilter createItemListChangedFilter() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.talbeza.android.sh_jumpstoreStorageManager.ACTION_DOWNLOAD_TARGET_ITEM_LIST_CHANGED");
    return filter;
  }

  // ストレージ状態の変更の必要性があるかどうかをセットする。
  public void setSettingRequest(boolean aSettingRequest) {
    this.settingRequest = aSettingRequest;
  }

  public static String getPathSuffix(final StorageType aStorageType) {
    return StorageManager.typeSuffixes.get(aStorageType);
  }

  // ストレージのリストを設定する。
  public static void initPaths(Context context) {
    // On Android 10 and later with an app-specific external directory, DEFAULT becomes that
    // directory without /files. Otherwise it is the public external storage root plus the DEFAULT
    // suffix.
    File externalDir = context.getExternalFilesDir(null);
    String internalDownLoadDirectoryPath = Environment.getExternalStorageDirectory()
      .getAbsolutePath() + getPathSuffix(StorageType.DEFAULT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && externalDir != null) {
      String externalDirPath = externalDir.getAbsolutePath();

      if(externalDirPath.endsWith("/files")){
        //末尾にfilesがない場合もあるので判定を行う。
        internalDownLoadDirectoryPath = externalDirPath.replace("/files", "");
      }
    }

    typePaths.put(StorageType.DEFAULT
      , internalDownLoadDirectoryPath);

    // Each external type gets a colon-joined list from buildPathList, which adds that type's own
    // suffix to the configured SD-card roots.
    String mangaBangPathReadable = buildPathList(context, StorageType.EXTERNAL);
    typePaths.put(StorageType.EXTERNAL, mangaBangPathReadable);

    String mangaBangPathReadableOld = buildPathList(context, StorageType.EXTERNAL_OLD);
    typePaths.put(StorageType.EXTERNAL_OLD, mangaBangPathReadableOld);

    //Data 内部ストレージのJSONTempの設定
    boolean ensureMediaDir = MGFileManager.ensureBaseDirectory(Environment.getDataDirectory()
      .getAbsolutePath() + "/data/com.talbeza.android.sh_jumpstore/json_temp/", true);

    if (!ensureMediaDir) {
      // When the base directory under the app data directory cannot be ensured,
      // SLIM.dataDirectoryPath falls back to the files directory with a trailing slash.
      SLIM.dataDirectoryPath = context.getFilesDir() + "/";
    }

    // Filled under the same lock as invalidate, and like invalidate it marks the mount list for
    // rebuilding from the new directories.
    synchronized (mountPaths) {
      mountsStale = true;
      collectExternalDirs(context);
    }
  }

  // 指定したストレージ種別のパスを ":" 区切りで連結した文字列を返す。
  public static String buildPathList(Context context
    , StorageType type) {
    List<String> readables = new ArrayList<String>();

    File[] externalDirs = ContextCompat.getExternalFilesDirs(context, null);

    for (File externalDir : externalDirs) {
      if (externalDir != null) {
        String path = externalDir.getAbsolutePath();
        int nLen = path.length();
        String target = "/files";
        // Six is the length of /files; only directories ending in it are kept, with it cut off.
        if (target.equals(path.substring(nLen - 6))) {
          path = path.substring(0, nLen - 6);
          readables.add(path);
        } else {
          Log.w("PUBLIS", "StorageManager: ContextCompat#getExternalFilesDirs()" +
            " returns non-standard directory structure.");
        }
      }
    }

    // Configured SD-card roots are appended with the type's suffix after the app roots.
    for (String defaultOldPath : StorageConfig.externalSdCardPaths) {
      if (!readables.contains(defaultOldPath)) {
        readables.add(defaultOldPath + getPathSuffix(type));
      }
    }

    String result = "";
    // With nothing collected, the result stays empty and an error is logged.
    if (readables.isEmpty()) {
      Log.e("PUBLIS", "StorageManager#concatPath path is null or empty");
    } else {
      StringBuilder builder = new StringBuilder();
      for (String path : readables) {
        builder.append(path);
        builder.append(":");
      }
      // Removes the final colon, so [/a, /b] becomes "/a:/b".
      builder.deleteCharAt(builder.length() - 1);
      result = builder.toString();
    }

    return result;
  }

  public void setBadRemoval(boolean badRemoval) {
    this.badRemoval = badRemoval;
    // Marking a bad removal clears any pending setting request, and while the flag stays true, the
    // receiver no longer sets one on later bad removals.
    if (this.badRemoval) {
      setSettingRequest(false);
    }
  }

}

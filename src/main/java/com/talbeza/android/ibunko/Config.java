/*
 * Holds user settings in a Hashtable that is saved to config.plist in SLIM.dataDirectoryPath using
 * Java object serialization. getInstance builds one shared instance with double-checked locking:
 * it sets the static path, tries loadFromFile, falls back to an empty Config, then sets
 * IsSmartPhone to true. Typed getters go through getValueOr and return null or false when the
 * stored value has the wrong type. Typed putters go through putIfChanged. save writes the whole
 * table to path, and clear empties the table and deletes the file. Both rely on path, which only
 * getInstance sets, so getInstance must run first.
 */
package com.talbeza.android.ibunko;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.SLIM;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * ユーザーファイルである config.plist の内容を保持するクラス
 */
public class Config extends Hashtable<Object, Object> {

    /**
     * シリアルバージョンUID
     */
    public static final long serialVersionUID = 1L;

    /**
     * 設定ファイルの存在するパス
     */
    public static String path;

    /**
     * 唯一の Config クラスインスタンス
     */
    public static volatile Config instance;

    /**
     * fileName is neither stored nor read; the table starts empty, and every file operation uses
     * the static path instead.
     */
    public Config(String fileName) {
        super();
    }

    public static Config getInstance() {
        // 二重チェックで一度だけ生成する
        Config config = instance;
        // The fast path reads the volatile field once without locking; the second check inside the
        // lock stops two threads that both saw null from each loading the file.
        if (config == null) {
            synchronized (Config.class) {
                config = instance;
                if (config == null) {
                    // path must be set before loadFromFile, which opens it, and it stays set for
                    // later save and clear calls.
                    path = SLIM.dataDirectoryPath + "config.plist";
                    config = loadFromFile();
                    // A missing file, an unreadable file and a failed close all end as null here,
                    // so the app starts with an empty table.
                    if (config == null) {
                        config = new Config(path);
                    }
                    instance = config;

                    // Set on each first creation in memory only; it reaches disk only when save is
                    // called later.
                    instance.putBoolean("IsSmartPhone", true);
                }
            }
        }
        return config;
    }

    /**
     * 設定ファイルの内容を読み込む
     * @return 読み込んだ Config
     */
    public static Config loadFromFile() {
        FileInputStream fileInputStream = null;
        BufferedInputStream bufferedInputStream = null;
        ObjectInputStream objectInputStream = null;
        Config config = null;
        // isFailure marks a file that deserialized but held some other class, which triggers the
        // legacy second pass below.
        boolean isFailure = false;
        try {
            fileInputStream = new FileInputStream(path);
            bufferedInputStream = new BufferedInputStream(fileInputStream);
            objectInputStream = new ObjectInputStream(bufferedInputStream);
            config = (Config) objectInputStream.readObject();

        } catch (FileNotFoundException e) {
            // 設定ファイルが無い場合は null を返す

        } catch (ClassCastException e) {
            isFailure = true;
            Log.w("PUBLIS", "Config#initConfig() load old Config because Config is not found");

        } catch (Exception e) {
            // Any other failure, such as a corrupt stream or a class that cannot be loaded, leaves
            // config null and skips the second pass.
            Log.w("PUBLIS", "Config#initConfig() invalid Config file");

        } finally {
            // Closing the outermost stream also closes the streams beneath it, so the later close
            // calls are no-ops; any close IOException discards a config that was read
            // successfully.
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    config = null;
                }
            }
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    config = null;
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    config = null;
                }
            }
        }

        // 保存内容が Config でない場合は旧コンフィグとして読み込む
        if (true == isFailure) {
            try {
                // The file is reopened from the start because the first pass consumed and closed
                // its streams.
                fileInputStream = new FileInputStream(path);
                bufferedInputStream = new BufferedInputStream(fileInputStream);
                objectInputStream = new ObjectInputStream(bufferedInputStream);
                // Only the legacy Config type passes this cast; any other object, or a null that
                // then reaches putAll, throws and leaves config null.
                com.talbeza.android.sh_jumpstore.viewer.common.Config oldConfig = (com.talbeza.android.sh_jumpstore.viewer.common.Config) objectInputStream
                        .readObject();
                config = new Config(path);
                // Every entry is copied into a new instance of this class, so the next save writes
                // the file as this class.
                config.putAll(oldConfig);

            } catch (Exception e) {
                Log.w("PUBLIS", "Config#initConfig() generate Config because old Config is not found");
                config = null;
            } finally {
                if (objectInputStream != null) {
                    try {
                        objectInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        config = null;
                    }
                }
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        config = null;
                    }
                }
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        config = null;
                    }
                }
            }
        }
        return config;
    }

    /**
     * キーに対応する値を取得する。値が無い場合はデフォルト値を返す
     * @param key キー
     * @param defValue デフォルト値
     * @return 取得した値 or デフォルト値
     */
    public Object getValueOr(String key, Object defValue) {
        // Hashtable.get throws NullPointerException for a null key, so a null key yields defValue;
        // because Hashtable cannot store null values, a null from get always means the key is
        // absent.
        Object ret = null;
        try {
            ret = get(key);
        } catch (NullPointerException e) {
        }
        if (ret == null) {
            ret = defValue;
        }
        return ret;
    }

    /**
     * 値が異なる場合だけ設定を変更する
     * @param key キー
     * @param value 値
     * @return 変更有(成功)、変更無
     */
    public boolean putIfChanged(String key, Object value) {
        // Rejected early because Hashtable.put throws on a null key or value.
        if (key == null || value == null) {
            return false;
        }

        Object oldValue = null;
        try {
            oldValue = get(key);
        } catch (NullPointerException e) {
        }

        // The check uses identity with != rather than equals. Calling putInteger with autoboxed 5
        // twice returns false the second time, since small Integers are cached. Two distinct
        // String objects with the same text count as a change and return true.
        if (oldValue != value) {
            put(key, value);
        } else {
            return false;
        }

        return true;
    }

    /**
     * 設定の内容を全消去して、設定ファイルも削除する
     */
    @Override
    public void clear() {
        // Takes the same lock as save and getInstance. The result of delete is ignored, so a file
        // that could not be deleted is still there for the next loadFromFile.
        synchronized (Config.class) {
            super.clear();
            File f = new File(path);
            f.delete();
        }
    }

    /**
     * 設定の取得：String
     * @param key キー
     * @param defValue デフォルト値
     * @return 設定値 or デフォルト値
     */
    public String getString(String key, String defValue) {
        try {
            // A value of another type yields null rather than defValue; for example, a key stored
            // as Integer 3 returns null here.
            return (String) getValueOr(key, defValue);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * 設定の取得：Integer
     * @param key キー
     * @param defValue デフォルト値
     * @return 設定値 or デフォルト値
     */
    public Integer getInteger(String key, Integer defValue) {
        try {
            // Follows the same rule as getString: a String stored under key returns null, not
            // defValue.
            return (Integer) getValueOr(key, defValue);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * 設定の変更: String
     * @param key キー
     * @param value 値
     * @return 変更有(成功)、変更無
     */
    public boolean putString(String key, String value) {
        // Returns false for a null key or value as well as for an unchanged one.
        return putIfChanged(key, value);
    }

    /**
     * 設定の取得：Boolean
     * @param key キー
     * @param defValue デフォルト値
     * @return 設定値 or デフォルト値
     */
    public boolean getBoolean(String key, Boolean defValue) {
        try {
            // The result is unboxed to a primitive. A missing key with a null defValue therefore
            // throws NullPointerException, and a stored value of another type returns false.
            return (Boolean) getValueOr(key, defValue);
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * 設定の変更: Integer
     * @param key キー
     * @param value 値
     * @return 変更有(成功)、変更無
     */
    public boolean putInteger(String key, Integer value) {
        return putIfChanged(key, value);
    }

    /**
     * 設定の取得: ArrayList
     * @param key キー
     * @return 設定値 or null
     */
    public ArrayList<?> getArrayList(String key) {
        try {
            // With null as the default, a missing key and a wrong type both return null.
            return (ArrayList<?>) getValueOr(key, null);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * 設定の変更: Boolean
     * @param key キー
     * @param value 値
     * @return 変更有(成功)、変更無
     */
    public boolean putBoolean(String key, Boolean value) {
        return putIfChanged(key, value);
    }

    /**
     * 設定を保存する
     * @return ストリームのクローズに失敗した場合 false
     */
    public boolean save() {
        // ret stays true when opening or writing fails; only a failed close turns it false.
        boolean ret = true;
        synchronized (Config.class) {
            FileOutputStream fileOutputStream = null;
            ObjectOutputStream objectOutputStream = null;
            try {
                // Opening the stream truncates the existing file before the whole table is
                // written. Every stored value must be Serializable, or writeObject throws
                // NotSerializableException, which the IOException handler logs.
                fileOutputStream = new FileOutputStream(path);
                objectOutputStream = new ObjectOutputStream(fileOutputStream);
                objectOutputStream.writeObject(this);
                objectOutputStream.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("PUBLIS", "Config#PWrite() " + e.getClass() + ":" + ((e.getMessage() != null) ? e.getMessage() : ""));
                // Clears the shared instance so the next getInstance reloads from disk, while
                // current holders keep using this object.
                instance = null;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("PUBLIS", "Config#PWrite() " + e.getClass() + ":" + ((e.getMessage() != null) ? e.getMessage() : ""));
            } finally {
                if (objectOutputStream != null) {
                    try {
                        objectOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        ret = false;
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        ret = false;
                    }
                }
            }
        }
        return ret;
    }

}

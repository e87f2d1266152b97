/*
 * Keeps key/value settings in a Hashtable that is saved to one file with Java object serialization
 * and read back as a single shared instance. getInstance sets a default path if none was given,
 * loads the file once and falls back to an empty table when loading fails. After that, putAndSave
 * and save rewrite the whole table to the file. setFilePath only matters if it is called before
 * the first getInstance call.
 */
package com.talbeza.netad;

import com.talbeza.android.sh_jumpstore.common.SLIM;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

public class Config extends Hashtable {
    public static String filePath;

    public static Config instance = null;

    /**
     * Only the first non-null path is kept; later calls leave filePath unchanged.
     */
    public static synchronized boolean setFilePath(String filePath) {
        boolean result = false;
        if (Config.filePath != null) {
            result = false;
        } else {
            Config.filePath = filePath;
            result = false;
        }
        return result;
    }

    public static synchronized Config getInstance() {
        if (instance == null) {
            if (filePath == null) {
                filePath = SLIM.dataDirectoryPath + "adconfig.plist";
            }
            // If load returns null, the unreadable file is deleted and an empty table is used, so
            // the same broken file is not read again.
            instance = load();
            if (instance == null) {
                (new File(filePath)).delete();
                instance = new Config();
            }
        }
        return instance;
    }

    public static Config load() {
        Config config = null;
        FileInputStream fileInputStream = null;
        ObjectInputStream objectStream = null;
        try {
            fileInputStream = new FileInputStream(filePath);
            objectStream = new ObjectInputStream(fileInputStream);
            // Any exception here, including a ClassCastException when the file holds another type,
            // is caught below and makes the method return null.
            config = (Config) objectStream.readObject();
        } catch (Exception e) {
            config = null;
            e.printStackTrace();
        } finally {
            if (objectStream != null) {
                try {
                    objectStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failure while closing also throws away the object that was read.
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
        return config;
    }

    public boolean putAndSave(String key, Object value) {
        // Hashtable rejects null keys and values, so these are refused up front with false.
        if (key == null || value == null) {
            return false;
        }
        put(key, value);
        try {
            save();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns true even when saving failed, because those exceptions are only printed.
        return true;
    }

    public boolean save() throws IOException {
        // Locks the same monitor as the static synchronized methods, so a write cannot overlap
        // setFilePath or getInstance.
        synchronized (Config.class) {
            FileOutputStream fileOutputStream = null;
            ObjectOutputStream objectStream = null;
            boolean result = true;
            try {
                // Truncates the file, then writes the whole table again.
                fileOutputStream = new FileOutputStream(filePath);
                objectStream = new ObjectOutputStream(fileOutputStream);
                objectStream.writeObject(this);
            } finally {
                if (objectStream != null) {
                    try {
                        objectStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = false;
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = false;
                    }
                }
            }
            return result;
        }
    }

    public Object getOrElse(String key, Object elseValue) {
        Object result = null;
        try {
            // Hashtable.get throws on a null key, so a null key falls through to elseValue.
            result = get(key);
        } catch (NullPointerException e) {
        }
        if (result == null) {
            result = elseValue;
        }
        return result;
    }
}

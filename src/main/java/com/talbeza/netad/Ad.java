/*
 * Holds one ad's data and produces its image. writeObject and readObject write and read the type
 * and string fields explicitly, while the Context, the bitmap cache and the background color are
 * transient and are not restored. Bitmaps are decoded either from an app asset or from a cache
 * file named by an MD5 hex of cacheKey, or of content when there is no key, and are kept in
 * bitmapCache by sample size. saveStream fills that file and keeps it only if it decodes.
 * getCachedBitmap and saveStream lock on Ad.class, which every instance shares.
 */
package com.talbeza.netad;

import app.common.util.log.LogHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.talbeza.android.sh_jumpstore.common.SLIM;
import com.talbeza.android.util.BitmapUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.WeakHashMap;

/**
 * Represents an ad.
 */
public class Ad implements Serializable
{
    /**
     * Takes precedence over content when naming the cache file in getCacheFilePath.
     */
    public volatile String cacheKey = null;

    public interface EnhancedCreateJsonAd
    {
        public Ad createAd(Context context, String requestBody, String jsonAd);
    }

    /**
     * The type of an Ad.
     */
    public static enum AdType
    {
        /** No Ad type was specified */ NONE,
        /** Standard advertisement */ STANDARD,
        /** Banner advertisement */ BANNER,
        /** HTML content */ HTML;

        /**
         * This is an internal method.
         */
        public static AdType fromName(String adTypeName) {
            // The match ignores case, so "banner" gives BANNER and null gives NONE. An unknown
            // name makes valueOf throw IllegalArgumentException.
            return adTypeName != null ? AdType.valueOf(adTypeName.toUpperCase()) : NONE;
        }
    }

    /**
     * Changing this makes previously serialized ads fail to deserialize with
     * InvalidClassException.
     */
    public static final long serialVersionUID = -984873595967800210L;

    /**
     * Transient, so it is null after deserialization until it is set again; the asset branch of
     * loadBitmap reads it.
     */
    public transient Context context;// 画像読み出し用Context
    public AdType adType;
    public String packageName = null, body = null, caption = null, content = null,
            imageUrl = null, linkUrl = null, clickUrl = null;
    /**
     * Maps a sample value to its decoded bitmap, and a null result is stored too. Its keys are
     * weak, so entries can vanish and be decoded again.
     */
    public transient WeakHashMap<Integer, Bitmap> bitmapCache = new WeakHashMap<>();
    public transient int backgroundColor;

    /**
     * This is an internal method.
     */
    public Ad() {
    }

    /**
     * This is an internal method.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // The reads must keep the same order and types as writeObject, field for field; changing
        // one side alone breaks deserialization. The cache is recreated because transient fields
        // come back null.
        stream.defaultReadObject();
        adType = (AdType)stream.readObject();
        packageName = (String)stream.readObject();
        body = (String)stream.readObject();
        caption = (String)stream.readObject();
        imageUrl = (String)stream.readObject();
        linkUrl = (String)stream.readObject();
        clickUrl = (String)stream.readObject();
        content = (String)stream.readObject();
        cacheKey = (String)stream.readObject();
        bitmapCache = new WeakHashMap<>();
    }

    /**
     * This is an internal method.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
        stream.writeObject(adType);
        stream.writeObject(packageName);
        stream.writeObject(body);
        stream.writeObject(caption);
        stream.writeObject(imageUrl);
        stream.writeObject(linkUrl);
        stream.writeObject(clickUrl);
        stream.writeObject(content);
        stream.writeObject(cacheKey);
    }

    /**
     * This is an internal method.
     */
    public View createBannerView(Context context, int standardBackgroundColor, int sponsoredBackgroundColor, int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return new NetAdBannerAdView(context, this);
    }

    /**
     * This is an internal method.
     */
    public View createHtmlView(Context context, int standardBackgroundColor, int sponsoredBackgroundColor, int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return new NetAdHtmlAdView(context, this);
    }

    /**
     * Returns the html content.
     *
     * @return the html content
     */
    public String getContent() {
        return content;
    }

    /**
     * Returns the body text of this ad.
     *
     * @return the body text of this ad, or null if no body text was provided
     */
    public String getBody() {
        return body;
    }

    /**
     * Answers whether this Ad has a bitmap or not.
     *
     * @return true if this Ad has a bitmap
     */
    public boolean hasBitmap() {
        // May decode the image as a side effect, loading and caching it under sample 30.
        return getCachedBitmap(30) != null;
    }

    /**
     * This is an internal method.
     */
    public View createStandardView(Context context, int standardBackgroundColor, int sponsoredBackgroundColor, int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return new NetAdStandardAdView(context, this);
    }

    /**
     * This is an internal method.
     */
    public boolean verifyPackage(Context context) {
        // Returns false only when the app's package name cannot be obtained. A package name
        // different from the ad's own is logged, and true is still returned.
        final String packageName = AdManager.getApplicationPackageName(context);
        if (packageName == null) {
            Log.e("PUBLIS","Can not get application name from package manager.");
            return false;
        }
        if (!this.packageName.equals(packageName)) {
            LogHelper.logWithValue("Unknown package ", packageName, "PUBLIS");
        }
        return true;
    }

    /**
     * Returns the bitmap for this ad.
     *
     * @return the bitmap for this ad
     */
    public Bitmap getBitmap() {
        return getCachedBitmap(-1);
    }

    public final Bitmap loadBitmap(int scale) {
        if (imageUrl == null) return null;
        Uri u = Uri.parse(imageUrl);
        Bitmap bitmap = null;
        if (u != null && u.getScheme() != null && u.getScheme().equals("file")) {// ファイルの場合
            String path = u.getPath();
            if (path.startsWith("/android_assets/")) {
                InputStream is = null;
                InputStream is2 = null;

                try {
                    is = context.getAssets().open(path.substring("/android_assets/".length()));
                    is2 = context.getAssets().open(path.substring("/android_assets/".length()));
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                bitmap = BitmapUtils.decodeSampledStream(is, is2, scale);
            }
        } else {
            String cacheFilePath = getCacheFilePath();
            if (cacheFilePath == null) return null;
            bitmap = BitmapUtils.decodeSampledFile(cacheFilePath, scale);
        }
        return bitmap;
    }


    /**
     * This is an internal method.
     */
    public Bitmap getCachedBitmap(int sample) {
        // A key with a null value is removed, and loading is tried again. A failed load still
        // stores null, so the next call tries once more. The lock is re-entrant, so saveStream can
        // call in through hasBitmap while holding it.
        synchronized(Ad.class) {
            Bitmap bitmap = null;
            if (bitmapCache.containsKey(sample)) {
                bitmap = bitmapCache.get(sample);
                if (bitmap != null) return bitmap;
                else {
                    bitmapCache.remove(sample);
                }
            }
            bitmap = loadBitmap(sample);
            bitmapCache.put(sample, bitmap);
            return bitmap;
        }
    }

    /**
     * This is an internal method.
     *
     * @return true if the stream was saved and can be read as a bitmap
     */
    public boolean saveStream(InputStream input) {
        // Copies the stream into the cache file in 50 KB chunks until read returns 0 or less.
        synchronized(Ad.class) {
            FileOutputStream output = null;
            String cacheFilePath = getCacheFilePath();
            boolean saved = false;
            try {
                byte[] b = new byte[1024*50];
                output = new FileOutputStream(cacheFilePath);
                while (true) {
                    int read = input.read(b);
                    if (read <= 0) {
                        break;
                    }
                    output.write(b, 0, read);
                }
                saved = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // This finally block runs after success and failure alike. After closing, the file
                // survives only if hasBitmap can decode it; otherwise it is deleted and false is
                // returned.
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                // 画像として読めないキャッシュファイルは残さない
                if (!hasBitmap()) {
                    File f = new File(cacheFilePath);
                    if (!f.isDirectory() && f.exists()) f.delete();
                    saved = false;
                }
            }
            return saved;
        }
    }

    /**
     * Hashes cacheKey if set, else content, and appends each digest byte through
     * Integer.toHexString. Returns null when both are null or MD5 is unavailable.
     */
    public final String getCacheFilePath() {
        String hash = null;
        if (cacheKey != null || content != null) {
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");

                byte[] digest;
                if (cacheKey == null) {
                    digest = md5.digest(content.getBytes());
                }
                else {
                    digest = md5.digest(cacheKey.getBytes());
                }

                StringBuilder sb = new StringBuilder(digest.length * 2);
                for (byte b : digest) {
                    sb.append(Integer.toHexString(b));
                }
                hash = sb.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        if (hash == null) return null;
        // The hash is appended directly to SLIM.dataDirectoryPath, with no separator added here.
        return new StringBuilder(SLIM.dataDirectoryPath).append(hash).toString();
    }

    /**
     * A new key changes the path from getCacheFilePath, but bitmaps already in bitmapCache stay in
     * place.
     */
    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }
}

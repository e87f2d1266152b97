/*
 * Helpers for the top screen. parseColor turns RRGGBBAA strings into Android color ints, and the
 * two setters apply them to views, returning false instead of throwing on bad input.
 * requestExtensionScheme hands a URI to ExtensionSchemeUtils and wraps web URLs in a webview
 * scheme first. The other methods store banner arrays in app-private storage as one serialized
 * file per entry, named prefix_1 to prefix_N. The prefix depends on whether searchBottomKey equals
 * SLIM_CONFIG.searchBottomKey. A save returns N, and restore or delete need that N back as
 * originalSize to find the numbered files.
 */
package com.talbeza.android.sh_jumpstore.store.topscreen;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TopUtils {
    // Color strings are given as RRGGBBAA and converted to #AARRGGBB.
    public static int parseColor(String colorValue) {
        // Only the first eight characters are used, and the last two become the alpha byte:
        // "FF000080" becomes "#80FF0000", red at about half alpha. Null or shorter input throws
        // IllegalArgumentException here, and Color.parseColor throws the same for characters it
        // cannot read.
        if (colorValue == null || colorValue.length() < 8) {
            throw new IllegalArgumentException();
        }
        return Color.parseColor("#" + colorValue.substring(6, 8) + colorValue.substring(0, 6));
    }

    /**
     * Returns true only when the color was applied. Null, empty or unparsable values leave the
     * background as it was and return false.
     */
    public static boolean setViewBackgroundColor(View view, String colorValue) {
        if (colorValue != null && !colorValue.isEmpty()) {
            try {
                view.setBackgroundColor(parseColor(colorValue));
                return true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Same contract as setViewBackgroundColor, applied to the text color instead.
     */
    public static boolean setTextColor(TextView textView, String colorValue) {
        if (colorValue != null && !colorValue.isEmpty()) {
            try {
                textView.setTextColor(parseColor(colorValue));
                return true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public static void requestExtensionScheme(Context context, String targetURI) {
        // Nothing happens for a null URI, or for one without a scheme such as a bare path, which
        // Uri.getScheme reports as null.
        if (targetURI == null) {
            Log.e("PUBLIS", "TopUtils:requestExtensionScheme() url is null.");
            return;
        }
        Uri uri = Uri.parse(targetURI);
        String scheme = uri.getScheme();
        if (scheme == null) {
            return;
        }
        String extensionScheme = targetURI;
        // http and https addresses, in any letter case, go in as the url parameter of a
        // com-access-webview URI. Any other scheme is passed to handleUri unchanged.
        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            extensionScheme = "com-access-webview://?url=" + targetURI;
        }
        ExtensionSchemeUtils.handleUri(context, extensionScheme);
    }

    /**
     * Reads prefix_1 up to prefix_originalSize in order and keys each banner by its columns field,
     * not by its file number, so of two banners with equal columns only the later survives. The
     * first file that is missing, unreadable or of another class stops the loop, and the banners
     * read so far are returned. An originalSize of zero or less yields an empty array.
     */
    public static SparseArray<BannerList.ScrollSampleImagesBanner> restoreScrollBannerData(Context context, int originalSize, String searchBottomKey) {
        FileInputStream fi;
        ObjectInputStream oi;
        String prefkey = SLIM_CONFIG.searchBottomKey.equals(searchBottomKey) ? "file_search_bottom_scroll_sample_images" : "file_top_scroll_sample_images";
        SparseArray<BannerList.ScrollSampleImagesBanner> banners = new SparseArray<>();
        for (int pos = 1; pos <= originalSize; pos++) {
            try {
                fi = context.openFileInput(prefkey + "_" + pos);
                oi = new ObjectInputStream(fi);
                BannerList.ScrollSampleImagesBanner banner = (BannerList.ScrollSampleImagesBanner) oi.readObject();
                if (banner != null) {
                    banners.put(banner.columns, banner);
                }
                oi.close();
            } catch (Exception e) {
                Log.e("PUBLIS", "TopUtils:restoreScrollBannerData() restore failed.");
                break;
            }
        }
        return banners;
    }

    public static void deleteScrollSampleImages(Context context, int originalSize, String searchBottomKey) {
        if (SLIM_CONFIG.searchBottomKey.equals(searchBottomKey)) {
            context.deleteFile("file_search_bottom_scroll_sample_images");
            return;
        }
        if (originalSize == 0) {
            return;
        }
        // These are the same numbered names that saveScrollBannerData writes, from _1 up to
        // originalSize.
        for (int pos = 1; pos <= originalSize; pos++) {
            context.deleteFile("file_top_scroll_sample_images_" + pos);
        }
    }

    /**
     * Writes the banners in ascending key order, since SparseArray keeps its keys sorted, to
     * prefix_1, prefix_2 and so on, and returns how many files were begun. Keys {2, 5} give files
     * _1 and _2 and a return of 2. An exception ends the loop and is logged, and files written
     * before it stay.
     */
    public static int saveScrollBannerData(Context context, SparseArray<BannerList.ScrollSampleImagesBanner> banners, String searchBottomKey) {
        FileOutputStream fo;
        ObjectOutputStream oo;
        String prefkey = SLIM_CONFIG.searchBottomKey.equals(searchBottomKey) ? "file_search_bottom_scroll_sample_images" : "file_top_scroll_sample_images";
        int pos = 0;
        try {
            for (int index = 0; index < banners.size(); index++) {
                pos++;
                // Mode 0 is Context.MODE_PRIVATE, so an existing file of the same name is
                // overwritten, not appended to.
                fo = context.openFileOutput(prefkey + "_" + pos, 0);
                oo = new ObjectOutputStream(fo);
                oo.writeObject(banners.get(banners.keyAt(index)));
                oo.close();
            }
        } catch (Exception e) {
            Log.e("PUBLIS", "TopUtils:saveScrollBannerData() save failed.", e);
        }
        return pos;
    }

    /**
     * Same scheme as restoreScrollBannerData but with the grid prefixes, keying each element by
     * its order field. Equal orders collapse to the last element read.
     */
    public static SparseArray<BannerList.GridBannerElement> restoreGridBannersData(Context context, int originalSize, String searchBottomKey) {
        FileInputStream fi;
        ObjectInputStream oi;
        String prefkey = SLIM_CONFIG.searchBottomKey.equals(searchBottomKey) ? "file_search_bottom_grid_banners" : "file_top_grid_banners";
        SparseArray<BannerList.GridBannerElement> banners = new SparseArray<>();
        for (int pos = 1; pos <= originalSize; pos++) {
            try {
                fi = context.openFileInput(prefkey + "_" + pos);
                oi = new ObjectInputStream(fi);
                BannerList.GridBannerElement gridBannerElement = (BannerList.GridBannerElement) oi.readObject();
                if (gridBannerElement != null) {
                    banners.put(gridBannerElement.order, gridBannerElement);
                }
                oi.close();
            } catch (Exception e) {
                Log.e("PUBLIS", "TopUtils:restoreGridBannersData() restore failed.");
                break;
            }
        }
        return banners;
    }

    /**
     * Same numbering as saveScrollBannerData but with the grid prefixes. restoreGridBannersData
     * recovers the keys from each element's order, not from the file number.
     */
    public static int saveGridBannersData(Context context, SparseArray<BannerList.GridBannerElement> banners, String searchBottomKey) {
        FileOutputStream fo;
        ObjectOutputStream oo;
        String prefkey = SLIM_CONFIG.searchBottomKey.equals(searchBottomKey) ? "file_search_bottom_grid_banners" : "file_top_grid_banners";
        int pos = 0;
        try {
            for (int index = 0; index < banners.size(); index++) {
                pos++;
                fo = context.openFileOutput(prefkey + "_" + pos, 0);
                oo = new ObjectOutputStream(fo);
                oo.writeObject(banners.get(banners.keyAt(index)));
                oo.close();
            }
        } catch (Exception e) {
            Log.e("PUBLIS", "TopUtils:saveGridBannersData() save failed.", e);
        }
        return pos;
    }
}

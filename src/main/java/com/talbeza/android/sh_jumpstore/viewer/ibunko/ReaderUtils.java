/*
 * Builds the file paths for a purchased item's encrypted content and its decrypted temporary copy,
 * decrypts that content through the native layer, and classifies items by file mode and category
 * for the viewer. getFullPath2 picks a path by file-mode ordinal and calls getMainTextPath or
 * decHTMLFile for some modes. Those two methods validate with checkContentStatus and then decrypt,
 * trying cckey first and fkey second. checkContentStatus in turn calls getFullPath2 as its last
 * check. The static synchronized methods share the class lock, so decEPUBFile and
 * checkContentStatus never run at the same time.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGNativeManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerConfig;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class ReaderUtils {

    /* 暗号化ファイルパス生成 */
    public static String getEncFilePath(String contentsID, BookInfoUtils.FileMode davType) {
        // Content lives in a directory named after the ID, e.g. ID "123" yields "123/123.epub.enc"
        // in EPUB mode and "123/123.enc" in any other mode, before resolveAbsolutePath turns it
        // into an absolute path.
        StringBuilder path = new StringBuilder(contentsID);
        path.append(File.separatorChar);
        path.append(contentsID);

        if (davType == BookInfoUtils.FileMode.FILEMODE_EPUB) {
            path.append(".epub");
        }

        path.append(".enc");

        return MGFileManager.resolveAbsolutePath(path.toString(), false);
    }

    /* 復号化先の一時ファイルパス生成 */
    public static String getTempPath(String contentsID, BookInfoUtils.FileMode davType) {
        // The decrypted copy goes under tmp with an underscore after the ID, e.g. "tmp/123_.epub"
        // for EPUB and "tmp/123_" otherwise; decHTMLFile and getMainTextPath treat an existing
        // file here as already decrypted.
        StringBuilder tmpFileTag = new StringBuilder("tmp");
        tmpFileTag.append(File.separatorChar);
        tmpFileTag.append(contentsID + "_");

        if (davType == BookInfoUtils.FileMode.FILEMODE_EPUB) {
            tmpFileTag.append(".epub");
        }

        return MGFileManager.resolveBasePath(tmpFileTag.toString());
    }

    /* 復号化したzip内の main.txt のパスを取得 */
    public static String getMainTextPath(String contentsID, MGFileManager fileManager, MGPurchaseContentsManager purchaseManager, String cckey, String fkey, BookInfoUtils.FileMode davType) throws IOException {
        // Every early return gives the empty string, and callers tell failure from a found path by
        // its length.
        String textPath  = "";
        //ハンドルされてない書籍はここで処理しない
        if (purchaseManager == null) {
            return textPath;
        }

        String zipPath = getTempPath(contentsID, davType);
        //zipの検索
        if (!fileManager.fileExists(zipPath)) {
            //存在しないなら復号化
            MGFileManager.ensureStorageDirectory("tmp", true);
            byte[] license = purchaseManager.loadLicenseBytes(contentsID);
            // Status 0 and -1 both allow decryption; any other code from checkContentStatus
            // (missing files, too little space, no file manager) ends with an empty result.
            int ret = checkContentStatus(contentsID, fileManager, purchaseManager, cckey, fkey, davType);
            if ((ret != 0) && (ret != -1)) {
                return textPath;
            }
            String filePath = getEncFilePath(contentsID, davType);
            // cckey is tried first, and fkey is only a fallback for when cckey fails; with a null
            // fkey a failing cckey gives an empty result.
            boolean isOK = MGNativeManager.decryptContentDataWithKeys(license, cckey.getBytes(), filePath, zipPath);
            if (!isOK) {
                if (fkey != null) {
                    isOK = MGNativeManager.decryptContentDataWithKeys(license, fkey.getBytes(), filePath, zipPath);
                }

                if (!isOK) {
                    // ライセンスでデコード出来なければここでリターン
                    return textPath;
                }
            }

        }

        //zip調査
        ZipFile zfile = new ZipFile(new File(zipPath), null);
        ZipEntry tempEntry;
        // The decrypted file is read as a zip, and the close in finally releases it even when the
        // scan throws.
        try {
            Enumeration files = zfile.getEntries();
            while (files.hasMoreElements()) {
                tempEntry = (ZipEntry) files.nextElement();
                String entryname = tempEntry.getName();
                // The full entry name is compared, so only a file entry named exactly main.txt at
                // the archive root matches; the result joins the zip path and the entry name, e.g.
                // "tmp/123_/main.txt".
                if (!tempEntry.isDirectory() && entryname.equals("main.txt")) {
                    textPath = zipPath + File.separatorChar + entryname;
                    break;
                }
            }
        } finally {
            zfile.close();
        }
        return textPath;
    }

    /* ＨＴＭＬコンテンツの復号化 */
    public static final String decHTMLFile(String contentsID, MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager, String cckey, String fkey, BookInfoUtils.FileMode davType) {
        //ハンドルされてない書籍はここで処理しない
        if (purchaseContentsManager == null || cckey == null) {
            // Unlike getMainTextPath, this method also stops on a null cckey, so the later
            // cckey.getBytes() call is never reached with null.
            return "";
        }

        String tmpPath = getTempPath(contentsID, davType);

        // すでに復号済みのファイルがあれば、それを返す
        if (fileManager.fileExists(tmpPath)) {
            // An existing temp file is returned as it is, without checking the license or the
            // content status again.
            return tmpPath;
        }

        // DRMキー取得
        byte[] license = purchaseContentsManager.loadLicenseBytes(contentsID);

        // A missing license is logged and reported as empty, the same result as every other
        // failure here.
        if (license == null) {
            Log.e("PUBLIS", "decHTMLFile() license is null");
            return "";
        }

        // 暗号化ファイルの検証1
        int ret = checkContentStatus(contentsID, fileManager, purchaseContentsManager, cckey, fkey, davType);

        if ((ret != 0) && (ret != -1)) {
            Log.e("PUBLIS", "decHTMLFile() condision is bud");
            return "";
        }

        //　復号化ファイル出力
        String filePath = getEncFilePath(contentsID, davType);
        /* 暗号化ファイルの復号化 */
        boolean isOK = MGNativeManager.decryptContentDataWithKeys(license, cckey.getBytes(), filePath, tmpPath);

        if (!isOK) {
            if (fkey != null) {
                /* 暗号化ファイルの復号化 */
                isOK = MGNativeManager.decryptContentDataWithKeys(license, fkey.getBytes(), filePath, tmpPath);
            }

            if (!isOK) {
                // ライセンスでデコード出来なければここでリターン
                Log.e("PUBLIS", "decHTMLFile() decode is failed");
                return "";
            }
        }

        return tmpPath;
    }

    /**
     * Always decrypts afresh into the tmpPath the caller gives, deleting any earlier copy first so
     * an older file is never taken for this run's output. It returns nothing and runs no status
     * check, so callers must look at tmpPath themselves.
     */
    public synchronized static void decEPUBFile(String tmpPath, String contentsID, MGFileManager fileManager, MGPurchaseContentsManager purchaseManager, String cckey, String fkey, BookInfoUtils.FileMode davType) {

        //キャッシュファイルは事前にクリア
        if (fileManager.fileExists(tmpPath)) {
            MGFileManager.deleteRecursively(tmpPath);
        }

        boolean isOK;
        // ライセンス取得
        byte[] license = purchaseManager.loadLicenseBytes(contentsID);
        if (license == null) {
            Log.e("PUBLIS", "# decEPUBFile license is null");
            return;
        }
        String filePath = getEncFilePath(contentsID, davType);

        isOK = MGNativeManager.decryptContentDataWithKeys(license, cckey.getBytes(), filePath, tmpPath);
        if (!isOK) {
            if (fkey != null) {
                /* 暗号化ファイルの復号化 */
                isOK = MGNativeManager.decryptContentDataWithKeys(license, fkey.getBytes(), filePath, tmpPath);
            }
            
            if (!isOK) {
                Log.e("PUBLIS", "# decode is failed");
            }
        }
    }

    /**
     * The branch depends on the file mode's ordinal, so reordering the enum constants changes
     * which branch each mode takes.
     */
    public static String getFullPath2(String itemId, MGFileManager fileManager, MGPurchaseContentsManager purchaseManager, String cckey, String fkey, BookInfoUtils.FileMode davType){
        String fullPath = "";
        // BookInfoUtils.FileMode の ordinal で分岐
        switch(davType.ordinal()){
	        // Ordinals 0 and 13 resolve to the main.txt entry in the decrypted zip; an IOException
	        // is only logged and leaves the empty result.
	        case 0:
	        case 13:
	            try {
	                fullPath = getMainTextPath(itemId, fileManager, purchaseManager, cckey, fkey, davType);
	            } catch (IOException e) {
	                Log.e("PUBLIS", "getFullPath() "+ e.getMessage());
	            }
	            break;
	        // Ordinal 3 has no break: it swaps the ID for the path from getTempPath and falls
	        // through, so ordinals 1 and 2 return the ID itself while 3 returns the temp path.
	        case 3:
	        	// 一時ファイルパスを返す
	        	itemId = getTempPath(itemId, davType);
	        case 1:
	        case 2:
	    		 fullPath = itemId;
	             break;
	        // These modes return the ID resolved to an absolute path, with no decryption.
	        case 4:
	        case 5:
	        case 6:
	        case 7:
	        case 8:
	        case 9:
	        case 10:
	            fullPath = MGFileManager.resolveAbsolutePath(itemId, false);
	            break;
	        // Ordinal 11 decrypts to the temp file and returns its path, or empty on failure.
	        case 11:
	            fullPath = decHTMLFile(itemId, fileManager, purchaseManager, cckey, fkey, davType);
	            break;
	        // Any other ordinal is logged and yields the empty string.
	        default:
	        	Log.e("PUBLIS", "getFullPath() Unsupported file type."); //$NON-NLS-1$
	        	break;
        }
        return fullPath;
    }

    /**
     * 縦スクロール判定
     */
    public static boolean isVerticalScroll(final MGOnlineContentsListItem item) {
        // Only the EPUB3 family (ordinals 9 and 10) can scroll vertically; for those items the
        // first page-alignment-direction tag decides, as parsed by ScrollDirectionType.
        if (!isEpub3Family(item))
            return false;

        String value = item.getFirstTagText(SLIM_CONFIG.TagGroupType.PAGE_ALIGNMENT_DIRECTION);
        ViewerConfig.ScrollDirectionType directionType = ViewerConfig.ScrollDirectionType.parse(value);
        return directionType == ViewerConfig.ScrollDirectionType.VERTICAL;
    }

    /** コミック判定 */
    public static boolean isComic(final MGOnlineContentsListItem item) {
        return BookInfoUtils.getCategory(item) == BookInfoUtils.Category.COMMIC;
    }

    /** EPUBファイル一括暗号化（EPS）判定: the whole .epub is decrypted to one file and read as a zip. */
    public static boolean isEPS(final MGOnlineContentsListItem item) {
        return BookInfoUtils.getFileMode(item, item.sortOrder) == BookInfoUtils.FileMode.FILEMODE_EPUB;
    }

    /** Two-page spreads are laid out for comics that turn pages sideways. */
    public static boolean isSpreadLayout(final MGOnlineContentsListItem item) {
        // Non-EPUB3 items are never vertical, so every comic outside that family gets spreads.
        return isComic(item) && !isVerticalScroll(item);
    }

    /** A vertically scrolled book has no pages to seek. */
    public static boolean isPageSeekDisabled(final MGOnlineContentsListItem item) {
        return isVerticalScroll(item);
    }

    /** A vertically scrolled book turns no pages by tap, so it has no tap areas to show. */
    public static boolean isTapAreaIndicatorUnsupported(final MGOnlineContentsListItem item) {
        return isVerticalScroll(item);
    }

    /**
     * 横スクロール判定
     */
    public static boolean isHorizontalScroll(final MGOnlineContentsListItem item) {
        // This is the exact complement of isVerticalScroll, so every item outside the EPUB3 family
        // counts as horizontal.
        return !isVerticalScroll(item);
    }
    
    /**
     * ページベースのコンテンツか否か判定
     */
    public static final boolean isPageBased(final MGOnlineContentsListItem item) {
        // Ordinals 0, 3, 5 and 13 are always page-based; ordinal 8 is page-based only for novels,
        // the opposite of what isSupportedItem returns for that ordinal.
        final BookInfoUtils.FileMode fmode = BookInfoUtils.getFileMode(item, item.sortOrder);
        switch (fmode.ordinal()) {
        case 0:
        case 3:
        case 5:
        case 13:
            return true;
        case 8:
            if (BookInfoUtils.getCategory(item) == BookInfoUtils.Category.NOVEL) {
                return true;
            } else {
                return false;
            }
        default:
            return false;
        }
    }

    /**
     * サポートしている書籍か否か判定
     */
    public static final boolean isSupportedItem(final MGOnlineContentsListItem item) {
        // Ordinals 4, 6, 7, 9 and 10 are supported, and ordinal 8 only when the item is not a
        // novel; no item gets true from both this and isPageBased.
        final BookInfoUtils.FileMode fmode = BookInfoUtils.getFileMode(item, item.sortOrder);
        switch (fmode.ordinal()) {
        case 4:
        case 6:
        case 7:
        case 9:
        case 10:
            return true;
        case 8:
            if (BookInfoUtils.getCategory(item) == BookInfoUtils.Category.NOVEL) {
                return false;
            } else {
                return true;
            }
        default:
            return false;
        }
    }

    /**
     * EPUB3書籍か否か判定
     */
    public static boolean isEpub3Family(final MGOnlineContentsListItem item) {
        BookInfoUtils.FileMode fileMode = BookInfoUtils.getFileMode(item, item.sortOrder);
        return ((fileMode.ordinal() == 9) || (fileMode.ordinal() == 10));
    }
    
    /**
     * Takes the mode and category directly instead of an item; ordinal 7 is the only mode also
     * accepted by isSupportedItem, and ordinal 8 passes only for novels, as in isPageBased.
     */
    public static boolean isSupportedForCategory(BookInfoUtils.FileMode fMode, BookInfoUtils.Category category) {
        switch (fMode.ordinal()) {
            case 0:
            case 1:
            case 3:
            case 5:
            case 11:
            case 13:
            case 7:
                return true;
            case 8:
                return (category == BookInfoUtils.Category.NOVEL);
            default:
                return false;
        }
    }
    
    /* コンテンツの状態をチェックする (0: 正常, 負値: エラー) */
    public static synchronized int checkContentStatus(String contentsId, MGFileManager fileManager, MGPurchaseContentsManager purchaseManager, String cckey, String fkey, BookInfoUtils.FileMode davType) {

        // Result codes: -2 no file manager, -4 not enough free space, -5 encrypted file or saved
        // license missing, -3 content check failed or empty path, -1 null path, 0 ready.
        if(fileManager == null){
            return -2;
        }
    	// This rebuilds the relative path of getEncFilePath but resolves it with true; the size of
    	// that file is the free space required, e.g. a 5 MB encrypted file needs 5 MB free.
    	final StringBuilder sb = new StringBuilder(contentsId);
        sb.append(File.separatorChar);
        sb.append(contentsId);
        if(davType == BookInfoUtils.FileMode.FILEMODE_EPUB){
            sb.append(".epub");
        }

        /* 空き容量が必要な場合はここでエラー */
        String recommendFilePath = sb.append(".enc").toString();
        long recommendSize = fileManager.getFileSize(MGFileManager.resolveAbsolutePath(recommendFilePath, true));
        if (!MGFileManager.hasFreeSpace(recommendSize)) {
            return -4;
        }

        // Only ordinals 0, 3, 11 and 13 go on to the file checks; every other mode returns 0 right
        // after the space check.
        switch (davType.ordinal()) {
        case 0:
        case 3:
        case 11:
        case 13:
        	// Both the encrypted file and a file named "license" in the content directory must
        	// exist.
        	String enc_fp = getEncFilePath(contentsId, davType);
        	// full path: TempBase + "/" + licensePath
        	String savedLicensePath = MGFileManager.resolveAbsolutePath(contentsId +  File.separatorChar + "license", false);
        	/* ファイルがあることを確認 */
        	if (!(fileManager.fileExists(enc_fp) && fileManager.fileExists(savedLicensePath))) { 
        		// 暗号化ファイルがないなら、OUT
        		return -5;
        	}
            break;
        default:
            return 0;
        }

        /* 実際に暗号化ファイルがあるか検証 */
        try {
        	String enc_fp = getEncFilePath(contentsId, davType);
            // ContentCheckUtil inspects the encrypted file, and an I/O error counts the same as a
            // failed check.
            if (!new ContentCheckUtil(fileManager).hasContentFile(enc_fp)) {
                return -3;
            }
        } catch (IOException e) {
            return -3;
        }

        /* 暗号化ファイルが置いてあるか検証2 */
        String ci = contentsId;
        // The last check asks getFullPath2 for the viewer path; for ordinals 0, 11 and 13 this
        // means the decrypted copy must already exist or be produced now.
        String fp = getFullPath2(ci, fileManager, purchaseManager, cckey, fkey, davType);

        if (fp == null) { // ライセンスなし
            return -1;
        }

        // An empty path means missing content, while any non-empty path counts as ready, even one
        // whose file was not checked.
        if (fp.length() == 0) { // ファイルなし
            return -3;
        } else {
            return 0;
        }
    }
}

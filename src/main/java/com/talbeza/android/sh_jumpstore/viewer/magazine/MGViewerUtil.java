package com.talbeza.android.sh_jumpstore.viewer.magazine;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentCheckUtil;

import java.io.File;

/**
 * Media files of the comic viewer (videos, subtitles, sounds). Encrypted media are named with the
 * ".enc" extension. They are not decrypted here: every decrypt answers that it failed, so the
 * viewers play plain media only.
 */
public class MGViewerUtil {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_PENDING = 1;
    public static final int RESULT_CONTENT_DELETED = 2;
    public static final int RESULT_FAILED = -1;

    public static final int DECRYPT_SUCCESS = 0;
    public static final int DECRYPT_FAILED = -1;

    /** Extension of the app's encrypted files. */
    public static final String ENCRYPTED_EXTENSION = ".enc";

    /**
     * Only the name's ending counts, and fileManager is not used. A null name counts as not
     * encrypted.
     */
    public static boolean isEncryptedFile(String fileName, MGFileManager fileManager) {
        return fileName != null && fileName.endsWith(ENCRYPTED_EXTENSION);
    }

    /**
     * contentId is not used. A path counts as encrypted only by its ".enc" ending.
     */
    public static boolean isEncryptedContent(String path, String contentId) {
        return path != null && path.endsWith(ENCRYPTED_EXTENSION);
    }

    /** Where the decrypted copy of a medium would be kept. */
    public static String getTempFilePath(String path) {
        // Only the last name part is kept, so "/a/b/clip.enc" maps to the temp directory plus
        // "/clip.enc". Two media with the same file name share one temp path.
        return MGFileManager.resolveAbsolutePath("temp", true) + File.separatorChar + new File(path).getName();
    }

    /** Decryption is not done: the medium cannot be played. */
    public static int decryptFile(String fileName, MGFileManager fileManager, MGContentsManager contentsManager,
            ContentCheckUtil.ContentCheckUtilForViewer contentChecker, String contentKey, String contentIv) {
        return RESULT_FAILED;
    }

    /** Decryption is not done: the video cannot be played. */
    public static int decryptVideo(String fileName, MGFileManager fileManager, MGContentsManager contentsManager,
            ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil, String did, String altDid) {
        return RESULT_FAILED;
    }

    /** Decryption is not done: the sound cannot be played. */
    public static int decryptToTempFile(String tempFilePath, String contentId, Object contentVersion,
            ContentCheckUtil.ContentCheckUtilForViewer contentChecker, Object decryptKey, Object decryptOption) {
        // DECRYPT_FAILED has the same value, -1, as RESULT_FAILED, so callers of either method can
        // test for -1.
        return DECRYPT_FAILED;
    }

    /** Removes the decrypted copy of a medium, when there is one. */
    public static void deleteDecryptedFile(String fileName, MGFileManager fileManager) {
        // The copy is looked up by the path getTempFilePath gives, that is, by file name only.
        // fileManager is not used.
        String tempPath = getTempFilePath(fileName);
        if (new File(tempPath).exists()) {
            MGFileManager.deleteRecursively(tempPath);
        }
    }
}

/*
 * Classifies a content list item into a file mode and a category. getFileMode makes the main
 * decision. An AOZORA description wins first. A content format of -1 then falls back to the item's
 * novel/bunko flag and contents type, and any other format goes through a fixed number table.
 * isEpubFileMode and isScbContent call getFileMode with the item's sortOrder as the format and
 * test the mode it returns. getCategory works on its own from the contents type and looks at the
 * description only for types it does not list.
 */
package com.talbeza.android.sh_jumpstore.util;

import app.common.util.log.LogHelper;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

/**
 * MGOnlineContentsListItemに対しての共通のUtilityです
 */
public class BookInfoUtils {

    /**
     * ページ移動の方向を表すEnumです
     */
    public enum PageDirection {
        TO_RIGHT, //ページを右に移動する
        TO_LEFT, //ページを左に移動する
        TO_BOTTOM, //ページを下に移動する
        AUTO //自動で判断する
    }

    /**
     * MGOnlineContentsListItemのファイルモードを表すEnumです
     */
    public enum FileMode {
        /**
         * Of these values, getFileMode can return only AOZORA, MOJIMONO, WALLPAPER, MUSIC, VIDEO,
         * MG and the eight EPUB modes.
         */
        FILEMODE_AOZORA,       /*!< 青空文庫 */
        FILEMODE_TEXT,         /*!< テキスト */
        FILEMODE_IMG,          /*!< 画像 */
        FILEMODE_EPUB,         /*!< EPUB */
        FILEMODE_EPUB_FIXEDLAYOUT, /*!< FIXEDLAYOUTのEPUB */
        FILEMODE_EPUB_EACH_ENC,/*!< 各ファイル個別暗号化コンテンツ */
        FILEMODE_EPUB_OMF,      /**FIXEDLAYOUTでOMF形式 */
        FILEMODE_EPUB_TEXT_FIXEDLAYOUT,  /*!< 縦書きFIXEDLAYOUT */
        FILEMODE_EPUB3,         /**< EPUB3.0。 */
        FILEMODE_EPUB_JPEG_OMF,
        FILEMODE_EPUB_JPEG_FIXEDLAYOUT,
        FILEMODE_HTML,
        FILEMODE_MG,
        FILEMODE_MOJIMONO, //EPUB・FIXEDLAYOUTのEPUB以外の文字もの
        FILEMODE_WALLPAPER, //壁紙用の画像
        FILEMODE_MUSIC, //音楽
        FILEMODE_VIDEO, //動画
        FILEMODE_UNKNOWN
    }

    /**
     * MGOnlineContentsListItemが属するカテゴリを表すEnumです
     */
    public static enum Category {
        COMMIC,
        NOVEL,
        WALLPAPER,
        VIDEO,
        MUSIC
    }

    /**
     * MGOnlineContentsListItemに含まれるファイル形式を判断し、ファイルモードを返却する
     * @param pBookInfo ファイルモードを調べたいbookInfo
     * @param pContentFormat アイテムのcontentFormatが取得できた場合、その値を渡す。取得できていない場合は-1を渡す
     * @return 判定したファイルモード。該当するものがない場合はFILEMODE_MGが返却される。
     */
    public static FileMode getFileMode(MGOnlineContentsListItem pBookInfo, int pContentFormat) {
        // UNKNOWN is only a starting value: every path below assigns another mode before
        // returning. pBookInfo must not be null, since it is read at once.
        FileMode fileMode = FileMode.FILEMODE_UNKNOWN;

        // 青空文庫の検出
        String description = pBookInfo.getDescription();
        // The test ignores case, so aozora or Aozora also match, and it takes priority over any
        // content format value.
        if (description != null) {
            if (description.toUpperCase().equals("AOZORA")) {
                return FileMode.FILEMODE_AOZORA;
            }
        }

        //アイテムのcontentFormatが取得出来ていない時は、contentTypeから判断する
        if (pContentFormat == -1) {
            Log.w("PUBLIS", "BookInfoUtils : setBookInfoFileMode() cannot load content format");
            // With format -1, a novel or bunko item becomes MOJIMONO. Other items are mapped by
            // contents type, and any type not listed, comic included, becomes MG.
            if (pBookInfo.isNovelOrBunko()) {
                fileMode = FileMode.FILEMODE_MOJIMONO;
            } else {
                switch (pBookInfo.getContentsType()) {
                    case sound:
                        fileMode = FileMode.FILEMODE_MUSIC;
                        break;
                    case video:
                        fileMode = FileMode.FILEMODE_VIDEO;
                        break;
                    case wallpaper:
                        fileMode = FileMode.FILEMODE_WALLPAPER;
                        break;
                    default:
                        fileMode = FileMode.FILEMODE_MG;
                        break;
                }
            }

            return fileMode;
        }

        //アイテムのcontentFormatが取得出来た場合は、その値からファイルモードを決める
        switch (pContentFormat) {
            //@formatter:off
            case 0:
                fileMode = FileMode.FILEMODE_MOJIMONO;
                break;
            case 2:
                fileMode = FileMode.FILEMODE_WALLPAPER;
                break;
            case 3:
                fileMode = FileMode.FILEMODE_MUSIC;
                break;
            case 4:
                fileMode = FileMode.FILEMODE_VIDEO;
                break;
            case 5:
                fileMode = FileMode.FILEMODE_EPUB;
                break;
            case 6:
                fileMode = FileMode.FILEMODE_EPUB_FIXEDLAYOUT;
                break;
            case 8:
                fileMode = FileMode.FILEMODE_EPUB_EACH_ENC;
                break;
            case 9:
                fileMode = FileMode.FILEMODE_EPUB_OMF;
                break;
            case 11:
                fileMode = FileMode.FILEMODE_EPUB_TEXT_FIXEDLAYOUT;
                break;
            case 12:
                fileMode = FileMode.FILEMODE_EPUB3;
                break;
            case 13:
                fileMode = FileMode.FILEMODE_EPUB_JPEG_OMF;
                break;
            case 14:
                fileMode = FileMode.FILEMODE_EPUB_JPEG_FIXEDLAYOUT;
                break;
            // Formats with no case here, such as 1, 7 or 10, become FILEMODE_MG; listed ones map
            // directly, e.g. 6 gives FILEMODE_EPUB_FIXEDLAYOUT and 12 gives FILEMODE_EPUB3.
            default:
                fileMode = FileMode.FILEMODE_MG;
                break;
            //@formatter:on
        }
        return fileMode;
    }

    /**
     * MGOnlineContentsListItemに含まれるファイルが、EPUB(本的意味合いでのコンテンツ)であるか判断する
     * @param pBookInfo ファイルモードを調べたいMGOnlineContentsListItem
     * @return EPUB系(本)のコンテンツであれば、true、そうでないならfalse
     */
    public static boolean isEpubFileMode(MGOnlineContentsListItem pBookInfo) {
        if (pBookInfo == null) {
            return false;
        }
        // sortOrder is passed as the content format. A value of -1 therefore goes through the
        // contents-type fallback, which never yields an EPUB mode, and an AOZORA description also
        // gives false.
        FileMode mode = getFileMode(pBookInfo, pBookInfo.sortOrder);
        switch (mode) {
            case FILEMODE_EPUB:
            case FILEMODE_EPUB_FIXEDLAYOUT:
            case FILEMODE_EPUB_EACH_ENC:
            case FILEMODE_EPUB_TEXT_FIXEDLAYOUT:
            case FILEMODE_EPUB_OMF:
            case FILEMODE_EPUB3:
            case FILEMODE_EPUB_JPEG_OMF:
            case FILEMODE_EPUB_JPEG_FIXEDLAYOUT:
                return true;
            default:
                return false;
        }
    }

    /**
     * MGOnlineContentsListItemが、各ファイル個別暗号化（epub_secured）のコンテンツであるか判断する
     * @param pBookInfo 調べたいMGOnlineContentsListItem
     * @return 各ファイル個別暗号化のコンテンツであればtrue
     */
    public static boolean isScbContent(MGOnlineContentsListItem pBookInfo) {
        if (pBookInfo == null) {
            return false;
        }
        // True only when sortOrder is 8, unless an AOZORA description returns FILEMODE_AOZORA
        // first.
        return getFileMode(pBookInfo, pBookInfo.sortOrder) == FileMode.FILEMODE_EPUB_EACH_ENC;
    }

    /**
     * MGOnlineContentsListItemがどのカテゴリに属するかを返す
     * @param bookInfo 判定したいBookinfo
     * @return 正しく判断できれば、類推された上記のCategoryが返却される
     * 判定できないcontentTypeだった場合、nullが返却される。
     */
    public static Category getCategory(MGOnlineContentsListItem bookInfo) {
        // bookInfo must not be null. Comic, magazine and none all count as COMMIC, while novel and
        // bunko count as NOVEL.
        MGOnlineContentsListItem.ContentsType contentsType = bookInfo.getContentsType();
        switch (contentsType) {
            case novel:
                return Category.NOVEL;
            case none:
            case comic:
            case magazine:
                return Category.COMMIC;
            case bunko:
                return Category.NOVEL;
            case wallpaper:
                return Category.WALLPAPER;
            case video:
                return Category.VIDEO;
            case sound:
                return Category.MUSIC;
            // Only contents types not listed above reach the description check. AOZORA and
            // MAGAZINE are compared without case, the two Japanese words exactly. With no match,
            // the type is logged and null is returned.
            default:
                //descriptionからも判定する
                String description = bookInfo.getDescription();
                if (description != null) {
                    if (description.toUpperCase().equals("AOZORA")) {
                        return Category.NOVEL;
                    }
                    if (description.toUpperCase().equals("MAGAZINE")) {
                        return Category.COMMIC;
                    }
                    //「らのべ」と「ラノベ」も小説として扱う
                    if (description.equals("らのべ") || description.equals("ラノベ")) {
                        return Category.NOVEL;
                    }
                }

                LogHelper.logWithValue("ContentsType not found =>", contentsType, "PUBLIS");
                return null;
        }
    }
}

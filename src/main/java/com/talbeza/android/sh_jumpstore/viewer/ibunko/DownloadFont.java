/*
 * Makes sure the two font files used by the viewer exist under the app's files/fonts directory.
 * installFonts copies one font from the app assets if it is missing, and if the other is missing
 * asks the user through a confirmation dialog, checks free space and starts a DownloadTask for a
 * zip archive. The task listener shows a progress dialog, checks the archive's size, extracts its
 * .otf entries as name plus ".enc", deletes the archive and reports one result code to the
 * caller's listener through finishDownload. A static flag shared by all instances keeps a second
 * install from starting while one is in progress.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;
import android.view.Window;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressDialog;
import com.talbeza.android.util.DownloadTask;
import com.google.api.client.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadFont {
    /**
     * The constructor turns any requested type into ALL; MINCHO and GOTHIC are still passed to
     * isFontInstalled to name the single font files.
     */
    public enum TYPE { MINCHO, GOTHIC, ALL };

    private final TYPE type;    //TYPE:MINCHO-明朝,GOTHIC-ゴシックのみダウンロード  ALL-全ダウンロード
    private final Activity activity;    //コンテキスト
    private final String downloadUrl;    //ダウンロードするフォントファイルのURL
    private final String downloadPath;    //ダウンロードしたフォントファイルの格納場所
    private DownloadTask downloadTask = null;    //ダウンロードタスク
    private AlertDialog confirmDialog = null;    //ダウンロード確認用ダイアログ
    private DownloadFont.OnDownloadListener listener = null;    //ダウンロード終了リスナ
    private CustomProgressDialog progressDialog = null;    //ダウンロード進捗表示用ダイアログ
    private final long expectedSize;    //ダウンロードするファイルの容量
    private final MGFileManager fileManager;
    /**
     * Static, so it blocks installFonts on every instance until finishDownload or one of the
     * dialog handlers resets it.
     */
    private static boolean downloading = false;
    /**
     * Set when the user cancels or closes the progress dialog; onResult then throws away a
     * completed archive instead of extracting it.
     */
    private boolean cancelled = false;

    private static String shinGoFontPath = Environment.getDataDirectory()
            .getAbsolutePath() + "/data/com.talbeza.android.sh_jumpstore/libOTFShinGo.otf";

    private static String minchoAssetPath = "font/libOTFRyumin.otf";
    private final static String fontsDirName = "fonts";

    /**
     * Creates the directory on first use, so callers can write into the returned path right away.
     */
    public static File getFontDir(final Context context) {
        File fontDir = new File(context.getApplicationContext().getFilesDir(), fontsDirName);
        if(!fontDir.exists())	fontDir.mkdirs();
        return fontDir;
    }

    public interface OnDownloadListener {
        void onResult(int result);
    }

    /**
     * The context must be an Activity, since the cast fails otherwise; the download URL, target
     * path and expected size are all fixed here from the effective type.
     */
    public DownloadFont(final Context context, TYPE type, BookInfoUtils.FileMode fileMode) {
        activity = (Activity)context;
        PBApplication application = (PBApplication) activity.getApplication();
        fileManager = application.getFileManager();

        // Any type other than ALL is logged and replaced by ALL, so the ALL branch of the switch
        // below sets the fields.
        if(type != TYPE.ALL) {
            this.type = TYPE.ALL;
            Log.w("PUBLIS", "DownloadFont:DownloadFont() does not support type(" + type +
                    "). It change to TYPE.ALL autimatically");
        } else {
            this.type = type;
        }

        switch (this.type) {
            case MINCHO:
                downloadUrl = "https://s3-ap-northeast-1.amazonaws.com/data.shsa/Fonts/access_epub_gothic_20121024.zip";
                downloadPath = getFontDir(activity).getAbsolutePath() + "/" + minchoAssetPath.substring(minchoAssetPath.lastIndexOf("/") + 1) + ".enc";
                expectedSize = 9446108L;
                break;
            case GOTHIC:
                downloadUrl = "https://s3-ap-northeast-1.amazonaws.com/data.shsa/Fonts/access_epub_gothic_20121024.zip";
                downloadPath = getFontDir(activity).getAbsolutePath() + "/" + getGothicFileName();
                expectedSize = 5093560L;
                break;
            case ALL:
            default:
                downloadUrl = "https://s3-ap-northeast-1.amazonaws.com/data.shsa/Fonts/access_epub_gothic_20121024.zip";
                downloadPath = getFontDir(activity).getAbsolutePath() + "/" + "access_epub_gothic_20121024.zip";
                expectedSize = 5095245L;
                break;
        }

        if(context instanceof Activity) {
        }
        return;
    }

    /**
     * Matches the name that isFontInstalled checks for the gothic font, and the name extraction
     * gives an archive entry called libOTFShinGo.otf.
     */
    public static final String getGothicFileName() {
        return "libOTFShinGo" + ".otf.enc";
    }

    /**
     * Same value as expectedSize for ALL, and it is used in the free-space estimate.
     */
    public final long getArchiveSize() {
        return 5095245L;
    }

    /**
     * ダウンロードタスクのイベント処理（進捗表示・解凍）
     */
    private final DownloadTask.OnDownloadListener taskListener
            = new DownloadTask.OnDownloadListener() {
        // Shows a cancelable horizontal progress dialog that stays indeterminate until the first
        // progress report arrives.
        @Override
        public void onStart() {
            progressDialog = new CustomProgressDialog(activity);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final String downloadingText = activity.getResources().getString(R.string.dnfontdialog_downloading);
            final String closeText = activity.getResources().getString(R.string.dnfontdialog_close);

            progressDialog.setMessage(downloadingText);
            progressDialog.setCancelable(true);    //キャンセル可能にする
            progressDialog.setMax(100);
            progressDialog.setProgress(0);

            // Canceling deletes the partial file and asks the task to stop; the task's own result
            // then still arrives through onCancel or onResult, which call finishDownload.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {    //キャンセル
                    cancelled = true;
                    MGFileManager.deleteRecursively(downloadPath);
                    downloadTask.cancel(false);
                    progressDialog = null;
                }
            });
            // Dialog.cancel() runs the cancel listener above as well, so closing also deletes the
            // file and stops the task.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, closeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //閉じる
                    cancelled = true;
                    if (progressDialog != null) {
                        progressDialog.cancel();
                        progressDialog = null;
                    }
                }
            });
            progressDialog.setStyle(ProgressDialog.STYLE_HORIZONTAL);
            MGDialogManager.attachBackKeyListener(progressDialog);
            progressDialog.setIndeterminate(true);
            progressDialog.show();    //ダイアログ表示
            MGDialogManager.fitWindowToScreenRatio(progressDialog.getContext(), progressDialog.getWindow());
        }

        // Deletes whatever the task wrote and reports CHALLENGE_CANCEL.
        @Override
        public void onCancel() {
            //管理側削除
            MGFileManager.deleteRecursively(downloadPath);
            finishDownload(CHALLENGE_CANCEL);
        }

        /**
         * ダウンロードしたフォントファイルをfiles/fontsディレクトリへ展開する
         */
        public final synchronized void extractFont(final int result) {
            byte[] buffer = new byte[1024];
            // Starts as the failure code -4, so any exception or a rejected entry path reports -4;
            // it takes the task's result only after the whole archive has been read.
            int finishResult = -4;
            try {
                FileInputStream fis = new FileInputStream(downloadPath);
                ZipInputStream zis = new ZipInputStream(fis);
                try {
                    ZipEntry ze;
                    while ((ze = zis.getNextEntry()) != null) {
                        String name=ze.getName();
                        String extension = null;
                        // Backslashes become slashes before the extension is taken, and only
                        // entries whose text after the last dot is exactly "otf" are written; all
                        // other entries are skipped.
                        if(name != null) {
                            //OTFファイル以外は無視
                            String path = name.replace('\\', '/');
                            int dot_index = path.lastIndexOf(".");
                            if(dot_index != -1) extension = path.substring(dot_index + 1, path.length());
                        }
                        if(extension != null && extension.compareTo("otf") == 0) {
                            String fileName = ze.getName();
                            File file = new File(getFontDir(activity), fileName + ".enc");
                            // An entry whose resolved path falls outside the fonts directory, such
                            // as one containing "../", throws and is caught below, so nothing more
                            // is extracted and -4 is reported.
                            if(!file.getCanonicalPath().startsWith(getFontDir(activity).getCanonicalPath())) {
                                throw new SecurityException();
                            }
                            // Any older copy is removed first, so the new file is written from an
                            // empty start.
                            if(file.exists()) file.delete();
                            FileOutputStream fos = new FileOutputStream(file);
                            try {
                                int len;
                                // Reading from the zip stream returns -1 at the end of the current
                                // entry, so each output file receives just that entry's bytes.
                                while ((len = zis.read(buffer)) != -1) {
                                    //展開したデータをファイルへ書き込む
                                    fos.write(buffer, 0, len);
                                }
                            } finally {
                                fos.close();
                            }
                        }
                    }
                } finally {
                    zis.close();
                }
                finishResult = result;
            } catch (FileNotFoundException e) {
                Log.e("PUBLIS", "DownloadFont:" + e.getStackTrace());
            } catch (IOException e) {
                Log.e("PUBLIS", "DownloadFont:" + e.getStackTrace());
            } catch (SecurityException e) {
                Log.e("PUBLIS", "DownloadFont:" + e.getStackTrace());
            }
            finishDownload(finishResult);
        }

        // Result 0 means the task finished the download; any other code is forwarded unchanged
        // after the file has been deleted.
        @Override
        public void onResult(int result) {
            if (result == 0) {
                //ファイルサイズの確認
                File zipFile = new File(downloadPath);
                // The size must match exactly, which is 5095245 bytes for ALL, so a truncated or
                // altered archive is deleted and reported as -4.
                if (zipFile.length() != expectedSize) {    //ダウンロードしたフォントファイルのサイズが予想通りのものでなかった場合
                    //管理側削除
                    MGFileManager.deleteRecursively(downloadPath);
                    finishDownload(-4);
                    return;    //処理終了
                }
                //キャンセル中ならキャンセルして終わり
                if(cancelled == true) {
                    //管理側削除
                    MGFileManager.deleteRecursively(downloadPath);
                    finishDownload(CHALLENGE_CANCEL);
                    return;
                }

                //フォントファイルのzip型ファイルが存在したら解凍する
                if (new File(downloadPath).exists()) {    //Zipファイルが存在したら解凍
                    // The archive is deleted even when extraction fails, because only the .enc
                    // files it produced are kept.
                    try {
                        extractFont(result);
                    } finally {
                        //管理対象外削除
                        MGFileManager.deleteRecursively(downloadPath);
                    }
                }
            } else {
                //管理側削除
                MGFileManager.deleteRecursively(downloadPath);
                finishDownload(result);
            }    //end if result == 0;
        }

        // Calls the listener and then clears it, so each install reports one result; it also
        // closes the progress dialog and clears the static flag so another install can start.
        public final void finishDownload(int result) {

            listener.onResult(result);
            listener = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            downloadTask = null;
            downloading = false;
        }

        @Override
        public void onProgress(int progress) {
            if (progressDialog != null) {
                if (progressDialog.isIndeterminate())    //不定進捗表示を解除
                    progressDialog.setIndeterminate(false);

                // Progress only moves forward: after 40, a report of 35 leaves the bar at 40.
                if (progressDialog.getProgress() < progress)    //逆戻りしないようにする
                    progressDialog.setProgress(progress);
            }
        }
    };

    /**
     * With ALL, both MINCHO and GOTHIC must pass isFontInstalled; ALL itself is skipped because
     * isFontInstalled returns false for it.
     */
    public boolean areFontsInstalled() {
        //既にダウンロード済みかチェックする
        if (type == TYPE.ALL) {
            //全フォントダウンロードがファイルに存在するかチェック
            for (TYPE t : TYPE.values()) {
                if (t != TYPE.ALL && !isFontInstalled(t)) return false;
            }
            return true;
        } else {
            //指定されたタイプのダウンロードファイルだけチェック
            return isFontInstalled(type);
        }
    }

    /**
     * A font counts as installed only if its .enc file exists with exactly the expected byte
     * count; a partly written file fails this check.
     */
    public final boolean isFontInstalled(TYPE type) {
        //指定フォントのファイルが存在し、サイズが一致するか確認する
        String fileName;
        long filesize;
        if(type == TYPE.MINCHO) {
            fileName = "libOTFRyumin.otf.enc";
            filesize = 9446108L;
        } else if(type == TYPE.GOTHIC) {
            fileName = "libOTFShinGo.otf.enc";
            filesize = 5093560L;
        } else {
            Log.e("PUBLIS", "DownloadFont:[error] Unknown font file");
            return false;
        }

        File file = new File(getFontDir(activity), fileName);
        if(!file.exists() || filesize != file.length()) {    //ファイルが無いかサイズが違えば未インストール
            Log.e("PUBLIS", "DownloadFont:[error] Nothing file");
            return false;
        }
        return true;
    }

    /**
     * For ALL this needs 5095245 + 9446108 + 5093560 + 1048576 = 20683489 bytes free, enough for
     * the archive, both fonts and a 1 MB margin.
     */
    private static boolean hasEnoughSpace(DownloadFont instance) {
        long length = 0;
        if (instance.type == TYPE.ALL) {
            //アーカイブ・明朝・ゴシックの各サイズに1MBの余裕を加える
            length = instance.getArchiveSize() + 9446108L + 5093560L + 1024 * 1024;
        } else {
            length = instance.expectedSize;
        }
        return MGFileManager.hasFreeSpace(length);
    }

    /**
     * フォントファイルをダウンロードする
     */
    public void installFonts(DownloadFont.OnDownloadListener listener) {
        // Does nothing while any instance is downloading or when there is no activity.
        if (activity != null && !downloading) {
            //Assetsからミンチォフォントのコピー
            boolean isMincho = isFontInstalled(DownloadFont.TYPE.MINCHO);
            // The asset copy runs before the download and needs no dialog; if it fails, the error
            // is only printed and the gothic check still runs.
            if(!isMincho) {
                File file = new File(getFontDir(activity), "libOTFRyumin.otf.enc");
                if(file.exists()) file.delete();
                FileOutputStream fos = null;
                try {
                    final InputStream is = activity.getAssets().open(minchoAssetPath);
                    fos = new FileOutputStream(file);
                    try {
                        IOUtils.copy(is, fos, true);
                    } finally {
                        fos.close();
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            boolean isGothic = isFontInstalled(DownloadFont.TYPE.GOTHIC);

            // When the gothic font is already present, the method returns without calling the
            // listener.
            if(isGothic) return;
            // The flag is set before the dialog is shown, so the dialog's handlers and
            // finishDownload are responsible for clearing it.
            downloading = true;
            cancelled = false;
            this.listener = listener;
            // ダウンロード前の確認ダイアログ
            String installText = activity.getResources().getString(R.string.dnfontdialog_install);
            String cancelText = activity.getResources().getString(R.string.dnfontdialog_cancel);
            // The positive button carries the cancel label and reports CHALLENGE_CANCEL, while the
            // negative button carries the install label and starts the download.
            confirmDialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.dnfontdialog_text)
                    .setPositiveButton(cancelText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
// キャンセルボタンがタップされた
                            DownloadFont.this.listener.onResult(CHALLENGE_CANCEL);
                            confirmDialog = null;
                            downloading = false;
                        }
                    })
                    .setNegativeButton(installText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
// インストールボタンがタップされた
                            if(!hasEnoughSpace(DownloadFont.this)) {    //容量オーバー対応（チャレンジ失敗を返す）
                                // When space is short, CHALLENGE_ERROR is reported before the
                                // alert appears and no task is created.
                                DownloadFont.this.listener.onResult(CHALLENGE_ERROR);
                                downloading = false;
                                //アラートダイアログ
                                MGDialogManager.showSingleButtonDialog(
                                        activity, null,
                                        activity.getString(R.string.contents_downloading_error_when_internaldiskfull),
                                        activity.getString(R.string.reader_ok),
                                        null);
                            } else {
                                // The task writes the archive to downloadPath and reports back
                                // through taskListener.
                                downloadTask = new DownloadTask(fileManager, taskListener);
                                downloadTask.execute(downloadUrl, downloadPath);    //ダウンロード開始
                            }
                            confirmDialog = null;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing with Back only clears the flag; no result reaches the
                            // listener on this path.
                            downloading = false;
                        }
                    })
                    .create();

            MGDialogManager.attachBackKeyListener(confirmDialog);
            MGDialogManager.registerDialogContext(confirmDialog, activity);
            confirmDialog.show();
            MGDialogManager.fitWindowToScreenRatio(confirmDialog.getContext(), confirmDialog.getWindow());
        }
    }

    /**
     * Result codes reported to OnDownloadListener alongside the task's own codes and -4, which
     * covers size, extraction and path failures.
     */
    private static final int CHALLENGE_CANCEL = 1;
    private static final int CHALLENGE_ERROR = -101;
}

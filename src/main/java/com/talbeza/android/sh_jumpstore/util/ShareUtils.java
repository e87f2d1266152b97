/*
 * Sends a content's share text to Facebook, LINE or Twitter, starting the app directly when
 * ExternalAppUtils finds a matching activity in that app's package. When it finds none, the
 * Facebook and Twitter paths open the service's web share page in a browser instead. The LINE path
 * offers a dialog that can open an install page. The Twitter path can also attach a bitmap, which
 * it first writes as a PNG to the external cache and exposes through a FileProvider URI.
 * notifyShareDone is called at the end of every path except the LINE dialog, and it currently does
 * nothing.
 */
package com.talbeza.android.sh_jumpstore.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import androidx.core.content.FileProvider;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.external_app.ExternalAppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * シェア処理に関する共通メソッドがある
 */
public class ShareUtils {

    /**
     * コンテンツ情報をFacebookでシェアする
     * @param shareComment コンテンツタイトル＋URL等の文字列
     */
    public static void shareViaFacebook(Context context, String shareComment) {
        // The context must be an Activity; any other Context fails this cast.
        Activity activity = (Activity) context;
        //Facebookアプリのシェア画面起動
        boolean isSucceeded = false;

        final String facebookPackage = "com.facebook.katana";
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareComment);
        sendIntent.setType("text/plain");
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager pm = activity.getPackageManager();
        // The app is started only when an activity in that exact package accepts this plain-text
        // send intent.
        if (ExternalAppUtils.resolveActivityInPackage(pm, sendIntent, facebookPackage, PackageManager.MATCH_DEFAULT_ONLY)) {
            activity.startActivity(sendIntent);
            isSucceeded = true;
        }

        //シェア先アプリを起動できない場合、Webブラウザを表示する
        if (!isSucceeded) {
            String facebookShareUrl = "https://www.facebook.com/sharer.php?u=";
            // The whole comment is URL-encoded and passed as the u parameter of the web share
            // page.
            Uri u = Uri.parse(facebookShareUrl + Uri.encode(shareComment));
            activity.startActivity(new Intent(Intent.ACTION_VIEW, u));
        }

        // Reported as OK whichever path ran.
        notifyShareDone(Activity.RESULT_OK);
    }

    /**
     * コンテンツ情報をLineでシェアする
     * @param shareComment コンテンツタイトル＋URL等の文字列
     */
    public static void shareViaLine(final Context context, String shareComment) {
        boolean isSucceeded = false;

        final String linePackage = "jp.naver.line.android";
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareComment);
        sendIntent.setType("text/plain");
        // NEW_TASK is needed here because startActivity is called on a Context that need not be an
        // Activity.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager pm = context.getPackageManager();
        if (ExternalAppUtils.resolveActivityInPackage(pm, sendIntent, linePackage, PackageManager.MATCH_DEFAULT_ONLY)) {
            context.startActivity(sendIntent);
            isSucceeded = true;
        }
        // Lineアプリを起動できない場合、確認ダイアログを表示する
        if (!isSucceeded) {
            // 確認ダイアログ表示
            new Handler().post(
                new Runnable() {
		            @Override
		            public void run() {
		                // Runs later on the Looper that new Handler() takes from the calling
		                // thread, so shareViaLine must be called on a thread that has one, such as
		                // the main thread.
		                MGDialogManager.showTwinButtonDialogWithOptions(
		                        context,
		                        context.getString(R.string.line_not_installed_dialog_title_text),
		                        context.getString(R.string.line_not_installed_dialog_positive_button),
		                        context.getString(R.string.line_not_installed_dialog_negative_button),
		                        true, true, new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
		                            @Override
		                            public void onResult(boolean aTappedOk) {
		                                // Only the positive button opens the install page, whose
		                                // address comes from a string resource.
		                                if (!aTappedOk) {
		                                    return;
		                                }
		                                // LINEストアURLを開く
		                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.line_install_intent_url)));
		                                context.startActivity(intent);
		                            }

		                            @Override
		                            public void onCancel() {
		                                // Cancelling counts as the negative button, so it does
		                                // nothing.
		                                onResult(false);
		                            }
		            });
		            }
		        });
        } else {
            // Completion is reported only when the app was started; the dialog path reports
            // nothing.
            notifyShareDone(Activity.RESULT_OK);
        }
    }

    /**
     * コンテンツ情報をTwitterでシェアする
     * @param shareComment コンテンツタイトル＋URL等の文字列
     * @param shareImg シェアするImage
     */
    public static void shareImageToTwitter(Context context, String shareComment, Bitmap shareImg) {
        //Twitterアプリのシェア画面起動
        boolean isSucceeded = false;

        //画像を保存する
        Uri uri = null;
        // Without a bitmap the share carries text only.
        if (shareImg != null) {
            // A random UUID prefix gives each saved image a new file name.
            String fileName = UUID.randomUUID() + "share_image.png";
            File externalCacheDir = context.getExternalCacheDir();
            File share_image_dir = new File(externalCacheDir, "share_image");
            // An existing share_image directory is renamed and then deleted, so the directory
            // holds only the image written now.
            if (share_image_dir.exists()) {
                File tempTmpDir = new File(externalCacheDir, "share_image_tmp");
                share_image_dir.renameTo(tempTmpDir);
                MGFileManager.deleteRecursively(tempTmpDir.getAbsolutePath());
            }
            MGFileManager.makeDirectories(share_image_dir.getAbsolutePath());
            File share_image = new File(share_image_dir, fileName);
            try {
                FileOutputStream out = new FileOutputStream(share_image.getAbsolutePath());
                // The quality value 100 has no effect for PNG, which is lossless.
                shareImg.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The authority is the package name plus ".fileprovider", which must match a provider
            // declared for this app.
            uri = FileProvider.getUriForFile(context,context.getPackageName() + ".fileprovider", share_image);
        }

        final String twitterPackage = "com.twitter.android";
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareComment);
        // With an image, the intent type becomes image/png and the file URI goes in EXTRA_STREAM
        // alongside the text.
        if (uri != null) {
            sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            sendIntent.setType("image/png");
        } else {
            sendIntent.setType("text/plain");
        }
        // The read-permission flag lets the receiving app open the content URI.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager pm = context.getPackageManager();
        if (ExternalAppUtils.resolveActivityInPackage(pm, sendIntent, twitterPackage, PackageManager.MATCH_DEFAULT_ONLY)) {
            context.startActivity(sendIntent);
            isSucceeded = true;
        }

        //シェア先アプリを起動できない場合、Webブラウザを表示する
        if (!isSucceeded) {
            String twitterShareUrl = "https://twitter.com/intent/tweet?text=";
            // The web fallback carries only the text, not the saved image.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(twitterShareUrl + Uri.encode(shareComment))));
        }

        notifyShareDone(Activity.RESULT_OK);
    }

    /*
     * シェア完了の通知（現在は何もしない）
     */
    public static void notifyShareDone(int aResult) {
    }

}

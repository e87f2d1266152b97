/*
 * Downloads one URL into a directory on its own thread and reports the outcome to a Handler: what
 * 1 carries the saved file's absolute path, and what 3 carries an error text. run takes the file
 * name from the URL's last path segment, saves the body only on HTTP 200, and deletes the file it
 * began writing if anything fails afterwards.
 */
package com.talbeza.android.sh_jumpstore.browsefile;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 指定URLのファイルを指定フォルダにダウンロードするスレッド。
 * 結果はHandlerに送る (1: 完了、objは保存したファイルのパス / 3: エラー、objはエラーメッセージ)。
 */
public class UrlDownloader extends Thread {
    public final String url;
    public final String downloadDir;
    public final Handler handler;

    public UrlDownloader(String url, String downloadDir, Handler handler) {
        this.url = url;
        this.downloadDir = downloadDir;
        this.handler = handler;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        File file = null;
        try {
            String name = Uri.parse(url).getLastPathSegment();
            if (name != null) {
                name = new File(name).getName();
            }
            // An empty name, "." or ".." would name the directory itself or its parent, so these
            // cases, like a null name, are saved as "download".
            if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) {
                name = "download";
            }
            File target = new File(downloadDir, name);
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            // Any other status, e.g. 404, is reported as the text "HTTP 404", and no file is
            // created.
            if (code != HttpURLConnection.HTTP_OK) {
                send(3, "HTTP " + code);
                return;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            // file is set only once the output stream is open, so the catch block deletes only a
            // file this run created or truncated.
            file = target;
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            send(1, file.getAbsolutePath());
        } catch (IOException | RuntimeException e) {
            if (file != null) {
                file.delete();
            }
            send(3, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Message.obtain reuses a pooled message, and the handler delivers it on its own thread, so
     * the receiver gets what and obj there and not on this thread.
     */
    public final void send(int what, String obj) {
        handler.sendMessage(Message.obtain(handler, what, obj));
    }
}

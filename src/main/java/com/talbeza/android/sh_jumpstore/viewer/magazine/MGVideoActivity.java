/*
 * Plays a video named in the launching intent, with an optional subtitle file, and closes itself
 * when playback ends or the activity is paused. onCreate picks the path from the intent's file
 * name: names containing "://" are streamed as a URI, encrypted files are decrypted on an
 * AsyncTask before being handed to the VideoView, and other files are played directly. Once the
 * player is prepared, message 1 on messageHandler starts playback after 200 ms and starts the
 * subtitle controller, which then re-posts message 2 to itself to change the subtitle text at each
 * cue boundary. finishPlayback and the content-deleted listener both go through stopAndFinish,
 * which stops playback, halts subtitle updates and passes both file names to
 * MGViewerUtil.deleteDecryptedFile before setting the result.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.util.WindowUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Fields are public and shared between onCreate, the decryption task, the handler and the inner
 * subtitle controller, which reads this activity's videoView, subtitleView and messageHandler
 * directly.
 */
public class MGVideoActivity extends CustomActivity{
    /** 字幕表示時の背景色 */
    public static final int SUBTITLE_BACKGROUND = Color.argb(0xA0, 0, 0, 0);

    /** 字幕非表示時の背景色 */
    public static final int TRANSPARENT_BACKGROUND = Color.argb(0x00, 0, 0, 0);

    /** 再生開始(1)と字幕更新(2)のメッセージを処理します */
    public final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is posted 200 ms after preparation, from onPrepared or after decryption;
            // message 2 is posted only by updateSubtitle to itself.
            switch (msg.what) {
                case 1:
                    if (subtitleTask != null)
                    {
                        // 復号化処理中の場合, 再生開始は処理完了後に行う
                        return;
                    }

                     // Hides the loading indicator and starts the video, then shows the first
                     // subtitle only if at least one cue was parsed.
                     progressBar.fadeOut();
                     videoView.start();

                     subtitleController.refreshIfLoaded();
                     break;

                case 2:
                    subtitleController.updateSubtitle();
                    break;

                default:
                    break;
            }
        }
    };

    /** 動画表示用のViewです */
    public VideoView              videoView;

    /** ProgressBar用のLayout */
    public CustomProgressBarLayout progressBar;
    /** 字幕管理用のクラスです */
    public MGVideoSubtitleController subtitleController;
    /** 字幕用のView */
    public TextView subtitleView;

    /** ファイルを読み込む為に必要になります(コンテンツの暗号化など) */
    public MGFileManager fileManager;

    /**
     * 暗号化されているファイルの復号化に使用
     */
    public MGContentsManager      contentsManager;
    /** 復号化に使用する値 */
    public String                 contentKey;
    /** 復号化に使用する値 */
    public String                 contentIv;
    /** コンテンツの削除を監視します */
    public ContentCheckUtil.ContentCheckUtilForViewer       contentChecker;

    /** 再生している動画ファイル名です */
    public String                 contentFileName;
    /** 動画字幕ファイル名 */
    public String                 subtitleFileName;

    /** 動画・字幕の復号化処理を非同期で行います */
    public AsyncTask<Void, Void, Integer> subtitleTask = null;

    /**
     * Order matters: contentChecker must exist before any decryption because it is passed to
     * decryptFile, and videoView and subtitleController must be assigned before any path can reach
     * stopAndFinish, which dereferences both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);

        PBApplication app = (PBApplication) getApplication();
        fileManager = app.getFileManager();
        contentsManager = app.getPurchaseContentsManager();
        contentKey = app.getContentKey();
        contentIv = app.getContentIv();
        // Without contents info there is no contentId for the checker, so the activity closes with
        // finish() directly, skipping stopAndFinish and setResult.
        if (contentsManager.getContentsInfo() == null)
        {
            //コンテンツ情報が取得できない場合は処理をしない
            finish();
            return;
        }

        // ContentCheckUtilクラスのインスタンス化
        contentChecker = new ContentCheckUtil.ContentCheckUtilForViewer(this,
                fileManager, contentsManager, contentsManager.getContentsInfo().contentId);
        // リスナーの設定
        contentChecker.setListener(new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {
            @Override
            public void onContentDeleted() {
                // Result code 3 tells the caller the content was deleted, as documented on
                // stopAndFinish.
                stopAndFinish(3);
            }
        });

        WindowUtil.setFullScreen(this.getWindow(), true);

        // Viewの設定
        videoView = (VideoView) this.findViewById(R.id.VideoView01);

        // コントローラーの設定
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);

        progressBar = (CustomProgressBarLayout) this.findViewById(R.id.ProgressBar01);

        // 字幕View
        subtitleView = (TextView) this.findViewById(R.id.video_sub);

        // 字幕処理の設定
        subtitleController = new MGVideoSubtitleController();

        // Removing pending message 1 before re-posting leaves a single delayed start even if
        // preparation is reported more than once.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                messageHandler.removeMessages(1);
                messageHandler.sendEmptyMessageDelayed(1, 200);
            }
        });

        // Playmode 1, the default, closes at completion and 2 loops from the start; any other
        // value leaves the player stopped at the end with the activity still open.
        final int playMode = getIntent().getIntExtra("playmode", 1);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // A position of -1 at completion closes the activity regardless of playmode.
                if (mp.getCurrentPosition() == -1)
                {
                    finishPlayback();
                }

                if (1 == playMode)
                {
                    finishPlayback();
                }
                else if (2 == playMode)
                {
                    // 繰り返し再生
                    mp.seekTo(0);
                    mp.start();
                }
            }
        });

        videoView.setKeepScreenOn(true);

        subtitleFileName = getIntent().getStringExtra("subtitle_fname");

        //ファイル名チェックを行います(基本これは入っていないと正常に処理が始まりません)
        contentFileName = getIntent().getStringExtra("fname");
        // Without an fname extra nothing can be played, so the else branch closes at once.
        if (contentFileName != null)
        {
            // A name with a scheme separator is streamed as a URI and never checked for
            // encryption.
            if (contentFileName.indexOf("://") != -1)
            {
                videoView.setVideoURI(Uri.parse(contentFileName));
            }
            else
            {
                // 暗号化データは拡張子を判定して復号化する
                if (MGViewerUtil.isEncryptedFile(contentFileName, fileManager))
                {
                    // Cuts everything after the last dot but keeps the dot, so "a.b" becomes "a.";
                    // with no dot at all, lastIndexOf gives -1 and the name becomes empty. This
                    // shortened name is the one decrypted, played and later passed for deletion.
                    contentFileName = contentFileName.substring(0, contentFileName.lastIndexOf(".") + 1);
                    // Decryption runs off the UI thread; while subtitleTask is non-null the
                    // handler ignores message 1, so playback cannot start before the files are
                    // ready.
                    subtitleTask = new AsyncTask<Void, Void, Integer>(){
                        @Override
                        public Integer doInBackground(Void... v) {
                            // The subtitle's decrypt result is not checked; only the video's
                            // result decides the outcome.
                            if (subtitleFileName != null)
                            {
                                // 字幕ファイルを復号化
                                MGViewerUtil.decryptFile(subtitleFileName, fileManager, contentsManager, contentChecker, contentKey, contentIv);
                            }

                            // 動画ファイルを復号化
                            return MGViewerUtil.decryptFile(contentFileName, fileManager, contentsManager, contentChecker, contentKey, contentIv);
                        }

                        // Reached after onPause cancels a running decryption; playback never
                        // starts and the activity closes with RESULT_OK.
                        @Override
                        public void onCancelled()
                        {
                            subtitleTask = null;
                            finishPlayback();
                        }

                        @Override
                        public void onPostExecute(Integer result)
                        {
                            // On success the subtitle is parsed before setVideoPath, so its cues
                            // are in place by the time preparation posts message 1.
                            if (result.intValue() == MGViewerUtil.RESULT_SUCCESS && !isCancelled())
                            {
                                if (subtitleFileName != null) {
                                    subtitleController.loadSubtitleFile(subtitleFileName);
                                }

                                videoView.setVideoPath(contentFileName);

                                // subtitleTask must be cleared before posting message 1, otherwise
                                // the handler would drop the start message.
                                subtitleTask = null;
                                messageHandler.removeMessages(1);
                                messageHandler.sendEmptyMessageDelayed(1, 200);
                                return;
                            }
                            else if (result.intValue() == MGViewerUtil.RESULT_CONTENT_DELETED)
                            {
                                // Returns without clearing subtitleTask or closing, so any later
                                // message 1 keeps being ignored.
                                return; // コンテンツ削除されているので処理はしない
                            }

                            // Any other failure closes the activity.
                            subtitleTask = null;
                            finishPlayback();
                        }
                    };

                    // Returning here skips the synchronous subtitle block below, which is only for
                    // unencrypted or streamed video because the task already handled the subtitle.
                    subtitleTask.execute((Void) null);
                    return;
                }

                // 通常動画コンテンツとして動画を再生する
                videoView.setVideoPath(contentFileName);
            }

            // For unencrypted or streamed video, an encrypted subtitle is decrypted synchronously
            // on the UI thread before parsing.
            if (subtitleFileName != null)
            {
                // 字幕再生
                int result = MGViewerUtil.RESULT_SUCCESS;
                if (MGViewerUtil.isEncryptedFile(subtitleFileName, fileManager))
                {
                    result = MGViewerUtil.decryptFile(subtitleFileName, fileManager, contentsManager, contentChecker, contentKey, contentIv);
                }
                if (result == MGViewerUtil.RESULT_SUCCESS)
                {
                    subtitleController.loadSubtitleFile(subtitleFileName);
                }
                // A deleted-content result neither loads subtitles nor closes here, so the video
                // still plays without them.
                if (result != MGViewerUtil.RESULT_SUCCESS && result != MGViewerUtil.RESULT_CONTENT_DELETED)
                {
                    // エラーの場合は表画面に戻る
                    finishPlayback();
                    return;
                }
            }
        }
        else
        {
            finishPlayback();
        }
    }

    /**
     * Leaving the foreground ends playback: a running decryption is cancelled and its onCancelled
     * closes the activity, otherwise finishPlayback closes it right away. The other-app-changed
     * broadcast is sent on both paths.
     */
    @Override
    public void onPause() {
        super.onPause();

        boolean isPlaying = false;
        // A task that is still pending or already finished is not cancelled and falls through to
        // finishPlayback.
        if (subtitleTask != null && subtitleTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            // 非同期で復号処理を行っている場合はタスクを終了させる
            subtitleTask.cancel(false);
            isPlaying = true;
        }

        if (isPlaying)
        {
            ViewerUtil.sendOtherAppChangedBroadcast(this);
        }
        else
        {
            finishPlayback();
            ViewerUtil.sendOtherAppChangedBroadcast(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ViewerUtil.sendRestartRenderingBroadcast(this);
    }

    /** 再生を終了して画面を閉じます */
    public void finishPlayback()
    {
        stopAndFinish(RESULT_OK);
    }

    /**
     * Stop the video and finish the activity with the specified result.
     *
     * @param result RESULT_OK, or 3 when the content has been deleted.
     */
    public final void stopAndFinish(int result)
    {
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }

        // 字幕を破棄
        subtitleController.stopAndHide();

        // For encrypted content contentFileName already holds the shortened name set in onCreate;
        // both names are passed whether or not decryption actually happened.
        if (contentFileName != null)
        {
            MGViewerUtil.deleteDecryptedFile(contentFileName, fileManager);
        }
        if (subtitleFileName != null)
        {
            MGViewerUtil.deleteDecryptedFile(subtitleFileName, fileManager);
        }
        setResult(result);
        finish();
    }

    /**
     * 字幕管理
     *
     */
    class MGVideoSubtitleController {
        /** 字幕更新メッセージのwhat */
        private static final int SUBTITLE_UPDATE_MESSAGE = 2;

        /** 現在の字幕の位置 */
        public int        currentIndex = 0;

        /** 開始時間順の字幕一覧 */
        public final ArrayList<SubtitleItem> subtitles = new ArrayList<SubtitleItem>();

        /** 前回更新時の再生位置 */
        public int lastPosition = 0;

        public MGVideoSubtitleController() {}

        /**
         *
         * 時間のフォーマット
         * @param timestamp 時:分:秒,ミリ秒 形式の文字列
         * @return ミリ秒
         */
        public final int parseTimestamp(String timestamp)
        {
            // 00:00:10,100 から 10100 を返す
            String[] timeStrings = timestamp.split(":|,");
            // Splits on ':' or ',' into hours, minutes, seconds and milliseconds; "01:02:03,004"
            // gives 3600000 + 120000 + 3000 + 4 = 3723004. Fewer than four parts or a non-numeric
            // part throws, for example a dot before the milliseconds, and loadSubtitleFile catches
            // that to stop reading.
            int time = 0;
            time += Integer.parseInt(timeStrings[0]) * 60 * 60 * 1000;
            time += Integer.parseInt(timeStrings[1])     * 60     * 1000;
            time += Integer.parseInt(timeStrings[2])              * 1000;
            time += Integer.parseInt(timeStrings[3]);
            return time;
        }

        /**
         * 字幕ファイルの読み込み
         * @param subtitleFileName 字幕ファイル名
         */
        public void loadSubtitleFile(String subtitleFileName)
        {
            // Reads SRT-style blocks: a counter line, a time line, then text lines up to a blank
            // line or end of file. The counter line is read but never used.
            try {
                FileReader fr = new FileReader(subtitleFileName);
                BufferedReader br = new BufferedReader(fr);
                String[] lines = new String[3];
                try {
                    for (;;)
                    {
                        int	i = 0;
                        // Reads exactly three lines per block; i stays below 3 only when the file
                        // runs out partway through.
                        for (i = 0; i < lines.length; i++)
                        {
                            lines[i] = br.readLine();
                            if (lines[i] == null)
                            {
                                break;
                            }
                        }

                        // A trailing partial block, or end of file right after a blank separator,
                        // ends reading and keeps the cues already collected.
                        if (i < lines.length)
                        {
                            // 不正なファイル
                            break;
                        }

                        String text = lines[2];
                        String line = br.readLine();
                        // Extra text lines are joined with newlines; the loop also consumes the
                        // blank separator, so the next pass starts at the following counter line.
                        for (; line != null && line.length() > 0; line = br.readLine())
                        {
                            text += "\n" + line;
                        }

                        try {
                            // The time line is split on "-->" or "->", so both arrow forms give
                            // clean start and stop parts.
                            String[] timeStrings = lines[1].split("-?->");

                            // Times are in milliseconds, so "00:00:01,000 --> 00:00:02,500" gives
                            // start 1000 and stop 2500.
                            int start = parseTimestamp(timeStrings[0].trim());
                            int stop = parseTimestamp(timeStrings[1].trim());

                            subtitles.add(new SubtitleItem(start, stop, text));
                        } catch (Exception e){
                            e.printStackTrace();
                            break; // 不正なファイル
                        }

                        // line is null only when the text ran to end of file with no blank line
                        // after it; that block was still added before stopping.
                        if (line == null)
                        {
                            // ファイルの終わりに達した
                            break;
                        }
                    }

                    fr.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // 取得したデータをソート
            Collections.sort(subtitles, new Comparator<SubtitleItem>() {
                /**
                 * {@inheritDoc}
                 */
                public int compare(SubtitleItem a, SubtitleItem b) {
                    // Orders by start only; Collections.sort is stable, so cues with the same
                    // start keep their file order. updateSubtitle relies on this ascending order
                    // to walk forward from currentIndex.
                    int result;
                    if (a.start == b.start)
                    {
                        result = 0;
                    }
                    else
                    {
                        result = (a.start < b.start) ? -1 : 1;
                    }
                    return result;
                }
            });
        }

        /** 再生位置に合わせて字幕を更新し, 次の更新を予約します */
        public void updateSubtitle()
        {
            // ビデオウィンドウの再生時間を取得
            int position = videoView.getCurrentPosition();
            if (position < lastPosition)
            {
                // シーク等で戻った場合は先頭から検索し直す
                currentIndex = 0;
            }

            // 次の時間を計算
            SubtitleItem item = subtitles.get(currentIndex);
            // Needs at least one cue, since get throws on an empty list; refreshIfLoaded checks
            // this before the first call. nextTime is the delay until the next change. With cues A
            // 1000-3000 and B 5000-7000 at position 2000, B starts in 3000 but A is still on, so
            // nextTime becomes 3000 - 2000 = 1000 and A is shown. At 4000 the loop gives 1000
            // until B, and since A has ended the text is cleared.
            int nextTime = item.start - position;
            boolean eraseMessage = false;
            // Advances currentIndex while the following cue has also started; the index never
            // passes the last cue.
            while (nextTime < 0 && currentIndex < subtitles.size() - 1)
            {
                SubtitleItem nextItem = subtitles.get(currentIndex + 1);
                nextTime = nextItem.start - position;
                if (nextTime > 0 && position < item.stop)
                {
                    // 開始時間前の場合は終了時間に戻して再度判定
                    nextTime = item.stop - position;
                }
                if (nextTime >= 0)
                {
                    // 次のセットアイテムに移動
                    break;
                }
                currentIndex++;
                item = nextItem;
            }
            // A still negative delay means the last cue has already begun: it stays shown until
            // its stop, and is cleared after that.
            if (nextTime < 0)
            {
                if (position < item.stop)
                {
                    // 現在のセットアイテムの表示
                    nextTime = item.stop - position;
                }
                else
                {
                    // 次以降に表示するものがない場合は字幕を消す
                    eraseMessage = true;
                }
            }
            else if (position < item.start || position > item.stop)
            {
                // 表示時間外なので消す
                eraseMessage = true;
            }

            // Kept so the next call can detect a backward seek.
            lastPosition = position;

            // 字幕の表示・非表示を切り替える
            if (eraseMessage)
            {
                subtitleView.setText("");
                subtitleView.setBackgroundColor(TRANSPARENT_BACKGROUND);
            }
            else
            {
                subtitleView.setText(item.text);
                subtitleView.setBackgroundColor(SUBTITLE_BACKGROUND);
            }

            // Polling every second while paused or past the last cue keeps the chain alive, so
            // subtitles pick up again after play or a seek.
            if (nextTime < 0 || !videoView.isPlaying())
            {
                // 再生が終了している場合は再度メッセージを送って待機する
                nextTime = 1000; // とりあえず1秒後
            }

            // Every call posts this message, so the chain runs until stopAndHide removes message
            // 2.
            messageHandler.sendEmptyMessageDelayed(SUBTITLE_UPDATE_MESSAGE, nextTime);
        }

        //字幕が読み込まれている場合のみ更新する
        public void refreshIfLoaded()
        {
            // Runs on each start message; with no cues nothing is posted, so message 2 never
            // begins.
            if (subtitles.size() > 0)
            {
                updateSubtitle();
            }
        }

        /** 字幕の更新を止めて非表示にします */
        public void stopAndHide() {
            //Handerを破棄
            messageHandler.removeMessages(SUBTITLE_UPDATE_MESSAGE);

            //Hide
            subtitleView.setVisibility(View.INVISIBLE);
        }

        /** 字幕1件分のデータ */
        class SubtitleItem
        {
            /** 開始時間(ミリ秒) */
            public int    start;
            /** 終了時間(ミリ秒) */
            public int    stop;
            /** 表示文字列 */
            public String text;

            /**
             * Constructor
             * @param start 開始時間(ミリ秒)
             * @param stop 終了時間(ミリ秒)
             * @param text 表示文字列
             */
            public SubtitleItem(int start, int stop, String text)
            {
                this.start = start;
                this.stop = stop;
                this.text = text;
            }
        }
     }
}

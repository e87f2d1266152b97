/*
 * Drives a custom playback bar for a VideoView: a play/pause button, a seek bar whose progress is
 * in playback milliseconds, and a time label. PlayStateHandler handles message 1 by calling
 * updatePlayState, which refreshes the icon, progress and label and posts message 1 again a second
 * later. When the controls are neither shown nor forced visible, the handler skips that call, so
 * no new message is queued and the chain stops until something posts message 1 again, such as
 * releasing the seek bar. The nested static listeners reach the fields through the static
 * accessors, and the close button ends playback through the owning MGVideoActivity.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * ビデオコントローラークラスです
 *
 */
public class MGVideoControlView implements SeekBar.OnSeekBarChangeListener {
    /** 親Activityクラスへの参照です */
    public MGVideoActivity activity;

    /** 再生ボタン */
    public ImageButton playButton;
    /** 再生ゲージ */
    public SeekBar seekBar;
    /** 再生時間の表示部分 */
    public TextView timeLabel;
    /** コントローラ(全体のView) */
    public View controlsView;
    /** ビデオ表示部分 */
    public VideoView videoView;

    /** コントローラ表示を強制的にするフラグです */
    public boolean forceVisible;

    /** 再生状態の監視を行います */
    public Handler handler = new PlayStateHandler(this);

    /**
     * These static accessors let the nested listener and handler classes reach the fields.
     */
    public static VideoView getVideoView(MGVideoControlView view) {
        return view.videoView;
    }

    public static ImageButton getPlayButton(MGVideoControlView view) {
        return view.playButton;
    }

    public static MGVideoActivity getActivity(MGVideoControlView view) {
        return view.activity;
    }

    /**
     * 再生位置用シークバーの変更時に再生時間の表示を更新します
     * @param seekbar 対象のシークバー
     * @param progress 進捗
     * @param fromUser ユーザー操作による変更かどうか
     */
    @Override
    public void onProgressChanged(SeekBar seekbar, int progress,
            boolean fromUser) {
        // Runs for user drags and for programmatic updates alike, so the label follows the thumb
        // while dragging as well as during playback.
        timeLabel.setText(formatTime(progress));
    }

    /**
     * シークバーに触れた際の処理
     * @param seekbar 対象のシークバー
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
        // 再生状態の監視を停止させます
        handler.removeMessages(1);
    }

    /**
     * Seeks to the thumb position in milliseconds and restarts the update chain stopped in
     * onStartTrackingTouch, one second later.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
        videoView.seekTo(seekbar.getProgress());

        // 再生状態の監視を再開します
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    /**
     * 表示状態のチェックを行います
     * @return コントローラが表示中または強制表示の場合はtrue
     */
    public boolean isControlsVisible() {
        // forceVisible keeps updates running even when controlsView is not on screen.
        return (controlsView.isShown() || forceVisible);
    }

    /**
     * 再生状態を更新します
     */
    public void updatePlayState() {
        if(videoView.isPlaying())
        {
            // 停止ボタン
            playButton.setImageResource(android.R.drawable.ic_media_pause);

            // コントローラ更新
            updateProgress();
        }
        else
        {
            // 再生ボタン
            playButton.setImageResource(android.R.drawable.ic_media_play);
            updateProgress();
        }
        // This reschedules itself each second, but PlayStateHandler runs it only while the
        // controls are visible.
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    /**
     * 進捗の更新を行います
     */
    public void updateProgress() {
        // Secondary progress marks buffered time in milliseconds: 40 percent buffered of a 120000
        // ms video gives 48000.
        seekBar.setProgress(videoView.getCurrentPosition());
        int duration = videoView.getDuration();
        seekBar.setSecondaryProgress((int)((videoView.getBufferPercentage() * duration) / 100.0));
        // 再生時間更新
        timeLabel.setText(formatTime(videoView.getCurrentPosition()));
    }

    /**
     * 表示のフォーマットを行います
     * @param millis ミリ秒
     * @return [時:]分:秒 形式の文字列
     */
    public String formatTime(int millis) {
        // Hours appear only when nonzero, and minutes are then padded to two digits; seconds are
        // always padded. 3723004 ms gives "1:02:03" and 65000 gives "1:05"; leftover milliseconds
        // are dropped.
        StringBuilder timeString = new StringBuilder();
        int hour = millis / (60*60*1000);
        millis -= hour * 60*60*1000;
        int minutes = millis / (60*1000);
        millis -= minutes*60*1000;
        int seconds = millis / 1000;
        if(hour > 0)
        {
            timeString.append(hour);
            timeString.append(":");
            if(minutes < 10) timeString.append("0");
        }
        timeString.append(minutes);
        timeString.append(":");
        if(seconds < 10) timeString.append("0");
        timeString.append(seconds);
        return timeString.toString();
    }

    public static class PlayButtonClickListener
        implements View.OnClickListener
    {
        PlayButtonClickListener(MGVideoControlView controlView)
        {
            this.controlView = controlView;
        }

        public void onClick(View view)
        {
            // Toggles between play and pause and sets the icon to the action the next tap will
            // perform.
            if(MGVideoControlView.getVideoView(controlView)
            .isPlaying())
            {
                MGVideoControlView.getVideoView(controlView)
                .pause();
                MGVideoControlView.getPlayButton(controlView)
                .setImageResource(android.R.drawable.ic_media_play);
            } else
            {
                MGVideoControlView.getVideoView(controlView)
                .start();
                MGVideoControlView.getPlayButton(controlView)
                .setImageResource(android.R.drawable.ic_media_pause);
            }
        }

        public MGVideoControlView controlView;

    }

    public static class CloseButtonClickListener
        implements View.OnClickListener
    {
        CloseButtonClickListener(MGVideoControlView controlView)
        {
            this.controlView = controlView;
        }

        public void onClick(View view)
        {
            // Closes through finishPlayback, so the activity ends with RESULT_OK after its file
            // names are passed for deletion.
            MGVideoControlView.getActivity(controlView)
            .finishPlayback();
        }

        public MGVideoControlView controlView;

    }

    public static class PlayStateHandler
        extends Handler
    {
        PlayStateHandler(MGVideoControlView controlView)
        {
            this.controlView = controlView;
        }

        public void handleMessage(Message msg)
        {
            // Only message 1 is acted on; every other message is ignored.
            switch(msg.what)
            {
            default:
                break;

            case 1:
                if(controlView.isControlsVisible())
                    controlView.updatePlayState();
                break;
            }
        }

        public MGVideoControlView controlView;

    }
}

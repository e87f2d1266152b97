/*
 * Plays the URL from the Intent extra in a VideoView with standard media controls. Playback starts
 * as soon as the activity is created and pauses whenever the activity pauses.
 */
package com.talbeza.android.sh_jumpstore;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * ストリーミング動画 (HLS) を再生する画面。
 * Intent.extra "url" : 再生する動画のURL。
 */
public class StreamingViewActivity extends Activity {

    public VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        // Without a url there is nothing to play, so the activity closes before any view is built,
        // which leaves videoView null.
        if (url == null) {
            finish();
            return;
        }
        videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        setContentView(videoView);
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers the early-finish path, where no VideoView was made.
        if (videoView != null) {
            videoView.pause();
        }
    }
}

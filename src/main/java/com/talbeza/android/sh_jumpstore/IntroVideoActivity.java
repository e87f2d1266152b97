package com.talbeza.android.sh_jumpstore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * 紹介動画を開く画面。
 * Intent のデータ "ytv://&lt;動画コード&gt;" の動画を、動画サイトのページとして外部アプリで開いて終了する。
 */
public class IntroVideoActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        String videoCode = data == null ? null : data.getAuthority();
        if (videoCode != null && !videoCode.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/watch?v=" + Uri.encode(videoCode)));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("PUBLIS", "IntroVideoActivity: no app for " + intent);
            }
        }
        // Always finishes, so this screen never shows anything of its own, even with no code or no
        // app to open it.
        finish();
    }
}

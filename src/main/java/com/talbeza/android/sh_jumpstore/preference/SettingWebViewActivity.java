/*
 * Shows a web page through DefaultWebActivity. Before the base onCreate runs, a URL that was
 * passed only as a String "data" extra is moved into the Intent data. After the base onCreate, the
 * "title" extra is written into the inherited title view.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.talbeza.android.sh_jumpstore.DefaultWebActivity;

/**
 * 設定画面などから開くWebページ (ヘルプ、プライバシーポリシー、よくある質問)。
 * URLはIntentのdataか、文字列の"data"エクストラで受け取り、"title"エクストラを見出しに表示する。
 */
public class SettingWebViewActivity extends DefaultWebActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // 呼び出し元によってはURLを"data"エクストラにだけ入れるので、dataに移す
        if (intent.getData() == null && intent.getExtras() != null) {
            Object data = intent.getExtras().get("data");
            // Only a String value is moved; an extra of any other type is ignored, and the Intent
            // data stays null.
            if (data instanceof String) {
                intent.setData(Uri.parse((String) data));
            }
        }
        // This runs after the URL has been moved, so the base class sees the data already set on
        // the same Intent.
        super.onCreate(savedInstanceState);
        String title = intent.getStringExtra("title");
        // If the title extra is missing, or titleView is null, the title text is left as the base
        // class set it.
        if (title != null && titleView != null) {
            titleView.setText(title);
        }
    }
}

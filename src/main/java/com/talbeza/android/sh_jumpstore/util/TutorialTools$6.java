package com.talbeza.android.sh_jumpstore.util;

import android.view.View;

/**
 * 遷移ボタンを押したときの動作
 */
public class TutorialTools$6 implements View.OnClickListener {
    public TutorialTools tools;

    @Override
    public void onClick(View view) {
        int now = TutorialTools.getPager(this.tools).getCurrentItem();
        // No bound check here; ViewPager clamps an index past the last page.
        now += 1;
        // 次のページへ移動する
        TutorialTools.getPager(this.tools).setCurrentItem(now);
    }
}

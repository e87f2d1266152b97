/*
 * Maps page animation types to the radio button ids of the reader settings view and back, using
 * BookPageView.PageAnimationType ordinals for curl and slide and -1 for no animation.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.bookreader.BookPageView;

/**
 * リーダー機能の設定ダイアログ
 *
 */

public final class ReaderSettingsDlg{

	public static final int defaultPageAnim = BookPageView.PageAnimationType.SLIDE.ordinal();//初期値
    public static final int fallbackPageAnim = BookPageView.PageAnimationType.SLIDE.ordinal();

    // ラジオボタンのビューIDからページアニメーション種別を返す
    public final int pageAnimFromViewId(int vid) {

        if(vid == R.id.btn_set_oper_pa_curl) {
            return BookPageView.PageAnimationType.CURL.ordinal();
        } else if(vid == R.id.btn_set_oper_pa_slide) {
            return BookPageView.PageAnimationType.SLIDE.ordinal();
        }
        else if(vid == R.id.btn_set_oper_pa_none) {
            // -1 matches neither ordinal, so getPageAnimViewId maps it back to the none button;
            // unknown ids fall back to the SLIDE ordinal below.
            return -1;
        }

        // デフォルトのアニメーション種別を返して、フォールバック
        return defaultPageAnim;
    }

    /** ビューの表示に関連するメソッドたち */

    public final int getPageAnimViewId() {
        Config cfg = Config.getInstance();

        int pid;
        int curl_pid = BookPageView.PageAnimationType.CURL.ordinal();
        int slide_pid = BookPageView.PageAnimationType.SLIDE.ordinal();
        // Reads the pageanim setting from Config, defaulting to SLIDE; any value other than the
        // curl or slide ordinal selects the none button.
        int page_anim = cfg.getInteger("pageanim", defaultPageAnim);

        if(page_anim == curl_pid) {
            pid = R.id.btn_set_oper_pa_curl;
        } else if (page_anim == slide_pid) {
            pid = R.id.btn_set_oper_pa_slide;
        } else {
            pid = R.id.btn_set_oper_pa_none;
        }

        return pid;
    }
}

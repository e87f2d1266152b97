package com.talbeza.android.sh_jumpstore.util;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_jumpstore.R;

public class TutorialTools$5 implements ViewPager.OnPageChangeListener {
    public TutorialTools tools;

    @Override
    public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // ページが選択されたら、最後の画像に来ているかを判断して、ボタンの表示非表示を切り替える。
        // 移動したpositionと一致する円形を塗りつぶす
        for (int index = 0; index < TutorialTools.pageCount; index++) {
            if (index == position) {
                TutorialTools.getCircles(this.tools).get(index).setImageResource(R.drawable.tutorial_circle_select);
            } else {
                TutorialTools.getCircles(this.tools).get(index).setImageResource(R.drawable.tutorial_circle_non_select);
            }
            // This test does not depend on index, so the same button and arrow state is set on
            // every pass; the final page is when the circle count equals position + 1.
            if (TutorialTools.getCircles(this.tools).size() == position + 1) {
                TutorialTools.getFinishButton(this.tools).setVisibility(View.VISIBLE);
                TutorialTools.getNextArrow(this.tools).setVisibility(View.GONE);
            } else {
                TutorialTools.getFinishButton(this.tools).setVisibility(View.GONE);
                TutorialTools.getNextArrow(this.tools).setVisibility(View.VISIBLE);
                TutorialTools.getCircles(this.tools).get(index).setVisibility(View.VISIBLE);
            }
        }
        // Converted to 1-based to match updateSkipVisibility, which compares it with pageCount.
        int currentPage = position + 1;

        // 最終ページの表示、非表示制御
        TutorialTools.updateSkipVisibility(this.tools, currentPage, TutorialTools.pageCount);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

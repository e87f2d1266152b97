/*
 * Holds the views and state of a paged tutorial dialog, together with the listeners that drive it.
 * showTutorialIfNeeded counts the numbered tutorial drawables into the static pageCount, and
 * onPageSelected and updateSkipVisibility later read that count. The nested listeners reach the
 * shared fields through the static accessors and setters. Done and skip go through close into
 * dismissTutorial, while cancel runs its own cleanup; both notify the Observers with a Boolean and
 * release the held views and the static instance.
 */
package com.talbeza.android.sh_jumpstore.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * チュートリアルの表示を行うためのクラス
 */
public class TutorialTools extends Observable {

    /**
     * Plain holder for one page's title, body and image name; as a non-static inner class, each
     * instance is tied to an enclosing TutorialTools.
     */
    class ContentTutorials {
        public String title;
        public String body;
        public String imageName;
        public String getImageName() {
            return this.imageName;
        }
        public String getTitle() {
            return this.title;
        }
        public String getBody() {
            return this.body;
        }
    }
    public List<ContentTutorials> contents;

    public @interface CloseTurorialType {
    }

    // チュートリアル用ダイアログへの弱参照
    public WeakReference<TutorialDialog> dialog = null;
    /**
     * 丸いアイコンのリスト
     */
    public final List<ImageView> circles = new ArrayList<>();
    public ViewPager pager = null;
    public Button finishButton = null;
    // 端折るボタン
    public View skipView = null;
    public ImageView nextArrow;
    public final List<Integer> imageIds = new ArrayList<>();
    public TutorialAdapter adapter = null;

    /** 表示するページの数 */
    public static int pageCount;
    /**
     * Static like pageCount, so it is shared by every TutorialTools; dismissTutorial and
     * TutorialCancelListener.onCancel both reset it to null.
     */
    public static WeakReference<TutorialTools> instance;

    /**
     * 表示したいページの数だけページ数をインクリメントする。
     * ページがあれば ALREADY_SHOWN_TUTORIAL2 を記録する。
     * @return 常に false
     */
    public static boolean showTutorialIfNeeded(Context context, MGDatabaseManager manager) {
        // まずは設定で表示の許可が出ているかを見る
        if (!context.getResources().getBoolean(R.bool.show_tutorial_screen)) {
            return false;
        }
        // Reset before counting, so a repeated call recounts from zero instead of adding to the
        // previous total.
        pageCount = 0;
        // 表示したい画像は最大４枚
        for (int i = 0; i < 4; i++) {
            // 各リソースに対応するID値をリソース名から取得する
            String resourceName = "tutorial" + String.format("%02d", i + 1);
            // ソースの有無
            int imgTemp = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
            // getIdentifier returns 0 for a missing name, and counting stops at the first gap:
            // with tutorial01, tutorial02 and tutorial04 present, pageCount ends at 2 and the
            // fourth is never counted.
            if (imgTemp == 0) {
                break;
            }
            pageCount++;
        }
        // ページが一枚もない場合の念のための処理
        if (pageCount == 0) {
            return false;
        }
        // ALREADY_SHOWN_TUTORIAL2 に "TRUE" を記録する
        manager.setSettingValue("ALREADY_SHOWN_TUTORIAL2", "TRUE");
        // The result is false on every path, so pageCount, not the return value, tells whether any
        // pages exist.
        return false;
    }

    /**
     * チュートリアル用のダイアログ
     */
    static class TutorialDialog extends Dialog {

        protected TutorialDialog(Context context) {
            super(context);
        }
    }

    /**
     * @return the dialog
     */
    public static WeakReference<TutorialDialog> getDialog(TutorialTools tools) {
        // These static accessors take the instance explicitly; the nested listener classes reach
        // the shared view state only through them.
        return tools.dialog;
    }

    public static ImageView getNextArrow(TutorialTools tools) {
        return tools.nextArrow;
    }

    /**
     * @return the circles
     */
    public static List<ImageView> getCircles(TutorialTools tools) {
        return tools.circles;
    }

    /**
     * @return the pager
     */
    public static ViewPager getPager(TutorialTools tools) {
        return tools.pager;
    }
    /**
     * @return the finishButton
     */
    public static Button getFinishButton(TutorialTools tools) {
        return tools.finishButton;
    }

    /**
     * @return the imageIds
     */
    public static List<Integer> getImageIds(TutorialTools tools) {
        return tools.imageIds;
    }

    /**
     * @return the adapter
     */
    public static TutorialAdapter getAdapter(TutorialTools tools) {
        return tools.adapter;
    }

    /**
     * @param dialog the dialog to set
     */
    public static WeakReference<TutorialDialog> setDialog(TutorialTools tools, WeakReference<TutorialDialog> dialog) {
        // Returns the stored value so the call can be used as an expression; onCancel passes null
        // here to drop the dialog reference.
        tools.dialog = dialog;
        return dialog;
    }

    public static ViewPager setPager(TutorialTools tools, ViewPager pager) {
        tools.pager = pager;
        return pager;
    }

    public static Button setFinishButton(TutorialTools tools, Button finishButton) {
        tools.finishButton = finishButton;
        return finishButton;
    }

    public static View setSkipView(TutorialTools tools, View skipView) {
        tools.skipView = skipView;
        return skipView;
    }

    public static TutorialAdapter setAdapter(TutorialTools tools, TutorialAdapter adapter) {
        tools.adapter = adapter;
        return adapter;
    }

    /**
     * Static entry into dismissTutorial: DoneClickListener passes kind 1 and SkipClickListener
     * passes kind 0.
     */
    public static void close(TutorialTools tools, MGDatabaseManager manager, TutorialDialog tutorial, int kind) {
        tools.dismissTutorial(manager, tutorial, kind);
    }

    /**
     * チュートリアルを閉じ、ページリスナーや参照を破棄する
     * @param manager MGDatabaseManager
     * @param tutorial TutorialDialog
     * @param kind 1 なら閉じたことをブロードキャストする
     */
    public final void dismissTutorial(final MGDatabaseManager manager, final TutorialDialog tutorial, final int kind) {
        // 初回表示済にしたら通知を飛ばす
        manager.setSettingValue("ALREADY_SHOWN_TUTORIAL", "TRUE");
        // setChanged must come first, because Observable skips notifyObservers unless the changed
        // flag is set. Observers receive true here, while a cancel sends false.
        setChanged();
        notifyObservers(true);

        // The dialog passed in is the one dismissed; the weak reference in this.dialog is only
        // dropped, not used to dismiss anything.
        tutorial.dismiss();
        if (this.dialog != null) {
            // The unused 'dialog' is weakly referenced.
            TutorialDialog dialog = this.dialog.get();
            // リークを防止したいので既存のダイアログを捨てる
            this.dialog = null;
        }

        // Clearing the lists and nulling the view fields releases the references this object holds
        // to the dialog's views.
        this.circles.clear();

        if (this.pager != null) {
            // ページ変更リスナを解除する
            this.pager.setOnPageChangeListener(null);
            this.pager = null;
        }
        this.finishButton = null;
        this.skipView = null;
        this.imageIds.clear();
        // contents is never assigned in this class, so it is cleared only when something else has
        // set it first.
        if (this.contents != null) {
            this.contents.clear();
        }
        if (this.adapter != null) {
            // The adapter is notified before it is released; afterwards getAdapter returns null.
            this.adapter.notifyDataSetChanged();
            this.adapter = null;
        }

        // Clears the shared static reference, so any later read of instance finds no current
        // tutorial.
        if (instance != null) {
            TutorialTools tools = instance.get();
            instance = null;
        }

        // Only kind 1, used by the done button, sends the broadcast; skip passes 0 and closes
        // silently.
        if (kind == 1) {
            // チュートリアル完了で閉じた場合は、次に表示する画面への通知を実行する
            Intent intent = new Intent();
            intent.setAction("com.talbeza.android.sh_jumpstore.util.CLOSE_TUTORIAL");
            // The broadcast is sent through the dismissed dialog's context and carries only the
            // action string.
            tutorial.getContext().sendBroadcast(intent);
        }
    }

    /**
     * スキップボタンの可視性を更新する
     * @param currentPosition Int
     * @param size Int
     */
    public static void updateSkipVisibility(TutorialTools tools, int currentPosition, int size) {
        // currentPosition is 1-based: onPageSelected passes position + 1, so with 3 pages,
        // selecting index 2 gives 3 == 3 and hides skip on the last page. skipView must be set
        // before this runs.
        if (currentPosition == size) {
            tools.skipView.setVisibility(View.GONE);
        } else {
            tools.skipView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * チュートリアルの表示が終わった旨を Observer に通知する
     * @param close Boolean
     */
    public static void notifyListeners(TutorialTools tools, boolean close) {
        // Unlike dismissTutorial, which always sends true, this sends the caller's value; onCancel
        // passes false.
        tools.setChanged();
        tools.notifyObservers(close);
    }

    /**
     * チュートリアルのダイアログがキャンセルされた時の後始末
     */
    public static class TutorialCancelListener implements DialogInterface.OnCancelListener {
        public TutorialTools tools;

        @Override
        public void onCancel(DialogInterface dialog) {
            // Observers hear false first. The same references that dismissTutorial releases are
            // then cleared, but no setting is written, the pager's listener stays attached,
            // contents is kept and no broadcast is sent.
            TutorialTools.notifyListeners(this.tools, false);
            if (TutorialTools.getDialog(this.tools) != null) {
                TutorialTools.TutorialDialog oldDialog = TutorialTools.getDialog(this.tools).get();
                // リークを防止したいので既存のダイアログを捨てる
                TutorialTools.setDialog(this.tools, null);
            }
            TutorialTools.getCircles(this.tools).clear();
            TutorialTools.setPager(this.tools, null);
            TutorialTools.setFinishButton(this.tools, null);
            TutorialTools.setSkipView(this.tools, null);
            TutorialTools.getImageIds(this.tools).clear();
            if (TutorialTools.getAdapter(this.tools) != null) {
                TutorialTools.getAdapter(this.tools).notifyDataSetChanged();
                TutorialTools.setAdapter(this.tools, null);
            }
            if (TutorialTools.instance != null) {
                TutorialTools oldInstance = TutorialTools.instance.get();
                TutorialTools.instance = null;
            }
        }
    }

    /*
     * チュートリアルのダイアログの戻るを無効化する
     */
    public static class BackKeyBlockingListener implements DialogInterface.OnKeyListener {
        public BackKeyBlockingListener() {
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returning true consumes Back, so it cannot cancel the dialog; every other key is
            // left to MGDialogManager.shouldConsumeKey.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // イベントは消費する
                return true;
            }
            return MGDialogManager.shouldConsumeKey(keyCode);
        }
    }

    // doneボタンを押したときの動作
    public static class DoneClickListener implements View.OnClickListener {
        public TutorialTools tools;
        public MGDatabaseManager manager;
        public TutorialTools.TutorialDialog dialog;

        @Override
        public void onClick(View view) {
            AdjustEventParameter parameter = new AdjustEventParameter();
            // The completion event is tracked before closing; close with kind 1 then records the
            // setting and sends the broadcast.
            AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("Tutorial_complete", parameter);
            // チュートリアルを閉じて完了を通知する
            TutorialTools.close(this.tools, this.manager, this.dialog, 1);
        }
    }

    /**
     * skipを押したときの動作
     */
    public static class SkipClickListener implements View.OnClickListener {
        public TutorialTools tools;
        public MGDatabaseManager manager;
        public TutorialTools.TutorialDialog dialog;

        @Override
        public void onClick(View view) {
            // The page is read before close, because dismissTutorial nulls the pager. after is
            // 1-based: skipping on the first page (item 0) reports 1.
            int currentItem = TutorialTools.getPager(this.tools).getCurrentItem();
            int after = currentItem + 1;
            // 閉じる
            TutorialTools.close(this.tools, this.manager, this.dialog, 0);
            AdjustEventParameter parameter = new AdjustEventParameter();
            parameter.setCallbackParam3(String.valueOf(after));
            AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("Tutorial_skip", parameter);
        }
    }

    public static class TutorialPageChangeListener implements ViewPager.OnPageChangeListener {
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
                // The last page is the one where the circle count equals position + 1: with 4
                // circles, position 3 shows the finish button and hides the arrow. This test does
                // not depend on index, so every pass gives the same result.
                if (TutorialTools.getCircles(this.tools).size() == position + 1) {
                    TutorialTools.getFinishButton(this.tools).setVisibility(View.VISIBLE);
                    TutorialTools.getNextArrow(this.tools).setVisibility(View.GONE);
                } else {
                    TutorialTools.getFinishButton(this.tools).setVisibility(View.GONE);
                    TutorialTools.getNextArrow(this.tools).setVisibility(View.VISIBLE);
                    // Circles are made visible only away from the last page; on the last page
                    // their visibility is left as it was.
                    TutorialTools.getCircles(this.tools).get(index).setVisibility(View.VISIBLE);
                }
            }
            int currentPage = position + 1;

            // 最終ページの表示、非表示制御
            TutorialTools.updateSkipVisibility(this.tools, currentPage, TutorialTools.pageCount);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * 遷移ボタンを押したときの動作
     */
    public static class NextPageClickListener implements View.OnClickListener {
        public TutorialTools tools;

        @Override
        public void onClick(View view) {
            // No upper bound is checked here; on the last page, ViewPager clamps the index to the
            // last item, so the page does not move.
            int now = TutorialTools.getPager(this.tools).getCurrentItem();
            now += 1;
            // 次のページへ移動する
            TutorialTools.getPager(this.tools).setCurrentItem(now);
        }
    }
}

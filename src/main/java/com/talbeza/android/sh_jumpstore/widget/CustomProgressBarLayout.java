/*
 * Shows a loading overlay: a full-size indicator image turning with a rotate animation, under a
 * centered image that switches to the next drawable of a list once a second. setupViews, run by
 * every constructor with a fixed indicator and three images, and showIndicator, reached through
 * either setUp with caller-supplied ones, both clear the children, add the indicator and then
 * start cycling. A java.util.Timer ticks on its own thread and posts each switch through a
 * Handler, and the timer, task and frameIndex fields carry over between restarts.
 */
package com.talbeza.android.sh_jumpstore.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talbeza.android.sh_jumpstore.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CustomProgressBarLayout extends FrameLayout {
    public Timer timer = null;
    public TimerTask timerTask = null;
    /**
     * Never reset, so a restarted cycle goes on counting from where the last one stopped; the
     * picture shown is frameIndex modulo the list size.
     */
    public int frameIndex = 0;

    public CustomProgressBarLayout(Context context) {
        super(context);
        setupViews();
    }

    public CustomProgressBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public CustomProgressBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews();
    }

    public void setupViews() {
        // 再度呼び出された夜を想定してクリア
        removeAllViews();

        addIndicator(R.drawable.progress_indicator);

        List<Integer> imgResIds = new ArrayList<Integer>();
        imgResIds.add(R.drawable.progress_img_luffy);
        imgResIds.add(R.drawable.progress_img_naruto);
        imgResIds.add(R.drawable.progress_img_korosen);
        startCycling(imgResIds);
    }

    /**
     * 外枠をフェードインします
     */
    public void fadeIn() {
        Animation anime = AnimationUtils.loadAnimation(getContext(), R.anim.progress_enter);
        anime.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // Visibility becomes VISIBLE only when the enter animation ends.
            public void onAnimationEnd(Animation animation) {
                setVisibility(VISIBLE);
            }
        });
        this.startAnimation(anime);
    }

    /**
     * 外枠をフェードアウトします
     */
    public void fadeOut() {
        Animation anime = AnimationUtils.loadAnimation(getContext(), R.anim.progress_exit);
        anime.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // The view stays visible through the whole exit animation; INVISIBLE then hides it but
            // keeps its space in the layout.
            public void onAnimationEnd(Animation animation) {
                setVisibility(INVISIBLE);
            }
        });
        this.startAnimation(anime);
    }

    /**
     * インジケータとして表示する画像と、切り替わっていく画像を設定します
     *
     * @param indicatorResId
     * @param imgResId
     */
    public void setUp(int indicatorResId, int imgResId) {
        List<Integer> imgResIds = new ArrayList<Integer>();
        imgResIds.add(imgResId);
        showIndicator(indicatorResId, imgResIds);
    }

    /**
     * インジケータとして表示する画像と、切り替わっていく画像リストを設定します
     *
     * @param indicatorResId
     * @param imgResIds
     */
    public void setUp(int indicatorResId, List<Integer> imgResIds) {
        showIndicator(indicatorResId, imgResIds);
    }

    /**
     * インジケータ表示/切り替わっていく画像設定を反映します
     *
     * @param indicatorResId
     * @param imgResIds
     */
    public void showIndicator(int indicatorResId, List<Integer> imgResIds) {
        // 再度呼び出された夜を想定してクリア
        removeAllViews();
        addIndicator(indicatorResId);
        startCycling(imgResIds);
    }

    /**
     * インジケータを追加します
     *
     * @param indicatorResId
     */
    public void addIndicator(int indicatorResId) {
        Animation anime = AnimationUtils.loadAnimation(getContext(), R.anim.progress_rotate);
        ImageView image = new ImageView(getContext());
        image.setImageDrawable(getResources().getDrawable(indicatorResId));
        image.startAnimation(anime);
        // Added before the cycling image, so that image draws above it.
        addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
    }

    /**
     * 画像を切り替えループ処理します
     *
     * @param imgResIds
     */
    public void startCycling(List<Integer> imgResIds) {
        // The context must be an Activity, or this cast throws; its finishing state is what ends
        // the timer.
        final Activity activity = (Activity) getContext();

        final ImageView imageView = new ImageView(activity);
        LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addView(imageView, params);

        // Bound to the calling thread's looper, so the posted switches run on the thread that
        // built the views.
        final Handler handler = new Handler();
        final List<Integer> imageResIds = imgResIds;

        // Timerインスタンス生成
        if (timer != null) {
            // Cancelling the old timer discards its pending task, so a restart leaves one timer
            // ticking.
            timer.cancel();
        }
        timer = new Timer(false); //isDaemon

        // TimerTaskを生成
        timerTask = new TimerTask() {
            // Runs on the timer thread, at once and then every 1000 ms; it only posts the switch,
            // since views must be changed on the thread that owns them.
            public void run() {
                // 定期的に行う処理
                handler.post(new Runnable() {
                    public void run() {
                        // When the activity is finishing, the task and timer cancel themselves and
                        // clear the fields so ticking stops.
                        if (activity.isFinishing()) {
                            if (timerTask != null) {
                                timerTask.cancel();
                                timerTask = null;
                            }
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                            return;
                        }
                        // With three images, frameIndex 0, 1, 2, 3 shows images 0, 1, 2, 0; an
                        // empty list would divide by zero here, so the list must hold at least one
                        // id.
                        imageView.setImageDrawable(getResources().getDrawable(
                                imageResIds.get((frameIndex++) % (imageResIds.size())).intValue()));
                    }
                });
            }
        };
        // TimerTaskをスケジュールに登録
        timer.schedule(timerTask, 0, 1000);
    }

}

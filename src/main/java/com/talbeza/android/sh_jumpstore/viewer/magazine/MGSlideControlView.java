package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;

/**
 * スライド操作・表示用コントローラ
 *
 */
public class MGSlideControlView implements View.OnClickListener {

	/** 親となる Activity (MGViewerActivity) */
	public MGViewerActivity activity;
	
	/** 本クラスが管理する view (スライド操作・表示用コントローラ Viewのルート) */
	public final View view;
	
	/** スライドコントローラ内のプログレスバー */
	public final CustomProgressBarLayout progressBar;
	
	/** スライドコントローラ内の閉じるボタン */
	public final Button closeButton;
	
	/** スライドコントローラの表示が完了している場合 true */
	public boolean showPending = false;
	
	/**
	 * Non-null while a fade-in or fade-out is running; show() and hide() use these to refuse a
	 * second start of the same fade.
	 */
	public Animation.AnimationListener fadeInListener = null;
	public Animation.AnimationListener fadeOutListener = null;

	/**
	 * コンストラクタ。
	 * 
	 * @param activity スライドコントローラの親となる Activity
	 * @param v        本クラスが管理する view (スライド操作・表示用コントローラ Viewのルート)
	 */
	public MGSlideControlView(Context activity, View v) {
		this.activity = (MGViewerActivity) activity;
		this.view = v;
		progressBar = (CustomProgressBarLayout)view.findViewById(R.id.slide_ctrl_progress);
		closeButton = (Button) view.findViewById(R.id.slide_ctrl_close);
		closeButton.setOnClickListener(this);
		
		// Starts hidden, but hide() returns early unless the root view is VISIBLE, so an inflated
		// GONE view is left as is.
		hide(false);
	}

	/** コントローラ表示中にプログレスバーが非表示であれば、プログレスバーを表示します */
	public void showProgressIfVisible() {
		// Only fades the bar in when the controller itself is on screen and the bar isn't already
		// visible, so repeated calls do not restart the fade.
		if (view.getVisibility() == View.VISIBLE
			&& progressBar.getVisibility() != View.VISIBLE) {
			progressBar.fadeIn();
		}
	}

	/**
	 * クリックイベント時のコールバックです。 閉じるボタンクリック時に呼ばれます。
	 */
	@Override
	public void onClick(View view) {
	    if (closeButton == view) 
	    {
	    	activity.viewManager.stopSlideShow();
	    }
	}
	
	
	/**
	 * スライドコントローラが表示されているか(アニメーション完了を含む)を取得します。
	 *
	 * @return 表示されている場合 true
	 */
	public boolean isShowing() {
		// showPending covers the time after the fade-in ends, and also the no-animation path where
		// it is set at once.
		return view.isShown() || showPending;
	}

	/**
	 * 本クラスが管理する view (スライド操作・表示用コントローラ Viewのルート)
	 * の getterです。
	 *
	 * @return 本クラスが管理する view
	 */
	public View getView() {
		return view;
	}

	/**
	 * スライドコントローラを開きます。
	 *
	 * @param withAnimation アニメーションさせるか(true:アニメーションさせる/false:アニメーションさせない)
	 */
	public void show(boolean withAnimation) {
		// Ignores the call while a fade-in is running or the controller is already fully shown.
		if (fadeInListener != null || showPending == true) {
			return;
		}
		// Running the fade-out end handler now hides the view and clears fadeOutListener; this
		// must come before setVisibility below or the view is left GONE.
		if (withAnimation && fadeOutListener != null) {
			// フェードアウト中であれば即座に終了させる
			fadeOutListener.onAnimationEnd(null);
		}
		view.setVisibility(View.VISIBLE);
		closeButton.setVisibility(View.VISIBLE);

		if (withAnimation) {
			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(500);
			animation.setFillAfter(true);

			// setAnimationListener を利用するのは AnimationListener#onAnimationEnd のタイミングを知るのが目的
			fadeInListener = new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					showPending = true;

					// アニメーション中の状態を解除
					fadeInListener = null;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			};
			animation.setAnimationListener(fadeInListener);
			// The fade runs on the close button only; the root view becomes VISIBLE at once
			// without animating.
			closeButton.startAnimation(animation);
		} else {
			showPending = true;
		}
	}

	/**
	 * スライドコントローラを閉じます。
	 * @param withAnimation アニメーションさせるか(true:アニメーションさせる/false:アニメーションさせない)
	 */
	public void hide(boolean withAnimation) {
		// Already fading out or not visible: nothing to hide, and no second fade-out starts.
		if (fadeOutListener != null || view.getVisibility() != View.VISIBLE) {
			return;
		}

		if (withAnimation) {
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(500);
			animation.setFillAfter(true);

			// setAnimationListener を利用するのは AnimationListener#onAnimationEnd のタイミングを知るのが目的
			fadeOutListener = new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					// アニメーションが完了したあとにViewを非表示にする
					view.setVisibility(View.GONE);
					closeButton.setVisibility(View.GONE);

					progressBar.fadeOut();

					// アニメーション中の状態を解除
					fadeOutListener = null;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			};
			animation.setAnimationListener(fadeOutListener);
			closeButton.startAnimation(animation);

			// Ending the fade-in early sets showPending to true, so this step must come before
			// showPending is cleared below.
			if (fadeInListener != null) {
				// フェードイン中であれば即座に終了させる
				fadeInListener.onAnimationEnd(null);
			}
		} else {
			view.setVisibility(View.GONE);
			closeButton.setVisibility(View.GONE);
		}
		// Cleared even when the fade-out is still running, so isShowing() then depends only on
		// view.isShown().
		showPending = false;
	}

	/**
	 * Ends any fade still running, so the controller holds no animation once closed.
	 */
	public void release() {
		view.clearAnimation();
		fadeInListener = null;
		fadeOutListener = null;
	}

	/**
	 * プログレスバーが表示されている場合、非表示にします。
	 */
	public void hideProgress() {
		if (progressBar.getVisibility() != View.VISIBLE) {
			return;
		}

		progressBar.fadeOut();
	}

	/**
	 * Activity の KeyDown イベントをハンドルします。
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		// MENU closes the controller with a fade and is consumed; BACK returns false so the
		// Activity handles it; other keys are consumed.
		case KeyEvent.KEYCODE_MENU:
			hide(true);
			result = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			result = false;
			break;
		default:
			result = true;
			break;
		}
		return result;
	}

	/**
	 * Activity の KeyUp イベントをハンドルします。
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			result = false;
			break;
		default:
			result = true;
			break;
		}
		return result;
	}
}

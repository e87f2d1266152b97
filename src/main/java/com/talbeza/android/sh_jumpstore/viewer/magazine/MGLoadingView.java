/*
 * A spinning loading indicator for MGViewerActivity: the constructor adds a full-size LinearLayout
 * holding the spinner image to the activity's content and starts hidden. setVisible builds a fresh
 * endless rotation around the spinner's center and shows the container, and setInvisible hides it
 * again. Because the container is attached in the constructor, each new instance adds another
 * overlay to the activity.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbeza.android.sh_jumpstore.R;

public class MGLoadingView extends View implements Animation.AnimationListener {

    public final LinearLayout container;
    public final ImageView    spinner;
    
    public final MGViewerActivity viewer;
    
    public MGLoadingView(Context context){
        super(context);
        
        // The context must be an MGViewerActivity; any other context throws ClassCastException
        // here.
        viewer = (MGViewerActivity)context;
        
        container = new LinearLayout(context);
        spinner = new ImageView(context);
        
        spinner.setImageResource(R.drawable.kurukuru);
        spinner.setScaleType(ImageView.ScaleType.FIT_XY);
        
        // The container fills the activity, and the spinner keeps its own size at the container's
        // top-left.
        viewer.addContentView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT , ViewGroup.LayoutParams.FILL_PARENT));
        container.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT));
        
        // The view starts hidden, so setVisible must be called to show the spinner.
        setInvisible();
    }
    
    public void setInvisible(){
        this.setVisibility(View.INVISIBLE);
        // Hides the container but does not clear the spinner's animation.
        container.setVisibility(View.INVISIBLE);
    }
    
    public void setVisible(){
        // ImageViewのセンターを取得
        int centerX = spinner.getLeft() + (spinner.getRight() - spinner.getLeft()) / 2; 
        int centerY = spinner.getTop() + (spinner.getBottom() - spinner.getTop()) / 2;
        
        RotateAnimation roundAnimation = new RotateAnimation(0, 360, centerX, centerY);
        // アニメーション時間
        roundAnimation.setDuration(1800);
        // アニメーションの繰り返し回数
        roundAnimation.setRepeatCount(Animation.INFINITE);
        // アニメーションの加速モード
        roundAnimation.setInterpolator(new LinearInterpolator());
        
        // Each call starts a new animation on the spinner, replacing any earlier one.
        spinner.startAnimation(roundAnimation);
        
        this.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);
    }

    /** アニメーションが開始の合図を送ってきた時に、コールされます。*/
    @Override
    public void onAnimationStart(Animation animation) {
    }
    
    /** アニメーションが終了の合図を送って来た時に、コールされます。*/
    @Override
    public void onAnimationEnd(Animation animation) {
        
    }
    
    /** アニメーションがループの合図を送って来た時に、コールされます。*/
    @Override
    public void onAnimationRepeat(Animation animation) {
        
    }
}

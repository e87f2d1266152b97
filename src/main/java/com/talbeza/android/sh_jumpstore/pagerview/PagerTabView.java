/*
 * Horizontally scrolling tab strip that loops. setTabs lays out three copies of the titles in one
 * inner LinearLayout, and onScrollChanged jumps the scroll position by one copy width whenever it
 * leaves the middle region. Flings and selection scrolls are animated by AnimeManager through a
 * runnable reposted every 50 ms. resizeTabs spreads spare width into margins and recentres the
 * selected tab whenever sizes or window focus change. Tabs are identified by title text, so a tap
 * on any copy selects the same index, and OnSelectListener is notified only when that index
 * changes.
 */
package com.talbeza.android.sh_jumpstore.pagerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;

import java.util.ArrayList;
import java.util.List;

public class PagerTabView extends HorizontalScrollView {

  /**
   * Receives the selected index within tabTitles, from 0 to size-1.
   */
  public interface OnSelectListener{
    public void onSelect(int position);
  }

  /**
   * In pixels; read from styled attributes once in the constructor.
   */
  public final int tabTextSize;
  public final int paddingLeft;
  public final int paddingRight;
  public final int paddingTop;
  public final int paddingBottom;

  /**
   * Runs one animation at a time. Mode 1 decays a fling velocity and mode 2 eases toward a target
   * offset. Setting mode to 0 stops the loop at its next tick, because the runnable reposts itself
   * only in modes 1 and 2.
   */
  private class AnimeManager {
    public int mode = 0;// 0:stop 1:fling 2:link
    public float velocity = 0;
    public boolean smoothScroll;
    /**
     * totalDistance is the full path of a link scroll. remainingDistance shrinks with each step
     * and drives the progress rate.
     */
    public int totalDistance = 0;
    public int remainingDistance = 0;

    public final Runnable scrollRunnable = new Runnable() {
      @Override
      public void run() {
        final AnimeManager man = AnimeManager.this;
        // With no handler the view is detached, so the animation stops without reposting.
        if (PagerTabView.this.getHandler() != null) {
          if (man.mode == 1) {//fling
            if (Math.abs(man.velocity) > 1f) {
              PagerTabView.this.scrollBy((int) man.velocity, 0);
              // Speed falls by 5% each 50 ms tick. For example, a start of 20 px per tick drops to
              // 1 after about 59 ticks, roughly 3 seconds.
              man.velocity *= 0.95f;
              PagerTabView.this.getHandler().postDelayed(man.scrollRunnable, 50);
            } else {
              man.onAnimationProgress(1);
              man.mode = 0;
            }
          } else if (man.mode == 2) {//link
            // Smooth mode moves a quarter of what is left on each tick: 400 px goes 100, 75, 56
            // and so on, ending with under 8 px left. Otherwise the whole distance goes in one
            // tick, and the next tick ends the animation.
            int val = man.remainingDistance / ((man.smoothScroll) ? 4 : 1);
            if (Math.abs(val) > 1f) {
              PagerTabView.this.scrollBy(val, 0);
              man.remainingDistance -= val;
              PagerTabView.this.getHandler().postDelayed(man.scrollRunnable, 50);
              // Progress is the share of totalDistance covered. Passing 0.9 refreshes the selected
              // highlight before the easing ends.
              man.onAnimationProgress(1 - ((float) man.remainingDistance / man.totalDistance));
            } else {
              man.onAnimationProgress(1);
              man.mode = 0;
            }
          }
        }
      }
    };

    /**
     * Only rates above 0.9 act. Every animation that runs to its end passes 1, so the highlight is
     * refreshed at least once when it finishes.
     */
    public final void onAnimationProgress(float rate){
      if(rate > 0.9f){
        //選択中のタブの表示を更新する
        PagerTabView.this.refreshSelected();
      }
    }
  }

  public final AnimeManager animeManager = new AnimeManager();

  public final LinearLayout tabLayout;//同時にタブのリストでもある
  public final GestureDetector gestureDetector;
  /**
   * Drives the strip by hand: onDown stops any animation, onFling starts the decay loop and
   * onScroll moves the strip by the finger's distance.
   */
  public GestureDetector.OnGestureListener  gestureListener  = new GestureDetector.SimpleOnGestureListener() {
    @Override
    public boolean onDown(MotionEvent e) {
      PagerTabView.this.animeManager.mode = 0;
      return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, float velocityY) {
      AnimeManager man = PagerTabView.this.animeManager;
      // Divides by 100 and flips the sign, because a leftward fling gives a negative velocityX but
      // must increase the scroll offset. For example, -2000 px/s becomes 20 px per tick.
      float vx = -velocityX/100f;
      if(PagerTabView.this.getHandler() != null){
        man.mode = 1;
        man.velocity = vx;
        PagerTabView.this.getHandler().postDelayed(man.scrollRunnable, 50);
      }
      return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, final float distanceX, float distanceY) {
      final int distance = (int) distanceX;
      PagerTabView.this.getHandler().postDelayed(new Runnable() {
        @Override
        public void run() {
          PagerTabView.this.scrollBy(distance, 0);
        }
      },1);
      return true;
    }
  };

  public PagerTabView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerTabView);
    // The defaults are in pixels.
    tabTextSize = a.getDimensionPixelSize(R.styleable.PagerTabView_pagerTabTextSize, 9);
    paddingLeft = a.getDimensionPixelSize(R.styleable.PagerTabView_pagerTabPaddingLeft, 20);
    paddingRight = a.getDimensionPixelSize(R.styleable.PagerTabView_pagerTabPaddingRight, 20);
    paddingTop = a.getDimensionPixelSize(R.styleable.PagerTabView_pagerTabPaddingTop, 1);
    paddingBottom = a.getDimensionPixelSize(R.styleable.PagerTabView_pagerTabPaddingBottom, 1);
    a.recycle();

    setHorizontalScrollBarEnabled(false);

    gestureDetector = new GestureDetector(context, gestureListener);
    //スクロール関連
    //HorizontalScrollViewは１つの子しか格納できない
    tabLayout = new InnerLayout(getContext());
    // All three copies of the tabs live inside this one child.
    this.addView(tabLayout);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
      gestureListener.onDown(ev);//タッチ開始時にアニメーションを止める
    }
    // Interception is left to HorizontalScrollView; this override only stops the animation on
    // touch-down.
    return super.onInterceptTouchEvent(ev);
  }

  @Override
  public void onScrollChanged(int x, int y, int oldX, int oldY) {
    //超えたら端まで中身を詰める
    int len = tabLayout.getWidth();
    // Each copy is a third of the layout width. With a 900 px layout and a 200 px view, each is
    // 300, rangeOnLeft is 100 and rangeOnRight is 600. So x 650 jumps to 350 and x 80 jumps to
    // 380, showing the same tabs from the middle copy.
    int each = len / 3;
    int rangeOnLeft = each - this.getWidth();
    int rangeOnRight = each * 2;
    if (x > rangeOnRight) {
      this.scrollTo(x - each, 0);
    } else if (x < rangeOnLeft) {
      this.scrollTo(x + each, 0);
    }
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    resizeTabs();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Every event goes to the gesture detector and is consumed, so HorizontalScrollView's own
    // touch scrolling never runs.
    gestureDetector.onTouchEvent(event);
    return true;
  }

  //ページの復元時にタブを選択状態に戻す
  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    resizeTabs();
  }

  /**
   * Index into tabTitles, or UNKNOWN_TAB_INDEX before the first selection.
   */
  public int selectedIndex = UNKNOWN_TAB_INDEX;
  public final List<String> tabTitles = new ArrayList<String>();

  public final OnClickListener tabClickListener = new OnClickListener() {
    @Override
    public void onClick(View view) {
      // 選択が変わった時のみ通知する
      if (PagerTabView.this.selectTab(view, true)) {
        if (selectListener != null) {
          selectListener.onSelect(selectedIndex);
        }
      }
    }
  };

  public void setOnSelectListener(OnSelectListener listener){
    this.selectListener = listener;
  }
  public OnSelectListener selectListener = null;

  private static final int UNKNOWN_TAB_INDEX = -1;

  public void setTabs(List<String> tabTitles){
    // Replaces all tabs but keeps selectedIndex, which may then point past a shorter list;
    // resizeTabs and refreshSelected skip such an index.
    tabLayout.removeAllViews();

    this.tabTitles.clear();
    this.tabTitles.addAll(tabTitles);

    // ループスクロールのため、同じタブを3組並べる
    for (String tabTitle : this.tabTitles) {
      View view = createTabView(tabTitle);
      tabLayout.addView(view);//InnerLayoutのonSizeChangedで整列
    }

    // Only the middle copy gets IDs, 1000 + index. resizeTabs uses them to measure one set and to
    // find the tab to centre.
    for (int i = 0; i<this.tabTitles.size(); i++) {
      TextView view = createTabView(this.tabTitles.get(i));
      view.setId(1000 + i);
      tabLayout.addView(view);
    }

    for (String tabTitle : this.tabTitles) {
      View view = createTabView(tabTitle);
      tabLayout.addView(view);//InnerLayoutのonSizeChangedで整列
    }
  }

  public final TextView createTabView(String text){
    TextView view = new TextView(getContext());
    view.setText(text);
    view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    view.setOnClickListener(tabClickListener);
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
    view.setTextColor(getResources().getColorStateList(R.drawable.main_flick_scroll_loopable_tab_text));
    view.setBackgroundResource(R.drawable.main_flick_scroll_loopable_tab_bg);
    return view;
  }

  //TabViewのサイズを取得
  public void resizeTabs() {
    // Nothing can be laid out before the first layout gives the view a width.
    if (getWidth() == 0) {
      return;
    }
    int sum = 0;
    int count = this.tabTitles.size();
    for (int id = 0; id<count; id++) {
      // Measures only the middle copy, so sum is the width of one set.
      View view = tabLayout.findViewById(id + 1000);
      if (view == null) {
        Log.e("PUBLIS", "PagerTabView:resizing() view with id :" + id + " is not found");
      } else {
        int tabWidth = view.getMeasuredWidth();
        sum += tabWidth;
      }
    }

    // Zero when there are no tabs or none has been measured yet.
    if (sum == 0) {
      return;
    }

    //全体で余ったサイズを等分してMarginに追加
    final int LOUPABLE_TAB_MARGIN_OFFSET   = 10;
    final int LOUPABLE_TAB_MARGIN_DIVIDER  = 2;

    if (this.getWidth() > sum) {
      // Spare width is divided per tab, then halved for the two side margins plus 10 px. A width
      // of 1000, a sum of 400 and 4 tabs give 150, then (150-1)/2+10 = 84 px on each side. The
      // margins go on every child of all three copies, so the copies stay equal in width. If the
      // titles already fill the width, margins are left unchanged.
      int anyMargin = (this.getWidth() - sum) / count;
      anyMargin = (anyMargin - 1) / LOUPABLE_TAB_MARGIN_DIVIDER + LOUPABLE_TAB_MARGIN_OFFSET;
      for (int i = 0; i<tabLayout.getChildCount(); i++) {
        View view = tabLayout.getChildAt(i);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.setMargins(anyMargin, 0, anyMargin, 0);
        view.setLayoutParams(params);
      }
    }

    // 選択中のタブを中心にもってくる
    int idx = this.selectedIndex;
    // Centres the middle copy of the selected tab at once, without easing and without notifying
    // the listener.
    if ((idx != UNKNOWN_TAB_INDEX) && (idx >= 0) && (idx<count)) {
      View child = this.tabLayout.findViewById(idx + 1000);
      this.selectTab(child, false);
    }
  }

  public final boolean selectTab(View view, boolean smoothScroll) {
    boolean result = false;
    if (view == null) {
      Log.e("PUBLIS", "PagerTabView:setSelected() view is null");
      return false;
    }

    // The index comes from the title text, so taps on any copy map to the same index. Duplicate
    // titles give the first match, and an unknown title gives -1.
    int newIndex = getTabViewIndex(view);

    if (this.selectedIndex != newIndex) {
      result = true;
    }

    this.selectedIndex = newIndex;

    //選択レイアウトを中心に持って行く
    final int viewCenterX = view.getLeft() + (view.getWidth()/2);
    final int layoutCenterX = this.getWidth()/2;
    final int transX = viewCenterX - layoutCenterX;
    this.gotoX(transX, smoothScroll);
    return result;
  }

  public static int getScrollOffset(PagerTabView me){
    return me.computeHorizontalScrollOffset() ;
  }

  private void gotoX(final int transX, final boolean smoothScroll){
    AnimeManager man = this.animeManager;
    if(this.getHandler() != null){
      man.mode = 2;
      man.smoothScroll = smoothScroll;
      // Distance is measured from the current scroll position, so a new call mid-animation starts
      // from wherever the strip is.
      man.totalDistance = man.remainingDistance = transX - getScrollOffset(this);
      this.getHandler().postDelayed(man.scrollRunnable, 50);
    }
  }

  public void refreshSelected() {
    final int idx = this.selectedIndex;
    int count = this.tabTitles.size();
    if ((idx >= 0) && (idx<count)) {
      // Marks every child whose text equals the title, so all three copies of the selected tab
      // appear selected, and duplicate titles are marked together.
      String targetTitle = this.tabTitles.get(this.selectedIndex);
      for (int i = 0; i<tabLayout.getChildCount(); i++) {
        View child = tabLayout.getChildAt(i);
        if (!(child instanceof TextView)) {
          Log.e("PUBLIS", "PagerTabView:refreshSelected() non-textview is added to mLayout");
        } else {
          TextView textView = (TextView) child;
          boolean select = targetTitle.equals(textView.getText().toString());
          textView.setSelected(select);
        }
      }
    } else {
      Log.e("PUBLIS", "PagerTabView:refreshSelected() mSelectedIndex is invalid : " + this.selectedIndex);
    }
  }

  private int getTabViewIndex(View tabView) {
    if (!(tabView instanceof TextView)) {
      Log.e("PUBLIS", "PagerTabView:getTabViewIndex() view is not TextView");
      return UNKNOWN_TAB_INDEX;
    }
    String text = ((TextView) tabView).getText().toString();
    return this.tabTitles.indexOf(text);
  }

  private class InnerLayout extends LinearLayout {
    public InnerLayout(final Context context) {
      super(context);
      super.setOrientation(LinearLayout.HORIZONTAL);
    }

    @Override
    public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      resizeTabs();

      //念のため念押し
      this.getHandler().postDelayed(new Runnable() {
        @Override
        public void run() {
          PagerTabView.this.resizeTabs();
        }
      }, 100);
    }
  }
}

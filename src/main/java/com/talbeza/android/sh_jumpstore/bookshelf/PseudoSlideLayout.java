/*
 * Lets the user drag the current bookshelf sideways to preview a neighbouring one. A placeholder
 * shelf (DummyBookshelfView) is inserted beside the real content, and the drag moves the
 * shelf_holder LinearLayout by setting a left padding and an equal, opposite right padding.
 * handleTouch drives a small state machine: a move past the thresholds picks LEFT or RIGHT, calls
 * layoutShelves to widen the holder and place the placeholder, then follows the finger within half
 * a screen. On release a SlideAnimation either completes the slide or snaps back, and its end
 * callback calls resetLayout, notifies the SlideAnimationListener and restarts the scroll
 * indicator timer. The animating flag and spaceState are shared by these steps and keep new
 * touches out until the animation ends.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.bookshelf.Bookshelf.ShelfType;

public class PseudoSlideLayout extends FrameLayout {
    /**
     * Length of the indicator fade-out, twice the platform scroll bar fade duration.
     */
    public static final int fadeDuration = ViewConfiguration.getScrollBarFadeDuration() * 2;
    /**
     * X of the last handled touch event; each handled move adds x - lastX to the holder padding,
     * so it is only updated once a move passes the small-movement filter.
     */
    private float lastX;
    private float touchDownX;
    private float touchDownY;
    /**
     * Width of this layout, read in layoutShelves; every holder child is sized to it, and the drag
     * limits are half of it.
     */
    private int viewWidth;
    private LinearLayout shelfHolder;
    private View scrollIndicator;
    /** {@link #shelfHolder}の左パディングの基準値(ダミー本棚が隠れる位置) */
    private int shelfOffset;
    /** スワイプで隣の本棚を出す際に表示するダミー本棚 */
    private final DummyBookshelfView dummyView;
    /**
     * Receives onSlideStart and onSlideEnd only for releases that pass the completion test; may be
     * null, and each call checks for that.
     */
    private SlideAnimationListener slideListener;
    /** スワイプで隣の本棚を出す機能の状態 */
    private HorizontalSpaceState spaceState;
    /** スワイプアニメーションが進行中か否か */
    private boolean animating;
    /**
     * Shelf types handed to refreshGrid so the placeholder cells match the side being revealed;
     * NONE until a setter is called.
     */
    private ShelfType leftShelfType;
    private ShelfType rightShelfType;
    /**
     * Scaled touch slop; the drag must go further than this from the down point, in the chosen
     * direction, before a side is picked.
     */
    private final int touchSlop;
    /**
     * Runs the indicator hide timer: message 0, posted by showScrollIndicator, starts the fade,
     * and removeMessages(0) cancels a pending fade whenever the indicator is hidden or shown
     * again.
     */
    private final Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                fadeOutIndicator();
            }
        }
    };

    /**
     * コンストラクタ
     * @param context Context
     * @param attrs AttributeSet
     */
    public PseudoSlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spaceState = HorizontalSpaceState.DORMANT;
        animating = false;
        leftShelfType = rightShelfType = ShelfType.NONE;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop(); // タッチと判断する誤差
        // The placeholder is built once here and reused for every swipe; it is added to and
        // removed from the holder as needed.
        dummyView = new DummyBookshelfView(getContext());
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends the rest of the gesture to this layout, so once a side is picked
        // the children stop receiving the moves.
        if (spaceState != HorizontalSpaceState.DORMANT) { // スワイプ中は子Viewにイベントを渡さない
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
    
    /**
     * クラウド本棚ボタンの表示・非表示を制御する。
     * @param visibility
     */
    public void setCloudBtnVisibility(int visibility) {
    	dummyView.setCloudVisibility(visibility);
    }
    
    /**
     * ダミー本棚のオフラインコンテンツ表示ボタンの状態を設定する。
     */
    public void setContentViewMode(boolean isIncognitoOn) {
        dummyView.setOfflineMode(isIncognitoOn);
    }
    
    /**
     * スライド時に同時表示する本棚のタイプを設定する。<br>
     * 指定した本棚の背景色のDrawableをダミー本棚のセルの背景色に設定する。
     * @param type 同時表示する本棚のタイプ
     */
    public void setLeftShelfType(ShelfType type) {
        // Only stored; it takes effect the next time layoutShelves sets up a LEFT swipe.
        leftShelfType = type;
    }
    
    /**
     * スライド時に同時表示する本棚のタイプを設定する。<br>
     * 指定した本棚の背景色のDrawableをダミー本棚のセルの背景色に設定する。
     * @param type 同時表示する本棚のタイプ
     */
    public void setRightShelfType(ShelfType type) {
        // Only stored; it takes effect the next time layoutShelves sets up a RIGHT swipe.
        rightShelfType = type;
    }

    /**
     * スクロール中のShelfナビ表示を非表示にします
     */
    public void setScrollIndicatorInvisible() {
        if (scrollIndicator == null) {
            return;
        }
        // Cancels any queued fade so it does not run later against the hidden indicator.
        hideHandler.removeMessages(0);
        scrollIndicator.setVisibility(View.GONE);
    }
    
    /**
     * ダミー本棚のSearchEditTextに検索文字列を設定する。
     * @param searchString 設定する文字列
     */
    public void setSearchString(String searchString) {
        // Only stored here; refreshGrid copies it into the field when the placeholder is laid out.
        dummyView.setSearchString(searchString);
    }

    /**
     * スライドアニメーション開始・終了のコールバックを設定する。
     * @param listener SlideAnimationListener
     */
    public void setSlideAnimationListener(SlideAnimationListener listener) {
        slideListener = listener;
    }
    
    /**
     * ダミー本棚の表示状態を変更する。
     * @param viewMode GRID or LIST
     */
    public void setViewMode(ViewMode viewMode) {
        // Delegates; the placeholder returns early when the mode is unchanged.
        dummyView.setViewMode(viewMode);
    }
    
    /**
     * ダミー本棚を外し、Layoutと表示エリアの幅をリセットする。
     */
    public void resetLayout() {
        // ダミー本棚のレイアウトを復帰
        shelfHolder.removeView(dummyView);
        // An offset of 0 and zero padding put the holder back at its resting position, which
        // matches the DORMANT state.
        shelfOffset = 0;
        shelfHolder.setPadding(0, 0, 0, 0);

        // Undoes the widening done in layoutShelves, so the holder and its first child go back to
        // FILL_PARENT width.
        FrameLayout.LayoutParams shelfHolderParams = (FrameLayout.LayoutParams)shelfHolder.getLayoutParams();
        shelfHolderParams.width = LayoutParams.FILL_PARENT;
        shelfHolder.setLayoutParams(shelfHolderParams);
        View boundaryView;
        LinearLayout.LayoutParams boundaryParams;
        // Once the placeholder is removed, child 0 is the real shelf content, and the fixed width
        // that layoutShelves gave it is cleared here.
        boundaryView = shelfHolder.getChildAt(0);
        boundaryParams = (LinearLayout.LayoutParams)boundaryView.getLayoutParams();
        boundaryParams.width = LayoutParams.FILL_PARENT;
        boundaryView.setLayoutParams(boundaryParams);
    }
    
    /**
     * ShelfユーザーViewをレイアウトして表示する。
     */
    private void layoutShelves() {
        // Runs when a drag first picks a side, so the width is read at that moment.
        viewWidth = getWidth();
        if (shelfHolder == null) {
            shelfHolder = (LinearLayout)findViewById(R.id.shelf_holder);
        }
        int margin = getContext().getResources().getDimensionPixelSize(R.dimen.shelf_margin);
        FrameLayout.LayoutParams shelfHolderParams = (FrameLayout.LayoutParams)shelfHolder.getLayoutParams();
        // The holder must hold two screens side by side plus the gap between them: a width of 1080
        // px and a margin of 20 px give 2180 px.
        shelfHolderParams.width = viewWidth * 2 + margin;
        shelfHolder.setLayoutParams(shelfHolderParams);

        // Removing it first lets the placeholder be re-added at the right index for the new side,
        // and avoids adding a view that already has a parent.
        shelfHolder.removeView(dummyView);
        // With one shelf or none the placeholder is INVISIBLE but still takes up its space, so the
        // drag still moves the content with nothing drawn beside it.
        if (1 < BookshelfDB.getInstance().getSortedShelves().size()) {
            dummyView.setVisibility(View.VISIBLE);
        } else {
            dummyView.setVisibility(View.INVISIBLE);
        }
        if (spaceState == HorizontalSpaceState.LEFT) {
            // LEFT puts the placeholder first, with the gap on its right, and a left padding of
            // -(viewWidth + margin) pushes it just past the left edge so the real shelf stays at x
            // 0. With 1080 and 20 this is -1100, which becomes shelfOffset, the resting padding
            // for this swipe.
            shelfHolder.addView(dummyView, 0);
            dummyView.refreshGrid(leftShelfType);

            LinearLayout.LayoutParams dummyViewParams = (LinearLayout.LayoutParams)dummyView.getLayoutParams();
            dummyViewParams.setMargins(0, 0, margin, 0);
            shelfHolder.setPadding(-viewWidth - margin, 0, viewWidth + margin, 0);
            shelfOffset = -viewWidth - margin;
        } else {
            // RIGHT puts the placeholder after the shelf, with the gap on its left; at zero
            // padding it is already past the right edge, so shelfOffset is 0.
            shelfHolder.addView(dummyView, 1);
            dummyView.refreshGrid(rightShelfType);

            LinearLayout.LayoutParams dummyViewParams = (LinearLayout.LayoutParams)dummyView.getLayoutParams();
            dummyViewParams.setMargins(margin, 0, 0, 0);
            shelfHolder.setPadding(0, 0, 0, 0);
            shelfOffset = 0;
        }
        // Every child, the placeholder included, is fixed to exactly one screen width so that the
        // offsets above line up.
        int count = shelfHolder.getChildCount();
        for (int i=0; i<count; i++) {
            View child = shelfHolder.getChildAt(i);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)child.getLayoutParams();
            layoutParams.width = viewWidth;
            child.setLayoutParams(layoutParams);
        }
    }
    
    /**
     * 本棚スクロールのインジケータを表示する
     */
    public void showScrollIndicator() {
        if (scrollIndicator == null) {
            // Looked up lazily on first use.
            scrollIndicator = findViewById(R.id.shelf_scroll_indicator);
        }
        // With exactly one shelf the indicator is hidden and any pending fade is cancelled.
        if (BookshelfDB.getInstance().getSortedShelves().size() == 1) {
            hideHandler.removeMessages(0);
            scrollIndicator.setVisibility(View.GONE);
            return;
        }
        // Stops any fade still running, so the indicator is shown at full opacity.
        scrollIndicator.clearAnimation();
        scrollIndicator.setVisibility(View.VISIBLE);
        // N秒後に非表示
        hideHandler.removeMessages(0);

        // Each call restarts a 10000 ms timer, so the indicator fades only after that long with no
        // further call.
        final int fadeAfterShown = 10000;
        hideHandler.sendMessageDelayed(hideHandler.obtainMessage(0), fadeAfterShown);
    }
    
    /**
     * スワイプで隣の本棚を出す処理を行う。
     * @param ev MotionEvent
     * @return スワイプの処理をしたか否か
     */
    public boolean handleTouch(MotionEvent ev) {
        // While the release animation runs, events are ignored and false is returned; nothing else
        // moves the holder until the end callback clears the flag.
        if (animating) {
            return false; // スワイプアニメーション中はイベントを処理しない
        }
        
        final float x = ev.getX();
        final float y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down event only records the anchor points and does not change the state.
                lastX = x;
                touchDownX = x;
                touchDownY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                float xDiff = Math.abs(touchDownX - x);
                // The distance is measured from the down point against
                // ShelfConfig.compactCoverHeight. Skipped moves leave lastX unchanged, so the
                // first handled move applies the whole movement since the last handled x.
                if (xDiff <= ShelfConfig.compactCoverHeight) { // 微少な移動に対しては処理しない
                    break;
                }
                // The direction compares this move with the last handled position, and a side is
                // picked only when the distance from the down point also exceeds touchSlop. A drag
                // to the right (growing x) reveals the LEFT placeholder; a drag to the left
                // reveals the RIGHT one.
                if (spaceState == HorizontalSpaceState.DORMANT) {
                    if (lastX < x) {
                        if (touchSlop < x - touchDownX) {
                            spaceState = HorizontalSpaceState.LEFT;
                            layoutShelves();
                        }
                    } else {
                        // hx > x を含む
                        if (touchSlop < touchDownX - x) {
                            spaceState = HorizontalSpaceState.RIGHT;
                            layoutShelves();
                        }
                    }
                }
                // The indicator is shown during a slide only when there is more than one shelf.
                if (spaceState != HorizontalSpaceState.DORMANT
                        && 1 < BookshelfDB.getInstance().getSortedShelves().size()) {
                    scrollIndicator.clearAnimation();
                    scrollIndicator.setVisibility(View.VISIBLE);
                }
                if (shelfHolder == null) {
                    shelfHolder = (LinearLayout)findViewById(R.id.shelf_holder);
                }
                // New left padding is the current padding plus the finger movement since lastX.
                // The right padding is set to its negative, so the content keeps its width and
                // simply shifts.
                int padding = shelfHolder.getPaddingLeft() + (int)(x - lastX);
                switch (spaceState) {
                    case LEFT:
                        // padding < shelfOffset を含む
                        if (padding < shelfOffset) {
                            // Dragging back past the resting position cancels the swipe: the
                            // placeholder is removed, the padding returns to 0, and touchDownX is
                            // reset so a side can be picked again from here. With shelfOffset
                            // -1100, a padding of -1110 cancels.
                            spaceState = HorizontalSpaceState.DORMANT;
                            touchDownX = x;
                            // ダミー本棚のレイアウトを復帰
                            shelfHolder.removeView(dummyView);
                            shelfOffset = 0;
                            padding = 0;
                        } else {
                            // スワイプ中の位置を制限
                            int limit = shelfOffset + viewWidth / 2;
                            // Limits the reveal to half a screen: with shelfOffset -1100 and width
                            // 1080 the limit is -560, so at most 540 px of the placeholder shows.
                            if (limit < padding) {
                                padding = limit;
                            }
                        }
                        shelfHolder.setPadding(padding, 0, -padding, 0);
                        break;
                    case RIGHT:
                        // shelfOffset < padding を含む
                        if (shelfOffset < padding) {
                            // For RIGHT the resting offset is 0, so any positive padding, meaning
                            // a drag back to the right past the start, cancels the swipe.
                            spaceState = HorizontalSpaceState.DORMANT;
                            touchDownX = x;
                            // ダミー本棚のレイアウトを復帰
                            shelfHolder.removeView(dummyView);
                            shelfOffset = 0;
                            padding = 0;
                        } else {
                            // スワイプ中の位置を制限
                            int limit = shelfOffset + (-viewWidth) / 2;
                            // With width 1080 the limit is -540, so the holder can move at most
                            // half a screen to the left.
                            if (padding < limit) {
                                padding = limit;
                            }
                        }
                        shelfHolder.setPadding(padding, 0, -padding, 0);
                        break;
                    case DORMANT:
                        break;
                }
                // Updated only for handled moves; see the filter above.
                lastX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel is handled like a release, so the holder still settles through the
                // animation.
                if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    Log.w("PUBLIS", "PseudoSlideLayout::slide(): ACTION_CANCEL occurred.");
                }
                lastX = x;
                if (spaceState != HorizontalSpaceState.DORMANT) {
                    boolean toLeft = false;
                    // How far the holder has moved from its resting padding for this side:
                    // positive for LEFT, negative for RIGHT. For LEFT, a padding of -800 with
                    // shelfOffset -1100 gives 300.
                    float xDistance = shelfHolder.getPaddingLeft() - shelfOffset;
                    float yDiff = y - touchDownY;
                    // The slide completes only if the horizontal distance is at least
                    // ShelfConfig.gridCoverHeight, the vertical drift since the down event is at
                    // most ShelfConfig.listCoverHeight, and there is more than one shelf;
                    // otherwise it snaps back.
                    boolean decided = (xDistance != 0 && ShelfConfig.gridCoverHeight <= Math.abs(xDistance) && Math.abs(yDiff) <= ShelfConfig.listCoverHeight
                            && 1 < BookshelfDB.getInstance().getSortedShelves().size());
                    switch (spaceState) {
                        case LEFT:
                            // SlideAnimation with toLeft false animates the padding to 0, and with
                            // toLeft true it animates to -docedX. For LEFT a padding of 0 shows
                            // the whole placeholder, so completing needs toLeft false; for RIGHT,
                            // completing means moving to -docedX, so the flag is reversed.
                            toLeft = !decided;
                            break;
                        case RIGHT:
                            toLeft = decided;
                            break;
                        case DORMANT:
                            break;
                    }
                    
                    // Stops any earlier animation on this layout before the new one starts.
                    clearAnimation();
                    int docedX = 0;
                    LinearLayout.LayoutParams dummyParams = (LinearLayout.LayoutParams)dummyView.getLayoutParams();
                    if (spaceState == HorizontalSpaceState.LEFT) {
                        // docedX is the placeholder width plus the gap on the side facing the
                        // shelf, so it is the full shift from one view to the next: with 1080 and
                        // 20 it is 1100, which equals -shelfOffset for LEFT.
                        docedX = dummyView.getWidth() + dummyParams.rightMargin;
                    } else {
                        docedX = dummyView.getWidth() + dummyParams.leftMargin;
                    }
                    SlideAnimation slideAnimation = new SlideAnimation(shelfHolder, toLeft, docedX);
                    final int duration = 300; // ms
                    slideAnimation.setDuration(duration);
                    Interpolator interpolator = new DecelerateInterpolator();
                    slideAnimation.setInterpolator(interpolator);
                    
                    // Captured now so the callbacks still see the decision and the release
                    // distance after spaceState is reset below.
                    final boolean shouldComplete = decided;
                    final float currentX = shelfHolder.getPaddingLeft() - shelfOffset;
                    slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationStart(Animation animation) {
                            if (slideListener != null) {
                                if (shouldComplete) {
                                    // Reported only for completing slides, with the signed release
                                    // distance.
                                    slideListener.onSlideStart(currentX);
                                }
                            }
                        }
                    });
                    slideAnimation.setEndListener(new CustomAnimationListener() {
                        @Override
                        public void onAnimationEnd() {
                            // The layout is reset before the listener is told, and only then is
                            // the lock released and the indicator timer restarted.
                            resetLayout();
                            if (slideListener != null) {
                                if (shouldComplete) {
                                    slideListener.onSlideEnd(currentX);
                                }
                            }
                            animating = false;
                            showScrollIndicator();
                        }
                    });
                    // Set before the animation starts and cleared only by the end callback.
                    animating = true;
                    startAnimation(slideAnimation);
                    // Going back to DORMANT at once stops onInterceptTouchEvent from intercepting
                    // and makes this call return false.
                    spaceState = HorizontalSpaceState.DORMANT; // アニメーション開始後は、このイベントの処理の対象外とする
                } else if (scrollIndicator.getVisibility() == View.VISIBLE) {
                    showScrollIndicator();
                }
                break;
        }
        // True only while a side is picked and the finger is still down.
        return false || spaceState != HorizontalSpaceState.DORMANT;
    }
    
    /**
     * ナビゲーション用のインジケータを非表示にするためのアニメーション
     */
    private void fadeOutIndicator() {
        // Fades from fully opaque to transparent over fadeDuration; the end listener then sets
        // GONE so the hidden indicator takes no space.
        AlphaAnimation fadeOutAnim = new AlphaAnimation(1f, 0f);
        fadeOutAnim.setDuration(fadeDuration);

        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                scrollIndicator.setVisibility(View.GONE);
            }
            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        scrollIndicator.startAnimation(fadeOutAnim);
    }
    
    public int getDummyCount() {
        // Delegates to the placeholder, whose count is always 0.
        return dummyView.getCount();
    }
    
    /**
     * スワイプ時に隣の本棚の代わりに表示するダミー本棚。
     * セルの背景はスワイプ先の本棚のタイプに合わせる。
     */
    private class DummyBookshelfView extends LinearLayout{
        final LinearLayout gridContainer;
        final LinearLayout listContainer;
        int rowCount;
        int cellSize;
        ViewMode viewMode;
        String searchString;
        final EditText searchEdit;
        final Button listViewButton;
        final View cloudButtonLayout;
        final Button offlineViewModeButton;
        
        /**
         * コンストラクタ
         * @param context　Context
         */
        public DummyBookshelfView(Context context) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            Resources res = context.getResources();
            final int margin = res.getDimensionPixelSize(R.dimen.shelf_tool_bar_height) / 2;
            setPadding(0, 0, 0, 0);
            // Fills the parent here; layoutShelves later sets its width to one screen through the
            // holder's LinearLayout params.
            setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);          
            View headerView = inflater.inflate(R.layout.shelf_book_gridline_header, null);
            addView(headerView);
            searchEdit = (EditText)headerView.findViewById(R.id.shelflist_btn_search);
            listViewButton = (Button)headerView.findViewById(R.id.shelf_toolbar_btn_listview);
            offlineViewModeButton = (Button)headerView.findViewById(R.id.offline_content_view_mode_list);
            cloudButtonLayout = headerView.findViewById(R.id.shelflist_cloud_shelf_btn_layout);
            
            // グリッド表示
            gridContainer = new LinearLayout(context);
            gridContainer.setOrientation(LinearLayout.VERTICAL);

            // リスト表示
            listContainer = new LinearLayout(context);
            listContainer.setBackgroundResource(R.drawable.common_gradient_bg);
            addView(gridContainer, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            addView(listContainer, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            // viewMode is still null at this point, so the call does not return early and GRID is
            // applied to both the button and the containers.
            setViewMode(ViewMode.GRID);
            // Stays empty until setSearchString is called; refreshGrid copies it into the edit
            // field.
            searchString = "";
        }
        
        /**
         * 表示モードに合わせてボタン画像と、gridContainer・listContainerの表示を切り替える。
         */
        public void setViewMode(ViewMode viewMode) {
            // An unchanged mode returns early, so repeated calls do not redo the backgrounds or
            // visibility.
            if (this.viewMode == viewMode) {
                return;
            }
            this.viewMode = viewMode;
            if (viewMode == ViewMode.GRID) {
            	// The button shows the image of the mode it would switch to, not the current one.
            	listViewButton.setBackgroundResource(R.drawable.opt_shelf_list_button); // リスト表示ボタンの画像
            	
                gridContainer.setVisibility(View.VISIBLE);
                listContainer.setVisibility(View.GONE);
            } else {
            	listViewButton.setBackgroundResource(R.drawable.opt_shelf_grid_button); // グリッド表示ボタンの画像
            	
                gridContainer.setVisibility(View.GONE);
                listContainer.setVisibility(View.VISIBLE);
            }
        }

        /**
         * オフラインコンテンツの表示・非表示を制御する。
         * @param offlineMode true:ONのアイコン、false:OFFのアイコン
         * @see  #setContentViewMode(boolean) 
         */
        public void setOfflineMode(boolean offlineMode) {
        	// true shows the ON background and false the OFF background; nothing else changes.
        	if (offlineMode) {
                offlineViewModeButton.setBackgroundResource(R.drawable.offline_content_view_on);        		
        	} else {
                offlineViewModeButton.setBackgroundResource(R.drawable.offline_content_view_off);
        	}
        }
        
        /**
         * クラウド本棚ボタンの表示・非表示を制御する。
         * @param visibility
         * @see  #setCloudBtnVisibility(int)
         */
        public void setCloudVisibility(int visibility) {
        	cloudButtonLayout.setVisibility(visibility);
        }
        
        /**
         * フィルタで指定された文字列をフィールドに保存する。<br>
         * 表示直前にsetText()するので、ここではsetText()しない。
         * @param searchString
         */
        public void setSearchString(String searchString) {
            this.searchString = searchString;
        }

        /**
         * 検索文字列を反映し、グリッド表示時は指定した本棚タイプの背景でセルを並べる。
         */
        public void refreshGrid(ShelfType shelfType) {
            // Applies the stored search text and drops focus so the placeholder field does not
            // take input.
            searchEdit.setText(searchString);
            searchEdit.clearFocus();
            setPadding(0, 0, 0, 0);
            // In list mode only the header is refreshed; the list container keeps the background
            // set in the constructor.
            if (viewMode == ViewMode.GRID) {
                // グリッド表示
                Context context = getContext();
                gridContainer.removeAllViews();
                int screenHeight = ((WindowManager)context.getSystemService(
                        Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
                ShelfConfig.CoverParams param = ShelfConfig.computeCoverParams(context);
                cellSize = ShelfUtils.calcCoverGridWidth(context, param.coverHeight, param.heightDiff);

                // 画面の高さを埋めるセルの数
                rowCount = (int)Math.ceil((float)screenHeight / cellSize);
                // セルを配置する。
                for (int i = 0; i < rowCount; i++) {
                    // セルごとに背景を設定する。
                    ImageView lowerCell = new ImageView(context);
                    // Each row's background is chosen by its row index and the given shelf type.
                    int resId = ShelfUtils.getShelfCoverColor(i, shelfType);
                    lowerCell.setBackgroundResource(resId);
                    gridContainer.addView(lowerCell, LayoutParams.FILL_PARENT, cellSize);
                }
            }
        }
        
        /**
         * 個数0
         * @return 0
         */
        public int getCount() {
            // Always 0.
            return 0;
        }
    }

    /**
     * スライドアニメーション完了後、実行する処理のコールバック
     */
    interface CustomAnimationListener {
        /**
         * 終了時に呼ばれる。
         * */
        void onAnimationEnd();
    }
    
    /**
     * スワイプで隣の本棚を出すスライドアニメーションの処理クラス
     */
    class SlideAnimation extends Animation {
        private final View target;
        private final int startPadding;
        private int endPadding;
        private final boolean toLeft;
        private CustomAnimationListener endListener;
        
        /**
         * コンストラクタ
         * @param target ターゲットのView
         * @param toLeft true:左に隠れるようにスライド, false:元の位置に戻すようにスライド
         * @param viewWidth スライド量
         */
        SlideAnimation(View target, boolean toLeft, int viewWidth) {
            // The viewWidth parameter here is the slide distance (docedX), not the layout width;
            // endPadding is set only when toLeft is true.
            this.target = target;
            startPadding = target.getPaddingLeft();
            this.toLeft = toLeft;
            if (toLeft) {
                endPadding = -viewWidth;
            }
        }

        /**
         * アニメーションを進める。
         * @param interpolatedTime アニメーションの経過度合い 0.0..1.0
         * @param t トランスフォーメーション
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // With toLeft, the padding moves linearly from startPadding to endPadding: from -800
            // to -1100 it is -950 at 0.5. Otherwise it moves toward 0: from -800 it is -400 at
            // 0.5.
            int padding = 0;
            if (toLeft) {
                padding = (int)((endPadding - startPadding) * interpolatedTime + startPadding);
            } else {
                padding = (int)((1.0f - interpolatedTime) * startPadding);
            }
            // The right padding mirrors the left, as in handleTouch, so the content only shifts.
            target.setPadding(padding, 0, -padding, 0);
            // The end callback is posted rather than called directly, and it is nulled after its
            // first run, so extra frames at 1 do not call it again.
            if (interpolatedTime == 1f) {
                // 終了時のコールバックは後からメインスレッドで一度だけ呼ぶ
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (endListener != null) {
                            endListener.onAnimationEnd();
                            endListener = null;
                        }
                    }
                });
            }
        }
        
        /**
         * コールバックを設定する
         * @param listener コールバック
         */
        public void setEndListener(CustomAnimationListener listener) {
            endListener = listener;
        }
    }

    /**
     * スワイプで隣の本棚を出す状態を表す列挙型
     */
    enum HorizontalSpaceState {
        /**何もしていない(対向シェルフが非表示)*/
        DORMANT,
        /**左のシェルフをスワイプで表示*/
        LEFT,
        /**右のシェルフをスワイプで表示*/
        RIGHT,
    }
    
    /**
     * Display mode shared by the placeholder and its callers; it selects which placeholder
     * container is visible.
     */
    public enum ViewMode {
        /** 棚ビュー */
        GRID,
        /** リストビュー */
        LIST    
    }

    /**
     * スライドイベントのコールバックインターフェース
     */
    public interface SlideAnimationListener {
        /**
         * Shows the first shelf (index 0), leaving a selection mode or another screen first.
         */
        public void onFirstShelfRequested();

        /**
         * スライドアニメーション開始時点で呼ばれる。
         * 
         * @param distance スライド開始時の背景本棚の位置x[ピクセル]
         */
        public void onSlideStart(float distance);

        /**
         * スライドアニメーション完了時点で呼ばれる。
         * 
         * @param distance スライド開始時の背景本棚の位置x[ピクセル]
         */
        public void onSlideEnd(float distance);
    }
}

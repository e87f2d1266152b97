package com.talbeza.bookreader;

import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.welvimex.android.chogazo.core.BookView;

/**
 * Class to manage when and where to show link(s) highlight
 */
public class LinkHighlightManager {
    /**
     * We have to double-check link overlapping only when existing area and displayed area have overlapping
     * rectangle. The default value is 0.1, which means 10% of a size of the existing area.
     */
    public static final float OVERLAPPING_RATIO = 0.1F;

    /**
     * We need a key of LinkHighlightAreaContainer to stores it to a HashMap. We don't have a specific
     * identifier for link, so we need to create unique key.
     *
     * @param pageIndex a page index where the link belongs
     * @param overallLinkIndex an overall link index the link should be
     * @return A new string object for a key of LinkHighlightAreaContainer
     */
    @NonNull
    public static String createLinkHighlightAreaId(int pageIndex, int overallLinkIndex) {
        // With the ":" delimiter, page 3 and link 12 give "3:12". parsePageIndex and
        // parseLinkHighlightIndex split on the first delimiter, so the two parts must stay plain
        // integers.
        return pageIndex + LINK_ID_DELIMITER + overallLinkIndex;
    }

    /**
     * To find out the BookView.PageStatus object that has actual link highlight area inside it.
     *
     * @param linkHighlightAreaContainer A LinkHighlightAreaContainer object to check
     * @param pageStatuses A list of BookView.PageStatus objects to be compared
     * @return A BookView.PageStatus object to be found, null if not found
     */
    @Nullable
    public static BookView.PageStatus extractBelongingPageStatus(@NonNull LinkHighlightAreaContainer linkHighlightAreaContainer,
                                                                 @NonNull List<BookView.PageStatus> pageStatuses) {
        // The page index is taken from the link id, so only containers created by
        // createLinkHighlightAreaId can be matched here.
        int pageIndex = parsePageIndex(linkHighlightAreaContainer.getLinkId());

        for (BookView.PageStatus pageStatus : pageStatuses) {
            if (pageIndex == pageStatus.getPageIndex()) {
                return pageStatus;
            }
        }

        return null;
    }

    /**
     * @param linkHighlightId A identifier of the link highlight
     * @return Page index of the link highlight
     */
    public static int parsePageIndex(@NonNull String linkHighlightId) {
        // An id without the delimiter gives -1 here, and substring then throws. Ids must always
        // come from createLinkHighlightAreaId.
        int idx = linkHighlightId.indexOf(LINK_ID_DELIMITER);
        String pageIndex = linkHighlightId.substring(0, idx);
        return Integer.valueOf(pageIndex);
    }

    /**
     * @param linkHighlightId A identifier of the link highlight
     * @return Index of the link highlight
     */
    public static int parseLinkHighlightIndex(@NonNull String linkHighlightId) {
        int idx = linkHighlightId.indexOf(LINK_ID_DELIMITER);
        // Everything after the first delimiter is parsed, so "3:12" yields 12. A non-numeric tail
        // throws NumberFormatException.
        String linkHighlightIndex = linkHighlightId.substring(idx + 1);
        return Integer.valueOf(linkHighlightIndex);
    }

    /**
     * To update view position and scale according to the size/scale of the actual link highlight area
     *
     * @param linkHighlightView A view to be updated
     * @param highlightLinkBoundingBox Information to get view size and scale of the link highlight area
     * @param pageStatus Information to get drawing size and position of the page canvas
     */
    public static void updateLinkHighlightView(@NonNull View linkHighlightView,
                                               @NonNull RectF highlightLinkBoundingBox,
                                               @NonNull BookView.PageStatus pageStatus) {
        int highlightWidth = linkHighlightView.getWidth();
        int highlightHeight = linkHighlightView.getHeight();
        // A width of zero is taken to mean the view is not laid out yet. Scaling by it would
        // divide by zero, so the work is deferred until layout.
        if (highlightWidth == 0) {
            // If we didn't call measure() for linkHighlightView, we should use OnGlobalLayoutListener
            // because View#getWidth() will return 0, until onLayout() is invoked.
            linkHighlightView.setVisibility(View.INVISIBLE);
            linkHighlightView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first so it runs only once. The nested call can
                    // then register a fresh listener if the width is still zero.
                    linkHighlightView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    updateLinkHighlightView(linkHighlightView, highlightLinkBoundingBox, pageStatus);
                    linkHighlightView.setVisibility(View.VISIBLE);
                }
            });
            // TODO: if updateLinkHighlightView() will be called before View is laid out, we need to avoid creating multiple listeners...
        } else {
            // The pivot sits at the top-left so that scaling keeps the translated origin in place.
            // With a centred pivot the view would drift away from the link box.
            linkHighlightView.setPivotX(0);
            linkHighlightView.setPivotY(0);
            // TODO: We might need different scale if Xscale and Yscale goes even slightly different...?
            linkHighlightView.setScaleX((highlightLinkBoundingBox.width() * pageStatus.getDrawingWidthRatio()) / highlightWidth);
            // Both axes use getDrawingWidthRatio, so page coordinates scale uniformly. For
            // example, a 50x20 box with ratio 2.0 on a 100x40 view gives scale 1.0 on each axis.
            linkHighlightView.setScaleY((highlightLinkBoundingBox.height() * pageStatus.getDrawingWidthRatio()) / highlightHeight);
            // The page-space left edge is scaled and then offset by the drawing area origin. For
            // example, left 30, ratio 2.0 and area left 15 give translation 75.
            int x = (int)(highlightLinkBoundingBox.left * pageStatus.getDrawingWidthRatio() + pageStatus.getDrawingArea().left);
            linkHighlightView.setTranslationX(x);
            int y = (int)(highlightLinkBoundingBox.top * pageStatus.getDrawingWidthRatio() + pageStatus.getDrawingArea().top);
            linkHighlightView.setTranslationY(y);
        }
    }

    /**
     * To determine whether we should show a new link highlight area or not. If the overlapping rectangle
     * between the displayed area and the link highlight area is at least the threshold ratio of the
     * link highlight area, the link highlight area should be shown.
     *
     * @param pageStatus The page contains interesting link
     * @param linkHighlightAreaContainer The object may contain interesting link highlight area
     * @param highlightLinkBoundingBox Bounding box of the interesting link highlight area
     * @return A boolean value represents whether we should show the link highlight area or not
     */
    public static boolean shouldShow(@NonNull BookView.PageStatus pageStatus,
                                     @Nullable LinkHighlightAreaContainer linkHighlightAreaContainer,
                                     @NonNull RectF highlightLinkBoundingBox) {
        // A container that is already shown is never re-evaluated. It returns false here until it
        // is removed or the map is cleared.
        if (linkHighlightAreaContainer == null || !linkHighlightAreaContainer.isAlreadyShown()) {
            // getDisplayedArea is treated as percentages of the page size. For example, left 25 on
            // a page 800 wide gives 200.
            RectF displayedArea = new RectF(
                    pageStatus.getSize().width * pageStatus.getDisplayedArea().left / 100,
                    pageStatus.getSize().height * pageStatus.getDisplayedArea().top / 100,
                    pageStatus.getSize().width * pageStatus.getDisplayedArea().right / 100,
                    pageStatus.getSize().height * pageStatus.getDisplayedArea().bottom / 100);
            if (displayedArea.contains(highlightLinkBoundingBox)) {
                return true;
            }
            // RectF.intersect replaces displayedArea with the overlap when it returns true. The
            // area computed below is therefore the overlap, not the whole displayed area.
            if (displayedArea.intersect(highlightLinkBoundingBox)) {
                float highlightLinkBoundingBoxSize = highlightLinkBoundingBox.width() * highlightLinkBoundingBox.height();
                float displayedAreaSize = displayedArea.width() * displayedArea.height();
                // The link is shown when the overlap covers at least 10% of its box. For example,
                // a 100x50 box needs an overlap of 500 or more.
                if (highlightLinkBoundingBoxSize * OVERLAPPING_RATIO <= displayedAreaSize) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final String LINK_ID_DELIMITER = ":";

    @NonNull
    public final FrameLayout               mViewContainer;
    @Nullable
    public       LinkAreaHighlightViewProvider mLinkHighlightViewProvider;
    @NonNull
    public final LinkAreaHighlightViewProvider mInternalLinkHighlightViewProvider;
    @NonNull
    public final ConcurrentHashMap<String, LinkHighlightAreaContainer> mLinkHighlightAreaContainerHashMap;

    @NonNull
    public final Handler       mHandler;

    @NonNull
    public final AtomicBoolean mIsTouching;
    @NonNull
    public final AtomicBoolean mIsAnimating;

    /**
     * Handler() binds to the looper of the calling thread, so the manager must be built on a
     * thread that has a looper. Every posted view change runs on that thread.
     */
    public LinkHighlightManager(@NonNull FrameLayout viewContainer) {
        mViewContainer = viewContainer;
        mInternalLinkHighlightViewProvider = new LinkAreaHighlightViewProviderImpl();
        mLinkHighlightAreaContainerHashMap = new ConcurrentHashMap<>();

        mHandler = new Handler();
        mIsTouching = new AtomicBoolean(false);
        mIsAnimating = new AtomicBoolean(false);
    }

    @Nullable
    public LinkAreaHighlightViewProvider getLinkAreaHighlightViewProvider() {
        return mLinkHighlightViewProvider;
    }

    public void onTouchEvent(@NonNull MotionEvent event) {
        // Highlights are hidden as soon as a touch starts. mIsTouching then blocks new highlights
        // until UP or CANCEL arrives.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mIsTouching.set(true);
            hideVisibleLinkHighlightView();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mIsTouching.set(false);
            break;
        }
    }

    public void reset() {
        hideVisibleLinkHighlightView();
        // Clearing is posted after the hide task, so the hide still sees the containers and can
        // remove their views first.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLinkHighlightAreaContainerHashMap.clear();
            }
        });
    }

    public void setLinkAreaHighlightViewProvider(@Nullable LinkAreaHighlightViewProvider linkAreaHighlightViewProvider) {
        mLinkHighlightViewProvider = linkAreaHighlightViewProvider;
    }

    public void updateLinkHighlightView(@NonNull final List<BookView.PageStatus> pageStatuses, boolean isAnimatingNow) {
        // getAndSet stores the new state and reports whether it changed. Views are hidden only on
        // the transition into animating, not on every animating frame.
        boolean isChanged = (isAnimatingNow != mIsAnimating.getAndSet(isAnimatingNow));

        // Highlights are recomputed only while idle. The rebuild runs on the handler thread, and
        // pageStatuses is captured by reference.
        if (!mIsTouching.get() && !isAnimatingNow) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateLinkHighlightView(pageStatuses);
                }
            });
        } else if (isAnimatingNow && isChanged) {
            hideVisibleLinkHighlightView();
        }
    }

    private void updateLinkHighlightView(@NonNull final List<BookView.PageStatus> pageStatuses) {
        // remove containers that are NOT displaying
        List<View> disappearingLinkHighlightViews = null;
        // Removal during this loop is allowed because ConcurrentHashMap iterators never throw
        // ConcurrentModificationException.
        for (LinkHighlightAreaContainer container : mLinkHighlightAreaContainerHashMap.values()) {
            BookView.PageStatus belongingPageStatus = extractBelongingPageStatus(container, pageStatuses);
            final View linkHighlightView = container.getLinkHighlightView();

            if (belongingPageStatus != null) {
                if (linkHighlightView == null) {
                    continue;
                }

                int highlightLinkIndex = parseLinkHighlightIndex(container.getLinkId());
                RectF updatedLinkBoundingBox = belongingPageStatus.getLinkBoundingBoxes().get(highlightLinkIndex);

                // If actual size of link highlight area is different, we have to change the size and position of the link highlight view
                if (updatedLinkBoundingBox.width() != container.getLinkHighlightArea().getWidth()
                        || updatedLinkBoundingBox.height() != container.getLinkHighlightArea().getHeight()) {
                    // change size and position of the view object
                    updateLinkHighlightView(linkHighlightView, updatedLinkBoundingBox, belongingPageStatus);
                }
            } else {
                // if linkHighlightView is displaying still, we have to remove it
                if (linkHighlightView != null) {
                    if (disappearingLinkHighlightViews == null) {
                        disappearingLinkHighlightViews = new ArrayList<>();
                    }
                    disappearingLinkHighlightViews.add(linkHighlightView);
                }
                // The container is dropped so that its link can be shown again when its page
                // returns.
                mLinkHighlightAreaContainerHashMap.remove(container.getLinkId());
            }
        }

        // hideLinkHighlightView throws on an empty array, so it is called only when the list is
        // non-empty.
        if (disappearingLinkHighlightViews != null && !disappearingLinkHighlightViews.isEmpty()) {
            hideLinkHighlightView(disappearingLinkHighlightViews.toArray(new View[0]));
        }

        List<View> linkHighlightViews = null;
        for (BookView.PageStatus pageStatus : pageStatuses) {
            List<RectF> linkBoundingBoxes = pageStatus.getLinkBoundingBoxes();
            for (int i = 0; i < linkBoundingBoxes.size(); i++) {
                String linkHighlightAreaId = createLinkHighlightAreaId(pageStatus.getPageIndex(), i);
                LinkHighlightAreaContainer linkHighlightAreaContainer = mLinkHighlightAreaContainerHashMap.get(linkHighlightAreaId);
                RectF highlightLinkBoundingBox = linkBoundingBoxes.get(i);
                if (shouldShow(pageStatus, linkHighlightAreaContainer, highlightLinkBoundingBox)) {
                    // If linkHighlightAreaContainer is null, we have to create a container for new link...
                    LinkHighlightArea linkHighlightArea;
                    if (linkHighlightAreaContainer == null) {
                        linkHighlightArea = new LinkHighlightArea(
                                linkHighlightAreaId,
                                (int)(highlightLinkBoundingBox.width() * pageStatus.getDrawingWidthRatio()),
                                (int)(highlightLinkBoundingBox.height() * pageStatus.getDrawingWidthRatio()));
                        linkHighlightAreaContainer = new LinkHighlightAreaContainer(linkHighlightArea);
                    }

                    // A container that is not yet shown, whether new or already stored, gets a new
                    // view here. If the provider returns null, nothing is stored and the link is
                    // retried on the next update.
                    View linkHighlightView = mInternalLinkHighlightViewProvider.createLinkAreaHighlightView(linkHighlightAreaContainer.getLinkHighlightArea());
                    if (linkHighlightView != null) {
                        if (linkHighlightViews == null) {
                            linkHighlightViews = new ArrayList<>();
                        }
                        linkHighlightAreaContainer.setLinkHighlightView(linkHighlightView);
                        // Marking the container as shown stops shouldShow from creating a second
                        // view for the same link.
                        linkHighlightAreaContainer.setAlreadyShown(true);
                        linkHighlightViews.add(linkHighlightView);
                        mViewContainer.addView(linkHighlightView);
                        mLinkHighlightAreaContainerHashMap.put(linkHighlightAreaContainer.getLinkId(), linkHighlightAreaContainer);

                        // Positioning happens after addView. This lets an unmeasured view defer
                        // itself through the layout listener.
                        updateLinkHighlightView(linkHighlightView, highlightLinkBoundingBox, pageStatus);
                    }
                }
            }
        }
        if (linkHighlightViews != null && !linkHighlightViews.isEmpty()) {
            // All new views start their animation together in a single provider call.
            mInternalLinkHighlightViewProvider.startAnimation(linkHighlightViews.toArray(new View[0]));
        }
    }

    private void hideVisibleLinkHighlightView() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<View> linkHighlightViewList = null;

                for (LinkHighlightAreaContainer container : mLinkHighlightAreaContainerHashMap.values()) {
                    final View linkHighlightView = container.getLinkHighlightView();
                    if (linkHighlightView == null) {
                        continue;
                    } else {
                        if (linkHighlightViewList == null) {
                            linkHighlightViewList = new ArrayList<>();
                        }
                        linkHighlightViewList.add(linkHighlightView);
                        // The view reference is cleared, but the container stays in the map.
                        // Because it is still marked as shown, its link will not reappear until it
                        // is removed or the map is cleared.
                        container.setLinkHighlightView(null);
                    }
                }
                if (linkHighlightViewList != null && !linkHighlightViewList.isEmpty()) {
                    hideLinkHighlightView(linkHighlightViewList.toArray(new View[0]));
                }
            }
        });
    }

    private void hideLinkHighlightView(@NonNull View[] linkHighlightViews) {
        if (linkHighlightViews.length == 0) {
            // Callers guarantee a non-empty array, and an empty one is rejected.
            throw new RuntimeException();
        }

        // Animations are stopped before the views leave the container.
        mInternalLinkHighlightViewProvider.stopAnimation(linkHighlightViews);
        for (View linkHighlightView : linkHighlightViews) {
            mViewContainer.removeView(linkHighlightView);
        }
    }

    /**
     * This provider forwards calls to the optional external provider and does nothing when that
     * provider is null. This lets callers use it without null checks.
     */
    private class LinkAreaHighlightViewProviderImpl implements LinkAreaHighlightViewProvider {
        @Nullable
        @Override
        public View createLinkAreaHighlightView(@NonNull LinkHighlightArea linkHighlightArea) {
            return mLinkHighlightViewProvider == null ?
                    null :
                    mLinkHighlightViewProvider.createLinkAreaHighlightView(linkHighlightArea);
        }

        @Override
        public void startAnimation(@NonNull View[] linkHighlightViews) {
            if (mLinkHighlightViewProvider != null) {
                mLinkHighlightViewProvider.startAnimation(linkHighlightViews);
            }
        }

        @Override
        public void stopAnimation(@NonNull View[] linkHighlightViews) {
            if (mLinkHighlightViewProvider != null) {
                mLinkHighlightViewProvider.stopAnimation(linkHighlightViews);
            }
        }
    }
}

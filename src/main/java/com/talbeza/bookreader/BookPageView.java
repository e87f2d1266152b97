package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.AbstractFixedLayoutContainer;
import com.talbeza.bookreader.container.AbstractFixedLayoutEpubContainer;
import com.talbeza.bookreader.container.AbstractReflowableEpubContainer;
import com.talbeza.bookreader.container.Container;
import com.talbeza.bookreader.container.ContentScrollDirection;
import com.talbeza.bookreader.container.DynamicAdvertisement;
import com.talbeza.bookreader.container.EpubNavigationItem;
import com.talbeza.bookreader.container.EpubPublication;
import com.talbeza.bookreader.container.PageProgressionDirection;
import com.talbeza.bookreader.container.Publication;
import com.talbeza.bookreader.container.SpineItemRef;
import com.talbeza.bookreader.container.cfi.CfiParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jp.welvimex.android.chogazo.core.BlankPageData;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.LoadExecutor;
import jp.welvimex.android.chogazo.core.SheetLayout;
import jp.welvimex.android.chogazo.core.epub.EpubBook;
import jp.welvimex.android.chogazo.core.epub.EpubKey;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.error.DrawBaseTileError;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.mars.core.BitmapReceiver;
import jp.welvimex.android.mars.core.BookmarkReceiver;
import jp.welvimex.android.mars.core.DisplayablePageProvider;
import jp.welvimex.android.mars.core.FileProvider;
import jp.welvimex.android.mars.core.GutterMode;
import jp.welvimex.android.mars.core.Marker;
import jp.welvimex.android.mars.core.MarsInitParams;
import jp.welvimex.android.mars.core.MarsView;
import jp.welvimex.android.mars.core.MediaPlaybackPolicy;
import jp.welvimex.android.mars.core.NavErrorHandler;
import jp.welvimex.android.mars.core.OpfErrorHandler;
import jp.welvimex.android.mars.core.PageCountCache;
import jp.welvimex.android.mars.core.PageCountsCacheChangeListener;
import jp.welvimex.android.mars.core.PageJumpListener;
import jp.welvimex.android.mars.core.ScreenOrientation;
import jp.welvimex.android.mars.core.SimpleViewerStateListener;
import jp.welvimex.android.mars.core.epub.PageProgression;
import jp.welvimex.android.mars.core.setting.ContentColor;
import jp.welvimex.android.mars.core.setting.FontFamily;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This is the base class of widgets that display books. This class provides functionality to display
 * books and relevant UI and settings and also provides APIs for relevant operations.
 */
public class BookPageView extends FrameLayout {

    /**
     * Returned or passed to callbacks in place of a 1-origin page number when a reference cannot
     * be resolved, a number is out of range or the total page count is not known yet.
     */
    public static final int INVALID_PAGE_NUMBER = -1;

    /** The container last given to {@link #openBook(Container, Uri)}, for its table of contents. */
    @Nullable
    public Container mOpenedContainer;

    /**
     * Engine for reflowable EPUB books. It is non-null only between initMarsView and
     * destroyMarsView, and because openBook destroys both engines before creating one, it is never
     * set at the same time as mCgvView after an open.
     */
    @Nullable
    public MarsView mMarsView;
    /**
     * Engine for fixed-layout containers. It is created by initCgvView from the private openBook
     * overload and cleared by destroyCgvView.
     */
    @Nullable
    public BookView mCgvView;

    /**
     * One instance is shared by both engines, so the previous page index and the time it was
     * reached survive across page-change callbacks. destroy resets it with clearAll so a new book
     * starts without a previous page.
     */
    public final OnPageChangedListenerImpl mOnPageChangedListenerImpl = new OnPageChangedListenerImpl();
    /**
     * Registered on every new MarsView. It relays analysis start and finish through
     * mOnAnalysisListenerNotifier, and an unopenable result also triggers destroy.
     */
    public final OnAnalysisListenerImpl mOnAnalysisListenerImpl = new OnAnalysisListenerImpl();
    /**
     * Registered on every new BookView. It turns BookView stage changes into analysis
     * notifications and a forced page-change report.
     */
    public final ViewerStageChangeListenerImpl mViewerStageChangeListenerImpl = new ViewerStageChangeListenerImpl();
    /**
     * Holds the single analyzing flag that isAnalyzing reports. Start and finish events from
     * openBook, from either engine and from requestAnalysis all pass through it, so
     * mAnalysisListener hears each start and each finish once.
     */
    public final OnAnalysisListenerNotifier mOnAnalysisListenerNotifier = new OnAnalysisListenerNotifier();
    /**
     * Work deferred until the current analysis finishes, such as a requestCurrentPageNumbers call
     * made while BookView is analyzing. The set is backed by a ConcurrentHashMap, so adding during
     * iteration does not throw, and the same Runnable instance added twice is stored once. destroy
     * clears it without running anything.
     */
    public final Set<Runnable> mReservationsAfterAnalyzing = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Wraps each MarsView error in this package's ViewerError, with the type chosen by
     * ViewerError.ErrorType.valueOf, before handing it to mViewerErrorListener.
     */
    public final ViewerErrorListenerImpl mViewerErrorListenerImpl = new ViewerErrorListenerImpl();
    /**
     * Receives BookView errors. It also carries the flag that decides whether failed pages get an
     * error image or a failed mark; updateCgvConfiguration turns the flag on only when a loading
     * image is configured.
     */
    public final OnErrorListenerImpl mOnErrorListenerImpl = new OnErrorListenerImpl();
    /**
     * A single policy object reused for every MarsView; updateMediaPlaybackPolicy overwrites all
     * of its fields before handing it over.
     */
    public final MediaPlaybackPolicy mMediaPlaybackPolicy = new MediaPlaybackPolicy();
    /**
     * Keeps mCacheForCurrentBook encoded from the latest page count caches that MarsView reports,
     * so getCacheData can return them.
     */
    public final PageCountsCacheChangeListenerImpl mCacheListenerImpl = new PageCountsCacheChangeListenerImpl();
    /**
     * Registered on each MarsView; it answers true to every OPF problem callback.
     */
    public final OpfErrorHandlerImpl mOpfErrorHandler = new OpfErrorHandlerImpl();
    /**
     * Registered on each MarsView; it answers true to every navigation document problem callback.
     */
    public final NavErrorHandlerImpl mNavErrorHandler = new NavErrorHandlerImpl();
    /**
     * Tells MarsView the last page a contents preview may show, derived from the configured
     * preview page count.
     */
    public final DisplayablePageProviderImpl mDisplayablePageRestrictor = new DisplayablePageProviderImpl();
    /**
     * Pending searchNext and searchPrevious callbacks. Each entry removes itself when it answers;
     * clearSearchListeners answers the rest with ERROR and destroy drops them unanswered.
     */
    public final ArrayList<SearchFocusChangeListener> mSearchFocusChangeListenerList = new ArrayList<>();
    /**
     * Draws link highlights over BookView pages. It is refreshed after scrolls, zooms,
     * drawing-area changes, jumps and touch-up events, and reset whenever BookView content is
     * refreshed or the viewer is destroyed.
     */
    public final LinkHighlightManager mLinkHighlightManager = new LinkHighlightManager(this);
    /**
     * Applied to the live engine by applyPageAnimationType. SCROLL also turns off duplicate
     * filtering of page-change events in OnPageChangedListenerImpl unless the check is forced.
     */
    public PageAnimationType mPageAnimationType = PageAnimationType.SLIDE;
    /**
     * Receives messages posted by the injected script. An internal-play message records its
     * context id so onStop can pause that media; other messages drive
     * mExternalMediaPlayerListener.
     */
    public JavaScriptMessageListenerImpl mJavaScriptMessageListener = new JavaScriptMessageListenerImpl();
    @NonNull
    public DynamicAdvertisementManager mDynamicAdvertisementManager = new DynamicAdvertisementManager();
    /**
     * Upper zoom limit copied into each new engine and pushed to the live one by
     * setMaxClampedScale.
     */
    public float mMaxClampedScale = DEFAULT_MAX_CLAMPED_SCALE;
    /**
     * Milliseconds. It is copied into each new engine and pushed to the live one by
     * setSlideAnimationDuration.
     */
    public int mSlideAnimationDuration = DEFAULT_DURATION;
    /**
     * Milliseconds. Only MarsView receives it; BookView has no curl animation in this class.
     */
    public int mCurlAnimationDuration = DEFAULT_DURATION;
    /**
     * Only setFlickSwitchingEnabled and isFlickSwitchingEnabled touch this value in this class.
     */
    public boolean mFlickSwitchingEnabled = false;
    /**
     * Mapped one-to-one onto the live engine's gesture enum by applyPageChangingGesture.
     */
    public PageChangingGesture mPageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
    /**
     * Kept between 0.01 and 0.99 with at most two decimals by setPageTransitionThreshold, and
     * copied into each new engine.
     */
    public float mPageTransitionThreshold = DEFAULT_PAGE_TRANSITION_THRESHOLD;
    /**
     * Copied into each new engine and pushed to the live one by setKeepScale.
     */
    public boolean mKeepScale = false;
    @ColorInt
    public int mLinkRectColor = Color.argb(128, 255, 153, 0);
    /**
     * Passed to MarsView.open together with the file provider when a reflowable book is opened;
     * setFileScrambleKey changes it for later opens.
     */
    public int mFileScrambleKey = 0;
    /**
     * Turned into a BookView PageDrawingStyle by convertToPageDrawingStyle in initCgvView and
     * setDrawingColorOnLoading.
     */
    public DrawingColor mDrawingColor = DrawingColor.BLANK_SPACE_COLOR;

    /**
     * Created for each reflowable book in openBook. It turns span-format and DOM-position
     * references into CFIs for goPageAtReference; destroy closes and clears it.
     */
    @Nullable
    public PageJumpUriConverter mPageJumpUriConverter;

    /**
     * Created for each reflowable book in openBook. It converts highlight ranges into CFIs for
     * MarsView markers; removeTextHighlights cancels its requests by highlight id and destroy
     * closes it.
     */
    @Nullable
    public UriConverter mHighlightUriConverter;

    /**
     * Converts between CFI ranges and span-format ranges in both directions. It owns a one-thread
     * executor that close shuts down, which destroy triggers.
     */
    @Nullable
    public SpanFormatConverter mSpanFormatConverter;

    // The latest touch event with two or more pointers. Its pointers are reported with pinch events.
    @Nullable
    public MotionEvent mLastMultiTouchEvent;

    /**
     * Built from the two handle rectangles on each selection change and cleared when the selection
     * finishes. While either is null the handle-drag listener ignores every touch.
     */
    @Nullable
    public SelectionHandleParameters mStartSelectionParameters;
    @Nullable
    public SelectionHandleParameters mEndSelectionParameters;
    /**
     * Never null after construction, because initBookPageView passes null to
     * setStartSelectionHandle, which substitutes a DefaultSelectionHandle.
     */
    @Nullable
    public SelectionHandle mStartSelectionHandle;
    @Nullable
    public SelectionHandle mEndSelectionHandle;
    /**
     * Overlay added in initBookPageView. Engine views are inserted at index 0, so this overlay and
     * the selection handle view always draw above the book. Both engines report page edges to it.
     */
    public ScrollIndicatorView mScrollIndicatorView;
    /**
     * Receives PageChangeEvents built by OnPageChangedListenerImpl from either engine.
     */
    public PageChangeListener mPageChangeListener;
    /**
     * Told about moves before the first or past the last page by both MarsView block requests and
     * BookView page moves.
     */
    public EndOfBookListener mEndOfBookListener;
    public TapEventListener mTapEventListener;
    public SelectionHandleView mSelectionHandleView;
    public SelectionListener mSelectionListener;
    public DrawListener mDrawListener;
    public ScrollListener mScrollListener;
    public ScaleListener mScaleListener;
    public FileScrambleListener mFileScrambleListener;
    /**
     * PAUSE_ON_FILE_CHANGE turns video autoplay off in updateMediaPlaybackPolicy;
     * PAUSE_ON_PAGE_CHANGE leaves it on.
     */
    public MediaPlayingType mVideoPlayingType = MediaPlayingType.PAUSE_ON_PAGE_CHANGE;
    /**
     * PAUSE_ON_FILE_CHANGE turns audio autoplay off in updateMediaPlaybackPolicy;
     * PAUSE_ON_PAGE_CHANGE leaves it on.
     */
    public MediaPlayingType mAudioPlayingType = MediaPlayingType.PAUSE_ON_PAGE_CHANGE;

    /**
     * Created only for reflowable books in openBook and released by destroy. Custom video
     * playback, media URI resolution and the custom view listener depend on it.
     */
    @Nullable
    public VideoViewProxy mVideoViewProxy;
    public AnalysisListener mAnalysisListener;
    /**
     * Reused rectangle of one end of the current selection. onSelectionChanged fills both
     * rectangles, and the handle-drag listener reloads them on each down event.
     */
    @NonNull
    public final RectF mStartSelectionPosition = new RectF();
    @NonNull
    public final RectF mEndSelectionPosition = new RectF();
    // This holds raw touch event positions, used for calculating distance to handle.
    @NonNull
    public final PointF mStartSelectionPoint = new PointF();
    @NonNull
    public final PointF mEndSelectionPoint = new PointF();
    public CustomViewListener mCustomViewListener;
    /**
     * Consulted at call time by DefaultVideoPosterProviderImpl, so a new provider takes effect
     * without recreating MarsView.
     */
    public VideoPosterProvider mDefaultVideoPosterProvider;
    /**
     * Set from the EPUB publication of a fixed-layout book in the private openBook. TOP_TO_BOTTOM
     * forces vertical scrolling, no page gap and the SCROLL animation on BookView; destroy resets
     * it to null.
     */
    public ContentScrollDirection mContentScrollDirection;
    /**
     * Registered on every new MarsView for its whole life. It holds the one pending startSearch
     * callback.
     */
    @NonNull
    public final SearchStateListener mSearchStateListener = new SearchStateListener();

    /**
     * Set in openBook when the first "mediaplayer" access meta property equals "external",
     * ignoring case. It makes the DEPEND_ON_CONTENTS player type choose the external player in
     * isUsingExternalPlayer.
     */
    public boolean mIsEnableMediaPlayerByMetaData = false;

    @Nullable
    public ExternalMediaPlayerListener mExternalMediaPlayerListener;

    /**
     * Receives errors from both engines and from openBook, wrapped as this package's ViewerError.
     */
    public ViewerErrorListener mViewerErrorListener;

    /**
     * Handed to VideoViewProxy through a provider that reads this field each time it is asked, so
     * setVideoLoadingProgressView takes effect for an already open book.
     */
    @Nullable
    public View mVideoLoadingView = null;

    /**
     * Every stored highlight with its text. setTextHighlightData replaces it wholesale,
     * addTextHighlights adds to it, and each new MarsView re-applies it as markers.
     */
    @NonNull
    public TextHighlightSet mTextHighlightSet = new TextHighlightSet();

    /**
     * Encoded page count cache of the open book, updated from MarsView callbacks. getCacheData
     * prefers it over mCacheForNextOpen.
     */
    @Nullable
    public String mCacheForCurrentBook = null;
    /**
     * Cache given by loadCacheData. loadPageCountsCache consumes it when the next MarsView is
     * created and moves it into mCacheForCurrentBook.
     */
    @Nullable
    public String mCacheForNextOpen = null;

    /**
     * Asked by the advertisement manager for views to place on blank pages; without it
     * advertisement pages are not updated.
     */
    @Nullable
    public AdvertisementViewProvider mAdvertisementViewProvider = null;
    /**
     * Replaced by setAdvertisementDeployments and null when nothing is loaded or loading failed.
     * Its deployments become BookView blank pages in initCgvView.
     */
    @Nullable
    public AdvertisementManager mAdvertisementManager = null;

    /**
     * Context id of the script that reported internal playback; -1 when no pause is pending.
     */
    public int mJsMessageIdForInternalPlayer = -1;

    /**
     * Settings read by updateCommonConfiguration, updateMarsConfiguration and
     * updateCgvConfiguration. Changes reach the engines when requestAnalysis, onSizeChanged or
     * engine creation runs these methods.
     */
    public final Configuration mConfiguration;

    /**
     * The default duration of page transition animation.
     */
    public static final int DEFAULT_DURATION = 250;

    /**
     * The default font size of the book. (px)
     */
    public static final int DEFAULT_FONT_SIZE_PX = 16;

    /**
     * The default max clamped scale expression value.
     */
    public static final float DEFAULT_MAX_CLAMPED_SCALE = 4.0f;

    /**
     * The default threshold(ratio),from which the page transitions,
     * of the movement of the page starting from safety point.
     */
    public static final float DEFAULT_PAGE_TRANSITION_THRESHOLD = 0.5f;

    /**
     * The minimum value of threshold.
     */
    public static final float MIN_PAGE_TRANSITION_THRESHOLD = 0.01f;

    /**
     * The maximum value of threshold.
     */
    public static final float MAX_PAGE_TRANSITION_THRESHOLD = 0.99f;

    /**
     * Sorts PageArea arrays by ascending page number before scroll and scale listeners see them.
     */
    public static final PageAreaComparator PAGEAREA_COMPARATOR = new PageAreaComparator();

    public BookPageView(@NonNull final Context context) {
        super(context);
        // mConfiguration is final and created before the child views, so every later configuration
        // update can rely on it.
        mConfiguration = new Configuration(context);

        initBookPageView(context);
    }

    /**
     * This is the constructor for inflation.
     */
    public BookPageView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        mConfiguration = new Configuration(context);

        initBookPageView(context);
    }

    /**
     * Passes the value to the callback if the callback is set.
     *
     * @param callback the callback, may be null
     * @param value    the value to pass
     */
    public static <T> void accept(@Nullable final ResultCallback<T> callback, @Nullable final T value) {
        // Lets callers pass a null callback without a check of their own; the methods that take a
        // nullable callback mostly answer through here.
        if (callback != null) {
            callback.accept(value);
        }
    }

    /**
     * Limits MarsView to the pages of a contents preview.
     */
    private class DisplayablePageProviderImpl implements DisplayablePageProvider {

        public DisplayablePageProviderImpl() {
        }

        @Override
        public int getDisplayableLimitPage() {
            // With a preview count of 5 the last displayable 0-origin page is 4; a count of 0 or
            // below gives -1, which this class uses for an unrestricted book.
            final int contentsPreviewPageCount = mConfiguration.getContentsPreviewPageCount();
            return contentsPreviewPageCount > 0 ? (contentsPreviewPageCount - 1) : -1;
        }

        @Override
        public int getFallbackPage() {
            // Page 0, the first page, is the page offered when a restricted page is requested.
            return 0;
        }
    }

    /**
     * Turns MarsView requests to move before the first or past the last block into start-of-book
     * and end-of-book notifications.
     */
    private class OnRequestMovingBlockListenerImpl implements MarsView.OnRequestMovingBlockListener {

        public OnRequestMovingBlockListenerImpl() {
        }

        @Override
        public void onRequestLeadingBlock(final boolean animated) {
            if (mEndOfBookListener != null) {
                mEndOfBookListener.onStartOfBook(animated);
            }
        }

        @Override
        public void onRequestTrailingBlock(final boolean animated) {
            if (mEndOfBookListener != null) {
                mEndOfBookListener.onEndOfBook(animated);
            }
        }
    }

    /**
     * Forwards BookView scroll and zoom completion first to the link highlight overlay and then to
     * the host, with pages as 1-origin PageArea values sorted by page number.
     */
    private class OnCgvPageManipulationCompleteListenerImpl implements BookView.PageManipulationCompleteListener {

        public OnCgvPageManipulationCompleteListenerImpl() {
        }

        /**
         * Each displayed area is copied into a new RectF, so the event does not share a rectangle
         * with the engine's page status.
         */
        private PageArea[] convertToPageAreas(List<BookView.PageStatus> pageStatuses) {
            PageArea[] pageAreas = new PageArea[pageStatuses.size()];
            for (int i = 0; i < pageStatuses.size(); ++i) {
                // Index starts with 0 internally, however, the public API of PageArea uses 1-origin.
                pageAreas[i] = new PageArea(pageStatuses.get(i).getPageIndex() + 1,
                        new RectF(pageStatuses.get(i).getDisplayedArea()));
            }
            Arrays.sort(pageAreas, PAGEAREA_COMPARATOR);
            return pageAreas;
        }

        @Override
        public void onScrollComplete(@NonNull List<BookView.PageStatus> pageStatuses) {
            if (mCgvView == null) {
                return;
            }
            // Link highlights are refreshed even when no scroll listener is registered; only the
            // listener call is skipped.
            mLinkHighlightManager.updateLinkHighlightView(pageStatuses, mCgvView.isZoomAnimating());
            if (mScrollListener == null) {
                return;
            }
            mScrollListener.onPageScrolled(convertToPageAreas(pageStatuses));
        }

        @Override
        public void onZoomComplete(@NonNull List<BookView.PageStatus> pageStatuses) {
            if (mCgvView == null) {
                return;
            }
            // Same order as for scrolling: highlights first, then the scale listener if one is
            // set.
            mLinkHighlightManager.updateLinkHighlightView(pageStatuses, mCgvView.isZoomAnimating());
            if (mScaleListener == null) {
                return;
            }
            mScaleListener.onScaleChanged(convertToPageAreas(pageStatuses));
        }
    }

    /**
     * MarsView counterpart of the BookView completion listener. It skips the link highlight
     * overlay, which this class drives only for BookView.
     */
    private class OnMarsPageManipulationCompleteListenerImpl implements MarsView.PageManipulationCompleteListener {

        public OnMarsPageManipulationCompleteListenerImpl() {
        }

        @NonNull
        private PageArea[] convertToPageAreas(@NonNull List<MarsView.PageStatus> pageStatuses) {
            final PageArea[] pageAreas = new PageArea[pageStatuses.size()];
            for (int i = 0; i < pageStatuses.size(); ++i) {
                // Index starts with 0 internally, however, the public API of PageArea uses 1-origin.
                pageAreas[i] = new PageArea(pageStatuses.get(i).getPageIndex() + 1,
                        new RectF(pageStatuses.get(i).getRect()));
            }
            Arrays.sort(pageAreas, PAGEAREA_COMPARATOR);
            return pageAreas;
        }

        @Override
        public void onScrollComplete(@NonNull List<MarsView.PageStatus> pageStatuses) {
            if (mScrollListener == null) {
                return;
            }

            mScrollListener.onPageScrolled(convertToPageAreas(pageStatuses));
        }

        @Override
        public void onZoomComplete(@NonNull List<MarsView.PageStatus> pageStatuses) {
            if (mScaleListener == null) {
                return;
            }

            mScaleListener.onScaleChanged(convertToPageAreas(pageStatuses));
        }
    }

    /**
     * Mirrors MarsView selection events into the handle view and the host's SelectionListener.
     */
    private class SelectionEventListenerImpl implements MarsView.SelectionEventListener {

        public SelectionEventListenerImpl() {
        }

        @Override
        public void onSelectionStarted() {
            if (mSelectionListener != null) {
                mSelectionListener.onSelectionStarted();
            }
        }

        @Override
        public void onSelectionFinished(@NonNull String selectedTextCfi) {
            if (mSelectionListener != null) {
                // A CFI without a range, which a collapsed selection yields, is reported to the
                // listener as null.
                mSelectionListener.onSelectionFinished(CfiParser.hasRange(selectedTextCfi) ? selectedTextCfi : null);
            }

            // Clearing the handle parameters also makes the handle-drag listener stop intercepting
            // touches until a new selection is drawn.
            mSelectionHandleView.clearHandle();
            mStartSelectionParameters = null;
            mEndSelectionParameters = null;
        }

        @Override
        public void onSelectionChanged(@NonNull MarsView.SelectionBoundsParams params) {
            // The order in which the two handle rectangles are stored depends on
            // isEndHandleHidden: as given when it is true, swapped when it is false.
            if (params.isEndHandleHidden) {
                mStartSelectionPosition.set(params.startHandle);
                mEndSelectionPosition.set(params.endHandle);
            } else {
                mStartSelectionPosition.set(params.endHandle);
                mEndSelectionPosition.set(params.startHandle);
            }
            // Equal rectangles mean a collapsed selection, so handles are cleared instead of
            // drawn.
            if (!params.startHandle.equals(params.endHandle)) {
                mStartSelectionParameters = new SelectionHandleParameters(mStartSelectionPosition);
                mEndSelectionParameters = new SelectionHandleParameters(mEndSelectionPosition);

                mSelectionHandleView.drawHandle(
                        mStartSelectionHandle,
                        mStartSelectionParameters,
                        mEndSelectionHandle,
                        mEndSelectionParameters);
            } else {
                mSelectionHandleView.clearHandle();
            }

            if (mSelectionListener != null) {
                mSelectionListener.onSelectionChanged();
            }
        }
    }

    /**
     * A single class serves both engines because their draw callbacks have the same two methods.
     */
    private class OnDrawListenerImpl implements MarsView.OnDrawListener, BookView.OnDrawListener {

        public OnDrawListenerImpl() {
        }

        @Override
        public void onPageDrawMiss() {
            if (mDrawListener != null) {
                mDrawListener.onPageDrawMiss();
            }
        }

        @Override
        public void onPageDrawFinished() {
            if (mDrawListener != null) {
                mDrawListener.onPageDrawFinished();
            }
        }
    }

    /**
     * Lets the user drag a selection handle. A down event on a handle records the offset from the
     * finger to that end's character center, each move re-selects with the dragged end shifted by
     * that offset while the other end stays put, and any other action ends the drag. It returns
     * true only while a handle is hit or dragged.
     */
    private class TouchEventWithSelectingListenerImpl
            implements MarsView.TouchEventWithSelectingListener {
        @NonNull
        public final PointF mDistanceToTextFromHandle = new PointF();
        public boolean mIsDraggingStartHandle = false;
        public boolean mIsDraggingEndHandle = false;

        @Override
        public boolean onTouchEventWithSelecting(
                @NonNull final PointF touchPoint, final int motionEventAction) {
            // Touches are ignored unless a drag is in progress or a new down event arrives, and
            // only while both handle parameters exist.
            if ((!mIsDraggingStartHandle && !mIsDraggingEndHandle && motionEventAction != MotionEvent.ACTION_DOWN)
                    || mStartSelectionParameters == null
                    || mEndSelectionParameters == null) {
                return false;
            }

            if (motionEventAction == MotionEvent.ACTION_DOWN) {
                // The rectangles are reloaded from the current handle parameters before hit
                // testing, so the centers below match the handles as drawn.
                mStartSelectionPosition.set(mStartSelectionParameters.getCharacterPosition());
                mEndSelectionPosition.set(mEndSelectionParameters.getCharacterPosition());

                // If the two handles overlap, both flags can be true; the start handle then wins,
                // because the offset and the move branch both test it first.
                mIsDraggingStartHandle = mStartSelectionHandle != null
                        && mStartSelectionHandle.hitTest(touchPoint, mStartSelectionParameters);
                mIsDraggingEndHandle = mEndSelectionHandle != null
                        && mEndSelectionHandle.hitTest(touchPoint, mEndSelectionParameters);

                if (mIsDraggingStartHandle || mIsDraggingEndHandle) {
                    mStartSelectionPoint.set(
                            mStartSelectionPosition.centerX(),
                            mStartSelectionPosition.centerY());
                    mEndSelectionPoint.set(
                            mEndSelectionPosition.centerX(),
                            mEndSelectionPosition.centerY());

                    if (mIsDraggingStartHandle) {
                        // For a start character centered at (100, 200) touched at (110, 240) the
                        // offset is (-10, -40), so a later move of the finger to (150, 300)
                        // selects from (140, 260).
                        mDistanceToTextFromHandle.set(
                                mStartSelectionPoint.x - touchPoint.x,
                                mStartSelectionPoint.y - touchPoint.y);
                    } else {
                        mDistanceToTextFromHandle.set(mEndSelectionPoint.x - touchPoint.x,
                                mEndSelectionPoint.y - touchPoint.y);
                    }
                    return true;
                }
                return false;
            }

            if (motionEventAction == MotionEvent.ACTION_MOVE) {
                final float x = touchPoint.x + mDistanceToTextFromHandle.x;
                final float y = touchPoint.y + mDistanceToTextFromHandle.y;
                if (mIsDraggingStartHandle) {
                    // The fixed end is the stored center of the other end, so the selection keeps
                    // its anchor while only the dragged end follows the finger.
                    mMarsView.setSelection(x, y, mEndSelectionPoint.x, mEndSelectionPoint.y);
                    mStartSelectionPoint.set(x, y);
                } else {
                    mMarsView.setSelection(mStartSelectionPoint.x, mStartSelectionPoint.y, x, y);
                    mEndSelectionPoint.set(x, y);
                }
                return true;
            }

            // Up, cancel or any other action ends the drag and clears the offset, and the event is
            // not consumed.
            mIsDraggingEndHandle = false;
            mIsDraggingStartHandle = false;
            mDistanceToTextFromHandle.set(0, 0);
            return false;
        }
    }

    /**
     * Only BACKGROUND_COLOR maps to PER_LAYER; BLANK_SPACE_COLOR maps to ALL_AT_ONCE.
     */
    @NonNull
    public static BookView.PageDrawingStyle convertToPageDrawingStyle(@NonNull final DrawingColor drawingColor) {
        return (drawingColor == DrawingColor.BACKGROUND_COLOR)
                ? BookView.PageDrawingStyle.PER_LAYER
                : BookView.PageDrawingStyle.ALL_AT_ONCE;
    }

    /**
     * Turns BookView stage changes into analysis notifications and a page-change report.
     */
    private class ViewerStageChangeListenerImpl implements BookView.ViewerStageChangeListener {

        public ViewerStageChangeListenerImpl() {
        }

        @Override
        public void onStageChanged(@NonNull final BookView.ViewerStage stage) {
            if (mCgvView == null) {
                return;
            }
            // Dispatch on the stage ordinal: 0 starts an analysis notification, 2 finishes it and
            // reports the shown pages, 1 and any other ordinal do nothing.
            switch (stage.ordinal()) {
                case 0:
                    // Starts raised by BookView stage changes report autoOpenable as false.
                    mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(false);
                    break;
                case 1:
                    break;
                case 2:
                    mOnAnalysisListenerNotifier.notifyOnAnalysisFinishedIfNeeded(true);
                    // The forced page-change check that follows tells the host which pages are
                    // shown once analysis ends.
                    notifyCgvPageChanged();
                    break;
            }
        }
    }

    /**
     * Forwards MarsView analysis events to the shared notifier.
     */
    private class OnAnalysisListenerImpl implements MarsView.OnAnalysisListener {

        public OnAnalysisListenerImpl() {
        }

        @Override
        public void onAnalysisStarted(final boolean autoOpenable) {
            mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(autoOpenable);
        }

        @Override
        public void onAnalysisFinished(final boolean openable) {
            // An unopenable book is torn down before the listener is told. destroy also clears
            // mReservationsAfterAnalyzing, so work queued during this analysis is dropped rather
            // than run.
            if (!openable) {
                destroy();
            }
            mOnAnalysisListenerNotifier.notifyOnAnalysisFinishedIfNeeded(openable);
        }
    }

    /**
     * Turns raw start and finish events into strictly alternating notifications to
     * mAnalysisListener and runs the queued reservations after each finish.
     */
    private class OnAnalysisListenerNotifier {

        public boolean mIsAnalyzing = false;

        public OnAnalysisListenerNotifier() {
        }

        /**
         * Called by openBook after destroy, so a new book starts as not analyzing even if the
         * previous analysis never finished.
         */
        private void init() {
            mIsAnalyzing = false;
        }

        private boolean isAnalyzing() {
            return mIsAnalyzing;
        }

        private void notifyOnAnalysisStartedIfNeeded(final boolean autoOpenable) {
            // Notify only once per analysis; a repeated start (e.g. from onSizeChanged()) is ignored.
            if (mIsAnalyzing) { return; }

            mIsAnalyzing = true;
            if (mAnalysisListener != null) {
                mAnalysisListener.onAnalysisStarted(autoOpenable);
            }
        }

        private void notifyOnAnalysisFinishedIfNeeded(final boolean openable) {
            // Notify only once per analysis; a finish without a preceding start is ignored.
            if (!mIsAnalyzing) { return; }

            mIsAnalyzing = false;
            if (mAnalysisListener != null) {
                mAnalysisListener.onAnalysisFinished(openable);
            }

            if (mReservationsAfterAnalyzing.isEmpty()) {
                return;
            }
            // Copy the collection to be executed to use instead of mReservationsAfterAnalyzing.
            // If a runnable adds another runnable, it will be executed by the next analyzing
            // completion, not the same analyzing completion.
            final ArrayList<Runnable> reservations = new ArrayList<>(mReservationsAfterAnalyzing);
            mReservationsAfterAnalyzing.clear();
            for (final Runnable reservation : reservations) {
                reservation.run();
            }
        }
    }

    /**
     * Adapts MarsView's error listener to this class's onError.
     */
    private class ViewerErrorListenerImpl implements jp.welvimex.android.mars.core.ViewerErrorListener {
        public ViewerErrorListenerImpl() {
        }

        @Override
        public void onError(@NonNull final jp.welvimex.android.mars.core.ViewerError error) {
            // The original engine error travels with the wrapped error as its second argument.
            BookPageView.this.onError(new ViewerError(
                    ViewerError.ErrorType.valueOf(error),
                    error));
        }
    }

    /**
     * Handles BookView errors for the host and, when enabled, for the page display.
     */
    private class OnErrorListenerImpl implements BookView.OnErrorListener {
        public boolean mErrorImageEnabled;

        public OnErrorListenerImpl() {
        }

        @Override
        public void onError(@NonNull final CgvError error, final int pageIndex) {
            // Only size and base-tile errors reach the host; other BookView errors are dropped
            // here.
            if (!(error instanceof GetSizeError) && !(error instanceof DrawBaseTileError)) {
                return;
            }
            BookPageView.this.onError(new ViewerError(ViewerError.ErrorType.valueOf(error), error));
            // The host is told even when error images are disabled; only the page marking below
            // depends on the flag.
            if (mCgvView == null || !mErrorImageEnabled) {
                return;
            }
            // Retryable errors show error image 0, the loading image that updateCgvConfiguration
            // installs as the only entry. Other errors mark the page failed, and
            // onDownloadFinished can later reload such pages.
            if (error.isRetryable()) {
                mCgvView.setErrorImage(pageIndex, 0);
            } else {
                mCgvView.markPageFailed(pageIndex);
            }
        }

        public void setErrorImageEnabled(final boolean enabled) {
            mErrorImageEnabled = enabled;
        }
    }

    /**
     * Keeps advertisement views and link highlights in step with the BookView pages currently laid
     * out.
     */
    private class OnDrawingAreaChangedListenerImpl implements BookView.OnDrawingAreaChangedListener {

        public OnDrawingAreaChangedListenerImpl() {
        }

        /**
         * Blank pages are the advertisement slots inserted from the deployments. When none is in
         * the drawing area, all advertisement views are removed. Nothing happens without BookView,
         * a manager or a view provider.
         */
        private void updateAdvertisementPages(@NonNull final List<BookView.PageStatus> pageStatuses) {
            if (mCgvView == null || mAdvertisementManager == null || mAdvertisementViewProvider == null) {
                return;
            }
            final List<BookView.PageStatus> advertisementStatuses = new ArrayList<>();
            for (BookView.PageStatus status : pageStatuses) {
                if (status.isBlankPage()) {
                    advertisementStatuses.add(status);
                }
            }
            if (advertisementStatuses.size() == 0) {
                mAdvertisementManager.removeAllAdvertisementViews();
                return;
            }
            mAdvertisementManager.updateAdvertisementPages(mAdvertisementViewProvider, advertisementStatuses);
        }

        @Override
        public void onDrawingAreaChanged(@NonNull final List<BookView.PageStatus> pageStatuses) {
            if (mCgvView == null) {
                return;
            }
            // Advertisement views are updated in a later main-thread message rather than inside
            // this callback, while link highlights below are updated at once.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateAdvertisementPages(pageStatuses);
                }
            });
            mLinkHighlightManager.updateLinkHighlightView(pageStatuses, mCgvView.isZoomAnimating());
        }
    }

    /**
     * Converts BookView gestures into this package's TapEvents for mTapEventListener.
     */
    private class TapEventListenerImpl implements BookView.TapEventListener {

        public TapEventListenerImpl() {
        }

        /**
         * A link hit takes precedence: an internal path gives INTERNAL_LINK, otherwise a URI gives
         * EXTERNAL_LINK. Only when no link is hit is the page's image path tried, giving IMAGE.
         * Every other case, including a link hit with neither path nor URI, stays NONE with a null
         * URI.
         */
        @NonNull
        private TapEventListener.TapEvent convertTapEvent(final float x, final float y) {
            TapEventListener.TargetType targetType = TapEventListener.TargetType.NONE;
            Uri uri = null;
            final ClickableMap.HitTestResult hitTestResult = (mCgvView != null) ? mCgvView.hitTestLink(x, y) : null;
            if (hitTestResult != null) {
                if (hitTestResult.getInternalPath() != null) {
                    targetType = TapEventListener.TargetType.INTERNAL_LINK;
                    uri = Uri.parse(hitTestResult.getInternalPath());
                } else if (hitTestResult.getUri() != null) {
                    targetType = TapEventListener.TargetType.EXTERNAL_LINK;
                    uri = hitTestResult.getUri();
                }
            } else {
                final String imagePath = getImagePath(x, y);
                if (imagePath != null) {
                    targetType = TapEventListener.TargetType.IMAGE;
                    uri = Uri.parse(imagePath);
                }
            }
            return new TapEventListener.TapEvent(x, y, targetType, false, uri, null);
        }

        /**
         * Uses the key of the page under the point. For EPUB books the image path is extracted
         * from the key; for other books the key itself is returned as the path.
         */
        @Nullable
        private String getImagePath(final float x, final float y) {
            if (mCgvView == null) {
                return null;
            }
            final BookView.PageStatus pageStatus = mCgvView.getPageStatusAt(x, y);
            if (pageStatus == null) {
                return null;
            }
            final String path = pageStatus.getKey();
            // Returns null when no BookView exists or no page lies under the point.
            return (mCgvView.getBook() instanceof EpubBook) ? EpubKey.extractImage(path) : path;
        }

        @Override
        public void onDoubleTap(@NonNull final MotionEvent e) {
            if (mTapEventListener != null) {
                mTapEventListener.onDoubleTap(convertTapEvent(e.getX(), e.getY()));
            }
        }

        /**
         * A long press is never hit-tested; it always reports NONE at the press position.
         */
        @Override
        public void onLongPress(@NonNull final MotionEvent e) {
            if (mTapEventListener != null) {
                final TapEventListener.TapEvent tapResult = new TapEventListener.TapEvent(
                        e.getX(),
                        e.getY(),
                        TapEventListener.TargetType.NONE);
                mTapEventListener.onLongPress(tapResult);
            }
        }

        @Override
        public void onSingleTapConfirmed(@NonNull final MotionEvent e) {
            if (mTapEventListener != null) {
                mTapEventListener.onSingleTap(convertTapEvent(e.getX(), e.getY()));
            }
        }
    }

    /**
     * Builds PageChangeEvents for both engines. It remembers the last 0-origin index and the time
     * it was reached, so each event carries the previous 1-origin page and how long it stayed
     * shown.
     */
    private class OnPageChangedListenerImpl implements MarsView.OnPageChangedListener, BookView.OnPageChangedListener {
        public long mOldCurrentTime;
        public int mOldPageIndex;
        /**
         * Sorted 1-origin numbers of the last reported spread, used to drop repeated reports of
         * the same pages.
         */
        public int[] mOldPageIndexes;

        public OnPageChangedListenerImpl() {
            clearAll();
        }

        public void clearAll() {
            mOldPageIndex = -1;
            mOldPageIndexes = null;
            mOldCurrentTime = -1L;
        }

        /**
         * Converts the remembered index to a page number: index 4 gives page 5, and -1, meaning no
         * previous page, stays -1.
         */
        public int getNotificationOldPageIndex() {
            return (mOldPageIndex != -1) ? mOldPageIndex + 1 : -1;
        }

        /**
         * Milliseconds since the previous page change, cast to int: a change 3000 ms after the
         * previous one gives 3000. Before the first change it is -1.
         */
        public int getNotificationStayTime(final long currentTimeMillis) {
            return (mOldCurrentTime != -1L) ? (int) (currentTimeMillis - mOldCurrentTime) : -1;
        }

        @Override
        public void onMoveToAfterLastPage(@NonNull final BookView.ProgressionDirection direction,
                final boolean animated) {
            if (mEndOfBookListener != null) {
                mEndOfBookListener.onEndOfBook(animated);
            }
        }

        @Override
        public void onMoveToBeforeFirstPage(@NonNull final BookView.ProgressionDirection direction,
                final boolean animated) {
            if (mEndOfBookListener != null) {
                mEndOfBookListener.onStartOfBook(animated);
            }
        }

        /**
         * This variant reports every call without duplicate filtering and maps an index of -1 to
         * -1 instead of 0.
         */
        @Override
        public void onPageChanged(final int pageIndex, final int firstVisibleIndex, final int lastVisibleIndex,
                final boolean isFirstPage, final boolean isLastPage) {
            final long currentTimeMillis = System.currentTimeMillis();
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageChanged(new PageChangeListener.PageChangeEvent(
                        getNotificationOldPageIndex(),
                        (pageIndex != -1) ? pageIndex + 1 : -1,
                        getNotificationStayTime(currentTimeMillis),
                        isFirstPage,
                        isLastPage,
                        false));
            }
            // The index and time are stored after notifying, so the listener sees the previous
            // values in the event.
            mOldPageIndex = pageIndex;
            mOldCurrentTime = currentTimeMillis;
        }

        @Override
        public void onPageChanged(final int pageIndex, @NonNull final List<Integer> pageIndices,
                final boolean isFirstPage, final boolean isLastPage) {
            // Engine callbacks take the unforced path, where SCROLL mode disables duplicate
            // filtering.
            onPageChanged(pageIndex, pageIndices, isFirstPage, isLastPage, false);
        }

        /**
         * Unless in SCROLL mode or forced, an event whose sorted page numbers equal the last
         * reported set is dropped, so repeated callbacks for one spread notify once. Indices [3,
         * 2] and later [2, 3] both give [3, 4], so the second is dropped. In SCROLL mode every
         * unforced callback is reported and mOldPageIndexes is left unchanged.
         */
        private void onPageChanged(final int pageIndex, @NonNull final List<Integer> pageIndices,
                final boolean isFirstPage, final boolean isLastPage, final boolean forceCheck) {
            if (forceCheck || mPageAnimationType != PageAnimationType.SCROLL) {
                final int[] pageNumbers = convertPageNumbersFromIndexes(pageIndices);
                if (Arrays.equals(mOldPageIndexes, pageNumbers)) {
                    return;
                }
                mOldPageIndexes = pageNumbers;
            }
            final long currentTimeMillis = System.currentTimeMillis();
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageChanged(new PageChangeListener.PageChangeEvent(
                        getNotificationOldPageIndex(),
                        pageIndex + 1,
                        getNotificationStayTime(currentTimeMillis),
                        isFirstPage,
                        isLastPage,
                        false));
            }
            mOldPageIndex = pageIndex;
            mOldCurrentTime = currentTimeMillis;
        }
    }

    @NonNull
    private BookView initCgvView() {
        final Context context = getContext();

        // All listeners of mCgvView are set here because mCgvView is created and destroyed
        // on several execution paths.
        mCgvView = new BookView(context, null);
        // Inserted at index 0 so the selection handle and scroll indicator views added in
        // initBookPageView draw above the pages.
        addView(mCgvView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Each setting stored in a field is copied here because the new BookView starts from its
        // own defaults.
        mCgvView.setMaxScale(mMaxClampedScale);

        mCgvView.setKeepScale(mKeepScale);

        mCgvView.setSlideAnimationDuration(mSlideAnimationDuration);

        mCgvView.setLinkRectColor(mLinkRectColor);

        mCgvView.setPageTransitionThreshold(mPageTransitionThreshold);

        mCgvView.setTapEventListener(new TapEventListenerImpl());

        mCgvView.setOnDrawListener(new OnDrawListenerImpl());

        mCgvView.setOnPageChangedListener(mOnPageChangedListenerImpl);

        mCgvView.setOnAccessScrollListener(new OnCgvAccessScrollListenerImpl());

        mCgvView.setOnErrorListener(mOnErrorListenerImpl);

        mCgvView.setPinchGestureListener(new OnScaleListenerImpl());

        mCgvView.setPageManipulationCompleteListener(new OnCgvPageManipulationCompleteListenerImpl());

        // Advertisement slots become BookView blank pages only if deployments were loaded before
        // this view is created.
        if (mAdvertisementManager != null) {
            mCgvView.setBlankPageData(convertToCgvBlankPageData(mAdvertisementManager.getAdvertisementDeployments()));
        }

        mCgvView.setOnDrawingAreaChangedListener(new OnDrawingAreaChangedListenerImpl());

        mCgvView.setViewerStageChangeListener(mViewerStageChangeListenerImpl);

        mCgvView.setPageDrawingStyle(convertToPageDrawingStyle(mDrawingColor));

        // Both apply methods prefer MarsView when it exists; initCgvView runs only after destroy,
        // so they configure this BookView.
        applyPageAnimationType();
        applyPageChangingGesture();

        // updateCgvConfiguration reads mCgvView, so it must follow the assignment above. The
        // private openBook applies the default layout to the book itself before setContent.
        updateCommonConfiguration();
        updateCgvConfiguration();
        return mCgvView;
    }

    /**
     * Turns deployments into BlankPageData keyed "advertisement-" plus the deployment id. An
     * afterPage above -2 becomes index afterPage - 1, so afterPage 0 gives -1 and afterPage 10
     * gives 9. The first deployment with afterPage -2 is kept as -2 and placed at the front; later
     * ones and any value below -2 are skipped. Null input returns null.
     */
    @Nullable
    private BlankPageData[] convertToCgvBlankPageData(@Nullable final AdvertisementDeployment[] deployments) {
        if (deployments == null) {
            return null;
        }
        final ArrayList<BlankPageData> blankPageDataList = new ArrayList<>();
        boolean afterFirstPageExist = false;
        for (AdvertisementDeployment deployment : deployments) {
            if (deployment.afterPage > -2) {
                // Shift the access key by one page because deployment.afterPage becomes an index, not page number.
                blankPageDataList.add(new BlankPageData("advertisement-" + deployment.id,
                        deployment.afterPage - 1));
            } else if (deployment.afterPage == -2 && !afterFirstPageExist) {
                blankPageDataList.add(0,
                        new BlankPageData("advertisement-" + deployment.id, -2));
                afterFirstPageExist = true;
            }
        }

        return blankPageDataList.toArray(new BlankPageData[0]);
    }

    /**
     * Adds the handle and scroll-indicator overlays. Engine views are added later at index 0, so
     * these two stay on top.
     */
    private void initBookPageView(@NonNull final Context context) {
        // Setup default selection handles.
        mSelectionHandleView = new SelectionHandleView(context);
        addView(mSelectionHandleView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Passing null installs the default handles, which are bound to mSelectionHandleView, so
        // the view must be created before these calls.
        setStartSelectionHandle(null);
        setEndSelectionHandle(null);

        mScrollIndicatorView = new ScrollIndicatorView(context);
        addView(mScrollIndicatorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // All listeners of mMarsView are set here because mMarsView is created and destroyed
    // on several execution paths.
    @NonNull
    private MarsView initMarsView() {
        mMarsView = new MarsView(getContext());
        // The three font families are given only at initialization in this class, so later changes
        // to them in mConfiguration reach only a newly created MarsView.
        mMarsView.initialize(new MarsInitParams.Builder()
                .setStandardFont(mConfiguration.getStandardFontFamily())
                .setSerifFont(mConfiguration.getSerifFontFamily())
                .setSansSerifFont(mConfiguration.getSansSerifFontFamily())
                .setSingleProcess(true)
                .build());
        addView(mMarsView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mMarsView.setMaxScale(mMaxClampedScale);

        mMarsView.setSlideAnimationDuration(mSlideAnimationDuration);

        mMarsView.setCurlAnimationDuration(mCurlAnimationDuration);

        mMarsView.setPageTransitionThreshold(mPageTransitionThreshold);

        // Single taps, double taps and long presses reach GestureListenerImpl, which asks MarsView
        // what was tapped.
        final GestureDetector gestureDetector = new GestureDetector(getContext().getApplicationContext(),
                new GestureListenerImpl());
        mMarsView.setGestureDetector(gestureDetector);

        mMarsView.setOnRequestMovingBlockListener(new OnRequestMovingBlockListenerImpl());

        mMarsView.setOnAnalysisListener(mOnAnalysisListenerImpl);

        mMarsView.setViewerErrorListener(mViewerErrorListenerImpl);

        mMarsView.setOnDrawListener(new OnDrawListenerImpl());

        mMarsView.setSelectionEventListener(new SelectionEventListenerImpl());

        mMarsView.setOnPageChangedListener(mOnPageChangedListenerImpl);

        mMarsView.setTouchEventWithSelectingListener(new TouchEventWithSelectingListenerImpl());

        mMarsView.setDefaultVideoPosterProvider(new DefaultVideoPosterProviderImpl());

        mMarsView.setKeepScale(mKeepScale);

        mMarsView.setOnAccessScrollListener(new OnMarsAccessScrollListenerImpl());

        mMarsView.setPinchGestureListener(new OnScaleListenerImpl());

        mMarsView.setPageManipulationCompleteListener(new OnMarsPageManipulationCompleteListenerImpl());

        // Reads mMarsView, so it must run after the assignment above.
        updateMediaPlaybackPolicy();

        mMarsView.setPageCountsCacheChangeListener(mCacheListenerImpl);
        mMarsView.setOpfErrorHandler(mOpfErrorHandler);
        mMarsView.setNavErrorHandler(mNavErrorHandler);
        mMarsView.setDisplayablePageRestrictor(mDisplayablePageRestrictor);

        // This search listener stays for the view's life; searchNext and searchPrevious add
        // one-shot listeners of their own.
        mMarsView.addStateListener(mSearchStateListener);

        // Stored highlights are re-applied to the new view. Without span-format ranges they become
        // markers directly; otherwise they go through addTextHighlights with setMarkerOnly true,
        // which needs mHighlightUriConverter, so openBook creates the converters before calling
        // initMarsView.
        final ArrayList<TextHighlight> textHighlights = mTextHighlightSet.toTextHighlights();
        if (!KoboUriHelper.hasSpanFormatRange(textHighlights)) {
            if (!textHighlights.isEmpty()) {
                mMarsView.setMarkers(convertMarkers(textHighlights));
            }
        } else {
            final TextHighlight[] textHighlightArray =
                    textHighlights.toArray(new TextHighlight[textHighlights.size()]);
            addTextHighlights(
                    UriConverter.Type.SPAN_FORMAT,
                    textHighlightArray,
                    null,
                    true,
                    false);
        }

        applyPageAnimationType();
        applyPageChangingGesture();

        updateCommonConfiguration();
        updateMarsConfiguration();

        // Injects the media script before openBook calls open on the returned view.
        setJavaScriptResources();

        // Consumes any cache given by loadCacheData before the book opens, so page counts can be
        // reused.
        loadPageCountsCache();

        return mMarsView;
    }

    /**
     * Splits each ARGB int into channels for ContentColor; 0x80FF9900 gives alpha 128, red 255,
     * green 153 and blue 0.
     */
    @NonNull
    private ArrayList<Marker> convertMarkers(@NonNull final List<TextHighlight> textHighlights) {
        final ArrayList<Marker> markers = new ArrayList<>(textHighlights.size());
        for (TextHighlight highlight : textHighlights) {
            markers.add(new Marker(highlight.id, highlight.range,
                    ContentColor.fromArgb(Color.alpha(highlight.color), Color.red(highlight.color),
                            Color.green(highlight.color), Color.blue(highlight.color))));
        }
        return markers;
    }

    /**
     * Only the scroll indicators are shared by both engines.
     */
    private void updateCommonConfiguration() {
        mScrollIndicatorView.setVerticalScrollIndicator(mConfiguration.getVerticalScrollIndicator());
        mScrollIndicatorView.setHorizontalScrollIndicator(mConfiguration.getHorizontalScrollIndicator());
    }

    /**
     * Copies mConfiguration into MarsView's content style and view settings, then applies them. A
     * color value of 0 is passed as ContentColor.UNSET rather than as a color.
     */
    private void updateMarsConfiguration() {
        if (mMarsView == null) {
            return;
        }

        final MarsView.ContentViewStyle contentViewStyle = mMarsView.getContentViewStyle();
        contentViewStyle.setForegroundColor(mConfiguration.getForegroundColor() != 0
                ? ContentColor.fromArgb(Color.alpha(mConfiguration.getForegroundColor()),
                Color.red(mConfiguration.getForegroundColor()),
                Color.green(mConfiguration.getForegroundColor()),
                Color.blue(mConfiguration.getForegroundColor()))
                : ContentColor.UNSET);
        contentViewStyle.setLinkColor(mConfiguration.getLinkForegroundColor() != 0
                ? ContentColor.fromArgb(Color.alpha(mConfiguration.getLinkForegroundColor()),
                Color.red(mConfiguration.getLinkForegroundColor()),
                Color.green(mConfiguration.getLinkForegroundColor()),
                Color.blue(mConfiguration.getLinkForegroundColor()))
                : ContentColor.UNSET);
        final ContentColor backgroundColor = mConfiguration.getBackgroundColor() != 0
                ? ContentColor.fromArgb(Color.alpha(mConfiguration.getBackgroundColor()),
                Color.red(mConfiguration.getBackgroundColor()),
                Color.green(mConfiguration.getBackgroundColor()),
                Color.blue(mConfiguration.getBackgroundColor()))
                : ContentColor.UNSET;
        contentViewStyle.setBackgroundColor(backgroundColor);
        // The view and the pages share one background color.
        contentViewStyle.setPageBackgroundColor(backgroundColor);
        contentViewStyle.setSelectionBackgroundColor(mConfiguration.getSelectionBackgroundColor());
        contentViewStyle.setSelectionForegroundColor(mConfiguration.getSelectionForegroundColor());
        // The font size is a percentage of 16 px, never below 1: 150 gives round(24.0) = 24 px,
        // and 3 gives round(0.48) = 0, clamped to 1.
        final int fontPx = Math.max(Math.round(mConfiguration.getFontSize() * DEFAULT_FONT_SIZE_PX / 100.0f), 1);
        contentViewStyle.setFontSize(fontPx);
        contentViewStyle.setLineHeight(mConfiguration.getLineHeight());
        contentViewStyle.setMarginTop(mConfiguration.getMargin().top);
        contentViewStyle.setMarginBottom(mConfiguration.getMargin().bottom);
        contentViewStyle.setMarginLeft(mConfiguration.getMargin().left);
        contentViewStyle.setMarginRight(mConfiguration.getMargin().right);
        // Dispatch on the ordinal of the landscape spread setting: 0 shows no spread, 1 shows no
        // spread but fits pre-paginated pages to the side edge, any other value shows a spread
        // only when the view is wider than tall.
        switch (mConfiguration.getLandscapeSyntheticSpread().ordinal()) {
            case 0:
                contentViewStyle.setSpread(false);
                mMarsView.setFitPrepaginatedToSideEdge(false);
                break;
            case 1:
                contentViewStyle.setSpread(false);
                mMarsView.setFitPrepaginatedToSideEdge(true);
                break;
            default:
                contentViewStyle.setSpread(this.isLandscape());
                mMarsView.setFitPrepaginatedToSideEdge(false);
                break;
        }
        // Selection, search-hit and blank-space colors are passed through without the
        // 0-means-unset rule used for the colors above.
        contentViewStyle.setPageSpacing(mConfiguration.getInterpageSpace());
        contentViewStyle.setSearchFocusedBackgroundColor(mConfiguration.getSearchHitFocusedBackgroundColor());
        contentViewStyle.setSearchFocusedForegroundColor(mConfiguration.getSearchHitFocusedForegroundColor());
        contentViewStyle.setSearchUnfocusedBackgroundColor(mConfiguration.getSearchHitUnfocusedBackgroundColor());
        contentViewStyle.setSearchUnfocusedForegroundColor(mConfiguration.getSearchHitUnfocusedForegroundColor());
        contentViewStyle.setBlankSpaceColor(mConfiguration.getBlankSpaceColor());
        // The default user agent stylesheet.
        contentViewStyle.setUserStyleSheet(
                "div, p, span, img, svg { max-width: 100%; max-height: 100%; }"
                        + "img, svg { max-height: 95% !important; }"
                        + "body { margin: 0; width: auto !important; height: auto !important; }"
                        + "html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }"
                        + "pre { white-space: pre-wrap; word-break: break-all; }"
                        + "rt { user-select:none; }"
                        + "* { border-width: initial; outline-width: initial; }"
                        + "fieldset, input, iframe { border-width: 2px; }"
                        + "textarea, input[type=\"color\" i], select, hr { border-width: 1px; }"
                        + "input[type=\"range\" i] { border-width: initial; }"
                        + mConfiguration.getUserStyleSheet());
        // The fallback user agent stylesheet below is a simplified version of the default
        // user agent stylesheet above.
        contentViewStyle.setAppendedStyleSheet(
                "body { margin: 0; }"
                        + "html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }"
                        + "* { border-width: initial; outline-width: initial; }"
                        + mConfiguration.getUserStyleSheet());
        // Font face ordinal 1 selects serif, 2 sans-serif, and any other value the default family.
        switch (mConfiguration.getFontFace().ordinal()) {
            case 1:
                contentViewStyle.setFontFamily(FontFamily.SERIF);
                break;
            case 2:
                contentViewStyle.setFontFamily(FontFamily.SANS_SERIF);
                break;
            default:
                contentViewStyle.setFontFamily(FontFamily.DEFAULT);
                break;
        }
        contentViewStyle.setShowsHeader(mConfiguration.getShowsHeader());
        // Page numbers are shown only when the header is shown, whatever getShowsPageNumber says.
        if (mConfiguration.getShowsHeader()) {
            contentViewStyle.setShowsPageNumber(mConfiguration.getShowsPageNumber());
        } else {
            contentViewStyle.setShowsPageNumber(false);
        }
        final String headerFontFamily = mConfiguration.getHeaderFontFamily();
        // An empty header font family falls back to the standard font family given at
        // initialization.
        if (headerFontFamily.isEmpty()) {
            contentViewStyle.setHeaderFontFamily(mConfiguration.getStandardFontFamily());
        } else {
            contentViewStyle.setHeaderFontFamily(headerFontFamily);
        }
        // Derived from the top margin; see calculateHeaderTextSize.
        final float headerTextSize = calculateHeaderTextSize();
        contentViewStyle.setHeaderTextSize(headerTextSize);

        // MarsView scrolls vertically only from the page alignment setting; the content scroll
        // direction used for BookView is not consulted here.
        mMarsView.setVerticalScroll(mConfiguration.getPageAlignmentDirection() == Axis.VERTICAL);
        // Orientation comes from this view's own size, not the device; a square or
        // not-yet-laid-out view counts as portrait.
        mMarsView.setScreenOrientation((isLandscape()) ? ScreenOrientation.LANDSCAPE : ScreenOrientation.PORTRAIT);
        // Gutter mode ordinals 0, 1 and 2 map to SHOW, SHOW_IF_BOTH_REFLOWABLE and NONE; any other
        // value falls back to SHOW_IF_BOTH_REFLOWABLE.
        switch (mConfiguration.getGutterDisplayMode().ordinal()) {
            case 0:
                mMarsView.setGutterMode(GutterMode.SHOW);
                break;
            case 1:
                mMarsView.setGutterMode(GutterMode.SHOW_IF_BOTH_REFLOWABLE);
                break;
            case 2:
                mMarsView.setGutterMode(GutterMode.NONE);
                break;
            default:
                mMarsView.setGutterMode(GutterMode.SHOW_IF_BOTH_REFLOWABLE);
                break;
        }

        mMarsView.applyContentViewStyle();
    }

    /**
     * Copies mConfiguration into BookView: default layout, spread and scale type, scroll axis,
     * page gap, colors, gutter, scroll lock and error images.
     */
    private void updateCgvConfiguration() {
        final BookView cgvView = mCgvView;
        if (cgvView == null) {
            return;
        }

        updateDefaultLayout(cgvView.getBook());

        // Landscape spread ordinal 0 shows single pages fitted to the center, 1 shows single pages
        // fitted to the width while landscape, and any other value shows two-page spreads while
        // the view is wider than tall.
        switch (mConfiguration.getLandscapeSyntheticSpread().ordinal()) {
            case 0:
                cgvView.setLayoutMode(false, BookView.ScaleType.FIT_CENTER);
                break;
            case 1:
                cgvView.setLayoutMode(false, isLandscape() ? BookView.ScaleType.FIT_WIDTH : BookView.ScaleType.FIT_CENTER);
                break;
            default:
                cgvView.setLayoutMode(isLandscape(), BookView.ScaleType.FIT_CENTER);
                break;
        }

        // Top-to-bottom content forces vertical scrolling and no page gap, whatever the
        // configuration says.
        final Axis pageAlignmentDirection = (mContentScrollDirection == ContentScrollDirection.TOP_TO_BOTTOM)
                ? Axis.VERTICAL
                : mConfiguration.getPageAlignmentDirection();
        cgvView.setVerticalScroll(pageAlignmentDirection == Axis.VERTICAL);

        final int interpageSpace = (mContentScrollDirection == ContentScrollDirection.TOP_TO_BOTTOM)
                ? 0
                : mConfiguration.getInterpageSpace();
        cgvView.setPageGap(interpageSpace);

        // Blank space around pages and the page layout area take different configured colors here,
        // unlike MarsView, where one background color is shared.
        cgvView.setBackgroundColor(mConfiguration.getBlankSpaceColor());

        cgvView.setPageLayoutAreaBackgroundColor(mConfiguration.getBackgroundColor());

        // The gutter is drawn at full scale only for VISIBLE; every other mode sets scale 0.
        cgvView.setGutterScale(
                (mConfiguration.getGutterDisplayMode() == Configuration.GutterDisplayMode.VISIBLE)
                        ? 1.0f
                        : 0.0f);

        cgvView.setLockScrollDirection(mConfiguration.getLockScrollDirection());

        // A loading image doubles as the only error image and turns on error handling in
        // mOnErrorListenerImpl; without one, failed pages are neither given an image nor marked.
        final Bitmap loadingImage = mConfiguration.getLoadingImage();
        if (loadingImage != null) {
            cgvView.setErrorImages(new Bitmap[]{loadingImage});
            mOnErrorListenerImpl.setErrorImageEnabled(true);
        } else {
            cgvView.setErrorImages(null);
            mOnErrorListenerImpl.setErrorImageEnabled(false);
        }
    }

    /**
     * Default page layout ordinal 0 clears the default layout and 1, 2, 3 select center, left and
     * right; other values leave the book unchanged. A null book is ignored.
     */
    private void updateDefaultLayout(@Nullable final Book book) {
        if (book == null) {
            return;
        }
        switch (mConfiguration.getDefaultPageLayout().ordinal()) {
            case 0:
                book.setDefaultLayout(null);
                break;
            case 1:
                book.setDefaultLayout(SheetLayout.CENTER);
                break;
            case 2:
                book.setDefaultLayout(SheetLayout.LEFT);
                break;
            case 3:
                book.setDefaultLayout(SheetLayout.RIGHT);
                break;
        }
    }

    /**
     * Walks the spine once. Each item with a dynamic advertisement is registered under its
     * 1-origin page; every other item gets the next number without advertisements. Spine [plain,
     * ad, plain] registers the ad at page 2 and maps number-without-ads 1 to page 1 and 2 to page
     * 3.
     */
    private void updateDynamicAdvertisement(@NonNull final AbstractFixedLayoutEpubContainer container) {
        if (container.getPublication() == null) {
            return;
        }
        final SpineItemRef[] spineList = container.getPublication().getSpineList();
        int pageNumberWithoutAdvertisement = 1;
        for (int i = 0; i < spineList.length; i++) {
            if (spineList[i].getDynamicAdvertisement() != null) {
                mDynamicAdvertisementManager.setDynamicAdvertisement(i + 1, spineList[i].getDynamicAdvertisement());
            } else {
                mDynamicAdvertisementManager.setPageNumberWithoutAdvertisement(pageNumberWithoutAdvertisement, i + 1);
                pageNumberWithoutAdvertisement++;
            }
        }
    }

    /**
     * A negative configured size means half the top margin; otherwise the size is capped at 90% of
     * the top margin. With a top margin of 40, -1 gives 20, 30 gives 30 and 50 gives 36.
     */
    private float calculateHeaderTextSize() {
        final float configHeaderTextSize = mConfiguration.getHeaderTextSize();
        final float maxHeaderTextSize = 0.9f * mConfiguration.getMargin().top;
        return configHeaderTextSize < 0
                ? 0.5f * mConfiguration.getMargin().top
                : Math.min(configHeaderTextSize, maxHeaderTextSize);
    }

    /**
     * MarsView gets CURL, FADE or SLIDE, and SCROLL falls to SLIDE there. BookView only slides or
     * scrolls: it scrolls for top-to-bottom content or for SCROLL, and slides otherwise.
     */
    private void applyPageAnimationType() {
        if (mMarsView != null) {
            switch (mPageAnimationType) {
                case CURL:
                    mMarsView.setPageTransitionAnimation(MarsView.PageTransitionAnimation.CURL);
                    break;
                case FADE:
                    mMarsView.setPageTransitionAnimation(MarsView.PageTransitionAnimation.FADE);
                    break;
                case SLIDE:
                default:
                    mMarsView.setPageTransitionAnimation(MarsView.PageTransitionAnimation.SLIDE);
                    break;
            }
        } else if (mCgvView != null) {
            if (mContentScrollDirection == ContentScrollDirection.TOP_TO_BOTTOM) {
                mCgvView.setPageTransitionAnimation(BookView.PageTransitionAnimation.SCROLL);
            } else {
                switch (mPageAnimationType) {
                    case FADE:
                    case SLIDE:
                    case CURL:
                    default:
                        mCgvView.setPageTransitionAnimation(BookView.PageTransitionAnimation.SLIDE);
                        break;
                    case SCROLL:
                        mCgvView.setPageTransitionAnimation(BookView.PageTransitionAnimation.SCROLL);
                        break;
                }
            }
        }
    }

    /**
     * Maps the public gesture enum one-to-one onto whichever engine exists, MarsView first; with
     * no engine the value is only stored by the caller.
     */
    private void applyPageChangingGesture() {
        if (mMarsView != null) {
            switch (mPageChangingGesture) {
                case FLICK:
                    mMarsView.setPageChangingGesture(MarsView.PageChangingGesture.FLICK);
                    break;
                case SWIPE:
                    mMarsView.setPageChangingGesture(MarsView.PageChangingGesture.SWIPE);
                    break;
                case DISABLE:
                    mMarsView.setPageChangingGesture(MarsView.PageChangingGesture.DISABLE);
                    break;
                case FLICK_AND_SWIPE:
                default:
                    mMarsView.setPageChangingGesture(MarsView.PageChangingGesture.FLICK_AND_SWIPE);
                    break;
            }
        } else if (mCgvView != null) {
            switch (mPageChangingGesture) {
                case FLICK:
                    mCgvView.setPageChangingGesture(BookView.PageChangingGesture.FLICK);
                    break;
                case SWIPE:
                    mCgvView.setPageChangingGesture(BookView.PageChangingGesture.SWIPE);
                    break;
                case DISABLE:
                    mCgvView.setPageChangingGesture(BookView.PageChangingGesture.DISABLE);
                    break;
                case FLICK_AND_SWIPE:
                default:
                    mCgvView.setPageChangingGesture(BookView.PageChangingGesture.FLICK_AND_SWIPE);
                    break;
            }
        }
    }

    /**
     * Compares this view's own size, so the result changes on any resize, not only on rotation.
     */
    private boolean isLandscape() {
        return getWidth() > getHeight();
    }

    /**
     * Switches to vertical scrolling with no inter-page space and redoes the analysis.
     */
    public void applyVerticalScrollMode() {
        // Switch PAGE SCROLL
        setPageAnimationType(PageAnimationType.SCROLL);

        // Switch to "Top to Bottom"
        mConfiguration.setPageAlignmentDirection(Axis.VERTICAL);

        // Switch Inter-page spacing to None
        mConfiguration.setInterpageSpace(0);

        // Re-analysis applies the two configuration changes above; setPageAnimationType alone
        // changes only the animation.
        requestAnalysis();
    }

    /**
     * Every error from either engine or from openBook ends here; without a listener it is dropped.
     */
    private void onError(@NonNull final ViewerError error) {
        if (mViewerErrorListener != null) {
            mViewerErrorListener.onError(error);
        }
    }

    /**
     * Destroys current BookView resources and returns to unloaded state.
     */
    public void destroy() {
        // Releases the media proxy, advertisement views, the stored multi-touch copy and the three
        // converters before destroying the engines and resetting per-book state.
        if (mVideoViewProxy != null) {
            mVideoViewProxy.destroy();
            mVideoViewProxy = null;
        }

        if (mAdvertisementManager != null) {
            mAdvertisementManager.removeAllAdvertisementViews();
        }

        if (mLastMultiTouchEvent != null) {
            // The stored event is a copy made with MotionEvent.obtain, so it is recycled here.
            mLastMultiTouchEvent.recycle();
            mLastMultiTouchEvent = null;
        }

        if (mHighlightUriConverter != null) {
            mHighlightUriConverter.close();
            mHighlightUriConverter = null;
        }

        if (mPageJumpUriConverter != null) {
            mPageJumpUriConverter.close();
            mPageJumpUriConverter = null;
        }

        if (mSpanFormatConverter != null) {
            mSpanFormatConverter.close();
            mSpanFormatConverter = null;
        }

        destroyMarsView();
        destroyCgvView();

        // Queued after-analysis work is dropped, not run.
        mReservationsAfterAnalyzing.clear();
        // The next book's first page change then reports no previous page and no stay time.
        mOnPageChangedListenerImpl.clearAll();
        mScrollIndicatorView.forgetSheetIds();

        // Pending searchNext and searchPrevious callbacks are discarded here without an answer,
        // unlike endSearch, which answers them with ERROR.
        mSearchFocusChangeListenerList.clear();
        // mCacheForNextOpen is left alone, so a cache loaded with loadCacheData before the next
        // openBook survives this call.
        mCacheForCurrentBook = null;
        mDynamicAdvertisementManager.clear();
        mLinkHighlightManager.reset();
        mContentScrollDirection = null;
    }

    /**
     * Destroys, detaches and forgets MarsView; a second call does nothing because the field is
     * then null.
     */
    private void destroyMarsView() {
        final MarsView marsView = mMarsView;
        if (marsView != null) {
            marsView.destroy();
            removeView(marsView);
            mMarsView = null;
        }
    }

    /**
     * BookView is paused before it is destroyed and removed.
     */
    private void destroyCgvView() {
        final BookView cgvView = mCgvView;
        if (cgvView != null) {
            cgvView.onPause();
            cgvView.destroy();
            removeView(cgvView);
            mCgvView = null;
        }
    }

    /**
     * Updates the scroll indicator size and redoes the analysis for the new view size.
     *
     * @param w    width of view
     * @param h    height of view
     * @param oldw old width of view
     * @param oldh old height of view
     */
    @Override
    public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Each size change removes advertisement views and re-runs analysis with autoOpenable
        // false; if an analysis notification is already in progress it is not repeated.
        mScrollIndicatorView.setViewSize(w, h);
        if (mAdvertisementManager != null) {
            mAdvertisementManager.removeAllAdvertisementViews();
        }
        requestAnalysis(false);
    }

    /**
     * Used by openBook, which must run on the main thread; other threads get an
     * IllegalStateException.
     */
    public static void throwIfNotOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("BookPageView must be invoked from the main thread.");
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // The link highlight overlay sees every touch while BookView is shown, before the children
        // handle it.
        if(mCgvView!=null) {
            mLinkHighlightManager.onTouchEvent(ev);
        }
        boolean result = super.dispatchTouchEvent(ev);

        // A copy of the latest event with two or more pointers is kept for pinch callbacks; the
        // previous copy is recycled first so only one is held.
        if (ev.getPointerCount() >= 2) {
            if (mLastMultiTouchEvent != null) {
                mLastMultiTouchEvent.recycle();
                mLastMultiTouchEvent = null;
            }
            mLastMultiTouchEvent = MotionEvent.obtain(ev);
        }
        if (!result && ev.getAction() == MotionEvent.ACTION_MOVE) {
            // An unhandled move is sent again as a down event so that the child views start tracking it.
            final MotionEvent modifiedEvent = MotionEvent.obtain(ev);
            modifiedEvent.setAction(MotionEvent.ACTION_DOWN);
            super.dispatchTouchEvent(modifiedEvent);
        }

        // After a finger lifts, link highlights are redrawn for the pages now shown.
        if(mCgvView!=null && ev.getAction()==MotionEvent.ACTION_UP) {
            List<BookView.PageStatus> pageStatuses = mCgvView.getPageStatuses();
            if(pageStatuses!=null) {
                mLinkHighlightManager.updateLinkHighlightView(pageStatuses, mCgvView.isZoomAnimating());
            }
        }

        return result;
    }

    /**
     * Orders PageAreas by page number; the numbers are indices plus one, so the subtraction cannot
     * overflow.
     */
    private static class PageAreaComparator implements Comparator<PageArea> {

        public PageAreaComparator() {
        }

        @Override
        public int compare(PageArea o1, PageArea o2) {
            return o1.getPageNumber() - o2.getPageNumber();
        }
    }

    /**
     * Begin and end pinch events carry the pointer positions of the last multi-touch event and are
     * skipped when none has been seen; ongoing pinch events carry no points.
     */
    private class OnScaleListenerImpl implements MarsView.PinchGestureListener, BookView.PinchGestureListener {

        public OnScaleListenerImpl() {
        }

        @NonNull
        private PointF[] createTouchPoints(@NonNull final MotionEvent event) {
            PointF[] touchPoints = new PointF[event.getPointerCount()];
            for (int i = 0; i < event.getPointerCount(); ++i) {
                touchPoints[i] = new PointF(event.getX(i), event.getY(i));
            }
            return touchPoints;
        }

        @Override
        public void onPinchBegin(final float pinchScale) {
            if (mScaleListener != null && mLastMultiTouchEvent != null) {
                mScaleListener.onPinchBegin(
                        new ScaleListener.PinchEvent(pinchScale, createTouchPoints(mLastMultiTouchEvent)));
            }
        }

        @Override
        public void onPinchEnd(final float pinchScale) {
            if (mScaleListener != null && mLastMultiTouchEvent != null) {
                mScaleListener.onPinchEnd(
                        new ScaleListener.PinchEvent(pinchScale, createTouchPoints(mLastMultiTouchEvent)));
            }
        }

        @Override
        public void onPinch(final float pinchScale) {
            if (mScaleListener != null) {
                mScaleListener.onPinch(new ScaleListener.PinchEvent(pinchScale, null));
            }
        }
    }

    /**
     * Gets the scaled value of the book.
     *
     * @return the scale
     */
    public float getScale() {
        // MarsView's scale wins; 1.0 is returned when no engine exists.
        float scale = 1.0f;
        final MarsView marsView = mMarsView;
        if (marsView != null) {
            scale = marsView.getScale();
        } else {
            final BookView cgvView = mCgvView;
            if (cgvView != null) {
                scale = cgvView.getScale();
            }
        }
        return scale;
    }

    /**
     * Sets the scale of the book around the center of this view.
     *
     * @param scale the scale
     */
    public void setScale(@FloatRange(from = 1.0) final float scale) {
        setScale(scale, null);
    }

    /**
     * Sets the scale of the book around the given point.
     *
     * @param scale the scale
     * @param focus the focal point, or null for the center of this view
     */
    public void setScale(@FloatRange(from = 1.0) final float scale, @Nullable final PointF focus) {
        // Without a focus the view center is used: a 1080x1920 view zooms around (540, 960).
        // Nothing happens when no engine exists.
        final float x = (focus != null) ? focus.x : getWidth() / 2.0f;
        final float y = (focus != null) ? focus.y : getHeight() / 2.0f;
        if (mMarsView != null) {
            mMarsView.zoomTo(x, y, scale);
        } else if (mCgvView != null) {
            mCgvView.zoomTo(x, y, scale, false);
        }
    }

    /**
     * Get the view settings relevant to images.
     *
     * @return the configuration
     */
    @NonNull
    public Configuration getConfiguration() {
        return mConfiguration;
    }

    /**
     * EXTERNAL_ALWAYS always uses the external player; DEPEND_ON_CONTENTS does so only when the
     * book's metadata asked for it, as recorded in mIsEnableMediaPlayerByMetaData.
     */
    private boolean isUsingExternalPlayer(@NonNull final Configuration.MediaPlayerType type) {
        return type == Configuration.MediaPlayerType.EXTERNAL_ALWAYS
                || (type == Configuration.MediaPlayerType.DEPEND_ON_CONTENTS && mIsEnableMediaPlayerByMetaData);
    }

    /**
     * Gets the listener which handles the change of spread status.
     *
     * @return the page change listener
     */
    @Nullable
    public PageChangeListener getPageChangeListener() {
        return mPageChangeListener;
    }

    /**
     * Registers the listener instance to handle the change of spread status.
     *
     * @param pageChangeListener an instance of a class that implements PageChangeListener
     */
    public void setPageChangeListener(@Nullable final PageChangeListener pageChangeListener) {
        mPageChangeListener = pageChangeListener;
    }

    @Nullable
    public EndOfBookListener getEndOfBookListener() {
        return mEndOfBookListener;
    }

    /**
     * Registers listener which handles end-of-book action.
     *
     * @param endOfBookListener an instance of a class that implements EndOfBookListener
     */
    public void setEndOfBookListener(@Nullable final EndOfBookListener endOfBookListener) {
        mEndOfBookListener = endOfBookListener;
    }

    @Nullable
    public TapEventListener getTapEventListener() {
        return mTapEventListener;
    }

    /**
     * Registers listener which handles tap action.
     *
     * @param tapEventListener an instance of a class that implements TapEventListener
     */
    public void setTapEventListener(@Nullable final TapEventListener tapEventListener) {
        mTapEventListener = tapEventListener;
    }

    @NonNull
    public String getTextHighlightData() {
        // The text form of the stored highlights, which setTextHighlightData reads back.
        return mTextHighlightSet.toString();
    }

    public void setTextHighlightData(@NonNull final String data) {
        // Invalid JSON leaves the current highlights unchanged. Valid data replaces them entirely;
        // the live MarsView is not updated, but each new MarsView applies the set when created.
        try {
            mTextHighlightSet = new TextHighlightSet(new JSONArray(data));
        } catch (JSONException e) {
            // Keep the current value.
        }
    }

    @Nullable
    public SelectionListener getSelectionListener() {
        return mSelectionListener;
    }

    /**
     * Registers the listener that handles selection changes.
     *
     * @param selectionListener an instance of a class that implements SelectionListener
     */
    public void setSelectionListener(@Nullable final SelectionListener selectionListener) {
        mSelectionListener = selectionListener;
    }

    @Nullable
    public SelectionHandle getEndSelectionHandle() {
        return mEndSelectionHandle;
    }

    /**
     * Sets the end selection handle. When null is given, the default handle is used.
     *
     * @param handle the handle
     */
    public void setEndSelectionHandle(@Nullable final SelectionHandle handle) {
        // Null installs a new default END handle bound to mSelectionHandleView, so the field is
        // never left null.
        if (handle == null) {
            mEndSelectionHandle = new DefaultSelectionHandle(mSelectionHandleView, DefaultSelectionHandle.Type.END);
        } else {
            mEndSelectionHandle = handle;
        }
    }

    /**
     * Registers the listener which returns the drawing result of the book page.
     *
     * @param drawListener an instance of a class that implements DrawListener
     */
    public void setDrawListener(@Nullable final DrawListener drawListener) {
        mDrawListener = drawListener;
    }

    @Nullable
    public ScrollListener getScrollListener() {
        return mScrollListener;
    }

    /**
     * Registers the listener which handles scrolling.
     *
     * @param scrollListener an instance of a class that implements ScrollListener
     */
    public void setScrollListener(@Nullable final ScrollListener scrollListener) {
        mScrollListener = scrollListener;
    }

    @Nullable
    public SelectionHandle getStartSelectionHandle() {
        return mStartSelectionHandle;
    }

    /**
     * Sets the start selection handle. When null is given, the default handle is used.
     *
     * @param handle the handle
     */
    public void setStartSelectionHandle(@Nullable final SelectionHandle handle) {
        if (handle == null) {
            mStartSelectionHandle = new DefaultSelectionHandle(mSelectionHandleView, DefaultSelectionHandle.Type.START);
        } else {
            mStartSelectionHandle = handle;
        }
    }

    @Nullable
    public ScaleListener getScaleListener() {
        return mScaleListener;
    }

    /**
     * Registers the listener which handles zooming.
     *
     * @param scaleListener an instance of a class that implements ScaleListener
     */
    public void setScaleListener(@Nullable final ScaleListener scaleListener) {
        mScaleListener = scaleListener;
    }

    /**
     * Gets the max clamped scale expression value.
     *
     * @return the maximum scale expression value
     */
    public float getMaxClampedScale() {
        return mMaxClampedScale;
    }

    /**
     * Sets the max clamped scale expression value.
     *
     * @param maxClampedScale the max clamped scale expression value
     */
    public void setMaxClampedScale(@FloatRange(from = 1.0) final float maxClampedScale) {
        // Stored for future engines and pushed to the live one, MarsView first.
        mMaxClampedScale = maxClampedScale;
        if (mMarsView != null) {
            mMarsView.setMaxScale(mMaxClampedScale);
        } else if (mCgvView != null) {
            mCgvView.setMaxScale(mMaxClampedScale);
        }
    }

    /**
     * Gets the threshold(ratio),from which the page transitions,
     * of the movement of the page starting from safety point.
     * The default value is {@value DEFAULT_PAGE_TRANSITION_THRESHOLD}.
     *
     * @return the page transition threshold between {@value MIN_PAGE_TRANSITION_THRESHOLD} and {@value MAX_PAGE_TRANSITION_THRESHOLD}
     */
    @FloatRange(from = 0.01, to = 0.99)
    public float getPageTransitionThreshold() {
        return mPageTransitionThreshold;
    }

    /**
     * Sets the threshold(ratio), from which the page transitions,
     * of the movement of the page starting from safety point.
     *
     * @param threshold the page transition threshold. equals or greater than 0.01f and equals or less than 0.99f.
     *                  A value less than the minimum value will become the minimum value, and a value greater than the maximum value will become the maximum value.
     */
    public void setPageTransitionThreshold(@FloatRange(from = 0.01, to = 0.99) final float threshold) {
        // The value is clamped, then truncated rather than rounded to two decimals: 0.005 becomes
        // 0.01, 0.999 becomes 0.99 and 0.4567 becomes 0.45. Going through String.valueOf keeps
        // 0.7f as 0.70, where the float's exact binary value would truncate to 0.69.
        float pageTransitionThreshold = threshold;
        if (pageTransitionThreshold < MIN_PAGE_TRANSITION_THRESHOLD) {
            pageTransitionThreshold = MIN_PAGE_TRANSITION_THRESHOLD;
        } else if (pageTransitionThreshold > MAX_PAGE_TRANSITION_THRESHOLD) {
            pageTransitionThreshold = MAX_PAGE_TRANSITION_THRESHOLD;
        }
        // Threshold should have prescribed precision only.
        mPageTransitionThreshold = new BigDecimal(String.valueOf(pageTransitionThreshold))
                .setScale(2, BigDecimal.ROUND_DOWN).floatValue();
        if (mMarsView != null) {
            mMarsView.setPageTransitionThreshold(mPageTransitionThreshold);
        } else if (mCgvView != null) {
            mCgvView.setPageTransitionThreshold(mPageTransitionThreshold);
        }
    }

    /**
     * Gets the page transition animation type.
     *
     * @return the page animation type
     */
    @NonNull
    public PageAnimationType getPageAnimationType() {
        return mPageAnimationType;
    }

    /**
     * Sets the page transition animation type.
     *
     * @param pageAnimationType the page animation type
     */
    public void setPageAnimationType(@NonNull final PageAnimationType pageAnimationType) {
        mPageAnimationType = pageAnimationType;
        // The live engine is updated at once; with no engine the value waits for the next one.
        applyPageAnimationType();
    }

    /**
     * Gets the way of page changing.
     *
     * @return the page changing type.
     */
    @NonNull
    public PageChangingGesture getPageChangingGesture() {
        return mPageChangingGesture;
    }

    /**
     * Sets the way of page changing
     *
     * @param pageChangingGesture the gesture type of changing page
     */
    public void setPageChangingGesture(@NonNull final PageChangingGesture pageChangingGesture) {
        mPageChangingGesture = pageChangingGesture;
        applyPageChangingGesture();
    }

    /**
     * Checks to see whether the page layout change with a flick is enabled.
     *
     * @return true if a page changed with flick, false otherwise
     */
    @Deprecated
    public boolean isFlickPageChangeEnabled() {
        // Answers from the live engine: MarsView counts any gesture except DISABLE, and BookView
        // also counts the SCROLL animation as enabled. With no engine the stored gesture decides.
        if (mMarsView != null) {
            return mMarsView.getPageChangingGesture() != MarsView.PageChangingGesture.DISABLE;
        }
        if (mCgvView != null) {
            return mCgvView.getPageTransitionAnimation() == BookView.PageTransitionAnimation.SCROLL
                    || mCgvView.getPageChangingGesture() != BookView.PageChangingGesture.DISABLE;
        }
        return mPageChangingGesture != PageChangingGesture.DISABLE;
    }

    /**
     * Enables or disables the page layout change with a flick.
     *
     * @param enabled true when a page changed with a flick, false otherwise.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public void setFlickPageChangeEnabled(final boolean enabled) {
        // True maps to FLICK_AND_SWIPE and false to DISABLE, so FLICK or SWIPE alone cannot be set
        // through this method.
        setPageChangingGesture(enabled ? PageChangingGesture.FLICK_AND_SWIPE : PageChangingGesture.DISABLE);
    }

    /**
     * Returns whether flick switching is enabled.
     *
     * @return true if flick switching is enabled, false otherwise
     */
    public boolean isFlickSwitchingEnabled() {
        return mFlickSwitchingEnabled;
    }

    /**
     * Enables or disables flick switching.
     *
     * @param flickSwitchingEnabled true to enable flick switching
     */
    public void setFlickSwitchingEnabled(final boolean flickSwitchingEnabled) {
        mFlickSwitchingEnabled = flickSwitchingEnabled;
    }


    /**
     * Returns the duration of page transition animation.
     *
     * @return slide animation duration [millis]
     */
    public int getSlideAnimationDuration() {
        return mSlideAnimationDuration;
    }

    /**
     * Sets the duration of page transition animation.
     *
     * @param duration Slide animation duration [millis]. Must not be negative value.
     */
    public void setSlideAnimationDuration(@IntRange(from = 0) final int duration) {
        // Stored for future engines and pushed to the live one, MarsView first.
        mSlideAnimationDuration = duration;
        if (mMarsView != null) {
            mMarsView.setSlideAnimationDuration(duration);
        } else if (mCgvView != null) {
            mCgvView.setSlideAnimationDuration(duration);
        }
    }

    /**
     * Returns the duration of curl animation.
     *
     * @return curl animation duration [millis]
     */
    public int getCurlAnimationDuration() {
        return mCurlAnimationDuration;
    }

    /**
     * Sets the duration of curl animation.
     *
     * @param duration Curl animation duration [millis]. Must be positive value.
     */
    public void setCurlAnimationDuration(@IntRange(from = 1) final int duration) {
        // Only MarsView has a curl animation; with BookView or no engine the value waits for the
        // next MarsView.
        mCurlAnimationDuration = duration;
        if (mMarsView != null) {
            mMarsView.setCurlAnimationDuration(duration);
        }
    }


    /**
     * Reapplies every configuration to whichever engines exist. Only BookView is re-analyzed here:
     * a start notification is sent unless one is in progress, link highlights are cleared and
     * content is refreshed. MarsView only gets its style reapplied.
     */
    private void requestAnalysis(boolean autoOpenable) {
        updateCommonConfiguration();
        updateMarsConfiguration();
        updateCgvConfiguration();
        if (mCgvView != null) {
            mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(autoOpenable);
            mLinkHighlightManager.reset(); // 解析のやり直しをするので、もし描画していたら削除する。
            mCgvView.refreshContent();
        }
    }

    /**
     * Makes BookView redo layout analyzing and page contents rendering.
     * Instance-owned configurations are applied if modified.
     *
     * @see Configuration
     */
    public void requestAnalysis() {
        requestAnalysis(true);
    }

    /**
     * Reports BookView's current pages through the forced path, so duplicates are filtered even in
     * SCROLL mode. On a 10-page book, index 0 reports the first page and index 9 the last.
     */
    private void notifyCgvPageChanged() {
        if (mCgvView == null) {
            return;
        }
        final int currentPageIndex = mCgvView.getCurrentPage();
        final List<Integer> pageIndices = mCgvView.getCurrentPages();
        if (pageIndices == null) {
            return;
        }
        mOnPageChangedListenerImpl.onPageChanged(currentPageIndex, pageIndices, currentPageIndex == 0,
                currentPageIndex == mCgvView.getPageCount() - 1, true);
    }

    /**
     * Gets the page progression direction of the currently loaded content.
     *
     * @param callback receives the direction, or null on failure
     */
    public void requestPageProgressionDirection(@NonNull final ResultCallback<PageProgressionDirection> callback) {
        // While MarsView is laying out the answer is TOP_TO_BOTTOM at once. A known left-to-right
        // or right-to-left progression is answered immediately; otherwise a state listener waits
        // for onLoadBook.
        if (mMarsView != null) {
            if (mMarsView.isLayingOut()) {
                callback.accept(PageProgressionDirection.TOP_TO_BOTTOM);
                return;
            }
            final PageProgression pageProgression = mMarsView.getPageProgression();
            if (pageProgression == PageProgression.LEFT_TO_RIGHT) {
                callback.accept(PageProgressionDirection.LEFT_TO_RIGHT);
                return;
            }
            if (pageProgression == PageProgression.RIGHT_TO_LEFT) {
                callback.accept(PageProgressionDirection.RIGHT_TO_LEFT);
                return;
            }
            mMarsView.addStateListener(new SimpleViewerStateListener() {
                @Override
                public void onLoadBook() {
                    if (mMarsView.isLayingOut()) {
                        callback.accept(PageProgressionDirection.TOP_TO_BOTTOM);
                        return;
                    }
                    final PageProgression pageProgression = mMarsView.getPageProgression();
                    // Any non-null progression other than LEFT_TO_RIGHT is reported as
                    // RIGHT_TO_LEFT; the listener unregisters once it has a progression.
                    if (pageProgression != null) {
                        mMarsView.removeStateListener(this);
                        if (pageProgression == PageProgression.LEFT_TO_RIGHT) {
                            callback.accept(PageProgressionDirection.LEFT_TO_RIGHT);
                        } else {
                            callback.accept(PageProgressionDirection.RIGHT_TO_LEFT);
                        }
                    }
                }

                @Override
                public void onCriticalFailure() {
                    // A critical failure unregisters the listener and answers null.
                    if (mMarsView != null) {
                        mMarsView.removeStateListener(this);
                    }
                    callback.accept(null);
                }
            });
            return;
        }
        if (mCgvView != null) {
            // BookView direction ordinals 0, 1 and 2 map to left-to-right, right-to-left and
            // top-to-bottom.
            switch (mCgvView.getProgressionDirection().ordinal()) {
                case 0:
                    callback.accept(PageProgressionDirection.LEFT_TO_RIGHT);
                    break;
                case 1:
                    callback.accept(PageProgressionDirection.RIGHT_TO_LEFT);
                    break;
                case 2:
                    callback.accept(PageProgressionDirection.TOP_TO_BOTTOM);
                    break;
            }
            return;
        }
        // No engine exists, so there is no direction to report.
        callback.accept(null);
    }

    /**
     * Adapts MarsView's jump result to a Boolean ResultCallback.
     */
    private static class PageJumpListenerImpl implements PageJumpListener {

        @NonNull
        public ResultCallback<Boolean> mCallback;

        public PageJumpListenerImpl(@NonNull final ResultCallback<Boolean> callback) {
            mCallback = callback;
        }

        @Override
        public void onJumpToPageFinished(final boolean result) {
            BookPageView.accept(mCallback, result);
        }
    }

    /**
     * Moves to the next spine item.
     *
     * @param callback receives whether the jump succeeded
     */
    public void goNextSpineItem(@Nullable final ResultCallback<Boolean> callback) {
        // Spine-item navigation exists only for MarsView; otherwise the callback gets false at
        // once.
        if (mMarsView != null) {
            mMarsView.showNextItem(callback != null ? new PageJumpListenerImpl(callback) : null);
        } else {
            if (callback != null) {
                callback.accept(false);
            }
        }
    }

    /**
     * Moves to the previous spine item.
     *
     * @param callback receives whether the jump succeeded
     */
    public void goPreviousSpineItem(@Nullable final ResultCallback<Boolean> callback) {
        // Spine-item navigation exists only for MarsView; otherwise the callback gets false at
        // once.
        if (mMarsView != null) {
            mMarsView.showPreviousItem(callback != null ? new PageJumpListenerImpl(callback) : null);
        } else {
            if (callback != null) {
                callback.accept(false);
            }
        }
    }

    /**
     * 指定した方向の隣のページへ移動する。
     *
     * @param callback 移動のアニメーション完了時に呼ばれる
     * @param dir      移動方向
     * @return 移動が実行された場合にtrue、実行されなかった場合にfalse
     * @see #setPageAnimationType
     */
    public boolean goNeighborPage(
            @NonNull final PhysicalDirection dir,
            @Nullable final ResultCallback<Void> callback) {
        // MarsView takes the direction by ordinal: 0 up, 1 down, 2 left, 3 right. BookView moves
        // only along its scroll axis, up or down when scrolling vertically and left or right
        // otherwise; a direction across the axis falls through to return false.
        if (mMarsView != null) {
            switch (dir.ordinal()) {
                case 0:
                    return mMarsView.showPageInDirection(jp.welvimex.android.mars.core.PhysicalDirection.UP, createScrollAnimationCallback(callback));
                case 1:
                    return mMarsView.showPageInDirection(jp.welvimex.android.mars.core.PhysicalDirection.DOWN, createScrollAnimationCallback(callback));
                case 2:
                    return mMarsView.showPageInDirection(jp.welvimex.android.mars.core.PhysicalDirection.LEFT, createScrollAnimationCallback(callback));
                case 3:
                    return mMarsView.showPageInDirection(jp.welvimex.android.mars.core.PhysicalDirection.RIGHT, createScrollAnimationCallback(callback));
            }
        } else if (mCgvView != null) {
            final boolean verticalScroll = mCgvView.isVerticalScroll();
            if (dir == PhysicalDirection.UP && verticalScroll) {
                return mCgvView.showPreviousSheet(createScrollAnimationCallback(callback));
            } else if (dir == PhysicalDirection.DOWN && verticalScroll) {
                return mCgvView.showNextSheet(createScrollAnimationCallback(callback));
            } else if (dir == PhysicalDirection.LEFT && !verticalScroll) {
                return mCgvView.showLeftSheet(createScrollAnimationCallback(callback));
            } else if (dir == PhysicalDirection.RIGHT && !verticalScroll) {
                return mCgvView.showRightSheet(createScrollAnimationCallback(callback));
            }
        }

        // Reached only when no move was attempted; the callback is answered right away with null.
        if (callback != null) {
            callback.accept(null);
        }
        return false;
    }

    /**
     * 次ページへ移動する。
     *
     * @param callback 移動のアニメーション完了時に呼ばれる
     * @return 移動が実行された場合にtrue、実行されなかった場合にfalse
     * @see #setPageAnimationType
     */
    public boolean goNextPage(@Nullable final ResultCallback<Void> callback) {
        if (mMarsView != null) {
            // MarsView moves in reading order; the callback runs when the engine calls the
            // Runnable from createScrollAnimationCallback.
            return mMarsView.showNextPage(createScrollAnimationCallback(callback));
        } else if (mCgvView != null) {
            return mCgvView.showNextSheet(createScrollAnimationCallback(callback));
        }
        return false;
    }

    /**
     * 前ページへ移動する。
     *
     * @param callback 移動のアニメーション完了時に呼ばれる
     * @return 移動が実行された場合にtrue、実行されなかった場合にfalse
     * @see #setPageAnimationType
     */
    public boolean goPreviousPage(@Nullable final ResultCallback<Void> callback) {
        if (mMarsView != null) {
            return mMarsView.showPreviousPage(createScrollAnimationCallback(callback));
        } else if (mCgvView != null) {
            return mCgvView.showPreviousSheet(createScrollAnimationCallback(callback));
        }
        return false;
    }

    /**
     * Wraps the result callback in a Runnable for the engines, or returns null so the engine gets
     * no completion hook.
     */
    @Nullable
    private Runnable createScrollAnimationCallback(@Nullable ResultCallback<Void> resultCallback) {
        if (resultCallback == null) {
            return null;
        }
        return new Runnable() {
            @Override
            public void run() {
                resultCallback.accept(null);
            }
        };
    }

    /**
     * Jumps to the page of the given number.
     *
     * @param pageNumber 1-origin page number
     * @param callback   receives whether the jump succeeded
     */
    public void goPageAtNumber(@IntRange(from = 1) final int pageNumber,
            @Nullable final ResultCallback<Boolean> callback) {
        // Rejects the jump while the total is unknown (-1) or the number is outside 1..total; page
        // 12 of a 10-page book answers false without moving.
        final int totalPageCount = getTotalPageCount();
        if (totalPageCount == -1 || pageNumber < 1 || pageNumber > totalPageCount) {
            accept(callback, false);
            return;
        }
        if (mMarsView != null) {
            // Cancels a conversion that goPageAtReferenceUsingUriConverter may have pending, whose
            // completion would otherwise start a second jump.
            if (mPageJumpUriConverter != null) {
                mPageJumpUriConverter.cancel();
            }
            mMarsView.showPage(pageNumber - 1, callback != null ? new PageJumpListenerImpl(callback) : null);
        } else if (mCgvView != null) {
            // BookView's jump takes a 0-origin index and gives no completion callback here, so
            // link highlights are redrawn and true is reported right after it.
            mCgvView.showPageAt(pageNumber - 1);
            final List<BookView.PageStatus> pageStatuses = mCgvView.getPageStatuses();
            if (pageStatuses != null) {
                mLinkHighlightManager.reset();
                mLinkHighlightManager.updateLinkHighlightView(pageStatuses, mCgvView.isZoomAnimating());
            }
            accept(callback, true);
        }
    }

    /**
     * Jumps to the page of the given number in the current spine item.
     *
     * @param pageNumber 1-origin page number in the spine item
     * @param callback   receives whether the jump succeeded
     */
    public void goPageAtNumberInSpineItem(@IntRange(from = 1) final int pageNumber,
            @Nullable final ResultCallback<Boolean> callback) {
        // Only MarsView knows pages within a spine item; the number is passed as a 0-origin index.
        if (mMarsView != null) {
            mMarsView.showPageInCurrentItem(pageNumber - 1, callback != null ? new PageJumpListenerImpl(callback) : null);
        } else {
            accept(callback, false);
        }
    }

    /**
     * Gets the page number of the currently displayed spread.
     * When an area of two or more pages is displayed, an array of all page numbers is returned.
     *
     * @return 1-origin numbers
     */
    @Nullable
    public int[] getCurrentPageNumbers() {
        // Returns sorted 1-origin numbers, or null when no engine exists, no pages are known, or
        // BookView is still analyzing.
        int[] currentPages = null;
        if (mMarsView != null) {
            final List<Integer> pageIndices = mMarsView.getShownPages();
            if (pageIndices != null) {
                currentPages = convertPageNumbersFromIndexes(pageIndices);
            }
        } else if (mCgvView != null) {
            if (isAnalyzing()) {
                return null;
            }
            final List<Integer> pageIndices = mCgvView.getCurrentPages();
            if (pageIndices != null) {
                currentPages = convertPageNumbersFromIndexes(pageIndices);
            }
        }
        return currentPages;
    }

    @NonNull
    public static int[] convertPageNumbersFromIndexes(@NonNull final List<Integer> pageIndices) {
        return convertPageNumbersFromIndexes(pageIndices, true);
    }

    /**
     * Adds 1 to each index; [5, 4] becomes [5, 6] when sorted and [6, 5] when not.
     */
    @NonNull
    public static int[] convertPageNumbersFromIndexes(@NonNull final List<Integer> pageIndices, final boolean sort) {
        final int[] pageNumbers = new int[pageIndices.size()];
        for (int i = 0, size = pageIndices.size(); i < size; ++i) {
            pageNumbers[i] = pageIndices.get(i) + 1;
        }
        if (sort) {
            Arrays.sort(pageNumbers);
        }
        return pageNumbers;
    }

    /**
     * Gets the page numbers of the currently displayed spread.
     *
     * @param callback receives 1-origin page numbers, or null on failure
     */
    public void requestCurrentPageNumbers(@NonNull final ResultCallback<int[]> callback) {
        // MarsView answers at once when pages are shown, otherwise on the first state change that
        // reports pages, or with null on a critical failure. With BookView analyzing, the answer
        // is queued until analysis finishes. With no engine and no analysis, getCurrentPageNumbers
        // answers null.
        if (mMarsView != null) {
            final int[] currentPageNumbers = getCurrentPageNumbers();
            if (currentPageNumbers != null && currentPageNumbers.length > 0) {
                callback.accept(currentPageNumbers);
                return;
            }
            mMarsView.addStateListener(new SimpleViewerStateListener() {
                @Override
                public void onChangeViewerStates() {
                    final List<Integer> pageIndices = mMarsView.getShownPages();
                    if (pageIndices != null) {
                        callback.accept(convertPageNumbersFromIndexes(pageIndices));
                        mMarsView.removeStateListener(this);
                    }
                }

                @Override
                public void onCriticalFailure() {
                    if (mMarsView != null) {
                        mMarsView.removeStateListener(this);
                    }
                    callback.accept(null);
                }
            });
        } else if (isAnalyzing()) {
            mReservationsAfterAnalyzing.add(new Runnable() {
                @Override
                public void run() {
                    callback.accept(getCurrentPageNumbers());
                }
            });
        } else {
            callback.accept(getCurrentPageNumbers());
        }
    }

    /**
     * Gets the page numbers of the currently displayed spread in the current spine item.
     *
     * @param callback receives 1-origin page numbers, or null on failure
     */
    public void requestCurrentPageNumbersInSpineItem(@NonNull final ResultCallback<int[]> callback) {
        // Numbers within the spine item are kept in the engine's order, unsorted.
        if (mMarsView != null) {
            final List<Integer> pageIndices = mMarsView.getShownPagesInItem();
            if (pageIndices != null) {
                callback.accept(convertPageNumbersFromIndexes(pageIndices, false));
                return;
            }
            mMarsView.addStateListener(new SimpleViewerStateListener() {
                @Override
                public void onChangeViewerStates() {
                    final List<Integer> pageIndices = mMarsView.getShownPagesInItem();
                    if (pageIndices != null) {
                        callback.accept(convertPageNumbersFromIndexes(pageIndices, false));
                        mMarsView.removeStateListener(this);
                    }
                }

                @Override
                public void onCriticalFailure() {
                    if (mMarsView != null) {
                        mMarsView.removeStateListener(this);
                    }
                    callback.accept(null);
                }
            });
        } else {
            callback.accept(null);
        }
    }

    /**
     * Queries for the listener for custom views on each volume.
     *
     * @return the listener for custom views on each volume.
     * @see #setCustomViewListener
     */
    @Nullable
    public CustomViewListener getCustomViewListener() {
        return mCustomViewListener;
    }

    /**
     * Sets the listener for custom views on each volume.
     * The default value is null.
     *
     * @param listener an instance of a class that implements CustomViewListener.
     */
    public void setCustomViewListener(@Nullable final CustomViewListener listener) {
        // Also forwarded to the live video proxy; openBook passes the current listener to each new
        // proxy.
        mCustomViewListener = listener;
        if (mVideoViewProxy != null) {
            mVideoViewProxy.setCustomViewListener(listener);
        }
    }

    /**
     * Queries for the listener for drawing results of the book page.
     *
     * @return the listener for drawing results of the book page.
     * @see #setDrawListener
     */
    @Nullable
    public DrawListener getDrawListener() {
        return mDrawListener;
    }


    /**
     * Converts the span-format range to a CFI and then asks requestTextForRange with "#" plus the
     * CFI. A missing converter, engine or CFI answers null.
     */
    private void requestTextForRangeUsingSpanFormat(
            @NonNull final String spanFormatRangeUri,
            @NonNull final ResultCallback<String> callback) {
        if (mSpanFormatConverter == null) {
            accept(callback, null);
            return;
        }
        mSpanFormatConverter.requestCfiFromSpanFormat(
                spanFormatRangeUri,
                new ResultCallback<String>() {
                    @Override
                    public void accept(@Nullable String cfi) {
                        if (mMarsView == null || cfi == null) {
                            BookPageView.accept(callback, null);
                            return;
                        }
                        requestTextForRange(
                                Uri.parse("#" + cfi),
                                callback);
                    }
                });
    }

    /**
     * Requests an asynchronous operation to obtain text form the specified range.
     *
     * @param rangeCfi The specified range
     * @param callback receives the text, or null on failure
     */
    public void requestTextForRange(@NonNull final Uri rangeCfi, @NonNull final ResultCallback<String> callback) {
        // Span-format URIs take the conversion detour. Any other reference must be a fragment
        // starting with "#"; its CFI has assertions removed and its range rearranged before
        // MarsView extracts the text.
        if (KoboUriHelper.isSpanFormat(rangeCfi.toString())) {
            requestTextForRangeUsingSpanFormat(rangeCfi.toString(), callback);
            return;
        }
        if (!rangeCfi.toString().startsWith("#")) {
            callback.accept(null);
            return;
        }
        final String rangeCfiString = rangeCfi.toString().substring(1);

        if (mMarsView == null) {
            callback.accept(null);
            return;
        }

        mMarsView.requestText(
                CfiParser.rearrangeCfiRange(CfiParser.removeAssertion(rangeCfiString)),
                new MarsView.TextReceiveListener() {
                    @Override
                    public void onFailGettingText() {
                        callback.accept(null);
                    }

                    @Override
                    public void onGotText(@NonNull final String text) {
                        callback.accept(text);
                    }
                });
    }

    /**
     * Gets the current selection range converted to the span format.
     *
     * @param callback receives the range, or null on failure
     */
    public void requestSelectionRangeUsingSpanFormat(@NonNull final ResultCallback<Uri> callback) {
        // Converts MarsView's current selection id to a span-format URI; the answer is null when
        // there is no engine, converter, selection or conversion result.
        if (mMarsView == null || mSpanFormatConverter == null) {
            callback.accept(null);
            return;
        }
        final String selectionCfi = mMarsView.getSelectionId();
        if (selectionCfi == null) {
            callback.accept(null);
            return;
        }
        mSpanFormatConverter.requestSpanFormatFromCfi(selectionCfi, new ResultCallback<String>() {
            @Override
            public void accept(@Nullable final String spanFormat) {
                if (spanFormat == null) {
                    callback.accept(null);
                    return;
                }
                callback.accept(Uri.parse(spanFormat));
            }
        });
    }

    /**
     * Gets the listener of the error for viewer.
     *
     * @return the viewer error listener.
     */
    @Nullable
    public ViewerErrorListener getViewerErrorListener() {
        return mViewerErrorListener;
    }

    /**
     * Sets the listener of the errors for viewer.
     *
     * @param listener an instance of a class that implements ViewerErrorListener.
     */
    public void setViewerErrorListener(@Nullable final ViewerErrorListener listener) {
        mViewerErrorListener = listener;
    }

    /**
     * Gets the total page count of currently loaded content.
     *
     * @param callback receives the total page count, or -1 on failure
     */
    public void requestTotalPageCount(@NonNull final ResultCallback<Integer> callback) {
        // Try to get total page count quickly as possible.
        final int totalPageCount = getTotalPageCount();
        // Zero and -1 both mean not known yet, so only a positive count is answered at once.
        if (totalPageCount > 0) {
            callback.accept(totalPageCount);
            return;
        }

        // Otherwise waits for a state change that yields a positive count. The listener removes
        // itself before answering, so it answers once; a critical failure answers -1.
        if (mMarsView != null) {
            mMarsView.addStateListener(new SimpleViewerStateListener() {
                @Override
                public void onChangeViewerStates() {
                    final int totalPageCount = getTotalPageCount();
                    if (totalPageCount > 0) {
                        mMarsView.removeStateListener(this);
                        callback.accept(totalPageCount);
                    }
                }

                @Override
                public void onCriticalFailure() {
                    if (mMarsView != null) {
                        mMarsView.removeStateListener(this);
                    }
                    callback.accept(-1);
                }
            });
        } else {
            callback.accept(-1);
        }
    }

    /**
     * Gets the total page counts for the currently displayed spine items.
     *
     * @param callback receives the page counts, or null on failure
     */
    public void requestTotalPageCountsInSpineItem(@NonNull final ResultCallback<int[]> callback) {
        if (mMarsView != null) {
            // If the total page count has been already fixed, invoke the callback immediately.
            final List<Integer> pageCounts = mMarsView.getItemPageCounts();
            if (pageCounts != null) {
                callback.accept(toArray(pageCounts));
                return;
            }

            // Waits for a state change that yields the counts, or answers null on a critical
            // failure.
            mMarsView.addStateListener(new SimpleViewerStateListener() {
                @Override
                public void onChangeViewerStates() {
                    final List<Integer> pageCounts = mMarsView.getItemPageCounts();
                    if (pageCounts != null) {
                        callback.accept(toArray(pageCounts));
                        mMarsView.removeStateListener(this);
                    }
                }

                @Override
                public void onCriticalFailure() {
                    if (mMarsView != null) {
                        mMarsView.removeStateListener(this);
                    }
                    callback.accept(null);
                }
            });
        } else {
            callback.accept(null);
        }
    }

    @NonNull
    public static int[] toArray(@NonNull final List<Integer> list) {
        final int[] intArray = new int[list.size()];
        for (int i = 0, size = list.size(); i < size; ++i) {
            intArray[i] = list.get(i);
        }
        return intArray;
    }

    /**
     * Starts a text search from the current reading position.
     * The detail status is notified with SearchResult.
     *
     * @param text     search text
     * @param limit    search range
     * @param options  search options
     * @param callback receives the search result
     * @see #searchPrevious
     */
    public void startSearch(
            @NonNull final String text,
            int limit,
            @NonNull final Set<SearchOption> options,
            @NonNull final ResultCallback<SearchResult> callback) {
        // Clears any previous search and answers callbacks still waiting on it with ERROR before
        // registering the new one. Without IGNORE_CASE the search is case sensitive; WRAP lets it
        // wrap around.
        if (mMarsView == null) {
            callback.accept(new SearchResult(SearchResult.Status.ERROR, 0));
        } else {
            mMarsView.clearSearch();
            clearSearchListeners();
            if (mMarsView != null) {
                setStartSearchCallback(callback);
            }
            final boolean caseSensitive = !options.contains(SearchOption.IGNORE_CASE);
            final boolean wrap = options.contains(SearchOption.WRAP);
            mMarsView.startSearch(text, caseSensitive, wrap);
        }
    }

    private void setStartSearchCallback(@NonNull final ResultCallback<SearchResult> callback) {
        if (mMarsView == null) {
            return;
        }
        mSearchStateListener.setSearchCallback(callback);
    }

    /**
     * Finishes the current text search.
     */
    public void endSearch() {
        if (mMarsView != null) {
            mMarsView.clearSearch();
            clearSearchListeners();
        }
    }

    /**
     * The list is copied and cleared before notifying, so callbacks that start another search do
     * not change the list being iterated.
     */
    private void clearSearchListeners() {
        mSearchStateListener.setSearchCallback(null);

        final List<SearchFocusChangeListener> listeners = new ArrayList<>(mSearchFocusChangeListenerList);
        mSearchFocusChangeListenerList.clear();
        for (final SearchFocusChangeListener listener : listeners) {
            // If startSearch or searchNext has been called but search result hasn't been
            // notified yet, notify an error to clients.
            listener.notifyFocusChangeError();
        }
    }

    /**
     * Jumps to the next match result. The detail status is notified with SearchResult.
     *
     * @param callback receives the search result
     * @see #searchPrevious
     * @see #startSearch
     */
    public void searchNext(@NonNull final ResultCallback<SearchResult> callback) {
        // Each call registers its own one-shot listener, answered by the next focus change, search
        // finish or end reached.
        if (mMarsView != null) {
            addSearchFocusChangeListener(callback);
            mMarsView.focusNextSearchMatch();
        } else {
            callback.accept(new SearchResult(SearchResult.Status.ERROR, 0));
        }
    }

    /**
     * Jumps to the previous match result. The detail status is notified with SearchResult.
     *
     * @param callback receives the search result
     * @see #searchNext
     * @see #startSearch
     */
    public void searchPrevious(@NonNull final ResultCallback<SearchResult> callback) {
        if (mMarsView != null) {
            addSearchFocusChangeListener(callback);
            mMarsView.focusPreviousSearchMatch();
        } else {
            callback.accept(new SearchResult(SearchResult.Status.ERROR, 0));
        }
    }

    /**
     * The listener is kept in the list so clearSearchListeners can answer it with ERROR if the
     * search is cleared first.
     */
    private void addSearchFocusChangeListener(@NonNull final ResultCallback<SearchResult> callback) {
        if (mMarsView == null) {
            return;
        }
        final SearchFocusChangeListener listener = new SearchFocusChangeListener(callback);
        mSearchFocusChangeListenerList.add(listener);
        mMarsView.addStateListener(listener);
    }

    /**
     * One-shot answer for searchNext or searchPrevious. The first focus change or search finish
     * reports FOUND with the 1-origin current page, NOT_FOUND for zero matches or ERROR for a
     * negative count, then unregisters.
     */
    private class SearchFocusChangeListener extends SimpleViewerStateListener {
        public final ResultCallback<SearchResult> mCallback;

        public SearchFocusChangeListener(@NonNull final ResultCallback<SearchResult> callback) {
            mCallback = callback;
        }

        private void sendSearchResult() {
            if (mMarsView == null) {
                return;
            }
            mSearchFocusChangeListenerList.remove(this);
            mMarsView.removeStateListener(this);
            final int matchCount = mMarsView.getSearchMatchCount();
            if (matchCount > 0) {
                // A current page of -1 is reported as -1 rather than 0.
                final int pageNumber = (mMarsView.getCurrentPage() != -1) ? mMarsView.getCurrentPage() + 1 : -1;
                mCallback.accept(new SearchResult(SearchResult.Status.FOUND, pageNumber));
            } else if (matchCount == 0) {
                mCallback.accept(new SearchResult(SearchResult.Status.NOT_FOUND, -1));
            } else {
                mCallback.accept(new SearchResult(SearchResult.Status.ERROR, -1));
            }
        }

        /**
         * clearSearchListeners has already emptied the list, so only the MarsView registration is
         * removed here.
         */
        public void notifyFocusChangeError() {
            if (mMarsView == null) {
                return;
            }
            mMarsView.removeStateListener(this);
            mCallback.accept(new SearchResult(SearchResult.Status.ERROR, -1));
        }

        @Override
        public void onChangeSearchMatchFocus() {
            sendSearchResult();
        }

        @Override
        public void onSearchFinished() {
            sendSearchResult();
        }

        /**
         * Reaching the end counts as NOT_FOUND regardless of the match count.
         */
        @Override
        public void onSearchReachedToEnd() {
            if (mMarsView == null) {
                return;
            }
            mSearchFocusChangeListenerList.remove(this);
            mMarsView.removeStateListener(this);
            mCallback.accept(new SearchResult(SearchResult.Status.NOT_FOUND, -1));
        }
    }

    /**
     * Holds the startSearch callback. onSearchFinished answers it once with FOUND, NOT_FOUND or
     * ERROR by match count, always with page -1, and replacing it answers the old one with ERROR.
     */
    private class SearchStateListener extends SimpleViewerStateListener {
        public ResultCallback<SearchResult> mCallback;

        public SearchStateListener() {
        }

        private void notifySearchErrorIfNeeded() {
            final ResultCallback<SearchResult> callback = mCallback;
            if (callback == null) {
                return;
            }
            // Cleared before calling, so the callback is answered once even if it starts a new
            // search from within.
            mCallback = null;
            callback.accept(new SearchResult(SearchResult.Status.ERROR, -1));
        }

        @Override
        public void onSearchFinished() {
            if (mMarsView == null) {
                return;
            }
            final ResultCallback<SearchResult> callback = mCallback;
            if (callback == null) {
                return;
            }
            mCallback = null;
            final int matchCount = mMarsView.getSearchMatchCount();
            if (matchCount > 0) {
                // The start callback reports whether anything matched, not a page; searchNext and
                // searchPrevious report pages.
                callback.accept(new SearchResult(SearchResult.Status.FOUND, -1));
            } else if (matchCount == 0) {
                callback.accept(new SearchResult(SearchResult.Status.NOT_FOUND, -1));
            } else {
                callback.accept(new SearchResult(SearchResult.Status.ERROR, -1));
            }
        }

        public void setSearchCallback(@Nullable final ResultCallback<SearchResult> callback) {
            notifySearchErrorIfNeeded();
            mCallback = callback;
        }
    }

    private class JavaScriptMessageListenerImpl implements MarsView.JavaScriptMessageListener {
        public JavaScriptMessageListenerImpl() {
        }

        /**
         * Message JSON carries "type", "playId" and, for play and pause, "src". The media id is
         * the context id, a hyphen and the playId, so context 3 and playId 7 give "3-7", which
         * completedMediaPlay splits back. Unknown types are ignored.
         */
        private void parseExternalMediaPlayerMessage(final int id, @NonNull final JSONObject jsonObject)
                throws JSONException {
            if (mExternalMediaPlayerListener == null) {
                return;
            }
            final String playbackType = jsonObject.getString("type");
            final String mediaId = id + "-" + jsonObject.getString("playId");
            switch (playbackType) {
                case "play" :
                    final String playPath = Uri.parse(jsonObject.getString("src")).getPath();
                    if (playPath == null) {
                        break;
                    }
                    final String playSrc = playPath.replaceFirst("/", "");
                    mExternalMediaPlayerListener.onMediaPlay(mediaId, Uri.parse(playSrc));
                    break;
                case "pause" :
                    final String pausePath = Uri.parse(jsonObject.getString("src")).getPath();
                    if (pausePath == null) {
                        break;
                    }
                    String pauseSrc = pausePath.replaceFirst("/", "");
                    mExternalMediaPlayerListener.onMediaPause(mediaId, Uri.parse(pauseSrc));
                    break;
                case "setCurrentTime" :
                    float time = (float)jsonObject.getDouble("time");
                    mExternalMediaPlayerListener.onMediaSetCurrentTime(mediaId, time);
                    break;
            }
        }

        @Override
        public void onReceivedJavaScriptMessage(final int id, @NonNull final String message) {
            try {
                final JSONObject jsonObject = new JSONObject(message);
                // An internal-play message only records its context id so onStop can pause it;
                // every other type is for the external player.
                if ("internal-play".equals(jsonObject.getString("type"))) {
                    mJsMessageIdForInternalPlayer = id;
                } else {
                   parseExternalMediaPlayerMessage(id, jsonObject);
                }
            } catch (JSONException e) {
                // do nothing
            }
        }
    }

    /**
     * Completes the media playing that has started with play() of ExternalMediaPlayerListener.
     * JavaScript is executed to update the state of the media.
     *
     * @param mediaId     Content-derived id
     * @param mediaSrcUri URI of the media
     */
    public void completedMediaPlay(@NonNull final String mediaId, @NonNull final Uri mediaSrcUri) {
        // Splits the id built by parseExternalMediaPlayerMessage: "3-7" runs the completion script
        // for playId 7 in context 3. An id without a hyphen or with non-numeric parts raises
        // IllegalArgumentException.
        if (mMarsView == null || mJavaScriptMessageListener == null) {
            return;
        }
        try {
            final String[] params = mediaId.split("-");
            final int id = Integer.parseInt(params[0]);
            final int playId = Integer.parseInt(params[1]);
            final String javascript = String.format(Locale.US, "_PUBLUS_READER.completedMediaPlay(%d);", playId);
            mMarsView.runJavaScript(id, javascript);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException(e);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Runs the pause script once in the recorded context and forgets it, so a second onStop does
     * nothing until internal playback is reported again.
     */
    private void pauseInternalMediaIfNecessary() {
        if (mJsMessageIdForInternalPlayer < 0 || mMarsView == null) {
            return;
        }
        mMarsView.runJavaScript(mJsMessageIdForInternalPlayer, "_PUBLUS_READER.pauseInternalMedia();");
        mJsMessageIdForInternalPlayer = -1;
    }

    @Nullable
    public ExternalMediaPlayerListener getExternalMediaPlayerListener() {
        return mExternalMediaPlayerListener;
    }

    /**
     * Sets listener of the external media player.
     *
     * @param listener an instance of a class that implements ExternalMediaPlayerListener
     */
    public void setExternalMediaPlayerListener(@Nullable final ExternalMediaPlayerListener listener) {
        mExternalMediaPlayerListener = listener;
    }

    @Nullable
    public VideoPosterProvider getDefaultVideoPosterProvider() {
        return mDefaultVideoPosterProvider;
    }

    /**
     * Sets a provider that provides a poster image (thumbnail) for videos whose poster attribute
     * is not specified.
     *
     * @param provider an instance of a class that implements VideoPosterProvider
     */
    public void setDefaultVideoPosterProvider(@Nullable final VideoPosterProvider provider) {
        mDefaultVideoPosterProvider = provider;
    }

    /**
     * Plays the given video with the custom view.
     *
     * @param uri the local URI of a video content
     */
    public void playWithCustomView(@NonNull final Uri uri) {
        if (mVideoViewProxy != null) {
            mVideoViewProxy.play(uri.toString());
        }
    }

    /**
     * Autoplay is off only for PAUSE_ON_FILE_CHANGE, and loop and mute are always on. It takes
     * effect only while a MarsView exists; initMarsView calls it for each new view.
     */
    private void updateMediaPlaybackPolicy() {
        if (mMarsView == null) {
            return;
        }

        mMediaPlaybackPolicy.audioAutoplay = (mAudioPlayingType != MediaPlayingType.PAUSE_ON_FILE_CHANGE);
        mMediaPlaybackPolicy.audioLoop = true;
        mMediaPlaybackPolicy.audioMuted = true;
        mMediaPlaybackPolicy.videoAutoplay = (mVideoPlayingType != MediaPlayingType.PAUSE_ON_FILE_CHANGE);
        mMediaPlaybackPolicy.videoLoop = true;
        mMediaPlaybackPolicy.videoMuted = true;
        mMarsView.setMediaPlaybackPolicy(mMediaPlaybackPolicy);
    }

    /**
     * Gets the way of video playing.
     *
     * @return the media playing type.
     */
    @NonNull
    public MediaPlayingType getVideoPlayingType() {
        return mVideoPlayingType;
    }

    /**
     * Sets the way of video playing
     *
     * @param type the playing type of a video.
     */
    public void setVideoPlayingType(@NonNull final MediaPlayingType type) {
        // Setting the current value again does nothing.
        if (type == mVideoPlayingType) {
            return;
        }

        mVideoPlayingType = type;
        updateMediaPlaybackPolicy();
    }

    /**
     * Gets the way of audio playing.
     *
     * @return the media playing type.
     */
    @NonNull
    public MediaPlayingType getAudioPlayingType() {
        return mAudioPlayingType;
    }

    /**
     * Sets the way of audio playing.
     *
     * @param type the playing type of the sound.
     */
    public void setAudioPlayingType(@NonNull final MediaPlayingType type) {
        // Setting the current value again does nothing.
        if (type == mAudioPlayingType) {
            return;
        }

        mAudioPlayingType = type;
        updateMediaPlaybackPolicy();
    }

    /**
     * Queries for the listener called when the status of the content analysis is changed.
     *
     * @return the analysis listener
     * @see #setAnalysisListener
     */
    @Nullable
    public AnalysisListener getAnalysisListener() {
        return mAnalysisListener;
    }

    /**
     * Sets the listener that provides notifications when the status of the content analysis is changed.
     *
     * @param listener an instance of a class that implements AnalysisListener
     */
    public void setAnalysisListener(@Nullable final AnalysisListener listener) {
        mAnalysisListener = listener;
    }

    /**
     * Returns true if this viewer is analyzing contents.
     *
     * @return true if this viewer is analyzing contents, false otherwise
     */
    public boolean isAnalyzing() {
        // Reflects the shared notifier, so it covers analysis started by openBook, either engine
        // and requestAnalysis.
        return mOnAnalysisListenerNotifier.isAnalyzing();
    }

    private void setJavaScriptResources() {
        // Builds the injected script: a global object whose externalPlayerMedia list names "audio"
        // and/or "video", for example ['audio', 'video'] when both use the external player,
        // followed by the bundled media_controller.js asset. It is called only from initMarsView,
        // after mMarsView is set.
        final boolean audioPlayerAttrEnabled = isUsingExternalPlayer(mConfiguration.getAudioPlayerType());
        final boolean videoPlayerAttrEnabled = isUsingExternalPlayer(mConfiguration.getVideoPlayerType());
        final StringBuilder externalPlayerMediaOutput = new StringBuilder();

        externalPlayerMediaOutput.append("var _PUBLUS_READER = {};\n");
        externalPlayerMediaOutput.append("_PUBLUS_READER.externalPlayerMedia = [");
        if (audioPlayerAttrEnabled || videoPlayerAttrEnabled) {
            if (audioPlayerAttrEnabled) {
                externalPlayerMediaOutput.append("'audio'");
            }
            if (videoPlayerAttrEnabled) {
                if (audioPlayerAttrEnabled) {
                    externalPlayerMediaOutput.append(", ");
                }
                externalPlayerMediaOutput.append("'video'");
            }
        }
        externalPlayerMediaOutput.append("];\n");
        loadScript(externalPlayerMediaOutput, "publus_reader/media_controller.js");
        mMarsView.setJavaScriptMessageListener(mJavaScriptMessageListener);
        mMarsView.setInjectingJavaScript(externalPlayerMediaOutput.toString());
    }

    /**
     * Appends each line of the asset followed by a newline. A read failure becomes a
     * RuntimeException, so a missing asset aborts initMarsView.
     */
    @NonNull
    private void loadScript(@NonNull final StringBuilder sb, @NonNull final String filePath) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(getContext().getAssets().open(filePath)));

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
        }
    }

    /**
     * Applies the pending cache only if CacheDecoder accepts its version and it decodes. The
     * string becomes the current book's cache even when it was not applied, and is consumed so it
     * serves one open only.
     */
    private void loadPageCountsCache() {
        if (mMarsView == null || mCacheForNextOpen == null) {
            return;
        }
        if (CacheDecoder.hasApplicableCacheVersion(mCacheForNextOpen)) {
            final PageCountCache[] caches = CacheDecoder.decode(mCacheForNextOpen);
            if (caches != null) {
                mMarsView.setPageCountCaches(caches);
            }
        }
        mCacheForCurrentBook = mCacheForNextOpen;
        mCacheForNextOpen = null;
    }

    /**
     * Converts an internal media URI to the absolute URI for a media player.
     *
     * @param internalUri the internal URI of the media
     * @return the absolute URI, or null if it cannot be resolved
     */
    @Nullable
    public Uri getUriForMediaPlayer(@NonNull final Uri internalUri) {
        // Only reflowable books have a video proxy; without one, or when it cannot absolutize the
        // URI, the result is null.
        if (mVideoViewProxy == null) {
            return null;
        }
        final URI absolutizedUri = mVideoViewProxy.getAbsolutizedUri(internalUri.toString());
        if (absolutizedUri == null) {
            return null;
        }
        return Uri.parse(absolutizedUri.toString());
    }

    private class PageCountsCacheChangeListenerImpl implements PageCountsCacheChangeListener {

        public PageCountsCacheChangeListenerImpl() {
        }

        /**
         * Each change replaces the stored encoding, so getCacheData returns the latest counts.
         */
        @Override
        public void onCacheChanged(@NonNull final PageCountCache[] caches) {
            mCacheForCurrentBook = CacheEncoder.encode(caches);
        }
    }

    /**
     * Answers true to every OPF problem MarsView reports.
     */
    private class OpfErrorHandlerImpl implements OpfErrorHandler {

        public OpfErrorHandlerImpl() {
        }

        @Override
        public boolean onUniqueIdentifierNotSpecified() {
            return true;
        }

        @Override
        public boolean onUniqueIdentifierNotFound() {
            return true;
        }

        @Override
        public boolean onItemResourceNotFound() {
            return true;
        }

        @Override
        public boolean onItemMediaTypeNotSpecified() {
            return true;
        }

        @Override
        public boolean onItemrefToNonExistentItem() {
            return true;
        }

        @Override
        public boolean onUnknownGlobalDirection() {
            return true;
        }

        @Override
        public boolean onInvalidMetadataViewportValue() {
            return true;
        }
    }

    /**
     * Answers true to every navigation document problem MarsView reports.
     */
    private class NavErrorHandlerImpl implements NavErrorHandler {

        public NavErrorHandlerImpl() {
        }

        @Override
        public boolean onTocNotFound() {
            return true;
        }

        @Override
        public boolean onUnrecognizedChildElement() {
            return true;
        }

        @Override
        public boolean onEmptyItemExists() {
            return true;
        }

        @Override
        public boolean onNoListAfterHeading() {
            return true;
        }

        @Override
        public boolean onAElementWithoutHrefExists() {
            return true;
        }

        @Override
        public boolean onSpanElementWithoutSublistExists() {
            return true;
        }

        @Override
        public boolean onUnexpectedXhtmlNamespace() {
            return true;
        }

        @Override
        public boolean onNamelessItemExists() {
            return true;
        }
    }

    /**
     * The type of how to play media.
     */
    public enum MediaPlayingType {
        /**
         * Pause when changing the page.
         */
        PAUSE_ON_PAGE_CHANGE,
        /**
         * Pause when changing files.
         */
        PAUSE_ON_FILE_CHANGE
    }

    /**
     * The type of how to change pages.
     */
    public enum PageChangingGesture {
        /**
         * Change pages with both flick and swipe.
         */
        FLICK_AND_SWIPE,
        /**
         * Change pages only with flick.
         */
        FLICK,
        /**
         * Change pages only with swipe.
         */
        SWIPE,
        /**
         * Disable to change pages.
         */
        DISABLE
    }

    /**
     * The type of page transition animation.
     */
    public enum PageAnimationType {
        CURL,
        FADE,
        SLIDE,
        SCROLL
    }

    /**
     * Options for searching text.
     */
    public enum SearchOption {
        /**
         * Search without considering uppercase / lowercase letters.
         */
        IGNORE_CASE,
        /**
         * Wrap around on search.
         */
        WRAP,
    }

    /**
     * The type of how to draw a spread when it has not been analyzed yet.
     */
    public enum DrawingColor {
        BACKGROUND_COLOR,
        BLANK_SPACE_COLOR,
    }

    /**
     * Feeds each shown page's edge status to the scroll indicator.
     */
    private class OnCgvAccessScrollListenerImpl implements BookView.OnAccessScrollListener {

        public OnCgvAccessScrollListenerImpl() {
        }

        @Override
        public void onPageShown(
                @NonNull final String key,
                final boolean reachedToLeft,
                final boolean reachedToRight) {
            mScrollIndicatorView.setSheetStatus(key, reachedToLeft, reachedToRight);
        }
    }

    /**
     * Feeds each shown page's edge status to the scroll indicator.
     */
    private class OnMarsAccessScrollListenerImpl implements MarsView.OnAccessScrollListener {

        public OnMarsAccessScrollListenerImpl() {
        }

        @Override
        public void onPageShown(
                @NonNull final String key,
                final boolean reachedToLeft,
                final boolean reachedToRight) {
            mScrollIndicatorView.setSheetStatus(key, reachedToLeft, reachedToRight);
        }
    }

    /**
     * Reads mDefaultVideoPosterProvider at call time, so setDefaultVideoPosterProvider takes
     * effect on an open book; without a provider both answers are null.
     */
    private class DefaultVideoPosterProviderImpl implements MarsView.DefaultVideoPosterProvider {

        public DefaultVideoPosterProviderImpl() {
        }

        @Nullable
        @Override
        public String getDefaultVideoPosterMimeType() {
            return (mDefaultVideoPosterProvider == null)
                    ? null
                    : mDefaultVideoPosterProvider.getVideoPosterMimeType();
        }

        @Nullable
        @Override
        public InputStream getDefaultVideoPosterStream() {
            return (mDefaultVideoPosterProvider == null)
                    ? null
                    : mDefaultVideoPosterProvider.getVideoPosterStream();
        }
    }

    /**
     * Resolves taps through MarsView.findTapTarget and forwards only results of the requested type
     * to mTapEventListener.
     */
    private class GestureListenerImpl extends GestureDetector.SimpleOnGestureListener {
        public GestureListenerImpl() {
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            if (mMarsView != null) {
                mMarsView.findTapTarget(
                        MarsView.TapEventListener.TapType.SINGLE_TAP,
                        e,
                        new MarsView.TapEventListener() {
                            @Override
                            public void onTap(@NonNull final MarsView.TapEventListener.TapEvent tapEvent) {
                                if (mTapEventListener != null
                                        && tapEvent.type == MarsView.TapEventListener.TapType.SINGLE_TAP) {
                                    final TapEventListener.TapEvent tapResult = convertTapEvent(tapEvent);
                                    mTapEventListener.onSingleTap(tapResult);
                                }
                            }
                        });
                // The tap is consumed whenever MarsView exists, even if no listener is set.
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            if (mMarsView != null) {
                mMarsView.findTapTarget(
                        MarsView.TapEventListener.TapType.DOUBLE_TAP,
                        e,
                        new MarsView.TapEventListener() {
                            @Override
                            public void onTap(@NonNull final MarsView.TapEventListener.TapEvent tapEvent) {
                                if (mTapEventListener != null
                                        && tapEvent.type == MarsView.TapEventListener.TapType.DOUBLE_TAP) {
                                    final TapEventListener.TapEvent tapResult = convertTapEvent(tapEvent);
                                    mTapEventListener.onDoubleTap(tapResult);
                                }
                            }
                        });
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(final MotionEvent e) {
            // A long press is never resolved; it always reports NONE at the press position.
            if (mTapEventListener != null) {
                final TapEventListener.TargetType targetType = TapEventListener.TargetType.NONE;
                final TapEventListener.TapEvent tapResult = new TapEventListener.TapEvent(
                        e.getX(),
                        e.getY(),
                        targetType);
                mTapEventListener.onLongPress(tapResult);
            }
        }

        /**
         * Maps target ordinals 0 to 6 to NONE, HIGHLIGHT, IMAGE, VIDEO, INTERNAL_LINK,
         * EXTERNAL_LINK and NONE; any other ordinal throws. The highlighted flag survives only for
         * ordinal 0, and NONE targets drop the URI and text.
         */
        @NonNull
        private TapEventListener.TapEvent convertTapEvent(
                @NonNull final MarsView.TapEventListener.TapEvent tapEvent) {
            final float x = tapEvent.x;
            final float y = tapEvent.y;
            final TapEventListener.TargetType targetType;
            final boolean highlighted;
            switch (tapEvent.target.ordinal()) {
                case 0:
                    targetType = TapEventListener.TargetType.NONE;
                    highlighted = tapEvent.highlighted;
                    break;
                case 1:
                    targetType = TapEventListener.TargetType.HIGHLIGHT;
                    highlighted = false;
                    break;
                case 2:
                    targetType = TapEventListener.TargetType.IMAGE;
                    highlighted = false;
                    break;
                case 3:
                    targetType = TapEventListener.TargetType.VIDEO;
                    highlighted = false;
                    break;
                case 4:
                    targetType = TapEventListener.TargetType.INTERNAL_LINK;
                    highlighted = false;
                    break;
                case 5:
                    targetType = TapEventListener.TargetType.EXTERNAL_LINK;
                    highlighted = false;
                    break;
                case 6:
                    targetType = TapEventListener.TargetType.NONE;
                    highlighted = false;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            final Uri uri = (targetType == TapEventListener.TargetType.NONE) ? null : tapEvent.uri;
            final String text = (targetType == TapEventListener.TargetType.NONE) ? null : tapEvent.text;
            return new TapEventListener.TapEvent(x, y, targetType, highlighted, uri, text);
        }
    }

    /**
     * Converts highlight ranges of the given type to CFIs and sets markers for those converted.
     * Unless setMarkerOnly, it also fetches each converted range's text and stores highlight and
     * text in mTextHighlightSet. The callback gets false when nothing converts; in marker-only
     * mode it gets true only if every range converted, and otherwise true only if every text
     * request succeeded.
     */
    private void addTextHighlights(
            @NonNull final UriConverter.Type type,
            @NonNull final TextHighlight[] textHighlights,
            @Nullable ResultCallback<Boolean> callback,
            final boolean setMarkerOnly,
            final boolean destructsData) {
        if (mMarsView == null || mHighlightUriConverter == null) {
            accept(callback, false);
            return;
        }
        // Prepare texts
        final UriConverter.RequestData[] requestData =
                new UriConverter.RequestData[textHighlights.length];
        for (int i = 0; i < textHighlights.length; ++i) {
            requestData[i] = new UriConverter.RequestData(
                    textHighlights[i].id,
                    textHighlights[i].range);
        }

        mHighlightUriConverter.request(
                type,
                requestData,
                destructsData,
                new UriConverter.Callback() {
                    @Override
                    public void onConverted(@Nullable final UriConverter.ResponseData[] data) {
                        if (mMarsView == null || data == null) {
                            BookPageView.accept(callback, false);
                            return;
                        }
                        // Unconverted entries are skipped rather than failing the batch; false is
                        // reported only when none converted.
                        int count = 0;
                        for (UriConverter.ResponseData cfi : data) {
                            if (cfi.mCfi != null) {
                                ++count;
                            }
                        }

                        if (count == 0) {
                            BookPageView.accept(callback, false);
                            return;
                        }

                        final TextHighlight[] newTextHighlights = new TextHighlight[count];
                        // i walks the responses and j packs the converted ones, so responses [cfi,
                        // null, cfi] fill slots 0 and 1 with highlights 0 and 2.
                        for (int i = 0, j = 0; i < requestData.length; ++i) {
                            if (data[i].mCfi != null) {
                                newTextHighlights[j++] = new TextHighlight(
                                        textHighlights[i].id,
                                        data[i].mCfi,
                                        textHighlights[i].type,
                                        textHighlights[i].color);
                            }
                        }

                        // The markers carry the converted CFIs, while the stored set later keeps
                        // each original highlight.
                        final ArrayList<Marker> markers = convertMarkers(Arrays.asList(newTextHighlights));
                        mMarsView.setMarkers(markers);

                        // If only want to set markers, then finish the method.
                        if (setMarkerOnly) {
                            BookPageView.accept(callback, textHighlights.length == count);
                            return;
                        }

                        final String[] texts = new String[data.length];
                        // Single-element arrays let the anonymous callbacks update shared
                        // counters.
                        final int[] receivedCount = new int[1];
                        final boolean[] hasError = new boolean[]{false};
                        for (int i = 0; i < data.length; ++i) {
                            if (data[i].mCfi == null) {
                                continue;
                            }

                            final int idx = i;
                            requestTextForRange(
                                    Uri.parse("#" + data[i].mCfi),
                                    new ResultCallback<String>() {
                                        @Override
                                        public void accept(@Nullable String text) {
                                            if (text != null) {
                                                texts[idx] = text;
                                            } else {
                                                texts[idx] = "";
                                                hasError[0] = true;
                                            }
                                            ++receivedCount[0];
                                            // Once the last converted text arrives, each converted
                                            // highlight is stored with its text, an empty string
                                            // where the text failed, and the result reflects
                                            // whether any text failed.
                                            if (receivedCount[0] == newTextHighlights.length) {
                                                for (int k = 0; k < textHighlights.length; ++k) {
                                                    if (data[k].mCfi == null) continue;
                                                    mTextHighlightSet.addHighlight(
                                                            textHighlights[k],
                                                            texts[k]);
                                                }
                                                boolean result = !hasError[0];
                                                BookPageView.accept(callback, result);
                                            }
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Adds temporary highlights to the book.
     *
     * @param textHighlights highlights add
     * @param callback       called after operation is completed
     */
    public void addTemporaryTextHighlights(
            @NonNull final TextHighlight[] textHighlights,
            @Nullable ResultCallback<Boolean> callback) {
        // DOM-position ranges become markers only, with true for destructsData; nothing is added
        // to mTextHighlightSet.
        addTextHighlights(UriConverter.Type.DOM_POSITION, textHighlights, callback, true, true);
    }

    /**
     * Adds highlights to the book.
     *
     * @param textHighlights highlights add
     * @param callback       called after operation is completed
     */
    public void addTextHighlights(
            @NonNull final TextHighlight[] textHighlights,
            @Nullable ResultCallback<Boolean> callback) {
        // Span-format ranges become markers and are stored with their texts.
        addTextHighlights(UriConverter.Type.SPAN_FORMAT, textHighlights, callback, false, false);
    }

    /**
     * Removes highlights added before.
     *
     * @param ids      highlight ids to remove
     * @param callback called after operation is completed
     */
    public void removeTextHighlights(
            @NonNull final String[] ids,
            @Nullable ResultCallback<Boolean> callback) {
        // Without MarsView nothing is removed but true is reported. Null ids are skipped and make
        // the result false; each other id is dropped from the stored set, its pending conversion
        // cancelled and its marker removed.
        if (mMarsView == null) {
            accept(callback, true);
            return;
        }

        boolean allRemoved = true;

        for (String id : ids) {
            if (id == null) {
                allRemoved = false;
                continue;
            }

            mTextHighlightSet.removeHighlight(id);

            if (mHighlightUriConverter != null) {
                mHighlightUriConverter.cancelById(id);
            }

            mMarsView.removeMarker(id);
        }

        accept(callback, allRemoved);
    }

    /**
     * Gets the bookmark position of the current page.
     *
     * @param callback receives the bookmark URI, or null on failure
     */
    public void requestAcsBookmark(@NonNull final ResultCallback<Uri> callback) {
        // MarsView answers asynchronously with its reading position; BookView gives the location
        // of its current page at once.
        if (mMarsView != null) {
            mMarsView.requestReadingPosition(new BookmarkReceiver<String>() {
                @Override
                public void onBookmarkReturned(final String bookmark) {
                    if (bookmark == null) {
                        callback.accept(null);
                    } else {
                        callback.accept(Uri.parse(bookmark));
                    }
                }
            });
        } else if (mCgvView != null) {
            final String bookmark = mCgvView.getPageLocation(mCgvView.getCurrentPage());
            if (bookmark == null) {
                callback.accept(null);
            } else {
                callback.accept(Uri.parse(bookmark));
            }
        } else {
            callback.accept(null);
        }
    }

    /**
     * Gets the bookmark positions of the currently displayed pages.
     *
     * @param callback receives the bookmark URIs, or null on failure
     */
    public void requestAcsBookmarks(@NonNull final ResultCallback<Uri[]> callback) {
        // For BookView the current pages are sorted in place and pages without a location leave
        // null entries in the array.
        if (mMarsView != null) {
            mMarsView.requestShownReadingPositions(new BookmarkReceiver<List<String>>() {
                @Override
                public void onBookmarkReturned(@Nullable final List<String> bookmarks) {
                    if (bookmarks == null) {
                        callback.accept(null);
                        return;
                    }
                    final Uri[] uris = new Uri[bookmarks.size()];
                    for (int i = 0; i < bookmarks.size(); i++) {
                        uris[i] = Uri.parse(bookmarks.get(i));
                    }
                    callback.accept(uris);
                }
            });
        } else if (mCgvView != null) {
            final List<Integer> pageIndices = mCgvView.getCurrentPages();
            if (pageIndices == null) {
                callback.accept(null);
                return;
            }
            Collections.sort(pageIndices);
            final int size = pageIndices.size();
            final Uri[] uris = new Uri[size];
            for (int i = 0; i < size; i++) {
                final String bookmark = mCgvView.getPageLocation(pageIndices.get(i));
                if (bookmark != null) {
                    uris[i] = Uri.parse(bookmark);
                }
            }
            callback.accept(uris);
        } else {
            callback.accept(null);
        }
    }

    /**
     * Gets a Uri that refers to the currently displayed page.
     *
     * @param callback receives the reference, or null on failure
     */
    public void requestPageReference(@NonNull final ResultCallback<Uri> callback) {
        // MarsView's CFI is accepted only if it starts with "epubcfi" and is returned as the
        // fragment "#" plus the CFI. BookView's value gets the "#" only when it is such a CFI;
        // other non-null values are returned unchanged.
        if (mMarsView != null) {
            mMarsView.requestCurrentCfi(new BookmarkReceiver<String>() {
                @Override
                public void onBookmarkReturned(final String str) {
                    if (str == null || !str.startsWith("epubcfi")) {
                        callback.accept(null);
                    } else {
                        final String referenceUri = "#" + str;
                        callback.accept(Uri.parse(referenceUri));
                    }
                }
            });
        } else if (mCgvView != null) {
            final BookView cgvView = mCgvView;
            String cfi = cgvView.getPageCfi(cgvView.getCurrentPage());
            if (cfi != null && cfi.startsWith("epubcfi")) {
                cfi = "#" + cfi;
            }
            callback.accept((cfi != null) ? Uri.parse(cfi) : null);
        } else {
            callback.accept(null);
        }
    }

    /**
     * Gets the page number at the given reference.
     *
     * @param reference the location of the page
     * @param callback  receives the 1-origin page number, or {@value INVALID_PAGE_NUMBER} on failure
     */
    public void requestPageNumberAtReference(@NonNull final Uri reference,
            @NonNull final ResultCallback<Integer> callback) {
        // Classifies the reference in order: CFI, ACS_POSITION, char index, spine index, page
        // rate, else the decoded URI. Forms that fail to convert answer INVALID_PAGE_NUMBER at
        // once. The 0-origin index is then resolved asynchronously and reported plus one, or
        // INVALID_PAGE_NUMBER when negative.
        if (mMarsView != null) {
            String marsReference;
            MarsView.CharIndexContainer charIndex;
            PageReference.UriType uriType;
            try {
                marsReference = UriUtils.convertMarsReference(reference);
                charIndex = null;
                if (marsReference == null) {
                    throw new ViewerError(ViewerError.ErrorType.INVALID_CFI, null);
                }
                if (CfiParser.isEpubCfi(marsReference)) {
                    marsReference = CfiParser.rearrangeCfiRange(CfiParser.removeAssertion(marsReference));
                    uriType = PageReference.UriType.CFI;
                } else if (UriUtils.isAcsPosition(marsReference)) {
                    uriType = PageReference.UriType.ACS_POSITION;
                } else if (UriUtils.isCharIndex(marsReference)) {
                    charIndex = UriUtils.convertToCharIndexContainer(marsReference);
                    if (charIndex == null) {
                        throw new ViewerError(ViewerError.ErrorType.INVALID_CFI, null);
                    }
                    uriType = PageReference.UriType.CHAR_INDEX;
                } else if (UriUtils.isSpineIndex(marsReference)) {
                    charIndex = UriUtils.convertToCharIndexContainerFromSpineIndex(marsReference);
                    if (charIndex == null) {
                        throw new ViewerError(ViewerError.ErrorType.INVALID_CFI, null);
                    }
                    uriType = PageReference.UriType.SPINE_INDEX;
                } else if (UriUtils.isPageRate(marsReference)) {
                    if (UriUtils.convertToRateInItemContainer(marsReference) == null) {
                        throw new ViewerError(ViewerError.ErrorType.INVALID_CFI, null);
                    }
                    uriType = PageReference.UriType.PAGE_RATE;
                } else {
                    marsReference = Uri.decode(reference.toString());
                    uriType = PageReference.UriType.URI;
                }
            } catch (ViewerError e) {
                callback.accept(INVALID_PAGE_NUMBER);
                return;
            }
            final jp.welvimex.android.mars.core.ResultCallback<Integer> pageIndexCallback =
                    new jp.welvimex.android.mars.core.ResultCallback<Integer>() {
                        @Override
                        public void accept(@NonNull final Integer pageIndex) {
                            if (pageIndex < 0) {
                                callback.accept(INVALID_PAGE_NUMBER);
                            } else {
                                callback.accept(pageIndex + 1);
                            }
                        }
                    };
            // Dispatch by the ordinal of PageReference.UriType.
            switch (uriType.ordinal()) {
                case 0:
                    mMarsView.resolveHrefPage(marsReference, pageIndexCallback);
                    break;
                case 1:
                    mMarsView.resolveCfiPage(marsReference, pageIndexCallback);
                    break;
                case 2:
                    mMarsView.resolveAnchorPage(marsReference, pageIndexCallback);
                    break;
                case 3:
                    mMarsView.resolveItemPage(charIndex.spineIndex, charIndex.charIndex, pageIndexCallback);
                    break;
                case 4:
                    mMarsView.resolveItemPage(charIndex.spineIndex, 0, pageIndexCallback);
                    break;
                case 5:
                    // This type has no resolver here and answers INVALID_PAGE_NUMBER.
                    callback.accept(INVALID_PAGE_NUMBER);
                    break;
                default:
                    throw new RuntimeException();
            }
            return;
        }
        if (mCgvView != null) {
            // BookView resolves the reference synchronously through getPageIndexAtCgvReference.
            final int index = getPageIndexAtCgvReference(reference);
            if (index >= 0) {
                callback.accept(index + 1);
                return;
            }
        }
        callback.accept(INVALID_PAGE_NUMBER);
    }

    /**
     * Creates a thumbnail of the page of the given number.
     *
     * @param pageNumber 1-origin page number
     * @param width      thumbnail width
     * @param height     thumbnail height
     * @param callback   receives the thumbnail, or null on failure
     */
    public void requestPageThumbnailAtNumber(@IntRange(from = 1) final int pageNumber,
            @IntRange(from = 1) final int width, @IntRange(from = 1) final int height,
            @NonNull final ResultCallback<Bitmap> callback) {
        // Bounds are checked first; while the total is -1 every page number fails.
        if (pageNumber <= 0 || pageNumber > getTotalPageCount() || width <= 0 || height <= 0) {
            callback.accept(null);
            return;
        }
        if (mMarsView != null) {
            mMarsView.capturePage(pageNumber - 1, width, height, new BitmapReceiver() {
                @Override
                public void onBitmapCreated(final Bitmap bitmap) {
                    callback.accept(bitmap);
                }
            });
        } else if (mCgvView != null) {
            mCgvView.loadPageBitmap(pageNumber - 1, width, height, false, new LoadExecutor.ResultCallback<Bitmap>() {
                @Override
                public void accept(@Nullable final Bitmap bitmap) {
                    callback.accept(bitmap);
                }
            });
        } else {
            callback.accept(null);
        }
    }

    /**
     * The page shown first on the screen, as the reader's index dialog shows it.
     */
    public static class PageInfo {
        /** 1-origin page number, or {@link #INVALID_PAGE_NUMBER} when no page is shown. */
        public final int mPageNumber;
        /** Number of pages of the book, or {@link #INVALID_PAGE_NUMBER} while it is not known. */
        public final int mTotalPageCount;

        /**
         * Immutable pair returned by getTopPageInfo.
         */
        public PageInfo(final int pageNumber, final int totalPageCount) {
            mPageNumber = pageNumber;
            mTotalPageCount = totalPageCount;
        }

        public int getPageNumber() {
            return mPageNumber;
        }

        public int getTotalPageCount() {
            return mTotalPageCount;
        }
    }

    /**
     * Gets the first page of the currently displayed spread.
     *
     * @return the page and the book's page count
     */
    @NonNull
    public PageInfo getTopPageInfo() {
        // The numbers are sorted, so the smallest shown page is reported: spread pages [7, 6] give
        // 6.
        final int[] pageNumbers = getCurrentPageNumbers();
        final int pageNumber = (pageNumbers != null && pageNumbers.length > 0) ? pageNumbers[0] : INVALID_PAGE_NUMBER;
        return new PageInfo(pageNumber, getTotalPageCount());
    }

    /**
     * Lists the table of contents of the open book with the page each entry starts on. The page
     * is known only for books shown page by page (fixed layout); otherwise it is
     * Integer.MIN_VALUE.
     *
     * @return the entries of the "toc" navigation, empty when the book has none
     */
    @NonNull
    public List<SectionData> listSectionInfoWithPageData() {
        // Only EPUB publications have navigation items here. Each entry's URI goes through
        // getPageIndexAtCgvReference, which needs BookView; a negative index leaves
        // Integer.MIN_VALUE.
        final List<SectionData> sections = new ArrayList<>();
        final Publication publication = (mOpenedContainer != null) ? mOpenedContainer.getPublication() : null;
        if (!(publication instanceof EpubPublication)) {
            return sections;
        }
        for (EpubNavigationItem item : ((EpubPublication) publication).getNavigationItems()) {
            final Uri uri = item.getUri();
            int pageNumber = Integer.MIN_VALUE;
            if (uri != null && mCgvView != null) {
                final int index = getPageIndexAtCgvReference(uri);
                if (index >= 0) {
                    pageNumber = index + 1;
                }
            }
            sections.add(new SectionData(item.getCaption(), (uri != null) ? uri.toString() : null,
                    item.getNestLevel(), pageNumber));
        }
        return sections;
    }

    /**
     * Moves to a saved reading position or to an entry of the table of contents.
     *
     * @param position a reference as {@link #goPageAtReference} takes it; nothing happens when it
     *                 is empty
     */
    public void jumpToResumePos(@Nullable final String position) {
        if (position == null || position.isEmpty()) {
            return;
        }
        // No callback is passed, so failures go unreported.
        goPageAtReference(Uri.parse(position), null);
    }

    /**
     * Starts counting the pages again after a jump, as {@link #requestAnalysis()} does.
     */
    public void asyncPageAnalysis() {
        // Runs requestAnalysis with autoOpenable true.
        requestAnalysis();
    }

    /**
     * Redraws the shown pages.
     */
    public void draw() {
        // Invalidates both engines and this view. Having no parameters, it overloads rather than
        // overrides View.draw(Canvas).
        if (mCgvView != null) {
            mCgvView.invalidate();
        }
        if (mMarsView != null) {
            mMarsView.invalidate();
        }
        invalidate();
    }

    /**
     * Jump to the page at the specified location.
     *
     * @param reference The location information of the moving position. See {@link Uri}
     * @param callback  receives whether the jump succeeded
     */
    public void goPageAtReference(@NonNull final Uri reference, @Nullable final ResultCallback<Boolean> callback) {
        // MarsView path: span-format and DOM-position references are first converted to a CFI and
        // re-enter this method as "#" plus the CFI; others are parsed into a PageReference and
        // dispatched by type ordinal. An unparseable reference answers false.
        if (mMarsView != null) {
            if (mPageJumpUriConverter != null) {
                mPageJumpUriConverter.cancel();
            }
            if (KoboUriHelper.isSpanFormat(reference)) {
                goPageAtReferenceUsingUriConverter(UriConverter.Type.SPAN_FORMAT, reference, callback);
                return;
            } else if (KoboUriHelper.isDomPosition(reference)) {
                goPageAtReferenceUsingUriConverter(UriConverter.Type.DOM_POSITION, reference, callback);
                return;
            }
            final PageReference pageReference;
            try {
                pageReference = new PageReference(reference);
            } catch (ViewerError e) {
                accept(callback, false);
                return;
            }
            final PageJumpListenerImpl listener = (callback != null) ? new PageJumpListenerImpl(callback) : null;
            // Dispatch by the ordinal of PageReference.UriType.
            switch (pageReference.getUriType().ordinal()) {
                case 0:
                    mMarsView.showHref(pageReference.getReference(), listener);
                    break;
                case 1:
                    mMarsView.showCfi(pageReference.getReference(), listener);
                    break;
                case 2:
                    mMarsView.showAnchor(pageReference.getReference(), listener);
                    break;
                case 3:
                    mMarsView.showItemPage(pageReference.getSpineIndex(), pageReference.getCharCount(), listener);
                    break;
                case 4:
                    mMarsView.showItemPage(pageReference.getSpineIndex(), 0, listener);
                    break;
                case 5:
                    mMarsView.showItemPosition(pageReference.getPath(), pageReference.getRateInItem(), listener);
                    break;
                default:
                    accept(callback, false);
                    break;
            }
        } else if (mCgvView != null) {
            // BookView path: the reference is resolved to a 0-origin index, the page is shown and
            // link highlights are redrawn before true is reported.
            final int index = getPageIndexAtCgvReference(reference);
            if (index >= 0) {
                mCgvView.showPageAt(index);
                List<BookView.PageStatus> pageStatuses = mCgvView.getPageStatuses();
                if(pageStatuses!=null) {
                    mLinkHighlightManager.reset();
                    mLinkHighlightManager.updateLinkHighlightView(pageStatuses, mCgvView.isZoomAnimating());
                }
                accept(callback, true);
            } else {
                accept(callback, false);
            }
        } else {
            accept(callback, false);
        }
    }

    /**
     * Tries, in order: a spine-index reference mapped through the dynamic advertisement page
     * numbers; a char-index reference whose spine index is used as the page index if within the
     * book's page count; then the normalized URI looked up by location and then by key. Returns -1
     * when nothing matches, e.g. spine page number 0.
     */
    private int getPageIndexAtCgvReference(@NonNull final Uri reference) {
        if (mCgvView == null) {
            return -1;
        }
        if (UriUtils.isSpineIndex(reference.toString())) {
            final int pageNumber = UriUtils.convertToPageNumberFromSpineIndex(reference.toString());
            if (pageNumber < 1) {
                return -1;
            }
            // A spine page number of 3 maps to the page it occupies with advertisements counted,
            // minus one for the 0-origin index.
            return mDynamicAdvertisementManager.getPageNumberWithOriginalPageNumber(pageNumber) - 1;
        }
        final MarsView.CharIndexContainer charIndex = UriUtils.convertToCharIndexContainer(reference.toString());
        if (charIndex != null) {
            final int index = charIndex.spineIndex;
            if (index >= 0 && index < mCgvView.getBookPageCount()) {
                return index;
            }
            return -1;
        }
        final Uri normalizedUri = UriUtils.normalizeUri(reference);
        if (normalizedUri != null) {
            final String cgvUri = UriUtils.convertCgvUri(normalizedUri);
            final int index = mCgvView.indexOfLocation(cgvUri);
            return (index == -1) ? mCgvView.indexOfKey(cgvUri) : index;
        }
        return -1;
    }

    /**
     * Searches only failed pages for one whose location equals the path, or whose key equals it;
     * for EPUB books the XHTML, image or PDF part extracted from the key is compared instead.
     * Returns that location or key, or null.
     */
    @Nullable
    private String getCgvConnectedUriFromContentPath(@NonNull final String contentPath) {
        if (mCgvView == null) {
            return null;
        }
        final List<Integer> pageIndices = mCgvView.getFailedPages();
        if (pageIndices == null) {
            return null;
        }
        final boolean isEpub = mCgvView.getBook() instanceof EpubBook;
        for (Integer pageIndex : pageIndices) {
            final String pageUri = mCgvView.getPageLocation(pageIndex);
            if (contentPath.equals(pageUri)) {
                return pageUri;
            }
            final String pageKey = mCgvView.getPageKey(pageIndex);
            if (pageKey == null) {
                continue;
            }
            if (isEpub) {
                if (contentPath.equals(EpubKey.extractValue(pageKey, "//XHTML:"))
                        || contentPath.equals(EpubKey.extractImage(pageKey))
                        || contentPath.equals(EpubKey.extractPdf(pageKey))) {
                    return pageKey;
                }
            } else if (contentPath.equals(pageKey)) {
                return pageKey;
            }
        }
        return null;
    }

    /**
     * Notifies that the download of the given content has finished.
     *
     * @param contentPath the path of the downloaded content
     */
    public void onDownloadFinished(@NonNull final String contentPath) {
        // With no layout yet, reloadFailedPages is called with null. Otherwise only the failed
        // page tied to this content is reloaded, and nothing happens when none is.
        if (mCgvView == null) {
            return;
        }
        if (mCgvView.isLayoutEmpty()) {
            mCgvView.reloadFailedPages(null);
            return;
        }
        final String connectedUri = getCgvConnectedUriFromContentPath(contentPath);
        if (connectedUri == null) {
            return;
        }
        mCgvView.reloadFailedPages(connectedUri);
    }

    /**
     * Resumes the viewer.
     */
    public void onStart() {
        // Resumes BookView and redraws link highlights from scratch; MarsView needs no call here.
        if (mCgvView != null) {
            mCgvView.onResume();
            final List<BookView.PageStatus> pageStatuses = mCgvView.getPageStatuses();
            if (pageStatuses != null) {
                mLinkHighlightManager.reset();
                mLinkHighlightManager.updateLinkHighlightView(pageStatuses, mCgvView.isZoomAnimating());
            }
        }
    }

    /**
     * Pauses the viewer and the internal media.
     */
    public void onStop() {
        // Only BookView is paused; for MarsView only internal media playback is paused.
        if (mCgvView != null) {
            mCgvView.onPause();
        }
        pauseInternalMediaIfNecessary();
    }

    /**
     * Opens the given book.
     *
     * @param container the container of the book
     * @param uri       the initial position, or null for the beginning
     */
    public void openBook(@Nullable final Container container, @Nullable final Uri uri) {
        throwIfNotOnMainThread();
        // The previous book is torn down first; a null container leaves the viewer empty with
        // mOpenedContainer null.
        destroy();
        mOpenedContainer = container;
        if (container == null) {
            return;
        }
        // The analysis flag is reset after destroy so the start notification below is not
        // swallowed by an earlier unfinished analysis.
        mOnAnalysisListenerNotifier.init();
        mIsEnableMediaPlayerByMetaData = false;
        // Reflowable EPUB goes to MarsView; any other container must be an
        // AbstractFixedLayoutContainer.
        if (container instanceof AbstractReflowableEpubContainer) {
            mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(true);
            final AbstractReflowableEpubContainer epubContainer = (AbstractReflowableEpubContainer) container;
            final int rootFileIndex = epubContainer.getRootFileIndex();
            final EpubPublication publication = epubContainer.getPublication();
            // A negative root file index or a missing publication reports EPUB_BROKEN_CONTAINER
            // and closes the analysis with openable false.
            if (rootFileIndex < 0 || publication == null) {
                onError(new ViewerError(ViewerError.ErrorType.EPUB_BROKEN_CONTAINER, null));
                mOnAnalysisListenerNotifier.notifyOnAnalysisFinishedIfNeeded(false);
                return;
            }
            if (epubContainer.getPublication() != null) {
                // Only the first "mediaplayer" property counts.
                final List<String> mediaPlayerProperties =
                        epubContainer.getPublication().getAccessMetaProperties("mediaplayer");
                if (mediaPlayerProperties != null && !mediaPlayerProperties.isEmpty()) {
                    mIsEnableMediaPlayerByMetaData = mediaPlayerProperties.get(0).equalsIgnoreCase("external");
                }
            }
            mVideoViewProxy = new VideoViewProxy(getContext(), epubContainer);
            mVideoViewProxy.setCustomViewListener(mCustomViewListener);
            mVideoViewProxy.setLoadingViewProvider(new VideoViewProxy.LoadingViewProvider() {
                @Override
                public View getVideoLoadingProgressView() {
                    return mVideoLoadingView;
                }
            });
            // Only a right-to-left default maps to RIGHT_TO_LEFT; anything else opens
            // left-to-right.
            final PageProgression pageProgression =
                    (epubContainer.getDefaultPageProgressionDirection() == PageProgressionDirection.RIGHT_TO_LEFT)
                            ? PageProgression.RIGHT_TO_LEFT
                            : PageProgression.LEFT_TO_RIGHT;
            MarsView.InitialReference initialReference;
            // An unparseable start URI is reported, but the open continues from an unspecified
            // position.
            if (uri != null) {
                try {
                    initialReference = new PageReference(uri).toInitialReference();
                } catch (ViewerError e) {
                    initialReference = MarsView.InitialReference.unspecified();
                    onError(e);
                }
            } else {
                initialReference = MarsView.InitialReference.unspecified();
            }
            final FileProvider provider = epubContainer.asFileProvider(getFileScrambleListener());
            final SpineItemRef[] spineList = publication.getSpineList();
            // 1 MiB of parsed XHTML documents shared by the converters.
            final XhtmlDocumentCache cache = new XhtmlDocumentCache(1048576);
            // All three converters share the provider, spine list and document cache. They must
            // exist before initMarsView, which may use mHighlightUriConverter to re-apply
            // span-format highlights.
            mHighlightUriConverter = new UriConverter(provider, spineList, cache);
            mPageJumpUriConverter = new PageJumpUriConverter(provider, spineList, cache);
            mSpanFormatConverter = new SpanFormatConverter(provider, spineList, cache);
            // The non-linear spine item mode is passed as its ordinal.
            initMarsView().open(provider, getFileScrambleKey(), rootFileIndex, initialReference, pageProgression,
                    epubContainer.getNonLinearSpineItemMode().ordinal());
        } else {
            openBook((AbstractFixedLayoutContainer) container, UriUtils.normalizeUri(uri));
        }
    }

    /**
     * Starts the analysis notification, builds the Book, limits its reading range, applies layout
     * and advertisement data, then creates BookView and sets content at the requested start.
     */
    private void openBook(@NonNull final AbstractFixedLayoutContainer container, @Nullable final Uri uri) {
        mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(true);
        final Book book;
        // A book that cannot be built reports the error and closes the analysis with openable
        // false.
        try {
            book = container.getBook();
        } catch (CgvError e) {
            onError(new ViewerError(ViewerError.ErrorType.valueOf(e), e));
            mOnAnalysisListenerNotifier.notifyOnAnalysisFinishedIfNeeded(false);
            return;
        }
        final int contentsPreviewPageCount = mConfiguration.getContentsPreviewPageCount();
        // A preview count below the page count limits reading: 5 of 100 pages gives
        // setReadingRange(0, 5). Otherwise a multi-page book passes its page count minus one,
        // giving (0, 99) for 100 pages, when the advertisement manager has an entry for -2, the
        // value convertToCgvBlankPageData keeps at the front; in every other case the full count
        // is passed.
        if (contentsPreviewPageCount > 0 && contentsPreviewPageCount < book.getPageCount()) {
            book.setReadingRange(0, contentsPreviewPageCount);
        } else if (book.getPageCount() > 1) {
            if (mAdvertisementManager != null && mAdvertisementManager.getAdvertisement(-2) != null) {
                book.setReadingRange(0, book.getPageCount() - 1);
            } else {
                book.setReadingRange(0, book.getPageCount());
            }
        } else {
            book.setReadingRange(0, book.getPageCount());
        }
        updateDefaultLayout(book);
        if (container instanceof AbstractFixedLayoutEpubContainer) {
            updateDynamicAdvertisement((AbstractFixedLayoutEpubContainer) container);
        }
        final Publication publication = container.getPublication();
        // Only EPUB publications set the content scroll direction; otherwise it stays null from
        // destroy.
        if (publication instanceof EpubPublication) {
            mContentScrollDirection = ((EpubPublication) publication).getContentScrollDirection();
        }
        // The start is either unset, a spine-index reference mapped through dynamic advertisements
        // with numbers below 1 clamped to page 1, or any other URI passed to BookView in its own
        // form.
        if (uri == null) {
            initCgvView().setContent(book);
        } else if (UriUtils.isSpineIndex(uri.toString())) {
            final int pageNumber = UriUtils.convertToPageNumberFromSpineIndex(uri.toString());
            final int validPageNumber = (pageNumber < 1) ? 1 : pageNumber;
            initCgvView().setContent(book,
                    mDynamicAdvertisementManager.getPageNumberWithOriginalPageNumber(validPageNumber) - 1);
        } else {
            initCgvView().setContent(book, UriUtils.convertCgvUri(uri));
        }
    }

    /**
     * Converts one reference at a time under the fixed id "id", so cancel always targets the
     * pending jump request.
     */
    private static class PageJumpUriConverter {
        @NonNull
        public final UriConverter mConverter;

        public PageJumpUriConverter(
                @NonNull final FileProvider provider,
                @NonNull final SpineItemRef[] refs,
                @NonNull final XhtmlDocumentCache cache) {
            mConverter = new UriConverter(provider, refs, cache);
        }

        public void close() {
            mConverter.close();
        }

        public void cancel() {
            mConverter.cancelById("id");
        }

        public void request(
                @NonNull final UriConverter.Type type,
                @NonNull final String reference,
                @NonNull final ResultCallback<String> callback) {
            final UriConverter.RequestData[] requestData = new UriConverter.RequestData[1];
            requestData[0] = new UriConverter.RequestData("id", reference);
            mConverter.request(
                    type,
                    requestData,
                    false,
                    new UriConverter.Callback() {
                        @Override
                        public void onConverted(@Nullable UriConverter.ResponseData[] data) {
                            // A null response array yields null; element 0 is the only request.
                            callback.accept((data != null) ? data[0].mCfi : null);
                        }
                    });
        }
    }

    /**
     * Second hop of a reference jump: the CFI from the converter re-enters goPageAtReference as a
     * fragment and then takes the CFI path. A missing converter, engine or CFI answers false.
     */
    private void goPageAtReferenceUsingUriConverter(
            @NonNull final UriConverter.Type type,
            @NonNull final Uri reference,
            @Nullable final ResultCallback<Boolean> callback) {
        if (mPageJumpUriConverter == null) {
            accept(callback, false);
            return;
        }
        mPageJumpUriConverter.request(
                type,
                reference.toString(),
                new ResultCallback<String>() {
                    @Override
                    public void accept(@Nullable final String cfi) {
                        if (mMarsView == null || cfi == null) {
                            BookPageView.accept(callback, false);
                            return;
                        }
                        goPageAtReference(Uri.parse("#" + cfi), callback);
                    }
                });
    }

    /**
     * Checks whether the user is pinching or not.
     *
     * @return true if a pinch operation is used to zoom in or out the current page,
     * false otherwise
     * @see #setScaleListener
     */
    public boolean isPinching() {
        // False when no engine exists.
        if (mMarsView != null) {
            return mMarsView.isPinching();
        } else if (mCgvView != null) {
            return mCgvView.isPinching();
        }
        return false;
    }

    /**
     * Gets the page number not counting advertising contents in Publishing Item.
     *
     * @param pageNumber 1-origin whole numbers
     * @return Returns the converted page number.
     * When the input page number is out of range or the page cannot be converted, returns -1.
     */
    public int getPageNumberWithoutAdvertisement(final int pageNumber) {
        // For BookView with advertisement deployments, the number is first mapped through
        // getViewPageIndex and back to 1-origin; then, if dynamic advertisements are known, it is
        // mapped to the number without them. MarsView numbers pass through unchanged.
        if (pageNumber <= 0 || pageNumber > getTotalPageCount()) {
            return INVALID_PAGE_NUMBER;
        }

        if (mCgvView != null) {
            int page = pageNumber;

            if (mAdvertisementManager != null) {
                page = mCgvView.getViewPageIndex(pageNumber - 1);
                if (page < 0) {
                    return INVALID_PAGE_NUMBER;
                }
                page = page + 1;
            }

            if (mDynamicAdvertisementManager.isNotSet()) {
                return page;
            }
            return mDynamicAdvertisementManager.getPageNumberWithoutAdvertisement(page);
        } else {
            return pageNumber;
        }
    }

    /**
     * Gets the page count not counting advertising contents in Publishing Item.
     *
     * @return the page count without advertising contents, or -1 if it isn't fixed yet
     */
    public int getPageCountWithoutAdvertisement() {
        // With deployments, BookView's book page count replaces the total; the dynamic
        // advertisement page count is then subtracted, so 52 book pages with 2 dynamic
        // advertisement pages give 50. MarsView's total is returned unchanged.
        int pageCount = getTotalPageCount();
        if (mCgvView != null) {
            if (mAdvertisementManager != null) {
                pageCount = mCgvView.getBookPageCount();
                if (pageCount <= 0) {
                    return INVALID_PAGE_NUMBER;
                }
            }
            pageCount = pageCount - mDynamicAdvertisementManager.getCountAdvertisementPage();
        }

        return pageCount;
    }

    /**
     * Gets the total page count.
     * If this method is called during analyzing, the value will depend on timing.
     *
     * @return the total page count. -1 if it isn't fixed yet.
     */
    public int getTotalPageCount() {
        // MarsView's count is capped by the preview count when one is set: 120 pages with a
        // preview of 10 give 10, and with 0 give 120. BookView's count is returned as is, since
        // openBook already limited its reading range. -1 while neither has a positive count.
        if (mMarsView != null && mMarsView.getPageCount() > 0) {
            final int pageCount = mMarsView.getPageCount();
            final int contentsPreviewPageCount = mConfiguration.getContentsPreviewPageCount();
            if (contentsPreviewPageCount == 0 || pageCount <= contentsPreviewPageCount) {
                return pageCount;
            } else {
                return contentsPreviewPageCount;
            }
        } else if (mCgvView != null && mCgvView.getPageCount() > 0) {
            return mCgvView.getPageCount();
        }

        return -1;
    }

    /**
     * Gets DynamicAdvertisement which is associated to the specified page.
     *
     * @param pageNumber 1-origin whole numbers
     * @return If given page number is out of range or it cannot get DynamicAdvertisement information, return null.
     */
    @Nullable
    public DynamicAdvertisement getDynamicAdvertisement(@IntRange(from = 1) final int pageNumber) {
        // Numbers above the total return null; while the total is -1 every positive number does.
        if (getTotalPageCount() < pageNumber) {
            return null;
        }

        return mDynamicAdvertisementManager.getDynamicAdvertisement(pageNumber);
    }

    /**
     * Gets the link area highlight settings.
     * The default value is null.
     *
     * @return provider views of the clicked link area
     */
    @Nullable
    public LinkAreaHighlightViewProvider getLinkAreaHighlightViewProvider() {
        return mLinkHighlightManager.getLinkAreaHighlightViewProvider();
    }

    /**
     * Sets the link area highlight settings.
     *
     * @param linkAreaHighlightViewProvider provider views of the clicked link area
     */
    public void setLinkAreaHighlightViewProvider(
            @Nullable final LinkAreaHighlightViewProvider linkAreaHighlightViewProvider) {
        // The overlay reads the provider when it redraws after the next page update.
        mLinkHighlightManager.setLinkAreaHighlightViewProvider(linkAreaHighlightViewProvider);
    }

    /**
     * Sets the color of the link rect border to the page.
     *
     * @param color the color of the link rect border to the page
     * @see #getLinkRectColor()
     */
    public void setLinkRectColor(@ColorInt final int color) {
        // Only BookView draws link rectangles; with MarsView the color is just stored, and
        // initCgvView applies it to the next BookView.
        mLinkRectColor = color;
        if (mMarsView == null && mCgvView != null) {
            mCgvView.setLinkRectColor(color);
        }
    }

    /**
     * Gets the color set by {@link #setLinkRectColor(int)}.
     *
     * @return the color of the link rect border to the page
     * @see #setLinkRectColor(int)
     */
    @ColorInt
    public int getLinkRectColor() {
        return mLinkRectColor;
    }

    /**
     * Sets the "keep scale" mode.
     * The default value is {@code false}.
     *
     * @param keepScale {@code true} if the "keep scale" mode should be used,
     *                  {@code false} otherwise
     * @see #getKeepScale()
     */
    public void setKeepScale(final boolean keepScale) {
        // Stored for future engines and pushed to the live one, MarsView first.
        mKeepScale = keepScale;
        if (mMarsView != null) {
            mMarsView.setKeepScale(keepScale);
        } else if (mCgvView != null) {
            mCgvView.setKeepScale(keepScale);
        }
    }

    /**
     * Gets the "keep scale" value set by {@link #setKeepScale(boolean)}.
     *
     * @return true if the "keep scale" mode is enabled, false otherwise
     * @see #setKeepScale(boolean)
     */
    public boolean getKeepScale() {
        return mKeepScale;
    }

    /**
     * Gets the file scramble key.
     *
     * @return See {@link BookPageView#setFileScrambleKey(int)}
     */
    public int getFileScrambleKey() {
        return mFileScrambleKey;
    }

    /**
     * Sets the file scramble key.
     *
     * @param key the key. The default value is 0.
     */
    public void setFileScrambleKey(final int key) {
        // Read in openBook, so a change applies to the next reflowable book.
        mFileScrambleKey = key;
    }

    /**
     * Sets the listener which descrambles contents.
     *
     * @param listener scramble listener
     */
    public void setFileScrambleListener(@Nullable final FileScrambleListener listener) {
        // Read in openBook when the file provider is built, so a change applies to the next
        // reflowable book.
        mFileScrambleListener = listener;
    }


    /**
     * Gets the listener that descrambles content contained in file.
     *
     * @return scramble listener
     */
    @Nullable
    public FileScrambleListener getFileScrambleListener() {
        return mFileScrambleListener;
    }

    /**
     * Sets the provider of advertisement views.
     *
     * @param listener advertisement view provider
     */
    public void setAdvertisementViewProvider(@Nullable final AdvertisementViewProvider listener) {
        mAdvertisementViewProvider = listener;
    }

    /**
     * Gets the provider of advertisement views.
     *
     * @return advertisement view provider
     */
    @Nullable
    public AdvertisementViewProvider getAdvertisementViewProvider() {
        return mAdvertisementViewProvider;
    }

    /**
     * Sets how a spread is drawn while it is loading.
     *
     * @param color the drawing color
     */
    public void setDrawingColorOnLoading(@NonNull final DrawingColor color) {
        // Pushed to a live BookView; MarsView does not use it.
        mDrawingColor = color;
        if (mCgvView != null) {
            mCgvView.setPageDrawingStyle(convertToPageDrawingStyle(mDrawingColor));
        }
    }

    /**
     * Gets the DrawingColor set by {@link #setDrawingColorOnLoading(DrawingColor)}.
     *
     * @return the drawing color
     * @see #setDrawingColorOnLoading(DrawingColor)
     */
    @NonNull
    public DrawingColor getDrawingColorOnLoading() {
        return mDrawingColor;
    }

    /**
     * Starts text selection at the given position.
     *
     * @param x the coordinate of x axis
     * @param y the coordinate of y axis
     */
    public void startSelection(final float x, final float y) {
        // Ignored while a selection exists; only MarsView can select, starting with the word at
        // the given view point.
        if (isSelecting()) {
            return;
        }
        PointF point = new PointF(x, y);
        if (mMarsView != null) {
            mMarsView.selectWordAt(point.x, point.y);
        }
    }

    /**
     * Ends the text range selection immediately if selection has been started.
     */
    public void endSelection() {
        // Finishing triggers onSelectionFinished, which clears the handles.
        if (mMarsView == null || !isSelecting()) {
            return;
        }

        mMarsView.finishSelection();
    }

    /**
     * Returns true if this viewer is selecting texts.
     *
     * @return true if this viewer is selecting texts, false otherwise
     */
    public boolean isSelecting() {
        if (mMarsView == null) {
            return false;
        }

        return mMarsView.isSelecting();
    }

    /**
     * Gets the current selection range.
     *
     * @return the selection range as a fragment URI, or null if nothing is selected
     */
    @Nullable
    public Uri getSelectionRange() {
        // A selection id without a range counts as no selection.
        String cfi = null;
        if (mMarsView != null) {
            cfi = mMarsView.getSelectionId();
        }
        if (cfi == null || !CfiParser.hasRange(cfi)) {
            return null;
        }
        return Uri.parse("#" + cfi);
    }

    /**
     * Loads cache data. This will be effective when a book is opened the next time.
     *
     * @param cacheData cache data retrieved from {@link #getCacheData()}
     */
    public void loadCacheData(@NonNull final String cacheData) {
        // Only MarsView consumes it, in loadPageCountsCache when the next one is created.
        mCacheForNextOpen = cacheData;
    }

    /**
     * Gets a cache data to reduce time of total page count calculation in the next reading.
     *
     * @return cache data
     */
    @Nullable
    public String getCacheData() {
        // Falls back to the pending cache, so a cache loaded but not yet used is handed back
        // unchanged.
        return (mCacheForCurrentBook == null) ? mCacheForNextOpen : mCacheForCurrentBook;
    }

    /**
     * Always returns null.
     *
     * @return null
     */
    @Nullable
    public ContentMessageListener getMessageListener() {
        return null;
    }

    /**
     * Does nothing.
     *
     * @param listener ignored
     */
    public void setMessageListener(@Nullable final ContentMessageListener listener) {
    }

    /**
     * Does nothing.
     *
     * @param status ignored
     */
    public void postMessage(@NonNull final String status) {
    }

    /**
     * Gets the View shown while a video is loading.
     *
     * @return the video loading view
     */
    @Nullable
    public View getVideoLoadingProgressView() {
        return mVideoLoadingView;
    }

    /**
     * Sets the View to indicate progress of video loading.
     * If declared null, it will not be displayed during loading.
     *
     * @param videoLoadingView the view which is shown while the video is loading
     */
    public void setVideoLoadingProgressView(@Nullable final View videoLoadingView) {
        mVideoLoadingView = videoLoadingView;
    }

    /**
     * Loads the advertisement deployments from the given data.
     *
     * @param json advertisement deployment data
     * @return true if succeed
     */
    public boolean setAdvertisementDeployments(@Nullable final String json) {
        // Always replaces the manager. If loading fails the field ends null, which disables blank
        // advertisement pages and advertisement view updates; a new BookView picks up the
        // deployments only when it is created.
        if (mAdvertisementManager != null) {
            mAdvertisementManager = null;
        }
        mAdvertisementManager = new AdvertisementManager(this);
        if (mAdvertisementManager.loadAdvertisementDeployments(json)) {
            return true;
        }
        mAdvertisementManager = null;
        return false;
    }

    /**
     * Gets the advertisement deployments.
     *
     * @return Advertisement Deployments
     */
    @NonNull
    public AdvertisementDeployment[] getAdvertisementDeployments() {
        if (mAdvertisementManager == null) {
            return new AdvertisementDeployment[0];
        }
        return mAdvertisementManager.getAdvertisementDeployments();
    }

    /**
     * Converts CFI ranges to span-format URIs of the form
     * path#-span-format-/startId-startOffset/endId-endOffset and back through UriConverter. Span
     * ids are read from the CFI when both ends carry them; otherwise the XHTML is parsed on a
     * single worker thread.
     */
    private static class SpanFormatConverter {

        /**
         * Makes each request id unique: "id1", "id2" and so on.
         */
        public int mId = 1;
        @NonNull
        public final FileProvider mFileProvider;
        @NonNull
        public final SpineItemRef[] mSpineItemRefs;
        @NonNull
        public final XhtmlDocumentCache mXhtmlDocumentCache;
        @NonNull
        public final UriConverter mConverter;
        @NonNull
        public final ExecutorService mExecutorService;

        public SpanFormatConverter(
                @NonNull final FileProvider provider,
                @NonNull final SpineItemRef[] refs,
                @NonNull final XhtmlDocumentCache cache) {
            mFileProvider = provider;
            mSpineItemRefs = refs;
            mXhtmlDocumentCache = cache;
            mConverter = new UriConverter(provider, refs, cache);
            // One worker thread one step below normal priority, so document parses run one at a
            // time.
            mExecutorService = Executors.newFixedThreadPool(1, new ThreadFactory() {
                @Override
                public Thread newThread(final Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setPriority(Thread.NORM_PRIORITY - 1);
                    return thread;
                }
            });
        }

        public void close() {
            mConverter.close();
            // Shutting down lets queued parses finish but accepts no new ones.
            mExecutorService.shutdown();
        }

        public void requestSpanFormatFromCfi(
                @NonNull final String cfi,
                @NonNull final ResultCallback<String> callback) {
            // Needs exactly three chunks; the start path is chunk 0 plus chunk 1 and the end path
            // chunk 0 plus chunk 2. Any other count answers null.
            final ArrayList<String> chunks = CfiParser.splitCfiRange(cfi);
            if (chunks.size() != 3) {
                callback.accept(null);
                return;
            }

            final String xhtmlPath = convertXhtmlPathFromCfi(cfi);
            if (xhtmlPath == null) {
                callback.accept(null);
                return;
            }

            // Get CFIs.
            final String startPath = chunks.get(0) + chunks.get(1);
            final String endPath = chunks.get(0) + chunks.get(2);

            // Get IDs.
            if (KoboUriHelper.hasKoboSpanId(startPath) && KoboUriHelper.hasKoboSpanId(endPath)) {
                // No id or more than two ids fails; a single id serves both ends.
                final String[] spanIds = KoboUriHelper.extractKoboSpanIdFromCfi(cfi);
                if (spanIds.length == 0 || spanIds.length > 2) {
                    callback.accept(null);
                    return;
                }

                final String startId = spanIds[0];
                final String endId = (spanIds.length == 1) ? startId : spanIds[1];

                // Get offsets.
                final String startOffset = StringUtils.substringAfterLast(startPath, ":", "");
                final String endOffset = StringUtils.substringAfterLast(endPath, ":", "");
                if (startOffset.isEmpty() || endOffset.isEmpty()) {
                    callback.accept(null);
                    return;
                }

                // Build spanFormatUri.
                final StringBuilder rangeString = new StringBuilder();
                // Path "OEBPS/c1.xhtml", ids a and b and offsets 3 and 9 give
                // "OEBPS/c1.xhtml#-span-format-/a-3/b-9".
                rangeString.append(xhtmlPath);
                rangeString.append("#");
                rangeString.append("-span-format-");
                rangeString.append("/");
                rangeString.append(startId);
                rangeString.append("-");
                rangeString.append(startOffset);
                rangeString.append("/");
                rangeString.append(endId);
                rangeString.append("-");
                rangeString.append(endOffset);
                callback.accept(rangeString.toString());
                return;
            }

            // Convert CFI to span-format.
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    final XhtmlDocument doc = loadXhtmlDocument(xhtmlPath);
                    if (doc == null) {
                        callback.accept(null);
                        return;
                    }
                    XhtmlDocument.Node startNode = doc.getEpubCfiNode(startPath);
                    final XhtmlDocument.Node endNode = doc.getEpubCfiNode(endPath);
                    if (startNode == null || endNode == null) {
                        callback.accept(null);
                        return;
                    }

                    // Get kobo-span IDs and offsets.
                    String startSpanId = (startNode.getName() == null)
                            ? Objects.requireNonNull(startNode.getParent()).getId()
                            : startNode.getId();
                    String startOffset;
                    // If the start id is missing or names no span, the range starts at offset 0 of
                    // the next span found between the start and end nodes, which must contain
                    // text.
                    if (startSpanId == null || doc.getKoboSpanNode(startSpanId) == null) {
                        startNode = doc.findNextKoboSpanNode(startNode, endNode);
                        if (startNode == null) {
                            callback.accept(null);
                            return;
                        }
                        startSpanId = startNode.getId();

                        if (startNode.findText(0) == null) {
                            callback.accept(null);
                            return;
                        }
                        startOffset = "0";
                    } else {
                        startOffset = StringUtils.substringAfterLast(startPath, ":", "");
                    }

                    if (startOffset.isEmpty()) {
                        callback.accept(null);
                        return;
                    }

                    String endSpanId = (endNode.getName() == null)
                            ? Objects.requireNonNull(endNode.getParent()).getId()
                            : endNode.getId();
                    String endOffset;
                    // Likewise the end falls back to the previous span before the end node, ending
                    // at the length of the text node that findText(0) returns.
                    if (endSpanId == null || doc.getKoboSpanNode(endSpanId) == null) {
                        final XhtmlDocument.Node node = doc.findPreviousKoboSpanNode(endNode, startNode);
                        if (node == null) {
                            callback.accept(null);
                            return;
                        }
                        endSpanId = node.getId();

                        final XhtmlDocument.Node textNode = node.findText(0);
                        if (textNode == null) {
                            callback.accept(null);
                            return;
                        }
                        endOffset = Integer.toString(textNode.getTextLength());
                    } else {
                        endOffset = StringUtils.substringAfterLast(endPath, ":", "");
                    }

                    if (endOffset.isEmpty()) {
                        callback.accept(null);
                        return;
                    }

                    // Build kobo-span URI.
                    final StringBuilder rangeString = new StringBuilder();
                    rangeString.append(xhtmlPath);
                    rangeString.append("#");
                    rangeString.append("-span-format-");
                    rangeString.append("/");
                    rangeString.append(startSpanId);
                    rangeString.append("-");
                    rangeString.append(startOffset);
                    rangeString.append("/");
                    rangeString.append(endSpanId);
                    rangeString.append("-");
                    rangeString.append(endOffset);
                    callback.accept(rangeString.toString());
                }
            });
        }

        /**
         * Each call uses a new id, so no two requests share one.
         */
        public void requestCfiFromSpanFormat(
                @NonNull final String rangeString,
                @NonNull final ResultCallback<String> callback) {
            final UriConverter.RequestData[] datas = new UriConverter.RequestData[1];
            datas[0] = new UriConverter.RequestData("id" + mId, rangeString);
            mConverter.request(
                    UriConverter.Type.SPAN_FORMAT,
                    datas,
                    false,
                    new UriConverter.Callback() {
                        @Override
                        public void onConverted(@Nullable UriConverter.ResponseData[] data) {
                            // A null response array yields null; element 0 is the only request.
                            callback.accept(data != null ? data[0].mCfi : null);
                        }
                    });
            ++mId;
        }

        /**
         * Maps the CFI's spine index to its manifest path; indices outside the spine list give
         * null.
         */
        @Nullable
        private String convertXhtmlPathFromCfi(@NonNull final String cfi) {
            final int index = CfiParser.getSpineIndex(cfi);
            if (index < 0 || index >= mSpineItemRefs.length) {
                return null;
            }

            return mSpineItemRefs[index].getManifestItem().getPath();
        }

        /**
         * Cache first. I/O, XML and runtime parse failures give null and are not cached, so the
         * next call tries again.
         */
        @Nullable
        private XhtmlDocument loadXhtmlDocument(@NonNull final String path) {
            // find from cache
            XhtmlDocument doc = mXhtmlDocumentCache.get(path);
            if (doc != null) {
                return doc;
            }

            // load from filesystem and cache it
            try {
                doc = XhtmlDocument.parse(mFileProvider, path);
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                return null;
            }

            mXhtmlDocumentCache.put(path, doc);

            return doc;
        }
    }
}

/*
 * A FrameLayout that drives the EPUB renderer through a ViewerCore. initialize must come first: it
 * creates the core and the scroller and replays the listeners stored so far, and open then hands
 * the core its handlers and starts laying out the container. Most queries and moves check that a
 * live core exists and otherwise return a default (0, -1, null, false or an empty list). Methods
 * that go through getViewerCore instead throw IllegalStateException before initialize. Commands
 * that change what the renderer shows are followed by loadBytecode, and asynchronous answers are
 * posted to the main thread through mainHandler.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.welvimex.android.mars.core.epub.PageProgression;
import jp.welvimex.android.mars.core.setting.ContentColor;
import jp.welvimex.android.mars.core.setting.FontFamily;

/**
 * The view of the mars EPUB viewer. It owns the {@link ViewerCore} (the Java side of the
 * renderer), opens a container through it, keeps the content style and hands it on, and passes
 * the renderer's state to its listeners. Once the book has loaded, {@link MarsView$2} applies
 * the initial reference and marks the viewer ready.
 */
public class MarsView extends FrameLayout {

    // ---- types ----

    public enum PageTransitionAnimation {
        CURL,
        FADE,
        SLIDE
    }

    public enum PageChangingGesture {
        DISABLE,
        FLICK,
        SWIPE,
        FLICK_AND_SWIPE
    }

    /** A position in the book: a spine item and a character index in it. */
    public static class CharIndexContainer {
        /** The spine index. */
        public final int spineIndex;
        /** The character index in the spine item. */
        public final int charIndex;

        public CharIndexContainer(int spineIndex, int charIndex) {
            this.spineIndex = spineIndex;
            this.charIndex = charIndex;
        }
    }

    /** A position in the book: a manifest item and a rate (0 to 1) through it. */
    public static class RateInItemContainer {
        /** The manifest item's href. */
        @NonNull
        public final String href;
        /** The rate through the item. */
        public final float rate;

        public RateInItemContainer(@NonNull String href, float rate) {
            this.href = href;
            this.rate = rate;
        }
    }

    /** A position in the book: an element of a spine item found by a CSS selector. */
    public static class CssSelectorContainer {
        /**
         * Passed to jumpToItem as the item index, together with the selector.
         */
        public final int index;
        @NonNull
        public final String selector;

        public CssSelectorContainer(int index, @NonNull String selector) {
            this.index = index;
            this.selector = selector;
        }
    }

    /** Where the book opens. */
    public static class InitialReference {

        /**
         * applyInitialReference looks up the ordinal of these constants in
         * MarsView$12.INITIAL_REFERENCE_TYPE_CASES to choose its branch.
         */
        public enum Type {
            UNSPECIFIED,
            CFI,
            ACS_POSITION,
            CHAR_INDEX,
            RATE_IN_ITEM,
            CSS_SELECTOR
        }

        /**
         * Decides which one of the fields below applyInitialReference reads; the others may be
         * null.
         */
        @NonNull
        public final Type type;
        @Nullable
        public final String reference;
        @Nullable
        public final CharIndexContainer charIndex;
        @Nullable
        public final RateInItemContainer rateInItem;
        @Nullable
        public final CssSelectorContainer cssSelector;

        public InitialReference(@NonNull Type type, @Nullable String reference,
                                @Nullable CharIndexContainer charIndex,
                                @Nullable RateInItemContainer rateInItem,
                                @Nullable CssSelectorContainer cssSelector) {
            this.type = type;
            this.reference = reference;
            this.charIndex = charIndex;
            this.rateInItem = rateInItem;
            this.cssSelector = cssSelector;
        }

        /** Opens at the renderer's own start. */
        @NonNull
        public static InitialReference unspecified() {
            // Every payload field is null, and applyInitialReference leaves the viewer where the
            // renderer opened it.
            return new InitialReference(Type.UNSPECIFIED, null, null, null, null);
        }
    }

    /** A page shown on the view. */
    public static class PageStatus {
        public final int pageIndex;
        public final int viewWidth;
        public final int viewHeight;
        @NonNull
        public final RectF rect;

        public PageStatus(int pageIndex, int viewWidth, int viewHeight, @NonNull RectF rect) {
            this.pageIndex = pageIndex;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.rect = rect;
        }

        /** The page on the view. */
        @NonNull
        public RectF getRect() {
            return rect;
        }

        /** The page index. */
        public int getPageIndex() {
            return pageIndex;
        }
    }

    /** Where the selection handles stand on the view. */
    public static class SelectionBoundsParams {
        @NonNull
        public final Rect startHandle;
        @NonNull
        public final Rect endHandle;
        @Nullable
        public final Rect containedFrame;
        public final boolean isStartHandleHidden;
        public final boolean isEndHandleHidden;

        public SelectionBoundsParams(@NonNull Rect startHandle, @NonNull Rect endHandle,
                                     @Nullable Rect containedFrame, boolean isStartHandleHidden,
                                     boolean isEndHandleHidden) {
            this.startHandle = startHandle;
            this.endHandle = endHandle;
            this.containedFrame = containedFrame;
            this.isStartHandleHidden = isStartHandleHidden;
            this.isEndHandleHidden = isEndHandleHidden;
        }
    }

    /**
     * The look of the content: colours, font, margins, spacing and style sheets. Set through its
     * setters and handed to the renderer by {@link MarsView#applyContentViewStyle()}.
     */
    public static class ContentViewStyle {
        @NonNull public ContentColor foregroundColor = ContentColor.UNSET;
        @NonNull public ContentColor linkColor = ContentColor.UNSET;
        @NonNull public ContentColor backgroundColor = ContentColor.UNSET;
        @NonNull public ContentColor pageBackgroundColor = ContentColor.UNSET;
        /**
         * The colour ints start at 0 until set; the ContentColor fields start as UNSET.
         */
        @ColorInt public int selectionBackgroundColor;
        @ColorInt public int selectionForegroundColor;
        @ColorInt public int searchFocusedBackgroundColor;
        @ColorInt public int searchFocusedForegroundColor;
        @ColorInt public int searchUnfocusedBackgroundColor;
        @ColorInt public int searchUnfocusedForegroundColor;
        @ColorInt public int blankSpaceColor;
        /**
         * Starts at 16 and reaches the renderer unchanged through applyContentViewStyle.
         */
        public int fontSize = 16;
        public float lineHeight;
        public int marginTop;
        public int marginBottom;
        public int marginLeft;
        public int marginRight;
        public boolean spread;
        public int pageSpacing;
        @Nullable public String userStyleSheet;
        @Nullable public String appendedStyleSheet;
        @NonNull public FontFamily fontFamily = FontFamily.DEFAULT;
        public boolean showsHeader;
        public boolean showsPageNumber;
        @Nullable public String headerFontFamily;
        public float headerTextSize;

        public int getPageSpacing() {
            return pageSpacing;
        }

        /** Text colour. */
        public void setForegroundColor(@NonNull ContentColor color) {
            foregroundColor = color;
        }

        /** Link colour. */
        public void setLinkColor(@NonNull ContentColor color) {
            linkColor = color;
        }

        /** Content background colour. */
        public void setBackgroundColor(@NonNull ContentColor color) {
            backgroundColor = color;
        }

        /** Page background colour. */
        public void setPageBackgroundColor(@NonNull ContentColor color) {
            pageBackgroundColor = color;
        }

        /** Selection background colour. */
        public void setSelectionBackgroundColor(@ColorInt int color) {
            selectionBackgroundColor = color;
        }

        /** Selection text colour. */
        public void setSelectionForegroundColor(@ColorInt int color) {
            selectionForegroundColor = color;
        }

        /** Font size in pixels. */
        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        /** Line height. */
        public void setLineHeight(float lineHeight) {
            this.lineHeight = lineHeight;
        }

        /** Top margin. */
        public void setMarginTop(int margin) {
            marginTop = margin;
        }

        /** Bottom margin. */
        public void setMarginBottom(int margin) {
            marginBottom = margin;
        }

        /** Left margin. */
        public void setMarginLeft(int margin) {
            marginLeft = margin;
        }

        /** Right margin. */
        public void setMarginRight(int margin) {
            marginRight = margin;
        }

        /** Whether two pages are shown side by side. */
        public void setSpread(boolean spread) {
            this.spread = spread;
        }

        /** Space between pages. */
        public void setPageSpacing(int spacing) {
            pageSpacing = spacing;
        }

        /** Background of the focused search match. */
        public void setSearchFocusedBackgroundColor(@ColorInt int color) {
            searchFocusedBackgroundColor = color;
        }

        /** Text colour of the focused search match. */
        public void setSearchFocusedForegroundColor(@ColorInt int color) {
            searchFocusedForegroundColor = color;
        }

        /** Background of the other search matches. */
        public void setSearchUnfocusedBackgroundColor(@ColorInt int color) {
            searchUnfocusedBackgroundColor = color;
        }

        /** Text colour of the other search matches. */
        public void setSearchUnfocusedForegroundColor(@ColorInt int color) {
            searchUnfocusedForegroundColor = color;
        }

        /** Colour of the space around the pages. */
        public void setBlankSpaceColor(@ColorInt int color) {
            blankSpaceColor = color;
        }

        /** The user style sheet. */
        public void setUserStyleSheet(@Nullable String styleSheet) {
            userStyleSheet = styleSheet;
        }

        /** The style sheet appended to every document. */
        public void setAppendedStyleSheet(@Nullable String styleSheet) {
            appendedStyleSheet = styleSheet;
        }

        /** The font family of the text. */
        public void setFontFamily(@NonNull FontFamily family) {
            fontFamily = family;
        }

        /** Whether the page header is shown. */
        public void setShowsHeader(boolean showsHeader) {
            this.showsHeader = showsHeader;
        }

        /** Whether the header shows the page number. */
        public void setShowsPageNumber(boolean showsPageNumber) {
            this.showsPageNumber = showsPageNumber;
        }

        /** The font family of the header. */
        public void setHeaderFontFamily(@Nullable String family) {
            headerFontFamily = family;
        }

        /** The text size of the header. */
        public void setHeaderTextSize(float textSize) {
            headerTextSize = textSize;
        }
    }

    // ---- listeners ----

    public interface SelectionEventListener {
        void onSelectionStarted();

        void onSelectionChanged(@NonNull SelectionBoundsParams params);

        void onSelectionFinished(@NonNull String selectedTextCfi);
    }

    public interface TouchEventWithSelectingListener {
        boolean onTouchEventWithSelecting(@NonNull PointF point, int action);
    }

    public interface OnRequestMovingBlockListener {
        void onRequestLeadingBlock(boolean animated);

        void onRequestTrailingBlock(boolean animated);
    }

    public interface PageManipulationCompleteListener {
        void onScrollComplete(@NonNull List<PageStatus> pageStatuses);

        void onZoomComplete(@NonNull List<PageStatus> pageStatuses);
    }

    public interface OnDrawListener {
        void onPageDrawMiss();

        void onPageDrawFinished();
    }

    public interface OnAnalysisListener {
        void onAnalysisStarted(boolean autoOpenable);

        void onAnalysisFinished(boolean openable);
    }

    public interface OnPageChangedListener {
        void onPageChanged(int pageIndex, @NonNull List<Integer> pageIndices, boolean isFirstPage,
                           boolean isLastPage);
    }

    public interface PinchGestureListener {
        void onPinchBegin(float pinchScale);

        void onPinch(float pinchScale);

        void onPinchEnd(float pinchScale);
    }

    public interface OnAccessScrollListener {
        void onPageShown(@NonNull String key, boolean reachedToLeft, boolean reachedToRight);
    }

    public interface DefaultVideoPosterProvider {
        @Nullable
        String getDefaultVideoPosterMimeType();

        @Nullable
        InputStream getDefaultVideoPosterStream();
    }

    public interface JavaScriptMessageListener {
        void onReceivedJavaScriptMessage(int id, @NonNull String message);
    }

    public interface TextReceiveListener {
        void onGotText(@NonNull String text);

        void onFailGettingText();
    }

    public interface TapEventListener {

        enum TapType {
            SINGLE_TAP,
            DOUBLE_TAP
        }

        /** In the order of their ordinals, as the listeners switch on them. */
        enum TargetType {
            NONE,
            MARKER,
            IMAGE,
            VIDEO,
            INTERNAL_LINK,
            EXTERNAL_LINK,
            UNKNOWN
        }

        /** A tap and what lies under it. */
        class TapEvent {
            /** The kind of tap. */
            @NonNull public final TapType type;
            /** x on the view. */
            public final float x;
            /** y on the view. */
            public final float y;
            /** Whether a marker was under the tap. */
            public final boolean highlighted;
            /** What was under the tap. */
            @NonNull public final TargetType target;
            /** The target's URI, if any. */
            @Nullable public final Uri uri;
            /** The target's text, if any. */
            @Nullable public final String text;

            public TapEvent(@NonNull TapType type, float x, float y, boolean highlighted,
                            @NonNull TargetType target, @Nullable Uri uri, @Nullable String text) {
                this.type = type;
                this.x = x;
                this.y = y;
                this.highlighted = highlighted;
                this.target = target;
                this.uri = uri;
                this.text = text;
            }
        }

        void onTap(@NonNull TapEvent tapEvent);
    }

    // ---- state ----

    @Nullable
    public ViewerCore viewerCore;
    @Nullable
    public MarsScroller scroller;
    @NonNull
    public final ContentViewStyle contentViewStyle = new ContentViewStyle();
    /**
     * Holds the selection listeners set through setSelectionEventListener and
     * setTouchEventWithSelectingListener.
     */
    @NonNull
    public final SelectionManager selectionManager = new SelectionManager();
    /** Actions that {@link MarsView$2} runs once the book has loaded. */
    @NonNull
    public final ArrayList<Runnable> pendingActions = new ArrayList<>();
    /**
     * Bound to the main looper, so answers posted through it reach receivers on the main thread
     * after the requesting call has returned.
     */
    public final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * False from construction and from each open until setViewerReady marks it; isLayingOut
     * reports its opposite.
     */
    public boolean viewerReady;
    public boolean restoringInitialReference;
    public boolean destroyed;

    public PageTransitionAnimation pageTransitionAnimation = PageTransitionAnimation.SLIDE;
    public PageChangingGesture pageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
    /**
     * Upper bound of the scale that zoomTo sets; the lower bound is 1.
     */
    public float maxScale = 4.0f;
    public int slideAnimationDuration;
    public int curlAnimationDuration;
    public float pageTransitionThreshold;
    public boolean keepScale;
    public boolean fitPrepaginatedToSideEdge;
    /**
     * Chooses whether showPageInDirection reacts to vertical or to horizontal directions.
     */
    public boolean verticalScroll;
    @Nullable public ScreenOrientation screenOrientation;
    @Nullable public GutterMode gutterMode;
    @Nullable public MediaPlaybackPolicy mediaPlaybackPolicy;
    @Nullable public String injectingJavaScript;
    /**
     * Kept here so that initialize can register them on a core created after they were added.
     */
    @NonNull public final ArrayList<ViewerStateListener> stateListeners = new ArrayList<>();

    @Nullable public GestureDetector gestureDetector;
    @Nullable public OnRequestMovingBlockListener onRequestMovingBlockListener;
    @Nullable public OnAnalysisListener onAnalysisListener;
    @Nullable public ViewerErrorListener viewerErrorListener;
    @Nullable public OnDrawListener onDrawListener;
    @Nullable public OnPageChangedListener onPageChangedListener;
    @Nullable public DefaultVideoPosterProvider defaultVideoPosterProvider;
    @Nullable public OnAccessScrollListener onAccessScrollListener;
    @Nullable public PinchGestureListener pinchGestureListener;
    @Nullable public PageManipulationCompleteListener pageManipulationCompleteListener;
    @Nullable public PageCountsCacheChangeListener pageCountsCacheChangeListener;
    @Nullable public OpfErrorHandler opfErrorHandler;
    @Nullable public NavErrorHandler navErrorHandler;
    @Nullable public DisplayablePageProvider displayablePageProvider;
    @Nullable public JavaScriptMessageListener javaScriptMessageListener;
    @Nullable public ArrayList<Marker> markers;
    /**
     * Passed to the core on set and again by every open; getItemPageCounts reads only the first
     * entry.
     */
    @Nullable public PageCountCache[] pageCountCaches;

    public MarsView(@NonNull Context context) {
        super(context);
    }

    // ---- access for the pieces of this class (MarsView$N) ----

    public static void setRestoringInitialReference(@NonNull MarsView view, boolean restoring) {
        view.restoringInitialReference = restoring;
    }

    @NonNull
    public static ViewerCore getViewerCore(@NonNull MarsView view) {
        // Throws when called before initialize; after destroy, it still returns the destroyed
        // core.
        if (view.viewerCore == null) {
            throw new IllegalStateException("MarsView is not initialized.");
        }
        return view.viewerCore;
    }

    public static void setViewerReady(@NonNull MarsView view, boolean ready) {
        view.viewerReady = ready;
    }

    @NonNull
    public static ArrayList<Runnable> getPendingActions(@NonNull MarsView view) {
        return view.pendingActions;
    }

    /**
     * Moves the viewer to the reference: a CFI, a position, a character index, a rate in an item
     * or a CSS selector; an unspecified reference leaves the renderer's own start.
     */
    public static void applyInitialReference(@NonNull MarsView view,
                                             @NonNull InitialReference reference,
                                             boolean animated) {
        final ViewerCore core = getViewerCore(view);
        // The type's ordinal picks an entry of MarsView$12.INITIAL_REFERENCE_TYPE_CASES. Entries
        // with no case here, and payloads that are null, leave the viewer where it is.
        switch (MarsView$12.INITIAL_REFERENCE_TYPE_CASES[
                reference.type.ordinal()]) {
            // Both entries jump by the reference string, as a CFI.
            case 2:
            case 3:
                if (reference.reference != null) {
                    core.jumpToCfi(reference.reference, animated);
                }
                break;
            case 4:
                if (reference.charIndex != null) {
                    // Only spineIndex is passed, with item page 0.
                    core.jumpToItemPage(reference.charIndex.spineIndex, 0, animated);
                }
                break;
            case 5:
                if (reference.rateInItem != null) {
                    // The rate goes to the renderer together with the href that names the item.
                    core.jumpToItemPosition(reference.rateInItem.href, reference.rateInItem.rate, animated);
                }
                break;
            case 6:
                if (reference.cssSelector != null) {
                    core.jumpToItem(reference.cssSelector.index, reference.cssSelector.selector,
                            animated);
                }
                break;
            default:
                break;
        }
    }

    /** Adds a listener of the viewer's state. */
    public void addStateListener(@NonNull ViewerStateListener listener) {
        // Also registers on the core when one exists; otherwise initialize registers it later.
        // Adding the same listener twice stores it twice.
        stateListeners.add(listener);
        if (viewerCore != null) {
            viewerCore.addStateListener(listener);
        }
    }

    /** Removes a listener of the viewer's state. */
    public void removeStateListener(@NonNull ViewerStateListener listener) {
        // Removes one stored occurrence here, and from the core when one exists.
        stateListeners.remove(listener);
        if (viewerCore != null) {
            viewerCore.removeStateListener(listener);
        }
    }

    // ---- start, open, close ----

    /**
     * Starts the renderer (the first view in the process loads the native side) with the fonts
     * and settings of params.
     */
    public void initialize(@NonNull MarsInitParams params) {
        // A second call returns at once, so the params of a later call are ignored.
        if (viewerCore != null) {
            return;
        }
        final ViewerCore core = new ViewerCore(getContext());
        viewerCore = core;
        core.setChromiumParams(params);
        core.setFonts(params);
        // Listeners added before initialize are registered on the new core here.
        for (ViewerStateListener listener : stateListeners) {
            core.addStateListener(listener);
        }
        if (viewerErrorListener != null) {
            core.addErrorListener(viewerErrorListener);
        }
        // The scroller shares contentViewStyle with the view, so edits to the style are visible to
        // both.
        scroller = new MarsScroller(getContext(), core, contentViewStyle);
    }

    /**
     * Opens the EPUB container of provider at the reference. mode is the handling of non-linear
     * spine items (an ordinal).
     */
    public void open(@NonNull FileProvider provider, int scrambleKey, int rootFileIndex,
                  @NonNull InitialReference initialReference,
                  @NonNull PageProgression pageProgression, int mode) {
        // Throws IllegalStateException when initialize has not run.
        final ViewerCore core = getViewerCore(this);
        viewerReady = false;
        // Readiness and queued actions are reset before the new container opens.
        pendingActions.clear();
        core.pageProgression = pageProgression;
        // The handlers and providers stored by their setters reach the core only here, so changes
        // made after open wait for the next open.
        core.setOpfErrorHandler(opfErrorHandler);
        core.setNavErrorHandler(navErrorHandler);
        core.setPageCountsCacheChangeListener(pageCountsCacheChangeListener);
        core.setDisplayablePageProvider(displayablePageProvider);
        if (pageCountCaches != null) {
            core.setStoredPageCountCaches(pageCountCaches);
        }
        // Goes through addStateListener, so it is also kept in stateListeners; it receives the
        // reference to apply once the book has loaded.
        addStateListener(new MarsView$2(this, initialReference));
        // Registered on the core only, not in stateListeners.
        core.addStateListener(layoutStateListener);
        // Set before openContainer, so the layout listener can end the analysis even if the core
        // reports IDLE during the call.
        analyzing = true;
        if (onAnalysisListener != null) {
            onAnalysisListener.onAnalysisStarted(true);
        }
        // A view that has not been measured yet has size 0, so it is sent as 1 x 1; for example, a
        // width of 0 is passed as 1.
        core.openContainer(provider, mode, 0, Math.max(1, getWidth()), Math.max(1, getHeight()));
    }

    /**
     * True from open until layoutStateListener sees the IDLE stage.
     */
    public boolean analyzing;

    /**
     * Reads the renderer's state snapshots: the analysis has finished once it reports the book
     * laid out (stage IDLE).
     */
    public final SimpleViewerStateListener layoutStateListener = new SimpleViewerStateListener() {
        @Override
        public void onChangeViewerStates() {
            // Clearing analyzing makes onAnalysisFinished fire once per open, however many IDLE
            // reports follow. viewerCore is set here because open registers this listener only
            // after initialize.
            if (analyzing && viewerCore.getProcessingStage() == ViewerProcessingStage.IDLE) {
                analyzing = false;
                if (onAnalysisListener != null) {
                    onAnalysisListener.onAnalysisFinished(true);
                }
            }
        }
    };

    /** Touches on the page go to the gesture detector, which tells taps and flicks. */
    @Override
    public boolean onTouchEvent(@NonNull android.view.MotionEvent event) {
        // Returning true even without a detector keeps the following move and up events of each
        // gesture coming to this view.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /** Hands the content style to the renderer. */
    public void applyContentViewStyle() {
        // Does nothing before initialize or after destroy; the style is kept and can be applied
        // later.
        final ViewerCore core = viewerCore;
        if (core == null || core.isDestroyed()) {
            return;
        }
        final ContentViewStyle style = contentViewStyle;
        core.setContentForegroundColor(style.foregroundColor);
        core.setContentLinkColor(style.linkColor);
        core.setContentBackgroundColor(style.backgroundColor);
        core.setSelectionColor(style.selectionBackgroundColor);
        core.setSearchFocusColor(style.searchFocusedBackgroundColor);
        core.setSearchMatchColor(style.searchUnfocusedBackgroundColor);
        core.setBackgroundColor(style.blankSpaceColor);
        core.setFontSize(style.fontSize);
        core.setFontFamily(style.fontFamily);
        core.setMargins(style.marginLeft, style.marginTop, style.marginRight, style.marginBottom);
        core.setSpreadEnabled(style.spread);
        core.setUserStyleSheet(style.userStyleSheet);
        core.setAppendedStyleSheet(style.appendedStyleSheet);
        // Called once after all the setters rather than after each of them.
        core.loadBytecode();
    }

    /** Closes the book and releases the renderer. */
    public void destroy() {
        // destroyed is set and the queue cleared first. The core is destroyed only if it is not
        // already, and viewerCore stays set, so later guarded calls see a destroyed core and
        // return their defaults.
        destroyed = true;
        pendingActions.clear();
        final ViewerCore core = viewerCore;
        if (core != null && !core.isDestroyed()) {
            core.destroy();
        }
    }

    // ---- settings ----

    /** The content style; changes take effect with {@link #applyContentViewStyle()}. */
    @NonNull
    public ContentViewStyle getContentViewStyle() {
        // The same instance that the scroller holds; edits reach the renderer on the next
        // applyContentViewStyle.
        return contentViewStyle;
    }

    public void setPageTransitionAnimation(@NonNull PageTransitionAnimation animation) {
        pageTransitionAnimation = animation;
    }

    public void setPageChangingGesture(@NonNull PageChangingGesture gesture) {
        pageChangingGesture = gesture;
    }

    /** The gesture that turns pages. */
    @NonNull
    public PageChangingGesture getPageChangingGesture() {
        return pageChangingGesture;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setSlideAnimationDuration(int duration) {
        slideAnimationDuration = duration;
    }

    public void setCurlAnimationDuration(int duration) {
        curlAnimationDuration = duration;
    }

    public void setPageTransitionThreshold(float threshold) {
        pageTransitionThreshold = threshold;
    }

    public void setKeepScale(boolean keepScale) {
        this.keepScale = keepScale;
    }

    public void setFitPrepaginatedToSideEdge(boolean fit) {
        fitPrepaginatedToSideEdge = fit;
    }

    public void setVerticalScroll(boolean verticalScroll) {
        this.verticalScroll = verticalScroll;
    }

    public void setScreenOrientation(@NonNull ScreenOrientation orientation) {
        screenOrientation = orientation;
    }

    public void setGutterMode(@NonNull GutterMode mode) {
        gutterMode = mode;
    }

    public void setMediaPlaybackPolicy(@NonNull MediaPlaybackPolicy policy) {
        mediaPlaybackPolicy = policy;
        // Stored always, and forwarded at once only while a live core exists.
        if (viewerCore != null && !viewerCore.isDestroyed()) {
            viewerCore.setMediaPlaybackPolicy(policy);
        }
    }

    public void setInjectingJavaScript(@Nullable String javaScript) {
        injectingJavaScript = javaScript;
    }

    public void setMarkers(@NonNull ArrayList<Marker> markers) {
        this.markers = markers;
        // Stored always, and forwarded at once only while a live core exists.
        if (viewerCore != null && !viewerCore.isDestroyed()) {
            viewerCore.setMarkers(markers);
        }
    }

    public void setPageCountCaches(@NonNull PageCountCache[] caches) {
        pageCountCaches = caches;
        if (viewerCore != null) {
            // Forwarded to any existing core, destroyed or not, and passed again by the next open.
            viewerCore.setStoredPageCountCaches(caches);
        }
    }

    public void setGestureDetector(@Nullable GestureDetector detector) {
        gestureDetector = detector;
    }

    public void setOnRequestMovingBlockListener(@Nullable OnRequestMovingBlockListener listener) {
        onRequestMovingBlockListener = listener;
    }

    public void setOnAnalysisListener(@Nullable OnAnalysisListener listener) {
        onAnalysisListener = listener;
    }

    /** Sets the listener of the renderer's errors. */
    public void setViewerErrorListener(@Nullable ViewerErrorListener listener) {
        viewerErrorListener = listener;
        // A null listener is only stored; a non-null one is added to an existing core now, or by
        // initialize later.
        if (listener != null && viewerCore != null) {
            viewerCore.addErrorListener(listener);
        }
    }

    public void setOnDrawListener(@Nullable OnDrawListener listener) {
        onDrawListener = listener;
    }

    public void setSelectionEventListener(@Nullable SelectionEventListener listener) {
        // Selection events go to selectionManager rather than to a field of this view.
        selectionManager.setSelectionListener(listener);
    }

    public void setOnPageChangedListener(@Nullable OnPageChangedListener listener) {
        onPageChangedListener = listener;
    }

    public void setTouchEventWithSelectingListener(@Nullable TouchEventWithSelectingListener listener) {
        selectionManager.setTouchEventWithSelectingListener(listener);
    }

    public void setDefaultVideoPosterProvider(@Nullable DefaultVideoPosterProvider provider) {
        defaultVideoPosterProvider = provider;
    }

    public void setOnAccessScrollListener(@Nullable OnAccessScrollListener listener) {
        onAccessScrollListener = listener;
    }

    public void setPinchGestureListener(@Nullable PinchGestureListener listener) {
        pinchGestureListener = listener;
    }

    public void setPageManipulationCompleteListener(@Nullable PageManipulationCompleteListener listener) {
        pageManipulationCompleteListener = listener;
    }

    public void setPageCountsCacheChangeListener(@Nullable PageCountsCacheChangeListener listener) {
        pageCountsCacheChangeListener = listener;
        // Forwarded to any existing core now, and passed again by the next open.
        if (viewerCore != null) {
            viewerCore.setPageCountsCacheChangeListener(listener);
        }
    }

    public void setOpfErrorHandler(@Nullable OpfErrorHandler handler) {
        // Takes effect at the next open, which passes it to the core.
        opfErrorHandler = handler;
    }

    public void setNavErrorHandler(@Nullable NavErrorHandler handler) {
        navErrorHandler = handler;
    }

    public void setDisplayablePageRestrictor(@Nullable DisplayablePageProvider provider) {
        // Takes effect at the next open, which passes it to the core as the displayable page
        // provider.
        displayablePageProvider = provider;
    }

    public void setJavaScriptMessageListener(@Nullable JavaScriptMessageListener listener) {
        javaScriptMessageListener = listener;
    }

    // ---- state of the book ----

    /** The number of pages, 0 before the book is laid out. */
    public int getPageCount() {
        // 0 before initialize and after destroy, as well as before layout.
        return viewerCore != null && !viewerCore.isDestroyed() ? viewerCore.getPageCount() : 0;
    }

    /** The current page, or -1. */
    public int getCurrentPage() {
        return viewerCore != null && !viewerCore.isDestroyed() ? viewerCore.getCurrentPage() : -1;
    }

    /** The page progression of the book, null before it is known. */
    @Nullable
    public PageProgression getPageProgression() {
        return viewerCore != null && !viewerCore.isDestroyed() ? viewerCore.getPageProgression() : null;
    }

    /** Whether the book is still being laid out. */
    public boolean isLayingOut() {
        // True before any open as well, since viewerReady starts false.
        return !viewerReady;
    }

    /** The pages shown, left then right; empty before the book is laid out. */
    @NonNull
    public List<Integer> getShownPages() {
        List<Integer> pages = new ArrayList<>();
        if (viewerCore == null || viewerCore.isDestroyed()) {
            return pages;
        }
        // A negative page from the core means that side shows nothing. A right page equal to the
        // left one is listed once: left 4 and right 4 give [4], left -1 and right 7 give [7].
        if (viewerCore.getLeftPage() >= 0) {
            pages.add(viewerCore.getLeftPage());
        }
        if (viewerCore.getRightPage() >= 0 && viewerCore.getRightPage() != viewerCore.getLeftPage()) {
            pages.add(viewerCore.getRightPage());
        }
        return pages;
    }

    /** The number of search matches, or -1 without a search. */
    public int getSearchMatchCount() {
        return viewerCore != null && !viewerCore.isDestroyed() ? viewerCore.getSearchMatchCount() : -1;
    }

    /** Whether text is being selected. */
    public boolean isSelecting() {
        return selectionManager.isSelecting();
    }

    /** Ends the selection. */
    public void finishSelection() {
        // The manager is ended first, then the renderer's selection is cleared while a live core
        // exists.
        selectionManager.finishSelection();
        if (viewerCore != null && !viewerCore.isDestroyed()) {
            viewerCore.clearSelection();
        }
    }

    /** The pages shown with their place on the view. */
    @NonNull
    public List<PageStatus> getPageStatuses() {
        return scroller != null ? scroller.getPageStatuses() : new ArrayList<PageStatus>();
    }

    // ---- moving ----

    private boolean ready() {
        // True only with a core that has not been destroyed.
        return viewerCore != null && !viewerCore.isDestroyed();
    }

    /** A listener that runs the callback, if any, once the jump has finished. */
    @Nullable
    private static PageJumpListener afterJump(@Nullable final Runnable callback) {
        // A null callback gives a null listener. Otherwise the callback runs whether or not the
        // jump happened.
        if (callback == null) {
            return null;
        }
        return new PageJumpListener() {
            @Override
            public void onJumpToPageFinished(boolean jumped) {
                callback.run();
            }
        };
    }

    /** Shows the page at offset from the current one; false when there is none. */
    private boolean showRelativePage(int offset, @Nullable Runnable callback) {
        // Returns false without asking the listener when there is no live core or no current page
        // yet.
        if (!ready() || viewerCore.getCurrentPage() < 0) {
            return false;
        }
        final int page = viewerCore.getCurrentPage() + offset;
        // Moving past either end asks the block listener for the neighbouring block instead. From
        // page 0 with offset -1 the target is -1, so onRequestLeadingBlock(true) is called; from
        // the last page with offset 1, onRequestTrailingBlock(true).
        if (page < 0 || page >= viewerCore.getPageCount()) {
            if (onRequestMovingBlockListener != null) {
                if (page < 0) {
                    onRequestMovingBlockListener.onRequestLeadingBlock(true);
                } else {
                    onRequestMovingBlockListener.onRequestTrailingBlock(true);
                }
            }
            return false;
        }
        viewerCore.showPage(page, afterJump(callback));
        return true;
    }

    /** The next page. */
    public boolean showNextPage(@Nullable Runnable callback) {
        return showRelativePage(1, callback);
    }

    /** The previous page. */
    public boolean showPreviousPage(@Nullable Runnable callback) {
        return showRelativePage(-1, callback);
    }

    /** The page in the direction: forward is right (left in a right-to-left book) or down. */
    public boolean showPageInDirection(@NonNull PhysicalDirection direction, @Nullable Runnable callback) {
        if (!ready()) {
            return false;
        }
        final boolean rtl = viewerCore.isRightToLeft();
        // The direction's ordinal picks an entry of MarsView$12.PHYSICAL_DIRECTION_CASES. Cases 1
        // and 2 move only in vertical scrolling and cases 3 and 4 only otherwise. In a
        // right-to-left book case 3 steps forward (+1) and case 4 back (-1); in a left-to-right
        // book the reverse.
        switch (MarsView$12.PHYSICAL_DIRECTION_CASES[direction.ordinal()]) {
            case 1:
                return verticalScroll && showRelativePage(-1, callback);
            case 2:
                return verticalScroll && showRelativePage(1, callback);
            case 3:
                return !verticalScroll && showRelativePage(rtl ? 1 : -1, callback);
            case 4:
                return !verticalScroll && showRelativePage(rtl ? -1 : 1, callback);
            default:
                return false;
        }
    }

    /** The next spine item. */
    public void showNextItem(@Nullable PageJumpListener listener) {
        if (!ready()) {
            return;
        }
        // A right-to-left book moves forward with showLeftItem. Without a live core nothing
        // happens and the listener is never called.
        if (viewerCore.isRightToLeft()) {
            viewerCore.showLeftItem(listener);
        } else {
            viewerCore.showRightItem(listener);
        }
    }

    /** The previous spine item. */
    public void showPreviousItem(@Nullable PageJumpListener listener) {
        if (!ready()) {
            return;
        }
        // Mirrors showNextItem: backward is right in a right-to-left book.
        if (viewerCore.isRightToLeft()) {
            viewerCore.showRightItem(listener);
        } else {
            viewerCore.showLeftItem(listener);
        }
    }

    /** The page of the book. */
    public void showPage(int page, @Nullable PageJumpListener listener) {
        // Throws before initialize, unlike showNextPage, which returns false.
        getViewerCore(this).showPage(page, listener);
    }

    /** The page of the current spine item. */
    public void showPageInCurrentItem(int page, @Nullable PageJumpListener listener) {
        getViewerCore(this).showPageInCurrentItem(-1, page, listener);
    }

    /** A place given by a URI (an href). */
    public void showHref(@NonNull String href, @Nullable PageJumpListener listener) {
        // getViewerCore throws before initialize, so the following loadBytecode runs only once a
        // core exists; it is not checked for destroy.
        getViewerCore(this).showHref(href, listener);
        viewerCore.loadBytecode();
    }

    /** A place given by a CFI. */
    public void showCfi(@NonNull String cfi, @Nullable PageJumpListener listener) {
        getViewerCore(this).showCfi(cfi, listener);
        viewerCore.loadBytecode();
    }

    /** A place given by a position (anchor). */
    public void showAnchor(@NonNull String anchor, @Nullable PageJumpListener listener) {
        getViewerCore(this).showAnchor(anchor, listener);
        viewerCore.loadBytecode();
    }

    /** A page of a spine item. */
    public void showItemPage(int item, int page, @Nullable PageJumpListener listener) {
        getViewerCore(this).showItemPage(item, page, listener);
        viewerCore.loadBytecode();
    }

    /** A rate through a spine item. */
    public void showItemPosition(@NonNull String item, float rate, @Nullable PageJumpListener listener) {
        getViewerCore(this).showItemPosition(item, rate, listener);
        viewerCore.loadBytecode();
    }

    /** The page of a URI (an href). */
    public void resolveHrefPage(@NonNull String href, @NonNull ResultCallback<Integer> callback) {
        // Throws before initialize; the page is delivered later through the callback.
        getViewerCore(this).resolveHrefPage(href, callback);
    }

    /** The page of a CFI. */
    public void resolveCfiPage(@NonNull String cfi, @NonNull ResultCallback<Integer> callback) {
        getViewerCore(this).resolveCfiPage(cfi, callback);
    }

    /** The page of a position (anchor). */
    public void resolveAnchorPage(@NonNull String anchor, @NonNull ResultCallback<Integer> callback) {
        getViewerCore(this).resolveAnchorPage(anchor, callback);
    }

    /** The page of a page in a spine item. */
    public void resolveItemPage(int item, int page, @NonNull ResultCallback<Integer> callback) {
        getViewerCore(this).resolveItemPagePosition(item, page, callback);
    }

    /** The pages shown, counted from the start of their spine item; null before layout. */
    @Nullable
    public List<Integer> getShownPagesInItem() {
        if (!ready() || viewerCore.getCurrentPage() < 0) {
            return null;
        }
        // Shown pages are shifted by the item's first page, and a negative origin counts as 0.
        // With origin 10 and shown pages [12, 13], the result is [2, 3].
        final int origin = Math.max(0, viewerCore.getPageOrigin());
        List<Integer> pages = new ArrayList<>();
        for (int page : getShownPages()) {
            pages.add(page - origin);
        }
        return pages;
    }

    /** The page counts of the spine items; null while the renderer has not counted them. */
    @Nullable
    public List<Integer> getItemPageCounts() {
        // Answered from the stored caches alone, without the renderer; null when none were stored.
        if (pageCountCaches == null || pageCountCaches.length == 0) {
            return null;
        }
        List<Integer> counts = new ArrayList<>();
        for (int count : pageCountCaches[0].getPageCounts()) {
            counts.add(count);
        }
        return counts;
    }

    // ---- zoom and selection ----

    /** The scale of the current spread. */
    public float getScale() {
        // 1.0 while there is no live core or no current page.
        return ready() && viewerCore.getCurrentPage() >= 0 ? viewerCore.getSpreadScale(1) : 1.0f;
    }

    /** Zooms the page to scale around (x, y). */
    public void zoomTo(float x, float y, float scale) {
        if (!ready()) {
            return;
        }
        // The scale is clamped to the range 1 to maxScale: 6 with maxScale 4 gives 4, and 0.5
        // gives 1. x and y are not passed on.
        viewerCore.setPageScale(Math.max(1.0f, Math.min(scale, maxScale)));
        viewerCore.loadBytecode();
    }

    /** Whether the user is pinching. */
    public boolean isPinching() {
        return pinching;
    }

    public boolean pinching;

    /** Starts a selection at the word at (x, y). */
    public void selectWordAt(float x, float y) {
        // Ignored without a live core; the same holds for setSelection.
        if (ready()) {
            viewerCore.selectWordAt(x, y);
        }
    }

    /** Selects from (startX, startY) to (endX, endY). */
    public void setSelection(float startX, float startY, float endX, float endY) {
        if (ready()) {
            viewerCore.selectRange(startX, startY, endX, endY);
        }
    }

    /** The CFI of the selection, or null. */
    @Nullable
    public String getSelectionId() {
        // Read from selectionManager, so it does not depend on a live core.
        return selectionManager.getSelectionId();
    }

    /** Asks the text of a CFI range. */
    public void requestText(@NonNull String range, @NonNull final TextReceiveListener listener) {
        // Adapts the renderer's receiver to the public listener, forwarding both outcomes
        // unchanged.
        getViewerCore(this).requestText(range, new TextReceiver() {
            @Override
            public void onGotText(@NonNull String text) {
                listener.onGotText(text);
            }

            @Override
            public void onFailGettingText() {
                listener.onFailGettingText();
            }
        });
    }

    // ---- search, markers, scripts ----

    /** Searches the book for text. */
    public void startSearch(@NonNull String text, boolean caseSensitive, boolean wholeWord) {
        // Throws before initialize; the match count is read afterwards through
        // getSearchMatchCount.
        getViewerCore(this).startSearch(text, caseSensitive, wholeWord);
        viewerCore.loadBytecode();
    }

    /** Ends the search. */
    public void clearSearch() {
        // Without a live core these search and marker calls do nothing.
        if (ready()) {
            viewerCore.clearSearch();
            viewerCore.loadBytecode();
        }
    }

    /** The next search match. */
    public void focusNextSearchMatch() {
        if (ready()) {
            viewerCore.focusNextSearchMatch();
            viewerCore.loadBytecode();
        }
    }

    /** The previous search match. */
    public void focusPreviousSearchMatch() {
        if (ready()) {
            viewerCore.focusPreviousSearchMatch();
            viewerCore.loadBytecode();
        }
    }

    /** Removes the marker. */
    public void removeMarker(@NonNull String markerId) {
        if (ready()) {
            viewerCore.removeMarker(markerId);
            viewerCore.loadBytecode();
        }
    }

    /**
     * Runs a script in the content. The renderer stand-in runs no scripts, so nothing answers on
     * the script message listener.
     */
    public void runJavaScript(int id, @NonNull String javaScript) {
    }

    /**
     * Tells the listener what lies under a tap. The renderer stand-in reports no target (no
     * link, image or marker is laid out).
     */
    public void findTapTarget(@NonNull TapEventListener.TapType type, @NonNull android.view.MotionEvent event,
                  @NonNull TapEventListener listener) {
        // The listener is called before this method returns, with the tap's own coordinates.
        listener.onTap(new TapEventListener.TapEvent(type, event.getX(), event.getY(), false,
                TapEventListener.TargetType.NONE, null, null));
    }

    // ---- positions and images ----

    private <T> void answerLater(@NonNull final BookmarkReceiver<T> receiver, @Nullable final T value) {
        // Posted even when the value is known at once, so receivers are always answered on the
        // main thread after the request returns.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                receiver.onBookmarkReturned(value);
            }
        });
    }

    /**
     * The reading position of the current page, in the form the reader's jump reads:
     * "spine-index:N", N the page numbered from 1 (the renderer lays out one page a spine item);
     * null while no page is shown.
     */
    public void requestReadingPosition(@NonNull BookmarkReceiver<String> receiver) {
        // The page is read when the request is made. Page 0 is answered as spine-index:1, and no
        // current page (-1) is answered as null.
        final int page = getCurrentPage();
        answerLater(receiver, page < 0 ? null : "spine-index:" + (page + 1));
    }

    /** The reading positions of the pages shown; null while the renderer has reported none. */
    public void requestShownReadingPositions(@NonNull BookmarkReceiver<List<String>> receiver) {
        answerLater(receiver, null);
    }

    /** The CFI of the current page; null while the renderer has reported none. */
    public void requestCurrentCfi(@NonNull BookmarkReceiver<String> receiver) {
        answerLater(receiver, null);
    }

    /** Captures the page as a bitmap of width x height; null without a laid-out page. */
    public void capturePage(int page, int width, int height, @NonNull final BitmapReceiver receiver) {
        // With no live core or no pages, null is posted to the main thread; otherwise the core
        // answers the receiver.
        if (!ready() || viewerCore.getPageCount() == 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    receiver.onBitmapCreated(null);
                }
            });
            return;
        }
        viewerCore.capturePage(page, width, height, receiver);
    }
}

/*
 * Drives a native EPUB viewing engine from Java. Most setters and navigation calls append an
 * opcode byte and a big-endian payload to commandBuffer, and nothing reaches native code until
 * loadBytecode hands over the written bytes and swaps in a fresh buffer. Native code answers
 * through the methods marked @UsedByNative: chiefly onHandleMessages, which decodes a batch
 * through the opcode-indexed messageHandlers table, and onUpdateStates, which copies layout state
 * into the fields the getters return. Requests expecting a reply register a listener under an
 * integer id, write that id into the command, and the matching message handler takes the listener
 * back out by id. After destroy, nativeContext is null and methods calling ensureNotDestroyed
 * throw IllegalStateException.
 */
package jp.welvimex.android.mars.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.Surface;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.welvimex.android.mars.core.epub.PageProgression;
import jp.welvimex.android.mars.core.epub.PageSpread;
import jp.welvimex.android.mars.core.selection.PointToPointSelection;
import jp.welvimex.android.mars.core.selection.Range;
import jp.welvimex.android.mars.core.selection.SelectionBounds;
import jp.welvimex.android.mars.core.selection.SelectionBoundsFixBehavior;
import jp.welvimex.android.mars.core.selection.SelectionEdge;
import jp.welvimex.android.mars.core.selection.SelectionHandleDirection;
import jp.welvimex.android.mars.core.setting.ContentColor;
import jp.welvimex.android.mars.core.setting.FontFamily;
import jp.welvimex.android.mars.core.util.MarsLog;
import jp.welvimex.android.mars.core.util.Size;
import jp.welvimex.chromium.base.ContextUtils;
import jp.welvimex.chromium.base.PathUtils;
import jp.welvimex.chromium.base.library_loader.LibraryLoader;
import jp.welvimex.chromium.base.library_loader.ProcessInitException;
import jp.welvimex.chromium.content.app.ContentMain;

/**
 * Thread confinement is not enforced for the whole class. The listener sets are concurrent sets,
 * the batch decoder locks on the instance, and the graphics and compositor methods insist on the
 * main thread.
 */
public class ViewerCore {
    /**
     * Used both to encode outgoing strings in putString and to decode incoming ones in readString.
     */
    public static final Charset utf8Charset = Charset.forName("UTF-8");
    /**
     * This flag and the four below it are rewritten on every onUpdateStates call from bits of its
     * flags argument, and are read through the matching getters.
     */
    public boolean scrollable;
    public boolean overlayVisible;
    public boolean horizontal;
    public boolean autoPaging;
    public boolean resizing;
    /**
     * User-supplied handler. Native code never receives it directly; it is given
     * internalOpfErrorHandler, which reads this field on each callback, so the handler can be
     * replaced at any time.
     */
    public OpfErrorHandler opfErrorHandler;
    public NavErrorHandler navErrorHandler;
    /**
     * Called from message 13 with the stored caches, or with an empty array when none were stored.
     */
    public PageCountsCacheChangeListener pageCountsCacheChangeListener;
    /**
     * Consulted only through internalDisplayablePageProvider, at the moment openContainer runs.
     */
    public DisplayablePageProvider displayablePageProvider;
    /**
     * Null until message 3 arrives; isRightToLeft treats null as not right-to-left.
     */
    @Nullable
    public PageProgression pageProgression;
    /**
     * Concurrent key sets: adding or removing a listener while a notification loop iterates the
     * set does not throw ConcurrentModificationException.
     */
    public final Set<ViewerStateListener> stateListeners = Collections.newSetFromMap(new ConcurrentHashMap<ViewerStateListener, Boolean>());
    public final Set<ViewerVsyncRequestListener> vsyncRequestListeners = Collections.newSetFromMap(new ConcurrentHashMap<ViewerVsyncRequestListener, Boolean>());
    public final Set<ViewerFeedbackListener> feedbackListeners = Collections.newSetFromMap(new ConcurrentHashMap<ViewerFeedbackListener, Boolean>());
    public final Set<ViewerBlockingTaskListener> blockingTaskListeners = Collections.newSetFromMap(new ConcurrentHashMap<ViewerBlockingTaskListener, Boolean>());
    public final Set<ViewerSpreadStateListener> spreadStateListeners = Collections.newSetFromMap(new ConcurrentHashMap<ViewerSpreadStateListener, Boolean>());
    public final Set<ViewerErrorListener> errorListeners = Collections.newSetFromMap(new ConcurrentHashMap<ViewerErrorListener, Boolean>());
    /**
     * Indexed by the opcode byte of each incoming message; the constructor fills all 35 slots.
     */
    public final MessageHandler[] messageHandlers = new MessageHandler[35];
    /**
     * Ids start at 0. onGenerateBitmap removes the receiver for a handle, so each id is answered
     * once.
     */
    @SuppressLint("UseSparseArrays")
    public final AutoIncrementIdMap<BitmapReceiver> bitmapReceivers = new AutoIncrementIdMap<>();
    /**
     * Filled by requestText and emptied by message 5, which removes the receiver under the id it
     * reads.
     */
    public final AutoIncrementIdMap<TextReceiver> textReceivers = new AutoIncrementIdMap<>();
    /**
     * Ids start at 1 here, unlike the other id maps. Message 4 removes the listener and notifies
     * it.
     */
    public final AutoIncrementIdMap<PageJumpListener> pageJumpListeners = new AutoIncrementIdMap<>(1);
    public final InternalOpfErrorHandler internalOpfErrorHandler = new InternalOpfErrorHandler();
    public final InternalNavErrorHandler internalNavErrorHandler = new InternalNavErrorHandler();
    /**
     * Holds the caches set by setStoredPageCountCaches until native code fetches them.
     */
    public final StoredPageCountsCacheProvider storedPageCountsCacheProvider = new StoredPageCountsCacheProvider();
    public final InternalDisplayablePageProvider internalDisplayablePageProvider = new InternalDisplayablePageProvider();
    public final LinkedList<ViewerResponseBuffer> responseBufferPool = new LinkedList<>();
    /**
     * Spare command buffers whose capacity equals the current command buffer's. loadBytecode adds
     * a buffer only when the capacities match, and growCommandBuffer empties the pool, so pooled
     * buffers always have the current size.
     */
    public final LinkedList<ByteBuffer> bufferPool = new LinkedList<>();
    /**
     * Three spread slots, 0 to 2. The shift methods move contents between neighbours, so slot 1
     * lies between slots 0 and 2. Most index-taking methods throw IllegalArgumentException for
     * indexes outside 0..2.
     */
    public final SpreadMetrics[] spreadMetrics = new SpreadMetrics[3];
    /**
     * Java-side copy of the bounds last written with setSpreadBounds; the bounds getters read it
     * without calling native code.
     */
    public final Rect[] spreadBounds = new Rect[3];
    /**
     * Main-thread handler used to defer commands in postCommand and to deliver requestPageImage
     * callbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the callbacks of the resolve*Page requests until message 6 answers them.
     */
    @NonNull
    public final NavigationPointNotifier navigationPointNotifier = new NavigationPointNotifier();
    /**
     * This field and the page and spread fields below hold the values last pushed by
     * onUpdateStates. The initial -1 and 0 values are what the getters return before the first
     * update.
     */
    public int pageCount = 0;
    public int currentPage = -1;
    public int spreadIndex = 0;
    public int leftPage = -1;
    public int rightPage = -1;
    public int spreadStartPage = -1;
    public int spreadEndPage = -1;
    public int spreadPageCount = 0;
    public int pageOrigin = -1;
    public int pageDirection = -1;
    public int pageGap = 0;
    public PageSpread leftSpread;
    /**
     * Both spreads start as PAGE_SPREAD_ANY through the chained assignment; onUpdateStates
     * replaces them by ordinal.
     */
    public PageSpread rightSpread = leftSpread = PageSpread.PAGE_SPREAD_ANY;
    /**
     * -1 means no search result yet. clearSearch puts both fields back to -1, and the search
     * callbacks set them.
     */
    public int searchMatchCount = -1;
    public int searchMatchFocus = -1;
    /**
     * Allocated during field initialization while commandBuffer is still null, so
     * allocateCommandBuffer returns a 1024-byte buffer. bufferPool is declared earlier, so it
     * already exists when this runs.
     */
    public ByteBuffer commandBuffer = allocateCommandBuffer();
    /**
     * Scratch array for readString, enlarged on demand and dropped by destroy.
     */
    public byte[] stringBuffer = new byte[64];
    /**
     * Replaced on each message 2, and only the current instance passes
     * GraphicsContextImpl.checkReady. detachDisplay and setRenderer treat non-null as attached,
     * and detachDisplay resets it to null.
     */
    public GraphicsContextImpl graphicsContext = null;
    public Renderer renderer = null;
    /**
     * Cached together with stageIndex, so onUpdateStates rebuilds the enum only when the stage
     * byte changes. stageIndex starts at -1, so the first update always sets it.
     */
    public ViewerProcessingStage processingStage;
    public int stageIndex;
    public float density;
    /**
     * Opaque handle from nativeCreateContext, passed to every context-taking native call. Null
     * marks a destroyed viewer, which is what ensureNotDestroyed and isDestroyed test.
     */
    public byte[] nativeContext;

    /**
     * Performs process-wide startup once, guarded by Mars.initialized, then creates this viewer's
     * native context and wires the message handlers and error providers. A failure to load the
     * native library is logged and rethrown as a RuntimeException, and a null native context also
     * throws, so a constructed instance always has a context.
     */
    public ViewerCore(@NonNull Context context) {
        if (context == null) {
            throw new NullPointerException();
        }
        if (!Mars.initialized) {
            // The application context is registered before the library loads and before native
            // start, in the order these library calls are made.
            ContextUtils.initApplicationContext(context);
            ContextUtils.getProcessName();
            PathUtils.setPrivateDataDirectorySuffix("mars", null);
            try {
                LibraryLoader.sInstance.ensureInitialized(1);
            } catch (ProcessInitException e) {
                MarsLog.logThrowable(e);
                throw new RuntimeException(e);
            }
            ContentMain.nativeStart(false);
            Mars.nativeInit();
            Mars.initialized = true;
        }
        processingStage = ViewerProcessingStage.BLANK;
        stageIndex = -1;
        // Every slot gets its own objects before any native callback can read them, so
        // onUpdateStates and the getters never meet a null slot.
        for (int i = 0; i < 3; i++) {
            spreadMetrics[i] = new SpreadMetrics();
            spreadBounds[i] = new Rect(0, 0, 0, 0);
        }
        density = context.getResources().getDisplayMetrics().density;
        // The density is passed to native code at creation and also kept for getDensity.
        nativeContext = nativeCreateContext(density);
        if (nativeContext == null) {
            throw new RuntimeException("Failed to create native context.");
        }
        // Opcode 0 is the end marker of a batch: returning false stops the loop in
        // onHandleMessages.
        messageHandlers[0] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                return false;
            }
        };
        // Carries no payload; each vsync listener is asked for a frame, as requestRender does.
        messageHandlers[1] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                for (ViewerVsyncRequestListener listener : vsyncRequestListeners) {
                    listener.onVsyncRequested();
                }
                return true;
            }
        };
        // Each render message creates a fresh context, so any context kept from an earlier render
        // fails checkReady. The renderer, if set, draws into the new context at once.
        messageHandlers[2] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                graphicsContext = new GraphicsContextImpl();
                if (renderer != null) {
                    renderer.render(graphicsContext);
                }
                return true;
            }
        };
        // One byte, used as an ordinal of PageProgression. An IOException is rethrown unchanged
        // through sneakyThrow rather than wrapped.
        messageHandlers[3] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                try {
                    pageProgression = PageProgression.values()[input.readByte()];
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
                return true;
            }
        };
        // Payload is the listener id, then a success flag. remove throws IllegalArgumentException
        // for an id that was never added, and a null listener registered by a show call is simply
        // skipped.
        messageHandlers[4] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                try {
                    int id = input.readInt();
                    boolean succeeded = input.readBoolean();
                    PageJumpListener listener = pageJumpListeners.remove(id);
                    if (listener != null) {
                        listener.onJumpToPageFinished(succeeded);
                    }
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
                return true;
            }
        };
        // Payload is the receiver id, then a string with a two-byte length prefix; this answers
        // requestText.
        messageHandlers[5] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                try {
                    int id = input.readInt();
                    String text = readString(input);
                    TextReceiver receiver = textReceivers.remove(id);
                    if (receiver != null) {
                        receiver.onGotText(text);
                    }
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
                return true;
            }
        };
        // Payload is the callback id, then a page, handed to NavigationPointNotifier, which treats
        // -1 and -2 specially.
        messageHandlers[6] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                try {
                    int id = input.readInt();
                    int page = input.readInt();
                    navigationPointNotifier.notifyResult(id, page);
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
                return true;
            }
        };
        // No payload. Reports the caches set with setStoredPageCountCaches, or an empty array, to
        // the single change listener if one is set.
        messageHandlers[13] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                if (pageCountsCacheChangeListener != null) {
                    pageCountsCacheChangeListener.onCacheChanged(storedPageCountsCacheProvider.caches != null
                            ? storedPageCountsCacheProvider.caches : new PageCountCache[0]);
                }
                return true;
            }
        };
        // Payload is an int error code, mapped by ViewerError.ErrorCodeType.fromCode; each
        // listener receives its own ViewerError instance.
        messageHandlers[7] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                try {
                    int code = input.readInt();
                    for (ViewerErrorListener listener : errorListeners) {
                        listener.onError(new ViewerError(ViewerError.ErrorCodeType.fromCode(code)));
                    }
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
                return true;
            }
        };
        // Resets the errorOccurred flags of both internal error handlers to false.
        messageHandlers[8] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                internalOpfErrorHandler.clearError();
                internalNavErrorHandler.clearError();
                return true;
            }
        };
        // The link, image, external-link and footnote messages each carry one string. It is read
        // before the loop, so the payload is consumed and the next opcode stays aligned even when
        // no listener is registered.
        messageHandlers[10] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                String href = readString(input);
                for (ViewerFeedbackListener listener : feedbackListeners) {
                    listener.onLinkClicked(href);
                }
                return true;
            }
        };
        // Payload is two floats. They are read before the listener loop, so the stream stays
        // aligned with no listeners.
        messageHandlers[11] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                try {
                    float x = input.readFloat();
                    float y = input.readFloat();
                    for (ViewerFeedbackListener listener : feedbackListeners) {
                        listener.onTapped(x, y);
                    }
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
                return true;
            }
        };
        // Same two-float payload as the tap message, delivered as a long press.
        messageHandlers[9] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                try {
                    float x = input.readFloat();
                    float y = input.readFloat();
                    for (ViewerFeedbackListener listener : feedbackListeners) {
                        listener.onLongPressed(x, y);
                    }
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
                return true;
            }
        };
        messageHandlers[12] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                for (ViewerFeedbackListener listener : feedbackListeners) {
                    listener.onSelectionStarted();
                }
                return true;
            }
        };
        messageHandlers[14] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                for (ViewerFeedbackListener listener : feedbackListeners) {
                    listener.onSelectionEnded();
                }
                return true;
            }
        };
        // Same notification onUpdateStates sends, but without new state values.
        messageHandlers[15] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                for (ViewerStateListener listener : stateListeners) {
                    listener.onChangeViewerStates();
                }
                return true;
            }
        };
        messageHandlers[16] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                String path = readString(input);
                for (ViewerFeedbackListener listener : feedbackListeners) {
                    listener.onImageClicked(path);
                }
                return true;
            }
        };
        messageHandlers[17] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                String url = readString(input);
                for (ViewerFeedbackListener listener : feedbackListeners) {
                    listener.onExternalLinkClicked(url);
                }
                return true;
            }
        };
        messageHandlers[18] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                String id = readString(input);
                for (ViewerFeedbackListener listener : feedbackListeners) {
                    listener.onFootnoteClicked(id);
                }
                return true;
            }
        };
        messageHandlers[19] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                for (ViewerFeedbackListener listener : feedbackListeners) {
                    listener.onMediaPlaybackStarted();
                }
                return true;
            }
        };
        messageHandlers[20] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput input) {
                for (ViewerFeedbackListener listener : feedbackListeners) {
                    listener.onMediaPlaybackStopped();
                }
                return true;
            }
        };
        // The book has loaded: page progression, pending OPF/NAV errors, then onLoadBook.
        messageHandlers[21] = new ViewerCore$7(this);
        // The handlers whose job none above does take the next ids: 22 critical failure, 23 render
        // again, 24 reading-position ids, 25 status, 26 state, 27 request, 28 notice, 29 report,
        // 30 event, 31 message, 32 indexed text, 33 page counts, 34 page jump to the feedback
        // listeners.
        MessageHandler[] more = {new ViewerCore$2(this), new ViewerCore$6(this), new ViewerCore$8(this),
                new ViewerCore$9(this), new ViewerCore$10(this), new ViewerCore$11(this),
                new ViewerCore$12(this), new ViewerCore$13(this), new ViewerCore$14(this),
                new ViewerCore$18(this), new ViewerCore$19(this), new ViewerCore$20(this),
                new ViewerCore$21(this)};
        // These 13 handlers fill slots 22 to 34, so together with the assignments above no slot of
        // the 35 is left null.
        System.arraycopy(more, 0, messageHandlers, 22, more.length);
        // Native code gets the internal wrappers rather than the user's handlers. The user
        // handlers can therefore be set or replaced later, and each accepted error is recorded in
        // errorOccurred.
        nativeSetOpfErrorHandler(nativeContext, internalOpfErrorHandler);
        nativeSetNavErrorHandler(nativeContext, internalNavErrorHandler);
        nativeSetPageCountsCacheProvider(nativeContext, storedPageCountsCacheProvider);
    }

    /**
     * Returns the renderer's signal as its ordinal, the int form native code receives.
     */
    @UsedByNative
    private int onAttemptToRender() {
        return renderer.getRenderingSignal().ordinal();
    }

    @UsedByNative
    private void onFinishBlockingTask() {
        for (ViewerBlockingTaskListener listener : blockingTaskListeners) {
            listener.onBlockingTaskFinished();
        }
    }

    @UsedByNative
    private void onFinishNonBlockingTask() {
        for (ViewerBlockingTaskListener listener : blockingTaskListeners) {
            listener.onBlockingTaskStarted();
        }
    }

    @UsedByNative
    private void onFinishResizeImmediately() {
        for (ViewerSpreadStateListener listener : spreadStateListeners) {
            listener.onSpreadStart();
        }
    }

    /**
     * Removes the receiver under the handle, so each handle is answered once; an unknown handle
     * makes remove throw IllegalArgumentException.
     */
    @UsedByNative
    private void onGenerateBitmap(int handle, @NonNull Object bitmap) {
        bitmapReceivers.remove(handle).onBitmapCreated((Bitmap) bitmap);
    }

    /**
     * Decodes one batch of native messages. Each message is a one-byte opcode that indexes
     * messageHandlers, followed by that handler's payload. Opcodes must lie within 0..34 and must
     * have a handler set in the constructor. Buffers are reused from responseBufferPool, so a
     * batch does not allocate once the pool is warm.
     */
    @UsedByNative
    private void onHandleMessages(@NonNull byte[] message) {
        ViewerResponseBuffer buffer;
        // Pooled buffers are reset before they go back, so a popped buffer starts empty.
        if (responseBufferPool.isEmpty()) {
            buffer = new ViewerResponseBuffer();
        } else {
            buffer = responseBufferPool.pop();
        }

        buffer.write(message);

        DataInput input = buffer.getDataInput();
        try {
            // Held for the whole batch, so batches arriving on different threads are decoded one
            // at a time.
            synchronized (this) {
                // Each handler returns false when the batch has ended.
                while (messageHandlers[input.readByte()].handleMessage(input)) {}
            }
        } catch (IOException e) {
            throw new RuntimeException();
        }

        // Reset before pooling, so the next call writes its batch from the start.
        buffer.reset();
        responseBufferPool.push(buffer);
    }

    @UsedByNative
    private void onLoadAdjacentSpread() {
        for (ViewerSpreadStateListener listener : spreadStateListeners) {
            listener.onSpreadEnd();
        }
    }

    /**
     * Stores the final count before notifying, so listeners that call getSearchMatchCount see the
     * new value.
     */
    @UsedByNative
    private void onSearchFinished(int matchCount) {
        this.searchMatchCount = matchCount;

        for (ViewerStateListener listener : stateListeners) {
            listener.onSearchFinished();
        }
    }

    /**
     * Updates the count only; the focus stays as it is.
     */
    @UsedByNative private void onSearchMatchCountUpdated(int matchCount) {
        this.searchMatchCount = matchCount;

        for (ViewerStateListener listener : stateListeners) {
            listener.onChangeSearchMatchCount();
        }
    }

    /**
     * Only the focus is stored; the count argument is not kept.
     */
    @UsedByNative private void onSearchMatchFocusUpdated(int matchCount, int matchFocus) {
        this.searchMatchFocus = matchFocus;

        for (ViewerStateListener listener : stateListeners) {
            listener.onChangeSearchMatchFocus();
        }
    }

    @UsedByNative private void onSearchReachedToEnd() {
        for (ViewerStateListener listener : stateListeners) {
            listener.onSearchReachedToEnd();
        }
    }

    /**
     * Uses COLLAPSED_BOUNDS when boundsKind is the COLLAPSED ordinal, and then ignores every
     * position and rectangle argument. Otherwise each edge becomes a PointToPointSelection of its
     * position, rectangle and handle direction. The direction and fixBehavior ints are enum
     * ordinals, and an out-of-range value throws ArrayIndexOutOfBoundsException.
     */
    @UsedByNative private void onSelectionBoundsChanged(
            @NonNull String selectedText,
            int boundsKind,

            int startPosition, int startLeft, int startTop, int startRight, int startBottom,
            int endPosition, int endLeft, int endTop, int endRight, int endBottom,
            int startDirection, int endDirection, boolean forward, int fixBehavior) {
        SelectionBounds bounds;
        if (boundsKind == SelectionBounds.Kind.COLLAPSED.ordinal()) {
            bounds = SelectionBounds.COLLAPSED_BOUNDS;
        } else {
            Rect startRect = new Rect(startLeft, startTop, startRight, startBottom);
            Rect endRect = new Rect(endLeft, endTop, endRight, endBottom);
            SelectionHandleDirection startHandleDirection =
                    SelectionHandleDirection.values()[startDirection];
            SelectionHandleDirection endHandleDirection =
                    SelectionHandleDirection.values()[endDirection];

            PointToPointSelection startRangeBound = new PointToPointSelection(
                    startPosition, startRect, startHandleDirection);
            PointToPointSelection endRangeBound = new PointToPointSelection(
                    endPosition, endRect, endHandleDirection);
            Range range = new Range(startRangeBound, endRangeBound, forward);

            bounds = new SelectionBounds(SelectionBounds.Kind.RANGE, range);
        }

        for (ViewerFeedbackListener listener : feedbackListeners) {
            listener.onSelection(selectedText, bounds, SelectionBoundsFixBehavior.values()[fixBehavior]);
        }
    }

    /**
     * Receives the whole layout state at once; each spread slot gets a scale, offset, size and
     * profile. Listeners always hear onChangeViewerStates, followed by onProfileChanged only when
     * at least one profile number differs from the stored one.
     */
    @UsedByNative
    private void onUpdateStates(byte stage, int flags, int reserved1, int reserved2, int newPageCount,
            int newCurrentPage, int newSpreadIndex, int newLeftPage, int newRightPage, int newLeftSpread,
            int newRightSpread, int newSpreadStartPage, int newSpreadEndPage, int newSpreadPageCount,
            int newPageOrigin, int newPageDirection, int newPageGap,
            float scale0, float x0, float y0, int width0, int height0, int profile0,
            float scale1, float x1, float y1, int width1, int height1, int profile1,
            float scale2, float x2, float y2, int width2, int height2, int profile2) {
        if (this.stageIndex != stage) {
            this.stageIndex = stage;
            processingStage = ViewerProcessingStage.values()[stage];
        }
        // Flag bits are 0x1 scrollable, 0x40 overlay visible, 0x80 horizontal, 0x4000 auto paging
        // and 0x8000 resizing. For flags 0x4041, scrollable, overlayVisible and autoPaging become
        // true and the other two false.
        scrollable = (flags & 1) != 0;
        overlayVisible = (flags & 0x40) != 0;
        horizontal = (flags & 0x80) != 0;
        autoPaging = (flags & 0x4000) != 0;
        resizing = (0x8000 & flags) != 0;
        pageCount = newPageCount;
        currentPage = newCurrentPage;
        spreadIndex = newSpreadIndex;
        leftPage = newLeftPage;
        rightPage = newRightPage;
        spreadStartPage = newSpreadStartPage;
        spreadEndPage = newSpreadEndPage;
        spreadPageCount = newSpreadPageCount;
        pageOrigin = newPageOrigin;
        pageDirection = newPageDirection;
        pageGap = newPageGap;
        // Spread kinds arrive as PageSpread ordinals.
        leftSpread = PageSpread.values()[newLeftSpread];
        rightSpread = PageSpread.values()[newRightSpread];
        // Compared before the update calls below overwrite the stored profiles; comparing
        // afterwards would always find them equal.
        boolean profileChanged = !(spreadMetrics[0].getProfile() == profile0
                && spreadMetrics[1].getProfile() == profile1
                && spreadMetrics[2].getProfile() == profile2);
        spreadMetrics[0].update(scale0, x0, y0, width0, height0, profile0);
        spreadMetrics[1].update(scale1, x1, y1, width1, height1, profile1);
        spreadMetrics[2].update(scale2, x2, y2, width2, height2, profile2);
        for (ViewerStateListener listener : stateListeners) {
            listener.onChangeViewerStates();
            if (profileChanged) {
                listener.onProfileChanged();
            }
        }
    }

    /**
     * Negative gaps from native code read as 0.
     */
    public int getPageGap() {
        ensureNotDestroyed();

        return pageGap <= 0 ? 0 : pageGap;
    }

    public int getRightPage() {
        ensureNotDestroyed();

        return rightPage;
    }

    public int getPageDirection() {
        ensureNotDestroyed();

        return pageDirection;
    }

    public float getDensity() {
        return density;
    }

    @NonNull
    public PageSpread getRightSpread() {
        ensureNotDestroyed();

        return rightSpread;
    }

    /**
     * @return true if current page is the left or right page
     */
    public boolean isOnEdgePage() {
        ensureNotDestroyed();

        // getCurrentPage maps any negative page to -1, so with no current page this returns false
        // even when leftPage or rightPage is also -1.
        final int cp = getCurrentPage();
        return cp >= 0 && (cp == getLeftPage() || cp == getRightPage());
    }

    public boolean isOverlayVisible() {
        ensureNotDestroyed();

        return overlayVisible;
    }

    public boolean isHorizontal() {
        ensureNotDestroyed();

        return horizontal;
    }

    /**
     * Has no destroyed check of its own; it is the test the other methods rely on.
     */
    public boolean isDestroyed() { return nativeContext == null; }

    public boolean isScrollable() {
        ensureNotDestroyed();

        return scrollable;
    }

    public boolean isRightToLeft() {
        ensureNotDestroyed();

        return pageProgression == PageProgression.RIGHT_TO_LEFT;
    }

    /**
     * Quietly does nothing after destroy instead of throwing; putEndCommand behaves the same.
     */
    public void putFlushCommand() {
        if (commandBuffer == null) {
            return;
        }

        // The write-and-retry pattern used throughout starts here. limit is the position before
        // any byte of this command is written, so growCommandBuffer keeps only complete earlier
        // commands and the loop rewrites the whole command into the larger buffer.
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 2);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    /**
     * Takes a pooled buffer when one exists. Otherwise it allocates one as large as the current
     * command buffer, or 1024 bytes while there is none yet.
     */
    @NonNull
    public final ByteBuffer allocateCommandBuffer() {
        if (!bufferPool.isEmpty()) {
            return bufferPool.pop();
        }

        // A heap buffer: loadBytecode and growCommandBuffer read array(), which a direct buffer
        // does not have.
        return ByteBuffer.allocate(commandBuffer == null ? 1024 : commandBuffer.capacity());
    }

    public void invalidateLayout() {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 62);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void putEndCommand() {
        if (commandBuffer == null) {
            return;
        }

        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 3);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    /**
     * Slot contents move toward higher indexes: 1 into 2 first, then 0 into 1, then slot 0 is
     * zeroed. Copying 0 into 1 first would overwrite slot 1 before it is copied. Each
     * setSpreadBounds also writes an opcode 18 command, so three bounds commands precede opcode
     * 21.
     */
    public void shiftSpreadsBackward() {
        ensureNotDestroyed();
        setSpreadBounds(2, spreadBounds[1]);
        setSpreadBounds(1, spreadBounds[0]);
        setSpreadBounds(0, 0, 0, 0, 0);
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 21);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    /**
     * Mirror of shiftSpreadsBackward: 1 into 0, then 2 into 1, then slot 2 is zeroed, followed by
     * opcode 22.
     */
    public void shiftSpreadsForward() {
        ensureNotDestroyed();
        setSpreadBounds(0, spreadBounds[1]);
        setSpreadBounds(1, spreadBounds[2]);
        setSpreadBounds(2, 0, 0, 0, 0);
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 22);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void syncPage() {
        ensureNotDestroyed();

        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 19);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    /**
     * Opcode 1 is a setting command: a key byte and then an int, here key 0. setTextAlign (7),
     * setSpreadEnabled (2), setLineSpacing (3), setFontSize (4), setFontFamily (5) and putSetting
     * use the same shape.
     */
    public void setWritingMode(int mode) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 1);
                commandBuffer.put((byte) 0);
                commandBuffer.putInt(mode);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void setTextAlign(int align) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 1);
                commandBuffer.put((byte) 7);
                commandBuffer.putInt(align);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    /**
     * Colors go through putColor, which reorders ARGB into RGBA before writing.
     */
    public void setBackgroundColor(@ColorInt int color) {
        putColor((byte) 46, color);
    }

    public void setForegroundColor(@ColorInt int color) {
        putColor((byte) 47, color);
    }

    public int getLeftPage() {
        ensureNotDestroyed();
        return leftPage;
    }

    public int getSpreadEndPage() {
        ensureNotDestroyed();
        return spreadEndPage;
    }

    public int getPageOrigin() {
        ensureNotDestroyed();
        return pageOrigin;
    }

    /**
     * Content colors go through putContentColor, which also writes whether the color is set.
     */
    public void setContentForegroundColor(@NonNull ContentColor color) {
        putContentColor((byte) 33, color);
    }

    public void clearSearch() {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 30);
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
                continue;
            }
            // Reached only once the opcode is in the buffer; on overflow the continue above skips
            // this and retries the write.
            searchMatchCount = -1;
            searchMatchFocus = -1;
            return;
        }
    }

    public void clearSelection() {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 37);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    /**
     * Calling one of following methods after this, will cause IllegalStateException.
     */
    public void destroy() {
        // A second destroy throws here, before any native call.
        ensureNotDestroyed();

        // The native context is released first. Then the string and command buffers, the buffer
        // pool, and the feedback, vsync, state, blocking-task and spread-state listener sets are
        // dropped.
        nativeDestroyContext(nativeContext);
        nativeContext = null;

        stringBuffer = null;
        commandBuffer = null;
        bufferPool.clear();
        feedbackListeners.clear();
        vsyncRequestListeners.clear();
        stateListeners.clear();
        blockingTaskListeners.clear();
        spreadStateListeners.clear();
    }

    /**
     * Does nothing after destroy. The renderer is disposed only when a graphics context exists,
     * that is, after a render message. graphicsContext is then nulled, so setRenderer and
     * attachDisplay see a detached state.
     */
    public void detachDisplay() {
        if (nativeContext != null) {
            final Renderer thisRenderer = this.renderer;
            if (thisRenderer != null && graphicsContext != null) {
                thisRenderer.dispose();
            }
            nativeDetachDisplay(nativeContext);
            graphicsContext = null;
        }
    }

    public final void ensureNotDestroyed() {
        if (nativeContext == null) {
            throw new IllegalStateException("Already destroyed.");
        }
    }

    public final void ensureMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread.");
        }
    }

    /**
     * Hands everything written since the last flush to native code. The fresh buffer is installed
     * before the native call, so the handed-over bytes are never appended to afterwards. The old
     * buffer is cleared, and pooled only when its capacity matches the new one. Does nothing after
     * destroy.
     */
    public void loadBytecode() {
        if (nativeContext == null) {
            return;
        }

        final ByteBuffer oldBuffer = commandBuffer;
        commandBuffer = allocateCommandBuffer();

        // position counts the bytes written, so unused capacity is not sent.
        nativeLoadBytecode(nativeContext, oldBuffer.array(), oldBuffer.arrayOffset(), oldBuffer.position());
        ((Buffer) oldBuffer).clear();

        if (oldBuffer.capacity() == commandBuffer.capacity()) {
            bufferPool.push(oldBuffer);
        }
    }

    public void focusNextSearchMatch() {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 32);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void setSelectionColor(@ColorInt int color) {
        putColor((byte) 49, color);
    }

    public void setLinkColor(@ColorInt int color) {
        putColor((byte) 48, color);
    }

    public void setMarkerHighlightColor(@ColorInt int color) {
        putColor((byte) 53, color);
    }

    /**
     * Only positive sizes are accepted; 0 throws IllegalArgumentException before anything is
     * written.
     */
    public void setFontSize(int size) {
        ensureNotDestroyed();
        if (size <= 0) {
            throw new IllegalArgumentException();
        }
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 1);
                commandBuffer.put((byte) 4);
                commandBuffer.putInt(size);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void setSearchFocusColor(@ColorInt int color) {
        putColor((byte) 51, color);
    }

    public void setSearchMatchColor(@ColorInt int color) {
        putColor((byte) 50, color);
    }

    /**
     * 0 is allowed; negative spacing throws before anything is written.
     */
    public void setLineSpacing(int spacing) {
        ensureNotDestroyed();
        if (spacing < 0) {
            throw new IllegalArgumentException();
        }
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 1);
                commandBuffer.put((byte) 3);
                commandBuffer.putInt(spacing);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public int getSpreadStartPage() {
        ensureNotDestroyed();
        return spreadStartPage;
    }

    public int getSpreadPageCount() {
        ensureNotDestroyed();
        return spreadPageCount <= 0 ? 0 : spreadPageCount;
    }

    /**
     * Opcode 42 followed by the id string, which putString writes as a four-byte length and then
     * the UTF-8 bytes.
     */
    public void removeMarker(@NonNull String id) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 42);
                putString(commandBuffer, id);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void focusPreviousSearchMatch() {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 31);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    @NonNull
    public ViewerProcessingStage getProcessingStage() {
        ensureNotDestroyed();
        return processingStage;
    }

    @NonNull
    public PageSpread getLeftSpread() {
        ensureNotDestroyed();
        return leftSpread;
    }

    public int getCurrentPage() {
        ensureNotDestroyed();
        return currentPage < 0 ? -1 : currentPage;
    }

    public int getSpreadIndex() {
        ensureNotDestroyed();
        return spreadIndex;
    }

    /**
     * Item 0 with an empty fragment.
     */
    public void jumpToFirstItem(boolean animated) {
        jumpToItem(0, "", animated);
    }

    public int getSpreadTop(int index) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        return spreadBounds[index].top;
    }

    /**
     * Doubles the capacity and copies only the first limit bytes, dropping whatever part of a
     * command the failed write got in; the new buffer's position ends at limit, ready for the
     * retry. The pool is emptied because its buffers have the old, smaller size. Example: at
     * capacity 1024 and position 1020, setFontSize writes two bytes and then overflows on putInt;
     * the new 2048-byte buffer holds 1020 bytes, and the retry writes all six.
     */
    public final void growCommandBuffer(int limit) {
        ByteBuffer newBuffer = ByteBuffer.allocate(commandBuffer.capacity() * 2);
        newBuffer.put(commandBuffer.array(), commandBuffer.arrayOffset(), limit);
        commandBuffer = newBuffer;

        bufferPool.clear();
    }

    public void setContentAccentColor(@NonNull ContentColor color) {
        putContentColor((byte) 63, color);
    }

    public void setChromiumParams(@NonNull MarsInitParams params) {
        nativeSetChromiumParams(params);
    }

    public void setDefaultLanguage(@Nullable String language) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 60);
                putString(commandBuffer, language);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public int getSpreadHeight(int index) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        return spreadBounds[index].height();
    }

    /**
     * Taken from the spread metrics pushed by onUpdateStates, not from spreadBounds.
     */
    public boolean isSpreadVerticallyScrollable(int index) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        return spreadMetrics[index].isVerticallyScrollable();
    }

    public void removeStateListener(@NonNull ViewerStateListener listener) {
        stateListeners.remove(listener);
    }

    public int getSpreadLeft(int index) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        return spreadBounds[index].left;
    }

    public int getPageCount() {
        ensureNotDestroyed();
        return pageCount <= 0 ? 0 : pageCount;
    }

    @Nullable
    public PageProgression getPageProgression() {
        return pageProgression;
    }

    /**
     * Opcode 25 is a jump. The byte after it selects the target kind, and opcodes 26 and 27 use
     * the same kind numbers: 0 item and fragment, 1 href, 2 anchor, 3 CFI, 4 item and page, 5 item
     * and position. Jumps end with an animated flag byte.
     */
    public void jumpToHref(@NonNull String href, boolean animated) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 25);
                commandBuffer.put((byte) 1);
                putString(commandBuffer, href);
                commandBuffer.put(animated ? (byte) 1 : (byte) 0);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public boolean isResizing() {
        ensureNotDestroyed();
        return resizing;
    }

    public float getSpreadScale(int index) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        return spreadMetrics[index].getScale();
    }

    public int getSearchMatchFocus() {
        ensureNotDestroyed();
        return searchMatchFocus;
    }

    public int getSearchMatchCount() {
        ensureNotDestroyed();
        return searchMatchCount;
    }

    /**
     * Returns a copy, so callers cannot change the stored bounds.
     */
    @NonNull
    public Rect getSpreadBounds(int index) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        return new Rect(spreadBounds[index]);
    }

    /**
     * Show commands carry a listener id from pageJumpListeners ahead of the target. The listener
     * may be null, and an id is still taken.
     */
    public void showAnchor(@NonNull String anchor, @Nullable PageJumpListener listener) {
        ensureNotDestroyed();
        int id = pageJumpListeners.add(listener);
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 26);
                commandBuffer.put((byte) 2);
                commandBuffer.putInt(id);
                putString(commandBuffer, anchor);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public boolean isSpreadHorizontallyScrollable(int index) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        return spreadMetrics[index].isHorizontallyScrollable();
    }

    /**
     * If a renderer and a graphics context already exist, it renders once into the existing
     * context right after attaching.
     */
    public void attachDisplay(@NonNull Surface surface) {
        ensureNotDestroyed();

        nativeAttachDisplay(nativeContext, surface);

        final Renderer thisRenderer = renderer;
        if (thisRenderer != null) {
            final GraphicsContextImpl thisGraphicsContext = graphicsContext;
            if (thisGraphicsContext != null) {
                thisRenderer.render(thisGraphicsContext);
            }
        }
    }

    public int getSpreadWidth(int index) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        return spreadBounds[index].width();
    }

    /**
     * Unlike the show commands written to commandBuffer, this calls native code directly. The
     * listener id still comes from pageJumpListeners, the map that message 4 empties.
     */
    public void showPageInCurrentItem(int item, int page, @Nullable PageJumpListener listener) {
        ensureNotDestroyed();
        int id = pageJumpListeners.add(listener);
        nativeShowPageInCurrentItem(nativeContext, id, item, page);
    }

    public void resizeDisplay(int width, int height) {
        ensureNotDestroyed();

        nativeResizeDisplay(nativeContext, width, height);
    }

    public void showRightItem(@Nullable PageJumpListener listener) {
        ensureNotDestroyed();
        int id = pageJumpListeners.add(listener);
        nativeShowRightItem(nativeContext, id);
    }

    /**
     * Writes the six font assignments in FontAssignment order and flushes them at once with
     * loadBytecode.
     */
    public void setFonts(@NonNull MarsInitParams params) {
        assignFont(FontAssignment.STANDARD, params.getStandardFont());
        assignFont(FontAssignment.SANS_SERIF, params.getSansSerifFont());
        assignFont(FontAssignment.SERIF, params.getSerifFont());
        assignFont(FontAssignment.CURSIVE, params.getCursiveFont());
        assignFont(FontAssignment.FANTASY, params.getFantasyFont());
        assignFont(FontAssignment.FIXED, params.getFixedFont());
        loadBytecode();
    }

    public boolean isAutoPaging() {
        ensureNotDestroyed();
        return autoPaging;
    }

    /**
     * The boolean is sent as an int, 1 or 0, under setting key 2.
     */
    public void setSpreadEnabled(boolean enabled) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 1);
                commandBuffer.put((byte) 2);
                commandBuffer.putInt(enabled ? 1 : 0);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public int getSpreadContentHeight(int index) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        return spreadMetrics[index].getHeight();
    }

    /**
     * The callback is registered at once on the calling thread, while postCommand writes the
     * command later on the main thread. If the viewer is destroyed before that runs, nothing is
     * written.
     */
    public void resolveAnchorPage(@NonNull final String anchor, @NonNull ResultCallback<Integer> callback) {
        final int id = navigationPointNotifier.register(callback);
        Runnable command = new Runnable() {
            @Override
            public void run() {
                commandBuffer.put((byte) 27);
                commandBuffer.put((byte) 2);
                commandBuffer.putInt(id);
                putString(commandBuffer, anchor);
            }
        };
        postCommand(command);
    }

    public void addStateListener(@NonNull ViewerStateListener listener) {
        stateListeners.add(listener);
    }

    public void addVsyncRequestListener(@NonNull ViewerVsyncRequestListener listener) {
        vsyncRequestListeners.add(listener);
    }

    public void setContentLinkColor(@NonNull ContentColor color) {
        putContentColor((byte) 54, color);
    }

    /**
     * Writes no opcode and has no overflow handling of its own; callers write the opcode and retry
     * the whole command. Layout is the action index, the pointer count, then 16 bytes per pointer
     * (id, x, y, size). Two pointers take 8 + 32 = 40 bytes.
     */
    public final void putPointers(@NonNull MotionEvent event) {
        int pointerCount = event.getPointerCount();
        commandBuffer.putInt(event.getActionIndex());
        commandBuffer.putInt(pointerCount);
        for (int i = 0; i < pointerCount; i++) {
            commandBuffer.putInt(event.getPointerId(i));
            commandBuffer.putFloat(event.getX(i));
            commandBuffer.putFloat(event.getY(i));
            commandBuffer.putFloat(event.getSize(i));
        }
    }

    public void addFeedbackListener(@NonNull ViewerFeedbackListener listener) {
        feedbackListeners.add(listener);
    }

    public void setUserStyleSheet(@Nullable String styleSheet) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 56);
                putString(commandBuffer, styleSheet);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void addBlockingTaskListener(@NonNull ViewerBlockingTaskListener listener) {
        blockingTaskListeners.add(listener);
    }

    public void addSpreadStateListener(@NonNull ViewerSpreadStateListener listener) {
        spreadStateListeners.add(listener);
    }

    public void setPageCountsCacheChangeListener(@Nullable PageCountsCacheChangeListener listener) {
        this.pageCountsCacheChangeListener = listener;
    }

    public void addErrorListener(@NonNull ViewerErrorListener listener) {
        errorListeners.add(listener);
    }

    public void setDisplayablePageProvider(@Nullable DisplayablePageProvider provider) {
        this.displayablePageProvider = provider;
    }

    /**
     * An empty href is rejected before an id is taken, so no listener id is used up.
     */
    public void showHref(@NonNull String href, @Nullable PageJumpListener listener) {
        ensureNotDestroyed();
        if (href.isEmpty()) {
            throw new IllegalArgumentException();
        }
        int id = pageJumpListeners.add(listener);
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 26);
                commandBuffer.put((byte) 1);
                commandBuffer.putInt(id);
                putString(commandBuffer, href);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    /**
     * Goes to native code directly, with the page limits computed now; getFallbackPage throws when
     * the user provider reports a negative page.
     */
    public void openContainer(@NonNull FileProvider provider, int mode, @IntRange(from = 0L) int initialPage,
            int width, int height) {
        ensureNotDestroyed();
        nativeOpenContainerViaApi(nativeContext, provider, mode, initialPage, width, height,
                internalDisplayablePageProvider.getDisplayableLimitPage(),
                internalDisplayablePageProvider.getFallbackPage());
    }

    public void jumpToItem(int item, @NonNull String fragment, boolean animated) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 25);
                commandBuffer.put((byte) 0);
                commandBuffer.putInt(item);
                putString(commandBuffer, fragment);
                commandBuffer.put(animated ? (byte) 1 : (byte) 0);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void stopScrolling() {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 7);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void jumpToCfi(@NonNull String cfi, boolean animated) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 25);
                commandBuffer.put((byte) 3);
                putString(commandBuffer, cfi);
                commandBuffer.put(animated ? (byte) 1 : (byte) 0);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public int getSpreadContentWidth(int index) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        return spreadMetrics[index].getWidth();
    }

    /**
     * Down and pointer-down map to opcode 8, move to 10, and up and pointer-up to 12. Any other
     * action, such as cancel, writes nothing and returns from inside the loop.
     */
    public void sendTouchEvent(@NonNull MotionEvent event) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                int actionMasked = event.getActionMasked();
                int command;
                if (actionMasked != MotionEvent.ACTION_DOWN) {
                    if (actionMasked != MotionEvent.ACTION_UP) {
                        if (actionMasked == MotionEvent.ACTION_MOVE) {
                            command = 10;
                        } else if (actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                            command = 8;
                        } else {
                            if (actionMasked != MotionEvent.ACTION_POINTER_UP) {
                                return;
                            }
                            command = 12;
                        }
                    } else {
                        command = 12;
                    }
                } else {
                    command = 8;
                }
                commandBuffer.put((byte) command);
                putPointers(event);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void jumpToItemPage(int item, int page, boolean animated) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 25);
                commandBuffer.put((byte) 4);
                commandBuffer.putInt(item);
                commandBuffer.putInt(page);
                commandBuffer.put(animated ? (byte) 1 : (byte) 0);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    /**
     * Same payload layout as opcode 15 in animateSpreadTransform: an int index, then scale, x and
     * y floats.
     */
    public void setSpreadTransform(int index, float scale, float x, float y) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 14);
                commandBuffer.putInt(index);
                commandBuffer.putFloat(scale);
                commandBuffer.putFloat(x);
                commandBuffer.putFloat(y);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void jumpToItemPosition(@NonNull String item, float position, boolean animated) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 25);
                commandBuffer.put((byte) 5);
                putString(commandBuffer, item);
                commandBuffer.putFloat(position);
                commandBuffer.put(animated ? (byte) 1 : (byte) 0);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void resolveHrefPage(@NonNull final String href, @NonNull ResultCallback<Integer> callback) {
        final int id = navigationPointNotifier.register(callback);
        Runnable command = new Runnable() {
            @Override
            public void run() {
                commandBuffer.put((byte) 27);
                commandBuffer.put((byte) 1);
                commandBuffer.putInt(id);
                putString(commandBuffer, href);
            }
        };
        postCommand(command);
    }

    public void showPage(int page, @Nullable PageJumpListener listener) {
        ensureNotDestroyed();
        int id = pageJumpListeners.add(listener);
        nativeShowPage(nativeContext, id, page);
    }

    public void showLeftItem(@Nullable PageJumpListener listener) {
        ensureNotDestroyed();
        int id = pageJumpListeners.add(listener);
        nativeShowLeftItem(nativeContext, id);
    }

    /**
     * Sent as the enum ordinal under setting key 5, so reordering FontFamily changes what native
     * code receives.
     */
    public void setFontFamily(@NonNull FontFamily family) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 1);
                commandBuffer.put((byte) 5);
                commandBuffer.putInt(family.ordinal());
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    /**
     * Opcode 44 with sub byte 0, then the float scale.
     */
    public void setPageScale(float scale) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 44);
                commandBuffer.put((byte) 0);
                commandBuffer.putFloat(scale);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    /**
     * Any negative margin throws before anything is written.
     */
    public void setMargins(int left, int top, int right, int bottom) {
        ensureNotDestroyed();
        if (left < 0 || top < 0 || right < 0 || bottom < 0) {
            throw new IllegalArgumentException();
        }
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 45);
                commandBuffer.putInt(left);
                commandBuffer.putInt(top);
                commandBuffer.putInt(right);
                commandBuffer.putInt(bottom);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void setContentBackgroundColor(@NonNull ContentColor color) {
        putContentColor((byte) 34, color);
    }

    /**
     * The set flag byte comes from color.isSet(); the color int is written unchanged even when
     * unset.
     */
    public final void putContentColor(byte command, @NonNull ContentColor color) {
        ensureNotDestroyed();
        int specified = color.isSet() ? 1 : 0;
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put(command);
                commandBuffer.put((byte) specified);
                commandBuffer.putInt(color.color);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public final void putColor(byte command, @ColorInt int color) {
        ensureNotDestroyed();
        // ARGB to RGBA.
        int rgba = (color & 0xff) << 8 | ((color >> 16 & 0xff) << 24 | (color >> 8 & 0xff) << 16) | color >>> 24;
        // Example: 0x80FF2010 (alpha 0x80, red 0xFF, green 0x20, blue 0x10) becomes 0xFF201080.
        // The unsigned shift keeps the alpha byte from being sign-extended.
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put(command);
                commandBuffer.putInt(rgba);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void pauseMedia() {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 52);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void setAppendedStyleSheet(@Nullable String styleSheet) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 57);
                putString(commandBuffer, styleSheet);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    /**
     * Layout per side: a visible byte, a float font size, a format string and an int color, left
     * side first, then right. The colors are written as given, not reordered as putColor does.
     */
    public void setPageHeaderSettings(@NonNull PageHeaderSettings settings) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 58);
                commandBuffer.put(settings.leftVisible ? (byte) 1 : (byte) 0);
                commandBuffer.putFloat(settings.leftFontSize);
                putString(commandBuffer, settings.leftFormat);
                commandBuffer.putInt(settings.leftColor);
                commandBuffer.put(settings.rightVisible ? (byte) 1 : (byte) 0);
                commandBuffer.putFloat(settings.rightFontSize);
                putString(commandBuffer, settings.rightFormat);
                commandBuffer.putInt(settings.rightColor);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    /**
     * Each flag byte packs 1 for autoplay, 2 for loop and 4 for muted; audio autoplay with muted
     * gives 5.
     */
    public void setMediaPlaybackPolicy(@NonNull MediaPlaybackPolicy policy) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        byte videoFlags = 0;
        byte audioFlags;
        if (policy.audioAutoplay) {
            audioFlags = (byte) 1;
        } else {
            audioFlags = 0;
        }
        if (policy.audioLoop) {
            audioFlags |= 2;
        }
        if (policy.audioMuted) {
            audioFlags |= 4;
        }
        if (policy.videoAutoplay) {
            videoFlags = (byte) 1;
        }
        if (policy.videoLoop) {
            videoFlags |= 2;
        }
        if (policy.videoMuted) {
            videoFlags |= 4;
        }
        while (true) {
            try {
                commandBuffer.put((byte) 59);
                commandBuffer.put(audioFlags);
                commandBuffer.put(videoFlags);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void setItemStyleSheet(int item, @NonNull String styleSheet) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 61);
                commandBuffer.putInt(item);
                putString(commandBuffer, styleSheet);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    /**
     * The assignment is sent as its ordinal in a single byte.
     */
    public final void assignFont(@NonNull FontAssignment assignment, @NonNull String font) {
        ensureNotDestroyed();
        byte assignmentByte = (byte) (assignment.ordinal() & 0xff);
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 23);
                commandBuffer.put(assignmentByte);
                putString(commandBuffer, font);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    /**
     * An empty CFI is rejected before an id is taken.
     */
    public void showCfi(@NonNull String cfi, @Nullable PageJumpListener listener) {
        ensureNotDestroyed();
        if (cfi.isEmpty()) {
            throw new IllegalArgumentException();
        }
        int id = pageJumpListeners.add(listener);
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 26);
                commandBuffer.put((byte) 3);
                commandBuffer.putInt(id);
                putString(commandBuffer, cfi);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void showItemPage(int item, int page, @Nullable PageJumpListener listener) {
        ensureNotDestroyed();
        int id = pageJumpListeners.add(listener);
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 26);
                commandBuffer.put((byte) 4);
                commandBuffer.putInt(id);
                commandBuffer.putInt(item);
                commandBuffer.putInt(page);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void showItemPosition(@NonNull String item, float position, @Nullable PageJumpListener listener) {
        ensureNotDestroyed();
        int id = pageJumpListeners.add(listener);
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 26);
                commandBuffer.put((byte) 5);
                commandBuffer.putInt(id);
                putString(commandBuffer, item);
                commandBuffer.putFloat(position);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    /**
     * The two flag bytes come before the query string.
     */
    public void startSearch(@NonNull String query, boolean caseSensitive, boolean wholeWord) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 29);
                commandBuffer.put(caseSensitive ? (byte) 1 : (byte) 0);
                commandBuffer.put(wholeWord ? (byte) 1 : (byte) 0);
                putString(commandBuffer, query);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void selectWordAt(float x, float y) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 35);
                commandBuffer.putFloat(x);
                commandBuffer.putFloat(y);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void selectRange(float startX, float startY, float endX, float endY) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 36);
                commandBuffer.putFloat(startX);
                commandBuffer.putFloat(startY);
                commandBuffer.putFloat(endX);
                commandBuffer.putFloat(endY);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    /**
     * ANCHOR is sent as 0 and any other edge as 1.
     */
    public void setActiveSelectionEdge(@NonNull SelectionEdge edge) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 38);
                commandBuffer.put(edge == SelectionEdge.ANCHOR ? (byte) 0 : (byte) 1);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    /**
     * Markers need a set color, so the set flag byte written here is always 1.
     */
    public void addMarker(@NonNull String id, @NonNull String range, @NonNull ContentColor color) {
        ensureNotDestroyed();
        if (!color.isSet()) {
            throw new IllegalArgumentException("The color of the marker is not specified.");
        }
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 41);
                putString(commandBuffer, id);
                putString(commandBuffer, range);
                commandBuffer.put((byte) 1);
                commandBuffer.putInt(color.color);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    /**
     * All markers are checked before anything is written, so one marker without a color leaves the
     * buffer untouched. On overflow, the count and every marker are rewritten from limit.
     */
    public void setMarkers(@NonNull ArrayList<Marker> markers) {
        ensureNotDestroyed();
        for (Marker marker : markers) {
            if (!marker.getColor().isSet()) {
                throw new IllegalArgumentException("The color of the marker is not specified.");
            }
        }
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 55);
                commandBuffer.putInt(markers.size());
                for (Marker marker : markers) {
                    putString(commandBuffer, marker.getName());
                    putString(commandBuffer, marker.getTitle());
                    commandBuffer.put((byte) 1);
                    commandBuffer.putInt(marker.getColor().color);
                }
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    @NonNull
    public Size getSizeByScaling(int index, float scale, int width, int height) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        // Width in the low 32 bits, height in the high 32 bits.
        long packedSize = nativeGetSizeByScaling(nativeContext, index, scale);
        // A zero result outside slot 1 falls back to plain scaling, truncated: width 300 at scale
        // 1.5 gives 450. For slot 1, zero yields a 0 by 0 size.
        if (packedSize == 0L && index != 1) {
            return new Size((int) (width * scale), (int) (height * scale));
        }
        // The int cast keeps the low 32 bits, and shifting by 32 brings the high half down. A
        // packed value of 0x0000012C000000C8 gives a size 200 wide and 300 high.
        return new Size((int) packedSize, (int) (packedSize >> 32));
    }

    /**
     * Same mapping as sendTouchEvent with opcodes one higher: 9 for downs, 11 for move and 13 for
     * ups.
     */
    public void sendHandleTouchEvent(@NonNull MotionEvent event) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                int actionMasked = event.getActionMasked();
                int command;
                if (actionMasked != MotionEvent.ACTION_DOWN) {
                    if (actionMasked != MotionEvent.ACTION_UP) {
                        if (actionMasked == MotionEvent.ACTION_MOVE) {
                            command = 11;
                        } else if (actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                            command = 9;
                        } else {
                            if (actionMasked != MotionEvent.ACTION_POINTER_UP) {
                                return;
                            }
                            command = 13;
                        }
                    } else {
                        command = 13;
                    }
                } else {
                    command = 9;
                }
                commandBuffer.put((byte) command);
                putPointers(event);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void animateSpreadTransform(int index, float scale, float x, float y) {
        ensureNotDestroyed();
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 15);
                commandBuffer.putInt(index);
                commandBuffer.putFloat(scale);
                commandBuffer.putFloat(x);
                commandBuffer.putFloat(y);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    public void setSpreadBounds(int index, @NonNull Rect rect) {
        setSpreadBounds(index, rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Stores the bounds locally before writing opcode 18 with a one-byte index and four ints, so
     * the getters reflect the new bounds at once.
     */
    public void setSpreadBounds(int index, int left, int top, int right, int bottom) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        spreadBounds[index].set(left, top, right, bottom);
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 18);
                commandBuffer.put((byte) index);
                commandBuffer.putInt(left);
                commandBuffer.putInt(top);
                commandBuffer.putInt(right);
                commandBuffer.putInt(bottom);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    /**
     * Example: bounds (10, 20, 110, 220) offset by (5, -20) become (15, 0, 115, 200).
     */
    public void offsetSpreadBounds(int index, int dx, int dy) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        Rect[] bounds = this.spreadBounds;
        setSpreadBounds(index, bounds[index].left + dx, bounds[index].top + dy, bounds[index].right + dx,
                bounds[index].bottom + dy);
    }

    @NonNull
    public Compositor createCompositor(boolean direct) {
        ensureMainThread();
        return new CompositorImpl(direct);
    }

    public void detachSpreadFromCompositor(int index) {
        ensureMainThread();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        nativeDetachSpreadFromCompositor(nativeContext, index);
    }

    /**
     * Only when a graphics context exists is the old renderer disposed and the new one rendered
     * and closed with an end command. Otherwise the renderer is just stored for the next render
     * message. Passing null disposes the old renderer and leaves none.
     */
    public void setRenderer(@Nullable Renderer renderer) {
        ensureMainThread();

        final boolean attached = graphicsContext != null;

        final Renderer thisRenderer = this.renderer;
        if (thisRenderer != null && attached) {
            thisRenderer.dispose();
        }

        this.renderer = renderer;

        final Renderer thatRenderer = this.renderer;
        if (thatRenderer != null && attached) {
            thatRenderer.render(graphicsContext);
            putEndCommand();
        }
    }

    /** Whether the renderer has reported a laid-out size for the spread (index 0 to 2). */
    public boolean isSpreadLoaded(int index) {
        return spreadMetrics[index].getWidth() > 0 && spreadMetrics[index].getHeight() > 0;
    }

    /** Whether the spread is drawn as pre-rendered pages: it reports no reflowable scale. */
    public boolean isSpreadRendered(int index) {
        return spreadMetrics[index].currentReflowableScaleFactor == 0.0f;
    }

    /** Sends the spread bounds written so far to the renderer. */
    public void updateSpreadState() {
        loadBytecode();
    }

    /** Asks the listeners for a frame. */
    public void requestRender() {
        for (ViewerVsyncRequestListener listener : vsyncRequestListeners) {
            listener.onVsyncRequested();
        }
    }

    /**
     * Asks for the image at url on the page. The renderer stand-in holds no page images, so the
     * callback gets null on the main thread.
     */
    public void requestPageImage(int page, @NonNull String url, @NonNull final ResultCallback callback) {
        ensureNotDestroyed();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.accept(null);
            }
        });
    }

    /**
     * Sets one CSS property of the documents, as a rule of the user style sheet; a colour, when
     * given, is the property's value.
     */
    public void setStyleProperty(@Nullable String value, @NonNull String property,
            @Nullable ContentColor color) {
        // A set color overrides value. With property color and RGBA 0xff000080 this yields html {
        // color: #ff000080 }. With a null value and no color, the user style sheet is set to null.
        String cssValue = value;
        if (color != null && color.isSet()) {
            cssValue = String.format(java.util.Locale.ROOT, "#%08x", color.getRgba());
        }
        setUserStyleSheet(cssValue == null ? null : "html { " + property + ": " + cssValue + " }");
    }

    /**
     * Checks run in this order: destroyed, main thread, empty book, arguments, receiver. The
     * receiver goes straight to native code, not into bitmapReceivers.
     */
    public void capturePage(int page, int width, int height, @NonNull BitmapReceiver receiver) {
        ensureNotDestroyed();
        ensureMainThread();
        int count = getPageCount();
        if (count == 0) {
            throw new IllegalStateException();
        }
        if (page < 0 || count <= page || width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        if (receiver == null) {
            throw new NullPointerException();
        }
        nativeCapturePage(nativeContext, page, width, height, receiver);
    }

    /**
     * The receiver is registered before writing; message 5 later removes it by the id written
     * here.
     */
    public void requestText(@NonNull String range, @NonNull TextReceiver receiver) {
        int id = textReceivers.add(receiver);
        final int limit = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 40);
                commandBuffer.putInt(id);
                putString(commandBuffer, range);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(limit);
            }
        }
    }

    /**
     * The parameters are final so the posted anonymous command can capture them.
     */
    public void resolveItemPage(final int item, @NonNull final String fragment,
            @NonNull ResultCallback<Integer> callback) {
        final int id = navigationPointNotifier.register(callback);
        Runnable command = new Runnable() {
            @Override
            public void run() {
                commandBuffer.put((byte) 27);
                commandBuffer.put((byte) 0);
                commandBuffer.putInt(id);
                commandBuffer.putInt(item);
                putString(commandBuffer, fragment);
            }
        };
        postCommand(command);
    }

    public void resolveCfiPage(@NonNull final String cfi, @NonNull ResultCallback<Integer> callback) {
        final int id = navigationPointNotifier.register(callback);
        Runnable command = new Runnable() {
            @Override
            public void run() {
                commandBuffer.put((byte) 27);
                commandBuffer.put((byte) 3);
                commandBuffer.putInt(id);
                putString(commandBuffer, cfi);
            }
        };
        postCommand(command);
    }

    public void resolveItemPagePosition(final int item, final int page, @NonNull ResultCallback<Integer> callback) {
        final int id = navigationPointNotifier.register(callback);
        Runnable command = new Runnable() {
            @Override
            public void run() {
                commandBuffer.put((byte) 27);
                commandBuffer.put((byte) 4);
                commandBuffer.putInt(id);
                commandBuffer.putInt(item);
                commandBuffer.putInt(page);
            }
        };
        postCommand(command);
    }

    /**
     * Writes the command on the main thread, growing the buffer when it overflows.
     */
    private void postCommand(@NonNull final Runnable command) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A command posted before destroy but run after it is dropped, since commandBuffer
                // is null by then.
                if (nativeContext == null) {
                    return;
                }
                // limit is taken on the main thread when the command runs, so a retry discards
                // only this command's partial bytes.
                final int limit = commandBuffer.position();
                while (true) {
                    try {
                        command.run();
                        return;
                    } catch (BufferOverflowException e) {
                        growCommandBuffer(limit);
                    }
                }
            }
        });
    }

    /**
     * The length is an unsigned two-byte prefix, 0 to 65535. When stringBuffer is too small it is
     * replaced by one twice the length, so a 100-byte string after the initial 64 leaves a
     * 200-byte buffer. Any failure, IOException included, is rethrown unchanged through
     * sneakyThrow.
     */
    @NonNull
    public final String readString(@NonNull DataInput input) {
        try {
            int length = input.readUnsignedShort();
            if (stringBuffer.length < length) {
                stringBuffer = new byte[length * 2];
            }
            input.readFully(stringBuffer, 0, length);
            return new String(stringBuffer, 0, length, utf8Charset);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes a four-byte length and then the UTF-8 bytes. Null is written as length 0, the same
     * bytes as an empty string.
     */
    public static void putString(@NonNull ByteBuffer buffer, @Nullable String s) {
        if (s == null) {
            buffer.putInt(0);
        } else {
            byte[] bytes = s.getBytes(utf8Charset);
            buffer.putInt(bytes.length);
            buffer.put(bytes);
        }
    }

    public void setViewerClient(@NonNull ViewerClient client) {
        nativeSetViewerClient(nativeContext, client);
    }

    /**
     * Stored by reference and read later, when native code fetches the caches or message 13
     * reports them.
     */
    public void setStoredPageCountCaches(@NonNull PageCountCache[] caches) {
        storedPageCountsCacheProvider.caches = caches;
    }

    public void setOpfErrorHandler(@Nullable OpfErrorHandler handler) {
        opfErrorHandler = handler;
    }

    public void setNavErrorHandler(@Nullable NavErrorHandler handler) {
        navErrorHandler = handler;
    }

    /**
     * Static form of the opcode 1 setting command, used by GraphicsContextImpl with keys 8, 10, 11
     * and 12. It has no destroyed check of its own; the callers run checkReady first.
     */
    public static void putSetting(ViewerCore core, byte key, int value) {
        final int limit = core.commandBuffer.position();
        while (true) {
            try {
                core.commandBuffer.put((byte) 1);
                core.commandBuffer.put(key);
                core.commandBuffer.putInt(value);
                return;
            } catch (BufferOverflowException e) {
                core.growCommandBuffer(limit);
            }
        }
    }

    public final native void nativeAttachDisplay(byte[] context, Surface surface);

    public final native void nativeAttachSpreadToCompositor(@NonNull byte[] context, @NonNull byte[] compositor,
            int index);

    public final native void nativeBindCompositorAsTexture(@NonNull byte[] context, @NonNull byte[] compositor);

    public final native void nativeBindIndexArray(@NonNull byte[] context, @NonNull byte[] array);

    public final native void nativeBindVertexArray(@NonNull byte[] context, @NonNull byte[] array);

    public final native void nativeCapturePage(@NonNull byte[] context, int page, int width, int height,
            @NonNull BitmapReceiver receiver);

    @NonNull
    public final native byte[] nativeCreateCompositor(@NonNull byte[] context, boolean direct);

    /**
     * Returns null on failure, which the constructor turns into a RuntimeException.
     */
    public final native byte[] nativeCreateContext(float density);

    @NonNull
    public final native byte[] nativeCreateIndexArray(@NonNull byte[] context, int length);

    @NonNull
    public final native byte[] nativeCreateVertexArray(@NonNull byte[] context, int length);

    public final native void nativeDestroyCompositor(@NonNull byte[] compositor);

    public final native void nativeDestroyContext(byte[] context);

    public final native void nativeDestroyIndexArray(@NonNull byte[] array);

    public final native void nativeDestroyVertexArray(@NonNull byte[] array);

    public final native void nativeDetachDisplay(byte[] context);

    public final native void nativeDetachSpreadFromCompositor(@NonNull byte[] context, int index);

    /**
     * Packs width and height into one long, which getSizeByScaling unpacks.
     */
    public final native long nativeGetSizeByScaling(byte[] context, int index, float scale);

    public final native void nativeLoadBytecode(byte[] context, byte[] bytecode, int offset, int length);

    public final native void nativeOpenContainerViaApi(byte[] context, FileProvider provider, int mode,
            int initialPage, int width, int height, int displayableLimitPage, int fallbackPage);

    public final native void nativeResizeDisplay(byte[] context, int width, int height);

    public final native void nativeSetChromiumParams(@NonNull MarsInitParams params);

    public final native void nativeSetCompositorListener(@NonNull byte[] context, @NonNull byte[] compositor,
            @Nullable CompositorListener listener);

    public final native void nativeSetNavErrorHandler(@NonNull byte[] context, NavErrorHandler handler);

    public final native void nativeSetOpfErrorHandler(@NonNull byte[] context, OpfErrorHandler handler);

    public final native void nativeSetPageCountsCacheProvider(@NonNull byte[] context,
            @NonNull StoredPageCountsCacheProvider provider);

    public final native void nativeSetViewerClient(byte[] context, ViewerClient client);

    public final native void nativeShowLeftItem(byte[] context, int listenerId);

    public final native void nativeShowPage(byte[] context, int listenerId, int page);

    public final native void nativeShowPageInCurrentItem(byte[] context, int listenerId, int item, int page);

    public final native void nativeShowRightItem(byte[] context, int listenerId);

    public final native void nativeUpdateIndexArray(@NonNull byte[] context, @NonNull byte[] array,
            @NonNull ByteBuffer data);

    public final native void nativeUpdateVertexArray(@NonNull byte[] context, @NonNull byte[] array,
            @NonNull ByteBuffer data);

    /**
     * The unchecked cast erases to Throwable, so a checked exception escapes without being
     * declared or wrapped. The RuntimeException return type lets callers write throw
     * sneakyThrow(e), so the compiler sees the branch end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Pairs resolve*Page callbacks with message 6 replies by id. Ids start at 0 and only grow.
     */
    class NavigationPointNotifier {
        public final ViewerCore core = ViewerCore.this;
        public final SparseArray<ResultCallback<Integer>> callbacks = new SparseArray<>();
        public int nextId = 0;

        public NavigationPointNotifier() {}

        public int register(ResultCallback<Integer> callback) {
            callbacks.put(nextId, callback);
            return nextId++;
        }

        /**
         * A page of -1 returns without touching the callback, which stays registered for a later
         * reply. -2 removes it and reports -1. Any other page removes it, queues opcode 28 with
         * the id on the main thread, and passes the page to the callback at once, inside the batch
         * loop.
         */
        public final void notifyResult(final int id, int page) {
            if (page == -1) {
                return;
            }
            ResultCallback<Integer> callback = callbacks.get(id);
            if (callback == null) {
                return;
            }
            callbacks.remove(id);
            if (page == -2) {
                callback.accept(-1);
                return;
            }
            postCommand(new Runnable() {
                @Override
                public void run() {
                    commandBuffer.put((byte) 28);
                    commandBuffer.putInt(id);
                }
            });
            callback.accept(page);
        }
    }

    /**
     * Normalizes the user provider for openContainer. A missing provider gives -1 for both values;
     * a negative limit becomes -1, while a negative fallback throws.
     */
    private class InternalDisplayablePageProvider implements DisplayablePageProvider {
        public InternalDisplayablePageProvider() {}

        @Override
        public int getDisplayableLimitPage() {
            if (displayablePageProvider != null) {
                int displayableLimitPage = displayablePageProvider.getDisplayableLimitPage();
                return displayableLimitPage < 0 ? -1 : displayableLimitPage;
            }
            return -1;
        }

        @Override
        public int getFallbackPage() {
            if (displayablePageProvider != null) {
                int fallbackPage = displayablePageProvider.getFallbackPage();
                if (fallbackPage < 0) {
                    throw new RuntimeException("invalid fallback page.");
                }
                return fallbackPage;
            }
            return -1;
        }
    }

    /**
     * Wraps navErrorHandler: a true answer from the user handler is passed back and marks
     * errorOccurred, while no handler or a false answer gives false. Message 8 clears the flag.
     */
    class InternalNavErrorHandler implements NavErrorHandler {
        public boolean errorOccurred = false;

        public InternalNavErrorHandler() {}

        public final void clearError() {
            errorOccurred = false;
        }

        @Override
        public boolean onAElementWithoutHrefExists() {
            if (navErrorHandler != null && navErrorHandler.onAElementWithoutHrefExists()) {
                errorOccurred = true;
                return true;
            }

            return false;
        }

        @Override
        public boolean onEmptyItemExists() {
            if (navErrorHandler != null && navErrorHandler.onEmptyItemExists()) {
                errorOccurred = true;
                return true;
            }

            return false;
        }

        @Override
        public boolean onNamelessItemExists() {
            if (navErrorHandler != null && navErrorHandler.onNamelessItemExists()) {
                errorOccurred = true;
                return true;
            }

            return false;
        }

        @Override
        public boolean onNoListAfterHeading() {
            if (navErrorHandler != null && navErrorHandler.onNoListAfterHeading()) {
                errorOccurred = true;
                return true;
            }

            return false;
        }

        @Override
        public boolean onSpanElementWithoutSublistExists() {
            if (navErrorHandler != null && navErrorHandler.onSpanElementWithoutSublistExists()) {
                errorOccurred = true;
                return true;
            }

            return false;
        }

        @Override
        public boolean onTocNotFound() {
            if (navErrorHandler != null && navErrorHandler.onTocNotFound()) {
                errorOccurred = true;
                return true;
            }

            return false;
        }

        @Override
        public boolean onUnexpectedXhtmlNamespace() {
            if (navErrorHandler != null && navErrorHandler.onUnexpectedXhtmlNamespace()) {
                errorOccurred = true;
                return true;
            }

            return false;
        }

        @Override
        public boolean onUnrecognizedChildElement() {
            if (navErrorHandler != null && navErrorHandler.onUnrecognizedChildElement()) {
                errorOccurred = true;
                return true;
            }

            return false;
        }
    }

    /**
     * Applies InternalNavErrorHandler's rule to opfErrorHandler: only a true answer from the user
     * handler sets errorOccurred and is returned.
     */
    class InternalOpfErrorHandler implements OpfErrorHandler {
        public boolean errorOccurred = false;

        public InternalOpfErrorHandler() {}

        public final void clearError() {
            errorOccurred = false;
        }

        @Override
        public boolean onInvalidMetadataViewportValue() {
            if (opfErrorHandler != null && opfErrorHandler.onInvalidMetadataViewportValue()) {
                errorOccurred = true;
                return true;
            }

            return false;
        }

        @Override
        public boolean onItemMediaTypeNotSpecified() {
            if (opfErrorHandler != null && opfErrorHandler.onItemMediaTypeNotSpecified()) {
                errorOccurred = true;
                return true;
            }

            return false;
        }

        @Override
        public boolean onItemResourceNotFound() {
            if (opfErrorHandler != null && opfErrorHandler.onItemResourceNotFound()) {
                errorOccurred = true;
                return true;
            }

            return false;
        }

        @Override
        public boolean onItemrefToNonExistentItem() {
            if (opfErrorHandler != null && opfErrorHandler.onItemrefToNonExistentItem()) {
                errorOccurred = true;
                return true;
            }

            return false;
        }

        @Override
        public boolean onUniqueIdentifierNotFound() {
            if (opfErrorHandler != null && opfErrorHandler.onUniqueIdentifierNotFound()) {
                errorOccurred = true;
                return true;
            }

            return false;
        }

        @Override
        public boolean onUniqueIdentifierNotSpecified() {
            if (opfErrorHandler != null && opfErrorHandler.onUniqueIdentifierNotSpecified()) {
                errorOccurred = true;
                return true;
            }

            return false;
        }

        @Override
        public boolean onUnknownGlobalDirection() {
            if (opfErrorHandler != null && opfErrorHandler.onUnknownGlobalDirection()) {
                errorOccurred = true;
                return true;
            }

            return false;
        }
    }

    /**
     * Maps auto-assigned int ids to values, which may be null. remove throws
     * IllegalArgumentException for an id that is not present, so a reply for an unknown id fails
     * loudly, while a null value just comes back as null.
     */
    static class AutoIncrementIdMap<T> {
        public final SparseArray<T> entries = new SparseArray<>();
        public int nextId;

        public AutoIncrementIdMap() {
            nextId = 0;
        }

        /**
         * Ids are handed out in increasing order and never reused.
         */
        public synchronized int add(@Nullable T h) {
            entries.put(nextId, h);
            return nextId++;
        }

        @Nullable
        public T remove(int id) {
            if (entries.indexOfKey(id) < 0) {
                throw new IllegalArgumentException();
            }

            T v = entries.get(id);
            entries.remove(id);

            return v;
        }

        public AutoIncrementIdMap(int firstId) {
            this.nextId = firstId;
        }

        /** The entry of the id, kept in the map; null for an unknown id. */
        @Nullable
        public T lookup(int id) {
            return entries.get(id);
        }
    }

    /**
     * Matrix state lives in Java: translate and scale change the local column-major matrix through
     * android.opengl.Matrix. It reaches native code only inside drawArrays.
     */
    class GraphicsContextImpl implements GraphicsContext {
        @NonNull
        public float[] matrix = new float[16];

        /**
         * Starts from the identity matrix.
         */
        public GraphicsContextImpl() {
            pushMatrix();
        }

        @Override
        public void setCullMode(@NonNull CullMode cullMode) {
            checkReady();
            putSetting(ViewerCore.this, (byte) 8, cullMode.ordinal());
        }

        @Override
        public void setTextureUnit(int texture) {
            checkReady();
            putSetting(ViewerCore.this, (byte) 10, texture);
        }

        @Override
        @NonNull
        public VertexArray createVertexArray(int length) {
            checkReady();
            return new VertexArrayImpl(length);
        }

        @Override
        @NonNull
        public IndexArray createIndexArray(int length) {
            checkReady();
            return new IndexArrayImpl(length);
        }

        @Override
        public void loadIdentity() {
            checkReady();
            final int limit = commandBuffer.position();
            while (true) {
                try {
                    commandBuffer.put((byte) 6);
                    return;
                } catch (BufferOverflowException e) {
                    growCommandBuffer(limit);
                }
            }
        }

        /**
         * Overwrites matrix with the 4x4 identity; no earlier matrix is saved.
         */
        @Override
        public void pushMatrix() {
            float[] matrix = this.matrix;
            matrix[0] = 1.0f;
            matrix[1] = 0.0f;
            matrix[2] = 0.0f;
            matrix[3] = 0.0f;
            matrix[4] = 0.0f;
            matrix[5] = 1.0f;
            matrix[6] = 0.0f;
            matrix[7] = 0.0f;
            matrix[8] = 0.0f;
            matrix[9] = 0.0f;
            matrix[10] = 1.0f;
            matrix[11] = 0.0f;
            matrix[12] = 0.0f;
            matrix[13] = 0.0f;
            matrix[14] = 0.0f;
            matrix[15] = 1.0f;
        }

        /**
         * A context kept from an earlier render message is no longer graphicsContext, so it throws
         * IllegalStateException here.
         */
        public final void checkReady() {
            ensureNotDestroyed();
            ensureMainThread();
            if (this != graphicsContext) {
                throw new IllegalStateException();
            }
        }

        @Override
        public void setBlendEnabled(boolean enabled) {
            checkReady();
            putSetting(ViewerCore.this, (byte) 12, enabled ? 1 : 0);
        }

        @Override
        public void setColor(int color) {
            checkReady();
            putSetting(ViewerCore.this, (byte) 11, color);
        }

        /**
         * Writes the matrix (opcode 5 plus 16 floats, 65 bytes) and the draw (opcode 4, a type
         * byte and two ints, 10 bytes) in separate retry loops, so an overflow in the draw does
         * not repeat the matrix. It then flushes with loadBytecode, so each call reaches native
         * code at once.
         */
        @Override
        public void drawArrays(@NonNull PrimitiveType type, int vertex, int length) {
            checkReady();

            checkReady();

            final int matrixLimit = commandBuffer.position();
            while (true) {
                try {
                    commandBuffer.put((byte) 5);
                    for (int i = 0; i < 16; i++) {
                        commandBuffer.putFloat(matrix[i]);
                    }
                    break;
                } catch (BufferOverflowException e) {
                    growCommandBuffer(matrixLimit);
                }
            }

            final int drawLimit = commandBuffer.position();
            while (true) {
                try {
                    commandBuffer.put((byte) 4);
                    commandBuffer.put((byte) type.ordinal());
                    commandBuffer.putInt(vertex);
                    commandBuffer.putInt(length);
                    break;
                } catch (BufferOverflowException e) {
                    growCommandBuffer(drawLimit);
                }
            }

            loadBytecode();
        }

        @Override
        public void translate(float x, float y, float z) {
            Matrix.translateM(matrix, 0, x, y, z);
        }

        @Override
        public void scale(float x, float y, float z) {
            Matrix.scaleM(matrix, 0, x, y, z);
        }
    }

    /**
     * Each vertex takes 24 bytes in a native-order direct buffer: position floats at 0, texture
     * coordinate floats at 12, color bytes at 20. Vertex 2 therefore starts at 48, with its
     * texture coordinates at 60 and its color at 68. Data reaches native code only in finish.
     */
    private class VertexArrayImpl implements VertexArray {
        public byte[] handle;
        public ByteBuffer buffer;
        public boolean dirty;
        public int count;
        public int cursor;

        public VertexArrayImpl(int length) {
            if (length < 0) {
                throw new IllegalArgumentException();
            }

            ensureNotDestroyed();
            ensureMainThread();

            handle = nativeCreateVertexArray(nativeContext, length);
            buffer = ByteBuffer.allocateDirect(length * 24).order(ByteOrder.nativeOrder());
            dirty = true;
            count = length;
            // No vertex is selected yet; the setters throw until selectVertex is called.
            cursor = -1;
        }

        @Override
        public void setVertexPosition(float x, float y, float z) {
            checkValid();
            checkCursor();

            ((Buffer) buffer).position(cursor * 24);
            buffer.putFloat(x).putFloat(y).putFloat(z);
            dirty = true;
        }

        @Override
        public void selectVertex(int i) {
            checkValid();

            if (i < 0 || count <= i) {
                throw new IllegalArgumentException();
            }
            cursor = i;
        }

        @Override
        public void bind() {
            checkValid();

            nativeBindVertexArray(nativeContext, handle);
        }

        public final void checkCursor() {
            if (cursor < 0) {
                throw new IllegalStateException("moveTo hasn't been called.");
            }
        }

        /**
         * Does nothing once the viewer or this array is destroyed; after that, checkValid throws.
         */
        @Override
        public void destroy() {
            ensureMainThread();

            if (nativeContext != null) {
                byte[] handle = this.handle;
                if (handle != null) {
                    nativeDestroyVertexArray(handle);
                    this.handle = null;
                }
            }
        }

        public final void checkValid() {
            ensureNotDestroyed();

            if (handle == null) {
                throw new IllegalStateException("destroy has been called.");
            }
        }

        @Override
        public void setTexCoord(float u, float v) {
            checkValid();
            checkCursor();

            ((Buffer) buffer).position(cursor * 24 + 12);
            buffer.putFloat(u).putFloat(v);
            dirty = true;
        }

        /**
         * The ARGB int is stored as R, G, B, A bytes: 0x80FF2010 becomes FF 20 10 80.
         */
        @Override
        public void setColor(int color) {
            checkValid();
            checkCursor();

            ((Buffer) buffer).position(cursor * 24 + 12 + 8);
            buffer.put((byte) ((color >> 16) & 0xff))
                    .put((byte) ((color >> 8) & 0xff))
                    .put((byte) (color & 0xff))
                    .put((byte) ((color >> 24) & 0xff));
            dirty = true;
        }

        /**
         * A new array starts dirty, so the first finish uploads the buffer even if no vertex was
         * set.
         */
        @Override
        public void finish() {
            checkValid();

            if (dirty) {
                nativeUpdateVertexArray(nativeContext, handle, buffer);
                dirty = false;
            }
        }
    }

    /**
     * Two bytes per index in a native-order direct buffer; flush uploads it only when dirty.
     */
    private class IndexArrayImpl implements IndexArray {
        public byte[] handle;
        public ByteBuffer buffer;
        public boolean dirty;
        public int count;

        public IndexArrayImpl(int count) {
            if (count < 0) {
                throw new IllegalArgumentException();
            }

            ensureNotDestroyed();
            ensureMainThread();

            this.handle = nativeCreateIndexArray(nativeContext, count);
            this.buffer = ByteBuffer.allocateDirect(count * 2).order(ByteOrder.nativeOrder());
            this.dirty = true;
            this.count = count;
        }

        @Override
        public void setIndex(int cursor, int index) {
            if (cursor < 0 || count <= cursor) {
                throw new IllegalArgumentException();
            }

            if (index < 0 || 65535 < index) {
                throw new IllegalArgumentException("Index must be 16-bit unsigned integer.");
            }

            checkValid();
            // An absolute put, so the buffer position is untouched. 65535 casts to short -1 but
            // keeps the bits 0xFFFF.
            buffer.putShort(cursor * 2, (short) index);
            dirty = true;
        }

        public final void checkValid() {
            ensureNotDestroyed();

            if (handle == null) {
                throw new IllegalStateException("destroy has been called.");
            }
        }

        @Override
        public void bind() {
            checkValid();
            ensureMainThread();

            nativeBindIndexArray(nativeContext, handle);
        }

        @Override
        public void destroy() {
            ensureMainThread();

            if (nativeContext != null) {
                byte[] handle = this.handle;
                if (handle != null) {
                    nativeDestroyIndexArray(handle);
                    this.handle = null;
                }
            }
        }

        @Override
        public int getLength() {
            checkValid();
            return count;
        }

        @Override
        public void flush() {
            checkValid();
            ensureMainThread();

            if (dirty) {
                nativeUpdateIndexArray(nativeContext, handle, buffer);
                dirty = false;
            }
        }
    }

    /**
     * Wraps a native compositor handle. Its methods require a live viewer, the main thread and a
     * handle not yet destroyed.
     */
    private class CompositorImpl implements Compositor {
        public byte[] handle;

        public CompositorImpl(boolean direct) {
            handle = nativeCreateCompositor(nativeContext, direct);
        }

        @Override
        public void attachSpread(int index) {
            checkValid();
            if (index < 0 || 3 <= index) {
                throw new IllegalArgumentException();
            }
            nativeAttachSpreadToCompositor(nativeContext, handle, index);
        }

        public final void checkValid() {
            ensureNotDestroyed();
            ensureMainThread();
            if (handle == null) {
                throw new IllegalStateException("destroy has been called.");
            }
        }

        /**
         * Unlike the array destroy methods, this throws once the viewer is destroyed.
         */
        @Override
        public void destroy() {
            ensureNotDestroyed();
            ensureMainThread();
            byte[] handle = this.handle;
            if (handle != null) {
                nativeDestroyCompositor(handle);
                this.handle = null;
            }
        }

        /** Draws the compositor's result: binds it as the texture of the next quads. */
        @Override
        public void render() {
            checkValid();
            nativeBindCompositorAsTexture(nativeContext, handle);
        }

        public int options;

        @Override
        public void setOptions(int options) {
            checkValid();
            this.options = options;
        }

        @Override
        public void setListener(@Nullable CompositorListener listener) {
            checkValid();
            nativeSetCompositorListener(nativeContext, handle, listener);
        }
    }

    /**
     * Serializes the stored caches when native code asks; it reads nothing back.
     */
    private static class StoredPageCountsCacheProvider {
        public PageCountCache[] caches;

        public StoredPageCountsCacheProvider() {}

        /**
         * Per cache, in order: version, font family ordinal, width, height, font size, synthesis
         * ordinal, vertical byte, writing mode, line spacing, text align, float scale, spread
         * byte, four paddings, the content id and font name strings, then the page count array
         * with an int length prefix.
         */
        public final void writeCaches(@NonNull ByteBuffer buffer, @NonNull PageCountCache[] caches) {
            for (PageCountCache cache : caches) {
                buffer.putInt(cache.getCacheVersion());
                buffer.putInt(cache.getFontFamily().ordinal());
                buffer.putInt(cache.getWidth());
                buffer.putInt(cache.getHeight());
                buffer.putInt(cache.getFontSize());
                buffer.putInt(cache.getSynthesisType().ordinal());
                buffer.put(cache.isVertical() ? (byte) 1 : (byte) 0);
                buffer.putInt(cache.getWritingMode());
                buffer.putInt(cache.getLineSpacing());
                buffer.putInt(cache.getTextAlign());
                buffer.putFloat(cache.getScale());
                buffer.put(cache.isSpreadEnabled() ? (byte) 1 : (byte) 0);
                buffer.putInt(cache.getPaddingLeft());
                buffer.putInt(cache.getPaddingTop());
                buffer.putInt(cache.getPaddingRight());
                buffer.putInt(cache.getPaddingBottom());
                putString(buffer, cache.getContentId());
                putString(buffer, cache.getFontName());
                buffer.putInt(cache.getPageCounts().length);
                int[] pageCounts = cache.getPageCounts();
                for (int count : pageCounts) {
                    buffer.putInt(count);
                }
            }
        }

        /**
         * Returns null when no caches were set. It starts with 5120 bytes and, on overflow,
         * restarts the whole write in a direct buffer twice the size: 12000 bytes of data fail at
         * 5120 and 10240 and fit in 20480. The buffer is returned with its position just past the
         * data.
         */
        @Nullable
        @UsedByNative
        public ByteBuffer fetchStoredPageCountCaches() {
            if (caches == null) {
                return null;
            }
            ByteBuffer buffer = ByteBuffer.allocateDirect(5120);
            while (true) {
                try {
                    buffer.putInt(caches.length);
                    writeCaches(buffer, caches);
                    return buffer;
                } catch (BufferOverflowException e) {
                    buffer = ByteBuffer.allocateDirect(buffer.capacity() * 2);
                }
            }
        }
    }

    /**
     * Queried by native code for a default video poster; either answer may be null.
     */
    @UsedByNative
    interface ViewerClient {
        @Nullable
        String getDefaultVideoPosterMimeType();

        @Nullable
        InputStream getDefaultVideoPosterStream();
    }

    /**
     * Returns true to keep decoding the batch and false to end it; the slot 0 handler returns
     * false.
     */
    interface MessageHandler {
        boolean handleMessage(DataInput data);
    }
}

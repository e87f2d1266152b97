/*
 * Converts batches of position strings into standard EPUB CFI strings on a background dispatcher,
 * then reports the results through a Handler on the main looper. Each batch expects one format,
 * either DOM-position or span-format, and an entry that is already an EPUB CFI may pass through
 * unchanged. request() wraps a batch in a RequestImpl and adds it to LinkBlockingQueueUriHandler,
 * which both feeds DispatcherImpl and keeps a list of unfinished requests so that cancelAll and
 * cancelById can still reach them. execute parses XHTML through the shared XhtmlDocumentCache and
 * posts a Runnable that builds ResponseData in input order. close() stops new work, cancels
 * everything, quits the dispatcher and clears the cache.
 */
package com.talbeza.bookreader;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.SpineItemRef;
import com.talbeza.bookreader.container.cfi.CfiParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.welvimex.android.mars.core.FileProvider;
import jp.welvimex.android.ramen.Dispatcher;
import jp.welvimex.android.ramen.Request;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 独自URI及びCFIから標準CFIへの変換をするクラス
 */
public class UriConverter {

    /**
     * onConverted receives null when the dispatcher reports an error or when cancelAll cancels the
     * request. Otherwise it receives one entry per RequestData.
     */
    interface Callback {
        /**
         * @param cfis 引数で渡されたRequestData配列と同じ順に変換後のCFIが格納されている
         */
        void onConverted(@Nullable ResponseData[] cfis);
    }

    /**
     * Selects the URI format a batch expects. Entries in any other format are accepted only if
     * they are EPUB CFIs.
     */
    enum Type {
        DOM_POSITION,
        SPAN_FORMAT,
    }

    static class RequestData {
        public final String mId;
        public final String mData;

        public RequestData(@NonNull String id, @NonNull String data) {
            mId = id;
            mData = data;
        }
    }

    static class ResponseData {
        public final String mId;
        @Nullable
        public final String mCfi;
        public final Status mStatus;

        /**
         * Enforces that mCfi is non-null for CONVERTED and UNCONVERTED, and null for FAILED and
         * CANCELLED. Any other pairing throws IllegalArgumentException.
         */
        private ResponseData(@NonNull String id, @Nullable String cfi, @NonNull Status status) {
            if ((cfi == null && (status == Status.CONVERTED || status == Status.UNCONVERTED)) ||
                    (cfi != null && (status == Status.FAILED || status == Status.CANCELLED))) {
                throw new IllegalArgumentException();
            }
            mId = id;
            mCfi = cfi;
            mStatus = status;
        }
    }

    enum Status {
        /**
         * 変換成功
         */
        CONVERTED,

        /**
         * 入力がすでにCFIであり変換不要
         */
        UNCONVERTED,

        /**
         * 変換失敗
         */
        FAILED,

        /**
         * キャンセル要求があり処理を中断
         */
        CANCELLED,
    }

    /**
     * Runs the result and error Runnables on the main thread, while the conversion work itself
     * runs on the dispatcher thread.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    public final Dispatcher<?> mDispatcher;

    public final FileProvider mFileProvider;
    public final SpineItemRef[] mSpineItemRefs;
    public final XhtmlDocumentCache mXhtmlDocumentCache;
    /**
     * Set by close() and read at the start of execute, so a request dequeued after close is
     * dropped without any callback.
     */
    public boolean mIsClosed;
    /**
     * Serves as the dispatcher's queue and also as the tracker of requests that have been added
     * but have not finished.
     */
    public final LinkBlockingQueueUriHandler mRequestQueue;

    private class RequestImpl extends Request {
        public final Type mType;
        public final RequestData[] mRequestData;
        public final Callback mCallback;
        public final boolean mValidateEpubCfi;
        /**
         * Holds ids cancelled through cancelById while this request was tracked. Those entries are
         * still converted, but their results are reported as CANCELLED.
         */
        public final HashSet<String> mCancelledIds = new HashSet<>();

        public RequestImpl(@NonNull Type type,
                           @NonNull RequestData[] requestData,
                           boolean validateEpubCfi,
                           @NonNull Callback callback) {
            mType = type;
            mRequestData = requestData;
            mCallback = callback;
            mValidateEpubCfi = validateEpubCfi;
        }

        @Override
        public void onError(@NonNull Throwable error) {
            // Removes the request from tracking on the main thread before passing null, so
            // cancelAll will not report it again.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRequestQueue.removeCurrentRequest(RequestImpl.this);
                    mCallback.onConverted(null);
                }
            });
        }

        public void setCancelledId(@NonNull String id) {
            mCancelledIds.add(id);
        }
    }

    /** RequestDataをmDataの文字列順に並べるための比較器 */
    public static final Comparator<RequestData> REQUEST_DATA_COMPARATOR = new Comparator<RequestData>() {
        @Override
        public int compare(RequestData t1, RequestData t2) {
            // Uses the natural String order of mData; entries with equal strings compare as 0.
            return t1.mData.compareTo(t2.mData);
        }
    };

    public UriConverter(@NonNull FileProvider fileProvider,
                        @NonNull SpineItemRef[] spineItemRefs,
                        @NonNull XhtmlDocumentCache xhtmlDocumentCache) {
        mFileProvider = fileProvider;
        mSpineItemRefs = spineItemRefs;
        mXhtmlDocumentCache = xhtmlDocumentCache;
        mRequestQueue = new LinkBlockingQueueUriHandler();
        // The dispatcher consumes from the same queue that request() fills. It is started at once,
        // so requests are processed until close().
        mDispatcher = new DispatcherImpl(mRequestQueue);
        mDispatcher.start();
    }

    /**
     * requestQueueに積まれているリクエストと現在処理中のリクエストを一旦すべてキャンセルする。
     */
    public void cancelAll() {
        // Cancels the tracked requests first, and each one's callback gets null synchronously on
        // the caller's thread. Clearing the queue afterwards keeps the dispatcher from executing
        // the requests that were still waiting.
        mRequestQueue.cancelCurrentRequests();
        mRequestQueue.clear();
    }

    /** id指定でキャンセル処理 */
    public void cancelById(@NonNull String id) {
        // Marks the id on every tracked request, whether it is queued or executing. Requests added
        // later are not affected.
        mRequestQueue.setCancelId(id);
    }

    /**
     * 新しいリクエストの受付を停止し、現在処理中のリクエストをキャンセルする
     */
    public void close() {
        // Set before cancelAll so that any request the dispatcher dequeues afterwards is skipped.
        mIsClosed = true;
        cancelAll();
        mDispatcher.quit();
        mXhtmlDocumentCache.clear();
    }

    public void request(@NonNull Type type,
                        @NonNull RequestData[] requestData,
                        boolean validateEpubCfi,
                        @NonNull Callback callback) {
        // The RequestData array is kept by reference. The converters map sorted entries back to
        // their slots by identity, so its elements are not copied.
        mRequestQueue.add(new RequestImpl(type, requestData, validateEpubCfi, callback));
    }

    /**
     * The queue also tracks every request added but not yet finished, so cancelAll and cancelById
     * can reach requests the dispatcher has already dequeued. Entries are removed in the posted
     * result or error runnable, or all at once when they are cancelled.
     */
    private class LinkBlockingQueueUriHandler extends LinkedBlockingQueue<RequestImpl> {

        public final ArrayList<RequestImpl> mCurrentRequests;

        public LinkBlockingQueueUriHandler() {
            mCurrentRequests = new ArrayList<>();
        }

        @Override
        public boolean add(RequestImpl request) {
            // The request is tracked before it is queued, so a cancel that arrives as soon as the
            // dispatcher takes the request can still find it.
            mCurrentRequests.add(request);
            return super.add(request);
        }

        public void cancelCurrentRequests() {
            for (RequestImpl request : mCurrentRequests) {
                request.cancel();
                // The callback fires here on the caller's thread, not through mHandler.
                request.mCallback.onConverted(null);
            }
            // The list is cleared after the loop, because removing entries inside the for-each
            // loop would throw ConcurrentModificationException.
            mCurrentRequests.clear();
        }

        public void removeCurrentRequest(@NonNull RequestImpl request) {
            mCurrentRequests.remove(request);
        }

        public void setCancelId(@NonNull String id) {
            for (RequestImpl request : mCurrentRequests) {
                request.setCancelledId(id);
            }
        }
    }

    private class DispatcherImpl extends Dispatcher<RequestImpl> {
        public DispatcherImpl(@NonNull BlockingQueue<RequestImpl> queue) {
            super(queue, 10);
        }

        @Override
        public void execute(@NonNull final RequestImpl request) {
            if (mIsClosed) {
                return;
            }

            // cfis always has the same length and order as request.mRequestData, with null marking
            // a failed entry.
            final String[] cfis;
            switch (request.mType) {
                case DOM_POSITION: {
                    cfis = convertDomPositionUris(request.mRequestData, request.mValidateEpubCfi);
                    break;
                }
                case SPAN_FORMAT: {
                    cfis = convertSpanFormatUris(request.mRequestData, request.mValidateEpubCfi);
                    break;
                }
                default: {
                    throw new IllegalStateException();
                }
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removal comes first, so even a cancelled request leaves the tracking list.
                    mRequestQueue.removeCurrentRequest(request);

                    // A request cancelled as a whole was already answered with null by cancelAll,
                    // so no second callback is sent.
                    if (request.isCancelled()) {
                        return;
                    }

                    ResponseData[] responseData = new ResponseData[cfis.length];
                    for (int i = 0; i < cfis.length; i++) {
                        String id = request.mRequestData[i].mId;
                        // Example with ids a, b and c, where b was cancelled by id and cfis[2] is
                        // null. a becomes CONVERTED if its data was in the expected format and
                        // UNCONVERTED if it was a passed-through CFI; b becomes CANCELLED with a
                        // null cfi even if it converted; c becomes FAILED.
                        boolean isCancelled = request.mCancelledIds.contains(id);
                        String cfi = (isCancelled) ? null : cfis[i];
                        Status status;
                        if (cfi != null) {
                            // A non-null cfi for data outside the expected format can only be a
                            // passed-through CFI, so needsConvert tells the two cases apart.
                            status = (needsConvert(request.mType, request.mRequestData[i].mData)) ? Status.CONVERTED : Status.UNCONVERTED;
                        } else {
                            status = isCancelled ? Status.CANCELLED : Status.FAILED;
                        }
                        responseData[i] = new ResponseData(id, cfi, status);
                    }
                    request.mCallback.onConverted(responseData);
                }
            });
        }

        @NonNull
        private String[] convertDomPositionUris(@NonNull RequestData[] requestData,
                                                boolean validateEpubCfi) {
            // mDataの順に並べ替えて処理する
            RequestData[] requestDataToBeConverted = Arrays.copyOf(requestData, requestData.length);
            // Only the copy is sorted, and it holds the same RequestData objects. indexOf can
            // therefore find each one's original slot by identity.
            Arrays.sort(requestDataToBeConverted, REQUEST_DATA_COMPARATOR);
            String[] cfis = new String[requestData.length];

            for (RequestData timeConsuming : requestDataToBeConverted) {
                int index = indexOf(requestData, timeConsuming);
                // Data in another format fills its slot only if it is an EPUB CFI and, when
                // validateEpubCfi is set, its range exists in the book. Otherwise the slot stays
                // null and is reported as FAILED.
                if (!KoboUriHelper.isDomPosition(timeConsuming.mData)) {
                    // CFIが来る場合があるので、cfis上のnullチェックではなく、ここでバリデーションを行う
                    if (CfiParser.isEpubCfi(timeConsuming.mData) &&
                            (!validateEpubCfi || isCfiRangeExistsInFile(timeConsuming.mData))) {
                        cfis[index] = timeConsuming.mData;
                    }
                    continue;
                }

                // A null from create means the string could not be parsed, so the slot stays null.
                DomPositionUri uri = DomPositionUri.create(timeConsuming.mData);
                if (uri == null) {
                    continue;
                }
                cfis[index] = convert(uri);
            }
            return cfis;
        }

        @Nullable
        private String convert(@NonNull DomPositionUri uri) {
            // Loads the XHTML document named by the URI's path and finds the start and end nodes.
            // A missing document or node yields null.
            XhtmlDocument doc = loadXhtmlDocument(uri.path);
            if (doc == null) return null;
            XhtmlDocument.Node startNode = KoboUriHelper.findNode(doc, uri.start);
            XhtmlDocument.Node endNode = KoboUriHelper.findNode(doc, uri.end);
            if (startNode == null || endNode == null) return null;
            return makeCfi(uri.path, startNode, uri.start.offset, endNode, uri.end.offset);
        }

        @NonNull
        private String[] convertSpanFormatUris(@NonNull RequestData[] requestData,
                                               boolean validateEpubCfi) {
            // mDataの順に並べ替えて処理する
            RequestData[] requestDataToBeConverted = Arrays.copyOf(requestData, requestData.length);
            Arrays.sort(requestDataToBeConverted, REQUEST_DATA_COMPARATOR);
            String[] cfis = new String[requestData.length];

            // Follows the same sort, pass-through and validation steps as convertDomPositionUris,
            // but for span-format data.
            for (RequestData timeConsuming : requestDataToBeConverted) {
                int index = indexOf(requestData, timeConsuming);
                if (!KoboUriHelper.isSpanFormat(timeConsuming.mData)) {
                    // CFIが来る場合があるので、cfis上のnullチェックではなく、ここでバリデーションを行う
                    if (CfiParser.isEpubCfi(timeConsuming.mData) &&
                            (!validateEpubCfi || isCfiRangeExistsInFile(timeConsuming.mData))) {
                        cfis[index] = timeConsuming.mData;
                    }
                    continue;
                }

                SpanFormatUri uri = SpanFormatUri.create(timeConsuming.mData);
                if (uri == null) {
                    continue;
                }
                cfis[index] = convert(uri);
            }
            return cfis;
        }

        @Nullable
        private String convert(@NonNull SpanFormatUri uri) {
            XhtmlDocument doc = loadXhtmlDocument(uri.path);
            if (doc == null) return null;
            // The span ids are looked up, and the offsets are applied to the text node that
            // findText(0) returns for each span. A missing span or text node yields null.
            XhtmlDocument.Node startSpan = doc.getKoboSpanNode(uri.start.id);
            XhtmlDocument.Node endSpan = doc.getKoboSpanNode(uri.end.id);
            if (startSpan == null || endSpan == null) return null;
            XhtmlDocument.Node startNode = startSpan.findText(0);
            XhtmlDocument.Node endNode = endSpan.findText(0);
            if (startNode == null || endNode == null) return null;
            return makeCfi(uri.path, startNode, uri.start.index, endNode, uri.end.index);
        }

        @Nullable
        private String makeCfi(@NonNull String contentFilePath,
                               @NonNull XhtmlDocument.Node start, int startIndex,
                               @NonNull XhtmlDocument.Node end, int endIndex) {
            // Builds EPUB_CFI_PREFIX + "/6/" + spine CFI index + "!" + range + FRAGMENT_SUFFIX.
            // For example, a CFI index of 4 and a range R give "epubcfi(/6/4!R)".
            String range = XhtmlDocument.makeCfiRange(start, startIndex, end, endIndex);
            if (range == null) return null;
            return new StringBuilder()
                    .append(UriUtils.EPUB_CFI_PREFIX).append("/6/")
                    .append(getCfiIndex(contentFilePath))
                    .append("!")
                    .append(range)
                    .append(UriUtils.FRAGMENT_SUFFIX)
                    .toString();
        }

        /**
         * 書籍内のCFIの範囲が、実際のXHTML内の範囲と一致していて
         * 存在するかどうかをチェックします。
         */
        private boolean isCfiRangeExistsInFile(@NonNull String cfi) {
            ArrayList<String> cfiValues = CfiParser.splitCfiRange(cfi);
            // Only a range CFI, which splits into a common part, a start suffix and an end suffix,
            // can pass this check. A point CFI returns false.
            if (cfiValues.size() != 3) {
                return false;
            }

            int spineIndex = CfiParser.getSpineIndex(cfi);
            // Rejects a spine index outside 0 to mSpineItemRefs.length - 1 before it is used as an
            // array index.
            if (spineIndex < 0 || mSpineItemRefs.length <= spineIndex) {
                return false;
            }

            String contentFilePath = mSpineItemRefs[spineIndex].getManifestItem().getPath();
            XhtmlDocument xhtmlFile = loadXhtmlDocument(contentFilePath);
            if (xhtmlFile == null) {
                return false;
            }

            String commonParts = cfiValues.get(0);
            String startCfiSuffix = cfiValues.get(1);
            String endCfiSuffix = cfiValues.get(2);

            XhtmlDocument.Node startNode = xhtmlFile.getEpubCfiNode(commonParts + startCfiSuffix);
            XhtmlDocument.Node endNode = xhtmlFile.getEpubCfiNode(commonParts + endCfiSuffix);
            if (startNode == null || endNode == null) {
                return false;
            }

            int startCharOffset;
            // The character offset is the text after the last ':' in each suffix. For example,
            // "/4/2:5" gives 5. A suffix without ':' gives "", which fails parsing and returns
            // false.
            String startCharString = StringUtils.substringAfterLast(startCfiSuffix, ":", "");
            int endCharOffset;
            String endCharString = StringUtils.substringAfterLast(endCfiSuffix, ":", "");
            try {
                startCharOffset = Integer.parseInt(startCharString);
                endCharOffset = Integer.parseInt(endCharString);
            } catch (NumberFormatException e) {
                return false;
            }

            return XhtmlDocument.isValidRange(startNode, startCharOffset, endNode, endCharOffset);
        }
    }

    /**
     * @return type別のXXXUriに変換の必要がある場合はtrue、そうでない場合はfalse
     */
    public static boolean needsConvert(@NonNull Type type, @NonNull String data) {
        // Returns true only when data is already in the format for type, which means it needed
        // conversion. Any other type throws.
        switch (type) {
            case DOM_POSITION: {
                return KoboUriHelper.isDomPosition(data);
            }
            case SPAN_FORMAT: {
                return KoboUriHelper.isSpanFormat(data);
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }

    @Nullable
    private XhtmlDocument loadXhtmlDocument(@NonNull String path) {
        // The cache is checked first. A parse failure returns null without caching, so a later
        // call parses again.
        XhtmlDocument doc = mXhtmlDocumentCache.get(path);
        if (doc != null) return doc;
        try {
            doc = XhtmlDocument.parse(mFileProvider, path);
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            return null;
        }
        mXhtmlDocumentCache.put(path, doc);
        return doc;
    }

    private int getCfiIndex(@NonNull String path) {
        // Linear search by manifest path that returns -1 when no spine item matches.
        for (SpineItemRef item : mSpineItemRefs) {
            if (item.getManifestItem().getPath().equals(path)) return item.getCfiIndex();
        }
        return -1;
    }

    /**
     * Compares with == rather than equals, so two distinct entries with equal data map to their
     * own slots. Returns -1 when the object is absent.
     */
    public static <T> int indexOf(T[] array, T object) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == object) return i;
        }
        return -1;
    }
}

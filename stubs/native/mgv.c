/*
 * Stand-in for the comic/magazine viewer's native library "mgv" (libmgv.so).
 *
 * The real library is a GL page renderer with content decryption; it is not available here.
 * This plain stand-in lets MGNativeManager and MgvGLSurfaceView run: it keeps the state the
 * Java side reads back (view mode, display mode, current page, page count, pending pane
 * requests, panes received, simple-view size) and draws nothing.
 *
 * It decrypts nothing: every decrypt call answers "failed" (null / false), encrypted panes are
 * refused and the licence call (MGContentsManager.nativeDecryptLicense) refuses, so protected
 * content stays closed. nativeSetContent is the licence step: a
 * content key (a non-empty book key) is refused, since no licence can be checked here; content
 * the code hands over as plain (no book key, or raw-contents mode) is opened and its plain
 * panes are taken.
 */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <string.h>

#define MAX_PANES 4096

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initCount = 0;
static int rawContents = 0;

static int contentSet = 0;
static int totalPage = 0;
static int spreadIndex = 0;
static int coverType = 0;
static int imageWidth = 0;
static int imageHeight = 0;

static int windowWidth = 0;
static int windowHeight = 0;
static int displayMode = 0;   /* 0: one page, 1: two-page spread (landscape window) */
static int viewMode = 0;      /* 0: simple view, 1/4: wide view, 7/9: slide, 10-12: index */
static int currentPage = 0;

static int requestSimple = -1;
static int requestWide = -1;
static int requestSlide = -1;
static int requestIndex = -1;
static int commonPaneLoaded = 0;
static unsigned char paneLoaded[MAX_PANES];
static int layerItemCount = 0;
static int wideScale = 100;

static void resetContent(void) {
    contentSet = 0;
    totalPage = 0;
    currentPage = 0;
    viewMode = 0;
    requestSimple = requestWide = requestSlide = requestIndex = -1;
    commonPaneLoaded = 0;
    memset(paneLoaded, 0, sizeof(paneLoaded));
    layerItemCount = 0;
}

/* Moves to a page (clamped to the content) and asks the Java side for its pane. */
static void gotoPage(int page) {
    if (totalPage > 0) {
        if (page < 0) page = 0;
        if (page > totalPage - 1) page = totalPage - 1;
    } else if (page < 0) {
        page = 0;
    }
    currentPage = page;
    if (viewMode == 1 || viewMode == 4) {
        requestWide = page;
    } else if (viewMode == 7 || viewMode == 9) {
        requestSlide = page;
    } else if (viewMode >= 10 && viewMode <= 12) {
        requestIndex = page;
    } else if (page >= 0 && page < MAX_PANES && !paneLoaded[page]) {
        requestSimple = page;
    }
}

static int takeRequest(int *request) {
    int page = *request;
    *request = -1;
    return page;
}

static void markPane(int index) {
    if (index >= 0 && index < MAX_PANES) paneLoaded[index] = 1;
}

#define MGN(name) Java_com_talbeza_android_sh_1jumpstore_common_MGNativeManager_##name
#define MGV(name) Java_com_talbeza_android_sh_1jumpstore_viewer_magazine_MgvGLSurfaceView_##name

/* ---- MGNativeManager ---- */

JNIEXPORT void JNICALL MGN(nativeMGVInitialize)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (initCount++ == 0) resetContent();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL MGN(nativeMGVFinalize)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (initCount > 0 && --initCount == 0) resetContent();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL MGN(nativeSetRawContents)(JNIEnv *env, jclass cls, jboolean val) {
    rawContents = val ? 1 : 0;
    return 0;
}

JNIEXPORT jint JNICALL MGN(nativeGetCurrentPage)(JNIEnv *env, jclass cls) {
    return currentPage;
}

JNIEXPORT void JNICALL MGN(nativeSetCurrentPage)(JNIEnv *env, jclass cls, jint page) {
    pthread_mutex_lock(&lock);
    gotoPage(page);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL MGN(nativeGetViewMode)(JNIEnv *env, jclass cls) {
    return viewMode;
}

JNIEXPORT jint JNICALL MGN(nativeSetViewMode)(JNIEnv *env, jclass cls, jint mode) {
    pthread_mutex_lock(&lock);
    viewMode = mode;
    gotoPage(currentPage);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL MGN(nativeGetEventTargetPage)(JNIEnv *env, jclass cls, jint x) {
    if (!contentSet) return -1;
    /* In a spread the left half shows the following page of a right-to-left book. */
    if (displayMode == 1 && windowWidth > 0 && x < windowWidth / 2 && currentPage + 1 < totalPage) {
        return currentPage + 1;
    }
    return currentPage;
}

JNIEXPORT jint JNICALL MGN(nativeCleanUpAllPane)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    memset(paneLoaded, 0, sizeof(paneLoaded));
    commonPaneLoaded = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jboolean JNICALL MGN(nativeIsLoadingIndexTitlePane)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jint JNICALL MGN(nativeGetWidePaneScale)(JNIEnv *env, jclass cls) { return wideScale; }
JNIEXPORT jint JNICALL MGN(nativeGetWidePaneMinScale)(JNIEnv *env, jclass cls) { return 100; }
JNIEXPORT void JNICALL MGN(nativeSetWidePaneScaling)(JNIEnv *env, jclass cls, jint index) { wideScale = 100; }
JNIEXPORT void JNICALL MGN(nativeStartWidePaneScaling)(JNIEnv *env, jclass cls, jint index) {}
JNIEXPORT void JNICALL MGN(nativeFinishWidePaneScaling)(JNIEnv *env, jclass cls, jint index) {}

JNIEXPORT jint JNICALL MGN(nativeGetRequestIndexView)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int page = takeRequest(&requestIndex);
    pthread_mutex_unlock(&lock);
    return page;
}

JNIEXPORT jint JNICALL MGN(nativeGetRequestSlideView)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int page = takeRequest(&requestSlide);
    pthread_mutex_unlock(&lock);
    return page;
}

JNIEXPORT jint JNICALL MGN(nativeGetSimpleViewWidth)(JNIEnv *env, jclass cls) {
    return windowWidth > 0 ? windowWidth : imageWidth;
}

JNIEXPORT jint JNICALL MGN(nativeGetSimpleViewHeight)(JNIEnv *env, jclass cls) {
    return windowHeight > 0 ? windowHeight : imageHeight;
}

JNIEXPORT jboolean JNICALL MGN(nativeIsDoMotionX)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT void JNICALL MGN(nativeInitGLHatch)(JNIEnv *env, jclass cls, jint count) {}
JNIEXPORT void JNICALL MGN(nativeInitGLStamp)(JNIEnv *env, jclass cls, jint count) {}
JNIEXPORT void JNICALL MGN(nativeSetGLStamp)(JNIEnv *env, jclass cls, jintArray buffer, jint w, jint h, jint alpha) {}
JNIEXPORT void JNICALL MGN(nativeSetGLHatch)(JNIEnv *env, jclass cls, jintArray buffer, jint w, jint h, jint alpha) {}
JNIEXPORT void JNICALL MGN(nativeSetPreference)(JNIEnv *env, jclass cls, jobject preference) {}

JNIEXPORT jboolean JNICALL MGN(nativeIsAvailableLayerOnload)(JNIEnv *env, jclass cls, jint pane) {
    return (pane >= 0 && pane < MAX_PANES && paneLoaded[pane]) ? JNI_TRUE : JNI_FALSE;
}

/* Common panes are wanted until one has been received. */
JNIEXPORT jboolean JNICALL MGN(nativeIsLoadingCommonPane)(JNIEnv *env, jclass cls) {
    return (contentSet && !commonPaneLoaded) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL MGN(nativeLayerViewClearLayerItems)(JNIEnv *env, jclass cls) { layerItemCount = 0; }
JNIEXPORT void JNICALL MGN(nativeLayerViewFinishShowIcon)(JNIEnv *env, jclass cls) {}

JNIEXPORT jboolean JNICALL MGN(nativeLayerViewSetLayerItems)(JNIEnv *env, jclass cls, jobjectArray objs, jint page) {
    layerItemCount = objs != NULL ? (*env)->GetArrayLength(env, objs) : 0;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL MGN(nativeLayerViewWakeUp)(JNIEnv *env, jclass cls) { return 0; }

/* Encrypted panes: nothing is decrypted here, so each one is refused. */
JNIEXPORT jint JNICALL MGN(nativeSetCommonPaneEncrypted)(JNIEnv *env, jclass cls, jbyteArray data, jint index) { return -1; }
JNIEXPORT jint JNICALL MGN(nativeSetSimplePaneEncrypted)(JNIEnv *env, jclass cls, jbyteArray data, jint index) { return -1; }
JNIEXPORT jint JNICALL MGN(nativeSetWidePaneEncrypted)(JNIEnv *env, jclass cls, jbyteArray data, jint index) { return -1; }
JNIEXPORT jint JNICALL MGN(nativeSetSlidePaneEncrypted)(JNIEnv *env, jclass cls, jbyteArray data, jint index) { return -1; }
JNIEXPORT jint JNICALL MGN(nativeSetIndexPaneEncrypted)(JNIEnv *env, jclass cls, jbyteArray data, jint index) { return -1; }
JNIEXPORT jint JNICALL MGN(nativeSetIndexTitlePaneEncrypted)(JNIEnv *env, jclass cls, jbyteArray data, jint index) { return -1; }
JNIEXPORT void JNICALL MGN(nativeWaitPaneEncryptedFinished)(JNIEnv *env, jclass cls) {}

/* Plain panes are taken when plain content is open. */
JNIEXPORT jint JNICALL MGN(nativeSetWidePane)(JNIEnv *env, jclass cls, jbyteArray data, jint index) {
    if (!contentSet || data == NULL) return -1;
    pthread_mutex_lock(&lock);
    markPane(index);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL MGN(nativeSetCommonPane)(JNIEnv *env, jclass cls, jbyteArray data, jint index) {
    if (!contentSet || data == NULL) return -1;
    pthread_mutex_lock(&lock);
    commonPaneLoaded = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL MGN(nativeNotifyUpdateWidePane)(JNIEnv *env, jclass cls, jint index) { return 0; }

/* Decryption is never done: every call answers that it failed. */
JNIEXPORT jbyteArray JNICALL MGN(nativeDecryptContentData___3B)(JNIEnv *env, jclass cls, jbyteArray in) { return NULL; }
JNIEXPORT jbyteArray JNICALL MGN(nativeDecryptContentData___3B_3B_3B)(JNIEnv *env, jclass cls, jbyteArray key, jbyteArray iv, jbyteArray content) { return NULL; }
JNIEXPORT jboolean JNICALL MGN(nativeDecryptContentData___3B_3BLjava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jclass cls, jbyteArray in, jbyteArray out, jstring alias, jstring passwd) { return JNI_FALSE; }
JNIEXPORT jbyteArray JNICALL MGN(nativeDecryptAESContentData)(JNIEnv *env, jclass cls, jbyteArray key, jbyteArray iv, jbyteArray content) { return NULL; }
JNIEXPORT jboolean JNICALL MGN(nativeDecryptContentDataWithKeys)(JNIEnv *env, jclass cls, jbyteArray license, jbyteArray key, jstring inPath, jstring outPath) { return JNI_FALSE; }

/*
 * Page turns by tap or key: the pages of this store's books turn to the left, so scrolling left
 * shows the next page and right the previous one (two pages at a time in a spread).
 */
static void scrollBy(int pages) {
    if (!contentSet) return;
    pthread_mutex_lock(&lock);
    gotoPage(currentPage + (displayMode == 1 ? 2 * pages : pages));
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL MGN(nativeSimpleViewScrollLeft)(JNIEnv *env, jclass cls) { scrollBy(1); }
JNIEXPORT void JNICALL MGN(nativeSimpleViewScrollRight)(JNIEnv *env, jclass cls) { scrollBy(-1); }

/* Coordinates: the stand-in draws the page at window scale, so they map one to one. */
JNIEXPORT jint JNICALL MGN(nativeTransformXCoordinateDisplay2Native)(JNIEnv *env, jclass cls, jint v) { return v; }
JNIEXPORT jint JNICALL MGN(nativeTransformXCoordinateNative2Display)(JNIEnv *env, jclass cls, jint v) { return v; }
JNIEXPORT jint JNICALL MGN(nativeTransformYCoordinateDisplay2Native)(JNIEnv *env, jclass cls, jint v) { return v; }
JNIEXPORT jint JNICALL MGN(nativeTransformYCoordinateNative2Display)(JNIEnv *env, jclass cls, jint v) { return v; }
JNIEXPORT jint JNICALL MGN(nativeTransformWHCoordinateNative2Display)(JNIEnv *env, jclass cls, jint v) { return v; }

JNIEXPORT void JNICALL MGN(nativeReceiveRequestIndexView)(JNIEnv *env, jclass cls, jint index) {}
JNIEXPORT void JNICALL MGN(nativeReceiveRequestSlideView)(JNIEnv *env, jclass cls, jint index) {}

/* The Java side took the request: a missing file (failed) leaves the pane unloaded. */
JNIEXPORT void JNICALL MGN(nativeReceiveRequestSimpleView)(JNIEnv *env, jclass cls, jint index, jboolean common, jboolean failed) {
    pthread_mutex_lock(&lock);
    if (common && failed) commonPaneLoaded = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL MGN(nativeReceiveRequestWideView)(JNIEnv *env, jclass cls, jint index, jboolean animation) {}
JNIEXPORT void JNICALL MGN(nativeNotifyLowMemory)(JNIEnv *env, jclass cls, jint avail, jint threshold) {}

/* Key events turn no page here; the Java side turns pages with flings. */
JNIEXPORT void JNICALL MGN(nativeSetKeyEvent)(JNIEnv *env, jclass cls, jint action, jint key) {}

JNIEXPORT jboolean JNICALL MGN(nativeSetSlideContent)(JNIEnv *env, jclass cls, jint index, jint w, jint h,
        jboolean rtl, jint scrollType, jint palm, jint orientation, jint posMode) {
    return contentSet ? JNI_TRUE : JNI_FALSE;
}

/* ---- MGContentsManager ---- */

/* The licence call refuses: no licence file is decrypted here, so no content counts as licensed. */
JNIEXPORT jbyteArray JNICALL Java_com_talbeza_android_sh_1jumpstore_common_MGContentsManager_nativeDecryptLicense(
        JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key) {
    return NULL;
}

/* ---- MgvGLSurfaceView ---- */

JNIEXPORT void JNICALL MGV(nativeWindowInitialize)(JNIEnv *env, jobject self, jint width, jint height) {
    pthread_mutex_lock(&lock);
    windowWidth = width;
    windowHeight = height;
    displayMode = width > height ? 1 : 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL MGV(nativeWindowFinalize)(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL MGV(nativeGLInitialize)(JNIEnv *env, jobject self, jint width, jint height) {
    MGV(nativeWindowInitialize)(env, self, width, height);
}

JNIEXPORT void JNICALL MGV(nativeGLResize)(JNIEnv *env, jobject self, jint width, jint height) {
    MGV(nativeWindowInitialize)(env, self, width, height);
}

JNIEXPORT jint JNICALL MGV(nativeGetDisplayMode)(JNIEnv *env, jobject self) {
    return displayMode;
}

JNIEXPORT jint JNICALL MGV(nativeGetRequestSimpleView)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int page = takeRequest(&requestSimple);
    pthread_mutex_unlock(&lock);
    return page;
}

JNIEXPORT jint JNICALL MGV(nativeGetRequestWideView)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int page = takeRequest(&requestWide);
    pthread_mutex_unlock(&lock);
    return page;
}

/* One frame: answers the wait before the next one (0 while a pane request is open). */
JNIEXPORT jint JNICALL MGV(nativeLoop)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int busy = requestSimple != -1 || requestWide != -1 || requestSlide != -1 || requestIndex != -1;
    pthread_mutex_unlock(&lock);
    return busy ? 0 : INT_MAX;
}

static jboolean setContent(JNIEnv *env, jint pages, jint spread, jint cover, jint w, jint h, jbyteArray bookKey) {
    /* Licence step: a content key means protected content, which cannot be opened here. */
    if (!rawContents && bookKey != NULL && (*env)->GetArrayLength(env, bookKey) > 0) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&lock);
    resetContent();
    totalPage = pages;
    spreadIndex = spread;
    coverType = cover;
    imageWidth = w;
    imageHeight = h;
    contentSet = 1;
    gotoPage(0);
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL MGV(nativeSetContent__IIIIIII_3B_3B)(JNIEnv *env, jobject self, jint pages, jint spread,
        jint cover, jint w, jint h, jint lw, jint lh, jbyteArray bookKey, jbyteArray deviceKey) {
    return setContent(env, pages, spread, cover, w, h, bookKey);
}

JNIEXPORT jboolean JNICALL MGV(nativeSetContent___3IIIIIIII_3B_3B)(JNIEnv *env, jobject self, jintArray filePages,
        jint pages, jint spread, jint cover, jint w, jint h, jint lw, jint lh, jbyteArray bookKey, jbyteArray deviceKey) {
    return setContent(env, pages, spread, cover, w, h, bookKey);
}

/*
 * Mouse events: 4 is a fling to the page given in x; 2/3 (move/up) and 7/8 (taps) do not turn
 * pages by themselves, the Java side turns them with a fling.
 */
JNIEXPORT void JNICALL MGV(nativeSetMouseEvent)(JNIEnv *env, jobject self, jint action, jint x, jint y) {
    if (action != 4 || !contentSet) return;
    pthread_mutex_lock(&lock);
    gotoPage(x);
    pthread_mutex_unlock(&lock);
}

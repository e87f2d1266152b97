/*
 * Stand-in for the native side of the mars EPUB renderer (libmars: the Chromium-based engine
 * behind jp.welvimex.android.mars.core.ViewerCore). It answers the JNI calls the Java side makes
 * so that the viewer starts and runs: contexts, compositors and arrays are opaque handles, and
 * commands are accepted. It lays out and draws nothing; the one message it sends back is the
 * load-finished message once a container is opened.
 */
#include <jni.h>
#include <string.h>

static jbyteArray new_handle(JNIEnv *env, int size) {
    jbyteArray handle = (*env)->NewByteArray(env, size);
    return handle;
}

#define VC(name) Java_jp_welvimex_android_mars_core_ViewerCore_##name

/* ---- process ---- */

JNIEXPORT jint JNICALL Java_jp_welvimex_chromium_content_app_ContentMain_nativeStart(
        JNIEnv *env, jclass clazz, jboolean startServiceManagerOnly) {
    return 0;
}

JNIEXPORT void JNICALL Java_jp_welvimex_android_mars_core_Mars_nativeInit(JNIEnv *env, jclass clazz) {
}

JNIEXPORT void JNICALL Java_jp_welvimex_android_mars_core_Mars_nativeRegisterCustomFont(
        JNIEnv *env, jclass clazz, jstring path, jboolean scrambled) {
}

JNIEXPORT void JNICALL Java_jp_welvimex_android_mars_core_Mars_nativeSetExternalTypefaceProvider(
        JNIEnv *env, jclass clazz) {
}

/* ---- contexts and objects: opaque handles ---- */

JNIEXPORT jbyteArray JNICALL VC(nativeCreateContext)(JNIEnv *env, jobject self, jfloat density) {
    return new_handle(env, 16);
}

JNIEXPORT void JNICALL VC(nativeDestroyContext)(JNIEnv *env, jobject self, jbyteArray context) {
}

JNIEXPORT jbyteArray JNICALL VC(nativeCreateCompositor)(JNIEnv *env, jobject self,
        jbyteArray context, jboolean direct) {
    return new_handle(env, 16);
}

JNIEXPORT void JNICALL VC(nativeDestroyCompositor)(JNIEnv *env, jobject self, jbyteArray compositor) {
}

JNIEXPORT jbyteArray JNICALL VC(nativeCreateIndexArray)(JNIEnv *env, jobject self,
        jbyteArray context, jint length) {
    return new_handle(env, 16);
}

JNIEXPORT jbyteArray JNICALL VC(nativeCreateVertexArray)(JNIEnv *env, jobject self,
        jbyteArray context, jint length) {
    return new_handle(env, 16);
}

JNIEXPORT void JNICALL VC(nativeDestroyIndexArray)(JNIEnv *env, jobject self, jbyteArray array) {
}

JNIEXPORT void JNICALL VC(nativeDestroyVertexArray)(JNIEnv *env, jobject self, jbyteArray array) {
}

JNIEXPORT void JNICALL VC(nativeBindIndexArray)(JNIEnv *env, jobject self, jbyteArray context,
        jbyteArray array) {
}

JNIEXPORT void JNICALL VC(nativeBindVertexArray)(JNIEnv *env, jobject self, jbyteArray context,
        jbyteArray array) {
}

JNIEXPORT void JNICALL VC(nativeUpdateIndexArray)(JNIEnv *env, jobject self, jbyteArray context,
        jbyteArray array, jobject data) {
}

JNIEXPORT void JNICALL VC(nativeUpdateVertexArray)(JNIEnv *env, jobject self, jbyteArray context,
        jbyteArray array, jobject data) {
}

/* ---- display and compositing ---- */

JNIEXPORT void JNICALL VC(nativeAttachDisplay)(JNIEnv *env, jobject self, jbyteArray context,
        jobject surface) {
}

JNIEXPORT void JNICALL VC(nativeDetachDisplay)(JNIEnv *env, jobject self, jbyteArray context) {
}

JNIEXPORT void JNICALL VC(nativeResizeDisplay)(JNIEnv *env, jobject self, jbyteArray context,
        jint width, jint height) {
}

JNIEXPORT void JNICALL VC(nativeAttachSpreadToCompositor)(JNIEnv *env, jobject self,
        jbyteArray context, jbyteArray compositor, jint index) {
}

JNIEXPORT void JNICALL VC(nativeDetachSpreadFromCompositor)(JNIEnv *env, jobject self,
        jbyteArray context, jint index) {
}

JNIEXPORT void JNICALL VC(nativeBindCompositorAsTexture)(JNIEnv *env, jobject self,
        jbyteArray context, jbyteArray compositor) {
}

JNIEXPORT void JNICALL VC(nativeSetCompositorListener)(JNIEnv *env, jobject self,
        jbyteArray context, jbyteArray compositor, jobject listener) {
}

/* The renderer has no laid-out spread: size 0 x 0. */
JNIEXPORT jlong JNICALL VC(nativeGetSizeByScaling)(JNIEnv *env, jobject self, jbyteArray context,
        jint index, jfloat scale) {
    return 0;
}

/* ---- content and commands ---- */

JNIEXPORT void JNICALL VC(nativeLoadBytecode)(JNIEnv *env, jobject self, jbyteArray context,
        jbyteArray bytecode, jint offset, jint length) {
}

JNIEXPORT void JNICALL VC(nativeOpenContainerViaApi)(JNIEnv *env, jobject self,
        jbyteArray context, jobject provider, jint mode, jint initialPage, jint width,
        jint height, jint displayableLimitPage, jint fallbackPage) {
    /* One batch: load finished (opcode 21) with the page progression the viewer was opened with
     * (true for left to right), then the end of the batch (opcode 0). */
    jclass cls = (*env)->GetObjectClass(env, self);
    jboolean rtl = (*env)->CallBooleanMethod(env, self,
            (*env)->GetMethodID(env, cls, "isRightToLeft", "()Z"));
    jbyte batch[] = { 21, rtl ? 0 : 1, 0 };
    jbyteArray message = (*env)->NewByteArray(env, sizeof batch);
    (*env)->SetByteArrayRegion(env, message, 0, sizeof batch, batch);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "onHandleMessages", "([B)V"),
            message);
}

JNIEXPORT void JNICALL VC(nativeSetChromiumParams)(JNIEnv *env, jobject self, jobject params) {
}

JNIEXPORT void JNICALL VC(nativeSetNavErrorHandler)(JNIEnv *env, jobject self, jbyteArray context,
        jobject handler) {
}

JNIEXPORT void JNICALL VC(nativeSetOpfErrorHandler)(JNIEnv *env, jobject self, jbyteArray context,
        jobject handler) {
}

JNIEXPORT void JNICALL VC(nativeSetPageCountsCacheProvider)(JNIEnv *env, jobject self,
        jbyteArray context, jobject provider) {
}

JNIEXPORT void JNICALL VC(nativeSetViewerClient)(JNIEnv *env, jobject self, jbyteArray context,
        jobject client) {
}

JNIEXPORT void JNICALL VC(nativeCapturePage)(JNIEnv *env, jobject self, jbyteArray context,
        jint page, jint width, jint height, jobject receiver) {
}

JNIEXPORT void JNICALL VC(nativeShowLeftItem)(JNIEnv *env, jobject self, jbyteArray context,
        jint listenerId) {
}

JNIEXPORT void JNICALL VC(nativeShowRightItem)(JNIEnv *env, jobject self, jbyteArray context,
        jint listenerId) {
}

JNIEXPORT void JNICALL VC(nativeShowPage)(JNIEnv *env, jobject self, jbyteArray context,
        jint listenerId, jint page) {
}

JNIEXPORT void JNICALL VC(nativeShowPageInCurrentItem)(JNIEnv *env, jobject self,
        jbyteArray context, jint listenerId, jint item, jint page) {
}

/*
 * Stand-in for the native side of the mars EPUB renderer (libmars: the Chromium-based engine
 * behind jp.welvimex.android.mars.core.ViewerCore). It answers the JNI calls the Java side makes
 * so that the viewer starts and runs: contexts, compositors and arrays are opaque handles. It lays
 * out and draws nothing. What it keeps is the state the Java side reads back: when a container is
 * opened it reads the spine of the book it is given (one page per spine item), reports the load
 * as finished and then a state snapshot (stage IDLE, page count, current page), and it moves the
 * current page on the page commands it receives (show page, next/previous item, jump to an item
 * or to the href of one), answering each jump listener. A laid-out spread is the display's size.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jbyteArray new_handle(JNIEnv *env, int size) {
    jbyteArray handle = (*env)->NewByteArray(env, size);
    return handle;
}

/* The state of a book, kept in its context handle: the page count (one page per spine item), the
 * current page, the processing stage (an ordinal of ViewerProcessingStage), the display size and
 * the spine items' paths. */
typedef struct {
    jint page_count;
    jint current_page;
    jint stage;
    jint width; /* the display's size, as the viewer last gave it */
    jint height;
    char **spine_paths; /* the path of each spine item in the container, page_count of them */
} State;

enum { STAGE_LOADING = 1, STAGE_IDLE = 5 };

static void get_state(JNIEnv *env, jbyteArray context, State *state) {
    (*env)->GetByteArrayRegion(env, context, 0, sizeof *state, (jbyte *) state);
}

static void put_state(JNIEnv *env, jbyteArray context, const State *state) {
    (*env)->SetByteArrayRegion(env, context, 0, sizeof *state, (const jbyte *) state);
}

/* One state snapshot through ViewerCore.onUpdateStates: one page a spread, shown alone. */
static void send_states(JNIEnv *env, jobject self, jbyteArray context) {
    State st;
    get_state(env, context, &st);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID update = (*env)->GetMethodID(env, cls, "onUpdateStates",
            "(BIIIIIIIIIIIIIIIIFFFIIIFFFIIIFFFIII)V");
    jint page = st.current_page;
    (*env)->CallVoidMethod(env, self, update, (jbyte) st.stage, 0, 0, 0, st.page_count, page,
            1, page, page, 0, 0, page, page, 1, page, 0, 0,
            1.0f, 0.0f, 0.0f, 0, 0, 0, 1.0f, 0.0f, 0.0f, 0, 0, 0, 1.0f, 0.0f, 0.0f, 0, 0, 0);
}

/* A batch of messages through ViewerCore.onHandleMessages. */
static void send_messages(JNIEnv *env, jobject self, const jbyte *batch, jsize length) {
    jbyteArray message = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, message, 0, length, batch);
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "onHandleMessages", "([B)V"),
            message);
}

static void put_int(jbyte *out, jint value) {
    out[0] = (jbyte) (value >> 24);
    out[1] = (jbyte) (value >> 16);
    out[2] = (jbyte) (value >> 8);
    out[3] = (jbyte) value;
}

/* Message 4: the jump of listener id has finished, moved or not. */
static void send_jump_finished(JNIEnv *env, jobject self, jint id, jboolean moved) {
    jbyte batch[7] = { 4 };
    put_int(batch + 1, id);
    batch[5] = moved ? 1 : 0;
    batch[6] = 0;
    send_messages(env, self, batch, sizeof batch);
}

/* Message 6: the page of the navigation point of id (-1 when it is not known). */
static void send_navigation_point(JNIEnv *env, jobject self, jint id, jint page) {
    jbyte batch[10] = { 6 };
    put_int(batch + 1, id);
    put_int(batch + 5, page);
    batch[9] = 0;
    send_messages(env, self, batch, sizeof batch);
}

/* Moves to page when the book has it; sends the new state. */
static jboolean move_to(JNIEnv *env, jobject self, jbyteArray context, jint page) {
    State st;
    get_state(env, context, &st);
    if (page < 0 || page >= st.page_count) {
        return JNI_FALSE;
    }
    st.current_page = page;
    put_state(env, context, &st);
    send_states(env, self, context);
    return JNI_TRUE;
}

/* The whole file at path of the provider, NUL-terminated; NULL when it has none. */
static char *read_file(JNIEnv *env, jobject provider, const char *path) {
    jclass cls = (*env)->GetObjectClass(env, provider);
    jmethodID open = (*env)->GetMethodID(env, cls, "getInputStream",
            "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = (*env)->CallObjectMethod(env, provider, open, (*env)->NewStringUTF(env, path));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    if (in == NULL) {
        return NULL;
    }
    jclass in_cls = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, in_cls, "read", "([B)I");
    jbyteArray chunk = (*env)->NewByteArray(env, 4096);
    size_t size = 0;
    char *data = malloc(1);
    while (1) {
        jint n = (*env)->CallIntMethod(env, in, read, chunk);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            break;
        }
        if (n < 0) {
            break;
        }
        data = realloc(data, size + n + 1);
        (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *) data + size);
        size += n;
    }
    data[size] = 0;
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, in_cls, "close", "()V"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    return data;
}

/* The value of attribute name in the tag from tag to tag_end, or NULL. */
static char *tag_attr(const char *tag, const char *tag_end, const char *name) {
    size_t n = strlen(name);
    for (const char *p = strstr(tag, name); p != NULL && p < tag_end; p = strstr(p + 1, name)) {
        if ((p[-1] == ' ' || p[-1] == '\t' || p[-1] == '\n' || p[-1] == '\r') && p[n] == '=' && (p[n + 1] == '"' || p[n + 1] == '\'')) {
            const char *start = p + n + 2;
            const char *end = strchr(start, p[n + 1]);
            if (end == NULL || end > tag_end) {
                return NULL;
            }
            char *value = malloc(end - start + 1);
            memcpy(value, start, end - start);
            value[end - start] = 0;
            return value;
        }
    }
    return NULL;
}

/* The next start tag named name (with or without a namespace prefix) from p, or NULL. */
static const char *next_tag(const char *p, const char *name) {
    size_t n = strlen(name);
    for (p = strstr(p, name); p != NULL; p = strstr(p + 1, name)) {
        const char *q = p;
        if (q[-1] == ':') {
            while (q > p - 32 && q[-1] != '<' && q[-1] != '/' && q[-1] != ' ') {
                q--;
            }
        }
        if (q[-1] == '<' && (p[n] == ' ' || p[n] == '\t' || p[n] == '\n' || p[n] == '\r' || p[n] == '/' || p[n] == '>')) {
            return p;
        }
    }
    return NULL;
}

/*
 * The spine of the EPUB: the path in the container of each itemref of the package document that
 * META-INF/container.xml names, found through the manifest item its idref names. Returns the
 * number of items.
 */
static jint read_spine(JNIEnv *env, jobject provider, char ***paths) {
    *paths = NULL;
    char *container = read_file(env, provider, "META-INF/container.xml");
    if (container == NULL) {
        return 0;
    }
    jint count = 0;
    const char *rootfile = next_tag(container, "rootfile");
    char *opf_path = rootfile != NULL ? tag_attr(rootfile, strchr(rootfile, '>'), "full-path") : NULL;
    free(container);
    char *opf = opf_path != NULL ? read_file(env, provider, opf_path) : NULL;
    if (opf != NULL) {
        const char *slash = strrchr(opf_path, '/');
        size_t dir = slash != NULL ? (size_t) (slash - opf_path + 1) : 0;
        for (const char *ref = next_tag(opf, "itemref"); ref != NULL; ref = next_tag(ref + 1, "itemref")) {
            char *idref = tag_attr(ref, strchr(ref, '>'), "idref");
            char *href = NULL;
            for (const char *item = next_tag(opf, "item"); idref != NULL && item != NULL && href == NULL;
                    item = next_tag(item + 1, "item")) {
                const char *item_end = strchr(item, '>');
                char *id = tag_attr(item, item_end, "id");
                if (id != NULL && strcmp(id, idref) == 0) {
                    href = tag_attr(item, item_end, "href");
                }
                free(id);
            }
            *paths = realloc(*paths, (count + 1) * sizeof **paths);
            char *path = malloc(dir + (href != NULL ? strlen(href) : 0) + 1);
            memcpy(path, opf_path, dir);
            strcpy(path + dir, href != NULL ? href : "");
            (*paths)[count++] = path;
            free(href);
            free(idref);
        }
        free(opf);
    }
    free(opf_path);
    return count;
}

static void free_spine(State *state) {
    for (jint i = 0; state->spine_paths != NULL && i < state->page_count; i++) {
        free(state->spine_paths[i]);
    }
    free(state->spine_paths);
    state->spine_paths = NULL;
}

/* The spine item of an href (its fragment left aside), or -1. */
static jint spine_item_of(const State *state, const char *href, jint length) {
    const char *hash = memchr(href, '#', length);
    size_t n = hash != NULL ? (size_t) (hash - href) : (size_t) length;
    for (jint i = 0; i < state->page_count; i++) {
        if (strlen(state->spine_paths[i]) == n && memcmp(state->spine_paths[i], href, n) == 0) {
            return i;
        }
    }
    return -1;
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
    return new_handle(env, sizeof(State));
}

JNIEXPORT void JNICALL VC(nativeDestroyContext)(JNIEnv *env, jobject self, jbyteArray context) {
    State st;
    get_state(env, context, &st);
    free_spine(&st);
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
    State st;
    get_state(env, context, &st);
    st.width = width;
    st.height = height;
    put_state(env, context, &st);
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

/* A spread fills the display: its size at scale is the display's (width in the low 32 bits,
 * height in the high ones); 0 x 0 while no book is laid out. */
JNIEXPORT jlong JNICALL VC(nativeGetSizeByScaling)(JNIEnv *env, jobject self, jbyteArray context,
        jint index, jfloat scale) {
    State st;
    get_state(env, context, &st);
    if (st.stage != STAGE_IDLE) {
        return 0;
    }
    jint width = (jint) (st.width * scale);
    jint height = (jint) (st.height * scale);
    return ((jlong) height << 32) | ((jlong) width & 0xffffffffLL);
}

/* ---- content and commands ---- */

/* Reading the command stream (big-endian, as ViewerCore writes it). */
typedef struct {
    const unsigned char *p;
    const unsigned char *end;
} Reader;

static int skip(Reader *r, long n) {
    if (n < 0 || r->end - r->p < n) {
        r->p = r->end;
        return 0;
    }
    r->p += n;
    return 1;
}

static jint read_int(Reader *r) {
    if (r->end - r->p < 4) {
        r->p = r->end;
        return 0;
    }
    jint v = (jint) ((unsigned) r->p[0] << 24 | (unsigned) r->p[1] << 16 | (unsigned) r->p[2] << 8 | r->p[3]);
    r->p += 4;
    return v;
}

static int read_byte(Reader *r) {
    if (r->p >= r->end) {
        return -1;
    }
    return *r->p++;
}

static void skip_string(Reader *r) {
    skip(r, read_int(r));
}

/* Reads an href and gives its spine item, or -1. */
static jint read_href(JNIEnv *env, jbyteArray context, Reader *r) {
    jint length = read_int(r);
    const char *href = (const char *) r->p;
    if (!skip(r, length)) {
        return -1;
    }
    State st;
    get_state(env, context, &st);
    return spine_item_of(&st, href, length);
}

/*
 * Runs one batch of commands. The page commands move the current page: 25 (jump: 0 to an item,
 * 1 to an href, 4 to a page of an item) and 26 (show, with a listener: 1 an href, 4 a page of an
 * item); a jump the stand-in cannot place (a CFI, anchor or position) is answered as not moved,
 * and 27 (resolve) answers the page of an item. Every other command is read past and has no effect.
 */
JNIEXPORT void JNICALL VC(nativeLoadBytecode)(JNIEnv *env, jobject self, jbyteArray context,
        jbyteArray bytecode, jint offset, jint length) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, bytecode, NULL);
    unsigned char *copy = malloc(length > 0 ? length : 1);
    memcpy(copy, bytes + offset, length);
    (*env)->ReleaseByteArrayElements(env, bytecode, bytes, JNI_ABORT);
    Reader r = { copy, copy + length };
    int op;
    while ((op = read_byte(&r)) >= 0) {
        int sub;
        jint id, item, count;
        switch (op) {
        case 2: case 3: case 6: case 7: case 19: case 21: case 22: case 30: case 31: case 32:
        case 37: case 52: case 62:
            break;
        case 1: case 33: case 34: case 44: case 54: case 63:
            skip(&r, 5);
            break;
        case 4:
            skip(&r, 9);
            break;
        case 5:
            skip(&r, 64);
            break;
        case 8: case 9: case 10: case 11: case 12: case 13:
            read_int(&r);
            count = read_int(&r);
            skip(&r, 16L * count);
            break;
        case 14: case 15: case 36: case 45:
            skip(&r, 16);
            break;
        case 18:
            skip(&r, 17);
            break;
        case 23: case 38:
            skip(&r, 1);
            if (op == 23) {
                skip_string(&r);
            }
            break;
        case 25:
            sub = read_byte(&r);
            if (sub == 0) {
                item = read_int(&r);
                skip_string(&r);
                move_to(env, self, context, item);
            } else if (sub == 4) {
                item = read_int(&r);
                read_int(&r);
                move_to(env, self, context, item);
            } else if (sub == 1) {
                move_to(env, self, context, read_href(env, context, &r));
            } else if (sub == 5) {
                skip_string(&r);
                skip(&r, 4);
            } else {
                skip_string(&r);
            }
            skip(&r, 1);
            break;
        case 26:
            sub = read_byte(&r);
            id = read_int(&r);
            if (sub == 4) {
                item = read_int(&r);
                read_int(&r);
                send_jump_finished(env, self, id, move_to(env, self, context, item));
            } else if (sub == 1) {
                send_jump_finished(env, self, id, move_to(env, self, context, read_href(env, context, &r)));
            } else {
                skip_string(&r);
                if (sub == 5) {
                    skip(&r, 4);
                }
                send_jump_finished(env, self, id, JNI_FALSE);
            }
            break;
        case 27:
            sub = read_byte(&r);
            id = read_int(&r);
            if (sub == 0 || sub == 4) {
                item = read_int(&r);
                if (sub == 0) {
                    skip_string(&r);
                } else {
                    read_int(&r);
                }
                State st;
                get_state(env, context, &st);
                send_navigation_point(env, self, id, item >= 0 && item < st.page_count ? item : -1);
            } else {
                skip_string(&r);
                send_navigation_point(env, self, id, -1);
            }
            break;
        case 28:
            skip(&r, 4);
            break;
        case 29:
            skip(&r, 2);
            skip_string(&r);
            break;
        case 35:
            skip(&r, 8);
            break;
        case 40: case 61:
            skip(&r, 4);
            skip_string(&r);
            break;
        case 41:
            skip_string(&r);
            skip_string(&r);
            skip(&r, 5);
            break;
        case 42: case 56: case 57: case 60:
            skip_string(&r);
            break;
        case 46: case 47: case 48: case 49: case 50: case 51: case 53:
            skip(&r, 4);
            break;
        case 55:
            count = read_int(&r);
            for (jint i = 0; i < count && r.p < r.end; i++) {
                skip_string(&r);
                skip_string(&r);
                skip(&r, 5);
            }
            break;
        case 58:
            skip(&r, 5);
            skip_string(&r);
            skip(&r, 9);
            skip_string(&r);
            skip(&r, 4);
            break;
        case 59:
            skip(&r, 2);
            break;
        default:
            /* A command this stand-in does not know: the rest of the batch cannot be read. */
            r.p = r.end;
            break;
        }
    }
    free(copy);
}

JNIEXPORT void JNICALL VC(nativeOpenContainerViaApi)(JNIEnv *env, jobject self,
        jbyteArray context, jobject provider, jint mode, jint initialPage, jint width,
        jint height, jint displayableLimitPage, jint fallbackPage) {
    /* The book is counted first, so that the commands sent while the load is handled find its
     * pages; then one batch: load finished (opcode 21) with the page progression the viewer was
     * opened with (true for left to right), then the end of the batch (opcode 0); then the
     * snapshot of the laid-out book. */
    State st;
    get_state(env, context, &st);
    free_spine(&st);
    st.page_count = read_spine(env, provider, &st.spine_paths);
    st.stage = STAGE_LOADING;
    st.width = width;
    st.height = height;
    st.current_page = st.page_count == 0 ? -1 : (initialPage < st.page_count ? initialPage : st.page_count - 1);
    put_state(env, context, &st);
    jclass cls = (*env)->GetObjectClass(env, self);
    jboolean rtl = (*env)->CallBooleanMethod(env, self,
            (*env)->GetMethodID(env, cls, "isRightToLeft", "()Z"));
    jbyte batch[] = { 21, rtl ? 0 : 1, 0 };
    send_messages(env, self, batch, sizeof batch);
    /* A book without a spine item has nothing to lay out. */
    get_state(env, context, &st);
    if (st.page_count > 0) {
        st.stage = STAGE_IDLE;
        put_state(env, context, &st);
        send_states(env, self, context);
    }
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
    /* Left is the next item in a right-to-left book, the previous one otherwise. */
    State st;
    get_state(env, context, &st);
    jclass cls = (*env)->GetObjectClass(env, self);
    jboolean rtl = (*env)->CallBooleanMethod(env, self,
            (*env)->GetMethodID(env, cls, "isRightToLeft", "()Z"));
    send_jump_finished(env, self, listenerId,
            move_to(env, self, context, st.current_page + (rtl ? 1 : -1)));
}

JNIEXPORT void JNICALL VC(nativeShowRightItem)(JNIEnv *env, jobject self, jbyteArray context,
        jint listenerId) {
    State st;
    get_state(env, context, &st);
    jclass cls = (*env)->GetObjectClass(env, self);
    jboolean rtl = (*env)->CallBooleanMethod(env, self,
            (*env)->GetMethodID(env, cls, "isRightToLeft", "()Z"));
    send_jump_finished(env, self, listenerId,
            move_to(env, self, context, st.current_page + (rtl ? -1 : 1)));
}

JNIEXPORT void JNICALL VC(nativeShowPage)(JNIEnv *env, jobject self, jbyteArray context,
        jint listenerId, jint page) {
    send_jump_finished(env, self, listenerId, move_to(env, self, context, page));
}

JNIEXPORT void JNICALL VC(nativeShowPageInCurrentItem)(JNIEnv *env, jobject self,
        jbyteArray context, jint listenerId, jint item, jint page) {
    /* An item holds one page: only its first page is there. */
    State st;
    get_state(env, context, &st);
    send_jump_finished(env, self, listenerId,
            page == 0 ? move_to(env, self, context, st.current_page) : JNI_FALSE);
}

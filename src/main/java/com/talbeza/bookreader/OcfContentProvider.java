/*
 * Serves entries of registered EPUB containers to other components through content URIs made of a
 * fixed prefix, a numeric id, a slash and the entry path. Callers register a container to get a
 * UriConverter, and its base URI becomes the key in a shared static map. openAssetFile cuts each
 * incoming URI back to that base, looks up the container and opens the entry. Entries whose
 * extension is in the media set are copied into cached temp files under the app data directory;
 * other entries are streamed through a pipe filled by a background thread, or through a MemoryFile
 * when createPipe is missing at runtime. Unregistering drops the map entry and deletes that
 * container's cached temp files.
 */
package com.talbeza.bookreader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;

import com.talbeza.bookreader.container.AbstractReflowableEpubContainer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import jp.welvimex.android.mars.core.util.MarsLog;

/** ReflowableEpubContainerの内容を提供するContentProviderの実装。 */
public class OcfContentProvider extends ContentProvider {
    /** メディアの一時ファイルを保存するディレクトリ名 */
    public static final String MEDIA_TEMPORARY_DIRECTORY = "epub_media_temp";
    /** 一時保存したコンテンツのファイル名の接頭辞 */
    public static final String MEDIA_TEMPORARY_FILE_PREFIX = "epub";
    /** 確保しておく容量 */
    public static final long MINIMUM_DISK_SPACE = 1024 * 1024 * 10;

    public static final String BASEURL_PREFIX_IDENTIFIER = ".ocfcontentprovider";
    /**
     * Maps each registered base URI (prefix, id, trailing slash) to its container, and access is
     * guarded by synchronizing on the map itself. Keys are held weakly, and registration stores
     * the UriConverter's own mBaseUriString object. The entry can therefore vanish once that
     * converter and string are no longer strongly reachable, even without unregistering.
     */
    public static final Map<String, AbstractReflowableEpubContainer> CONTAINER_MAP =
            new WeakHashMap<String, AbstractReflowableEpubContainer>();
    /** ローカルの一時ファイル経由で提供するメディアの拡張子リスト（全て小文字） */
    public static final Set<String> MEDIA_EXTENSIONS = new HashSet<String>();

    static {
        // 方針として、ここに追加するときは拡張子を全て小文字にすること
        MEDIA_EXTENSIONS.add("m4v");    // MPEG4
        MEDIA_EXTENSIONS.add("3gp");    // MPEG4
        MEDIA_EXTENSIONS.add("mp4");    // MPEG4
        MEDIA_EXTENSIONS.add("m4a");    // MPEG4
        MEDIA_EXTENSIONS.add("aac");    // MPEG2
        MEDIA_EXTENSIONS.add("ts");     // MPEG2
        MEDIA_EXTENSIONS.add("flac");   // FLAC
        MEDIA_EXTENSIONS.add("mp3");    // MP3
        MEDIA_EXTENSIONS.add("mid");    // MIDI
        MEDIA_EXTENSIONS.add("xmf");    // MIDI
        MEDIA_EXTENSIONS.add("mxmf");   // MIDI
        MEDIA_EXTENSIONS.add("rtttl");  // MIDI
        MEDIA_EXTENSIONS.add("rtx");    // MIDI
        MEDIA_EXTENSIONS.add("ota");    // MIDI
        MEDIA_EXTENSIONS.add("imy");    // MIDI
        MEDIA_EXTENSIONS.add("ogg");    // Vorbis (Ogg)
        MEDIA_EXTENSIONS.add("mkv");    // Vorbis (Matroska)
        MEDIA_EXTENSIONS.add("wav");    // PCM
        MEDIA_EXTENSIONS.add("webm");   // VP9
    }
    /**
     * コンテンツファイルの一時キャッシュ用。
     */
    public static final Map<String, File> LOCAL_TEMP_FILE_CACHE = new HashMap<String, File>();

    /**
     * ContentProviderのURIのパス
     */
    public static final String PATH_CONTENT = "content";
    /**
     * Path part shared by all served URIs; openAssetFile uses its length to map an index in the
     * full URI string onto the decoded path.
     */
    public static final String PATH_PREFIX = "/" + PATH_CONTENT + "/";

    /** ParcelFileDescriptor#createPipe()。存在しない場合はnull。 */
    public static final Method CREATE_PIPE_METHOD;
    /**
     * MemoryFile#getFileDescriptor()。
     * createPipe() が存在しない場合のみ取得する。
     */
    public static final Method GET_FILE_DESCRIPTOR;
    static {
        // Looks up createPipe reflectively so the class still loads where it is absent.
        // MemoryFile#getFileDescriptor is only looked up as the fallback, so at most one of the
        // two fields ends up non-null, and both stay null when neither method exists.
        Method createPipe = null;
        Method getFileDescriptor = null;
        try {
            createPipe = ParcelFileDescriptor.class.getMethod("createPipe");
        } catch (NoSuchMethodException e) {
        }
        if (createPipe == null) {
            try {
                getFileDescriptor = MemoryFile.class.getMethod("getFileDescriptor");
            } catch (NoSuchMethodException e) {
            }
        }
        CREATE_PIPE_METHOD = createPipe;
        GET_FILE_DESCRIPTOR = getFileDescriptor;
    }

    /**
     * Every base URI and every served URI starts with this string, which depends only on the
     * package name.
     */
    public static String createBaseUriPrefix(String packageName) {
        return "content://" + packageName + BASEURL_PREFIX_IDENTIFIER + PATH_PREFIX;
    }

    /**
     * 指定したコンテンツのbaseURIを求める<p>
     * 例：packageNameが"com.example.reader", uriStringが"content://com.example.reader.ocfcontentprovider/content/1/image/test.jpg"のとき、
     * "content://com.example.reader.ocfcontentprovider/content/1/"を返す。
     * @param packageName パッケージ名
     * @param uriString コンテンツのURL
     * @return baseURI 指定したコンテンツのbaseURI
     */
    public static String convertToBaseUri(String packageName, String uriString) {
        // Only the prefix length is used, and the leading text is not compared. The search for a
        // '/' starts right after the prefix, so it finds the slash ending the id. Returns null
        // when no slash follows, e.g. for a URI that ends with the id itself.
        int basePathEnd = uriString.indexOf('/', createBaseUriPrefix(packageName).length());
        if (basePathEnd < 0) {
            return null;
        }
        return uriString.substring(0, basePathEnd + 1);
    }

    /**
     * URIのキャッシュ用に整数のIDを振る
     */
    public static int sNextId = 0;

    /**
     * reflowable epubコンテンツを登録し、表示用のURIのベース部分を生成する。
     * @param packageName パッケージ名
     * @param container 登録するコンテナ
     * @return 登録したコンテナ用のURIコンバータ
     * */
    public static UriConverter registerReflowableEpubContainer(String packageName, AbstractReflowableEpubContainer container) {
        synchronized (CONTAINER_MAP) {
            // The counter is only advanced under the map lock, so concurrent registrations get
            // distinct ids; the first container gets the base ".../content/0/".
            int id = sNextId++;
            UriConverter uriConverter = new UriConverter(packageName, id);
            CONTAINER_MAP.put(uriConverter.mBaseUriString, container);
            return uriConverter;
        }
    }

    /**
     * 設定したUriConverterを解除する
     * @param packageName パッケージ名
     * @param uriConverter URIコンバータ
     * */
    public static AbstractReflowableEpubContainer unregisterReflowableEpubContainer(String packageName, UriConverter uriConverter) {
        AbstractReflowableEpubContainer container;
        synchronized (CONTAINER_MAP) {
            container = CONTAINER_MAP.remove(uriConverter.mBaseUriString); 
        }
        // Cached temp files are keyed by full request URLs, so removeTempFiles finds them by
        // recomputing each key's base URI and comparing it with this one.
        String baseUriString = uriConverter.mBaseUriString;
        if (baseUriString != null) {
            removeTempFiles(packageName, baseUriString);
        }
        return container;
    }
    
    /**
     * Precondition: CREATE_PIPE_METHOD is non-null. A RuntimeException or Error thrown by
     * createPipe is rethrown as is, a checked exception is wrapped in
     * UndeclaredThrowableException, and an access failure becomes IllegalAccessError. The returned
     * array holds the read end at index 0 and the write end at index 1.
     */
    public static ParcelFileDescriptor[] createPipe() {
        try {
            return (ParcelFileDescriptor[])CREATE_PIPE_METHOD.invoke(null);
        } catch (IllegalAccessException e) {
            MarsLog.logThrowable(e);
            IllegalAccessError error = new IllegalAccessError(CREATE_PIPE_METHOD.toString());
            throw error;
        } catch (InvocationTargetException e) {
            Throwable targetException = e.getTargetException();
            if (targetException instanceof RuntimeException) {
                throw (RuntimeException)targetException;
            } else if (targetException instanceof Error) {
                throw (Error)targetException;
            } else {
                UndeclaredThrowableException error =
                    new UndeclaredThrowableException(targetException, CREATE_PIPE_METHOD.toString());
                throw error;
            }
        }
    }

    /**
     * Callers hold the LOCAL_TEMP_FILE_CACHE lock around this and getFileFromCache, since the map
     * is a plain HashMap.
     */
    private void setFileToCache(String uriString, File file) {
        LOCAL_TEMP_FILE_CACHE.put(uriString, file);
    }

    private File getFileFromCache(String uriString) {
        return LOCAL_TEMP_FILE_CACHE.get(uriString);
    }

    /**
     * Lives under the app's data directory; onCreate recreates it empty, and every media temp file
     * is created inside it.
     */
    private File getMediaTemporaryDirectory() {
        return new File(getContext().getApplicationInfo().dataDir, MEDIA_TEMPORARY_DIRECTORY);
    }

    /**
     * Strips a query after the last '?' (only when the '?' is not at index 0), takes the text
     * after the last '/', and returns what follows its last dot with case kept. For example,
     * ".../content/1/v/clip.MP4?t=1" gives "MP4", which does not match the lowercase
     * MEDIA_EXTENSIONS entries. Returns "" for null, for an empty string, for a name without a
     * dot, or for a URL ending in '/'.
     */
    public static String getFileExtensionFromUrl(String url) {
        if (url != null && url.length() > 0) {
            int query = url.lastIndexOf('?');
            if (query > 0) {
                url = url.substring(0, query);
            }
            int filenamePos = url.lastIndexOf('/');
            String filename = 0 <= filenamePos ? url.substring(filenamePos + 1) : url;
            if (filename.length() > 0) {
                int dotPos = filename.lastIndexOf('.');
                if (0 <= dotPos) {
                    return filename.substring(dotPos + 1);
                }
            }
        }
        return "";
    }

    private long getUsableSpace(StatFs stat) {
        // Both values are ints, so one is widened to long before multiplying to keep the product
        // from overflowing. For example, 4096-byte blocks times 1,000,000 blocks is about 4.1e9,
        // which is above Integer.MAX_VALUE.
        int blockSize = stat.getBlockSize();
        int availableBlocks = stat.getAvailableBlocks();
        return (long) blockSize * availableBlocks;
    }

    /**
     * Deletes cached temp files in the HashMap's iteration order until usable space reaches
     * requestSpace plus the 10 MiB reserve, then reports whether that target is met; a 5 MiB
     * request needs 15 MiB free. Holding the cache lock keeps the iterator valid against
     * concurrent puts and removals.
     */
    private boolean reduceCacheFile(long requestSpace) {
        synchronized (LOCAL_TEMP_FILE_CACHE) {
            String tmpPath = getMediaTemporaryDirectory().getAbsolutePath();
            StatFs stat = new StatFs(tmpPath);
            // 削除する前に空き範囲が収まっているか確認
            for (Iterator<Map.Entry<String, File>> it = LOCAL_TEMP_FILE_CACHE.entrySet().iterator() ; it.hasNext();) {
                // Checked before each deletion, so nothing more is removed once enough space is
                // free.
                if (!(getUsableSpace(stat) < requestSpace + MINIMUM_DISK_SPACE)) {
                    break;
                }
                Map.Entry<String, File> entry = it.next();
                (new Object[1])[0] = entry.getKey();
                File file = entry.getValue();
                file.delete();
                // Removes the entry through the iterator; removing it through the map would break
                // the ongoing iteration.
                it.remove();
            }
            boolean result = getUsableSpace(stat) >= requestSpace + MINIMUM_DISK_SPACE;
            (new Object[1])[0] = result;
            return result;
        }
    }

    private File createLocalTempFile(InputStream in, long contentLength) throws IOException {
        OutputStream out = null;
        // The buffer is contentLength bytes for small entries and at most 10 KiB otherwise; the
        // int cast only happens when contentLength is below 10240.
        int bufferSize = (1024 * 10 > contentLength ? (int) contentLength : 1024 * 10);
        byte[] buffer = new byte[bufferSize];
        int n;
        File file = null;
        try {
            // createTempFile picks a unique name with the "epub" prefix and the default ".tmp"
            // suffix, so the entry's own extension is not kept on disk.
            file = File.createTempFile(MEDIA_TEMPORARY_FILE_PREFIX, null, getMediaTemporaryDirectory());
            out = new FileOutputStream(file);
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            in.close();
            out.close();
        } catch (IOException e) {
            // A partly written file is deleted before rethrowing, and the caller only adds the
            // cache entry after success, so no incomplete copy is cached.
            if (file != null) {
                file.delete();
            }
            throw e;
        }
        return file;
    }

    /**
     * 指定したInputStreamの内容をParcelFileDescriptorに送り込む
     * @param contentLength 書き込むサイズ
     * @param in 書き込む情報の入ったinputstream
     * @param parcelFileDescriptor 書き出し先
     * @throws IOException
     */
    public static void sendInputStreamToParcelFileDescriptor(long contentLength,
            final InputStream in, ParcelFileDescriptor parcelFileDescriptor) throws IOException {
        // A zero length closes the write end at once, so the reader sees end of stream without a
        // thread being started; that thread would otherwise get a zero-length buffer.
        if (contentLength == 0) {
            parcelFileDescriptor.close();
            return;
        }

        final OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream
                (parcelFileDescriptor);
        // Copying runs on its own thread and this method returns right away. A pipe holds only a
        // limited amount of data, so writing here before the read end reaches its reader would
        // block once that buffer fills.
        Thread writerThread = new Thread("OcfContentProvider pipe writer") {
            @Override
            public void run() {
                // 1回のread()/write()で読み書きする最大サイズ
                final int MAX_READ_WRITE_SIZE = 1024 * 10;
                try {
                    byte[] buffer = new byte[MAX_READ_WRITE_SIZE > contentLength
                            ? (int) contentLength : MAX_READ_WRITE_SIZE];
                    int readSize;
                    // Copies until end of stream, whatever contentLength says; each read returns
                    // at most one buffer's worth of bytes.
                    while ((readSize = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, readSize);
                    }
                } catch (IOException e) {
                    // A "Broken pipe" failure occurs when the reader closes its end before
                    // everything is written, and it is not logged.
                    if (!("Broken pipe".equals(e.getMessage()))) {
                        MarsLog.logThrowable(e);
                    }
                } finally {
                    // Both streams are closed however the copy ends. Closing the
                    // AutoCloseOutputStream also closes the write descriptor, which is what
                    // signals end of stream to the reader.
                    try {
                        in.close();
                    } catch (IOException ignore) {}
                    try {
                        out.close();
                    } catch (IOException ignore) {}
                }
            }
        };
        writerThread.start();
    }

    /**
     * PFD#createPipe() で取得したFDを返す
     */
    public static AssetFileDescriptor createAssetFileDescriptorUsingPipe(InputStream in, long contentLength) throws IOException {
        // The write end goes to the writer thread, and the read end is returned with a declared
        // length of contentLength.
        ParcelFileDescriptor[] pfds = createPipe();
        sendInputStreamToParcelFileDescriptor(contentLength, in, pfds[1]);
        return new AssetFileDescriptor(pfds[0], 0, contentLength);
    }

    /**
     * MemoryFile#getFileDescriptor() で取得したFDを返す
     */
    private AssetFileDescriptor createAssetFileDescriptorUsingMemoryFile(InputStream in, long contentLength) throws IOException {
        // Reads the whole entry into a shared memory region of contentLength bytes, with pos
        // tracking the write offset. The (int) casts limit this path to entries under 2 GiB.
        int bufferSize = (1024 * 10 > contentLength ? (int) contentLength : 1024 * 10);
        byte[] buffer = new byte[bufferSize];
        int n;
        int pos = 0;
        MemoryFile memoryFile = new MemoryFile(null, (int) contentLength);
        while ((n = in.read(buffer)) > 0) {
            memoryFile.writeBytes(buffer, 0, pos, n);
            pos += n;
        }
        in.close();
        // Writing the raw FileDescriptor into a Parcel and reading it back yields a
        // ParcelFileDescriptor for the MemoryFile's descriptor.
        Parcel parcel = Parcel.obtain();
        try {
            FileDescriptor fd = null;
            if (GET_FILE_DESCRIPTOR != null) {
                fd = (FileDescriptor)GET_FILE_DESCRIPTOR.invoke(memoryFile);
            } else {
                MarsLog.logFormatted(null, "GET_FILE_DESCRIPTOR = null");
            }
            parcel.writeFileDescriptor(fd);
        } catch (InvocationTargetException ex) {
            RuntimeException runtimeException = new RuntimeException(ex);
            throw runtimeException;
        } catch (IllegalAccessException ex) {
            RuntimeException runtimeException = new RuntimeException(ex);
            throw runtimeException;
        }
        // この時点で、parcel には FDが入っている
        // FDは memoryFile からクリエートされているが
        // memoryFile をcloseしても FD は生存したまま
        memoryFile.close(); // memoryFile のみクローズ
        // parcel から FD を読み
        parcel.setDataPosition(0); // rewind
        ParcelFileDescriptor parcelFileDescriptor = parcel.readFileDescriptor();
        // Recycled only after the descriptor is read back, since setDataPosition(0) and
        // readFileDescriptor need the parcel's data.
        parcel.recycle();
        return new AssetFileDescriptor(parcelFileDescriptor, 0, contentLength);
    }

    /**
     * Returns a read-only descriptor on a temp copy that is cached by the full request URL,
     * including any query. On a cache hit the new stream is closed unread. The lock is held across
     * lookup, copy and insert, so simultaneous requests for one URL produce a single file.
     */
    private AssetFileDescriptor createAssetFileDescriptorUsingLocalFile(InputStream in, long contentLength, String uriString) throws IOException {
        ParcelFileDescriptor pfd;
        synchronized (LOCAL_TEMP_FILE_CACHE) {
            File file = getFileFromCache(uriString);
            if (file == null) {
                reduceCacheFile(contentLength);
                file = createLocalTempFile(in, contentLength);
                setFileToCache(uriString, file);
            } else {
                in.close();
            }
            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        return new AssetFileDescriptor(pfd, 0, contentLength);
    }

    // ContentProviderの実装
    @Override
    public boolean onCreate() {
        // Removes temp files left in the directory and recreates it before any request is served.
        clearDirectory();
        return false;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Example: for ".../content/1/image/test.jpg" the id ends at the slash after "1", the base
        // ".../content/1/" selects the container, and the entry path becomes "image/test.jpg".
        // FileNotFoundException is thrown for a URI outside the prefix, for one without a slash
        // after the id, and for one whose container is gone.
        String requestUrl = uri.toString();
        String prefix = createBaseUriPrefix(getContext().getPackageName());
        if (!requestUrl.startsWith(prefix)) throw new FileNotFoundException(requestUrl);
        // prefixに続く数字はコンテンツのIDとみなす
        int idEnd = requestUrl.indexOf('/', prefix.length());
        if (idEnd < 0) throw new FileNotFoundException(requestUrl);
        String baseUriString = requestUrl.substring(0, idEnd + 1);
        AbstractReflowableEpubContainer container = getReflowableEpubContainer(baseUriString);
        if (container == null) throw new FileNotFoundException("container closed");
        // Converts idEnd from an index in the full URI string to one in getPath() by subtracting
        // the scheme-and-authority length. In "/content/1/image/test.jpg" the slash after the id
        // is at index 10, so substring(11) gives "image/test.jpg".
        String path = uri.getPath().substring(idEnd - (prefix.length() - PATH_PREFIX.length()) + 1);
        try {
            long contentLength = container.getContentSize(path);
            if (contentLength < 0) throw new FileNotFoundException("getContentSize returned negative");
            InputStream in = container.openContent(path);
            if (in == null) throw new FileNotFoundException("openContent returned null");

            // Media extensions take the cached temp file route; other entries use a pipe when
            // createPipe exists and the MemoryFile copy when it does not.
            String urlExt = getFileExtensionFromUrl(requestUrl);
            boolean hitFile = MEDIA_EXTENSIONS.contains(urlExt);
            if (hitFile) return createAssetFileDescriptorUsingLocalFile(in, contentLength, requestUrl);
            else if (CREATE_PIPE_METHOD == null) return createAssetFileDescriptorUsingMemoryFile(in, contentLength);
            else return createAssetFileDescriptorUsingPipe(in, contentLength);
        } catch (IOException e) {
            // IOException from the container or the copy is rethrown as FileNotFoundException, the
            // only checked exception openAssetFile may throw, and the original is kept as the
            // cause.
            FileNotFoundException fnfe = new FileNotFoundException(uri.toString());
            fnfe.initCause(e);
            throw fnfe;
        }
    }

    /**
     * The provider only serves files: the write and query methods do nothing and return 0 or null.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    /**
     * The key must be an exact base URI string with its trailing slash, as built by UriConverter.
     */
    public static AbstractReflowableEpubContainer getReflowableEpubContainer(String baseUriString) {
        synchronized (CONTAINER_MAP) {
            return CONTAINER_MAP.get(baseUriString);
        }
    }

    private void clearDirectory() {
        File directory = getMediaTemporaryDirectory();
        if (directory.exists()) {
            // Deletes only the direct children and then the directory itself; mkdir then creates
            // it again, empty.
            for (File f : directory.listFiles()) {
                (new Object[1])[0] = f.getPath();
                f.delete();
            }
            directory.delete();
        }
        directory.mkdir();
    }

    /**
     * Deletes each cached temp file whose key maps to epubBaseUri through convertToBaseUri, and
     * drops its cache entry. Keys with no slash after the id map to null and are kept.
     */
    public static void removeTempFiles(String packageName, String epubBaseUri) {
        synchronized (LOCAL_TEMP_FILE_CACHE) {
            for (Iterator<Map.Entry<String, File>> it = LOCAL_TEMP_FILE_CACHE.entrySet().iterator() ; it.hasNext();) {
                Map.Entry<String, File> entry = it.next();
                String baseUri = convertToBaseUri(packageName, entry.getKey());
                if (epubBaseUri.equals(baseUri)) {
                    it.remove();
                    File file = entry.getValue();
                    file.delete();
                }
            }
        }
    }

    /**
     * URI生成用クラス
     */
    public static final class UriConverter {
        /**
         * 素直にcontentURIのベース部分のみ
         */
        public final String mBaseUriString;
        public final URI mBaseUri;
        /**
         * A null basePath is rejected first with NullPointerException, and URI.create throws
         * IllegalArgumentException for a malformed string.
         */
        public UriConverter(String basePath) {
            if (basePath == null) throw new NullPointerException();
            mBaseUriString = basePath;
            mBaseUri = URI.create(mBaseUriString);
        }
        public UriConverter(String packageName, int id) {
            // For id 3 the base is createBaseUriPrefix(packageName) + "3/". The trailing slash
            // makes relative paths resolve inside the id directory.
            this(createBaseUriPrefix(packageName) + id + "/");
        }

        /**
         *
         * 指定した相対URIが絶対URIに変換できるかどうかを調べ、できる場合は変換後のURIを返す。<br>
         * 変換結果がcontentURIの配下から脱出するURIは取得できない。
         *
         * @param relative contentURIからの相対
         * @return 指定したURIがこのコンバータのURIの配下にある場合、変換後のURI。
         * そうでない場合や、指定したURIがnullの場合はnull。
         * */
        public URI absolutize(URI relative) {
            return OcfContentProvider.absolutize(mBaseUri, relative);
        }
    }

    /**
     *
     * 指定したURIをbaseからの相対URIに変換する。<br>
     * {@link URI#relativize(URI)} と異なり、相対化できない場合は
     * 元のURIではなくnullを返す。
     *
     * @param base baseとなるURI
     * @param str baseから相対にするURI
     * @return baseを基準にした相対URI。strがnullの場合や相対化できない場合はnull
     * */
    public static URI relativize(URI base, URI str) {
        if (str == null) {
            return null;
        }
        // URI.relativize returns its argument unchanged when base is not a prefix of it, e.g. base
        // ".../content/1/" with ".../content/2/a.jpg", and that case is mapped to null.
        // Relativizing base against itself gives an empty URI, which is kept.
        URI ret = base.relativize(str);
        // 失敗時に元のuriを返してくるので、それは失敗扱いとみなす。
        if (ret.equals(str)){
            ret = null;
        }
        return ret;
    }

    /**
     *
     * 指定したURIをbaseを基準にした絶対URIに変換する。<br>
     * 変換結果がbaseの配下にない場合（階層構造からの脱出）はnullを返す。
     *
     * @param base baseとなるURI
     * @param relative baseに対する相対URI
     * @return relativeが空の相対参照の場合はbase自体。そうでない場合はbaseを基準にした絶対URI。
     *         relativeがnullの場合や、変換結果がbaseの配下にない場合はnull
     * */
    public static URI absolutize(URI base, URI relative) {
        if (relative == null) {
            return null;
        }
        // 空の相対参照かどうか
        String rawPath = relative.getRawPath();
        // A reference with an empty path and no scheme, authority, query or fragment returns base
        // itself instead of going through resolve.
        if (rawPath != null && rawPath.length() == 0
             && relative.getScheme() == null && relative.getRawAuthority() == null
             && relative.getRawQuery() == null &&  relative.getRawFragment() == null) {
            // 明示的に現在の場所を指定するURIの場合、そのままの場所を返す
            return base;
        }
        // 絶対URIに直す。
        URI absUri = base.resolve(relative);
        // 階層構造からの脱出チェック
        if (relativize(base, absUri) == null) {
            // Reached on escape: "../2/x.jpg" against ".../content/1/" resolves to
            // ".../content/2/x.jpg", which cannot be relativized back to base. By contrast,
            // "img/a.jpg" resolves inside the base and is returned.
            return null;
        }
        return absUri;
    }
}

/*
 * Reads an EPUB container's META-INF/container.xml once, on demand, into a list of root files.
 * Each root file builds and caches its publication the first time it is asked for one. The preview
 * id chooses which root file getPublication and getRootFileIndex use, and null means the first
 * one. asFileProvider wraps the container for reading: it reports scrambled files and, for
 * containers marked as made by an old converter, repairs XHTML whose only stylesheet link is an
 * alternate one. That mark is set only while container.xml is parsed, so the list must be built
 * before streams are opened.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.FileScrambleListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.welvimex.android.mars.core.FileProvider;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Abstraction of an OCF XHTML container.  (aka EPUB container)
 */
public abstract class AbstractReflowableEpubContainer implements OcfAbstractContainer, StreamOpener {

    /**
     * Created in the constructor with this container passed in; asFileProvider reads content
     * through it, and setOpfCustomizer forwards the customizer to it.
     */
    public final EpubStreamOpener mEpubStreamOpener;
    /**
     * Stays null until createRootFileList runs. After that it is never null, even when
     * container.xml is missing or fails to parse, so the file is parsed at most once.
     */
    public List<RootFile> mRootFiles;
    /**
     * Null means "use the first rootfile"; otherwise it is matched against each rootfile's xml:id.
     */
    public String mPreviewId;
    /**
     * Set from the comments in container.xml during parsing; read by asFileProvider to decide
     * whether XHTML needs its stylesheet link rewritten.
     */
    public boolean mIsConvertedByOldVersion = false;
    public NonLinearSpineItemMode mNonLinearSpineItemMode = NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES;
    public PageProgressionDirection mPageProgressionDirection = PageProgressionDirection.LEFT_TO_RIGHT;

    public OpfCustomizer mOpfCustomizer = null;

    // OCFコンテナ内のコンテンツの在り処の情報(META-INF/container.xml)内
    // OCF namespace
    public static final String CONTAINER_XMLNS = "urn:oasis:names:tc:opendocument:xmlns:container";

    /**
     * Matches only a link tag whose first attribute is rel with the exact double-quoted value
     * stylesheet, for example <link rel="stylesheet". It does not match rel="alternate
     * stylesheet", because "stylesheet" must directly follow the opening quote and spaces.
     */
    public static final String STYLESHEET_REGEX = "<link\\s+rel\\s*=\\s*\\\"\\s*stylesheet\\s*\\\"";
    public static final Pattern STYLESHEET_PATTERN = Pattern.compile(STYLESHEET_REGEX, Pattern.DOTALL);
    /**
     * Matches <link rel="alternate stylesheet". Its opening is what getInputStream's replaceFirst
     * swaps for a plain stylesheet link.
     */
    public static final String ALTERNATE_REGEX = "<link\\s+rel\\s*=\\s*\\\"\\s*(alternate)\\s+stylesheet\\s*\\\"";
    public static final Pattern ALTERNATE_PATTERN = Pattern.compile(ALTERNATE_REGEX, Pattern.DOTALL);

    public AbstractReflowableEpubContainer() {
        // mRootFiles stays null here so that container.xml is read lazily on the first lookup, not
        // at construction.
        mEpubStreamOpener = new EpubStreamOpener(this);

        mRootFiles = null;
    }

    /**
     * コンテナ内コンテンツのサイズを取得する。
     * @param path コンテナ内での対象コンテンツのパス
     * @return コンテンツのサイズ
     */
    public abstract long getContentSize(@NonNull String path);

    /**
     * Reads line by line with the platform default charset and appends '\n' after every line. Any
     * CRLF endings come out as LF, and a final newline is added even if the input had none.
     * Closing the reader also closes the given stream.
     */
    public static String convertInputStreamToString(InputStream is) throws IOException {
        StringBuilder total = new StringBuilder();
        String line;
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        while ((line = br.readLine()) != null) {
            total.append(line).append('\n');
        }
        try {
            br.close();
        } catch (IOException e) {
            // nothing to do on close.
        }

        return total.toString();
    }

    /**
     * True only when no plain stylesheet link exists but an alternate one does. For example, a
     * document containing just <link rel="alternate stylesheet" href="a.css"/> gives true, and
     * adding <link rel="stylesheet" ...> makes it false.
     */
    public static boolean hasOnlyAlternateStylesheet(String content) {
        return !STYLESHEET_PATTERN.matcher(content).find() && ALTERNATE_PATTERN.matcher(content).find();
    }

    /**
     * The prefix " Converter: release_" is exactly 20 characters, so substring(20, 28) is the
     * eight-digit number. For " Converter: release_12345678 build", 12345678 is parsed and
     * compared with the fixed limit. The regex requires a space after the digits, and because .*
     * does not cross newlines, the comment must be a single line.
     */
    public static boolean isConvertedByOldVersion(String comment) {
        return comment.matches(" Converter: release_[1-9][0-9]{7} .*") &&
                Integer.parseInt(comment.substring(20, 28)) <= 20121122;
    }

    /**
     * Any later call returns at once, so entries added before a parse error remain and no retry
     * happens.
     */
    private void createRootFileList() {
        if (mRootFiles != null) {
            return;
        }
        mRootFiles = new ArrayList<>();

        InputStream is = null;
        try {
            is = openContent("META-INF/container.xml");
            DefaultHandler2 handler = new DefaultHandler2() {
                @Override
                public void comment(char[] ch, int start, int length) throws SAXException {
                    super.comment(ch, start, length);
                    // Every comment overwrites the flag, so the last comment in container.xml
                    // decides its value.
                    mIsConvertedByOldVersion = isConvertedByOldVersion(new String(ch, start, length));
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes)
                        throws SAXException {
                    super.startElement(uri, localName, qName, attributes);
                    // Because the parser is namespace-aware, uri and localName are filled in. Only
                    // rootfile elements in the OCF namespace count.
                    if (uri.equals(CONTAINER_XMLNS) && localName.equals("rootfile")) {
                        String fullPath = attributes.getValue("full-path");
                        String mediaType = attributes.getValue("media-type");
                        // A rootfile is kept only when it has a full-path and its media type is
                        // the OPF package type. Its xml:id may be null, and then it can be reached
                        // only by position.
                        if (fullPath != null && mediaType != null && mediaType.equals("application/oebps-package+xml")) {
                            String id = attributes.getValue("http://www.w3.org/XML/1998/namespace", "id");
                            mRootFiles.add(new RootFile(id, fullPath));
                        }
                    }
                }
            };

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // Turns off the external-entity and external-DTD features each parser supports, one by
            // one, so that a parser lacking one of them still gets the others disabled.
            disableExternalEntities(factory);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // Set HANDLER as a lexical event handler so that XML comments are treated as SAX events.
            // We need this handler for reading XML comments but it's not standard feature of SAX.
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            // Passing the same handler here and as the lexical handler lets it receive both
            // element events and comment events.
            parser.parse(is, handler);
        } catch (FileNotFoundException e) {
            // A missing container.xml leaves an empty list, so the getters return no publications.
            return;
        } catch (SAXException e) {
            // A parser that rejects the lexical-handler property also lands here, leaving the list
            // empty.
            return;
        } catch (ParserConfigurationException e) {
            // A parser that cannot be configured is treated as unrecoverable rather than as a bad
            // book.
            throw new Error(e);
        } catch (IOException e) {
            // container.xml could not be read; leave the list as it is.
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // nothing to do on close.
                }
            }
        }
    }

    private static void disableExternalEntities(SAXParserFactory factory) {
        final String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features) {
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException | SAXException e) {
                // feature not supported by this parser.
            }
        }
    }

    /**
     * Returns 0 without parsing when no preview id is set, even if the container turns out to have
     * no rootfiles. Returns -1 when no rootfile has the preview id.
     */
    @IntRange(from=-1)
    public int getRootFileIndex() {
        if (mPreviewId == null) {
            // previewIdが指定されない場合は、先頭のrootfileを使用する。
            return 0;
        }

        createRootFileList();
        for (final RootFile rootFile : mRootFiles) {
            // idから該当するrootfileのオブジェクトを探す。
            if (rootFile.id != null && rootFile.id.equals(mPreviewId)) {
                // RootFile does not override equals, so indexOf finds this exact object, which is
                // the first one carrying the id.
                return mRootFiles.indexOf(rootFile);
            }
        }
        return -1;
    }

    /**
     * get publications of all rootfiles.
     * @return array of publications
     */
    @Override
    @NonNull
    public EpubPublication[] getPublications() {
        createRootFileList();
        // The result has one slot per rootfile, and a slot is null when that rootfile's
        // publication could not be built.
        List<EpubPublication> publications = new ArrayList<>(mRootFiles.size());
        for (RootFile rootFile : mRootFiles) {
            publications.add(rootFile.getEpubPublication());
        }

        return publications.toArray(new EpubPublication[publications.size()]);
    }

    /**
     * get rootfile ids.
     * @return array of rootfile ids.
     */
    @Override
    @NonNull
    public String[] getIdList() {
        // Rootfiles without an xml:id are skipped, so this array can be shorter than the one from
        // getPublications.
        createRootFileList();
        List<String> publicationList = new ArrayList<>();
        for (RootFile rootFile : mRootFiles) {
            if (rootFile.id != null) {
                publicationList.add(rootFile.id);
            }
        }

        return publicationList.toArray(new String[0]);
    }

    @Override
    @Nullable
    public EpubPublication getPublication() {
        // With a preview id set, a failed lookup returns null; there is no fallback to the first
        // rootfile.
        if (mPreviewId != null) {
            return getPublication(mPreviewId);
        }

        createRootFileList();
        if (mRootFiles.isEmpty()) {
            return null;
        }

        return mRootFiles.get(0).getEpubPublication();
    }

    @Override
    @Nullable
    public EpubPublication getPublication(@NonNull String previewId) {
        // Throws IllegalArgumentException for null instead of treating it as "first rootfile".
        // When ids repeat, the first matching rootfile wins.
        if (previewId == null) {
            throw new IllegalArgumentException();
        }

        createRootFileList();
        for (RootFile rootFile : mRootFiles) {
            if (!previewId.equals(rootFile.id)) {
                continue;
            }

            return rootFile.getEpubPublication();
        }
        return null;
    }

    private EpubPublication createEpubPublication(String rootFilePath) {
        try {
            // An IOException from building the publication yields null.
            return new EpubPublicationImpl(mEpubStreamOpener, rootFilePath);
        } catch (IOException e) {
            // A rootfile path that is not a relative content path gives no publication.
            return null;
        }
    }

    /**
     * Holds one rootfile entry from container.xml together with its lazily built publication.
     */
    private final class RootFile {
        public final String id;
        public final String rootFilePath;
        public EpubPublication mPublication;

        public RootFile(String id, String rootFilePath) {
            this.id = id;
            this.rootFilePath = rootFilePath;
        }

        public EpubPublication getEpubPublication() {
            // A null result is not remembered, so a failed build is tried again on the next
            // request.
            if (mPublication == null) {
                mPublication = createEpubPublication(rootFilePath);
            }
            return mPublication;
        }
    }

    /**
     * FileProvider を作成する。
     * @param listener スクランブル判定に使用するリスナー
     * @return 作成したFileProvider
     */
    @NonNull
    public FileProvider asFileProvider(@Nullable final FileScrambleListener listener) {
        return new FileProvider() {
            @Override
            public boolean isScrambled(@NonNull String filePath) {
                if (listener == null) {
                    // With no listener, a file counts as scrambled when its lowercased path ends
                    // in .jpg or .jpeg. For example, "COVER.JPEG" gives true and "a.png" gives
                    // false.
                    return filePath.toLowerCase().matches("^.*\\.jpe?g$");
                } else {
                    return listener.onFileRead(filePath);
                }
            }

            @Nullable
            @Override
            public InputStream getInputStream(@NonNull String filePath) throws IOException {
                try {
                    InputStream is = mEpubStreamOpener.openContent(filePath);
                    // Applies only when the last comment in container.xml marked an old converter
                    // and the path ends with "xhtml". It requires createRootFileList to have run
                    // already.
                    if (mIsConvertedByOldVersion && filePath.endsWith("xhtml")) {
                        // The EPUB archive was converted by an old converter program.
                        // We change the <link> tag to stylesheet if the only stylesheet is alternate.
                        String xhtml = convertInputStreamToString(is);
                        String result;
                        if (hasOnlyAlternateStylesheet(xhtml)) {
                            // Only the first alternate link's opening is replaced, and its other
                            // attributes are kept. For example, <link rel="alternate stylesheet"
                            // href="a.css"/> becomes <link rel="stylesheet" href="a.css"/>.
                            result = xhtml.replaceFirst(ALTERNATE_REGEX, "<link rel=\"stylesheet\"");
                        } else {
                            result = xhtml;
                        }
                        is = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    }
                    return is;
                } catch (final FileNotFoundException e) {
                    // A missing file yields null instead of an exception; other IOExceptions still
                    // propagate.
                    return null;
                }
            }

            @Override
            public long getContentSize(@NonNull String filePath) {
                return AbstractReflowableEpubContainer.this.getContentSize(filePath);
            }
        };
    }

    @NonNull
    public PageProgressionDirection getDefaultPageProgressionDirection() {
        return mPageProgressionDirection;
    }

    public void setDefaultPageProgressionDirection(@NonNull PageProgressionDirection pageProgressionDirection) {
        mPageProgressionDirection = pageProgressionDirection;
    }

    @NonNull
    @Override
    public NonLinearSpineItemMode getNonLinearSpineItemMode() {
        return mNonLinearSpineItemMode;
    }

    @Override
    public void setNonLinearSpineItemMode(@NonNull NonLinearSpineItemMode nonLinearSpineItemMode) {
        mNonLinearSpineItemMode = nonLinearSpineItemMode;
    }

    @Nullable
    public OpfCustomizer getOpfCustomizer() {
        return mOpfCustomizer;
    }

    public void setOpfCustomizer(@Nullable OpfCustomizer customizer) {
        mOpfCustomizer = customizer;
        // Also hands the customizer to the stream opener; assigning the public field directly
        // would skip this step.
        mEpubStreamOpener.setOpfCustomizer(mOpfCustomizer);
    }

    @Nullable
    @Override
    public String getPreviewId() {
        return mPreviewId;
    }

    @Override
    public void setPreviewId(@Nullable String previewId) {
        mPreviewId = previewId;
    }
}

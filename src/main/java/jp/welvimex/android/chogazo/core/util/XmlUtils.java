/*
 * Builds an XmlPullParser over an InputStream: openXmlReader wraps the stream in a reader that
 * drops a leading byte order mark, and createPullParser attaches a new platform parser to that
 * reader.
 */
package jp.welvimex.android.chogazo.core.util;

import android.util.Xml;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.welvimex.android.chogazo.core.xml.XmlReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtils {
    @NonNull
    public static XmlReader openXmlReader(@NonNull InputStream in) throws IOException {
        // The stream is decoded with the platform default charset.
        return new XmlReader(new InputStreamReader(in));
    }

    @NonNull
    public static XmlPullParser createPullParser(@NonNull XmlReader reader)
            throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(reader);
        return parser;
    }
}

package jp.welvimex.android.chogazo.core.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * This BufferedReader implementation skips the Byte Order Mark
 * at the start of the input if it exists.
 */
public class XmlReader extends BufferedReader {
    public XmlReader(Reader reader) throws IOException {
        super(reader);
        // The mark allows undoing the one-character read when it is not a byte order mark.
        mark(1); // read-ahead limit: one character
        if (((char) read()) != '\uFEFF') { // Byte Order Mark
            reset();
        }
    }
}

/*
 * Compresses a byte array with Deflater in the zlib format and inflates such data back, copying
 * output in 128-byte chunks into a growing buffer. decompress expects data in the form that
 * compress produces.
 */
package com.talbeza.android.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class CompressUtils {
    public static byte[] compress(byte[] src){
        Deflater deflater = new Deflater();
        deflater.setLevel(Deflater.DEFAULT_COMPRESSION);
        deflater.setInput(src);
        // finish marks the input as complete, so the loop drains all output and finished()
        // eventually becomes true.
        deflater.finish();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buf = new byte[128];
        while(!deflater.finished()){
            int size = deflater.deflate(buf);
            os.write(buf,0,size);
        }
        // end releases the native compressor state, and the Deflater cannot be reused afterwards.
        deflater.end();
        return os.toByteArray();
    }
    /**
     * Returns null for null input or corrupt data. A truncated stream never reaches finished(),
     * so null is also returned once inflate returns 0 and needs more input.
     */
    public static byte[] decompress(byte[] cmpBytes){
        if(cmpBytes == null){
            return null;
        }
        Inflater inflater = new Inflater();
        inflater.setInput(cmpBytes);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buf = new byte[128];
        while(!inflater.finished()){
            try {
                int size = inflater.inflate(buf);
                // needsDictionary covers streams made with a preset dictionary, which this code
                // never supplies.
                if(size == 0 && (inflater.needsInput() || inflater.needsDictionary())){
                    inflater.end();
                    return null;
                }
                os.write(buf,0,size);
            } catch (DataFormatException e) {
                e.printStackTrace();
                return null;
            }
        }
        inflater.end();
        return os.toByteArray();
    }
}

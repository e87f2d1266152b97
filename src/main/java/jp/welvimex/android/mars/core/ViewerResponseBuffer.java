/*
 * Reusable byte array exposed as a DataInputStream for decoding responses. write copies data to
 * the start of the array, and reset rewinds the stream to offset 0.
 */
package jp.welvimex.android.mars.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class ViewerResponseBuffer {
    public byte[] buffer;
    public DataInputStream dataInput;
    public ByteArrayInputStream stream;

    public ViewerResponseBuffer() {
        allocate(64);
    }

    public final void allocate(int size) {
        this.buffer = new byte[size];
        this.stream = new ByteArrayInputStream(this.buffer);
        this.dataInput = new DataInputStream(this.stream);
    }

    public DataInputStream getDataInput() {
        return this.dataInput;
    }

    public void reset() {
        this.stream.reset();
    }

    public void write(byte[] data) {
        if (this.buffer.length < data.length) {
            // Growth doubles the data length, so 100 bytes turns a 64-byte array into a 200-byte
            // one. This also replaces the stream, so an older getDataInput result keeps reading
            // the old array.
            allocate(data.length * 2);
        }
        System.arraycopy(data, 0, this.buffer, 0, data.length);
    }
}

package com.talbeza.bookreader.container;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides utility methods for working with byte arrays and I/O streams.
 *
 */
public class ByteStreams {

  /**
   * Throws NullPointerException with no message.
   */
  public static <T> void checkNotNull(T instance) {
    if (instance == null) {
      throw new NullPointerException();
    }
  }

  private static final int BUF_SIZE = 4096;

  /**
   * Copies all bytes from the input stream to the output stream.
   * Does not close or flush either stream.
   *
   * @param from the input stream to read from
   * @param to the output stream to write to
   * @throws IOException if an I/O error occurs
   */
  public static void copy(InputStream from, OutputStream to) throws IOException {
    checkNotNull(from);
    checkNotNull(to);
    byte[] buf = new byte[BUF_SIZE];
    int r;
    // A read may return fewer than BUF_SIZE bytes, so only r bytes are written each pass. Loops
    // until end of stream; a stream that never ends never returns.
    while ((r = from.read(buf)) != -1) {
      to.write(buf, 0, r);
    }
  }

  /**
   * Reads all bytes from an input stream into a byte array and returns it.
   * Does not close the stream.
   *
   * @param in the input stream to read from
   * @return the byte array
   * @throws IOException if an I/O error occurs
   */
  public static byte[] toByteArray(InputStream in) throws IOException {
    // Buffers the whole stream in memory; an empty stream yields a zero-length array.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copy(in, out);
    return out.toByteArray();
  }
}

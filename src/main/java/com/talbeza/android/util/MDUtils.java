/*
 * Computes and checks MD5 digests of part of a file plus extra bytes, and stores the digests in a
 * separate file. computeDigest reads up to size bytes from the tail by default. saveFileWithDigest
 * writes that digest as raw bytes after a free-space check. verifyDigest compares a stored digest
 * with the tail digest, then with one taken from the head. toHex renders digests as lowercase
 * two-digit hex for comparison.
 */
package com.talbeza.android.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MDUtils {
    private enum ReadPos
    {
        HEAD, // 先頭から
        TAIL  // 末尾から
    }
    public static class NoSpaceLeftOnDeviceException extends IOException {
    }

    public static final ReadPos defaultReadPos = ReadPos.TAIL;

    public static String toHex(final byte[] digest) {
        StringBuilder sb = new StringBuilder(digest.length*2);
        for (byte b : digest) {
          // Masking with 0xff maps negative bytes to 0..255, so -1 becomes ff. Single digits get a
          // leading zero, so 10 becomes 0a.
          String hex = Integer.toHexString(((int)b)&0xff);
          if (hex.length() == 1) {
            sb.append('0');
          }
          sb.append(hex);
        }
        String ret = sb.toString();
        if (ret.length() != digest.length*2){
            new IllegalStateException("ret length is wrang");
        }
        return ret;
    }

    /**
     * バイト列に対してMD5を求めて、16進数の文字列で返す
     * @param data 対象のバイト列
     * @return 算出したMD5文字列
     */
    public static String md5Hex(final byte[] data) throws NoSuchAlgorithmException {

        byte[] digest = digest2(data, "MD5");
        return toHex(digest);

    }

    static public byte[] saveFileWithDigest(final String pathSaveFile, final String pathDigestFile, final int size,
                                            final byte[] bytesAppend) throws IOException, NoSuchAlgorithmException
    {
        // The digest is taken with defaultReadPos, which is TAIL.
        byte[] bytesCks = computeDigest(pathSaveFile, size, bytesAppend, "MD5", defaultReadPos);

        long freeBytes = FileUtils.availableBytes(pathSaveFile);
        // Free bytes on the saved file's storage are compared with the digest length, which is 16
        // bytes for MD5.
        if (freeBytes <= bytesCks.length) {
            // ディスク不足
            throw new MDUtils.NoSpaceLeftOnDeviceException();
        }

        // Any existing digest file is overwritten, and the digest is written as raw bytes, not
        // hex.
        FileOutputStream osChecksum = new FileOutputStream(pathDigestFile);
        osChecksum.write(bytesCks);
        osChecksum.close();
        return bytesCks;
    }

    public static byte[] digest2(final byte[] data, String algorithm) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        byte[] digest = md.digest(data);
        return digest;
    }

    /*
        ファイルのsizeバイト分と付加データからダイジェストを算出する
     */
    public static byte[] computeDigest(final String pathFile, final int size, final byte[] bytesAppend, String algorithm, ReadPos rp
    ) throws IOException, NoSuchAlgorithmException
    {
        final int bufferSize = 8192;
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(pathFile), bufferSize);

        MessageDigest md = MessageDigest.getInstance(algorithm);
        int readSize  = 0;
        int totalSize = 0;
        byte[] bufferRead = new byte[bufferSize];

        if (rp == ReadPos.TAIL)
        {
            // available() serves as the remaining file length, so skipping available() minus size
            // leaves the last size bytes. A file no longer than size is read whole.
            long skipAvailable = bis.available() - size;
            if (skipAvailable > 0) {
                // 極端に小さなファイルに対応
                bis.skip(skipAvailable);
            }
        }

        for(;;)
        {
            // Each pass requests at most 8192 bytes, so for size 20000 the reads are 8192, 8192
            // and 3616. The loop ends after size bytes or at end of file.
            int readRequest = size - totalSize;       // rest of size-byte
            if (readRequest > bufferRead.length) {
                readRequest = bufferRead.length;
            }
            readSize = bis.read(bufferRead, 0, readRequest);
            if(readSize > 0) {
                md.update(bufferRead, 0, readSize);
            }
            totalSize += readSize;
            if(readSize == -1 || totalSize >= size) break;
        }

        bis.close();
        // bytesAppend is hashed after the file bytes, so the same file with different extra bytes
        // gives a different digest.
        md.update(bytesAppend);

        return md.digest(); // returns checksum
    }

    public static boolean verifyDigest(final String pathChecksumFile,
                                       final String pathFile, final int size, final byte[] bytesAppend) throws IOException, NoSuchAlgorithmException {

        byte[] checksum_key = computeDigest(pathFile, size, bytesAppend, "MD5", defaultReadPos);
        final byte[] data = new byte[checksum_key.length];
        FileInputStream fChecksum = new FileInputStream(pathChecksumFile);
        int totalLen = 0;
        int readLen = 0;
        do {
            // Reads until the digest-length buffer is full or the file ends, since a single read
            // may return fewer bytes.
            readLen = fChecksum.read(data, totalLen, data.length - totalLen);
            totalLen += readLen;
        } while (readLen != -1 && totalLen != data.length);
        fChecksum.close();

        // 比較
        if(toHex(data).equals(toHex(checksum_key))) {
            return true;
        }

        // 先頭から算出したダイジェストとも比較する
        byte[] checksum_key_alter = computeDigest(pathFile, size, bytesAppend, "MD5", ReadPos.HEAD);
        if(toHex(data).equals(toHex(checksum_key_alter))) {
            return true;
        }
        return false;
    }

    public static int md5Length() {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // MD5 digests are 16 bytes; 0 is returned only if MD5 is unavailable.
            return md.getDigestLength();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return 0;
        }
    }
}

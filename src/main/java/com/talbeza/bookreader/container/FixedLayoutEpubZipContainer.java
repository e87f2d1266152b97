/*
 * Reads a fixed-layout ePub straight from a zip archive. The constructor opens the ZipFile,
 * openContent streams the entry at an exact relative path or throws IOException if it is absent,
 * and close releases superclass state before closing the archive.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * zip形式で格納されたePub形式のデータにアクセスする機能を実装。
 * Containerの実装クラスのひとつ
 */
public class FixedLayoutEpubZipContainer extends AbstractFixedLayoutEpubContainer {
  /** このZip内のデータを表現しているZipFileのインスタンスを保持 */
  public final ZipFile mZipFile;

  /** 指定したzipファイルを開いて構築する */
  public FixedLayoutEpubZipContainer(@NonNull File containerPath) throws IOException {
    mZipFile = new ZipFile(containerPath);
  }

  @Override
  public void close() throws IOException {
    super.close();
    mZipFile.close();
  }

  @Override
  @NonNull
  public InputStream openContent(@NonNull String relativePath) throws IOException {
    ZipEntry entry = mZipFile.getEntry(relativePath);
    if (null == entry) {
      throw new IOException(relativePath + " is not found.");
    }
    return mZipFile.getInputStream(entry);
  }

}

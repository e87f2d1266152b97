package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * zip形式で格納されたリフローEPUBのデータにアクセスする機能を実装。
 * Containerの実装クラスのひとつ
 */
public class ReflowableEpubZipContainer extends AbstractReflowableEpubContainer {
  /** このZip内のデータを表現しているZipFileのインスタンスを保持 */
  public final ZipFile mZipFile;

  /**
   * 指定したzipファイルを開いて構築する
   * @param containerPath コンテナファイルのパス
   * @throws IOException zipファイルとして開けなかった場合
   */
  public ReflowableEpubZipContainer(@NonNull String containerPath) throws IOException {
    // The ZipFile stays open for the life of the container; every openContent stream reads through
    // it, so finish with those streams before close().
    mZipFile = new ZipFile(containerPath);
  }

  @Override
  public void close() throws IOException {
    mZipFile.close();
  }

  @Override
  public long getContentSize(@NonNull String path) {
    ZipEntry entry = mZipFile.getEntry(path);
    // -1 means the entry is missing or its size is unknown.
    return (entry == null) ? -1 : entry.getSize();
  }

  @Override
  @NonNull
  public InputStream openContent(@NonNull String relativePath) throws IOException {
    ZipEntry entry = mZipFile.getEntry(relativePath);
    // A missing entry is reported as FileNotFoundException, which the file provider turns into
    // a null stream and container.xml parsing into an empty rootfile list.
    if (null == entry) {
      throw new FileNotFoundException(relativePath + " is not found.");
    }
    // Each call opens a new stream on the entry, and the caller closes it.
    return mZipFile.getInputStream(entry);
  }
}

/*
 * Presents the images inside a zip archive as an ordered page list. createPathList opens the
 * archive once to collect non-directory entries ending in .jpg, .jpeg or .png, ignoring case, and
 * sorts them by file name. It hands the resulting array to the superclass. The constructor then
 * reopens the archive and keeps it open for openContent until close.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 格納されている画像ファイルを並べて表示する Container をサポートするクラス。
 * 画像ファイルはファイル名で昇順にならんでいるものとする。
 * Containerの実装クラスのひとつ
 */
public class ImageListZipContainer extends AbstractImageListContainer {
  public static final String[] SUPPORTED_IMAGE_TYPE = {".jpg", ".jpeg", ".png"};
  /** このZip内のデータを表現しているZipFileのインスタンスを保持 */
  public final ZipFile mZipFile;

  /**
   * 指定したzipファイルを開いて構築する
   * @param containerPath コンテナファイルのパス
   * @throws	IOException	コンテナに含まれるファイルパスのリストを作成できなかった場合
   */
  public ImageListZipContainer(@NonNull File containerPath)
      throws IOException {
    // The list must be built before mZipFile is assigned because super(...) has to come first, so
    // the archive is opened twice.
    super(createPathList(containerPath));
    mZipFile = new ZipFile(containerPath);
  }

  /**
   * 与えられたパスに対して Zip形式で開いて必要な情報をかき集めて序列を返す
   * @param containerPath コンテナファイルのパス
   * @return ファイル名順に並べた画像ファイルのパス
   * @throws  IOException   アクセス不能だった場合
   */
  @NonNull
  public static String[] createPathList(@NonNull File containerPath) throws IOException{
    ZipFile zipFile = new ZipFile(containerPath);
    Enumeration<? extends ZipEntry> enm = zipFile.entries();
    List<String> pathList = new ArrayList<>(zipFile.size());
    try {
      while (enm.hasMoreElements()) {
        ZipEntry entry = enm.nextElement();
        if (!entry.isDirectory() && isSupportedImageType(entry.getName())) {
          pathList.add(entry.getName());
        }
      }
    } catch (IllegalArgumentException iae) {
      // Rethrown as IOException so callers deal with a single error type; the finally block still
      // closes the temporary ZipFile.
      throw new IOException(iae);
    } finally {
      zipFile.close();
    }
    // ファイル名を元にした序列にする
    Collections.sort(pathList, (firstPath, secondPath) -> {
      String firstFileName = firstPath.substring(firstPath.lastIndexOf('/') + 1);
      String secondFileName = secondPath.substring(secondPath.lastIndexOf('/') + 1);
      return firstFileName.compareTo(secondFileName);
    });
    final String[] paths = new String[pathList.size()];
    return pathList.toArray(paths);
  }

  /**
   * 与えられたファイル名がサポート対象となる画像ファイルかを返す
   *
   * @param fileName ファイル名
   * @return フォーマットがサポート対象の形式なら true
   */
  public static boolean isSupportedImageType(@NonNull String fileName) {
    for (String postfix : SUPPORTED_IMAGE_TYPE) {
      // regionMatches with ignoreCase compares the tail of the name to the suffix, so "P01.JPG"
      // matches ".jpg". A name shorter than the suffix gives a negative offset and simply does not
      // match.
      if (fileName != null
          && fileName.regionMatches(true, fileName.length() - postfix.length(), postfix, 0, postfix.length()))
      {
        return true;
      }
    }
    return false;
  }

  // 画像リストには Publication 情報がないため null を返す
  @Nullable
  @Override
  public Publication getPublication() {
    return null;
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

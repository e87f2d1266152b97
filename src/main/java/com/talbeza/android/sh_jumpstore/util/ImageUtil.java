/*
 * Image helpers: a map from image type to its leading signature bytes, holding only the JPEG
 * start-of-image marker, and decodeAsset, which decodes a file from the app's assets into a
 * Bitmap.
 */
package com.talbeza.android.sh_jumpstore.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

public final class ImageUtil {

	public enum ImageType {
		JPG,
		OTHER, ;
	}

	public static final byte[] JPEG_SOI_MARKER = {
		(byte)0xFF, (byte)0xD8 // Start of Image
	};

	/**
	 * Filled in the anonymous subclass's initializer; OTHER has no entry, so looking it up returns
	 * null.
	 */
	public static final Map<ImageType, byte[]> SIGNATURES_BY_TYPE = new EnumMap<ImageType, byte[]>(ImageType.class) {
		{
			put(ImageType.JPG, JPEG_SOI_MARKER);
		}
	};

	/** Signature のうち最も大きい長さを求める(結果は保持しない) */
	static {
		int buff_MaximumSize = 0;
		for(final byte[] signature : SIGNATURES_BY_TYPE.values()) {
			if(buff_MaximumSize < signature.length) {
				buff_MaximumSize = signature.length;
			}
		}
	}
	
	/**
	 * アセットフォルダに存在する指定のファイルを {@link Bitmap} にデコードします。
	 * @param context				コンテキスト
	 * @param assetFileName	アセットファイル名
	 * @return						デコードされたBitmap。decodeに失敗した場合は null。
	 */
	public static Bitmap decodeAsset(Context context, String assetFileName) {
		Bitmap bitmap = null;
		
		try {
			final InputStream in = context.getAssets().open(assetFileName);
			final BufferedInputStream bin = new BufferedInputStream(in);
			// Both streams are closed in finally even if decoding throws. decodeStream returns
			// null for undecodable data, and a missing asset is logged, so the method returns null
			// in both cases.
			try {
				bitmap = BitmapFactory.decodeStream(bin);
				
			} finally {
				in.close();
				bin.close();
			}
		} catch (final FileNotFoundException e) {
			e.printStackTrace();

		} catch (final IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}

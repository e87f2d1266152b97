/*
 * Resizes bitmaps, and decodes files or streams with power-of-two subsampling so that large images
 * load near a chosen size. decodeSampledFile opens the same path twice, because
 * decodeSampledStream reads the first stream only for bounds and decodes pixels from the second.
 * decodeSampledStream closes both streams itself. PatchInputStream keeps skip going until the full
 * count is skipped, and PlurkInputStream rewrites certain bytes of each buffer it reads.
 */
package com.talbeza.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 静的メソッドのみをもつ、画像に対する処理をまとめたクラス
 */
public final class BitmapUtils {

    public enum FlipType {
        VERTICAL,
        HORIZONTAL
    }

    public enum ScaleType {
        FIT_XY,
        SCALE_MATCH
    }

    /**
     * Bitmapを伸縮する
     *
     * @param type         スケールタイプ
     * @param source       元となる画像
     * @param targetWidth  伸縮後の幅
     * @param targetHeight 伸縮後の高さ
     * @param filter       フィルタの追加を行うか
     * @return 伸縮後のBitmap
     */
    public static Bitmap scaleBitmap(BitmapUtils.ScaleType type, Bitmap source, int targetWidth, int targetHeight, boolean filter) {
        // FIT_XY keeps these target sizes and stretches the image to them regardless of its aspect
        // ratio.
        int width = targetWidth;
        int height = targetHeight;
        switch (type) {
            case FIT_XY:
                break;
            case SCALE_MATCH:
                float scale = 0;
                float targetScale = ((float) targetWidth) / ((float) targetHeight);
                float bitmapScale = ((float) source.getWidth()) / ((float) source.getHeight());
                // If the target's aspect ratio is no wider than the bitmap's, the image fits to
                // width; otherwise it fits to height, so the result fits inside the target.
                // Example: a 400x200 bitmap going into 100x100 gives ratios 1 and 2 and a scale of
                // 0.25, so the result is 100x50.
                if (targetScale <= bitmapScale) {
                    scale = (float) targetWidth / (float) source.getWidth();
                    height = (int) (source.getHeight() * scale);
                } else {
                    scale = (float) targetHeight / (float) source.getHeight();
                    width = (int) (source.getWidth() * scale);
                }
                break;
            default:
                break;
        }

        return Bitmap.createScaledBitmap(source, width, height, filter);
    }

    /**
     * 画像を読み込むときに、指定サイズに合わせて縮小する。
     *
     * @param path 対象画像のパス
     * @param MAXIMUM_SIZE 指定した値よりも縦横いずれかが大きい場合は読み込むときに縮小する
     * @return デコードされたBitmap
     */
    public static Bitmap decodeSampledFile(String path, int MAXIMUM_SIZE) {
        FileInputStream fs1 = null;
        FileInputStream fs2 = null;

        try {
            fs1 = new FileInputStream(path);
            fs2 = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Only fs1 can be open here: the exception comes from one of the two constructors.
            try {
                if(fs1 != null)fs1.close();
            } catch (final IOException e1) {
                e1.printStackTrace();
            }
            return null;
        }
        return decodeSampledStream(fs1, fs2, MAXIMUM_SIZE);
    }

    public static Bitmap decodeSampledStream(InputStream s1, InputStream s2, int MAXIMUM_SIZE) {

        Bitmap resampledBitmap = null;
        int scale = 1;
        final BitmapFactory.Options initialOpt = new BitmapFactory.Options();

        // -1 selects a default limit of 1024.
        if(MAXIMUM_SIZE == -1) {
            MAXIMUM_SIZE = 1024;
        }

        // Because inJustDecodeBounds is set, the first stream yields only outWidth and outHeight
        // and no pixels.
        s1 = new BitmapUtils.PatchInputStream(s1);
        initialOpt.inJustDecodeBounds = true;
        initialOpt.inScaled = false;
        BitmapFactory.decodeStream(s1, null, initialOpt);

        // 縮小率は2のべき乗にする
        if(initialOpt.outHeight > MAXIMUM_SIZE || initialOpt.outWidth > MAXIMUM_SIZE) {
            // The exponent is round(log2(longest side / limit)). For a 4000x3000 image with limit
            // 1024, log2(3.91) is about 1.97, which rounds to 2, so inSampleSize is 4 and the
            // result is about 1000x750. A 1200-pixel side rounds to 0 and decodes at full size.
            scale = (int) Math.pow(2, (int) Math.round(Math.log( (double)MAXIMUM_SIZE / Math.max(initialOpt.outHeight, initialOpt.outWidth)) / (Math.log(0.5))));
        }

        final BitmapFactory.Options optRetry = new BitmapFactory.Options();
        optRetry.inSampleSize = scale;
        optRetry.inScaled = false;
        // RGB_565 stores two bytes per pixel and drops alpha.
        optRetry.inPreferredConfig = Bitmap.Config.RGB_565;
        resampledBitmap = BitmapFactory.decodeStream(s2, null ,optRetry);

        try {
            s1.close();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        try {
            s2.close();
        } catch (final IOException e) {
            e.printStackTrace();
        }

        return resampledBitmap;
    }

    public static class PatchInputStream extends FilterInputStream {
        public PatchInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long byteCount) throws IOException {
            long skipped = 0L;
            while (skipped < byteCount) {
                long s = in.skip(byteCount - skipped);
                if (s == 0L) {
                    break;
                }
                skipped += s;
            }
            return skipped;
        }
    }

    public static class PlurkInputStream extends FilterInputStream {

        /**
         * Wraps no stream, so reads work only after a subclass or caller sets the protected in
         * field.
         */
        protected PlurkInputStream() {
            super(null);
        }

        @Override
        public int read(byte[] byteArray, int offset, int length) throws IOException {
            int n = super.read(byteArray, offset, length);

            // ','の後に続く1～48の値を、その次のバイトが0の場合に0へ置き換える
            int head   = 6;
            // The scan stops four bytes before the end of the array so that idx+4 stays in bounds.
            int size   = byteArray.length-4;
            for (int idx = head; idx < size; idx++) {
                if (byteArray[idx] != ',') continue;

                if (byteArray[idx+2] == 0 && byteArray[idx+1] > 0 && byteArray[idx+1] <= 48) {
                    byteArray[idx+1] = 0;
                }
                if (byteArray[idx+4] == 0 && byteArray[idx+3] > 0 && byteArray[idx+3] <= 48) {
                    byteArray[idx+3] = 0;
                }
            }
            return n;
        }
    }
}

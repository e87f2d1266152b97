/*
 * Pairs a bitmap with one OpenGL texture name stored in textureIds[0], where 0 means no texture
 * exists. createTexture uploads the bitmap only when no name is set, and deleteTexture acts only
 * when one is.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.ramen.Ramen;

public abstract class BitmapTexture {


    public final int[] textureIds = new int[1];


    @NonNull
    public final Bitmap bitmap;


    public BitmapTexture(@NonNull Bitmap bitmap) {
        this.bitmap = bitmap;
    }


    /**
     * Each call makes a new Canvas that draws into bitmap.
     */
    @NonNull
    public Canvas getCanvas() {
        return new Canvas(bitmap);
    }


    @NonNull
    public Bitmap getBitmap() {
        return bitmap;
    }


    public int getTextureId() {
        return textureIds[0];
    }


    public int getWidth2() {
        return bitmap.getWidth();
    }


    public void deleteTexture(@NonNull GL10 gl) {
        if (getTextureId() == 0) {
            return;
        }

        Ramen.deleteTextures(gl, textureIds);
    }


    public void createTexture(@NonNull GL10 gl) {
        if (getTextureId() != 0) {
            return;
        }

        Ramen.loadTexture(gl, textureIds, 0, bitmap);
    }


}

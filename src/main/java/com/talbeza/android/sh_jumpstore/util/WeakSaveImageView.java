/*
 * Keeps ImageViews keyed by page position and later strips their drawables in one pass.
 */
package com.talbeza.android.sh_jumpstore.util;

import android.widget.ImageView;

import java.util.WeakHashMap;

/**
 * WeakHashMap を使用して ImageView を保持するクラス
 */
public class WeakSaveImageView {

    /**
     * The keys are boxed Integers, so the map's weak referencing applies to those key objects, not
     * to the views.
     */
    public final WeakHashMap<Integer, ImageView> views = new WeakHashMap<>();

    /**
     * 追加する
     * @param position 要素の位置
     * @param view ImageView
     */
    public void putView(int position, ImageView view) {
        this.views.put(position, view);
    }

    /**
     * 保持している ImageView の画像を外し、保持をやめる
     */
    public void clearViews() {
        // Each held view loses its drawable before the map is emptied.
        for (Integer index : this.views.keySet()) {
            ImageView view =  this.views.get(index);
            if (null != view) {
                view.setImageDrawable(null);
            }
        }
        this.views.clear();
    }

}

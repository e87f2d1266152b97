package com.talbeza.bookreader;

import java.util.EventListener;

/** ImageViewerMultiPageView上でのPageViewの描画を捕捉するためのEventListener */
public interface DrawListener extends EventListener {
    /**
     * PageViewの描画が完了したときにコールバックされる.
     *
     * <p>注意： onPageDrawFinished()コールバックは呼ばれたが実際には描画が実行されない場合がある。
     * (他のPageViewに関する描画が完了後、dispatchDraw()されていない場合等)
     */
    void onPageDrawFinished();

    /**
     * PageViewの描画対象のLeaf(本文、挿絵等)がない場合にコールバックされる.
     *
     * <p>注意： 本文、挿絵等併せてもLeafが一つもないページ（つまり本文が存在しない場合）のみ、このコールバックがヒットする。 本文Leafがおり、挿絵が存在しないページは、挿絵等描画処理が無いだけとして扱われ、このコールバックが呼ばれない。
     */
    void onPageDrawMiss();
}

package com.talbeza.bookreader.container;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 解析済みの NCX（EPUB 2 の目次）。
 */
public class Ncx {

    /** navMap 内のナビゲーションポイント（文書順）。 */
    public final List<NcxNavPoint> mNavPoints = new ArrayList<>();

    /**
     * @param navPoint 文書順で追加するナビゲーションポイント
     */
    public void addNavPoint(@NonNull NcxNavPoint navPoint) {
        // Points are kept in start-tag order, with nested navPoints flattened.
        mNavPoints.add(navPoint);
    }

    /**
     * @return playOrder の昇順に並べたナビゲーションポイント。playOrder が同じものは文書順。
     */
    @NonNull
    public NcxNavPoint[] getSortedNavPoints() {
        // A copy is sorted, so mNavPoints keeps document order for later calls.
        List<NcxNavPoint> sorted = new ArrayList<>(mNavPoints);
        // Collections.sort is stable, so equal play orders keep document order.
        Collections.sort(sorted, (a, b) -> Integer.compare(a.getPlayOrder(), b.getPlayOrder()));
        return sorted.toArray(new NcxNavPoint[0]);
    }

    /**
     * NCX の navPoint 要素。
     */
    public static class NcxNavPoint implements NavPoint {
        public final String mLabel;
        public final Uri mUri;
        public final int mPlayOrder;

        /**
         * @param label 最初の navLabel のテキスト
         * @param uri content 要素の src を解決した URI
         * @param playOrder playOrder 属性値
         */
        public NcxNavPoint(@NonNull String label, @NonNull URI uri, int playOrder) {
            mLabel = label;
            // The conversion goes through the ASCII form, so non-ASCII characters arrive
            // percent-encoded.
            mUri = Uri.parse(uri.toASCIIString());
            mPlayOrder = playOrder;
        }

        @NonNull
        @Override
        public Uri getUri() {
            return mUri;
        }

        @NonNull
        @Override
        public String getDefaultLabel() {
            return mLabel;
        }

        @Override
        public int getPlayOrder() {
            return mPlayOrder;
        }

        @NonNull
        @Override
        public String getCaption() {
            // This is the same text as getDefaultLabel. It is empty when the navPoint had no
            // label.
            return mLabel;
        }
    }
}

/*
 * Holds how many size, primary-tile and secondary-tile dispatcher threads TileLoader starts, and
 * their total sets the length of its dispatcher array. The fields are public and stay zero on an
 * instance made with the constructor, while the Builder starts each count at 2 and rejects values
 * below 1.
 */
package jp.welvimex.android.ramen;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public class TileLoaderParams {

    public int sizeThreads;
    public int primaryThreads;
    public int secondaryThreads;

    public TileLoaderParams() {

    }

    public int getPrimaryThreads() {
        return primaryThreads;
    }

    public int getSecondaryThreads() {
        return secondaryThreads;
    }

    public int getSizeThreads() {
        return sizeThreads;
    }

    /**
     * With the Builder defaults this is 2 + 2 + 2 = 6.
     */
    public int getTotalThreads() {
        return sizeThreads + primaryThreads + secondaryThreads;
    }

    public static class Builder {

        public int sizeThreads = 2;
        public int primaryThreads = 2;
        public int secondaryThreads = 2;

        @NonNull
        public Builder setPrimaryThreads(@IntRange(from = 1) int size) {
            if (size < 1) {
                throw new IllegalArgumentException("size = " + size);
            }
            this.primaryThreads = size;
            return this;
        }

        @NonNull
        public Builder setSecondaryThreads(@IntRange(from = 1) int size) {
            if (size < 1) {
                throw new IllegalArgumentException("size = " + size);
            }
            this.secondaryThreads = size;
            return this;
        }

        @NonNull
        public Builder setSizeThreads(@IntRange(from = 1) int size) {
            if (size < 1) {
                throw new IllegalArgumentException("size = " + size);
            }
            this.sizeThreads = size;
            return this;
        }

        @NonNull
        public TileLoaderParams build() {
            // Copies the current counts into a new instance, so later Builder changes don't affect
            // it.
            TileLoaderParams params = new TileLoaderParams();
            params.sizeThreads = sizeThreads;
            params.primaryThreads = primaryThreads;
            params.secondaryThreads = secondaryThreads;
            return params;
        }
    }
}

/*
 * Collects the start-up options that MarsView.initialize hands to its ViewerCore, built through
 * the nested Builder.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Start-up settings of a mars viewer: the font families that stand for the generic CSS families,
 * and whether the renderer runs in a single process.
 */
public class MarsInitParams {

    /**
     * Each family stays null until set. The builder sets the standard, serif and sans-serif
     * families; the other three are set only through their public fields.
     */
    @Nullable public String standardFont;
    @Nullable public String sansSerifFont;
    @Nullable public String serifFont;
    @Nullable public String cursiveFont;
    @Nullable public String fantasyFont;
    @Nullable public String fixedFont;
    public boolean singleProcess;

    @Nullable
    public String getStandardFont() {
        return standardFont;
    }

    @Nullable
    public String getSansSerifFont() {
        return sansSerifFont;
    }

    @Nullable
    public String getSerifFont() {
        return serifFont;
    }

    @Nullable
    public String getCursiveFont() {
        return cursiveFont;
    }

    @Nullable
    public String getFantasyFont() {
        return fantasyFont;
    }

    @Nullable
    public String getFixedFont() {
        return fixedFont;
    }

    public static class Builder {

        /**
         * The builder writes straight into this one instance.
         */
        public final MarsInitParams params = new MarsInitParams();

        /** Sets the standard font family. */
        @NonNull
        public Builder setStandardFont(@Nullable String family) {
            params.standardFont = family;
            return this;
        }

        /** Sets the serif font family. */
        @NonNull
        public Builder setSerifFont(@Nullable String family) {
            params.serifFont = family;
            return this;
        }

        /** Sets the sans-serif font family. */
        @NonNull
        public Builder setSansSerifFont(@Nullable String family) {
            params.sansSerifFont = family;
            return this;
        }

        /** Sets whether the renderer runs in the app's own process. */
        @NonNull
        public Builder setSingleProcess(boolean singleProcess) {
            params.singleProcess = singleProcess;
            return this;
        }

        /** Builds the parameters. */
        @NonNull
        public MarsInitParams build() {
            // Returns that same instance, not a copy, so setters called after build still change
            // the params already handed out.
            return params;
        }
    }
}

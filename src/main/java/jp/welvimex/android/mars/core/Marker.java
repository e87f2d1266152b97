/*
 * Holds a marker's name, title and content color, fixed at construction and read through getters.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import jp.welvimex.android.mars.core.setting.ContentColor;

/**
 * マーカーを表すクラスです。
 */
public class Marker {
    @NonNull
    public final String name;
    @NonNull
    public final String title;
    @NonNull
    public final ContentColor color;

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    /**
     * Stores the arguments as given, without checks.
     */
    public Marker(@NonNull String name, @NonNull String title, @NonNull ContentColor color) {
        this.name = name;
        this.title = title;
        this.color = color;
    }

    @NonNull
    public ContentColor getColor() {
        return color;
    }
}

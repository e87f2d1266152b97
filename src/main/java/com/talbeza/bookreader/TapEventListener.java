/*
 * Defines callbacks for single tap, double tap and long press. Each receives an immutable TapEvent
 * holding the tap coordinates, what was hit, whether the event was already handled, and an
 * optional Uri and id. The shorter TapEvent constructors fill in defaults and pass them to the
 * six-argument one, the only place the fields are assigned.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EventListener;

/**
 * Tapやlong pressなどが起きたときに通知を受け取るリスナーのためのイベントリスナー
 */
public interface TapEventListener extends EventListener {

    /**
     * ユーザーがSingle Tap動作をした際に呼ばれる
     * @param event イベント情報
     */
    void onSingleTap(@NonNull TapEvent event);

    /**
     * ユーザーがDouble Tap動作をした際に呼ばれる
     * @param event イベント情報
     */
    void onDoubleTap(@NonNull TapEvent event);

    /**
     * ユーザーがLong Press動作をした際に呼ばれる
     * @param event イベント情報
     */
    void onLongPress(@NonNull TapEvent event);

    /**
     * ユーザーが実際に触れているものの種類
     */
    enum TargetType {
        /** 何にも当たっていない */
        NONE,

        /** ハイライトに当たっている */
        HIGHLIGHT,

        /** 画像に当たっている */
        IMAGE,

        /** 動画に当たっている */
        VIDEO,

        /** 内部リンクに当たっている */
        INTERNAL_LINK,

        /** 外部リンクに当たっている */
        EXTERNAL_LINK,
    }

    /**
     * All fields are public final and set once, so an event cannot change after it is built. The
     * getters simply return them.
     */
    class TapEvent {
        /** X座標 */
        public final float mX;

        /** Y座標 */
        public final float mY;

        /** タッチしたものの種類 */
        @NonNull
        public final TargetType mTargetType;

        /** このイベントが既に処理済みかどうか */
        public final boolean mIsHandled;

        /** {@code TargetType} が {@code INTERNAL_LINK} や {@code EXTERNAL_LINK} の場合、遷移先を示す {@code Uri} */
        @Nullable
        public final Uri mUri;

        /**
         * イベントに付随するID。
         */
        @Nullable
        public final String mId;

        /**
         * Defaults to not handled, with neither a Uri nor an id, for example a plain tap on
         * TargetType.NONE.
         */
        public TapEvent(float x, float y, @NonNull TargetType target) {
            this(x, y, target, false);
        }

        public TapEvent(float x, float y, @NonNull TargetType target, boolean isHandled) {
            this(x, y, target, isHandled, null, null);
        }

        /**
         * Sets the Uri and leaves the id null. Nothing here ties the Uri to a link target type.
         */
        public TapEvent(float x, float y, @NonNull TargetType target, boolean isHandled,
                        @NonNull Uri uri) {
            this(x, y, target, isHandled, uri, null);
        }

        /**
         * ID指定を含むイベントを生成するコンストラクター。
         */
        public TapEvent(float x, float y, @NonNull TargetType target, boolean isHandled,
                        @NonNull String id) {
            // Sets the id and leaves the Uri null. An event from the four- or five-argument
            // overloads carries at most one of the two; only the six-argument form sets both.
            this(x, y, target, isHandled, null, id);
        }

        public TapEvent(float x, float y, @NonNull TargetType target, boolean isHandled,
                        @Nullable Uri uri, @Nullable String id) {
            mX = x;
            mY = y;
            mTargetType = target;
            mIsHandled = isHandled;
            mUri = uri;
            mId = id;
        }

        /**
         * @return イベントに付随するID
         */
        @Nullable
        public String getId() {
            return mId;
        }

        /**
         * ユーザーが実際に触っているものの種類を返す
         * @return 種類
         */
        @NonNull
        public TargetType getTargetType() {
            return mTargetType;
        }

        /**
         *
         * @return 遷移先
         */
        @Nullable
        public Uri getUri() {
            return mUri;
        }

        /**
         * @return ユーザーがTapをした位置のX座標
         */
        public float getX() {
            return mX;
        }

        /**
         * @return ユーザーがTapをした位置のY座標
         */
        public float getY() {
            return mY;
        }

        /**
         * 既に処理されたイベントかどうか
         * @return 処理済みの場合は true
         */
        public boolean isHandled() {
            return mIsHandled;
        }

        @NonNull
        @Override
        public String toString() {
            // Lists every field except isHandled. String concatenation prints "null" for a missing
            // Uri or id.
            return "TapEvent(x=" + mX + ", y=" + mY + ", targetType=" + mTargetType
                + ", uri=" + mUri + ", id=" + mId + ")";
        }
    }
}

/*
 * Plays a book video inside a custom view handed to a CustomViewListener. The constructor
 * registers the container with OcfContentProvider and keeps the returned converter, which play
 * uses to absolutize the src. play builds a VideoView in a white FrameLayout, optionally covers it
 * with a loading view, starts playback and shows the layout. onPrepared removes the loading view,
 * onCompletion asks the listener to hide, and the hidden callback stops playback and drops the
 * views. play does nothing until setCustomViewListener has been called, and destroy unregisters
 * the container.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.AbstractReflowableEpubContainer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import jp.welvimex.android.mars.core.util.MarsLog;

public class VideoViewProxy implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * 動画のローディングViewを提供します。
     * 提供されるローディングViewを変更したい場合などに使用します。
     * */
    interface LoadingViewProvider {
        /**
         * 動画の初期ローディングViewを取得する
         * @return 任意のView
         */
        @Nullable
        View getVideoLoadingProgressView();
    }

    /**
     * Header name used to pass the WebView cookie for the video URL.
     */
    public static final String COOKIE = "Cookie";

    public OcfContentProvider.UriConverter mUriConverter;
    public VideoView mVideoView;
    public Context mContext;
    public CustomViewListener mCustomViewListener;
    public FrameLayout mLayout;
    @Nullable public View mLoadingView = null;
    @Nullable public LoadingViewProvider mLoadingViewProvider = null;

    /**
     * Also nulls mLayout, so an onPrepared that arrives after hiding returns early.
     */
    public CustomViewHiddenCallback mCustomViewHiddenCallback = new CustomViewHiddenCallback() {
        @Override
        public void onCustomViewHidden() {
            if (mVideoView != null) {
                if (mVideoView.isPlaying()) {
                    mVideoView.stopPlayback();
                }
                mLayout.removeView(mVideoView);
                mVideoView = null;
            }
            if (mLoadingView != null) {
                mLayout.removeView(mLoadingView);
                mLoadingView = null;
            }
            mLayout = null;
        }
    };

    public VideoViewProxy(Context context, AbstractReflowableEpubContainer container) {
        mContext = context;
        // Registration is keyed by package name. destroy must pass back this same converter to
        // unregister it.
        mUriConverter = OcfContentProvider.registerReflowableEpubContainer(mContext.getPackageName(), container);
    }

    public void destroy() {
        OcfContentProvider.unregisterReflowableEpubContainer(mContext.getPackageName(), mUriConverter);
    }

    /**
     * 文字列として与えられたURIを絶対URIに変換する
     * @param uriString 変換前のURI
     * @return 変換後のURI、URIとして解釈できない場合はnull
     */
    @Nullable
    public URI getAbsolutizedUri(@NonNull String uriString) {
        URI uri = null;
        try {
            uri = new URI(uriString);
            // A string that is not a valid URI is logged and yields null.
            return mUriConverter.absolutize(uri);
        } catch (URISyntaxException e) {
            MarsLog.logThrowable(e);
        }
        return null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mCustomViewListener.onHideCustomView();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Guards against a prepare event arriving after the view was hidden, or when no loading
        // view was added.
        if (mLoadingView == null || mLayout == null) {
            return;
        }
        mLoadingView.setVisibility(View.GONE);
        mLayout.removeView(mLoadingView);
        mLoadingView = null;
    }

    public void play(@NonNull String src) {
        if (mCustomViewListener == null) {
            return;
        }
        String url;
        try {
            // An unparsable src is logged and nothing is shown.
            url = mUriConverter.absolutize(new URI(src)).toString();
        } catch (URISyntaxException e) {
            MarsLog.logThrowable(e);
            return;
        }

        mVideoView = new VideoView(mContext);

        // 編集モードでない場合のみ、動画のSurfaceをメディアオーバーレイとして表示する
        if (!mVideoView.isInEditMode()) {
            mVideoView.setZOrderMediaOverlay(true);
        }

        mVideoView.setWillNotDraw(false);

        mVideoView.setMediaController(new MediaController(mContext));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Map<String, String> headers = null;
            // On Lollipop and later, any CookieManager cookie for the URL is sent as a "Cookie"
            // header. headers stays null when there is no cookie.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                headers = new HashMap<>();
                headers.put(COOKIE, cookie);
            }
            mVideoView.setVideoURI(Uri.parse(url), headers);
        } else {
            mVideoView.setVideoURI(Uri.parse(url));
        }

        // ロード中表示用のlayoutの作成
        mLayout = new FrameLayout(mContext);
        mLayout.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams frameParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // This instance receives the prepare and completion events, which drive loading-view
        // removal and hiding.
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);

        // The video is added first, so the loading view added next is drawn on top of it.
        mLayout.addView(mVideoView, frameParam);

        if (mLoadingViewProvider != null) {
            mLoadingView = mLoadingViewProvider.getVideoLoadingProgressView();
            if (mLoadingView != null) {
                mLayout.addView(mLoadingView, frameParam);
                mLoadingView.setVisibility(View.VISIBLE);  // 事前にsetVisibility(GONE)をやっていても呼ぶ
            }
        }

        mVideoView.start();
        // The listener receives the layout together with the callback it must invoke when the view
        // is dismissed.
        mCustomViewListener.onShowCustomView(mLayout, mCustomViewHiddenCallback);
    }

    public void setCustomViewListener(CustomViewListener listener) {
        mCustomViewListener = listener;
    }

    public void setLoadingViewProvider(@NonNull LoadingViewProvider loadingViewProvider) {
        mLoadingViewProvider = loadingViewProvider;
    }
}

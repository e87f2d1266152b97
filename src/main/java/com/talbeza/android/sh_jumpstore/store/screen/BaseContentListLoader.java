package com.talbeza.android.sh_jumpstore.store.screen;

import android.content.Context;
import android.os.Handler;

import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;

/**
 * Base class for loaders of content lists.
 */
public abstract class BaseContentListLoader {
    public MGPurchaseContentsManager contentManager;
    /**
     * Read by ContentListDelivery when a list is delivered; it must be non-null by then.
     */
    public BaseContentListLoader.OnLoadContentListListener listener;

    /**
     * Base class constructor.
     *
     * @param context context
     * @param manager MGPurchaseContentsManager instance
     * @param listener callback for a loaded content list
     */
    public BaseContentListLoader(Context context, MGPurchaseContentsManager manager, BaseContentListLoader.OnLoadContentListListener listener) {
        this.contentManager = manager;
        // The handler is built from the context's main looper and not kept, so a null context
        // fails here before the listener is set.
        new Handler(context.getMainLooper());
        // Goes through setListener, so a subclass override of it also runs during construction.
        this.setListener(listener);
    }

    /**
     * Sets the listener for loaded content lists.
     * @param listener listener
     */
    public void setListener(BaseContentListLoader.OnLoadContentListListener listener) {
        this.listener = listener;
    }

    /**
     * Receives a loaded content list.
     */
    public interface OnLoadContentListListener {
        /**
         * Called when a content list has been loaded.
         *
         * @param contentList content list
         */
        void onContentListLoaded(BaseContentListLoader.ContentList contentList);
    }

    /**
     * Marker interface for loaded content lists.
     */
    public interface ContentList {
    }

    /**
     * Carries no data.
     */
    public static class NilContentList implements BaseContentListLoader.ContentList {
    }

    /**
     * Carries no data.
     */
    public static class OffsetContentList implements BaseContentListLoader.ContentList {
    }

    // Delivers a content list to the loader's listener.
    public static class ContentListDelivery implements Runnable {
        public BaseContentListLoader loader;
        public BaseContentListLoader.ContentList contentList;

        @Override
        public void run() {
            // Reads the listener at run time, so it gets whichever listener was set last, and fails if
            // the loader or its listener is null.
            loader.listener.onContentListLoaded(contentList);
        }
    }
}

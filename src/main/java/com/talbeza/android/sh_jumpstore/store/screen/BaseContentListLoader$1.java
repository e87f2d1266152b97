package com.talbeza.android.sh_jumpstore.store.screen;

// Delivers a content list to the loader's listener.
public class BaseContentListLoader$1 implements Runnable {
    public BaseContentListLoader loader;
    public BaseContentListLoader.ContentList contentList;

    @Override
    public void run() {
        // Reads the listener at run time, so it gets whichever listener was set last, and fails if
        // the loader or its listener is null.
        loader.listener.onContentListLoaded(contentList);
    }
}

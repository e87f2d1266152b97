package com.talbeza.android.sh_jumpstore.store.topscreen;

import android.view.View;

public class StoreTopAdapter$2 implements View.OnClickListener {
    public final StoreTopAdapter adapterLocal;
    public final String title;
    public final String url;

    public StoreTopAdapter$2(StoreTopAdapter adapter, String title, String url) {
        adapterLocal = adapter;
        this.title = title;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        // A URL-based "more" click carries no tag group or tag name.
        StoreTopAdapter.getListener(this.adapterLocal).onSectionMoreClick(title, null, null, url);
    }
}

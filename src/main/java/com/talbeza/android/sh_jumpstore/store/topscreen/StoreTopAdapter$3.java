package com.talbeza.android.sh_jumpstore.store.topscreen;

import android.view.View;

public class StoreTopAdapter$3 implements View.OnClickListener {
    public final StoreTopAdapter adapterLocal;
    public final String title;
    public final String specId;
    public final String cat;
    public final String xcat;

    public StoreTopAdapter$3(StoreTopAdapter adapter, String title, String specId, String cat, String xcat) {
        adapterLocal = adapter;
        this.title = title;
        this.specId = specId;
        this.cat = cat;
        this.xcat = xcat;
    }

    @Override
    public void onClick(View v) {
        // The recommend call fills the listener's parameters (sectionTitle, type, js, sectionKey,
        // startId) with title, specId, cat and xcat, plus a null startId.
        StoreTopAdapter.getListener(this.adapterLocal).onRecommendClick(title, specId, cat, xcat, null);
    }
}

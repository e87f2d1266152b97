package com.talbeza.android.sh_jumpstore.store.topscreen;

import android.view.View;

public class StoreTopAdapter$4 implements View.OnClickListener {
    public final StoreTopAdapter adapterLocal;
    public final String title;
    public final String tagGroup;
    public final String tagName;

    public StoreTopAdapter$4(StoreTopAdapter adapter, String title, String tagGroup, String tagName) {
        adapterLocal = adapter;
        this.title = title;
        this.tagGroup = tagGroup;
        this.tagName = tagName;
    }

    @Override
    public void onClick(View v) {
        // A tag-based "more" click carries no URL.
        StoreTopAdapter.getListener(adapterLocal).onSectionMoreClick(title, tagGroup, tagName, null);
    }
}

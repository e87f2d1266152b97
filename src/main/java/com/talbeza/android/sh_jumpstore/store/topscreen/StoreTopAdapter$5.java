package com.talbeza.android.sh_jumpstore.store.topscreen;

import android.view.View;

import com.talbeza.android.sh_jumpstore.store.view.CoverImageView;

import java.util.ArrayList;

public class StoreTopAdapter$5 implements View.OnClickListener {
    public final StoreTopAdapter adapterLocal;
    public final ArrayList listCoverItems;
    public final int position;

    public StoreTopAdapter$5(StoreTopAdapter adapter, ArrayList listCoverItems, int position) {
        adapterLocal = adapter;
        this.listCoverItems = listCoverItems;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // Clicks on a cover with no contents set, such as one whose image was never loaded, are
        // ignored.
        CoverImageView img = (CoverImageView) v;
        if (img.getContents() == null) {
            return;
        }
        // The index and list come from the binding that created this listener.
        StoreTopAdapter.getListener(adapterLocal).onStoreItemClick((StoreItem) listCoverItems.get(position));
    }
}

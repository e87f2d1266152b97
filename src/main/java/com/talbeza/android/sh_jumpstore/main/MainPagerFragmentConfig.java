/*
 * Registry that maps each FragmentType to the builder that creates its page; it is filled once,
 * when the class is first loaded.
 */
package com.talbeza.android.sh_jumpstore.main;

import com.talbeza.android.sh_jumpstore.store.StoreFragment;

import java.util.HashMap;
import java.util.Map;

public class MainPagerFragmentConfig {

    public enum FragmentType {
        NONE,
        STORE_FRAGMENT,
    }

    public static final Map<FragmentType, MainPagerFragmentBuilder.FragmentBuilder> builders = new HashMap<>();
    static {
        // The entry is keyed by the type the builder itself reports.
        builders.put(StoreFragment.FRAGMENT_BUILDER.getFragmentType(), StoreFragment.FRAGMENT_BUILDER);
    }
}

/*
 * Hosts a screen that browses series by index label and stacks search result screens over it.
 * onCreate reads the "show_search_bar" and "series_initial" extras and turns the initial into a
 * label string through SeriesInitialType. It then creates the browse fragment with those values as
 * arguments, or reuses the one already held under its tag. Search events from either fragment add
 * a new search fragment on top. onResume binds this activity again as the listener of the fragment
 * found in the container.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talbeza.android.sh_jumpstore.R;

public class SeriesBrowseActivity extends FragmentActivity implements SeriesBrowseFragment.OnSearchBrowseListener, SeriesSearchFragment.OnSearchListener
{
    /**
     * Defaults to true and is replaced by the intent extra when an intent is present, then
     * forwarded unchanged to the browse fragment's arguments.
     */
    public boolean showSearchBar = true;

    @Override
    public void onSearch(String searchKeyword)
    {
        showSearchFragment(searchKeyword);
    }

    @Override
    public void onSearchSubmitted(String searchKeyword)
    {
        showSearchFragment(searchKeyword);
    }

    public final void showSearchFragment(String searchKeyword)
    {
        SeriesSearchFragment searchFragment = new SeriesSearchFragment();
        searchFragment.setSearchListener(this);
        Bundle args = new Bundle();
        args.putString("search_query", searchKeyword);
        searchFragment.setArguments(args);

        // add keeps the browse fragment underneath rather than replacing it, and addToBackStack
        // lets Back pop just this search layer; each new search stacks one more layer.
        getSupportFragmentManager().beginTransaction().add(R.id.series_browse_fragment_container, searchFragment).addToBackStack(null).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_series_browse);

        // Stays null when the extra is absent, which leaves browse_start_index null and the pager
        // on its first page.
        String seriesInitial = null;
        if (getIntent() != null) {
            showSearchBar = getIntent().getBooleanExtra("show_search_bar", true);
            seriesInitial = getIntent().getStringExtra("series_initial");
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // After recreation the framework restores the fragment under this tag, so creating a new
        // one here would put a second copy in the container.
        SeriesBrowseFragment fragment = (SeriesBrowseFragment)fragmentManager.findFragmentByTag("series_browse");
        if (fragment == null) {
            fragment = new SeriesBrowseFragment();
            fragment.setListener(this);
            Bundle b = new Bundle();
            b.putBoolean("show_search_bar", showSearchBar);
            // Start paging from the specified character.
            String displayString = null;
            // Matching ignores case, so "K" or "k" selects KA_GYOU and yields
            // getString(R.string.search_index_ka_gyou); an initial that matches no constant leaves
            // displayString null.
            if (seriesInitial != null && seriesInitial.isEmpty() == false) {
                for (SeriesInitialType t : SeriesInitialType.values()) {
                    if (SeriesInitialType.getInitial(t).equalsIgnoreCase(seriesInitial)) {
                        displayString = getString(SeriesInitialType.getLabelRes(t));
                        break;
                    }
                }
            }
            b.putString("browse_start_index", displayString);
            fragment.setArguments(b);
            fragmentTransaction.add(R.id.series_browse_fragment_container, fragment, "series_browse");
        } else {
            // A restored fragment does not get setListener here; onResume binds the listener for
            // it.
            fragmentTransaction.show(fragment);
        }

        fragmentTransaction.commit();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.series_browse_fragment_container);
        if (fragment == null) {
            return;
        }
        // Listeners are plain fields that are not restored with the fragment, so they are set
        // again on every resume.
        if (fragment instanceof SeriesBrowseFragment) {
            ((SeriesBrowseFragment)fragment).setListener(this);
        } else if (fragment instanceof SeriesSearchFragment) {
            ((SeriesSearchFragment) fragment).setSearchListener(this);
        }
    }

    /**
     * Maps a one-letter initial to the string resource the browse fragment also uses for its page
     * titles, so the label found here equals one entry of its indexTitles.
     */
    private enum SeriesInitialType
    {
        A_GYOU("a", R.string.search_index_a_gyou),
        KA_GYOU("k", R.string.search_index_ka_gyou),
        SA_GYOU("s", R.string.search_index_sa_gyou),
        TA_GYOU("t", R.string.search_index_ta_gyou),
        NA_GYOU("n", R.string.search_index_na_gyou),
        HA_GYOU("h", R.string.search_index_ha_gyou),
        MA_GYOU("m", R.string.search_index_ma_gyou),
        YA_GYOU("y", R.string.search_index_ya_gyou),
        RA_GYOU("r", R.string.search_index_ra_gyou),
        WA_GYOU("w", R.string.search_index_wa_gyou);

        public final String initial;
        public final int labelRes;
        SeriesInitialType(String initial, int labelRes)
        {
            this.initial = initial;
            this.labelRes = labelRes;
        }
        public static String getInitial(SeriesInitialType seriesInitialType)
        {
            return seriesInitialType.initial;
        }
        public static int getLabelRes(SeriesInitialType seriesInitialType)
        {
            return seriesInitialType.labelRes;
        }
    }
}

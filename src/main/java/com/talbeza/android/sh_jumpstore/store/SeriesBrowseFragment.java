/*
 * Shows ten index tabs over a looping pager with one list page per index label, plus an optional
 * search bar. Arguments choose whether the bar is shown and which label's page opens first. Tabs
 * and pager stay in step both ways: tapping a tab moves the pager, and a page change highlights
 * its tab. Submitted search text goes to the listener set by the host, and the box is then
 * emptied.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talbeza.android.sh_jumpstore.R;
import com.uphyca.android.loopviewpager.FragmentPagerAdapter;
import com.uphyca.android.loopviewpager.LoopViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SeriesBrowseFragment extends Fragment
{
    public OnSearchBrowseListener listener;
    public EditText searchEditText;
    public View clearButton;
    /**
     * Filled in onCreate; each label is both a tab title and the key the pager adapter caches
     * pages under, and the start index is looked up in this array.
     */
    public String[] indexTitles;
    /**
     * Holds the tab views in the same order as indexTitles, so a tab's position in this list is
     * its page number; it is cleared in onCreateView so a recreated view does not add a second
     * set.
     */
    public List<View> indexTitleViews = new ArrayList<>();
    public LoopViewPager viewPager;
    public String browseStartIndex;
    private static final String BUNDLE_KEY_BROWSE_START_INDEX = "browse_start_index";
    private static final String BUNDLE_KEY_SHOW_SEARCH_BAR = "show_search_bar";
    public boolean showSearchBar = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        indexTitles = new String[]{
                getString(R.string.search_index_a_gyou),
                getString(R.string.search_index_ka_gyou),
                getString(R.string.search_index_sa_gyou),
                getString(R.string.search_index_ta_gyou),
                getString(R.string.search_index_na_gyou),
                getString(R.string.search_index_ha_gyou),
                getString(R.string.search_index_ma_gyou),
                getString(R.string.search_index_ya_gyou),
                getString(R.string.search_index_ra_gyou),
                getString(R.string.search_index_wa_gyou) };

        if (getArguments() != null) {
            showSearchBar = getArguments().getBoolean(BUNDLE_KEY_SHOW_SEARCH_BAR, true);
            browseStartIndex = getArguments().getString(BUNDLE_KEY_BROWSE_START_INDEX);
        }

        // Keeps the soft keyboard closed when the screen opens, even when the search box would
        // take focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_series_browse, container, false);
        if (showSearchBar) {
            ((TextView)view.findViewById(R.id.title)).setText(R.string.browse_search_series_title);
        } else {
            ((TextView)view.findViewById(R.id.title)).setText(R.string.browse_series_title);
        }

        // With the bar hidden, searchEditText and clearButton stay null and none of their
        // listeners are set.
        if (showSearchBar == false) {
            view.findViewById(R.id.search_bar).setVisibility(View.GONE);
        } else {
            searchEditText = (EditText) view.findViewById(R.id.edit_text);
            clearButton = view.findViewById(R.id.clear_button);
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // The clear button is shown only while the box holds text.
                    if (s.length() > 0) {
                        clearButton.setVisibility(View.VISIBLE);
                    } else {
                        clearButton.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s)
                {

                }
            });

            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // Only handle the search action.
                    if ((event != null &&
                            ((event.getAction() != KeyEvent.ACTION_DOWN)
                                    && (event.getAction() != KeyEvent.KEYCODE_ENTER)))
                                || actionId != EditorInfo.IME_ACTION_SEARCH) {
                        // Returning false lets the editor's default handling run for events this
                        // method does not take.
                        return false;
                    }

                    // Validate the user has entered text.
                    if (v.getText() == null || v.getText().length() == 0) {
                        return false;
                    }

                    // Make the soft keyboard disappear.
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).
                            hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    // Without a listener the keyboard is still hidden and the action consumed, but
                    // the typed text stays in the box.
                    if (listener != null) {
                        // Pass the text back to the parent.
                        listener.onSearchSubmitted(v.getText().toString());

                        // Clear the text in the edit text box.
                        searchEditText.setText("");
                        searchEditText.clearFocus();
                    }
                    return true;
                }
            });

            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    searchEditText.setText("");
                }
            });
        }

        indexTitleViews.clear();
        indexTitleViews.add(view.findViewById(R.id.browse_index_title_a));
        indexTitleViews.add(view.findViewById(R.id.browse_index_title_ka));
        indexTitleViews.add(view.findViewById(R.id.browse_index_title_sa));
        indexTitleViews.add(view.findViewById(R.id.browse_index_title_ta));
        indexTitleViews.add(view.findViewById(R.id.browse_index_title_na));
        indexTitleViews.add(view.findViewById(R.id.browse_index_title_ha));
        indexTitleViews.add(view.findViewById(R.id.browse_index_title_ma));
        indexTitleViews.add(view.findViewById(R.id.browse_index_title_ya));
        indexTitleViews.add(view.findViewById(R.id.browse_index_title_ra));
        indexTitleViews.add(view.findViewById(R.id.browse_index_title_wa));
        for (final View indexTitleView : indexTitleViews) {
            indexTitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // viewPager is assigned later in this method, before any tap can reach this
                    // listener; the tab's index in the list is used as the page number.
                    viewPager.setCurrentItem(indexTitleViews.indexOf(indexTitleView));
                }
            });
        }
        // Highlights the first tab by default before any start index is applied.
        updateIndexSelection(0);

        viewPager = (LoopViewPager)view.findViewById(R.id.view_pager);
        viewPager.setOnPageChangeListener(new LoopViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int i)
            {
                // Guards against page numbers outside the tab list, which then leave the highlight
                // unchanged.
                if (i >= 0 && indexTitleViews.size() > i) {
                    updateIndexSelection(i);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {

            }
        });
        PagerAdapter adapter = new PagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // A limit equal to the page count (ten) keeps every page alive, so list pages are not torn
        // down while swiping.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getCount());
        if (browseStartIndex != null) {
            // The activity passes the same resource string, so for example
            // getString(R.string.search_index_ha_gyou) equals indexTitles[5] and the pager opens
            // on page 5 without animating.
            viewPager.setCurrentItem(Arrays.asList(indexTitles).indexOf(browseStartIndex), false);
        }
        return view;
    }

    public void setListener(OnSearchBrowseListener listener)
    {
        this.listener = listener;
    }

    public interface OnSearchBrowseListener
    {
        public void onSearchSubmitted(String searchKeyword);
    }

    private class PagerAdapter extends FragmentPagerAdapter
    {
        /**
         * Keyed by label, so the pager gets the same fragment instance back for a page each time
         * it asks; two equal labels would share one fragment.
         */
        public Map<String, Fragment> fragmentCache;
        public PagerAdapter(FragmentManager fm)
        {
            super(fm);
            fragmentCache = new HashMap<>();
        }
        @Override
        public int getCount()
        {
            return indexTitles.length;
        }
        @Override
        public Fragment getItem(int i)
        {
            String key = indexTitles[i];
            Fragment fragment = fragmentCache.get(key);
            if (fragment != null) {
                return fragment;
            }
            fragment = null;
            // A null label produces no page, and nothing is cached for it.
            if (indexTitles[i] != null) {
                fragment = new SeriesBrowseListFragment();
                Bundle b = new Bundle();
                // The list page receives its position and label through these arguments.
                b.putInt("index", i);
                b.putString("index_title", indexTitles[i]);
                fragment.setArguments(b);
                fragmentCache.put(key, fragment);
            }
            return fragment;
        }
    }

    /**
     * Each tab view must be a ViewGroup whose first child is a TextView. The chosen tab is marked
     * selected at 16dip and all others at 14dip; an index outside 0..size-1 leaves every tab
     * unselected.
     */
    public final void updateIndexSelection(int index)
    {
        for (int i = 0; i < indexTitleViews.size(); i++) {
            TextView textView = (TextView)((ViewGroup)indexTitleViews.get(i)).getChildAt(0);
            if (i == index) {
                textView.setSelected(true);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            } else {
                textView.setSelected(false);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }
        }
    }
}

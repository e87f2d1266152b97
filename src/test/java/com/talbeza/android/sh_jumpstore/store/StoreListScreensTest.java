package com.talbeza.android.sh_jumpstore.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

/** The store's list screens, opened as their callers open them, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreListScreensTest {

    private StoreServer server;
    private String oldBaseUrl;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.start(0);
        oldBaseUrl = MGConnectionManager.baseUrl;
        System.setProperty("store.server.url", server.baseUrl());
        MGConnectionManager.baseUrl = server.baseUrl();
        // as the app's start does before a store screen opens (CustomActivity closes screens before it)
        ((com.talbeza.android.sh_jumpstore.PBApplication) RuntimeEnvironment.getApplication()).setReady();
    }

    @After
    public void tearDown() {
        System.clearProperty("store.server.url");
        MGConnectionManager.baseUrl = oldBaseUrl;
        server.stop();
    }

    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static List<String> titles(ContentsListBaseView view) {
        List<String> names = new ArrayList<>();
        if (view.adapter != null && view.adapter.getItems() != null) {
            for (MGOnlineContentsListItem item : view.adapter.getItems()) {
                names.add(item.getTitle());
            }
        }
        return names;
    }

    /** The shelf's new-titles button starts NewlyTitlesActivity with no extras: it lists the newest contents. */
    @Test
    public void newlyTitlesListsTheServersNewestContents() {
        NewlyTitlesActivity activity = Robolectric.buildActivity(NewlyTitlesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewlyTitlesActivity.class)).setup().get();
        ContentsListBaseView list = (ContentsListBaseView) activity.storeView;
        waitFor(() -> titles(list).contains("Harbor Lights #1"));
        assertTrue(titles(list).contains("Harbor Lights #1"));
    }

    /** The store top's section link opens TagListViewActivity with "tag_group", "tag" and "wording": it lists that tag's contents. */
    @Test
    public void tagListListsTheTagsContents() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagListViewActivity.class);
        intent.putExtra("tag_group", "content_type");
        intent.putExtra("tag", "volume");
        intent.putExtra("wording", "Volumes");
        TagListViewActivity activity = Robolectric.buildActivity(TagListViewActivity.class, intent).setup().get();
        ContentsListBaseView list = activity.productListView;
        waitFor(() -> titles(list).size() >= 2);
        List<String> names = titles(list);
        java.util.Collections.sort(names);
        assertEquals(java.util.Arrays.asList("Harbor Lights Vol. 1", "Iron Garden Vol. 1"), names);
    }

    /** ExtendUriAction's search link opens SearchResultViewActivity with "search" and "wording": it lists the matching works only. */
    @Test
    public void keywordSearchListsTheMatchingWorks() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultViewActivity.class);
        intent.putExtra("search", "harbor");
        intent.putExtra("wording", "harbor");
        SearchResultViewActivity activity = Robolectric.buildActivity(SearchResultViewActivity.class, intent).setup().get();
        StoreTextSearchListAdapter adapter = activity.resultView.searchListView.adapter;
        waitFor(() -> adapter.getCount() > 0);
        List<String> names = new ArrayList<>();
        for (com.talbeza.android.sh_jumpstore.common.SerialsConnectTools.SerialsGetItemInfo item : adapter.items) {
            names.add(item.name);
        }
        assertEquals(java.util.Collections.singletonList("Harbor Lights"), names);
    }

    /** The search top (openSearchTop: no extras) ignores a blank keyword and opens the result list for a word. */
    @Test
    public void searchTopIgnoresABlankKeywordAndSearchesAWord() {
        SearchTopViewActivity activity = Robolectric.buildActivity(SearchTopViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchTopViewActivity.class)).setup().get();
        StoreSearchView search = activity.searchView;
        search.searchEdit.setText("   ");
        search.findViewById(com.talbeza.android.sh_jumpstore.R.id.store_search_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(search.canHandleBack());

        search.searchEdit.setText("iron");
        search.findViewById(com.talbeza.android.sh_jumpstore.R.id.store_search_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(search.canHandleBack());
        StoreExtendedSearchResultView result = findResult(search);
        assertNotNull(result);
        waitFor(() -> result.searchListView.adapter.getCount() > 0);
        assertEquals(1, result.searchListView.adapter.items.size());
        assertEquals("Iron Garden", result.searchListView.adapter.items.get(0).name);
    }

    static StoreExtendedSearchResultView findResult(android.view.View v) {
        if (v instanceof StoreExtendedSearchResultView) {
            return (StoreExtendedSearchResultView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                StoreExtendedSearchResultView r = findResult(g.getChildAt(i));
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** ExtendUriAction's work link opens SeriesActivity with KEY_WORK_ID_TOKEN: it lists that work's episodes. */
    @Test
    public void seriesListsTheWorksEpisodes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesActivity.class);
        intent.putExtra("KEY_WORK_ID_TOKEN", "w2");
        SeriesActivity activity = Robolectric.buildActivity(SeriesActivity.class, intent).setup().get();
        waitFor(() -> episodeTitles(activity).size() >= 2);
        List<String> titles = episodeTitles(activity);
        java.util.Collections.sort(titles);
        assertEquals(java.util.Arrays.asList("Iron Garden #1", "Iron Garden #2"), titles);
    }

    static List<String> episodeTitles(SeriesActivity activity) {
        List<String> titles = new ArrayList<>();
        if (activity.adapter != null) {
            for (Object o : new ArrayList<>(activity.adapter.items)) {
                if (o instanceof com.talbeza.android.sh_jumpstore.store.model.EpisodeItem) {
                    titles.add(((com.talbeza.android.sh_jumpstore.store.model.EpisodeItem) o).episodeTitle);
                }
            }
        }
        return titles;
    }
}

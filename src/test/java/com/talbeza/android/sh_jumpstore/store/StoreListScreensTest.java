/*
 * Opens the store's list screens under Robolectric and checks what they show against a local
 * StoreServer, which each test gets fresh. setUp points both MGConnectionManager.baseUrl and the
 * "store.server.url" system property at that server, and tearDown restores them. Screens are
 * started from the intents their callers build, or through the launcher chain in
 * startMainActivity. Results arrive from the server on other threads and land on the main looper,
 * so tests poll with waitFor before asserting. Static helpers turn adapter contents into plain
 * name lists so the assertions can compare lists.
 */
package com.talbeza.android.sh_jumpstore.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.UriAction;
import com.talbeza.android.sh_jumpstore.aigent.AigentConfig;
import com.talbeza.android.sh_jumpstore.productlist.ProductListActivity;
import com.talbeza.android.sh_jumpstore.main.MainActivity;
import com.talbeza.android.sh_jumpstore.main.OutSideToMainActivityTranslatorActivity;
import com.talbeza.android.sh_jumpstore.main.ToMainActivityAndOtherTranslatorActivity;
import com.talbeza.android.sh_jumpstore.store.screen.SeriesRentalListView;
import com.talbeza.android.sh_jumpstore.store.screen.StoreProductListCategoryView;
import com.talbeza.android.sh_jumpstore.store.screen.StoreTopView;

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
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

/** The store's list screens, opened as their callers open them, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreListScreensTest {

    /**
     * Not final: the paging test replaces it with a server on other data, and tearDown stops
     * whichever server is current at the end.
     */
    private StoreServer server;
    /**
     * MGConnectionManager.baseUrl is static and outlives a test in the same JVM, so its prior
     * value is kept here and put back in tearDown.
     */
    private String oldBaseUrl;

    @Before
    public void setUp() throws Exception {
        // A new server for every test keeps the requests, coins and rights recorded by one test
        // from reaching the next.
        server = StoreServer.start(0);
        // Read before the next two lines overwrite it; saved any later, it would capture this
        // test's own URL.
        oldBaseUrl = MGConnectionManager.baseUrl;
        // Both the system property and the static field are set, so the server is reached
        // whichever of the two the code under test reads.
        System.setProperty("store.server.url", server.baseUrl());
        MGConnectionManager.baseUrl = server.baseUrl();
        // as the app's start does before a store screen opens (CustomActivity closes screens before it)
        ((com.talbeza.android.sh_jumpstore.PBApplication) RuntimeEnvironment.getApplication()).setReady();
    }

    @After
    public void tearDown() {
        // Restores in the reverse of setUp's order; the server is stopped last, after nothing
        // points at it any more.
        System.clearProperty("store.server.url");
        MGConnectionManager.baseUrl = oldBaseUrl;
        server.stop();
    }

    /**
     * Polls at most 100 rounds of 50 ms, about 5 s, running the main looper each round so that
     * callbacks posted by network threads are delivered. It returns quietly on timeout, so the
     * assertion that follows reports the failure.
     */
    static void waitFor(BooleanSupplier done) {
        // The condition is checked before each round, so if it already holds the loop does not run
        // at all.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed and letting the
                // wait go on.
                throw new AssertionError(e);
            }
        }
        // One more idle after the loop runs anything posted in the same round that made the
        // condition true.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns an empty list while the adapter or its items are still null, so waitFor conditions
     * can call it before the list has loaded without throwing.
     */
    static List<String> titles(ContentsListBaseView view) {
        List<String> names = new ArrayList<>();
        if (view.adapter != null && view.adapter.getItems() != null) {
            for (MGOnlineContentsListItem item : view.adapter.getItems()) {
                names.add(item.getTitle());
            }
        }
        return names;
    }

    /** The launcher's way to the main screen: the permission check, the translator, then MainActivity. */
    static MainActivity startMainActivity() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The launcher intent from the package manager is the same one the home screen sends, so
        // the chain starts where a real launch does.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        android.app.Activity outside = Robolectric.buildActivity(OutSideToMainActivityTranslatorActivity.class, launch).setup().get();
        // Each step is built from the intent the previous activity started, so this follows the
        // app's own hand-offs instead of starting MainActivity directly.
        android.app.Activity translator = Robolectric.buildActivity(ToMainActivityAndOtherTranslatorActivity.class,
                shadowOf(outside).getNextStartedActivity()).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(translator).getNextStartedActivity()).setup().get();
        // Runs the work MainActivity posted during setup, such as tab and pager setup, before a
        // test touches its views.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The main screen's New tab: the store's category list for it, and its first category's contents on sale, newest first. */
    @Test
    public void newTabListsTheServersNewestEpisodes() {
        MainActivity main = startMainActivity();
        // The tab view with id 1001 is the New tab, as this test's name has it; clicking it makes
        // the pager show it, and fragment 1 holds its view.
        main.pagerTabView.tabLayout.findViewById(1001).performClick();
        StoreProductListCategoryView newTab = (StoreProductListCategoryView) main.pagerAdapter.getFragment(1).getPagerView();
        // Waits on both conditions because the container can gain its list view before that list's
        // adapter has filled.
        waitFor(() -> newTab.productListContainer.getChildCount() > 0
                && titles((ContentsListBaseView) newTab.productListContainer.getChildAt(0)).size() >= 6);
        ContentsListBaseView list = (ContentsListBaseView) newTab.productListContainer.getChildAt(0);
        // Compared as an exact ordered list, so the order newest-first is checked as well as the
        // contents.
        assertEquals(Arrays.asList("Paper Moon Club #1", "Harbor Lights #3", "Harbor Lights #2",
                "Harbor Lights #1", "Iron Garden #2", "Iron Garden #1"), titles(list));
        // its first row is laid out on the main screen, with a size
        assertTrue(list.listView.getChildCount() > 0 && list.listView.getChildAt(0).getWidth() > 0
                && list.listView.getChildAt(0).getHeight() > 0);
    }

    /** The main screen's Wait-for-free tab lists the server's works once it is shown. */
    @Test
    public void waitForFreeTabListsTheServersWorks() {
        MainActivity main = startMainActivity();
        // Id 1003 is the Wait-for-free tab, whose view is pager fragment 3.
        main.pagerTabView.tabLayout.findViewById(1003).performClick();
        SeriesRentalListView rental = (SeriesRentalListView) main.pagerAdapter.getFragment(3).getPagerView();
        waitFor(() -> rental.adapter.getItemCount() >= 3);
        List<String> works = new ArrayList<>();
        for (String token : rental.adapter.workIdTokens) {
            works.add(rental.adapter.displayInfos.get(token).getTitle());
        }
        // Sorted first because the order in which the tab lists works is not what this test
        // checks.
        java.util.Collections.sort(works);
        assertEquals(Arrays.asList("Harbor Lights", "Iron Garden", "Paper Moon Club"), works);
    }

    /** The Wait-for-free tab asks for 200 works a page: scrolled to its end, it adds the works after the first 200. */
    @Test
    public void waitForFreeTabLoadsTheNextPageAtItsEnd() throws Exception {
        // a store of 203 works: its catalogue with 200 more works like its first
        java.nio.file.Path data = java.nio.file.Files.createTempDirectory("store-data");
        // Starts from the default catalogue, whose three works (w1 to w3) stay in front of the
        // copies added below.
        java.nio.file.Path catalogue = StoreServer.defaultDataDir().resolve("catalogue.json");
        com.google.gson.JsonObject root = com.google.gson.JsonParser.parseString(
                new String(java.nio.file.Files.readAllBytes(catalogue), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        com.google.gson.JsonArray worksJson = root.getAsJsonArray("works");
        // The first work is the template: each copy keeps its fields and changes only its token
        // and title.
        com.google.gson.JsonObject first = worksJson.get(0).getAsJsonObject();
        for (int i = 1; i <= 200; i++) {
            // deepCopy makes each added work a separate object; adding the same object 200 times
            // would leave every entry sharing the last token and title.
            com.google.gson.JsonObject more = first.deepCopy();
            more.addProperty("work_id_token", "more" + i);
            more.addProperty("title", "More Work " + i);
            // After the loop the array has 3 + 200 = 203 works, tokens more1 to more200 following
            // the original three.
            worksJson.add(more);
        }
        // Only catalogue.json is written to the temp directory; the server started on it reads its
        // catalogue from there.
        java.nio.file.Files.write(data.resolve("catalogue.json"), root.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        server.stop();
        // The restarted server may listen on another URL, so the next two lines point the property
        // and the static field at it again.
        server = StoreServer.start(0, data);
        System.setProperty("store.server.url", server.baseUrl());
        MGConnectionManager.baseUrl = server.baseUrl();

        MainActivity main = startMainActivity();
        main.pagerTabView.tabLayout.findViewById(1003).performClick();
        SeriesRentalListView rental = (SeriesRentalListView) main.pagerAdapter.getFragment(3).getPagerView();
        // Waits for at least 200 and then asserts exactly 200, which shows that the first request
        // stops at a page of 200 even though 203 exist.
        waitFor(() -> rental.adapter.getItemCount() >= 200);
        assertEquals(200, rental.adapter.getItemCount());

        // the user scrolls the tab to its end
        android.view.View content = rental.scrollView.getChildAt(0);
        // Scrolling to content height minus viewport height reaches the bottom; for example
        // content 10000 px tall in an 800 px view scrolls to 9200, which is what triggers the next
        // page.
        rental.scrollView.scrollTo(0, content.getMeasuredHeight() - rental.scrollView.getMeasuredHeight());
        // The second page brings the remaining 3 works, giving 203.
        waitFor(() -> rental.adapter.getItemCount() >= 203);
        assertEquals(203, rental.adapter.getItemCount());
        // w3 comes from the original catalogue and more200 is the last copy, so both ends of the
        // data are present after paging.
        assertTrue(rental.adapter.workIdTokens.contains("w3") && rental.adapter.workIdTokens.contains("more200"));

        // back on the tab from another one, it shows its first page again and pages on the same way
        main.pagerTabView.tabLayout.findViewById(1001).performClick();
        main.pagerTabView.tabLayout.findViewById(1003).performClick();
        // Waits for exactly 200, not at least 200, since the list must drop back to its first page
        // before paging again.
        waitFor(() -> rental.adapter.getItemCount() == 200);
        assertEquals(200, rental.adapter.getItemCount());
        // Reuses the content view found earlier, so this assumes the scroll view still holds the
        // same child after the reload.
        rental.scrollView.scrollTo(0, content.getMeasuredHeight() - rental.scrollView.getMeasuredHeight());
        waitFor(() -> rental.adapter.getItemCount() >= 203);
        assertEquals(203, rental.adapter.getItemCount());
    }

    /** A store top section's "more" link opens the tag list of that section. */
    @Test
    public void storeTopMoreLinkOpensTheSectionsTagList() {
        MainActivity main = startMainActivity();
        StoreTopView top = (StoreTopView) main.pagerAdapter.getFragment(0).getPagerView();
        // moreOf gives null until the "top" section's row exists, so this waits for the store top
        // data to arrive.
        waitFor(() -> moreOf(top, "top") != null);
        moreOf(top, "top").performClick();
        // Lets the click's handler run so that the activity it starts is recorded on the main
        // activity's shadow.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TagListViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("store_front", started.getStringExtra("tag_group"));
        assertEquals("top", started.getStringExtra("tag"));
    }

    /**
     * Builds a fresh row for each adapter position with getView and a null convertView, and
     * returns the ll_more view of the first row whose section title matches. It returns null when
     * the adapter is not set yet or no title matches. contentEquals compares against the
     * CharSequence from getText without converting it to a String first.
     */
    static android.view.View moreOf(StoreTopView top, String sectionTitle) {
        for (int i = 0; top.adapter != null && i < top.adapter.getCount(); i++) {
            android.view.View row = top.adapter.getView(i, null, top.listView);
            android.widget.TextView title = row.findViewById(R.id.tv_title_sections);
            if (title != null && sectionTitle.contentEquals(title.getText())) {
                return row.findViewById(R.id.ll_more);
            }
        }
        return null;
    }

    /** A recommend link on the main screen opens the recommendation list of its spec and categories. */
    @Test
    public void recommendLinkOnTheMainScreenOpensItsList() {
        MainActivity main = startMainActivity();
        // handleUri returns whether the link was handled; true here means the recommend scheme
        // matched and an activity was started.
        assertTrue(new UriAction(main).handleUri("com-access-store://recommend?spec_id=w1&wording=Picks&cat=volume&xcat=free"));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RecommendListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("w1", started.getStringExtra("spec_id"));
        assertEquals("Picks", started.getStringExtra("wording"));
        // the list asks the recommendation server for what the link carries
        String oldRecommendUrl = AigentConfig.baseUrl;
        AigentConfig.baseUrl = server.baseUrl();
        try {
            // setup runs onCreate and onResume, which send the request; the finally restores the
            // URL even if setup or the wait throws.
            Robolectric.buildActivity(RecommendListActivity.class, started).setup();
            waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("/pycre5/json/recommend")));
        } finally {
            AigentConfig.baseUrl = oldRecommendUrl;
        }
        // Checks that spec_id from the link is sent as spec and that cat and xcat are passed
        // through in the link's order.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("/pycre5/json/recommend")
                && r.contains("spec=w1") && r.contains("cat=volume&xcat=free")));
    }

    /** The serials link on the main screen opens the series list headed by its wording; a kana tab turns to its row. */
    @Test
    public void serialsLinkOnTheMainScreenOpensTheTitledListWithKanaTabs() {
        MainActivity main = startMainActivity();
        assertTrue(new UriAction(main).handleUri("com-access-store://serials?wording=Serials"));
        SeriesListViewActivity activity = Robolectric.buildActivity(SeriesListViewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Serials", ((android.widget.TextView) activity.seriesListView.findViewById(R.id.headerTitle)).getText().toString());
        android.widget.TextView haLabel = activity.seriesListView.findViewById(R.id.index_ha_gyou);
        // The label must come from the string resource, not from text set in code.
        assertEquals(activity.getString(R.string.series_browse_index_ha), haLabel.getText().toString());
        // ha is the sixth row of the kana order a, ka, sa, ta, na, ha, so its tab should turn the
        // pager to index 5.
        activity.seriesListView.findViewById(R.id.layout_index_ha_gyou).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(5, activity.seriesListView.pager.getCurrentItem());
    }

    /** The shelf's new-titles button starts NewlyTitlesActivity with no extras: it lists the newest contents. */
    @Test
    public void newlyTitlesListsTheServersNewestContents() {
        NewlyTitlesActivity activity = Robolectric.buildActivity(NewlyTitlesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewlyTitlesActivity.class)).setup().get();
        // The activity's storeView is the contents list itself, read with the same titles helper
        // as the tabs.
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
        // Waits for two titles because both volumes are expected; then sorts, since their order is
        // not what is checked.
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
        // The adapter holds series records; only their names are compared, so exactly one match
        // means works whose names lack "harbor" are left out.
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
        // A keyword of spaces alone must be ignored after the click.
        search.searchEdit.setText("   ");
        search.findViewById(com.talbeza.android.sh_jumpstore.R.id.store_search_button).performClick();
        ShadowLooper.idleMainLooper();
        // canHandleBack stays false when the blank search pushed no result view that back could
        // close.
        assertFalse(search.canHandleBack());

        search.searchEdit.setText("iron");
        search.findViewById(com.talbeza.android.sh_jumpstore.R.id.store_search_button).performClick();
        ShadowLooper.idleMainLooper();
        // After a real word a result view has been pushed, so back now has something to close.
        assertTrue(search.canHandleBack());
        // The result view sits somewhere below the search view, so the whole view tree is searched
        // for it.
        StoreExtendedSearchResultView result = findResult(search);
        assertNotNull(result);
        waitFor(() -> result.searchListView.adapter.getCount() > 0);
        assertEquals(1, result.searchListView.adapter.items.size());
        assertEquals("Iron Garden", result.searchListView.adapter.items.get(0).name);
    }

    /** The search top's magazine search asks for the works of the magazine named, not for a keyword's series. */
    @Test
    public void magazineSearchAsksForTheWorksOfTheMagazineNamed() {
        SearchTopViewActivity activity = Robolectric.buildActivity(SearchTopViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchTopViewActivity.class)).setup().get();
        // The magazine button pushes a child search view, which childViews holds at index 0.
        activity.searchView.findViewById(com.talbeza.android.sh_jumpstore.R.id.btn_search_top_magazine).performClick();
        StoreSearchView magazine = (StoreSearchView) activity.searchView.childViews.get(0).getView();
        magazine.searchEdit.setText("Weekly Harbor");
        magazine.findViewById(com.talbeza.android.sh_jumpstore.R.id.store_search_button).performClick();
        ShadowLooper.idleMainLooper();
        // No result view appears under the magazine search; what it does is checked through the
        // request it sends instead.
        assertNull(findResult(magazine));
        // The request is URL-decoded first because the tag_group value, a JSON array of "Magazine"
        // and the name, travels encoded in the query.
        BooleanSupplier askedForTheMagazine = () -> server.requests().stream().anyMatch(r -> java.net.URLDecoder.decode(r,
                java.nio.charset.StandardCharsets.UTF_8).contains("tag_group=[[\"Magazine\",\"Weekly Harbor\"]"));
        waitFor(askedForTheMagazine);
        assertTrue(askedForTheMagazine.getAsBoolean());
    }

    /**
     * A "com-access-contents" link (UriAction → ExtendUriAction.openContentsList) starts ProductListActivity;
     * once the app's contents list update has run, it lists the contents the server gave under their kana heading.
     */
    @Test
    public void contentsLinkOpensTheProductListOfTheServersContents() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        // Gives this device id a right to c102 on the server, so the contents update has that
        // content to report.
        server.giveRight(app.getDid(), "c102");
        ExtendUriAction extension = new ExtendUriAction(app);
        // The extension registry is static; removing the extension in finally keeps later tests
        // from seeing it.
        UriAction.addExtension(extension);
        try {
            assertTrue(new UriAction(app).handleUri("com-access-contents://"));
        } finally {
            UriAction.uriActionExtensions.remove(extension);
        }
        // The activity is started from the application, because the UriAction was built with the
        // app rather than an activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ProductListActivity.class.getName(), started.getComponent().getClassName());
        ProductListActivity activity = Robolectric.buildActivity(ProductListActivity.class, started).setup().get();

        // the app's start brings the contents list up to date (NetworkConnection); the list follows its notice
        app.getNetworkConnection().startContentsUpdate(false);
        waitFor(() -> cids(activity).contains("c102"));
        List<String> cids = cids(activity);
        assertTrue(cids.contains("c102"));
        // the kana heading of its reading ("harbor lights") stands before it
        assertTrue(cids.indexOf("H") >= 0 && cids.indexOf("H") < cids.indexOf("c102"));
        // The row for c102 is built from the adapter at c102's index, so the title checked is the
        // one shown on screen.
        android.view.View row = activity.listView.getAdapter().getView(cids.indexOf("c102"), null, activity.listView);
        assertEquals("Harbor Lights #2", ((android.widget.TextView) row.findViewById(R.id.store_top_title)).getText().toString());
    }

    /**
     * Reads every adapter item as a String: both heading letters and content ids come back this
     * way, so the list mixes the two. It returns an empty list while the list view or its adapter
     * is missing.
     */
    static List<String> cids(ProductListActivity activity) {
        List<String> cids = new ArrayList<>();
        android.widget.ListAdapter adapter = activity.listView == null ? null : activity.listView.getAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                cids.add((String) adapter.getItem(i));
            }
        }
        return cids;
    }

    /**
     * The authors link (ImplExtendActionInterfaceForActivity.openAuthorScreen: "uri") opens AuthorsListViewActivity:
     * the link's wording heads it, each kana row lists its authors, and an author opens that author's works.
     */
    @Test
    public void authorsListShowsEachRowsAuthorsAndAnAuthorsWorks() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthorsListViewActivity.class);
        intent.putExtra("uri", "com-access-store://authors?wording=Authors");
        AuthorsListViewActivity activity = Robolectric.buildActivity(AuthorsListViewActivity.class, intent).setup().get();
        // listViews holds one list per kana row; index 0 is the a row and index 5 the ha row.
        StoreSearchIndexAuthorListView aRow = activity.searchView.pagerAdapter.listViews[0];
        StoreSearchIndexAuthorListView haRow = activity.searchView.pagerAdapter.listViews[5];
        waitFor(() -> authors(aRow).size() > 0 && authors(haRow).size() > 0);
        assertEquals("Authors", ((android.widget.TextView) activity.searchView.findViewById(R.id.headerTitle)).getText().toString());
        assertEquals(java.util.Collections.singletonList("Aki Mori"), authors(aRow));
        assertEquals(java.util.Collections.singletonList("Ben Hara"), authors(haRow));

        // Calls the row's click listener directly with null parent and view, so only position 0,
        // the first author, tells it which author was picked.
        aRow.itemClickListener.onItemClick(null, null, 0, 0);
        // Choosing an author pushes a works list as child view 0 of the search view.
        StoreSearchSeriesListView works = (StoreSearchSeriesListView) activity.searchView.childViews.get(0).getView();
        waitFor(() -> !works.items.isEmpty());
        List<String> names = new ArrayList<>();
        for (com.talbeza.android.sh_jumpstore.common.SerialsConnectTools.SerialsGetItemInfo item : works.items) {
            names.add(item.name);
        }
        assertEquals(java.util.Collections.singletonList("Harbor Lights"), names);
    }

    /**
     * Iterates over a copy of the items so that a background load adding rows cannot change the
     * list during the loop; each author's name is read from getSortCode.
     */
    static List<String> authors(StoreSearchIndexAuthorListView row) {
        List<String> names = new ArrayList<>();
        if (row.listAdapter != null) {
            for (SearchIndexContentsItem item : new ArrayList<>(row.listAdapter.items)) {
                names.add(item.getSortCode());
            }
        }
        return names;
    }

    /**
     * The serials link (ImplExtendActionInterfaceForActivity.openSerialScreen: "uri") opens SeriesListViewActivity:
     * the link's wording heads it and each kana row lists the server's works of that row.
     */
    @Test
    public void serialsListShowsEachRowsWorks() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesListViewActivity.class);
        intent.putExtra("uri", "com-access-store://serials?wording=Serials");
        SeriesListViewActivity activity = Robolectric.buildActivity(SeriesListViewActivity.class, intent).setup().get();
        // Each pager page is tagged with its row index, so tag 0 is the a row and tag 5 the ha
        // row.
        android.view.View aRow = activity.seriesListView.pager.findViewWithTag(0);
        android.view.View haRow = activity.seriesListView.pager.findViewWithTag(5);
        waitFor(() -> serialNames(aRow).size() > 0 && serialNames(haRow).size() > 0);
        assertEquals("Serials", ((android.widget.TextView) activity.seriesListView.findViewById(R.id.headerTitle)).getText().toString());
        assertEquals(java.util.Collections.singletonList("Iron Garden"), serialNames(aRow));
        List<String> ha = serialNames(haRow);
        java.util.Collections.sort(ha);
        // Sorted because both works belong to the ha row and their order within it is not what is
        // checked.
        assertEquals(java.util.Arrays.asList("Harbor Lights", "Paper Moon Club"), ha);
    }

    /**
     * Keeps only rows whose tag is a series record, skipping other row kinds such as headings. It
     * returns an empty list when the page has no ListView or its adapter is not set yet.
     */
    static List<String> serialNames(android.view.View page) {
        List<String> names = new ArrayList<>();
        android.widget.ListView list = findList(page);
        if (list != null && list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object row = list.getAdapter().getItem(i);
                if (row instanceof SearchIndexContentsItem
                        && ((SearchIndexContentsItem) row).getTag() instanceof com.talbeza.android.sh_jumpstore.common.SerialsConnectTools.SerialsGetItemInfo) {
                    names.add(((com.talbeza.android.sh_jumpstore.common.SerialsConnectTools.SerialsGetItemInfo) ((SearchIndexContentsItem) row).getTag()).name);
                }
            }
        }
        return names;
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null if there is none.
     */
    static android.widget.ListView findList(android.view.View v) {
        if (v instanceof android.widget.ListView) {
            return (android.widget.ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.ListView list = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** The drawer's "Browse series" entry starts SeriesBrowseActivity (no extras): each kana row pages the server's works of that row. */
    @Test
    public void drawerBrowseListsTheServersWorksByKanaRow() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        com.talbeza.android.sh_jumpstore.main.MainDrawerAdapter drawer =
                com.talbeza.android.sh_jumpstore.main.MainDrawerAdapter.createFromXml(app, R.xml.main_menu);
        Class<?> target = null;
        for (int i = 0; i < drawer.getCount(); i++) {
            Object info = drawer.getItemInfo(i);
            // The drawer item's fields are reached by reflection; getField finds public fields
            // only.
            java.lang.reflect.Field title = info.getClass().getField("title");
            title.setAccessible(true);
            // Matches by the title the drawer shows; if several items matched, the loop would keep
            // the last one's target class.
            if (app.getString(R.string.browse_series_title).equals(title.get(info))) {
                java.lang.reflect.Field targetClass = info.getClass().getField("targetClass");
                targetClass.setAccessible(true);
                target = (Class<?>) targetClass.get(info);
            }
        }
        assertEquals(SeriesBrowseActivity.class, target);
        // MainActivity.triggerDrawerItem starts the target class with no extras
        SeriesBrowseActivity activity = Robolectric.buildActivity(SeriesBrowseActivity.class, new Intent(app, target)).setup().get();
        SeriesBrowseFragment browse = (SeriesBrowseFragment) activity.getSupportFragmentManager().findFragmentByTag("series_browse");
        androidx.fragment.app.FragmentPagerAdapter pages = (androidx.fragment.app.FragmentPagerAdapter) browse.viewPager.getAdapter();
        SeriesBrowseListFragment aRow = (SeriesBrowseListFragment) pages.getItem(0);
        SeriesBrowseListFragment haRow = (SeriesBrowseListFragment) pages.getItem(5);
        // page becomes 1 once a row has loaded its first page, so both rows are waited for before
        // asserting.
        waitFor(() -> aRow.page == 1 && haRow.page == 1);
        assertEquals(java.util.Collections.singletonList("Iron Garden"), seriesTitles(aRow));
        assertEquals(java.util.Arrays.asList("Harbor Lights", "Paper Moon Club"), seriesTitles(haRow));
        // a page shorter than the 50 asked for is the last one
        assertFalse(haRow.hasMore);
    }

    /** The browse screen's search bar: a keyword of two words (sent URL-encoded once) lists that author's works with their authors. */
    @Test
    public void browseSearchListsAnAuthorsWorksWithTheirAuthors() {
        SeriesBrowseActivity activity = Robolectric.buildActivity(SeriesBrowseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SeriesBrowseActivity.class)).setup().get();
        SeriesBrowseFragment browse = (SeriesBrowseFragment) activity.getSupportFragmentManager().findFragmentByTag("series_browse");
        browse.searchEditText.setText("chie sato");
        // Sends the keyboard's search action, as pressing search on the soft keyboard would.
        browse.searchEditText.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        // After the search the fragment container holds the search fragment in place of the browse
        // fragment.
        SeriesSearchFragment search = (SeriesSearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.series_browse_fragment_container);
        waitFor(() -> search.pageNumber == 1);
        List<String> rows = new ArrayList<>();
        for (com.talbeza.android.sh_jumpstore.store.model.SeriesItem item : search.adapter.items) {
            rows.add(item.title + " / " + item.author);
        }
        // Each row is shown as title and author; a work with two authors shows them joined with
        // "/".
        assertEquals(java.util.Arrays.asList("Iron Garden / Ben Hara/Chie Sato", "Paper Moon Club / Chie Sato"), rows);
    }

    /** The browse screen turned (re-created) while a search is shown: the search stays in view, and back returns to the browse pages. */
    @Test
    public void browseSearchStaysWhenTheScreenIsRecreated() {
        org.robolectric.android.controller.ActivityController<SeriesBrowseActivity> controller = Robolectric.buildActivity(SeriesBrowseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SeriesBrowseActivity.class)).setup();
        SeriesBrowseFragment browse = (SeriesBrowseFragment) controller.get().getSupportFragmentManager().findFragmentByTag("series_browse");
        browse.searchEditText.setText("chie sato");
        browse.searchEditText.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        // References taken here belong to the first activity instance; after the recreate below
        // they point at the old instance.
        SeriesSearchFragment search = (SeriesSearchFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.series_browse_fragment_container);
        waitFor(() -> search.pageNumber == 1);

        controller.recreate();
        ShadowLooper.idleMainLooper();
        // After recreate, controller.get() returns the new activity, so all later checks go
        // through it.
        SeriesBrowseActivity activity = controller.get();
        // The search fragment must be restored into the container by the recreate, not replaced by
        // the browse pages.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.series_browse_fragment_container) instanceof SeriesSearchFragment);

        // Back must pop the search and bring the browse fragment back into the container.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.series_browse_fragment_container) instanceof SeriesBrowseFragment);
    }

    /**
     * Assumes the adapter exists; it is only called after waitFor has seen page 1 loaded.
     */
    static List<String> seriesTitles(SeriesBrowseListFragment page) {
        List<String> titles = new ArrayList<>();
        for (com.talbeza.android.sh_jumpstore.store.model.SeriesItem item : page.adapter.items) {
            titles.add(item.title);
        }
        return titles;
    }

    /**
     * Depth-first search for the first result view in the tree, or null if none has been pushed.
     */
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
        // Waits for two episodes; then sorts, since the order of episodes is not what this test
        // checks.
        waitFor(() -> episodeTitles(activity).size() >= 2);
        List<String> titles = episodeTitles(activity);
        java.util.Collections.sort(titles);
        assertEquals(java.util.Arrays.asList("Iron Garden #1", "Iron Garden #2"), titles);
    }

    /**
     * The adapter's items mix episodes with other row kinds, so only EpisodeItem rows give titles;
     * the copy keeps a background update from changing the list during the loop.
     */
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

    /** A page of three works appended to the Wait-for-free tab's list is reported as three rows inserted after the first. */
    @Test
    public void waitForFreeListReportsEveryAppendedWork() {
        SeriesRentalRecyclerAdapter adapter = new SeriesRentalRecyclerAdapter(3, RuntimeEnvironment.getApplication());
        // The observer is registered after replaceItems, so only the append below is recorded.
        adapter.replaceItems(Arrays.asList(work("w1")), null);
        final List<Integer> inserted = new ArrayList<>();
        adapter.registerAdapterDataObserver(new androidx.recyclerview.widget.RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
                inserted.add(itemCount);
            }
        });
        adapter.appendItems(Arrays.asList(work("w2"), work("w3"), work("w4")), null);
        // One work present and three appended gives one insert event at position 1 covering 3
        // rows, recorded as [1, 3].
        assertEquals(Arrays.asList(1, 3), inserted);
    }

    /**
     * Builds a work with only its token and title set, "Work w1" for token "w1"; every other field
     * is null, false or 0.
     */
    static com.talbeza.android.sh_jumpstore.common.WorksInfo.WorkData work(String token) {
        return new com.talbeza.android.sh_jumpstore.common.WorksInfo.WorkData(token, "Work " + token, null, null,
                false, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, 0, false, null, false, null, null);
    }

    /** Scrolling the New tab's list tells the pager that scrolling started, and stopping it that scrolling ended. */
    @Test
    public void newTabListReportsScrollStartThenEnd() {
        MainActivity main = startMainActivity();
        main.pagerTabView.tabLayout.findViewById(1001).performClick();
        StoreProductListCategoryView newTab = (StoreProductListCategoryView) main.pagerAdapter.getFragment(1).getPagerView();
        // Only the list view is needed here, not its rows, so it is enough to wait for the
        // container's first child.
        waitFor(() -> newTab.productListContainer.getChildCount() > 0);
        ContentsListBaseView list = (ContentsListBaseView) newTab.productListContainer.getChildAt(0);
        final List<String> events = new ArrayList<>();
        list.setPagerScrollListener(new com.talbeza.android.sh_jumpstore.pagerview.PagerView.PagerScrollListener() {
            @Override
            public void onScrollStart() {
                events.add("start");
            }

            @Override
            public void onScrollEnd() {
                events.add("end");
            }
        });
        // The list's internal scroll listener is driven directly: touch scrolling must report
        // start, and the idle state after it must report end.
        list.listView.internalScrollListener.onScrollStateChanged(list.listView, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        list.listView.internalScrollListener.onScrollStateChanged(list.listView, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Exactly one start then one end, so each state change is reported once and in order.
        assertEquals(Arrays.asList("start", "end"), events);
    }
}

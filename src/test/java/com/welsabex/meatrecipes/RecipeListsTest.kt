/*
 * Exercises the recipe grid, the search screen and the ingredient finder under Robolectric,
 * checking both the lists each activity builds and the intents it starts. Each test opens an
 * activity through shared helpers and polls with waitUntil until the asynchronous load has filled
 * the activity's data list. It then drives taps or scrolls and asserts on names, preferences,
 * offline-store response counts and the next started intent. Connection tests start a screen
 * inside withoutServer so the error dialog appears, then tap Retry once the server answers again.
 */
package com.welsabex.meatrecipes

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Jobs 2/6: the recipe grid, the search and the recipe finder, run against the replacement server.
@RunWith(RobolectricTestRunner::class)
class RecipeListsTest {

    /**
     * The other assertions build cache keys by appending "&sort=0" or "&page=1" to this URL, so
     * changing it changes what those counts look up.
     */
    private val beefGrid = "http://203.0.113.10/~cookbook/meatrecipes/grid.php?category=beef&lang=en&region=EU"

    @Before
    fun setUp() {
        // Runs before every test: with premiumuser reset, the grid's first tile is the ad tile,
        // and with sortorder reset, the first load is cached under sort=0.
        pastFirstRun()
        setPrefs("premiumuser" to null, "sortorder" to null)
    }

    /** Clicks the view showing [text] under [root] once it is laid out. */
    private fun tap(root: View, text: String) {
        // The short settle lets pending layout happen; waitUntil then keeps retrying clickText
        // until it reports a click, and the text doubles as the failure message.
        settle(50)
        assertTrue(text, waitUntil { clickText(root, text) })
    }

    /**
     * Peeking leaves the intent queued, so a test can read the same started intent several times.
     */
    private fun startedIntent(): Intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()

    /** A category grid as the home screen opens it (sortable, no paging extra). */
    private fun beefGrid(): GridActivity {
        val grid = start(GridActivity::class.java, "url" to beefGrid, "pageTitle" to "Beef", "sortable" to "yes")
        // More than one item is awaited because index 0 is the ad tile for a non-premium user, so
        // a size of 1 means no recipes have arrived yet.
        assertTrue(waitUntil { grid.itemGridDataList.size > 1 })
        return grid
    }

    /**
     * Keeps recipe tiles only, e.g. [-, Beef burgers, top, Roast beef] becomes [Beef burgers,
     * Roast beef].
     */
    private fun names(list: List<ItemGridData>) = list.filter { it.id != "-" && it.id != "top" }.map { it.recipename }

    // ---- GridActivity

    @Test
    fun gridShowsTheRecipesOfItsUrl() {
        val grid = beefGrid()
        assertEquals("Beef", grid.toolbar.title.toString())
        assertEquals(listOf("Beef burgers", "Roast beef", "Beef stew", "Chilli con carne", "Pepper steak", "Beef stroganoff"),
            names(grid.itemGridDataList).take(6))
        assertEquals("-", grid.itemGridDataList[0].id) // the native ad tile of a non-premium user
        assertTrue(waitUntil { visibleTexts(grid.gridlist).containsAll(listOf("Beef burgers", "610 kcal", "30 min", "31")) })
        // A count of exactly one shows the first page was fetched and stored once, under the grid
        // URL plus the sort order.
        assertEquals(1, grid.db.responseCountOfflinestore("$beefGrid&sort=0"))
    }

    @Test
    fun gridSortDialogStoresTheOrderAndRestarts() {
        val grid = beefGrid()
        // Choosing Newest should store sortorder 1 and start a new grid for the same URL, whose
        // first recipe differs from the unsorted list.
        grid.sortbtn.performClick()
        clickText(ShadowDialog.getLatestDialog().window!!.decorView, "Newest") // a RadioButton: false, it has no click listener
        assertEquals(1, prefs().getInt("sortorder", 0))
        assertEquals(beefGrid, startedIntent().getStringExtra("url"))
        val sorted = nextActivity() as GridActivity
        assertTrue(waitUntil { sorted.itemGridDataList.size > 1 })
        assertEquals("Meatballs in tomato sauce", names(sorted.itemGridDataList).first())
    }

    @Test
    fun gridLoadsMoreWhenScrolledToTheEnd() {
        val grid = beefGrid()
        // Reaching the last item requests the next page; seven names means one recipe was appended
        // after the first six, and its cache key adds page=1.
        grid.gridlist.scrollToPosition(grid.itemGridDataList.size - 1)
        assertTrue(waitUntil { names(grid.itemGridDataList).size == 7 })
        assertEquals("Meatballs in tomato sauce", names(grid.itemGridDataList).last())
        assertEquals(1, grid.db.responseCountOfflinestore("$beefGrid&sort=0&page=1"))
    }

    @Test
    fun gridOpensARecipe() {
        val grid = beefGrid()
        tap(grid.gridlist, "Beef burgers")
        val detail = startedIntent()
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        // The detail URL carries the tapped recipe's id 100103 and the language, and the id and
        // title also travel as separate extras.
        assertEquals("http://203.0.113.10/~appuser/meatrecipes/commoncodes/searchdetails4.php?id=100103&lang=en", detail.getStringExtra("url"))
        assertEquals("100103", detail.getStringExtra("id"))
        assertEquals("Beef burgers", detail.getStringExtra("pageTitle"))
    }

    @Test
    fun gridConnectionErrorRetriesTheSameList() {
        withoutServer {
            start(GridActivity::class.java, "url" to beefGrid, "pageTitle" to "Beef", "sortable" to "yes")
            assertTrue(waitUntil { dialogTexts().isNotEmpty() })
        }
        assertTrue(dialogTexts().contains("Connection error"))
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Retry")
        settle(50)
        // Retry starts a fresh GridActivity, and its pageTitle shows the original extras were
        // passed on.
        val again = nextActivity() as GridActivity
        assertTrue(waitUntil { again.itemGridDataList.size > 1 })
        assertEquals("Beef", again.pageTitle)
    }

    // ---- SearchActivity

    private fun search(query: String): SearchActivity {
        val search = start(SearchActivity::class.java)
        search.searchView.setQuery(query, true)
        // Both lists are awaited because recipes and videos come from two separate requests, each
        // cached on its own (see searchOpensARecipe).
        assertTrue(waitUntil { search.itemGridDataList.size > 1 && search.itemVideoDataList.isNotEmpty() })
        return search
    }

    @Test
    fun searchHistoryIsSuggested() {
        // The first search records "pork" in the history, so a new search screen suggests it.
        search("pork")
        val search = start(SearchActivity::class.java)
        assertTrue(waitUntil { visibleTexts(search.suggestionsrecycler).contains("pork") })
        // "be" does not match the stored "pork", so the list empties; "po" brings it back to be
        // tapped.
        search.searchView.setQuery("be", false)
        assertTrue(waitUntil { visibleTexts(search.suggestionsrecycler).isEmpty() })
        search.searchView.setQuery("po", false)
        tap(search.suggestionsrecycler, "pork")
        assertTrue(waitUntil { names(search.itemGridDataList).contains("Pulled pork") })
        // The count is still 1 after both the typed search and the suggested search for "pork".
        assertEquals(1, search.db.getSearchCount("pork"))
    }

    @Test
    fun searchShowsRecipesAndTheVideoRow() {
        val search = search("beef")
        assertEquals(1, search.db.getSearchCount("beef"))
        assertTrue(waitUntil { visibleTexts(search).containsAll(listOf("Beef burgers", "One-pot beef stew", "Recipes")) })
        assertEquals(listOf("One-pot beef stew", "Burger night", "Sunday roast beef"), search.itemVideoDataList.map { it.storytitle })
    }

    @Test
    fun searchLoadsMoreAlsoForASecondSearch() {
        val search = search("chicken")
        // A second query on the same activity must restart paging, so scrolling to the end still
        // appends a seventh recipe of the new query.
        search.searchView.setQuery("beef", true)
        assertTrue(waitUntil { names(search.itemGridDataList).contains("Beef burgers") })
        search.recyclersearch.scrollToPosition(search.itemGridDataList.size - 1)
        assertTrue(waitUntil { names(search.itemGridDataList).size == 7 })
        assertEquals("Meatballs in tomato sauce", names(search.itemGridDataList).last())
    }

    @Test
    fun searchMoreVideosOpensTheVideoSearch() {
        val search = search("beef")
        // The video row's "See all" passes the current query on as the "search" extra.
        tap(search.recyclersearch, "See all")
        val next = startedIntent()
        assertEquals(VideoSearchActivity::class.java.name, next.component!!.className)
        assertEquals("beef", next.getStringExtra("search"))
    }

    @Test
    fun searchOpensARecipe() {
        val search = search("lamb kofta")
        // Two cache entries, one for the recipe query and one for the video query, both with the
        // space encoded as '+'; the video URL ends with the key from resources.
        assertEquals(1, search.db.responseCountOfflinestore("http://203.0.113.10/~appuser/meatrecipes/commoncodes/foodsearch3.php?q=lamb+kofta&lang=en&region=EU"))
        assertEquals(1, search.db.responseCountOfflinestore("https://www.googleapis.com/youtube/v3/search?part=id,snippet&maxResults=50&q=lamb+kofta" +
            "&regionCode=GB&relevanceLanguage=en&topicId=/m/02wbm&type=video&key=" + search.getString(R.string.youtube_key)))
        tap(search.recyclersearch, "Lamb kofta")
        val detail = startedIntent()
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals("100113", detail.getStringExtra("id"))
        assertTrue(detail.getStringExtra("url")!!.endsWith("/commoncodes/searchdetails4.php?id=100113&lang=en"))
    }

    @Test
    fun searchWithoutConnectionNeitherCrashesNorCachesAndWorksAgainOnline() {
        val search = start(SearchActivity::class.java)
        val crashes = ArrayList<Throwable>() // an exception left uncaught on the main thread ends the app on a device
        val handler = Thread.currentThread().uncaughtExceptionHandler
        // Collects any exception thrown on this thread during the offline search instead of
        // letting it end the run; the finally restores the previous handler even if the block
        // throws.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            withoutServer {
                search.searchView.setQuery("beef", true)
                settle(1500)
            }
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = handler
        }
        assertEquals(listOf<Throwable>(), crashes)
        // A failed search must store nothing under its URL, or a later search would be served the
        // failure from cache.
        assertEquals(0, search.db.responseCountOfflinestore(search.recipesUrl))
        search.searchView.setQuery("beef", true)
        assertTrue(waitUntil { names(search.itemGridDataList).contains("Beef burgers") && search.itemVideoDataList.isNotEmpty() })
        // a further page that fails offline is asked for again on the next scroll
        settle(1000)
        // The page after the current one, e.g. pageno 1 gives recipesUrl + "&pageno=2".
        val next = search.recipesUrl + "&pageno=" + (search.pageno + 1)
        fun scrollDown() {
            // Jumping to the top first means the next jump crosses the end of the list again, so
            // the end-of-list check runs a second time.
            search.recyclersearch.scrollToPosition(0)
            settle(200)
            search.recyclersearch.scrollToPosition(search.itemGridDataList.size - 1)
        }
        // The first attempt fails offline; the second, online, must fetch that same page exactly
        // once.
        withoutServer { scrollDown(); settle(1000) }
        scrollDown()
        assertTrue(waitUntil { search.db.responseCountOfflinestore(next) == 1 })
    }

    // ---- RecipeStoreActivity

    private fun store(): RecipeStoreActivity {
        val store = start(RecipeStoreActivity::class.java)
        assertTrue(waitUntil { store.itemKitchenStoreDataList.size > 5 })
        return store
    }

    /**
     * Chosen ingredients are compared by their lowercase keys, while tiles show capitalised names.
     */
    private fun chosen(store: RecipeStoreActivity) = store.choosenitemKitchenStoreDataList.map { it.ing }

    @Test
    fun storeShowsTheIngredientCatalogue() {
        val store = store()
        assertTrue(waitUntil { visibleTexts(store.list).containsAll(listOf("Vegetables", "Onion", "Pepper", "Fruits", "Lemon")) })
        // Expected section sizes 6, 2, 4, 5 and 2 for the five length fields in the order listed.
        assertEquals(listOf(6, 2, 4, 5, 2), listOf(store.veglen, store.fruitslen, store.non_veglen, store.otherlen, store.preferencelen))
        // The find button stays hidden until at least one ingredient is chosen.
        assertEquals(View.GONE, store.find_recipe.visibility)
    }

    @Test
    fun storePicksIngredients() {
        val store = store()
        tap(store.list, "Tomato")
        tap(store.list, "Garlic")
        assertEquals(listOf("tomato", "garlic"), chosen(store))
        assertEquals(View.VISIBLE, store.find_recipe.visibility)
        // The bottom strip lists picks in the order they were tapped.
        assertTrue(waitUntil { visibleTexts(store.bottomlist) == listOf("Tomato", "Garlic") })
    }

    @Test
    fun storeRefusesADuplicateAndASixthIngredient() {
        val store = store()
        tap(store.list, "Onion")
        // The second tap on Onion is refused with a toast and adds nothing.
        tap(store.list, "Onion")
        assertEquals("Already added", ShadowToast.getTextOfLatestToast())
        // Onion plus these five taps would make six; only the first four fit, so Pepper is refused
        // and the cap is five.
        for (name in listOf("Garlic", "Tomato", "Potato", "Carrot", "Pepper")) tap(store.list, name)
        assertEquals("You cannot add more ingredients", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("onion", "garlic", "tomato", "potato", "carrot"), chosen(store))
    }

    @Test
    fun storeRemovesAnIngredient() {
        val store = store()
        tap(store.list, "Onion")
        tap(store.list, "Garlic")
        tap(store.bottomlist, "Onion")
        assertEquals(listOf("garlic"), chosen(store))
        tap(store.bottomlist, "Garlic")
        // Removing the last pick hides both the bottom strip and the find button.
        assertEquals(View.GONE, store.bottomReyclerviewholder.visibility)
        assertEquals(View.GONE, store.find_recipe.visibility)
    }

    @Test
    fun storeFindsRecipesWithTheChosenIngredients() {
        val store = store()
        tap(store.list, "Tomato")
        tap(store.list, "Pepper")
        // Sour cream lies off screen, so the list is scrolled to its index before tapping it.
        store.list.scrollToPosition(store.itemKitchenStoreDataList.indexOfFirst { it.ing == "sour cream" })
        tap(store.list, "Sour cream")
        store.find_recipe.performClick()
        // obj lists the keys in tap order, each followed by an encoded separator and with spaces
        // as '+'.
        assertEquals("http://203.0.113.10/~examplecook/meatrecipes/commoncodes/fridgeprocess2.php?obj=tomato%7Cpepper%7Csour+cream%7C&lang=en&region=EU",
            startedIntent().getStringExtra("url"))
        val grid = nextActivity() as GridActivity
        assertTrue(waitUntil { grid.itemGridDataList.size > 1 })
        // A finder result grid is titled Recipe Finder and has no sort button.
        assertEquals("Recipe Finder", grid.pageTitle)
        assertEquals(View.GONE, grid.sortbtn.visibility)
        assertEquals("Chilli con carne", names(grid.itemGridDataList).first())
        assertTrue(names(grid.itemGridDataList).contains("Beef stroganoff"))
    }

    @Test
    fun storeLongPressFindsRecipesWithOneIngredient() {
        val store = store()
        // The long press goes to the card inside the tile; the !! fails if the lemon tile has not
        // been laid out.
        val tile = store.list.findViewHolderForAdapterPosition(store.itemKitchenStoreDataList.indexOfFirst { it.ing == "lemon" })!!.itemView
        assertTrue(tile.findViewById<View>(R.id.itemcard).performLongClick())
        // Even a single ingredient is followed by the separator.
        assertTrue(startedIntent().getStringExtra("url")!!.endsWith("/commoncodes/fridgeprocess2.php?obj=lemon%7C&lang=en&region=EU"))
        val grid = nextActivity() as GridActivity
        assertTrue(waitUntil { grid.itemGridDataList.size > 1 })
        assertEquals(listOf("Lemon chicken"), names(grid.itemGridDataList))
    }

    @Test
    fun storeConnectionErrorRetriesTheStore() {
        withoutServer {
            start(RecipeStoreActivity::class.java)
            assertTrue(waitUntil { dialogTexts().isNotEmpty() })
        }
        assertTrue(dialogTexts().contains("Connection error"))
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Retry")
        settle(50)
        // Retry starts a new store activity, which then loads the catalogue normally.
        val again = nextActivity() as RecipeStoreActivity
        assertTrue(waitUntil { again.itemKitchenStoreDataList.size > 5 })
    }
}

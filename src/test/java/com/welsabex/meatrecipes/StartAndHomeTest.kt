/*
 * Tests the launch flow and HomeActivity against the server the app reaches through the JVM proxy
 * settings. It covers the first run from splash through language and introduction to home, the
 * home feed's links, the story dialogs, the consent, rate and premium dialogs, and the toolbar and
 * bottom navigation. setUp stores preferences that keep the launch dialogs away, and single tests
 * remove or change one key before starting a screen. Screens that were opened are checked through
 * the intents Robolectric records: nextIntent() takes one, assertOpens() checks its target class,
 * and assertGrid() also starts the grid to see it load.
 */
package com.welsabex.meatrecipes

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Issue 9: the start, the Home feed, stories, launch dialogs, background checks and navigation.
@RunWith(RobolectricTestRunner::class)
class StartAndHomeTest {

    /**
     * Returning user with ratevar, premiumuser and notification all at 0. The rate and
     * notification tests remove their key with null to make HomeActivity act on it, and the rate
     * test shows that 0 is what Never stores.
     */
    @Before
    fun setUp() {
        pastFirstRun()
        setPrefs("ratevar" to 0, "premiumuser" to 0, "notification" to 0)
    }

    /**
     * Takes one recorded start intent off the application's list, so a later call will not return
     * it again. It returns null once none are left.
     */
    private fun nextIntent(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * Consumes the next recorded intent and fails if it targets a different class; the intent is
     * returned so its extras can be checked.
     */
    private fun <T : Activity> assertOpens(cls: Class<T>): Intent =
        nextIntent().also { assertEquals(cls.name, it.component?.className) }

    /**
     * Both conditions depend on network loads: the second story circle turns visible, and the
     * recommended row gets at least one item. The wait is up to 20 seconds.
     */
    private fun loadedHome(): HomeActivity {
        val home = start(HomeActivity::class.java)
        assertTrue(waitUntil(20_000) {
            home.story2.visibility == View.VISIBLE && (home.reciperecommendRecyclerview.adapter?.itemCount ?: 0) > 0
        })
        return home
    }

    /**
     * This is the latest dialog created, which may already be dismissed; tests check isShowing
     * where that matters.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Searches only the dialog's own decor view, so the same text on the activity behind it is
     * never clicked. The text doubles as the failure message.
     */
    private fun clickInDialog(text: String) = assertTrue(text, clickText(dialog().window!!.decorView, text))

    /** Checks the grid [intent] and that the screen it opens lists recipes from the server. */
    private fun assertGrid(intent: Intent, urlPart: String, title: String) {
        // Beyond the extras, this builds a GridActivity from the same intent and waits until its
        // list holds more than one item. The url part is used as the failure message.
        assertEquals(GridActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getStringExtra("url"), intent.getStringExtra("url")!!.contains(urlPart))
        assertEquals(title, intent.getStringExtra("pageTitle"))
        val grid = Robolectric.buildActivity(GridActivity::class.java, intent).setup().get()
        assertTrue(urlPart, waitUntil { (grid.findViewById<RecyclerView>(R.id.gridlist).adapter?.itemCount ?: 0) > 1 })
    }

    /**
     * Removing these four keys makes the next launch a first run. LanguageActivity fills in region
     * EU by itself. Choosing Español and confirming stores "es", and Skip in the introduction
     * stores welcome_done 1 and opens home.
     */
    @Test
    fun firstRunChoosesLanguageAndRegionThenSkipsIntroToHome() {
        setPrefs("lang" to null, "region" to null, "welcome_done" to null, "termsaccept" to null)
        start(SplashActivity::class.java)
        val language = nextActivity() as LanguageActivity
        assertTrue(waitUntil { prefs().getString("region", "") == "EU" })
        clickText(language, "Español")
        language.findViewById<View>(R.id.button1).performClick()
        assertEquals("es", prefs().getString("lang", ""))
        val intro = nextActivity() as IntroductionActivity
        assertTrue(clickText(intro, "Skip"))
        assertEquals(1, prefs().getInt("welcome_done", 0))
        val home = nextActivity() as HomeActivity // its loads end within the test (none lands in the next one)
        assertTrue(waitUntil(20_000) { home.story2.visibility == View.VISIBLE && (home.reciperecommendRecyclerview.adapter?.itemCount ?: 0) > 0 })
    }

    /**
     * Four Next clicks reach the last slide, where no Next button is visible and Done finishes the
     * introduction.
     */
    @Test
    fun introDoneAfterTheLastSlideOpensHome() {
        setPrefs("welcome_done" to null)
        val intro = start(IntroductionActivity::class.java)
        repeat(4) { assertTrue(clickText(intro, "Next")) }
        assertFalse(clickText(intro, "Next"))
        assertTrue(clickText(intro, "Done"))
        assertEquals(1, prefs().getInt("welcome_done", 0))
        assertOpens(HomeActivity::class.java)
    }

    /**
     * With the first-run keys set in setUp, the splash screen opens home directly and finishes
     * itself.
     */
    @Test
    fun laterRunsGoFromSplashStraightToHome() {
        val splash = start(SplashActivity::class.java)
        assertOpens(HomeActivity::class.java)
        assertTrue(splash.isFinishing)
    }

    /**
     * A category tile adds sortable=yes, and the URL encodes its name: "Chef's specials" becomes
     * Chef%27s%20specials. The banner opens the notification grid, New Arrivals adds paging=no,
     * See all passes the device id as userid, and a recommended recipe opens DetailActivity with
     * id 100103.
     */
    @Test
    fun homeFeedOpensCategoryBannerNewArrivalsRecommendedAndMore() {
        val home = loadedHome()
        assertTrue(visibleTexts(home).containsAll(listOf("Weekend BBQ", "New Arrivals", "Beef", "Chef's specials", "Beef burgers")))
        assertTrue(clickText(home, "Chef's specials"))
        val category = nextIntent()
        assertEquals("yes", category.getStringExtra("sortable"))
        assertGrid(category, "/meatrecipes/grid.php?category=Chef%27s%20specials&lang=en&region=EU", "Chef's specials")
        assertTrue(clickText(home, "Weekend BBQ"))
        assertGrid(nextIntent(), "/notification.php?lang=en&region=EU", "Weekend BBQ")
        assertTrue(clickText(home, "New Arrivals"))
        val arrivals = nextIntent()
        assertEquals("no", arrivals.getStringExtra("paging"))
        assertGrid(arrivals, "/newarrivals2.php?lang=en&catname=meat&region=EU", "New Arrivals")
        assertTrue(clickText(home, "See all"))
        assertGrid(nextIntent(), "/recommendgrid3.php?userid=" + deviceId() + "&lang=en&region=EU", "Recommended")
        assertTrue(clickText(home, "Beef burgers"))
        val detail = assertOpens(DetailActivity::class.java)
        assertEquals("100103", detail.getStringExtra("id"))
        assertTrue(detail.getStringExtra("url")!!.endsWith("/searchdetails4.php?id=100103&lang=en"))
    }

    /**
     * Only the http proxy is broken here. loadedHome() passing shows the home loads go over https,
     * and the recommended grid must also load over https with the device id in its URL.
     */
    @Test
    fun requestsCarryingTheDeviceIdUseHttps() {
        cleartextBlocked {
            val home = loadedHome() // newcategories5 and storyviewdata
            assertTrue(clickText(home, "See all"))
            assertGrid(nextIntent(), "https://203.0.113.10/~appdata/recipevideos/recommendgrid3.php?userid=" + deviceId(), "Recommended")
        }
    }

    /**
     * Show() does nothing on this ad, so the test fires the show and dismiss callbacks itself.
     * Exactly one grid intent must follow the banner click, and the assertNull proves no second
     * start.
     */
    @Test
    fun bannerAfterAnInterstitialOpensOnce() {
        val home = loadedHome()
        val ad = object : InterstitialAd() { // as a loaded ad: show() puts it on screen, the callbacks follow
            var callback: FullScreenContentCallback? = null
            override fun getFullScreenContentCallback() = callback
            override fun setFullScreenContentCallback(callback: FullScreenContentCallback?) { this.callback = callback }
            override fun show(activity: Activity) {}
        }
        home.mInterstitialAd = ad
        assertTrue(clickText(home, "Weekend BBQ"))
        ad.callback!!.onAdShowedFullScreenContent()
        ad.callback!!.onAdDismissedFullScreenContent()
        assertGrid(nextIntent(), "/notification.php?lang=en&region=EU", "Weekend BBQ")
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    /**
     * The second home starts from the cached feed and then refreshes. After two seconds the
     * recommended row and both story lists must keep the same sizes, so fresh items replace the
     * cached ones rather than being appended.
     */
    @Test
    fun secondLaunchShowsCachedFeedWithoutDuplicates() {
        val first = loadedHome()
        val recommended = first.reciperecommendRecyclerview.adapter!!.itemCount
        val stories = first.itemHomeKitchenStoriesList.size
        val home = loadedHome()
        settle(2000)
        assertEquals(recommended, home.reciperecommendRecyclerview.adapter!!.itemCount)
        assertEquals(stories, home.itemHomeKitchenStoriesList.size)
        assertEquals(first.itemHomeUserRecipesStoriesList.size, home.itemHomeUserRecipesStoriesList.size)
    }

    /**
     * Story circle 2 opens a dialog at its first story. viewright and viewleft step between
     * stories, and Watch video opens the preview with the story's url and author. Closing with the
     * close button leaves kitchenstoryseen empty, while stepping past the end stores the first
     * story's url.
     */
    @Test
    fun videoStoriesStepNextPreviousWatchCloseAndMarkSeen() {
        val home = loadedHome()
        home.story2.performClick()
        assertTrue(dialogTexts().contains("One-pot beef stew"))
        dialog().findViewById<View>(R.id.viewright).performClick()
        assertTrue(dialogTexts().contains("Smoky pulled pork"))
        dialog().findViewById<View>(R.id.viewleft).performClick()
        assertTrue(dialogTexts().contains("One-pot beef stew"))
        clickInDialog("Watch video")
        val video = assertOpens(VideoPreviewActivity::class.java)
        assertEquals("https://www.youtube.com/watch?v=bEEfStew001", video.getStringExtra("storyurl"))
        assertEquals("Kitchen Corner", video.getStringExtra("auther"))
        dialog().findViewById<View>(R.id.closebuttonImageview).performClick()
        assertFalse(dialog().isShowing)
        assertEquals("", prefs().getString("kitchenstoryseen", ""))
        home.story2.performClick()
        // From the first of two stories, the second step goes past the end and closes the dialog.
        repeat(2) { dialog().findViewById<View>(R.id.viewright).performClick() }
        assertFalse(dialog().isShowing)
        assertEquals("https://www.youtube.com/watch?v=bEEfStew001", prefs().getString("kitchenstoryseen", ""))

        home.story3.performClick()
        assertTrue(dialogTexts().contains("One-pot beef stew"))
        dialog().findViewById<View>(R.id.viewright).performClick()
        clickInDialog("Watch video")
        assertEquals("https://www.youtube.com/watch?v=sTeakTips02", nextIntent().getStringExtra("storyurl"))
        // Left from the second story reaches the first; the next left goes before the first and
        // closes the dialog without marking videofeedseen.
        dialog().findViewById<View>(R.id.viewleft).performClick()
        dialog().findViewById<View>(R.id.viewleft).performClick()
        assertFalse(dialog().isShowing)
        assertEquals("", prefs().getString("videofeedseen", ""))

        // A new home reads the seen preferences. Story 2 gets the seen border resource and story 3
        // does not, which is compared through the drawable's resource id.
        val again = loadedHome()
        assertEquals(R.drawable.circle_border_seen, shadowOf(again.story2.background).createdFromResId)
        assertFalse(R.drawable.circle_border_seen == shadowOf(again.story3.background).createdFromResId)
    }

    /**
     * Story circle 4 shows photo stories, and View recipe opens DetailActivity for recipe 100102.
     * Stepping right as many times as there are photos closes the dialog and stores a photo's
     * image address in userphotosseen.
     */
    @Test
    fun userStoriesViewRecipeAndMarkSeen() {
        val home = loadedHome()
        home.story4.performClick()
        assertTrue(dialogTexts().contains("Cara Diaz"))
        clickInDialog("View recipe")
        val detail = assertOpens(DetailActivity::class.java)
        assertEquals("100102", detail.getStringExtra("id"))
        assertTrue(detail.getStringExtra("url")!!.endsWith("/searchdetails4.php?id=100102&lang=en"))
        repeat(home.itemHomeUserPhotosStoriesList.size) { dialog().findViewById<View>(R.id.viewright).performClick() }
        assertFalse(dialog().isShowing)
        assertEquals("http://images.example/photos/3.jpg", prefs().getString("userphotosseen", ""))

        // Story circle 5 shows user recipes and starts at the first. View recipe opens
        // MyRecipeDetailActivity with that recipe's id and frompage home. Stepping through all of
        // them stores the first recipe's id in recipestoryseen.
        home.story5.performClick()
        val first = home.itemHomeUserRecipesStoriesList[0]
        assertTrue(dialogTexts().contains(first.name))
        clickInDialog("View recipe")
        val recipe = assertOpens(MyRecipeDetailActivity::class.java)
        assertEquals(first.id, recipe.getStringExtra("id"))
        assertEquals("home", recipe.getStringExtra("frompage"))
        assertTrue(recipe.getStringExtra("url")!!.endsWith("/myrecipedetail2.php?id=" + first.id))
        repeat(home.itemHomeUserRecipesStoriesList.size) { dialog().findViewById<View>(R.id.viewright).performClick() }
        assertEquals(first.id, prefs().getString("recipestoryseen", ""))
    }

    /**
     * The consent dialog appears while termsaccept is missing. Agree stores 1 and Disagree stores
     * 2, so the key is removed again before the second start.
     */
    @Test
    fun consentDialogAgreeOrDisagreeStoresTermsaccept() {
        setPrefs("termsaccept" to null)
        start(HomeActivity::class.java)
        clickInDialog("Agree")
        assertFalse(dialog().isShowing)
        assertEquals(1, prefs().getInt("termsaccept", 0))
        setPrefs("termsaccept" to null)
        start(HomeActivity::class.java)
        clickInDialog("Disagree")
        assertEquals(2, prefs().getInt("termsaccept", 0))
    }

    /**
     * A missing ratevar shows the dialog. Later stores 2, and the next start shows the dialog
     * again. Never stores 0, and with ratevar 1 Rate now also stores 0 and opens the store page
     * for the package.
     */
    @Test
    fun rateDialogLaterNeverAndRate() {
        setPrefs("ratevar" to null)
        start(HomeActivity::class.java)
        clickInDialog("Later")
        assertEquals(2, prefs().getInt("ratevar", 0))
        start(HomeActivity::class.java)
        clickInDialog("Never")
        assertEquals(0, prefs().getInt("ratevar", 1))
        setPrefs("ratevar" to 1)
        start(HomeActivity::class.java)
        clickInDialog("Rate now")
        assertEquals(0, prefs().getInt("ratevar", 1))
        assertEquals("market://details?id=com.welsabex.meatrecipes", nextIntent().data.toString())
    }

    /**
     * With premiumuser 0 the dialog appears on each start: Later dismisses it and Remove ads opens
     * PurchaseActivity. After premiumuser becomes 1, a new home creates no dialog (the latest is
     * still the old one) and hides the offer button.
     */
    @Test
    fun premiumDialogLaterOrPurchase() {
        start(HomeActivity::class.java)
        clickInDialog("Later")
        assertFalse(dialog().isShowing)
        start(HomeActivity::class.java)
        clickInDialog("Remove ads")
        assertOpens(PurchaseActivity::class.java)
        setPrefs("premiumuser" to 1)
        val before = dialog()
        val home = start(HomeActivity::class.java)
        assertTrue(before === dialog())
        assertEquals(View.GONE, home.offerbtn.visibility)
    }

    /**
     * A missing notification key makes home subscribe and store 0. The update check must not show
     * its message within a second.
     */
    @Test
    fun firstHomeStartSubscribesPushTopicAndFindsNoUpdate() {
        setPrefs("notification" to null)
        val home = loadedHome()
        assertEquals(0, prefs().getInt("notification", 2))
        settle(1000)
        assertFalse(visibleTexts(home).contains("A new version is available"))
    }

    /**
     * Each performClick returns true only when a listener is set. assertOpens then consumes that
     * click's intent, so every pair is checked against its own start.
     */
    @Test
    fun toolbarButtonsAndBottomNavigationOpenTheirScreens() {
        val home = start(HomeActivity::class.java)
        val targets = listOf(R.id.settingsbtn to SettingsActivity::class.java, R.id.searchbtn to SearchActivity::class.java,
            R.id.offerbtn to PurchaseActivity::class.java, R.id.shopping_list to ShoppinglistActivity::class.java,
            R.id.favorites to FavoritesActivity::class.java, R.id.recipe_finder to RecipeStoreActivity::class.java,
            R.id.videos to VideosActivity::class.java)
        for ((id, cls) in targets) {
            assertTrue(home.findViewById<View>(id).performClick())
            assertOpens(cls)
        }
    }
}

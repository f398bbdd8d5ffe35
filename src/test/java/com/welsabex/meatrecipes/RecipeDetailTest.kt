/*
 * Robolectric tests, on SDK 35, for the catalogue recipe detail and the offline favourites
 * screens, plus the favourite toggle of a user recipe. The detail tests load a recipe, then
 * exercise the shopping list, favourites, share, print, nutrition, unit chart, photos, reviews and
 * photo upload. Several tests compare the server's "favcount" before and after a toggle, and those
 * call resetServer first so the count starts at a known value. Favourites tests first favourite a
 * recipe from the detail, then open it from FavoritesActivity without loading it again from the
 * network.
 */
package com.welsabex.meatrecipes

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.ImageView
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// DetailActivity (catalogue recipe), FavoritesActivity + FavoriteDetailActivity (offline) and the favourite
// request of MyRecipeDetailActivity, run against the replacement server.
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RecipeDetailTest {

    private val commoncodes = "http://203.0.113.10/~appuser/meatrecipes/commoncodes/"
    /**
     * Every detail request targets this endpoint in English. The same string is the key of the
     * stored offline copy.
     */
    private fun detailUrl(id: String) = commoncodes + "searchdetails4.php?id=$id&lang=en"

    @Before
    fun setUp() {
        pastFirstRun()
        // By default the user is not premium and has no email. The print gate and the upload
        // sign-in prompt rely on both.
        setPrefs("premiumuser" to 0, "email" to null)
        FirebaseAuth.getInstance().signOut()
    }

    private fun openDetail(id: String = "100102", title: String = "Beef stew"): DetailActivity {
        val a = start(DetailActivity::class.java, "url" to detailUrl(id), "id" to id, "lang" to "en", "pageTitle" to title)
        // The recipe loads asynchronously. Its name appearing marks the end of the load.
        assertTrue(waitUntil { a.recipenameTextview.text.toString() == title })
        return a
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads favcount from the first entry of the endpoint's data array, as a string.
     */
    private fun favcount(url: String) = JSONObject(serverText(url)).getJSONArray("data").getJSONObject(0).getString("favcount")

    private fun sharedText(a: Activity): String {
        // Share starts a chooser. The text lives in the chooser's wrapped send intent, not in the
        // chooser itself.
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun loadRecipe_showsRecipeIngredientsDirectionsAndPhotos() {
        val a = openDetail()
        val texts = visibleTexts(a)
        // Ingredient and step totals are shown as a number and a label on two lines, such as
        // "5\nItems".
        assertTrue(texts.containsAll(listOf("Beef stew", "2 h 30 min", "4", "480", "5\nItems", "3\nSteps", "800 g stewing beef", "500 ml beef stock")))
        assertTrue(a.directionsTextview.text.startsWith("Brown the beef in batches.\n\nAdd the vegetables"))
        assertTrue(texts.containsAll(listOf("Photo by\nAnn Baker", "Photo by\nCara Diaz")))
        // Loading the recipe stores one offline copy keyed by its URL.
        assertEquals(1, DatabaseHandler(a).responseCountOfflinestore(detailUrl("100102")))
    }

    @Test
    fun loadError_showsConnectionErrorAndRetryReopensDetail() {
        val url = commoncodes + "nosuchfile.php?id=100102"
        val a = start(DetailActivity::class.java, "url" to url, "id" to "100102", "lang" to "en", "pageTitle" to "Beef stew")
        assertTrue(waitUntil { dialogTexts().contains("Connection error") })
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val again = shadowOf(a).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, again.component!!.className)
        // The retry restarts the detail with the same extras and finishes the failed instance.
        assertEquals(url, again.getStringExtra("url"))
        assertEquals("100102", again.getStringExtra("id"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun ingredient_addToAndRemoveFromShoppingList() {
        val a = openDetail()
        val db = DatabaseHandler(a)
        // Clicking an ingredient adds it to the shopping list together with the recipe name.
        // Clicking it again removes it.
        clickText(a, "3 carrots")
        assertEquals(1, db.ingredientCount("100102", "3 carrots"))
        assertEquals("Beef stew", db.getIngredientTitles()[0].recipename)
        assertTrue(waitUntil { visibleTexts(a).contains("3 carrots added to the shopping list") })
        // "View" is the action of the confirmation message and opens the shopping list.
        clickText(a, "View")
        assertEquals(ShoppinglistActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        clickText(a, "3 carrots")
        assertEquals(0, db.ingredientCount("100102", "3 carrots"))
        assertTrue(waitUntil { visibleTexts(a).contains("Removed from the shopping list") })
        // a row that showed a ticked ingredient, reused for one not in the list, shows the add icon of an unticked row
        clickText(a, "2 onions")
        fun row(i: Int) = a.ingredientlist.findViewHolderForAdapterPosition(i) as RecyclerDetailIngredientAdapter.ItemDetailIngredientHolder
        // Rebinding a visible holder with another position stands in for recycling during a
        // scroll.
        a.ingredientlist.adapter!!.onBindViewHolder(row(1), 2)
        assertEquals("3 carrots", row(1).ingredientTextview.text.toString())
        // Both icons must come from the same drawable resource as the unticked row 0.
        assertEquals(shadowOf(row(0).ingredientImageview.drawable).createdFromResId, shadowOf(row(1).ingredientImageview.drawable).createdFromResId)
    }

    @Test
    fun favourite_addAndRemove_storesLocallyAndCountsOnServer() {
        resetServer()
        val a = openDetail()
        val db = DatabaseHandler(a)
        a.favoriteImageview.performClick()
        // The favourite is stored locally at once. The server count is updated afterwards, hence
        // the waits below.
        assertEquals(1, db.getFavoriteCount(100102))
        assertEquals("Beef stew", db.getAllFavoriteRecipes()[0].name)
        assertTrue(waitUntil { visibleTexts(a).contains("Added to favourites") })
        // Worked example: after resetServer the count is 22. Adding the favourite makes it 23, and
        // removing it brings it back to 22.
        assertTrue(waitUntil { favcount(detailUrl("100102")) == "23" })
        a.favoriteImageview.performClick()
        assertEquals(0, db.getFavoriteCount(100102))
        assertTrue(waitUntil { favcount(detailUrl("100102")) == "22" })
    }

    @Test
    fun share_sendsNameIngredientsAndDirections() {
        val a = openDetail()
        clickText(a, "Share")
        val text = sharedText(a)
        // The share text starts with the name, then two blank lines and "Ingredients". Each
        // ingredient is followed by a blank line.
        assertTrue(text.startsWith("Beef stew\n\n\nIngredients"))
        assertTrue(text.contains("800 g stewing beef\n\n") && text.contains("Simmer covered for 2 hours."))
    }

    @Test
    fun print_unpaidUserGoesToPurchase() {
        val a = openDetail()
        clickText(a, "Print")
        assertEquals(PurchaseActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals("Go premium to use this feature", ShadowToast.getTextOfLatestToast())
        // Without premium no print WebView is created at all.
        assertEquals(null, a.mWebView)
    }

    @Test
    fun print_premiumUserGetsPrintPage() {
        setPrefs("premiumuser" to 1)
        val a = openDetail()
        clickText(a, "Print")
        assertTrue(waitUntil { a.mWebView != null })
        // The print page is HTML passed to loadDataWithBaseURL.
        val page = shadowOf(a.mWebView!!).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("Beef stew") && page.contains("800 g stewing beef<br><br>") && page.contains("DIRECTIONS TO PREPARE"))
        assertEquals(null, shadowOf(a).nextStartedActivity)
        val w = a.mWebView!!
        // Finishing the page load releases the WebView, so mWebView returns to null.
        shadowOf(w).webViewClient.onPageFinished(w, "about:blank")
        assertEquals(null, a.mWebView)
        // offline, shown from its stored copy: "&#36;" reads "$"; an image not loaded before can't load, the page comes without it
        val url = detailUrl("100101")
        // The stored copy adds an HTML entity and points to an image that was never loaded, so the
        // offline print cannot fetch it.
        DatabaseHandler(a).addOfflinestore(url, serverText(url).replace("2 sirloin steaks", "2 sirloin steaks (&#36;12)").replace("100101.jpg", "100101-large.jpg"))
        withoutServer {
            val b = openDetail("100101", "Pepper steak")
            assertTrue(visibleTexts(b).contains("2 sirloin steaks (\$12)"))
            clickText(b, "Print")
            assertTrue(waitUntil { b.mWebView != null })
            val offline = shadowOf(b.mWebView!!).lastLoadDataWithBaseURL.data
            // The entity is decoded in both the screen and the print page, and the missing image
            // leaves no img tag.
            assertTrue(offline.contains("2 sirloin steaks (\$12)<br><br>") && !offline.contains("<img"))
        }
    }

    @Test
    fun nutritionFactsAndUnitChartDialogs() {
        val a = openDetail()
        a.nutrifactsLinearlayout.performClick()
        // The dialog lists the nutrition values as stored, each with its unit.
        assertTrue(dialogTexts().containsAll(listOf("18 g", "7 g", "95 mg", "620 mg", "28 g", "5 g", "38 g")))
        clickText(a, "Unit chart")
        assertTrue(dialogTexts()[0].startsWith("1 cup = 240 ml"))
    }

    @Test
    fun photos_previewAndReport() {
        val a = openDetail()
        // The first photo's holder carries both the preview card and the report icon.
        val holder = a.photoslist.findViewHolderForAdapterPosition(0) as RecyclerDetailPhotosAdapter.ItemDetailPhotoHolder
        holder.photocard.performClick()
        val preview = ShadowDialog.getLatestDialog()
        assertTrue(preview.isShowing)
        assertNotNull(preview.findViewById<ImageView>(R.id.previewImageview))
        holder.reportImageview.performClick()
        val report = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(visibleTexts(report.window!!.decorView).contains("Inappropriate photo"))
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming the report dialog shows a thank-you toast.
        assertEquals("Thank you, we will review it", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reviews_openCommentsForTheRecipe() {
        val a = openDetail()
        clickText(a, "Reviews")
        val next = shadowOf(a).nextStartedActivity
        assertEquals(CommentsActivity::class.java.name, next.component!!.className)
        // Reviews open the comments screen in reviews mode for this recipe id.
        assertEquals("reviews", next.getStringExtra("frompage"))
        assertEquals("100102", next.getStringExtra("recipeid"))
    }

    @Test
    fun uploadPhoto_fromGallery_isPendingInMyImages() {
        resetServer()
        // Uploading needs a signed-in email, unlike the rest of the detail tests.
        signIn()
        shadowOf(context() as android.app.Application).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val a = openDetail()
        clickText(a, "Add your photo")
        val pick = shadowOf(a).nextStartedActivityForResult
        // The photo chooser wraps an ACTION_PICK intent.
        assertEquals(Intent.ACTION_PICK, pick.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val file = File(a.cacheDir, "picked.png")
        // A 16x16 PNG in the cache directory is returned as the picked photo.
        file.outputStream().use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        cleartextBlocked { // the email goes over https
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            assertTrue(waitUntil { dialogTexts().contains("Photo uploaded") })
        }
        assertTrue(dialogTexts().contains("Your photo will be shown after review"))
        val mine = JSONObject(serverText("http://203.0.113.10/~appuser/recipesvideos/recipeimages2.php?usermail=ann%40example.org"))
            .getJSONArray("data").getJSONObject(0)
        assertEquals("100102", mine.getString("recipeid"))
        // The server lists the upload under the recipe id with imagestatus "0", the status the
        // test name calls pending.
        assertEquals("0", mine.getString("imagestatus"))
        // The stored image URL is a local file: path under recipeimages for this recipe.
        assertTrue(mine.getString("imageurl").startsWith("file:") && mine.getString("imageurl").contains("recipeimages/100102"))
    }

    @Test
    fun uploadPhoto_signedOut_asksToSignIn() {
        val a = openDetail()
        clickText(a, "Add your photo")
        assertEquals("Please sign in to upload a photo", ShadowToast.getTextOfLatestToast())
        // Without an email the upload is refused and the profile screen opens so the user can sign
        // in.
        assertEquals(UserProfileActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    // ---- Favourites, offline ----

    private fun favouriteBeefStew(): FavoritesActivity {
        openDetail().favoriteImageview.performClick()
        // Clearing the queued starts ensures nextActivity afterwards returns what the favourites
        // screen starts, not a start left from the detail.
        shadowOf(context() as android.app.Application).clearNextStartedActivities()
        return start(FavoritesActivity::class.java)
    }

    private fun openFavourite(): FavoriteDetailActivity {
        val f = favouriteBeefStew()
        assertTrue(clickText(f, "Beef stew"))
        return nextActivity() as FavoriteDetailActivity
    }

    @Test
    fun favorites_listAndOpenOffline() {
        resetServer()
        val empty = start(FavoritesActivity::class.java)
        assertTrue(visibleTexts(empty).contains("No favourites yet"))
        val f = favouriteBeefStew()
        assertTrue(visibleTexts(f).contains("Beef stew"))
        clickText(f, "Beef stew")
        val intent = shadowOf(f).peekNextStartedActivity()
        // The favourites list passes the id as an int extra, unlike the string id used by the
        // detail screens.
        assertEquals(100102, intent.getIntExtra("id", 0))
        // peekNextStartedActivity does not consume the intent, so nextActivity still opens it.
        val d = nextActivity() as FavoriteDetailActivity
        val texts = visibleTexts(d)
        assertTrue(texts.containsAll(listOf("Beef stew", "2 h 30 min", "480", "5\nItems", "3\nSteps", "800 g stewing beef", "500 ml beef stock")))
        assertTrue(d.directionsTextview.text.startsWith("Brown the beef in batches.\n\nAdd the vegetables"))
    }

    @Test
    fun favoriteDetail_removeFavourite() {
        resetServer()
        val d = openFavourite()
        // After the favourite is added the count is 23.
        assertEquals("23", favcount(detailUrl("100102")))
        d.favoriteImageview.performClick()
        assertEquals(0, DatabaseHandler(d).getFavoriteCount(100102))
        // Removing the favourite closes the favourite detail, and the server count returns to 22.
        assertTrue(d.isFinishing)
        assertTrue(waitUntil { favcount(detailUrl("100102")) == "22" })
    }

    @Test
    fun favoriteDetail_shareNutritionAndUnitChart() {
        resetServer()
        val d = openFavourite()
        clickText(d, "Share")
        val text = sharedText(d)
        assertTrue(text.startsWith("Beef stew\n\n\nIngredients") && text.contains("4 potatoes\n\n") && text.contains("Simmer covered for 2 hours."))
        d.nutrifactsLinearlayout.performClick()
        assertTrue(dialogTexts().containsAll(listOf("18 g", "95 mg", "38 g")))
        d.unitchartLinearlayout.performClick()
        assertTrue(dialogTexts()[0].startsWith("1 cup = 240 ml"))
    }

    @Test
    fun favoriteDetail_printGate() {
        resetServer()
        val d = openFavourite()
        // Print on the offline favourite is gated to premium too.
        d.printLinearlayout.performClick()
        assertEquals(PurchaseActivity::class.java.name, shadowOf(d).nextStartedActivity.component!!.className)
        assertEquals("Go premium to use this feature", ShadowToast.getTextOfLatestToast())
        setPrefs("premiumuser" to 1)
        // The premium flag is read when the screen is opened, so a new favourite detail is started
        // after setting it.
        clickText(start(FavoritesActivity::class.java), "Beef stew")
        val p = nextActivity() as FavoriteDetailActivity
        p.printLinearlayout.performClick()
        assertTrue(waitUntil { p.mWebView != null })
        val w = p.mWebView!!
        assertTrue(shadowOf(w).lastLoadDataWithBaseURL.data.contains("<h1>Beef stew</h1>"))
        shadowOf(w).webViewClient.onPageFinished(w, "about:blank")
        assertEquals(null, p.mWebView)
        // the favourite's print content, its image not loaded before and offline: the page comes without the image
        withoutServer {
            // Calls the print builder directly with a new WebView while offline, so the large
            // image cannot be loaded.
            p.loadPrintContent(WebView(p), "http://images.example/recipes/100102-large.jpg", arrayListOf("800 g stewing beef"), arrayListOf("Brown the beef in batches."), "Beef stew")
            assertTrue(waitUntil { p.mWebView != null })
        }
        val page = shadowOf(p.mWebView!!).lastLoadDataWithBaseURL.data
        // The page is built without the image but keeps the ingredients.
        assertTrue(page.contains("800 g stewing beef<br><br>") && !page.contains("<img"))
    }

    // ---- MyRecipeDetailActivity: its favourite requests now reach the server ----

    @Test
    fun myRecipeFavourite_countReachesServer() {
        resetServer()
        val url = commoncodes + "myrecipedetail2.php?id=502"
        val a = start(MyRecipeDetailActivity::class.java, "url" to url, "id" to "502", "pageTitle" to "Spicy pork skewers", "frompage" to "home")
        assertTrue(waitUntil { a.recipenameTextview.text.toString() == "Spicy pork skewers" })
        a.favoriteImageview.performClick()
        // Worked example: the user recipe's count goes from 2 to 3 when favourited, then back to 2
        // when unfavourited.
        assertTrue(waitUntil { favcount(url) == "3" })
        a.favoriteImageview.performClick()
        assertTrue(waitUntil { favcount(url) == "2" })
    }
}

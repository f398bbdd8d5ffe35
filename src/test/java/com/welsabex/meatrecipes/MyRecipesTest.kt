/*
 * Robolectric tests for the user's own recipes and photos. They cover the recipe grid, the add and
 * edit form, the recipe detail in owner and viewer mode, and the photo list with its status
 * labels. Each test signs in, drives a screen, and then reads the server's JSON through the
 * myRecipes, myPhotos or detail endpoints to confirm what was stored. Saving from the form returns
 * to the grid. Deleting a recipe also returns to the grid, while deleting a photo or retrying the
 * photo load restarts the photo screen, and the tests check for those starts.
 */
package com.welsabex.meatrecipes

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// My recipes (MyRecipesGridActivity, AddMyRecipeActivity, MyRecipeDetailActivity) and My photos (MyRecipeImagesActivity).
@RunWith(RobolectricTestRunner::class)
class MyRecipesTest {

    /**
     * Base path of the detail endpoint. Tests read back a stored recipe from it by id after
     * creating or editing it.
     */
    private val base = "http://203.0.113.10/~appuser/meatrecipes/commoncodes/"

    @Before
    fun setUp() {
        pastFirstRun()
        // Signing out of FirebaseAuth first keeps an account from an earlier test from outliving
        // the signIn below.
        FirebaseAuth.getInstance().signOut()
        signIn()
        resetServer()
    }

    /**
     * The email must be URL-encoded ("@" as "%40"). The default is the account signed in by setUp.
     */
    private fun myRecipes(mail: String = "ann%40example.org") =
        serverText("http://203.0.113.10/~appserver/meatrecipes/commoncodes/myrecipes2.php?email=$mail")

    private fun myPhotos() = serverText("http://203.0.113.10/~appuser/recipesvideos/recipeimages2.php?usermail=ann%40example.org")

    /**
     * Fills the five fields the form requires. Each test passes an empty string to leave one of
     * them blank.
     */
    private fun fill(a: AddMyRecipeActivity, name: String, servings: String, duration: String, ingredients: String, directions: String) {
        a.erecipename.setText(name)
        a.eservings.setText(servings)
        a.eduration.setText(duration)
        a.eingredients.setText(ingredients)
        a.edirections.setText(directions)
    }

    /**
     * Extra pairs are appended after the fixed url, id and an empty pageTitle. The wait on the
     * content layout ensures the recipe has loaded before any text is read.
     */
    private fun detail(id: String, vararg extras: Pair<String, String>): MyRecipeDetailActivity {
        val d = start(MyRecipeDetailActivity::class.java, "url" to base + "myrecipedetail2.php?id=" + id, "id" to id, "pageTitle" to "", *extras)
        assertTrue(waitUntil { d.detailcontentRelativelayout.visibility == View.VISIBLE })
        return d
    }

    /** Clicks the button showing [text] in the latest dialog (its click is delivered through the main looper). */
    private fun clickDialog(text: String) {
        assertTrue(clickText(ShadowDialog.getLatestDialog().window!!.decorView, text))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Waits rather than asserting at once, because the toast follows an asynchronous save.
     */
    private fun toastIs(id: Int) = waitUntil { ShadowToast.getTextOfLatestToast() == context().getString(id) }

    @Test
    fun listShowsMyRecipesAndOpensOneAsOwner() {
        val grid = cleartextBlocked { // the email goes over https
            start(MyRecipesGridActivity::class.java).also { assertTrue(waitUntil { visibleTexts(it).contains("Chicken pie") }) }
        }
        assertTrue(visibleTexts(grid).contains("Grandma's meat loaf"))
        // A recipe by another user is absent, so the grid lists only recipes of the signed-in
        // email.
        assertFalse(visibleTexts(grid).contains("Spicy pork skewers"))

        assertTrue(clickText(grid, "Chicken pie"))
        // Opening a recipe finishes the grid, and the detail receives the recipe id as a string
        // extra.
        assertTrue(grid.isFinishing)
        val d = nextActivity() as MyRecipeDetailActivity
        assertEquals("503", d.intent.getStringExtra("id"))
        assertTrue(waitUntil { visibleTexts(d).contains("3 favourited") })
        assertTrue(visibleTexts(d).containsAll(listOf("Chicken pie", "26 views", "Edit", "Delete")))
        // The owner gets edit and delete but no "report a problem" link. The viewer test checks
        // the opposite.
        assertEquals(View.GONE, d.reportproblemText.visibility)
    }

    @Test
    fun addRecipeWithImageUrlAndNutrition() {
        val grid = start(MyRecipesGridActivity::class.java)
        grid.buttonFloat.performClick()
        val a = nextActivity() as AddMyRecipeActivity
        // The header names the signed-in account as the recipe's author.
        assertTrue(visibleTexts(a).contains("Recipe by Ann Baker"))
        fill(a, "Beef stew", "4", "2 h", "1 kg beef\n2 carrots", "Brown the beef.\nSimmer.")
        a.eurl.setText("http://images.example/myrecipes/stew.jpg")
        a.englishtags.setText("beef")
        // The nutrition dialog's fields are read when it is dismissed. Only items 1 and 8 are
        // filled here, to show how blank items are stored.
        assertTrue(clickText(a, a.getString(R.string.nutrifacts)))
        val nutrition = ShadowDialog.getLatestDialog()
        nutrition.findViewById<EditText>(R.id.titem1).setText("12 g")
        nutrition.findViewById<EditText>(R.id.titem8).setText("40 g")
        nutrition.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        cleartextBlocked { // the email and the recipe go over https
            assertTrue(clickText(a, a.getString(R.string.recipe_create)))
            assertTrue(toastIs(R.string.recipe_updated))
        }
        // A successful save starts the grid again.
        assertEquals(MyRecipesGridActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // The first entry of the user's list is taken as the recipe just created.
        val id = JSONObject(myRecipes()).getJSONArray("data").getJSONObject(0).getString("id")
        val stored = JSONObject(serverText(base + "myrecipedetail2.php?id=$id")).getJSONArray("data").getJSONObject(0)
        assertEquals("Beef stew", stored.getString("name"))
        assertEquals("http://images.example/myrecipes/stew.jpg", stored.getString("imageurl"))
        assertEquals("1 kg beef<br>2 carrots", stored.getString("ingradiants"))
        // Worked example: the eight nutrition items are joined with "<br>", and each blank item is
        // stored as "-". Item 1 is "12 g", items 2 to 7 are "-", and item 8 is "40 g".
        assertEquals("12 g<br>-<br>-<br>-<br>-<br>-<br>-<br>40 g", stored.getString("nutritionalfacts"))
    }

    @Test
    fun createWithAnEmptyFieldIsRefused() {
        val a = start(AddMyRecipeActivity::class.java)
        // The duration is left empty, which is enough for the whole save to be refused.
        fill(a, "Beef stew", "4", "", "1 kg beef", "Simmer.")
        assertTrue(clickText(a, a.getString(R.string.recipe_create)))
        assertEquals(a.getString(R.string.fill_fields), ShadowToast.getTextOfLatestToast())
        // settle lets any request that might have been sent finish before the server is checked.
        settle()
        assertFalse(myRecipes().contains("Beef stew"))
    }

    @Test
    fun aFailedSaveCanBeRetried() {
        val a = start(AddMyRecipeActivity::class.java)
        fill(a, "Beef stew", "4", "2 h", "1 kg beef", "Simmer.")
        withoutServer {
            assertTrue(clickText(a, a.getString(R.string.recipe_create)))
            assertTrue(toastIs(R.string.something_went_wrong))
        }
        // After the failed save the create button is clickable again, which is what lets the
        // second click retry.
        assertTrue(a.findViewById<Button>(R.id.create).isClickable)
        assertTrue(clickText(a, a.getString(R.string.recipe_create)))
        assertTrue(toastIs(R.string.recipe_updated))
        assertTrue(myRecipes().contains("Beef stew"))
    }

    @Test
    fun userSignedInOnProfileAddsRecipeWithUploadedImage() {
        // Removing the stored account makes the profile screen show its sign-in form instead of a
        // signed-in profile.
        setPrefs("email" to null, "displayname" to null, "photourl" to null)
        val profile = start(UserProfileActivity::class.java)
        profile.nameEdittext.setText("Dan Eve")
        profile.emailEdittext.setText("dan@example.org")
        assertTrue(clickText(profile, profile.getString(R.string.sign_in)))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(clickText(profile, profile.getString(R.string.my_recipes)))
        val grid = nextActivity() as MyRecipesGridActivity
        // A newly signed-in user has no recipes, so the grid shows its empty notice.
        assertTrue(waitUntil { grid.tv1.visibility == View.VISIBLE })
        grid.buttonFloat.performClick()
        val a = nextActivity() as AddMyRecipeActivity

        // The photo picker is opened only once these permissions are granted.
        shadowOf(context() as Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        assertTrue(clickText(a, a.getString(R.string.select_photo)))
        val pick = shadowOf(a).nextStartedActivityForResult
        val photo = Uri.parse("content://media/external/images/media/7")
        // An 8x8 PNG is served for the content URI, so the screen has real image bytes to copy.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(a.contentResolver).registerInputStream(photo, ByteArrayInputStream(png.toByteArray()))
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        // The picked image is copied to a local file. imageurl switches to that file: URI, which
        // must not be empty.
        assertTrue(waitUntil { a.imageurl.startsWith("file:") })
        assertTrue(File(Uri.parse(a.imageurl).path!!).length() > 0)
        assertEquals(View.VISIBLE, a.recipeimg.visibility)
        // With an uploaded image, the preview replaces the image URL field.
        assertEquals(View.GONE, a.eurl.visibility)

        fill(a, "Lamb curry", "4", "1 h", "600 g lamb", "Cook slowly.")
        assertTrue(clickText(a, a.getString(R.string.recipe_create)))
        assertTrue(toastIs(R.string.recipe_updated))
        val mine = JSONObject(myRecipes("dan%40example.org")).getJSONArray("data").getJSONObject(0)
        // In this listing the recipe name comes back under "qsource" and the image under "source".
        assertEquals("Lamb curry", mine.getString("qsource"))
        assertEquals(a.imageurl, mine.getString("source"))
    }

    @Test
    fun editUpdatesTheRecipe() {
        val d = detail("503")
        assertTrue(clickText(d, "Edit"))
        val a = nextActivity() as AddMyRecipeActivity
        assertEquals("503", a.intent.getStringExtra("id"))
        // The form is filled asynchronously from the stored recipe, so the test waits for the name
        // before changing anything.
        assertTrue(waitUntil { a.erecipename.text.toString() == "Chicken pie" })
        assertEquals("4", a.eservings.text.toString())
        a.eservings.setText("6")
        // In edit mode the button shows the update label instead of create.
        assertTrue(clickText(a, a.getString(R.string.recipe_update)))
        assertTrue(toastIs(R.string.recipe_updated))
        val stored = JSONObject(serverText(base + "myrecipedetail2.php?id=503")).getJSONArray("data").getJSONObject(0)
        assertEquals("6", stored.getString("servings"))
        assertEquals("Chicken pie", stored.getString("name"))
        // The edit keeps fields it did not touch, including the nutrition values, which still
        // start with the stored ones.
        assertTrue(stored.getString("nutritionalfacts").startsWith("26 g<br>11 g"))
    }

    @Test
    fun deleteRemovesTheRecipe() {
        val d = detail("501")
        assertTrue(clickText(d, d.getString(R.string.delete)))
        // A successful delete finishes the detail and starts the grid again.
        assertTrue(waitUntil { d.isFinishing })
        assertEquals(MyRecipesGridActivity::class.java.name, shadowOf(d).nextStartedActivity.component!!.className)
        assertFalse(myRecipes().contains("\"501\""))
        // Only the deleted id is gone. The other recipe of the same user remains.
        assertTrue(myRecipes().contains("\"503\""))
    }

    @Test
    fun aDeleteTheServerRefusesIsNotShownAsDone() {
        // A different signed-in user tries to delete someone else's recipe, which the server
        // refuses.
        signIn("dan@example.org", "Dan Eve")
        val d = detail("501")
        assertTrue(clickText(d, d.getString(R.string.delete)))
        // The progress bar hiding marks the end of the request. The screen stays open and the
        // recipe remains on the server.
        assertTrue(waitUntil { d.progressBar.visibility == View.GONE })
        assertFalse(d.isFinishing)
        assertTrue(myRecipes().contains("\"501\""))
    }

    @Test
    fun viewerSeesNoOwnerButtonsAndReportsAProblem() {
        // "frompage" home opens the recipe as a viewer, so the owner controls are hidden.
        val d = detail("502", "frompage" to "home")
        assertTrue(visibleTexts(d).contains("Spicy pork skewers"))
        for (v in listOf(d.recipeedit, d.recipedelete, d.statusboardLinearlayout)) assertEquals(View.GONE, v.visibility)
        assertTrue(clickText(d, d.getString(R.string.report_a_problem)))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.feedback).setText("Chilli amount missing")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Details reported, we will look in to the issue soon. Thank you.", ShadowToast.getTextOfLatestToast())
        // The feedback text reaches the server's report log.
        assertTrue(waitUntil { serverText("/__reports").contains("Chilli amount missing") })
    }

    @Test
    fun photosShowTheirStatus() {
        val a = start(MyRecipeImagesActivity::class.java)
        val statuses = listOf(R.string.rejected, R.string.pending_approve, R.string.approve).map { a.getString(it) }
        assertTrue(waitUntil { visibleTexts(a).containsAll(statuses) })
        // Filtering the visible texts keeps their order, so the statuses must appear as rejected,
        // pending, approved.
        assertEquals(statuses, visibleTexts(a).filter { it in statuses })
    }

    @Test
    fun photoPreviewOpensItsRecipe() {
        val a = start(MyRecipeImagesActivity::class.java)
        // Clicking a status label opens that photo's action dialog. The click is retried until the
        // list has loaded.
        assertTrue(waitUntil { clickText(a, a.getString(R.string.approve)) })
        clickDialog(a.getString(R.string.view_recipe))
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, intent.component!!.className)
        assertEquals("100102", intent.getStringExtra("id"))
        // The recipe opens in the catalogue detail with an English details URL for the photo's
        // recipe id.
        assertTrue(intent.getStringExtra("url")!!.endsWith("/searchdetails4.php?id=100102&lang=en"))
    }

    @Test
    fun photoDeleteRemovesIt() {
        val a = cleartextBlocked { // the email goes over https, when the photos are listed and when one is deleted
            start(MyRecipeImagesActivity::class.java).also { a ->
                assertTrue(waitUntil { clickText(a, a.getString(R.string.pending_approve)) })
                clickDialog(a.getString(R.string.delete_image))
                // After a photo is deleted the screen finishes and starts itself again, reloading
                // the list.
                assertTrue(waitUntil { a.isFinishing })
            }
        }
        assertEquals(MyRecipeImagesActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertFalse(myPhotos().contains("photos/4.jpg"))
        // Only the pending photo is deleted. The other photos stay stored.
        assertTrue(myPhotos().contains("photos/1.jpg"))
    }

    @Test
    fun photosConnectionErrorRetriesThePhotos() {
        val a = withoutServer {
            start(MyRecipeImagesActivity::class.java).also { assertTrue(waitUntil { dialogTexts().contains(it.getString(R.string.connection_error)) }) }
        }
        // Retry restarts the photo screen so that it loads again.
        clickDialog(a.getString(R.string.retry))
        assertEquals(MyRecipeImagesActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}

/*
 * Robolectric tests that drive UserProfileActivity through its buttons. They check the
 * preferences, panel visibility, started activities, toasts and server data that result. setUp
 * signs out of FirebaseAuth and calls resetServer so each test starts signed out against known
 * server data. The deletion tests click the confirm button inside cleartextBlocked or
 * withoutServer and use waitUntil to wait for the toast.
 */
package com.welsabex.meatrecipes

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

// UserProfileActivity: sign in, sign out, delete the account, and its entries to My recipes, My photos and the community.
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun setUp() {
        pastFirstRun()
        FirebaseAuth.getInstance().signOut()
        resetServer()
    }

    /**
     * Idling the main looper lets the sign-in completion listener run before the caller checks
     * anything.
     */
    private fun fillSignIn(a: UserProfileActivity, name: String, mail: String) {
        a.findViewById<EditText>(R.id.nameEdittext).setText(name)
        a.findViewById<EditText>(R.id.emailEdittext).setText(mail)
        assertTrue(clickText(a, a.getString(R.string.sign_in)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun signInStoresTheAccountAndOpensItsScreens() {
        val a = start(UserProfileActivity::class.java)
        fillSignIn(a, "Dan Eve", "dan@example.org")
        assertEquals("dan@example.org", prefs().getString("email", ""))
        assertEquals("Dan Eve", prefs().getString("displayname", ""))
        // This user has no photo, so the default address is what gets stored.
        assertEquals("http://203.0.113.10/~appdata/images/default.jpg", prefs().getString("photourl", ""))
        assertTrue(visibleTexts(a).containsAll(listOf("Dan Eve", "dan@example.org")))
        assertEquals(View.GONE, a.findViewById<View>(R.id.signinLinearlayout).visibility)

        // Each nextStartedActivity call takes the next started intent, so each check matches the
        // button clicked just before it.
        clickText(a, a.getString(R.string.my_recipes))
        assertEquals(MyRecipesGridActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        clickText(a, a.getString(R.string.myrecipeimages))
        assertEquals(MyRecipeImagesActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        clickText(a, a.getString(R.string.chef_community))
        val community = shadowOf(a).nextStartedActivity
        assertEquals(CommentsActivity::class.java.name, community.component!!.className)
        assertEquals("community", community.getStringExtra("frompage"))
    }

    @Test
    fun signInWithABlankFieldIsRefused() {
        val a = start(UserProfileActivity::class.java)
        // An empty email must stop sign-in before FirebaseAuth is called.
        fillSignIn(a, "Dan Eve", "")
        assertEquals(a.getString(R.string.fill_fields), ShadowToast.getTextOfLatestToast())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals("", prefs().getString("email", ""))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.signinLinearlayout).visibility)
    }

    @Test
    fun signOutClearsTheAccount() {
        val a = start(UserProfileActivity::class.java)
        fillSignIn(a, "Ann Baker", "ann@example.org")
        assertTrue(clickText(a, a.getString(R.string.sign_out)))
        assertNull(FirebaseAuth.getInstance().currentUser)
        // The keys must be removed outright, not set to empty values.
        for (key in listOf("email", "displayname", "photourl")) assertFalse(key, prefs().contains(key))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.signinLinearlayout).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.profileLinearlayout).visibility)
    }

    @Test
    fun deleteAccountRemovesItOnTheServerAndHere() {
        val db = DatabaseHandler(context())
        // A seeded favorite row proves that droptables cleared the local database.
        db.addFavoriteRecipe(100102, "Roast", "", "1 h", "<br> beef", "<br> roast<br>", "4", "300", "-")
        val a = start(UserProfileActivity::class.java)
        fillSignIn(a, "Ann Baker", "ann@example.org")
        assertTrue(clickText(a, a.getString(R.string.delete_account)))
        cleartextBlocked { // the email goes over https
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == a.getString(R.string.account_deleted) })
        }
        // On success the activity starts SplashActivity and finishes.
        assertEquals(SplashActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        // After deletion the server's recipe list for this email holds only an empty entry, and
        // its photo list has no imageurl.
        assertEquals("{\"data\":[{}]}", serverText("http://203.0.113.10/~appserver/meatrecipes/commoncodes/myrecipes2.php?email=ann%40example.org"))
        assertFalse(serverText("http://203.0.113.10/~appuser/recipesvideos/recipeimages2.php?usermail=ann%40example.org").contains("imageurl"))
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(prefs().contains("email"))
        assertEquals(0, DatabaseHandler(context()).getFavoriteCount(100102))
        // Restores the server data that the deletion removed.
        resetServer()
    }

    @Test
    fun aFailedDeleteIsNotShownAsDone() {
        val a = start(UserProfileActivity::class.java)
        fillSignIn(a, "Ann Baker", "ann@example.org")
        assertTrue(clickText(a, a.getString(R.string.delete_account)))
        withoutServer {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == a.getString(R.string.something_went_wrong) })
        }
        // A failed request shows something_went_wrong and neither finishes the activity nor starts
        // another. The sign-in form is still visible because the local sign-out ran before the
        // request, and the server still lists this user's recipes.
        assertFalse(a.isFinishing)
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.signinLinearlayout).visibility)
        assertTrue(serverText("http://203.0.113.10/~appserver/meatrecipes/commoncodes/myrecipes2.php?email=ann%40example.org").contains("\"id\""))
    }
}

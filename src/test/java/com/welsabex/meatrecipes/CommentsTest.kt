/*
 * Robolectric tests for the comments screen in its two modes, chosen by the "frompage" extra: the
 * chef community thread and the reviews of one recipe given by "recipeid". Each test opens the
 * screen, waits for rows that load asynchronously, and then checks row icons, toasts, the stored
 * preferences and the thread JSON the server returns afterwards. The two report tests share
 * report(). It expects the screen to finish and restart itself, after which the saved blocked list
 * decides which rows are hidden.
 */
package com.welsabex.meatrecipes

import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// CommentsActivity + RecyclerCommentAdapter: the chef community and the reviews of a recipe.
@RunWith(RobolectricTestRunner::class)
class CommentsTest {

    /**
     * The community thread endpoint for the signed-in user. serverText reads it back so tests can
     * check the stored JSON after a post or delete.
     */
    private val community = "http://203.0.113.10/~appserver/meatrecipes/commoncodes/community2.php?lang=en&email=ann@example.org"

    @Before
    fun setUp() {
        pastFirstRun()
        signIn()
        // The report tests write blockedList. Clearing it before each test keeps a leftover entry
        // from hiding rows that other tests look for.
        setPrefs("blockedList" to null)
        resetServer()
    }

    /** The community as UserProfileActivity opens it (frompage only), once its thread has loaded. */
    private fun openCommunity(): CommentsActivity {
        // Only "frompage" is given, with no recipe id, so the screen shows the community thread
        // rather than a recipe's reviews.
        val a = start(CommentsActivity::class.java, "frompage" to "community")
        // Rows arrive after an asynchronous load. Waiting for the first message means every later
        // row() lookup sees a filled list.
        assertTrue(waitUntil { visibleTexts(a).contains("Hello everyone! What is your favourite cut for a roast?") })
        return a
    }

    /** The list row showing [msg]. */
    private fun row(a: CommentsActivity, msg: String): View {
        // Only children currently attached to the RecyclerView are searched. first() throws
        // NoSuchElementException when no visible row shows the message.
        val list = a.commentslist
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.msgTextview).text.toString() == msg }
    }

    @Test
    fun communityThreadShowsApprovedAndOwnComments() {
        val a = openCommunity()
        val texts = visibleTexts(a)
        assertTrue(texts.containsAll(listOf("Ben Cole", "Cara Diaz", "Ann Baker", "Does anyone have a good marinade for lamb?")))
        // tv1 is the empty-thread notice. It becomes visible when a reviews thread has no
        // comments, so GONE here means the thread has rows.
        assertEquals(View.GONE, a.tv1.visibility)
        val own = row(a, "Does anyone have a good marinade for lamb?")
        // The signed-in user's own comment offers delete and no flag. Another user's comment shows
        // the reverse.
        assertEquals(View.VISIBLE, own.findViewById<View>(R.id.deleteImageview).visibility)
        assertEquals(View.GONE, own.findViewById<View>(R.id.flagImageview).visibility)
        // On the user's own comment, the approval status icon is clickable and explains that the
        // comment still awaits approval.
        own.findViewById<View>(R.id.approvestatusImageview).performClick()
        assertEquals(a.getString(R.string.comment_pending), ShadowToast.getTextOfLatestToast())
        val other = row(a, "Topside works well for me, rested for 15 minutes.")
        assertEquals(View.VISIBLE, other.findViewById<View>(R.id.flagImageview).visibility)
        assertEquals(View.GONE, other.findViewById<View>(R.id.approvestatusImageview).visibility)
    }

    @Test
    fun reviewsThreadOfARecipe() {
        // Reviews mode needs the recipe id, which selects which thread is loaded.
        val a = start(CommentsActivity::class.java, "frompage" to "reviews", "recipeid" to "100102")
        assertTrue(waitUntil { visibleTexts(a).contains("Made this on Sunday, the family loved it.") })
        // A review stored with a line break is shown with "\n". This matches the "<br>" the post
        // test finds in the stored message.
        assertTrue(visibleTexts(a).contains("Add a spoon of tomato paste\nfor more depth."))
        assertTrue(visibleTexts(a).containsAll(listOf("Ann Baker", "Ben Cole")))

        // Signing in as a different user shows that user's own rejected review, with its status
        // icon explaining the rejection.
        signIn("cara@example.org", "Cara Diaz")
        val rejected = start(CommentsActivity::class.java, "frompage" to "reviews", "recipeid" to "100103")
        assertTrue(waitUntil { visibleTexts(rejected).contains("Buy my cookbook at example dot com") })
        row(rejected, "Buy my cookbook at example dot com").findViewById<View>(R.id.approvestatusImageview).performClick()
        assertEquals(a.getString(R.string.comment_rejected), ShadowToast.getTextOfLatestToast())

        signIn()
        // The same recipe opened by the first user shows the empty state, so the rejected review
        // is listed only for its author.
        val empty = start(CommentsActivity::class.java, "frompage" to "reviews", "recipeid" to "100103")
        assertTrue(waitUntil { empty.tv1.visibility == View.VISIBLE })
        assertTrue(visibleTexts(empty).containsAll(listOf(a.getString(R.string.write_a_review), a.getString(R.string.be_first_review))))
    }

    @Test
    fun postAddsTheCommentToTheThread() {
        val a = openCommunity()
        // Worked example: "Salt & pepper\nonly" is shown as "Salt and pepper\nonly" and stored as
        // "Salt and pepper<br>only". The "&" becomes "and", and the newline becomes "<br>" on the
        // server.
        a.messageEdittext.setText("Salt & pepper\nonly")
        cleartextBlocked { // the email and the message go over https
            a.sendButton.performClick()
            assertTrue(waitUntil { visibleTexts(a).contains("Salt and pepper\nonly") })
        }
        // The input box is emptied once the post succeeds.
        assertEquals("", a.messageEdittext.text.toString())
        assertTrue(serverText(community).contains("\"msg\":\"Salt and pepper<br>only\""))
    }

    @Test
    fun postingNothingAsksToTypeSomething() {
        val a = openCommunity()
        a.sendButton.performClick()
        assertEquals(a.getString(R.string.type_something), ShadowToast.getTextOfLatestToast())
        // settle lets any pending request finish before the server is read. Otherwise a late post
        // could slip in after the check.
        settle()
        // Three "id" keys means only the comments present when the test started, so the empty
        // message was never sent.
        assertEquals(3, Regex("\"id\"").findAll(serverText(community)).count())
    }

    @Test
    fun deleteOwnComment() {
        val a = openCommunity()
        row(a, "Does anyone have a good marinade for lamb?").findViewById<View>(R.id.deleteImageview).performClick()
        assertTrue(waitUntil { !visibleTexts(a).contains("Does anyone have a good marinade for lamb?") })
        assertTrue(visibleTexts(a).contains("Hello everyone! What is your favourite cut for a roast?"))
        // The deleted comment is gone from the server thread, not just hidden from the list.
        assertFalse(serverText(community).contains("marinade"))
    }

    /** Flags the comment showing [msg], picks [option] in the report dialog and reports; returns the restarted screen. */
    private fun report(msg: String, option: Int): CommentsActivity {
        val a = openCommunity()
        row(a, msg).findViewById<View>(R.id.flagImageview).performClick()
        // The report dialog is an AppCompat AlertDialog. The option to check is a radio button
        // found by its view id.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<RadioButton>(option)!!.isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button's handler runs through the main looper, so it has to be idled before
        // the finish and the toast can be observed.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isFinishing)
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == a.getString(R.string.report_success) })
        // Reporting restarts the screen. The new instance keeps the community mode and reloads the
        // thread.
        val again = nextActivity() as CommentsActivity
        assertEquals("community", again.frompage)
        assertTrue(waitUntil { visibleTexts(again).contains("Does anyone have a good marinade for lamb?") })
        return again
    }

    @Test
    fun reportACommentHidesItAndSendsTheReport() {
        val again = report("Topside works well for me, rested for 15 minutes.", R.id.radio1)
        // radio1 blocks a single comment. Its token is appended after a leading comma, and the
        // same token appears in the report the server receives.
        assertEquals(",-|2", prefs().getString("blockedList", ""))
        assertFalse(visibleTexts(again).contains("Topside works well for me, rested for 15 minutes."))
        assertTrue(visibleTexts(again).contains("Hello everyone! What is your favourite cut for a roast?"))
        assertTrue(waitUntil { serverText("/__reports").contains("comment -|2 by ann@example.org") })
    }

    @Test
    fun blockAUserHidesAllTheirComments() {
        val again = report("Hello everyone! What is your favourite cut for a roast?", R.id.radio2)
        // radio2 blocks the comment's author instead. The author's email is appended to the
        // blocked list, which hides every row by that author while other rows stay.
        assertEquals(",ben@example.org", prefs().getString("blockedList", ""))
        assertFalse(visibleTexts(again).contains("Ben Cole"))
        assertTrue(visibleTexts(again).contains("Topside works well for me, rested for 15 minutes."))
        assertTrue(waitUntil { serverText("/__reports").contains("comment -|1 by ann@example.org") })
    }
}

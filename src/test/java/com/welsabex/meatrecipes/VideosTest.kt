/*
 * Tests the video screens against the backend the app reaches through the proxy: the feed with its
 * recommended row and paged grid, the full recommended grid, search, the preview with its player,
 * bookmark, share and channel actions, and the bookmark list. Activities are started with string
 * extras, and the tests read their public lists and views while waiting on loads with waitUntil.
 * Steps that must not reach the backend run inside withoutServer. What they leave behind, such as
 * cached lists or an error dialog, is checked after the block restores the proxy settings.
 */
package com.welsabex.meatrecipes

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.youtube.player.YouTubePlayerView
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Jobs 4/6: the videos screens, run against the replacement server (and its YouTube search stand-in).
@RunWith(RobolectricTestRunner::class)
class VideosTest {

    /**
     * Returning user from pastFirstRun, with the premiumuser key removed rather than set.
     */
    @Before
    fun setUp() {
        pastFirstRun()
        setPrefs("premiumuser" to null)
    }

    /**
     * The short settle lets pending binding run. The loop then retries until clickText finds the
     * text and performClick reports a handled click.
     */
    private fun tap(root: View, text: String) {
        settle(50)
        assertTrue(text, waitUntil { clickText(root, text) })
    }

    /**
     * Peeks without removing the intent, so it returns the same intent until the recorded list is
     * cleared or taken from.
     */
    private fun startedIntent(): Intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()

    private fun titles(list: List<ItemVideoData>) = list.map { it.storytitle }

    /**
     * The video id fills both the watch URL and the image address. authorImage defaults to empty
     * for tests that do not need a channel image.
     */
    private fun preview(id: String, author: String, title: String, authorImage: String = ""): VideoPreviewActivity =
        start(VideoPreviewActivity::class.java, "storyurl" to "https://www.youtube.com/watch?v=$id",
            "storyimgurl" to "http://images.example/videos/$id.jpg", "auther" to author, "autherimg" to authorImage, "storytitle" to title)

    /**
     * Reads the text of the player view's first child, which these tests compare with the cued
     * video id.
     */
    private fun cuedVideo(activity: Activity) =
        (activity.findViewById<YouTubePlayerView>(R.id.playerview).getChildAt(0) as TextView).text.toString()

    // ---- VideosActivity

    @Test
    fun videosShowTheRecommendedRowAndTheGridOnceAndLoadMore() {
        // The grid list starts with an entry titled "-", followed by the four recommended videos
        // and then two more that arrive by loading further.
        val feed = listOf("One-pot beef stew", "Perfect pan steak", "Smoky pulled pork", "Easy chicken curry")
        val grid = listOf("-") + feed + listOf("Lamb kofta on the grill", "Burger night")
        for (visit in 1..2) { // the second visit starts from the cached lists
            val videos = start(VideosActivity::class.java)
            assertTrue(waitUntil { visibleTexts(videos.recyclervideos).containsAll(listOf("Recipe Videos\nWatch and cook", "Perfect pan steak")) })
            if (visit == 1) withoutServer { // a further page that fails ends the loading; the next scroll asks for it again
                videos.recyclervideos.scrollToPosition(videos.itemVideoDataList.size - 1)
                // Waits until the scroll registered, loading ended and the progress bar is hidden.
                // Together these show that the failed page ended the load instead of leaving it
                // stuck.
                assertTrue(waitUntil { videos.lastVisibleItem > 0 && !videos.loading && videos.progressBar.visibility == View.GONE })
                videos.recyclervideos.scrollToPosition(0)
                settle(100)
            }
            // With the proxy restored, the same scroll asks for the further page again and the
            // grid reaches all seven entries.
            videos.recyclervideos.scrollToPosition(videos.itemVideoDataList.size - 1)
            assertTrue("visit $visit", waitUntil { videos.itemVideoDataList.size >= grid.size })
            // The extra half second leaves time for any late or repeated load, so the exact list
            // comparisons would catch duplicated entries.
            settle(500)
            assertEquals(feed, titles(videos.itemRecommendVideoDataList))
            assertEquals(grid, titles(videos.itemVideoDataList))
            assertTrue(waitUntil { videos.progressBar.visibility == View.GONE })
        }
    }

    /**
     * See all opens VideoGridActivity. The recorded intents are then cleared because
     * startedIntent() only peeks and would keep returning that first one. Scrolling to position 3
     * binds the card before it is tapped.
     */
    @Test
    fun videosMoreOpensTheVideoGridAndAVideoOpensItsPreview() {
        val videos = start(VideosActivity::class.java)
        tap(videos.recyclervideos, "See all")
        assertEquals(VideoGridActivity::class.java.name, startedIntent().component!!.className)
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        videos.recyclervideos.scrollToPosition(3)
        tap(videos.recyclervideos, "Smoky pulled pork")
        val preview = startedIntent()
        assertEquals(VideoPreviewActivity::class.java.name, preview.component!!.className)
        assertEquals("https://www.youtube.com/watch?v=pUlledPork3", preview.getStringExtra("storyurl"))
        assertEquals("Grill Masters", preview.getStringExtra("auther"))
    }

    // ---- VideoGridActivity

    @Test
    fun videoGridListsAllRecommendedVideosWithLoadMore() {
        // Scrolling to the end loads more until the grid holds exactly five videos, with Lamb
        // kofta last.
        val grid = start(VideoGridActivity::class.java)
        assertTrue(waitUntil { visibleTexts(grid.recyclervideos).containsAll(listOf("One-pot beef stew", "Kitchen Corner")) })
        grid.recyclervideos.scrollToPosition(grid.itemVideoDataList.size - 1)
        assertTrue(waitUntil { grid.itemVideoDataList.size == 5 })
        assertEquals("Lamb kofta on the grill", titles(grid.itemVideoDataList).last())
        // a card bound again for another video (as a recycled card is) shows that video's channel image
        val adapter = grid.recyclervideos.adapter as RecyclerVideoAdapter
        // The holder is created and bound directly, outside the list. Binding the curry video
        // hides the channel image, and rebinding to the steak video must show it again.
        val card = adapter.onCreateViewHolder(grid.recyclervideos, RecyclerVideoAdapter.VIEW_TYPE_ITEM) as RecyclerVideoAdapter.ItemVideoHolder
        adapter.onBindViewHolder(card, titles(grid.itemVideoDataList).indexOf("Easy chicken curry"))
        assertEquals(View.GONE, card.channelimageCardview.visibility)
        adapter.onBindViewHolder(card, titles(grid.itemVideoDataList).indexOf("Perfect pan steak"))
        assertEquals(View.VISIBLE, card.channelimageCardview.visibility)
    }

    /**
     * The error dialog is shown while the backend is unreachable. Retry, tapped after the proxy is
     * restored, starts a new VideoGridActivity that then loads its list.
     */
    @Test
    fun videoGridConnectionErrorRetries() {
        withoutServer {
            start(VideoGridActivity::class.java)
            assertTrue(waitUntil { dialogTexts().isNotEmpty() })
        }
        assertTrue(dialogTexts().contains("Connection error"))
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Retry")
        settle(50)
        val again = nextActivity() as VideoGridActivity
        assertTrue(waitUntil { again.itemVideoDataList.isNotEmpty() })
    }

    // ---- VideoSearchActivity

    @Test
    fun videoSearchShowsTheResults() {
        // A search for beef returns these three titles in this order, and the first result carries
        // its watch URL.
        val beef = listOf("One-pot beef stew", "Burger night", "Sunday roast beef")
        val search = start(VideoSearchActivity::class.java, "search" to "beef")
        assertTrue(waitUntil { search.itemVideoDataList.isNotEmpty() })
        assertEquals(beef, titles(search.itemVideoDataList))
        assertEquals("https://www.youtube.com/watch?v=bEEfStew001", search.itemVideoDataList[0].storyurl)
        assertTrue(waitUntil { visibleTexts(search.recyclervideos).containsAll(listOf("One-pot beef stew", "Spice Route")) })
        // The offline launch waits until its lifecycle scope has no running child jobs, so the
        // failed refresh has finished. A third launch must still show the three cached results.
        withoutServer { // a failed refresh keeps the cached results for the next launch
            val offline = start(VideoSearchActivity::class.java, "search" to "beef")
            assertTrue(waitUntil { offline.lifecycleScope.coroutineContext[Job]!!.children.none() })
            assertEquals(beef, titles(start(VideoSearchActivity::class.java, "search" to "beef").itemVideoDataList))
        }
        val both = start(VideoSearchActivity::class.java, "search" to "beef & lamb") // searched as typed
        assertTrue(waitUntil { both.itemVideoDataList.isNotEmpty() })
        // The combined query adds the lamb video to the beef results, which must come in this
        // exact order.
        assertEquals(listOf("One-pot beef stew", "Lamb kofta on the grill", "Burger night", "Sunday roast beef"), titles(both.itemVideoDataList))
    }

    // ---- VideoPreviewActivity

    @Test
    fun previewCuesTheVideo() {
        // The preview cues the id taken from the watch URL and shows the title and author.
        val preview = preview("sTeakTips02", "Grill Masters", "Perfect pan steak", "http://images.example/channels/grillmasters.jpg")
        assertEquals("sTeakTips02", cuedVideo(preview))
        assertTrue(visibleTexts(preview).containsAll(listOf("Perfect pan steak", "Grill Masters")))
    }

    /**
     * Each bookmark click toggles the database count for the id between 1 and 0 and shows a
     * matching message.
     */
    @Test
    fun previewBookmarksAndUnbookmarks() {
        val preview = preview("sTeakTips02", "Grill Masters", "Perfect pan steak")
        preview.storybookmark.performClick()
        assertEquals(1, preview.db.getVideoBookmarksCount("sTeakTips02"))
        assertTrue(waitUntil { visibleTexts(preview).contains("Video bookmarked") })
        preview.storybookmark.performClick()
        assertEquals(0, preview.db.getVideoBookmarksCount("sTeakTips02"))
        assertTrue(waitUntil { visibleTexts(preview).contains("Bookmark removed") })
    }

    /**
     * Share opens a chooser whose send intent carries a fixed prefix followed by the watch URL.
     */
    @Test
    fun previewSharesTheVideo() {
        val preview = preview("sTeakTips02", "Grill Masters", "Perfect pan steak")
        preview.storyshare.performClick()
        val chooser = startedIntent()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Watch this recipe video: https://www.youtube.com/watch?v=sTeakTips02", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * For this author the preview shows Subscribe and hides the video list. Subscribe opens the
     * channel address with ACTION_VIEW, limited to the YouTube app package.
     */
    @Test
    fun previewOfAnOriginalOffersSubscribe() {
        val preview = preview("fBoRoast007", "Food Book Originals", "Sunday roast beef")
        assertEquals(View.VISIBLE, preview.subscribe.visibility)
        assertEquals(View.GONE, preview.recyclervideos.visibility)
        preview.subscribe.performClick()
        val channel = startedIntent()
        assertEquals(Intent.ACTION_VIEW, channel.action)
        assertEquals("https://www.youtube.com/channel/UCexampleChannelId0000000", channel.dataString)
        assertEquals("com.google.android.youtube", channel.`package`)
    }

    /**
     * For any other author Subscribe is hidden and the list loads that channel's videos. Tapping
     * one opens a new preview that cues its id.
     */
    @Test
    fun previewListsTheFoodBookOriginals() {
        val preview = preview("sTeakTips02", "Grill Masters", "Perfect pan steak")
        assertEquals(View.GONE, preview.subscribe.visibility)
        assertTrue(waitUntil { visibleTexts(preview.recyclervideos).containsAll(listOf("Sunday roast beef", "Sticky chicken wings")) })
        tap(preview.recyclervideos, "Sticky chicken wings")
        val next = nextActivity()!!
        assertEquals("fBoWings008", cuedVideo(next))
    }

    // ---- VideosBookmarkedActivity

    @Test
    fun bookmarksListAndOpenABookmark() {
        val empty = start(VideosBookmarkedActivity::class.java)
        assertEquals(View.VISIBLE, empty.tv1.visibility)
        val preview = preview("sTeakTips02", "Grill Masters", "Perfect pan steak")
        preview.storybookmark.performClick()
        tap(preview.window.decorView, "View all")
        val bookmarks = nextActivity() as VideosBookmarkedActivity
        assertEquals(View.GONE, bookmarks.tv1.visibility)
        assertEquals(listOf("Perfect pan steak"), titles(bookmarks.itemVideoDataList))
        tap(bookmarks.recyclervideos, "Perfect pan steak")
        val next = nextActivity() as VideoPreviewActivity
        assertEquals("sTeakTips02", cuedVideo(next))
        assertEquals(1, next.db.getVideoBookmarksCount("sTeakTips02"))
    }
}

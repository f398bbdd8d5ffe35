/*
 * Covers the settings screen, a purchase screen whose billing has no store to bind, and
 * notifications built from incoming push messages, all under Robolectric. Tests click rows by view
 * id, then check the preference written, the dialog or toast shown, or the next started intent.
 * nextIntent removes the intent it returns, so successive assertOpens and assertView calls check
 * launches in order, and null means nothing was launched. setUp resets the rating, premium and
 * notification preferences before every test, so settings start for an unpaid user with
 * notifications on.
 */
package com.welsabex.meatrecipes

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Issue 14: settings, PurchaseActivity (real billing library, no Play Store: the user stays unpaid) and notifications.
@RunWith(RobolectricTestRunner::class)
class SettingsPurchaseTest {

    @Before
    fun setUp() {
        pastFirstRun()
        setPrefs("ratevar" to 0, "premiumuser" to 0, "notification" to 0)
    }

    /**
     * nextStartedActivity takes the intent off the queue, so each launch is checked only once.
     */
    private fun nextIntent(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * Returns the checked intent so callers can go on to inspect its flags or extras.
     */
    private fun <T : Activity> assertOpens(cls: Class<T>): Intent =
        nextIntent()!!.also { assertEquals(cls.name, it.component?.className) }

    private fun assertView(url: String) = assertEquals(url, nextIntent()!!.data.toString())

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun settings(): SettingsActivity = start(SettingsActivity::class.java)

    private fun click(activity: Activity, id: Int) = assertTrue(activity.findViewById<View>(id).performClick())

    @Test
    fun notificationsTurnOffAndOn() {
        val settings = settings()
        val status = settings.findViewById<TextView>(R.id.notificationstatusTextview)
        assertEquals("ON", status.text)
        // Each tap flips the stored value: 0 shows ON and 1 shows OFF.
        click(settings, R.id.notificationLinearlayout)
        assertTrue(waitUntil { status.text == "OFF" })
        assertEquals(1, prefs().getInt("notification", 0))
        click(settings, R.id.notificationLinearlayout)
        assertTrue(waitUntil { status.text == "ON" })
        assertEquals(0, prefs().getInt("notification", 1))
    }

    @Test
    fun themeChoiceIsStoredAndTheAppRestartsAtHome() {
        // Settings is opened anew on each pass because applying a theme finishes it and starts
        // home.
        for ((id, choice) in listOf(R.id.theme2 to 2, R.id.theme1 to 1, R.id.theme0 to 0)) {
            val settings = settings()
            click(settings, R.id.themelin)
            assertTrue(dialog().findViewById<View>(id).performClick())
            assertEquals(choice, prefs().getInt("theme_selection", -1))
            assertEquals("Theme applied", ShadowToast.getTextOfLatestToast())
            assertTrue(settings.isFinishing)
            val home = nextActivity() as HomeActivity
            // themeflag is 1 only for choice 2 and 0 for the other two.
            assertEquals(if (choice == 2) 1 else 0, home.themeflag)
            // The choice indexes the label list, e.g. choice 2 gives "Dark".
            val status = listOf("System default", "Light", "Dark")[choice]
            assertEquals(status, settings().findViewById<TextView>(R.id.themestatus).text.toString())
        }
    }

    @Test
    fun languagesRowChangesTheLanguageAndRestartsAtHome() {
        click(settings(), R.id.languages)
        val language = nextActivity() as LanguageActivity
        // Checks only the home-as-up bit of the action bar's display options.
        assertTrue(language.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        clickText(language, "Deutsch")
        click(language, R.id.button1)
        assertEquals("de", prefs().getString("lang", ""))
        assertOpens(HomeActivity::class.java)
        assertTrue(language.isFinishing)
        // Opened with "enableBackpress" = "yes", the up button just finishes the screen and leaves
        // the stored language as it was.
        val again = start(LanguageActivity::class.java, "enableBackpress" to "yes")
        shadowOf(again).clickMenuItem(android.R.id.home)
        assertTrue(again.isFinishing)
        assertEquals("de", prefs().getString("lang", ""))
    }

    @Test
    fun accountRowShowsTheSignedInUserAndOpensTheProfile() {
        var settings = settings()
        // Signed out, the profile image is hidden and the row reads Sign in; after signIn a newly
        // opened settings screen shows the user.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.profileimg).visibility)
        assertTrue(visibleTexts(settings).contains("Sign in"))
        click(settings, R.id.accountLinearlayout)
        assertOpens(UserProfileActivity::class.java)
        signIn()
        settings = settings()
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.profileimg).visibility)
        assertTrue(visibleTexts(settings).contains("Ann Baker"))
    }

    @Test
    fun premiumRowOpensPurchaseOrForPremiumUsersManageSubscription() {
        var settings = settings()
        assertTrue(visibleTexts(settings).contains("Remove ads"))
        click(settings, R.id.premiumlin)
        assertOpens(PurchaseActivity::class.java)
        // With premiumuser 1 the row text changes and the click shows a dialog instead of opening
        // the purchase screen.
        setPrefs("premiumuser" to 1)
        settings = settings()
        assertTrue(visibleTexts(settings).contains("Premium member"))
        click(settings, R.id.premiumlin)
        assertTrue(clickText(dialog().window!!.decorView, "Manage subscription"))
        assertView("https://play.google.com/store/account/subscriptions")
    }

    @Test
    fun moreAppsShareAppPrivacyTermsAndSocialLinks() {
        val settings = settings()
        click(settings, R.id.moreapp)
        assertView("market://search?q=pub:Welsabex")
        click(settings, R.id.shareapp)
        // Sharing goes through a chooser, so the actual share intent is wrapped in EXTRA_INTENT.
        val share = nextIntent()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Try this recipe app: https://play.google.com/store/apps/details?id=com.welsabex.meatrecipes",
            share.getStringExtra(Intent.EXTRA_TEXT))
        // The terms dialog stays open while its two links are followed; Agree stores 1, Disagree
        // stores 2, and either one closes it.
        for ((answer, stored) in listOf("Agree" to 1, "Disagree" to 2)) {
            click(settings, R.id.terms)
            assertTrue(clickText(dialog().window!!.decorView, settings.getString(R.string.terms)))
            assertView("http://app-policies.example/terms.php")
            assertTrue(clickText(dialog().window!!.decorView, settings.getString(R.string.privacy)))
            assertView("http://app-policies.example/privacy.php")
            assertTrue(clickText(dialog().window!!.decorView, answer))
            assertFalse(dialog().isShowing)
            assertEquals(stored, prefs().getInt("termsaccept", 0))
        }
        click(settings, R.id.yt)
        val youtube = nextIntent()!!
        assertEquals("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID", youtube.data.toString())
        // The channel link is aimed at the YouTube app's package.
        assertEquals("com.google.android.youtube", youtube.`package`)
        // Facebook and Instagram open only when something handles the page (here: a browser)
        for ((id, url) in listOf(R.id.fb to "https://www.facebook.com/examplepage", R.id.insta to "https://www.instagram.com/exampleprofile")) {
            click(settings, id)
            // With nothing able to handle the page the click launches nothing; once a browser is
            // registered for that exact view intent, the next click opens the URL.
            assertEquals(null, nextIntent())
            shadowOf(settings.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.browser"; name = "Browser" } })
            click(settings, id)
            assertView(url)
        }
    }

    @Test
    fun purchaseWithoutPlayStoreKeepsTheUserUnpaid() {
        val purchase = start(PurchaseActivity::class.java)
        // Gives billing setup time to answer before the cards are tapped.
        settle(1000)
        for (card in listOf(R.id.monthlycard, R.id.yearlycard, R.id.onetimecard)) {
            // Clearing the toast makes each card's assertion see only its own message.
            ShadowToast.reset()
            click(purchase, card)
            assertEquals("Please wait or reload the page", ShadowToast.getTextOfLatestToast())
        }
        // No price was loaded, so the monthly rate keeps its placeholder.
        assertEquals("-", purchase.findViewById<TextView>(R.id.monthlyrate).text.toString())
        // No Play Store to bind: billing setup answers BILLING_UNAVAILABLE, so restore finds nothing to restore
        ShadowToast.reset()
        click(purchase, R.id.button_restore)
        settle(1000)
        assertFalse(ShadowToast.getTextOfLatestToast() == "Purchase restored")
        // Restore must leave the user unpaid and start no screen.
        assertEquals(0, prefs().getInt("premiumuser", -1))
        assertEquals(null, nextIntent())
        click(purchase, R.id.managesubscriptionbtn)
        assertView("https://play.google.com/store/account/subscriptions")
        click(purchase, R.id.termsofuse)
        assertView("http://app.example/terms.php")
        click(purchase, R.id.close_button)
        assertTrue(purchase.isFinishing)
    }

    private fun notification(): Notification {
        val manager = context().getSystemService(NotificationManager::class.java)
        // single() fails unless exactly one notification was posted.
        return shadowOf(manager).allNotifications.single()
    }

    @Test
    fun messageWithATitleShowsANotificationThatOpensHome() {
        // The message title becomes the notification text, while the notification title is the app
        // name.
        Robolectric.setupService(FirebaseMessagingService::class.java).onMessageReceived(RemoteMessage("Sunday roast tips", "body"))
        val shown = notification()
        assertEquals("Sunday roast tips", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Meat Recipes", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        shown.contentIntent.send()
        val tap = assertOpens(HomeActivity::class.java)
        // Tapping opens home with CLEAR_TOP set.
        assertTrue(tap.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun recipesTitleBecomesARandomMessageAndOpensLanguageBeforeTheFirstChoice() {
        // With no language stored, tapping the notification opens the language screen rather than
        // home.
        setPrefs("lang" to null)
        Robolectric.setupService(FirebaseMessagingService::class.java).onMessageReceived(RemoteMessage("Recipes", null))
        val shown = notification()
        // Looks up the eight strings message0 to message7 by reflection; a "Recipes" title is
        // replaced by one of them.
        val messages = (0..7).map { context().getString(R.string::class.java.getField("message$it").getInt(null)) }
        assertTrue(messages.contains(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString()))
        shown.contentIntent.send()
        assertOpens(LanguageActivity::class.java)
    }

    @Test
    fun messageWithoutATitleShowsNothing() {
        val service = Robolectric.setupService(FirebaseMessagingService::class.java)
        // An empty title and a null title, with or without a body, all post nothing.
        service.onMessageReceived(RemoteMessage("", "body"))
        service.onMessageReceived(RemoteMessage(null, "body"))
        service.onMessageReceived(RemoteMessage(null, null))
        val manager = context().getSystemService(NotificationManager::class.java)
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }
}

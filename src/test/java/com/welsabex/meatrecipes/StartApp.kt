package com.welsabex.meatrecipes

import android.app.Activity
import android.view.View
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The start command (README): mvn -B test -Dtest=StartApp
// ServerRunListener starts the replacement server first; this starts the app at SplashActivity on a first run and
// follows the screens it opens (LanguageActivity -> IntroductionActivity -> HomeActivity), printing each screen's
// title and visible texts once its network loads are done.
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun startApp() {
        // ServerRunListener sets replacement.port. Without it the app has no backend, so the run
        // stops here.
        assertNotNull("no replacement server: run with mvn test -Dtest=StartApp", System.getProperty("replacement.port"))
        var screen: Activity = start(SplashActivity::class.java)
        show(screen)
        // Follows each screen the app opens until Home. A screen that opens nothing ends the run
        // with its name.
        while (screen !is HomeActivity) {
            screen = checkNotNull(nextActivity()) { "${screen.javaClass.simpleName} opened no screen" }
            // Language waits for the region to be detected. Home waits for its stories, hence the
            // longer timeout.
            when (screen) {
                is LanguageActivity -> waitUntil { prefs().getString("region", "") != "" }
                is HomeActivity -> waitUntil(20_000) { screen.findViewById<View>(R.id.story2).visibility == View.VISIBLE }
            }
            // Gives loads that have nothing to wait on a second before printing.
            settle(1000)
            show(screen)
            // Language confirms the preselected language with button1. The introduction is skipped
            // by its localized Skip text.
            when (screen) {
                is LanguageActivity -> screen.findViewById<View>(R.id.button1).performClick()
                is IntroductionActivity -> check(clickText(screen, screen.getString(R.string.skip))) { "no skip button" }
            }
        }
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}: ${activity.title}")
        visibleTexts(activity).forEach { println("   " + it.replace("\n", " / ")) }
        dialogTexts().forEach { println("   [dialog] " + it.replace("\n", " / ")) }
    }
}

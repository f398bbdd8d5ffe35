/*
 * Handles an interstitial ad's full-screen events so that dismissing the ad and failing to show it
 * both continue to story1.
 */
package com.welsabex.meatrecipes

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class HomeActivityStory1AdCallback(private val activity: HomeActivity) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        activity.story1()
    }
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        activity.story1()
    }
    override fun onAdShowedFullScreenContent() {
        // Clears the ad that was just shown before loading the next one.
        activity.mInterstitialAd = null
        activity.loadAd()
    }
}

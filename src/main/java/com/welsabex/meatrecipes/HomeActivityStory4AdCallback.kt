/*
 * Handles an interstitial ad's full-screen events so that dismissing the ad and failing to show it
 * both continue to story4.
 */
package com.welsabex.meatrecipes

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class HomeActivityStory4AdCallback(private val activity: HomeActivity) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        activity.story4()
    }
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        activity.story4()
    }
    override fun onAdShowedFullScreenContent() {
        // Clears the ad that was just shown before loading the next one.
        activity.mInterstitialAd = null
        activity.loadAd()
    }
}
